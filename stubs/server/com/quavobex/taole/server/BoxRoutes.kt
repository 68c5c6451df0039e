/* Part of the replacement backend (see TaoleServer.kt): blind boxes, their single boxes, odds, draws and records. */
package com.quavobex.taole.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Each blind box of the catalogue is sold as box_num single boxes, each holding the combination's prizes (prize_msg:
 * prize key -> units left). A draw picks among the ordinary prizes left (keys without last/global/bonus) by their
 * current probability, units left / all units left; the one who takes the last ordinary unit of a single box also
 * gets its "last" prize, and one who draws a letter also gets that letter's global bonus (global_bonu_<letter>_n)
 * while it is left, and one who draws the n-th unit of a letter its global_bonus_<letter>_<n> (福桃). Group boxes
 * (爆爆桃) draw for every joiner once the single box has boom_config.draw_num draws.
 */
class BoxState(private val state: State) {
    /** The source of every draw; a test may seed it. */
    var random = java.util.Random()

    private val singles = LinkedHashMap<String, List<SingleBox>>()

    val notes = mutableListOf<OpenNote>()

    fun singlesOf(boxId: String): List<SingleBox> = singles.getOrPut(boxId) {
        val box = state.blindBox(boxId) ?: return emptyList()
        (1..box["box_num"].asInt).map { n ->
            // the box sold first sorts highest (the win record lists boxes by sort, descending, 第一弹 first)
            SingleBox("${boxId}S$n", boxId, box["box_num"].asInt + 1 - n, box.getAsJsonObject("combination").entrySet()
                .associateTo(LinkedHashMap()) { (key, value) -> key to value.asJsonObject["num"].asInt })
        }
    }

    /** A single box as the lists and the box page show it. */
    fun view(single: SingleBox): Map<String, Any> = mapOf("Id" to single.id, "total_draw_num" to single.total(state.blindBox(single.mainBox)!!),
        "down_num" to single.downNum, "pattern" to 1, "main_blind_box" to single.mainBox, "prize_msg" to single.prizeMsg,
        "release_date" to single.releaseDate, "left_common_num" to single.ordinaryLeft(), "sort" to single.sort,
        "state" to if (single.ordinaryLeft() > 0) 1 else 2)

    /** The single box now on sale (the first with prizes left, else the last), as list items carry it. */
    fun current(boxId: String): Map<String, Any>? = singlesOf(boxId).let { all -> (all.firstOrNull { it.ordinaryLeft() > 0 } ?: all.lastOrNull())?.let { view(it) } }

    fun single(id: String?): SingleBox? = singles.values.flatten().firstOrNull { it.id == id }
        ?: state.blindBoxes.asSequence().flatMap { singlesOf(it["Id"].asString) }.firstOrNull { it.id == id }
}

class SingleBox(val id: String, val mainBox: String, val sort: Int, val prizeMsg: LinkedHashMap<String, Int>) {
    val releaseDate: String = now()
    var downNum = 0
    /** Group boxes: the orders waiting for the group to fill, in order. */
    val pending = mutableListOf<Order>()

    fun isSpecial(key: String) = key.lowercase().let { "last" in it || "global" in it || "bonus" in it || "bonu_" in it }
    fun ordinaryLeft(): Int = prizeMsg.filterKeys { !isSpecial(it) }.values.sum()
    fun total(box: JsonObject): Int = box.getAsJsonObject("combination").entrySet()
        .sumOf { it.value.asJsonObject["num"].asInt }
}

class OpenNote(val id: Int, val single: SingleBox, val userId: String, val key: String, val skuId: String) {
    val time: String = now()
}

