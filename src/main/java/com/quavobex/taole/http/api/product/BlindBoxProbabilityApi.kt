/*
 * Describes the request for the blind box count endpoint, with the box id set through a chainable
 * setter. Bean keeps the response as a raw map, and every accessor reads its "data" entry. Inside
 * "data", each prize type maps to a list where index 0 is the count and index 1 is a probability
 * string, next to a "state" entry. If "data" is missing or not a map, the accessors give null,
 * empty or 0.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi

/**
 * 扭蛋概率接口
 */
class BlindBoxProbabilityApi  : IRequestApi {
    /**
     * Defaults to "" until setSingleboxId is called.
     */
    private var singlebox_id: String = ""

    // 链式调用方法
    fun setSingleboxId(singleboxId: String): BlindBoxProbabilityApi {
        this.singlebox_id = singleboxId
        return this
    }

    override fun getApi(): String {
        return "products/blindboxnum/"
    }

    class Bean : HashMap<String, Any>() {
        val allPrizeTypes: List<String> @JvmName("allPrizeTypes") get() = getAllPrizeTypes()

        // The parser fills only the map, so the state is read from the "state" entry of "data"
        @get:JvmName("state") val state: Int get() = (getPrizeDataMap()?.get("state") as? Number)?.toInt() ?: 0
        fun getState(): Int = state

        // 获取动态奖品数据
        private fun getPrizeDataMap(): Map<String, Any>? {
            // The cast to the map type is unchecked; any non-map value gives null.
            return this["data"] as? Map<String, Any>
        }

        // 获取指定奖品类型的概率字符串
        fun getProbabilityString(prizeType: String): String? {
            val prizeData = getPrizeDataMap()?.get(prizeType)
            // Needs at least two elements. For example, [3, "12.5%"] gives "12.5%", while [3] or a
            // non-string second element gives null.
            return if (prizeData is List<*> && prizeData.size >= 2) {
                prizeData[1] as? String
            } else null
        }

        // 获取指定奖品类型的数量
        fun getPrizeCount(prizeType: String): Int? {
            val prizeData = getPrizeDataMap()?.get(prizeType)
            // Number covers both Int and Double from parsing, and toInt truncates, so 3.0 becomes
            // 3.
            return if (prizeData is List<*> && prizeData.isNotEmpty()) {
                (prizeData[0] as? Number)?.toInt()
            } else null
        }

        // 获取所有奖品类型
        fun getAllPrizeTypes(): List<String> {
            // "state" sits in the same map as the prize types, so it is filtered out here.
            return getPrizeDataMap()?.keys?.filter { it != "state" } ?: emptyList()
        }

        // 获取原始的字典数据
        fun getPrizeData(prizeType: String): List<*>? {
            return getPrizeDataMap()?.get(prizeType) as? List<*>
        }

        // 检查是否有特定类型的奖品
        fun hasPrizeType(prizeType: String): Boolean {
            // Returns false for "state" even though that key exists in the map.
            return getPrizeDataMap()?.containsKey(prizeType) == true && prizeType != "state"
        }
    }
}
