/*
 * Represents a launcher folder: its title, grid slot (page and position), the apps it holds and a
 * rendered preview icon, stored as rows of the provider's folder table. addItem places new apps at
 * the next free slot inside the folder, renderIcon draws up to nine page-0 items into a 3x3 grid
 * and shrinks it into a rounded tile, and saveFolder stores that tile as PNG bytes with the slot
 * and folderId. loadFolders rebuilds folders from those rows but leaves items null, so callers
 * must fill items before rendering or removing. Rows are matched by folderId for updates and by
 * page and position for deletes.
 */
package com.lanvafen.v8launcher.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.widget.AlarmWidget;
import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.CalendarWidget;
import com.lanvafen.v8launcher.widget.RewardedAdWidget;
import com.lanvafen.v8launcher.widget.SettingWidget;
import com.lanvafen.v8launcher.widget.ThemeWidget;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FolderInfo
{
	public String title;
	public ArrayList<AppItem> items;
	
	public int page;
	public int position;
	
	/**
	 * Set by loadFolders to the slot read from storage; the shown code never changes them
	 * afterwards.
	 */
	public int originalPage;
	public int originalPosition;
	
	public Bitmap icon;
	/**
	 * Slots per folder page; addItem starts a new page once the next position reaches this value.
	 */
	public static int maxItemsPerPage = 9;
	
	/**
	 * Rebuilt by sortItems on each render; holds only page-0 items, ordered by position.
	 */
	public ArrayList<AppItem> sortedItems = new ArrayList<AppItem>();
	
	public static String OFFSET_KEY = "offset_value";
	/**
	 * Insertion sort: each page-0 item goes before the first entry with a larger position, so
	 * equal positions keep list order, e.g. positions 4a, 1, 4b become 1, 4a, 4b.
	 */
	private void sortItems() 
	{
		sortedItems.clear();
		for (AppItem d : items) 
		{
			if (d.page == 0)
			{
				boolean inserted = false;
				for (int i = 0; i < sortedItems.size(); i++) 
				{
					if (d.position < sortedItems.get(i).position) {
						sortedItems.add(i, d);
						inserted = true;
						break;
					}
				}
				if (! inserted) {
					sortedItems.add(d);
				}
			}
		}
	}
	
	private static String[] projection = { "_id", "folder_id", "title", "icon", "page", "position" };
	
	// 1. the record is already exists
	// 1.1 should update all fields.
	//
	public static void saveFolder(Context context, FolderInfo folder)
	{
		// A null folder is ignored; a folder with no items is deleted from its slot instead of
		// being saved.
		if (folder == null)
			return ;
		
		ContentResolver cr = context.getContentResolver();
		// The delete matches slot and folder_id together, so another folder in the same slot is
		// left in place.
		if (folder.items == null || folder.items.size() == 0) {
			String delCondition = "page=" + folder.page + " and position=" + folder.position 
					+ " and folder_id=" + folder.folderId;
			cr.delete(Provider.folderInfoUri, delCondition, null);
			return ;
		}
		
		ContentValues values = new ContentValues();
		values.put("title", folder.title);
		values.put("folder_id", folder.folderId);
		values.put("page", folder.page);
		values.put("position", folder.position);
		
		
		// The icon must already be rendered, since compressBitmap calls compress on it directly.
		byte[] iconByte = compressBitmap(folder.icon);
		values.put("icon", iconByte);
		
		// A zero-row query means a new folder, so it is inserted; otherwise the row with the same
		// folder_id is updated. A null cursor inserts and skips the slot cleanup below.
		Cursor cursor = cr.query(Provider.folderInfoUri, projection, "folder_id=" + folder.folderId, null, null);
		if (cursor == null) {
			cr.insert(Provider.folderInfoUri, values);
		}
		else {
			if (cursor.getCount() == 0)
				cr.insert(Provider.folderInfoUri, values);
			else 
				cr.update(Provider.folderInfoUri, values, "folder_id=" + folder.folderId, null);
			
			cursor.close();
			// After saving, any other folder row in the same slot is removed, and
			// AppItem.deleteItemAt is called for that slot with -1, so only this folder remains
			// there.
			String delCondition = "page=" + folder.page + " and position=" + folder.position 
					+ " and folder_id!=" + folder.folderId;
			cr.delete(Provider.folderInfoUri, delCondition, null);
			
			AppItem.deleteItemAt(context, folder.page, folder.position, -1);
		}
	}
	
	/**
	 * Deletes every folder row at the given slot, whatever its folder_id.
	 */
	public static void deleteItemAt(Context ctx, int page, int position) 
	{
		ContentResolver cr = ctx.getContentResolver();
		String deleteString = ("page=" + page + " and position=" + position);
		cr.delete(Provider.folderInfoUri, deleteString, null);
	}
	
	/**
	 * PNG is lossless, so the quality argument 100 has no effect on the output.
	 */
	private static byte[] compressBitmap(Bitmap bitmap) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] iconByte = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iconByte;
	}
	
	/**
	 * Returns null rather than an empty list when the provider gives no cursor or no rows.
	 */
	public static ArrayList<FolderInfo> loadFolders(Context context) 
	{
		ArrayList<FolderInfo> result = null;
		Cursor cursor = context.getContentResolver().query(Provider.folderInfoUri, projection, null, null, null);
		if (cursor != null) {
			if (! cursor.moveToFirst()) {
				cursor.close();
				return result;
			}
			
			result = new ArrayList<FolderInfo>();
			cursor.moveToFirst();
			while (! cursor.isAfterLast()) {
				FolderInfo folder = new FolderInfo();
				folder.title = cursor.getString(cursor.getColumnIndex("title"));
				folder.folderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
				folder.page = cursor.getInt(cursor.getColumnIndex("page"));
				folder.position = cursor.getInt(cursor.getColumnIndex("position"));
				folder.originalPage = folder.page;
				folder.originalPosition = folder.position;
				byte[] itemBytes = cursor.getBlob(cursor.getColumnIndex("icon"));
				// Decodes the PNG bytes written by saveFolder; items are not loaded here and stay
				// null.
				folder.icon = BitmapFactory.decodeByteArray(itemBytes, 0, itemBytes.length);
				result.add(folder);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns the stored counter and writes back counter plus one, so successive calls yield 0, 1,
	 * 2 and so on, continuing from the stored value.
	 */
	public static int nextOffset(Context context)
	{
		int offset = DeviceUtil.getIntPref(context, OFFSET_KEY, 0);
		DeviceUtil.setIntPref(context, OFFSET_KEY, offset + 1);
		return offset;
	}
	/**
	 * Defaults to the creation time in milliseconds; loadFolders overwrites it with the stored id.
	 */
	public long folderId = System.currentTimeMillis();
	
	public Bitmap renderIcon(Context ctx)
	{
		// Sorting first limits the preview to page-0 items in position order.
		sortItems();
		
		int width = LayoutMetrics.getFolderPageBgWidth();
		int height = LayoutMetrics.getFolderPageBgHeight();
		int page_width = LayoutMetrics.getFolderPageWidth();
		int page_height = LayoutMetrics.getFolderPageHeight();
		int scaled_width = LayoutMetrics.getScaledIconWidth();
		int scaled_height = LayoutMetrics.getScaledIconHeight();
		
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		int itemHorz = 3, itemVert = 3;
		// Spreads leftover width over four gaps around three icons, e.g. page_width 300 and
		// scaled_width 60 give (300 - 180) / 4 = 30, left_margin 15 and a column step of 90.
		int paddingHorz = (page_width - scaled_width * itemHorz) / (itemHorz + 1);
		int left_margin = paddingHorz / 2;
		int offsetHorz = scaled_width + paddingHorz;
		int offsetVert = page_height / 3;
		// Centres the page vertically in the background, e.g. height 400 and page_height 300 give
		// a top margin of 50.
		int top_margin = height / 2 - page_height/2;
		int itemCount = 9;
		for (int i = 0; i < itemCount && i < sortedItems.size(); i++)
		{
			AppItem item = sortedItems.get(i);
			Rect rect = new Rect();
			// i - 3 * (i / 3) is the column and i / 3 the row, e.g. i = 5 gives column 2, row 1,
			// so left = left_margin + 2 * offsetHorz.
			rect.left = left_margin + (i - itemVert * (i / 3)) * offsetHorz;
			rect.right = rect.left + offsetHorz;
			rect.top = top_margin + (i / 3) * offsetVert;
			rect.bottom = rect.top + offsetVert;
			// An item whose activityName equals AppItem.boostId always draws as a BaseWidget
			// whatever its type; activityName must be non-null here.
			if (item.activityName.equals(AppItem.boostId))
			{
				BaseWidget widget = new BaseWidget(ctx, item);
				widget.drawIcon(canvas, rect);
				continue;
			}
			// The widget class is chosen by itemType; weather and any unlisted type both fall back
			// to BaseWidget.
			if (item.itemType == AppItem.TYPE_CALENDAR) {
				CalendarWidget widget = new CalendarWidget(ctx, item);
				widget.drawIcon(canvas, rect);
			}
			else if (item.itemType == AppItem.TYPE_CLOCK) {
				AlarmWidget widget = new AlarmWidget(ctx, item);
				widget.drawIcon(canvas, rect);
			}
			else if (item.itemType == AppItem.TYPE_WALLPAPER) {
				RewardedAdWidget widget = new RewardedAdWidget(ctx, item);
				widget.drawIcon(canvas, rect);
			}
			else if (item.itemType == AppItem.TYPE_THEME) {
				ThemeWidget widget = new ThemeWidget(ctx, item);
				widget.drawIcon(canvas, rect);
			}
			else if (item.itemType == AppItem.TYPE_SETTINGS) {
				SettingWidget widget = new SettingWidget(ctx, item);
				widget.drawIcon(canvas, rect);
			}
			else if (item.itemType == AppItem.TYPE_WEATHER) {
				BaseWidget widget = new BaseWidget(ctx, item);
				widget.drawIcon(canvas, rect);
			}
			else {
				BaseWidget widget = new BaseWidget(ctx, item);
				widget.drawIcon(canvas, rect);
			}
		}
		
        // The final icon is a rounded white tile with alpha from AppConfig.pageSize(), with the
        // whole grid bitmap scaled down onto it.
        Bitmap tile = Bitmap.createBitmap(scaled_width, scaled_height, Bitmap.Config.ARGB_8888);
		Canvas tileCanvas = new Canvas(tile);
		tileCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setAlpha(AppConfig.pageSize());
        
        int roundRx = LayoutMetrics.getIconRound();
        RectF roundRect = new RectF(0, 0, scaled_width, scaled_height);
        tileCanvas.drawRoundRect(roundRect, roundRx, roundRx, paint);

        Rect src = new Rect(0, 0, width, height);
        Rect dst = new Rect(0, 0, scaled_width, scaled_height);
        tileCanvas.drawBitmap(bmp, src, dst, null);
		
		return tile;
	}
	
	/**
	 * Finds the highest page in use and one past the largest position on it. With items at page 0,
	 * positions 0 to 8, nextPosition becomes 9, reaches maxItemsPerPage, and the new item goes to
	 * page 1, position 0. Gaps are not refilled: positions 0 and 5 give 6.
	 */
	public void addItem(AppItem item)
	{
		if (items == null) {
			items = new ArrayList<AppItem>();
		}
		int lastPage = 0;
		int nextPosition = 0;
		
		for (AppItem d : items) 
		{
			// A higher page resets nextPosition from that item, and later items on the same page
			// can only raise it.
			if (d.page > lastPage) {
				lastPage = d.page;
				nextPosition = d.position + 1;
			}
			else if (d.page == lastPage) {
				if (nextPosition <= d.position) {
					nextPosition = d.position + 1;
				}
			}
		}
		
		// layout
		if (nextPosition >= maxItemsPerPage) {
			lastPage++;
			nextPosition = 0;
		}
		item.page = lastPage;
		item.position = nextPosition;
		// Ties the item to this folder so it is stored under the same folder id.
		item.folderId = folderId;
		
		items.add(item);
	}
	/**
	 * items must be non-null. Matches are collected first and removed afterwards, so the list is
	 * not changed while it is being scanned. The icon is redrawn only if at least one item was
	 * removed.
	 */
	public void removeItemsByPackage(String pkname, Context context)
	{
		ArrayList<AppItem> delItems = new ArrayList<AppItem>();
		boolean hasPackage = false;
		for (int i = 0; i < items.size(); i++)
		{
			AppItem item = items.get(i);
			if (item.packageName.equals(pkname)) {
				delItems.add(item);
				hasPackage = true;
			}
		}
		for (AppItem item : delItems) {
			items.remove(item);
		}
		
		if (hasPackage)
			this.icon = renderIcon(context);
	}
	
}
