/*
 * Models one prize entry in the backpack, tied to an order by its ids, with the data shown for it
 * (name, image, level, specification, price, quantity) and two integer state codes. It can be
 * passed between Android components because the kotlinx.parcelize plugin generates its Parcelable
 * code; a second constructor maps differently named arguments onto the primary one.
 */
package com.quavobex.taole.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Every primary-constructor property is parcelled, including the lists and the mutable isSelected.
 * Because isSelected is in the data class's equals and hashCode, two items that differ only in
 * selection compare unequal. The second constructor leaves odl_id, odlIdList, tag and presale_date
 * at their empty defaults.
 */
@Parcelize
data class BackpackItemBean(
    val od_id: String,  // 订单ID
    val odl_id: String = "",  // 订单List ID
    val id: String,  // 商品奖品ID
    val commodity_id: String,  // 商品ID
    val name: String,  // 商品名称
    val prizeName: String,
    val imageUrl: String,  // 商品图片链接
    val level: String,  // 商品等级
    val specification: String,  // 商品规格
    val price: Double,  // 商品价格
    val quantity: Int,  // 商品数量
    val category: String? = null,  // 订单分类
    val commodityState: Int,  //主状态
    val commodityMsgState: Int,  //消息状态
    val orderTime: String ?= null, // 抽奖时间
    var isSelected: Boolean = false,  // 是否选中
    val uniqueKey: String = "",
    val odIdList: List<String> = emptyList(),
    val odlIdList: List<String> = emptyList(),
    val tag: List<String>? = emptyList(),
    val presale_date: String = ""  //预售日期
) : Parcelable {
    // BackpackTradeDialog's argument names: skuId is the commodity id, date the draw time.
    constructor(
        od_id: String, id: String, skuId: String, name: String, prizeName: String, img_path: String, level: String,
        specification: String, price: Double, quantity: Int, category: String?, commodityState: Int, commodityMsgState: Int,
        date: String?, selected: Boolean, uniqueKey: String, odIdList: List<String>
    ) : this(od_id = od_id, id = id, commodity_id = skuId, name = name, prizeName = prizeName, imageUrl = img_path, level = level,
        specification = specification, price = price, quantity = quantity, category = category, commodityState = commodityState,
        commodityMsgState = commodityMsgState, orderTime = date, isSelected = selected, uniqueKey = uniqueKey, odIdList = odIdList)
}
