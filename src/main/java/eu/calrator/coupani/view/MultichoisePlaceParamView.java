/*
 * Displays one multi-choice place parameter read-only as a row with a small icon followed by the
 * chosen option's name. init builds both children once. setParamIds must be called before
 * loadValue, which reads the parameter from the place, hides the row when it is absent or unset,
 * and otherwise fills the text and starts loading the icon.
 */
package eu.calrator.coupani.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam.MultichoisePlaceParam;
import eu.calrator.coupani.structure.PlaceParamStructure.MultichoisePlaceParamStructure;
import eu.calrator.coupani.structure.PlaceStructure;

public class MultichoisePlaceParamView extends LinearLayout implements PlaceParamView {

	public MultichoisePlaceParamView(Context context) {
		super(context);
		init();
	}

	public MultichoisePlaceParamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("NewApi")
	public MultichoisePlaceParamView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private ImageView icon;
	private TextView text;

	private void init(){
		
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// LinearLayout defaults to horizontal orientation, so the icon sits left of the text; the
		// icon is a 30 dp square, for example 90 px at density 3.0.
		icon = new ImageView(getContext());
		int iconMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
		icon.setPadding(iconMarginLeft, 0, 0, 0);
		int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);
		icon.setLayoutParams(new LayoutParams(iconSize, iconSize));
		this.addView(icon);

		text = new TextView(getContext());

		int textPaddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, dm);
		int textPaddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
		text.setPadding(textPaddingLeft, textPaddingTop, 0, 0);
		text.setTextColor(MyApplication.getInstance().getAppConfig().global.color.android.poiParamText.integer);
		// setTextSize with no unit uses scaled pixels, so the text follows the user's font size
		// setting.
		text.setTextSize(16);
		this.addView(text);

	}

	private String paramIds;

	public void setParamIds(String gParamIds) {
		paramIds = gParamIds;
	}

	public void loadValue(PlaceStructure gPlaceStructure) {
		MultichoisePlaceParamStructure param = (MultichoisePlaceParamStructure) gPlaceStructure
				.getParam(paramIds);
		if (param == null || param.value == null ) {
			setVisibility(View.GONE);
			return;
		}
		text.setText(param.value.name.getString());

		// The definition is looked up by the ids stored on the parameter itself, and its image URL
		// feeds the icon.
		MultichoisePlaceParam paramDef = (MultichoisePlaceParam) MyApplication.getInstance().getAppConfig().global.getPoiParam(param.ids);
		String url = paramDef.getImageUrl();
		AQuery aq = new AQuery(this);
		// AQuery loads the image with memory and file caching enabled and sets it on the icon.
		aq.id(icon).image(url, true, true, 0, 0);

		setVisibility(View.VISIBLE);
	}

}
