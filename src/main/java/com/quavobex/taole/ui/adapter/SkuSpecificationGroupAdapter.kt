/*
 * Shows a list of specification groups. Each row has the group's type as a title and a nested,
 * wrapping list of its options, driven by SkuSpecificationOptionAdapter. Each row holder builds
 * its inner adapter once, on its first bind, and afterwards only pushes fresh option lists into
 * it. A tap on an available option travels up from the inner adapter's listener to this holder.
 * The holder calls the group's selectSpecification with the tapped index, rebinds itself to redraw
 * the options, and then tells the listener set on this adapter.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.SkuSpecificationBean

/**
 * SKU规格组列表适配器
 * 用于显示多个规格组，每个规格组包含规格类型和选项列表
 */
class SkuSpecificationGroupAdapter(context: Context) : 
    AppAdapter<SkuSpecificationBean.SkuSpecificationGroup>(context) {

    /**
     * Receives selection changes; when it is null, taps still change the group's selection but
     * nothing outside this adapter is told.
     */
    private var onSpecificationSelectedListener: OnSpecificationSelectedListener? = null

    fun setOnSpecificationSelectedListener(listener: OnSpecificationSelectedListener?) {
        this.onSpecificationSelectedListener = listener
    }

    /**
     * Every view type uses the same row holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_sku_specification_group) {

        private val tvSpecType: TextView = itemView.findViewById(R.id.tv_spec_type)
        private val rcvSpecOptions: RecyclerView = itemView.findViewById(R.id.rcv_specifications)

        /**
         * Set only once per holder, together with the inner RecyclerView's adapter, and reused for
         * every later group this holder shows.
         */
        private var optionAdapter: SkuSpecificationOptionAdapter? = null

        /**
         * Position of the group this holder last showed. The click listener reads it at tap time,
         * so a recycled holder sends taps to its current group rather than to the one it was first
         * bound to.
         */
        private var boundPosition: Int = 0

        override fun onBindView(position: Int) {
            val specGroup = getItem(position)
            boundPosition = position

            // 设置规格类型标题
            tvSpecType.text = specGroup.specType

            // 设置该规格组的选项列表
            val currentAdapter = rcvSpecOptions.adapter
            // The inner adapter is still null only on a holder's first bind, so the layout
            // manager, adapter and listener are set up once per holder.
            if (currentAdapter == null) {
                // 使用弹性布局管理器
                val layoutManager = FlexboxLayoutManager(context).apply {
                    // Options run left to right and wrap onto a new line when a row fills.
                    flexDirection = FlexDirection.ROW
                    flexWrap = FlexWrap.WRAP
                    justifyContent = JustifyContent.FLEX_START
                }
                rcvSpecOptions.layoutManager = layoutManager
                
                optionAdapter = SkuSpecificationOptionAdapter(context)
                rcvSpecOptions.adapter = optionAdapter
                optionAdapter?.setOnOptionClickListener(object : SkuSpecificationOptionAdapter.OnOptionClickListener {
                    override fun onOptionClick(option: SkuSpecificationBean, optionPosition: Int) {
                        val groupPosition = boundPosition
                        val group = getItem(groupPosition)
                        group.selectSpecification(optionPosition)
                        // Rebinding just this holder pushes the group's options again, so the
                        // option styles show the new selection without notifying the whole
                        // adapter.
                        onBindView(groupPosition)
                        // 通知父级选择状态变化
                        onSpecificationSelectedListener?.onSpecificationSelected(group, option, groupPosition)
                    }
                })
            }

            // 更新选项数据
            optionAdapter?.setData(specGroup.options.toMutableList())
            
            // On every bind, logs the group and, for each option, its value and its selected and
            // available flags.
            Log.d("SkuSpecificationGroupAdapter", "规格组 ${specGroup.specType} 绑定数据，选项数量: ${specGroup.options.size}")
            for ((index, option) in specGroup.options.withIndex()) {
                Log.d("SkuSpecificationGroupAdapter", "选项$index: ${option.specValue}, 选中: ${option.isSelected}, 可用: ${option.isAvailable}")
            }
        }

        private fun updateOptionStyle(textView: ShapeTextView, option: SkuSpecificationBean) {
            when {
                !option.isAvailable -> {
                    // 不可购买状态（缺货）
                    textView.shapeDrawableBuilder.run {
                        setSolidColor(0)
                        setStrokeColor(Color.parseColor("#E5E5E5"))
                        setStrokeSize(1)
                        setRadius(4f)
                        intoBackground()
                    }
                    textView.setTextColor(Color.parseColor("#CCCCCC"))
                }
                option.isSelected -> {
                    // 选中状态
                    textView.shapeDrawableBuilder.run {
                        setSolidColor(Color.parseColor("#FF6B35"))
                        setRadius(4f)
                        intoBackground()
                    }
                    textView.setTextColor(Color.WHITE)
                }
                else -> {
                    // 可购买但未选中状态
                    textView.shapeDrawableBuilder.run {
                        setSolidColor(Color.WHITE)
                        setStrokeColor(Color.parseColor("#E5E5E5"))
                        setStrokeSize(1)
                        setRadius(4f)
                        intoBackground()
                    }
                    textView.setTextColor(Color.parseColor("#333333"))
                }
            }
        }
    }

    /**
     * 规格选择状态变化回调接口
     */
    fun interface OnSpecificationSelectedListener {
        /**
         * Called after the group's selection has been updated and its row redrawn, with the tapped
         * option and the group's adapter position.
         */
        fun onSpecificationSelected(
            group: SkuSpecificationBean.SkuSpecificationGroup, 
            option: SkuSpecificationBean, 
            groupPosition: Int
        )
    }
}
