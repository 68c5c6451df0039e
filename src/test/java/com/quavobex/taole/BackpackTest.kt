package com.quavobex.taole

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.quavobex.taole.server.User
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.backpack.PackageMailActivity
import com.quavobex.taole.ui.activity.mall.PaymentStatusActivity
import com.quavobex.taole.ui.activity.market.TradeChannelActivity
import com.quavobex.taole.ui.activity.user.AddressListActivity
import com.quavobex.taole.ui.adapter.BackpackAdapter
import com.quavobex.taole.ui.fragment.BackpackFragment
import com.quavobex.taole.ui.fragment.UnshippedBlindBoxFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The backpack tab, its rules and agreements, an item's detail, pack and mail. */
@RunWith(RobolectricTestRunner::class)
class BackpackTest : ServerTest() {

    @Test
    fun backpackModesFilterAndRuleMarquees() {
        val user = signIn()
        // prizes of three grades won one after another (the presale figure first)
        seedPrizes(user, "SK0007" to 1)
        for ((sku, grade) in listOf("SK0009" to "A赏", "SK0001" to "C赏", "SK0005" to "B赏")) {
            TestServer.server.state.addOrder(user, 1, 6).addLine(TestServer.server.state.newId("OD"), sku, 6, 1.0, grade)
        }
        val (_, unshipped) = backpack()
        val grid = unshipped.requireView()
        val items = grid.findViewById<RecyclerView>(R.id.rv_backpack)
        // the grades of the prizes the grid holds, in its order
        fun grades() = (items.adapter as BackpackAdapter).data.joinToString("") { it.prizeName.take(1) }
        // 同类物品 first: kind by kind
        assertEquals("CBAA", grades())

        // the category filter: the sorts, then goods in stock only (the presale figure leaves)
        fun pick(category: String) {
            grid.findViewById<View>(R.id.tv_all).performClick()
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            // a popup window is not laid out under Robolectric: lay its list out as the window would
            popup.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            popup.layout(0, 0, popup.measuredWidth, popup.measuredHeight)
            clickText(popup, category)
        }
        pick("赏品等级")
        TestServer.runUntil { grades() == "AABC" }
        // the latest won first
        pick("入手时间")
        TestServer.runUntil { grades() == "BCAA" }
        pick("现货")
        TestServer.runUntil { items.adapter!!.itemCount == 3 }
        assertEquals("现货", grid.findViewById<TextView>(R.id.tv_all).text.toString())

        // each mode that selects shows its rules marquee
        grid.findViewById<View>(R.id.iv_pack_mail).performClick()
        TestServer.runUntil { grid.findViewById<TextView>(R.id.tv_draw_progress).text.contains("APP背包规则滚动条：") }
        grid.findViewById<View>(R.id.iv_trade).performClick()
        TestServer.runUntil { grid.findViewById<TextView>(R.id.tv_trade_progress).text.contains("APP交易规则滚动条：") }
        assertEquals(View.GONE, grid.findViewById<View>(R.id.ll_backpack_rules_container).visibility)
    }

    @Test
    fun packAndMailTwoPrizesPayingThePostage() {
        val user = signIn()
        // two kinds of prize from one draw
        val lines = seedPrizes(user, "SK0001" to 1, "SK0003" to 1)
        seedAddress(user, "陈收货", true)
        val other = seedAddress(user, "林备用", false)
        val (home, unshipped) = backpack()
        val grid = unshipped.requireView()
        grid.findViewById<View>(R.id.iv_pack_mail).performClick()
        TestServer.settle()
        grid.findViewById<View>(R.id.btn_package_mail).performClick()
        assertEquals("请先选择要打包邮寄的商品", ShadowToast.getTextOfLatestToast())

        // two items pay the postage
        grid.findViewById<RecyclerView>(R.id.rv_backpack).run { getChildAt(0).performClick(); getChildAt(1).performClick() }
        assertEquals("已选2件", grid.findViewById<TextView>(R.id.tv_selected_count).text.toString())
        assertEquals("¥10", grid.findViewById<TextView>(R.id.tv_total_price).text.toString())
        grid.findViewById<View>(R.id.btn_package_mail).performClick()
        // turning the phone recreates the screen with the prizes it was given
        val mail = TestServer.next(home, PackageMailActivity::class.java, recreated = true)
        assertEquals("陈收货", mail.findViewById<TextView>(R.id.tv_receiver_name).text.toString())
        assertEquals("¥10", mail.findViewById<TextView>(R.id.tv_delivery_fee).text.toString())

        // the address is picked from the list in its select mode
        mail.findViewById<View>(R.id.ll_package_mail_ads_info).performClick()
        val addresses = TestServer.next(mail, AddressListActivity::class.java)
        clickText(addresses.findViewById(R.id.rv_address_list), "林备用")
        assertTrue(addresses.isFinishing)
        shadowOf(mail).receiveResult(addresses.intent, android.app.Activity.RESULT_OK, shadowOf(addresses).resultIntent)
        assertEquals("林备用", mail.findViewById<TextView>(R.id.tv_receiver_name).text.toString())

        // not agreed yet: agreeing in the dialog goes on to pay; the stand-in answers unpaid, nothing is ordered
        mail.findViewById<View>(R.id.btn_submit_package).performClick()
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "支付已取消" }
        assertTrue(TestServer.server.state.orders.values.none { it.userId == user.id && it.type == 3 })

