/*
 * Builds a request to the user/modifyaddresses/ path that carries one recipient address. Each
 * chained setter stores one value in a private field and returns the same instance, so the calls
 * can be strung together before the request is sent. Nothing checks which fields were set, so any
 * left untouched stay null and is_default stays false. The nested Bean models one address from a
 * response. Its fields can be read but not written from outside, and it adds a joined address
 * string and a validity check against the shared STATE_VALID constant.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 创建，修改一组收件地址
 */
class AddOrUpdateAddressApi : IRequestApi {

    companion object {
        /**
         * Bean.isValid compares against this value. A nested class may read the outer companion's
         * private constant, so the rule is defined in one place.
         */
        private const val STATE_VALID = 1    // 有效状态
    }

    override fun getApi(): String {
        return "user/modifyaddresses/"
    }

    // 用户账户标识（可选）
    private var address_user_account: String? = null

    // 收件人姓名
    private var recipient: String? = null

    // 收件人电话
    private var recipient_tel: String? = null

    // 是否为默认地址（bool类型，非字符串）
    private var is_default: Boolean = false

    // 省份（可选）
    private var province: String? = null

    // 城市（可选）
    private var city: String? = null

    // 地区（可选）
    private var area: String? = null

    // 详细地址（可选）
    private var detail_address: String? = null

    /**
     * 设置用户账户标识
     */
    fun setAddressUserAccount(account: String?): AddOrUpdateAddressApi {
        address_user_account = account
        return this
    }

    /**
     * 设置收件人姓名
     */
    fun setRecipient(recipient: String?): AddOrUpdateAddressApi {
        this.recipient = recipient
        return this
    }

    /**
     * 设置收件人电话
     */
    fun setRecipientTel(tel: String?): AddOrUpdateAddressApi {
        this.recipient_tel = tel
        return this
    }

    /**
     * 设置是否为默认地址
     */
    fun setIsDefault(isDefault: Boolean): AddOrUpdateAddressApi {
        is_default = isDefault
        return this
    }

    /**
     * 设置省份
     */
    fun setProvince(province: String?): AddOrUpdateAddressApi {
        this.province = province
        return this
    }

    /**
     * 设置城市
     */
    fun setCity(city: String?): AddOrUpdateAddressApi {
        this.city = city
        return this
    }

    /**
     * 设置地区
     */
    fun setArea(area: String?): AddOrUpdateAddressApi {
        this.area = area
        return this
    }

    /**
     * 设置详细地址
     */
    fun setDetailAddress(detailAddress: String?): AddOrUpdateAddressApi {
        this.detail_address = detailAddress
        return this
    }



    /**
     * 单个地址数据结构
     */
    class Bean {
        /**
         * These are read-only aliases with fixed JVM names, so Java callers get id() and
         * operateTime(), backed by Id and operate_time.
         */
        val id: String? @JvmName("id") get() = Id
        val operateTime: String? @JvmName("operateTime") get() = getOperateTime()

        // 地址唯一标识
        var Id: String? = null
            private set

        // 用户账户标识
        private var address_user_account: String? = null

        // 收件人姓名
        var recipient: String? = null
            private set

        // 收件人电话
        private var recipient_tel: String? = null

        // 操作时间
        private var operate_time: String? = null

        // 地址状态
        var state: Int? = null
            private set

        // 是否为默认地址
        private var is_default: Boolean? = null

        // 省份（可选）
        var province: String? = null
            private set

        // 城市（可选）
        var city: String? = null
            private set

        // 地区（可选）
        var area: String? = null
            private set

        // 详细地址（可选）
        private var detail_address: String? = null

        fun getAddressUserAccount(): String? = address_user_account

        fun getRecipientTel(): String? = recipient_tel

        fun getOperateTime(): String? = operate_time

        fun getIsDefault(): Boolean? = is_default

        fun getDetailAddress(): String? = detail_address

        /**
         * 获取完整地址字符串
         */
        fun getFullAddress(): String {
            // Each null part becomes an empty string and nothing is placed between the parts. For
            // example, province "P", city null, area "A" and detail "D" give "PAD", and all null
            // gives an empty string.
            return "${province ?: ""}${city ?: ""}${area ?: ""}${detail_address ?: ""}"
        }

        /**
         * 检查地址是否有效
         */
        fun isValid(): Boolean {
            // A null state does not equal 1, so an address with no state counts as invalid.
            return state == STATE_VALID
        }
    }
}
