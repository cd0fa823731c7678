package eu.calrator.coupani.dao.sqlite;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.util.Log;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.dao.cache.PlaceListCache;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.MapClusterStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.structure.PlaceTypeStructure;
import eu.calrator.coupani.tool.TextConvertor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

/**
 * Special object for manipulation of places in the database. It is accessable from DAOFactory.
 */
public class SQLitePlaceDAO {

	/** Name of table in the database. */
	private static final String TABLE = "place";

	/** ID column. Primary key. */
	private static final String ID_COLUMN = "id";

	/** Place name column. */
	private static final String NAME_COLUMN = "name";

	/** Search place name column. */
	private static final String NAME_SEARCH_COLUMN = "name_search";

	/** Description column. */
	private static final String DESCRIPTION_COLUMN = "description";

	/** X location coordinates column. */
	private static final String COORDINATE_X_COLUMN = "coordinate_x";

	/** Y location coordinates column. */
	private static final String COORDINATE_Y_COLUMN = "coordinate_y";

	/** Water rating column. */
	private static final String WATTER_QUALITY_COLUMN = "watter_quality";

	/** Type ID column. */
	private static final String TYPE_COLUMN = "type";

	/** Diving column. */
	private static final String DIVING_COLUMN = "diving";

	/** Paid column. */
	private static final String PAID_COLUMN = "paid";

	/** Snack bar column. */
	private static final String SNACK_BAR_COLUMN = "snack_bar";
	
	/** Accessibility column. */
	private static final String ACCESIBILITY_COLUMN = "accesibility";

	/** List of all types */
	private static List<PlaceTypeStructure> placeTypeList;

	/** All types by their ID */
	private static Hashtable<Integer, PlaceTypeStructure> placeTypeById;

	/** Cache for places. */
	private PlaceListCache placeListCache = new PlaceListCache(this);

	/**
	 * The factory supplies the shared connection, so this DAO must not outlive it.
	 */
	private SQLiteDAOFactory factory;

	/**
	 * Constructor.
	 */
	public SQLitePlaceDAO(SQLiteDAOFactory gFactory) {
		factory = gFactory;
	}

	/**
	 * Create or update place in the database.
	 * 
	 * @param gPlace
	 *            Place to save.
	 */
	public void createOrUpdatePlace(PlaceStructure gPlace) {
		// Open database
		SQLiteDatabase db = factory.getDB();

		// Create values for update or insert
		ContentValues values = new ContentValues();
		values.put(ID_COLUMN, gPlace.id);
		values.put(NAME_COLUMN, gPlace.name);
		// name_search holds the converted form of name used for searching, so it has to be
		// rewritten whenever name changes.
		values.put(NAME_SEARCH_COLUMN, TextConvertor.getSearchString(gPlace.name));
		values.put(DESCRIPTION_COLUMN, gPlace.description);
		values.put(COORDINATE_X_COLUMN, gPlace.coordinate.x);
		values.put(COORDINATE_Y_COLUMN, gPlace.coordinate.y);
		values.put(WATTER_QUALITY_COLUMN, gPlace.rating);
		values.put(TYPE_COLUMN, gPlace.type_id);

		// Update
		String[] parameters = new String[] { Long.toString(gPlace.id) };
		// The update matches by id first. An insert is tried only when no row matched, and because
		// values include id, the inserted row keeps the given id.
		int updatedRows = db.update(TABLE, values, ID_COLUMN + "=?", parameters);

		// Insert if update failed
		if (updatedRows < 1) {
			try {
				db.insertOrThrow(TABLE, null, values);
			} catch (SQLException e) {
				Log.e(getClass().getName(), "Exception", e);
			}
		}
		
		throw new RuntimeException("Parameters needs to be implemented, when you want to use this method.");
	}

	/**
	 * Delete place from database.
	 * 
	 * @param gPlaceId
	 *            ID of place to delete.
	 */
	public void deletePlace(long gPlaceId) {
		// Open database
		SQLiteDatabase db = factory.getDB();

		// Delete
		String[] args = new String[1];
		args[0] = Long.toString(gPlaceId);
		// Deleting an id that is not stored removes nothing and raises no error.
		db.delete(TABLE, ID_COLUMN + "=?", args);
	}

