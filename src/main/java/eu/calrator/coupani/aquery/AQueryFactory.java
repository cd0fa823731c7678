/*
 * Sets up the AQuery library once and builds the AQuery and Gson objects the app uses. init
 * installs a global transformer so that response types AQuery can't parse by itself are decoded as
 * JSON with a Gson from newGson, and it sets the request and bitmap cache limits. Call init before
 * any request, because a request made earlier would use AQuery's defaults.
 */
package eu.calrator.coupani.aquery;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.Transformer;
import com.androidquery.util.AQUtility;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.gson.adapter.CalendarAdapter;
import eu.calrator.coupani.gson.adapter.ColorAdapter;
import eu.calrator.coupani.gson.adapter.MultilangualStringAdapter;
import eu.calrator.coupani.gson.adapter.PlaceParamAdapter;
import eu.calrator.coupani.structure.ApplicationConfig;

import java.util.Calendar;

public class AQueryFactory {

	public static void init() {
		AjaxCallback.setTransformer(new GsonTransformer());

		AQUtility.setDebug(Config.DEBUG);
		
		// At most 5 network requests run at the same time; any more wait for a free slot.
		AjaxCallback.setNetworkLimit(5);
		BitmapAjaxCallback.setIconCacheLimit(100);
		BitmapAjaxCallback.setCacheLimit(100);
		// A bitmap over 160000 pixels (for example larger than 400x400) isn't kept in the memory
		// cache, and all cached bitmaps together stay within 2000000 pixels.
		BitmapAjaxCallback.setPixelLimit(160000);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);
	}

	public static MyAQuery newInstance(Fragment gFragment) {
		// The query is rooted at the fragment's view, which is null until onCreateView has
		// returned, so call this only after that.
		MyAQuery aq = new MyAQuery(gFragment.getView());
		return aq;
	}

	public static MyAQuery newInstance(Activity gActivity) {
		MyAQuery aq = new MyAQuery(gActivity);
		return aq;
	}

	public static Gson newGson() {
		// With this naming policy a field such as lastName maps to the JSON key last_name, and the
		// four adapters handle the types that need custom parsing.
		return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.registerTypeAdapter(Calendar.class, new CalendarAdapter())
				.registerTypeAdapter(ApplicationConfig.Color.class, new ColorAdapter())
				.registerTypeAdapter(ApplicationConfig.MultilangualString.class, new MultilangualStringAdapter())
				.registerTypeAdapter(ApplicationConfig.PlaceParam.class, new PlaceParamAdapter()).create();
	}

	private static class GsonTransformer implements Transformer {

		@Override
		public <T> T transform(String url, Class<T> type, String encoding, byte[] data, AjaxStatus status) {
			// A new Gson is built for each response, so every response is parsed with the adapters
			// set up in newGson.
			Gson g = AQueryFactory.newGson();
			return g.fromJson(new String(data), type);
		}
	}

}
