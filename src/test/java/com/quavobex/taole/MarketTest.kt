/*
 * Tests the market side of the app under Robolectric against TestServer's in-memory state: the
 * market tab, the trade channel's tabs and search, publishing from the channel and from the
 * backpack, and a listing as seen by its seller, a fixed-price buyer and a bidder. Instead of
 * going through the app, setup writes state directly: prize gives a user a backpack line, listing
 * puts prizes on the market with optional bids, and buyer adds a user holding a given peach
 * balance. Each step taps a view, then waits through settle, runUntil or until for the server's
 * answer before checking toasts, adapter items, and state such as currency, bid and listing
 * states. Dialogs stack, so dialogView reads from the newest one.
 */
package com.quavobex.taole

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.quavobex.taole.server.Bid
import com.quavobex.taole.server.Listing
import com.quavobex.taole.server.OrderLine
import com.quavobex.taole.server.User
import com.quavobex.taole.server.market
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.mall.PaymentStatusActivity
import com.quavobex.taole.ui.activity.mall.SearchActivity
import com.quavobex.taole.ui.activity.market.TradeChannelActivity
import com.quavobex.taole.ui.activity.market.TradeDetailActivity
import com.quavobex.taole.ui.adapter.TradeCardAdapter
import com.quavobex.taole.ui.adapter.TradeDetailParticipantAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The market tab; the trade channel; publishing; the seller's side of a listing; buying; bidding. */
@RunWith(RobolectricTestRunner::class)
class MarketTest : ServerTest() {

    /**
     * A getter, so each use reads the current TestServer.server.state rather than one captured
     * when the test class is built.
     */
    private val state get() = TestServer.server.state

    /**
     * Opens home and switches it to the 集市 tab.
     */
    private fun market(): HomeActivity = TestServer.home().also { TestServer.clickTab(it, "集市") }

    private fun channel(): TradeChannelActivity = market().let { home ->
        home.findViewById<View>(R.id.ll_trade_channel).performClick()
        TestServer.next(home, TradeChannelActivity::class.java)
    }

    /** A prize of [user] in the backpack (another job's outcome). */
    private fun prize(user: User, skuId: String): OrderLine =
        state.addOrder(user, 1, 6).addLine(state.newId("OD"), skuId, 6, state.sku(skuId)!!["price"].asDouble)

    /** A listing of one of [seller]'s prizes, as publishing leaves it. */
    private fun listing(seller: User, skuId: String, fixed: Double, start: Double, vararg bids: Pair<User, Double>): Listing {
        // The prize is made first so that it exists as an order line before the listing holds it.
        val line = prize(seller, skuId)
        // The listing maps its single line to 6; a fixed price of 0.0 is how these tests make a
        // bidding-only listing. The line is moved to state 10, as publishing leaves it, and each
        // bid gets a new "OA" id and starts in state 2.
        return Listing(state.newId("GM"), seller.id, fixed, start, mapOf(line to 6)).also { listing ->
            line.state = 10
            bids.forEach { (buyer, price) -> listing.bids += Bid(state.newId("OA"), listing.id, buyer.id, price, 2) }
            // Registering it in market.listings last is what makes it visible to the channel.
            state.market.listings[listing.id] = listing
        }
    }

    /**
     * The buyer's peaches are stored as currency; the random suffix keeps the phone new.
     */
    private fun buyer(peaches: Double): User = state.addUser("139" + (10000000..99999999).random()).also { it.currency = peaches }

    /** Taps the clickable view that holds [text] under [root]; [settle] lets the answers in. */
    private fun tap(root: View, text: String, settle: Boolean = true) {
        // A missing text fails with every text under root listed.
        var view: View = TestServer.viewWithText(root, text) ?: error("no \"$text\" in ${TestServer.texts(root)}")
        // Climbs to the first clickable ancestor; if none is clickable, the cast of the root's
        // parent throws.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        // With settle = false the answer stays pending, so a second tap can race the first.
        if (settle) TestServer.settle()
    }

