/*
 * Shows one boolean place parameter read-only as a checkbox, hidden when the place does not carry
 * that parameter. setParamIds and setParamName must be called before loadValue, which reads both
 * fields to find the value and to label the box.
 */
package eu.calrator.coupani.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.PlaceParamStructure.BooleanPlaceParamStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

public class BooleanPlaceParamView extends CheckBox implements PlaceParamView {

	public BooleanPlaceParamView(Context context) {
		this(context, null);
	}

	public BooleanPlaceParamView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BooleanPlaceParamView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);


		setButtonDrawable(R.drawable.checkbox);

		// Not clickable or focusable and not mirroring the parent's pressed state, so the box only
		// displays the stored value and the user cannot toggle it.
		setClickable(false);
		setFocusable(false);
		setDuplicateParentStateEnabled(false);
		setTextColor(MyApplication.getInstance().getAppConfig().global.color.android.poiParamText.integer);

		// Same dp offsets as the editable boolean checkbox, so the two line up.
		int leftMarginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, getResources().getDisplayMetrics());
		int topMarginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		setPadding(leftMarginInPx, topMarginInPx, 0, 0);

		StyleManager.checkbox(this);
	}

	private String paramIds;
	private String paramName;

	public void setParamIds(String gParamIds) {
		paramIds = gParamIds;
	}

	public void setParamName(String gParamName) {
		paramName = gParamName;
	}

	public void loadValue(PlaceStructure gPlaceStructure) {
		BooleanPlaceParamStructure param = (BooleanPlaceParamStructure) gPlaceStructure.getParam(paramIds);
		if (param != null) {
			setChecked(param.value);
			setText(paramName);
			setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so an absent parameter takes no space in the list.
			setVisibility(View.GONE);
		}
	}

}
