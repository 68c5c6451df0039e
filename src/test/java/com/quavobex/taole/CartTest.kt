/*
 * Drives the mall's shopping screens through Robolectric against an in-process TestServer and
 * checks both what is shown and the server state that results. Helpers open screens in a fixed
 * chain (home, mall, product detail or cart), and each waits for content to load before a test
 * acts. Tests seed cart lines, coupons and addresses directly into TestServer.server.state. They
 * then tap through dialogs and activities, and compare toasts, totals and the stored carts,
 * orders, payments and stock. Checkout results come back through Robolectric's recorded activity
 * starts and results.
 */
package com.quavobex.taole

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.google.gson.JsonObject
import com.quavobex.taole.server.Address
import com.quavobex.taole.server.CartLine
import com.quavobex.taole.server.User
import com.quavobex.taole.server.UserCoupon
import com.quavobex.taole.server.mall
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.mall.MallActivity
import com.quavobex.taole.ui.activity.mall.OrderCheckoutActivity
import com.quavobex.taole.ui.activity.mall.PaymentStatusActivity
import com.quavobex.taole.ui.activity.mall.ProductDetailActivity
import com.quavobex.taole.ui.activity.mall.ShoppingCartActivity
import com.quavobex.taole.ui.activity.user.AddressListActivity
import com.quavobex.taole.ui.activity.user.MyOrderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Choosing a SKU and adding it to the cart, buying now, the cart, checkout and payment, the payment result. */
@RunWith(RobolectricTestRunner::class)
class CartTest : ServerTest() {

    /**
     * A getter, so each use re-reads the server's current state object instead of holding the one
     * from construction.
     */
    private val state get() = TestServer.server.state

    /**
     * Polls through TestServer.runUntil, advancing the test server by 20 before every check, so
     * pending server replies and UI posts get a chance to run between checks.
     */
    private fun waitFor(done: () -> Boolean) = TestServer.runUntil { TestServer.advance(20); done() }

