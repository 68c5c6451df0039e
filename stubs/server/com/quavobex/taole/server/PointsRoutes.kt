/* Part of the replacement backend (see TaoleServer.kt): points (sign-in, tasks, claims, the points mall and its
 * exchanges, the ledger) and the spending leaderboards. */
package com.quavobex.taole.server

import com.google.gson.JsonObject

fun TaoleServer.pointsRoutes() {
    val points = state.points

    fun today() = now().substring(0, 10)

    // ---- sign-in: one claim a day; the streak counts consecutive days ending today or yesterday ----

    route("score/GetConsecutiveSignData/") { call ->
        val user = call.user()
        val dates = points.signDates(user.id, call.str("activity_id"))
        mapOf("consecutive_days" to points.streak(dates), "today_sign_in" to (today() in dates), "sign_date" to dates.sorted())
    }

    // {activity_id}: today's sign-in as a pending record worth the tier of the streak it makes
    route("score/ClaimSignInScore/") { call ->
        val user = call.user()
        val activity = activity(call.str("activity_id"))
        val dates = points.signDates(user.id, activity["Id"].asString)
        if (today() in dates) throw Refusal(500, "今日已签到")
        val streak = points.streak(dates) + 1
        val score = activity.getAsJsonObject("activity_content").entrySet().map { it.value.asJsonObject }
            .filter { (it["day"]?.asInt ?: 0) in 1..streak }.maxByOrNull { it["day"].asInt }?.get("score")?.asInt ?: 0
        val record = points.addClaim(user.id, activity, score, consecutiveDays = streak)
        mapOf("record_data" to record.view())
    }

    // {record_id:[...], claim_status:1}: claims the user's pending records and credits their points
    route("score/ModityScoreStatus/") { call ->
        val user = call.user()
        val ids = call.list("record_id").map { it.toDouble().toInt() }.toSet()
        points.claims.filter { it.userId == user.id && it.id in ids && it.status == 0 }.forEach { credit(user, it) }
        mapOf("claim_status" to call.int("claim_status", 1), "claim_time" to now())
    }

    // {date_time, activity_id?, claim_status:[...], page, per_page} -> the user's claim records of that day
    route("score/ClaimScoreNote/") { call ->
        val user = call.user()
        val statuses = call.list("claim_status").map { it.toDouble().toInt() }.toSet()
        val records = points.claims.filter { it.userId == user.id && it.time.startsWith(call.str("date_time") ?: "") &&
            (statuses.isEmpty() || it.status in statuses) && (call.str("activity_id") == null || it.activityId == call.str("activity_id")) }
        val perPage = call.int("per_page", 100).coerceAtLeast(1)
        val page = call.int("page", 1).coerceAtLeast(1)
        mapOf("total" to records.size, "pages" to (records.size + perPage - 1) / perPage, "page" to page, "per_page" to perPage,
            "claim_record" to records.drop((page - 1) * perPage).take(perPage).map { it.view() })
    }

    // {activity_id, blindbox_id | commodity_id}: a pending record for a task done (a box or a good browsed)
    route("score/ClaimActivityScores/") { call ->
        claimActivityScores(call.user(), call.str("activity_id"), call.str("blindbox_id"), call.str("commodity_id"))
    }

    route("score/GetTodayActivityScore/") { call ->
        val user = call.user()
        val activity = activity(call.str("activity_id"))
        val todays = todaysClaims(user.id, activity)
        val score = activityScore(activity)
        mapOf("left_scores" to (activity["daily_limit"].asInt - todays.size).coerceAtLeast(0) * score,
            "claim_count" to todays.size, "date" to today(), "total_claimed_score" to todays.filter { it.status == 1 }.sumOf { it.score })
    }

    // ---- the ledger ----

    // {user_account_id, reason?, page?, per_page?} -> the user's points moves, newest first
    route("score/GetScores/") { call ->
        val user = call.user()
        val notes = state.scoreNotes.filter { it.userId == user.id && (call.str("reason") == null || it.reason == call.str("reason")) }.reversed()
        val perPage = call.int("per_page", 20).coerceAtLeast(1)
        val page = call.int("page", 1).coerceAtLeast(1)
        mapOf("score_note" to notes.drop((page - 1) * perPage).take(perPage).map { note ->
            mapOf("Id" to note.id, "operate_score" to "%.2f".format(note.delta), "operate_time" to note.time, "valid_until" to "",
                "reason" to note.reason, "remark" to note.remark, "scorces_user_account" to note.userId, "scorces_operator" to "system",
                "related_goods" to note.related, "after_score" to "%.2f".format(note.after), "before_score" to "%.2f".format(note.before))
        }, "pagination" to listOf(mapOf("page" to page, "pages" to (notes.size + perPage - 1) / perPage, "per_page" to perPage,
            "total" to notes.size)))
    }

    // ---- the points mall: 4 points → goods, 3 goods → points; each with a ratio and a daily limit in points ----

    route("score/ShowScoreRatio/") { call ->
        val ratio = points.ratio(call.int("exchange_type", 4))
        mapOf("data" to listOf(ratio), "today_data" to ratio["ratio"].asDouble)
    }

    route("score/UserTodayExchange/") { call ->
        val user = call.user()
        val type = call.int("exchange_type", 3)
        val restriction = points.ratio(type)["restriction"].asInt
        val consume = points.exchangedToday(user.id, type)
        mapOf("consume" to consume, "left" to (restriction - consume).coerceAtLeast(0.0), "restriction" to restriction)
    }

    // order_type 5: pay redeem_score points; each line's goods go to the backpack in state 13
    addOrderTypes[5] = { call, user ->
        val cost = call.int("redeem_score")
        val lines = call.body.getAsJsonArray("commodity_msg")?.map { it.asJsonObject }.orEmpty()
        if (user.scores + 1e-9 < cost) throw Refusal(517, "积分不足")
        if (points.exchangedToday(user.id, 4) + cost > points.ratio(4)["restriction"].asInt) throw Refusal(517, "今日积分兑换已达上限")
        val skus = lines.map { state.sku(it["sku_id"]?.asString) ?: throw Refusal(517, "商品不存在") }
        if (skus.isEmpty() || skus.any { it["available_num"].asInt <= 0 }) throw Refusal(517, "商品库存不足")
        val order = state.addOrder(user, 5, 13)
        order.fields = call.body.deepCopy()
        skus.forEach { sku ->
            sku.addProperty("available_num", sku["available_num"].asInt - 1)
            order.addLine(state.newId("OD"), sku["Id"].asString, 13, sku["price"].asDouble)
        }
        state.addScore(user, -cost.toDouble(), "积分兑换", call.str("remark") ?: "",
            skus.joinToString(",") { state.commodityOf(it)["name"].asString })
        points.exchanges += Exchange(user.id, 4, cost.toDouble())
        mapOf("orderId" to order.id)
    }

    // {od_dict:{od_id: count}, scores}: those backpack lines leave the backpack, the points are credited
    route("orders/OdForScore/") { call ->
        val user = call.user()
        val scores = call.int("scores")
        val ids = call.body.getAsJsonObject("od_dict")?.keySet().orEmpty()
        val lines = state.backpack(user, setOf(6, 13)).filter { it.id in ids }
        if (lines.isEmpty() || lines.size < ids.size) throw Refusal(500, "背包中没有该物品")
        if (points.exchangedToday(user.id, 3) + scores > points.ratio(3)["restriction"].asInt) throw Refusal(500, "今日积分兑换已达上限")
        lines.forEach { it.state = 14 }
        state.addScore(user, scores.toDouble(), "物换积分", "",
            lines.joinToString(",") { state.commodityOf(state.sku(it.skuId)!!)["name"].asString })
        points.exchanges += Exchange(user.id, 3, scores.toDouble())
        emptyMap<String, Any>()
    }

    // ---- spending leaderboards: users ranked by what their blind-box orders (type 1) cost inside the board's window ----

    route("orders/ShowSpendingLeaderBoard/") { call ->
        state.data.getAsJsonArray("leaderboards").map { it.asJsonObject }.filter { it["is_show"].asInt == call.int("is_show", 1) }
    }

    route("orders/SpendingLeaderBoardRes/") { call ->
        val board = state.data.getAsJsonArray("leaderboards").map { it.asJsonObject }.firstOrNull { it["Id"].asString == call.str("rank_id") }
            ?: throw Refusal(500, "排行榜不存在")
        ranks(board).mapIndexed { index, (user, fee) ->
                mapOf("user_id" to user.id, "nick" to user.nick, "head_portrait" to user.headPortrait, "rank" to index + 1,
                    "total_fee" to fee, "total_scores" to fee)
            }
    }

    // {begin_time, end_time, order_type:[...]} -> the token user's spending in that window
    route("orders/UserScores/") { call ->
        val user = call.user()
        val types = call.list("order_type").map { it.toDouble().toInt() }.toSet().ifEmpty { setOf(1) }
        mapOf("scores" to points.spent(state, user.id, call.str("begin_time") ?: "", call.str("end_time") ?: "9999", types))
    }
}

