/*
 * Robolectric test of the spending leaderboard as seen from the 我的 hub, ranked on order
 * `actual_fee` values seeded in server state. It ranks two users, checks the masked podium name,
 * the board tabs and the rules dialog, and then settles the period on the server. After settling,
 * the reward text must appear both as a home popup and through the message center, and the 上期榜单
 * tab must show the settled ranking. The shared leaderboards data is copied before settling and
 * restored afterwards whatever happens.
 */
package com.quavobex.taole

import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.quavobex.taole.HomeTest.Companion.dialogWith
import com.quavobex.taole.HomeTest.Companion.tap
import com.quavobex.taole.server.settleLeaderboard
import com.quavobex.taole.ui.activity.user.MessageNotificationActivity
import com.quavobex.taole.ui.activity.user.RankingListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The spending leaderboards from the 我的 hub: board tabs, ranks, my score, rules; a settled period's reward (popup and message). */
@RunWith(RobolectricTestRunner::class)
class RankingTest : ServerTest() {

    @Test
    fun ranksFollowWhatUsersSpentOnBoxes() {
        val state = TestServer.server.state
        val top = state.addUser("13700000001").apply { nick = "榜首桃友" }
        // The top user spends 99999, one more than the signed-in user's 99998, so the signed-in
        // user must rank 2nd.
        state.addOrder(top, 1, 6).fields = JsonParser.parseString("""{"actual_fee":99999}""").asJsonObject
        val user = signIn()
        state.addOrder(user, 1, 6).fields = JsonParser.parseString("""{"actual_fee":99998}""").asJsonObject
        val home = TestServer.home()
        TestServer.clickTab(home, "我的")
        home.findViewById<View>(R.id.iv_profile_ranking_list_item).performClick()
        val board = TestServer.next(home, RankingListActivity::class.java)
        TestServer.runUntil { board.findViewById<TextView>(R.id.tv_user_name_ranking).text.toString() == "第2名" }
        // The podium shows the nick 榜首桃友 masked to its first and last characters around **.
        assertEquals("榜**友", board.findViewById<TextView>(R.id.tv_ranking_list_top_podium_top1_name).text.toString())
        val tabs = TestServer.texts(board.findViewById(R.id.rv_ranking_list_check))
        assertTrue(tabs.toString(), tabs.containsAll(listOf("本周周榜", "上期榜单")))
        TestServer.runUntil { board.findViewById<TextView>(R.id.tv_user_scores).text.toString().contains("99998") }

        // the rules
        TestServer.viewWithText(board.window.decorView, "规则")!!.performClick()
        // Every shown dialog is searched, not only the latest, for the rules title.
        TestServer.runUntil { ShadowDialog.getShownDialogs().any { it.isShowing && TestServer.texts(it.window!!.decorView).any { t -> "排行榜规则" in t } } }

        // the back office settles the period (the boards are put back after: other tests rank on them)
        val boards = state.data["leaderboards"].deepCopy()
        try {
            TestServer.server.settleLeaderboard()
            // its reward shows on home, and in the message center
            val reward = "恭喜你在本期消费榜中获得第2名，请联系客服领取奖励"
            // A local function, so each call reads whichever dialog holds the message view at that
            // moment.
            fun shown() = dialogWith(R.id.tv_ranking_list_msg_info)?.findViewById<TextView>(R.id.tv_ranking_list_msg_info)?.text?.toString()
            val again = TestServer.home()
            TestServer.runUntil { shown() == reward }
            // Clearing the recorded dialogs means the later `shown()` can only find the dialog
            // opened from the message center.
            ShadowDialog.reset()
            TestServer.clickTab(again, "我的")
            again.findViewById<View>(R.id.iv_profile_msg).performClick()
            val center = TestServer.next(again, MessageNotificationActivity::class.java)
            tap(TestServer.viewWithText(center.findViewById(R.id.rv_message_notification), "排行榜奖励")!!)
            assertEquals(reward, shown())

            // the next period's 上期榜单 is the settled one
            again.findViewById<View>(R.id.iv_profile_ranking_list_item).performClick()
            val next = TestServer.next(again, RankingListActivity::class.java)
            TestServer.runUntil { TestServer.viewWithText(next.findViewById(R.id.rv_ranking_list_check), "上期榜单") != null }
            tap(TestServer.viewWithText(next.findViewById(R.id.rv_ranking_list_check), "上期榜单")!!)
            // The previous period must keep the settled score and rank.
            TestServer.runUntil { next.findViewById<TextView>(R.id.tv_user_scores).text.toString().contains("99998") }
            assertEquals("第2名", next.findViewById<TextView>(R.id.tv_user_name_ranking).text.toString())
        } finally {
            // Put back even if an assertion fails, since other tests rank on these boards.
            state.data.add("leaderboards", boards)
        }
    }
}
