/*
 * Sets up a bottom-anchored dialog builder that shows the copy_dialog layout with the bottom slide
 * animation and adds no listeners or state.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.view.Gravity
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.quavobex.taole.R

class CopyDialog {
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        init {
            setContentView(R.layout.copy_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
        }
    }
}
