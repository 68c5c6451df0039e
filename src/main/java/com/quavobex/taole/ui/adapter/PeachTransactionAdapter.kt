/*
 * Fills a RecyclerView with fund-order records, one row per CreateFundOrderApi.Bean. Each row
 * shows its order time, a type label, a signed actual_peach amount and, for some types, a status
 * badge. The adapter keeps its own list: setData replaces it and redraws every row, while addData
 * appends and announces only the new range. Each bind first resolves a label from order_type, then
 * picks the amount sign and badge from order_type and state. Because holders are recycled, bind
 * writes or clears the status and pay-way texts on every call.
 */
package com.quavobex.taole.ui.adapter

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.http.api.market.CreateFundOrderApi

class PeachTransactionAdapter : RecyclerView.Adapter<PeachTransactionAdapter.ViewHolder>() {
    /**
     * Only this list backs the rows. setData and addData copy the given elements into it, so the
     * caller's list object is not kept.
     */
    private val transactionList = mutableListOf<CreateFundOrderApi.Bean>()

    /**
     * Clearing before adding makes this a full replacement, and an empty list leaves zero rows.
     * notifyDataSetChanged rebinds every visible row because no positions are tracked.
     */
    fun setData(list: List<CreateFundOrderApi.Bean>) {
        transactionList.clear()
        transactionList.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<CreateFundOrderApi.Bean>) {
        // The size is read before addAll, so it is the index of the first appended item: with 10
        // rows and 5 new ones, notifyItemRangeInserted(10, 5) covers positions 10 to 14.
        val startPosition = transactionList.size
        transactionList.addAll(list)
        notifyItemRangeInserted(startPosition, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_peach_transaction, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(transactionList[position])
    }

    override fun getItemCount(): Int = transactionList.size

    /**
     * Looks up the five views once when the holder is created, so bind only sets their content.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvType: TextView = itemView.findViewById(R.id.tv_type)
        private val tvPayWay: ShapeTextView = itemView.findViewById(R.id.tv_pay_way)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        private val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        private val tvStatus: TextView = itemView.findViewById(R.id.tv_status)


        fun bind(transaction: CreateFundOrderApi.Bean) {
            tvTime.text = transaction.order_time

            // 设置类型：order_type=1为集市充值，2为提现，3为集市交易退还，4、5为集市交易，7、8显示备注或支付方式
            val typeText = when (transaction.order_type) {
                1 -> "集市充值"
                2 -> "提现"
                3 -> "集市交易退还"
                4 -> "集市交易"
                5 -> "集市交易"
                // For types 7 and 8 the label comes from the data: remark when it is non-empty,
                // otherwise pay_way. TextUtils.isEmpty treats null and "" alike.
                7,8 -> {
                    if (!TextUtils.isEmpty(transaction.remark)){
                        transaction.remark
                    }else{
                        transaction.pay_way
                    }
                }
                else -> ""
            }
            // The branches yield either literals or the remark and pay_way fields, and toString
            // turns the chosen value into the shown text. Unlisted types show an empty label.
            tvType.text = typeText.toString()

            // 清空状态
            tvStatus.text = ""
            // 清空支付方式
            tvPayWay.text = ""
            // 设置金额和文字状态
            when (transaction.order_type) {
                // Types 1 and 2 share the same badge logic and differ only in the amount sign.
                // State 2 gives the success text and colour, and every other state falls to the
                // failure text and colour.
                1 -> { // 集市充值 +
                    tvPayWay.visibility=View.VISIBLE
                    tvAmount.text = "+${transaction.actual_peach}"
                    when (transaction.state) {
                        2 -> { // 充值成功
                            tvPayWay.text = "已成功"
                            // The solid colour is set on the builder and only becomes the view's
                            // background through intoBackground().
                            tvPayWay.shapeDrawableBuilder.setSolidColor(Color.parseColor("#B37000")).intoBackground()
                            tvPayWay.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
                        }
                        else -> { // 其他红色 充值失败
                            tvPayWay.text = "失败"
                            tvPayWay.shapeDrawableBuilder.setSolidColor(Color.parseColor("#FF7060")).intoBackground()
                            tvPayWay.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
                        }
                    }
                }
                2 -> { // 提现 -
                    tvPayWay.visibility=View.VISIBLE
                    tvAmount.text = "-${transaction.actual_peach}"
                    when (transaction.state) {
                        2 -> { // 已成功
                            tvPayWay.text = "已成功"
                            tvPayWay.shapeDrawableBuilder.setSolidColor(Color.parseColor("#B37000")).intoBackground()
                            tvPayWay.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
                        }
                        else -> { // 其他红色 失败
                            tvPayWay.text = "失败"
                            tvPayWay.shapeDrawableBuilder.setSolidColor(Color.parseColor("#FF7060")).intoBackground()
                            tvPayWay.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
                        }
                    }
                }
                // Type 3 hides the pay-way badge and shows the status text only for state 7. With
                // actual_peach 50 and state 7, the row reads "+50" with the status visible.
                3 -> { // 集市交易退还 +
                    tvAmount.text = "+${transaction.actual_peach}"
                    tvPayWay.visibility=View.GONE
                    when (transaction.state){
                        7->{
                            tvStatus.visibility=View.VISIBLE
                            tvStatus.text="已退还"
                        }
                        else -> {
                            tvStatus.visibility=View.GONE
                            tvStatus.text=""
                        }
                    }

                }
                4 -> { // 集市交易 -
                    tvAmount.text = "-${transaction.actual_peach}"
                    tvPayWay.visibility=View.GONE
                    // State 7 shows the same returned status as type 3. State 2 leaves the status
                    // text cleared above, and other states clear the text again.
                    when (transaction.state) {
                        2 -> {
                        }

                        7->{
                            tvStatus.visibility=View.VISIBLE
                            tvStatus.text="已退还"
                        }

                        else -> {
                            tvStatus.text=""
                        }
                    }
                }

                // Type 5 shows a "+" amount with the badge hidden, and its state does not change
                // the row.
                5 -> { // 集市交易 +
                    tvAmount.text = "+${transaction.actual_peach}"
                    tvPayWay.visibility=View.GONE
                    when (transaction.state) {
                        2 -> {
                        }
                    }
                }

                // Types 7 and 8 differ only in sign, "-" for 7 and "+" for 8. Their label was
                // already taken from remark or pay_way above.
                7 -> {
                    tvAmount.text = "-${transaction.actual_peach}"
                    tvPayWay.visibility=View.GONE
                    when (transaction.state){

                    }
                }

                8 -> {
                    tvAmount.text = "+${transaction.actual_peach}"
                    tvPayWay.visibility=View.GONE
                    when (transaction.state){

                    }
                }

                else -> {
                    // Any other order_type blanks the amount and hides both the pay-way badge and
                    // the status.
                    tvAmount.text = ""
                    tvPayWay.visibility=View.GONE
                    tvStatus.visibility=View.GONE
                }
            }
        }
    }
}
