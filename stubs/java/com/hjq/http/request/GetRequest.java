/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.hjq.gson.factory.GsonFactory;
import com.hjq.http.config.IRequestApi;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/** A GET whose query holds the api object's fields and the global params. */
public final class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(LifecycleOwner lifecycle) {
        super(lifecycle);
    }

    @Override
    protected void build(Request.Builder builder, String url, IRequestApi api, Map<String, Object> params) {
        Gson gson = GsonFactory.getSingletonGson();
        HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
        JsonElement tree = gson.toJsonTree(api);
        if (tree.isJsonObject()) {
            tree.getAsJsonObject().entrySet().forEach(entry -> addQuery(query, entry.getKey(), entry.getValue()));
        }
        params.forEach((key, value) -> addQuery(query, key, gson.toJsonTree(value)));
        builder.url(query.build()).get();
    }

    private static void addQuery(HttpUrl.Builder query, String key, JsonElement value) {
        if (value.isJsonNull()) {
            return;
        }
        query.addQueryParameter(key, value.isJsonPrimitive() ? value.getAsString() : value.toString());
    }
}
