/*
 * Describes the mall product list request and its response item. The request carries a platform
 * filter and a list of state codes, each with a default value and a chained setter. Each Bean is
 * one product with fixed default values. Its helpers build display text such as name, price and
 * stock, and decide whether the item is a presale. toProductItem brings those helpers together to
 * build the ProductItem that the list adapter uses.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi
import com.quavobex.taole.ui.adapter.ProductItem

/**
 * 商城商品列表API
 */
class MallProductListApi : IRequestApi {

    override fun getApi(): String {
        return "products/showcommodity/"
    }

    /**
     * 平台筛选
     */
    var platform: String = "*1*"

    /**
     * 状态筛选
     */
    var state: List<Int> = listOf(1, 2, 3, 7)

    /**
     * Assigns to the same platform property that has a public setter, but returns this so calls
     * can be chained.
     */
    fun setPlatform_2(platform: String): MallProductListApi {
        this.platform = platform
        return this
    }

    /**
     * The list replaces the default [1, 2, 3, 7] entirely rather than being added to it. An empty
     * list is stored as is.
     */
    fun setState_2(state: List<Int>): MallProductListApi {
        this.state = state
        return this
    }


    /**
     * 响应数据实体类
     */
    class Bean {
        /** 商品ID */
        val Id: String = ""

        /** 商品名称 */
        val name: String = ""

        /** 商品简称 */
        val short_name: String = ""

        /** 品类 */
        val classification: Int = 0

        /** 模块 */
        val module: Int = 0

        /** 前一个ID */
        val previous_id: Int = 0

        /** SKU ID列表 */
        val sku_id: List<String> = emptyList()

        /** SKU图片地址 */
        val sku_img_path: String? = ""

        /** 开盲盒价格 */
        val open_price: Double = 0.0

        /** 销售价 */
        val sell_price: Double = 0.0

        /** 是否有多个SKU */
        val diffsku: Boolean = false

        /** 平台 */
        val platform: String = ""

        /** 可用数量 */
        val available_num: Int = 0

        /** 总数量 */
        val total_num: Int = 0

        /** 品牌 */
        val brand: String = ""

        /** 添加时间 */
        val add_time: String = ""

        /** 参数 */
        val parameter: String = ""

        /** 预售日期 */
        val presale_date: String? = null

        /** 状态：1=预售 */
        val state: Int = 0

        /** 标签列表 */
        val tag: List<String>? = null

        /** 商品碎片锁定数量 */
        val goods_lockin_num: Int = 0

        /** 盲盒数量 */
        val blindbox_num: Int = 0

        /** 盲盒碎片锁定数量 */
        val blindbox_lockin_num: Int = 0

        /** 活动列表 */
        val activity: List<String> = emptyList()

        /** 抽奖列表 */
        val lottery_draw: List<String> = emptyList()

        /**
         * 获取主图地址 如果为空则返回空字符串
         */
        fun getMainImageUrl(): String {
            // The null-or-blank check also lets the compiler treat sku_img_path as non-null in the
            // first branch. Null, "" and "   " all give "".
            return if (!sku_img_path.isNullOrBlank()) {
                sku_img_path
            } else {
                ""
            }
        }

        /**
         * 获取格式化后的价格 如：1635.0 -> "¥1635.0"
         */
        fun getFormattedPrice(): String {
            // The text comes from Double's toString with no rounding or fixed decimal places.
            // 1635.0 gives "¥1635.0" and 9.9 gives "¥9.9".
            return "¥${sell_price}"
        }

        /**
         * 获取显示名称（优先使用short_name，为空时使用name）
         */
        fun getDisplayName(): String {
            // A short name of only spaces counts as missing. If both names are blank, the fixed
            // placeholder text is returned.
            return if (short_name.isNotBlank()) short_name else if (name.isNotBlank()) name else "未知商品"
        }

        /**
         * 判断是否有库存 只要大于0就是有库存
         */
        fun hasStock(): Boolean {
            return available_num > 0
        }

        /**
         * 获取库存状态文本 available_num 0则显示暂无库存 0<10则显示仅剩XX件
         */
        fun getStockStatusText(): String {
            // Cases are checked in order. 0 or a negative count gives the no-stock text. 5 gives
            // "仅剩5件". 10 or more gives the plain in-stock text.
            return when {
                available_num <= 0 -> "暂无库存"
                available_num < 10 -> "仅剩${available_num}件"
                else -> "有库存"
            }
        }

        /**
         * 转换为ProductItem对象
         */
        fun toProductItem(): ProductItem {
            // type comes from the Id prefix: "CD" gives 0, "BB" gives 2, and anything else,
            // including an empty Id, gives 1. A null tag becomes an empty list.
            return ProductItem(
                name = getDisplayName(),
                price = sell_price,
                open_price = open_price,
                imageUrl = getMainImageUrl(),
                id = Id,
                tag = tag ?: emptyList(),
                description = "",
                type = if (Id.startsWith("CD")) 0 else if (Id.startsWith("BB")) 2 else 1,
                state = state
            )
        }

        /**
         * 判断是否是预售商品
         * state 1预售，或预售日期不为空
         */
        fun isPreSale(): Boolean {
            // Either condition alone is enough. A presale_date of "  " counts as set, because only
            // null and "" are excluded.
            return state == 1 || !presale_date.isNullOrEmpty()
        }

        /**
         * 判断是否是预售商品
         * @return true表示是预售商品
         */
        fun isPresale(): Boolean {
            // Only delegates, so both spellings always return the same result.
            return isPreSale()
        }
    }
}
