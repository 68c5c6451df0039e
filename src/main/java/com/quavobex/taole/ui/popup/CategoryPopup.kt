/*
 * Shows a drop-down list of sort or filter labels and reports the tapped row and its label. Init
 * loads five default labels and highlights row 0, and setCategoryList can replace them before the
 * window is shown. The nested adapter holds the highlighted row, and builder methods and taps
 * change it through setSelectedPosition, which rebinds the old and new rows. Unlike the blind-box
 * popup, the index reported is the shown row itself, with no mapping.
 */
package com.quavobex.taole.ui.popup

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseAdapter
import com.hjq.base.BasePopupWindow
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

class CategoryPopup {

    class Builder(context: Context) : BasePopupWindow.Builder<Builder>(context),
        BaseAdapter.OnItemClickListener {

        private val recyclerView: RecyclerView
        private val adapter: CategoryAdapter
        private var listener: OnListener<String>? = null
        private var selectedPosition: Int = 0
        private var autoDismiss: Boolean = true

        /**
         * The defaults are loaded before row 0 is selected, so the first label starts highlighted.
         */
        init {
            setContentView(R.layout.category_popup)
            recyclerView = findViewById(R.id.rv_category)
            adapter = CategoryAdapter(getContext()).apply {
                setOnItemClickListener(this@Builder)
            }
            recyclerView.adapter = adapter
            
            // 设置弹窗位置偏移量
            setXOffset(-80) // 向左偏移
            setYOffset(20)   // 向下偏移
            
            // 设置背景变暗
            setBackgroundDimAmount(0.5f)
            
            // 设置默认分类数据
            setDefaultCategories()
            
            // 设置默认选中第一项
            setSelectedPosition(0)
        }

        /**
         * 设置分类数据列表
         */
        fun setCategoryList(categories: List<String>) = apply {
            // Replaces all labels but keeps the selected index as it was.
            adapter.setData(categories.toMutableList())
        }

        /**
         * 设置默认分类数据
         */
        fun setDefaultCategories() = apply {
            // Called from init, so a builder always starts with these five labels unless
            // setCategoryList replaces them.
            val defaultCategories = listOf(
                "同类物品",
                "入手时间", 
                "赏品等级",
                "现货",
                "预售"
            )
            setCategoryList(defaultCategories)
        }

        /**
         * 设置当前选中索引
         */
        fun setSelectedPosition(position: Int) = apply {
            this.selectedPosition = position
            adapter.setSelectedPosition(position)
        }

        /**
         * 设置默认选中索引
         */
        fun setDefaultSelectedPosition(position: Int) = apply {
            // Has the same effect as setSelectedPosition.
            this.selectedPosition = position
            adapter.setSelectedPosition(position)
        }

        /**
         * 设置弹窗偏移量
         */
        fun setPopupOffset(xOffset: Int, yOffset: Int) = apply {
            setXOffset(xOffset)
            setYOffset(yOffset)
        }

        /**
         * 设置是否选择后自动关闭
         */
        fun setAutoDismiss(dismiss: Boolean) = apply {
            this.autoDismiss = dismiss
        }

        fun setListener(listener: OnListener<String>?) = apply {
            this.listener = listener
        }

        /**
         * The window is dismissed first when autoDismiss is set; the highlight and callback still
         * run after that.
         */
        override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
            if (autoDismiss) {
                dismiss()
            }
            selectedPosition = position
            adapter.setSelectedPosition(position)
            listener?.onSelected(getPopupWindow(), position, adapter.getItem(position))
        }
    }

    /**
     * 分类列表适配器
     */
    private class CategoryAdapter(context: Context) : AppAdapter<String>(context) {

        private var selectedPosition: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder()
        }

        /**
         * Both the previous and the new row are notified so that each redraws with the right
         * colours.
         */
        fun setSelectedPosition(position: Int) {
            val lastPosition = selectedPosition
            selectedPosition = position
            notifyItemChanged(lastPosition)
            notifyItemChanged(selectedPosition)
        }

        private inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.item_category_popup) {

            private val textView: ShapeTextView = findViewById(R.id.tv_category)

            /**
             * Both branches set the background and the text colour because recycled views would
             * otherwise keep the other state's styling.
             */
            override fun onBindView(position: Int) {
                // 绑定文字
                textView.text = getItem(position)

                // 根据选中状态设置样式
                if (position == selectedPosition) {
                    // 选中状态：背景色 #FFEAD1，文字色 #B67223
                    textView.shapeDrawableBuilder
                        .setSolidColor(Color.parseColor("#FFEAD1"))
                        .intoBackground()
                    textView.setTextColor(Color.parseColor("#B67223"))
                } else {
                    // 未选中状态：背景色 #FFFFFF，文字色 #34383E
                    textView.shapeDrawableBuilder
                        .setSolidColor(Color.parseColor("#FFFFFF"))
                        .intoBackground()
                    textView.setTextColor(Color.parseColor("#34383E"))
                }
            }
        }
    }

    /**
     * The listener gets the window, the row index and that row's label.
     */
    interface OnListener<T> {
        /**
         * 选择回调
         */
        fun onSelected(popupWindow: BasePopupWindow, position: Int, data: T)
    }
}
