/*
 * Base fragment that forwards toasts, the wait dialog and HTTP failure handling to the AppActivity
 * it is attached to. Each call first checks getAttachActivity and does nothing when it is null, so
 * a request that ends after detach neither toasts nor touches the dialog. Because showDialog and
 * hideDialog use the activity's counter, the fragment's requests nest with the activity's own.
 */
package com.quavobex.taole.app;

import androidx.annotation.StringRes;

import com.hjq.base.BaseFragment;
import com.hjq.http.listener.OnHttpListener;

import okhttp3.Call;

/** The app's base fragment: toasts, the wait dialog and HTTP callbacks go through its activity. */
public abstract class AppFragment<A extends AppActivity> extends BaseFragment<A> implements OnHttpListener<Object> {

    public void toast(CharSequence text) {
        A activity = getAttachActivity();
        if (activity != null) {
            activity.toast(text);
        }
    }

    public void toast(@StringRes int id) {
        // Goes through toast(CharSequence), so the same attached check applies.
        toast(getString(id));
    }

    public void toast(Object object) {
        toast(String.valueOf(object));
    }

    public boolean isShowDialog() {
        A activity = getAttachActivity();
        return activity != null && activity.isShowDialog();
    }

    public void showDialog() {
        A activity = getAttachActivity();
        if (activity != null) {
            activity.showDialog();
        }
    }

    public void hideDialog() {
        A activity = getAttachActivity();
        if (activity != null) {
            activity.hideDialog();
        }
    }

    @Override
    public void onStart(Call call) {
        showDialog();
    }

    @Override
    public void onSucceed(Object result) {}

    @Override
    public void onFail(Exception e) {
        A activity = getAttachActivity();
        if (activity != null) {
            activity.onFail(e);
        }
    }

    @Override
    public void onEnd(Call call) {
        hideDialog();
    }
}
