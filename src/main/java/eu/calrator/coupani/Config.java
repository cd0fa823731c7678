/*
 * Wraps the app's default SharedPreferences with typed getters and setters for the map layer, user
 * email and nickname, place-type and water-quality filters, and a remembered "places around" name
 * and location that expires after a day. Every setter takes an editor from getEditor and passes it
 * to autoCommit. Outside a transaction each write is committed at once. Between openTransaction
 * and commitTransaction, all writes go into one shared editor and are committed together. The
 * static constants read resource strings through MyApplication.getInstance(), so this class must
 * not be loaded before that instance is set.
 */
package eu.calrator.coupani;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.os.Environment;
import android.preference.PreferenceManager;

import eu.calrator.vozejkmap.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Config {

	public static final boolean DEBUG = Boolean.parseBoolean(MyApplication.getInstance().getString(R.string.debug));
	public static final boolean BETA = Boolean.parseBoolean(MyApplication.getInstance().getString(R.string.beta));

	public static final String GOOGLE_ANALYTICS_ID = MyApplication.getInstance().getString(R.string.app_google_analytics_key);
	public static final String CRITTERCISM_KEY = MyApplication.getInstance().getString(R.string.app_crittercism_key);

	/**
	 * Debug and beta builds talk to the test server URL, and every other build talks to the
	 * production URL.
	 */
	public static final String SERVER_URL = (DEBUG || BETA) ? MyApplication.getInstance().getString(R.string.app_test_url) : MyApplication.getInstance().getString(R.string.app_production_url);

	public static final int SATELITE_MAP_LAYER = 2;
	public static final int NORMAL_MAP_LAYER = 1;
	public static final String ACTIVE_MAP_LAYER = "active_map_layer";

	public static final String USER_NICKNAME = "user_nickname";
	public static final String USER_EMAIL = "user_email";
	
	public static final String TYPE_FILTER = "type_filter";
	
	public static final String SHOW_PLACES_AROUND_NAME = "show_places_around_name";
	public static final String SHOW_PLACES_AROUND_LAT = "show_places_around_lat";
	public static final String SHOW_PLACES_AROUND_LON = "show_places_around_lon";
	public static final String SHOW_PLACES_AROUND_TIME = "show_places_around_time";
	
	public static final String MIN_WATTER_QUALITY_FILTER = "min_watter_quality_filter";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and fits in an int without overflow.
	 */
	public static final long SHOW_PLACES_AROUND_LIFETIME_MILIS = 1000 * 60 * 60 * 24;

	private SharedPreferences settings;
	/**
	 * Non-null only between openTransaction and commitTransaction, and it is the editor getEditor
	 * hands out and autoCommit skips during that time.
	 */
	private Editor editor;
	private Context context;

	public Config(Context gContext) {
		this.context = gContext;
		this.settings = PreferenceManager.getDefaultSharedPreferences(gContext);
	}

	public int getActiveMapLayer() {
		return settings.getInt(ACTIVE_MAP_LAYER, NORMAL_MAP_LAYER);
	}
	
	/**
	 * Calling this again before commitTransaction replaces the editor, so changes held in the
	 * previous one are never committed.
	 */
	public void openTransaction()
	{
		editor = settings.edit();
	}

	/**
	 * @param gActiveMapLayer
	 *            One of {@link Config#SATELITE_MAP_LAYER} or {@link Config#NORMAL_MAP_LAYER}
	 */
	public void setActiveMapLayer(int gActiveMapLayer) {
		Editor editor = getEditor();
		editor.putInt(ACTIVE_MAP_LAYER, gActiveMapLayer);
		autoCommit(editor);
	}

	public String getUserEmail() {
		return settings.getString(USER_EMAIL, "");
	}

	public String getUserNickname() {
		return settings.getString(USER_NICKNAME, "");
	}
	
	/**
	 * @return List of placeTypeId or null.
	 */
	public List<Integer> getTypeFilter()
	{
		List<Integer> result = null;
		// Ids are stored joined by "|", so "3|7|12" reads back as [3, 7, 12]. A missing key gives
		// null, meaning no type filter. A stored empty string gives an empty, non-null list
		// because the single empty piece is skipped.
		String typeFilterStr = settings.getString(TYPE_FILTER , null);
		if(typeFilterStr != null)
		{
			String[] typeFilterStrArray = typeFilterStr.split("\\|");
			result = new ArrayList<Integer>(typeFilterStrArray.length);
			for(String typeIdStr : typeFilterStrArray)
			{
				if(typeIdStr.length() > 0)
				{
					// A piece that is not a number throws NumberFormatException to the caller.
					int typeId = Integer.parseInt(typeIdStr); 
					result.add(typeId);
				}
			}
		}
		return result;
	}
	
	public boolean isFilterEnabled() {
		List<Integer> typeFilter = getTypeFilter();
		int minWatterQualityFilter = getMinWatterQualityFilter();
		// Filtering counts as enabled when any type list is stored, even an empty one, or when the
		// minimum quality is above zero.
		return typeFilter != null || minWatterQualityFilter > 0;
	}

	/**
	 * @param gTypeIdList List of placeTypeId or null.
	 */
	public void setTypeFilter(List<Integer> gTypeIdList)
	{
		Editor editor = getEditor();
		// Passing null removes the key so getTypeFilter returns null again. An empty list instead
		// stores "", which reads back as an empty list.
		if(gTypeIdList != null)
		{
			StringBuilder typeFilterStr = new StringBuilder();
			boolean first = true;
			for(Integer typeId : gTypeIdList)
			{
				if(first)
				{
					first = false;
				}
				else
				{
					typeFilterStr.append("|");
				}
				typeFilterStr.append(typeId);
			}
			editor.putString(TYPE_FILTER, typeFilterStr.toString());
		}
		else
		{
			editor.remove(TYPE_FILTER);
		}
		autoCommit(editor);
	}
	
	public void setUserEmail(String gUserEmail)
	{
		Editor editor = getEditor();
		editor.putString(USER_EMAIL, gUserEmail);
		autoCommit(editor);
	}
	
	public void setUserNickName(String gUserNickname)
	{
		Editor editor = getEditor();
		editor.putString(USER_NICKNAME, gUserNickname);
		autoCommit(editor);		
	}
	
	public int getMinWatterQualityFilter()
	{
		return settings.getInt(MIN_WATTER_QUALITY_FILTER, 0);
	}
	
	public void setMinWatterQualityFilter(int gMinQuality)
	{
		Editor editor = getEditor();
		editor.putInt(MIN_WATTER_QUALITY_FILTER, gMinQuality);
		autoCommit(editor);
	}
	
	public void setShowPlacesAround(String gName , Location gLocation)
	{
		Editor editor = getEditor();
		editor.putString(SHOW_PLACES_AROUND_NAME, gName);
		// SharedPreferences has no double type, so coordinates are stored as their raw long bits,
		// and getShowPlacesAroundLocation turns them back with longBitsToDouble.
		editor.putLong(SHOW_PLACES_AROUND_LAT, Double.doubleToLongBits(gLocation.getLatitude()));
		editor.putLong(SHOW_PLACES_AROUND_LON, Double.doubleToLongBits(gLocation.getLongitude()));
		// This timestamp is what isShowPlacesAroundExpired compares against, so the entry stays
		// valid for one day after each save.
		editor.putLong(SHOW_PLACES_AROUND_TIME, System.currentTimeMillis());
		autoCommit(editor);
	}
	
	public String getShowPlacesAroundName()
	{
		return isShowPlacesAroundExpired() ? null : settings.getString(SHOW_PLACES_AROUND_NAME, null);
	}
	
	public Location getShowPlacesAroundLocation()
	{
		if(isShowPlacesAroundExpired())
		{
			return null;
		}
		else
		{
			double lat = Double.longBitsToDouble(settings.getLong(SHOW_PLACES_AROUND_LAT, 0));
			double lon = Double.longBitsToDouble(settings.getLong(SHOW_PLACES_AROUND_LON, 0));

			Location location = new Location("settings");
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setAccuracy(0f);
			return location;
		}
	}
	
	public boolean isShowPlacesAroundExpired()
	{
		long time = getShowPlacesAroundLastModificationTime();
		// The entry is expired when it was last written more than a day ago. With nothing stored,
		// the default time 0 is older than that, so the name and location getters return null.
		return time < (System.currentTimeMillis() - SHOW_PLACES_AROUND_LIFETIME_MILIS);
	}
	
	public long getShowPlacesAroundLastModificationTime()
	{
		return settings.getLong(SHOW_PLACES_AROUND_TIME, 0);
	}
	
	public void clearPlacesAroundLocation()
	{
		Editor editor = getEditor();
		editor.remove(SHOW_PLACES_AROUND_NAME);
		editor.remove(SHOW_PLACES_AROUND_LAT);
		editor.remove(SHOW_PLACES_AROUND_LON);
		editor.remove(SHOW_PLACES_AROUND_TIME);
		autoCommit(editor);
	}
	
	@SuppressLint("NewApi")
	public File getExternalFilesDir()
	{
		File result;
		try {
			// Any Throwable, including an error from a platform lacking this method, falls back to
			// building the matching path under the external storage root.
			result = context.getExternalFilesDir(null);
		} catch (Throwable e) {
			String packageName = context.getPackageName();
			result = new File(Environment.getExternalStorageDirectory(),"/Android/data/" + packageName + "/files/");
		}
		return result;
	}
	
	private Editor getEditor()
	{
		// Returns the shared transaction editor when one is open, otherwise a fresh editor for a
		// single write.
		return editor == null ? settings.edit(): editor;
	}
	
	private void autoCommit(Editor gEditor)
	{
		// Compares by identity. A fresh editor differs from the field and is committed now, while
		// the shared transaction editor is left for commitTransaction.
		if(editor != gEditor)
		{
			gEditor.commit();
		}
	}
	
	public void commitTransaction()
	{
		// Does nothing when no transaction is open. Clearing the field afterwards returns the
		// setters to committing each write on its own.
		if(editor != null)
		{
			editor.commit();
			editor = null;
		}
	}

}
