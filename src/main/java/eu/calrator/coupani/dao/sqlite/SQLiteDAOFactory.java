package eu.calrator.coupani.dao.sqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import eu.calrator.coupani.MyApplication;

/**
 * Every object from this class holds a reference to database connection object. DO NOT HOLD reference from the object on whole life time of the application. Retrieve the reference from other sub objects when needed.
 */
public class SQLiteDAOFactory {

	private SQLitePlaceDAO placeDAO;
	private SQLiteFileDAO fileDAO;
	private SQLiteDatabase db;

	public SQLiteDAOFactory() {
		// Open database connection.
		synchronized (this) {
			// getWritableDatabase creates the file and runs onCreate on first use. The one
			// connection opened here is shared by every DAO of this factory through getDB.
			db = new DatabaseOpenHelper().getWritableDatabase();
		}
		// Construct sub objects.
		placeDAO = new SQLitePlaceDAO(this);
		// The sub DAOs are built only after db is set, because they reach the connection through
		// this factory.
		fileDAO = new SQLiteFileDAO(this);
	}

	public SQLiteDatabase getDB() {
		return db;
	}

	public void openTransaction() {
		// Each call must be paired with endTransaction. Changes are committed only if
		// setTransactionSuccessful was called before that; otherwise they are rolled back.
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public SQLitePlaceDAO getPlaceDAO() {
		return placeDAO;
	}

	public SQLiteFileDAO getFileDAO() {
		return fileDAO;
	}

	/**
	 * Help object to read database
	 */
	public class DatabaseOpenHelper extends SQLiteOpenHelper {

		/** Name of SQLite database file. */
		private static final String DATABASE_NAME = "database.sqlite";

		/** Version of database structure for management of database update. */
		private static final int DATABASE_VERSION = 1;

		/** SQL script for creation of the database */
		private static final String CREATE_DATABASE_SQL = //
		"CREATE TABLE place (id integer PRIMARY KEY NOT NULL,name text NOT NULL,name_search text NOT NULL,description text NOT NULL,coordinate_x float NOT NULL,coordinate_y float NOT NULL,watter_quality integer NOT NULL,type integer NOT NULL,diving boolean NOT NULL,paid boolean NOT NULL,snack_bar boolean NOT NULL);"
				+ "CREATE UNIQUE INDEX \"IDX_PLACE_ID\" ON \"place\" (\"id\" ASC);"
				+ "CREATE INDEX \"IDX_PLACE_WATTER_QUALITY\" ON \"place\" (\"watter_quality\" ASC);"
				+ "CREATE INDEX \"IDX_PLACE_TYPE\" ON \"place\" (\"type\" ASC);" + "CREATE INDEX \"IDX_PLACE_DIVING\" ON \"place\" (\"diving\" ASC);"
				+ "CREATE INDEX \"IDX_PLACE_PAID\" ON \"place\" (\"paid\" ASC);" + "CREATE INDEX \"IDX_PLACE_SNACK_BAR\" ON \"place\" (\"snack_bar\" ASC);";

		/**
		 * Constructor
		 */
		DatabaseOpenHelper() {
			// onUpgrade runs only when DATABASE_VERSION is raised above the version stored in the
			// existing file.
			super(MyApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// execSQL runs one statement, so the script is run statement by statement.
				for (String sql : CREATE_DATABASE_SQL.split(";")) {
					db.execSQL(sql);
				}
			} catch (SQLException e) {
				Log.e(getClass().getName(), "Fatal error", e);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
