/*
 * UI tests under Robolectric against the shared TestServer. Each test seeds orders, prizes and
 * payments straight into server state, then clicks through the backpack, my-orders, order-detail
 * and draw-record screens. It checks what those screens show and what the server records
 * afterwards. delivered walks from home to the backpack tab and its delivered subtab.
 * confirmDialog taps the confirm button of whatever dialog is latest and lets pending work finish.
 * The top-level paidPostage and seedPickup build a paid postage payment and a pickup order
 * directly, so tests skip the payment and packing flows.
 */
package com.quavobex.taole

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.server.Address
import com.quavobex.taole.server.Order
import com.quavobex.taole.server.OrderLine
import com.quavobex.taole.server.Payment
import com.quavobex.taole.server.User
import com.quavobex.taole.server.ship
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.user.DrawRecordActivity
import com.quavobex.taole.ui.activity.user.MyOrderActivity
import com.quavobex.taole.ui.activity.user.OrderDetailActivity
import com.quavobex.taole.ui.fragment.BackpackFragment
import com.quavobex.taole.ui.fragment.DeliveredBlindBoxFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Delivered pickup orders and their detail, my orders, order detail, draw records. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest : ServerTest() {

    /**
     * A getter, so each access reads TestServer.server at that moment.
     */
    private val server get() = TestServer.server

    private fun delivered(): Pair<HomeActivity, View> {
        val home = TestServer.home()
        TestServer.clickTab(home, "背包")
        // first throws if the fragment is not attached yet; the tab click must come first.
        val backpack = home.supportFragmentManager.fragments.first { it is BackpackFragment }
        clickText(backpack.requireView(), "已提货")
        val fragment = backpack.childFragmentManager.fragments.first { it is DeliveredBlindBoxFragment }
        // Waits for the delivered list to load before the view is returned, so callers can read
        // its rows at once.
        TestServer.settle()
        return home to fragment.requireView()
    }

    private fun confirmDialog() {
        // The !! fails at once when no dialog is open, so callers must have opened the confirm
        // dialog first.
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm).performClick()
        TestServer.settle()
    }

    @Test
    fun cancelAPickupFromItsDetailReturnsThePrizesAndRefundsThePostage() {
        val user = signIn()
        val lines = seedPrizes(user, "SK0001" to 2)
        val payment = paidPostage(user)
        // The postage payment makes this pickup carry a fee of 10.0 and the payment's id as its
        // pay code.
        val pickup = seedPickup(user, lines, seedAddress(user, "周取件", true), payment)
        val (home, list) = delivered()
        // The row for the new pickup shows its id and the not-yet-shipped label.
        assertTrue(TestServer.texts(list).containsAll(listOf(pickup.id, "待发货")))

        list.findViewById<RecyclerView>(R.id.rv_delivered_orders).getChildAt(0).performClick()
        val detail = TestServer.next(home, OrderDetailActivity::class.java)
        assertEquals("周取件", detail.findViewById<TextView>(R.id.tv_receiver_name).text.toString())
        detail.findViewById<View>(R.id.btn_cancel_order).performClick()
        confirmDialog()
        // The refund is done asynchronously, so the test waits for refunded to turn positive
        // before checking the result.
        TestServer.runUntil { payment.refunded > 0 }
        assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast())
        assertEquals(9, pickup.state)
        // Cancelling returns both seeded lines from state 3, where seedPickup put them, to state
        // 6, and the backpack again holds two items.
        assertEquals(listOf(6, 6), lines.map { it.state })
        assertEquals(2, server.state.backpack(user).size)
        TestServer.runUntil { detail.findViewById<View>(R.id.btn_cancel_order).visibility == View.GONE }
    }

    @Test
    fun aShippedPickupShowsItsLogisticsAndIsConfirmed() {
        val user = signIn()
        val lines = seedPrizes(user, "SK0003" to 1, "SK0005" to 2)
        // With no payment, seedPickup records a fee of 0.0 and a pay code of "T" followed by the
        // order id.
        val pickup = seedPickup(user, lines, seedAddress(user, "吴收件", true), null)
        server.ship(pickup)
        val (home, list) = delivered()
        assertTrue(TestServer.texts(list).contains("待收货"))
        list.findViewById<RecyclerView>(R.id.rv_delivered_orders).getChildAt(0).performClick()
        val detail = TestServer.next(home, OrderDetailActivity::class.java)
        assertEquals("顺丰速运", detail.findViewById<TextView>(R.id.tv_order_detail_logistics_company).text.toString())
        // The tracking number is the one ship stored in the order's fields.
        assertEquals(pickup.fields["tracking_number"].asString, detail.findViewById<TextView>(R.id.tv_order_detail_logistics_number).text.toString())
        // A shipped order offers no cancel button.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btn_cancel_order).visibility)
        // customer service: no WeChat here, so its dialog
        detail.findViewById<View>(R.id.btn_contact).performClick()
        // Only a dialog that has a close button counts as the customer-service dialog.
        assertNotNull(TestServer.latestDialog()?.findViewById<View>(R.id.iv_close))
        TestServer.latestDialog()!!.dismiss()

        detail.findViewById<View>(R.id.tv_confirm_order).performClick()
        confirmDialog()
        TestServer.runUntil { detail.findViewById<View>(R.id.tv_confirm_order).visibility == View.GONE }
        // Confirming receipt moves the pickup to state 3.
        assertEquals(3, pickup.state)
        // A kind 5 message titled 已发货 must exist for this user.
        assertTrue(server.state.messages.any { it.userId == user.id && it.kind == 5 && it.title == "已发货" })
    }

    @Test
    fun myOrdersByTypeConfirmReceiptAndDelete() {
        val user = signIn()
        // A mall order whose pay code is "PAY" plus its id, with one line of SK0002 at 12.9.
        val mall = server.state.addOrder(user, 2, 3).apply { fields.addProperty("pay_code", "PAY$id")
            addLine(server.state.newId("OD"), "SK0002", 3, 12.9) }
        val pickup = seedPickup(user, seedPrizes(user, "SK0006" to 1), seedAddress(user, "郑买家", true), null)
        server.ship(pickup)
        val home = TestServer.home()
        TestServer.clickTab(home, "我的")
        home.findViewById<View>(R.id.ll_profile_order).performClick()
        val orders = TestServer.next(home, MyOrderActivity::class.java)
        val rows = orders.findViewById<RecyclerView>(R.id.rv_orders)
        // Both seeded orders are listed before any type tab is chosen.
        TestServer.runUntil { rows.adapter!!.itemCount == 2 }

        clickText(orders.findViewById(R.id.rv_order_types), "提货单")
        TestServer.runUntil { rows.adapter!!.itemCount == 1 }
        rows.getChildAt(0).findViewById<View>(R.id.btn_confirm_order).performClick()
        confirmDialog()
        // Confirming from the list row moves the pickup to state 3, as the detail screen does.
        TestServer.runUntil { pickup.state == 3 }

        clickText(orders.findViewById(R.id.rv_order_types), "商城直购")
        // The row shows the pay code, not the order id, after its label.
        TestServer.runUntil { rows.adapter!!.itemCount == 1 && TestServer.texts(rows).contains("订单号：PAY${mall.id}") }
        // its detail shows the price with its cents
        rows.getChildAt(0).performClick()
        val detail = TestServer.next(orders, OrderDetailActivity::class.java)
        // The price may appear in either product list, and 12.9 is shown without a trailing zero.
        TestServer.runUntil { listOf(R.id.rv_shipped_products, R.id.rv_pending_products)
            .flatMap { TestServer.texts(detail.findViewById(it)) }.contains("¥12.9") }
        rows.getChildAt(0).findViewById<View>(R.id.btn_del_order).performClick()
        confirmDialog()
        // Deleting the mall order sets it to state 5 and drops it from the list.
        TestServer.runUntil { mall.state == 5 }
        TestServer.runUntil { rows.adapter!!.itemCount == 0 }
    }

    @Test
    fun drawRecordsByKind() {
        val user = signIn()
        // draws from each box's first single box (第一弹), as the draw route names them; the group box's joins twice
        for ((box, sku) in listOf("BB0001" to "SK0004", "BB0003" to "SK0005", "BB0005" to "SK0002", "BB0004" to "SK0009")) {
            // Each draw order records its box and that box's first single box, which is the box id
            // plus "S1".
            server.state.addOrder(user, 1, 6).apply { fields.addProperty("blind_box_id", box); fields.addProperty("single_blindbox", "${box}S1")
                fields.addProperty("num", if (box == "BB0003") 2 else 1); addLine(server.state.newId("OD"), sku, 6, 9.9, "B赏") }
        }
        try {
            val home = TestServer.home()
            TestServer.clickTab(home, "我的")
            home.findViewById<View>(R.id.ll_profile_box_record).performClick()
            val records = TestServer.next(home, DrawRecordActivity::class.java)
            val rows = records.findViewById<RecyclerView>(R.id.rv_draw_record_list)
            TestServer.runUntil { rows.adapter!!.itemCount == 4 }
            clickText(records.findViewById(R.id.rv_order_types), "爆爆桃")
            TestServer.runUntil { rows.adapter!!.itemCount == 1 }
            // The 爆爆桃 tab keeps only the BB0003 draw, and its row shows the num of 2 as the join
            // count.
            assertTrue(TestServer.texts(rows).containsAll(listOf("森林小鹿摆件", "参团场次：第一弹", "参团次数：2次", "爆爆桃ID：BB0003S1")))
            // the 泡泡桃 tab: the draws of 泡泡桃乐园 (the newest) and 混蛋赏大作战, both drawn the 混蛋赏 way
            clickText(records.findViewById(R.id.rv_order_types), "泡泡桃")
            TestServer.runUntil { rows.adapter!!.itemCount == 2 }
            assertTrue(TestServer.texts(rows).containsAll(listOf("泡泡桃ID：BB0004S1", "参与场次：第一弹")))
            clickText(records.findViewById(R.id.rv_order_types), "商城直购")
            // Draw orders do not appear under the mall-purchase tab.
            TestServer.runUntil { rows.adapter!!.itemCount == 0 }
        } finally {
            // the seeded draws leave the boxes: the group box's page counts the joiners of its single box
            server.state.orders.values.removeIf { it.userId == user.id }
        }
    }
}

