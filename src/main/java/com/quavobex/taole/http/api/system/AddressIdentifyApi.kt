/*
 * Describes a call to system/AddressIdentify: the request carries one text, and the nested Bean
 * models the reply as region names, contact, phone and detail. setText stores the text and returns
 * this for chaining; Bean keeps region codes, coordinates and request ID private behind getter
 * methods.
 */
package com.quavobex.taole.http.api.system

import com.hjq.http.config.IRequestApi

/**
 * Api :  system/AddressIdentify
 *
 * 根据信息输出对应的 省-市-区和地址，手机号，人名
 */
class AddressIdentifyApi : IRequestApi {
    /** 需要识别的地址 */
    var text: String = ""

    override fun getApi(): String = "system/AddressIdentify"

    /**
     * 设置需要识别的地址
     *
     * @param text 需要识别的地址
     */
    @JvmName("setText_2")
    fun setText(text: String): AddressIdentifyApi {
        this.text = text
        return this
    }

    class Bean {
        /** 地址 */
        val text: String? = null

        /** 省代码 */
        private val province_code: String? = null

        /** 省 */
        val province: String? = null

        /** 市代码 */
        private val city_code: String? = null

        /** 市 */
        val city: String? = null

        /** 区代码 */
        private val county_code: String? = null

        /** 区 */
        val county: String? = null

        /** 街道代码 */
        private val town_code: String? = null

        /** 街道 */
        val town: String? = null

        /** 联系人 */
        val person: String? = null

        /** 联系方式 */
        val phonenum: String? = null

        /** 具体地址 */
        val detail: String? = null

        /** 纬度 */
        private val lat: Double? = null

        /** 经度 */
        private val lng: Double? = null

        /** 请求 ID */
        private val log_id: Long? = null

        fun getProvinceCode(): String? = province_code

        fun getCityCode(): String? = city_code

        fun getCountyCode(): String? = county_code

        fun getTownCode(): String? = town_code

        fun getLat(): Double? = lat

        fun getLng(): Double? = lng

        fun getLogId(): Long? = log_id
    }
}
