/*
 * Holds one blind-box entry's display data and derives its draw counts from the attached
 * SingleBlindBox. Remaining draws take totalDrawNum and subtract downNum and every prizeMsg value
 * whose key contains "last" or "global". Total draws subtract single_box_special_num from
 * totalDrawNum instead. Both counts return 0 when singleBlindBox is null and are clamped so they
 * never go below 0.
 */
package com.quavobex.taole.bean

import android.util.Log
import com.quavobex.taole.http.api.box.ShowBlindBoxApi

/**
 * 盒子项数据类
 */
data class BoxItemBean(
    val boxId: String,
    val boxName: String,
    val imageUrl: String,
    val isSoldOut: Boolean = false, // 是否售罄
    val isSelected: Boolean = false, // 是否选中
    val description: String? = null, // 盒子描述
    val singleBlindBox: ShowBlindBoxApi.SingleBlindBox? = null, // 单个盲盒信息
    val boxIndex: Int = 0, // 盒子顺序索引，用于确定第几箱
    val single_box_special_num: Int = 0 // 专属盲盒数量
) {
    /**
     * JvmName gives the property getters the names
     * boxIndexText()/remainingDrawCount()/totalDrawCount(), so they don't clash on the JVM with
     * the explicit get… functions of the same signature.
     */
    val boxIndexText: String @JvmName("boxIndexText") get() = getBoxIndexText()
    val remainingDrawCount: Int @JvmName("remainingDrawCount") get() = getRemainingDrawCount()
    val totalDrawCount: Int @JvmName("totalDrawCount") get() = getTotalDrawCount()

    /**
     * 获取剩余可抽上限（包含last和global字段）
     */
    fun getRemainingDrawCount(): Int {
        // A box with no blind-box info reports 0 rather than failing.
        val singleBlindBox = singleBlindBox ?: return 0
        val totalDrawNum = singleBlindBox.totalDrawNum ?: 0
        val downNum = singleBlindBox.downNum ?: 0
        
        // 计算key中包含last或global的字段的总数
        val prizeMsg = singleBlindBox.prizeMsg ?: emptyMap()
        var lastAndGlobalCount = 0
        
        // Key matching ignores case, e.g. totalDrawNum 100, downNum 30, prizeMsg
        // {"Last":1,"global_a":2,"A":5} sums 3, so the result is 100-30-3 = 67.
        prizeMsg.forEach { (key, value) ->
            val lowerKey = key.lowercase()
            if (lowerKey.contains("last") || lowerKey.contains("global")) {
                lastAndGlobalCount += value
                Log.d("BoxItemBean", "getRemainingDrawCount找到匹配的key: $key, value: $value")
            }
        }
        
        // If the subtractions go negative, such as 10-8-5, the count is clamped to 0.
        return Math.max(0, totalDrawNum - downNum - lastAndGlobalCount)
    }
    /**
     * 获取总抽取数量
     */
    fun getTotalDrawCount(): Int {
        val singleBlindBox = singleBlindBox ?: return 0
        val totalDrawNum = singleBlindBox.totalDrawNum ?: 0
        val prizeMsg = singleBlindBox.prizeMsg ?: emptyMap()
        val single_box_special_num = single_box_special_num
        return Math.max(0, totalDrawNum - single_box_special_num)
    }
    
    /**
     * 获取盒子顺序文本（如：第1箱、第2箱等）
     */
    fun getBoxIndexText(): String {
        // boxIndex is zero-based, so index 0 becomes the first box label.
        return "第${boxIndex + 1}箱"
    }
}
