/*
 * Checks mall orders by calling orders/addorder on a TaoleServer of its own, with no Android
 * runner, then reading the stored order, SKU stock and the user's coupon from server.state. Every
 * line is sent with a price of 1.0, so the asserted totals can only come from the server's own
 * catalogue prices.
 */
package com.quavobex.taole

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quavobex.taole.server.Reply
import com.quavobex.taole.server.TaoleServer
import com.quavobex.taole.server.UserCoupon
import org.junit.Assert.assertEquals
import org.junit.Test

/** The server's rules for a mall order (orders/addorder/ order_type 2): prices, coupons and stock. */
class MallRulesTest {

    // asked directly, without HTTP, on a server of its own
    private val server = TaoleServer()
    private val state = server.state
    private val user = state.addUser("13900000001")

    /**
     * The coupon may be null, which Gson's addProperty stores as JSON null; the user's id is
     * passed with the call, and each pair becomes one commodity_msg entry with its sku_id and num.
     */
    private fun order(coupon: String?, shipping: Double, vararg lines: Pair<String, Int>): Reply =
        server.answer("orders/addorder", emptyMap(), JsonObject().apply {
            addProperty("order_type", 2); addProperty("coupon", coupon); addProperty("transportation_expenses", shipping)
            add("commodity_msg", JsonArray().apply { lines.forEach { (sku, num) ->
                add(JsonObject().apply { addProperty("sku_id", sku); addProperty("num", num); addProperty("price", 1.0) }) } })
        }, user.id, null)

    /**
     * Reads available_num from the SKU's JSON; `!!` fails on an unknown SKU.
     */
    private fun stock(sku: String) = state.sku(sku)!!["available_num"].asInt

    @Test
    fun pricesComeFromTheCatalogueAndTheCouponTakesItsDiscount() {
        // A coupon is granted by appending an unused entry, state 0, whose id is the list size
        // plus one.
        state.userCoupons += UserCoupon(state.userCoupons.size + 1, "CP0003", user.id, 0, "2026-12-01")
        val before = stock("SK0001") to stock("SK0009")
        val reply = order("CP0003", 10.0, "SK0001" to 2, "SK0009" to 1)
        assertEquals(200, reply.code)
        val order = state.orders[(reply.data as Map<*, *>)["orderId"]]!!
        // 2 × 89 + 15 = 193; + 10 shipping − 15 off
        assertEquals(193.0, order.fields["total_price"].asDouble, 1e-9)
        assertEquals(15.0, order.fields["coupon_price"].asDouble, 1e-9)
        // 193 + 10 shipping − 15 coupon = 188.
        assertEquals(188.0, order.fields["actual_fee"].asDouble, 1e-9)
        // Three lines for two SK0001 and one SK0009: the order holds one line per unit bought.
        assertEquals(3, order.lines.size)
        assertEquals((before.first - 2) to (before.second - 1), stock("SK0001") to stock("SK0009"))
        // State 1 marks the coupon as used by this order.
        assertEquals(1, state.userCoupons.single { it.userId == user.id }.state)
        // a used coupon is not taken twice
        assertEquals(500, order("CP0003", 0.0, "SK0001" to 1).code)
    }

    @Test
    fun aCouponBelowItsThresholdAndShortStockAreRefusedWithNoChange() {
        state.userCoupons += UserCoupon(state.userCoupons.size + 1, "CP0001", user.id, 0, "2026-12-01")
        val before = stock("SK0009")
        // 15 is under CP0001's 20
        assertEquals(500, order("CP0001", 0.0, "SK0009" to 1).code)
        // The refusal leaves the coupon at state 0, still unused.
        assertEquals(0, state.userCoupons.single { it.userId == user.id }.state)
        // SK0004 holds 2: three are short (517), and nothing is taken
        val short = order(null, 0.0, "SK0009" to 1, "SK0004" to 3)
        assertEquals(517, short.code)
        // SK0009 comes first in the order, yet its stock is unchanged too: a short line refuses
        // the whole order before anything is taken.
        assertEquals(before to 2, stock("SK0009") to stock("SK0004"))
        assertEquals(0, state.orders.values.count { it.userId == user.id })
    }
}
