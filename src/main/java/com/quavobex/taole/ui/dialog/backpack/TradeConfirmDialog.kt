/*
 * Shows a summary before publishing: a fixed price, a minimum bid, a total item count and a
 * three-column grid of products. Callers fill the Builder's fields through its setters, then
 * create() looks up the views, sets up the grid and copies the fields into them, so setters called
 * after create() are not reflected. Both buttons pass the dialog to the OnConfirmListener and then
 * dismiss it; the publish button goes through a single-click wrapper.
 */
package com.quavobex.taole.ui.dialog.backpack

import android.content.Context
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.ext.setOnSingleClickListener
import com.quavobex.taole.ui.adapter.TradeConfirmProductAdapter
import com.quavobex.taole.ui.decoration.GridSpacingItemDecoration

/**
 * 确认发布弹窗
 */
class TradeConfirmDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var tvFixedPrice: TextView? = null
        private var tvMinBidPrice: TextView? = null
        private var tvProductCount: TextView? = null
        private var rvProducts: RecyclerView? = null
        private var btnBackModify: ShapeTextView? = null
        private var btnConfirmPublish: ShapeTextView? = null

        private var fixedPrice: String = ""
        private var minBidPrice: String = ""
        private var productList: List<ProductItem> = emptyList()
        private var onConfirmListener: OnConfirmListener? = null


        /**
         * Created in initView and filled in initData right after, so it is set by the time data is
         * loaded whenever the RecyclerView was found.
         */
        private var productAdapter: TradeConfirmProductAdapter? = null

        init {
            setContentView(R.layout.dialog_trade_confirm)
            setAnimStyle(com.hjq.base.action.AnimAction.ANIM_SCALE)
            setCancelable(true)
        }

        override fun create(): BaseDialog {
            val dialog = super.create()
            initView()
            initData()
            return dialog
        }

        private fun initView() {
            tvFixedPrice = findViewById(R.id.tv_fixed_price)
            tvMinBidPrice = findViewById(R.id.tv_min_bid_price)
            tvProductCount = findViewById(R.id.tv_product_count)
            rvProducts = findViewById(R.id.rv_products)
            btnBackModify = findViewById(R.id.btn_back_modify)
            btnConfirmPublish = findViewById(R.id.btn_confirm_publish)

            // 设置商品列表（GridLayoutManager）
            rvProducts?.apply {
                layoutManager = GridLayoutManager(context, 3)
                // Converts 7 dp to pixels by screen density and truncates: at density 3.0 this is
                // 21 px, and at 2.625 it is 18.375, which becomes 18 px.
                val spacing = (7 * resources.displayMetrics.density).toInt() // 7dp → px
                addItemDecoration(GridSpacingItemDecoration(3, spacing, true))
                productAdapter = TradeConfirmProductAdapter(context)
                adapter = productAdapter
            }

            // 返回修改按钮
            btnBackModify?.setOnClickListener {
                // The listener gets the dialog before dismiss runs, so it can still act on it
                // while it is showing.
                onConfirmListener?.onBackModify(getDialog())
                dismiss()
            }

            // 确认发布按钮（单击防抖，防止重复回调）
            btnConfirmPublish?.setOnSingleClickListener {
                onConfirmListener?.onConfirm(getDialog())
                dismiss()
            }
        }

        private fun initData() {
            // 设置固定金额
            tvFixedPrice?.text = fixedPrice

            // 设置竞价最低金额
            tvMinBidPrice?.text = minBidPrice

            // 计算总数量
            val totalCount = productList.sumOf { it.quantity }
            // Counts quantities, not entries, so two items with quantities 2 and 3 show 共5件商品; an
            // empty list shows 0.
            tvProductCount?.text = "共${totalCount}件商品"

            // 加载商品列表
            productAdapter?.setData(productList)
        }

        /**
         * Like the other setters, this only stores the value; it reaches the view in initData
         * during create().
         */
        fun setFixedPrice(price: String): Builder {
            fixedPrice = price
            return this
        }

        fun setMinBidPrice(price: String): Builder {
            minBidPrice = price
            return this
        }

        fun setProductList(products: List<ProductItem>): Builder {
            productList = products
            return this
        }

        fun setOnConfirmListener(listener: OnConfirmListener): Builder {
            onConfirmListener = listener
            return this
        }
    }

    /**
     * Callback pair for the two buttons; each receives the dialog instance and runs before the
     * dialog dismisses itself.
     */
    interface OnConfirmListener {
        fun onBackModify(dialog: BaseDialog)
        fun onConfirm(dialog: BaseDialog)
    }

    /**
     * One product in the grid; quantity feeds the total count, and the whole list is handed to the
     * adapter unchanged.
     */
    data class ProductItem(
        val id: String,
        val name: String,
        val imageUrl: String,
        val category: String,
        val rarity: String,
        val rarityColor: String,
        val quantity: Int
    )
}
