/* Part of the replacement backend (see TaoleServer.kt): the catalogue, coupons, addresses, payments and orders. */
package com.quavobex.taole.server

import com.google.gson.JsonObject
import java.net.URLEncoder

fun TaoleServer.catalogRoutes() {
    // {point_name} -> the point details of that slot, their goods and boxes filled in
    route("contents/showpointdetail/") { call ->
        val id = call.str("point_position_detail_id")
        (if (id != null) state.categoryDetails[id] else state.pointDetails[call.str("point_name")]).orEmpty()
            .sortedByDescending { it["sort"].asInt }.map { state.expand(it) }
    }

    route("contents/showpointpositions/") { call -> state.pointPositions[call.str("point_name")].orEmpty() }

    // {commodity_id} -> that commodity; else the list filtered by state and classification_id
    route("products/showcommodity/") { call ->
        call.str("commodity_id")?.let { return@route state.commodity(it) ?: throw Refusal(500, "商品不存在") }
        val states = call.list("state").map { it.toDouble().toInt() }
        val classes = call.list("classification_id").map { it.toDouble().toInt() }.filter { it >= 0 }
        state.commodities.filter { (states.isEmpty() || it["state"].asInt in states) &&
            (classes.isEmpty() || it["classification"].asInt in classes) }
            .map { state.item(it["Id"].asString) }
    }

    route("products/showclassification/") { state.classifications }

    // ---- coupons ----

    // the templates the user can still claim (every claimable one for a caller with no user)
    route("products/couponstobereceived/") { call ->
        val userId = call.str("user_account_id")?.takeIf { it.isNotEmpty() } ?: call.token
        state.coupons.filter { it["inventory"].asInt > 0 && state.userCoupons.count { c ->
            c.userId == userId && c.couponId == it["Id"].asString } < it["restrictive_num"].asInt }
    }

    // the user's coupons, optionally by state ("0" unused, "1" used)
    route("products/showcoupons/") { call ->
        val userId = call.str("user_account_id")?.takeIf { it.isNotEmpty() } ?: call.token
        val wanted = call.str("state")?.toIntOrNull()
        state.userCoupons.filter { it.userId == userId && (wanted == null || it.state == wanted) }.map { c ->
            mapOf("Id" to c.id, "coupon_id" to c.couponId, "user_id" to c.userId, "state" to c.state,
                "collect_time" to c.collectTime, "coupon" to state.coupons.first { it["Id"].asString == c.couponId })
        }
    }

    // {coupon_id:[...], collect_time}: claims each within its inventory and per-user limit
    route("products/addusercoupons/") { call ->
        val user = call.user()
        val success = mutableListOf<String>(); val already = mutableListOf<String>(); val failed = mutableListOf<String>()
        for (id in call.list("coupon_id")) {
            val coupon = state.coupons.firstOrNull { it["Id"].asString == id }
            val held = state.userCoupons.count { it.userId == user.id && it.couponId == id }
            when {
                coupon == null || coupon["inventory"].asInt <= 0 -> failed += id
                held >= coupon["restrictive_num"].asInt -> already += id
                else -> {
                    coupon.addProperty("inventory", coupon["inventory"].asInt - 1)
                    state.userCoupons += UserCoupon(state.userCoupons.size + 1, id, user.id, 0, call.str("collect_time") ?: now())
                    success += id
                }
            }
        }
        mapOf("success" to success, "already_received" to already, "failed" to failed)
    }

    // ---- addresses ----

    route("user/addresses/") { call ->
        val user = call.user()
        state.addresses.filter { it.userId == user.id && it.state == 1 }.map { address ->
            address.fields.deepCopy().apply { addProperty("Id", address.id); addProperty("is_default", address.isDefault)
                addProperty("state", address.state) }
        }
    }

    // ---- payments: a fake Alipay, whose app stand-in (PayTask) posts its paid notice to payment/notify ----

    route("payment/CreatePaymentOrder/") { call ->
        val user = call.user()
        val payment = Payment(state.newId("PO"), user.id, call.str("amount")?.toDouble() ?: 0.0, call.int("order_type", 1))
        state.payments[payment.id] = payment
        paymentView(payment)
    }

    route("payment/QueryAlipayOrderStr/") { call ->
        val payment = payment(call.str("out_trade_no"))
        val fields = linkedMapOf("app_id" to "taole", "method" to "alipay.trade.app.pay", "notify_url" to "${url}payment/notify",
            "out_trade_no" to payment.id, "total_amount" to "%.2f".format(payment.amount), "subject" to (call.str("subject") ?: ""),
            "seller_id" to (call.str("seller_id") ?: ""))
        mapOf("order_str" to fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }, "status" to 1)
    }

    route("payment/notify") { call ->
        payment(call.str("out_trade_no")).state = call.str("trade_status") ?: "WAIT_BUYER_PAY"
        "success"
    }

    route("payment/QueryOrderInfo/") { call ->
        val payment = payment(call.str("out_trade_no"))
        val paid = payment.state == "TRADE_SUCCESS"
        mapOf("trade_status" to payment.state, "out_trade_no" to payment.id, "trade_no" to payment.code,
            "total_amount" to "%.2f".format(payment.amount), "buyer_pay_amount" to if (paid) "%.2f".format(payment.amount) else "0.00",
            "receipt_amount" to if (paid) "%.2f".format(payment.amount) else "0.00", "send_pay_date" to payment.time)
    }

    // the app reports the payment order's result; only a paid trade is marked paid
    route("payment/PaymentStatusUpdate/") { call ->
        val payment = payment(call.str("payment_order_id"))
        payment.state == "TRADE_SUCCESS"
    }

    // {out_trade_no (Id or payment_code), refund_amount}: at most what was paid and not yet refunded
    route("payment/Refund/") { call ->
        val payment = payment(call.str("out_trade_no"))
        val amount = call.str("refund_amount")?.toDouble() ?: 0.0
        if (payment.state != "TRADE_SUCCESS" || amount > payment.amount - payment.refunded + 1e-9) throw Refusal(500, "退款失败")
        payment.refunded += amount
        mapOf("trade_no" to payment.code, "out_trade_no" to payment.id, "fund_change" to "Y", "refund_fee" to "%.2f".format(payment.refunded),
            "gmt_refund_pay" to now(), "refund_detail_item_list" to emptyList<Any>())
    }

    // ---- balances, points activities, the backpack ----

    // {transaction_peach}: 200 when the peach balance covers it, else 400 and the message the app shows
    route("market/ValidateBalance/") { call ->
        val user = call.user()
        // the app's Bean is an object: answer one (a bare true/false cannot be parsed into it)
        if (user.currency + 1e-9 < call.int("transaction_peach")) Reply(400, "余额不足，请先充值", null)
        else mapOf("transaction_peach" to call.int("transaction_peach"))
    }

    // {activity_name?, state} -> the active points activities, optionally by name
    route("score/GetScoreActivity/") { call ->
        val name = call.str("activity_name")
        state.scoreActivities.filter { (name == null || it["activity_name"].asString == name) &&
            it["state"].asInt == call.int("state", 2) }
    }

    // {order_type, state, sku_state?, sort_type, page, per_page} -> the user's backpack lines grouped by sku, in the order
    // sort_type names: prize (赏品等级) grade by grade, special prizes first; sku (同类物品) kind by kind; else (入手时间) the
    // latest got first
    route("orders/showcombineorders/") { call ->
        val user = call.user()
        val states = call.list("state").map { it.toDouble().toInt() }.toSet().ifEmpty { setOf(6, 10, 13) }
        val types = call.list("order_type").map { it.toDouble().toInt() }.toSet().ifEmpty { setOf(1, 4, 5) }
        val skuState = call.str("sku_state")?.toDoubleOrNull()?.toInt()
        val lines = state.backpack(user, states).filter { it.order.type in types }
        val groups = when (call.str("sort_type")) {
            "prize" -> lines.groupBy { it.prizeName to it.skuId }.values.sortedWith(compareBy({ it[0].prizeName.isEmpty() },
                { !Regex("last|global|bonus|bonu_").containsMatchIn(it[0].prizeName.lowercase()) }, { it[0].prizeName.lowercase() }))
            "sku" -> lines.groupBy { it.skuId }.values.sortedBy { it[0].skuId }
            else -> lines.groupBy { it.skuId }.values.sortedByDescending { lines.indexOf(it.last()) }
        }.filter { skuState == null || state.commodityOf(state.sku(it[0].skuId)!!)["state"].asInt == skuState }
            .map { backpackGroup(it[0].skuId, it) }
        val perPage = call.int("per_page", 20).coerceAtLeast(1)
        val page = call.int("page", 1).coerceAtLeast(1)
        mapOf("order_data" to groups.drop((page - 1) * perPage).take(perPage), "pagination" to mapOf("page" to page,
            "per_page" to perPage, "total" to groups.size, "pages" to (groups.size + perPage - 1) / perPage))
    }

    // ---- currencies: peach (a) and peach blossom (b), today's allocation and limits ----

    route("system/GetPayConfig") { state.data["pay_config"].asBoolean }

    route("market/GetTodayCurrencyAllocation/") { call ->
        val types = call.list("currency_type").ifEmpty { listOf("a", "b") }
        state.currencies().filter { it["currency_type"].asString in types }
            .map { mapOf("currency_type" to it["currency_type"].asString, "id" to it["id"].asInt, "rate" to it["rate"].asDouble) }
    }

    // {exchange_type, currency_type} -> {"<exchange_type>": {currency: what the user may still spend today, price: rate}}
    route("market/GetTodayCurrencyExchangeRestrictions/") { call ->
        val user = call.user()
        val currency = state.currencies().firstOrNull { it["currency_type"].asString == call.str("currency_type") }
            ?: throw Refusal(500, "货币类型不存在")
        val type = currency["currency_type"].asString
        // box spends (7) are negative moves and their give-backs (8) positive: today's net spend is minus their sum
        val today = now().substring(0, 10)
        val spentToday = -state.peachNotes.filter { it.userId == user.id && it.currency == type && it.orderType in setOf(7, 8) &&
            it.time.startsWith(today) }.sumOf { it.delta }
        mapOf(call.int("exchange_type", 2).toString() to mapOf("currency" to (currency["daily_limit"].asInt - spentToday.toInt())
            .coerceAtLeast(0), "price" to currency["rate"].asDouble))
    }

    // {order_type (1 recharge, 2 withdraw), exchange_type} -> the limit that applies, 400 when there is none
    route("market/QueryRechargeOrWithdrawalLimit/") { call ->
        state.data.getAsJsonArray("fund_limits").map { it.asJsonObject }.firstOrNull {
            it["order_type"].asInt == call.int("order_type") && it["exchange_type"].asInt == call.int("exchange_type")
        } ?: Reply(400, "暂未开放", null)
    }

    // {actual_peach, currency_allocation, order_type 7 spend | 8 give back, pay_way, remark}: moves the balance
    // of the allocation's currency and writes the ledger; 400 when the balance is short
    route("market/ConsumePeach/") { call ->
        val user = call.user()
        // MixedConsumePeachApi sends a list of such items: all are applied, or none when a balance is short
        if (call.body.has("items")) {
            val items = call.body.getAsJsonArray("items").map { it.asJsonObject }
            val short = items.filter { it["order_type"].asInt == 7 }.groupBy { it["currency_type"].asString }.any { (type, spend) ->
                (if (type == "a") user.currency else user.freeCurrency.toDouble()) + 1e-9 < spend.sumOf { it["actual_peach"].asInt } }
            if (short) return@route Reply(400, "余额不足", null)
            items.forEach { item -> state.addPeach(user, item["currency_type"].asString, item["actual_peach"].asDouble *
                (if (item["order_type"].asInt == 7) -1 else 1), item["order_type"].asInt, item["pay_way"].asString, item["remark"].asString,
                item["match_price"].asInt, item["source"].asInt) }
            return@route mapOf("actual_peach" to items.sumOf { it["actual_peach"].asInt })
        }
        val amount = call.int("actual_peach")
        val currency = state.currencies().firstOrNull { it["id"].asInt == call.int("currency_allocation") }
            ?.get("currency_type")?.asString ?: "a"
        val balance = if (currency == "a") user.currency else user.freeCurrency.toDouble()
        when (call.int("order_type", 7)) {
            7 -> if (balance + 1e-9 < amount) return@route Reply(400, "余额不足", null)
                 else state.addPeach(user, currency, -amount.toDouble(), 7, call.str("pay_way") ?: "", call.str("remark") ?: "",
                     call.int("match_price", amount), call.int("source", 2))
            8 -> state.addPeach(user, currency, amount.toDouble(), 8, call.str("pay_way") ?: "", call.str("remark") ?: "",
                call.int("match_price", amount), call.int("source", 2))
            else -> throw Refusal(500, "不支持的类型")
        }
        mapOf("actual_peach" to amount)
    }

    // ---- orders: one path for every order type; each type's rules are registered in addOrderTypes ----

    route("orders/addorder/") { call ->
        val user = call.user()
        val type = call.int("order_type")
        val handler = addOrderTypes[type] ?: throw Refusal(500, "不支持的订单类型")
        handler(call, user)
    }
}

