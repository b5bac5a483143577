package com.lanvafen.v8launcher.react_dagger2;

import com.lanvafen.v8launcher.GsonConverterFactory;
import com.lanvafen.v8launcher.HttpClient2;
import com.lanvafen.v8launcher.HttpRequest;
import com.lanvafen.v8launcher.HttpResponse2;
import com.lanvafen.v8launcher.HttpUrl;
import com.lanvafen.v8launcher.Interceptor;
import com.lanvafen.v8launcher.CacheControl;
import com.lanvafen.v8launcher.RxCallAdapterFactory;
import com.lanvafen.v8launcher.Retrofit;
import com.lanvafen.v8launcher.mvp.model.VSHttpHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ApiService {
    private static String baseUrl = "http://api.service.example/api/";
    private static HttpClient2 httpClient =
            new HttpClient2.HttpClientBuilder()
                    .a(new com.lanvafen.v8launcher.Interceptor() {
                        @Override
                        public HttpResponse2 intercept(Interceptor.InterceptorChain chain) throws IOException {
                            HttpRequest request = chain.a();
                            HttpUrl url = request.a()
                                    .o()
                                    .a("version_code", String.valueOf(VSHttpHelper.getInstance().versionCode))
                                    .c();
                            return chain.a(
                                    request.e()
                                            .a(CacheControl.a)
                                            .a(url)
                                            .a()
                            );
                        }
                    })
                    .a(30, TimeUnit.SECONDS)
                    .b(30, TimeUnit.SECONDS)
                    .a();
    private static VSService apiService =
            new Retrofit.Builder()
                    .a(baseUrl)
                    .a(GsonConverterFactory.a())
                    .a(RxCallAdapterFactory.a())
                    .a(httpClient)
                    .a()
                    .a(VSService.class);

    public static VSService getApi() {
        return apiService;
    }


}