fun TaoleServer.boxRoutes() {
    val boxes = state.boxes

    // {box_id, platform} -> [the box, its prizes' sku and commodity filled in, its single boxes as they stand]
    route("products/showblindbox/") { call ->
        val box = state.blindBox(call.str("box_id")) ?: throw Refusal(500, "盲盒不存在")
        val copy = box.deepCopy()
        copy.getAsJsonObject("combination").entrySet().forEach { (_, value) ->
            val prize = value.asJsonObject
            val sku = state.sku(prize["sku"].asString)!!
            prize.add("sku", sku.deepCopy())
            prize.add("commodity", state.commodityOf(sku).deepCopy().apply {
                remove("skus"); addProperty("tag", getAsJsonArray("tag")?.joinToString(",") { it.asString } ?: "")
            })
        }
        copy.add("single_blind_box", TaoleServer.gson.toJsonTree(boxes.singlesOf(box["Id"].asString).map { boxes.view(it) }))
        listOf(copy)
    }

    // {singlebox_id} -> {prize key: [units left, current probability]}
    route("products/blindboxnum/") { call ->
        val single = boxes.single(call.str("singlebox_id")) ?: throw Refusal(500, "单盒不存在")
        val left = single.ordinaryLeft()
        single.prizeMsg.mapValues { (key, n) ->
            listOf(n, if (single.isSpecial(key)) "" else percent(if (left == 0) 0.0 else n * 100.0 / left))
        }
    }

    // {singlebox_id} -> {prize key: the box's initial probability}
    route("products/InitProbability/") { call ->
        val single = boxes.single(call.str("singlebox_id")) ?: throw Refusal(500, "单盒不存在")
        state.blindBox(single.mainBox)!!.getAsJsonObject("combination").entrySet()
            .associate { it.key to it.value.asJsonObject["probability"].asString }
    }

    // {box_id (single box), prize_list?, page, per_page} -> the single box's open notes, newest first
    route("products/showopenboxnote/") { call ->
        val kinds = call.list("prize_list").filter { it.isNotEmpty() }  // [""] asks for every kind
        val notes = boxes.notes.filter { it.single.id == call.str("box_id") && (kinds.isEmpty() || it.key in kinds) }.reversed()
        val perPage = call.int("per_page", 30).coerceAtLeast(1)
        val page = call.int("page", 1).coerceAtLeast(1)
        mapOf("open_note" to notes.drop((page - 1) * perPage).take(perPage).map { note ->
            val sku = state.sku(note.skuId)!!
            val user = state.users[note.userId]
            mapOf("Id" to note.id, "open_box_time" to note.time, "state" to 1, "prize_type" to note.key,
                "open_note_box" to mapOf("Id" to note.single.id, "main_blind_box" to note.single.mainBox,
                    "prize_msg" to note.single.prizeMsg, "pattern" to 1, "down_num" to note.single.downNum,
                    "release_date" to note.single.releaseDate, "state" to 1),
                "open_note_sku" to sku.deepCopy().apply { add("commodity", state.commodityOf(sku).deepCopy().apply {
                    remove("skus"); remove("tag") }) },
                "open_note_user" to mapOf("Id" to note.userId.toInt(), "nick" to user?.nick, "head_portrait" to user?.headPortrait,
                    "account" to user?.phone))
        }, "pagination" to mapOf("page" to page, "per_page" to perPage, "pages" to (notes.size + perPage - 1) / perPage,
            "total" to notes.size))
    }

    // {single_box_id} -> [{user id: avatar}] of the group's joiners
    route("products/SingleJoinUser/") { call ->
        val single = boxes.single(call.str("single_box_id")) ?: throw Refusal(500, "单盒不存在")
        joiners(single).map { (user, _) -> mapOf(user.id to user.headPortrait) }
    }

    // {single_box_id} -> how many more draws the user may make in this group
    route("orders/LeftDrawNum/") { call ->
        val user = call.user()
        val single = boxes.single(call.str("single_box_id")) ?: throw Refusal(500, "单盒不存在")
        val left = leftDraws(single, user)
        mapOf("left_draw_num" to left, "remaining_count" to left, "user_count" to joiners(single).size)
    }

    // {single_box_id} -> {user id: {MVP, first_order_time, head_portrait, nick, num, prize: {key: {name, prize_num, img_path}}}}
    route("products/BbtGroupNote/") { call ->
        val single = boxes.single(call.str("single_box_id")) ?: throw Refusal(500, "单盒不存在")
        val group = joiners(single)
        val mvp = group.maxByOrNull { it.second.sumOf { o -> o.fields["num"]?.asInt ?: 0 } }?.first
        group.associate { (user, orders) ->
            val wins = boxes.notes.filter { it.single == single && it.userId == user.id }
            user.id to mapOf("MVP" to (user == mvp && single.ordinaryLeft() == 0), "first_order_time" to orders.first().time,
                "head_portrait" to user.headPortrait, "nick" to user.nick, "num" to orders.sumOf { it.fields["num"]?.asInt ?: 0 },
                "prize" to wins.groupBy { it.key }.mapValues { (key, notes) -> val sku = state.sku(notes.first().skuId)!!
                    mapOf("name" to state.commodityOf(sku)["name"].asString, "prize_num" to notes.size, "prize_key" to key,
                        "img_path" to sku["img_path"]) })
        }
    }

    // a blind-box draw, paid before it is placed: draws num prizes (or all that is left) from the single box
    addOrderTypes[1] = { call, user ->
        val order = buyDraws(call, user)
        mapOf("orderId" to order.id, "prize_list" to order.lines.map { line -> val sku = state.sku(line.skuId)!!
            mapOf("prize_name" to line.prizeName, "sku_msg" to mapOf("Id" to sku["Id"].asString, "img_path" to sku["img_path"],
                "commodity" to mapOf("name" to state.commodityOf(sku)["name"].asString))) })
    }
}

private fun percent(value: Double) = "%.2f%%".format(value).replace(".00%", "%")

private fun TaoleServer.isGroup(single: SingleBox) =
    state.blindBox(single.mainBox)!!.getAsJsonObject("draw_way")["name"].asString.contains("爆爆桃")

/** The users who joined a group box, with their orders in it, in order of joining. */
private fun TaoleServer.joiners(single: SingleBox): List<Pair<User, List<Order>>> =
    state.orders.values.filter { it.type == 1 && it.fields["single_blindbox"]?.asString == single.id }
        .groupBy { it.userId }.map { (id, orders) -> state.users[id]!! to orders }