/** One sku's lines in the backpack, as showcombineorders shows them. */
private fun TaoleServer.backpackGroup(skuId: String, lines: List<OrderLine>): JsonObject {
    val sku = state.sku(skuId)!!
    val commodity = state.commodityOf(sku)
    val group = sku.deepCopy()
    group.add("commodity", JsonObject().apply { add("Id", commodity["Id"]); add("name", commodity["name"]); add("state", commodity["state"]) })
    group.addProperty("sum_num", lines.size)
    group.addProperty("odl_id", lines.first().order.id)
    group.addProperty("prize_name", lines.first().prizeName)
    group.add("od_list", TaoleServer.gson.toJsonTree(lines.map { mapOf("od_id" to it.id, "od_state" to it.state, "odl_id" to it.order.id) }))
    // each sku_od entry is the group itself (its od_list too), as the backpack's prize structure reads it
    group.add("sku_od", TaoleServer.gson.toJsonTree(listOf(group.deepCopy().apply { remove("sum_num") })))
    return group
}

private fun TaoleServer.payment(id: String?): Payment =
    state.payments[id] ?: state.payments.values.firstOrNull { it.code == id } ?: throw Refusal(500, "支付订单不存在")

private fun paymentView(payment: Payment) = mapOf("Id" to payment.id, "payment_code" to payment.code, "amount" to payment.amount,
    "order_state" to payment.state, "order_type" to payment.orderType, "create_time" to payment.time, "update_time" to payment.time,
    "user_account" to payment.userId, "refunded_amount" to payment.refunded)
