/*
 * Queries "market/GetTodayCurrencyAllocation/" for one exchange type and a list of currency types,
 * and reads the reply as a list of CurrencyAllocation entries. Bean extends ArrayList, so the list
 * itself is the response body, and its helpers pick out a single entry by currency type code.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class GetTodayCurrencyAllocationApi : IRequestApi {

    // 交易类型
    private var exchange_type: String? = null

    // 币种
    private var currency_type: List<String>? = null

    override fun getApi(): String {
        return "market/GetTodayCurrencyAllocation/"
    }

    fun setExchangeType(exchangeType: String): GetTodayCurrencyAllocationApi {
        this.exchange_type = exchangeType
        return this
    }

    fun setCurrencyTypes(currencyTypes: List<String>): GetTodayCurrencyAllocationApi {
        this.currency_type = currencyTypes
        return this
    }

    class Bean : ArrayList<CurrencyAllocation>() {
        val peachAllocation: CurrencyAllocation? @JvmName("peachAllocation") get() = getPeachAllocation()
        val peachBlossomAllocation: CurrencyAllocation? @JvmName("peachBlossomAllocation") get() = getPeachBlossomAllocation()

        /**
         * Returns the first entry whose currency_type equals the given code; an empty list or no
         * match gives null, and later duplicates are ignored.
         */
        fun getCurrencyAllocation(currencyType: String): CurrencyAllocation? {
            return this.firstOrNull { it.getCurrencyType() == currencyType }
        }

        fun getPeachAllocation(): CurrencyAllocation? {
            return getCurrencyAllocation("a")
        }

        fun getPeachBlossomAllocation(): CurrencyAllocation? {
            return getCurrencyAllocation("b")
        }

    }

    class CurrencyAllocation {
        val currencyType: String? @JvmName("currencyType") get() = getCurrencyType()

        private var currency_type: String? = null

        var id: Int? = null
            private set

        var rate: Double? = null
            private set

        fun getCurrencyType(): String? {
            return currency_type
        }

    }

}
