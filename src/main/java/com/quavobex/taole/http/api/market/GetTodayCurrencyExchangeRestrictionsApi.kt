/*
 * Builds the request for the market/GetTodayCurrencyExchangeRestrictions/ endpoint from a
 * trade-type number and a currency string. It reads the reply as a map from string keys to
 * ExchangeInfo, which holds a count and a price. Both setters return the same instance, so calls
 * can be chained.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class GetTodayCurrencyExchangeRestrictionsApi : IRequestApi {

    // 接口路径
    override fun getApi(): String = "market/GetTodayCurrencyExchangeRestrictions/"

    // 参数1: 交易类型
    private var exchange_type: Int = 1

    // 参数2: 币种
    private var currency_type: String = ""

    /**
     * If this is never called, exchange_type stays at its default of 1.
     */
    fun setExchangeType(exchangeType: Int) = apply { this.exchange_type = exchangeType }

    fun setCurrencyType(currencyType: String) = apply { this.currency_type = currencyType }

    // 响应数据类
    data class ExchangeInfo(val currency: Int = 0, val price: Double = 0.0)

    // Bean类（表示最顶层）
    class Bean : HashMap<String, ExchangeInfo>() {
        val allExchangeKeys: List<String> @JvmName("allExchangeKeys") get() = getAllExchangeKeys()
        val firstExchangeKey: String? @JvmName("firstExchangeKey") get() = getFirstExchangeKey()

        val firstExchangeInfo: ExchangeInfo? @JvmName("firstExchangeInfo") get() = getFirstExchangeInfo()

        // 根据键获取 ExchangeInfo
        fun getExchangeInfo(exchangeType: String): ExchangeInfo? {
            return this[exchangeType]
        }

        // 获取第一个 ExchangeInfo 对象（如果映射不为空）
        fun getFirstExchangeInfo(): ExchangeInfo? {
            // HashMap keeps no insertion order, so "first" means whichever entry iteration reaches
            // first. keys and values walk the same order, so this and getFirstExchangeKey describe
            // one entry. An empty map gives null instead of the exception first() would throw.
            return if (isNotEmpty()) values.first() else null
        }

        // 获取第一个 ExchangeInfo 对象的键
        fun getFirstExchangeKey(): String? {
            return if (isNotEmpty()) keys.first() else null
        }

        // 获取所有键
        fun getAllExchangeKeys(): List<String> {
            return keys.toList()
        }

        // 获取恋桃兑换类型信息（键 "2"）
        fun getPeachExchangeInfo(): ExchangeInfo? {
            // This is a lookup with the fixed key "2" and gives null when that key is absent. For
            // example, a map holding only "2" makes this and getFirstExchangeInfo return the same
            // object.
            return getExchangeInfo("2")
        }

    }
}
