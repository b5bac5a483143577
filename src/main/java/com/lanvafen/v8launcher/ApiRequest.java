package com.lanvafen.v8launcher;

import com.lanvafen.v8launcher.react_dagger2.ResponseCallback;
import com.lanvafen.v8launcher.react_dagger2.model.BaseEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * A Retrofit call as the service interface returns it (see {@link RxCallAdapterFactory}).
 * subscribe runs the call and hands the BaseEntity's data to the callback, or the failure when the
 * call fails, the server answers with an error code or the entity holds no data. The callback always
 * runs on the main thread. A request bound to a tag is cancelled by {@link #cancelAll(Object)},
 * after which its callback is not called.
 */
public class ApiRequest<T> {

    /**
     * Requests still waiting for a reply, grouped by their tag and guarded by locking the map
     * itself. A tag with no waiting request has no entry.
     */
    private static final Map<Object, List<ApiRequest<?>>> sBound = new HashMap<Object, List<ApiRequest<?>>>();

    private final Call<T> call;
    private Object tag;

    ApiRequest(Call<T> call) {
        this.call = call;
    }

    /**
     * Call this before subscribe, since register reads the tag then. A null tag binds nothing.
     */
    public ApiRequest<T> bindTo(Object tag) {
        this.tag = tag;
        return this;
    }

    public <D> void subscribe(final ResponseCallback<D> callback) {
        // Registered before enqueue, so a cancelAll issued right after subscribe already finds the
        // call.
        register();
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                deliver(callback, response, null);
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                deliver(callback, null, t);
            }
        });
    }

    /**
     * Cancels every request still waiting under the tag and drops the tag's entry. An unknown tag
     * does nothing. Cancel runs outside the lock.
     */
    public static void cancelAll(Object tag) {
        List<ApiRequest<?>> requests;
        synchronized (sBound) {
            requests = sBound.remove(tag);
        }
        if (requests != null) {
            for (ApiRequest<?> request : requests) {
                request.call.cancel();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <D> void deliver(final ResponseCallback<D> callback, final Response<T> response,
                             final Throwable failure) {
        ThreadHelper.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                // Unregistered before the cancel check, so a cancelled request leaves no entry
                // behind either.
                unregister();
                // Checked on the main thread, so a cancel made after the reply arrived but before
                // this runs still keeps the callback from being called.
                if (call.isCanceled()) {
                    return;
                }
                if (failure != null) {
                    callback.onError(failure);
                } else if (!response.isSuccessful()) {
                    callback.onError(new HttpException(response));
                } else {
                    // This unchecked cast holds only when the service method's type is a
                    // BaseEntity of D.
                    BaseEntity<D> entity = (BaseEntity<D>) response.body();
                    if (entity == null || entity.getData() == null) {
                        callback.onError(new IOException("no data: "
                                + (entity == null ? "empty body" : entity.getError())));
                    } else {
                        callback.onSuccess(entity.getData());
                    }
                }
            }
        });
    }

    private void register() {
        if (tag != null) {
            synchronized (sBound) {
                List<ApiRequest<?>> requests = sBound.get(tag);
                if (requests == null) {
                    requests = new ArrayList<ApiRequest<?>>();
                    sBound.put(tag, requests);
                }
                requests.add(this);
            }
        }
    }

    private void unregister() {
        if (tag != null) {
            synchronized (sBound) {
                List<ApiRequest<?>> requests = sBound.get(tag);
                // Drops the tag's entry once its last request is gone, so the map holds no empty
                // lists.
                if (requests != null && requests.remove(this) && requests.isEmpty()) {
                    sBound.remove(tag);
                }
            }
        }
    }
}
