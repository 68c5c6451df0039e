package com.quavobex.taole.ui.adapter

import com.quavobex.taole.http.api.home.StrategyApi

/**
 * core 策略数据
 */
data class StrategyItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageRes: Int = 0,
    val imageUrl: String = "",
    val state: Int = 0,
    val tags: List<String>,
    val remainingPercentage: Int = 0,
    val drawWay: StrategyApi.DrawWay?,
    val blind_box_type: StrategyApi.BlindBoxType?
)
