/*
 * Shows a popup with a fixed layout whose tips text view can take caller text. Init sets default
 * offsets, which setPopupOffset can replace. setTipsText only stores the text, and create writes
 * it into the view once the window exists, so the setter must run before create.
 */
package com.quavobex.taole.ui.popup

import android.content.Context
import android.widget.TextView
import com.hjq.base.BasePopupWindow
import com.quavobex.taole.R

/**
 * 盲盒数量提示弹窗
 * 简单的提示信息显示弹窗
 */
class BlindBoxNumTipsPopup {

    class Builder(context: Context) : BasePopupWindow.Builder<Builder>(context) {

        private var autoDismiss: Boolean = true
        private var tipsText: String = ""

        init {
            setContentView(R.layout.blind_box_num_tips_popup)
            
            // 设置弹窗位置偏移量
            setXOffset(-180) // 向左偏移
            setYOffset(20)   // 向下偏移
        }

        /**
         * 设置弹窗偏移量
         */
        fun setPopupOffset(xOffset: Int, yOffset: Int) = apply {
            setXOffset(xOffset)
            setYOffset(yOffset)
        }

        /**
         * 设置是否自动关闭
         */
        fun setAutoDismiss(dismiss: Boolean) = apply {
            this.autoDismiss = dismiss
        }

        /**
         * 设置提示文字
         */
        fun setTipsText(text: String) = apply {
            this.tipsText = text
        }

        /**
         * 创建弹窗并设置文字
         */
        override fun create(): BasePopupWindow {
            // The text view exists only after super.create builds the window; empty text leaves
            // the layout's own text in place.
            val popup = super.create()
            if (tipsText.isNotEmpty()) {
                val tipsTextView = popup.findViewById<TextView>(R.id.rv_tips)
                tipsTextView?.text = tipsText
            }
            return popup
        }
    }
}
