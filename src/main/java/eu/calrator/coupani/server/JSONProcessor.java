/*
 * Turns server JSON into place, locality and map-cluster objects, and can also write places
 * straight into the SQLite store. createPlace does most of the work: processAndSaveData,
 * processPlaces and processMapData all pass each element through it with a null target, so a new
 * PlaceStructure is built every time. Place parsing reads shared application state: the distance
 * formatter, the configured list of extra place parameters and the current coarse location. A
 * missing required key throws JSONException to the caller. Malformed comment or gallery sections
 * are handled inside createPlace.
 */
package eu.calrator.coupani.server;

import android.graphics.PointF;
import android.location.Location;
import android.os.RecoverySystem;
import android.util.Log;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.dao.sqlite.SQLiteDAOFactory;
import eu.calrator.coupani.dao.sqlite.SQLitePlaceDAO;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.Comment;
import eu.calrator.coupani.structure.FilteredData;
import eu.calrator.coupani.structure.LocalityStructure;
import eu.calrator.coupani.structure.MapClusterStructure;
import eu.calrator.coupani.structure.PlaceImage;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.CoordinateConvertor;
import eu.calrator.coupani.tool.DistanceFormater;
import eu.calrator.coupani.tool.LocationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONProcessor {

	/**
	 * Keys of the two arrays that processFilteredData reads: the first holds places and the second
	 * holds localities.
	 */
	public static final String JSON_ARRAY_PLACES_NAME = "fulltext";//orte
	public static final String JSON_ARRAY_LOCALITIES_NAME = "places";//oblasti

	private static final String CLUSTER_NAME = "cluster";
	private static final String PLACE_NAME = "place";
	private static final String ID_NAME = "id";
	private static final String LONGITUDE_NAME = "lng";
	private static final String LATITUDE_NAME = "lat";
	private static final String COUNT_NAME = "count";
	private static final String DIAMETER_NAME = "diameter";
	private static final String NAME_NAME = "title";
	private static final String DESCRIPTION_NAME = "description";
	private static final String REFERENCE_NAME = "reference";
	private static final String TYPE_NAME = "type_id";
	private static final String RATING_NAME = "rating";
	private static final String DELETED_NAME = "deleted";

	private static final String COMMENTS_NAME = "comments";
	private static final String AUTHOR_NAME = "author_name";
	private static final String CREATED_NAME = "created_ts";
	private static final String TEXT_NAME = "text";
	private static final String AVATAR_NAME = "avatar";

	private static final String GALLERY_NAME = "gallery";
	private static final String IMAGE_URL_NAME = "image";
	private static final String IMAGE_TITLE_NAME = "image_title";
	private static final String IMAGE_CREATED_NAME = "image_created_ts";

	private static final String TAG = "JSONProcessor";


	RecoverySystem.ProgressListener progressListener;

	/**
	 * setTransactionSuccessful is reached only when every element has been parsed and saved, and
	 * the finally block ends the transaction on either path. A new PlaceStructure is filled for
	 * each element.
	 */
	public void processAndSaveData(String data) throws JSONException {
		// The whole string is parsed before the transaction opens, so malformed JSON throws
		// without touching the database.
		JSONArray jArray = new JSONArray(data);
		PlaceStructure place;
		final SQLiteDAOFactory daoFactory = DAOFactory.getInstance();
		final SQLitePlaceDAO placeDAO = daoFactory.getPlaceDAO();
		int arrayLenght = jArray.length();
		daoFactory.openTransaction();
		try {
			for (int i = 0; i < arrayLenght; i++) {
				place = createPlace(jArray.getJSONObject(i), null);
				// A deletion record still has to carry every key that createPlace requires (id,
				// title, description, lat, lng, type_id), or parsing throws and the loop stops.
				if (place.deleted) {
					placeDAO.deletePlace(place.id);
				} else {
					placeDAO.createOrUpdatePlace(place);
				}
			}
			daoFactory.setTransactionSuccessful();
		} finally {
			daoFactory.endTransaction();
		}
	}

	public List<PlaceStructure> processPlaces(JSONArray jArray) throws JSONException {
		int arrayLenght = jArray.length();
		// Sized to the array length because exactly one place is added per element.
		final List<PlaceStructure> placeList = new ArrayList<PlaceStructure>(arrayLenght);
		for (int i = 0; i < arrayLenght; i++) {
			placeList.add(createPlace(jArray.getJSONObject(i), null));
		}
		return placeList;
	}

    public List<LocalityStructure> processLocalities(JSONArray jArray) throws JSONException {
        int arrayLenght = jArray.length();
        final List<LocalityStructure> localList = new ArrayList<LocalityStructure>(arrayLenght);
        for (int i = 0; i < arrayLenght; i++) {
            localList.add(createLocality(jArray.getJSONObject(i), null));
        }
        return localList;
    }

	public FilteredData processFilteredData(String data) throws JSONException{
		JSONObject json = new JSONObject(data);
		// getJSONArray throws if either key is absent or is not an array, so both sections are
		// required here.
		JSONArray placesJSONArray = json.getJSONArray(JSON_ARRAY_PLACES_NAME);
		JSONArray localitiesJSONArray = json.getJSONArray(JSON_ARRAY_LOCALITIES_NAME);

		FilteredData filteredData = new FilteredData(processLocalities(localitiesJSONArray), processPlaces(placesJSONArray));
		return filteredData;
	}

	public void processLocality(String data, LocalityStructure locality) throws JSONException {
		JSONObject jso = new JSONObject(data);
		// Only the coordinate of the given locality is replaced. PointF stores longitude as x and
		// latitude as y, the same order createPlace and createCluster use.
		locality.coordinate = new PointF((float) jso.getDouble(LONGITUDE_NAME), (float) jso.getDouble(LATITUDE_NAME));
	}

	public void processMapData(String data, List<PlaceStructure> placeList,
							   List<MapClusterStructure> clusterList) throws JSONException {
		final JSONObject json = new JSONObject(data);
		// optJSONArray returns null when the key is absent or not an array, so either section may
		// be missing. Results are appended to the caller's lists, which are not cleared first.
		final JSONArray jsonPlaceArray = json.optJSONArray(PLACE_NAME);
		int i;
		if (jsonPlaceArray != null) {
			for (i = 0; i < jsonPlaceArray.length(); i++) {
				JSONObject jsonPlace = jsonPlaceArray.getJSONObject(i);
				placeList.add(createPlace(jsonPlace, null));
			}
		}
		final JSONArray jsonClusterArray = json.optJSONArray(CLUSTER_NAME);
		if (jsonClusterArray != null) {
			for (i = 0; i < jsonClusterArray.length(); i++) {
				JSONObject jsonCluster = jsonClusterArray.getJSONObject(i);
				clusterList.add(createCluster(jsonCluster, null));
			}
		}
	}

	private MapClusterStructure createCluster(JSONObject clusterObject, MapClusterStructure cluster) throws JSONException {
		if (cluster == null) {
			cluster = new MapClusterStructure();
		}
		// Doubles are narrowed to float, so a coordinate keeps only about seven significant
		// digits.
		final PointF coordinates = new PointF((float) clusterObject.getDouble(LONGITUDE_NAME), (float) clusterObject.getDouble(LATITUDE_NAME));
		cluster.coordinate = coordinates;
		cluster.count = clusterObject.getInt(COUNT_NAME);
		cluster.diameter = (float) clusterObject.getDouble(DIAMETER_NAME);
		return cluster;
	}

	/**
	 * Fills the given place, or a new one when null, so a caller can refresh an existing object in
	 * place. The id, title, description, lng, lat and type_id keys are required.
	 */
	public PlaceStructure createPlace(JSONObject placeObj, PlaceStructure place) throws JSONException {
		if (place == null) {
			place = new PlaceStructure();
		}
		place.id = placeObj.getLong(ID_NAME);
		place.name = placeObj.getString(NAME_NAME);
		place.description = placeObj.getString(DESCRIPTION_NAME);

		final PointF coordinates = new PointF((float) placeObj.getDouble(LONGITUDE_NAME),
				(float) placeObj.getDouble(LATITUDE_NAME));
		place.coordinate = coordinates;
		place.type_id = placeObj.getInt(TYPE_NAME);

		// When rating is absent, the field keeps whatever value the place already held.
		if (placeObj.has(RATING_NAME)) place.rating = placeObj.getInt(RATING_NAME);
		// optBoolean yields false when the key is missing, so only an explicit true marks a
		// deletion.
		place.deleted = placeObj.optBoolean(DELETED_NAME);

		DistanceFormater distanceFormater = MyApplication.getInstance().getDistanceFormater();
		// The distance is computed once at parse time, from the coarse fix when one exists and
		// otherwise from the default location.
		Location myLocation = LocationHelper.getCoarseLocation();
		if (myLocation == null)
			myLocation = LocationHelper.getDefaultLocation();
		place.distance = distanceFormater.format(CoordinateConvertor
				.pointFToLocation(place.coordinate), myLocation, true);

		final List<ApplicationConfig.PlaceParam> paramTypes = MyApplication.getInstance()
				.getAppConfig().global.poiParam;
		// Each configured parameter whose key appears on this object adds one param. Null config
		// entries and absent keys are skipped. The raw value, which may be a string, a number or a
		// nested JSON value, is passed unchanged to createInstance.
		for (ApplicationConfig.PlaceParam paramType: paramTypes) {
			if (paramType != null && placeObj.has(paramType.ids)) {
				final Object paramValueObj = placeObj.get(paramType.ids);
				place.addParam(paramType.createInstance(paramValueObj));
			}
		}

		//parsing comments JSON
		try {
			// An explicit JSON null is treated like a missing key, so the comment list gets no
			// entries.
			if (placeObj.has(COMMENTS_NAME) && !placeObj.isNull(COMMENTS_NAME)) {
				final JSONArray commentsArray = placeObj.getJSONArray(COMMENTS_NAME);
				JSONObject item;
				for (int i = 0; i < commentsArray.length(); i++) {
					item = commentsArray.getJSONObject(i);
					// created_ts is scaled by 1000, so a value of 1500 is stored as 1500000. This
					// treats it as seconds being converted to milliseconds.
					place.comments.add(new Comment(item.getLong(ID_NAME), item.getString(AUTHOR_NAME),
							item.getLong(CREATED_NAME) * 1000, item.getInt(RATING_NAME),
							item.getString(TEXT_NAME), item.getString(AVATAR_NAME)));
				}
			}
		} catch (JSONException jsone) {
			// Debug builds fail loudly with an unchecked exception. Otherwise the error is only
			// logged, any comments added before the bad item stay on the place, and parsing
			// continues with the gallery.
			if (Config.DEBUG) {
				throw new RuntimeException(jsone);
			} else {
				Log.e(TAG, "Error when parsing comments JSON", jsone);
			}
		}

		//parsing gallery JSON
		try {
			if (placeObj.has(GALLERY_NAME) && !placeObj.isNull(GALLERY_NAME)) {
				final JSONArray galleryArray = placeObj.getJSONArray(GALLERY_NAME);
				JSONObject item;
				for (int i = 0; i < galleryArray.length(); i++) {
					item = galleryArray.getJSONObject(i);
					// Unlike comments, the image timestamp is stored exactly as received, with no
					// scaling.
					place.gallery.add(new PlaceImage(item.getLong(ID_NAME), item.getString(IMAGE_URL_NAME),
							item.getString(IMAGE_TITLE_NAME), item.getString(AUTHOR_NAME),
							item.getLong(IMAGE_CREATED_NAME)));
				}
			}
		} catch (JSONException jsone) {
			// Same policy as for comments: rethrow in debug builds, otherwise log and return the
			// place with a partial gallery.
			if (Config.DEBUG) {
				throw new RuntimeException(jsone);
			} else {
				Log.e(TAG, "Error when parsing gallery JSON", jsone);
			}
		}

		return place;
	}

    /**
     * Fills the given locality, or a new one when null. The reference key is stored as the
     * reference, and the description key, not title, becomes the name. Both keys are required.
     */
    public LocalityStructure createLocality(JSONObject placeObj, LocalityStructure locality) throws JSONException {
        if (locality == null) {
            locality = new LocalityStructure();
        }
        locality.reference = placeObj.getString(REFERENCE_NAME);
        locality.name = placeObj.getString(DESCRIPTION_NAME);
		return locality;
	}

}
