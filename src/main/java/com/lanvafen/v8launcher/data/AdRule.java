/*
 * Holds ad placement switches, all false by default, plus wallpaper and theme slot numbers that
 * start at 6; only the wallpaper switch and slot are readable, and toString prints every field
 * except extra.
 */
package com.lanvafen.v8launcher.data;

public class AdRule {

    private boolean search = false;
    
    private boolean classifyRecommend = false;
    
    private boolean lock = false;
    
    private boolean wallpaper = false;
    
    private boolean theme = false;

    private boolean extra = false;
    
    private int wallpaperLocation = 6;
    
    private int themeLocation = 6;
    
    

	public boolean isWallpaperEnabled(){
		return wallpaper;
	}
	
	public int getWallpaperLocation(){
		return wallpaperLocation;
	}

	@Override
	public String toString() {
		return "AdRule [search=" + search + ", classify_recommend="
				+ classifyRecommend + ", lock=" + lock + ", wallpaper="
				+ wallpaper + ", theme=" + theme + ", wallpaper_location="
				+ wallpaperLocation + ", theme_location=" + themeLocation + "]";
	}
	
	
    
}
