/*
 * Implements RulesDialog.OnListener with an empty onDialogClose, so closing the rules dialog
 * triggers nothing here.
 */
package com.quavobex.taole.ui.activity.blindbox

import com.quavobex.taole.ui.dialog.blindbox.RulesDialog

class BlindBoxDetailRulesDialogListener() : RulesDialog.OnListener {
    override fun onDialogClose() {
    }
}
