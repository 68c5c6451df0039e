/* Stand-in for the com.hjq.umeng wrapper library (not served by any registry): only the members this app calls. */
package com.hjq.umeng;

/** The share/login targets the app names, with the package of the app that serves them. */
public enum Platform {
    WECHAT("com.tencent.mm"),
    CIRCLE("com.tencent.mm");

    private final String packageName;

    Platform(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
