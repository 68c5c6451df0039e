/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http.config;

/** A request: its path under the configured server; its fields are the request's arguments. */
public interface IRequestApi {

    String getApi();
}
