/* Stand-in for the com.hjq.umeng wrapper library (not served by any registry): only the members this app calls. */
package com.hjq.umeng;

public final class Constant {

    /** Themes of the one-key login page. */
    public enum UI_TYPE {
        CUSTOM_PINK
    }

    private Constant() {
    }
}
