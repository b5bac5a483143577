/*
 * Gson-mapped page of VSItem entries plus paging info. The positional accessors return null or -1
 * instead of throwing when data is missing or the position is past the end. VSItem folds several
 * JSON key names into each field, so the same class serves list entries and detail responses, and
 * its subs array feeds SubItemsView's cells.
 */
package com.lanvafen.v8launcher.react_dagger2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VSList implements Serializable {

    private List<VSItem> data;

    @SerializedName("paging")
    private VSPaging page;

    public List<VSItem> getData() {
        return data;
    }

    public VSItem getItem(int position) {
        // Checks only the upper bound: with 5 items, position 5 returns null.
        return data != null && data.size() > position ? data.get(position) : null;
    }

    public int getItemType(int position) {
        // Returns the item's css code, or -1 when there is no item at that position.
        return data != null && data.size() > position ? data.get(position).css : -1;
    }

    public VSPaging getPage() {
        return page;
    }

    public boolean hasMoreToLoad() {
        // Needs paging to be present in the response; page 2 of page_total 5 returns true.
        return page.page_total > page.page;
    }

    public void setData(List<VSItem> data) {
        this.data = data;
    }

    public void setPage(VSPaging page) {
        this.page = page;
    }

    public int size() {
        return data == null ? 0 : data.size();
    }

    @Override
    public String toString() {
        // Otherwise joins every title with CRLF, one per line.
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (VSItem item : data) {
            sb.append(item.title);
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Package-private fields are filled by Gson through reflection.
     */
    public static class VSPaging {
        int page = 0;
        int page_total = 0;
        int page_next = 0;
    }

    public static class VSItem {
        /**
         * With alternate names, Gson fills the field from whichever key appears. When several
         * appear, the one processed last wins, so "update_time" can land in icon.
         */
        @SerializedName(alternate = "update_time", value = "icon")
        public String icon;
        public String picture;
        @SerializedName(alternate = {"name", "description", "developer"}, value = "title")
        public String title;
        public int css;
        public float rating;
        @SerializedName(alternate = "operating_systems", value = "size")
        public String size;
        @SerializedName(alternate = "version_name", value = "total_count")
        public String total_count;
        public String appid;
        public int jump_css;
        /**
         * The JSON "details" array maps here; SubItemsView.bind reads it by index, one entry per
         * cell.
         */
        @SerializedName("details")
        public VSItem[] subs;
    }
}