        PayTask.setTestResultPaid(true)
        Thread.sleep(1100) // the submit button lets one click through a second, by the wall clock
        mail.findViewById<View>(R.id.btn_submit_package).performClick()
        waitFor { mail.isFinishing }
        TestServer.next(mail, PaymentStatusActivity::class.java)
        val pickup = TestServer.server.state.orders.values.single { it.userId == user.id && it.type == 3 }
        assertEquals(listOf(3, 3), lines.map { it.state })
        assertEquals(2, pickup.lines.size)
        assertEquals(other.id, pickup.fields["address"].asString)
        assertEquals(10.0, pickup.fields["transportation_expenses"].asDouble, 0.0)
        assertTrue(TestServer.server.state.backpack(user).isEmpty())
        assertTrue(TestServer.server.state.messages.any { it.userId == user.id && it.kind == 5 && it.orderId == pickup.id })
    }

    @Test
    fun itemDetailLeadsToTheTradeChannelAndTheRulesDialogsShowTheirArticles() {
        val user = signIn()
        seedPrizes(user, "SK0003" to 1)
        val (home, unshipped) = backpack()
        val grid = unshipped.requireView()
        grid.findViewById<RecyclerView>(R.id.rv_backpack).getChildAt(0).performClick()
        val detail = TestServer.latestDialog()!!
        TestServer.runUntil { detail.findViewById<TextView>(R.id.tv_product_name).text.toString() == "机甲少年潮玩" }
        detail.findViewById<View>(R.id.btn_go_market).performClick()
        assertEquals(TradeChannelActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // the agreements: one article per button
        grid.findViewById<View>(R.id.iv_menu).performClick()
        val agreements = TestServer.latestDialog()!!
        val content = agreements.findViewById<TextView>(R.id.tv_agreement_content)
        TestServer.runUntil { content.text.contains("APP交易须知：") }
        agreements.findViewById<View>(R.id.btn_shipping_agreement).performClick()
        TestServer.runUntil { content.text.contains("APP退换货须知：") }
        agreements.findViewById<View>(R.id.btn_confirm).performClick()

        // the rules under each marquee
        grid.findViewById<View>(R.id.iv_pack_mail).performClick()
        grid.findViewById<View>(R.id.ll_backpack_rules_container).performClick()
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<TextView>(R.id.tv_agreement_content)?.text?.contains("APP背包规则：") == true }
        TestServer.latestDialog()!!.findViewById<View>(R.id.btn_confirm).performClick()
        grid.findViewById<View>(R.id.iv_trade).performClick()
        grid.findViewById<View>(R.id.ll_trade_rules_container).performClick()
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<TextView>(R.id.tv_agreement_content)?.text?.contains("APP交易规则：") == true }
    }

    private fun backpack(): Pair<HomeActivity, Fragment> {
        val home = TestServer.home()
        TestServer.clickTab(home, "背包")
        TestServer.settle()
        val backpack = home.supportFragmentManager.fragments.first { it is BackpackFragment }
        return home to backpack.childFragmentManager.fragments.first { it is UnshippedBlindBoxFragment }
    }
}

/** Waits for [done] while letting the app's clock run (the payment stand-in takes its time). */
fun waitFor(done: () -> Boolean) = TestServer.runUntil { TestServer.advance(100); done() }

/** Puts prizes won in a draw into [user]'s backpack (a blind-box order's lines in state 6), as a draw would. */
fun seedPrizes(user: User, vararg skus: Pair<String, Int>): List<com.quavobex.taole.server.OrderLine> {
    val state = TestServer.server.state
    val order = state.addOrder(user, 1, 6)
    return skus.flatMap { (sku, count) ->
        List(count) { order.addLine(state.newId("OD"), sku, 6, state.sku(sku)!!["price"].asDouble, "A赏") }
    }
}
