/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http.exception;

import okhttp3.Response;

/** A non-2xx HTTP answer; the app only reads the message, so the response is not kept. */
public class ResponseException extends HttpException {

    public ResponseException(String message, Response response) {
        super(message);
    }
}
