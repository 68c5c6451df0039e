/* Part of the replacement backend (see TaoleServer.kt): mall search, the shopping cart and mall orders (order_type 2). */
package com.quavobex.taole.server

import com.google.gson.JsonObject

fun TaoleServer.mallRoutes() {
    // {keyword, search_type:["commodity","blindbox"]} -> the goods and boxes whose name holds the keyword
    route("products/GetSearchBar/") { call ->
        val keyword = call.str("keyword").orEmpty().trim()
        val types = call.list("search_type").ifEmpty { listOf("commodity", "blindbox") }
        val goods = if ("commodity" in types) state.commodities else emptyList()
        val boxes = if ("blindbox" in types) state.blindBoxes else emptyList()
        (goods + boxes).filter { keyword.isNotEmpty() && (it["name"].asString.contains(keyword) ||
            it["short_name"]?.asString?.contains(keyword) == true) }.map { found ->
            state.item(found["Id"].asString)!!.also { item ->
                // a box's type travels as its name, the object beside it
                (item["blind_box_type"] as? JsonObject)?.let { type ->
                    item.add("blind_box_type_obj", type); item.addProperty("blind_box_type", type["name"].asString)
                    item.add("draw_way_obj", item["draw_way"])
                }
                item.remove("combination")
            }
        }
    }

    // ---- the cart: one line per sku and user ----

    // {sku_id, cart_sku_num=1, is_cumulative=true}: adds to the sku's line (or sets it), within the sku's stock
    route("orders/addshoppingcart/") { call ->
        val user = call.user()
        val sku = state.sku(call.str("sku_id")) ?: throw Refusal(500, "商品规格不存在")
        val num = call.int("cart_sku_num", 1).coerceAtLeast(1)
        val line = mall.cart.firstOrNull { it.userId == user.id && it.skuId == sku["Id"].asString }
        val wanted = if (call.str("is_cumulative") == "false") num else (line?.num ?: 0) + num
        if (wanted > sku["available_num"].asInt) throw Refusal(500, "库存不足")
        (line ?: CartLine(mall.nextCartId++, user.id, sku["Id"].asString).also { mall.cart += it }).num = wanted
        emptyMap<String, Any>()
    }

    route("orders/getshoppingcart/") { call ->
        val user = call.user()
        mall.cart.filter { it.userId == user.id }.map { line ->
            val sku = state.sku(line.skuId)!!
            val goods = state.commodityOf(sku)
            mapOf("Cart_Id" to line.id, "goods_id" to goods["Id"].asString, "goods_name" to goods["name"].asString,
                "goods_state" to goods["state"].asInt, "goods_available_num" to goods["available_num"].asInt,
                "sku_id" to line.skuId, "sku_available_num" to sku["available_num"].asInt, "cart_is_select" to line.selected,
                "sku_specification" to sku["specification"].asString, "sku_price" to sku["price"].asDouble,
                "sku_img" to sku["img_path"], "cart_sku_num" to line.num)
        }
    }

    // the number of units in the cart; 0 for a caller with no user
    route("orders/getcartsum/") { call ->
        val userId = call.str("user_id")?.takeIf { it.isNotEmpty() } ?: call.token
        mall.cart.filter { it.userId == userId }.sumOf { it.num }
    }

    // {sku_id, cart_is_select} for one line, or {cart_is_select, is_all:true} for every line
    route("orders/updateselectstate/") { call ->
        val user = call.user()
        val selected = call.str("cart_is_select") == "true"
        mall.cart.filter { it.userId == user.id && (call.str("is_all") == "true" || it.skuId == call.str("sku_id")) }
            .forEach { it.selected = selected }
        emptyMap<String, Any>()
    }

    // {cart_id, num, sku_id}: sets the line's sku and quantity (a sku another line holds joins that line)
    route("orders/updatecartskunum/") { call ->
        val user = call.user()
        val line = mall.cart.firstOrNull { it.userId == user.id && it.id == call.int("cart_id") } ?: throw Refusal(500, "购物车商品不存在")
        val sku = state.sku(call.str("sku_id")?.takeIf { it.isNotEmpty() } ?: line.skuId) ?: throw Refusal(500, "商品规格不存在")
        val num = call.int("num", line.num)
        if (num < 1) throw Refusal(500, "数量至少为1")
        if (num > sku["available_num"].asInt) throw Refusal(500, "库存不足")
        val other = mall.cart.firstOrNull { it !== line && it.userId == user.id && it.skuId == sku["Id"].asString }
        if (other != null) { mall.cart.remove(line); other.num = num } else { line.skuId = sku["Id"].asString; line.num = num }
        emptyMap<String, Any>()
    }

    // {sku_id:[...]}: removes the user's lines of those skus
    route("orders/deleteshoppingcart/") { call ->
        val user = call.user()
        val skus = call.list("sku_id").toSet()
        mall.cart.removeAll { it.userId == user.id && it.skuId in skus }
        emptyMap<String, Any>()
    }

    // a mall purchase, submitted after its payment: prices from the catalogue, the coupon's discount when its
    // condition is met, stock checked (517 when short) and reduced, the coupon marked used
    addOrderTypes[2] = { call, user -> mallOrder(call, user) }
}

