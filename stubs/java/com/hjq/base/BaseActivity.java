/* Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls. */
package com.hjq.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

/** An activity built from getLayoutId(), then initView() and initData(); it listens to the clicks it registers. */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
    }

    protected void initActivity() {
        initLayout();
        initView();
        initData();
    }

    /** Sets the layout; subclasses set up what the layout holds here, before initView(). */
    protected void initLayout() {
        // The library's initLayout also makes a tap on the content hide the soft keyboard after
        // setting the layout. This stub only sets the layout, so initView() sees the content view
        // set and nothing else.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onClick(View view) {}

    public void setOnClickListener(@IdRes int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public void setOnClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(this, clazz));
    }

    public void showKeyboard(View view) {
        if (view != null) {
            getSystemService(InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyboard(View view) {
        if (view != null) {
            getSystemService(InputMethodManager.class).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /* Values passed in the starting intent's extras. */

    private Bundle getBundle() {
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        return extras == null ? Bundle.EMPTY : extras;
    }

    public String getString(String name) {
        return getBundle().getString(name);
    }

    public int getInt(String name, int defaultValue) {
        return getBundle().getInt(name, defaultValue);
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return getBundle().getBoolean(name, defaultValue);
    }

    public Serializable getSerializable(String name) {
        return getBundle().getSerializable(name);
    }

    @SuppressWarnings("unchecked")
    public <P extends Parcelable> P getParcelable(String name) {
        return (P) getBundle().getParcelable(name);
    }
}
