/*
 * Builds a request to the fixed path "products/SingleJoinUser/" that carries a single box id. The
 * UserInfo type models the response data as a map from string keys to image URLs. Because UserInfo
 * is a HashMap, its helpers just expose its keys, values, lookups and size.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi

/**
 *
 * -- 其他请求 --
 *
 * #1、获取待开单商品藏品头像列表
 *
 * 描述：获取待开单的商品藏品头像列表
 *
 * 请求方式：POST
 *
 * 请求路径："/products/SingleJoinUser/"
 *
 * 请求参数格式：JSON
 *
 * 请求方式：POST
 *
 * examples:
 * info ：{
 * "single_box_id": 1013
 * }
 *
 * 参数名称	|必选|	说明|
 * --- | --- | ---
 * single_box_id	|true|	待开单ID|
 *
 * 返回数据说明
 * example:
 * ```
 * {
 *     "code": 200,
 *     "success": true,
 *     "times": 0,
 *     "expected_time": 0,
 *     "recheck_try": 0,
 *     "message": "success",
 *     "data": {
 *         "6422510131959198364636682024063018350417": "http://192.168.5.51:8080/images/mb/colectshow.png?v=1721974856837",
 *         "6101181191159604781600682024063022280929": "http://192.168.5.51:8080/images/mb/colectshow.png?v=1721974856837",
 *         "6481396817461911332157482024063022574231": "http://192.168.5.51:8080/images/mb/colectshow.png?v=1721974856837"
 *     }
 * }
 */
class SingleJoinUserApi : IRequestApi {

    override fun getApi(): String {
        return "products/SingleJoinUser/"
    }

    /**
     * Private and null until setSingleBoxId runs. getSingleBoxId reads it back.
     */
    private var single_box_id: String? = null

    fun setSingleBoxId(singleBoxId: String): SingleJoinUserApi {
        this.single_box_id = singleBoxId
        return this
    }

    fun getSingleBoxId(): String? = single_box_id

    /**
     * The avatarUrls and userCount properties delegate to the get methods. Their JvmName renames
     * avoid clashing with those methods. On an unchanged map, getUserIds and getAvatarUrls iterate
     * in the same hash order, so item i of each belongs to the same entry.
     */
    class UserInfo: HashMap<String, String>() {
        val avatarUrls: List<String> @JvmName("avatarUrls") get() = getAvatarUrls()
        val userCount: Int @JvmName("userCount") get() = getUserCount()

        /**
         * toMap returns a new read-only copy, so later changes to this UserInfo do not show in it.
         */
        fun getUserAvatarMap(): Map<String, String> = toMap()

        fun getUserIds(): List<String> = keys.toList()

        fun getAvatarUrls(): List<String> = values.toList()

        /**
         * Returns null when the key is not in the map.
         */
        fun getAvatarUrl(userId: String): String? = get(userId)

        /**
         * Counts entries, so the documented three-entry sample gives 3.
         */
        fun getUserCount(): Int = size
    }
}
