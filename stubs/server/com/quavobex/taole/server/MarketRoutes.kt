/* Part of the replacement backend (see TaoleServer.kt): the market (listings, bids, trades) and peach funds
 * (recharge, withdrawal, the peach ledger). Every balance move goes through state.addPeach. */
package com.quavobex.taole.server

fun TaoleServer.marketRoutes() {
    val market = state.market

    // ---- listings ----

    // {items_number, fixed_price, free_bidding, goods_list:[{sku_id, goods_number, odList:[od_id]}]}: the user's
    // backpack lines (state 6 or 13) go on sale; they leave the backpack (state 10) while listed
    route("market/PublishGoods2Market/") { call ->
        val user = call.user()
        val fixed = call.str("fixed_price")?.toDoubleOrNull() ?: 0.0
        val start = call.str("free_bidding")?.toDoubleOrNull() ?: 0.0
        if (fixed < 0 || start < 0) throw Refusal(500, "价格无效")
        if (fixed > 0 && fixed < start) throw Refusal(500, "一口价不能低于起拍价")
        val held = state.backpack(user, setOf(6, 13))
        val lines = call.body.getAsJsonArray("goods_list")?.flatMap { element ->
            val goods = element.asJsonObject
            val skuId = goods["sku_id"].asString
            val wanted = goods.getAsJsonArray("odList")?.map { it.asString }.orEmpty()
            val ofSku = held.filter { it.skuId == skuId }
            val picked = if (wanted.isNotEmpty()) ofSku.filter { it.id in wanted } else ofSku.take(goods["goods_number"]?.asInt ?: 0)
            if (picked.size != (if (wanted.isNotEmpty()) wanted.size else goods["goods_number"]?.asInt ?: 0)) {
                throw Refusal(500, "赏品不在背包中")
            }
            picked
        }.orEmpty()
        if (lines.isEmpty()) throw Refusal(500, "请选择要交易的赏品")
        val listing = Listing(state.newId("GM"), user.id, fixed, start, lines.associateWith { it.state })
        lines.forEach { it.state = 10 }
        market.listings[listing.id] = listing
        mapOf("code" to 200, "msg" to "ok", "data" to mapOf("market_id" to listing.id))
    }

    // {filter_type: recommend | newly_released | fixed_price} -> the listings on sale
    route("market/GoodsMarketFilter/") { call ->
        val onSale = market.listings.values.filter { it.marketState == 1 }.reversed()
        when (call.str("filter_type")) {
            "fixed_price" -> onSale.filter { it.fixedPrice > 0 }
            "newly_released" -> onSale
            else -> onSale.sortedByDescending { it.bids.count { b -> b.state == 1 } }
        }.map { listingView(it) }
    }

    // the user's own listings, newest first, optionally by market_state
    route("market/MarketReleaseQuery/") { call ->
        val user = call.user()
        val wanted = call.str("market_state")?.toDoubleOrNull()?.toInt()
        market.listings.values.reversed().filter { it.sellerId == user.id && (wanted == null || it.marketState == wanted) }
            .map { listingView(it) }
    }

    // {state: 1 bidding, 3 won, 4 ended} -> the listings the user bid on
    route("market/QueryParticipateBidding/") { call ->
        val user = call.user()
        val wanted = call.int("state", 1)
        market.listings.values.reversed().filter { listing ->
            val mine = listing.bids.filter { it.buyerId == user.id }
            mine.isNotEmpty() && when (wanted) {
                1 -> listing.marketState == 1 && mine.any { it.state == 1 }
                3 -> mine.any { it.state == 3 }
                else -> listing.marketState != 1 && mine.none { it.state == 3 }
            }
        }.map { listingView(it) }
    }

    route("market/QuerySingleGoodsMarket/") { call -> listingView(listing(call.str("market_id"))) }

    // the seller takes an unsold listing back: its lines return to the backpack, open bids end
    route("market/RevokeGoodsMarket/") { call ->
        val user = call.user()
        val listing = listing(call.str("market_id"))
        if (listing.sellerId != user.id) throw Refusal(500, "只有卖家可以撤回")
        if (listing.marketState != 1) throw Refusal(500, "该交易已结束")
        listing.marketState = 3
        listing.lines.forEach { (line, before) -> line.state = before }
        listing.bids.filter { it.state == 1 }.forEach { it.state = 2 }
        mapOf("success" to true)
    }

    // ---- bids ----

    // {market_id, peach}: one open bid per buyer, not below the current price (the start price or the best open bid)
    route("market/ParticipateBidding/") { call ->
        val user = call.user()
        val listing = listing(call.str("market_id"))
        val peach = call.int("peach")
        if (listing.marketState != 1) throw Refusal(500, "该交易已结束")
        if (listing.sellerId == user.id) throw Refusal(500, "不能对自己的发布出价")
        if (listing.bids.any { it.buyerId == user.id && it.state == 1 }) throw Refusal(500, "您已参与出价")
        if (peach < listing.currentPrice()) throw Refusal(500, "出价不能低于当前价格${listing.currentPrice().toInt()}桃子")
        if (user.currency + 1e-9 < peach) throw Refusal(400, "余额不足，请先充值")
        val bid = Bid(state.newId("OA"), listing.id, user.id, peach.toDouble(), 2)
        listing.bids += bid
        bidView(bid)
    }

    route("market/CancelBidding/") { call ->
        val user = call.user()
        val bid = listing(call.str("market_id")).bids.firstOrNull { it.buyerId == user.id && it.state == 1 }
            ?: throw Refusal(500, "没有可撤回的出价")
        bid.state = 2
        mapOf("status" to "success")
    }

    // {buyer_user_account, market_id}: the seller refuses that buyer's open bid
    route("market/RefuseBidding/") { call ->
        val user = call.user()
        val listing = listing(call.str("market_id"))
        if (listing.sellerId != user.id) throw Refusal(500, "只有卖家可以拒绝出价")
        val bid = listing.bids.firstOrNull { it.buyerId == call.str("buyer_user_account") && it.state == 1 }
            ?: throw Refusal(500, "该出价已失效")
        bid.state = 2
        mapOf("status" to "success")
    }

    // ---- the trade: peaches from buyer to seller, then the items from seller to buyer ----

    // {seller_user_account, buyer_user_account, market_Id, auction_type 1 fixed price (by the buyer) | 2 accepted bid
    // (by the seller), transaction_peach}: the price must be the fixed price or the buyer's open bid
    route("market/TransferAccounts/") { call ->
        val user = call.user()
        val listing = listing(call.str("market_Id"))
        val buyer = state.users[call.str("buyer_user_account")] ?: throw Refusal(500, "买家不存在")
        val seller = state.users[listing.sellerId]!!
        val peach = call.int("transaction_peach").toDouble()
        if (listing.marketState != 1) throw Refusal(500, "该交易已结束")
        if (buyer.id == seller.id) throw Refusal(500, "不能购买自己的发布")
        val type = call.int("auction_type", 1)
        val bid = if (type == 1) {
            if (user.id != buyer.id) throw Refusal(500, "只能为自己购买")
            if (listing.fixedPrice <= 0 || peach != listing.fixedPrice) throw Refusal(500, "一口价不符")
            Bid(state.newId("OA"), listing.id, buyer.id, peach, 1).also { listing.bids += it }
        } else {
            if (user.id != seller.id) throw Refusal(500, "只有卖家可以接受出价")
            listing.bids.firstOrNull { it.buyerId == buyer.id && it.state == 1 && it.price == peach }
                ?: throw Refusal(500, "该出价已失效")
        }
        if (buyer.currency + 1e-9 < peach) {
            if (type == 1) listing.bids -= bid
            throw Refusal(400, "买家余额不足")
        }
        state.addPeach(buyer, "a", -peach, 4, "集市交易", "购买 ${listing.id}")
        state.addPeach(seller, "a", peach, 5, "集市交易", "出售 ${listing.id}")
        listing.bids.filter { it.state == 1 && it != bid }.forEach { it.state = 4 }
        bid.state = 3
        bid.payState = 1
        listing.marketState = 2
        listing.buyerId = buyer.id
        listing.price = peach
        listing.transactionType = type.toString()
        listing.transactionTime = now()
        emptyMap<String, Any>()
    }

    // {seller_user_account, buyer_user_account, market_Id, auction_type}: a paid trade's items move to the buyer's backpack
    route("market/TransferOfBackpackGoods/") { call ->
        val user = call.user()
        val listing = listing(call.str("market_Id"))
        if (listing.marketState != 2 || listing.buyerId != call.str("buyer_user_account")) throw Refusal(500, "交易未完成")
        if (user.id != listing.buyerId && user.id != listing.sellerId) throw Refusal(500, "无权操作")
        if (!listing.goodsMoved) {
            val buyer = state.users[listing.buyerId]!!
            val order = state.addOrder(buyer, 4, 6)
            listing.lines.keys.forEach { line ->
                line.state = 11
                order.addLine(state.newId("OD"), line.skuId, 6, line.price, line.prizeName)
            }
            listing.goodsMoved = true
        }
        emptyMap<String, Any>()
    }

    // ---- peach funds: recharge (order_type 1) and withdrawal (2) ----

    // {fund, exchange_type, order_type}: refused when today's recharges (withdrawals) and this one pass the daily limit
    route("market/VerifyRechargeOrWithdrawalLimit/") { call ->
        val user = call.user()
        val type = call.int("order_type")
        val limit = fundLimit(type, call.int("exchange_type")) ?: return@route Reply(400, "暂未开放", null)
        val fund = call.int("fund")
        val today = now().substring(0, 10)
        val done = market.funds.values.filter { it.userId == user.id && it.orderType == type && it.state == 2 &&
            it.time.startsWith(today) }.sumOf { it.amount }
        val name = if (type == 1) "充值" else "提现"
        when {
            fund <= 0 -> Reply(400, "请输入${name}金额", null)
            done + fund > limit["restriction"].asInt -> Reply(400, "超出今日${name}上限，今日还可${name}${limit["restriction"].asInt - done}", null)
            type == 2 && user.currency + 1e-9 < fund -> Reply(400, "余额不足", null)
            else -> emptyMap<String, Any>()
        }
    }

    // {amount, pay_way, order_type}: a fund order, waiting (state 1); a recharge is also an Alipay payment order
    route("market/CreateFundOrder/") { call ->
        val user = call.user()
        val amount = call.int("amount")
        if (amount <= 0) throw Refusal(500, "金额无效")
        val order = FundOrder(state.newId("FO"), user.id, amount, call.int("order_type", 1), call.str("pay_way") ?: "支付宝")
        market.funds[order.id] = order
        if (order.orderType == 1) state.payments[order.id] = Payment(order.id, user.id, amount.toDouble(), 1)
        fundView(order)
    }

    // {recharge_order_id}: once its Alipay payment is paid, the peaches (amount × today's rate) arrive; only once
    route("market/PeachExchange/") { call ->
        val user = call.user()
        val order = market.funds[call.str("recharge_order_id")]?.takeIf { it.userId == user.id && it.orderType == 1 }
            ?: throw Refusal(500, "充值订单不存在")
        if (state.payments[order.id]?.state != "TRADE_SUCCESS") throw Refusal(500, "订单未支付")
        if (order.state != 2) {
            order.state = 2
            state.addPeach(user, "a", order.peaches(), 1, order.payWay, "充值", order.amount, state = order.state)
        }
        mapOf("code" to 200, "msg" to "success", "data" to fundView(order))
    }

    // {out_biz_no, trans_amount, payee_info}: a fake Alipay transfer of a withdrawal order to the payee
    route("payment/UserWithdrawal/") { call ->
        val user = call.user()
        val order = market.funds[call.str("out_biz_no")]?.takeIf { it.userId == user.id && it.orderType == 2 }
            ?: throw Refusal(500, "提现订单不存在")
        if (order.state == 1 && user.currency + 1e-9 < order.amount) throw Refusal(500, "余额不足")
        val payee = call.body.getAsJsonObject("payee_info")
        if (payee?.get("identity")?.asString.isNullOrEmpty()) throw Refusal(500, "请填写收款账号")
        // No money moves here: the order is only flagged as transferred, and the reply always says
        // SUCCESS, with ids made by prefixing the withdrawal's own id and trans_date set to now.
        // Alipay's real fund transfer returns ids of its own and can fail. PeachWithdrawal debits
        // the balance only after this flag is set.
        order.transferred = true
        mapOf("order_id" to "TR" + order.id, "out_biz_no" to order.id, "pay_fund_order_id" to "PF" + order.id,
            "status" to "SUCCESS", "trans_date" to now())
    }

    // {withdrawal_order_id}: the transferred withdrawal takes its peaches from the balance; only once
    route("market/PeachWithdrawal/") { call ->
        val user = call.user()
        val order = market.funds[call.str("withdrawal_order_id")]?.takeIf { it.userId == user.id && it.orderType == 2 }
            ?: throw Refusal(500, "提现订单不存在")
        if (!order.transferred) throw Refusal(500, "提现未到账")
        if (order.state != 2) {
            if (user.currency + 1e-9 < order.amount) throw Refusal(500, "余额不足")
            order.state = 2
            state.addPeach(user, "a", -order.amount.toDouble(), 2, order.payWay, "提现", order.amount, state = order.state)
        }
        mapOf("success" to true)
    }

    // {currency_type a | b} -> the balance and that currency's ledger, newest first
    route("market/QueryPeachHistoricalRecords/") { call ->
        val user = call.user()
        val type = call.str("currency_type")?.takeIf { it.isNotEmpty() } ?: "a"
        val currency = state.currencies().firstOrNull { it["currency_type"].asString == type }
        mapOf("current_currency" to (if (type == "a") user.currency.toInt() else user.freeCurrency),
            "exchange_rate" to (currency?.get("rate")?.asDouble ?: 1.0), "user_account" to user.id,
            "peach_refill_order_list" to state.peachNotes.filter { it.userId == user.id && it.currency == type }.reversed().map {
                mapOf("Id" to it.id, "actual_fee" to Math.abs(it.delta).toInt(), "actual_peach" to Math.abs(it.delta).toInt(),
                    "currency_allocation" to (currency?.get("id")?.asInt ?: 0), "match_price" to it.matchPrice, "order_time" to it.time,
                    "order_type" to it.orderType, "pay_way" to it.payWay, "remark" to it.remark, "source" to it.source, "state" to it.state,
                    "user_account" to it.userId)
            })
    }

    // {actual_fee, collect_time}: the recharge rewards (data.json recharge_rewards) this amount reaches
    route("products/GiveUserCoupons/") { call ->
        val user = call.user()
        val fee = call.int("actual_fee")
        val given = state.data.getAsJsonArray("recharge_rewards")?.map { it.asJsonObject }.orEmpty()
            .filter { fee >= it["actual_fee"].asInt }.flatMap { it.getAsJsonArray("coupons").map { id -> id.asString } }
            .filter { id ->
                val coupon = state.coupons.firstOrNull { it["Id"].asString == id }
                coupon != null && coupon["inventory"].asInt > 0 &&
                    state.userCoupons.count { it.userId == user.id && it.couponId == id } < coupon["restrictive_num"].asInt
            }
        given.forEach { id ->
            val coupon = state.coupons.first { it["Id"].asString == id }
            coupon.addProperty("inventory", coupon["inventory"].asInt - 1)
            state.userCoupons += UserCoupon(state.userCoupons.size + 1, id, user.id, 0, call.str("collect_time") ?: now())
        }
        // the coupons given are announced in a coupon message (kind 4), which opens the coupon center
        if (given.isNotEmpty()) state.addMessage(user, 4, "优惠券到账", "充值赠送的" +
            given.joinToString("、") { id -> state.coupons.first { it["Id"].asString == id }["name"].asString } + "已放入卡包")
        mapOf("coupons" to given)
    }
}

