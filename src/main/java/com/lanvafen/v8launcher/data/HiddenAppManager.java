/*
 * Keeps the hidden launcher entries, keyed by activity name, and saves them as a UTF-8 text file
 * with one name per line in the app file directory. getInstance creates the shared instance and
 * loads that file once; addHiddenApp and removeHiddenApp update both the AppItem list and the name
 * list, and rewrite the file only when the name list changes. It also holds one "disappear"
 * activity name that is mirrored in a string preference.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.util.Log;

import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.StoragePaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class HiddenAppManager 
{
	private static String TAG = HiddenAppManager.class.getSimpleName();
	static HiddenAppManager instance;
	/**
	 * Filled only by addHiddenApp while the app runs; loading the file fills hiddenActivities, not
	 * this list, so it starts empty after a restart.
	 */
	private ArrayList<AppItem> hiddenApps;
	/**
	 * Activity names, which is what isHidden compares against.
	 */
	private ArrayList<String> hiddenActivities;
	
	public HiddenAppManager()
	{
		hiddenApps = new ArrayList<>();
		hiddenActivities = new ArrayList<>();
	}
	
	/**
	 * init runs before the instance is returned, so isHidden already sees the saved names on the
	 * first call.
	 */
	public static HiddenAppManager getInstance()
	{
		if (instance == null) 
		{
			instance = new HiddenAppManager();
			instance.init();
		}
		return instance;
	}
	
	private void init()
	{
		loadHiddenList();
	}
	
	private String getHiddenListPath()
	{
		return StoragePaths.getFileDir() + File.separator + "hidden_list";
	}
	
	/**
	 * Rewrites the whole file from hiddenActivities on each call; an IOException is only printed.
	 */
	private void saveHiddenList()
	{
		String filePath = getHiddenListPath();
		File file = new File(filePath);
		FileOutputStream outStream;
		try {
			// createNewFile just returns false when the file exists, and the FileOutputStream then
			// truncates it before writing.
			file.createNewFile();
			outStream = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(outStream, "UTF-8");
			BufferedWriter bWriter = new BufferedWriter(writer);
			for (int i = 0; i < hiddenActivities.size(); i++)
			{
				String activityName = hiddenActivities.get(i);
				bWriter.write(activityName + "\n");
				Log.d(TAG, "saveHiddenApps add " + activityName);
			}
			bWriter.close();
			writer.close();
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private void loadHiddenList()
	{
		// prefKey is already set here because field initializers run during construction, before
		// getInstance calls init.
		disappearActivity = DeviceUtil.getStringPref(LaucherApplication.getInstance(), prefKey, null);
		String filePath = getHiddenListPath();
		File file = new File(filePath);
		if (file.exists()) 
		{
			hiddenActivities.clear(); // just to make sure it is empty
			try 
			{
				InputStream instream = new FileInputStream(file);
				if (instream != null) 
				{
					InputStreamReader inputreader = new InputStreamReader(
							instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line = "";
					// Empty lines are skipped, and a name already in the list is not added twice.
					while (( line = buffreader.readLine()) != null) {
						if (line.length() > 0) {
							Log.d(TAG, "readHiddenApps add " + line);
							line = line.replace("\n", "");
							if (! hiddenActivities.contains(line)) {
								hiddenActivities.add(line);
							}
						}
					}
					instream.close();
					
				}
			} catch (FileNotFoundException e) {
				Log.d(TAG, "e=" + e.getMessage());
			} catch (IOException e) {
				Log.d("TestFile", e.getMessage());
			}
		}
	}
	
	private String prefKey = "app_disappear_activity";
	public String disappearActivity = null;
	
	/**
	 * Updates the field and the preference together, so the value is restored by the next
	 * loadHiddenList.
	 */
	public void setDisappearActivity(Context context, String activityName)
	{
		disappearActivity = activityName;
		DeviceUtil.setStringPref(context, prefKey, activityName);
	}
	
	public void addHiddenApp(AppItem item) 
	{
		Log.d(TAG, "addHiddenApp app=" + item.title);
		boolean findApp = false;
		// Apps are matched by activityName; if one is already present, the new item is not added.
		for (int i = 0; i < hiddenApps.size(); i++) {
			AppItem item2 = hiddenApps.get(i);
			if (item.activityName.equals(item2.activityName)) {
				findApp = true;
			}
		}
		
		if (! findApp) {
			hiddenApps.add(item);
		}
		
		if (! hiddenActivities.contains(item.activityName))
		{
			hiddenActivities.add(item.activityName);
			saveHiddenList();
		}
		Log.d(TAG, "addHiddenApp mHiddenList.size=" + hiddenActivities.size() + ", mHiddenAppList.size=" + hiddenApps.size());
	}
	
	/**
	 * Exact string match against the loaded or added activity names.
	 */
	public boolean isHidden(String str) 
	{
		if (hiddenActivities == null)
			return false;
		return hiddenActivities.contains(str) ;
	}
	
	public ArrayList<AppItem> getHiddenApps()
	{
		return hiddenApps;
	}
	
	public void removeHiddenApp(AppItem item)
	{
		Log.d(TAG, "removeHiddenApp app=" + item.title);
		int absolutePos = -1;
		boolean findApp = false;
		// If several entries match, absolutePos ends at the last one, and only that one is
		// removed.
		for (int i = 0; i < hiddenApps.size(); i++) {
			AppItem item2 = hiddenApps.get(i);
			if (item.activityName.equals(item2.activityName)) {
				findApp = true;
				absolutePos = i;
			}
		}
		if (findApp && absolutePos != -1) 
		{
			hiddenApps.remove(absolutePos);
		}
		
		// The file is rewritten only when the name was actually in the list.
		if (hiddenActivities.contains(item.activityName))
		{
			hiddenActivities.remove(item.activityName);
			saveHiddenList();
		}
		Log.d(TAG, "removeHiddenApp mHiddenList.size=" + hiddenActivities.size() + ", mHiddenAppList.size=" + hiddenApps.size());
	}
	
	public String getDisappearActivity()
	{
		return disappearActivity;
	}
}
