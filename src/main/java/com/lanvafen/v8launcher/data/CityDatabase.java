/*
 * Searches a bundled city list by partial name, copying the "city.db" asset to "citys.db" in the
 * app file directory the first time it is needed. searchCities calls copyDatabaseIfMissing before
 * each query, then opens the file read-only, reads the city_country table and closes the cursor
 * and database before returning. The single instance comes from getInstance, and the database
 * field holds whichever handle the latest search opened.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class CityDatabase{
    /**
     * Replaced on every search, which opens and closes its own handle, so nothing stays open
     * between calls.
     */
    private SQLiteDatabase database = null;

    private static CityDatabase instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static CityDatabase getInstance() {
        if (instance == null) {
            instance = new CityDatabase();
        }
        return instance;
    }

    private String getDbPath() {
        return StoragePaths.getFileDir() + File.separator + "citys.db";
    }

    // Returns null when the database is unavailable or nothing matches.
    public ArrayList<LocationHelper.LocationInfo> searchCities(String str) {
        ArrayList<LocationHelper.LocationInfo> arrayList = null;
        boolean copyResult = copyDatabaseIfMissing();
        if(copyResult){
            ArrayList<LocationHelper.LocationInfo> cities = new ArrayList<LocationHelper.LocationInfo>();
            // The term is bound as a LIKE argument wrapped in percent signs, so "par" matches any
            // city containing "par" anywhere in its name.
            String sql = "city like ?";
            database = SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = database.query("city_country", new String[]{
                            "id","city","country"},
                    sql, new String[]{"%" + str + "%"}, null, null, null);

            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                database.close();
                return null;
            }
            cursor.moveToFirst();
            // Each row becomes a LocationInfo with city and country set; the id column is
            // requested but not copied into the result.
            while (!cursor.isAfterLast()) {
                LocationHelper.LocationInfo locationInfo = new LocationHelper.LocationInfo();
                locationInfo.city = cursor.getString(cursor.getColumnIndex("city"));
                locationInfo.country = cursor.getString(cursor.getColumnIndex("country"));
                cities.add(locationInfo);
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
            arrayList = cities;
        }
        return arrayList;
    }

    /**
     * Returns true when the file already exists; a failed copy deletes what it wrote, so the next
     * call copies again.
     */
    public boolean copyDatabaseIfMissing() {
        // Uses the application context from LaucherApplication, so callers need not pass one.
        Context context = LaucherApplication.getInstance();
        String path = getDbPath();
        File file = new File(path);
        boolean ok = true;
        // Only a missing file triggers the copy; an existing file is used as it is, even if it
        // differs from the asset.
        if (!file.exists()) {
            try {
                InputStream is = context.getAssets().open("city.db");
                FileOutputStream fos = new FileOutputStream(new File(getDbPath()));
                // Copies in 1024-byte chunks until read returns -1 at the end of the asset stream.
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
                is.close();
                fos.close();
                ok = true;
            } catch (Exception e) {
                // Removing the partly written file makes exists() false again, so the next call
                // retries the copy instead of opening a broken database.
                file.delete();
                ok = false;
            }
        }
        return ok;
    }
}
