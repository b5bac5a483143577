/*
 * Loads a list model over HTTP in three modes (refresh, first load and load more), chosen by the
 * load type passed to loadData. A page URL is built from a template and sent as GET or POST
 * through VSHttpHelper with a cache policy. The response is parsed on a background thread into a
 * fresh VSHttpListData, which is copied into the model on the main thread before the callback
 * hears onLoadCompleted. A refresh first empties the model on the main thread. mLoadingData blocks
 * overlapping first and more loads, while refresh cancels the running request instead.
 */
package com.lanvafen.v8launcher.mvp.model.strategy;

import android.text.TextUtils;
import android.util.Log;

import com.lanvafen.v8launcher.ThreadHelper;
import com.lanvafen.v8launcher.mvp.model.HttpListDataModel;
import com.lanvafen.v8launcher.mvp.model.VSHttpHelper;
import com.lanvafen.v8launcher.mvp.model.VSHttpHelper.NetworkRequest;
import com.lanvafen.v8launcher.mvp.model.VSHttpHelper.OnNetEventListener;
import com.lanvafen.v8launcher.mvp.model.VSHttpHelper.SimpleCacheControl;
import com.lanvafen.v8launcher.mvp.model.VSHttpListData;
import com.lanvafen.v8launcher.mvp.model.VSHttpListData.PostHandler;

import hugo.weaving.DebugLog;

import java.util.HashMap;

public class HttpModelStrategy<DataType extends HttpListDataModel> extends BaseModelStrategy<DataType> {
    public static final int REQUEST_METHOD_GET = 1;
    public static final int REQUEST_METHOD_POST = 2;
    private static final boolean DEBUG = false;
    private final String TAG = getClass().getSimpleName();

    /**
     * Page last requested; loadMoreData sets it from the model's current page.
     */
    private int mPage = 1;
    private int mRequestMethod = REQUEST_METHOD_GET;
    private NetworkRequest mRequest;
    /**
     * Base URL plus a page=%d placeholder when paging is on.
     */
    private StringBuffer mUrlTemplate;
    /**
     * Set when a request is issued; cleared on response, on failure, or when the request is
     * cancelled.
     */
    private boolean mLoadingData = false;
    private boolean mMoreThan1Page;
    private boolean mNeedCache;
    private PostHandler mPostHandler;
    private Class<?> mClass;
    private PostRequestProvider mPostRequestProvider;
    /**
     * These three hold start timestamps while a load runs and elapsed milliseconds once the
     * response is handled.
     */
    private long mRequestDuration;
    private long mRequestParseDuration;
    private long mParseDuration;

    /**
     * Throws when the url or the item class is missing; the url is kept only through the template.
     */
    private HttpModelStrategy(Builder builder) {
        // check params
        if (builder.url == null || builder.clz == null) {
            throw new NullPointerException("builder.url == null || builder.clz == null");
        }

        this.mMoreThan1Page = builder.isMoreThan1Page;
        this.mNeedCache = builder.isNeedCache;
        this.mClass = builder.clz;
        this.mPostHandler = builder.mPostHandler;
        this.mRequestMethod = builder.mRequestMethod;
        this.mPostRequestProvider = builder.mPostRequestProvider;

        // build the url template, with a page placeholder if paging is on
        this.mUrlTemplate = getUrl(builder.url);
    }

    /**
     * With paging on, a placeholder is appended using ? or & depending on whether the URL already
     * has a query. For example, list becomes list?page=%d and list?a=1 becomes list?a=1&page=%d.
     */
    private StringBuffer getUrl(String url) {
        StringBuffer ub = new StringBuffer(url);
        if (mMoreThan1Page) {
            if (url.contains("?"))
                ub.append("&page=%d");
            else
                ub.append("?page=%d");
        }
        return ub;
    }

    /**
     * Formats the placeholder with the page number. If the template holds other percent sequences
     * the formatter rejects, the literal text page=%d is replaced instead. Without paging the
     * template is returned as is, whatever the page.
     */
    private String getUrlByPage(int page) {
        String url = null;
        if (mMoreThan1Page) {
            try {
                url = String.format(mUrlTemplate.toString(), page);
            } catch (Exception e) {
                url = mUrlTemplate.toString().replace("page=%d", "page=" + page);
            }
        } else {
            url = mUrlTemplate.toString();
        }
        return url;
    }

