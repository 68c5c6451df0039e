package com.quavobex.taole.bean

import com.quavobex.taole.http.api.product.BbtGroupNoteApi

data class WinRecordBean(
    val recordId: String = "",      // 记录ID
    val userId: String = "",        // 用户ID
    val userName: String = "",      // 用户名
    val userAvatar: String = "",    // 用户头像
    val productName: String = "",   // 商品名称
    val productImage: String = "",  // 商品图片
    val winTime: String = "",       // 中奖时间
    val rarity: String = "",       // 稀有度
    val prizeType: String = "",    // 奖品类型
    val seriesName: String = "",   // 系列名称
    val prize: Map<String, BbtGroupNoteApi.PrizeInfo>? = null, // 奖品信息
    val address: String = "" // 参团信息
) {
    val prizeList: List<Pair<String, BbtGroupNoteApi.PrizeInfo>> @JvmName("prizeList") get() = getPrizeList()
    val totalPrizeCount: Int @JvmName("totalPrizeCount") get() = getTotalPrizeCount()

    // The win record dialogs' argument names (drawCount is the rarity, prizeLevel the prize type).
    constructor(
        id: String = "", userId: String = "", userName: String = "", userAvatar: String = "", prizeName: String = "",
        prizeImage: String = "", winTime: String = "", drawCount: String = "", prizeLevel: String = "",
        openRecordId: String = id, openRecordUserId: String = userId, openRecordUserNickName: String = userName,
        openRecordUserHead: String = userAvatar, openRecordSkuName: String = prizeName, openRecordSkuImg: String = prizeImage,
        openRecordOpenBoxTime: String = winTime, openRecordSkuResidueStatus: String = drawCount, openRecordPrizeName: String = prizeLevel
    ) : this(recordId = openRecordId, userId = openRecordUserId, userName = openRecordUserNickName, userAvatar = openRecordUserHead,
        productName = openRecordSkuName, productImage = openRecordSkuImg, winTime = openRecordOpenBoxTime,
        rarity = openRecordSkuResidueStatus, prizeType = openRecordPrizeName)

    // 获取奖品列表
    fun getPrizeList(): List<Pair<String, BbtGroupNoteApi.PrizeInfo>> {
        // Pairs follow the map's iteration order; a null map gives an empty list.
        return prize?.map { (key, value) -> key to value } ?: emptyList()
    }
    
    // 检查是否有奖品
    fun hasPrize(): Boolean {
        // False for both a null and an empty map.
        return !prize.isNullOrEmpty()
    }
    
    // 获取奖品总数
    fun getTotalPrizeCount(): Int {
        // A null prize_num counts as 0, e.g. counts 2, null and 3 total 5.
        return prize?.values?.sumOf { it.prize_num ?: 0 } ?: 0
    }
}