/** The users who spent on blind boxes (order type 1) inside the board's window, the most first. */
private fun TaoleServer.ranks(board: JsonObject): List<Pair<User, Double>> = state.users.values
    .map { it to state.points.spent(state, it.id, board["begin_time"].asString, board["end_time"].asString, setOf(1)) }
    .filter { it.second > 0 }.sortedByDescending { it.second }

/**
 * Stands in for the back office settling the current leaderboard period (the shown board that ends last): the period
 * ends now, each ranked user gets a reward message (kind 6), and the next period begins the second after, so the
 * settled one is the next period's 上期榜单.
 */
fun TaoleServer.settleLeaderboard() {
    val boards = state.data.getAsJsonArray("leaderboards")
    val board = boards.map { it.asJsonObject }.filter { it["is_show"].asInt == 1 }.maxByOrNull { it["end_time"].asString } ?: return
    val end = java.time.LocalDateTime.now().withNano(0)
    val next = board.deepCopy().apply {
        addProperty("Id", "RB%02d".format(boards.size() + 1))
        addProperty("begin_time", end.plusSeconds(1).toString().replace('T', ' '))
    }
    board.addProperty("end_time", end.toString().replace('T', ' '))
    board.addProperty("state", 2)
    ranks(board).forEachIndexed { index, (user, _) ->
        state.addMessage(user, 6, "排行榜奖励", "恭喜你在${board["name"].asString}中获得第${index + 1}名，请联系客服领取奖励")
    }
    boards.add(next)
}

