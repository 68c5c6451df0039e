/*
 * Request for point activities filtered by name, state and date. The filters can be set one by one
 * or together through setQueryParams, and each setter returns this for chaining. Bean describes
 * one activity, including a map of ActivityContent entries and the commodities and blind boxes
 * linked to it. camelCase getters sit over its private snake_case fields.
 */
package com.quavobex.taole.http.api.score

import com.hjq.http.config.IRequestApi

/**
 * API接口：获取积分活动
 */
class GetScoreActivityApi : IRequestApi {

    private var activity_name: String? = null
    private var state: Int? = null
    private var date_time: String? = null

    override fun getApi(): String {
        return "score/GetScoreActivity/"
    }

    /**
     * 设置活动名称
     * @param activityName 活动名字查询（可空）
     */
    fun setActivityName(activityName: String?): GetScoreActivityApi {
        this.activity_name = activityName
        return this
    }

    /**
     * 设置活动状态
     * @param state 状态筛选（可空）
     */
    fun setState(state: Int?): GetScoreActivityApi {
        this.state = state
        return this
    }

    /**
     * 设置日期时间
     * @param dateTime 日期时间（可空）
     */
    fun setDateTime(dateTime: String?): GetScoreActivityApi {
        this.date_time = dateTime
        return this
    }

    /**
     * 设置查询参数
     * @param activityName 活动名字查询（可空）
     * @param state 状态筛选（可空）
     * @param dateTime 日期时间（可空）
     */
    fun setQueryParams(activityName: String?, state: Int?, dateTime: String?): GetScoreActivityApi {
        // Assigns all three filters, so a null argument clears a value set earlier by
        // setActivityName, setState or setDateTime.
        this.activity_name = activityName
        this.state = state
        this.date_time = dateTime
        return this
    }

    /**
     * 返回数据Bean
     */
    class Bean {
        val id: String? @JvmName("id") get() = Id

        val Id: String? = null  // 活动Id
        private val activity_name: String? = null  // 活动名字
        /**
         * Keyed by strings from the response. Each value carries the numbers for one entry of the
         * activity's content.
         */
        private val activity_content: Map<String, ActivityContent>? = null  // 活动内容
        private val activity_type: Int? = null  // 活动类型
        private val activity_kind: Int? = null  // 活动种类
        val scope: Int? = null  // 范围
        val state: Int? = null  // 状态
        private val daily_limit: Int? = null  // 日限制次数
        private val activity_commodity: List<ActivityCommodity>? = null  // 活动商品
        private val activity_box: List<ActivityBox>? = null  // 活动盲盒
        private val begin_time: String? = null  // 开始时间
        private val end_time: String? = null  // 结束时间
        private val create_account: String? = null  // 创建人
        private val create_time: String? = null  // 创建时间
        private val update_time: String? = null  // 修改时间
        val remark: String? = null  // 备注

        val activityName: String? get() = activity_name
        val activityContent: Map<String, ActivityContent>? get() = activity_content
        val activityType: Int? get() = activity_type
        val activityKind: Int? get() = activity_kind
        val dailyLimit: Int? get() = daily_limit
        val activityCommodity: List<ActivityCommodity>? get() = activity_commodity
        val activityBox: List<ActivityBox>? get() = activity_box
        val beginTime: String? get() = begin_time
        val endTime: String? get() = end_time
        val createAccount: String? get() = create_account
        val createTime: String? get() = create_time
        val updateTime: String? get() = update_time

        /**
         * Every value is nullable, so an entry may carry only some of score, seconds, day, price
         * and draw_num.
         */
        class ActivityContent {
            val score: Int? = null  // 积分数量
            val seconds: Int? = null  // 秒数
            val day: Int? = null  // 天数
            val price: Int? = null  // 金额
            private val draw_num: Int? = null  // 抽取数

            val drawNum: Int? get() = draw_num
        }

        /**
         * Has only Id and name, without the lowercase id alias that ActivityBox and the outer Bean
         * have.
         */
        class ActivityCommodity {
            val Id: String? = null  // 商品Id
            val name: String? = null  // 商品名字
        }

        class ActivityBox {
            /**
             * Uses the same alias as Bean: the JVM name id avoids a clash with getId, the getter
             * of Id.
             */
            val id: String? @JvmName("id") get() = Id

            val Id: String? = null  // 盲盒Id
            val name: String? = null  // 盲盒名字
        }
    }
}
