/*
 * Edits one multi-choice place parameter as a caption above a drop-down of the definition's
 * choices. init builds both children and keeps the spinner in a field, which saveValue and
 * loadValue then use to read or set the selection. saveValue writes the selected choice into the
 * place, updating the existing parameter or creating it from the global definition, and loadValue
 * moves the spinner to the stored choice.
 */
package eu.calrator.coupani.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam.MultichoisePlaceParam;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam.MultichoisePlaceParam.Choise;
import eu.calrator.coupani.structure.PlaceParamStructure;
import eu.calrator.coupani.structure.PlaceParamStructure.MultichoisePlaceParamStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.StyleManager;

@SuppressLint("ViewConstructor")
public class MultichoiseAddPlaceParamView extends LinearLayout implements
		AddPlaceParamView {

	private MultichoisePlaceParam param;

	public MultichoiseAddPlaceParamView(MultichoisePlaceParam gParam,
			Context context) {
		super(context, null);
		param = gParam;
		init();
	}

	public MultichoiseAddPlaceParamView(MultichoisePlaceParam gParam,
			Context context, AttributeSet attrs) {
		super(context, attrs);
		param = gParam;
		init();
	}

	public MultichoiseAddPlaceParamView(MultichoisePlaceParam gParam,
			Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		param = gParam;
		init();
	}

	private Spinner spinner;

	@SuppressWarnings("deprecation")
	private void init() {

		setOrientation(LinearLayout.VERTICAL);
		// 12 dp of top padding separates this block from the form item above; at density 2.0 it
		// becomes 24 px.
		int topMarginInPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 12, getResources()
						.getDisplayMetrics());
		setPadding(0, topMarginInPx, 0, 0);

		TextView label = new TextView(getContext());
		label.setText(param.name.getString());
		this.addView(label);
		StyleManager.formItemLabel(label);

		spinner = new Spinner(getContext());
		// ArrayAdapter shows each Choise through its toString(), so that method decides the text
		// in the list.
		ArrayAdapter<Choise> accessibilityListAdapter = new ArrayAdapter<Choise>(getContext(),
				android.R.layout.simple_spinner_item, param.choises);
		accessibilityListAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(accessibilityListAdapter);
		// The prompt is shown as the title of the choice dialog when the spinner runs in dialog
		// mode.
		spinner.setPrompt(param.name.getString());
		spinner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		this.addView(spinner);

		StyleManager.spinner(spinner);

	}

	public void saveValue(PlaceStructure gPlaceStructure) {
		PlaceParamStructure param = gPlaceStructure.getParam(this.param.ids);
		// Read before the branch so both the update path and the create path store the same
		// choice.
		Choise selectedValue = (Choise) spinner.getSelectedItem();
		if (param != null) {
			if (param instanceof MultichoisePlaceParamStructure) {
				((MultichoisePlaceParamStructure) param).value = selectedValue;
			}
		} else {
			PlaceParam paramDef = MyApplication.getInstance().getAppConfig().global.getPoiParam(this.param.ids);
			if ( paramDef instanceof MultichoisePlaceParam ){
				MultichoisePlaceParam multiParamDef = (MultichoisePlaceParam) paramDef;
				param = multiParamDef.createInstance(selectedValue);
			}
		}
		gPlaceStructure.addParam(param);
	}

	@SuppressWarnings("unchecked")
	public void loadValue(PlaceStructure gPlaceStructure) {
		MultichoisePlaceParamStructure param = (MultichoisePlaceParamStructure) gPlaceStructure
				.getParam(this.param.ids);
		if (param != null) {
			ArrayAdapter<Choise> adapter = (ArrayAdapter<Choise>) spinner.getAdapter();
			// Linear scan by choice id. The loop does not stop at a match, so the last equal id
			// wins. If none matches, the spinner keeps its current selection, which starts at the
			// first item.
			for (int i = 0; i < adapter.getCount(); i++) {
				Choise currentValueFromAdapter = adapter.getItem(i);
				if (currentValueFromAdapter.id == param.value.id) {
					spinner.setSelection(i);
				}
			}
		}
	}
}
