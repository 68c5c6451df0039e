/* Part of the replacement backend (see TaoleServer.kt): order lists and details, pickup (delivery) orders, their
 * state changes, and addresses with the region tree. */
package com.quavobex.taole.server

import com.google.gson.JsonObject

/** Order state moves the app may ask for: confirm receipt (3) from shipped, close (5) from finished ones. */
val allowedOrderMoves: Map<Int, Set<Int>> = mapOf(3 to setOf(2), 5 to setOf(3, 8, 9))

/** Postage of a pickup: 10 yuan for two items or fewer, free from three. */
fun postage(items: Int): Double = if (items > 2) 0.0 else 10.0

fun TaoleServer.orderRoutes() {

    // ---- addresses ----

    // one path, three shapes: create (no addresses_id), set the state (0 deletes), make the default
    route("user/modifyaddresses/") { call ->
        val user = call.user()
        val id = call.str("addresses_id")
        if (id == null) {
            val fields = JsonObject()
            listOf("recipient", "recipient_tel", "province", "city", "area", "detail_address").forEach {
                fields.addProperty(it, call.str(it) ?: "")
            }
            fields.addProperty("address_user_account", user.id)
            fields.addProperty("operate_time", now())
            val address = Address(state.newId("AD"), user.id, fields, call.str("is_default") == "true")
            if (address.isDefault) state.addresses.filter { it.userId == user.id }.forEach { it.isDefault = false }
            state.addresses += address
            return@route addressView(address)
        }
        val address = state.addresses.firstOrNull { it.id == id && it.userId == user.id && it.state == 1 }
            ?: throw Refusal(500, "地址不存在")
        if (call.str("is_default") == "true") {
            state.addresses.filter { it.userId == user.id }.forEach { it.isDefault = it === address }
        } else {
            address.state = call.int("state", 1)
            if (address.state == 0) address.isDefault = false
        }
        addressView(address)
    }

    // the province / city / area tree
    route("user/geturbanrural/") { state.data.getAsJsonArray("regions") }

    // {text}: name, phone, region and the detail parsed from pasted text
    route("system/AddressIdentify") { call -> identifyAddress(call.str("text") ?: "") }

    // ---- orders ----

    // {order_type:[..], state:[..], blind_draw_way_name?, page, per_page} -> the user's orders, newest first
    route("orders/showorderlist/") { call ->
        val user = call.user()
        val types = call.list("order_type").map { it.toDouble().toInt() }.toSet()
        val states = call.list("state").map { it.toDouble().toInt() }.toSet()
        val way = call.str("blind_draw_way_name")
        val orders = state.orders.values.reversed().filter { it.userId == user.id && (types.isEmpty() || it.type in types) &&
            (states.isEmpty() || it.state in states) && (way == null || blindBoxOf(it)?.getAsJsonObject("draw_way")
                ?.get("name")?.asString == way) }
        val perPage = call.int("per_page", 10).coerceAtLeast(1)
        val page = call.int("page", 1).coerceAtLeast(1)
        mapOf("order_data" to orders.drop((page - 1) * perPage).take(perPage).map { orderView(it) },
            "pagination" to mapOf("page" to page, "per_page" to perPage, "total" to orders.size,
                "pages" to (orders.size + perPage - 1) / perPage))
    }

    // {order_id} -> the order's fields, its unsent lines (un_send_out) and one key per shipment
    route("orders/orderlistdetail/") { call ->
        val user = call.user()
        val order = userOrder(user, call.str("order_id"))
        val detail = orderFields(order)
        val address = addressOf(order)
        val shipped = order.state in setOf(2, 3)
        val goods = order.lines.map { line ->
            val sku = state.sku(line.skuId)!!
            mapOf("img_path" to sku["img_path"], "name" to state.commodityOf(sku)["name"].asString,
                "specification" to sku["specification"].asString, "sku_id" to line.skuId, "goods_id" to line.id,
                "order_goods_id" to line.id, "coupon_price" to 0.0, "order_goods_price" to line.price,
                "order_goods_state" to line.state, "num" to 1, "price" to line.price, "detail" to address,
                "logistics_id" to order.fields["tracking_number"]?.asString)
        }
        if (shipped) {
            detail[order.fields["logistics_id"]?.asString ?: "LG"] = mapOf("detail" to address,
                "logistics_company" to order.fields["logistics_company"]?.asString, "num" to goods.size, "order_goods_msg" to goods)
            detail["un_send_out"] = emptyList<Any>()
        } else {
            detail["un_send_out"] = goods
        }
        detail
    }

    // a pickup order: the prizes named by the following dealordermsg are sent to the address
    addOrderTypes[3] = { call, user ->
        val address = state.addresses.firstOrNull { it.id == call.str("address") && it.userId == user.id && it.state == 1 }
            ?: throw Refusal(500, "请先选择收货地址")
        val items = call.body.getAsJsonArray("commodity_msg")?.map { it.asJsonObject } ?: emptyList()
        val count = items.sumOf { it["num"]?.asInt ?: 1 }
        if (count == 0) throw Refusal(500, "没有选中的商品")
        val fee = postage(count)
        // postage is paid first: the order names that payment, which must be paid
        if (fee > 0 && state.payments.values.none { (it.id == call.str("pay_code") || it.code == call.str("pay_code")) &&
                it.userId == user.id && it.state == "TRADE_SUCCESS" }) throw Refusal(500, "运费未支付")
        val order = state.addOrder(user, 3, 1)
        order.fields = call.body.deepCopy().apply { remove("commodity_msg"); addProperty("address", address.id)
            addProperty("transportation_expenses", fee); addProperty("actual_fee", fee); addProperty("num", count) }
        items.forEach { item ->
            val sku = item["sku_id"].asString
            repeat(item["num"]?.asInt ?: 1) { order.addLine(state.newId("OD"), sku, 1, item["price"]?.asDouble ?: 0.0) }
        }
        state.addMessage(user, 5, "提货成功", "您的提货单${order.id}已提交，等待发货", order.id)
        mapOf("orderId" to order.id)
    }

    // {"<odl_id>": {"transportation_expenses", "<od_id>": {state, addressId}}}: those backpack lines are taken by the
    // user's newest pickup order
    route("orders/dealordermsg/") { call ->
        val user = call.user()
        val pickup = state.orders.values.lastOrNull { it.userId == user.id && it.type == 3 && it.state == 1 }
            ?: throw Refusal(500, "提货单不存在")
        val taken = pickup.fields.getAsJsonArray("taken_lines") ?: com.google.gson.JsonArray().also { pickup.fields.add("taken_lines", it) }
        for ((odlId, value) in call.body.entrySet()) {
            val order = state.orders[odlId]?.takeIf { it.userId == user.id } ?: throw Refusal(500, "订单不存在")
            for ((odId, move) in value.asJsonObject.entrySet()) {
                if (!move.isJsonObject) continue
                val line = order.lines.firstOrNull { it.id == odId && it.state in setOf(6, 13) } ?: throw Refusal(500, "赏品不在背包中")
                line.state = move.asJsonObject["state"]?.asInt ?: 3
                taken.add(line.id)
            }
        }
        emptyMap<String, Any>()
    }

    // {state: 3 confirm receipt | 5 close, odl_list}: only the moves allowedOrderMoves names
    route("orders/modifyodlstate/") { call ->
        val user = call.user()
        val target = call.int("state")
        val orders = call.list("odl_list").map { userOrder(user, it) }
        val from = allowedOrderMoves[target] ?: throw Refusal(500, "不支持的操作")
        orders.firstOrNull { it.state !in from }?.let { throw Refusal(500, "订单当前状态不能进行此操作") }
        orders.forEach { it.state = target; it.fields.addProperty("update_time", now()) }
        emptyMap<String, Any>()
    }

    // {order_id}: a pickup order not yet shipped is revoked (9); its prizes go back to the backpack
    route("orders/RevokeDeliveryOrder/") { call ->
        val user = call.user()
        val order = userOrder(user, call.str("order_id"))
        if (order.type != 3 || order.state != 1) throw Refusal(500, "订单已发货，不能取消")
        order.state = 9
        val taken = order.fields.getAsJsonArray("taken_lines")?.map { it.asString }?.toSet() ?: emptySet()
        state.orders.values.flatMap { it.lines }.filter { it.id in taken && it.state == 3 }
            .forEach { it.state = if (it.order.type == 5) 13 else 6 }
        emptyMap<String, Any>()
    }
}

