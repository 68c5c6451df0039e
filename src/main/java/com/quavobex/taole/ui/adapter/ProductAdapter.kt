/*
 * Shows mall products in a list and orders them before display; each item is a blind box (id
 * starts with BB, any case) or a goods item (id starts with CD). Incoming data goes through
 * setData or addData. These keep the raw items in originalDataList, then run sortProducts (sort
 * field descending, state 4 removed, sold-out items moved to the end) and then applySortToProducts
 * (optional price order). setPriceFilterState reruns both steps over originalDataList, so every
 * page loaded so far is reordered as one list. The ViewHolder sets price, tags, progress bar,
 * sold-out overlay and buttons by product kind and state, and clicks open a detail screen or go to
 * the add-to-cart listener.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeImageView
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.ext.startScaleAnimation
import com.quavobex.taole.ext.stopScaleAnimation
import com.quavobex.taole.http.api.product.MallProductListApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.glide.TopRoundedCornersTransformation
import com.quavobex.taole.ui.activity.mall.ProductDetailActivity
import com.quavobex.taole.utils.BlindBoxNavigationUtils
import com.quavobex.taole.utils.TextFormatUtils
import timber.log.Timber

/**
 * isClick decides whether onBindView attaches row-click navigation; the add-to-cart button
 * listener is attached either way.
 */
class ProductAdapter(context: Context, isClick: Boolean = true) : AppAdapter<ProductItem>(context) {

    val isClick = isClick

    companion object {
        // point_type常量定义
        private const val SHOW_TAG_POINT_TYPE = 5  // 只有point_type=5才显示标签
        
        // 商品状态常量定义
        private const val STATE_DRAFT = 0        // 暂存
        private const val STATE_PRESALE = 1      // 预售
        /**
         * For blind boxes this state counts as sold out, both in sortProducts and in
         * setProductTag. For goods items it falls into the branch that shows the add-to-cart
         * button.
         */
        private const val STATE_ON_SALE = 2      // 在售/售卖中
        private const val STATE_RESERVATION = 7  // 预约
        
        // 商品ID前缀常量定义
        private const val ID_PREFIX_BLIND_BOX = "BB" // 盲盒商品ID前缀
        private const val ID_PREFIX_COMMODITY = "CD" // 好物商品ID前缀
    }

    // 加入购物车监听器
    private var onAddToCartListener: OnAddToCartListener? = null


    /**
     * 商品点击监听器
     */
    interface OnItemClickListener {
        fun onItemClick(product: MallProductListApi.Bean)
    }

    /**
     * 加入购物车监听器
     */
    interface OnAddToCartListener {
        /**
         * Receives the ProductItem bound to the row whose cart button was tapped.
         */
        fun onAddToCart(product: ProductItem)
    }

    /**
     * 当前的point_type值
     */
    private var currentPointType: Int? = null

    /**
     * 当前的价格排序状态
     * 0=默认排序, 1=价格升序, 2=价格降序
     */
    private var priceFilterState: Int = 0
    
    /**
     * 原始数据列表（用于价格排序时重新排序）
     */
    private var originalDataList: MutableList<ProductItem> = mutableListOf()

    /**
     * 设置价格排序状态并重新排序数据
     */
    fun setPriceFilterState(state: Int) {
        // Only a real change does any work, so setting the same state twice keeps the current
        // order. The re-sort starts from originalDataList, not the displayed rows, so switching
        // back to 0 restores the sort and sold-out order.
        if (priceFilterState != state) {
            priceFilterState = state
            // 重新排序并更新显示
            super.setData(applySortToProducts(sortProducts(originalDataList)).toMutableList())
            
            // Any state other than 1 or 2 is logged as the default, and applySortToProducts also
            // treats it as unsorted.
            val sortName = when (state) {
                1 -> "价格升序"
                2 -> "价格降序"
                else -> "默认排序"
            }
            Timber.d("MallProductAdapter: 价格排序状态切换到: $sortName")
        }
    }

    /**
     * 获取当前价格排序状态
     */
    fun getPriceFilterState(): Int = priceFilterState

