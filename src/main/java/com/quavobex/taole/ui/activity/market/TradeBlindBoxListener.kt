/*
 * Listener for the blind-box detail dialog whose three events, closing, choosing a box and buying,
 * only write debug log lines; none of them changes state or reaches the activity.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.quavobex.taole.ui.dialog.blindbox.TradeBlindBoxDetailDialog

/**
 * 盲盒对话框监听器
 */
class TradeBlindBoxListener : TradeBlindBoxDetailDialog.OnListener {
    override fun onDialogClose() {
        // 盲盒对话框关闭时的处理
        Log.d("TradeDetailActivity", "盲盒详情对话框关闭")
    }
    
    override fun onSelectBoxClick() {
        // 点击选箱子按钮时的处理
        Log.d("TradeDetailActivity", "点击选箱子按钮")
    }
    
    override fun onBuyNowClick(productData: TradeBlindBoxDetailDialog.ProductData) {
        // 点击购买按钮时的处理
        Log.d("TradeDetailActivity", "点击购买按钮: ${productData.productName}")
    }
}
