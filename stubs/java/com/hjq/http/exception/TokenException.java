/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http.exception;

/** The server said the login is no longer valid. */
public class TokenException extends HttpException {

    public TokenException(String message) {
        super(message);
    }
}
