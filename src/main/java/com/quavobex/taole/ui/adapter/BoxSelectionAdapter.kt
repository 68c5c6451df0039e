/*
 * Shows blind boxes as rows with a name, a count text and an image, and reports taps to a
 * registered listener. setData replaces the adapter's own list and redraws every row, and
 * ViewHolder reads rows back through getItem. A row is dimmed and masked when the box is flagged
 * sold out or has no stock, while the tap handler picks a callback from hasStock alone.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.hjq.base.BaseAdapter
import com.hjq.shape.layout.ShapeFrameLayout
import com.hjq.shape.view.ShapeImageView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.bean.BlindBoxBean
import timber.log.Timber

class BoxSelectionAdapter(context: Context) : BaseAdapter<BoxSelectionAdapter.ViewHolder>(context) {

    /**
     * Optional; with no listener set, taps are only logged.
     */
    private var onBoxClickListener: OnBoxClickListener? = null
    /**
     * The adapter owns this list; setData copies the caller's items in, so later changes to the
     * caller's list stay hidden until setData runs again.
     */
    private val blindBoxList = mutableListOf<BlindBoxBean>()

    /**
     * onBoxClick fires for tapped boxes that have stock, and onSoldOutBoxClick fires for those
     * that don't.
     */
    interface OnBoxClickListener {
        fun onBoxClick(position: Int, blindBox: BlindBoxBean)
        fun onSoldOutBoxClick(position: Int, blindBox: BlindBoxBean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    override fun getItemCount(): Int {
        return blindBoxList.size
    }

    fun getItem(position: Int): BlindBoxBean {
        return blindBoxList[position]
    }

    /**
     * Clearing before addAll leaves exactly the new items, so an empty list empties the view;
     * every row is redrawn because no per-item change is computed.
     */
    fun setData(data: List<BlindBoxBean>) {
        blindBoxList.clear()
        blindBoxList.addAll(data)
        notifyDataSetChanged()
    }

    fun setOnBoxClickListener(listener: OnBoxClickListener) {
        this.onBoxClickListener = listener
    }

    inner class ViewHolder : BaseViewHolder(R.layout.item_box_selection) {
        /**
         * Each view is looked up once on first use and cached per holder; it is nullable, so a
         * missing id just skips that field.
         */
        private val ivBoxImage: ShapeImageView? by lazy {
            findViewById(R.id.iv_box_image)
        }
        private val tvBoxName: ShapeTextView? by lazy {
            findViewById(R.id.tv_box_name)
        }
        private val tvBoxCount: ShapeTextView? by lazy {
            findViewById(R.id.tv_box_count)
        }
        private val flSoldOutMask: ShapeFrameLayout? by lazy {
            findViewById(R.id.fl_sold_out_mask)
        }

        override fun onBindView(position: Int) {
            val blindBox = getItem(position)

            // 设置盲盒名称
            tvBoxName?.text = blindBox.name
            
            // 设置剩余数量
            tvBoxCount?.text = blindBox.getCountText()

            // 设置盲盒图片
            ivBoxImage?.let { imageView ->
                if (blindBox.image.isNotEmpty()) {
                    Glide.with(context)
                        .load(blindBox.image)
                        .placeholder(R.drawable.image_loading_ic)
                        .error(R.drawable.image_loading_ic)
                        .into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.image_loading_ic)
                }
            }

            // 根据售空状态控制遮罩显示
            if (blindBox.isSoldOut || !blindBox.hasStock()) {
                flSoldOutMask?.visibility = View.VISIBLE
                itemView.alpha = 0.6f
                itemView.isClickable = false
            } else {
                flSoldOutMask?.visibility = View.GONE
                itemView.alpha = 1.0f
                itemView.isClickable = true
            }

            // 设置点击监听器
            itemView.setOnClickListener {
                if (blindBox.hasStock()) {
                    // 有库存，可以选择
                    Timber.d("点击盲盒: ${blindBox.name}")
                    onBoxClickListener?.onBoxClick(position, blindBox)
                } else {
                    // 无库存，提示售空
                    Timber.d("盲盒已售完: ${blindBox.name}")
                    onBoxClickListener?.onSoldOutBoxClick(position, blindBox)
                }
            }
        }
    }
}
