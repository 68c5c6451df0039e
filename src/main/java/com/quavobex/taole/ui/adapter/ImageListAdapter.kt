/*
 * Shows a list of image URLs, one ImageView per row, each loaded at full original size through
 * Glide with one shared set of request options. setImageData drops blank URLs and compares the
 * result with the current list element by element. It skips the refresh when they match; otherwise
 * it replaces the data and redraws every row. Each bind reports start, success or failure to the
 * optional OnImageLoadListener. Row taps go to the optional click callback with the row's URL and
 * position.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.glide.GlideApp

/**
 *    desc   : 图片列表适配器
 */
class ImageListAdapter(context: Context) : AppAdapter<String>(context) {

    /** 图片点击事件监听 */
    private var onItemClickListener: ((String, Int) -> Unit)? = null

    /** 图片加载事件监听 */
    private var onImageLoadListener: OnImageLoadListener? = null

    /**
     * 图片加载监听器
     */
    interface OnImageLoadListener {
        /**
         * Called just before Glide is asked to load a non-blank URL; position is the adapter
         * position at the time the row was bound.
         */
        fun onLoadStarted(position: Int, url: String)
        fun onLoadSuccess(position: Int, url: String)
        /**
         * Also called with no Glide request at all when the URL is blank, with the fixed blank-URL
         * text as error; after a real failure, error is the GlideException message, which can be
         * null.
         */
        fun onLoadFailed(position: Int, url: String, error: String?)
    }

    /**
     * 设置图片加载监听器
     */
    fun setOnImageLoadListener(listener: OnImageLoadListener?) {
        // Passing null removes the listener; each callback reads the field when it fires, so a
        // change also affects loads already in flight.
        this.onImageLoadListener = listener
    }

    /**
     * 统一的图片加载选项
     */
    private val imageRequestOptions by lazy {
        // Built on first use and shared by every row. Disk caching keeps both the source data and
        // the decoded result, and the memory cache stays on. SIZE_ORIGINAL together with
        // dontTransform makes Glide decode the whole image instead of scaling it to the view.
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .placeholder(R.drawable.shape_image_placeholder)
            .error(R.drawable.image_error_ic)
            .dontTransform() // 不进行任何变换，保持原始尺寸
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) // 使用原始尺寸
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.item_image_list) {
        private val imageView: ImageView? by lazy { findViewById(R.id.iv_image) }

        override fun onBindView(position: Int) {
            // url is captured here and used by the load callbacks and the click handler below, so
            // they all report this binding's URL even if they fire later.
            val url = getItem(position)
            Log.d("ImageListAdapter", "绑定图片: position=$position, url=$url")
            
            // If the row layout has no iv_image view, nothing is loaded and no load callbacks
            // fire.
            imageView?.let { iv ->
                // 清除之前的图片，避免复用问题
                iv.setImageDrawable(null)
                
                // URL为空检查
                if (url.isBlank()) {
                    Log.d("ImageListAdapter", "图片URL为空，显示占位图")
                    iv.setImageResource(R.drawable.shape_image_placeholder)
                    onImageLoadListener?.onLoadFailed(position, url, "URL为空")
                    // let is inline, so this return leaves onBindView itself, not just the lambda,
                    // and no Glide request is made for this row.
                    return
                }

                // 通知开始加载
                onImageLoadListener?.onLoadStarted(position, url)

                // 加载图片
                GlideApp.with(context)
                    .load(url)
                    .apply(imageRequestOptions)
                    .thumbnail(0.1f) // 设置缩略图
                    .listener(object : com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable> {
                        // Both callbacks return false, so Glide still puts the error drawable or
                        // the loaded image into iv itself; returning true would leave that to this
                        // code.
                        override fun onLoadFailed(
                            e: com.bumptech.glide.load.engine.GlideException?,
                            model: Any?,
                            target: com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.d("ImageListAdapter", "图片加载失败: position=$position, url=$url, error=${e?.message}")
                            onImageLoadListener?.onLoadFailed(position, url, e?.message)
                            return false
                        }

                        override fun onResourceReady(
                            resource: android.graphics.drawable.Drawable,
                            model: Any,
                            target: com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable>?,
                            dataSource: com.bumptech.glide.load.DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.d("ImageListAdapter", "图片加载成功: position=$position, url=$url, dataSource=$dataSource")
                            onImageLoadListener?.onLoadSuccess(position, url)
                            return false
                        }
                    })
                    .into(iv)
                    
                // into() only starts the request and returns; the outcome arrives through the
                // listener above.
                Log.d("ImageListAdapter", "开始加载图片: $url")
            }

            // Reassigned on every bind so a recycled row reports its current URL and position, not
            // those of its previous use.
            itemView.setOnClickListener {
                onItemClickListener?.invoke(url, position)
            }
        }
    }

    /**
     * 设置图片点击事件监听
     */
    fun setOnItemClickListener(listener: (String, Int) -> Unit) {
        // Only one callback is kept; a later call replaces the earlier one.
        this.onItemClickListener = listener
    }

    /**
     * 设置图片数据 - 优化刷新
     */
    fun setImageData(data: List<String>) {
        Log.d("ImageListAdapter", "设置图片数据，数量: ${data.size}")
        
        // 过滤掉空白URL
        val filteredData = data.filter { url ->
            url.isNotBlank()
        }
        
        Log.d("ImageListAdapter", "过滤后图片数量: ${filteredData.size}")
        
        // 检查数据是否真的发生变化
        val currentData = getData()
        // Example: current [a, b] and input [a, " ", b] filter to [a, b], so nothing is redrawn;
        // input [b, a] differs in order and triggers a full refresh.
        if (isDataSame(currentData, filteredData)) {
            Log.d("ImageListAdapter", "数据未变化，跳过刷新")
            return
        }
        
        // 更新数据并刷新
        setData(filteredData.toMutableList())
        // Redraws every row, so each visible image is bound and requested again, served from
        // Glide's caches where possible.
        notifyDataSetChanged()
        
        Log.d("ImageListAdapter", "数据刷新完成，当前项目数量: ${itemCount}")
    }
    
    /**
     * 强制刷新适配器
     */
    fun forceRefresh() {
        Log.d("ImageListAdapter", "强制刷新适配器")
        // Rebinds all rows without changing the data, restarting every visible image load.
        notifyDataSetChanged()
    }
    
    /**
     * 检查数据是否相同
     */
    private fun isDataSame(oldData: List<String>, newData: List<String>): Boolean {
        // The comparison depends on order. Two empty lists count as equal, so setting an empty
        // list on an empty adapter does nothing.
        if (oldData.size != newData.size) return false
        for (i in oldData.indices) {
            if (oldData[i] != newData[i]) return false
        }
        return true
    }
}