    /**
     * Returns new lists and leaves the input unchanged. If any step throws, the input comes back
     * unsorted and unfiltered, so state 4 items stay in that case.
     */
    fun sortProducts(products: List<ProductItem>): List<ProductItem> {
        try {
            // Sorting by sort descending happens first, so the later stable sold-out sort keeps
            // higher sort values ahead within each group.
            Log.d("ProductAdapter", "商品排序前数量: ${products.size}")
            
            // 先按sort字段排序
            val sortedBySort = products.sortedByDescending { it.sort }
            Log.d("ProductAdapter", "按sort字段排序后数量: ${sortedBySort.size}")
            
            // 过滤下架商品（state=4为下架）
            val offlinedFiltered = sortedBySort.filter { it.state != 4 }
            Log.d("ProductAdapter", "过滤下架商品后数量: ${offlinedFiltered.size}")
            // 自定义排序规则：
            // state=3（售罄）的商品，以及 state=2 或余量为0 的盲盒，统一下沉排在最后
            val result = offlinedFiltered.sortedWith { a, b ->
                val aSellout = when (a.state) {
                    // An item sinks when its state is 3, or when it is a blind box with state 2 or
                    // with exactly 0 remaining. A goods item with 0 remaining does not sink.
                    3 -> true
                    else -> {
                        // 盲盒：state=2 在售或余量=0均视为“售罄下沉”
                        isBlindBoxProduct(a) && (a.state == STATE_ON_SALE || a.calculate_remaining_percentage == 0)
                    }
                }
                val bSellout = when (b.state) {
                    3 -> true
                    else -> {
                        // 盲盒：state=2 在售或余量=0均视为“售罄下沉”
                        isBlindBoxProduct(b) && (b.state == STATE_ON_SALE || b.calculate_remaining_percentage == 0)
                    }
                }

                // 售罄的商品放在最后
                when {
                    // Returning 0 within a group works because sortedWith is stable. Example:
                    // A(sort 9, state 3), B(sort 5), C(sort 3) sort by sort to A, B, C, and the
                    // sink step then gives B, C, A.
                    aSellout && !bSellout -> 1
                    !aSellout && bSellout -> -1
                    else -> 0 // 保持原有排序
                }
            }
            
            // Repeats the sink test in negated form, and the logged sold-out count is the total
            // minus this value. Keep both tests in step if the rule changes.
            val onSaleCount = result.count { 
                when (it.state) {
                    3 -> false
                    else -> !(isBlindBoxProduct(it) && (it.state == STATE_ON_SALE || it.calculate_remaining_percentage == 0))
                }
            }
            Log.d("ProductAdapter", "商品售罄排序完成，总数: ${result.size}, 售罄商品数: ${result.size - onSaleCount}")
            return result
        } catch (e: Exception) {
            Log.e("ProductAdapter", "sortProducts error: ${e.message}")
            return products
        }
    }

    /**
     * There is a single view type, so every row inflates product_item through ViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    /**
     * 设置point_type并刷新列表
     */
    fun setPointType(pointType: Int?) {
        // The stored value lasts across later setData calls, and notifyDataSetChanged rebinds
        // every row.
        currentPointType = pointType
        val tagVisibility = if (shouldShowTags()) "显示标签" else "不显示标签"
        Timber.d("ProductAdapter: 设置point_type = $pointType, 状态: $tagVisibility")
        notifyDataSetChanged()
    }

    /**
     * 判断是否应该显示标签
     * 只有point_type=5时才显示
     */
    private fun shouldShowTags(): Boolean {
        // Null, or any value other than 5, gives false.
        return currentPointType == SHOW_TAG_POINT_TYPE
    }

