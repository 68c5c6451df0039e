/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http.exception;

/** The server answered with a failure code; the app only reads the message, so the data is not kept. */
public class ResultException extends HttpException {

    public ResultException(String message, Object data) {
        super(message);
    }
}
