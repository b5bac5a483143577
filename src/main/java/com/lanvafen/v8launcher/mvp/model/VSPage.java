/*
 * Paging state for list results. It is filled from a JSON paging object, reset to all 1s, and
 * copied between results; the Parcel annotation pairs it with its Parcelable wrapper.
 */
package com.lanvafen.v8launcher.mvp.model;

import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
public class VSPage {
    public int row_total;
    public int row_start;
    public int page_size;
    public int page_total;
    public int page_previous;
    public int page;
    public int page_next;
    
    /**
     * Every field starts at 1 rather than 0, so page equals page_next until real paging arrives.
     */
    public VSPage() {
        initData();
    }
    
    /**
     * Only keys that are present are overwritten. A value that cannot be read as an int stops
     * parsing and keeps the fields set before it.
     */
    public void parse(JSONObject page) {
        try {
            if (page.has("row_total")) this.row_total = page.getInt("row_total");
            if (page.has("row_start")) this.row_start = page.getInt("row_start");
            if (page.has("page_size")) this.page_size = page.getInt("page_size");
            if (page.has("page_total")) this.page_total = page.getInt("page_total");
            if (page.has("page_previous")) this.page_previous = page.getInt("page_previous");
            if (page.has("page")) this.page = page.getInt("page");
            if (page.has("page_next")) this.page_next = page.getInt("page_next");
        } catch (Exception e) {
            
        }
    }
    
    public void initData(){
        this.row_total = 1;
        this.row_start = 1;
        this.page_size = 1;
        this.page_total = 1;
        this.page_previous = 1;
        this.page = 1;
        this.page_next = 1;
    }
    
    /**
     * A null source throws.
     */
    public void copy(VSPage src) {
        this.row_total = src.row_total;
        this.row_start = src.row_start;
        this.page_size = src.page_size;
        this.page_total = src.page_total;
        this.page_previous = src.page_previous;
        this.page = src.page;
        this.page_next = src.page_next;
    }
}