    /**
     * 重写setData方法，保存原始数据并应用排序
     */
    override fun setData(data: List<ProductItem>?) {
        // A null list clears both originalDataList and the displayed rows. An empty list takes the
        // sort path and shows nothing.
        if (data != null) {
            // 保存原始数据
            originalDataList.clear()
            // originalDataList holds the raw items, state 4 included, so a later price change
            // filters and sorts them again from scratch.
            originalDataList.addAll(data)
            
            // 先按sort和售罄状态排序，再应用价格排序
            val sortedData = applySortToProducts(sortProducts(originalDataList))
            
            // toMutableList passes a separate list built from the sorted result, not
            // originalDataList itself.
            super.setData(sortedData.toMutableList())
            
            Log.d("ProductAdapter", "设置数据完成 - 原始数据: ${data.size} 件，排序后: ${sortedData.size} 件，价格排序状态: $priceFilterState")
        } else {
            originalDataList.clear()
            super.setData(null)
        }
    }

    /**
     * 分页追加数据：与setData一样过滤下架商品并排序，同时同步到原始数据列表
     */
    override fun addData(data: List<ProductItem>?) {
        // Null or empty pages return without a refresh. Only the new page is filtered and sorted,
        // and it is appended after the existing rows, so order holds within each page. All pages
        // are sorted together only on the next setPriceFilterState change.
        if (data.isNullOrEmpty()) return
        getData().addAll(applySortToProducts(sortProducts(data)))
        // The raw page, state 4 items included, is kept so that a later re-sort covers it together
        // with the earlier pages.
        originalDataList.addAll(data)
        notifyDataSetChanged()
    }
    
    /**
     * 根据价格排序状态对商品排序
     */
    private fun applySortToProducts(products: List<ProductItem>): List<ProductItem> {
        // sortedBy is stable, so price ties keep the sortProducts order. Because price order comes
        // last, sold-out items are placed by price rather than held at the end. Example: prices
        // 30, 20, 10 (sold out) under state 1 give 10, 20, 30.
        return when (priceFilterState) {
            1 -> products.sortedBy { it.price }  // 价格升序
            2 -> products.sortedByDescending { it.price }  // 价格降序
            else -> products  // 默认排序：保持原顺序
        }
    }

    /**
     * 判断商品是否为盲盒商品
     * 通过ID前缀判断：BB开头为盲盒商品
     */
    private fun isBlindBoxProduct(product: ProductItem): Boolean {
        // The prefix test ignores case, so an id starting with bb also counts. An id with neither
        // prefix gets the fallback branch in setProductTag and opens ProductDetailActivity on
        // click.
        return product.id.startsWith(ID_PREFIX_BLIND_BOX, ignoreCase = true)
    }

    /**
     * 判断商品是否为好物商品
     * 通过ID前缀判断：CD开头为好物商品
     */
    private fun isCommodityProduct(product: ProductItem): Boolean {
        return product.id.startsWith(ID_PREFIX_COMMODITY, ignoreCase = true)
    }

    /**
     * 获取商品类型描述
     */
    private fun getProductTypeDescription(product: ProductItem): String {
        // The blind-box check runs first; any id without either prefix gets the unknown label.
        return when {
            isBlindBoxProduct(product) -> "盲盒商品"
            isCommodityProduct(product) -> "好物商品"
            else -> "未知类型商品"
        }
    }

