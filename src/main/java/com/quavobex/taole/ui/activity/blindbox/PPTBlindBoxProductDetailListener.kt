/*
 * Answers the product detail dialog's select-box, buy-now and close callbacks, but all three
 * bodies are empty, so the chosen product data goes unused.
 */
package com.quavobex.taole.ui.activity.blindbox

import com.quavobex.taole.ui.dialog.blindbox.ppt.PPTBlindBoxDetailDialog

class PPTBlindBoxProductDetailListener : PPTBlindBoxDetailDialog
.OnListener {
    override fun onSelectBoxClick() {
        
    }

    override fun onBuyNowClick(productData: PPTBlindBoxDetailDialog.ProductData) {
        
    }

    override fun onDialogClose() {
        
    }
}
