package com.lanvafen.v8launcher;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * Lets a Retrofit service method return {@code ApiRequest<Foo>}: the call for Foo is wrapped in an
 * {@link ApiRequest}. Other return types are left to the other factories.
 */
public final class RxCallAdapterFactory extends CallAdapter.Factory {

    public static RxCallAdapterFactory create() {
        return new RxCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Returning null lets Retrofit try the next factory for this return type.
        if (getRawType(returnType) != ApiRequest.class) {
            return null;
        }
        // A raw ApiRequest gives no body type to convert, so the method fails when it is set up
        // rather than on each call.
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("ApiRequest must be parameterized, as ApiRequest<Foo>");
        }
        // For ApiRequest<BaseEntity<Foo>> the converter is asked for BaseEntity<Foo>. A wildcard
        // gives its upper bound.
        final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter<Object, ApiRequest<Object>>() {
            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public ApiRequest<Object> adapt(Call<Object> call) {
                return new ApiRequest<Object>(call);
            }
        };
    }
}
