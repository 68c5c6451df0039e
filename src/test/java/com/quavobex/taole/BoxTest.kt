package com.quavobex.taole

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.quavobex.taole.ui.activity.blindbox.BlindBoxResultActivity
import com.quavobex.taole.ui.activity.blindbox.BlindBoxResultListActivity
import com.alipay.sdk.app.PayTask
import com.quavobex.taole.server.UserCoupon
import com.quavobex.taole.ui.fragment.BackpackFragment
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.server.boxes
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.blindbox.BbtBlindBoxDetailActivity
import com.quavobex.taole.ui.activity.blindbox.BlindBoxDetailActivity
import com.quavobex.taole.ui.activity.blindbox.PPTBlindBoxDetailActivity
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening a box from the home lists, routed by its kind; box detail; buying and drawing; paying a draw; the group box; the PPT box. */
@RunWith(RobolectricTestRunner::class)
class BoxTest : ServerTest() {

    /** Taps item [index] of the home list [listId] and returns the screen it starts. */
    private fun tapIntent(home: HomeActivity, listId: Int, index: Int): Intent {
        val list = home.findViewById<RecyclerView>(listId)
        TestServer.runUntil { (list.adapter?.itemCount ?: 0) > index }
        list.scrollToPosition(index)
        TestServer.runUntil { list.findViewHolderForAdapterPosition(index) != null }
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // a guest is asked to sign in first
        TestServer.latestDialog()?.findViewById<View>(R.id.tv_delete_confirm)?.performClick()
        var started: Intent? = null
        TestServer.runUntil { shadowOf(home).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    private fun tap(home: HomeActivity, listId: Int, index: Int): String? = tapIntent(home, listId, index).component?.className

    /** Opens the box [name] from the home lists, as a signed-in user would. */
    private fun <T : Activity> openBox(name: String, type: Class<T>): T {
        val home = TestServer.home()
        val intent = listOf(R.id.rv_bbt_blindbox_cards to 0, R.id.rv_bbt_blindbox_cards to 1, R.id.rv_strategy_cards to 0,
            R.id.rv_strategy_cards to 1, R.id.rv_strategy_cards to 2, R.id.rv_strategy_cards to 3)
            .asSequence().map { (list, index) -> tapIntent(home, list, index) }.first { it.getStringExtra("boxName") == name }
        return Robolectric.buildActivity(type, intent).setup().get().also { TestServer.settle() }
    }

    @Test
    fun aDrawPaidInPeachesShowsItsPrizesAndPutsThemInTheBackpack() = TestServer.keeping("BB0001") {
        val user = signIn()
        user.currency = 200.0
        TestServer.server.state.boxes.random = java.util.Random(7)
        val page = openBox("星河一番赏", BlindBoxDetailActivity::class.java)
        TestServer.runUntil { page.findViewById<TextView>(R.id.tv_blind_box_name).text.toString() == "星河一番赏" }
        val dialog = TestServer.orderDialog(page, R.id.ll_triple_draw)
        dialog.findViewById<View>(R.id.btn_submit_order).performClick()

        TestServer.runUntil { shadowOf(page).peekNextStartedActivity() != null }
        val result = TestServer.next(page, BlindBoxResultActivity::class.java)
        val won = TestServer.server.state.backpack(user)
        assertEquals(5, won.size)
        assertEquals(200.0 - 150, user.currency, 0.001)
        // the win is announced in a message (kind 3) naming the order, which the prize announcement opens
        assertEquals(won.first().order.id, TestServer.server.state.messages.single { it.userId == user.id && it.kind == 3 }.orderId)
        result.findViewById<View>(R.id.tv_open_box).performClick()
        val list = TestServer.next(result, BlindBoxResultListActivity::class.java)
        val names = won.map { TestServer.server.state.commodityOf(TestServer.server.state.sku(it.skuId)!!)["name"].asString }
        assertTrue(TestServer.texts(list.findViewById(R.id.rv_result_list)).containsAll(names))
        // 去背包提货 opens the backpack tab; the server holds the prizes there (orders/showcombineorders/ lists them)
        list.findViewById<View>(R.id.btn_go_to_bag).performClick()
        val bag = shadowOf(list).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, bag.component?.className)
        assertEquals(BackpackFragment::class.java, bag.getSerializableExtra("fragmentClass"))
        assertEquals(setOf(6), won.map { it.state }.toSet())
        // and the backpack it opens lists them, one card a kind of prize
        val home = org.robolectric.Robolectric.buildActivity(HomeActivity::class.java, bag).setup().get()
        TestServer.clickTab(home, "背包")
        TestServer.settle()
        val unshipped = home.supportFragmentManager.fragments.first { it is BackpackFragment }.childFragmentManager.fragments
            .first { it is com.quavobex.taole.ui.fragment.UnshippedBlindBoxFragment }
        TestServer.runUntil { unshipped.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_backpack)
            .adapter?.itemCount == won.map { it.skuId }.distinct().size }
    }

