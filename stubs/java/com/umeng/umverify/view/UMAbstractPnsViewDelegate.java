/* Stand-in for the Umeng one-key phone login SDK, com.umeng.umverify (not served by any registry; the real one asks the mobile carrier and cannot run here): only the members this app calls. */
package com.umeng.umverify.view;

import android.view.View;

/** Called with the custom layout of the login page once it is inflated (never here: no page is shown). */
public abstract class UMAbstractPnsViewDelegate {

    public abstract void onViewCreated(View view);
}
