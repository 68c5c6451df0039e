/*
 * Describes the products/showcommodity/ request for one product's detail, sending a commodity id
 * and a platform string, and models the reply. Bean keeps the raw product fields, and its computed
 * properties call the matching get methods on every read, so parsing and logging repeat on each
 * access. SkuItem models one entry of Bean.skus with price, specification and stock helpers.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 * 商品详情接口
 */
class ShowCommodityApi : IRequestApi {
    /**
     * Both accessors get the JVM name commodityId, since the default setter
     * setCommodityId(String?) would clash with the chainable setter below; they read and write
     * commodity_id.
     */
    var commodityId: String?
        @JvmName("commodityId") get() = commodity_id
        @JvmName("commodityId") set(value) { commodity_id = value }

    private var commodity_id: String? = null
    /**
     * Only the setter is renamed, as setPlatform(String) would otherwise exist twice on the JVM;
     * the value keeps its fixed default unless setPlatform replaces it.
     */
    @set:JvmName("platform") var platform: String = "*1*"

    override fun getApi(): String {
        return "products/showcommodity/"
    }

    /**
     * 设置商品ID
     */
    fun setCommodityId(commodityId: String?): ShowCommodityApi {
        this.commodity_id = commodityId
        return this
    }

    /**
     * 设置平台参数
     */
    fun setPlatform(platform: String): ShowCommodityApi {
        this.platform = platform
        return this
    }

    /**
     * 商品详情响应数据模型
     */
    class Bean {
        /**
         * Each property is renamed because its default getter, such as getBrandName(), would share
         * a JVM signature with the function it calls; nothing is cached.
         */
        val brandName: String @JvmName("brandName") get() = getBrandName()
        val descriptionImageList: List<String> @JvmName("descriptionImageList") get() = getDescriptionImageList()
        val formattedPrice: Double @JvmName("formattedPrice") get() = getFormattedPrice()
        /**
         * Renamed since this property and the Id field would both compile to getId().
         */
        val id: String? @JvmName("id") get() = Id
        val parameterList: List<com.quavobex.taole.bean.ProductSpecificationBean> @JvmName("parameterList") get() = getParameterList()
        val productName: String @JvmName("productName") get() = getProductName()
        val skuImageList: List<String> @JvmName("skuImageList") get() = getSkuImageList()

        val Id: String? = null
        val previous_id: Int = 0
        val add_time: String? = null
        val img_path: List<String>? = null
        val platform: String? = null
        val name: String? = null
        val short_name: String? = null
        val sell_price: Double = 0.0
        val brand: String? = null
        val tag: List<String>? = null
        val presale_date: String? = null
        val sku_id: List<String>? = null
        val total_num: Int = 0
        val available_num: Int = 0
        val blindbox_num: Int = 0
        val goods_lockin_num: Int = 0
        val blindbox_lockin_num: Int = 0
        val state: Int = 0
        val module: Int = 0
        val classification: Int = 0
        val parameter: String? = null
        val diffsku: Boolean = false
        val skus: List<SkuItem>? = null

        /**
         * 获取商品名称
         */
        fun getProductName(): String {
            return name ?: ""
        }

        /**
         * 获取价格
         */
        fun getFormattedPrice(): Double {
            // Returns sell_price as a plain Double; unlike SkuItem.getFormattedPrice it adds no
            // currency sign.
            return sell_price
        }

        /**
         * 获取品牌名称
         */
        fun getBrandName(): String {
            return brand ?: ""
        }

        /**
         * 获取商品参数
         */
        fun getParameters(): String {
            return parameter ?: ""
        }

        /**
         * 获取商品参数列表
         */
        fun getParameterList(): List<com.quavobex.taole.bean.ProductSpecificationBean> {
            if (parameter.isNullOrEmpty()) {
                android.util.Log.d("ShowCommodityApi", "参数为空")
                return emptyList()
            }

            // Any exception while parsing is logged and yields an empty list, never a partial one.
            return try {
                val list = mutableListOf<com.quavobex.taole.bean.ProductSpecificationBean>()

                // 记录清理前的参数
                android.util.Log.d("ShowCommodityApi", "开始解析参数: $parameter")

                // 去掉开头的{和结尾的}，然后按逗号分割
                val cleanedParam = parameter!!.trim().removePrefix("{").removeSuffix("}")
                // parameter is non-null here after the check above; text such as {} is empty once
                // one brace per end is stripped, and it returns early.
                if (cleanedParam.isEmpty()) {
                    android.util.Log.d("ShowCommodityApi", "清理后参数为空")
                    return emptyList()
                }

                // Splitting on every comma cuts values that contain one: "size":"S,M" yields size
                // = S, and the leftover M" has no colon and is dropped.
                val params = cleanedParam.split(",")
                params.forEach { param ->
                    val keyValue = param.split(":", limit = 2)
                    // With limit = 2 only the first colon splits, so "time":"10:30" gives key time
                    // and value 10:30; pieces with no colon are skipped.
                    if (keyValue.size >= 2) {
                        // 去掉外层双引号
                        val key = keyValue[0].trim().removePrefix("\"").removeSuffix("\"")
                        val value = keyValue[1].trim().removePrefix("\"").removeSuffix("\"")
                        // One quote is stripped per end, so "note":"" has an empty value and is
                        // left out.
                        if (key.isNotEmpty() && value.isNotEmpty()) {
                            list.add(com.quavobex.taole.bean.ProductSpecificationBean(key, value))
                            android.util.Log.d("ShowCommodityApi", "解析参数: $key = $value")
                        }
                    }
                }

                android.util.Log.d("ShowCommodityApi", "解析完成，共${list.size}个参数")
                list
            } catch (e: Exception) {
                android.util.Log.e("ShowCommodityApi", "解析商品参数失败: ${e.message}")
                emptyList()
            }
        }

