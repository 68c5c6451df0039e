/*
 * Shows search tags as text. A tag whose isHot is true gets a fire icon on the right and a
 * different text color. A non-hot tag has any icon removed and gets the default color.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

//搜索标签RecyclerView的适配器Adapter
class SearchTagAdapter(context: Context) : AppAdapter<SearchTagAdapter.TagItem>(context) {

    /**
     * isHot defaults to false, so a plain tag needs only its text.
     */
    data class TagItem(val text: String, val isHot: Boolean = false, val iconRes: Int? = null)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<TagItem>.AppViewHolder(R.layout.search_tag_item) {
        private val tagTextView: TextView? by lazy { findViewById(R.id.tv_tag_text) }

        /**
         * Both branches set the drawable and the color, because a recycled view would otherwise
         * keep a previous hot tag's icon.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position)
            tagTextView?.text = item.text

            // 判断是否是热门标签
            if (item.isHot) {
                // 添加红色火焰图标
                tagTextView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search_fire_red_ic, 0)
                // 修改文字颜色为红色
                tagTextView?.setTextColor(Color.parseColor("#E74040"))
            } else {
                // 如果不是热门标签，移除图标
                tagTextView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                // 设置默认文字颜色
                tagTextView?.setTextColor(Color.parseColor("#333333"))
            }
        }
    }
}