private fun TaoleServer.listing(id: String?): Listing = state.market.listings[id] ?: throw Refusal(500, "交易不存在")

private fun TaoleServer.fundLimit(orderType: Int, exchangeType: Int) = state.data.getAsJsonArray("fund_limits")
    .map { it.asJsonObject }.firstOrNull { it["order_type"].asInt == orderType && it["exchange_type"].asInt == exchangeType }

private fun TaoleServer.account(id: String): Map<String, Any?> = state.users[id].let {
    mapOf("account" to id, "head_portrait" to (it?.headPortrait ?: ""), "nick" to (it?.nick ?: ""))
}

private fun TaoleServer.bidView(bid: Bid) = mapOf("Id" to bid.id, "auction_price" to bid.price, "auction_state" to bid.state,
    "auction_time" to bid.time, "auction_type" to bid.type, "buyer_user" to account(bid.buyerId), "goods_market" to bid.listingId,
    "pay_state" to bid.payState, "peach" to bid.price.toInt(), "update_time" to bid.time, "virtual_currency" to bid.price.toInt())

private fun TaoleServer.listingView(listing: Listing): Map<String, Any?> {
    val skus = listing.lines.keys.groupBy { it.skuId }.map { (skuId, lines) ->
        val sku = state.sku(skuId)!!
        val commodity = state.commodityOf(sku)
        mapOf("Id" to skuId, "commodity_Id" to commodity["Id"].asString, "commodity_name" to commodity["name"].asString,
            "img_path" to sku.getAsJsonArray("img_path").map { it.asString }, "num" to lines.size)
    }
    return mapOf("Id" to listing.id, "bidder_num" to listing.bids.count { it.state == 1 }, "blind_box" to "",
        "create_time" to listing.time, "description" to "", "expire_time" to listing.expireTime, "fixed_price" to listing.fixedPrice,
        "free_bidding" to listing.startPrice, "img_path" to ((skus.firstOrNull()?.get("img_path") as? List<*>)?.firstOrNull() ?: ""),
        "items_number" to listing.lines.size, "market_state" to listing.marketState, "num" to listing.lines.size,
        "total_price" to (listing.price ?: listing.currentPrice()), "transaction_time" to listing.transactionTime,
        "transaction_type" to listing.transactionType, "seller_account" to account(listing.sellerId), "sku" to skus,
        "order_auctions" to listing.bids.map { bidView(it) })
}

private fun fundView(order: FundOrder) = mapOf("Id" to order.id, "order_time" to order.time, "pay_way" to order.payWay,
    "user_account" to order.userId, "actual_fee" to order.amount, "actual_peach" to order.peaches().toInt(), "match_price" to 1,
    "order_type" to order.orderType, "currency_allocation" to 1, "remark" to null, "source" to 2, "state" to order.state)
