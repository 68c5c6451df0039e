/* Part of the replacement backend (see TaoleServer.kt): the server's state, seeded from data.json. */
package com.quavobex.taole.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

class User(val id: String, var phone: String) {
    var enabled = true
    var nick = "淘友$id"
    var gender = "0"
    var headPortrait = ""
    /** Peaches, the paid currency. */
    var currency = 0.0
    /** Peach blossoms, the free currency. */
    var freeCurrency = 0
    var scores = 0.0
    var unionid: String? = null
    var openid: String? = null
    /** The user whose invitation code this user registered with. */
    var inviterId: String? = null
    val registrationTime: String = now()

    fun detail(): Map<String, Any?> = mapOf(
        "user_account_id" to id, "telephone" to phone, "currency" to currency, "free_currency" to freeCurrency,
        "scores" to scores, "registration_time" to registrationTime, "registration_channel" to 1, "age" to "",
        "gender" to gender, "head_portrait" to headPortrait, "nick" to nick, "self_code" to "TL$id",
        "remark" to "", "wechat_unionid" to unionid, "app_openid" to openid, "addresses" to emptyList<Any>(),
    )
}

fun now(): String = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')

class State(val data: JsonObject) {

    val users = LinkedHashMap<String, User>()

    /** Article HTML by name. */
    val articles: Map<String, String> =
        data.getAsJsonObject("articles").entrySet().associate { it.key to it.value.asString }

    /** Article names by their /app_rule/ key. */
    private val articleKeys: Map<String, String> =
        data.getAsJsonObject("article_keys").entrySet().associate { it.key to it.value.asString }

    fun articleByKey(key: String): String? = articleKeys[key]?.let { articles[it] }

    val smsCodes = HashMap<String, SmsCode>()

    /** Phones that one-key login tokens stand for (the carrier's side of one-key login). */
    val oneTapPhones = HashMap<String, String>()

    val mediaReports = mutableListOf<com.google.gson.JsonObject>()

    private var nextUserId = 10001

    fun addUser(phone: String): User = User((nextUserId++).toString(), phone).also { users[it.id] = it }

    // ---- catalogue (read-only, from data.json) ----

    private fun objects(name: String): List<JsonObject> = data.getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()

    private fun lists(name: String): Map<String, List<JsonObject>> = data.getAsJsonObject(name)?.entrySet()
        ?.associate { (key, value) -> key to value.asJsonArray.map { it.asJsonObject } } ?: emptyMap()

    /** Mall goods (Id CD…), each with its skus; stock counts change with orders. */
    val commodities: List<JsonObject> = objects("commodities")

    /** Blind boxes (Id BB…); their combination names prizes by sku id. */
    val blindBoxes: List<JsonObject> = objects("blind_boxes")

    val classifications: List<JsonObject> = objects("classifications")

    /** Point details ("点位") by point name; detail_msg lists the ids of the goods and boxes shown. */
    val pointDetails: Map<String, List<JsonObject>> = lists("point_details")

    /** Point positions by point name, and the point details of each sub-position (ppd_msg Id). */
    val pointPositions: Map<String, List<JsonObject>> = lists("point_positions")
    val categoryDetails: Map<String, List<JsonObject>> = lists("category_details")

    /** Coupon templates; inventory falls as users claim them. */
    val coupons: List<JsonObject> = objects("coupons")

    /** Points activities (签到/浏览/购买/10连抽/邀请领积分). */
    val scoreActivities: List<JsonObject> = objects("score_activities")

    /** The currencies (a peach, b peach blossom) with today's allocation id, rate and daily spend limit. */
    fun currencies(): List<JsonObject> = objects("currencies")

    fun commodity(id: String?): JsonObject? = commodities.firstOrNull { it["Id"].asString == id }

    fun blindBox(id: String?): JsonObject? = blindBoxes.firstOrNull { it["Id"].asString == id }

    fun sku(id: String?): JsonObject? = commodities.flatMap { it.getAsJsonArray("skus") }.map { it.asJsonObject }
        .firstOrNull { it["Id"].asString == id }

