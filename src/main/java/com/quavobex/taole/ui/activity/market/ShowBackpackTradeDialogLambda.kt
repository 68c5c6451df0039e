/*
 * Only logs the backpack item count it receives once backpack data finishes loading; it has no
 * other effect.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * 背包数据加载完成回调，参数为商品数量
 */
internal object ShowBackpackTradeDialogLambda : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(i: Int) {
        Log.d("TradeChannelActivity", "背包数据加载完成，商品数量: $i")
    }
}