private fun TaoleServer.activity(id: String?): JsonObject =
    state.scoreActivities.firstOrNull { it["Id"].asString == id } ?: throw Refusal(500, "活动不存在")

/** The points one claim of [activity] is worth. */
fun activityScore(activity: JsonObject): Int =
    activity.getAsJsonObject("activity_content").entrySet().first().value.asJsonObject["score"].asInt

/** The claims of [activity] that [userId] made today. */
private fun TaoleServer.todaysClaims(userId: String, activity: JsonObject) = state.points.claims.filter {
    it.userId == userId && it.activityId == activity["Id"].asString && it.time.startsWith(now().substring(0, 10)) }

/** A pending claim record for a task done: once per item a day, within the activity's daily_limit. */
fun TaoleServer.claimActivityScores(user: User, activityId: String?, blindboxId: String?, commodityId: String?): Map<String, Int> {
    val activity = activity(activityId)
    val item = blindboxId ?: commodityId
    val todays = todaysClaims(user.id, activity)
    if (todays.size >= activity["daily_limit"].asInt) throw Refusal(500, "今日任务次数已达上限")
    if (todays.any { it.blindboxId == item || it.commodityId == item }) throw Refusal(500, "今日已领取过该任务积分")
    val score = activityScore(activity)
    state.points.addClaim(user.id, activity, score, blindboxId = blindboxId, commodityId = commodityId)
    return mapOf("score" to score, "today_count" to todays.size + 1, "today_total_score" to todays.sumOf { it.score } + score)
}

/** Claims [record] and adds its points to [user]'s score, with the activity's name as the reason. */
private fun TaoleServer.credit(user: User, record: ClaimRecord) {
    record.status = 1
    state.addScore(user, record.score.toDouble(), activity(record.activityId)["activity_name"].asString)
}

/**
 * 邀请领积分: a user registered with [inviter]'s code is a record of the activity's points, within its daily_limit,
 * claimed and credited at once as score/ModityScoreStatus/ credits a claim (no screen of the app claims an invitation).
 */
fun TaoleServer.creditInvitation(inviter: User) {
    val activity = state.scoreActivities.firstOrNull { it["activity_name"].asString == "邀请领积分" } ?: return
    if (todaysClaims(inviter.id, activity).size >= activity["daily_limit"].asInt) return
    credit(inviter, state.points.addClaim(inviter.id, activity, activityScore(activity)))
}

/**
 * For orders/addorder/ (order_type 1) with a score_activity_id (购买领积分, 10连抽领积分): an order of at least the
 * activity's price, or of at least its draw_num boxes, claims the task's points as ClaimActivityScores does.
 */
fun TaoleServer.creditOrderTask(user: User, activityId: String?, blindboxId: String?, num: Int, fee: Double) {
    val content = activity(activityId).getAsJsonObject("activity_content").entrySet().first().value.asJsonObject
    if ((content["draw_num"]?.asInt ?: 0) > num || (content["price"]?.asDouble ?: 0.0) > fee + 1e-9) return
    try { claimActivityScores(user, activityId, blindboxId, null) } catch (_: Refusal) { }
}
