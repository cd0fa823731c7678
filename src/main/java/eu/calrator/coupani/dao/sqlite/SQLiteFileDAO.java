package eu.calrator.coupani.dao.sqlite;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import eu.calrator.coupani.MyApplication;
import eu.calrator.vozejkmap.R;

import java.io.File;

/**
 * Special object for manipulation of files in local storage.
 */
public class SQLiteFileDAO {

	private static final String LIST_IMAGE_DIRECTORY = "type_list_image";
	private static final String MAP_IMAGE_DIRECTORY = "type_map_image";
	public static final int ROCK_PLACE_ICON = 1;
	public static final int POND_PLACE_ICON = 2;
	public static final int RIVER_PLACE_ICON = 3;
	public static final int DAM_PLACE_ICON = 4;
	public static final int SANDPIT_PLACE_ICON = 5;
	public static final int REGULAR_PLACE_ICON = 6;
	public static final int OTHER_PLACE_ICON = 7;

	// Icons ID for clusters.
	public static final int[] clusterMapIcons = new int[] { //
	R.drawable.cluster1, R.drawable.cluster2, R.drawable.cluster3, R.drawable.cluster4, R.drawable.cluster5 };

	private SQLiteDAOFactory factory;

	/**
	 * Caches keyed by type ID, kept apart for map and list icons because one ID maps to two
	 * different files. Entries are never removed, so a replaced icon file is shown only by a new
	 * instance.
	 */
	SparseArray<Drawable> placeMapIconsCache = new SparseArray<Drawable>();
	SparseArray<Drawable> placeIconsCache = new SparseArray<Drawable>();

	/**
	 * Constructor
	 */
	public SQLiteFileDAO(SQLiteDAOFactory gFactory) {
		factory = gFactory;
	}

	/**
	 * Read the icon of the place (for list).
	 * 
	 * @param gType
	 *            ID of the type.
	 * @return Drawable icon if the icon exist, <code>null</code> otherwise.
	 */
	public Drawable readPlaceIcon(int gType) {
		return readPlaceIconInternal(gType, placeIconsCache, getListImageTypeFile(gType));
	}

	/**
	 * Read the icon of the place (for map).
	 * 
	 * @param gType
	 *            ID of the type.
	 * @return Drawable icon if the icon exist, <code>null</code> otherwise.
	 */
	public Drawable readPlaceMapIcon(int gType) {
		return readPlaceIconInternal(gType, placeMapIconsCache, getMapImageTypeFile(gType));
	}

	/**
	 * Read place icon of given file
	 * 
	 * @param gType
	 *            Type ID
	 * @param gCache
	 *            Cache
	 * @param gIconFile
	 *            Icon file
	 * @return Drawable icon if the icon exist, <code>null</code> otherwise.
	 */
	private static Drawable readPlaceIconInternal(int gType, SparseArray<Drawable> gCache, File gIconFile) {
		// Only a successful decode is cached. A missing or unreadable file is tried again on every
		// call.
		Drawable drawable = gCache.get(gType);
		if (drawable == null) {
			Resources res = MyApplication.getInstance().getResources();
			BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
			// Icon files are read as 320 dpi images and scaled to the screen density. For example,
			// a 64 px icon decodes to 32 px on a 160 dpi screen.
			bitmapOpt.inDensity = 320;
			bitmapOpt.inScaled = true;
			bitmapOpt.inTargetDensity = res.getDisplayMetrics().densityDpi;
			bitmapOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(gIconFile.getAbsolutePath(), bitmapOpt);
			if (bitmap != null) {
				drawable = new BitmapDrawable(res, bitmap);
				gCache.put(gType, drawable);
			} else {
				// A file that cannot be decoded is deleted. Null is returned both for it and for a
				// missing file.
				gIconFile.delete();
			}
		}
		return drawable;
	}

	/**
	 * Read the icon for the place cluster.
	 * 
	 * @param gClusterItemCount
	 *            Number of items in clusters
	 * @return Drawable icon
	 */
	public Drawable readClusterMapIcon(int gClusterItemCount) {
		Resources res = MyApplication.getInstance().getResources();
		int index;
		// The icon is chosen by digit count: 1-9 uses cluster1, 10-99 cluster2, and so on up to
		// 10000 and more using cluster5. Zero or negative counts also use cluster1.
		if (gClusterItemCount > 9999) {
			index = 4;
		} else if (gClusterItemCount > 999) {
			index = 3;
		} else if (gClusterItemCount > 99) {
			index = 2;
		} else if (gClusterItemCount > 9) {
			index = 1;
		} else {
			index = 0;
		}
		Bitmap bitmap = createClusterIconBitmap(gClusterItemCount, clusterMapIcons[index]);
		return new BitmapDrawable(res, bitmap);
	}

	/**
	 * Create file for the list icon of image type.
	 * 
	 * @param gTypeId
	 *            ID of type
	 * 
	 * @return File object
	 */
	public File getListImageTypeFile(int gTypeId) {
		File dir = MyApplication.getInstance().getDir(LIST_IMAGE_DIRECTORY, 0);
		// The list and map directories use the same "type_<id>" file name. getDir with mode 0
		// creates the private directory if it is missing.
		File imageFile = new File(dir, "type_" + gTypeId);
		return imageFile;
	}

	/**
	 * Create file for the map icon of image type.
	 * 
	 * @param gTypeId
	 *            ID of type
	 * @return File object
	 */
	public File getMapImageTypeFile(int gTypeId) {
		File dir = MyApplication.getInstance().getDir(MAP_IMAGE_DIRECTORY, 0);
		File imageFile = new File(dir, "type_" + gTypeId);
		return imageFile;
	}

	/**
	 * Create icon for cluster on the map.
	 * 
	 * @param gPlaceCount
	 *            Number of places in the cluster
	 * @param gResId
	 *            Resource ID of the icon
	 * @return new bitmap
	 */
	private static Bitmap createClusterIconBitmap(int gPlaceCount, int gResId) {
		// Create text
		Resources res = MyApplication.getInstance().getResources();
		Bitmap icon = BitmapFactory.decodeResource(res, gResId);
		final float scale = res.getDisplayMetrics().density;
		String text = Integer.toString(gPlaceCount);

		// Draw text
		Bitmap.Config bitmapConfig = icon.getConfig();
		// set default bitmap config if none
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable,
		// so we need to convert it to mutable one
		icon = icon.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(icon);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(61, 61, 61));
		// The text size is 14 dp rounded to whole pixels, for example 28 px at density 2.0.
		paint.setTextSize((int) (14 * scale + 0.5f));
		paint.setTypeface(Typeface.create("HelveticaNeue", Typeface.BOLD));
		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// This centres the text. y is the baseline, set half the text height below the middle. For
		// a 60 px icon and 20x12 bounds this gives x 20 and y 36.
		int x = (icon.getWidth() - bounds.width()) / 2;
		int y = (icon.getHeight() + bounds.height()) / 2;

		canvas.drawText(text, x, y, paint);

		return icon;
	}

}