    private fun cards(channel: Activity): List<com.quavobex.taole.ui.adapter.TradeCardItem> {
        // Items come from the adapter, not from child views, so cards that are not laid out still
        // count.
        val adapter = channel.findViewById<RecyclerView>(R.id.rv_trade_channel).adapter as TradeCardAdapter
        return (0 until adapter.itemCount).map { adapter.getItem(it) }
    }

    /** Opens the card of [listing] from the channel's current list. */
    private fun open(channel: TradeChannelActivity, listing: Listing): TradeDetailActivity {
        // Waits until the listing's card is in the list before looking up its position.
        TestServer.runUntil { cards(channel).any { it.id == listing.id } }
        val rv = channel.findViewById<RecyclerView>(R.id.rv_trade_channel)
        // onItemClick is called directly with the card's adapter position, so the card needs no
        // laid-out view.
        channel.onItemClick(rv, rv, cards(channel).indexOfFirst { it.id == listing.id })
        // The detail counts as loaded once its start price reads the whole-number price with 桃子,
        // e.g. 201.0 gives "201桃子".
        return TestServer.next(channel, TradeDetailActivity::class.java).also { detail ->
            TestServer.runUntil { detail.findViewById<android.widget.TextView>(R.id.tv_start_price).text.startsWith("${listing.startPrice.toInt()}桃子") }
        }
    }

    /**
     * `!!` fails if no dialog is showing; the id is looked up in the newest dialog alone.
     */
    private fun dialogView(id: Int): View = TestServer.latestDialog()!!.findViewById(id)

    /** runUntil, telling on timeout what [what] shows and the latest toast. */
    private fun until(what: () -> Any?, done: () -> Boolean) = try { TestServer.runUntil(done = done) } catch (e: AssertionError) {
        // The timeout is rethrown as one naming what was shown and the latest toast, so the
        // failure tells where it stopped.
        throw AssertionError("timed out: ${what()}; toast ${ShadowToast.getTextOfLatestToast()}")
    }

    /** Taps [childId] in the participant row of [buyer]. */
    private fun tapRow(detail: TradeDetailActivity, buyer: User, childId: Int) {
        val rv = detail.findViewById<RecyclerView>(R.id.rv_participant_list)
        val adapter = rv.adapter as TradeDetailParticipantAdapter
        // Waits until the buyer's row is both in the adapter and bound to a view holder, since
        // only a bound row has views to tap.
        TestServer.runUntil { (0 until adapter.itemCount).any { adapter.getItem(it).account == buyer.id && rv.findViewHolderForAdapterPosition(it) != null } }
        val position = (0 until adapter.itemCount).first { adapter.getItem(it).account == buyer.id }
        rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(childId).performClick()
        // settle lets the tap's request answer before the caller goes on.
        TestServer.settle()
    }

