/*
 * Shows new-arrival products in a list, ordering them by their sort value and state and dropping
 * items whose state is 4. setData replaces the whole list and addData appends one page, and both
 * pass through sortProducts and then applySortToProducts. originalDataList keeps the unsorted
 * input beside the adapter's own sorted list. When a row is bound, the ViewHolder fills in the
 * name and a rounded image, puts a presale or reservation icon before the name, and opens either a
 * blind-box detail or a product detail screen depending on the id prefix.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.product.MallProductListApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.ui.activity.mall.ProductDetailActivity
import com.quavobex.taole.utils.BlindBoxNavigationUtils
import timber.log.Timber

class NewArrivalsProductAdapter(context: Context) : AppAdapter<ProductItem>(context) {

    // 原始数据列表，用于排序和过滤
    private var originalDataList = mutableListOf<ProductItem>()
    
    // 当前的价格排序状态
    private var priceFilterState = 0 // 0:默认顺序，1:价格低到高，2:价格高到低

    // 添加数据的重写方法 - 用于分页插入
    override fun addData(data: MutableList<ProductItem>?) {
        // A null or empty page is ignored, so notifyDataSetChanged is not called.
        if (data.isNullOrEmpty()) return
        
        android.util.Log.d("NewArrivalsProductAdapter", "🔥 addData被调用 - 输入数据: ${data.size}条")
        android.util.Log.d("NewArrivalsProductAdapter", "🔥 addData前适配器数据: ${getCount()}条")
        
        // 分页插入：不覆盖原有数据，直接在现有数据后面累加
        getData().addAll(applySortToProducts(sortProducts(data)))
        
        // 原始数据列表也需要同步更新
        originalDataList.addAll(data)
        
        // Each page is sorted on its own and appended after the existing rows, so the new items
        // are not merged into the order of earlier pages.
        notifyDataSetChanged()
        
        android.util.Log.d("NewArrivalsProductAdapter", "🔥 addData完成 - 适配器数据: ${getCount()}条, originalDataList: ${originalDataList.size}条")
    }

    // 商品双重排序方法：先按sort字段排序，再按状态排序
    fun sortProducts(products: List<ProductItem>): List<ProductItem> {
        try {
            android.util.Log.d("ProductAdapter", "商品排序前数量: ${products.size}")
            
            // 第一次排序：按 sort 字段降序，sort值大的在前面
            val sortedBySort = products.sortedByDescending { it.sort }
            android.util.Log.d("ProductAdapter", "按sort字段排序后数量: ${sortedBySort.size}")
            
            // 过滤掉已下架的商品(state = 4)
            val filteredProducts = sortedBySort.filter { product ->
                product.state != 4 // 不显示已下架(state=4)的商品
            }
            
            android.util.Log.d("ProductAdapter", "过滤下架商品后数量: ${filteredProducts.size}")
            
            // 第二次排序：保持 sort 字段排序的同时，按状态排序
            // state为3或2的商品排在其他状态的商品之后
            val finalResult = filteredProducts.sortedWith { a, b ->
                // 定义状态优先级：state为3或2时为1，其他为0
                val aPriority = if (a.state == 3 || a.state == 2) 1 else 0
                val bPriority = if (b.state == 3 || b.state == 2) 1 else 0
                
                // Both sorts are stable, so items with equal priority keep their descending sort
                // order. Example: sort 9 with state 4, sort 5 with state 2 and sort 3 with state 1
                // becomes [5/2, 3/1] after the filter, and then [3/1, 5/2] here.
                when {
                    // 如果a是state为3或2而b不是，a靠后
                    aPriority > 0 && bPriority == 0 -> 1
                    // 如果b是state为3或2而a不是，b靠后
                    aPriority == 0 && bPriority > 0 -> -1
                    // 状态优先级相同时，保持原有sort排序
                    else -> 0
                }
            }
            
            return finalResult
        } catch (e: Exception) {
            android.util.Log.e("ProductAdapter", "sortProducts error: ${e.message}")
            // The fallback returns the input unchanged, so state 4 items are not filtered out on
            // this path.
            return products // 出错时返回原始列表
        }
    }
    
    // 商品点击监听器
    interface OnItemClickListener {
        fun onItemClick(product: MallProductListApi.Bean)
    }
    
    // 添加到购物车监听器
    interface OnAddToCartListener {
        fun onAddToCart(product: ProductItem)
    }
    
    private var onAddToCartListener: OnAddToCartListener? = null
    
    // 设置添加到购物车监听器
    fun setOnAddToCartListener(listener: OnAddToCartListener?) {
        this.onAddToCartListener = listener
    }
    
    
    private var currentPointType: Int? = null
    
    companion object {
        private const val SHOW_TAG_POINT_TYPE = 5 // 显示标签的point_type值
        
        // 商品状态常量
        private const val STATE_DRAFT = 0        // 草稿
        /**
         * Together with STATE_RESERVATION, this is compared in getProductStateIcon to choose the
         * icon.
         */
        private const val STATE_PRESALE = 1      // 预售
        private const val STATE_ON_SALE = 2      // 在售
        private const val STATE_RESERVATION = 7  // 预约
        
        // 商品ID前缀常量
        private const val ID_PREFIX_COMMODITY = "CD"  // 普通商品
        /**
         * Both prefixes are matched against the start of item.id, ignoring case.
         */
        private const val ID_PREFIX_BLIND_BOX = "BB"  // 盲盒商品
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // Every view type gets the same holder and layout.
        return ViewHolder()
    }
    
    inner class ViewHolder : AppViewHolder(R.layout.new_arrivals_product_item) {
        
        /**
         * These views are looked up once per holder on first use, and they stay null if the layout
         * lacks the id, which is why every use is null-safe.
         */
        private val productImageView: ImageView? by lazy {
            findViewById(R.id.iv_product_image)
        }
        private val productNameView: TextView? by lazy {
            findViewById(R.id.tv_product_name)
        }
        private val productPriceView: TextView? by lazy {
            findViewById(R.id.tv_product_show)
        }
        override fun onBindView(position: Int) {
            // The click listener below captures this item, so a recycled row opens whatever item
            // it was most recently bound to.
            val item = getItem(position)
            
            android.util.Log.d("NewArrivalsProductAdapter", "🔥 onBindView被调用 - position: $position, 商品: ${item.name}, 总数: ${getCount()}")
            
            // 设置商品名称
            productNameView?.text = item.name
            
            // 设置商品图片
            loadProductImage(item)
            
            // 设置商品标签
            setProductTag(item)
            
            // 点击事件处理：根据商品ID前缀区分跳转逻辑
            itemView.setOnClickListener {
                Timber.d("ProductAdapter: 点击商品 - ${item.name}(${item.id})")
                
                // The same BB prefix test also decides, in setProductTag, whether a row gets a
                // tag.
                if (isBlindBoxProduct(item)) {
                    // BB开头商品 - 跳转盲盒详情页
                    BlindBoxNavigationUtils.navigateToBlindBoxDetail(
                        context = context,
                        blindBoxTypeName = item.blind_box_type?.name,
                        drawWayName = item.draw_way?.name,
                        itemId = item.id,
                        itemTitle = item.name
                    )
                } else {
                    // 其他商品 - 跳转商品详情页
                    ProductDetailActivity.start(context, item.id)
                }
            }
        }
        
        private fun loadProductImage(item: ProductItem) {
            productImageView?.let { imageView ->
                // 清理之前的图片，防止图片错乱
                GlideApp.with(context).clear(imageView)
                
                if (item.imageUrl.isNotEmpty()) {
                    // 设置商品ID作为标识，用于快速滚动时验证
                    imageView.tag = item.id
                    
                    GlideApp.with(context)
                        .load(item.imageUrl)
                        .transform(
                            MultiTransformation(
                                RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_6).toInt()),
                            )
                        )
                        .into(imageView)
                } else {
                    // An empty URL leaves the view blank instead of showing the previous row's
                    // image.
                    imageView.tag = null
                    imageView.setImageDrawable(null)
                }
            }
        }
        
        /**
         * 设置商品标签 - 根据商品类型区分处理
         */
        private fun setProductTag(item: ProductItem) {
            // 根据商品ID前缀区分处理逻辑
            when {
                // BB is checked first, so an id matching both prefixes takes this branch. Ids
                // matching neither prefix get no tag.
                isBlindBoxProduct(item) -> {
                    // BB开头的盲盒商品 - 仅在有预售标签时处理
                    setBlindBoxPresaleTag(item)
                }
                isCommodityProduct(item) -> {
                    // CD开头的普通商品 - 显示状态图标
                    setProductStateTag(item)
                }
            }
        }
        
        /**
         * 获取商品状态对应的图标资源
         */
        private fun getProductStateIcon(item: ProductItem): Int? {
            // The presale check comes before reservation, so a state 7 item that has a tag
            // containing "预售" still gets the presale icon.
            return when {
                // 预售商品显示预售图标
                item.state == STATE_PRESALE || (item.tag?.any { it.contains("预售") } == true) -> R.drawable.product_deyail_name_presale_ic

                // 预约商品显示预约图标
                item.state == STATE_RESERVATION -> R.drawable.product_deyail_name_reservation_ic
                
                // 其他状态不显示图标
                else -> null
            }
        }
        
        /**
         * 判断是否为盲盒商品 - 通过商品ID前缀BB识别
         */
        private fun isBlindBoxProduct(item: ProductItem): Boolean {
            return item.id.startsWith(ID_PREFIX_BLIND_BOX, ignoreCase = true)
        }
        
        /**
         * 判断是否为普通商品 - 通过商品ID前缀CD识别
         */
        private fun isCommodityProduct(item: ProductItem): Boolean {
            return item.id.startsWith(ID_PREFIX_COMMODITY, ignoreCase = true)
        }
        
        /**
         * 设置盲盒商品的标签 - 仅当某个标签包含"预售"时才处理
         */
        private fun setBlindBoxPresaleTag(item: ProductItem) {
            // A null tag list counts as no presale tag. When this is true, getProductStateIcon
            // always picks the presale icon, whatever the state.
            val hasPresaleTag = item.tag?.any { it.contains("预售") } == true
            
            if (hasPresaleTag) {
                setProductStateTag(item)
            }
        }
        
        /**
         * 设置商品状态标签 - 处理预售、预约状态
         */
        private fun setProductStateTag(item: ProductItem) {
            // 根据商品状态确定要显示的图标
            val iconRes = getProductStateIcon(item)
            
            // States with no icon leave the name without a tag.
            if (iconRes != null) {
                // 有状态标签时，使用IMAGE类型显示图标
                if (productNameView != null) {
                    val config = TagConfig(Type.IMAGE)
                    config.setImageResource(iconRes)
                    config.setMarginRight(2) // 标签与文字间距
                    // The tag is added after onBindView has already assigned the name text.
                    productNameView?.addTag(config)
                }
            }
        }
    }
    
    
    /**
     * 重写setData方法，在设置数据前自动应用排序
     */
    override fun setData(data: MutableList<ProductItem>?) {
        // originalDataList is refilled with the raw, unfiltered input, while sortProducts returns
        // a new list, so originalDataList is left untouched.
        if (data != null) {
            // 更新原始数据列表
            originalDataList.clear()
            originalDataList.addAll(data)
            
            // 应用双重排序：先按服务端sort排序，再按状态排序
            val sorted = sortProducts(originalDataList)
            
            // 再应用价格排序
            val finalSorted = applySortToProducts(sorted)
            
            // 转为可变列表
            val expandedData = finalSorted.toMutableList()
            
            // toMutableList creates a separate list, so later addAll calls on getData() do not
            // change originalDataList.
            super.setData(expandedData)
            
            android.util.Log.d("ProductAdapter", "设置数据完成 - 原始数据: ${data.size} 件，排序后: ${finalSorted.size} 件，价格排序状态: $priceFilterState")
        } else {
            originalDataList.clear()
            // Passing null clears both lists.
            super.setData(data)
        }
    }
    
    /**
     * 应用排序到商品列表
     */
    private fun applySortToProducts(products: List<ProductItem>): List<ProductItem> {
        // The sorts are stable, so products with equal prices keep the order that sortProducts
        // gave them. For example, with state 1, prices 30, 10, 30 come out as 10, 30, 30, and the
        // two 30s stay in their earlier relative order.
        return when (priceFilterState) {
            1 -> products.sortedBy { it.price } // 价格从低到高
            2 -> products.sortedByDescending { it.price } // 价格从高到低
            else -> products // 保持当前顺序（默认排序）
        }
    }
}
