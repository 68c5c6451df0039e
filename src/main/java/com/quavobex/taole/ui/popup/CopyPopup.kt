/*
 * Shows the copy layout in a popup, with only the base builder's defaults.
 */
package com.quavobex.taole.ui.popup

import android.content.Context
import com.hjq.base.BasePopupWindow
import com.quavobex.taole.R

/**
 * 复制内容弹窗
 */
class CopyPopup {

    class Builder(context: Context) : BasePopupWindow.Builder<Builder>(context) {

        init {
            setContentView(R.layout.copy_popup)
        }

    }
}
