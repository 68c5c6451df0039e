/* Stand-in for the Umeng one-key phone login SDK, com.umeng.umverify (not served by any registry; the real one asks the mobile carrier and cannot run here): only the members this app calls. */
package com.umeng.umverify.listener;

import android.content.Context;

/** Clicks on the controls of the login page. */
public interface UMAuthUIControlClickListener {

    void onClick(String code, Context context, String jsonObj);
}
