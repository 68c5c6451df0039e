/* Stand-in for the com.hjq.base library (not served by any registry): its resource ids used by this app, pointing at the app's own resources. */
package com.hjq.base;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        public static int dp_3 = com.quavobex.taole.R.dimen.dp_3;
        public static int dp_4 = com.quavobex.taole.R.dimen.dp_4;
        public static int dp_6 = com.quavobex.taole.R.dimen.dp_6;
        public static int dp_8 = com.quavobex.taole.R.dimen.dp_8;
        public static int dp_10 = com.quavobex.taole.R.dimen.dp_10;
        public static int dp_12 = com.quavobex.taole.R.dimen.dp_12;
        public static int sp_10 = com.quavobex.taole.R.dimen.sp_10;
    }

    public static final class color {
        private color() {}

        public static int white = com.quavobex.taole.R.color.white;
    }
}
