package com.quavobex.taole.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 *    desc   : A CollapsingToolbarLayout that tells a listener when its scrim (the collapsed look) is shown or
 *             hidden, so the status bar can follow.
 */
class XCollapsingToolbarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CollapsingToolbarLayout(context, attrs, defStyleAttr) {

    /** 渐变监听 */
    private var listener: OnScrimsListener? = null

    /** 当前渐变状态 */
    private var scrimsShownState = false

    override fun setScrimsShown(shown: Boolean, animate: Boolean) {
        super.setScrimsShown(shown, true)
        // Only real changes are reported.
        if (scrimsShownState == shown) {
            return
        }
        scrimsShownState = shown
        listener?.onScrimsStateChange(this, scrimsShownState)
    }

    /**
     * 获取当前的渐变状态
     */
    fun isScrimsShown(): Boolean {
        return scrimsShownState
    }

    /**
     * 设置CollapsingToolbarLayout渐变监听
     */
    fun setOnScrimsListener(listener: OnScrimsListener?) {
        this.listener = listener
    }

    /**
     * CollapsingToolbarLayout渐变监听器
     */
    interface OnScrimsListener {

        /**
         * 渐变状态变化
         *
         * @param shown 渐变开关
         */
        fun onScrimsStateChange(layout: XCollapsingToolbarLayout, shown: Boolean)
    }
}
