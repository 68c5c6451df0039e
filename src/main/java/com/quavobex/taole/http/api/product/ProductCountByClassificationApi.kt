/*
 * Builds a request to the fixed path "products/showcommodity/" that carries three values:
 * classification ids, a platform string and a state list. Each value has a setter that returns the
 * same request object, so calls can be chained. The classificationId property and the
 * classification_id field read and write one shared list. The nested Bean holds one product from
 * the response, and its helpers derive a display name, a price label and state checks from its raw
 * fields.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi

class ProductCountByClassificationApi : IRequestApi {
    /**
     * A view over classification_id, so writing through either name replaces the same list. Both
     * accessors are renamed "classificationId" on the JVM, which leaves the usual setter name free
     * for the chained setClassificationId.
     */
    var classificationId: List<Int>
        @JvmName("classificationId") get() = classification_id
        @JvmName("classificationId") set(value) { classification_id = value }


    override fun getApi(): String {
        return "products/showcommodity/"
    }

    class Bean {
        /**
         * Bean.id reads the capitalised Id field. productName needs its JVM rename because
         * getProductName already takes the default getter name.
         */
        val id: String @JvmName("id") get() = Id
        val productName: String @JvmName("productName") get() = getProductName()

        /**
         * 	{
        "classification": 3, //分类
        "total_num": 0, //藏品上链册数量
        "blindbox_lockin_num": 0,//盲盒上链册数量
        "goods_lockin_num": 0,//藏品上链册数量
        "available_num": 0,//可购买册数量
        "blindbox_num": 1,//实物盲盒数量
        "diffsku": false,//实物商品是否存在完全相同的两条sku
        "sell_price": 4.23,//藏品售价
        "open_price": 4.23,//实物商品开盟价
        "state": 1, //商品状态
        "sku_img_path": "https://cdn.example/assets/images/55_15ya3ajll2lo.png",//售卖图片
        "brand": "test", //品牌
        "name": "123", //名称
        "short_name": "", //简称
        "Id": "03127210834153334480",//商品Id
        "lottery_draw": [2,3] //抽奖活动类型（2:余额提现活动, 3:品牌提现活动）
        "presale_date": "",//默认空
        "parameter": "{\"tag\":[],\"material\":[],\"stone_shape\":\"\",\"size\":[],\"real_diffsku\":[],\"report_type\":\"\"}",
        "tag": [
        "donghai"
        ],//标签
        "sku_id": [
        "0600001"
        ],//sku id
        "previous_id": "近期推荐",//分类
        "module": 0,//是否可选
        "platform": "test",//所属平台
        "add_time": "", //sku录入时间
        "activity": ["01","02"] //btb 互动ID（“01”:发行预约， "02":互动抽签中）
        },
         */
        val Id: String = ""
        val activity: List<String> = emptyList()
        val add_time: String = ""
        val brand: String = ""
        val lottery_draw: List<String> = emptyList()
        /**
         * getProductName uses name and falls back to short_name only when name is empty. For
         * example, name "" with short_name "abc" gives "abc", and both empty gives "".
         */
        val name: String = ""
        val parameter: String = ""
        val platform: String = ""
        val presale_date: String? = null
        val short_name: String = ""
        val sku_id: List<String> = emptyList()
        val sku_img_path: String = ""
        val tag: List<String> = emptyList()

        // 分类信息
        val classification: Int = 0
        val total_num: Int = 0
        val blindbox_lockin_num: Int = 0
        val goods_lockin_num: Int = 0
        val available_num: Int = 0
        val blindbox_num: Int = 0
        val diffsku: Boolean = false
        /**
         * getFormattedPrice puts "¥" before the Double's default text, so 4.23 shows as "¥4.23"
         * and 5.0 as "¥5.0".
         */
        val sell_price: Double = 0.0
        val open_price: Double = 0.0
        /**
         * The three state helpers read this value: 1 means presale, 2 hot and 3 normal. Any other
         * value makes all three return false.
         */
        val state: Int = 0
        val previous_id: Int = 0
        val module: Int = 0

        // 判断是否为预售商品
        fun isPresaleProduct(): Boolean = state == 1

        // 判断是否为热门商品
        fun isHotProduct(): Boolean = state == 2

        // 判断是否为普通商品
        fun isNormalProduct(): Boolean = state == 3

        // 获取格式化的价格显示
        fun getFormattedPrice(): String = "¥$sell_price"

        // 获取显示名称（优先使用name，如果为空则使用short_name）
        fun getProductName(): String = if (name.isNotEmpty()) name else short_name
    }

    /**
     * Starts as the literal "*1*" and stays that way until setPlatform replaces it.
     */
    var platform = "*1*"

    // 链式设置，JVM 名称避免与属性 setter 冲突
    @JvmName("setPlatform_2")
    fun setPlatform(platform: String): ProductCountByClassificationApi {
        this.platform = platform
        // Returning this lets calls chain, as in setPlatform(p).setState(s).
        return this
    }

    /**
     * The backing list for classificationId. It stays empty unless a setter assigns it.
     */
    var classification_id: List<Int> = emptyList()
    fun setClassificationId(classificationId: List<Int>): ProductCountByClassificationApi {
        this.classification_id = classificationId
        return this
    }
    /**
     * This is the request-level state list, separate from Bean.state. It starts as 1, 2, 3, 7, and
     * setState replaces the whole list rather than merging into it.
     */
    var state: List<Int> = listOf(1,2,3,7)

    /**
     * Renamed for the same JVM signature clash described for setPlatform.
     */
    @JvmName("setState_2")
    fun setState(state: List<Int>): ProductCountByClassificationApi {
        this.state = state
        return this
    }


}
