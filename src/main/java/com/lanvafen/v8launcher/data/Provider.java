/*
 * Exposes a SQLite database, laucher.db, as a content provider with two tables, appinfo_table and
 * folderinfo_table. Every operation parses its URI through ParsedUri, which picks the table from
 * the first path segment and, for a two-segment URI, adds an _id filter. Writes that change rows
 * send a change notification unless the URI says otherwise in its notify parameter.
 */
package com.lanvafen.v8launcher.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class Provider extends ContentProvider { 
	
	/**
	 * The single path segment names the table; notify=true makes inserts, updates and deletes on
	 * these URIs notify observers.
	 */
	public static final Uri appInfoUri = Uri.parse("content://com.lanvafen.haloLauncher.provider/appinfo_table?notify=true");
	public static final Uri folderInfoUri = Uri.parse("content://com.lanvafen.haloLauncher.provider/folderinfo_table?notify=true");

	/**
	 * Example: .../appinfo_table/7 gives table appinfo_table and selection _id=7;
	 * .../appinfo_table gives the table with the caller's selection and arguments. Any other
	 * segment count throws IllegalArgumentException.
	 */
	static class ParsedUri {
		public final String table;
		public final String selection;
		public final String[] selectionArgs;

		/**
		 * Used by insert, which accepts only a bare table URI and carries no selection.
		 */
		ParsedUri(Uri uri) {
			if (uri.getPathSegments().size() != 1) {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			}
			table = uri.getPathSegments().get(0);
			selection = null;
			selectionArgs = null;
		}

		ParsedUri(Uri uri, String selection, String[] selectionArgs) {
			if (uri.getPathSegments().size() == 1) {
				// Use the values passed to query() 
				table = uri.getPathSegments().get(0);
				this.selection = selection;
				this.selectionArgs = selectionArgs;	
			} else if (uri.getPathSegments().size() == 2) {
				// Select based on Uri rather than through query() parameters.
				if (!TextUtils.isEmpty(selection)) {
				   // An id URI already fixes the row, so a caller-supplied WHERE clause is
				   // refused.
				   throw new UnsupportedOperationException(
						"WHERE clause not supported: " + uri);
				}

				table = uri.getPathSegments().get(0);
				this.selection = "_id=" + ContentUris.parseId(uri);
				this.selectionArgs = null;
			} else {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			}
		}
   }

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context context = null;
		public DatabaseHelper(Context context) {
			// Version 1; SQLiteOpenHelper calls onCreate on the first open and onUpgrade only when
			// this number rises above the stored one.
			super(context, "laucher.db", null, 1);

		   this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
               // IF NOT EXISTS lets onCreate run again from onUpgrade without failing on existing
               // tables, which keep their columns.
               db.execSQL("CREATE TABLE IF NOT EXISTS appinfo_table " +
        		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, package VARCHAR,"+
			" activity VARCHAR, title VARCHAR, folder_id LONG, page INTEGER, position INTEGER, issystem INTEGER, icon BLOB)");
                db.execSQL("CREATE TABLE IF NOT EXISTS folderinfo_table " +
                    		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id LONG, title VARCHAR," +
                    		" page INTEGER, position INTEGER, icon BLOB)");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Reruns creation for old versions other than 1, which only adds missing tables.
			if (oldVersion != 1) {
				onCreate(db);
			}
		}
   }

   private SQLiteOpenHelper dbHelper;

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
		ParsedUri parsed = new ParsedUri(uri, selection, selectionArgs);
		int rows = dbHelper.getWritableDatabase().delete(parsed.table, parsed.selection, parsed.selectionArgs);
		if (rows > 0) {
			notifyChange(uri);
		}

		return rows;
   }

   private void notifyChange(Uri uri) {		
		String notify = uri.getQueryParameter("notify");
		// A missing notify parameter counts as true, so only an explicit other value suppresses
		// the notification.
		if ((notify == null) || "true".equals(notify)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
	}

   @Override
   public String getType(Uri uri) {
		ParsedUri parsed = new ParsedUri(uri, null, null);
		// No selection means a whole-table URI and the dir type; an id URI yields the item type.
		return TextUtils.isEmpty(parsed.selection) ? 
			"vnd.android.cursor.dir/" + parsed.table
			: "vnd.android.cursor.item/" + parsed.table;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {

		ParsedUri parsed = new ParsedUri(uri);
      	long rowID = dbHelper.getWritableDatabase().insert(parsed.table, null, values);
      	Uri insertUri = null;
      	// SQLiteDatabase.insert returns -1 on failure, so the method then returns null and
      	// notifies nobody; on success the notification goes to the new row's URI.
      	if (rowID > 0) {
			insertUri = ContentUris.withAppendedId(uri, rowID);
			notifyChange(insertUri);
		}

      	return insertUri;
   }

   @Override
   public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection,
		               String[] selectionArgs, String sortOrder) {
		ParsedUri parsed = new ParsedUri(uri, selection, selectionArgs);

		// Get the database and run the query
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(parsed.table);


		// Reads through the writable database, which also creates the schema on first use.
		Cursor c = builder.query(dbHelper.getWritableDatabase(), projection,
			parsed.selection, parsed.selectionArgs, null, null, sortOrder);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection,
               String[] selectionArgs) {
		ParsedUri parsed = new ParsedUri(uri, selection, selectionArgs);

		int rows = dbHelper.getWritableDatabase().update(parsed.table, values,
			parsed.selection, parsed.selectionArgs);
		
		if (rows > 0) {
			notifyChange(uri);
		}

      return rows;
   }
}
