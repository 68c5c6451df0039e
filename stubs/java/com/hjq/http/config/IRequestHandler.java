/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http.config;

import androidx.lifecycle.LifecycleOwner;

import com.hjq.gson.factory.GsonFactory;

import java.lang.reflect.Type;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The app's hooks into the request pipeline (see EasyHttp's BaseRequest). */
public interface IRequestHandler {

    /** Returns the request to execute; the builder already holds URL, method, headers and body. */
    default Request requestStart(LifecycleOwner lifecycle, IRequestApi api, Request.Builder builder) {
        return builder.build();
    }

    /** Turns the answer into the listener's type; may throw, which goes to requestFail. */
    default Object requestSucceed(LifecycleOwner lifecycle, IRequestApi api, Response response, Type type) throws Exception {
        if (type == Response.class) {
            return response;
        }
        ResponseBody body = response.body();
        String text = body == null ? null : body.string();
        if (type == String.class || text == null) {
            return text;
        }
        return GsonFactory.getSingletonGson().fromJson(text, type);
    }

    /** Maps any failure to the exception handed to the listener's onFail. */
    default Exception requestFail(LifecycleOwner lifecycle, IRequestApi api, Exception e) {
        return e;
    }

    /** Not called by the pipeline: no request of this app enables caching. */
    default Object readCache(LifecycleOwner lifecycle, IRequestApi api, Type type) {
        return null;
    }

    /** Not called by the pipeline: no request of this app enables caching. */
    default boolean writeCache(LifecycleOwner lifecycle, IRequestApi api, Response response, Object result) {
        return false;
    }
}
