/*
 * Keeps the list of places read around a position in one file in the app cache directory, and
 * decides when that list must be read again. The file holds, written through an
 * ObjectOutputStream, a header length, the header bytes, a body length and the body bytes. The
 * header and the body are each a marshalled Parcel. The constructor reads only the header, which
 * holds the reload time and location, into fields. getStatus compares those fields with a new
 * location, and reloadCache then queries SQLitePlaceDAO and rewrites the file.
 */
package eu.calrator.coupani.dao.cache;

import android.graphics.PointF;
import android.location.Location;
import android.os.Parcel;
import android.util.Log;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.dao.sqlite.SQLitePlaceDAO;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.CoordinateConvertor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlaceListCache {

	/**
	 * This is 86400000 ms, which fits in an int.
	 */
	private static final int DAY_MILIS = 1000 * 60 * 60 * 24;

	/**
	 * These are the results of getStatus.
	 */
	public static final int RELOAD_REQUIRED = 0;
	public static final int FINER_LOCATION_REQUIRED = 1;
	public static final int NOTHING_REQUIRED = 2;
	public static final int RELOAD_RECOMMENDED = 3;

	private final static String LOG_TAG = PlaceListCache.class.getName();

	private final static String CACHE_FILE_NAME = "place_list_cache";

	private SQLitePlaceDAO placeDao;

	private Location lastReloadLocation;
	
	private long lastReloadTimeInMilis;

	/**
	 * The accuracy values are in metres, as returned by Location.getAccuracy.
	 */
	private static final int MAX_ALLOWED_ACCURACY = 1000;
	
	private static final int MIN_ACCURACY_IMPROVEMENT_TO_RELOAD = 500;

	public PlaceListCache(SQLitePlaceDAO gPlaceDao) {
		placeDao = gPlaceDao;
		// Only the header is read here, so the reload time and location are known without parsing
		// the whole list.
		loadHeaders();
	}

	private void loadHeaders() {
		FileInputStream fileIn = null;
		ObjectInputStream objIn = null;
		try {
			fileIn = new FileInputStream(getCacheFile());
			objIn = new ObjectInputStream(fileIn);

			// The length prefix lets readFully take exactly the header bytes and no more.
			int headerLenght = objIn.readInt();

			byte[] bytesHeader = new byte[headerLenght];

			objIn.readFully(bytesHeader);

			Parcel parcelBody = Parcel.obtain();
			parcelBody.unmarshall(bytesHeader, 0, bytesHeader.length);
			parcelBody.setDataPosition(0);

			lastReloadTimeInMilis = parcelBody.readLong();
			// The order of reads must match setPlaceList: the long first, then the Location.
			lastReloadLocation = parcelBody.readParcelable(Location.class.getClassLoader());
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "Error when reading cache from file.", e);
		} catch (StreamCorruptedException e) {
			Log.e(LOG_TAG, "Error when reading cache from file.", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error when reading cache from file.", e);
		} finally {
			try {
				if (fileIn != null) {
					fileIn.close();
				}
				if (objIn != null) {
					objIn.close();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error when reading cache from file.", e);
			}
		}
	}

	/**
	 * Reads the cached place list.
	 * @return the cached places, null if the cache can't be read
	 */
	public List<PlaceStructure> getPlaceList() {
		FileInputStream fileIn = null;
		ObjectInputStream objIn = null;
		try {
			fileIn = new FileInputStream(getCacheFile());
			objIn = new ObjectInputStream(fileIn);

			int headerLenght = objIn.readInt();

			byte[] bytesHeader = new byte[headerLenght];

			objIn.readFully(bytesHeader);

			// The header was read only to get past it. The body's own length prefix follows it.
			int bodyLenght = objIn.readInt();

			byte[] bytesBody = new byte[bodyLenght];

			objIn.readFully(bytesBody);

			Parcel parcelBody = Parcel.obtain();
			parcelBody.unmarshall(bytesBody, 0, bytesBody.length);
			parcelBody.setDataPosition(0);

			List<PlaceStructure> placeList = new ArrayList<PlaceStructure>();
			parcelBody.readTypedList(placeList, PlaceStructure.CREATOR);

			return placeList;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error when reading cache from file.", e);
			// On any failure the file is deleted, so the next getStatus finds no file and requires
			// a reload. Debug builds rethrow the error instead of returning null.
			getCacheFile().delete();
			if (Config.DEBUG) {
				throw new RuntimeException(e);
			}
			return null;
		} finally {
			try {
				if (fileIn != null) {
					fileIn.close();
				}
				if (objIn != null) {
					objIn.close();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error when reading cache from file.", e);
			}
		}
	}

	public Location getLastReloadLocation(){
		return lastReloadLocation;
	}
	
	public void setPlaceList(List<PlaceStructure> gPlaceList, Location gMyLocation) {
		lastReloadLocation = gMyLocation;
		// The fields change before the file is written. If writing fails, no file exists, so
		// getStatus still requires a reload.
		lastReloadTimeInMilis = Calendar.getInstance().getTimeInMillis();

		Parcel parcelHeader = Parcel.obtain();
		parcelHeader.writeLong(lastReloadTimeInMilis);
		parcelHeader.writeParcelable(lastReloadLocation, 0);

		byte[] bytesHeader = parcelHeader.marshall();
		// The Parcel is recycled once its bytes have been taken by marshall.
		parcelHeader.recycle();

		Parcel parcelBody = Parcel.obtain();
		parcelBody.writeTypedList(gPlaceList);

		byte[] bytesBody = parcelBody.marshall();
		parcelBody.recycle();

		FileOutputStream fileOut = null;
		ObjectOutputStream objOut = null;
		try {
			// false truncates the file, so each save replaces the whole cache.
			fileOut = new FileOutputStream(getCacheFile(), false);
			objOut = new ObjectOutputStream(fileOut);
			objOut.writeInt(bytesHeader.length);
			objOut.write(bytesHeader);

			objOut.writeInt(bytesBody.length);
			objOut.write(bytesBody);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Error when writing cache to file.", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error when writing cache to file.", e);
		} finally {
			try {
				if (objOut != null) {
					objOut.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error when writing cache to file.", e);
			}
		}
	}

	public File getCacheFile() {
		File cacheDir = MyApplication.getInstance().getCacheDir();
		File cacheFile = new File(cacheDir, CACHE_FILE_NAME);
		return cacheFile;
	}

	/**
	 * Try to reload cache. If the reload is not necessary (see getStatus) will return null.
	 * 
	 * @param gMyCurrentLocation
	 * @return the loaded places, null if the reload wasn't needed
	 * @throws IOException
	 */
	public List<PlaceStructure> reloadCache(Location gMyCurrentLocation, String search) throws IOException {
		return reloadCache(gMyCurrentLocation, search, false);
	}

	public List<PlaceStructure> reloadCache(Location gMyCurrentLocation, String search, boolean gForce) throws IOException {
		List<PlaceStructure> placeList;
		// A forced reload skips the status check. Every status other than NOTHING_REQUIRED also
		// causes a reload, including FINER_LOCATION_REQUIRED.
		if (getStatus(gMyCurrentLocation) == NOTHING_REQUIRED && !gForce) {
			// There is no need to reload cache
			placeList = null;
		} else {
			placeList = loadPlaces(gMyCurrentLocation, search, gForce);
			setPlaceList(placeList, gMyCurrentLocation);
		}
		return placeList;
	}

	public List<PlaceStructure> loadPlaces(Location gMyCurrentLocation, String search, boolean gForce) throws IOException {
		// The Location is converted to a PointF because the DAO's position query takes a PointF.
		PointF myLocation = CoordinateConvertor.locationToPointF(gMyCurrentLocation);
		List<PlaceStructure> placeList = placeDao.readPlacesAroundPosition(myLocation, search);
		return placeList;
	}

	/**
	 * Decides what has to be done with the cache for the given location.
	 * <ul>
	 * <li>RELOAD_REQUIRED, if there is no cache not older than 24 hours covering the given location.
	 * <li>RELOAD_RECOMMENDED, if the given location is much more accurate than the cached one.
	 * <li>FINER_LOCATION_REQUIRED, if the given location is too inaccurate.
	 * <li>NOTHING_REQUIRED, otherwise.
	 * </ul>
	 * 
	 * @param gMyCurrentLocation
	 * @return one of the status constants
	 */
	public int getStatus(Location gMyCurrentLocation) {
		if (gMyCurrentLocation == null) {
			throw new IllegalArgumentException("Location can't be NULL.");
		}
		int status = RELOAD_REQUIRED;
		// Any cache saved before this moment is treated as stale.
		long yesterdayTimeInMilis = Calendar.getInstance().getTimeInMillis() - DAY_MILIS;
		// The cached location covers the new one when the distance between them is no greater than
		// the sum of their accuracies. For example, with accuracies of 50 m and 30 m, a distance
		// of 70 m passes (70 ≤ 80) but 90 m fails.
		if (lastReloadLocation != null && cacheFileExists() && lastReloadTimeInMilis >= yesterdayTimeInMilis && !(lastReloadLocation.distanceTo(gMyCurrentLocation) > (lastReloadLocation.getAccuracy() + gMyCurrentLocation.getAccuracy()))) {
			// Example: a cached accuracy of 1600 m and a current one of 800 m give 1600 > 1000,
			// 800 < 1000 and a gain of 800 > 500, so the result is RELOAD_RECOMMENDED.
			if (lastReloadLocation.getAccuracy() > MAX_ALLOWED_ACCURACY && gMyCurrentLocation.getAccuracy() < MAX_ALLOWED_ACCURACY && lastReloadLocation.getAccuracy() - gMyCurrentLocation.getAccuracy() > MIN_ACCURACY_IMPROVEMENT_TO_RELOAD){
				status = RELOAD_RECOMMENDED;
			} else if (gMyCurrentLocation.getAccuracy() > MAX_ALLOWED_ACCURACY) {
				status = FINER_LOCATION_REQUIRED;
			} else {
				status = NOTHING_REQUIRED;
			}
		}
		return status;
	}

	private boolean cacheFileExists() {
		File cacheFile = getCacheFile();
		return cacheFile.exists();
	}

	public void clearCache() {
		// Only the file is deleted and the fields are kept, but the missing file alone makes
		// getStatus return RELOAD_REQUIRED.
		getCacheFile().delete();
	}
}