    @Test
    fun marketTabShowsShelvesAndLeadsOn() {
        signIn(scores = 100.0)
        val home = market()
        val list = home.findViewById<RecyclerView>(R.id.rv_product_list)
        TestServer.runUntil { TestServer.texts(list).contains("星河猫咪手办") }
        assertTrue(TestServer.texts(list).contains("机甲少年潮玩"))

        // add to cart opens the product's detail dialog
        list.findViewById<View>(R.id.iv_add_cart).performClick()
        // The add-cart icon tapped is the first one found in the list; its dialog is dismissed
        // before the next step.
        TestServer.runUntil { TestServer.latestDialog() != null }
        TestServer.latestDialog()!!.dismiss()

        // another shelf: 今日上新 (集市上新)
        tap(home.findViewById(R.id.rv_product_type), "今日上新")
        TestServer.runUntil { TestServer.texts(list).contains("森林小鹿摆件") }
        // The new shelf replaces the list: the first shelf's 机甲少年潮玩 is gone.
        assertFalse(TestServer.texts(list).contains("机甲少年潮玩"))

        home.findViewById<View>(R.id.ll_market_search).performClick()
        // Search is checked only as the next started intent; that screen is not run.
        assertEquals(SearchActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.ll_trade_channel).performClick()
        TestServer.next(home, TradeChannelActivity::class.java)
        home.findViewById<View>(R.id.ll_my_peach).performClick()
        // My peaches opens a balance dialog over the home screen itself.
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<View>(R.id.tv_current_balance) != null }
    }

    @Test
    fun tradeChannelListsSearchesAndOpens() {
        val me = signIn(scores = 100.0)
        val other = buyer(0.0)
        // Four listings: a bidding-only one by another user, one with a fixed price of 153, one of
        // my own, and another user's that already holds my bid of 210.
        val biddingOnly = listing(other, "SK0001", 0.0, 51.0)
        val fixed = listing(other, "SK0003", 153.0, 137.0)
        val mine = listing(me, "SK0005", 0.0, 31.0)
        val bidOn = listing(other, "SK0007", 0.0, 201.0, me to 210.0)
        val channel = channel()
        // The channel's first list holds all four, mine included.
        TestServer.runUntil { cards(channel).map { it.id }.containsAll(listOf(biddingOnly.id, fixed.id, mine.id, bidOn.id)) }

        tap(channel.findViewById(R.id.rv_trade_channel_type_02), "一口价")
        TestServer.runUntil { cards(channel).any { it.id == fixed.id } }
        // 一口价 keeps the fixed-price listing and drops the bidding-only one.
        assertFalse(cards(channel).any { it.id == biddingOnly.id })

        // search by the goods' name
        tap(channel.findViewById(R.id.rv_trade_channel_type_02), "最新")
        TestServer.runUntil { cards(channel).any { it.id == biddingOnly.id } }
        channel.findViewById<EditText>(R.id.et_search_input).setText("机甲")
        // The keyword is applied at once, without waiting for the server, to the cards already
        // loaded.
        assertTrue(cards(channel).any { it.id == fixed.id })
        assertFalse(cards(channel).any { it.id == biddingOnly.id })
        // Clearing it keeps the keyword from filtering the tabs that follow.
        channel.findViewById<EditText>(R.id.et_search_input).setText("")

        tap(channel.findViewById(R.id.rv_trade_channel_type_01), "我发布的")
        // 我发布的 lists exactly my own listing.
        TestServer.runUntil { cards(channel).map { it.id } == listOf(mine.id) }
        // a tab tapped while the previous tab still loads is loaded after that answer, which is dropped
        tap(channel.findViewById(R.id.rv_trade_channel_type_01), "广场", settle = false)
        tap(channel.findViewById(R.id.rv_trade_channel_type_01), "我参与的")
        // Only the listing with my bid appears, so the 广场 answer that came back later was not
        // shown.
        TestServer.runUntil { cards(channel).map { it.id } == listOf(bidOn.id) }

        // started on a status of 我参与的, the channel highlights and loads that status
        val sold = listing(other, "SK0009", 0.0, 50.0, me to 60.0).also { it.marketState = 2; it.bids.single().state = 3 }
        // sold has marketState 2 and my bid in state 3; started with 2 and 1, the new channel must
        // list it alone.
        TradeChannelActivity.start(channel, 2, 1)
        val success = TestServer.next(channel, TradeChannelActivity::class.java)
        TestServer.runUntil { cards(success).map { it.id } == listOf(sold.id) }
        val statuses = success.findViewById<RecyclerView>(R.id.rv_trade_channel_type_02)
        // A status counts as highlighted when its text colour is common_color_FFA616; exactly one,
        // 交易成功, may be.
        val highlighted = (0 until statuses.childCount).map { statuses.getChildAt(it).findViewById<android.widget.TextView>(R.id.tv_trade_channel_status) }
            .filter { it.currentTextColor == success.getColor(R.color.common_color_FFA616) }.map { it.text.toString() }
        assertEquals(listOf("交易成功"), highlighted)

        // Back on the first channel, whose list is still 我参与的, the bid-on listing opens and shows
        // its start price.
        val detail = open(channel, bidOn)
        assertEquals("201桃子起", detail.findViewById<android.widget.TextView>(R.id.tv_start_price).text.toString())
    }

    @Test
    fun publishFromTheTradeChannel() {
        val me = signIn(scores = 100.0)
        // Two prizes of the same SKU, so select-all must take both.
        val prizes = listOf(prize(me, "SK0002"), prize(me, "SK0002"))
        val channel = channel()
        channel.findViewById<View>(R.id.iv_trade_channel_release).performClick()
        TestServer.runUntil { TestServer.texts(dialogView(R.id.rv_backpack_items)).isNotEmpty() }

        dialogView(R.id.btn_publish_trade).performClick()
        // Publishing with nothing selected is refused on the client with a toast.
        assertEquals("请选择要交易的商品", ShadowToast.getTextOfLatestToast())
        dialogView(R.id.ll_select_all).performClick()
        dialogView(R.id.btn_publish_trade).performClick()
        TestServer.settle()
        // The publish dialog is kept by reference because the price dialogs open above it and
        // become the newest.
        val publish = TestServer.latestDialog()!!

        // the fixed price (after its notice), then the starting bid
        dialogView(R.id.tv_set_fixed_price).performClick()
        // Setting a fixed price first shows a notice that must be confirmed.
        dialogView(R.id.tv_delete_confirm).performClick()
        TestServer.latestDialog()!!.findViewById<EditText>(R.id.et_price).setText("150")
        dialogView(R.id.btn_confirm).performClick()
        // A fixed price of 150 sets the start to 90% of it, 135; the next step overrides that with
        // 140.
        assertEquals("起拍价已自动调整为一口价的90%", ShadowToast.getTextOfLatestToast())
        publish.findViewById<View>(R.id.ll_starting_price_section).performClick()
        TestServer.latestDialog()!!.findViewById<EditText>(R.id.et_price).setText("140")
        dialogView(R.id.btn_confirm).performClick()
        publish.findViewById<View>(R.id.btn_publish_trade).performClick()
        // Confirming the summary sends the listing; the success toast marks the server's answer.
        dialogView(R.id.btn_confirm_publish).performClick()
        // On timeout the failure shows the last listing's seller and fixed price.
        until({ state.market.listings.values.last().let { it.sellerId to it.fixedPrice } }) { ShadowToast.getTextOfLatestToast() == "交易发布成功！" }

        val listing = state.market.listings.values.last { it.sellerId == me.id }
        assertEquals(150.0, listing.fixedPrice, 0.0)
        assertEquals(140.0, listing.startPrice, 0.0)
        // Both prizes are held by the one listing.
        assertEquals(prizes.toSet(), listing.lines.keys)
        // listed prizes leave the backpack
        assertTrue(state.backpack(me, setOf(6, 13)).isEmpty())
        // A successful publish starts PaymentStatusActivity from the channel.
        assertEquals(PaymentStatusActivity::class.java.name, shadowOf(channel).nextStartedActivity.component!!.className)
    }

    @Test
    fun publishFromTheBackpackWithAFixedPrice() {
        val me = signIn(scores = 100.0)
        val prize = prize(me, "SK0010")
        val home = TestServer.home()
        TestServer.clickTab(home, "背包")
        home.findViewById<View>(R.id.iv_trade).performClick()
        TestServer.runUntil { TestServer.texts(home.findViewById(R.id.rv_backpack)).isNotEmpty() }
        home.findViewById<View>(R.id.ll_select_all).performClick()
        // With all selected, this button leads to PublishTradeActivity with the chosen prizes.
        home.findViewById<View>(R.id.btn_package_mail).performClick()
        // turning the phone recreates the screen with the prizes it was given
        val publish = TestServer.next(home, com.quavobex.taole.ui.activity.backpack.PublishTradeActivity::class.java, recreated = true)

        // only a fixed price: the starting bid follows at 90%
        publish.findViewById<View>(R.id.tv_set_fixed_price).performClick()
        dialogView(R.id.tv_delete_confirm).performClick()
        TestServer.latestDialog()!!.findViewById<EditText>(R.id.et_price).setText("20")
        // A fixed price of 20 is the only price given here.
        dialogView(R.id.btn_confirm).performClick()
        publish.findViewById<View>(R.id.btn_publish_trade).performClick()
        dialogView(R.id.btn_confirm_publish).performClick()
        until({ prize.state }) { ShadowToast.getTextOfLatestToast() == "交易发布成功！" }
        val listing = state.market.listings.values.last { it.sellerId == me.id }
        // 20 × 0.9 = 18, the start price set without asking.
        assertEquals(20.0 to 18.0, listing.fixedPrice to listing.startPrice)
        // State 10 is the state a listed prize is in.
        assertEquals(10, prize.state)
        // The payment status screen follows from the publish screen.
        TestServer.next(publish, PaymentStatusActivity::class.java)
    }

    @Test
    fun sellerRefusesAcceptsAndRevokes() {
        val me = signIn(scores = 100.0)
        val first = buyer(500.0)
        val second = buyer(500.0)
        // Two bids on my listing, 120 and 130, by buyers holding 500 peaches each; kept has no
        // bids.
        val sold = listing(me, "SK0004", 0.0, 100.0, first to 120.0, second to 130.0)
        val kept = listing(me, "SK0006", 0.0, 40.0)
        val channel = channel()
        // My own listings are opened from 我发布的.
        tap(channel.findViewById(R.id.rv_trade_channel_type_01), "我发布的")
        val detail = open(channel, sold)
        detail.findViewById<View>(R.id.iv_trading_rules).performClick()
        // The rules dialog is waited for until its full text has loaded, then closed.
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<android.widget.TextView>(R.id.tv_agreement_content)?.text?.contains("本页为淘乐的集市规则全文") == true }
        TestServer.latestDialog()!!.dismiss()

        // The higher bid of 130 is refused first, and the refusal confirmed.
        tapRow(detail, second, R.id.tv_refuse_price)
        dialogView(R.id.tv_delete_confirm).performClick()
        // the refusal's answer reloads the page behind a wait dialog; the next tap waits for it
        TestServer.runUntil { sold.bids.first { it.buyerId == second.id }.state == 2 && ShadowToast.getTextOfLatestToast()?.startsWith("已成功拒绝") == true && !detail.isShowDialog }

        // Then the lower bid of 120 is accepted.
        tapRow(detail, first, R.id.tv_offer_price)
        dialogView(R.id.btn_confirm).performClick()
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "背包物品交易成功" }
        // the trade moves exactly the accepted bid
        assertEquals(380.0, first.currency, 0.0)
        assertEquals(500.0, second.currency, 0.0)
        assertEquals(120.0, me.currency, 0.0)
        // The sold prize moves into the buyer's backpack.
        assertEquals(listOf("SK0004"), state.backpack(first).map { it.skuId })
        // marketState 2 marks the listing sold.
        assertEquals(2, sold.marketState)

        // the other listing is taken back: its prize returns to the backpack
        val again = open(channel, kept)
        again.findViewById<View>(R.id.tv_revoke_product).performClick()
        dialogView(R.id.tv_delete_confirm).performClick()
        // Revoking finishes the detail screen.
        TestServer.runUntil { again.isFinishing }
        // The revoked prize line is back in state 6.
        assertEquals(6, kept.lines.keys.single().state)
    }

    @Test
    fun buyerBuysAtTheFixedPrice() {
        val me = signIn(scores = 100.0)
        // 50 peaches: enough for the listing fixed at 40, short of the one fixed at 80.
        me.currency = 50.0
        val seller = buyer(0.0)
        // Fixed at 80 with a start of 70; the cheaper one is fixed at 40.
        val listing = listing(seller, "SK0006", 80.0, 70.0)
        val cheaper = listing(seller, "SK0009", 40.0, 30.0)
        val channel = channel()
        val detail = open(channel, listing)

        // pay taps buy now, confirms the notice, waits for the method list to show the balance of
        // 50, picks the method by its text and pays.
        fun pay(method: String, on: TradeDetailActivity = detail) {
            on.findViewById<View>(R.id.btn_buy_now).performClick()
            dialogView(R.id.tv_delete_confirm).performClick()
            TestServer.runUntil { TestServer.texts(dialogView(R.id.rv_payment_methods)).any { it.contains("50") } }
            tap(dialogView(R.id.rv_payment_methods), method)
            dialogView(R.id.btn_pay).performClick()
            TestServer.settle()
        }
        // the balance is short
        pay("余额支付")
        // The balance check fails on the price of 80 and names the balance; the payment dialog is
        // then dismissed by hand.
        assertEquals("余额不足，当前余额：50", ShadowToast.getTextOfLatestToast())
        TestServer.latestDialog()!!.dismiss()

        // Alipay top-up, not paid: nothing moves
        pay("支付宝支付")
        // The Alipay choice creates a payment record on the server; another 500 ms shows that
        // nothing follows it.
        TestServer.runUntil { state.payments.values.any { it.userId == me.id } }
        TestServer.advance(500)
        assertEquals(50.0, me.currency, 0.0)
        // The listing stays on sale in state 1.
        assertEquals(1, listing.marketState)

        // After setTestResultPaid(true) the same Alipay path must go on to complete the trade.
        PayTask.setTestResultPaid(true)
        pay("支付宝支付")
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "背包物品交易成功" }
        // 80 recharged and 80 paid: the buyer keeps 50, the seller gets the price
        assertEquals(50.0, me.currency, 0.0)
        // The seller, starting at 0, gets the full 80.
        assertEquals(80.0, seller.currency, 0.0)
        assertEquals(listOf("SK0006"), state.backpack(me).map { it.skuId })
        assertEquals(listOf("SK0009"), state.backpack(seller).map { it.skuId })

        // with enough peaches the balance pays
        pay("余额支付", open(channel, cheaper))
        // The toast alone matches the earlier trade's, so the wait also needs a second prize in my
        // backpack.
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "背包物品交易成功" && state.backpack(me).size == 2 }
        // 50 − 40 = 10 for me; 80 + 40 = 120 for the seller.
        assertEquals(10.0, me.currency, 0.0)
        assertEquals(120.0, seller.currency, 0.0)
    }

    @Test
    fun buyerBidsAndWithdraws() {
        val me = signIn(scores = 100.0)
        // 300 peaches; the listing starts at 100 and already holds another buyer's bid of 150.
        me.currency = 300.0
        val listing = listing(buyer(0.0), "SK0008", 0.0, 100.0, buyer(500.0) to 150.0)
        val detail = open(channel(), listing)

        fun offer(amount: String) {
            detail.findViewById<View>(R.id.btn_make_offer).performClick()
            TestServer.latestDialog()!!.findViewById<EditText>(R.id.et_offer_amount).setText(amount)
            dialogView(R.id.btn_confirm_price).performClick()
        }
        offer("")
        // An empty amount is refused on the client and checked at once.
        assertEquals("请输入出价金额", ShadowToast.getTextOfLatestToast())
        offer("90")
        // 90 is under the start of 100, also refused on the client.
        assertEquals("出价不能低于100桃子", ShadowToast.getTextOfLatestToast())

        // above the start price, below the best bid: the server refuses it
        fun pay() {
            dialogView(R.id.btn_confirm_offer).performClick()
            // The pay dialog is ready once its method list shows the balance of 300.
            TestServer.runUntil { TestServer.texts(dialogView(R.id.rv_payment_methods)).any { it.contains("300") } }
            dialogView(R.id.btn_pay).performClick()
        }
        offer("120")
        pay()
        // 120 passes the client's start check but not the server's, since the best bid is 150.
        until({ listing.bids.map { it.buyerId to it.price } }) { ShadowToast.getTextOfLatestToast() == "出价失败，请重试" }
        // The refused bid left no entry of mine.
        assertFalse(listing.bids.any { it.buyerId == me.id })

        offer("160")
        pay()
        // 160 is above 150, so the bid is stored as mine in state 1.
        until({ listing.bids.map { it.buyerId to it.price } }) { listing.bids.any { it.buyerId == me.id && it.state == 1 } }
        assertEquals(160.0, listing.bids.last().price, 0.0)

        // My bid is withdrawn from its participant row, and the withdrawal confirmed.
        tapRow(detail, me, R.id.tv_revoke_price)
        dialogView(R.id.tv_delete_confirm).performClick()
        // the withdrawal's answer reloads the page; the test ends after it, so that it can't reach the next test
        TestServer.runUntil { listing.bids.last().state == 2 && !detail.isShowDialog }
        // a bid moves no peaches until the seller accepts it
        assertEquals(300.0, me.currency, 0.0)
    }
}
