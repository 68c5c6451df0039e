/*
 * Stand-in for the com.hjq.umeng wrapper library (not served by any registry; the Umeng SDK cannot run here).
 * Only the members this app calls. Kotlin calls UmengClient.x(...), Java calls UmengClient.INSTANCE.x(...):
 * the methods are static, and INSTANCE lets Java reach them the second way.
 * isAppInstalled asks the PackageManager (under Robolectric a test installs "com.tencent.mm" through
 * ShadowPackageManager to have WeChat). login and share answer on the main thread, as UmengLogin and
 * UmengShare say: cancelled unless a test's hook set an identity or a success.
 */
package com.hjq.umeng;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.ShareAction;

public final class UmengClient {

    public static final UmengClient INSTANCE = new UmengClient();

    private UmengClient() {
    }

    /** Nothing to start: no analytics or push service runs here. */
    public static void init(Application application, boolean logEnable) {
    }

    public static boolean isAppInstalled(Context context, Platform platform) {
        try {
            context.getPackageManager().getPackageInfo(platform.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void login(Activity activity, Platform platform, UmengLogin.OnLoginListener listener) {
        UmengLogin.LoginData data = UmengLogin.takeIdentity();
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            if (data != null) {
                listener.onSucceed(platform, data);
            } else {
                listener.onCancel(platform);
            }
        });
    }

    public static void share(Activity activity, Platform platform, ShareAction action, UmengShare.OnShareListener listener) {
        boolean succeed = UmengShare.takeResult();
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            if (succeed) {
                listener.onSucceed(platform);
            } else {
                listener.onCancel(platform);
            }
        });
    }
}
