/*
 * Stand-in for the Umeng one-key phone login SDK, com.umeng.umverify (not served by any registry; the real one
 * asks the mobile carrier for the SIM's number and cannot run here). Only the members this app calls.
 * getLoginToken answers onTokenFailed with code "700000" (the user cancelled the login page), unless a test
 * first calls UMVerifyHelper.setTestToken(token): then the next getLoginToken answers onTokenSuccess with
 * code "600000" and that token. Answers arrive on the main thread. No login page is shown.
 */
package com.umeng.umverify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.umeng.umverify.listener.UMAuthUIControlClickListener;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.view.UMAuthRegisterXmlConfig;
import com.umeng.umverify.view.UMAuthUIConfig;

public class UMVerifyHelper {

    private static UMVerifyHelper sInstance;
    private static String sNextToken;

    private UMTokenResultListener authListener;
    private UMAuthUIControlClickListener uiClickListener;
    private UMAuthRegisterXmlConfig xmlConfig;
    private UMAuthUIConfig uiConfig;

    private UMVerifyHelper() {
    }

    /** The one helper; a non-null listener replaces the current one. */
    public static synchronized UMVerifyHelper getInstance(Context context, UMTokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new UMVerifyHelper();
        }
        if (listener != null) {
            sInstance.authListener = listener;
        }
        return sInstance;
    }

    /** Test hook: the next getLoginToken succeeds with this token. */
    public static synchronized void setTestToken(String token) {
        sNextToken = token;
    }

    public void getLoginToken(Context context, int timeout) {
        String token;
        synchronized (UMVerifyHelper.class) {
            token = sNextToken;
            sNextToken = null;
        }
        UMTokenResultListener listener = authListener;
        if (listener == null) {
            return;
        }
        JsonObject ret = new JsonObject();
        if (token != null) {
            ret.addProperty("code", "600000");
            ret.addProperty("msg", "获取token成功");
            ret.addProperty("token", token);
        } else {
            ret.addProperty("code", "700000");
            ret.addProperty("msg", "用户取消登录");
        }
        String json = ret.toString();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token != null) {
                listener.onTokenSuccess(json);
            } else {
                listener.onTokenFailed(json);
            }
        });
    }

    /** No login page is shown, so there is none to close. */
    public void quitLoginPage() {
    }

    public void releasePreLoginResultListener() {
    }

    public void setAuthListener(UMTokenResultListener listener) {
        authListener = listener;
    }

    public void setUIClickListener(UMAuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void setAuthUIConfig(UMAuthUIConfig config) {
        uiConfig = config;
    }

    public void addAuthRegisterXmlConfig(UMAuthRegisterXmlConfig config) {
        xmlConfig = config;
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfig = null;
    }

    public void removeAuthRegisterViewConfig() {
    }
}
