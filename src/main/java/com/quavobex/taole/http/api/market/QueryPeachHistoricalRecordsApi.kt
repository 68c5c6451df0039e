/*
 * Describes a request to the market/QueryPeachHistoricalRecords/ path that carries a single
 * currency_type value, set through a setter that returns this so calls can chain. The reply maps
 * to Bean, which holds the current currency, an exchange rate, a user account and a list of
 * PeachRefillOrder records. Each record can be turned into a CreateFundOrderApi.Bean, so the same
 * order data can feed that other type.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class QueryPeachHistoricalRecordsApi : IRequestApi {
    override fun getApi(): String {
        return "market/QueryPeachHistoricalRecords/"
    }

    /**
     * The type is nullable but starts as an empty string, so it stays empty rather than null
     * unless null is passed to setCurrencyType.
     */
    private var currency_type: String? = ""
    fun setCurrencyType(currency_type: String?): QueryPeachHistoricalRecordsApi {
        this.currency_type = currency_type
        return this
    }

    /**
     * Every parameter has a default, so Bean() can be built with no arguments; exchange_rate is
     * then 1.0 and the order list is empty.
     */
    data class Bean(
        val current_currency: Int = 0,
        val exchange_rate: Double = 1.0,
        val peach_refill_order_list: List<PeachRefillOrder> = emptyList(),
        val user_account: String = ""
    )

    class PeachRefillOrder {
        var Id: String = ""
        var actual_fee: Int = 0
        var actual_peach: Int = 0
        var currency_allocation: Int = 0
        var match_price: Int = 0
        var order_time: String = ""
        var order_type: Int = 0
        var pay_way: String = ""
        var remark: String? = null
        var source: Int = 0
        var state: Int = 0
        var user_account: String = ""
        /**
         * Builds a new CreateFundOrderApi.Bean and copies all twelve fields across one by one.
         * Inside apply, a plain this means the new bean, so this@PeachRefillOrder is needed to
         * name the source. A field added to this class is not carried over unless it is also added
         * to the copy.
         */
        fun toCreateFundOrderBean(): CreateFundOrderApi.Bean {
            return CreateFundOrderApi.Bean().apply {
                this.Id = this@PeachRefillOrder.Id
                this.actual_fee = this@PeachRefillOrder.actual_fee
                this.actual_peach = this@PeachRefillOrder.actual_peach
                this.currency_allocation = this@PeachRefillOrder.currency_allocation
                this.match_price = this@PeachRefillOrder.match_price
                this.order_time = this@PeachRefillOrder.order_time
                this.order_type = this@PeachRefillOrder.order_type
                this.pay_way = this@PeachRefillOrder.pay_way
                this.remark = this@PeachRefillOrder.remark
                this.source = this@PeachRefillOrder.source
                this.state = this@PeachRefillOrder.state
                this.user_account = this@PeachRefillOrder.user_account
            }

        }
    }
}
