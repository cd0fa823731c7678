/*
 * Recolors Android views, drawables and the action bar with colors from the global.color.android
 * section of the application config. Most public methods fetch the config through getConfig on
 * each call and then set text colors, backgrounds or state-list drawables on the view they are
 * given. Some reach into a view's existing LayerDrawable or StateListDrawable and recolor children
 * by fixed index, so they depend on the layer order of those drawable resources. Others build new
 * StateListDrawables from bitmap or nine-patch resources tinted with a LightingColorFilter,
 * through the two nested drawable classes, which ignore color filters set from outside. The three
 * button variants share buttonPrivate, and both one-argument edit-text methods share the
 * six-argument editText.
 */
package eu.calrator.coupani.tool;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.vozejkmap.R;

/**
 * Only static members; the only state kept between calls is the two drawable references that
 * actionBar stores.
 */
public class StyleManager {

	/**
	 * Gives the list a divider in the config's divider color, exactly one pixel high.
	 */
	public static void list(ListView gList) {
		final int color = getConfig().global.color.android.divider.integer;
		final ColorDrawable colorDrawable = new ColorDrawable(color);
		gList.setDivider(colorDrawable);
		// Called after setDivider, because setDivider takes the height from the drawable's
		// intrinsic height, and a ColorDrawable has none.
		gList.setDividerHeight(1);
	}

	/**
	 * Not cached, so each styling call uses the config that is current at that moment; it needs
	 * MyApplication's instance to exist already.
	 */
	private static ApplicationConfig getConfig() {
		return MyApplication.getInstance().getAppConfig();
	}

