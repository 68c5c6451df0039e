/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http.listener;

import okhttp3.Call;

/**
 * Request callbacks, all on the main thread: onStart, then onHttpSuccess or onHttpFail, then onEnd.
 * Every method has a default, since implementers override only some of them.
 */
public interface OnHttpListener<T> {

    default void onStart(Call call) {
    }

    /** Called with the non-null result of IRequestHandler.requestSucceed. */
    default void onSucceed(T result) {
    }

    /** Called with the exception returned by IRequestHandler.requestFail. */
    default void onFail(Exception e) {
    }

    default void onEnd(Call call) {
    }

    default void onHttpSuccess(T result) {
        onSucceed(result);
    }

    default void onHttpFail(Exception e) {
        onFail(e);
    }
}
