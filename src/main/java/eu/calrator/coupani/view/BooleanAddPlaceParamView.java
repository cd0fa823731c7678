/*
 * Edits one boolean place parameter on a form as a styled checkbox labelled with the parameter's
 * name. Each constructor stores the definition before init, because init reads it to set the label
 * and the locked-on behaviour for mandatory options. loadValue copies a stored value into the box,
 * and saveValue writes the box's state back into the place, creating the parameter from the global
 * configuration when the place lacks it.
 */
package eu.calrator.coupani.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam.BooleanPlaceParam;
import eu.calrator.coupani.structure.PlaceParamStructure;
import eu.calrator.coupani.structure.PlaceParamStructure.BooleanPlaceParamStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

@SuppressLint("ViewConstructor")
public class BooleanAddPlaceParamView extends CheckBox implements AddPlaceParamView {

	private BooleanPlaceParam param;

	public BooleanAddPlaceParamView(BooleanPlaceParam gParam, Context context) {
		super(context, null);
		param = gParam;
		init();
	}

	public BooleanAddPlaceParamView(BooleanPlaceParam gParam, Context context, AttributeSet attrs) {
		super(context, attrs);
		param = gParam;
		init();
	}

	public BooleanAddPlaceParamView(BooleanPlaceParam gParam, Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		param = gParam;
		init();
	}

	private void init() {


		setButtonDrawable(R.drawable.checkbox);


		// Padding is given in dp and converted to pixels, truncated by the cast: at density 1.5,
		// 38 dp gives 57 px left and 4 dp gives 6 px top.
		int leftMarginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, getResources().getDisplayMetrics());
		int topMarginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		setPadding(leftMarginInPx, topMarginInPx, 0, 0);

		// mandatory option: unchecking shows a message and re-checks the box
		if ( param.alwaysChecked ){
			setChecked(true);
			setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if ( !isChecked ){
						new Builder(getContext())
							.setMessage(param.uncheckMessage.getString())
							.setNeutralButton(R.string.global_ok,null)
							.create().show();
						buttonView.setChecked(true);
					}
				}
			});
		}

		setText(param.name.getString());

		StyleManager.checkbox(this);

	}

	/**
	 * An existing boolean parameter is updated in place; otherwise a new one is built from the
	 * definition looked up by the same ids, and the result is passed to addParam in both cases.
	 */
	public void saveValue(PlaceStructure gPlaceStructure) {
		PlaceParamStructure param = gPlaceStructure.getParam(this.param.ids);
		if (param != null) {
			if (param instanceof BooleanPlaceParamStructure) {
				((BooleanPlaceParamStructure) param).value = isChecked();
			}
		} else {
			PlaceParam paramDef = MyApplication.getInstance().getAppConfig().global.getPoiParam(this.param.ids);
			if ( paramDef instanceof BooleanPlaceParam ){
				BooleanPlaceParam boolParamDef = (BooleanPlaceParam) paramDef;
				param = boolParamDef.createInstance(isChecked());
			}
		}
		gPlaceStructure.addParam(param);
	}

	public void loadValue(PlaceStructure gPlaceStructure) {
		BooleanPlaceParamStructure param = (BooleanPlaceParamStructure) gPlaceStructure.getParam(this.param.ids);
		if (param != null) {
			// For a mandatory option a stored false fires the listener set in init, so the message
			// appears and the box is checked again.
			setChecked(param.value);
		}
	}
}
