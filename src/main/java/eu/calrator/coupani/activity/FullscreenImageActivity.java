/*
 * Shows a swipeable fullscreen gallery of place images. open() puts the image list and a starting
 * index into an intent, and onCreate reads them back. onCreate then builds a state-saving pager
 * adapter that creates one ImageFragment per position and moves the pager to the starting image.
 * Each fragment gets its position, the total count and its image through an arguments bundle. It
 * shows a caption, the author and the date, loads the full-size image, and hides or shows its
 * bottom panel when the image is tapped.
 */
package eu.calrator.coupani.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.PlaceImage;
import eu.calrator.vozejkmap.R;

import java.text.DateFormat;
import java.util.ArrayList;

public class FullscreenImageActivity extends FragmentActivity {

	/**
	 * open() writes these extra keys and onCreate reads them, so both must use the same strings.
	 */
	private static final String INTENT_PLACE = "image-list";
	private static final String INTENT_IMAGE_INDEX = "image-index";

	MyAdapter mAdapter;
	ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.fullscreen_image_activity);

		ArrayList<PlaceImage> imageList = getIntent().getParcelableArrayListExtra(INTENT_PLACE);
		// When the extra is absent the index defaults to 0, the first image.
		int imageIndex = getIntent().getIntExtra(INTENT_IMAGE_INDEX, 0);

		mAdapter = new MyAdapter(getSupportFragmentManager(), imageList, imageIndex);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		// This runs after setAdapter so the pager has pages to move to; an index of 3 opens on the
		// fourth image.
		mPager.setCurrentItem(imageIndex);
		
		MyApplication.getInstance().pageView("/fullscreen-image");
	}

	public static void open(Context gContext, ArrayList<PlaceImage> imageList, int gIndex) {
		Intent intent = new Intent(gContext, FullscreenImageActivity.class);
		intent.putExtra(INTENT_PLACE, imageList);
		intent.putExtra(INTENT_IMAGE_INDEX, gIndex);
		gContext.startActivity(intent);
	}

	public static class MyAdapter extends FragmentStatePagerAdapter {
		ArrayList<PlaceImage> imageList;

		public MyAdapter(FragmentManager fm, ArrayList<PlaceImage> gImageList, int gImageIndex) {
			super(fm);
			imageList = gImageList;
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Fragment getItem(int position) {
			// The pager calls this whenever it needs a page; the position and count feed the "n /
			// total" caption.
			return ImageFragment.newInstance(position, getCount(), imageList.get(position));
		}
	}

	public static class ImageFragment extends Fragment {

		private static final String PARAM_INDEX = "index";
		private static final String PARAM_TOTAL_COUNT = "total-count";
		private static final String PARAM_IMAGE = "image";
		private DateFormat dateFormat;
		private View hudView;

		/**
		 * Values go into the arguments bundle rather than fields, so they are still there when the
		 * framework recreates the fragment.
		 */
		static ImageFragment newInstance(int gIndex, int gTotalCount, PlaceImage gImage) {
			ImageFragment f = new ImageFragment();
			Bundle args = new Bundle();
			args.putInt(PARAM_INDEX, gIndex);
			args.putInt(PARAM_TOTAL_COUNT, gTotalCount);
			args.putParcelable(PARAM_IMAGE, gImage);
			f.setArguments(args);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			if (dateFormat == null) {
				// The device's date format is built once per fragment instance and reused for the
				// created date.
				dateFormat = android.text.format.DateFormat.getDateFormat(inflater.getContext());
			}

			Bundle args = getArguments();
			int index = args.getInt(PARAM_INDEX);
			int totalCount = args.getInt(PARAM_TOTAL_COUNT);
			final PlaceImage image = args.getParcelable(PARAM_IMAGE);

			View v = inflater.inflate(R.layout.fullscreen_image_activity_item, container, false);

			AQuery aq = new AQuery(v);

			TextView descriptionView = aq.id(R.id.description).getTextView();

			String pageTitleDivider;
			// The divider appears only when there is a title: index 2 of 5 titled "Ramp" gives "3
			// / 5 - Ramp", while an empty or null title gives just "3 / 5".
			if (TextUtils.isEmpty(image.title)) {
				pageTitleDivider = "";
			} else {
				pageTitleDivider = " - ";
			}
			descriptionView.setText(String.valueOf(index + 1) + " / " + String.valueOf(totalCount) + pageTitleDivider + (image.title == null ? "" : image.title));

			TextView authorView = aq.id(R.id.author).getTextView();
			authorView.setText(image.author);

			TextView createdView = aq.id(R.id.created).getTextView();
			createdView.setText(dateFormat.format(image.created.getTime()));

			ImageView imageView = aq.id(R.id.image).getImageView();
			// AQuery loads the full-size image URL into the image view.
			aq.id(imageView).image(image.getFullUrl());
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switchHud();
				}
			});

			// The panel is kept in a field so switchHud, reached only through the image click
			// listener set above, can toggle it after the view exists.
			hudView = aq.id(R.id.bottom_panel).getView();

			return v;

		}

		/**
		 * It toggles between VISIBLE and INVISIBLE, so the panel keeps its layout space while
		 * hidden.
		 */
		final void switchHud() {
			if (hudView.getVisibility() == View.VISIBLE) {
				hudView.setVisibility(View.INVISIBLE);
			} else {
				hudView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

		}

	}
}
