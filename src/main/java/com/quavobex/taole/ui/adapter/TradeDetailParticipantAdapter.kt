/*
 * Adapter for the participant list on a trade detail screen. Each row shows a participant's
 * nickname, offer time, price, avatar and action views. What is shown depends on two things:
 * whether the logged-in account in Constants.userInfo is the row's seller, the bidder, or neither,
 * and the row's status code. Rows live in one shared list. setData replaces that list and addData
 * appends to it, while getItemCount and getItem read it for binding.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.base.BaseAdapter
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.glide.GlideApp

/**
 * desc   : 交易详情页参与者列表适配器
 */
class TradeDetailParticipantAdapter(context: Context) : 
    BaseAdapter<TradeDetailParticipantAdapter.ViewHolder>(context) {

    /**
     * Backing list for all rows. Positions passed to getItem must be below its size.
     */
    private val dataList: MutableList<ParticipantItem> = ArrayList()

    /**
     * 参与者数据项
     */
    data class ParticipantItem(
        val id: String,
        val account: String,
        val nickname: String,
        val avatar: String,
        val offerTime: String,
        val offerPrice: String,
        val status: Int = 1, // 1-等待处理, 2-已出价, 3-已成交, 4-已取消
        val sellerAccount:String,
    ) {
        // 参拍记录：记录id、头像地址、出价状态（auction_state）
        constructor(
            participationRecordId: String,
            account: String,
            nickname: String,
            avatarUrl: String,
            offerTime: String,
            offerPrice: String,
            sellerAccount: String,
            auctionState: Int
        ) : this(participationRecordId, account, nickname, avatarUrl, offerTime, offerPrice, auctionState, sellerAccount)
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * Reads the list directly, so a position outside it throws IndexOutOfBoundsException.
     */
    fun getItem(position: Int): ParticipantItem = dataList[position]

    /**
     * 设置数据
     */
    fun setData(list: List<ParticipantItem>) {
        Log.d("TradeDetailParticipantAdapter", "setData 被调用，新数据数量: ${list.size}")

        Log.d("TradeDetailParticipantAdapter", "当前数据数量: ${dataList.size}")

        // Clearing before addAll makes the list equal to the argument. The full notify then
        // redraws every row, since no per-item difference is computed.
        dataList.clear()
        dataList.addAll(list)

        Log.d("TradeDetailParticipantAdapter", "数据更新后数量: ${dataList.size}")
        Log.d("TradeDetailParticipantAdapter", "调用 notifyDataSetChanged()")

        notifyDataSetChanged()

        Log.d("TradeDetailParticipantAdapter", "notifyDataSetChanged() 调用完成")
    }

    /**
     * 添加数据
     */
    fun addData(item: ParticipantItem) {
        dataList.add(item)
        // size - 1 is the slot the add just filled, so only that one row is inserted and bound.
        notifyItemInserted(dataList.size - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The holder passes its own layout id to its superclass, so parent and viewType are
        // unused.
        return ViewHolder()
    }

    inner class ViewHolder : BaseAdapter<ViewHolder>.BaseViewHolder(R.layout.trade_detail_participant_item) {
        /**
         * Each view is looked up once on first use and then reused. The nullable types mean every
         * access below goes through ?., skipping a view the layout lacks.
         */
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_user_avatar) }
        private val tvNickname: TextView? by lazy { findViewById(R.id.tv_user_nickname) }
        private val tvOfferTime: TextView? by lazy { findViewById(R.id.tv_offer_time) }
        private val btnOfferPrice: ShapeTextView? by lazy { findViewById(R.id.btn_offer_price) }
        private val rlOfferPrice: RelativeLayout? by lazy { findViewById(R.id.rl_offer_price) }
        private val tvAlreadyTransacted: ImageView? by lazy { findViewById(R.id.tv_already_transacted) }
        private val tvRefusePrice: ShapeTextView? by lazy { findViewById(R.id.tv_refuse_price) }
        /**
         * tvAcceptPrice binds the tv_offer_price id, which is separate from btn_offer_price, the
         * view that shows the amount.
         */
        private val tvAcceptPrice: ShapeTextView? by lazy { findViewById(R.id.tv_offer_price) }

        private val tvRevokePrice: ShapeTextView? by lazy { findViewById(R.id.tv_revoke_price) }



        /**
         * The seller check runs before the bidder check, so a viewer who is both gets the seller
         * branch. When Constants.userInfo is null, both comparisons are against null and fail for
         * the non-null account strings, so the row is masked.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position)
            Log.d("TradeDetailParticipantAdapter", "onBindView 被调用，position: $position, item: ${item.nickname}")

            // 显示出价时间
            tvOfferTime?.text = item.offerTime
            Log.d("dddd","当前登录的账号"+Constants.userInfo?.userAccountId)
            Log.d("dddd","发布者的账号"+item.sellerAccount)
            Log.d("dddd","参与竞拍"+item.account)
            if (item.sellerAccount==Constants.userInfo?.userAccountId ){
                tvNickname?.text = item.nickname
                try {
                    // 清理字符串：移除"¥"、"元"、"桃子"等非数字字符
                    val cleanPrice = item.offerPrice.replace("¥", "").replace("元", "").replace("桃子", "").trim()
                    // Example: "¥12.8元" cleans to "12.8", parses to 12.8 and truncates to 12,
                    // giving "12桃子". Text that does not parse becomes 0.0.
                    val amount = cleanPrice.toDoubleOrNull() ?: 0.0
                    val amountInt = amount.toInt()

                    btnOfferPrice?.text = "${amountInt}桃子"
                } catch (e: Exception) {
                    val amount = item.offerPrice.replace(Regex("[^\\d.]"), "").toDoubleOrNull() ?: 0.0
                    val amountInt = amount.toInt()
                    btnOfferPrice?.text = "${amountInt}桃子"
                }
            }else if (item.account==Constants.userInfo?.userAccountId){
                tvNickname?.text = item.nickname
                // 1. 处理价格格式
                try {
                    // Only ¥ and 元 are removed here, so "12.8桃子" throws. The catch then keeps only
                    // digits and dots ("12.8") and shows "12桃子".
                    var price = item.offerPrice.replace("¥", "").replace("元", "").toDouble().toInt()
                    btnOfferPrice?.text = "$price" + "桃子"
                } catch (e: Exception) {
                    // 去掉所有非数字字符后再解析，仍失败则显示 0
                    val cleanPrice = item.offerPrice.replace(Regex("[^\\d.]"), "")
                    try {
                        val price = cleanPrice.toDouble().toInt()
                        btnOfferPrice?.text = "$price" + "桃子"
                    } catch (e1: Exception) {
                        // Reached when no parsable number remains, for example an empty string or
                        // "1.2.3".
                        btnOfferPrice?.text = "0桃子"
                    }
                }
            } else {
                // Viewers who are neither seller nor bidder see a masked nickname and a hidden
                // amount.
                val maskedNickname = item.nickname.maskSensitiveInfo()
                tvNickname?.text = maskedNickname
                btnOfferPrice?.text = "****" + "桃子"
            }
            // An empty URL cancels any pending Glide load and sets the default avatar directly.
            // Placeholder and error use the same image.
            if (item.avatar.isEmpty()){
                // Clearing first cancels a load started for this recycled view, so a late avatar
                // from an earlier row cannot replace the default image.
                ivAvatar?.let { GlideApp.with(context).clear(it) }
                ivAvatar?.setImageResource(R.drawable.trade_card_def_user_ic)
            }else{
                // 加载头像
                ivAvatar?.let {
                    GlideApp.with(context)
                        .load(item.avatar)
                        .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                        .placeholder(R.drawable.trade_card_def_user_ic)
                        .error(R.drawable.trade_card_def_user_ic)
                        .into(it)
                }
            }
            // Holders are recycled, so every action view is hidden first and each status branch
            // shows only its own views. Every branch of the when also sets rlOfferPrice, so no row
            // inherits an earlier row's price area.
            tvAlreadyTransacted?.visibility = View.GONE
            tvRefusePrice?.visibility=View.GONE
            tvAcceptPrice?.visibility=View.GONE
            tvRevokePrice?.visibility=View.GONE
            // Unlike the text branch above, this status 1 check tests the bidder before the
            // seller.
            when(item.status){
                1->{
                    //等待他人出价

                    //如果是自己
                    if(item.account==Constants.userInfo?.userAccountId){
                        // The bidder's own pending offer gets only the revoke action.
                        rlOfferPrice?.visibility = View.VISIBLE
                        tvRevokePrice?.visibility=View.VISIBLE
                    }else if(item.sellerAccount== Constants.userInfo?.userAccountId ?: null){
                        //如果是发布者
                        rlOfferPrice?.visibility = View.VISIBLE
                        // The seller sees accept and refuse for a pending offer.
                        tvAcceptPrice?.visibility=View.VISIBLE
                        tvRefusePrice?.visibility=View.VISIBLE
                    }else{
                        rlOfferPrice?.visibility = View.VISIBLE
                    }
                }
                2->{
                    //已出价 拒绝
                    rlOfferPrice?.visibility = View.VISIBLE
                    // Status 2 shows revoke without checking who the viewer is.
                    tvRevokePrice?.visibility=View.VISIBLE
                }
                3->{
                    //已成交
                    rlOfferPrice?.visibility = View.VISIBLE
                    // Status 3 keeps the price visible and adds the transacted marker.
                    tvAlreadyTransacted?.visibility = View.VISIBLE
                }
                4->{
                    //已取消
                    rlOfferPrice?.visibility = View.GONE
                }
                else->{
                    // Status 4 and any unknown code hide the whole price area.
                    rlOfferPrice?.visibility = View.GONE
                }
            }

        }
    }
}
