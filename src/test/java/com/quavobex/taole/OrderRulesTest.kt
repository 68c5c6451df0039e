/*
 * Calls the server's order and address endpoints through answer, with no UI, and checks reply
 * codes and the state they leave. JUnit makes a new instance for each test, so every test gets a
 * fresh TaoleServer and user. ask builds a JSON body from its pairs, normalizes the path and
 * returns only the reply code. seedAddressOn creates an address through the same endpoint and
 * returns its Id, which later requests use.
 */
package com.quavobex.taole

import com.google.gson.JsonObject
import com.quavobex.taole.server.TaoleServer
import com.quavobex.taole.server.User
import com.quavobex.taole.server.identifyAddress
import com.quavobex.taole.server.postage
import com.quavobex.taole.server.ship
import org.junit.Assert.assertEquals
import org.junit.Test

/** The server's rules for orders and addresses: state moves, postage, address parsing, a single default address. */
class OrderRulesTest {

    private val server = TaoleServer()
    private val user: User = server.state.addUser("13700000000")

    /**
     * Each pair becomes a JSON field; mapOf keeps the last value when a key repeats.
     */
    private fun ask(path: String, vararg fields: Pair<String, Any>): Int {
        val body = TaoleServer.gson.toJsonTree(mapOf(*fields)).asJsonObject
        // Lowercasing and trimming slashes turns "orders/RevokeDeliveryOrder" into
        // "orders/revokedeliveryorder", so callers may write paths in any case.
        return server.answer(path.lowercase().trim('/'), emptyMap(), body, user.id, null).code
    }

    @Test
    fun orderStateMovesTheServerAllows() {
        val pickup = server.state.addOrder(user, 3, 1)
        // Before ship, moving the order to state 3 or to state 5 is refused with 500.
        assertEquals(500, ask("orders/modifyodlstate", "state" to 3, "odl_list" to listOf(pickup.id)))
        assertEquals(500, ask("orders/modifyodlstate", "state" to 5, "odl_list" to listOf(pickup.id)))
        server.ship(pickup)
        // After shipping, the order can no longer be revoked, but both state moves are now
        // accepted.
        assertEquals(500, ask("orders/RevokeDeliveryOrder", "order_id" to pickup.id))
        assertEquals(200, ask("orders/modifyodlstate", "state" to 3, "odl_list" to listOf(pickup.id)))
        assertEquals(200, ask("orders/modifyodlstate", "state" to 5, "odl_list" to listOf(pickup.id)))
        assertEquals(5, pickup.state)

        val pending = server.state.addOrder(user, 3, 1)
        // An order that was never shipped revokes to state 9, and a second revoke of it is
        // refused.
        assertEquals(200, ask("orders/RevokeDeliveryOrder", "order_id" to pending.id))
        assertEquals(9, pending.state)
        assertEquals(500, ask("orders/RevokeDeliveryOrder", "order_id" to pending.id))
    }

    @Test
    fun postageIsTenYuanForTwoItemsOrFewerAndMustBePaid() {
        // The boundary is between 2 and 3 items: 10.0 for one or two, 0.0 from three on.
        assertEquals(10.0, postage(1), 0.0)
        assertEquals(10.0, postage(2), 0.0)
        assertEquals(0.0, postage(3), 0.0)
        val address = seedAddressOn(server, user)
        fun order(num: Int) = ask("orders/addorder", "order_type" to 3, "address" to address, "pay_code" to "T1",
            "commodity_msg" to listOf(mapOf("sku_id" to "SK0001", "num" to num, "price" to 89.0)))
        // Two items owe 10 in postage, and this request is refused. Three items owe none, and that
        // request passes.
        assertEquals(500, order(2))
        assertEquals(200, order(3))
        // single throws unless exactly one order has type 3, so the refused request must not have
        // stored an order.
        assertEquals(0.0, server.state.orders.values.single { it.type == 3 }.fields["transportation_expenses"].asDouble, 0.0)
    }

    @Test
    fun pastedAddressesAreParsed() {
        val spaced = server.identifyAddress("张三 13812345678 浙江省杭州市西湖区文三路8号")
        assertEquals(listOf("张三", "13812345678", "浙江省", "杭州市", "西湖区", "文三路8号"),
            listOf(spaced["person"], spaced["phonenum"], spaced["province"], spaced["city"], spaced["county"], spaced["detail"]))
        // short names and another order, with commas
        val short = server.identifyAddress("上海浦东新区世纪大道1号，13900001111，王五")
        assertEquals(listOf("王五", "13900001111", "上海市", "上海市", "浦东新区", "世纪大道1号"),
            listOf(short["person"], short["phonenum"], short["province"], short["city"], short["county"], short["detail"]))
    }

    @Test
    fun theDefaultAddressStaysSingle() {
        val first = seedAddressOn(server, user, default = true)
        val second = seedAddressOn(server, user, default = true)
        fun defaults() = server.state.addresses.filter { it.isDefault }.map { it.id }
        // Adding a second default address clears the flag on the first.
        assertEquals(listOf(second), defaults())
        // Sending addresses_id modifies an existing address instead of creating one, and making it
        // default clears the other.
        assertEquals(200, ask("user/modifyaddresses", "addresses_id" to first, "is_default" to true))
        assertEquals(listOf(first), defaults())
        // With state 0 on the default address, no address stays default, because the other is not
        // promoted.
        assertEquals(200, ask("user/modifyaddresses", "addresses_id" to first, "state" to 0))
        assertEquals(emptyList<String>(), defaults())
    }

    private fun seedAddressOn(server: TaoleServer, user: User, default: Boolean = false): String {
        val body = TaoleServer.gson.toJsonTree(mapOf("recipient" to "赵六", "recipient_tel" to "13800001111", "province" to "北京市",
            "city" to "北京市", "area" to "朝阳区", "detail_address" to "建国路1号", "is_default" to default)).asJsonObject
        // With no addresses_id in the body, the request creates an address, and the reply data is
        // a JsonObject holding its Id.
        val reply = server.answer("user/modifyaddresses", emptyMap(), body, user.id, null)
        return (reply.data as JsonObject)["Id"].asString
    }
}