/** The back office ships a pending order (1 -> 2) with a tracking number; the user gets a logistics message. */
fun TaoleServer.ship(order: Order, company: String = "顺丰速运") {
    if (order.state != 1) throw Refusal(500, "订单当前状态不能发货")
    order.state = 2
    val tracking = "SF" + order.id.filter { it.isDigit() }.padStart(10, '0')
    order.fields.addProperty("logistics_id", tracking)
    order.fields.addProperty("logistics_company", company)
    order.fields.addProperty("tracking_number", tracking)
    state.addMessage(state.users[order.userId]!!, 5, "已发货", "您的订单${order.id}已由${company}发出", order.id)
}

/** The user's order by its Id, or by its pay_code, which MyOrderActivity shows and sends as the order's number. */
private fun TaoleServer.userOrder(user: User, id: String?): Order =
    (state.orders[id] ?: state.orders.values.firstOrNull { it.fields["pay_code"]?.asString == id })
        ?.takeIf { it.userId == user.id } ?: throw Refusal(500, "订单不存在")

private fun TaoleServer.addressOf(order: Order): JsonObject? =
    state.addresses.firstOrNull { it.id == order.fields["address"]?.asString }?.let { addressView(it) }

private fun addressView(address: Address): JsonObject = address.fields.deepCopy().apply {
    addProperty("Id", address.id); addProperty("is_default", address.isDefault); addProperty("state", address.state)
}

