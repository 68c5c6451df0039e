/*
 * Continues the mixed payment once the day's exchange limits have been fetched. It keeps the ids,
 * counts and total from earlier steps and passes them unchanged to
 * builder.executeMixedPaymentWithAllocationApi.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log
import com.quavobex.taole.http.api.market.GetTodayCurrencyExchangeRestrictionsApi

/**
 * 启动混合支付流程回调
 * 处理查询桃花兑换结果后的后续步骤
 *
 */
class ExecuteMixedPaymentFlowWithAllocationCallback(
    private val builder: ConfirmOrderDialog.Builder,
    private val peachId: Int,
    private val peachBlossomId: Int,
    private val peachCount: Int,
    private val peachBlossomCount: Int,
    private val totalAmount: Double
) : (GetTodayCurrencyExchangeRestrictionsApi.Bean?) -> Unit {

    override fun invoke(exchange: GetTodayCurrencyExchangeRestrictionsApi.Bean?) {
        // A null bean ends the flow silently. The limit values are only logged and never change
        // the counts passed on.
        if (exchange != null) {
            val firstExchangeInfo = exchange.getFirstExchangeInfo()
            Log.d("ConfirmOrderDialog", "查询桃花兑换上限成功：${firstExchangeInfo?.currency}")
            // 桃花兑换上限查询成功，继续执行混合支付批量消耗
            builder.executeMixedPaymentWithAllocationApi(
                peachId, peachBlossomId, peachCount, peachBlossomCount, totalAmount
            )
        }
    }
}