    private fun open(name: String = "星河一番赏"): BlindBoxDetailActivity =
        openBox(name, BlindBoxDetailActivity::class.java).also { page ->
            TestServer.runUntil { page.findViewById<TextView>(R.id.tv_blind_box_name).text.toString() == name }
        }

    /** Opens a 泡泡桃 or 混蛋赏 box [name] and waits until its page shows it. */
    private fun openPaopao(name: String): PPTBlindBoxDetailActivity =
        openBox(name, PPTBlindBoxDetailActivity::class.java).also { page ->
            TestServer.runUntil { TestServer.texts(page.window.decorView).contains(name) }
        }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    @Test
    fun alipayDrawsOnlyOnceThePaymentIsPaid() {
        val user = signIn()
        val page = open()
        // an order opened and closed agrees to nothing: the next one still waits for the tick
        page.findViewById<View>(R.id.ll_single_draw).performClick()
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<View>(R.id.btn_submit_order) != null }
        val dialog = TestServer.orderDialog(page, R.id.ll_single_draw)
        // the stand-in answers unpaid: no order, no draw
        dialog.findViewById<View>(R.id.btn_submit_order).performClick()
        TestServer.runUntil { toast() == "支付已取消" }
        val payments = TestServer.server.state.payments.values.filter { it.userId == user.id }
        assertEquals(listOf("WAIT_BUYER_PAY"), payments.map { it.state })
        assertTrue(TestServer.server.state.orders.values.none { it.userId == user.id })

