/*
 * Shows a product's coupon texts as rows, each row putting one string into a shape text view. Taps
 * on the text or on the whole row go to the private onCouponClick. That method forwards the
 * position and text to the listener set from outside, if there is one, and logs the tap.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppAdapter

class ProductDetailCouponAdapter(context: Context) : AppAdapter<String>(context) {

    private var onCouponClickListener: OnCouponClickListener? = null

    interface OnCouponClickListener {
        fun onCouponClick(position: Int, couponText: String)
    }


    /**
     * Passing null removes the listener; after that, taps only write the log line.
     */
    fun setOnCouponClickListener(listener: OnCouponClickListener?) {
        this.onCouponClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    /**
     * Both click handlers set in onBindView come through here, so the listener gets the same two
     * values whichever view was tapped.
     */
    @SingleClick
    private fun onCouponClick(position: Int, couponText: String) {
        // 调用回调接口
        onCouponClickListener?.onCouponClick(position, couponText)
        
        // 输出调试日志
        Log.d("CouponAdapter", "优惠券点击: position=$position, text=$couponText")
    }

    inner class ViewHolder : AppViewHolder(R.layout.rcv_product_detail_coupon_item) {

        private val tvCouponText: ShapeTextView? by lazy { findViewById(R.id.tv_coupon_text) }

        override fun onBindView(position: Int) {
            val couponText = getItem(position)
            
            // 设置优惠券文本 - 空值检查
            tvCouponText?.let { textView ->
                textView.text = couponText
               
            }
            
            // 设置点击事件 - 空值检查
            tvCouponText?.setOnClickListener {
                // Position and text are captured when the row is bound, so the listener gets the
                // index and text from the last bind of this row.
                onCouponClick(position, couponText)
            }

            // 整个 itemView 也响应点击
            itemView.setOnClickListener {
                onCouponClick(position, couponText)
            }
            
            // 输出调试日志
            Log.d("CouponAdapter", "绑定优惠券数据: position=$position, text=$couponText")
        }
    }
}
