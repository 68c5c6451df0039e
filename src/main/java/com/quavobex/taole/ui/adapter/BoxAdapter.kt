/*
 * Displays blind boxes in a three-column grid, each cell showing an index label, remaining and
 * total draw counts, and a rounded image. Each cell also gets a border and a sold-out overlay
 * chosen from its flags. Selection is stored only in each item's isSelected flag. Selecting
 * rebuilds the whole list with copies so that exactly the chosen item is flagged, passes it to
 * setData and redraws every cell. A tap on a cell selects it and then notifies the
 * OnBoxClickListener, while the lookup methods scan the current items for the flag.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.shape.layout.ShapeFrameLayout
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.BoxItemBean
import com.quavobex.taole.http.glide.GlideApp

class BoxAdapter(context: Context) : AppAdapter<BoxItemBean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    /**
     * 获取新的布局管理器
     *
     * @param context           上下文对象
     */
    override fun generateDefaultLayoutManager(context: Context): RecyclerView.LayoutManager {
        // Lays the cells out three per row.
        return GridLayoutManager(context, 3)
    }

    /**
     * Rebuilds the list instead of mutating items: every item is copied, with isSelected true only
     * at position. For example, [A selected, B, C] with position 2 becomes [A off, B off, C on].
     * If the tapped item is already selected, nothing is rebuilt or redrawn.
     */
    private fun updateSelectedState(position: Int) {
        // 获取当前点击的项
        val currentItem = getItem(position)
        
        // 如果当前项已经是选中状态，则保持不变
        if (currentItem.isSelected) {
            Log.d("BoxAdapter", "当前项已选中，保持选中状态: position=$position, boxName=${currentItem.boxName}")
            return
        }

        // 直接遍历修改所有项的状态
        val newList = mutableListOf<BoxItemBean>()
        for (i in 0 until getItemCount()) {
            val item = getItem(i)
            if (i == position) {
                // 当前项设置为选中状态
                newList.add(item.copy(isSelected = true))

            } else {
                // 其他项取消选中
                newList.add(item.copy(isSelected = false))
            }
        }

        // 一次性更新整个列表
        Log.d("BoxAdapter", "选中盲盒: ${currentItem.boxName}")

        // setData replaces the backing list and notifyDataSetChanged redraws every cell, since
        // both the previously selected cell and the new one change look.
        setData(newList)
        notifyDataSetChanged()
    }

    /**
     * 将选择移动到指定位置
     */
    fun setSelectedPosition(position: Int) {
        // Indexes outside the current item count are silently ignored.
        if (position >= 0 && position < getItemCount()) {
            // 更新选中状态
            updateSelectedState(position)
        }
    }

    /**
     * 获取当前选中的盲盒
     */
    fun getSelectedBox(): BoxItemBean? {
        // Returns the first flagged item, or null when none is flagged, such as after
        // clearSelection or on an empty list.
        for (i in 0 until getItemCount()) {
            val item = getItem(i)
            if (item.isSelected) {
                return item
            }
        }
        return null
    }

    /**
     * 获取当前选中的位置
     */
    fun getSelectedPosition(): Int {
        // Does the same scan as getSelectedBox but yields the index, or -1 when nothing is
        // selected.
        for (i in 0 until getItemCount()) {
            val item = getItem(i)
            if (item.isSelected) {
                return i
            }
        }
        return -1
    }

    /**
     * 清除所有选中状态
     * 将所有盲盒的isSelected设置为false
     */
    fun clearSelection() {
        // 遍历所有项，清除选中状态
        val newList = mutableListOf<BoxItemBean>()
        // Records whether any item was flagged, so a list that is already clear is neither
        // replaced nor redrawn.
        var hasChanged = false

        for (i in 0 until getItemCount()) {
            val item = getItem(i)
            if (item.isSelected) {
                newList.add(item.copy(isSelected = false))
                hasChanged = true
                Log.d("BoxAdapter", "清除选中状态: position=$i, boxName=${item.boxName}")
            } else {
                // Unselected items are kept as the same instances; only flagged ones are copied.
                newList.add(item)
            }
        }

        if (hasChanged) {
            setData(newList)
            notifyDataSetChanged()

        }
    }



    inner class ViewHolder : AppAdapter<BoxItemBean>.AppViewHolder(R.layout.box_item) {
        /**
         * Views are looked up lazily on first use and are nullable, so every use goes through a
         * safe call and a missing id simply skips that part of the binding.
         */
        private val llBoxContainer: ShapeFrameLayout? by lazy { findViewById<ShapeFrameLayout>(R.id.ll_box_container) }
        private val ivBoxImage: ImageView? by lazy { findViewById<ImageView>(R.id.iv_box_image) }
        private val tvBoxCount: TextView? by lazy { findViewById<TextView>(R.id.tv_box_count) }
        private val tvBoxTotalCount: TextView? by lazy { findViewById<TextView>(R.id.tv_box_total_count) }

        private val tvBoxIndex: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.tv_box_index) }

        // 售罄遮罩
        private val llBoxSoldOut: ShapeLinearLayout? by lazy { findViewById<ShapeLinearLayout>(R.id.ll_box_sold_out) }

       /**
        * Picks one of four looks. A box counts as sold out when its remaining draw count is 0 or
        * isSoldOut is set, and isSelected then decides the border. For example, remaining 0 with
        * isSoldOut false and selected gives the dimmed image, the overlay and the border. The
        * click handler first selects this position, then passes the item captured during this
        * bind, which still carries its old flag because selection swaps in copies.
        */
       override fun onBindView(position: Int) {
            val item = getItem(position)

            // 记录绑定日志
            Log.d("BoxAdapter",
                "绑定盲盒数据: position=$position, boxName=${item.boxName}, isSoldOut=${item.isSelected}")

            // The index label and both counts come from BoxItemBean helper methods.
            tvBoxIndex?.text = item.getBoxIndexText()
            tvBoxCount?.text = item.getRemainingDrawCount().toString()
            tvBoxTotalCount?.text = item.getTotalDrawCount().toString()

          // 显示商品图片
          ivBoxImage?.let { imageView ->
              GlideApp.with(context)
                  .load(item.imageUrl)
                  .transform(RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_8).toInt()))
                  .into(imageView)
          }

          // 检查是否售完
           if (item.getRemainingDrawCount() != 0 && !item.isSoldOut) {
             // 有剩余且没有售完 不显示售完状态 再用选中状态判断边框是否显示
             if (item.isSelected) {
                 // 选中状态 - 带边框
                 setupSelectedState()
             } else {
                 // 正常状态
                 setupNormalState()
             }
         } else if (item.isSelected) {
              // 售完选中状态，显示边框
              setupSoldOutSelectedState()
          } else {
              // 售完状态，不显示边框
              setupSoldOutState()
          }

            // 设置点击事件
           llBoxContainer?.let { container ->
                container.setOnClickListener {

                       // 更新选中状态
                       updateSelectedState(position)
                       // 通知选中状态
                       onBoxClickListener?.onBoxSelected(item, position)

                }
            }
        }

        /**
         * 设置售完禁用状态
         */
        private fun setupSoldOutState() {
            // 无选中边框
            llBoxContainer?.let { container ->
                container.background = null
                // 重置drawable builder
                container.shapeDrawableBuilder
                    .setSolidColor(container.resources.getColor(R.color.transparent))
                    .setRadius(8f)
                    .intoBackground()
            }

            // 图片显示透明度
             ivBoxImage?.alpha = 0.5f

             // 确保售罄遮罩显示
             llBoxSoldOut?.visibility = View.VISIBLE
        }

        /**
         * Matches setupSoldOutState but with the selection border. Each setup method sets
         * background, image alpha and overlay visibility, so a recycled cell keeps nothing from
         * its previous item. The borderless states clear the background before the shape builder
         * paints a transparent background with radius 8, which removes any border resource set
         * earlier.
         */
        private fun setupSoldOutSelectedState() {
            // 设置边框作为背景
            llBoxContainer?.let { container ->
                container.setBackgroundResource(R.drawable.box_item_selected_border)
            }

            // 图片显示透明度
            ivBoxImage?.alpha = 0.5f

            // 确保售罄遮罩显示
            llBoxSoldOut?.visibility = View.VISIBLE
        }


        /**
         * 设置选中状态
         */
        private fun setupSelectedState() {
            // 设置边框作为背景
            llBoxContainer?.let { container ->
                container.setBackgroundResource(R.drawable.box_item_selected_border)
            }

            // 图片正常显示
            ivBoxImage?.alpha = 1.0f

            // 不显示售罄标签
             llBoxSoldOut?.visibility = View.GONE
        }

        /**
         * 设置正常状态
         */
        private fun setupNormalState() {
            // 无边框
            llBoxContainer?.let { container ->
                container.background = null
                // 重置drawable builder
                container.shapeDrawableBuilder
                    .setSolidColor(container.resources.getColor(R.color.transparent))
                    .setRadius(8f)
                    .intoBackground()
            }

            // 图片正常显示
            ivBoxImage?.alpha = 1.0f

            // 不显示售罄标签
             llBoxSoldOut?.visibility = View.GONE
        }
    }

    // 盲盒点击监听器
    interface OnBoxClickListener {
        fun onBoxSelected(boxItem: BoxItemBean, position: Int) // 选中状态
        /**
         * Declared for taps on sold-out boxes; the click handler in onBindView calls onBoxSelected
         * for every box, sold out or not.
         */
        fun onSoldOutBoxClick(boxItem: BoxItemBean, position: Int) // 售完态点击
    }

    /**
     * Stays null until setOnBoxClickListener is called; taps before then only change the
     * selection.
     */
    private var onBoxClickListener: OnBoxClickListener? = null

    fun setOnBoxClickListener(listener: OnBoxClickListener) {
        this.onBoxClickListener = listener
    }
}
