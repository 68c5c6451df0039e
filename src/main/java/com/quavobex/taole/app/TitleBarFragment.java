/*
 * Fragment base that finds its own TitleBar in its view, listens to it and, when a subclass
 * enables it, applies its own immersive status bar. The listener and title bar padding are set in
 * onViewCreated, once the view exists. The status bar config is applied again in every onResume,
 * so it is reapplied each time the fragment returns to the front.
 */
package com.quavobex.taole.app;

import android.view.View;

import com.gyf.immersionbar.ImmersionBar;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

/** A fragment with its own title bar and, where enabled, its own immersive status bar. */
public abstract class TitleBarFragment<A extends AppActivity> extends AppFragment<A> implements OnTitleBarListener {

    private TitleBar mTitleBar;
    private ImmersionBar mImmersionBar;

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getTitleBar() != null) {
            getTitleBar().setOnTitleBarListener(this);
            if (isStatusBarEnabled()) {
                ImmersionBar.setTitleBar(this, getTitleBar());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isStatusBarEnabled()) {
            getStatusBarConfig().init();
        }
    }

    public boolean isStatusBarEnabled() {
        // Off by default, unlike AppActivity, so a fragment leaves the status bar to its activity
        // unless it opts in.
        return false;
    }

    public boolean isStatusBarDarkFont() {
        A activity = getAttachActivity();
        // Follows the activity's choice, and uses dark font when detached.
        return activity == null || activity.isStatusBarDarkFont();
    }

    public ImmersionBar getStatusBarConfig() {
        if (mImmersionBar == null) {
            mImmersionBar = ImmersionBar.with(this).statusBarDarkFont(isStatusBarDarkFont());
        }
        return mImmersionBar;
    }

    public TitleBar getTitleBar() {
        if (mTitleBar == null) {
            mTitleBar = AppActivity.findTitleBar(getView());
        }
        return mTitleBar;
    }

    @Override
    public void onLeftClick(View view) {}

    @Override
    public void onTitleClick(View view) {}

    @Override
    public void onRightClick(View view) {}
}
