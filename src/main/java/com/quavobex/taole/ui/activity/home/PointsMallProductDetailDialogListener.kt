/*
 * Forwards the product detail dialog's submit action to the activity, which places the
 * points-exchange order.
 */
package com.quavobex.taole.ui.activity.home

import com.quavobex.taole.ui.dialog.home.PointsMallProductDetailDialog

/**
 * @describe: 积分商城商品详情弹窗监听器
 */
class PointsMallProductDetailDialogListener(
    private val activity: PointsMallProductDetailActivity
) : PointsMallProductDetailDialog.OnListener {

    override fun onSubmitOrder() {
        super.onSubmitOrder()
        activity.pointsExchangeAddOrder()
    }
}
