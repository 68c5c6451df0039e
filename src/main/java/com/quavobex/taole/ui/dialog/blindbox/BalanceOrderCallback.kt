/*
 * Places a balance order once the day's currency allocation arrives. The peach allocation id is
 * passed to the builder, and a null allocation does nothing.
 */
package com.quavobex.taole.ui.dialog.blindbox

import com.quavobex.taole.http.api.market.GetTodayCurrencyAllocationApi

/**
 * 余额下单回调
 */
internal class BalanceOrderCallback(
    private val builder: ConfirmOrderDialog.Builder
) : (GetTodayCurrencyAllocationApi.Bean?) -> Unit {
    override fun invoke(allocation: GetTodayCurrencyAllocationApi.Bean?) {
        // When the peach allocation is absent, the id falls back to 0. The second argument to the
        // order call is always 0.
        if (allocation != null) {
            // 获取桃子ID
            val currencyId = allocation.getPeachAllocation()?.id ?: 0
            val exchangeRate = allocation.getPeachAllocation()?.rate ?: 0.0
            val peachBlossomId = allocation.getPeachBlossomAllocation()?.id
            val peachBlossomExchangeRate = allocation.getPeachBlossomAllocation()?.rate
            
            // 余额下单
            builder.submitFinalOrderForBalance(
                currencyId, 0
            )
        }
    }
}