private fun TaoleServer.leftDraws(single: SingleBox, user: User): Int {
    val limit = state.blindBox(single.mainBox)!!.getAsJsonObject("boom_config")?.get("join_draw_limit")?.asInt ?: Int.MAX_VALUE
    val own = joiners(single).firstOrNull { it.first == user }?.second?.sumOf { it.fields["num"]?.asInt ?: 0 } ?: 0
    return (limit - own).coerceAtLeast(0)
}

private fun TaoleServer.buyDraws(call: Call, user: User): Order {
    val boxes = state.boxes
    val box = state.blindBox(call.str("remark")?.let { name -> state.blindBoxes.firstOrNull { it["name"].asString == name }?.get("Id")?.asString })
    val single = boxes.single(call.str("single_blindbox")?.takeIf { it.isNotEmpty() })
        ?: box?.let { b -> boxes.singlesOf(b["Id"].asString).firstOrNull { it.ordinaryLeft() > 0 } }
        ?: throw Refusal(517, "盲盒已售罄，款项将原路退回")
    if (call.str("pay_way") == "2" && (call.str("actual_fee")?.toDouble() ?: 0.0) > 0 &&
        state.payments[call.str("pay_code")]?.state != "TRADE_SUCCESS") throw Refusal(500, "订单未支付")
    val num = if (call.str("is_all_in") == "true") single.ordinaryLeft() else call.int("num", 1)
    if (num <= 0 || num > single.ordinaryLeft()) throw Refusal(517, "剩余赏品不足，款项将原路退回")
    val group = isGroup(single)
    if (group && num > leftDraws(single, user)) throw Refusal(517, "超出每人可抽次数，款项将原路退回")
    val order = state.addOrder(user, 1, if (group) 12 else 6)
    order.fields = call.body.deepCopy().apply { addProperty("num", num); addProperty("single_blindbox", single.id)
        addProperty("blind_box_id", single.mainBox) }
    // a draw bought for a points task (购买领积分, 10连抽领积分) claims its points
    call.str("score_activity_id")?.takeIf { it.isNotEmpty() }?.let {
        creditOrderTask(user, it, single.mainBox, num, call.str("total_price")?.toDouble() ?: 0.0) }
    // the app sends the coupon's template id: the user's unused coupon of it is spent
    call.str("coupon")?.let { id -> state.userCoupons.firstOrNull { it.couponId == id && it.userId == user.id && it.state == 0 }?.state = 1 }
    if (!group) {
        draw(single, order, num)
    } else {
        single.pending += order
        val drawNum = state.blindBox(single.mainBox)!!.getAsJsonObject("boom_config")["draw_num"].asInt
        if (single.pending.sumOf { it.fields["num"].asInt } >= drawNum || single.pending.sumOf { it.fields["num"].asInt } >= single.ordinaryLeft()) {
            single.pending.forEach { waiting -> draw(single, waiting, waiting.fields["num"].asInt); waiting.state = 6 }
            single.pending.clear()
        }
    }
    return order
}

/** Draws [num] prizes of [single] into [order]'s lines (backpack, state 6), with open notes and a win message. */
private fun TaoleServer.draw(single: SingleBox, order: Order, num: Int) {
    val boxes = state.boxes
    val box = state.blindBox(single.mainBox)!!
    val combination = box.getAsJsonObject("combination")
    fun award(key: String) {
        single.prizeMsg[key] = single.prizeMsg.getValue(key) - 1
        val skuId = combination.getAsJsonObject(key)["sku"].asString
        order.addLine(state.newId("OD"), skuId, 6, box["open_price"].asDouble, key)
        boxes.notes += OpenNote(boxes.notes.size + 1, single, order.userId, key, skuId)
    }
    repeat(num.coerceAtMost(single.ordinaryLeft())) {
        var pick = boxes.random.nextInt(single.ordinaryLeft())
        val key = single.prizeMsg.entries.first { (k, n) -> !single.isSpecial(k) && n > 0 && (pick < n).also { if (!it) pick -= n } }.key
        award(key)
        single.downNum++
        single.prizeMsg.keys.firstOrNull { Regex("global_bonu_${Regex.escape(key.lowercase())}(_\\d+)?").matches(it.lowercase()) &&
            single.prizeMsg.getValue(it) > 0 }?.let { award(it) }
        // global_bonus_<letter>_<n> (福桃) goes with the n-th unit of the letter drawn from the single box
        val drawnOfKey = combination.getAsJsonObject(key)["num"].asInt - single.prizeMsg.getValue(key)
        single.prizeMsg.keys.firstOrNull { it.lowercase() == "global_bonus_${key.lowercase()}_$drawnOfKey" && single.prizeMsg.getValue(it) > 0 }
            ?.let { award(it) }
        if (single.ordinaryLeft() == 0) single.prizeMsg.keys.filter { "last" in it.lowercase() && single.prizeMsg.getValue(it) > 0 }
            .forEach { award(it) }
    }
    val user = state.users[order.userId]!!
    state.addMessage(user, 3, "中奖通知", "恭喜您在「${box["name"].asString}」中抽中" +
        order.lines.joinToString("、") { state.commodityOf(state.sku(it.skuId)!!)["name"].asString }, order.id)
}
