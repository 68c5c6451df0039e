/*
 * Describes one request that takes a single-box ID and gets back a table of probabilities. The ID
 * is set through a chained setter, and getApi supplies the endpoint path. The response Bean is
 * itself a HashMap from rarity name to percentage text. Its helper methods look up one rarity,
 * test whether a rarity exists, or turn its percentage into a number.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi

/**
 * 初始化产品概率请求API类 根据singlebox_id获取产品概率信息
 */
class InitProbabilityApi : IRequestApi {

    /**
     * 单盒ID
     */
    private var singlebox_id: String = ""

    override fun getApi(): String {
        return "products/InitProbability/"
    }

    /**
     * 设置单盒ID
     * @param singleboxId 单盒ID
     * @return InitProbabilityApi 当前实例，用于链式调用
     */
    fun setSingleboxId(singleboxId: String): InitProbabilityApi {
        // The value is stored without any check, so an empty string stays as the default.
        // Returning this allows the setter to be chained onto the constructor.
        this.singlebox_id = singleboxId
        return this
    }


    /**
     * 响应数据实体类 返回产品概率信息 键为等级名称，值为概率字符串
     */
    class Bean : HashMap<String, String>() {
        /**
         * A read-only view of the keys, exposed under the JVM name allPrizeTypes. It is the
         * HashMap key set, so it changes when the map changes.
         */
        val allPrizeTypes: Set<String> @JvmName("allPrizeTypes") get() = getAllPrizeTypes()

        /**
         * 根据等级名称获取概率字符串 如"50.00%", "25.00%"等
         */
        fun getProbabilityString(rarity: String): String {
            // A missing rarity gives an empty string instead of null, so callers never need a null
            // check.
            return this[rarity] ?: ""
        }

        /**
         * 获取所有奖品类型
         */
        fun getAllPrizeTypes(): Set<String> {
            return this.keys
        }

        /**
         * 检查是否包含指定奖品类型
         */
        fun containsPrizeType(rarity: String): Boolean {
            return this.containsKey(rarity)
        }

        /**
         * 获取概率数值 去掉"%"后解析为数字，无法解析时返回0.0
         */
        fun getProbabilityValue(rarity: String): Double {
            val probabilityStr = getProbabilityString(rarity)
            return try {
                // For example, "50.00%" becomes "50.00", which parses to 50.0. The result is on a
                // percent scale, not a fraction. A missing key gives "", which throws
                // NumberFormatException and so returns 0.0.
                probabilityStr.replace("%", "").toDouble()
            } catch (e: NumberFormatException) {
                0.0
            }
        }
    }
}