/** The blind box an order drew from, by the id its fields name. */
private fun TaoleServer.blindBoxOf(order: Order): JsonObject? =
    listOf("blind_box_id", "blindbox_id", "blind_box", "single_blindbox").firstNotNullOfOrNull { key ->
        order.fields[key]?.takeIf { it.isJsonPrimitive }?.asString?.let { id -> state.blindBox(id) ?: state.blindBox(id.substringBefore('-')) }
    }

/** The order's own fields (the request it came from, without maps) and its state. */
private fun TaoleServer.orderFields(order: Order): MutableMap<String, Any?> {
    val fields = LinkedHashMap<String, Any?>()
    order.fields.entrySet().filter { !it.value.isJsonObject && it.key != "taken_lines" }.forEach { fields[it.key] = it.value }
    fields["Id"] = order.id
    fields["state"] = order.state
    fields["order_type"] = order.type
    fields["order_time"] = order.time
    fields["user_account"] = order.userId
    fields.putIfAbsent("num", order.lines.size)
    fields.putIfAbsent("total_price", order.lines.sumOf { it.price })
    fields.putIfAbsent("update_time", order.time)
    return fields
}

private fun TaoleServer.orderView(order: Order): Map<String, Any?> {
    val view = orderFields(order)
    val address = addressOf(order)
    view["single_blindbox"] = blindBoxOf(order)?.let { box ->
        // the single box drawn from, numbered as the box pages show it (第N弹, the N-th of the box's single boxes); a group
        // box's order joined the group num times
        val single = state.boxes.single(order.fields["single_blindbox"]?.asString)
        val drawWay = box.getAsJsonObject("draw_way")["name"].asString
        if (drawWay.contains("爆爆桃")) view["group_num"] = view["num"]
        mapOf("Id" to (single?.id ?: ""), "name" to box["name"].asString, "draw_way_name" to drawWay,
            "single_blindbox_id" to (single?.id ?: ""), "sort" to state.boxes.singlesOf(box["Id"].asString).indexOf(single) + 1)
    }
    view["commodity_msg"] = order.lines.map { line ->
        val sku = state.sku(line.skuId)!!.deepCopy()
        sku.add("commodity", state.item(sku["commodity_Id"].asString))
        mapOf("Id" to line.id, "main_order" to order.id, "price" to line.price, "original_price" to line.price,
            "prize_name" to line.prizeName, "state" to line.state, "num" to 1, "coupon_price" to 0.0, "pay_state" to 1,
            "transportation_expenses" to (order.fields["transportation_expenses"]?.asDouble ?: 0.0), "address" to address,
            "sku" to sku, "update_time" to order.time,
            "logistics" to listOfNotNull(order.fields["logistics_id"]?.asString?.let { id -> mapOf("Id" to id,
                "tracking_number" to order.fields["tracking_number"].asString, "company" to order.fields["logistics_company"].asString,
                "status" to order.state, "remark" to "", "update_time" to order.time) }))
    }
    return view
}

/** Splits pasted text into name, phone, the region the server knows and the rest of the address. */
fun TaoleServer.identifyAddress(text: String): Map<String, Any?> {
    val phone = Regex("1[3-9]\\d{9}").find(text)?.value ?: ""
    val rest = text.replace(phone, " ")
    var province = ""; var city = ""; var county = ""
    for (p in state.data.getAsJsonArray("regions").map { it.asJsonObject }) {
        val pName = p["name"].asString
        if (!rest.contains(pName) && !rest.contains(pName.trimEnd('省', '市'))) continue
        for (c in p.getAsJsonArray("children").map { it.asJsonObject }) {
            val cName = c["name"].asString
            if (!rest.contains(cName) && !rest.contains(cName.trimEnd('市'))) continue
            province = pName; city = cName
            county = c.getAsJsonArray("children").map { it.asJsonObject["name"].asString }.firstOrNull { rest.contains(it) } ?: ""
        }
        if (province.isNotEmpty()) break
    }
    val tokens = rest.split(Regex("[\\s,，;；:：]+")).filter { it.isNotBlank() && it !in setOf("收货人", "电话", "手机", "地址") }
    val addressToken = tokens.firstOrNull { t -> listOf(province, province.trimEnd('省', '市'), city, county).any { it.isNotEmpty() && t.contains(it) } } ?: ""
    val person = tokens.firstOrNull { it != addressToken && it.length <= 5 && it.none { ch -> ch.isDigit() } } ?: ""
    val detail = addressToken.substringAfter(county.ifEmpty { city }).trim()
    return mapOf("text" to text, "province" to province, "city" to city, "county" to county, "town" to "",
        "person" to person, "phonenum" to phone, "detail" to detail, "province_code" to "", "city_code" to "",
        "county_code" to "", "town_code" to "", "lat" to 0.0, "lng" to 0.0, "log_id" to 1)
}
