/* Stand-in for the com.hjq.umeng wrapper library (not served by any registry): only the members this app calls. */
package com.hjq.umeng.config;

/** A configuration of the one-key login page (umverify). */
public interface AuthPageConfig {

    void configAuthPage();

    void onResume();

    void release();
}