        /**
         * 获取SKU图片列表
         */
        fun getSkuImageList(): List<String> {
            // Gathers images from all SKUs in order, skipping empty strings and repeats without
            // trimming: SKUs with [a, b] and [b, ""] give [a, b].
            val imageList = mutableListOf<String>()
            skus?.forEach { sku ->
                sku.img_path?.forEach { image ->
                    if (image.isNotEmpty() && !imageList.contains(image)) {
                        imageList.add(image)
                    }
                }
            }
            return imageList
        }

        /**
         * 获取商品详细介绍图片列表
         */
        fun getDescriptionImageList(): List<String> {
            // 图片数据为空时使用空列表
            val rawImages = img_path ?: emptyList()

            android.util.Log.d("ddddd", "ShowCommodityApi - 原始img_path数据: $rawImages")
            android.util.Log.d("ddddd", "ShowCommodityApi - 原始img_path类型: ${rawImages.javaClass.simpleName}")
            android.util.Log.d("ddddd", "ShowCommodityApi - 原始img_path大小: ${rawImages.size}")

            // 如果列表为空，直接返回
            if (rawImages.isEmpty()) {
                android.util.Log.d("ddddd", "ShowCommodityApi - 警告: img_path为空列表")
                return emptyList()
            }

            // 对每个图片URL进行trim()处理并打印结果
            val processedImages = rawImages.mapIndexed { index, url ->
                android.util.Log.d("ddddd", "ShowCommodityApi - 处理图片[$index]: 原始='$url', 长度=${url.length}")
                // Trimming first lets the filter below drop whitespace-only entries: [" a ", "  ",
                // "b"] becomes [a, b]; duplicates stay.
                val trimmedUrl = url.trim()
                trimmedUrl
            }

            // 过滤掉空字符串和空白字符串
            val filteredImages = processedImages.filter { url ->
                val shouldKeep = url.isNotEmpty()
                android.util.Log.d("ddddd", "ShowCommodityApi - 过滤图片: '$url', 是否保留=$shouldKeep")
                shouldKeep
            }

            android.util.Log.d("ddddd", "ShowCommodityApi - 处理后的图片列表: $filteredImages")
            android.util.Log.d("ddddd", "ShowCommodityApi - 最终图片数量: ${filteredImages.size}")

            if (filteredImages.isEmpty()) {
                android.util.Log.d("ddddd", "ShowCommodityApi - 警告: 处理后图片列表为空，可能原始数据都是空字符串")
            }

            return filteredImages
        }
    }

    /**
     * SKU项目数据模型
     */
    class SkuItem {
        /**
         * Renamed for the same getId() clash with the Id field as in Bean.
         */
        val id: String? @JvmName("id") get() = Id

        val Id: String? = null
        val specification: String? = null
        val img_path: List<String>? = null
        val price: Double = 0.0
        val total_num: Int = 0
        val available_num: Int = 0
        val blindbox_num: Int = 0
        val goods_lockin_num: Int = 0
        val blindbox_lockin_num: Int = 0
        val market_price: Double = 0.0
        val state: Int = 0
        val activity: List<Any>? = null
        val lottery_draw: List<Any>? = null

        /**
         * 获取价格信息
         */
        fun getFormattedPrice(): String {
            // Uses Double's default text form, so 12.5 gives ¥12.5 and 10 gives ¥10.0.
            return "¥${price}"
        }

        /**
         * 获取规格信息
         */
        fun getSpecInfo(): String {
            return specification ?: ""
        }

        /**
         * 判断是否有库存
         */
        fun hasStock(): Boolean {
            // Zero or negative available_num means no stock.
            return available_num > 0
        }
    }

}
