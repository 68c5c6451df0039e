package com.quavobex.taole.ui.adapter

/**
 * Ordinals follow declaration order: IN_PROGRESS 0, COMPLETED 1, FAILED 2.
 */
enum class TradeStatus {
    IN_PROGRESS,    // 交易中
    COMPLETED,      // 已完成
    FAILED         // 交易失败
}
