/*
 * Formats one spec map entry as key:value for joining the specs when adding to the cart; for
 * example color=red gives color:red.
 */
package com.quavobex.taole.ui.activity.mall

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * 加入购物车时拼接单条规格文本（键:值）
 */
internal object ProductDetailActivityAddToCartSpecsText : Lambda<CharSequence>(1), Function1<Map.Entry<String, String>, CharSequence> {
    override fun invoke(it: Map.Entry<String, String>): CharSequence {
        val key = it.key
        val value = it.value
        return "$key:$value"
    }
}