    /** The commodity a sku belongs to. */
    fun commodityOf(sku: JsonObject): JsonObject = commodity(sku["commodity_Id"].asString)!!

    /** An id of detail_msg (a good or a box) as the object the lists show. */
    fun item(id: String): JsonObject? = (commodity(id) ?: blindBox(id))?.deepCopy()?.also { item ->
        item.remove("skus")
        item.addProperty("open_price", item["open_price"]?.asDouble ?: item["sell_price"].asDouble)
        // a box's list item carries its current single box, which its remaining share is read from
        boxes.current(id)?.let { item.add("single_blind_box", com.quavobex.taole.server.TaoleServer.gson.toJsonTree(it)) }
    }

    /** A point detail with its detail_msg ids replaced by the items. */
    fun expand(detail: JsonObject): JsonObject = detail.deepCopy().also { copy ->
        copy.add("detail_msg", JsonArray().apply { detail.getAsJsonArray("detail_msg").forEach { id -> item(id.asString)?.let { add(it) } } })
        copy.add("details", copy["detail_msg"])
        copy.addProperty("shop_page_type", copy["point_type"].asInt)
        copy.addProperty("id", copy["Id"].asString.filter { it.isDigit() }.toInt())
        copy.addProperty("name", copy["show_name"].asString)
        copy.addProperty("iconUrl", copy["show_img_up"].asString)
    }

    // ---- what users do ----

    private var nextId = 1

    /** A new id with this prefix, unique within the server's life. */
    fun newId(prefix: String): String = prefix + (nextId++).toString().padStart(6, '0')

    val orders = LinkedHashMap<String, Order>()

    fun addOrder(user: User, type: Int, state: Int): Order =
        Order(newId("ODL"), user.id, type, state).also { orders[it.id] = it }

    /** The user's prizes and goods held in the backpack: od lines in state 6, 10 (listed) or 13 of order types 1, 4, 5. */
    fun backpack(user: User, states: Set<Int> = setOf(6, 10, 13)): List<OrderLine> = orders.values
        .filter { it.userId == user.id && it.type in setOf(1, 4, 5) }.flatMap { it.lines }.filter { it.state in states }

    val userCoupons = mutableListOf<UserCoupon>()

    val addresses = mutableListOf<Address>()

    val messages = mutableListOf<Message>()

    fun addMessage(user: User, kind: Int, title: String, copywriting: String, orderId: String = ""): Message =
        Message(messages.size + 1, user.id, kind, title, copywriting, orderId).also { messages += it }

    /** Fake Alipay payment orders by Id (= out_trade_no). */
    val payments = LinkedHashMap<String, Payment>()

    /** Points moves, newest last: the ledger of score/GetScores/. */
    val scoreNotes = mutableListOf<ScoreNote>()

    fun addScore(user: User, delta: Double, reason: String, remark: String = "", related: String = "") {
        val before = user.scores
        user.scores += delta
        scoreNotes += ScoreNote(scoreNotes.size + 1, user.id, delta, before, user.scores, reason, remark, related)
    }

    /** Peach (a) and peach-blossom (b) moves, newest last: the ledger of market/QueryPeachHistoricalRecords/. */
    val peachNotes = mutableListOf<PeachNote>()

    /** [matchPrice] is the move's price (the peaches of a draw, the yuan of a recharge), [source] where it was made
     * (2 the app), [state] its record's state (2 done). */
    fun addPeach(user: User, currency: String, delta: Double, orderType: Int, payWay: String, remark: String = "",
        matchPrice: Int = Math.abs(delta).toInt(), source: Int = 2, state: Int = 2) {
        if (currency == "a") user.currency += delta else user.freeCurrency += delta.toInt()
        peachNotes += PeachNote(newId("PF"), user.id, currency, delta, orderType, payWay, remark, matchPrice, source, state)
    }
}

