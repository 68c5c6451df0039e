/*
 * Formats one spec map entry as key:value for joining the specs on buy-now; for example size=L
 * gives size:L.
 */
package com.quavobex.taole.ui.activity.mall

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * 立即购买时拼接单条规格文本（键:值）
 */
internal object ProductDetailActivityBuyNowSpecsText : Lambda<CharSequence>(1), Function1<Map.Entry<String, String>, CharSequence> {
    override fun invoke(it: Map.Entry<String, String>): CharSequence {
        val key = it.key
        val value = it.value
        return "$key:$value"
    }
}