private fun TaoleServer.mallOrder(call: Call, user: User): Any {
    val items = call.body.getAsJsonArray("commodity_msg")?.map { it.asJsonObject }.orEmpty()
        .map { (state.sku(it["sku_id"]?.asString) ?: throw Refusal(500, "商品规格不存在")) to (it["num"]?.asInt ?: 1) }
    if (items.isEmpty()) throw Refusal(500, "订单没有商品")
    val short = items.groupBy({ it.first }, { it.second }).filter { (sku, nums) -> nums.sum() > sku["available_num"].asInt }
    if (short.isNotEmpty()) return Reply(517, "${state.commodityOf(short.keys.first())["name"].asString}库存不足", null)
    val subtotal = items.sumOf { (sku, num) -> sku["price"].asDouble * num }
    val couponId = call.str("coupon")?.takeIf { it.isNotEmpty() }
    val coupon = couponId?.let { id -> state.userCoupons.firstOrNull { it.userId == user.id && it.state == 0 &&
        (it.couponId == id || it.id.toString() == id) } ?: throw Refusal(500, "优惠券不可用") }
    val discount = coupon?.let { c -> couponDiscount(state.coupons.first { it["Id"].asString == c.couponId }, subtotal) } ?: 0.0
    val shipping = call.str("transportation_expenses")?.toDoubleOrNull() ?: 0.0
    val order = state.addOrder(user, 2, 1)
    order.fields = call.body.deepCopy().apply {
        addProperty("total_price", subtotal); addProperty("coupon_price", discount)
        addProperty("actual_fee", round2(subtotal + shipping - discount)); addProperty("pay_state", 1)
    }
    for ((sku, num) in items) {
        sku.addProperty("available_num", sku["available_num"].asInt - num)
        val goods = state.commodityOf(sku)
        goods.addProperty("available_num", goods["available_num"].asInt - num)
        repeat(num) { order.addLine(state.newId("OD"), sku["Id"].asString, 1, sku["price"].asDouble) }
    }
    coupon?.state = 1
    return mapOf("orderId" to order.id)
}

/** A coupon's discount ("min-off") on [subtotal]; refused below its threshold. */
fun couponDiscount(coupon: JsonObject, subtotal: Double): Double {
    val (min, off) = coupon["condition"].asString.split("-").map { it.toDouble() }
    return if (subtotal + 1e-9 >= min) off else throw Refusal(500, "未满足优惠券使用条件")
}

private fun round2(value: Double): Double = Math.round(value * 100) / 100.0

private val TaoleServer.mall: MallState get() = state.mall