/** An order (odl) of a type: 1 blind-box draw, 2 mall purchase, 3 pickup, 5 points redemption. */
class Order(val id: String, val userId: String, val type: Int, var state: Int) {
    val time: String = now()
    /** The request's fields as the app sent them (total_price, pay_way, address, coupon, remark, ...). */
    var fields = JsonObject()
    val lines = mutableListOf<OrderLine>()

    fun addLine(id: String, skuId: String, state: Int, price: Double, prizeName: String = ""): OrderLine =
        OrderLine(id, this, skuId, state, price, prizeName).also { lines += it }
}

/** One unit of an order (od): a prize or a bought sku; its state says where it is (6 backpack, 3 taken for delivery...). */
class OrderLine(val id: String, val order: Order, val skuId: String, var state: Int, val price: Double, val prizeName: String)

class UserCoupon(val id: Int, val couponId: String, val userId: String, var state: Int, val collectTime: String)

class Address(val id: String, val userId: String, val fields: JsonObject, var isDefault: Boolean, var state: Int = 1)

class Message(val id: Int, val userId: String, val kind: Int, val title: String, val copywriting: String, val orderId: String) {
    val time: String = now()
    var isRead = false
}

class Payment(val id: String, val userId: String, val amount: Double, val orderType: Int) {
    val code = "PAY" + id
    var state = "WAIT_BUYER_PAY"
    var refunded = 0.0
    val time: String = now()
}

class ScoreNote(val id: Int, val userId: String, val delta: Double, val before: Double, val after: Double,
    val reason: String, val remark: String, val related: String) { val time: String = now() }

class PeachNote(val id: String, val userId: String, val currency: String, val delta: Double, val orderType: Int,
    val payWay: String, val remark: String, val matchPrice: Int, val source: Int, val state: Int) { val time: String = now() }

/** The app version that system/GetAppVersion answers (tests may raise it). */
class HomeState(data: JsonObject) {
    var appVersion: JsonObject = data.getAsJsonObject("app_version")
}

val State.home: HomeState get() = homeStates.getOrPut(this) { HomeState(data) }

/** The mall's shopping carts (MallRoutes.kt). */
class MallState {
    val cart = mutableListOf<CartLine>()
    var nextCartId = 1
}

class CartLine(val id: Int, val userId: String, var skuId: String) {
    var num = 0
    var selected = true
}

private val mallStates = java.util.WeakHashMap<State, MallState>()
val State.mall: MallState get() = synchronized(mallStates) { mallStates.getOrPut(this) { MallState() } }
// ---- the market and peach funds (MarketRoutes.kt) ----

/** Market listings and peach fund orders, by Id. */
class MarketState {
    val listings = LinkedHashMap<String, Listing>()
    val funds = LinkedHashMap<String, FundOrder>()
}

private val marketStates = java.util.WeakHashMap<State, MarketState>()

val State.market: MarketState get() = synchronized(marketStates) { marketStates.getOrPut(this) { MarketState() } }

/** A listing: backpack lines (with the state each had) on sale; market_state 1 on sale, 2 sold, 3 revoked. */
class Listing(val id: String, val sellerId: String, val fixedPrice: Double, val startPrice: Double, val lines: Map<OrderLine, Int>) {
    val time: String = now()
    val expireTime: String = java.time.LocalDateTime.now().plusDays(3).withNano(0).toString().replace('T', ' ')
    var marketState = 1
    val bids = mutableListOf<Bid>()
    var buyerId: String? = null
    var price: Double? = null
    var transactionType: String? = null
    var transactionTime: String? = null
    var goodsMoved = false

    /** The lowest acceptable bid: the start price, or the best open bid. */
    fun currentPrice(): Double = (bids.filter { it.state == 1 }.map { it.price } + startPrice).maxOrNull()!!
}

/** A bid (auction_type 2) or a fixed-price purchase (1); auction_state 1 open, 2 refused or withdrawn, 3 done, 4 ended. */
class Bid(val id: String, val listingId: String, val buyerId: String, val price: Double, val type: Int) {
    val time: String = now()
    var state = 1
    var payState = 0
}

