/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.hjq.gson.factory.GsonFactory;
import com.hjq.http.config.IRequestApi;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A POST whose body is the api object as JSON (plus the global params), or the given json()/body(); an api
 * holding a MultipartBody.Part goes as multipart/form-data: its parts, and its other fields and the params as text.
 */
public final class PostRequest extends BaseRequest<PostRequest> {

    private String json;
    private RequestBody body;

    public PostRequest(LifecycleOwner lifecycle) {
        super(lifecycle);
    }

    public PostRequest json(String json) {
        this.json = json;
        return this;
    }

    public PostRequest body(RequestBody body) {
        this.body = body;
        return this;
    }

    @Override
    protected void build(Request.Builder builder, String url, IRequestApi api, Map<String, Object> params) {
        RequestBody requestBody = body != null || json != null ? body : multipart(api, params);
        if (requestBody == null) {
            String text = json;
            if (text == null) {
                Gson gson = GsonFactory.getSingletonGson();
                JsonElement tree = gson.toJsonTree(api);
                if (tree.isJsonObject()) {
                    params.forEach((key, value) -> tree.getAsJsonObject().add(key, gson.toJsonTree(value)));
                }
                text = tree.toString();
            }
            requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), text);
        }
        builder.url(url).post(requestBody);
    }

    private static RequestBody multipart(IRequestApi api, Map<String, Object> params) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        boolean hasPart = false;
        try {
            for (Field field : api.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(api);
                if (value instanceof MultipartBody.Part) {
                    form.addPart((MultipartBody.Part) value);
                    hasPart = true;
                } else if (value != null) {
                    form.addFormDataPart(field.getName(), String.valueOf(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        params.forEach((key, value) -> form.addFormDataPart(key, String.valueOf(value)));
        return hasPart ? form.build() : null;
    }
}
