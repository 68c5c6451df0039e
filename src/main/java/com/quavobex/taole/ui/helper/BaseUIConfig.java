/*
 * Base for one-tap login page configurations built on a UMVerifyHelper, plus a factory that picks
 * the subclass. init returns null for a null activity or helper, for any type other than
 * CUSTOM_PINK, or when construction throws. The constructor stores the activity, the helper and a
 * context that subclasses read. release detaches the listeners and custom view configs that
 * subclasses register on the helper.
 */
package com.quavobex.taole.ui.helper;

import android.app.Activity;
import android.content.Context;

import com.hjq.umeng.Constant;
import com.hjq.umeng.config.AuthPageConfig;
import com.umeng.umverify.UMVerifyHelper;

/**
 * 统一登录 XML 配置基类
 */
public abstract class BaseUIConfig implements AuthPageConfig {
    public UMVerifyHelper mAuthHelper;
    public Context mContext;
    public Activity mActivity;
    /**
     * The null checks run before the switch, so callers get null rather than an exception and must
     * check the result.
     */
    public static AuthPageConfig init(Constant.UI_TYPE uiType, Activity activity, UMVerifyHelper umVerifyHelper) {
        if (activity == null || umVerifyHelper == null)
            return null;
        try {
            switch (uiType) {
                case CUSTOM_PINK:
                    return new CustomPinkConfig(activity, umVerifyHelper);
                default:
                    break;
            }
        } catch (Exception e) {
            // A constructor failure is printed and falls through to the null return below.
            e.printStackTrace();
        }
        return null;
    }

    public BaseUIConfig(Activity activity, UMVerifyHelper authHelper) {
        mActivity = activity;
        if (activity != null) {
            // 优先使用 ApplicationContext，获取失败时退回 Activity
            try {
                mContext = activity.getApplicationContext();
                if (mContext == null) {
                    mContext = activity;
                }
            } catch (Exception e) {
                mContext = activity;
            }
        } else {
            mContext = null;
        }
        mAuthHelper = authHelper;
    }

    @Override
    public void onResume() {
    }

    /**
     * 释放界面
     */
    @Override
    public void release() {
        // Requires a non-null mAuthHelper, which the constructor accepts without checking; with
        // null, the first call throws NullPointerException.
        mAuthHelper.releasePreLoginResultListener();
        mAuthHelper.setAuthListener(null);
        mAuthHelper.setUIClickListener(null);
        mAuthHelper.removeAuthRegisterViewConfig();
        mAuthHelper.removeAuthRegisterXmlConfig();
    }

}
