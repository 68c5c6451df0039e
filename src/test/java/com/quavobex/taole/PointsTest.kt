/*
 * Robolectric tests that drive the points screens against the test server, seeding its state first
 * and then checking both the views and the server records. Each test signs a user in, seeds
 * claims, score notes, exchanges or backpack lines, and clicks through from home. The checks fall
 * on what is shown and on `user.scores`, `scoreNotes` and `backpack`. `signedBefore` back-dates
 * sign-in claims to build a streak. `pointsMall` opens the mall from its home tab. `exchangeFirst`
 * walks the route from product tab to list to detail to confirm dialog, and ends by waiting for a
 * given toast.
 */
package com.quavobex.taole

import android.view.View
import android.widget.TextView
import com.quavobex.taole.server.points
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.ui.activity.home.PointsMallActivity
import com.quavobex.taole.ui.activity.home.PointsMallProductDetailActivity
import com.quavobex.taole.ui.activity.home.TaskCenterActivity
import com.quavobex.taole.ui.activity.user.PointsDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** The task center and sign-in, daily tasks, the points mall, points detail. */
@RunWith(RobolectricTestRunner::class)
class PointsTest : ServerTest() {

    /**
     * A getter, not a stored value, so each access reads `TestServer.server.state` afresh.
     */
    private val state get() = TestServer.server.state

    /** Signs [user] in to the sign-in activity on each of the [days] days before today. */
    private fun signedBefore(user: com.quavobex.taole.server.User, days: Int) {
        // The sign-in activity is found by its `activity_name`, and `first` throws if none
        // matches. The loop dates one claim per day back from today at 09:00, each worth 5 and set
        // to status 1. For example, days = 6 gives claims dated 6, 5, 4, 3, 2 and 1 days ago.
        val activity = state.scoreActivities.first { it["activity_name"].asString == "签到领积分" }
        (days downTo 1).forEach { back ->
            state.points.addClaim(user.id, activity, 5, time = LocalDate.now().minusDays(back.toLong()).toString() + " 09:00:00").status = 1
        }
    }

    @Test
    fun taskCenterSignsInOnceADayAndCountsTheStreak() {
        val user = signIn()
        // Six claimed days before today, so the center should show a streak of 6 before today's
        // claim.
        signedBefore(user, 6)
        val home = TestServer.home()
        home.findViewById<View>(R.id.ll_home_tab_task_center).performClick()
        val center = TestServer.next(home, TaskCenterActivity::class.java)
        // Waiting for the streak counter also confirms that the center has loaded before its task
        // list is read.
        TestServer.runUntil { center.findViewById<TextView>(R.id.tv_consecutive_days).text.toString() == "6" }
        val tasks = TestServer.texts(center.findViewById(R.id.rv_task_content))
        // The task titles carry their progress counters, all at zero for a user who has done
        // nothing.
        assertTrue(tasks.toString(), tasks.containsAll(listOf("浏览 3 个赏池（0/3）", "购买指定盲盒（0/1）", "完成一次10连抽")))

        // the 7th day in a row is worth the day-7 tier: 20 points, claimed at once
        center.findViewById<View>(R.id.img_claim_signuin_score).performClick()
        // The server balance and the on-screen streak are checked in one condition, so the wait
        // ends only once the claim shows in both.
        TestServer.runUntil { user.scores == 20.0 && center.findViewById<TextView>(R.id.tv_consecutive_days).text.toString() == "7" }
        TestServer.runUntil { center.findViewById<TextView>(R.id.tv_current_points).text.toString() == "20" }
        // Only the newest note for this user is checked, so earlier notes cannot satisfy the
        // check.
        assertEquals("签到领积分", state.scoreNotes.last { it.userId == user.id }.reason)

        // the claim is spent for today
        val button = center.findViewById<TextView>(R.id.img_claim_signuin_score)
        // The same view that took the claim click now reads 今日已签到 and is disabled, so a second
        // claim on the same day cannot be made.
        TestServer.runUntil { button.text.toString() == "今日已签到" }
        assertTrue(!button.isEnabled)
    }

