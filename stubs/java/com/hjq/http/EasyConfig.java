/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http;

import com.hjq.http.config.IRequestHandler;
import com.hjq.http.config.IRequestInterceptor;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/** Global request settings: EasyConfig.with(client).setServer(url).setHandler(handler).into(). */
public final class EasyConfig {

    private static volatile EasyConfig sConfig;

    public static EasyConfig getInstance() {
        if (sConfig == null) {
            throw new IllegalStateException("EasyConfig is not initialized: call EasyConfig.with(client)...into() first");
        }
        return sConfig;
    }

    public static EasyConfig with(OkHttpClient client) {
        return new EasyConfig(client);
    }

    private final OkHttpClient client;
    private String server = "";
    private IRequestHandler handler = new IRequestHandler() {};
    private IRequestInterceptor interceptor;
    private boolean logEnabled;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Object> params = new LinkedHashMap<>();

    private EasyConfig(OkHttpClient client) {
        this.client = client;
    }

    /** Base URL that every IRequestApi.getApi() path is appended to. */
    public EasyConfig setServer(String baseUrl) {
        server = baseUrl == null ? "" : baseUrl;
        return this;
    }

    public EasyConfig setHandler(IRequestHandler handler) {
        this.handler = handler;
        return this;
    }

    public EasyConfig setLogEnabled(boolean enabled) {
        logEnabled = enabled;
        return this;
    }

    public EasyConfig setInterceptor(IRequestInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public EasyConfig addHeader(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        }
        return this;
    }

    public EasyConfig removeHeader(String key) {
        headers.remove(key);
        return this;
    }

    public EasyConfig addParam(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
        return this;
    }

    public EasyConfig removeParam(String key) {
        params.remove(key);
        return this;
    }

    /** Makes this the configuration returned by getInstance(). */
    public void into() {
        // Stores this configuration with no checks, so a null client or handler is accepted here;
        // EasyHttp's into() instead throws an IllegalArgumentException when the client, server or
        // handler is missing.
        sConfig = this;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public String getServer() {
        return server;
    }

    public IRequestHandler getHandler() {
        return handler;
    }

    public IRequestInterceptor getInterceptor() {
        return interceptor;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