    /**
     * An empty URL is ignored; otherwise the running request is cancelled before the template
     * changes. The page counter is left as it was.
     */
    public void updateUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            stopLoadData();
            this.mUrlTemplate = getUrl(url);
        }
    }

    /**
     * The base cleanup clears the model, context and callback and disables the strategy before the
     * request is cancelled. Runnables already posted then find the model or callback null and
     * stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLoadData();
        mClass = null;
        mUrlTemplate = null;
        mPostRequestProvider = null;
        mPostHandler = null;
        mCallback = null;
    }

    /**
     * Returns null when the strategy is disabled or the body is null. Otherwise it builds a result
     * with the configured item class and post handler, parses it and runs the handler.
     */
    private VSHttpListData<?> jsonToObject(String json) {
        VSHttpListData<?> listData = null;
        if (this.isEnabled()) {
            if (json != null) {
                Class<?> clz = mClass;
                PostHandler handler = mPostHandler;
                listData = new VSHttpListData.Builder()
                        .setItemClass(clz)
                        .setPostHandler(handler)
                        .build();
                listData.parse(json);
                listData.onJsonParsed();
            }
        }
        return listData;
    }

    @Override
    public void stopLoadData() {
        if (mRequest != null) {
            mRequest.cancelRequest();
            mRequest = null;
            // A cancelled call's failure is not reported, so it no longer counts as loading.
            mLoadingData = false;
        }
    }

    /**
     * Timing example: request() stores the start time, say 1000, in mRequestDuration and
     * mRequestParseDuration. A response at 1300 gives a request duration of 300 and a parse start
     * of 1300. A copy finished at 1450 then gives a request-plus-parse time of 450 and a parse
     * time of 150.
     */
    private OnNetEventListener createNetListener(final int loadType) {
        return new OnNetEventListener() {
            @Override
            public void onSuccess(final String param) {
                mRequestDuration = System.currentTimeMillis() - mRequestDuration;
                mParseDuration = System.currentTimeMillis();

                // Cleared as soon as the response arrives, before parsing and copying have run.
                mLoadingData = false;
                // Parses on the thread that runs it, then copies on the main thread. copy ignores
                // a null result, but onLoadCompleted still fires when a callback is set.
                final Runnable R_getData = new Runnable() {
                    @Override
                    public void run() {
                        // Read once into a local; if onDestroy has already cleared it, nothing is
                        // parsed or reported.
                        final HttpListDataModel listModel = mModel;
                        if (listModel != null) {
                            // runInThread: get data and copy data;
                            final VSHttpListData<?> listData = jsonToObject(param);
                            ThreadHelper.getInstance().postToMain(new Runnable() {
                                @Override
                                @DebugLog
                                public void run() {
                                    // runInUI: copy data;
                                    listModel.copy(listData);
                                    if (mCallback != null) {
                                        // 传递请求时间，解析时间
                                        listModel.setRequestDuration(mRequestDuration);
                                        mRequestParseDuration = System.currentTimeMillis() - mRequestParseDuration;
                                        listModel.setRequestParseDuration(mRequestParseDuration);
                                        mParseDuration = System.currentTimeMillis() - mParseDuration;
                                        listModel.setParseDuration(mParseDuration);

                                        mCallback.onLoadCompleted(loadType);
                                    }
                                }
                            });
                        }
                    }
                };

                // dataModel先清除，然后再发生数据变化
                ThreadHelper.getInstance().postToBackground(new Runnable() {
                    @Override
                    public void run() {
                        final HttpListDataModel listModel = mModel;
                        if (listModel != null) {
                            // For a refresh, the model is emptied and onItemChanged(0, oldSize)
                            // fires on the main thread before parsing is posted back to the
                            // background, because copy appends and would otherwise mix old and new
                            // items. Other load types parse directly on this background thread.
                            if (loadType == 0) {
                                // clear baseList and notify listener
                                // runInUI: clear data;
                                ThreadHelper.getInstance().postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        final int oldSize = listModel.getListItemCount();
                                        listModel.initData();
                                        if (mCallback != null) {
                                            mCallback.onItemChanged(0, oldSize);
                                        }
                                        ThreadHelper.getInstance().postToBackground(R_getData);
                                    }
                                });
                            } else {
                                R_getData.run();
                            }
                        }
                    }
                });
            }

            // Failure is reported on the main thread through notifyDataLoadFailed.
            @Override
            public void onFailure(String param) {
                mLoadingData = false;
                notifyDataLoadFailed(loadType, param);
            }
        };
    }

    /**
     * Nothing happens for an empty URL or a disabled strategy. The cache rule applies only to page
     * 1 with caching on: refresh forces Refresh, first load uses UseCache, load more uses NoCache,
     * and any other type keeps UseCache. Every later page, or caching off, uses NoCache.
     */
    private void request(String url, int page, int loadType) {
        if (!TextUtils.isEmpty(url)) {
            if (this.isEnabled()) {
                mLoadingData = true;

                // check cache policy
                SimpleCacheControl cacheControl = SimpleCacheControl.UseCache;
                mRequestDuration = mRequestParseDuration = System.currentTimeMillis();

                OnNetEventListener listener = createNetListener(loadType);
                if (page == 1 && mNeedCache) {
                    if (loadType == 0) {
                        cacheControl = SimpleCacheControl.Refresh;
                    } else if (loadType == 1) {
                        cacheControl = SimpleCacheControl.UseCache;
                    } else if (loadType == 3) {
                        cacheControl = SimpleCacheControl.NoCache;
                    }
                } else {
                    cacheControl = SimpleCacheControl.NoCache;
                }
                // load data
                if (mRequestMethod == REQUEST_METHOD_GET) {
                    // The returned handle is kept so stopLoadData can cancel it.
                    mRequest = VSHttpHelper.getInstance().doGet()
                            .url(url)
                            .listener(listener)
                            .cacheControl(cacheControl)
                            .request();
                } else if (mRequestMethod == REQUEST_METHOD_POST) {
                    Log.d(TAG, "mRequestMethod == REQUEST_METHOD_POST");
                    // The body is fetched from the provider on each request, so it can differ
                    // between pages; with no provider a null body is passed.
                    HashMap<String, String> body = null;
                    if (mPostRequestProvider != null) {
                        body = mPostRequestProvider.provideBody();
                        Log.d(TAG, "body = " + body);
                    }
                    mRequest = VSHttpHelper.getInstance().doPost()
                            .url(url)
                            .bodies(body)
                            .listener(listener)
                            .cacheControl(cacheControl)
                            .request();
                }
            }
        }
    }

    /**
     * Ignored while a load is running, and a single-page strategy completes at once without a
     * request. Otherwise the next page is the model's current page plus one, so a model at page 2
     * requests page 3. When hasMoreToLoad is false, the callback gets onLoadFailed with a fixed
     * message.
     */
    private void loadMoreData(int loadType) {
        if (!mLoadingData) {
            if (!mMoreThan1Page) {
                if (mCallback != null) {
                    mCallback.onLoadCompleted(loadType);
                }
            } else {
                final HttpListDataModel model = mModel;
                if (model.hasMoreToLoad()) {
                    mPage = model.getCurrentPage() + 1;
                    String url = getUrlByPage(mPage);
                    request(url, mPage, loadType);
                } else {
                    if (mCallback != null) {
                        mCallback.onLoadFailed(loadType, "No more data need to load");
                    }
                }
            }
        }
    }

    /**
     * Resets to page 1, but skips the request while another load is running.
     */
    private void loadFirstData(int loadType) {
        String url;
        mPage = 1;
        url = getUrlByPage(mPage);

        if (!mLoadingData) {
            request(url, mPage, loadType);
        }
    }

    /**
     * Unlike a first load, this cancels a running request and issues the refresh regardless.
     */
    private void refreshData(int loadType) {
        String url;
        mPage = 1;
        url = getUrlByPage(mPage);
        if (mLoadingData) {
            stopLoadData();
        }
        request(url, mPage, loadType);
    }

    /**
     * The callback is read when the runnable runs on the main thread, so a strategy destroyed in
     * between reports nothing.
     */
    private void notifyDataLoadFailed(final int loadType, final String error) {
        ThreadHelper.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onLoadFailed(loadType, error);
                }
            }
        });
    }

    /**
     * Does nothing when disabled or for types other than 0, 1 and 3. An enabled strategy without a
     * model or context throws.
     */
    @Override
    public void loadData(int loadType) {
        if (this.isEnabled()) {
            // check
            if (mModel == null || mContext == null)
                throw new NullPointerException("mModel == null || mContext == null");

            // 0: refresh, 1: first load, 3: load more
            if (loadType == 0) {
                refreshData(loadType);
            } else if (1 == loadType) {
                loadFirstData(loadType);
            } else if (3 == loadType) {
                loadMoreData(loadType);
            }

        }
    }

    /**
     * Defaults are GET, paging on and page-1 caching on; the url and item class must be set before
     * build.
     */
    public static class Builder {
        private int mRequestMethod = REQUEST_METHOD_GET;
        private String url = null;
        private Class<?> clz;
        // true: url can append with &page=x
        private boolean isMoreThan1Page = true;
        // true: only refresh/init load will use cache
        private boolean isNeedCache = true;
        private PostHandler mPostHandler;
        private PostRequestProvider mPostRequestProvider;

        public Builder setRequestMethod(int requestMethod) {
            this.mRequestMethod = requestMethod;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setClass(Class<?> clz) {
            this.clz = clz;
            return this;
        }

        public Builder setMoreThan1Page(boolean moreThan1Page) {
            this.isMoreThan1Page = moreThan1Page;
            return this;
        }

        public Builder setNeedCache(boolean needCache) {
            this.isNeedCache = needCache;
            return this;
        }

        public Builder setPostHandler(PostHandler postHandler) {
            this.mPostHandler = postHandler;
            return this;
        }

        public Builder setPostRequestProvider(PostRequestProvider postRequestProvider) {
            this.mPostRequestProvider = postRequestProvider;
            return this;
        }

        public HttpModelStrategy<?> build() {
            return new HttpModelStrategy<>(this);
        }
    }

    /**
     * Called each time a POST request is built, to supply its form fields.
     */
    public interface PostRequestProvider {
        HashMap<String, String> provideBody();
    }
}
