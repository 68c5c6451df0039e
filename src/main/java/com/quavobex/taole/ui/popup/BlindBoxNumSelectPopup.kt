/*
 * Shows a drop-down list of blind-box round labels and reports which entry the user taps. A caller
 * may first give the full box list and then the shown subset. The builder turns the subset into
 * labels and records, for each shown row, that row's index in the full list. Taps and the default
 * selection convert between shown rows and full-list indices through that mapping, so listeners
 * receive full-list indices. The nested adapter keeps its own highlighted row, and every builder
 * method that changes the selection also updates the adapter.
 */
package com.quavobex.taole.ui.popup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseAdapter
import com.hjq.base.BasePopupWindow
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.ext.toChineseNumber
import com.quavobex.taole.http.api.box.ShowBlindBoxApi

/**
 * 盲盒数量选择弹窗
 */
class BlindBoxNumSelectPopup {

    class Builder(context: Context) : BasePopupWindow.Builder<Builder>(context),
        BaseAdapter.OnItemClickListener {

        private val recyclerView: RecyclerView
        private val adapter: CategoryAdapter
        /**
         * Receives the full-list index, not the row index, whenever a mapping exists.
         */
        private var listener: OnListener<String>? = null
        private var selectedPosition: Int = 0
        /**
         * When true, a tap closes the window before the selection is updated and the listener
         * runs.
         */
        private var autoDismiss: Boolean = true
        // 分类的原始索引映射（排序后索引 -> 原始索引）
        private var originalIndexMap: List<Int> = mutableListOf()

        /**
         * The content view and adapter are set up first because the offsets and the initial
         * selection below act on them; row 0 is highlighted before any labels exist.
         */
        init {
            setContentView(R.layout.blind_box_num_select_popup)
            recyclerView = findViewById(R.id.rv_category)
            adapter = CategoryAdapter(getContext()).apply {
                setOnItemClickListener(this@Builder)
            }
            recyclerView.adapter = adapter
            
            // 设置弹窗位置偏移量，向左偏移
            setXOffset(-40) // 向左偏移
            setYOffset(20)   // 向下偏移
            
            // 设置背景变暗
            setBackgroundDimAmount(0.5f)
            
            // 设置默认选中第一项
            setSelectedPosition(0)
        }

        /**
         * 设置分类数据列表
         */
        fun setCategoryList(categories: List<String>) = apply {
            // The labels are copied into a new mutable list, so later changes to the caller's list
            // do not reach the adapter.
            adapter.setData(categories.toMutableList())
        }

        /**
         * 设置盲盒列表数据，自动生成分类信息
         */
        fun setBlindBoxList(blindBoxList: List<ShowBlindBoxApi.SingleBlindBox>?) = apply {
            // A null list leaves the labels and the mapping as they were.
            blindBoxList?.let {
                // 直接使用传入的顺序
                // 如果有完整的盲盒列表，按ID找到每项在其中的原始位置
                if (originalBlindBoxList.isNotEmpty()) {
                    // setOriginalBlindBoxList must run before this method; otherwise this branch
                    // is skipped and each row maps to its own index.
                    val newOriginalIndexList = mutableListOf<Int>()
                    blindBoxList.forEach { box ->
                        var originalIndex = originalBlindBoxList.indexOfFirst { it.id == box.id }
                        if (originalIndex < 0) {
                            originalIndex = 0 // 如果找不到，使用默认值
                        }
                        newOriginalIndexList.add(originalIndex)
                    }
                    originalIndexMap = newOriginalIndexList
                } else {
                    // 否则使用在传入的数据中的索引
                    originalIndexMap = blindBoxList.indices.toMutableList()
                }

                // 根据盲盒列表生成分类列表
                val categories = blindBoxList.map { box ->
                    val boxId = box.id ?: ""
                    // Example: a box at index 1 with a null sort gets round number 2.
                    android.util.Log.d("ddddd", "盲盒ID: $boxId")
                    // 优先使用排序字段，否则使用索引+1作为盲盒弹数
                    val finalBoxNumber = box.sort ?: (blindBoxList.indexOf(box) + 1)
                    android.util.Log.d("ddddd", "盲盒弹数: $finalBoxNumber")
                    
                    "第${finalBoxNumber.toChineseNumber()}弹" // 使用弹数作为选项名称
                }
                
                android.util.Log.d("ddddd", "生成的分类列表: $categories")
                android.util.Log.d("ddddd", "原始索引映射: $originalIndexMap")
                
                // The adapter's highlighted row is not reset here, so it keeps whatever index was
                // selected before.
                setCategoryList(categories)
            }
        }

        // 完整的盲盒列表数据
        private var originalBlindBoxList: List<ShowBlindBoxApi.SingleBlindBox> = emptyList()

        /**
         * 设置完整的盲盒列表数据
         */
        fun setOriginalBlindBoxList(originalList: List<ShowBlindBoxApi.SingleBlindBox>) = apply {
            // Only stored here; setBlindBoxList and setDefaultSelectedPosition read it later.
            originalBlindBoxList = originalList
        }

        /**
         * 从盲盒ID中提取盲盒数量（暂未实现）
         */
        private fun extractBoxNumberFromId(boxId: String): Int? {
            return null
        }

        /**
         * 设置当前选中索引
         */
        fun setSelectedPosition(position: Int) = apply {
            // Updates the builder field and the adapter together so they stay in step.
            this.selectedPosition = position
            adapter.setSelectedPosition(position)
        }

        /**
         * 设置默认选中索引
         * @param originalPosition 原始盲盒列表中的索引
         */
        fun setDefaultSelectedPosition(originalPosition: Int) = apply {
            // Converts a full-list index to a shown row. With the map [2, 0], originalPosition 0
            // gives row 1, and originalPosition 1 is not found, so it gives row 0. Without a full
            // list, the value is used as the row index.
            val selectedPosition = if (originalBlindBoxList.isNotEmpty() && originalIndexMap.isNotEmpty()) {
                // 找到原始索引在排序后列表中的位置
                originalIndexMap.indexOf(originalPosition).takeIf { it >= 0 } ?: 0
            } else {
                // 如果没有原始索引映射，直接使用传入的索引
                originalPosition
            }
            
            android.util.Log.d("ddddd", "设置默认选中位置: 原始索引=$originalPosition, 排序后位置=$selectedPosition")
            
            this.selectedPosition = selectedPosition
            adapter.setSelectedPosition(selectedPosition)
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
         * A dismissed window still gets its selection and callback in the lines below.
         */
        override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
            if (autoDismiss) {
                dismiss()
            }
            selectedPosition = position
            adapter.setSelectedPosition(position)
            
            // 获取原始索引
            val originalPosition = if (originalIndexMap.isNotEmpty() && position < originalIndexMap.size) {
                originalIndexMap[position]
            } else {
                position // 如果没有原始索引映射，则使用当前索引
            }
            
            android.util.Log.d("ddddd", "弹窗选择位置: $position, 原始索引: $originalPosition")
            
            // The index passed is the full-list one, while the data is the label shown at the
            // tapped row.
            listener?.onSelected(getPopupWindow(), originalPosition, adapter.getItem(position))
        }
    }

