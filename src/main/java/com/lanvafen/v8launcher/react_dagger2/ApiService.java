/*
 * Builds one shared Retrofit client for VSService and hands it out through getApi(). When the
 * class loads, it creates an OkHttpClient whose interceptor rewrites every outgoing request. The
 * interceptor appends a version_code query parameter and forces the request to go to the network
 * instead of a cache. Retrofit then binds that client to the base URL, parses bodies with Gson,
 * and adapts calls through RxCallAdapterFactory.
 */
package com.lanvafen.v8launcher.react_dagger2;

import com.lanvafen.v8launcher.RxCallAdapterFactory;
import com.lanvafen.v8launcher.mvp.model.VSHttpHelper;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ApiService {
    private static String baseUrl = "http://api.service.example/api/";
    /**
     * Static fields initialize in order of declaration, so this client exists before apiService
     * below passes it to Retrofit.
     */
    private static OkHttpClient httpClient =
            new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request request = chain.request();
                            // The version code is read on each request, not once at startup. For
                            // example, ".../app/new/?appid=x" is sent as
                            // ".../app/new/?appid=x&version_code=N".
                            HttpUrl url = request.url()
                                    .newBuilder()
                                    .addQueryParameter("version_code", String.valueOf(VSHttpHelper.getInstance().versionCode))
                                    .build();
                            return chain.proceed(
                                    request.newBuilder()
                                            .cacheControl(CacheControl.FORCE_NETWORK)
                                            .url(url)
                                            .build()
                            );
                        }
                    })
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
    /**
     * Endpoint paths declared in VSService resolve against baseUrl, so baseUrl must keep its
     * trailing slash.
     */
    private static VSService apiService =
            new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxCallAdapterFactory.create())
                    .client(httpClient)
                    .build()
                    .create(VSService.class);

    /**
     * Every caller gets the same instance, so they all share one connection pool and one
     * interceptor.
     */
    public static VSService getApi() {
        return apiService;
    }


}
