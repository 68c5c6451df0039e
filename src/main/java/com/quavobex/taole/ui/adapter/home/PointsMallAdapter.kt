/*
 * Binds points-mall product cards showing an image, a name and a price line. The adapter-wide
 * mallType field decides how every row's price line reads. Changing it through setMallType rebinds
 * all rows. During each bind, the image is loaded with Glide or cleared. A presale or reservation
 * icon is then added to the name through the text-tag library.
 */
package com.quavobex.taole.ui.adapter.home

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.ui.adapter.ProductItem

class PointsMallAdapter(context: Context) : AppAdapter<ProductItem>(context) {

    companion object {
        private const val ID_PREFIX_BLIND_BOX = "BB"
        private const val ID_PREFIX_COMMODITY = "CD"
        private const val SHOW_TAG_POINT_TYPE = 5
        private const val STATE_DRAFT = 0      // 草稿
        private const val STATE_PRESALE = 1    // 预售
        private const val STATE_ON_SALE = 2    // 在售
        private const val STATE_RESERVATION = 7 // 预约

    }

    // 商城类型，默认为"积分换物"
    private var mallType: String = "积分换物"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    // 设置商城类型
    fun setMallType(type: String) {
        android.util.Log.d("PointsMallAdapter", "设置商城类型: $type")
        mallType = type
        // 更新后刷新数据
        notifyDataSetChanged()
    }

    inner class ViewHolder : AppViewHolder(R.layout.points_mall_list_item) {
        // 商品图片
        private val productImageView: ImageView? by lazy {
            findViewById<ImageView>(R.id.iv_product_image)
        }

        // 商品名称
        private val productNameView: TextView? by lazy {
            findViewById<TextView>(R.id.tv_product_name)
        }

        // 商品价格
        private val productPriceView: TextView? by lazy {
            findViewById<TextView>(R.id.tv_price)
        }

        /**
         * Each bind reads mallType, so rows reflect the type current at bind time.
         */
        override fun onBindView(position: Int) {
            // 获取当前项数据
            val item = getItem(position)

            // 设置商品名称
            productNameView?.text = item.name

            // 根据商城类型设置价格文本
            if (mallType == "物换积分") {
                // 物换积分只显示可兑换的个数
                val quantity = item.calculate_remaining_percentage
                // calculate_remaining_percentage is shown as a piece count, for example 3 shows
                // "可兑3件", in dark grey (#333333).
                productPriceView?.text = "可兑${quantity}件"
                productPriceView?.setTextColor(Color.parseColor("#333333"))
                android.util.Log.d("PointsMallAdapter", "物换积分商品: ${item.name}, 数量: $quantity")
            } else {
                // 积分换物显示原有格式
                productPriceView?.text = "${item.scorePoints}积分"
                // Points format: scorePoints 200 shows "200积分" in orange.
                productPriceView?.setTextColor(Color.parseColor("#FCA61B"))
                android.util.Log.d("PointsMallAdapter", "积分换物商品: ${item.name}, 积分: ${item.scorePoints}")
            }

            // 设置商品图片
            if (item.imageUrl.isNotEmpty()) {
                productImageView?.let { imageView ->
                    context.resources.getDimension(com.hjq.base.R.dimen.dp_12)
                    // Loads the URL asynchronously into the holder's ImageView, scoped to the
                    // adapter's context.
                    GlideApp.with(context)
                        .load(item.imageUrl)
                        .into(imageView)
                }
            } else {
                productImageView?.let { imageView ->
                    GlideApp.with(context).clear(imageView)
                    imageView.setImageDrawable(null)
                }
            }

            // Runs after the name text is set, so the tag goes onto this item's name.
            setProductStateTag(item)
        }

        // 添加状态标签/预售图标
        private fun setProductStateTag(item: ProductItem) {
            // Items that are neither presale nor reservation get no tag, and the name stays as
            // set.
            val iconResourceId = getProductStateIcon(item) ?: return
            
            if (productNameView != null) {
                // An image-type tag using the state icon, with a right margin of 2.
                val config = TagConfig(Type.IMAGE)
                config.setImageResource(iconResourceId)
                config.setMarginRight(2)
                productNameView?.addTag(config)
            }
        }
        
        /**
         * The presale check comes first, so state 1, or any tag containing "预售", gives the presale
         * icon even when state is 7. State 7 with no such tag gives the reservation icon, and
         * every other case gives null.
         */
        private fun getProductStateIcon(item: ProductItem): Int? {
            return when {
                (item.state == STATE_PRESALE || item.tag?.contains("预售") == true) -> 
                    R.drawable.product_deyail_name_presale_ic
                item.state == STATE_RESERVATION -> 
                    R.drawable.product_deyail_name_reservation_ic
                else -> null
            }
        }
    }
}
