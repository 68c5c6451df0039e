/*
 * Fetches a user's basic details from user/basedetail/ for the account ID stored by
 * setUserAccountId and decodes them into Bean. Bean nests the user's Address list and LoginLog
 * history, while ScoreRecord holds score entries with before, after and operated amounts. Across
 * these holders, snake_case fields are private and are read through camel-case properties or
 * getIsX methods, while plainly named fields are public.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 根据 user_account_id 获取用户基础详情
 *
 * <p>入参：user_account_id</p>
 */
class UserBaseDetailApi : IRequestApi {

    override fun getApi(): String = "user/basedetail/"

    /**
     * Stays null until setUserAccountId is called, and passing null clears it again.
     */
    private var user_account_id: String? = null

    fun setUserAccountId(user_account_id: String?): UserBaseDetailApi {
        this.user_account_id = user_account_id
        return this
    }

    /**
     * 接口返回的data
     */
    class Bean {
        /**
         * Delegates to getHeadPortrait, so two reads can return two different URLs because of the
         * appended timestamp.
         */
        val headPortrait: String? @JvmName("headPortrait") get() = getHeadPortrait()

        private val user_account_id: String? = null
        val telephone: String? = null
        /**
         * currency and scores default to 0.0 when absent, unlike the nullable fields around them.
         */
        val currency: Double = 0.0
        val scores: Double = 0.0
        private val free_currency: Int = 0
        private val registration_time: String? = null
        private val registration_channel: Int? = null
        val age: String? = null
        val gender: String? = null
        private val head_portrait: String? = null // 头像

        /**
         * A null or empty avatar comes back as is; otherwise the current time in milliseconds is
         * appended as t, e.g. a.jpg becomes a.jpg?t=<millis> and a.jpg?x=1 becomes
         * a.jpg?x=1&t=<millis>.
         */
        fun getHeadPortrait(): String? {
            if (head_portrait.isNullOrEmpty()) return head_portrait
            // 为 URL 添加时间戳参数（如果 URL 已有参数则用 &，否则用 ?）
            val separator = if (head_portrait.contains("?")) "&" else "?"
            return "$head_portrait${separator}t=${System.currentTimeMillis()}"
        }
        val nick: String? = null
        private val wechat_unionid: String? = null
        private val self_code: String? = null
        val remark: String? = null
        private val app_openid: String? = null
        private val login_logs: List<LoginLog>? = null
        val addresses: List<Address>? = null

        val userAccountId: String?
            get() = user_account_id
        val freeCurrency: Int
            get() = free_currency
        val registrationTime: String?
            get() = registration_time
        val registrationChannel: Int?
            get() = registration_channel
        val selfCode: String?
            get() = self_code
        /**
         * Reads app_openid, not wechat_unionid.
         */
        val weixinOpenId: String?
            get() = app_openid
        val loginLogs: List<LoginLog>?
            get() = login_logs
    }

    /**
     * 地址信息
     */
    class Address {
        val Id: String? = null
        val recipient: String? = null
        private val recipient_tel: String? = null
        val province: String? = null
        val city: String? = null
        val area: String? = null
        private val detail_address: String? = null
        /**
         * Nullable, so getIsDefault returns null rather than false when the field is absent.
         */
        private val is_default: Boolean? = null
        val state: Int? = null
        private val operate_time: String? = null

        val recipientTel: String?
            get() = recipient_tel
        val detailAddress: String?
            get() = detail_address
        fun getIsDefault(): Boolean? = is_default
        val operateTime: String?
            get() = operate_time
    }

    /**
     * 评分记录
     */
    class ScoreRecord {
        val Id: Int? = null
        private val operate_score: String? = null
        private val before_score: String? = null
        private val after_score: String? = null
        /**
         * The score amounts and operate_time are Strings, not numbers or dates, so callers must
         * parse them themselves.
         */
        private val operate_time: String? = null
        private val scorces_operator: String? = null
        private val scorces_user_account: String? = null
        val reason: String? = null
        val remark: String? = null

        val operateScore: String?
            get() = operate_score
        val beforeScore: String?
            get() = before_score
        val afterScore: String?
            get() = after_score
        val operateTime: String?
            get() = operate_time
        val scorcesOperator: String?
            get() = scorces_operator
        val scorcesUserAccount: String?
            get() = scorces_user_account
    }

    /**
     * 登录日志
     */
    class LoginLog {
        /**
         * The integer codes in log_type, login_client and login_method are passed through raw;
         * this class gives them no meaning.
         */
        val Id: Int? = null
        private val log_type: Int? = null
        private val login_client: Int? = null
        private val login_method: Int? = null
        val IP: String? = null
        private val login_time: String? = null
        /**
         * Read through getIsFirstLogin, which passes null through when the field is missing.
         */
        private val is_first_login: Boolean? = null

        val logType: Int?
            get() = log_type
        val loginClient: Int?
            get() = login_client
        val loginMethod: Int?
            get() = login_method
        val loginTime: String?
            get() = login_time
        fun getIsFirstLogin(): Boolean? = is_first_login
    }
}
