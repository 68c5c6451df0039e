/*
 * Turns the day's currency rates into a peach and peach blossom split for a mixed payment.
 * Instances are used as the function that receives the fetched rate bean. invoke computes both
 * counts and hands them to callback, or hands it null, null when there is no bean. Peach blossom
 * covers at most 30% of totalAmount, rounded down. The peach count is rounded up while the blossom
 * count is rounded down.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log
import com.quavobex.taole.http.api.market.GetTodayCurrencyAllocationApi
import kotlin.math.ceil
import kotlin.math.floor

/**
 * 混合支付金额计算回调
 * 根据配置的汇率动态计算桃子和桃花的支付数量
 *
 * 计算逻辑：
 * 1. 桃花最大可支付金额 = 总金额的30%（向下取整）
 * 2. 桃花实际能支付金额 = 桃花总数 ÷ 桃花汇率
 * 3. 实际桃花支付金额 = min(桃花实际能支付金额, 桃花最大可支付金额)
 * 4. 余额支付金额 = 总金额 - 实际桃花支付金额
 * 5. 需要桃子数量 = CEILING(余额支付金额 × {桃子汇率})
 * 6. 需要桃花数量 = FLOOR(实际桃花支付金额 × {桃花汇率})
 */

class CalculateMixedPaymentAmountsCallback(
    private val totalAmount: Double,
    private val peachBlossomAmount: Double,
    private val callback: (Int?, Int?) -> Unit
) : (GetTodayCurrencyAllocationApi.Bean?) -> Unit {

    /**
     * Each branch calls callback exactly once, so the caller gets one answer per rate lookup.
     */
    override fun invoke(exchangeRates: GetTodayCurrencyAllocationApi.Bean?) {
        if (exchangeRates != null) {
            // 从配置中读取桃子和桃花的汇率（缺省为1.0）
            val peachRate = exchangeRates.getPeachAllocation()?.rate ?: 1.0
            // A missing allocation for either currency falls back to a rate of 1.0, so that
            // currency's count then equals its yuan amount.
            val peachBlossomRate = exchangeRates.getPeachBlossomAllocation()?.rate ?: 1.0

            Log.d("ConfirmOrderDialog", "桃子汇率: $peachRate, 桃花汇率: $peachBlossomRate")

            // 1. 桃花最大可支付金额 = 总金额的30%（向下取整）
            val maxPeachAmount = floor(totalAmount * 0.3)
            Log.d("ConfirmOrderDialog", "桃花最大可支付金额: ¥$maxPeachAmount (总金额30%向下取整)")

            // 2. 桃花实际能支付金额 = 桃花总数 ÷ 桃花汇率
            val actualPeachAmount = peachBlossomAmount / peachBlossomRate
            Log.d("ConfirmOrderDialog", "桃花实际能支付金额: ¥$actualPeachAmount (${peachBlossomAmount}个 ÷ {$peachBlossomRate}汇率)")

            // 3. 实际桃花支付金额 = min(桃花实际能支付金额, 桃花最大可支付金额)
            val actualPeachAmountPaid = minOf(actualPeachAmount, maxPeachAmount)

            // 4. 余额支付金额 = 总金额 - 实际桃花支付金额
            val balanceAmount = totalAmount - actualPeachAmountPaid
            Log.d("ConfirmOrderDialog", "实际桃花支付: ¥$actualPeachAmountPaid, 余额支付: ¥$balanceAmount")

            // 5. 需要桃子数量 = CEILING(余额支付金额 × {桃子汇率})
            val peachCount = ceil(balanceAmount * peachRate).toInt()

            // 6. 需要桃花数量 = FLOOR(实际桃花支付金额 × {桃花汇率})
            val peachBlossomCount = floor(actualPeachAmountPaid * peachBlossomRate).toInt()

            // Worked example: a totalAmount of 100 with 50 blossoms at rate 2 and a peach rate of
            // 1 gives a cap of floor(30.0)=30. The blossoms can pay 50/2=25, so the paid amount is
            // min(25,30)=25 and the balance is 75. That yields 75 peaches and floor(25*2)=50
            // blossoms.
            Log.d("ConfirmOrderDialog", "计算结果 - 需要桃子: ${peachCount}个, 需要桃花: ${peachBlossomCount}个")

            // 返回计算结果
            callback(peachCount, peachBlossomCount)
        } else {
            // Without rates nothing can be computed, so both counts are reported as null rather
            // than zero.
            Log.e("ConfirmOrderDialog", "获取货币配置失败，无法计算混合支付金额")
            // 出错时传入null参数
            callback(null, null)
        }
    }
}
