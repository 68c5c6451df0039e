/*
 * Turns the day's currency allocation into a split between peaches and peach blossoms, where
 * blossoms may cover at most 30% of the total, rounded down. It derives both coin counts and
 * checks them against the held amounts. If no blossoms are used it falls back to pure balance
 * payment. Otherwise it asks the builder to validate the peach balance, handing over a
 * MixedPaymentValidationCallback that places the order. A null allocation only shows a retry
 * toast.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log

import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.GetTodayCurrencyAllocationApi

/**
 * 获取货币配置后的回调 - 计算数量并验证
 */
internal class MixedPaymentAllocationCallback(
    private val totalAmount: Double,
    private val peachBlossomAmount: Double,
    private val balanceAmount: Double,
    private val builder: ConfirmOrderDialog.Builder
) : (GetTodayCurrencyAllocationApi.Bean?) -> Unit {
    override fun invoke(allocation: GetTodayCurrencyAllocationApi.Bean?) {
        if (allocation != null) {
            val peachConfig = allocation.getPeachAllocation()
            val peachId = peachConfig?.id ?: 0
            // Missing ids default to 0 and missing rates to 1.0, so an absent blossom config
            // divides by 1.
            val peachRate = peachConfig?.rate ?: 1.0
            
            val peachBlossomConfig = allocation.getPeachBlossomAllocation()
            val peachBlossomId = peachBlossomConfig?.id ?: 0
            val peachBlossomRate = peachBlossomConfig?.rate ?: 1.0
            
            Log.d("ConfirmOrderDialog", "桃子配置 - ID: $peachId, 汇率: $peachRate")
            Log.d("ConfirmOrderDialog", "桃花配置 - ID: $peachBlossomId, 汇率: $peachBlossomRate")
            
            // 重新计算支付逻辑：桃花按照汇率换算后，不能超过总金额的30%，向下取整
            val maxPeachBlossomAmount = Math.floor(totalAmount * 0.3)
            Log.d("ConfirmOrderDialog", "桃花最大可支付金额: ¥$maxPeachBlossomAmount (总金额30%向下取整)")
            
            // 计算桃花实际能支付的金额（个 ÷ 汇率）
            val calculatedPeachBlossomAmount = peachBlossomAmount / peachBlossomRate
            Log.d("ConfirmOrderDialog", "桃花实际能支付金额: ¥$calculatedPeachBlossomAmount (${peachBlossomAmount}个 ÷ {${peachBlossomRate}}汇率)")
            
            // Example: total 100 with 50 blossoms at rate 2 gives a cap of 30 and a blossom value
            // of 25. Blossoms pay 25 and the balance pays 75. At peach rate 1 that needs 75
            // peaches (rounded up) and 50 blossoms (rounded down).
            val actualPeachBlossomAmount = Math.min(calculatedPeachBlossomAmount, maxPeachBlossomAmount)
            val actualBalanceAmount = totalAmount - actualPeachBlossomAmount
            
            Log.d("ConfirmOrderDialog", "实际桃花支付: ¥$actualPeachBlossomAmount, 余额支付: ¥$actualBalanceAmount")
            
            // 根据金额和汇率计算需要的货币数量
            // 桃子：支付金额 => 按汇率 => 向上取整
            val actualPeachCount = Math.ceil(actualBalanceAmount * peachRate).toInt()
            
            // 桃花：支付金额（受30%限制） => 按汇率 => 向下取整
            val actualPeachBlossomCount = Math.floor(actualPeachBlossomAmount * peachBlossomRate).toInt()
            
            Log.d("ConfirmOrderDialog", "根据汇率计算 - 需要桃子: ${actualPeachCount}个 (支付¥$actualBalanceAmount), 需要桃花: ${actualPeachBlossomCount}个 (支付¥$actualPeachBlossomAmount)")
            
            // 检查余额是否足够
            if (balanceAmount < actualPeachCount) {
                // The check uses the balanceAmount passed in, while the builder fields appear only
                // in the log.
                ToastUtils.show("余额不足")
                Log.d("ConfirmOrderDialog", "桃子余额不足，还需要${actualPeachCount - balanceAmount}个桃子，当前余额：${builder.balance}桃子，桃花：${builder.freeCurrency}个")
                return
            }
            
            if (peachBlossomAmount < actualPeachBlossomCount) {
                ToastUtils.show("桃花余额不足")
                Log.d("ConfirmOrderDialog", "桃花数量不足，需要${actualPeachBlossomCount}个，当前桃花：${builder.freeCurrency}个")
                return
            }
            
            // 如果桃花数量为0，转为纯余额支付
            if (actualPeachBlossomCount <= 0) {
                // Reached when the blossom share rounds down below one coin, for example a total
                // under 3.34 whose 30% cap floors to 0.
                Log.d("ConfirmOrderDialog", "桃花支付数量为0，转为纯余额支付")
                builder.processBalancePayment(totalAmount.toString(), balanceAmount.toString())
                return
            }
            
            Log.d("ConfirmOrderDialog", "开始执行混合支付 - 桃子: ${actualPeachCount}个, 桃花: ${actualPeachBlossomCount}个")
            // 开始验证
            builder.validateBalance(actualPeachCount, MixedPaymentValidationCallback(
                actualPeachBlossomCount, builder, peachId, peachBlossomId, actualPeachCount, totalAmount, balanceAmount
            ))
        } else {
            Log.e("ConfirmOrderDialog", "获取货币配置失败")
            ToastUtils.show("获取支付配置失败，请重试")
        }
    }
}
