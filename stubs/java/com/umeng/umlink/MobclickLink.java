/*
 * Stand-in for the Umeng UMLink SDK, com.umeng.umlink (not served by any registry; the real install
 * attribution asks Umeng's servers and cannot run here). Only the members this app calls.
 * getInstallParams answers onInstall with empty params and an empty Uri (no attribution), unless a test first
 * calls MobclickLink.setTestInstall(params, uri): the next getInstallParams hands those back.
 * handleUMLinkURI answers onLink with the link's own path and query parameters.
 * Answers arrive on the main thread.
 */
package com.umeng.umlink;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class MobclickLink {

    private static HashMap<String, String> sNextParams;
    private static Uri sNextUri;

    private MobclickLink() {
    }

    /** Test hook: the next getInstallParams answers these install params and link (null: empty). */
    public static synchronized void setTestInstall(Map<String, String> params, Uri uri) {
        sNextParams = params != null ? new HashMap<>(params) : new HashMap<>();
        sNextUri = uri;
    }

    public static void getInstallParams(Context context, UMLinkListener listener) {
        HashMap<String, String> params;
        Uri uri;
        synchronized (MobclickLink.class) {
            params = sNextParams != null ? sNextParams : new HashMap<>();
            uri = sNextUri != null ? sNextUri : Uri.EMPTY;
            sNextParams = null;
            sNextUri = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstall(params, uri));
    }

    public static void handleUMLinkURI(Context context, Uri uri, UMLinkListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (uri == null || !uri.isHierarchical()) {
                listener.onError("not a link: " + uri);
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                params.put(name, value != null ? value : "");
            }
            String path = uri.getPath();
            listener.onLink(path != null ? path : "", params);
        });
    }
}