    /**
     * Waits for a view with the text to appear, then clicks the nearest view at or above it that
     * has a click listener, since labels often sit inside a clickable container. If no such
     * ancestor exists, first() throws.
     */
    private fun tap(root: View, text: String) {
        waitFor { TestServer.viewWithText(root, text) != null }
        generateSequence(TestServer.viewWithText(root, text)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /**
     * Walks up from the view with the text to the RecyclerView's direct child, giving the whole
     * item view for clicks and findViewById. Unlike tap it does not wait, and the !! throws if the
     * text is not yet bound.
     */
    private fun row(list: RecyclerView, text: String): View =
        generateSequence(TestServer.viewWithText(list, text)!!) { it.parent as? View }.first { it.parent == list }

    /**
     * Opens the mall from the home tab and returns only once the product list has bound five rows,
     * which the product lookups in later helpers rely on.
     */
    private fun mall(): MallActivity {
        val home = TestServer.home()
        home.findViewById<View>(R.id.ll_home_tab_item).performClick()
        return TestServer.next(home, MallActivity::class.java).also { mall ->
            waitFor { mall.findViewById<RecyclerView>(R.id.rv_products).childCount == 5 }
        }
    }

    /**
     * Returns after the detail page shows its customer-service label, which is used as the sign
     * that the product has loaded.
     */
    private fun detail(name: String): ProductDetailActivity {
        val mall = mall()
        row(mall.findViewById(R.id.rv_products), name).performClick()
        return TestServer.next(mall, ProductDetailActivity::class.java).also { detail ->
            waitFor { TestServer.texts(detail.window.decorView).contains("客服") }
        }
    }

    /**
     * Unlike mall() and detail(), this does not wait for content; callers wait for the list's row
     * count themselves.
     */
    private fun cart(): ShoppingCartActivity {
        val mall = mall()
        mall.findViewById<View>(R.id.iv_cart).performClick()
        return TestServer.next(mall, ShoppingCartActivity::class.java)
    }

    /** Taps the checkout's submit button, which takes one tap a second (of real time). */
    private fun submit(checkout: OrderCheckoutActivity) {
        Thread.sleep(1100)
        checkout.findViewById<View>(R.id.btn_submit_order).performClick()
    }

    /**
     * Builds an address whose id is "AD" plus the user id and appends it to the server state, so
     * the address list and the order can find it. The returned Address lets tests compare the
     * order's address field.
     */
    private fun seedAddress(user: User) = Address("AD${user.id}", user.id, JsonObject().apply {
        addProperty("recipient", "桃小乐"); addProperty("recipient_tel", "13800001111"); addProperty("province", "浙江省")
        addProperty("city", "杭州市"); addProperty("area", "西湖区"); addProperty("detail_address", "文三路1号")
        addProperty("operate_time", "2026-12-01 10:00:00")
    }, true).also { state.addresses += it }

    /**
     * Adding while signed out must raise a login prompt and leave the detail page open. Signed in,
     * repeated adds of one SKU merge into a single cart line, and an over-stock add is refused.
     */
    @Test
    fun chooseSkuAndAddToCartAccumulates() {
        // signed out, adding asks to log in first
        com.quavobex.taole.common.Constants.clearUserInfo()
        // Uses the SKU dialog's own add button, which is what triggers the login check here.
        val signedOut = detail("星河猫咪")
        signedOut.findViewById<View>(R.id.btn_add_to_cart).performClick()
        TestServer.latestDialog()!!.findViewById<View>(R.id.btn_add_to_cart).performClick()
        val login = TestServer.latestDialog()!!
        assertTrue(TestServer.texts(login.window!!.decorView).contains("是否去登录？"))
        TestServer.settle()
        assertFalse(signedOut.isFinishing)

        val user = signIn()
        val detail = detail("星河猫咪")
        detail.findViewById<View>(R.id.btn_add_to_cart).performClick()
        val dialog = TestServer.latestDialog()!!
        // the first SKU comes chosen
        waitFor { TestServer.viewWithText(dialog.window!!.decorView, "蓝") != null }
        // Raises the quantity from 1 to 2, so the badge must read 2 after the add.
        dialog.findViewById<View>(R.id.tv_quantity_plus).performClick()
        dialog.findViewById<View>(R.id.btn_add_to_cart).performClick()
        waitFor { state.mall.cart.any { it.userId == user.id } }
        waitFor { detail.findViewById<TextView>(R.id.tv_cart_count).text.toString() == "2" }

        // A second add with the default quantity of 1 merges into the existing line: 2 + 1 = 3,
        // with no new line for the same SKU.
        detail.findViewById<View>(R.id.btn_add_to_cart).performClick()
        val again = TestServer.latestDialog()!!
        again.findViewById<View>(R.id.btn_add_to_cart).performClick()
        waitFor { detail.findViewById<TextView>(R.id.tv_cart_count).text.toString() == "3" }
        assertEquals(listOf("SK0001" to 3), state.mall.cart.filter { it.userId == user.id }.map { it.skuId to it.num })

        // three of a SKU that has two left are refused, and the cart stays as it was
        val other = detail("机甲少年")
        other.findViewById<View>(R.id.btn_add_to_cart).performClick()
        val limited = TestServer.latestDialog()!!
        tap(limited.window!!.decorView, "限定版")
        // Two taps take the quantity from 1 to 3, one more than the two in stock, so the server
        // must reject the add.
        repeat(2) { limited.findViewById<View>(R.id.tv_quantity_plus).performClick() }
        limited.findViewById<View>(R.id.btn_add_to_cart).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "加入购物车失败，请重试" }
        assertEquals(listOf("SK0001" to 3), state.mall.cart.filter { it.userId == user.id }.map { it.skuId to it.num })
    }

    /**
     * Checks that buy-now bypasses the cart and opens checkout with the limited edition, one unit
     * at ¥199.
     */
    @Test
    fun buyNowOpensCheckoutWithTheChosenSku() {
        signIn()
        val detail = detail("机甲少年")
        detail.findViewById<View>(R.id.btn_buy_now).performClick()
        val dialog = TestServer.latestDialog()!!
        tap(dialog.window!!.decorView, "限定版")
        dialog.findViewById<View>(R.id.btn_buy_now).performClick()
        val checkout = TestServer.next(detail, OrderCheckoutActivity::class.java)
        waitFor { TestServer.texts(checkout.window.decorView).contains("机甲少年潮玩") }
        assertEquals("¥199", checkout.findViewById<TextView>(R.id.tv_total_amount).text.toString())
    }

    /**
     * Prices are derived from the asserted totals. SK0001 is 89 (167 with SK0005 deselected gives
     * 89), so two SK0005 cost 78. Doubling SK0001 gives 89·2+78 = 256; switching it to SK0002
     * gives 276, so SK0002 is 99 and two of it are 198.
     */
    @Test
    fun cartSelectQuantitySkuDeleteAndCheckout() {
        val user = signIn()
        // Seeds cart lines straight into server state, taking ids from nextCartId so they do not
        // collide with lines the app creates.
        state.mall.cart += CartLine(state.mall.nextCartId++, user.id, "SK0001").apply { num = 1 }
        state.mall.cart += CartLine(state.mall.nextCartId++, user.id, "SK0005").apply { num = 2 }
        val cart = cart()
        val list = cart.findViewById<RecyclerView>(R.id.rv_shopping_cart)
        val total = cart.findViewById<TextView>(R.id.tv_total_price)
        waitFor { list.childCount == 2 }
        assertEquals("¥167", total.text.toString())

        // the total follows the selection
        row(list, "森林小鹿摆件").findViewById<View>(R.id.cb_cart_item_select).performClick()
        waitFor { total.text.toString() == "¥89" }
        assertEquals(false, state.mall.cart.first { it.userId == user.id && it.skuId == "SK0005" }.selected)
        // Select-all turns the deselected line back on, so the total returns to 89 + 78 = 167.
        cart.findViewById<View>(R.id.ll_select_all).performClick()
        waitFor { total.text.toString() == "¥167" }

        // quantity, then another SKU for the first line
        row(list, "星河猫咪手办").findViewById<View>(R.id.btn_quantity_increase).performClick()
        waitFor { total.text.toString() == "¥256" }
        row(list, "星河猫咪手办").findViewById<View>(R.id.tv_cart_product_spec).performClick()
        // Waits for the submit button to be visible, because the SKU dialog opened from the cart
        // is not usable until its SKUs load.
        waitFor { TestServer.latestDialog()?.findViewById<View>(R.id.btn_submit)?.visibility == View.VISIBLE }
        val sku = TestServer.latestDialog()!!
        tap(sku.window!!.decorView, "粉")
        sku.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { total.text.toString() == "¥276" }
        // Changing the SKU keeps the line's quantity of 2, so the line is found by num and then
        // checked for SK0002.
        assertEquals("SK0002", state.mall.cart.first { it.userId == user.id && it.num == 2 && it.skuId != "SK0005" }.skuId)

        // delete in manage mode, after confirming
        cart.getTitleBar()!!.rightView.performClick()
        row(list, "森林小鹿摆件").findViewById<View>(R.id.cb_cart_item_select).performClick()
        waitFor { !state.mall.cart.first { it.userId == user.id && it.skuId == "SK0005" }.selected }
        row(list, "星河猫咪手办").findViewById<View>(R.id.cb_cart_item_select).performClick()
        waitFor { state.mall.cart.none { it.userId == user.id && it.selected } }
        cart.findViewById<View>(R.id.btn_checkout_delete).performClick()
        // Deleting with nothing selected only shows a toast and opens no confirm dialog.
        assertTrue(ShadowToast.showedToast("请选择要删除的商品"))
        row(list, "森林小鹿摆件").findViewById<View>(R.id.cb_cart_item_select).performClick()
        waitFor { state.mall.cart.first { it.userId == user.id && it.skuId == "SK0005" }.selected }
        cart.findViewById<View>(R.id.btn_checkout_delete).performClick()
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm).performClick()
        waitFor { list.childCount == 1 }
        assertEquals(listOf("SK0002"), state.mall.cart.filter { it.userId == user.id }.map { it.skuId })

        // Leaving manage mode restores the checkout button; with nothing selected, checkout is
        // refused with a toast.
        cart.getTitleBar()!!.rightView.performClick()
        cart.findViewById<View>(R.id.btn_checkout).performClick()
        assertTrue(ShadowToast.showedToast("请选择要结算的商品"))
        cart.findViewById<View>(R.id.ll_select_all).performClick()
        waitFor { total.text.toString() == "¥198" }
        cart.findViewById<View>(R.id.btn_checkout).performClick()
        val checkout = TestServer.next(cart, OrderCheckoutActivity::class.java)
        waitFor { TestServer.texts(checkout.window.decorView).contains("星河猫咪手办") }
    }