    @Test
    fun pointsLedgerFromThePointsMall() {
        val me = signIn()
        // A 30-point entry seeded directly, so the ledger has a row to show.
        TestServer.server.state.addScore(me, 30.0, "签到领积分")
        val mall = pointsMall()
        mall.findViewById<View>(R.id.tv_points_details).performClick()
        // The mall's ledger link leads to `PeachBlossomDetailsActivity`, not to
        // `PointsDetailActivity`.
        val ledger = TestServer.next(mall, com.quavobex.taole.ui.activity.user.PeachBlossomDetailsActivity::class.java)
        TestServer.runUntil { TestServer.texts(ledger.findViewById(R.id.rcv_peach_blossom_details)).contains("签到领积分") }
    }

    /**
     * Opens the mall through its home tab and returns the activity that this click started.
     */
    private fun pointsMall(): PointsMallActivity {
        val home = TestServer.home()
        home.findViewById<View>(R.id.ll_home_tab_points_mall).performClick()
        return TestServer.next(home, PointsMallActivity::class.java)
    }

    /** Opens the first item of the mall's tab [index] and confirms its exchange in the detail's dialog. */
    private fun exchangeFirst(mall: PointsMallActivity, index: Int, answer: String = "兑换成功"): PointsMallProductDetailActivity {
        // `index` is an adapter position in the product-type list. `!!` fails the test if that row
        // has no view holder.
        mall.findViewById<RecyclerView>(R.id.rv_product_type).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        TestServer.settle()
        // The mall holds several fragments, and the one in use is the resumed fragment whose view
        // is shown.
        val fragment = mall.supportFragmentManager.fragments.first { it.isResumed && it.view?.isShown == true }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.points_mall_list)
        TestServer.runUntil { (list.adapter?.itemCount ?: 0) > 0 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = TestServer.next(mall, PointsMallProductDetailActivity::class.java)
        // A non-empty product name means the detail has bound its data, so booking is not clicked
        // on an empty screen.
        TestServer.runUntil { detail.findViewById<TextView>(R.id.tv_product_name).text.isNotEmpty() }
        detail.findViewById<View>(R.id.ll_book_now_container).performClick()
        TestServer.latestDialog()!!.findViewById<View>(R.id.img_yes).performClick()
        // A successful exchange answers 兑换成功. Refusals pass in the server's message instead.
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == answer }
        return detail
    }

    @Test
    fun pointsMallRedeemsPointsForGoods() {
        val user = signIn(1000.0)
        val mall = pointsMall()
        TestServer.runUntil { mall.findViewById<TextView>(R.id.tv_current_points).text.toString() == "1000" }
        val detail = exchangeFirst(mall, 0)
        // The cost is parsed from the detail's label by removing the 积分 suffix, so "120积分" becomes
        // 120.0.
        val cost = detail.findViewById<TextView>(R.id.tv_exchangeType_type_top_info).text.toString().removeSuffix("积分").toDouble()
        assertTrue(cost > 0)
        // The delta is 0.0, so the balance must drop by exactly the shown cost.
        assertEquals(1000.0 - cost, user.scores, 0.0)
        // one item for its points (a points good has one sku; the detail sends a line per sku) waits in the backpack in state 13
        val lines = state.backpack(user)
        assertEquals(1, lines.size)
        // The redeemed line must sit in state 13 under an order of type 5.
        assertTrue(lines.all { it.state == 13 && it.order.type == 5 })
        assertEquals("积分兑换", state.scoreNotes.last { it.userId == user.id }.reason)

        // back in the mall: the balance, the redemption history
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(mall)
        // The balance is compared as a whole number after the forced resume. With a cost of 120 it
        // must read "880".
        TestServer.runUntil { mall.findViewById<TextView>(R.id.tv_current_points).text.toString() == (1000 - cost).toInt().toString() }
        mall.findViewById<View>(R.id.tv_points_mall_redemption_history).performClick()
        val name = detail.findViewById<TextView>(R.id.tv_product_name).text.toString()
        // The history dialog must list the product name and the cost as a negative whole number,
        // such as "-120".
        TestServer.runUntil { TestServer.latestDialog()?.let { TestServer.texts(it.window!!.decorView).containsAll(listOf(name, "-${cost.toInt()}")) } == true }
    }

    @Test
    fun pointsMallShowsItsRulesAndRefusesBeyondTheDailyLimit() {
        val user = signIn(1000.0)
        // Records 400 points already exchanged today by this user, so the exchange below is
        // refused with the daily-limit message.
        state.points.exchanges += com.quavobex.taole.server.Exchange(user.id, 4, 400.0)
        val mall = pointsMall()
        TestServer.viewWithText(mall.window.decorView, "规则")!!.performClick()
        TestServer.runUntil { TestServer.latestDialog()?.let { TestServer.texts(it.window!!.decorView).contains("规则说明") } == true }
        // Dismissing the rules dialog keeps `latestDialog` inside `exchangeFirst` pointing at the
        // confirm dialog.
        TestServer.latestDialog()!!.dismiss()
        exchangeFirst(mall, 0, "每日积分兑换上限500")
        // After the refusal the balance is unchanged and nothing reaches the backpack.
        assertEquals(1000.0, user.scores, 0.0)
        assertTrue(state.backpack(user).isEmpty())
    }

    @Test
    fun pointsMallTurnsABackpackPrizeIntoPoints() {
        val user = signIn(0.0)
        // A prize line in this user's backpack gives tab 1, which exchanges goods for points,
        // something to convert.
        val prize = state.addOrder(user, 1, 6).addLine(state.newId("OD"), "SK0005", 6, 39.0, "森林小鹿")
        val mall = pointsMall()
        val detail = exchangeFirst(mall, 1)
        // The gain is parsed from the bottom label in the same way as the cost. With a starting
        // balance of 0, the balance must equal the gain.
        val gain = detail.findViewById<TextView>(R.id.tv_exchangeType_type_bottom_info).text.toString().removeSuffix("积分").toDouble()
        assertTrue(gain > 0)
        assertEquals(gain, user.scores, 0.0)
        // The converted prize must have left the backpack.
        assertTrue(state.backpack(user).none { it.id == prize.id })
        assertEquals("物换积分", state.scoreNotes.last { it.userId == user.id }.reason)
    }

    @Test
    fun pointsDetailFromTheHubListsTheLedgerAndItsRules() {
        val user = signIn()
        state.addScore(user, 30.0, "签到领积分")
        // +30 then −12, so the detail must show 18.
        state.addScore(user, -12.0, "积分兑换")
        val home = TestServer.home()
        TestServer.clickTab(home, "我的")
        home.findViewById<View>(R.id.ll_profile_points).performClick()
        val detail = TestServer.next(home, PointsDetailActivity::class.java)
        TestServer.runUntil { detail.findViewById<TextView>(R.id.tv_current_points).text.toString() == "18" }
        val rows = TestServer.texts(detail.findViewById(R.id.rv_points_list))
        // The later entry, 积分兑换, must come before 签到领积分, so the list runs newest first.
        assertTrue(rows.toString(), rows.containsAll(listOf("积分兑换", "签到领积分")) && rows.indexOf("积分兑换") < rows.indexOf("签到领积分"))

        detail.findViewById<View>(R.id.btn_rules).performClick()
        // A substring match, so the rules title may carry other text around 积分规则.
        TestServer.runUntil { TestServer.latestDialog()?.let { TestServer.texts(it.window!!.decorView).any { t -> "积分规则" in t } } == true }
    }
}
