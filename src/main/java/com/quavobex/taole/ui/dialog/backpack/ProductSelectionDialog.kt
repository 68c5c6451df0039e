/*
 * Shows a bottom sheet, full screen width and 70% of screen height, listing products the user can
 * select, re-quantify or delete, with a title counting the selected ones. The builder keeps its
 * own mutable list. Adapter callbacks find the matching entry by id, update it, forward the change
 * to the OnSelectionListener and refresh the title. create() must call initView before initData
 * because the lateinit adapter is created there. On any dismissal the listener receives the items
 * still marked selected.
 */
package com.quavobex.taole.ui.dialog.backpack

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.quavobex.taole.R
import com.quavobex.taole.ui.adapter.ProductSelectionAdapter

class ProductSelectionDialog {

    /**
     * 商品项数据类
     */
    data class ProductItem(
        val id: String,
        val name: String,
        val brand: String,
        val spec: String,
        val imageUrl: String,
        var quantity: Int,
        val maxQuantity: Int = quantity,
        var isSelected: Boolean = true
    )

    /**
     * 选择状态变化监听器
     */
    interface OnSelectionListener {
        /**
         * The builder updates its own list before calling these; a deleted product is reported
         * here with false, since there is no separate delete callback.
         */
        fun onSelectionChanged(product: ProductItem, isSelected: Boolean)
        fun onQuantityChanged(product: ProductItem, newQuantity: Int)
        fun onClearAll()
        fun onDialogClosed(selectedProducts: List<ProductItem>)
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        private var customTitlePrefix = "已选择"
        /**
         * setProductList replaces this with a new list, but it holds the same ProductItem
         * instances the caller passed, so selection and quantity edits also show on the caller's
         * objects.
         */
        private var productList = mutableListOf<ProductItem>()
        private var selectionListener: OnSelectionListener? = null

        private val tvTitle: TextView? by lazy { findViewById(R.id.tv_title) }
        private val tvClearSelection: TextView? by lazy { findViewById(R.id.tv_clear_selection) }
        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val rvProducts: RecyclerView? by lazy { findViewById(R.id.rv_products) }

        private lateinit var productAdapter: ProductSelectionAdapter

        init {
            setContentView(R.layout.dialog_product_selection)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setCancelable(true)
            // 设置对话框位置在屏幕底部
            setGravity(Gravity.BOTTOM)
            
            // 设置对话框的具体尺寸 - 占满屏幕宽度，高度占屏幕的70%
            context.resources.displayMetrics.let { displayMetrics ->
                setWidth(displayMetrics.widthPixels) // 占满屏幕宽度
                // For example, a 2400-pixel-tall screen gives a 1680-pixel dialog; converting back
                // to Int truncates any fraction.
                setHeight((displayMetrics.heightPixels * 0.7).toInt()) // 占屏幕高度70%
            }
        }

        private fun initView() {
            // 初始化RecyclerView
            rvProducts?.apply {
                layoutManager = LinearLayoutManager(context)
            }

            productAdapter = ProductSelectionAdapter(context).apply {
                setOnItemActionListener(object : ProductSelectionAdapter.OnItemActionListener {
                    override fun onSelectionChanged(product: ProductItem, isSelected: Boolean) {
                        // Matches the first entry with that id only; an unknown id is ignored and
                        // the listener is not notified.
                        val index = productList.indexOfFirst { it.id == product.id }
                        if (index != -1) {
                            productList[index].isSelected = isSelected
                            selectionListener?.onSelectionChanged(product, isSelected)
                            updateTitle()
                        }
                    }

                    override fun onQuantityChanged(product: ProductItem, newQuantity: Int) {
                        val index = productList.indexOfFirst { it.id == product.id }
                        if (index != -1) {
                            productList[index].quantity = newQuantity
                            selectionListener?.onQuantityChanged(product, newQuantity)
                            updateTitle()
                        }
                    }

                    override fun onProductDeleted(product: ProductItem) {
                        val index = productList.indexOfFirst { it.id == product.id }
                        if (index != -1) {
                            // Removal shifts later entries down, so the same index tells the
                            // RecyclerView which row disappeared after the adapter gets the
                            // shortened list.
                            productList.removeAt(index)
                            productAdapter.setData(productList)
                            productAdapter.notifyItemRemoved(index)
                            selectionListener?.onSelectionChanged(product, false) // 通知商品被取消选择
                            updateTitle()
                        }
                    }
                })
            }
            rvProducts?.adapter = productAdapter

            // 设置清空选择
            tvClearSelection?.setOnClickListener {
                clearAllSelection()
            }

            // 设置关闭按钮
            ivClose?.setOnClickListener {
                dismiss()
            }
        }

        private fun initData() {
            productAdapter.setData(productList)
            updateTitle()
        }

        /**
         * 更新标题显示选择数量
         */
        private fun updateTitle() {
            // Counts selected entries, not quantities: two selected products with quantity 5 each
            // give "已选择2件商品" with the default prefix.
            val selectedCount = productList.count { it.isSelected }
            tvTitle?.text = "${customTitlePrefix}${selectedCount}件商品"
        }

        /**
         * 清空所有选择
         */
        private fun clearAllSelection() {
            // Only clears the flags; the items stay in the list and the adapter, and the whole
            // list is redrawn because every row may have changed.
            productList.forEach { it.isSelected = false }
            productAdapter.notifyDataSetChanged()
            selectionListener?.onClearAll()
            updateTitle()
        }

        /**
         * 设置自定义标题前缀
         */
        fun setTitlePrefix(prefix: String): Builder {
            customTitlePrefix = prefix
            return this
        }

        /**
         * 设置商品列表
         */
        fun setProductList(products: List<ProductItem>): Builder {
            // Takes effect only if called before create(), since the adapter receives the list
            // once in initData.
            productList = products.toMutableList()
            return this
        }

        /**
         * 设置选择状态监听器
         */
        fun setOnSelectionListener(listener: OnSelectionListener): Builder {
            selectionListener = listener
            return this
        }

        override fun create(): BaseDialog {
            val dialog = super.create()
            initView()
            initData()
            
            // 设置对话框消失监听
            dialog.setOnDismissListener { 
                // 对话框关闭时回调选中的商品列表
                val selectedProducts = productList.filter { it.isSelected }
                // Runs on any dismissal, including the close icon and cancelling, and reports only
                // items still selected; deleted items are already gone from the list.
                selectionListener?.onDialogClosed(selectedProducts)
            }
            
            return dialog
        }
    }
}
