/*
 * Shows checkout line items in a list, optionally cut down to the first few entries. setData and
 * setDisplayMode both store their input and then call updateDisplayItems, which rebuilds the
 * visible list from the full list and refreshes the whole adapter, so the two can be called in
 * either order. Each row binds the title with a state icon, the spec text turned from a JSON
 * object into "key-value" pairs, the formatted price, the quantity and an image loaded through
 * Glide that is center-cropped and then given rounded corners.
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

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.quavobex.taole.R
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

import org.json.JSONObject

class PackageItemAdapter(private val context: Context) :
    RecyclerView.Adapter<PackageItemAdapter.ViewHolder>() {

    /**
     * items is the only list the RecyclerView reads, and it is always rebuilt from allItems by
     * updateDisplayItems rather than changed directly.
     */
    private val items = mutableListOf<ShoppingCartBean>()
    private val allItems = mutableListOf<ShoppingCartBean>()
    /**
     * A value of -1 means no limit, so calling setData alone shows every entry.
     */
    private var maxDisplayCount = -1

    /**
     * Copies the entries into allItems, so the caller's list is not kept, and the current display
     * limit is applied again.
     */
    fun setData(newItems: List<ShoppingCartBean>) {
        allItems.clear()
        allItems.addAll(newItems)
        updateDisplayItems()
    }
    
    /**
     * maxCount is ignored when showAll is true; with showAll false and maxCount 3, a list of 5
     * entries shows 3.
     */
    fun setDisplayMode(showAll: Boolean, maxCount: Int) {
        this.maxDisplayCount = if (showAll) -1 else maxCount // -1 表示显示全部
        updateDisplayItems()
    }
    
    /**
     * With 5 entries and a limit of 3, take(3) keeps the first three; with 2 entries and a limit
     * of 3, all are added; a limit of 0 shows nothing. The whole adapter is refreshed because the
     * visible list is replaced at once.
     */
    private fun updateDisplayItems() {
        items.clear()
        if (maxDisplayCount == -1 || allItems.size <= maxDisplayCount) {
            items.addAll(allItems)
        } else {
            items.addAll(allItems.take(maxDisplayCount))
        }
        notifyDataSetChanged()
    }
    
    /**
     * Counts the full list whatever the limit, unlike getItemCount, which counts only the visible
     * entries.
     */
    fun getAllItemCount(): Int = allItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.package_order_checkout_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes the visible list, not allItems.
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * 解析规格数据为指定显示格式
     * 输入：{"颜色": "黑色", "尺码": "s"}
     * 输出："颜色-黑色,尺码-s"
     */
    private fun parseSpecToDisplayFormat(spec: String): String {
        Log.d("ProductAdapter", "原始规格数据: $spec")
        
        // A blank spec skips JSON parsing, so the spec view is left empty.
        if (spec.isBlank()) {
            Log.d("ProductAdapter", "规格数据为空")
            return ""
        }
        
        return try {
            val jsonObject = JSONObject(spec)
            val specList = mutableListOf<String>()
            
            // Each key of the object gives one "key-value" pair, and the pairs are joined with
            // commas.
            jsonObject.keys().forEach { key ->
                val value = jsonObject.getString(key)
                specList.add("$key-$value")
            }
            
            val result = specList.joinToString(",")
            Log.d("ProductAdapter", "解析后的规格: $result")
            result
        } catch (e: Exception) {
            Log.d("ProductAdapter", "规格解析失败，返回原始数据: $spec, 错误: ${e.message}")
            // 如果解析失败，直接返回原始数据
            spec
        }
    }

    /**
     * Inner so bind can use the adapter's context and parseSpecToDisplayFormat.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivProductImage: ImageView = itemView.findViewById(R.id.iv_product_image)
        private val tvProductTitle: TextView = itemView.findViewById(R.id.tv_product_title)
        private val tvProductSpec: TextView = itemView.findViewById(R.id.tv_product_spec)
        private val tvProductPrice: TextView = itemView.findViewById(R.id.tv_product_price)
        private val tvProductQuantity: TextView = itemView.findViewById(R.id.tv_product_quantity)

        fun bind(item: ShoppingCartBean) {
            // 设置商品标题
            tvProductTitle.text = item.title
            
            // 根据商品状态设置标题前缀图标
            when (item.goodsState) {
                1 -> { // 预售商品
                    tvProductTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.product_detail_llpresale_ic, 0, 0, 0)
                }
                7 -> { // 预约商品
                    tvProductTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.product_deyail_name_reservation_ic, 0, 0, 0)
                }
                else -> {
                    // Holders are reused, so the icon must be cleared here, or a recycled row
                    // would keep the previous item's presale or reservation icon.
                    tvProductTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }

            // 设置商品规格
            tvProductSpec.text = parseSpecToDisplayFormat(item.spec)

            // 设置商品价格
            tvProductPrice.text = TextFormatUtils.formatSimplePrice(item.price)

            // 设置商品数量
            tvProductQuantity.text = "×${item.quantity}"

            // 加载商品图片 - 10dp圆角
            val corner = context.resources.getDimension(com.hjq.base.R.dimen.dp_10).toInt()
            // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped image;
            // the radius is the dimension in pixels with its fraction dropped by toInt.
            GlideApp.with(context)
                .load(item.imageUrl)
                .transform(MultiTransformation(
                    CenterCrop(),
                    RoundedCorners(corner) // 圆角10dp
                ))
                .into(ivProductImage)
        }
    }
}
