/*
 * Shows MallCategoryBean entries as an icon loaded from a URL plus a name, and reports taps with
 * both the bean and its position. The icon and name views are looked up lazily and may be null.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.MallCategoryBean
import com.quavobex.taole.http.glide.GlideApp

/**
 * 商城分类适配器
 */
class MallCategoryAdapter(context: Context) : AppAdapter<MallCategoryBean>(context) {
    private var onItemClickListener: ((MallCategoryBean, Int) -> Unit)? = null

    /**
     * Replaces any earlier listener. Until one is set, taps are ignored.
     */
    fun setOnItemClickListener(listener: (MallCategoryBean, Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.mall_category_item) {
        private val ivIcon: ImageView? by lazy { findViewById(R.id.iv_category_icon) }
        private val tvName: TextView? by lazy { findViewById(R.id.tv_category_name) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            // Glide loads iconUrl into the icon view. It shows image_loading_ic while loading and
            // image_error_ic if the load fails. Loading is skipped entirely if the view is absent.
            ivIcon?.let { iconView ->
                GlideApp.with(context)
                    .load(item.iconUrl)
                    .placeholder(R.drawable.image_loading_ic)
                    .error(R.drawable.image_error_ic)
                    .into(iconView)
            }
            tvName?.text = item.name
            itemView.setOnClickListener {
                // Passes the bean and position captured at bind time.
                onItemClickListener?.invoke(item, position)
            }
        }
    }
}
