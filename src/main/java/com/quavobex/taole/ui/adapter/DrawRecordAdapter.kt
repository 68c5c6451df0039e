/*
 * Shows order and draw records as RecyclerView rows, each with its own nested vertical list of
 * items. setData or updateData copy the records into an internal list and redraw every row.
 * onBindViewHolder chooses labels and visibility first from orderTypeText ("商城直购" against all
 * other types). For "盲盒" orders it then uses the play name in single_blindbox.draw_way_name (泡泡桃,
 * 混蛋赏, 爆爆桃). Tapping a row's expand button calls onExpandClick, which flips the record's mutable
 * isExpanded flag and rebinds only that row. Every branch sets the visibility of the views it
 * toggles, so a recycled holder keeps no state from the record it showed before.
 */
package com.quavobex.taole.ui.adapter

import android.animation.ObjectAnimator
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.ext.toChineseNumber
import com.quavobex.taole.http.api.orders.ShowOrderListApi
import com.quavobex.taole.utils.TextFormatUtils

/**
 * context is used only to inflate row layouts; each ViewHolder builds its nested adapter from its
 * own itemView context.
 */
class DrawRecordAdapter(private val context: Context) :
    RecyclerView.Adapter<DrawRecordAdapter.ViewHolder>() {

    /**
     * One entry of a row's nested item list, handed to DrawItemAdapter. The secondary constructor
     * passes its arguments through in the same order and fixes imageRes to 0.
     */
    data class DrawItem(
        val orderTypeText:String,
        val name: String,
        val rarity: String,
        val price: Double,
        val imageUrl: String,

        val count: Int,
        val imageRes: Int = 0,

        val single_blindbox: ShowOrderListApi.SingleBlindbox?,
        val order_type:Int=1
    ) {
        // 订单列表接口的字段：prizeName 为赏级，cost 为单价，num 为数量
        constructor(
            orderTpeName: String,
            itemName: String,
            prizeName: String,
            cost: Double,
            image: String,
            num: Int,
            isSingleBlindbox: ShowOrderListApi.SingleBlindbox?,
            orderType: Int = 1
        ) : this(orderTpeName, itemName, prizeName, cost, image, num, 0, isSingleBlindbox, orderType)
    }

    /**
     * One adapter row. isExpanded is the only var and is flipped in place by onExpandClick. In the
     * secondary constructor, drawDate becomes drawTime, drawType becomes orderTypeText, isRecycled
     * becomes the initial isExpanded, hasDetailInfo becomes shouldCollapse, actualPrice becomes
     * productAmount, cashPayment becomes totalAmount and totalQuantity becomes totalItems.
     */
    data class DrawRecord(
        val drawTime: String,
        val orderTypeText:String,
        val boxName: String,
        val boxId: String,
        val drawCount: Int,
        val items: List<DrawItem>,
        var isExpanded: Boolean,
        val priceText: Double,
        val isGift: Boolean = false, // 是否为赠送订单
        val shouldCollapse: Boolean = false, // 是否需要默认收起

        // 金额明细
        val productAmount: Double, // 商品总金额
        val couponDiscount: String = "", // 优惠
        val totalAmount: Double, // 总计
        val peach_num: Double,// 桃子余额
        val peach_blossom_num: Double,// 桃花余额

        val totalItems: Int, // 共X件商品
        val shippingFee: String = "",

        val state:Int,
        val group_num:Int,//爆爆桃参团次数
        val num:Int,//泡泡桃/混蛋赏 抽赏发数
        val single_blindbox: ShowOrderListApi.SingleBlindbox?,

        val pay_way:Int,//1微信支付 2支付宝支付 其他桃子桃花支付

    ) {
        /**
         * Built from an order of the order list: drawCode is the box name (the order remark),
         * drawCodeName the order id, num the number of items drawn, isAutoRecycle whether the
         * order is a gift, isGift the order state, drawTypeLabel the 泡泡桃/混蛋赏 draw count.
         */
        constructor(
            drawItems: List<DrawItem>,
            drawDate: String,
            drawType: String,
            drawCode: String,
            drawCodeName: String,
            num: Int,
            isRecycled: Boolean,
            totalPrice: Double,
            isAutoRecycle: Boolean,
            hasDetailInfo: Boolean,
            actualPrice: Double,
            couponAmount: String,
            cashPayment: Double,
            peachAmount: Double,
            peachBlossomAmount: Double,
            totalQuantity: Int,
            freight: String,
            isGift: Int,
            groupNum: Int,
            drawTypeLabel: Int,
            singleBlindbox: ShowOrderListApi.SingleBlindbox?,
            payWay: Int
        ) : this(
            drawDate, drawType, drawCode, drawCodeName, num, drawItems, isRecycled, totalPrice,
            isAutoRecycle, hasDetailInfo, actualPrice, couponAmount, cashPayment, peachAmount,
            peachBlossomAmount, totalQuantity, freight, isGift, groupNum, drawTypeLabel, singleBlindbox, payWay
        )
    }

    /**
     * Backing list owned by the adapter. Positions passed to onBindViewHolder and onExpandClick
     * index into it directly.
     */
    private val drawRecords = mutableListOf<DrawRecord>()

    /**
     * Copies the given records instead of keeping the caller's list. Later changes to that list
     * reach the rows only through another setData or updateData call.
     */
    fun setData(data: List<DrawRecord>) {
        drawRecords.clear()
        drawRecords.addAll(data)
        // A full refresh rebinds every visible row, because no per-item diff is computed.
        notifyDataSetChanged()
    }

    /**
     * All rows share one layout and there is a single view type, so any holder can be rebound to
     * any record.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.draw_record_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Fills one row from drawRecords[position]. It sets the header texts, the gift badge, the
     * nested item list, the expand button, the amounts, the coupon row and the prize title, in
     * that order.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = drawRecords[position]

        val single_blindbox = record.single_blindbox
        // Null whenever single_blindbox is null. Every play-specific branch below then fails, and
        // the row falls back to the generic 盲盒 labels.
        var drawWayName = single_blindbox?.draw_way_name

        // "商城直购" rows hide the box name, draw count and play-round views. Every other order type
        // goes to the else branch.
        when(record.orderTypeText){
            "商城直购"->{
                holder.tvPriceName.text ="商品总金额"
                holder.boxNameText.visibility = View.GONE
                holder.drawCountText.visibility = View.GONE
                holder.tvSingleBlindboxSort.visibility = View.GONE

                holder.boxIdText.text ="订单ID：${record.boxId}"
                holder.drawTimeText.text ="下单时间：${record.drawTime}"
                holder.tvCenterTitle.text ="购买成功"
            }else->{
                holder.tvPriceName.text ="抽赏总金额"
                holder.boxNameText.visibility = View.VISIBLE
                // The play checks run in the order 泡泡桃, 混蛋赏, 爆爆桃 and only for orderTypeText "盲盒".
                // A name containing more than one keyword takes the first match. Example: "泡泡桃"
                // with sort 3 gives "参与场次：第" plus 3.toChineseNumber() plus "弹".
                holder.drawCountText.visibility = View.VISIBLE

                // 按玩法显示参与场次
                if (drawWayName != null && drawWayName.contains("泡泡桃") && record.orderTypeText == "盲盒") {
                    holder.tvSingleBlindboxSort.visibility = View.VISIBLE
                    // A sort of 0 shows "--" instead of a number. A null sort skips this test and
                    // reaches the else branch, where ?: turns it into 0 before formatting.
                    if (single_blindbox != null && single_blindbox.sort == 0) {
                        holder.tvSingleBlindboxSort.text ="参与场次：--"
                    } else {
                        holder.tvSingleBlindboxSort.text ="参与场次：第${(single_blindbox?.sort?:0).toChineseNumber()}弹"
                    }
                } else if (drawWayName != null && drawWayName.contains("混蛋赏") && record.orderTypeText == "盲盒") {
                    holder.tvSingleBlindboxSort.visibility = View.VISIBLE
                    if (single_blindbox != null && single_blindbox.sort == 0) {
                        holder.tvSingleBlindboxSort.text ="参与场次：--"
                    } else {
                        holder.tvSingleBlindboxSort.text ="参与场次：第${(single_blindbox?.sort?:0).toChineseNumber()}弹"
                    }
                }else if (drawWayName != null && drawWayName.contains("爆爆桃") && record.orderTypeText == "盲盒") {
                    holder.tvSingleBlindboxSort.visibility = View.VISIBLE
                    if (single_blindbox != null && single_blindbox.sort == 0) {
                        holder.tvSingleBlindboxSort.text ="参团场次：--"
                    } else {
                        holder.tvSingleBlindboxSort.text ="参团场次：第${(single_blindbox?.sort?:0).toChineseNumber()}弹"
                    }
                } else {
                    holder.tvSingleBlindboxSort.visibility = View.GONE
                }

                // 混蛋赏 rows reuse the 泡泡桃 labels. All three play branches take the ID from
                // single_blindbox.Id. The generic branch shows record.boxId, which the secondary
                // constructor fills from the order id.
                holder.tvCenterTitle.text ="恭喜获得"
                if (drawWayName != null && drawWayName.contains("泡泡桃") && record.orderTypeText == "盲盒") {
                holder.boxNameText.text ="泡泡桃名称：${record.boxName}"
                holder.boxIdText.text ="泡泡桃ID：${single_blindbox?.Id}"
                holder.drawTimeText.text ="抽赏时间：${record.drawTime}"
                } else if (drawWayName != null && drawWayName.contains("混蛋赏") && record.orderTypeText == "盲盒") {
                    holder.boxNameText.text ="泡泡桃名称：${record.boxName}"
                    holder.boxIdText.text ="泡泡桃ID：${single_blindbox?.Id}"
                    holder.drawTimeText.text ="抽赏时间：${record.drawTime}"
                }else if (drawWayName != null && drawWayName.contains("爆爆桃") && record.orderTypeText == "盲盒"){
                    holder.boxNameText.text ="爆爆桃名称：${record.boxName}"
                    holder.boxIdText.text ="爆爆桃ID：${single_blindbox?.Id}"
                    holder.drawTimeText.text ="时间：${record.drawTime}"
                }else{
                    holder.boxNameText.text = "盲盒名称：${record.boxName}"
                    holder.boxIdText.text = "盲盒ID：${record.boxId}"
                    holder.drawTimeText.text = "抽取时间：${record.drawTime}"
                }


                // The count line reads record.num for 泡泡桃 and 混蛋赏, group_num for 爆爆桃, and
                // drawCount for every other non-direct order.
                if (drawWayName != null && drawWayName.contains("泡泡桃") && record.orderTypeText == "盲盒"){
                    holder.drawCountText.text ="抽赏发数：${record.num}发"
                }else if (drawWayName != null && drawWayName.contains("混蛋赏") && record.orderTypeText == "盲盒"){
                    holder.drawCountText.text ="抽赏发数：${record.num}发"
                }else if (drawWayName != null && drawWayName.contains("爆爆桃") && record.orderTypeText == "盲盒"){
                    holder.drawCountText.text ="参团次数：${record.group_num}次"
                }else{
                    holder.drawCountText.text = "抽盒次数：抽${record.drawCount}发"
                }
            }
        }


        // 根据玩法设置赠送标识是否可见及底部信息是否显示
        if (drawWayName != null && drawWayName.contains("泡泡桃") && record.orderTypeText == "盲盒"){
            //是否是赠送订单
            if (record.isGift) {
                // For 泡泡桃 and 混蛋赏 gift orders, the row shows the badge and hides the bottom info
                // block (draw count and amounts). Non-gift orders hide the badge and show that
                // block.
                holder.ivIsGift.visibility = View.VISIBLE
                holder.ivIsGift.setImageResource(R.drawable.ppt_draw_record_gift_ic)
                holder.llItemBottomInfo.visibility = View.GONE
            }else{
                holder.ivIsGift.visibility = View.GONE
                holder.llItemBottomInfo.visibility = View.VISIBLE
            }
        }else if (drawWayName != null && drawWayName.contains("混蛋赏") && record.orderTypeText == "盲盒"){
            if (record.isGift) {
                holder.ivIsGift.visibility = View.VISIBLE
                holder.ivIsGift.setImageResource(R.drawable.ppt_draw_record_gift_ic)
                holder.llItemBottomInfo.visibility = View.GONE
            }else{
                holder.ivIsGift.visibility = View.GONE
                holder.llItemBottomInfo.visibility = View.VISIBLE
            }
        }else if (drawWayName != null && drawWayName.contains("爆爆桃") && record.orderTypeText == "盲盒"){
            // 爆爆桃 rows ignore isGift: the badge is hidden and the bottom block is always shown.
            holder.ivIsGift.visibility = View.GONE
            holder.llItemBottomInfo.visibility = View.VISIBLE
        }else{
            //是否是赠送订单
            if (record.isGift) {
                holder.ivIsGift.visibility = View.VISIBLE
                // This is reached by 商城直购 rows too, since the play checks require orderTypeText
                // "盲盒". It uses a different badge drawable from the play branches.
                holder.ivIsGift.setImageResource(R.drawable.draw_record_gift_ic)
                holder.llItemBottomInfo.visibility = View.GONE
            }else{
                holder.ivIsGift.visibility = View.GONE
                holder.llItemBottomInfo.visibility = View.VISIBLE
            }
        }


        // 设置商品列表
        val itemsToShow = if (record.isExpanded) {
            record.items  //展开 全部商品
        } else if (record.shouldCollapse && record.items.size > 1) {
            // 收起时只显示第一件商品
            record.items.take(1)
        } else {
            record.items // 不需要收起时也展示全部商品
        }
        // Example: 3 items with shouldCollapse true and isExpanded false show only the first item.
        // The same record expanded shows all 3. With shouldCollapse false, all items are shown
        // whatever isExpanded holds.
        holder.itemAdapter.setData(itemsToShow)

        // 只有需要收起的订单才显示展开按钮
        if (record.shouldCollapse && record.items.size > 1) {
            // The button label counts totalItems, not items.size, so the number comes from the
            // record's own total.
            holder.expandButton.visibility = View.VISIBLE
            if (record.isExpanded) {
                holder.expandText.text = "收起"
            } else {
                holder.expandText.text = "展开(共${record.totalItems}件商品)"
            }

            // 180° marks the expanded state and 0° the collapsed one. A recycled holder's icon may
            // still hold the angle left by another record.
            val targetRotation = if (record.isExpanded) 180f else 0f
            val currentRotation = holder.expandIcon.rotation

            // 只有当角度确实需要改变时才执行动画
            if (currentRotation != targetRotation) {
                val animator = ObjectAnimator.ofFloat(
                    holder.expandIcon,
                    "rotation",
                    currentRotation,      // 从当前角度开始
                    targetRotation        // 到目标角度结束
                )
                // Duration is in milliseconds.
                animator.duration = 200
                animator.start()
            }
        } else {
            holder.expandButton.visibility = View.GONE
        }

        // 设置展开按钮点击事件（只对需要收起的订单有效）
        holder.expandButton.setOnClickListener {
            // Every bind replaces this listener, so a tap toggles the record that sits at this
            // position in drawRecords.
            onExpandClick(position)
        }

        // productAmount is filled from the secondary constructor's actualPrice.
        holder.productAmountText.text = TextFormatUtils.formatSimplePrice(record.productAmount)

        // 优惠券抵扣 - 直接显示后端返回的文案
        holder.couponDiscountText.text = record.couponDiscount

        // pay_way 1 and 2 show totalAmount under a WeChat Pay or Alipay label. Any other value
        // shows the sum of the two balances instead. Example: peach_num 10.0 plus
        // peach_blossom_num 5.5 formats 15.5.
        if (record.pay_way == 1){
            holder.totalAmountText.text ="微信支付：${TextFormatUtils.formatSimplePrice(record.totalAmount)}"
        }else if(record.pay_way == 2){
            holder.totalAmountText.text ="支付宝支付：${TextFormatUtils.formatSimplePrice(record.totalAmount)}"
        }else{
            val num = record.peach_num + record.peach_blossom_num
            holder.totalAmountText.text ="余额支付：${TextFormatUtils.formatSimplePrice(num)}"
        }

        // Uses the record's totalItems count, not the size of the list currently shown.
        holder.totalItemsText.text = "共${record.totalItems}件商品"

        // 调试日志：检查优惠券显示逻辑
        Log.d("DrawRecordAdapter", "订单${record.boxId}: couponDiscount='${record.couponDiscount}'")

        //优惠券 显示
        if (record.couponDiscount.isNullOrBlank()
            || record.couponDiscount == "无"
            || record.couponDiscount=="¥0"
            || record.couponDiscount=="-¥0.00" ) {
            // The coupon row is hidden only for blank text or the exact strings "无", "¥0" and
            // "-¥0.00". Any other text, such as "-¥5.00", is shown as it stands.
            holder.llCouponDiscount.visibility = View.GONE
            Log.d("DrawRecordAdapter", "订单${record.boxId}: 隐藏优惠券区域")
        } else {
            holder.llCouponDiscount.visibility = View.VISIBLE
            Log.d("DrawRecordAdapter", "订单${record.boxId}: 显示优惠券区域")
        }

        //商品页面奖品标题设置
        if (record.state == 12 && record.orderTypeText =="盲盒"){
            // Applies only to a "盲盒" record in state 12. With no items, the "待开奖" label replaces
            // the prize title; with items, the title is shown as in every other state.
            if (record.items.isNullOrEmpty()){
                holder.tvOpenPrizeState.visibility = View.VISIBLE
                holder.tvOpenPrizeState.text ="待开奖"
                holder.llGetPrizeTitleTips.visibility = View.GONE
            }else{
                holder.tvOpenPrizeState.visibility = View.GONE
                holder.llGetPrizeTitleTips.visibility = View.VISIBLE
            }
        }else{
            holder.tvOpenPrizeState.visibility = View.GONE
            holder.llGetPrizeTitleTips.visibility = View.VISIBLE
        }
       
    }

    /**
     * 展开收起按钮点击事件 - 使用 @SingleClick 防止快速重复点击
     */
    @SingleClick
    private fun onExpandClick(position: Int) {
        // The flag is stored on the DrawRecord object itself. It therefore survives scrolling and
        // rebinding, but setData or updateData replaces it with whatever records they receive.
        val record = drawRecords[position]
        record.isExpanded = !record.isExpanded
        // Rebinds only this row. onBindViewHolder then trims or restores the item list and rotates
        // the icon toward the new angle.
        notifyItemChanged(position)
    }

    /**
     * Rows map one-to-one onto drawRecords.
     */
    override fun getItemCount(): Int {
        return drawRecords.size
    }

    /**
     * Looks up every child view once per holder, and binding reuses these references. Each holder
     * owns its own DrawItemAdapter and its own nested RecyclerView.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val drawTimeText: TextView = itemView.findViewById(R.id.tv_draw_time)
        val boxNameText: TextView = itemView.findViewById(R.id.tv_box_name)


        val tvSingleBlindboxSort: TextView = itemView.findViewById(R.id.tv_single_blindbox_sort)

        val tvOpenPrizeState: TextView = itemView.findViewById(R.id.tv_open_prize_state)
        val llGetPrizeTitleTips: LinearLayout = itemView.findViewById(R.id.ll_get_prize_title_tips)

        val boxIdText: TextView = itemView.findViewById(R.id.tv_box_id)
        val drawCountText: TextView = itemView.findViewById(R.id.tv_draw_count)
        val ivIsGift: ImageView = itemView.findViewById(R.id.iv_is_gift) // 是否为赠送订单
        val itemsRecyclerView: RecyclerView = itemView.findViewById(R.id.rv_items_container)



        val expandButton: LinearLayout = itemView.findViewById(R.id.tv_expand_button)
        val expandText: TextView = itemView.findViewById(R.id.tv_expand_text)
        val expandIcon: ImageView = itemView.findViewById(R.id.iv_expand_icon)
        /**
         * Assigned in init, so it is set before any bind can call setData on it.
         */
        val itemAdapter: DrawItemAdapter

        // 金额文本视图
        val productAmountText: TextView = itemView.findViewById(R.id.tv_product_amount)
        val llCouponDiscount:LinearLayout = itemView.findViewById(R.id.ll_coupon_discount)
        val couponDiscountText: TextView = itemView.findViewById(R.id.tv_coupon_discount)
        val totalAmountText: TextView = itemView.findViewById(R.id.tv_total_amount)
        val totalItemsText: TextView = itemView.findViewById(R.id.tv_total_items)
        val tvCenterTitle: TextView = itemView.findViewById(R.id.tv_center_title)
        val tvPriceName:TextView = itemView.findViewById(R.id.tv_price_name)

        val llItemBottomInfo: LinearLayout = itemView.findViewById(R.id.ll_item_bottom_info) // 底部信息（抽发/次数/金额）

        init {
            val context = itemView.context
            // One nested adapter per holder, reused for every record this holder binds.
            // onBindViewHolder replaces its data on each bind.
            itemAdapter = DrawItemAdapter(context)
            itemsRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            itemsRecyclerView.adapter = itemAdapter

            // 禁用嵌套滚动
            itemsRecyclerView.isNestedScrollingEnabled = false
        }
    }

    /**
     * 更新数据并刷新列表
     */
    fun updateData(newRecords: List<DrawRecord>) {
        // Does the same as setData: clears, copies and redraws every row.
        drawRecords.clear()
        drawRecords.addAll(newRecords)
        notifyDataSetChanged()
    }

}
