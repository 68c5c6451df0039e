/*
 * Shows product description images in a list whose items are image URL strings, built on
 * AppAdapter. Each bind clears the ImageView and sets FIT_XY. It then either shows the placeholder
 * for a blank URL or starts a Glide load with a shared set of options and a 10% thumbnail. The
 * request listener logs, and on success it calls optimizeImageDisplay, which applies FIT_XY again
 * and logs the image size. Both callbacks return false, so Glide itself still sets the image or
 * the error drawable.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.glide.GlideApp

class ProductDescriptionImageAdapter(context: Context) : AppAdapter<String>(context) {

    // 优化图片加载配置
    private val highQualityImageOptions: RequestOptions by lazy {
        // Created once on first use and shared by all holders of this adapter.
        // DiskCacheStrategy.ALL keeps both the source and the decoded results on disk.
        // SIZE_ORIGINAL with dontTransform decodes at the full source size, so large images cost
        // memory in proportion to their pixel count.
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL) // 缓存所有版本
            .skipMemoryCache(false) // 允许内存缓存
            .placeholder(R.drawable.shape_image_placeholder) // 占位图
            .error(R.drawable.image_error_ic) // 错误时显示的图片
            .dontTransform() // 不进行任何变换，保持原始质量
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) // 使用原始尺寸，不进行缩放
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<String>.AppViewHolder {
        // ViewHolder is an inner class, so it can reach the adapter's context and shared options.
        // The item layout is passed to AppViewHolder's constructor.
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.product_description_image_item) {

        /**
         * Resolved on first access. If the id is not found, the value is null and onBindView
         * leaves the item untouched.
         */
        private val imageView: ImageView? by lazy {
            findViewById<ImageView>(R.id.iv_description_image)
        }

        override fun onBindView(position: Int) {
            val imageUrl = getItem(position)
            Log.d("ProductDescriptionAdapter", "加载商品描述图片: position=$position, url=$imageUrl")
            
            imageView?.apply {
                // 清除旧图片
                setImageDrawable(null)
                // Set before any load, so the placeholder, the thumbnail and the final image are
                // all stretched to the view's bounds.
                scaleType = ImageView.ScaleType.FIT_XY // 使用fitXY，直接拉伸到目标尺寸
                
                // isBlank also catches whitespace-only URLs, which skip Glide and show only the
                // placeholder.
                if (imageUrl.isBlank()) {
                    // 如果没有图片URL，设置占位图
                    Log.d("ProductDescriptionAdapter", "图片URL为空，显示占位图")
                    setImageResource(R.drawable.shape_image_placeholder)
                } else {
                    // 使用Glide加载图片，统一使用fitXY模式
                    GlideApp.with(this@ProductDescriptionImageAdapter.context)
                        .load(imageUrl)
                        .apply(highQualityImageOptions)
                        .thumbnail(0.1f) // 加载10%大小的缩略图作为预览
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.e("ProductDescriptionAdapter", "图片加载失败: position=$position, url=$imageUrl, error=${e?.message}")
                                // Returning false lets Glide go on to show the error drawable from
                                // the options.
                                return false
                            }
                            
                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.d("ProductDescriptionAdapter", "图片加载成功: position=$position, url=$imageUrl, dataSource=$dataSource")
                                // 动态优化图片显示
                                resource?.let { drawable ->
                                    optimizeImageDisplay(this@apply, drawable)
                                }
                                // Returning false means Glide still puts the drawable into the
                                // ImageView, so this listener only observes the result.
                                return false
                            }
                        })
                        .into(this)
                        
                    // into() only starts an asynchronous load, so this runs before either
                    // callback.
                    Log.d("ProductDescriptionAdapter", "开始加载商品描述图片: $imageUrl")
                }
            }
        }
        
        /**
         * 动态优化图片显示，统一使用fitXY模式，图片直接拉伸到ImageView指定尺寸
         */
        private fun optimizeImageDisplay(imageView: ImageView, drawable: Drawable) {
            val imageWidth = drawable.intrinsicWidth
            val imageHeight = drawable.intrinsicHeight
            
            // 统一使用fitXY模式，不管图片原始尺寸如何，都直接拉伸到ImageView的指定尺寸
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            
            // intrinsicWidth and intrinsicHeight are -1 for drawables without an intrinsic size,
            // hence the check. A 750x1500 image logs a ratio of 2.0 (height over width).
            if (imageWidth > 0 && imageHeight > 0) {
                Log.d("ProductDescriptionAdapter", "图片尺寸: ${imageWidth}x${imageHeight}, 宽高比: ${imageHeight.toFloat() / imageWidth}, 使用fitXY模式")
            } else {
                Log.d("ProductDescriptionAdapter", "无法获取图片尺寸，使用fitXY默认模式")
            }
        }
    }
}
