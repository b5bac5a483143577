/*
 * Maps known package names to localized category names in one static table and hands out
 * AppCategory records for matches. buildCategoryMap fills the table once from the KnownPackages
 * arrays, resolving each category string through putCategory; lookup and findCategory then only
 * read it. The table must be built first, through initCategories or buildCategoryMap, because
 * findCategory reads categoryMap without a null check.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;

import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.vsharelauncher.R;

import java.util.HashMap;

public class AppCategory {

    /**
     * Set to 1 on every record findCategory returns; the other two fields echo the match.
     */
    public int status;
    public String categoryName;
    public String packageName;
    private static String databaseName = "appcat.db";
    private static String tableName = "t_app_category";
    /**
     * Null until buildCategoryMap runs; afterwards keyed by package name with the resolved
     * category title as value.
     */
    private static HashMap<String, String> categoryMap;
    
    public static AppCategory lookup(String pkgName) {
        return findCategory(pkgName);
    }

    
    /**
     * The context argument is not used; the category strings come from the application instance
     * instead.
     */
    public static void initCategories(Context context) {
        
        buildCategoryMap();
    }
    
    
    public static void buildCategoryMap() {
        // The null check makes later calls do nothing, so the titles keep the language resolved on
        // the first build.
        if (categoryMap == null) {
            categoryMap = new HashMap<String, String>();
            
            putCategory(KnownPackages.toolPackages1, R.string.cat_tool);
            putCategory(KnownPackages.toolPackages2, R.string.cat_tool);
            putCategory(KnownPackages.toolPackages3, R.string.cat_tool);
            putCategory(KnownPackages.toolPackages4, R.string.cat_tool);
            
            putCategory(KnownPackages.readingPackages1, R.string.cat_read);
            putCategory(KnownPackages.readingPackages2, R.string.cat_read);
            putCategory(KnownPackages.readingPackages3, R.string.cat_read);
            putCategory(KnownPackages.readingPackages4, R.string.cat_read);
            
            putCategory(KnownPackages.mediaPackages1, R.string.cat_media);
            putCategory(KnownPackages.mediaPackages2, R.string.cat_media);
            putCategory(KnownPackages.mediaPackages3, R.string.cat_media);
            putCategory(KnownPackages.mediaPackages4, R.string.cat_media);
            
            putCategory(KnownPackages.socialPackages1, R.string.cat_social);
            putCategory(KnownPackages.socialPackages2, R.string.cat_social);
            putCategory(KnownPackages.socialPackages3, R.string.cat_social);
            

            putCategory(KnownPackages.shoppingPackages1, R.string.cat_shopping);
            putCategory(KnownPackages.shoppingPackages2, R.string.cat_shopping);
            putCategory(KnownPackages.shoppingPackages3, R.string.cat_shopping);
            
            putCategory(KnownPackages.travelPackages1, R.string.cat_travel);
            putCategory(KnownPackages.travelPackages2, R.string.cat_travel);
            putCategory(KnownPackages.travelPackages3, R.string.cat_travel);
            
            putCategory(KnownPackages.lifestylePackages1, R.string.cat_lifestyle);
            putCategory(KnownPackages.lifestylePackages2, R.string.cat_lifestyle);
            putCategory(KnownPackages.lifestylePackages3, R.string.cat_lifestyle);
            putCategory(KnownPackages.lifestylePackages4, R.string.cat_lifestyle);
            

            putCategory(KnownPackages.themePackages1, R.string.cat_theme);
            putCategory(KnownPackages.themePackages2, R.string.cat_theme);
            

            putCategory(KnownPackages.gamePackages1, R.string.cat_games);
            putCategory(KnownPackages.gamePackages2, R.string.cat_games);
            

            putCategory(KnownPackages.systemPackages1, R.string.cat_system);
            putCategory(KnownPackages.systemPackages2, R.string.cat_system);
            
            // Groups are added in order and HashMap.put overwrites, so a package listed in several
            // arrays ends with the last group's title; market entries, added last, win over any
            // earlier group.
            putCategory(KnownPackages.marketPackages, R.string.v8_market);
        }
    }
    
    public static void putCategory(String[] pkgs, int resId) {
        // Resolved once per group rather than per package; an empty array adds nothing.
        String catName = LaucherApplication.getInstance().getResources().getString(resId);
        for (int i = 0; i < pkgs.length; i++) {
            categoryMap.put(pkgs[i], catName);
        }
    }
    
    public static AppCategory findCategory(String pkgName) {
        // A package absent from every group yields null, so callers must handle the no-category
        // case.
        String catName = categoryMap.get(pkgName);
        if (catName == null) {
            return null;
        } else {
            AppCategory cat = new AppCategory();
            cat.status = 1;
            cat.categoryName = catName;
            cat.packageName = pkgName;
            return cat;
        }
    }
    
}