	/**
	 * StateListDrawable uses the first entry whose states all match, in the order they were added,
	 * so pressed beats focused-and-selected. The empty state array matches any state, so it must
	 * stay last as the fallback. Example: a view that is pressed, focused and selected shows the
	 * clicked color.
	 */
	public static void listItem(View gItemView) {
		final ApplicationConfig c = getConfig();
		final StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(c.global.color.android.listItemBackgroundClicked.integer));
		states.addState(new int[] { android.R.attr.state_focused,
				android.R.attr.state_selected }, new ColorDrawable(
				c.global.color.android.listItemBackgroundSelected.integer));
		states.addState(new int[] {},
				new ColorDrawable(c.global.color.android.listItemBackgroundNormal.integer));
		gItemView.setBackgroundDrawable(states);
	}

	public static void listItemTitle(TextView gTextView) {
		final ApplicationConfig c = getConfig();
		gTextView.setTextColor(c.global.color.android.listItemTitle.integer);
	}

	public static void listItemSubTitle(TextView gTextView) {
		final ApplicationConfig c = getConfig();
		gTextView.setTextColor(c.global.color.android.listItemSubtitle.integer);
	}

	public static void listItemRigthText(TextView gTextView) {
		final ApplicationConfig c = getConfig();
		gTextView.setTextColor(c.global.color.android.listItemRightText.integer);
	}

	/**
	 * Replaces the first layer of the view's background with a vertical gradient with rounded
	 * corners.
	 */
	public static void imageFrame(View imageFrame) {
		final ApplicationConfig c = getConfig();
		// 3 dip converted to pixels and truncated, e.g. at density 1.5 it is 4.5, stored as 4.
		final int cornerRadius = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3,
				imageFrame.getResources().getDisplayMetrics());

		// The cast throws unless the view's background is a LayerDrawable; setDrawableByLayerId
		// also needs the first layer to carry an id, since it looks the layer up by that id.
		final LayerDrawable bg = (LayerDrawable) imageFrame.getBackground();
		// With BOTTOM_TOP the first color of the array is drawn at the bottom, so the bottom color
		// comes first.
		final GradientDrawable backgroundDrawable = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
						c.global.color.android.imageFrameBackgroundBottom.integer,
						c.global.color.android.imageFrameBackgroundTop.integer });
		backgroundDrawable.setCornerRadius(cornerRadius);
		bg.setDrawableByLayerId(bg.getId(0), backgroundDrawable);
	}

	/**
	 * Needs a LayerDrawable background with GradientDrawables at index 0 and 1; these layers are
	 * recolored in place rather than replaced.
	 */
	public static void header(TextView gHeader) {
		final ApplicationConfig c = getConfig();
		gHeader.setTextColor(c.global.color.android.headerText.integer);

		final LayerDrawable bg = (LayerDrawable) gHeader.getBackground();

		final GradientDrawable divider = (GradientDrawable) bg.getDrawable(0);
		divider.setColor(c.global.color.android.divider.integer);

		final GradientDrawable background = (GradientDrawable) bg
				.getDrawable(1);
		background.setColor(c.global.color.android.background.integer);
	}

	public static void background(View convertView) {
		final ApplicationConfig c = getConfig();
		convertView.setBackgroundColor(c.global.color.android.background.integer);
	}

	public static void divider(View divider) {
		final ApplicationConfig c = getConfig();
		divider.setBackgroundColor(c.global.color.android.divider.integer);
	}

	public static void formItemLabel(TextView gLabel) {
		final ApplicationConfig c = getConfig();
		gLabel.setTextColor(c.global.color.android.formItemLabelText.integer);
	}

	/**
	 * Sets both the plain text color and the color of links in the text.
	 */
	public static void text(TextView gText) {
		final ApplicationConfig c = getConfig();

		gText.setTextColor(c.global.color.android.text.integer);
		gText.setLinkTextColor(c.global.color.android.link.integer);
	}

	/**
	 * Gives the top bar, the split bottom bar and the stacked tab bar each a new solid
	 * GradientDrawable. It then recolors two drawables loaded from resources, the tab divider and
	 * the popup menu background, keeps references to them in the static fields, and shows the logo
	 * with an empty title.
	 */
	public static void actionBar(ActionBar actionBar) {
		final ApplicationConfig c = getConfig();

		// top background
		final GradientDrawable topBackground = new GradientDrawable();
		topBackground
				.setColor(c.global.color.android.actionbarTopBackground.integer);
		actionBar.setBackgroundDrawable(topBackground);

		// bottom background
		final GradientDrawable bottomBackground = new GradientDrawable();
		bottomBackground
				.setColor(c.global.color.android.actionbarBottomBackground.integer);
		actionBar.setSplitBackgroundDrawable(bottomBackground);

		// tabs background
		final GradientDrawable tabsBackground = new GradientDrawable();
		tabsBackground
				.setColor(c.global.color.android.actionbarTabsBackground.integer);
		actionBar.setStackedBackgroundDrawable(tabsBackground);

		// tab vertical divider
		final LayerDrawable tabDividerLayers = (LayerDrawable) MyApplication
				.getInstance().getResources()
				.getDrawable(R.drawable.abs_tab_divider);
		final GradientDrawable tabDivider = (GradientDrawable) tabDividerLayers
				.getDrawable(1);
		tabDivider
				.setColor(c.global.color.android.actionbarTabsDivider.integer);
		// Redraws the layer drawable after its child's color changed.
		tabDividerLayers.invalidateSelf();
		tabDividerCache = tabDivider;

		// menu background
		final GradientDrawable popupBackground = (GradientDrawable) actionBar
				.getThemedContext().getResources()
				.getDrawable(R.drawable.abs_popup_background);
		popupBackground
				.setColor(c.global.color.android.actionbarTopBackground.integer);
		menuBackgroundCache = popupBackground;

		// logo, empty title
		actionBar.setIcon(R.drawable.ab_logo);
		// An empty title leaves only the icon visible.
		actionBar.setTitle("");
	}

	/**
	 * Written by actionBar; holding them keeps the recolored drawables reachable after actionBar
	 * returns.
	 */
	private static GradientDrawable menuBackgroundCache;
	private static GradientDrawable tabDividerCache;

	/**
	 * Recolors the tab's existing background states, its text and its underline. The container
	 * background must be a StateListDrawable whose children are a GradientDrawable at index 2 and
	 * index 4 and LayerDrawables at index 3 (two layers) and index 5 (three layers). The children
	 * are taken from the constant state and changed in place, without mutate.
	 */
	public static void actionBarTab(View gContainer, TextView gTextView,
			View gBottomUnderline) {
		final ApplicationConfig c = getConfig();

		gTextView.setTextColor(c.global.color.android.actionbarTabsText.integer);

		// background, overlays
		final StateListDrawable drawable = (StateListDrawable) gContainer
				.getBackground();
		final Drawable[] states = ((DrawableContainer.DrawableContainerState) drawable
				.getConstantState()).getChildren();
		final GradientDrawable focusedNonSelected = (GradientDrawable) states[2];
		focusedNonSelected
				.setColor(c.global.color.android.actionbarTabsTransparentOverlay.integer);
		final LayerDrawable focusedSelected = (LayerDrawable) states[3];
		final GradientDrawable focusedSelectedBackground = (GradientDrawable) focusedSelected
				.getDrawable(0);
		focusedSelectedBackground.setColor(c.global.color.android.actionbarTabsBackground.integer);
		final GradientDrawable focusedSelectedOverlay = (GradientDrawable) focusedSelected
				.getDrawable(1);
		// A fixed overlay color that comes from a literal, not from the config.
		focusedSelectedOverlay.setColor(Color.parseColor("#33000000"));
		final GradientDrawable pressedNonSelected = (GradientDrawable) states[4];
		pressedNonSelected
				.setColor(c.global.color.android.actionbarTabsTransparentOverlay.integer);
		final LayerDrawable pressedSelected = (LayerDrawable) states[5];
		final GradientDrawable pressedSelectedOverlay = (GradientDrawable) pressedSelected
				.getDrawable(2);
		pressedSelectedOverlay
				.setColor(c.global.color.android.actionbarTabsTransparentOverlay.integer);
		// Assigns the recolored StateListDrawable again; it is the same object that getBackground
		// returned.
		gContainer.setBackgroundDrawable(drawable);

		// underline
		final StateListDrawable underlineDrawable = (StateListDrawable) gBottomUnderline
				.getBackground();
		// Of the underline states only child 1 gets the configured underline color; the others
		// keep their resource colors.
		final GradientDrawable normalSelected = (GradientDrawable) (((DrawableContainer.DrawableContainerState) underlineDrawable
				.getConstantState()).getChildren()[1]);
		normalSelected
				.setColor(c.global.color.android.actionbarTabsUnderline.integer);
	}

	/**
	 * Uses the bottom action bar color with its alpha replaced by 120 of 255, about 47% opacity.
	 * Example: opaque 0xFF102030 becomes 0x78102030, since 120 is 0x78.
	 */
	public static void chooseLocationSubmitButtonPanel(LinearLayout gPanel) {
		final ApplicationConfig c = getConfig();

		final int color = c.global.color.android.actionbarBottomBackground.integer;
		final int colorRed = Color.red(color);
		final int colorGreen = Color.green(color);
		final int colorBlue = Color.blue(color);
		final int color2 = Color.argb(120, colorRed, colorGreen, colorBlue);
		gPanel.setBackgroundColor(color2);
	}

	/**
	 * Default button colors, passed in the parameter order buttonPrivate expects.
	 */
	public static void button(Button gButton) {
		final ApplicationConfig c = getConfig();
		buttonPrivate(gButton,
				c.global.color.android.buttonNormalBorderBottom.integer,
				c.global.color.android.buttonNormalBorderSides.integer,
				c.global.color.android.buttonNormalBorderTop.integer,
				c.global.color.android.buttonNormalFill.integer,
				c.global.color.android.buttonFocusedFill.integer,
				c.global.color.android.buttonFocusedBorder.integer,
				c.global.color.android.buttonPressedAround.integer,
				c.global.color.android.buttonPressedBorderBottom.integer,
				c.global.color.android.buttonPressedBorderSides.integer,
				c.global.color.android.buttonPressedBorderTop.integer,
				c.global.color.android.buttonPressedFill.integer,
				c.global.color.android.buttonText.integer);
	}

	/**
	 * Same as button, but with the submit button colors.
	 */
	public static void buttonSubmit(Button gButton) {
		final ApplicationConfig c = getConfig();
		buttonPrivate(gButton,
				c.global.color.android.buttonSubmitNormalBorderBottom.integer,
				c.global.color.android.buttonSubmitNormalBorderSides.integer,
				c.global.color.android.buttonSubmitNormalBorderTop.integer,
				c.global.color.android.buttonSubmitNormalFill.integer,
				c.global.color.android.buttonSubmitFocusedFill.integer,
				c.global.color.android.buttonSubmitFocusedBorder.integer,
				c.global.color.android.buttonSubmitPressedAround.integer,
				c.global.color.android.buttonSubmitPressedBorderBottom.integer,
				c.global.color.android.buttonSubmitPressedBorderSides.integer,
				c.global.color.android.buttonSubmitPressedBorderTop.integer,
				c.global.color.android.buttonSubmitPressedFill.integer,
				c.global.color.android.buttonSubmitText.integer);
	}

	/**
	 * Same as button, but with the cancel button colors.
	 */
	public static void buttonCancel(Button gButton) {
		final ApplicationConfig c = getConfig();
		buttonPrivate(gButton,
				c.global.color.android.buttonCancelNormalBorderBottom.integer,
				c.global.color.android.buttonCancelNormalBorderSides.integer,
				c.global.color.android.buttonCancelNormalBorderTop.integer,
				c.global.color.android.buttonCancelNormalFill.integer,
				c.global.color.android.buttonCancelFocusedFill.integer,
				c.global.color.android.buttonCancelFocusedBorder.integer,
				c.global.color.android.buttonCancelPressedAround.integer,
				c.global.color.android.buttonCancelPressedBorderBottom.integer,
				c.global.color.android.buttonCancelPressedBorderSides.integer,
				c.global.color.android.buttonCancelPressedBorderTop.integer,
				c.global.color.android.buttonCancelPressedFill.integer,
				c.global.color.android.buttonCancelText.integer);
	}

	/**
	 * Loads a fresh button_background for each button and recolors its three states by index.
	 * State 0 (normal) needs four layers: bottom border, sides, top border and fill. State 1
	 * (focused) needs fill and border. State 2 (pressed) needs five layers: around, bottom, sides,
	 * top and fill. The color arguments map to these layers only by position, so the callers'
	 * argument order must match.
	 */
	private static void buttonPrivate(Button gButton,
			int colorNormalBorderBottom, int colorNormalBorderSides,
			int colorNormalBorderTop, int colorNormalFill,
			int colorFocusedFill, int colorFocusedBorder,
			int colorPressedAround, int colorPressedBorderBottom,
			int colorPressedBorderSides, int colorPressedBorderTop,
			int colorPressedFill, int colorText) {
		// background, overlays; mutated so that the recoloring below does not change the state
		// shared by every drawable of this resource, and each button keeps its own colors
		final StateListDrawable drawable = (StateListDrawable) gButton
				.getResources().getDrawable(R.drawable.button_background).mutate();
		// Since the StateListDrawable was mutated, these children belong to this instance and can
		// be recolored freely.
		final Drawable[] states = ((DrawableContainer.DrawableContainerState) drawable
				.getConstantState()).getChildren();
		final LayerDrawable normal = (LayerDrawable) states[0];
		final GradientDrawable normalBorderBottom = (GradientDrawable) normal
				.getDrawable(0);
		normalBorderBottom.setColor(colorNormalBorderBottom);
		final GradientDrawable normalBorderSides = (GradientDrawable) normal
				.getDrawable(1);
		normalBorderSides.setColor(colorNormalBorderSides);
		final GradientDrawable normalBorderTop = (GradientDrawable) normal
				.getDrawable(2);
		normalBorderTop.setColor(colorNormalBorderTop);
		final GradientDrawable normalFill = (GradientDrawable) normal
				.getDrawable(3);
		normalFill.setColor(colorNormalFill);
		final LayerDrawable focused = (LayerDrawable) states[1];
		final GradientDrawable focusedFill = (GradientDrawable) focused
				.getDrawable(0);
		focusedFill.setColor(colorFocusedFill);
		final GradientDrawable focusedBorder = (GradientDrawable) focused
				.getDrawable(1);
		focusedBorder.setColor(colorFocusedBorder);
		final LayerDrawable pressed = (LayerDrawable) states[2];
		final GradientDrawable pressedAround = (GradientDrawable) pressed
				.getDrawable(0);
		pressedAround.setColor(colorPressedAround);
		final GradientDrawable pressedBorderBottom = (GradientDrawable) pressed
				.getDrawable(1);
		pressedBorderBottom.setColor(colorPressedBorderBottom);
		final GradientDrawable pressedBorderSides = (GradientDrawable) pressed
				.getDrawable(2);
		pressedBorderSides.setColor(colorPressedBorderSides);
		final GradientDrawable pressedBorderTop = (GradientDrawable) pressed
				.getDrawable(3);
		pressedBorderTop.setColor(colorPressedBorderTop);
		final GradientDrawable pressedFill = (GradientDrawable) pressed
				.getDrawable(4);
		pressedFill.setColor(colorPressedFill);
		gButton.setBackgroundDrawable(drawable);

		// set padding
		final int pixelsTopBottom = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 14, gButton.getResources()
						.getDisplayMetrics());
		final int pixelsSides = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 18, gButton.getResources()
						.getDisplayMetrics());
		gButton.setPadding(pixelsSides, pixelsTopBottom, pixelsSides,
				pixelsTopBottom);

		// text
		gButton.setTextColor(colorText);
	}

	/**
	 * Bitmap drawable that ignores color filters set from outside; its filter
	 * is set only through setColorFilterMy.
	 */
	public static class MyBitmapDrawable extends BitmapDrawable {

		/**
		 * Decodes the bitmap on each construction, so each create call holds its own Bitmap.
		 */
		public MyBitmapDrawable(Resources res, int bitmapResId) {
			super(res, BitmapFactory.decodeResource(res, bitmapResId));
		}

		/**
		 * Drops any filter passed this way, including one forwarded by an enclosing LayerDrawable
		 * or StateListDrawable, so the tint set by create is kept.
		 */
		@Override
		public void setColorFilter(ColorFilter cf) {
			// do nothing
		}

		/**
		 * The only way to reach BitmapDrawable's real color filter.
		 */
		public void setColorFilterMy(ColorFilter cf) {
			super.setColorFilter(cf);
		}

		/**
		 * Builds the drawable and applies the tint in one call, the way checkbox uses it.
		 */
		public static MyBitmapDrawable create(Resources gResources,
				int gResId, ColorFilter gColorFilter) {
			final MyBitmapDrawable result = new MyBitmapDrawable(gResources,
					gResId);
			result.setColorFilterMy(gColorFilter);
			return result;
		}
	}

	/**
	 * Nine-patch drawable that ignores color filters set from outside; its
	 * filter is set only through setColorFilterMy.
	 */
	public static class MyNinePatchDrawable extends NinePatchDrawable {

		/**
		 * Private, so instances are built through create.
		 */
		private MyNinePatchDrawable(Resources res, Bitmap bitmap,
				byte[] chunk, Rect paddings, String name) {
			super(res, bitmap, chunk, paddings, name);
		}

		/**
		 * Ignores filters set from outside for the same reason as MyBitmapDrawable, so the tint
		 * set by create is kept.
		 */
		@Override
		public void setColorFilter(ColorFilter cf) {
			// do nothing
		}

		/**
		 * The only way to reach NinePatchDrawable's real color filter.
		 */
		public void setColorFilterMy(ColorFilter cf) {
			super.setColorFilter(cf);
		}

		/**
		 * The resource must decode to a bitmap that carries a nine-patch chunk, since the chunk is
		 * read and parsed without a null check. The parsed paddings are passed on, so the drawable
		 * reports them and setBackgroundDrawable applies them to the view.
		 */
		public static MyNinePatchDrawable create(Resources gResources,
				int gResId, ColorFilter gColorFilter) {
			final Bitmap bitmap = BitmapFactory
					.decodeResource(gResources, gResId);
			final byte[] chunk = bitmap.getNinePatchChunk();
			final NinePatchChunk npc = NinePatchChunk
					.deserialize(chunk);
			final Rect paddings = npc.mPaddings;
			final MyNinePatchDrawable result = new MyNinePatchDrawable(
					gResources, bitmap, chunk, paddings, null);
			result.setColorFilterMy(gColorFilter);
			return result;
		}
	}

	/**
	 * Builds a checkbox image from tinted bitmaps. LightingColorFilter(0, color) multiplies each
	 * RGB channel by zero and adds the color while keeping alpha, so each opaque pixel takes
	 * exactly the configured color. Example: a pixel (200,100,50) with add color (10,20,30)
	 * becomes (10,20,30). Checked states stack a tinted box and a separately tinted check mark in
	 * a LayerDrawable.
	 */
	public static void checkbox(CheckBox checkbox) {
		final ApplicationConfig c = getConfig();

		// The label text uses the poiParamText color, not a checkbox-specific color.
		checkbox.setTextColor(c.global.color.android.poiParamText.integer);

		final StateListDrawable drawable = new StateListDrawable();

		final Resources resources = checkbox.getResources();
		// Entries are matched in order: the three checked variants come first, so an unchecked box
		// never matches them and falls through to the unchecked focused, pressed or default
		// entries.
		drawable.addState(new int[] { android.R.attr.state_checked,
				android.R.attr.state_focused }, new LayerDrawable(
				new Drawable[] {
						MyBitmapDrawable.create(resources,
								R.drawable.checkbox_checked_normal,
								new LightingColorFilter(0,
										c.global.color.android.checkboxFocused.integer)),
						MyBitmapDrawable.create(resources,
								R.drawable.checkbox_checker,
								new LightingColorFilter(0,
										c.global.color.android.checkboxChecker.integer)) }));
		drawable.addState(new int[] { android.R.attr.state_checked,
				android.R.attr.state_pressed }, new LayerDrawable(
				new Drawable[] {
						MyBitmapDrawable.create(resources,
								R.drawable.checkbox_checked_clicked,
								new LightingColorFilter(0,
										c.global.color.android.checkboxPressed.integer)),
						MyBitmapDrawable.create(resources,
								R.drawable.checkbox_checker,
								new LightingColorFilter(0,
										c.global.color.android.checkboxChecker.integer)) }));
		drawable.addState(new int[] { android.R.attr.state_checked },
				new LayerDrawable(new Drawable[] {
						MyBitmapDrawable.create(resources,
								R.drawable.checkbox_checked_normal,
								new LightingColorFilter(0,
										c.global.color.android.checkboxNormal.integer)),
						MyBitmapDrawable.create(resources,
								R.drawable.checkbox_checker,
								new LightingColorFilter(0,
										c.global.color.android.checkboxChecker.integer)) }));

		drawable.addState(
				new int[] { android.R.attr.state_focused },
				MyBitmapDrawable.create(resources,
						R.drawable.checkbox_unchecked_normal,
						new LightingColorFilter(0,
								c.global.color.android.checkboxFocused.integer)));
		drawable.addState(
				new int[] { android.R.attr.state_pressed },
				MyBitmapDrawable.create(resources,
						R.drawable.checkbox_unchecked_clicked,
						new LightingColorFilter(0,
								c.global.color.android.checkboxPressed.integer)));
		drawable.addState(
				new int[] {},
				MyBitmapDrawable.create(resources,
						R.drawable.checkbox_unchecked_normal,
						new LightingColorFilter(0,
								c.global.color.android.checkboxNormal.integer)));
		checkbox.setButtonDrawable(drawable);
	}

	public static void placesAroundBar(View gBar, TextView gText) {
		final ApplicationConfig c = getConfig();

		gBar.setBackgroundColor(c.global.color.android.placesAroundBarBackground.integer);
		gText.setTextColor(c.global.color.android.placesAroundBarText.integer);
	}

	/**
	 * Default input colors routed through the six-argument editText.
	 */
	public static void editText(EditText editText) {
		final ApplicationConfig c = getConfig();
		editText(editText,
				c.global.color.android.textInputText.integer,
				c.global.color.android.textInputHint.integer,
				c.global.color.android.textInputActive.integer,
				c.global.color.android.textInputNormal.integer,
				c.global.color.android.textInputDisabled.integer);
	}

	/**
	 * Same styling, with the action bar's input colors.
	 */
	public static void actionBarEditText(EditText editText) {
		final ApplicationConfig c = getConfig();
		editText(editText,
				c.global.color.android.actionbarTextInputText.integer,
				c.global.color.android.actionbarTextInputHint.integer,
				c.global.color.android.actionbarTextInputActive.integer,
				c.global.color.android.actionbarTextInputNormal.integer,
				c.global.color.android.actionbarTextInputDisabled.integer);
	}

	/**
	 * Sets the text and hint colors and a nine-patch background per state, tinted with
	 * LightingColorFilter so each image takes a flat color. Match order is focused, then enabled,
	 * then anything. Example: an enabled, unfocused field shows the default image; a field that is
	 * neither focused nor enabled shows the disabled one.
	 */
	public static void editText(EditText editText, int gTextColor,
			int gHintTextColor, int gActiveColor, int gNormalColor,
			int gDisabledColor) {
		final Resources resources = editText.getResources();
		editText.setTextColor(gTextColor);
		editText.setHintTextColor(gHintTextColor);

		final StateListDrawable drawable = new StateListDrawable();

		drawable.addState(
				new int[] { android.R.attr.state_focused },
				MyNinePatchDrawable.create(resources,
						R.drawable.textfield_background_activated,
						new LightingColorFilter(0, gActiveColor)));
		drawable.addState(
				new int[] { android.R.attr.state_enabled },
				MyNinePatchDrawable.create(resources,
						R.drawable.textfield_background_default,
						new LightingColorFilter(0, gNormalColor)));
		drawable.addState(
				new int[] {},
				MyNinePatchDrawable.create(resources,
						R.drawable.textfield_background_disabled,
						new LightingColorFilter(0, gDisabledColor)));

		// The nine-patch paddings from create become the field's padding here.
		editText.setBackgroundDrawable(drawable);
	}

	/**
	 * Wraps the spinner's current item listener so the text color is set as soon as an item is
	 * picked, then delegates. The listener is captured at call time: a listener set later replaces
	 * the wrapper, and calling spinner twice wraps the wrapper again.
	 */
	public static void spinner(final Spinner gSpinner) {
		final Resources resources = gSpinner.getResources();
		final ApplicationConfig c = getConfig();

		// change text color immediately after clicking the item
		final AdapterView.OnItemSelectedListener originalListener = gSpinner
				.getOnItemSelectedListener();
		gSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// The spinner's first child is the view showing the selection; the cast requires
				// the adapter to supply TextViews.
				final View firstChild = parentView.getChildAt(0);
				if (firstChild != null) {
					((TextView) firstChild)
							.setTextColor(c.global.color.android.spinnerText.integer);
				}
				// The previous listener may be absent, so it is called only when one was set.
				if (originalListener != null) {
					originalListener.onItemSelected(parentView,
							selectedItemView, position, id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (originalListener != null) {
					originalListener.onNothingSelected(parent);
				}
			}

		});

		// set background
		final StateListDrawable drawable = new StateListDrawable();

		// Order matters: pressed and enabled first, then focused and enabled, then enabled, then
		// the fallback for disabled spinners. The focused entry reuses textInputActive, so a
		// focused spinner matches a focused text field.
		drawable.addState(
				new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled },
				MyNinePatchDrawable.create(resources,
						R.drawable.spinner_background_pressed,
						new LightingColorFilter(0,
								c.global.color.android.spinnerPressed.integer)));
		drawable.addState(
				new int[] { android.R.attr.state_focused,
						android.R.attr.state_enabled },
				MyNinePatchDrawable.create(resources,
						R.drawable.spinner_background_normal,
						new LightingColorFilter(0, c.global.color.android.textInputActive.integer)));
		drawable.addState(
				new int[] { android.R.attr.state_enabled },
				MyNinePatchDrawable.create(resources,
						R.drawable.spinner_background_normal,
						new LightingColorFilter(0,
								c.global.color.android.spinnerNormal.integer)));
		drawable.addState(
				new int[] {},
				MyNinePatchDrawable.create(resources,
						R.drawable.spinner_background_normal,
						new LightingColorFilter(0,
								c.global.color.android.spinnerDisabled.integer)));
		gSpinner.setBackgroundDrawable(drawable);
	}
}
