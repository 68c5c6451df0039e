/*
 * Stand-in for the com.hjq.umeng wrapper library and the Umeng share service behind it (not served by any
 * registry; the real share needs WeChat on a device and cannot run here). Only the members this app calls.
 * A share answers onCancel, unless a test first calls UmengShare.setTestResultSucceed(true): then the next
 * share answers onSucceed.
 */
package com.hjq.umeng;

public final class UmengShare {

    private static volatile boolean sNextSucceeds;

    private UmengShare() {
    }

    /** Test hook: the next share answers success (true) or cancel (false, the default). */
    public static void setTestResultSucceed(boolean succeed) {
        sNextSucceeds = succeed;
    }

    /** Returns the answer of this share and resets the hook. */
    static boolean takeResult() {
        boolean succeed = sNextSucceeds;
        sNextSucceeds = false;
        return succeed;
    }

    public interface OnShareListener {

        default void onStart(Platform platform) {
        }

        void onSucceed(Platform platform);

        void onError(Platform platform, Throwable t);

        void onCancel(Platform platform);
    }
}