        PayTask.setTestResultPaid(true)
        Thread.sleep(1100)  // the button takes one tap a second
        dialog.findViewById<View>(R.id.btn_submit_order).performClick()
        TestServer.runUntil { shadowOf(page).peekNextStartedActivity() != null }
        TestServer.next(page, BlindBoxResultActivity::class.java)
        val order = TestServer.server.state.orders.values.single { it.userId == user.id }
        assertEquals("2", order.fields["pay_way"].asString)
        assertEquals(1, order.lines.size)
        assertEquals("TRADE_SUCCESS", TestServer.server.state.payments[order.fields["pay_code"].asString]!!.state)
    }

    @Test
    fun peachesAndBlossomsPayTogetherAfterTheBestCoupon() {
        val user = signIn()
        user.currency = 100.0
        user.freeCurrency = 50
        val state = TestServer.server.state
        state.userCoupons += UserCoupon(state.userCoupons.size + 1, "CP0001", user.id, 0, "2026-12-01 00:00:00")
        val best = UserCoupon(state.userCoupons.size + 1, "CP0002", user.id, 0, "2026-12-01 00:00:00").also { state.userCoupons += it }
        val page = open()
        val dialog = TestServer.orderDialog(page, R.id.ll_single_draw)
        // of the two, the coupon taking most off is picked: 29.9 - 10
        TestServer.runUntil { dialog.findViewById<TextView>(R.id.tv_total_price).text.toString() == "19.9" }
        dialog.findViewById<View>(R.id.btn_submit_order).performClick()
        TestServer.runUntil { shadowOf(page).peekNextStartedActivity() != null }
        // blossoms pay at most 30% (floor 5.97 = 5), peaches the rest (ceil 14.9 = 15)
        assertEquals(85.0, user.currency, 0.001)
        assertEquals(45, user.freeCurrency)
        assertEquals(1, best.state)
        val order = state.orders.values.single { it.userId == user.id }
        assertEquals(listOf(15, 5), listOf(order.fields["peach_num"].asInt, order.fields["peach_blossom_num"].asInt))
    }

    @Test
    fun peachesTheServerFindsShortAreRefused() {
        val user = signIn()
        user.currency = 100.0
        val page = open()
        val dialog = TestServer.orderDialog(page, R.id.ll_single_draw)
        user.currency = 10.0  // spent elsewhere since the dialog read the balance
        dialog.findViewById<View>(R.id.btn_submit_order).performClick()
        TestServer.runUntil { toast() == "余额不足，请先充值" }
        assertEquals(10.0, user.currency, 0.001)
        assertTrue(TestServer.server.state.orders.values.none { it.userId == user.id })
    }

    @Test
    fun boxesOpenByTheirKindAndOnlyWhenSignedIn() {
        val guest = TestServer.home()
        assertEquals(PhoneCodeLoginActivity::class.java.name, tap(guest, R.id.rv_strategy_cards, 0))

        signIn()
        val home = TestServer.home()
        // each box's card shows what is left of its current single box
        TestServer.runUntil { (home.findViewById<RecyclerView>(R.id.rv_strategy_cards).adapter?.itemCount ?: 0) == 4 }
        assertTrue(TestServer.texts(home.findViewById(R.id.rv_strategy_cards)).none { it == "已售罄" })
        assertEquals(BbtBlindBoxDetailActivity::class.java.name, tap(home, R.id.rv_bbt_blindbox_cards, 0))
        assertEquals(BlindBoxDetailActivity::class.java.name, tap(home, R.id.rv_bbt_blindbox_cards, 1))
        val strategy = (0 until 4).map { tap(home, R.id.rv_strategy_cards, it) }
        assertEquals(listOf(BlindBoxDetailActivity::class.java.name, PPTBlindBoxDetailActivity::class.java.name,
            PPTBlindBoxDetailActivity::class.java.name, BlindBoxDetailActivity::class.java.name), strategy)
    }

    @Test
    fun aPaopaoDrawShowsItsResultDialogsThenTheBackpack() {
        val user = signIn()
        user.currency = 100.0
        val page = openPaopao("泡泡桃乐园")
        TestServer.orderDialog(page, R.id.ll_single_draw).findViewById<View>(R.id.btn_submit_order).performClick()
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<View>(R.id.tv_next_box) != null }
        val line = TestServer.server.state.backpack(user).single()
        val name = TestServer.server.state.commodityOf(TestServer.server.state.sku(line.skuId)!!)["name"].asString
        assertEquals(85.0, user.currency, 0.001)

        // the one prize shown, then the list of this draw, then the backpack
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_next_box).performClick()
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<View>(R.id.btn_go_to_bag) != null }
        assertTrue(TestServer.texts(TestServer.latestDialog()!!.window!!.decorView).contains(name))
        TestServer.latestDialog()!!.findViewById<View>(R.id.btn_go_to_bag).performClick()
        assertEquals(BackpackFragment::class.java, shadowOf(page).nextStartedActivity.getSerializableExtra("fragmentClass"))
    }

    @Test
    fun aGroupBoxTakesTheChosenQuantityUpToTheUsersLimit() {
        val user = signIn()
        user.currency = 100.0
        val page = openBox("桃乐爆爆桃", BbtBlindBoxDetailActivity::class.java)
        val quantity = page.findViewById<TextView>(R.id.tv_quantity)
        // the picker starts at what the user may still draw (join_draw_limit 5)
        TestServer.runUntil { quantity.text.toString() == "参团 5 次" }
        page.findViewById<View>(R.id.tv_quantity_plus).performClick()
        assertEquals("参团 5 次", quantity.text.toString())
        page.findViewById<View>(R.id.tv_quantity_minus).performClick()
        page.findViewById<View>(R.id.tv_quantity_minus).performClick()
        assertEquals("参团 3 次", quantity.text.toString())

        TestServer.orderDialog(page, R.id.iv_bbt_blind_box_detail_now_buy).findViewById<View>(R.id.btn_submit_order).performClick()
        TestServer.runUntil { TestServer.server.state.orders.values.any { it.userId == user.id } }
        val order = TestServer.server.state.orders.values.single { it.userId == user.id }
        // the group waits to fill before anything is drawn
        assertEquals(listOf(12, 3), listOf(order.state, order.fields["num"].asInt))
        assertEquals(70.0, user.currency, 0.001)
        // the paid draws are confirmed (x3); the reloading page's wait dialog opens over it
        TestServer.runUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(R.id.tv_num)?.text?.toString() == "x3" } }
        // the page reloads: the user may draw 2 more, and the group counts one joiner
        TestServer.runUntil { quantity.text.toString() == "参团 2 次" }
        TestServer.runUntil { TestServer.texts(page.window.decorView).contains("已参与1人") }
    }

    @Test
    fun aBoxPageShowsItsPrizesSwitchesBoxesAndShowsTheWinRecord() {
        val user = signIn()
        val state = TestServer.server.state
        // two draws from the second box, made before (a draw is a purchase's outcome: placed on the server directly);
        // seeded so that the record fits the dialog's rows (an A would bring its global prize along)
        state.boxes.random = java.util.Random(1)
        TestServer.drawOnServer(user) { addProperty("num", 2); addProperty("single_blindbox", "BB0002S2") }
        val page = open("萌物福福赏")
        val names = listOf("SK0003", "SK0006", "SK0010").map { state.commodityOf(state.sku(it)!!)["name"].asString }
        TestServer.runUntil { TestServer.texts(page.findViewById(R.id.rv_blind_box_contents)).containsAll(names) }
        assertEquals("40", page.findViewById<TextView>(R.id.tv_blind_box_remain_count).text.toString())

        TestServer.closeDialogs()
        page.findViewById<View>(R.id.img_select_box).performClick()
        val boxes = TestServer.latestDialog()!!.findViewById<RecyclerView>(R.id.rv_box_list)
        TestServer.runUntil { boxes.findViewHolderForAdapterPosition(1) != null }
        boxes.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestServer.runUntil { page.findViewById<TextView>(R.id.tv_blind_box_draw_count).text.toString() == "2" }
        assertEquals("38", page.findViewById<TextView>(R.id.tv_blind_box_remain_count).text.toString())

        TestServer.closeDialogs()
        page.findViewById<View>(R.id.btn_record).performClick()
        // each win with its prize, its rarity and the winner's masked nick
        val drawn = state.backpack(user).filter { "global" !in it.prizeName }  // a global prize won with an A comes along
        val wins = drawn.map { state.commodityOf(state.sku(it.skuId)!!)["name"].asString } +
            drawn.map { state.blindBox("BB0002")!!.getAsJsonObject("combination").getAsJsonObject(it.prizeName)["rarity"].asString }
        val masked = user.nick.first() + "*".repeat(user.nick.length - 2) + user.nick.last()
        try {
            TestServer.runUntil { TestServer.latestDialog()?.let { TestServer.texts(it.window!!.decorView).containsAll(wins + masked) } == true }
        } catch (e: AssertionError) {
            throw AssertionError("$wins $masked " + TestServer.latestDialog()?.let { TestServer.texts(it.window!!.decorView) }, e)
        }
    }

    @Test
    fun aDrawTheServerCannotMakeIsRefused517AndThePeachesGoBack() {
        val user = signIn()
        user.currency = 100.0
        val page = openPaopao("混蛋赏大作战")
        val dialog = TestServer.orderDialog(page, R.id.ll_single_draw)
        // meanwhile someone else takes all that was left in the box on sale
        TestServer.drawOnServer(signIn()) { addProperty("single_blindbox", "BB0005S1"); addProperty("is_all_in", true) }
        com.quavobex.taole.common.Constants.setCurrentUserId(user.id)
        dialog.findViewById<View>(R.id.btn_submit_order).performClick()
        TestServer.runUntil { toast() == "剩余赏品不足，款项将原路退回" }
        TestServer.runUntil { user.currency == 100.0 }
        assertTrue(TestServer.server.state.orders.values.none { it.userId == user.id })
    }

    @Test
    fun aCouponCoveringThePriceDrawsWithoutAPayment() {
        val user = signIn()
        val state = TestServer.server.state
        // the 一番赏 coupon, for this test, takes off the whole price
        val coupon = state.coupons.first { it["Id"].asString == "CP0005" }
        val condition = coupon["condition"].asString
        coupon.addProperty("condition", "0.00-29.90")
        try {
            state.userCoupons += UserCoupon(state.userCoupons.size + 1, "CP0005", user.id, 0, "2026-12-01 00:00:00")
            val page = open()
            TestServer.orderDialog(page, R.id.ll_single_draw).findViewById<View>(R.id.btn_submit_order).performClick()
            TestServer.runUntil { shadowOf(page).peekNextStartedActivity() != null }
            assertTrue(state.payments.values.none { it.userId == user.id })
            assertEquals(1, state.backpack(user).filter { "last" !in it.prizeName }.size)
            assertEquals(0.0, state.orders.values.single { it.userId == user.id }.fields["actual_fee"].asDouble, 0.0)
        } finally {
            coupon.addProperty("condition", condition)
        }
    }

    @Test
    fun aFuBoxPageShowsItsNoticeRulesShareAndFuDialogs() = TestServer.keeping("BB0002") {
        val user = signIn()
        // before: this user drew an A from the box on sale, and with it A's 福福桃 (global_bonu_a_1)
        TestServer.server.state.boxes.random = object : java.util.Random() { override fun nextInt(bound: Int) = 0 }
        TestServer.drawOnServer(user) { addProperty("remark", "萌物福福赏") }
        val page = open("萌物福福赏")
        TestServer.closeDialogs()
        fun shows(vararg texts: String) {
            TestServer.runUntil { TestServer.latestDialog()?.let { d -> val all = TestServer.texts(d.window!!.decorView)
                texts.all { t -> all.any { t in it } } } == true }
            TestServer.closeDialogs()
        }
        page.findViewById<View>(R.id.ll_announcement).performClick()
        shows("盲盒购物注意规则：本页为淘乐的盲盒购物注意规则全文。")
        page.findViewById<View>(R.id.iv_blind_box_detail_rules).performClick()
        shows("APP盲盒规则：本页为淘乐的APP盲盒规则全文。")
        page.findViewById<View>(R.id.iv_blind_box_share).performClick()
        shows("分享到", "微信", "朋友圈")

        val contents = page.findViewById<RecyclerView>(R.id.rv_blind_box_contents)
        val adapter = contents.adapter as com.quavobex.taole.ui.adapter.BlindBoxContentAdapter
        fun card(key: String) = contents.findViewHolderForAdapterPosition((0 until adapter.itemCount)
            .first { (adapter.getItem(it) as com.quavobex.taole.http.api.box.ShowBlindBoxApi.CombinationItem).rarity == key })!!.itemView
        // the 福 of A: already opened, by whom; the 福 of B (福桃 with the 2nd B): not yet, none of 2 Bs drawn
        card("a").findViewById<View>(R.id.img_fu).performClick()
        val masked = user.nick.first() + "*".repeat(user.nick.length - 2) + user.nick.last()
        shows("福福桃已开出", "恭喜${masked}开出福福桃！")
        card("b").findViewById<View>(R.id.img_fu).performClick()
        shows("福桃未开出", "购买到第2个B赏，即可获得“福桃”", "当前已开出0个B赏")
        // a hidden 福桃 shows as such, and opens the 福桃 rules
        assertTrue(TestServer.texts(card("global_bonus_hide_1")).contains("福桃"))
        card("global_bonus_hide_1").performClick()
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<android.webkit.WebView>(R.id.wv_agreement_content)
            ?.let { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("福桃规则：本页为淘乐的福桃规则全文。") } == true }
    }

    @Test
    fun aPaopaoBoxNoticeOpensAndItsWinRecordShowsTheFinishedBoxByRarity() = TestServer.keeping("BB0004") {
        val user = signIn()
        val state = TestServer.server.state
        // the first single box drawn out (this user took all that was left); the second is on sale
        val first = state.boxes.singlesOf("BB0004").first()
        TestServer.drawOnServer(user) { addProperty("single_blindbox", first.id); addProperty("is_all_in", true) }
        val page = openPaopao("泡泡桃乐园")
        TestServer.closeDialogs()
        page.findViewById<View>(R.id.ll_announcement).performClick()
        TestServer.runUntil { TestServer.latestDialog()?.let { d -> TestServer.texts(d.window!!.decorView)
            .any { "盲盒购物注意规则：" in it } } == true }
        TestServer.closeDialogs()
        page.findViewById<View>(R.id.btn_record).performClick()
        val dialog = TestServer.latestDialog()!!
        val records = dialog.findViewById<RecyclerView>(R.id.rv_win_records)
        // the box on sale keeps its record hidden; the one before shows its draws, newest first, with prize and rarity
        TestServer.runUntil { TestServer.texts(dialog.window!!.decorView).contains("第二弹") }
        assertEquals(0, records.adapter?.itemCount ?: 0)
        dialog.findViewById<View>(R.id.ppt_win_record_left_select).performClick()
        val notes = state.boxes.notes.filter { it.single == first }.reversed()
        TestServer.runUntil { records.adapter?.itemCount == notes.size && records.findViewHolderForAdapterPosition(1) != null }
        assertTrue(TestServer.texts(dialog.window!!.decorView).contains("第一弹"))
        notes.take(2).forEachIndexed { i, note ->
            val prize = state.blindBox("BB0004")!!.getAsJsonObject("combination").getAsJsonObject(note.key)
            assertTrue(TestServer.texts(records.findViewHolderForAdapterPosition(i)!!.itemView).containsAll(listOf(
                state.commodityOf(state.sku(note.skuId)!!)["name"].asString, prize["rarity"].asString)))
        }
    }
}
