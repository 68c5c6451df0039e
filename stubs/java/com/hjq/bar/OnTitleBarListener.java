/* Stand-in for the com.hjq.bar library (not served by any registry): only the members this app calls. */
package com.hjq.bar;

import android.view.View;

/** Clicks on a {@link TitleBar}'s left, title and right views; each receives the TitleBar. */
public interface OnTitleBarListener {

    default void onLeftClick(View titleBar) {}

    default void onTitleClick(View titleBar) {}

    default void onRightClick(View titleBar) {}
}
