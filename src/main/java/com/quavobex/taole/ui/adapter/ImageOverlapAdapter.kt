/*
 * Shows up to ten image URLs as circular thumbnails, each loaded by Glide with a default avatar as
 * placeholder and error image. The full list is stored, but getCount reports at most
 * maxDisplayCount items. When the list is longer, tapping the last shown item calls onMoreClick
 * with the whole list instead of onImageClick.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.shape.view.ShapeImageView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.glide.GlideApp

/**
 * 图片重叠显示适配器：支持重叠样式
 */
class ImageOverlapAdapter(context: Context) : AppAdapter<String>(context) {
    
    private var onImageClickListener: OnImageClickListener? = null
    /**
     * When there are more images than this, the last visible slot also acts as the way to reach
     * the rest.
     */
    private val maxDisplayCount = 10 // 最大显示数量
    
    /**
     * 设置图片数据
     */
    fun setImageList(list: List<String>) {
        setData(list.toMutableList())
        android.util.Log.d("ddddd", "ImageOverlapAdapter设置图片数据: ${list.size}张图片")
    }
    
    /**
     * 设置图片点击监听器
     */
    fun setOnImageClickListener(listener: OnImageClickListener?) {
        this.onImageClickListener = listener
    }
    
    /**
     * 图片点击监听器接口
     */
    interface OnImageClickListener {
        fun onImageClick(position: Int, imageUrl: String)
        /**
         * Receives a copy of the whole stored list, including images beyond the visible ones.
         */
        fun onMoreClick(allImages: List<String>) // 点击"更多"时的回调
    }
    
    /**
     * 获取实际显示的数量
     * 如果图片数量超过最大显示数量，则只显示最大显示数量
     */
    override fun getCount(): Int {
        // Gives the smaller of data.size and maxDisplayCount: 3 images give 3 items, 15 give 10.
        return if (data.isEmpty()) 0 else {
            if (data.size > maxDisplayCount) maxDisplayCount else data.size
        }
    }
    
    /**
     * 创建ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<String>.AppViewHolder {
        return ImageViewHolder()
    }
    
    /**
     * 图片ViewHolder
     */
    inner class ImageViewHolder : AppAdapter<String>.AppViewHolder(R.layout.item_image_overlap_single) {
        private val ivImage: ShapeImageView? by lazy { findViewById(R.id.iv_image) }
        
        override fun onBindView(position: Int) {
            val imageUrl = getItem(position)
            // CenterCrop first fills the frame, then CircleCrop cuts the result into a circle.
            val drawableRequestBuilder = GlideApp.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.user_no_login_def_ic) // 使用项目中存在的默认头像
                .error(R.drawable.user_no_login_def_ic)
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
            
            drawableRequestBuilder.into(ivImage!!)

            itemView.setOnClickListener {
                // Taps do nothing while no listener is set.
                val listener = onImageClickListener ?: return@setOnClickListener
                // Example: with 15 images, tapping position 9 passes a copy of all 15 to
                // onMoreClick; with exactly 10, position 9 is an ordinary image click.
                if (data.size > maxDisplayCount && position == maxDisplayCount - 1) {
                    listener.onMoreClick(data.toList())
                } else {
                    listener.onImageClick(position, imageUrl)
                }
            }
                
            android.util.Log.d("ddddd", "ImageOverlapAdapter绑定圆角图片: 位置${position}, URL=$imageUrl")
        }
    }
}