/** A peach recharge (order_type 1) or withdrawal (2) of [amount] yuan; state 1 waiting, 2 done. */
class FundOrder(val id: String, val userId: String, val amount: Int, val orderType: Int, val payWay: String, val rate: Double = 1.0) {
    val time: String = now()
    var state = 1
    var transferred = false

    fun peaches(): Double = amount * rate
}

/** Points: claim records of the points activities (sign-in and tasks), and today's exchanges of the points mall. */
class PointsState(private val data: JsonObject) {
    val claims = mutableListOf<ClaimRecord>()
    val exchanges = mutableListOf<Exchange>()

    fun addClaim(userId: String, activity: JsonObject, score: Int, consecutiveDays: Int = 0, blindboxId: String? = null,
        commodityId: String? = null, time: String = now()): ClaimRecord =
        ClaimRecord(claims.size + 1, userId, activity["Id"].asString, activity["activity_kind"].asInt, score, consecutiveDays,
            blindboxId, commodityId, time).also { claims += it }

    /** The days (yyyy-MM-dd) the user signed in to this activity. */
    fun signDates(userId: String, activityId: String?): List<String> =
        claims.filter { it.userId == userId && it.activityId == activityId }.map { it.time.substring(0, 10) }.distinct()

    /** Consecutive signed days ending today, or yesterday when today is not signed yet. */
    fun streak(dates: List<String>): Int {
        var day = java.time.LocalDate.now()
        if (day.toString() !in dates) day = day.minusDays(1)
        var count = 0
        while (day.toString() in dates) { count++; day = day.minusDays(1) }
        return count
    }

    /** The ratio and the daily limit in points of an exchange type (3 goods → points, 4 points → goods). */
    fun ratio(type: Int): JsonObject = data.getAsJsonArray("score_ratios").map { it.asJsonObject }
        .firstOrNull { it["exchange_type"].asInt == type } ?: throw Refusal(500, "兑换类型不存在")

    fun exchangedToday(userId: String, type: Int): Double =
        exchanges.filter { it.userId == userId && it.type == type && it.time.startsWith(now().substring(0, 10)) }.sumOf { it.points }

    /** What the user's orders of these types cost (actual_fee, else total_price) between the two times. */
    fun spent(state: State, userId: String, begin: String, end: String, types: Set<Int>): Double = state.orders.values
        .filter { it.userId == userId && it.type in types && it.time >= begin && it.time <= end }
        .sumOf { (it.fields["actual_fee"] ?: it.fields["total_price"])?.takeUnless { f -> f.isJsonNull }?.asDouble ?: 0.0 }
}

class ClaimRecord(val id: Int, val userId: String, val activityId: String, val kind: Int, val score: Int, val consecutiveDays: Int,
    val blindboxId: String?, val commodityId: String?, val time: String) {
    /** 0 pending, 1 claimed (its points credited). */
    var status = 0

    fun view() = mapOf("Id" to id, "claim_time" to time, "user_id" to userId, "activity_id" to activityId, "activity_kind" to kind,
        "claimed_score" to score, "claim_status" to status, "remark" to "", "consecutive_days" to consecutiveDays,
        "blindbox_id" to blindboxId, "commodity_id" to commodityId)
}

class Exchange(val userId: String, val type: Int, val points: Double) { val time: String = now() }

private val pointsStates = java.util.WeakHashMap<State, PointsState>()
val State.points: PointsState get() = synchronized(pointsStates) { pointsStates.getOrPut(this) { PointsState(data) } }

private val homeStates = java.util.Collections.synchronizedMap(java.util.WeakHashMap<State, HomeState>())

/** The blind boxes' single boxes, draws and open notes (BoxRoutes.kt), one per State. */
val State.boxes: BoxState get() = synchronized(boxStates) { boxStates.getOrPut(this) { BoxState(this) } }
private val boxStates = java.util.WeakHashMap<State, BoxState>()
