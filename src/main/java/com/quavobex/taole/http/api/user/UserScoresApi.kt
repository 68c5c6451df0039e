/*
 * Describes the request for a user account's score history, using page and per_page to page
 * through it. Nullable setters use apply, so callers can chain them or pass null to clear a value.
 * In the response, Bean holds the score records and a pagination list, and Bean exposes only the
 * first pagination entry. ScoreRecord keeps the server's field names and adds camelCase getters
 * over some of them.
 */
package com.quavobex.taole.http.api.user

import com.google.gson.annotations.SerializedName
import com.hjq.http.config.IRequestApi

class UserScoresApi : IRequestApi {
    private var user_account_id: String? = null
    private var reason: String? = null
    private var page: Int? = null
    private var per_page: Int? = null

    /**
     * The trailing slash is part of the path sent for this endpoint.
     */
    override fun getApi(): String = "score/GetScores/"

    fun setUserAccountId(userAccountId: String?) = apply { user_account_id = userAccountId }
    fun setReason(reason: String?) = apply { this.reason = reason }
    fun setPage(page: Int?) = apply { this.page = page }
    fun setPerPage(perPage: Int?) = apply { this.per_page = perPage }

    class Bean {
        val scoreNote: List<ScoreRecord>? @JvmName("scoreNote") get() = score_note

        @get:JvmName("getScoreNote")
        val score_note: List<ScoreRecord>? = null
        /**
         * The server sends pagination as an array, so it is stored here as a list under that key
         * and exposed as a single object below.
         */
        @SerializedName("pagination")
        private val paginationList: List<Pagination>? = null
        val pagination: Pagination? @JvmName("pagination") get() = getPagination()

        /**
         * Returns the first entry, or null when the key is missing or the array is empty.
         */
        fun getPagination(): Pagination? {
            return paginationList?.firstOrNull()
        }
    }

    class Pagination {
        val page: Int? = null
        val pages: Int? = null
        @get:JvmName("getPerPage")
        val per_page: Int? = null
        val total: Int? = null
    }

    /**
     * Score values such as before_score, operate_score and after_score are kept as strings as
     * received, so callers must parse them before doing arithmetic.
     */
    class ScoreRecord {
        val afterScore: String? @JvmName("afterScore") get() = after_score
        val id: Int? @JvmName("id") get() = Id
        val operateScore: String? @JvmName("operateScore") get() = operate_score
        val operateTime: String? @JvmName("operateTime") get() = operate_time
        val relatedGoods: String? @JvmName("relatedGoods") get() = related_goods

        val Id: Int? = null
        @get:JvmName("getOperateScore")
        val operate_score: String? = null
        @get:JvmName("getOperateTime")
        val operate_time: String? = null
        @get:JvmName("getValidUntil")
        val valid_until: String? = null
        val reason: String? = null
        val remark: String? = null
        @get:JvmName("getScorcesUserAccount")
        val scorces_user_account: String? = null
        @get:JvmName("getScorcesOperator")
        val scorces_operator: String? = null
        @get:JvmName("getRelatedGoods")
        val related_goods: String? = null
        @get:JvmName("getAfterScore")
        val after_score: String? = null
        @get:JvmName("getBeforeScore")
        val before_score: String? = null
    }
}
