/*
 * Sends a request to user/basedetail/ that carries a user account id and an integer state, both
 * set through chained setters that return this. The state is 0 until setState is called, and the
 * id is null until it is set. The nested classes model the response. Bean holds the profile
 * fields, the currency and score balances, and lists of Address and LoginLog entries, while
 * ScoreRecord describes one score change with its before, after and operated amounts. Every model
 * field can be read from outside but not written, either through a public getter on a private
 * snake_case field or through a property with a private setter.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

class ExecuteAccountCancelApi : IRequestApi {

    override fun getApi(): String = "user/basedetail/"

    private var user_account_id: String? = null
    /**
     * Defaults to 0, so a request built without setState carries state 0.
     */
    private var state: Int = 0

    fun setUserAccountId(userAccountId: String?): ExecuteAccountCancelApi {
        this.user_account_id = userAccountId
        return this
    }

    fun setState(state: Int): ExecuteAccountCancelApi {
        this.state = state
        return this
    }

    // region 数据类定义
    /**
     * 积分记录数据类
     */
    class ScoreRecord {
        var Id: Int? = null
            private set
        private var after_score: String? = null
        private var before_score: String? = null
        private var operate_score: String? = null
        private var operate_time: String? = null
        var reason: String? = null
            private set
        var remark: String? = null
            private set
        private var scorces_operator: String? = null
        private var scorces_user_account: String? = null

        fun getAfterScore(): String? = after_score

        fun getBeforeScore(): String? = before_score

        fun getOperateScore(): String? = operate_score

        fun getOperateTime(): String? = operate_time

        fun getScorcesOperator(): String? = scorces_operator

        fun getScorcesUserAccount(): String? = scorces_user_account
    }

    /**
     * 地址信息数据类
     */
    class Address {
        var Id: String? = null
            private set
        var area: String? = null
            private set
        var city: String? = null
            private set
        private var detail_address: String? = null
        private var is_default: Boolean? = null
        private var operate_time: String? = null
        var province: String? = null
            private set
        var recipient: String? = null
            private set
        private var recipient_tel: String? = null
        var state: Int? = null
            private set

        fun getDetailAddress(): String? = detail_address

        fun getIsDefault(): Boolean? = is_default

        fun getOperateTime(): String? = operate_time

        fun getRecipientTel(): String? = recipient_tel
    }

    /**
     * 登录日志数据类
     */
    class LoginLog {
        var IP: String? = null
            private set
        var Id: Int? = null
            private set
        private var is_first_login: Boolean? = null
        private var log_type: Int? = null
        private var login_client: Int? = null
        private var login_method: Int? = null
        private var login_time: String? = null

        fun getIsFirstLogin(): Boolean? = is_first_login

        fun getLogType(): Int? = log_type

        fun getLoginClient(): Int? = login_client

        fun getLoginMethod(): Int? = login_method

        fun getLoginTime(): String? = login_time
    }
    // endregion

    /**
     * 响应结果封装
     */
    class Bean {
        // region 基础信息
        var age: String? = null
            private set
        private var app_openid: String? = null
        /**
         * Currency and scores are non-null Doubles that start at 0.0, so a Bean with no value for
         * them reads as zero rather than null.
         */
        var currency: Double = 0.0
            private set
        var gender: String? = null
            private set
        private var head_portrait: String? = null
        var nick: String? = null
            private set
        private var registration_channel: Int? = null
        private var registration_time: String? = null
        var remark: String? = null
            private set
        var scores: Double = 0.0
            private set
        private var self_code: String? = null
        var telephone: String? = null
            private set
        private var user_account_id: String? = null
        private var wechat_unionid: String? = null
        // endregion

        // region 集合信息
        var addresses: List<Address>? = null
            private set
        private var login_logs: List<LoginLog>? = null
        // endregion

        /**
         * 获取处理后的头像URL（添加时间戳防缓存）
         */
        fun getHeadPortrait(): String? {
            // The value is copied into a local val because Kotlin cannot smart-cast a var
            // property. The copy lets the null-or-empty check make portrait usable as non-null
            // below.
            val portrait = head_portrait
            return if (!portrait.isNullOrEmpty()) {
                // Adds the timestamp as a new query parameter: "a.png" becomes "a.png?t=<millis>"
                // and "a.png?s=1" becomes "a.png?s=1&t=<millis>". The millis change between calls,
                // so each call returns a different string.
                val separator = if (portrait.contains("?")) "&" else "?"
                "$portrait${separator}t=${System.currentTimeMillis()}"
            } else {
                // Null or empty values are returned unchanged, with no timestamp added.
                portrait
            }
        }

        fun getLoginLogs(): List<LoginLog>? = login_logs

        fun getRegistrationChannel(): Int? = registration_channel

        fun getRegistrationTime(): String? = registration_time

        fun getUserAccountId(): String? = user_account_id

        /**
         * Returns app_openid under the WeixinOpenId name.
         */
        fun getWeixinOpenId(): String? = app_openid

        fun getSelfCode(): String? = self_code
    }
}
