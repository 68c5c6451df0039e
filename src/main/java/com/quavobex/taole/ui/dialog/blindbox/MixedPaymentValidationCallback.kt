/*
 * Runs after the peach balance check. On success it places the mixed order with both allocation
 * ids and counts, or falls back to pure balance payment when the blossom count is zero. On failure
 * it shows the validation message in a toast.
 */
package com.quavobex.taole.ui.dialog.blindbox

import com.hjq.toast.ToastUtils

/**
 * 混合支付验证回调
 */
internal class MixedPaymentValidationCallback(
    private val actualPeachBlossomCount: Int,
    private val builder: ConfirmOrderDialog.Builder,
    private val peachId: Int,
    private val peachBlossomId: Int,
    private val actualPeachCount: Int,
    private val totalAmount: Double,
    private val balanceAmount: Double
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        if (success) {
            // 验证成功，发起下单请求
            if (actualPeachBlossomCount > 0) {
                // 混合支付
                builder.executeMixedPaymentFlowWithAllocation(
                    peachId, peachBlossomId, actualPeachCount, actualPeachBlossomCount, totalAmount
                )
            } else {
                // 纯余额支付
                builder.processBalancePayment(totalAmount.toString(), balanceAmount.toString())
            }
        } else {
            // 验证失败，使用Toast显示错误信息
            ToastUtils.show("余额验证失败: $message")
        }
    }
}