    /**
     * One SKU at 129 plus a seeded coupon in state 0. Checkout applies the best coupon, 15 off,
     * for 114; the order only exists after a paid result, and payment marks the coupon state as 1
     * and empties the cart.
     */
    @Test
    fun checkoutPaysTheOrderAndShowsTheResult() {
        val user = signIn()
        state.mall.cart += CartLine(state.mall.nextCartId++, user.id, "SK0003").apply { num = 1 }
        state.userCoupons += UserCoupon(state.userCoupons.size + 1, "CP0003", user.id, 0, "2026-12-01")
        val cart = cart()
        waitFor { cart.findViewById<RecyclerView>(R.id.rv_shopping_cart).childCount == 1 }
        cart.findViewById<View>(R.id.btn_checkout).performClick()
        val checkout = TestServer.next(cart, OrderCheckoutActivity::class.java)
        val total = checkout.findViewById<TextView>(R.id.tv_total_amount)
        // the best coupon: 15 off 129
        waitFor { total.text.toString() == "¥114" }
        // the coupon list: taking the chosen one off, then choosing it again
        checkout.findViewById<View>(R.id.sll_select_coupon).performClick()
        val couponDialog = TestServer.latestDialog()!!
        val coupons = couponDialog.findViewById<RecyclerView>(R.id.rv_coupons)
        waitFor { TestServer.viewWithText(coupons, "商品满减券，满80.00可用") != null }
        // Tapping the chosen coupon removes it (total 129), and tapping it again restores it
        // (114), so the dialog toggles rather than only selecting.
        row(coupons, "商品满减券，满80.00可用").performClick()
        waitFor { total.text.toString() == "¥129" }
        row(coupons, "商品满减券，满80.00可用").performClick()
        waitFor { total.text.toString() == "¥114" }
        couponDialog.findViewById<View>(R.id.btn_submit).performClick()

        // no address yet
        submit(checkout)
        assertTrue(ShadowToast.showedToast("请先选择收货地址"))
        val address = seedAddress(user)
        checkout.findViewById<View>(R.id.ll_order_checke_no_ads_info).performClick()
        // The address list is started for a result, so it is built by hand from the recorded
        // intent and its result is fed back to checkout.
        val intent = shadowOf(checkout).nextStartedActivityForResult
        val list = Robolectric.buildActivity(AddressListActivity::class.java, intent.intent).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.rv_address_list)
        waitFor { rows.childCount == 1 }
        rows.getChildAt(0).performClick()
        val result = shadowOf(list)
        shadowOf(checkout).receiveResult(intent.intent, result.resultCode, result.resultIntent)
        waitFor { TestServer.texts(checkout.window.decorView).contains("桃小乐") }

