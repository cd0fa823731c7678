/*
 * Holds the application configuration tree: global settings (image URL pieces, place parameter
 * definitions, categories, colours, hints) and about-screen data.
 * PlaceParam.createPlaceParamStructure builds parameter definitions from JSON objects, choosing
 * the subclass from the "type" field. Each definition then turns a raw value into a
 * PlaceParamStructure through createInstance. Global.getPoiParam indexes the definitions by ids on
 * first use. Urls joins the base address, the "android" segment, a folder and an image name, and
 * MultilangualString picks the text for the device's current language.
 */
package eu.calrator.coupani.structure;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.aquery.UrlHelper;
import eu.calrator.coupani.gson.adapter.MultilangualStringAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class ApplicationConfig {
	public Global global;
	public About about;

	public static class Global {
		public Urls url;
		public List<PlaceParam> poiParam;
		public List<PlaceTypeStructure> poiCategory;
		public GlobalColors color;
		public NewPlaceHints newPlaceHints;

		/**
		 * Lazy index from ids to definition. The first getPoiParam call builds it and it is never
		 * rebuilt, so later changes to poiParam are not seen by lookups.
		 */
		private Hashtable<String, PlaceParam> idsToPoiParam;

		/**
		 * Looks a definition up through the lazy index. Null entries in poiParam are skipped, and
		 * when two definitions share ids the later one in the list wins; unknown ids give null.
		 */
		public PlaceParam getPoiParam(String gIds) {
			if (idsToPoiParam == null) {
				idsToPoiParam = new Hashtable<String, PlaceParam>(
						poiParam.size());
				for (PlaceParam pp : poiParam)
					if (pp != null)
						idsToPoiParam.put(pp.ids, pp);
			}
			return idsToPoiParam.get(gIds);
		}
	}

	public static class AboutClient {
		public String name;
		public String email;
		public String tel;
		public String web;
	}

	public static class About {
		public MultilangualString text;
		public AboutClient client;
		public String logoImage;
	}

	public static class GlobalColors {
		public GlobalColorsAndroid android;
	}

	public static class GlobalColorsAndroid {
		public Color background;
		public Color divider;
		public Color checkboxFocused;
		public Color checkboxPressed;
		public Color checkboxNormal;
		public Color checkboxChecker;
		public Color poiParamText;
		public Color actionbarTextInputHint;
		public Color actionbarTextInputText;
		public Color buttonCancelNormalFill;
		public Color buttonCancelNormalBorderTop;
		public Color buttonCancelNormalBorderBottom;
		public Color buttonCancelNormalBorderSides;
		public Color buttonCancelPressedAround;
		public Color buttonCancelPressedFill;
		public Color buttonCancelPressedBorderTop;
		public Color buttonCancelPressedBorderBottom;
		public Color buttonCancelPressedBorderSides;
		public Color buttonCancelFocusedFill;
		public Color buttonCancelFocusedBorder;
		public Color buttonCancelText;
		public Color buttonSubmitNormalFill;
		public Color buttonSubmitNormalBorderTop;
		public Color buttonSubmitNormalBorderBottom;
		public Color buttonSubmitNormalBorderSides;
		public Color buttonSubmitPressedAround;
		public Color buttonSubmitPressedFill;
		public Color buttonSubmitPressedBorderTop;
		public Color buttonSubmitPressedBorderBottom;
		public Color buttonSubmitPressedBorderSides;
		public Color buttonSubmitFocusedFill;
		public Color buttonSubmitFocusedBorder;
		public Color buttonSubmitText;
		public Color actionbarTextInputNormal;
		public Color actionbarTextInputActive;
		public Color actionbarTextInputDisabled;
		public Color buttonNormalFill;
		public Color buttonNormalBorderTop;
		public Color buttonNormalBorderBottom;
		public Color buttonNormalBorderSides;
		public Color buttonPressedAround;
		public Color buttonPressedFill;
		public Color buttonPressedBorderTop;
		public Color buttonPressedBorderBottom;
		public Color buttonPressedBorderSides;
		public Color buttonFocusedFill;
		public Color buttonFocusedBorder;
		public Color imageFrameShadow;
		public Color imageFrameBackgroundTop;
		public Color imageFrameBackgroundBottom;
		public Color formItemLabelText;
		public Color textInputText;
		public Color textInputActive;
		public Color textInputHint;
		public Color textInputNormal;
		public Color textInputDisabled;
		public Color headerText;
		public Color placesAroundBarText;
		public Color placesAroundBarBackground;
		public Color spinnerText;
		public Color spinnerNormal;
		public Color spinnerPressed;
		public Color spinnerDisabled;
		public Color actionbarTabsBackground;
		public Color actionbarTabsText;
		public Color actionbarTabsDivider;
		public Color actionbarTabsUnderline;
		public Color actionbarTabsTransparentOverlay;
		public Color listItemBackgroundSelected;
		public Color listItemBackgroundClicked;
		public Color listItemBackgroundNormal;
		public Color listItemTitle;
		public Color listItemSubtitle;
		public Color listItemRightText;
		public Color buttonText;
		public Color actionbarTopBackground;
		public Color actionbarTopText;
		public Color actionbarBottomBackground;
		public Color text;
		public Color link;

	}

	public static class Color {
		public int integer;
	}

	public static class Urls {
		/**
		 * Fixed path segment placed between baseAddress and the image folder in every URL built
		 * below.
		 */
		private static final String ANDROID_URL_SLUG = "android";

		public String baseAddress;
		public String coreImages;
		public String attributeImages;
		public String categoryImages;

		/**
		 * Joins four parts in order with UrlHelper.concatenate: baseAddress, "android",
		 * coreImages, then the image name; the other two getters differ only in the folder field.
		 */
		public String getCoreImageUrl(String gImageName) {
			String imageUrl = UrlHelper.concatenate(baseAddress,
					ANDROID_URL_SLUG);
			imageUrl = UrlHelper.concatenate(imageUrl, coreImages);
			imageUrl = UrlHelper.concatenate(imageUrl, gImageName);
			return imageUrl;
		}

		public String getParamImageUrl(String gImageName) {
			String imageUrl = UrlHelper.concatenate(baseAddress,
					ANDROID_URL_SLUG);
			imageUrl = UrlHelper.concatenate(imageUrl, attributeImages);
			imageUrl = UrlHelper.concatenate(imageUrl, gImageName);
			return imageUrl;
		}

		public String getCategoryImageUrl(String gImageName) {
			String imageUrl = UrlHelper.concatenate(baseAddress,
					ANDROID_URL_SLUG);
			imageUrl = UrlHelper.concatenate(imageUrl, categoryImages);
			imageUrl = UrlHelper.concatenate(imageUrl, gImageName);
			return imageUrl;
		}
	}

	public static class MultilangualString {
		/**
		 * Maps a language code to its text; addString adds one entry per language, and a repeated
		 * language replaces the earlier text.
		 */
		private Hashtable<String, String> langToString = new Hashtable<String, String>();

		public void addString(String gLang, String gStr) {
			this.langToString.put(gLang, gStr);
		}

		/**
		 * Looks up by Locale.getDefault().getLanguage(), so a device set to English reads the "en"
		 * entry; there is no fallback, and a missing language yields null.
		 */
		public String getString() {
			String lang = Locale.getDefault().getLanguage();
			return this.langToString.get(lang);
		}

		@Override
		public String toString() {
			// Delegates to getString, so it returns null when the current language has no entry.
			return this.getString();
		}
	}

	public static class NewPlaceHints {
		public MultilangualString name;
		public MultilangualString description;
	}

	public static abstract class PlaceParam {
		public String ids;
		public MultilangualString name;
		public boolean alwaysChecked = false;
		public MultilangualString uncheckMessage;

		public abstract PlaceParamStructure createInstance(Object gValue);

		/**
		 * Dispatches on the required "type" string: "boolean" gives a BooleanPlaceParam and
		 * "multichoise" a MultichoisePlaceParam. Any other type returns null, so callers must
		 * allow for it.
		 */
		public static PlaceParam createPlaceParamStructure(JsonObject gJo) {

			String type = gJo.getAsJsonPrimitive("type").getAsString();

			if (type.equals("boolean"))
				return new BooleanPlaceParam(gJo);

			if (type.equals("multichoise"))
				return new MultichoisePlaceParam(gJo);

			return null;
		}

		public static class BooleanPlaceParam extends PlaceParam {

			private static final String TRUE_BOOLEAN_VALUE = "yes";
			private static final String FALSE_BOOLEAN_VALUE = "no";

			public BooleanPlaceParam(JsonObject gJo) {
				this.name = new MultilangualStringAdapter().deserialize(
						gJo.get("name"), null, null);
				this.ids = gJo.getAsJsonPrimitive("ids").getAsString();
				// always_checked is optional, and uncheck_message is read only when it is present;
				// otherwise alwaysChecked stays false and uncheckMessage stays null.
				JsonPrimitive prim_alwaysChecked = gJo
						.getAsJsonPrimitive("always_checked");
				if (prim_alwaysChecked != null) {
					this.alwaysChecked = prim_alwaysChecked.getAsBoolean();
					this.uncheckMessage = new MultilangualStringAdapter()
							.deserialize(gJo.get("uncheck_message"), null, null);
				}
			}

			@Override
			public PlaceParamStructure createInstance(Object value) {
				boolean value2 = false;
				if (value instanceof String) {
					String string = (String) value;
					value2 = stringToBoolean(string);
				}
				return this.createInstance(value2);
			}

			public PlaceParamStructure createInstance(final boolean gValue) {
				return new PlaceParamStructure.BooleanPlaceParamStructure(
						this.ids, gValue);
			}

			private static boolean stringToBoolean(final String string) {
				// Exact, case-sensitive match: "yes" gives true, while "no", "Yes" or any other
				// text gives false.
				return string.equals(TRUE_BOOLEAN_VALUE) ? true : false;
			}

			/**
			 * Inverse of stringToBoolean, used by BooleanPlaceParamStructure.getStringValue.
			 */
			public static String booleanToString(final boolean gValue) {
				return gValue ? TRUE_BOOLEAN_VALUE : FALSE_BOOLEAN_VALUE;
			}
		}

		public static class MultichoisePlaceParam extends PlaceParam {

			public MultilangualString unknown;
			public List<Choise> choises = new ArrayList<Choise>();
			private String image;

			/**
			 * Reads name, ids, unknown, image and the choises array. Each array element is cast to
			 * a JsonObject and copied into a Choise with its numeric id, ids and localized name,
			 * keeping the array order.
			 */
			public MultichoisePlaceParam(JsonObject gJo) {
				MultilangualStringAdapter msa = new MultilangualStringAdapter();

				this.name = msa.deserialize(gJo.get("name"), null, null);
				this.ids = gJo.getAsJsonPrimitive("ids").getAsString();
				this.unknown = msa.deserialize(gJo.get("unknown"), null, null);
				this.image = gJo.getAsJsonPrimitive("image").getAsString();

				JsonArray jaChoises = gJo.getAsJsonArray("choises");

				for (JsonElement je : jaChoises) {
					JsonObject joChoise = (JsonObject) je;

					Choise choise = new Choise();

					choise.id = joChoise.getAsJsonPrimitive("id").getAsLong();
					choise.ids = joChoise.getAsJsonPrimitive("ids")
							.getAsString();
					choise.name = msa.deserialize(joChoise.get("name"), null,
							null);

					this.choises.add(choise);
				}
			}

			@Override
			public PlaceParamStructure createInstance(Object value) {
				Choise choise = null;
				if (value instanceof String) {
					String ids = (String) value;
					choise = this.getChoise(ids);
				}
				return this.createInstance(choise);
			}

			/**
			 * Linear scan that continues after a match, so when several choices share ids the last
			 * one is returned. TextUtils.equals treats two nulls as equal, so a null gIds matches
			 * a choice whose ids is null.
			 */
			public Choise getChoise(String gIds) {
				Choise choise = null;
				for (Choise c : this.choises)
					if (TextUtils.equals(c.ids, gIds))
						choise = c;
				return choise;
			}

			public PlaceParamStructure createInstance(final Choise gChoise) {
				return new PlaceParamStructure.MultichoisePlaceParamStructure(
						this.ids, gChoise);
			}

			/**
			 * Reads the URL settings from the application-wide config instance rather than from
			 * this object, then builds the attribute image URL for this parameter's image name.
			 */
			public String getImageUrl() {
				return MyApplication.getInstance().getAppConfig().global.url
						.getParamImageUrl(this.image);
			}

			public static class Choise {
				public long id;
				public String ids;
				public MultilangualString name;

				@Override
				public String toString() {
					// Shows the name in the current language; it is null when that language has no
					// entry.
					return name.getString();
				}

			}

		}

	}

}
