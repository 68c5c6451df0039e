/*
 * Describes the request for the group-note endpoint, carrying a single box id set through a
 * chainable setter, and the shape of its response. The response is a map from user id to that
 * user's info, and each user's info holds its own map from prize id to prize info. The helper
 * getters turn nulls into defaults such as "", 0 or a fallback name. When prizes are read through
 * getPrizeList or getPrizeInfo, each PrizeInfo is returned as a copy stamped with its map key as
 * prize_key.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi

/**
 * 连发筒用户信息  成员：用户1：用户信息  用户2：用户信息  用户3：用户信息 用户信息中可能有有多个奖品，所以奖品这个key是个字典: 用户1：奖品1：奖品信息  奖品2：奖品信息
 */
class BbtGroupNoteApi  : IRequestApi {
    /**
     * Stays null until setSingleBoxId is called, so getSingleBoxId can return null.
     */
    private var single_box_id: String? = null

    // 链式调用方法
    fun setSingleBoxId(singleBoxId: String):  BbtGroupNoteApi {
        this.single_box_id = singleBoxId
        // Returning this lets the setter be chained straight after construction.
        return this
    }

    // 获取商品ID
    fun getSingleBoxId(): String? {
        return single_box_id
    }

    override fun getApi(): String = "products/BbtGroupNote/"


    /**
     * 成员：用户1：用户信息  用户2：用户信息  用户3：用户信息 用户信息中可能有有多个奖品，所以奖品这个key是个字典.
     */
    class GroupNoteInfo : HashMap<String, UserGroupInfo>() {
        /**
         * The JvmName gives the Kotlin getter a distinct JVM name, since the explicit
         * getUserCount() would otherwise clash with it.
         */
        val userCount: Int @JvmName("userCount") get() = getUserCount()

        /**
         * Both lists are snapshots taken in HashMap iteration order, so their order is not
         * guaranteed. Index i of getUserIds matches index i of getUserInfoList only because both
         * are taken from the same unmodified map.
         */
        fun getUserIds(): List<String> = keys.toList()
        fun getUserInfoList(): List<UserGroupInfo> = values.toList()
        fun getUserInfo(userId: String): UserGroupInfo? = this[userId]

        fun getUserCount(): Int = size

        fun getMVPUsers(): List<Pair<String, UserGroupInfo>> {
            // Comparing with true means a null MVP counts as not MVP. Each pair is (userId, info).
            return this.filter { it.value.MVP == true }.toList()
        }

        fun getUsersWithPrize(): List<Pair<String, UserGroupInfo>> {
            // Users whose prize map is null or empty are left out.
            return this.filter { !it.value.prize.isNullOrEmpty() }.toList()
        }
    }

    /**
     * 用户信息
     */
    data class UserGroupInfo(
        val MVP: Boolean? = false,
        val first_order_time: String? = null,
        val head_portrait: String? = null,
        val nick: String? = null,
        val num: Int? = 0,
        val prize: Map<String, PrizeInfo>? = null // 不同奖品的信息，key是奖品ID
    ) {
        /**
         * These JvmNames keep the property getters from clashing with the explicit getXxx()
         * methods of the same JVM signature.
         */
        val avatarUrl: String @JvmName("avatarUrl") get() = getAvatarUrl()
        val displayName: String @JvmName("displayName") get() = getDisplayName()
        val formattedFirstOrderTime: String @JvmName("formattedFirstOrderTime") get() = getFormattedFirstOrderTime()

        // 获取首次订单时间，如果为空返回空字符串
        fun getFormattedFirstOrderTime(): String {
            return try {
                // Returns the stored text unchanged when it is non-empty, so both null and "" give
                // "".
                if (!first_order_time.isNullOrEmpty()) first_order_time else ""
            } catch (e: Exception) {
                first_order_time ?: ""
            }
        }

        // 检查是否有奖品
        fun hasPrize(): Boolean = !prize.isNullOrEmpty()

        // 获取奖品列表
        fun getPrizeList(): List<Pair<String, PrizeInfo>> {
            // The source map is not modified; each value is copied with its key. For example,
            // {"p1": PrizeInfo(prize_key=null)} yields ("p1", PrizeInfo(prize_key="p1")).
            return prize?.map { (key, value) ->
                // 确保 PrizeInfo 也包含 prize_key 信息
                key to value.copy(prize_key = key)
            } ?: emptyList()
        }

        // 获取总奖品数量（所有奖品数量之和）
        fun getTotalPrizeCount(): Int {
            // A null prize_num counts as 0. For example, prizes with 2, null and 3 give 5, and a
            // null prize map gives 0.
            return prize?.values?.sumOf { it.getPrizeCount() } ?: 0
        }

        // 根据prize_key获取特定奖品信息
        fun getPrizeInfo(prizeId: String): PrizeInfo? = prize?.get(prizeId)?.copy(prize_key = prizeId)

        // 获取用户显示名称（处理空值）
        fun getDisplayName(): String = nick ?: "匿名用户"

        // 获取用户头像URL（处理空值）
        fun getAvatarUrl(): String = head_portrait ?: ""
    }

    /**
     * 奖品信息
     */
    data class PrizeInfo(
        val name: String? = null,          // 名字
        val prize_num: Int? = 0,           // 奖品个数
        val prize_key: String? = null,     // 奖品的唯一标识
        val img_path: List<String>? = null // 奖品图片路径列表
    ) {
        val displayName: String @JvmName("displayName") get() = getDisplayName()
        val prizeCount: Int @JvmName("prizeCount") get() = getPrizeCount()

        // 获取显示名称（处理空值）
        fun getDisplayName(): String = name ?: "未知奖品"

        // 获取奖品数量（处理空值）
        fun getPrizeCount(): Int = prize_num ?: 0

        // 从 PrizeInfo 中获取prize_key
        fun getPrizeKey(): String {
            // Is only non-empty when the server sent prize_key or the object came from the copies
            // made by getPrizeList or getPrizeInfo.
            return this.prize_key ?: ""
        }

        // 获取第一张图片URL（如果存在）
        fun getFirstImageUrl(): String = img_path?.firstOrNull() ?: ""

        // 获取所有图片URL列表
        fun getImageUrls(): List<String> = img_path ?: emptyList()

        // 判断是否有图片
        fun hasImages(): Boolean = !img_path.isNullOrEmpty()
    }

}
