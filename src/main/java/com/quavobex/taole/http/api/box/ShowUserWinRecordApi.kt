/*
 * Describes the products/showuserwinrecord/ request for one user id and the types its response
 * reads into. Bean carries a total draw count and a list of WinRecord entries, and each WinRecord
 * maps prize keys to PrizeItem values. WinRecord and PrizeItem turn raw fields into display text:
 * prize lists collapsed to three items, a price or gift label, a draw-way fallback, and a
 * reformatted pay time. Each time conversion is logged through android.util.Log.
 */
package com.quavobex.taole.http.api.box

import android.util.Log
import com.hjq.http.config.IRequestApi
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 *    desc   : 中奖记录
 */
class ShowUserWinRecordApi : IRequestApi {
    override fun getApi(): String = "products/showuserwinrecord/"

    private var user_id: String? = null

    fun setUserId(userId: String?): ShowUserWinRecordApi {
        this.user_id = userId
        return this
    }

    /** 商品数据 */
    class PrizeItem {
        val name: String? = null
        private var img_path: String? = null
        val num: Int? = null

        fun getImgPath(): String? = img_path

        /** 获取显示名称 */
        fun getDisplayName(): String {
            return name ?: "未知奖品"
        }

        /** 获取数量文本，格式：xN */
        fun getNumText(): String {
            // A missing num counts as 1, and only counts above 1 get a suffix: null, 0 or 1 give
            // an empty string, while 3 gives x3.
            val quantity = num ?: 1
            return if (quantity > 1) "x$quantity" else ""
        }

        /** 获取完整的显示文本，如："名称 xN" */
        fun getFullDisplayText(): String {
            val name = getDisplayName()
            val numText = getNumText()
            return buildString {
                append(name)
                // The space is added only together with a suffix, so a prize shows as 名称 or 名称 x3.
                if (numText.isNotEmpty()) {
                    append(" ")
                    append(numText)
                }
            }
        }
    }

    /** 中奖记录项 */
    class WinRecord {
        private var box_id: String? = null
        private var box_name: String? = null
        private var box_draw_way: String? = null
        private var pay_price: Double? = null
        private var prize_data: Map<String, PrizeItem>? = null
        private var pay_time: String? = null
        private var order_num: Int? = null
        private var single_box_id: String? = null

        fun getBoxDrawWay(): String? = box_draw_way
        fun getBoxId(): String? = box_id
        fun getBoxName(): String? = box_name
        fun getOrderNum(): Int? = order_num
        fun getPayPrice(): Double? = pay_price
        fun getPayTime(): String? = pay_time
        fun getPrizeData(): Map<String, PrizeItem>? = prize_data
        fun getSingleBoxId(): String? = single_box_id


        /** 判断是否为赠品 */
        fun isGift(): Boolean = pay_price == 0.0

        /** 获取中奖商品列表 */
        fun getPrizeList(): List<PrizeItem> {
            // Takes the map's values in its iteration order and drops the keys; a null map gives
            // an empty list.
            return prize_data?.values?.toList() ?: emptyList()
        }

        /** 判断是否需要折叠（超过3个商品） */
        fun shouldCollapse(): Boolean {
            return getPrizeList().size > 3
        }

        /** 获取显示的奖品列表（根据展开状态） */
        fun getDisplayPrizeList(isExpanded: Boolean = false): List<PrizeItem> {
            val allPrizes = getPrizeList()
            // With five prizes and isExpanded false, the first three are returned; with three or
            // fewer prizes, or with isExpanded true, the whole list is returned.
            return if (isExpanded || !shouldCollapse()) {
                allPrizes
            } else {
                allPrizes.take(3)
            }
        }

        /** 获取隐藏的奖品数量 */
        fun getHiddenPrizeCount(): Int {
            val allPrizes = getPrizeList()
            // Matches the collapsed case of getDisplayPrizeList: five prizes give 2 hidden, so the
            // three shown plus this count equal the total.
            return if (shouldCollapse()) {
                allPrizes.size - 3
            } else {
                0
            }
        }

        /** 格式化时间显示 */
        fun getFormattedPayTime(): String? {
            // 为空时返回默认文本
            if (pay_time.isNullOrEmpty()) return "未知时间"
            // Both formatters are created on each call, so no SimpleDateFormat instance is shared
            // between calls.
            return try {
                // 输入格式：RFC 1123 风格的 GMT 时间
                val inputFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
                // 输出格式：年-月-日 时:分:秒
                val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                // 输出同样按 GMT 时区
                outputFormat.timeZone = TimeZone.getTimeZone("GMT")
                // The zone in the string fixes the parsed instant, and the output prints it in
                // GMT, so a GMT input keeps its clock time. A parse error throws and lands in the
                // catch, which returns pay_time unchanged.
                val date = inputFormat.parse(pay_time)
                val formatted = if (date != null) {
                    val result = outputFormat.format(date)
                    Log.d("ShowUserWinRecord", "时间转换: $pay_time -> $result")
                    result
                } else {
                    // 解析失败，保留原字符串
                    Log.d("ShowUserWinRecord", "时间解析失败: $pay_time")
                    pay_time
                }
                formatted!!
            } catch (e: Exception) {
                Log.d("ShowUserWinRecord", "时间格式化失败: $pay_time, 错误: ${e.message}")
                pay_time
            }

        }

        /** 获取价格显示文本 */
        fun getPriceText(): String {
            // isGift matches only an exact 0.0, so a null pay_price is not a gift and falls
            // through to ¥0.00; 9.5 shows as ¥9.50 in the default locale.
            return if (isGift()) {
                "赠品"
            } else {
                val price = pay_price ?: 0.0
                "¥${String.format("%.2f", price)}"
            }
        }

        /** 获取抽取方式显示文本 */
        fun getDrawWayText(): String {
            return box_draw_way ?: "普通抽取"
        }
    }

    /** 返回实体 */
    class Bean {
        private var total_draw_num: Int? = null
        val record: List<WinRecord>? = null

        fun getTotalDrawNum(): Int? = total_draw_num
    }
}