	/**
	 * Delete all places from database.
	 */
	public void deleteAllPlaces() {
		// Open database
		SQLiteDatabase db = factory.getDB();

		// Delete
		db.delete(TABLE, null, null);
	}

	/**
	 * Read Places and Map clusters for map structure in given area.
	 * 
	 * @param gZoom
	 *            Zoom level of map
	 * @param gTopLeft
	 *            Top left corner of map area
	 * @param gBottomRight
	 *            Bottom right corner of map area
	 * @param gPlaces
	 *            Place structures
	 * @param gMapClusters
	 *            Map clusters
	 * @throws IOException
	 */
	public void readPlacesAndClusters(int gZoom, PointF gTopLeft, PointF gBottomRight, List<PlaceStructure> gPlaces, List<MapClusterStructure> gMapClusters)
			throws IOException {
		// Map data comes from the server, not from the local table. A new client is built per call
		// with the current filters from Config, so a filter change applies from the next call.
		ServerClient serverClient = new ServerClient();
		setupFilters(serverClient);
		serverClient.loadPlacesAndClustersForMap(gZoom, gTopLeft, gBottomRight, gPlaces, gMapClusters);
	}

	/**
	 * Setup global filters in server client.
	 * 
	 * @param gServerClient
	 *            Server client
	 */
	private void setupFilters(ServerClient gServerClient) {
		Config conf = MyApplication.getInstance().getConfig();
		gServerClient.setMinWatterQualityFilter(conf.getMinWatterQualityFilter());
		gServerClient.setTypeIdFilter(conf.getTypeFilter());
	}

	/**
	 * Read list of places around the user's position.
	 * 
	 * @param gPosition
	 *            User's position
	 * @param gSearchString
	 *            Search string or null
	 * @return List of places
	 * @throws IOException
	 */
	public List<PlaceStructure> readPlacesAroundPosition(PointF gPosition, String gSearchString) throws IOException {
		ServerClient serverClient = new ServerClient();
		setupFilters(serverClient);
		// The same water quality and type filters also limit this list.
		return serverClient.loadPlacesAround(gPosition, gSearchString);
	}

	/**
	 * Read details of place.
	 * 
	 * @param gPlaceId
	 *            ID of place.
	 * @return Place details or <code>null</code>
	 * @throws IOException
	 */
	public PlaceStructure readPlace(long gPlaceId) throws IOException {
		ServerClient serverClient = new ServerClient();
		// No filters are set here, so a place excluded by the filters can still be loaded by its
		// id.
		return serverClient.loadPlace(gPlaceId);
	}

	/**
	 * Read place type
	 * 
	 * @param gId
	 *            ID of place type
	 * @return Place type or <code>null</code>
	 */
	public PlaceTypeStructure readPlaceTypeById(int gId) {
		// The lookup table is built once and held in a static field, so it is shared by all
		// instances. If two types share an id, the later one in the list wins.
		if (placeTypeById == null) {
			List<PlaceTypeStructure> placeTypeList = readPlaceTypeList();
			placeTypeById = new Hashtable<Integer, PlaceTypeStructure>(placeTypeList.size());
			for (PlaceTypeStructure pts : placeTypeList) {
				placeTypeById.put(pts.id, pts);
			}
		}
		// An unknown id gives null.
		return placeTypeById.get(gId);
	}

	/**
	 * Read all place types.
	 * 
	 * @return List of types
	 */
	public List<PlaceTypeStructure> readPlaceTypeList() {
		if (placeTypeList == null) {
			// Read once from the application config and kept statically, so a later change to the
			// config is not seen. If the config holds null, it is read again on the next call.
			placeTypeList = MyApplication.getInstance().getAppConfig().global.poiCategory;
		}
		return placeTypeList;
	}

	/**
	 * @return the placeListCache
	 */
	public PlaceListCache getPlaceListCache() {
		// The cache is created together with this DAO and lives as long as it does.
		return placeListCache;
	}

}
