/*
 * Requests the address list for one user account from user/addresses/, with the account set
 * through a chained setter. The response Bean is itself an ArrayList of AddressInfo, so the
 * returned value is the list, with one entry per address. AddressInfo exposes its fields read-only
 * and adds the joined address, a validity check and a state label.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

class GetAddressListApi : IRequestApi {

    override fun getApi(): String {
        return "user/addresses/"
    }

    // 用户账号参数
    private var address_user_account: String? = null

    /**
     * 设置用户账号
     */
    fun setUserAccount(userAccount: String?): GetAddressListApi {
        this.address_user_account = userAccount
        return this
    }



    // 地址信息数据类
    class AddressInfo {
        /**
         * These properties carry JvmName aliases, so Java callers get names like valid() and id().
         * Each one just forwards to the matching field or function.
         */
        val isValid: Boolean @JvmName("valid") get() = isValid()

        val detailAddress: String? @JvmName("detailAddress") get() = getDetailAddress()
        val id: String? @JvmName("id") get() = Id
        val isDefault: Boolean? @JvmName("isDefault") get() = getIsDefault()
        val operateTime: String? @JvmName("operateTime") get() = getOperateTime()
        val recipientTel: String? @JvmName("recipientTel") get() = getRecipientTel()

        var Id: String? = null
            private set            // 地址唯一标识
        var area: String? = null
            private set              // 区
        var city: String? = null
            private set              // 市
        private var detail_address: String? = null   // 详细地址
        private var is_default: Boolean? = null      // 是否默认地址
        private var operate_time: String? = null      // 操作时间
        var province: String? = null
            private set        // 省
        var recipient: String? = null
            private set         // 收件人
        private var recipient_tel: String? = null     // 收件人电话
        var state: Int? = null
            private set                 // 状态：1-正常，0-已删除

        fun getDetailAddress(): String? = detail_address

        fun getIsDefault(): Boolean? = is_default

        fun getOperateTime(): String? = operate_time

        fun getRecipientTel(): String? = recipient_tel

        /**
         * 获取完整地址
         */
        fun getFullAddress(): String {
            // Skips null parts and adds no separators. For example, province "P", city null, area
            // "A" and detail "D" give "PAD".
            val builder = StringBuilder()
            province?.let { builder.append(it) }
            city?.let { builder.append(it) }
            area?.let { builder.append(it) }
            detail_address?.let { builder.append(it) }
            return builder.toString()
        }

        /**
         * 判断地址是否有效
         */
        fun isValid(): Boolean {
            return state == 1
        }

        /**
         * 获取状态描述
         */
        fun getStateText(): String {
            // Only 1 and 0 have labels. Any other value, including a null state, falls to the else
            // branch.
            return when (state) {
                1 -> "正常"
                0 -> "已删除"
                else -> "未知状态"
            }
        }
    }

    /**
     * 响应结果封装
     */
    class Bean : ArrayList<AddressInfo>() {
        // 数组结构，直接继承 ArrayList
    }
}
