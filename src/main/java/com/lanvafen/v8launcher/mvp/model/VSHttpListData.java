/*
 * Holds one list result parsed from a JSON response: a message, an optional extra string, paging
 * state in a VSPage, and items converted to a given item class. A strategy builds an instance with
 * Builder, calls parse with the response text, then calls onJsonParsed so an optional PostHandler
 * can adjust the result. The target model then takes the result through copy, which appends items
 * rather than replacing them. initData resets a model before a fresh list is loaded.
 */
package com.lanvafen.v8launcher.mvp.model;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VSHttpListData<T extends VSCommonItem> implements HttpListDataModel {
    /**
     * Class each JSON item is converted into; the Builder constructor throws if it is null.
     */
    private Class<T> mItemType;
    private PostHandler mPostHandler;
    private final boolean DEBUG = false;
    private final String TAG = getClass().getSimpleName();
    public VSPage page;
    public List<T> itemList;
    public String extra;
    public String msg;
    public long time;
    private long mRequestDuration;
    private long mRequestParseDuration;
    private long mParseDuration;

    /**
     * Receives the freshly parsed instance from onJsonParsed, before the strategy copies it into a
     * model.
     */
    public interface PostHandler {
        void onPostHandle(VSHttpListData<?> vsHttpListData);
    }

    public static class Builder {
        protected Class<?> mItemType;
        protected PostHandler mHandler;
        protected List mItems;
        protected VSPage mPage;

        /**
         * The return type is inferred at the call site and cast unchecked, so the caller's
         * declared type decides T.
         */
        public <T extends VSHttpListData<?>> T build() {
            return (T) new VSHttpListData(this);
        }

        public Builder setItemClass(Class<?> clz) {
            this.mItemType = clz;
            return this;
        }

        public Builder setItems(List items) {
            this.mItems = items;
            return this;
        }

        public Builder setPage(VSPage page) {
            this.mPage = page;
            return this;
        }

        public Builder setPostHandler(PostHandler handler) {
            this.mHandler = handler;
            return this;
        }
    }


    public VSHttpListData() {
        this.page = new VSPage();
        this.itemList = new ArrayList();
    }

    /**
     * Starts from the no-arg defaults, so a builder without page or items still yields a non-null
     * VSPage and an empty list. The item class check comes last and throws.
     */
    public VSHttpListData(Builder builder) {
        this();
        this.mItemType = (Class<T>) builder.mItemType;
        this.mPostHandler = builder.mHandler;
        if (builder.mPage != null) {
            this.page = builder.mPage;
        }
        if (builder.mItems != null) {
            this.itemList = builder.mItems;
        }
        if (mItemType == null) {
            throw new NullPointerException("mItemType must not be null!");
        }
    }

    /**
     * Any exception while reading the JSON is printed and ends parsing, and onFinishParse is then
     * skipped. time is still stamped with the current time afterwards.
     */
    @DebugLog
    public void parse(String response) {
        final long startParseTime = System.currentTimeMillis();
        try {
            JSONObject data = new JSONObject(response);
            if (data.has("msg")) {
                this.msg = data.getString("msg");
            }

            if (data.has("data")) {
                Object datadata = data.get("data");

                // Object form: {"data": {"extra_data": ..., "paging": {...}, "data": [...]}}. A
                // nested array replaces the item list with a fresh one.
                if (datadata instanceof JSONObject) {
                    JSONObject data_json = data.getJSONObject("data");

                    if (data_json.has("extra_data")) this.extra = data_json.getString("extra_data");
                    if (data_json.has("paging"))
                        this.page.parse(data_json.getJSONObject("paging"));
                    if (data_json.has("data")) {
                        this.itemList = new ArrayList();
                        parseDataArray(data_json.getJSONArray("data"));
                    }
                } else if (datadata instanceof JSONArray) {
                    // Bare array form appends to the current list and leaves paging untouched.
                    parseDataArray((JSONArray) datadata);
                }
            }

            onFinishParse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        time = System.currentTimeMillis();
    }

    /**
     * Elements that are not objects, or that fail conversion, are skipped. For three elements with
     * the second malformed, two items are added.
     */
    private void parseDataArray(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                VSCommonItem commonItem = VSCommonItemConverter.parse(item, mItemType);
                itemList.add((T) commonItem);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The strategy calls this right after parse; without a handler it does nothing.
     */
    @Override
    public void onJsonParsed() {
        if (mPostHandler != null) {
            mPostHandler.onPostHandle(this);
        }
    }

    /**
     * Hook that runs only after a parse that raised no exception; it is empty here so subclasses
     * can override it.
     */
    public void onFinishParse() {
    }

    public PostHandler getPostHandler() {
        return mPostHandler;
    }

    public long getTime() {
        return time;
    }

    public List<T> getItemList() {
        return itemList;
    }

    /**
     * Only a NullPointerException is absorbed, so a null list yields null.
     */
    @Override
    public Object getItem(int position) {
        T item = null;
        try {
            item = itemList.get(position);
        } catch (NullPointerException e) {
        }
        return item;
    }

    /**
     * Returns the item's css value, or -99 when the list, the position or the item fails the
     * lookup.
     */
    @Override
    public int getItemType(int position) {
        int type = -99;
        try {
            T item = itemList.get(position);
            type = item.css;
        } catch (Exception e) {
        }
        return type;
    }

    public int getListItemCount() {
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public int getCurrentPage() {
        return page.page;
    }

    /**
     * True only when the current page is below the next page. After initData both are 1, so it
     * stays false until paging is parsed; page 2 with page_next 3 gives true.
     */
    @Override
    public boolean hasMoreToLoad() {
        return this.itemList != null && this.page != null && page.page < page.page_next;
    }


    /**
     * Accepts only another VSHttpListData and ignores null or any other type. Items are appended,
     * so a fresh list needs initData first, and paging is copied field by field into this VSPage.
     */
    @Override
    public void copy(Object srcModel) {
        if (srcModel == null) return;
        if (!(srcModel instanceof VSHttpListData)) return;

        HttpListDataModel model = (HttpListDataModel) srcModel;
        this.msg = model.getMsg();
        this.time = model.getTime();
        this.page.copy(model.getVSPage());
        this.itemList.addAll((List<T>) model.getItemList());
        this.extra = model.getExtra();
    }

    @Override
    public void setRequestDuration(long duration) {
        this.mRequestDuration = duration;
    }

    @Override
    public void setParseDuration(long duration) {
        this.mParseDuration = duration;
    }

    @Override
    public long getRequestParseDuration() {
        return mRequestParseDuration;
    }

    @Override
    public void setRequestParseDuration(long duration) {
        this.mRequestParseDuration = duration;
    }

    @Override
    public long getRequestDuration() {
        return mRequestDuration;
    }

    @Override
    public long getParseDuration() {
        return mParseDuration;
    }

    /**
     * Inserts at the given index with an unchecked cast; a position beyond the list size throws
     * from the list.
     */
    public void appendItemData(int position, Object data) {
        itemList.add(position, (T) data);
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Keeps the same VSPage and list objects, resetting paging to all 1s and emptying the list.
     */
    @Override
    public void initData() {
        this.msg = null;
        this.time = 0;
        this.page.initData();
        this.itemList.clear();
        this.extra = null;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    @Override
    public VSPage getVSPage() {
        return page;
    }
}
