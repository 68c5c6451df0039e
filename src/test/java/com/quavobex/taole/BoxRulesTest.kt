package com.quavobex.taole

import com.google.gson.JsonObject
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.server.Reply
import com.quavobex.taole.server.TaoleServer
import com.quavobex.taole.server.User
import com.quavobex.taole.server.boxes
import com.quavobex.taole.server.points
import com.quavobex.taole.utils.PrizeSortUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The draw's rules on the server (asked directly, without HTTP): it follows the single box's stock and the odds
 * that stock gives, never draws a sold-out prize, refuses with 517 what is not left, keeps a group box's per-user
 * limit and draws the group once it fills; and the order PrizeSortUtils gives the results.
 */
@RunWith(RobolectricTestRunner::class)
class BoxRulesTest {

    private fun TaoleServer.draw(user: User, single: String, num: Int, allIn: Boolean = false, task: String? = null): Reply =
        answer("orders/addorder", emptyMap(), JsonObject().apply {
            addProperty("order_type", 1); addProperty("num", num); addProperty("single_blindbox", single)
            addProperty("pay_way", 3); addProperty("is_all_in", allIn); addProperty("score_activity_id", task)
        }, user.id, null)

    private fun TaoleServer.ask(path: String, user: User, key: String, single: String): Any? =
        answer(path, emptyMap(), JsonObject().apply { addProperty(key, single) }, user.id, null).data

    private fun TaoleServer.prizes(user: User) = state.backpack(user).map { it.prizeName }

    @Test
    fun theDrawFollowsTheStockAndNeverDrawsWhatIsSoldOut() {
        val server = TaoleServer()
        val user = server.state.addUser("13900000001")
        // the whole of 混蛋赏's first box: each prize exactly as many times as it holds, then nothing is left
        assertEquals(200, server.draw(user, "BB0005S1", 0, allIn = true).code)
        assertEquals(mapOf("a" to 1, "b" to 9, "c" to 10), server.prizes(user).groupingBy { it }.eachCount())
        assertEquals(mapOf("a" to listOf(0, "0%"), "b" to listOf(0, "0%"), "c" to listOf(0, "0%")),
            server.ask("products/blindboxnum", user, "singlebox_id", "BB0005S1"))
        val refused = server.draw(user, "BB0005S1", 1)
        assertEquals(517, refused.code)
        assertEquals(20, server.state.backpack(user).size)

        // 福福赏 all in: the first A brings its global prize, the second B its 福桃 right after it; the hidden one stays
        val fu = server.state.addUser("13900000003")
        server.draw(fu, "BB0002S1", 0, allIn = true)
        val won = server.prizes(fu)
        assertEquals(listOf(1, 1, 0), listOf("global_bonu_a_1", "global_bonus_b_2", "global_bonus_hide_1").map { k -> won.count { it == k } })
        assertEquals(won.withIndex().filter { it.value == "b" }[1].index + 1, won.indexOf("global_bonus_b_2"))

        // 一番赏: 12 draws leave 38, the odds shown are what is left of each; the last ordinary unit brings 最终赏
        val other = server.state.addUser("13900000002")
        // bought for the 10-draw task, the 12 draws claim its points (pending until claimed in the task center)
        server.draw(other, "BB0001S1", 12, task = "SA0004")
        assertEquals(listOf(50), server.state.points.claims.filter { it.userId == other.id }.map { it.score })
        val odds = server.ask("products/blindboxnum", other, "singlebox_id", "BB0001S1") as Map<*, *>
        val left = server.state.boxes.single("BB0001S1")!!.prizeMsg
        assertEquals("%.2f%%".format(left.getValue("d") * 100.0 / 38).replace(".00%", "%"), (odds["d"] as List<*>)[1])
        assertEquals(517, server.draw(other, "BB0001S1", 39).code)
        server.draw(other, "BB0001S1", 38)
        assertEquals("last", server.prizes(other).last())
        assertEquals(51, server.prizes(other).size)

        // the odds: over many fresh boxes, the first draw of 一番赏 gives d (25 of 50) about half the time
        val firsts = (1..400).map { seed ->
            TaoleServer().let { fresh -> fresh.state.boxes.random = java.util.Random(seed.toLong())
                val u = fresh.state.addUser("139"); fresh.draw(u, "BB0001S2", 1); fresh.prizes(u).single() }
        }.groupingBy { it }.eachCount()
        assertTrue(firsts.toString(), firsts.getValue("d") in 160..240 && firsts.getValue("c") in 120..200 && (firsts["a"] ?: 0) < 25)
    }

    @Test
    fun aGroupBoxKeepsEachUsersLimitAndDrawsWhenItFills() {
        val server = TaoleServer()
        val first = server.state.addUser("13900000003")
        assertEquals(200, server.draw(first, "BB0003S1", 3).code)
        assertEquals(mapOf("left_draw_num" to 2, "remaining_count" to 2, "user_count" to 1),
            server.ask("orders/leftdrawnum", first, "single_box_id", "BB0003S1"))
        // beyond join_draw_limit (5) is refused, and nothing is drawn until draw_num (20) draws are in
        assertEquals(517, server.draw(first, "BB0003S1", 3).code)
        assertEquals(listOf(12), server.state.orders.values.map { it.state })
        assertTrue(server.prizes(first).isEmpty())

        val others = (1..4).map { server.state.addUser("1390000001$it").also { u -> server.draw(u, "BB0003S1", if (it == 4) 2 else 5) } }
        assertEquals(setOf(6), server.state.orders.values.map { it.state }.toSet())
        assertEquals(listOf(3, 5, 5, 5, 2), (listOf(first) + others).map { server.prizes(it).size })
        val note = server.ask("products/bbtgroupnote", first, "single_box_id", "BB0003S1") as Map<*, *>
        assertEquals(listOf(others[0].id), note.filterValues { (it as Map<*, *>)["MVP"] == true }.keys.toList())
    }

    @Test
    fun resultsSortByTheirPrizeNames() {
        val names = listOf("n1", "b", "last", "s", "global", "ss", "a10", "a2", "bonus_c", "global_bonus_a")
        val sorted = PrizeSortUtils.sortBlindBoxResults(names.map { BlindBoxResultBean(prize_name = it) }).map { it.prize_name }
        assertEquals(listOf("bonus_c", "global_bonus_a", "global", "last", "ss", "s", "a2", "a10", "b", "n1"), sorted)
    }
}