    /**
     * Views are looked up lazily, once per holder, and are nullable, hence the ?. calls. Holders
     * are reused across items, so each bind must set every visibility it depends on.
     */
    inner class ViewHolder : AppViewHolder(R.layout.product_item) {
        private val productImageView: ImageView? by lazy { findViewById(R.id.iv_product_image) }
        private val productNameView: TextView? by lazy { findViewById(R.id.tv_product_name) }
        private val productPriceView: TextView? by lazy { findViewById(R.id.tv_product_price) }
        private val addCartButton: ShapeImageView? by lazy { findViewById(R.id.iv_add_cart) }

        // 盲盒进度条相关控件
        private val flBoxProgressInfo: FrameLayout? by lazy { findViewById(R.id.fl_box_progress_info) }
        private val llProgressContainer: FrameLayout? by lazy { findViewById(R.id.ll_progress_container) }
        private val progressForeground: View? by lazy { findViewById(R.id.progress_foreground) }
        private val tvProgressInfo: TextView? by lazy { findViewById(R.id.tv_progress_info) }

        // 热门标签相关控件
        private val productHotTagView: ShapeImageView? by lazy { findViewById(R.id.tv_hot_tag) }
        private val productTagHot: ImageView? by lazy { findViewById(R.id.tv_product_tag_hot) }

        // 新箱标签和预约按钮
        private val blindBoxNew: ImageView? by lazy { findViewById(R.id.iv_blind_box_new) }
        private val reservationButton: ImageView? by lazy { findViewById(R.id.iv_reservation_btn) }

        // 售罄控件
        private val llProductSoldOut: ShapeLinearLayout? by lazy { findViewById(R.id.ll_product_sold_out) }


        override fun onBindView(position: Int) {
            // getItem reads the displayed list, which is already filtered and sorted.
            val data = getItem(position)

            // 设置商品名称
            productNameView?.text = data.name

            // 根据商品类型设置价格显示
            if (isBlindBoxProduct(data)) {
                // 盲盒商品：显示格式化的开盒价格
                productPriceView?.text = TextFormatUtils.formatSimplePrice(data.open_price, "/抽")
            } else {
                // 好物商品：只显示售价
                productPriceView?.text = TextFormatUtils.formatSimplePrice(data.price)
            }

            // 兼容处理：将新的tag字段映射到原有的标签显示逻辑
            setProductTag(data)

            productImageView?.let {
                // When the URL is empty, the pending Glide request and the drawable are both
                // cleared, so a reused row does not keep the previous item's picture.
                if (data.imageUrl.isNotEmpty()) {
                    // 使用字符串形式的URL加载图片，仅圆角化上方，保持下方直角
                    val radius = context.resources.getDimension(com.hjq.base.R.dimen.dp_12)
                    GlideApp.with(context)
                        .load(data.imageUrl)
                        .transform(TopRoundedCornersTransformation(radius))
                        .into(it)
                } else {
                    // 清空图片
                    GlideApp.with(context).clear(it)
                    it.setImageDrawable(null)
                    Log.d("ProductAdapter", "图片URL为空，清空ImageView")
                }
            }


            // 商品点击事件
            if (isClick) {
                // The listener captures this bind's data, and the next bind replaces it. When
                // isClick is false this adapter never sets a row click listener.
                itemView.setOnClickListener {
                    Log.d("ddddd", "ProductAdapter: 点击商品 - ${data.name}(${data.id})")
                    
                    // Blind boxes pass the names of blind_box_type and draw_way, which are null
                    // when those fields are absent. Every other id, unknown prefixes included,
                    // opens ProductDetailActivity.
                    if (isBlindBoxProduct(data)) {
                        // 跳转到盲盒详情页面
                        BlindBoxNavigationUtils.navigateToBlindBoxDetail(
                            context = context,
                            blindBoxTypeName = data.blind_box_type?.name,
                            drawWayName = data.draw_way?.name,
                            itemId = data.id,
                            itemTitle = data.name
                        )
                    } else {
                        // 跳转到商品详情页面
                        ProductDetailActivity.start(context, data.id)
                    }
                }
            }

            // Set on every bind, even when the button is hidden. onAddToCartListener is read at
            // tap time, so a listener set later still receives taps.
            addCartButton?.setOnClickListener {
                Timber.d("ProductAdapter: 添加到购物车 - ${data.name}(${data.id})")
                onAddToCartListener?.onAddToCart(data)
            }
        }

        /**
         * 设置商品状态标签（预售、预约）
         */
        private fun setProductStateTag(data: ProductItem) {
            // Returns without touching the name when no state icon applies.
            val stateIconRes = getProductStateIcon(data) ?: return

            // 添加状态标签到商品名称
            productNameView?.let { tvProductName ->
                val tag = TagConfig(Type.IMAGE).apply {
                    setImageResource(stateIconRes)
                    marginRight = 2
                }
                tvProductName.addTag(tag)
            }
        }

        /**
         * 设置商品标签显示
         * 兼容新的tag字段和原有的标签逻辑
         *
         * @param product 商品数据
         */
        private fun setProductTag(product: ProductItem) {
            // 首先隐藏预约按钮，后面根据条件重新显示
            reservationButton?.visibility = View.GONE

            // The reservation button is hidden first, so only the goods branch with state 7 can
            // show it again.
            if (isBlindBoxProduct(product)) {
                // 盲盒商品：显示进度条、热门标签等盲盒相关控件
                flBoxProgressInfo?.visibility = View.VISIBLE

                // 热门标签显示逻辑
                if (product.calculate_remaining_percentage <= 50) {
                    // The hot view shows at 50 or less, 0 included: 50 shows it and 51 hides it.
                    productHotTagView?.visibility = View.VISIBLE
                } else {
                    productHotTagView?.visibility = View.GONE
                }

                // 更新进度条
                updateProgress(product.calculate_remaining_percentage)

                // 设置热门标签显示逻辑（根据后端下发的tag字段）
                setBlindBoxHotTag(product)

                // 设置盲盒预售标签显示逻辑
                setBlindBoxPresaleTag(product)

                // 设置新箱标签和按钮显示逻辑（根据tag字段）
                setBlindBoxNewAndButtons(product)

                // 盲盒商品隐藏加入购物车按钮
                addCartButton?.visibility = View.GONE

                // 盲盒售罄逻辑：state=2 在售或进度条=0 表示已售完 显示售罄、隐藏可交互信息区
                val isSoldOut = (product.state == STATE_ON_SALE) || (product.calculate_remaining_percentage == 0)
                // This overrides the earlier VISIBLE on flBoxProgressInfo. updateProgress has
                // already run, so the bar keeps its computed width while hidden.
                if (isSoldOut) {
                    llProductSoldOut?.visibility = View.VISIBLE
                    flBoxProgressInfo?.visibility = View.GONE
                } else {
                    llProductSoldOut?.visibility = View.GONE
                    flBoxProgressInfo?.visibility = View.VISIBLE
                }
            } else if (isCommodityProduct(product)) {
                // 好物商品：只显示基础信息，隐藏盲盒专用控件
                setProductStateTag(product)

                // Goods rows reuse holders that may have shown blind-box views, so those views are
                // hidden before the buttons are chosen.
                hideBlindBoxOnlyControls()

                // 显示加入购物车按钮（根据状态决定）
                if (product.state == STATE_RESERVATION) { // state=7（预约）时显示预约按钮，隐藏加入购物车按钮
                    // State 7 shows only the reservation button, and state 0 shows neither button.
                    // Any other state, 3 and 4 included, shows add-to-cart.
                    reservationButton?.visibility = View.VISIBLE
                    addCartButton?.visibility = View.GONE
                } else if (product.state == STATE_DRAFT) {
                    reservationButton?.visibility = View.GONE
                    addCartButton?.visibility = View.GONE
                } else {
                    // 隐藏预约标签
                    reservationButton?.visibility = View.GONE
                    addCartButton?.visibility = View.VISIBLE
                }

                // 好物售罄逻辑：state==3(售罄) 或 state==4(下架) 显示已售罄标签
                if (product.state == 3 || product.state == 4) {
                    // State 4 only reaches a row when sortProducts fell back to the unfiltered
                    // input after an exception.
                    llProductSoldOut?.visibility = View.VISIBLE

                } else {
                    llProductSoldOut?.visibility = View.GONE
                }

            } else {
                // 其他类型商品：隐藏盲盒专用控件
                hideBlindBoxOnlyControls()
            }
        }

        /**
         * 获取商品状态图标资源ID
         *
         * @param data 商品数据
         * @return 图标资源ID，如果不需要显示则返回null
         */
        private fun getProductStateIcon(data: ProductItem): Int? {
            return when {
                // Presale is checked first, so state=1 or a presale tag wins over reservation. The
                // tag test matches any element containing "预售".
                data.state == STATE_PRESALE || data.tag?.any { it.contains("预售") } == true ->
                    R.drawable.product_deyail_name_presale_ic

                // Reached only when neither the presale state nor a presale tag matched.
                data.state == STATE_RESERVATION ->
                    R.drawable.product_deyail_name_reservation_ic


                else -> null
            }
        }

        /**
         * 设置盲盒热门标签显示
         * 根据tag字段包含的热门关键字显示不同的tag图片
         *
         * @param product 盲盒商品数据
         */
        private fun setBlindBoxHotTag(product: ProductItem) {
            // A null tag list counts as empty and therefore reaches the branch that hides the tag.
            val tags = product.tag ?: emptyList()
            Log.d("ProductAdapter", "setBlindBoxHotTag: 商品ID=${product.id}, 标签列表=$tags")
            
            // 根据tag字段包含的关键字显示对应的tag图片
            when {
                // Tags must match these strings exactly, and they are checked in this order, so
                // the first match wins when an item carries several. post defers the scale
                // animation until after the current bind pass.
                tags.contains("今日桃乐赏推荐") -> {
                    productTagHot?.let { imageView ->
                        Log.d("ProductAdapter", "显示今日桃乐赏推荐标签")
                        imageView.setImageResource(R.drawable.today_blind_box_products_tag1_ic)
                        imageView.visibility = View.VISIBLE
                        imageView.post { imageView.startScaleAnimation() }
                    }
                }

                tags.contains("今日一番赏推荐") -> {
                    productTagHot?.let { imageView ->
                        Log.d("ProductAdapter", "显示今日一番赏推荐标签")
                        imageView.setImageResource(R.drawable.today_blind_box_products_tag2_ic)
                        imageView.visibility = View.VISIBLE
                        imageView.post { imageView.startScaleAnimation() }
                    }
                }

                tags.contains("今日福赏推荐") -> {
                    productTagHot?.let { imageView ->
                        Log.d("ProductAdapter", "显示今日福赏推荐标签")
                        imageView.setImageResource(R.drawable.today_blind_box_products_tag3_ic)
                        imageView.visibility = View.VISIBLE
                        imageView.post { imageView.startScaleAnimation() }
                    }
                }

                tags.contains("今日乐淘赏推荐") -> {
                    productTagHot?.let { imageView ->
                        Log.d("ProductAdapter", "显示今日福赏推荐标签")
                        imageView.setImageResource(R.drawable.today_blind_box_products_tag4_ic)
                        imageView.visibility = View.VISIBLE
                        imageView.post { imageView.startScaleAnimation() }
                    }
                }
                else -> {
                    // 没有匹配的热门标签，隐藏标签显示
                    Log.d("ProductAdapter", "隐藏热门标签")
                    // The animation is stopped because a reused row may have started it for an
                    // earlier item.
                    productTagHot?.stopScaleAnimation()
                    productTagHot?.visibility = View.GONE
                }
            }
        }

        /**
         * 设置盲盒预售标签显示
         * 根据tag字段包含的关键字显示预售标签
         *
         * @param product 盲盒商品数据
         */
        private fun setBlindBoxPresaleTag(product: ProductItem) {
            // The presale icon appears only when a tag contains the presale text. A blind box with
            // state 1 but no such tag gets no name icon.
            val tags = product.tag ?: emptyList()
            when {
                tags.any { it.contains("预售") } -> {
                    // 预售状态，显示预售标签
                    setProductStateTag(product)
                }
            }
        }

        /**
         * 设置盲盒新箱标签和相关按钮显示
         * 根据tag字段包含"新箱"关键字显示新箱标签，隐藏加入购物车按钮
         *
         * @param product 盲盒商品数据
         */
        private fun setBlindBoxNewAndButtons(product: ProductItem) {
            val tags = product.tag ?: emptyList()
            when {
                // Substring match, so any tag containing the new-box text counts. The caller has
                // already hidden the cart button, and this branch also hides the reservation
                // button.
                tags.any { it.contains("新箱") } -> {
                    // 新箱状态，显示新箱标签，隐藏加入购物车按钮
                    blindBoxNew?.visibility = View.VISIBLE
                    addCartButton?.visibility = View.GONE
                    // 隐藏预约标签（通过引用重新设置为GONE）
                    reservationButton?.visibility = View.GONE
                }

                else -> {
                    // 非新箱状态，隐藏新箱标签
                    blindBoxNew?.visibility = View.GONE
                }
            }
        }

        /**
         * 隐藏盲盒专用控件
         * 盲盒专用控件会完全隐藏，释放空间
         */
        private fun hideBlindBoxOnlyControls() {
            // llProductSoldOut and addCartButton are left alone here; each caller branch sets
            // those itself.
            flBoxProgressInfo?.visibility = View.GONE
            productHotTagView?.visibility = View.GONE
            productTagHot?.stopScaleAnimation()
            productTagHot?.visibility = View.GONE
            blindBoxNew?.visibility = View.GONE
            reservationButton?.visibility = View.GONE
        }

        /**
         * 更新盲盒进度条显示
         * 使用FrameLayout和宽度计算
         *
         * @param progress 剩余量百分比 (0-100)
         */
        private fun updateProgress(progress: Int) {
            Log.d("ddddd", "更新进度条: ${progress}%")
            // Clamping keeps both the text and the width in range: 120 shows 100% and -5 shows 0%.
            val currentProgress = progress.coerceIn(0, 100)

            // 更新文字显示
            tvProgressInfo?.text = "余量：${currentProgress}%"

            // 延迟计算宽度，确保父容器已经完成布局
            progressForeground?.let { foreground ->
                llProgressContainer?.let { container ->
                    container.post {
                        // post waits for the container to be measured. A width of 0 or less skips
                        // the update and leaves the foreground at its previous width.
                        val containerWidth = container.width
                        if (containerWidth <= 0) {
                            Log.d("ddddd攻略", "容器宽度为0，跳过进度条更新")
                            return@post
                        }

                        // 计算可用宽度（减去容器的padding）
                        val containerPadding = container.paddingStart + container.paddingEnd
                        
                        // 考虑foreground的左右margin
                        val foregroundMargin = when (val layoutParams = foreground.layoutParams) {
                            is ViewGroup.MarginLayoutParams -> {
                                layoutParams.leftMargin + layoutParams.rightMargin
                            }
                            else -> 0
                        }
                        
                        // 可用宽度 = 容器宽度 - 容器padding - foreground的margin
                        val availableWidth = maxOf(0, containerWidth - containerPadding - foregroundMargin)
                        // 计算进度条宽度（像素）
                        // 如果进度很高但不是100%，稍微减一点让右侧留一点空隙
                        val targetWidth = when {
                            // Example: container 300px, padding 20px, no margins gives 280px
                            // available. Progress 50 gives 140px, 97 gives 271 minus 2 = 269px,
                            // and 100 gives 280px.
                            currentProgress >= 100 -> availableWidth
                            else -> {
                                // 计算基础宽度
                                val baseWidth = (availableWidth * currentProgress / 100.0f).toInt()
                                // 如果进度大于95%但不是100%，稍微减一点让右侧留一点空隙
                                if (currentProgress >= 95) {
                                    (baseWidth - 2).coerceAtLeast(0)
                                } else {
                                    baseWidth
                                }
                            }
                        }.coerceIn(0, availableWidth)

                        // 更新进度条宽度
                        val layoutParams = foreground.layoutParams
                        // Reassigning the layout params makes the view apply the new width.
                        layoutParams.width = targetWidth
                        foreground.layoutParams = layoutParams
                        
                        Log.d("ddddd", "进度条宽度更新: ${targetWidth}px / ${availableWidth}px(可用宽度), 容器宽度: ${containerWidth}px, padding: ${containerPadding}px, margin: ${foregroundMargin}px, 显示进度: $currentProgress%")
                    }
                }
            }
        }

    }


    /**
     * 设置加入购物车点击监听器
     */
    fun setOnAddToCartListener(listener: OnAddToCartListener?) {
        // Passing null removes the listener, and taps then do nothing.
        this.onAddToCartListener = listener
    }
}
