/*
 * One row of the place filter: a styled checkbox and divider inflated from a layout, tied to the
 * place type the row stands for. setType labels the box with the type's name and getType returns
 * that type, while setChecked and isChecked pass through to the inner checkbox.
 */
package eu.calrator.coupani.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import eu.calrator.coupani.structure.PlaceTypeStructure;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

public class PlaceFilterCategoryItem extends LinearLayout {

	public PlaceFilterCategoryItem(Context context) {
		this(context, null);
	}

	public PlaceFilterCategoryItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		// attachToRoot true adds the inflated views under this layout, so the findViewById calls
		// below can find them.
		LayoutInflater.from(context).inflate(R.layout.place_filter_activity_category_checkbox, this, true);
		setOrientation(VERTICAL);

		checkbox = (CheckBox) findViewById(R.id.place_type);
		StyleManager.checkbox(checkbox);

		View divider = findViewById(R.id.place_type_divider);
		StyleManager.divider(divider);

	}

	PlaceTypeStructure type;
	CheckBox checkbox;

	public void setType(PlaceTypeStructure gType) {
		type = gType;
		checkbox.setText(type.name.getString());
	}

	public PlaceTypeStructure getType() {
		return type;
	}

	public void setChecked(boolean gState) {
		checkbox.setChecked(gState);
	}

	public boolean isChecked() {
		return checkbox.isChecked();
	}
}
