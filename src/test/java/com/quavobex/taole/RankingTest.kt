package com.quavobex.taole

import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.quavobex.taole.ui.activity.user.RankingListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J75 the spending leaderboards from the 我的 hub: board tabs, ranks, my score, rules. */
@RunWith(RobolectricTestRunner::class)
class RankingTest : ServerTest() {

    @Test
    fun ranksFollowWhatUsersSpentOnBoxes() {
        val state = TestServer.server.state
        val top = state.addUser("13700000001").apply { nick = "榜首桃友" }
        state.addOrder(top, 1, 6).fields = JsonParser.parseString("""{"actual_fee":99999}""").asJsonObject
        val user = signIn()
        state.addOrder(user, 1, 6).fields = JsonParser.parseString("""{"actual_fee":99998}""").asJsonObject
        val home = TestServer.home()
        TestServer.clickTab(home, "我的")
        home.findViewById<View>(R.id.iv_profile_ranking_list_item).performClick()
        val board = TestServer.next(home, RankingListActivity::class.java)
        TestServer.runUntil { board.findViewById<TextView>(R.id.tv_user_name_ranking).text.toString() == "第2名" }
        assertEquals("榜**友", board.findViewById<TextView>(R.id.tv_ranking_list_top_podium_top1_name).text.toString())
        val tabs = TestServer.texts(board.findViewById(R.id.rv_ranking_list_check))
        assertTrue(tabs.toString(), tabs.containsAll(listOf("本周周榜", "上期榜单")))
        TestServer.runUntil { board.findViewById<TextView>(R.id.tv_user_scores).text.toString().contains("99998") }

        // the rules
        TestServer.viewWithText(board.window.decorView, "规则")!!.performClick()
        TestServer.runUntil { ShadowDialog.getShownDialogs().any { it.isShowing && TestServer.texts(it.window!!.decorView).any { t -> "排行榜规则" in t } } }
    }
}
