/* Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls. */
package com.hjq.base.action

/** Window animation styles for BaseDialog.Builder.setAnimStyle, taken from the framework. */
interface AnimAction {
    companion object {
        /** Scales in and out. */
        const val ANIM_SCALE: Int = android.R.style.Animation_Dialog

        /** Slides up from and down to the bottom. */
        const val ANIM_BOTTOM: Int = android.R.style.Animation_InputMethod
    }
}
