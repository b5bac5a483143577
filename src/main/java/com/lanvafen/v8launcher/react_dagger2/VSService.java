/*
 * Retrofit endpoints resolved against ApiService's base URL; each returns a BaseEntity-wrapped
 * VSList through the ApiRequest call adapter type.
 */
package com.lanvafen.v8launcher.react_dagger2;

import com.lanvafen.v8launcher.ApiRequest;
import com.lanvafen.v8launcher.react_dagger2.model.BaseEntity;
import com.lanvafen.v8launcher.react_dagger2.model.VSList;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * retrofit2接口定义
 */
public interface VSService {
    @GET("app/new/")
    ApiRequest<BaseEntity<VSList>> getAppDetail(@Query("appid") String appid);

    /**
     * The fixed pagemode=launcher stays in the path, and page is appended as a further query
     * parameter.
     */
    @GET("bestselect/new/?pagemode=launcher")
    ApiRequest<BaseEntity<VSList>> getBestSelect(@Query("page") int page);

}
