/*
 * Shows a grid of image URLs loaded with Glide, optionally covering the last cell with a "+N" mask
 * for images beyond those shown. setImageList replaces the whole list and refreshes,
 * onBindViewHolder loads each cell and decides the mask, and taps are passed with position and URL
 * to the registered listener.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.hjq.shape.layout.ShapeFrameLayout
import com.quavobex.taole.R

class ImageGridAdapter(private val context: Context) : RecyclerView.Adapter<ImageGridAdapter.ViewHolder>() {

    private val imageList = mutableListOf<String>()
    private var showMoreCount = false
    private var moreCount = 0
    private var onImageClickListener: OnImageClickListener? = null

    /**
     * Replaces all contents and redraws every cell. Example: 9 URLs with showMore true and
     * remainingCount 5 put "+5" over position 8.
     */
    fun setImageList(images: List<String>, showMore: Boolean = false, remainingCount: Int = 0) {
        imageList.clear()
        imageList.addAll(images)
        this.showMoreCount = showMore
        this.moreCount = remainingCount
        notifyDataSetChanged()
        Log.d(
            "ddddd",
            "ImageGridAdapter设置图片数据: ${images.size}张图片, 显示更多: $showMore, 剩余: $remainingCount"
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_image_grid, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val imageUrl = imageList[position]

        // 使用Glide加载图片
        Glide.with(context)
            .load(imageUrl)
            .placeholder(R.drawable.shape_image_placeholder)
            .error(R.drawable.image_error_ic)
            .into(holder.ivImage)

        // 处理剩余图片数量蒙层显示
        val isLastPosition = position == imageList.size - 1
        // All three conditions must hold, so with remainingCount 0 or showMore false no cell gets
        // the mask.
        if (showMoreCount && isLastPosition && moreCount > 0) {
            holder.flMask.visibility = View.VISIBLE
            holder.tvRemainingCount.text = "+${moreCount}"
            Log.d("ddddd", "显示遮罩: 位置$position, 剩余${moreCount}张")
        } else {
            // The mask is hidden explicitly because a recycled holder may still show it from an
            // earlier last cell.
            holder.flMask.visibility = View.GONE
        }

        // 设置点击事件
        holder.itemView.setOnClickListener {
            // The listener is read at tap time, so one set after binding still fires, and with
            // none set the tap does nothing; position is the value captured at bind.
            onImageClickListener?.onImageClick(position, imageUrl)
        }
    }

    override fun getItemCount(): Int = imageList.size

    fun setOnImageClickListener(listener: OnImageClickListener?) {
        this.onImageClickListener = listener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        val flMask: ShapeFrameLayout = itemView.findViewById(R.id.fl_mask)
        val tvRemainingCount: TextView = itemView.findViewById(R.id.tv_remaining_count)
    }

    interface OnImageClickListener {
        fun onImageClick(position: Int, imageUrl: String)
    }
}
