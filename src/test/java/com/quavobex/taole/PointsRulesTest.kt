/*
 * Tests the points rules: sign-in streaks and claims, task credit for orders, daily exchange
 * limits and the spending ranking. Each test seeds users, claims, scores and orders straight into
 * state, then checks replies and user fields. call parses a JSON string as the body, and json
 * turns reply data of any type into a JsonObject through gson.
 */
package com.quavobex.taole

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.quavobex.taole.server.Reply
import com.quavobex.taole.server.TaoleServer
import com.quavobex.taole.server.User
import com.quavobex.taole.server.creditOrderTask
import com.quavobex.taole.server.points
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/**
 * The server's rules for points: sign-in streaks and the once-a-day claim, daily exchange limits, ranking order.
 * Asked directly, without HTTP, of a server of its own; under Robolectric because Kotlin's Random probes android.os.Build.
 */
@RunWith(RobolectricTestRunner::class)
class PointsRulesTest {

    private val server = TaoleServer()
    private val state = server.state

    /**
     * The path is lowercased and stripped of slashes, so mixed-case names such as
     * ModityScoreStatus reach the same route.
     */
    private fun call(path: String, user: User, body: String): Reply =
        server.answer(path.lowercase().trim('/'), emptyMap(), JsonParser.parseString(body).asJsonObject, user.id, null)

    private fun Reply.json(): JsonObject = TaoleServer.gson.toJsonTree(data).asJsonObject

    @Test
    fun signInStreaksAndTheOnceADayClaim() {
        val user = state.addUser("13900000001")
        val activity = state.scoreActivities.first { it["activity_name"].asString == "签到领积分" }
        // signed 3 and 2 days ago, not yesterday: the streak is broken
        listOf(3L, 2L).forEach { state.points.addClaim(user.id, activity, 5, time = LocalDate.now().minusDays(it).toString() + " 08:00:00") }
        // Without a sign-in yesterday, the streak counts as 0, not 2.
        assertEquals(0, call("score/GetConsecutiveSignData", user, """{"activity_id":"SA0001"}""").json()["consecutive_days"].asInt)

        val record = call("score/ClaimSignInScore", user, """{"activity_id":"SA0001"}""").json().getAsJsonObject("record_data")
        assertEquals(1, record["consecutive_days"].asInt)
        // A claim creates a record with a streak of 1 but adds no score until its status is
        // changed.
        assertEquals(0.0, user.scores, 0.0) // pending until claimed
        // A second claim on the same day is refused.
        assertEquals(500, call("score/ClaimSignInScore", user, """{"activity_id":"SA0001"}""").code)

        // Sending status 1 twice for the same record credits its 5 points only once.
        repeat(2) { call("score/ModityScoreStatus", user, """{"record_id":[${record["Id"].asInt}],"claim_status":1}""") }
        assertEquals(5.0, user.scores, 0.0) // credited once
        val data = call("score/GetConsecutiveSignData", user, """{"activity_id":"SA0001"}""").json()
        assertEquals(1, data["consecutive_days"].asInt)
        assertEquals(true, data["today_sign_in"].asBoolean)
    }

    @Test
    fun aTaskOrderCountsOnceWhenItMeetsTheTask() {
        val user = state.addUser("13900000003")
        server.creditOrderTask(user, "SA0004", "BB0001", 9, 90.0) // 10连抽: 9 boxes do not count
        server.creditOrderTask(user, "SA0004", "BB0001", 10, 100.0)
        server.creditOrderTask(user, "SA0004", "BB0001", 10, 100.0)
        server.creditOrderTask(user, "SA0003", "BB0002", 1, 49.0) // 购买: under the price
        // Only the first 10-box order earns a claim: 9 boxes fall short, a repeat of the task
        // earns nothing, and 49.0 is under the purchase task's price.
        assertEquals(listOf("SA0004" to 50), state.points.claims.filter { it.userId == user.id }.map { it.activityId to it.score })
    }

    @Test
    fun dailyExchangeLimits() {
        val user = state.addUser("13900000002")
        state.addScore(user, 1000.0, "测试")
        val redeem = """{"order_type":5,"redeem_score":300,"remark":"积分兑换","commodity_msg":[{"sku_id":"SK0009"}]}"""
        assertEquals(200, call("orders/addorder", user, redeem).code)
        // the limit of 500 points a day: a second 300 is refused and nothing moves
        assertEquals(517, call("orders/addorder", user, redeem).code)
        assertEquals(700.0, user.scores, 0.0)
        val today = call("score/UserTodayExchange", user, """{"exchange_type":4}""").json()
        assertEquals(300.0, today["consume"].asDouble, 0.0)
        // Used today is 300, and left is 500 minus 300, which is 200.
        assertEquals(200.0, today["left"].asDouble, 0.0)

        // goods into points: 1000 a day
        val line = state.addOrder(user, 1, 6).addLine(state.newId("OD"), "SK0001", 6, 89.0)
        // 1001 is over the 1000 daily limit and is refused. 890 is accepted, so 700 plus 890 gives
        // 1590.
        assertEquals(500, call("orders/OdForScore", user, """{"od_dict":{"${line.id}":1},"scores":1001}""").code)
        assertEquals(200, call("orders/OdForScore", user, """{"od_dict":{"${line.id}":1},"scores":890}""").code)
        assertEquals(1590.0, user.scores, 0.0)
    }

    @Test
    fun rankingFollowsWhatUsersSpentOnBoxes() {
        val spenders = listOf(120.0, 300.0, 45.0).map { fee ->
            state.addUser("1390000" + (1000..9999).random()).also { user ->
                state.addOrder(user, 1, 6).fields = JsonParser.parseString("""{"actual_fee":$fee}""").asJsonObject
                // mall purchases do not count
                state.addOrder(user, 2, 1).fields = JsonParser.parseString("""{"actual_fee":1000}""").asJsonObject
            }
        }
        val board = call("orders/SpendingLeaderBoardRes", spenders[0], """{"rank_id":"RB01"}""")
        val ranks = TaoleServer.gson.toJsonTree(board.data).asJsonArray.map { it.asJsonObject }
            .filter { row -> spenders.any { it.id == row["user_id"].asString } }
        // Ranked by box spending, highest first. Each user's 1000 mall order is left out of the
        // totals.
        assertEquals(listOf(spenders[1].id, spenders[0].id, spenders[2].id), ranks.map { it["user_id"].asString })
        assertEquals(listOf(300.0, 120.0, 45.0), ranks.map { it["total_fee"].asDouble })
        // Over this time window and order type 1, the first spender's scores come to the 120 spent
        // on boxes.
        assertEquals(120.0, call("orders/UserScores", spenders[0], """{"begin_time":"2026-01-01 00:00:00","end_time":"2027-12-31 23:59:59","order_type":[1]}""")
            .json()["scores"].asDouble, 0.0)
    }
}
