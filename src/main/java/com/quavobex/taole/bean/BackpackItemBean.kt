package com.quavobex.taole.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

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
    val tag: List<String> =emptyList(),
    val presale_date: String = ""  //预售日期
) : Parcelable
