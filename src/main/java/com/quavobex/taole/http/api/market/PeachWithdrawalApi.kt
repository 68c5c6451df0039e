/*
 * Describes the peach withdrawal request, which holds a withdrawal order id plus a product code
 * and business scene, each stored through a chained setter that returns the same instance. Bean
 * carries a single success flag.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 * 桃子提现接口
 */
class PeachWithdrawalApi : IRequestApi {

    override fun getApi(): String = "market/PeachWithdrawal/"

    data class Bean(
        val success: Boolean = true
    )

    /** 提现单号 */
    fun setWithdrawalOrderId(withdrawalOrderId: String): PeachWithdrawalApi {
        this.withdrawal_order_id = withdrawalOrderId
        return this
    }

    private var withdrawal_order_id: String = ""

    /** 产品码 */
    fun setProductCode(productCode: String): PeachWithdrawalApi {
        this.product_code = productCode
        return this
    }

    /**
     * Product code and business scene start with fixed defaults, so a caller only calls
     * setProductCode or setBizScene when it needs other values.
     */
    private var product_code: String = "TRANS_ACCOUNT_NO_PWD"

    /** 业务场景 */
    fun setBizScene(bizScene: String): PeachWithdrawalApi {
        this.biz_scene = bizScene
        return this
    }

    private var biz_scene: String = "DIRECT_TRANSFER"
}
