/*
 * Requests the province–city–district tree from user/geturbanrural/. Bean wraps the response as a
 * code, a message and a list of ProvinceItem, each of which holds CityItem children that in turn
 * hold AreaItem leaves.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 城乡库（省-市-区）
 */
class GetUrbanRuralApi : IRequestApi {
    override fun getApi(): String = "user/geturbanrural/"

    data class AreaItem(
        val code: Long = 0L,
        val name: String = ""
    )

    data class CityItem(
        val code: Long = 0L,
        val name: String = "",
        val children: List<AreaItem> = emptyList()
    )

    data class ProvinceItem(
        val code: Long = 0L,
        val name: String = "",
        val children: List<CityItem> = emptyList()
    )

    data class Bean(
        val code: Int = 0,
        val data: List<ProvinceItem> = emptyList(),
        val msg: String = ""
    )
}
