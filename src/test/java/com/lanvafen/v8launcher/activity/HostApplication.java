package com.lanvafen.v8launcher.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.StoreBillingService;
import com.lanvafen.v8launcher.server.Backend;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * LaucherApplication as Robolectric, the host, starts it: first the host's part (external storage
 * mounted, the store's billing stand-in bound, the backend replacement started, a phone's apps
 * installed, its contacts, call log and messages given), then the app's own start.
 */
public class HostApplication extends LaucherApplication {

    public static StoreBillingService store;

    @Override
    public void onCreate() {
        // The storage state is set before the app's own start, so that start already finds
        // external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store = Host.bindStore(this);
        Backend.start();
        Host.installApps(this);
        // Each authority gets its own DeviceContent, so contacts, call log and messages live in
        // separate databases.
        for (String authority : new String[] {ContactsContract.AUTHORITY, CallLog.AUTHORITY, "sms"}) {
            Robolectric.setupContentProvider(DeviceContent.class, authority);
        }
        // This runs last, so the app's start finds the store bound, the backend up, the apps
        // installed and the providers registered.
        super.onCreate();
    }

    /** A phone's own provider (contacts, calls, messages, calendar, alarms, media): a table per path. */
    public static class DeviceContent extends ContentProvider {
        /**
         * Passing null gives an in-memory database: each provider starts empty, and its rows live
         * only as long as it does.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        private static String table(Uri uri) {
            return "t_" + TextUtils.join("_", uri.getPathSegments());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                return db.query(table(uri), projection, selection, args, null, null, order);
            } catch (SQLiteException noSuchTable) {
                // When nothing has been inserted at this path yet, or any other SQLite error
                // occurs, this returns an empty cursor with the asked columns. A null projection
                // gives a cursor with no columns.
                return new MatrixCursor(projection == null ? new String[0] : projection);
            }
        }

        /** The columns are numeric, as the phone's own are for numbers: a number asked for as text matches. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first insert at a path fixes the table's columns. A later insert with keys the
            // first one lacked does not widen the table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + TextUtils.join(" NUMERIC,", values.keySet()) + " NUMERIC)");
            Uri row = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
            // Observers of the path are told of the change, so they can query again.
            getContext().getContentResolver().notifyChange(uri, null);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
