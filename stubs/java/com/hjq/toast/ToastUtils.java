/* Stand-in for the com.hjq.toast library (not served by any registry): only the members this app calls. */
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/** Shows short Android toasts from any thread; {@link #init(Application)} must run first. */
public final class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Application application;

    private ToastUtils() {}

    public static void init(Application app) {
        application = app;
    }

    public static void show(int stringId) {
        show(checkInit().getString(stringId));
    }

    /** Null or empty text shows nothing. */
    public static void show(CharSequence text) {
        Application app = checkInit();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(() -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
        }
    }

    private static Application checkInit() {
        if (application == null) {
            throw new IllegalStateException("ToastUtils.init(Application) has not been called");
        }
        return application;
    }
}