        // the shipping rules are confirmed first
        submit(checkout)
        // The first submit with an address only raises the shipping-rules confirmation; paying
        // needs another submit.
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm).performClick()

        // unpaid: no order, the cart stays
        submit(checkout)
        waitFor { ShadowToast.getTextOfLatestToast() == "支付已取消" }
        assertTrue(state.orders.values.none { it.userId == user.id })

        PayTask.setTestResultPaid(true)
        submit(checkout)
        waitFor { state.orders.values.any { it.userId == user.id } }
        val order = state.orders.values.single { it.userId == user.id }
        // The stored actual fee must be the discounted 114.0, not the 129 list price.
        assertEquals(114.0, order.fields["actual_fee"].asDouble, 1e-9)
        assertEquals(address.id, order.fields["address"].asString)
        assertEquals(1, state.userCoupons.single { it.userId == user.id }.state)
        waitFor { state.mall.cart.none { it.userId == user.id } }
        val status = TestServer.next(checkout, PaymentStatusActivity::class.java)

        // the result, 猜你喜欢, and the way on to the orders or home
        val recommended = status.findViewById<RecyclerView>(R.id.rv_recommend_products)
        waitFor { recommended.childCount == 3 }
        val shown = TestServer.texts(status.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("支付成功啦！", "猜你喜欢", "星河猫咪手办", "星河一番赏")))
        // the box's card shows its image too
        waitFor { row(recommended, "星河一番赏").findViewById<android.widget.ImageView>(R.id.iv_product_image).drawable != null }
        status.findViewById<View>(R.id.btn_view_order).performClick()
        // Each button's started activity is read from the shadow's queue of starts, so the two
        // checks see the two taps in order.
        assertEquals(MyOrderActivity::class.java.name, shadowOf(status).nextStartedActivity.component!!.className)
        status.findViewById<View>(R.id.btn_back_home).performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(status).nextStartedActivity.component!!.className)
    }

    /**
     * Cart holds 3 of SK0004 while only 2 are available. The payment succeeds, but the order
     * cannot be filled, so the payment must be refunded, no order stored and the stock left at 2.
     */
    @Test
    fun checkoutShortOfStockRefundsThePayment() {
        val user = signIn()
        seedAddress(user)
        // more than the two left, put in the cart before the stock fell
        state.mall.cart += CartLine(state.mall.nextCartId++, user.id, "SK0004").apply { num = 3 }
        val cart = cart()
        waitFor { cart.findViewById<RecyclerView>(R.id.rv_shopping_cart).childCount == 1 }
        cart.findViewById<View>(R.id.btn_checkout).performClick()
        val checkout = TestServer.next(cart, OrderCheckoutActivity::class.java)
        waitFor { TestServer.texts(checkout.window.decorView).contains("桃小乐") }
        checkout.findViewById<View>(R.id.ll_shopping_cart_remind).performClick()
        PayTask.setTestResultPaid(true)
        submit(checkout)
        waitFor { ShadowToast.showedToast("机甲少年潮玩库存不足") }
        // Takes this user's latest payment record, which is the one this checkout just made.
        val payment = state.payments.values.last { it.userId == user.id }
        waitFor { payment.refunded > 0 }
        assertTrue(state.orders.values.none { it.userId == user.id })
        assertEquals(2, state.sku("SK0004")!!["available_num"].asInt)
    }
}
