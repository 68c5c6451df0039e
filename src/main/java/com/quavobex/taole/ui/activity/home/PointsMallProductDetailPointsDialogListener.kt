/*
 * Connects the item-for-points dialog to the activity: on submit, the chosen quantity and total
 * points amount go unchanged to itemExchangeForPoints.
 */
package com.quavobex.taole.ui.activity.home

import com.quavobex.taole.ui.dialog.home.PointsMallProductDetailPointsDialog

/**
 * @describe: 积分商城物换积分弹窗监听器
 */
class PointsMallProductDetailPointsDialogListener(
    private val activity: PointsMallProductDetailActivity
) : PointsMallProductDetailPointsDialog.OnListener {

    override fun onSubmitOrder(
        quantity: Int,
        totalPointsAmount: Int
    ) {
        super.onSubmitOrder(quantity, totalPointsAmount)
        // 调用物换积分功能
        activity.itemExchangeForPoints(quantity, totalPointsAmount)
    }
}