/** A paid postage payment of [user], as the fake Alipay holds it after paying. */
fun paidPostage(user: User): Payment = Payment(TestServer.server.state.newId("PO"), user.id, 10.0, 1).also {
    // Marked as successfully traded and stored under its id, so the server finds it as already
    // paid.
    it.state = "TRADE_SUCCESS"
    TestServer.server.state.payments[it.id] = it
}

/** A pickup order of [lines] to [address], as pack and mail leaves it. */
fun seedPickup(user: User, lines: List<OrderLine>, address: Address, payment: Payment?): Order {
    val state = TestServer.server.state
    return state.addOrder(user, 3, 1).apply {
        // The order's postage and actual fee both equal the payment amount, or 0.0 when there is
        // no payment.
        val fee = if (payment != null) payment.amount else 0.0
        fields.addProperty("address", address.id)
        fields.addProperty("transportation_expenses", fee)
        fields.addProperty("actual_fee", fee)
        fields.addProperty("pay_code", payment?.id ?: "T$id")
        fields.addProperty("pay_way", 2)
        // Keeps the ids of the backpack lines taken, so they can be traced back from the pickup.
        fields.add("taken_lines", com.google.gson.JsonArray().apply { lines.forEach { add(it.id) } })
        // Each source line moves to state 3 and is copied into the order as a new line under a
        // fresh OD id, with its sku and price.
        lines.forEach { it.state = 3; addLine(state.newId("OD"), it.skuId, 1, it.price) }
    }
}
