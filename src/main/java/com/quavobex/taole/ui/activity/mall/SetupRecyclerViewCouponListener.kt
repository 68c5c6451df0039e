/*
 * Fulfils CouponListDialog.OnListener with four empty bodies, so a dialog given this listener gets
 * no reaction to clicks, claims, uses or closing.
 */
package com.quavobex.taole.ui.activity.mall

import com.hjq.base.BaseDialog
import com.quavobex.taole.bean.CouponBean
import com.quavobex.taole.ui.dialog.CouponListDialog

// 优惠券列表弹窗监听，所有事件均不处理
class SetupRecyclerViewCouponListener : CouponListDialog.OnListener {
    override fun onCouponItemClick(coupon: CouponBean) {
    }

    override fun onCouponClaim(coupon: CouponBean) {
    }

    override fun onCouponUse(coupon: CouponBean) {
    }

    override fun onClose(dialog: BaseDialog) {
    }
}