    /**
     * 分类列表适配器
     */
    private class CategoryAdapter(context: Context) : AppAdapter<String>(context) {

        /**
         * Row that onBindView highlights; it starts at 0 even before data arrives.
         */
        private var selectedPosition: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder()
        }

        /**
         * Both the old and the new row are notified so that only these two rebind, one losing and
         * one gaining the highlight.
         */
        fun setSelectedPosition(position: Int) {
            val lastPosition = selectedPosition
            selectedPosition = position
            notifyItemChanged(lastPosition)
            notifyItemChanged(selectedPosition)
        }

        private inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.item_category_popup_bbt) {

            private val textView: ShapeTextView = findViewById(R.id.tv_category)

            /**
             * The else branch clears the stroke because recycled views may still carry it from an
             * earlier selected row.
             */
            override fun onBindView(position: Int) {
                // 绑定文字
                textView.text = getItem(position)

                // 根据选中状态设置样式
                if (position == selectedPosition) {
                    // 选中状态
                    applyTextStrokeBlackEffect(textView)
                } else {
                    // 未选中状态
                    textView.getTextColorBuilder()
                        .clearTextStrokeColor()
                }
            }
        }
    }

    /**
     * Gives the listener the window, the index and the tapped item.
     */
    interface OnListener<T> {
        /**
         * 选择回调
         */
        fun onSelected(popupWindow: BasePopupWindow, position: Int, data: T)
    }
}
