/*
 * Describes a withdrawal transfer request for the "payment/UserWithdrawal/" endpoint, filled in by
 * chained setters that each store one value and return the same object. Product code and business
 * scene keep fixed defaults, while payee details are swapped as one PayeeInfo. Bean holds the
 * fields of a transfer reply.
 */
package com.quavobex.taole.http.api.payment

import com.hjq.http.config.IRequestApi

class UserWithdrawalApi : IRequestApi {
    
    // 商户订单号
    private var out_biz_no = ""
    // 转账金额
    private var trans_amount = ""
    // 产品码
    private var product_code = "TRANS_ACCOUNT_NO_PWD"
    // 业务场景
    private var biz_scene = "DIRECT_TRANSFER"
    // 转账业务的标题
    private var order_title = ""
    // 描述收款方信息的对象
    private var payee_info = PayeeInfo()
    // 业务备注
    private var remark = "用户提现"
    /**
     * The ALIPAY_LOGON_ID default only applies to the initial instance, because setPayeeInfo
     * always passes an explicit type.
     */
    data class PayeeInfo(
        // 参与方的标识类型
        val identity_type: String = "ALIPAY_LOGON_ID",
        // 参与方的标识ID
        val identity: String = "",
        // 参与方姓名
        val name: String = "",
    )

    /**
     * Echoes out_biz_no so a reply can be matched to the order number given through setOutBizNo.
     */
    data class Bean(
        // 订单号
        val order_id: String = "",
        // 商户订单号
        val out_biz_no: String = "",
        // 支付资金流水号
        val pay_fund_order_id: String = "",
        // 转账单据状态
        val status: String = "",
        // 订单支付时间
        val trans_date: String = "",
    )

    override fun getApi(): String {
        return "payment/UserWithdrawal/"
    }

    fun setOutBizNo(outBizNo:String): UserWithdrawalApi {
        this.out_biz_no = outBizNo
        return this
    }

    /**
     * Kept exactly as the string passed in; no formatting or range check happens here.
     */
    fun setTransAmount(transAmount:String): UserWithdrawalApi {
        this.trans_amount = transAmount
        return this
    }

    fun setOrderTitle(orderTitle:String): UserWithdrawalApi {
        this.order_title = orderTitle
        return this
    }
    /**
     * Builds a fresh PayeeInfo from all three values, so one part cannot be changed alone.
     */
    fun setPayeeInfo(identityType:String, identity:String, name:String): UserWithdrawalApi {
        this.payee_info = PayeeInfo(
            identity_type = identityType,
            identity = identity,
            name = name
        )
        return this
    }
    /**
     * Without this call the request keeps the preset remark text.
     */
    fun setRemark(remark:String): UserWithdrawalApi {
        this.remark = remark
        return this
    }
}
