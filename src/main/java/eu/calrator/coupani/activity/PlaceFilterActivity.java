/*
 * Lets the user pick which place categories are shown and a minimum rating, and stores that choice
 * in the application Config. onCreate adds one category item for each category in the app config
 * and wires the buttons, then load copies the stored filter into the views. save writes the filter
 * back on every onPause, after which the place list cache is cleared. A stored type filter of null
 * stands for all categories.
 */
package eu.calrator.coupani.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.PlaceTypeStructure;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.coupani.view.PlaceFilterCategoryItem;
import eu.calrator.vozejkmap.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Place filter activity. Allows to filter places based on type, rating of watter quality etc.
 * 
 */
public class PlaceFilterActivity extends BaseActivity {

	RatingBar minWatterQualityRatingBar;
	/**
	 * Holds one item per category, in poiCategory order; load, save and the buttons all iterate
	 * this list.
	 */
	List<PlaceFilterCategoryItem> typeCheckboxList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true, false, false, false);
		setContentView(R.layout.place_filter_activity);

		this.setTitle(R.string.place_filter_activity_title);

		pageView("/place-filter");

		// init category checkboxes
		LinearLayout typeContainer = (LinearLayout) findViewById(R.id.category_filter_container);
		List<PlaceTypeStructure> typeList = MyApplication.getInstance().getAppConfig().global.poiCategory;

		typeCheckboxList = new ArrayList<PlaceFilterCategoryItem>();
		for (PlaceTypeStructure type : typeList) {
			PlaceFilterCategoryItem typeView = new PlaceFilterCategoryItem(this);
			typeView.setType(type);
			typeContainer.addView(typeView);
			typeCheckboxList.add(typeView);
		}

		// init watter quality rating bar
		minWatterQualityRatingBar = (RatingBar) findViewById(R.id.ratingEdit);

		// min watter quality rating clear button
		Button ratingEditClearButton = (Button) findViewById(R.id.ratingEditClear);
		ratingEditClearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				minWatterQualityRatingBar.setRating(0);
			}
		});

		// return to original settings button
		Button setOriginalButton = (Button) findViewById(R.id.original_btn);
		setOriginalButton.setOnClickListener(new View.OnClickListener() {
			// Restores the state that save stores as a null type filter and a rating of 0.
			public void onClick(View v) {
				minWatterQualityRatingBar.setRating(0);

				for (PlaceFilterCategoryItem item : typeCheckboxList) {
					item.setChecked(true);
				}
			}
		});

		// init confirm button
		Button confirmButton = (Button) findViewById(R.id.confirm_btn);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only finishes the activity; the filter is saved in onPause, which also runs when
				// the screen is left any other way, such as with back.
				finish();
			}
		});

		// init select all button
		Button selectAllButton = (Button) findViewById(R.id.selectAll_btn);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setAllStates(true);
			}
		});

		// init select none button
		Button selectNothingButton = (Button) findViewById(R.id.selectNothing_btn);
		selectNothingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setAllStates(false);
			}
		});

		load();
	}

	@Override
	protected void onPause() {
		super.onPause();
		save();
		// Cleared after saving, so place lists cached before the change are discarded.
		DAOFactory.getInstance().getPlaceDAO().getPlaceListCache().clearCache();
	}

	/**
	 * An item is checked when the stored list is null or contains its id; other items are left in
	 * their initial state, not explicitly unchecked. For example, a stored list [2, 5] checks only
	 * the items with ids 2 and 5.
	 */
	private void load() {
		Config conf = MyApplication.getInstance().getConfig();

		// handle types
		List<Integer> typeIdList = conf.getTypeFilter();
		for (PlaceFilterCategoryItem item : typeCheckboxList) {
			if (typeIdList != null && !typeIdList.contains(item.getType().id)) {
				continue;
			} else {
				item.setChecked(true);
			}
		}

		// min watter quality
		int minWatterQuality = conf.getMinWatterQualityFilter();
		minWatterQualityRatingBar.setRating(minWatterQuality);
	}

	/**
	 * Runs inside a Config transaction. When every item is checked, null is stored instead of the
	 * full id list: 4 of 4 checked stores null, while 3 of 4 stores those three ids. With no
	 * categories at all, both sizes are 0, so null is stored. The rating is truncated to an int.
	 */
	private void save() {
		Config conf = MyApplication.getInstance().getConfig();

		conf.openTransaction();

		// handle types
		List<Integer> typeIdList = new ArrayList<Integer>();
		for (PlaceFilterCategoryItem item : typeCheckboxList) {
			if (item.isChecked()) {
				typeIdList.add(item.getType().id);
			}
		}
		if (typeCheckboxList.size() == typeIdList.size()) {
			conf.setTypeFilter(null);
		} else {
			conf.setTypeFilter(typeIdList);
		}

		// min watter quality
		conf.setMinWatterQualityFilter((int) minWatterQualityRatingBar.getRating());

		conf.commitTransaction();
	}

	/**
	 * Used by the select-all and select-none buttons; nothing is saved until onPause.
	 */
	private void setAllStates(boolean state) {
		// Set states of all checkboxes to given state
		for (PlaceFilterCategoryItem cbox : typeCheckboxList) {
			cbox.setChecked(state);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void applyApplicationConfig(ApplicationConfig conf) {
		StyleManager.header((TextView) findViewById(R.id.place_filter_activity_place_type_header));
		StyleManager.header((TextView) findViewById(R.id.watterQualityHeader));
		StyleManager.background(findViewById(R.id.main_layout));
		StyleManager.divider(findViewById(R.id.buttons_divider));

		StyleManager.buttonSubmit((Button) findViewById(R.id.confirm_btn));
		StyleManager.buttonCancel((Button) findViewById(R.id.original_btn));
		StyleManager.button((Button) findViewById(R.id.selectAll_btn));
		StyleManager.button((Button) findViewById(R.id.selectNothing_btn));
	}
}
