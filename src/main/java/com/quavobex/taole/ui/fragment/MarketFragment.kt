/*
 * Shows a market screen with a four-entry category grid above a product list. Each category's
 * products are fetched over HTTP, flattened and sorted on a worker thread, cached in
 * allProductData, and revealed ten at a time as the user scrolls. First load, a category tap and
 * pull-to-refresh all run the same order: set currentProductType, clear cached data, swap the
 * list's layout manager, adapter and decorations, then request data. Category responses are
 * dropped if currentProductType changed meanwhile. Add-to-cart fetches product details and opens a
 * dialog, and activity results are forwarded to that dialog.
 */
package com.quavobex.taole.ui.fragment

import android.content.Intent
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.request.PostRequest
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeButton
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.quavobex.taole.R
import com.quavobex.taole.app.TitleBarFragment
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.bean.ProductSortBean
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.product.MarketProductApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.mall.SearchActivity
import com.quavobex.taole.ui.activity.market.TradeChannelActivity
import com.quavobex.taole.ui.adapter.NewArrivalsProductAdapter
import com.quavobex.taole.ui.adapter.ProductAdapter
import com.quavobex.taole.ui.adapter.ProductItem
import com.quavobex.taole.ui.adapter.ProductTypeAdapter
import com.quavobex.taole.ui.decoration.ProductItemDecoration
import com.quavobex.taole.ui.dialog.ProductDetailDialog
import com.quavobex.taole.ui.dialog.peach.MyPeachDialog

/**
 * Acts as its own refresh listener, so pull-to-refresh reloads the current category. Header clicks
 * go through the base class's setOnClickListener and onClick pair.
 */
class MarketFragment : TitleBarFragment<HomeActivity>(), OnRefreshListener {

    companion object {
        private const val TAG = "MarketFragment"

        fun newInstance(): MarketFragment {
            return MarketFragment()
        }
    }

    /**
     * Views are looked up lazily on first access and may be null if the id is missing from the
     * inflated layout, so callers mostly use safe calls.
     */
    private val llMarketSearch: ShapeLinearLayout? by lazy { findViewById<ShapeLinearLayout>(R.id.ll_market_search) }
    private val srlProductList: SmartRefreshLayout? by lazy { findViewById<SmartRefreshLayout>(R.id.srl_product_list) }
    private val nestedScrollView: NestedScrollView? by lazy { findViewById<NestedScrollView>(R.id.nested_scroll_view) }
    private val ivFloatGoodTop: ImageView? by lazy { findViewById<ImageView>(R.id.iv_float_good_top) }
    private val rvProductType: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_product_type) }
    private val rvProductList: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_product_list) }

    /**
     * Adapters are built with requireContext() on first use, so they must not be touched before
     * the fragment is attached.
     */
    private val productTypeAdapter: ProductTypeAdapter by lazy {
        ProductTypeAdapter(requireContext())
    }

    private val marketProductAdapter: ProductAdapter by lazy {
        ProductAdapter(requireContext())
    }

    /**
     * Used only for category 2; every other category shares marketProductAdapter.
     */
    private val newArrivalsProductAdapter: NewArrivalsProductAdapter by lazy {
        NewArrivalsProductAdapter(requireContext())
    }
    private var llMyPeach: ShapeLinearLayout? = null
    private var llTradeChannel: ShapeLinearLayout? = null
    private var btnSearch: ShapeButton? = null

    /**
     * Address chosen in the last add-to-cart dialog, passed as the default to the next one.
     */
    private var cachedSelectedAddress: AddressBean? = null
    /**
     * Held while the dialog is open so onActivityResult can forward results to it; its onClose
     * clears it.
     */
    private var currentProductDetailDialog: ProductDetailDialog.Builder? = null
    /**
     * Selected category, matching a ProductSortBean sortId from 1 to 4. It starts at 1 to match
     * the entry selected in loadProductTypeData, and async callbacks compare against it to discard
     * responses for a category the user has left.
     */
    private var currentProductType = 1

    /**
     * Full sorted product list for the current category; the first currentDisplayedCount items
     * have already been handed to an adapter.
     */
    private var allProductData: List<ProductItem> = emptyList()
    private var currentDisplayedCount = 0
    /**
     * Items per page. With 25 products the first page shows 10, the next scroll adds 10 (count
     * 20), the next adds the last 5 (count 25), and after that loading stops.
     */
    private val pageSize = 10
    /**
     * Time of the last processed scroll event; events arriving within scrollThrottleDelay ms of
     * it, about one 60 Hz frame, are ignored.
     */
    private var lastScrollTime = 0L
    private val scrollThrottleDelay = 16L
    /**
     * Re-entry guard for loadMoreData, checked both there and in the scroll listener.
     */
    private var isLoadingMore = false
    /**
     * Next page computed ahead on a worker thread; it is only stored while allProductData and
     * currentDisplayedCount still match the values it was computed from.
     */
    private var preloadedBatch: List<ProductItem>? = null

    /**
     * Spacing for the single-column list of category 2: the first item gets space above and every
     * item but the last gets space below, so neighbours are separated by one gap. With 3 items,
     * item 0 gets top and bottom, item 1 bottom only, item 2 nothing.
     */
    private inner class UnifiedVerticalSpaceItemDecoration(private val spaceHeight: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val itemCount = parent.adapter?.itemCount ?: 0

            if (position == 0) {
                outRect.top = spaceHeight
            }

            if (position < itemCount - 1) {
                outRect.bottom = spaceHeight
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.market_fragment
    }

    /**
     * Both lists are configured before the click and scroll listeners are attached. All three
     * header views route to onClick.
     */
    override fun initView() {
        setupProductTypeRecyclerView()
        setupProductListRecyclerView()

        llMyPeach = findViewById(R.id.ll_my_peach)
        llTradeChannel = findViewById(R.id.ll_trade_channel)
        srlProductList?.setOnRefreshListener(this)
        setupFloatTopButton()

        llMyPeach?.let { setOnClickListener(it) }
        llTradeChannel?.let { setOnClickListener(it) }
        llMarketSearch?.let { setOnClickListener(it) }
    }

    /**
     * Adapter and layout are switched before the request is sent, so the list already matches the
     * default category when data arrives.
     */
    override fun initData() {
        Log.d(TAG, "MarketFragment initData 开始")
        loadProductTypeData()
        // 先设置适配器和布局适配
        switchAdapterAndLayout(currentProductType)
        loadMarketProductData(currentProductType)
        Log.d(TAG, "MarketFragment initData 完成")
    }

    private fun setupProductTypeRecyclerView() {
        rvProductType?.apply {
            // Four columns put all four categories in one row.
            layoutManager = GridLayoutManager(requireContext(), 4)
            adapter = productTypeAdapter
        }
        productTypeAdapter.setOnItemClickListener { productType, position ->
            handleProductTypeClick(productType, position)
        }
    }

    private fun setupProductListRecyclerView() {
        rvProductList?.apply {
            // This initial grid and its decoration are replaced when initData calls
            // switchAdapterAndLayout, which removes every decoration and adds its own.
            layoutManager = GridLayoutManager(requireContext(), 2)
            adapter = marketProductAdapter
            addItemDecoration(
                ProductItemDecoration(
                    resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8),
                    false
                )
            )
            // Cache and pool sizes reduce re-binding when the grid scrolls back; the pool limit
            // applies to view type 0 only.
            setHasFixedSize(true)
            setItemViewCacheSize(40)
            recycledViewPool.setMaxRecycledViews(0, 30)
            (layoutManager as? GridLayoutManager)?.apply {
                isItemPrefetchEnabled = true
                initialPrefetchItemCount = 2
            }
            // Paging is driven by nestedScrollView's scroll listener rather than by this
            // RecyclerView's own scrolling.
            isNestedScrollingEnabled = false
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // With no item animator, setData and addData changes appear without animation.
            itemAnimator = null
        }

        //初始化适配器监听
        marketProductAdapter.setOnAddToCartListener(object : ProductAdapter.OnAddToCartListener {
            override fun onAddToCart(product: ProductItem) {
                handleAddToCart(product)
            }
        })

        // Both adapters share one cart handler, so adding to the cart behaves the same whichever
        // adapter is showing.
        newArrivalsProductAdapter.setOnAddToCartListener(object : NewArrivalsProductAdapter.OnAddToCartListener {
            override fun onAddToCart(product: ProductItem) {
                handleAddToCart(product)
            }
        })
    }

    /**
     * updateProductTypeSelection rebuilds these same four entries and changes only the selected
     * flag; entry 1 starts selected.
     */
    private fun loadProductTypeData() {
        val productTypes = listOf(
            ProductSortBean(1, "精选推荐", true),
            ProductSortBean(2, "今日上新", false),
            ProductSortBean(3, "热销", false, R.drawable.market_product_type_hot_ic),
            ProductSortBean(4, "新品预售", false)
        )
        productTypeAdapter.setData(productTypes)
    }

    private fun loadMarketProductData(productType: Int) {
        // Maps the category id to the point_name the request sends; any id outside 1 to 4 falls
        // back to the title for type 1.
        val productTypeTitle = when (productType) {
            1 -> "集市精选推荐"
            2 -> "集市上新"
            3 -> "集市热销"
            4 -> "集市预售"
            else -> "集市精选推荐"
        }

        Log.d(TAG, "开始加载集市产品数据: $productTypeTitle")

        // The request is given this fragment as its lifecycle owner.
        val postRequest: PostRequest = EasyHttp.post(this@MarketFragment)
        val api = com.quavobex.taole.http.api.product.MarketProductApi().apply {
            point_name = productTypeTitle
            state = "4"
        }

        postRequest.api(api).request(object : HttpCallback<HttpData<List<MarketProductApi.Bean>>>(this@MarketFragment) {
            override fun onSucceed(data: HttpData<List<MarketProductApi.Bean>>) {
                val result = data.data
                // A slower response for a category the user already left is discarded so it cannot
                // overwrite the new list.
                if (productType != currentProductType) return

                // A null or empty result empties marketProductAdapter and stops the refresh
                // indicator, leaving the cache untouched.
                if (result.isNullOrEmpty()) {
                    marketProductAdapter.setData(mutableListOf())
                    srlProductList?.finishRefresh()
                    return
                }

                // Point type is read from the first group only; updateAdapterWithData forwards it
                // to ProductAdapter only when it equals 5.
                val pointType = result[0].point_type

                // 在子线程处理数据
                Thread {
                    try {
                        // Flattening and sorting run on a plain thread. The UI-thread block checks
                        // the fragment state and the category again, because either can change
                        // while the worker runs.
                        val processedProducts = processProductDataInBackground(result)

                        // 在主线程更新UI
                        if (isAdded && !isDetached) {
                            activity?.runOnUiThread {
                                if (!isAdded || isDetached) return@runOnUiThread
                                if (productType != currentProductType) return@runOnUiThread

                                // 缓存所有数据
                                allProductData = processedProducts
                                // Reset here because loadInitialData sets it to the size of the
                                // first page.
                                currentDisplayedCount = 0

                                Log.d(TAG, "集市商品处理完成，总数: ${allProductData.size}")
                                loadInitialData(pointType)
                                srlProductList?.finishRefresh()
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure while processing clears the cache and both adapters on the
                        // UI thread.
                        Log.e(TAG, "数据处理异常: ${e.message}", e)
                        if (isAdded && !isDetached) {
                            activity?.runOnUiThread {
                                if (isAdded && !isDetached) {
                                    clearAllAdapterData()
                                    srlProductList?.finishRefresh()
                                }
                            }
                        }
                    }
                }.start()
                // finishRefresh is also called here, right after the worker starts, without
                // waiting for it; the UI-thread block calls it again.
                srlProductList?.finishRefresh()
            }

            // Failures for a stale category are ignored. Otherwise the adapter of the current
            // category is emptied, and the cache is left as it was.
            override fun onFail(e: Exception) {
                super.onFail(e)
                if (productType != currentProductType) return
                if (currentProductType == 2) {
                    newArrivalsProductAdapter.setData(mutableListOf())
                } else {
                    marketProductAdapter.setData(mutableListOf())
                }
                srlProductList?.finishRefresh()
            }
        })
    }

    private fun processProductDataInBackground(result: List<MarketProductApi.Bean>): List<ProductItem> {
        // Capacity is the total detail count across all groups, an upper bound, because state 4
        // items are filtered out.
        val capacity = result.sumOf { it.detail_msg?.size ?: 0 }
        val allProducts = ArrayList<ProductItem>(capacity)

        // Groups are joined in server order before sorting, and a group with null detail_msg adds
        // nothing. imageUrl prefers a non-empty sku_img_path, then the first img_path entry, then
        // an empty string.
        result.forEach { subTypeGroup ->
            subTypeGroup.detail_msg?.let { detailList ->
                allProducts.addAll(
                    detailList
                        .asSequence()  // 使用序列避免中间集合
                        .filter { it.state != 4 }
                        .map { detail ->
                            ProductItem(
                                name = detail.name ?: "",
                                price = detail.sell_price,
                                open_price = detail.open_price,
                                imageUrl = detail.sku_img_path.takeIf { !it.isNullOrEmpty() } ?: detail.img_path.getOrElse(0) { "" },
                                id = detail.Id ?: "",
                                tag = detail.tag ?: emptyList(),
                                originalPrice = detail.open_price.toString(),
                                state = detail.state,
                                sort = detail.sort,
                                calculate_remaining_percentage = detail.remainingPercentage
                            )
                        }
                )
            }
        }

        return sortAllProducts(allProducts).also {
            Log.d(TAG, "数据处理完成 - 原始: ${allProducts.size}, 排序后: ${it.size}")
        }
    }

    /**
     * Sorts by sort descending, then moves items the code flags as sold out (state 3, or state 2
     * on an id beginning with BB) to the end. sortedWith is stable, so each group keeps its
     * descending sort order: sorts 9 (state 1), 7 (state 3), 5 (state 1) become 9, 5, 7. Any
     * exception returns the input in its original order.
     */
    private fun sortAllProducts(products: List<ProductItem>): List<ProductItem> {
        return try {
            Log.d(TAG, "开始对商品进行排序，商品数量: ${products.size}")

            val sortedBySort = products.sortedByDescending { it.sort }
            Log.d(TAG, "按sort字段排序完成")

            val finalSortedProducts = sortedBySort.sortedWith { a, b ->
                val aIsSoldOut = (a.state == 3) || (isBlindBoxProduct(a) && a.state == 2)
                val bIsSoldOut = (b.state == 3) || (isBlindBoxProduct(b) && b.state == 2)

                when {
                    aIsSoldOut && !bIsSoldOut -> 1
                    !aIsSoldOut && bIsSoldOut -> -1
                    else -> 0
                }
            }

            // Counted only for the log line below.
            val soldOutCount = finalSortedProducts.count {
                (it.state == 3) || (isBlindBoxProduct(it) && it.state == 2)
            }
            Log.d(TAG, "商品排序完成 - 总数: ${finalSortedProducts.size}, 售罄商品: $soldOutCount")

            finalSortedProducts
        } catch (e: Exception) {
            Log.e(TAG, "商品排序异常: ${e.message}", e)
            products
        }
    }

    /**
     * Matches ids starting with BB in either case; handleAddToCart applies the same prefix test.
     */
    private fun isBlindBoxProduct(product: ProductItem): Boolean {
        return product.id.startsWith("BB", ignoreCase = true)
    }

    /**
     * Replaces the adapter contents with the first page, then starts preparing the second page. An
     * empty cache clears everything instead.
     */
    private fun loadInitialData(pointType: Int?) {
        if (allProductData.isEmpty()) {
            clearAllAdapterData()
            return
        }

        val initialBatch = allProductData.take(pageSize)
        currentDisplayedCount = initialBatch.size

        Log.d(TAG, "加载初始数据: ${initialBatch.size}/${allProductData.size}")

        updateAdapterWithData(initialBatch, pointType)
        preloadNextBatch()
    }

    /**
     * Runs on the UI thread from the scroll listener. It takes the preloaded page when one is
     * ready, otherwise slices the next pageSize items from the cache, and appends them to the
     * adapter for the current category.
     */
    private fun loadMoreData() {
        if (isLoadingMore) return
        if (currentDisplayedCount >= allProductData.size) return

        isLoadingMore = true

        // isLoadingMore is reset on every exit path so the scroll listener can trigger this again.
        if (!isAdded || isDetached) {
            isLoadingMore = false
            return
        }

        // preloadedBatch is only stored when its start index equals currentDisplayedCount, so both
        // sources yield the same items.
        val moreData = preloadedBatch?.toMutableList()
            ?: allProductData.drop(currentDisplayedCount).take(pageSize).toMutableList()

        if (moreData.isNotEmpty()) {
            // The count advances before preloadNextBatch runs, so the next preload starts after
            // these items.
            currentDisplayedCount += moreData.size

            // 根据当前产品类型选择正确的适配器
            if (currentProductType == 2) {
                // 今日上新使用NewArrivalsProductAdapter
                Log.d(TAG, "准备向NewArrivalsProductAdapter添加${moreData.size}条数据")
                Log.d(TAG, "添加前适配器数据量: ${newArrivalsProductAdapter.getCount()}")
                Log.d(TAG, "当前RecyclerView适配器类型: ${rvProductList?.adapter?.javaClass?.simpleName}")

                // 详细记录要添加的数据
                moreData.forEachIndexed { index, item ->
                    Log.d(TAG, "待添加数据[$index]: ${item.name} (ID: ${item.id}, State: ${item.state})")
                }

                // 使用NewArrivalsProductAdapter的addData方法并强制刷新
                Log.d(TAG, "使用NewArrivalsProductAdapter.addData方法")

                // 验证适配器数据
                Log.d(TAG, "🔥 RecyclerView当前适配器: ${rvProductList?.adapter?.javaClass?.simpleName}")
                Log.d(TAG, "🔥 是否是NewArrivalsProductAdapter: ${rvProductList?.adapter == newArrivalsProductAdapter}")

                // For category 2 the items are appended, then a full notifyDataSetChanged is
                // posted to run after the current frame; the nested post only logs the counts
                // after that rebind.
                newArrivalsProductAdapter.addData(moreData)
                Log.d(TAG, "添加后适配器数据量: ${newArrivalsProductAdapter.getCount()}")

                // 强制RecyclerView刷新
                rvProductList?.post {
                    Log.d(TAG, "🔥 RecyclerView高度: ${rvProductList?.height}, 宽度: ${rvProductList?.width}")
                    Log.d(TAG, "🔥 LayoutManager: ${rvProductList?.layoutManager?.javaClass?.simpleName}")
                    Log.d(TAG, "🔥 ChildCount: ${rvProductList?.childCount}")
                    Log.d(TAG, "🔥 ItemCount: ${rvProductList?.adapter?.itemCount}")

                    rvProductList?.adapter?.notifyDataSetChanged()
                    Log.d(TAG, "🔥 强制刷新RecyclerView完成")

                    // 刷新完成后验证
                    rvProductList?.post {
                        Log.d(TAG, "🔥 刷新后ChildCount: ${rvProductList?.childCount}")
                        Log.d(TAG, "🔥 刷新后ItemCount: ${rvProductList?.adapter?.itemCount}")
                    }
                }
            } else {
                // 其他类型使用ProductAdapter
                Log.d(TAG, "准备向ProductAdapter添加${moreData.size}条数据")
                // ProductAdapter pages are appended with no extra refresh.
                marketProductAdapter.addData(moreData)
            }

            // The consumed batch is dropped before the next one is prepared, so it cannot be
            // appended twice.
            preloadedBatch = null
            preloadNextBatch()

            Log.d(TAG, "加载更多完成: +${moreData.size}，总计: $currentDisplayedCount/${allProductData.size}")
        }

        isLoadingMore = false
    }

    /**
     * Snapshots the list and start index, slices the next page on a worker thread, and stores it
     * on the UI thread only if neither has changed. A refresh, a category switch or another
     * loadMoreData makes the result stale. The === identity check works because every refetch
     * replaces allProductData with a new list.
     */
    private fun preloadNextBatch() {
        if (currentDisplayedCount < allProductData.size) {
            val sourceData = allProductData
            val startIndex = currentDisplayedCount
            Thread {
                val nextBatch = sourceData.drop(startIndex).take(pageSize)
                if (nextBatch.isNotEmpty()) {
                    activity?.runOnUiThread {
                        if (allProductData === sourceData && currentDisplayedCount == startIndex) {
                            preloadedBatch = nextBatch
                        }
                    }
                    Log.d(TAG, "预加载下一批数据完成: ${nextBatch.size}个")
                }
            }.start()
        }
    }

    /**
     * Makes sure the RecyclerView holds the adapter for the current category, then fills that
     * adapter with the page and empties the other one, so only one adapter holds data.
     */
    private fun updateAdapterWithData(
        productItems: List<ProductItem>,
        pointType: Int?,
    ) {
        // 确保RecyclerView使用正确的适配器和布局
        val needSwitchAdapter = when (currentProductType) {
            2 -> rvProductList?.adapter !is NewArrivalsProductAdapter
            else -> rvProductList?.adapter !is ProductAdapter
        }

        if (needSwitchAdapter) {
            switchAdapterAndLayout(currentProductType)
        }

        // 根据当前选中的商品分类更新对应适配器
        when (currentProductType) {
            2 -> {
                // 今日上新 -> 新品适配器 (NewArrivalsProductAdapter)
                marketProductAdapter.setData(mutableListOf())
                newArrivalsProductAdapter.setData(productItems.toMutableList())
            }
            else -> {
                // 其他分类 -> ProductAdapter
                newArrivalsProductAdapter.setData(mutableListOf())
                marketProductAdapter.setData(productItems.toMutableList())
                // Only point type 5 is forwarded; any other value, including null, resets it to
                // null.
                marketProductAdapter.setPointType(when (pointType) {
                    5 -> pointType
                    else -> null
                })
            }
        }
    }

    /**
     * Resets both adapters and all paging state, but leaves the RecyclerView's adapter and layout
     * manager as they are.
     */
    private fun clearAllAdapterData() {
        marketProductAdapter.setData(mutableListOf())
        newArrivalsProductAdapter.setData(mutableListOf())
        allProductData = emptyList()
        currentDisplayedCount = 0
        preloadedBatch = null
    }

    /**
     * currentProductType is updated first so any response still in flight for the old category
     * fails its check and is dropped.
     */
    private fun handleProductTypeClick(productType: ProductSortBean, position: Int) {
        Log.d(TAG, "切换到产品类型: ${productType.title}")

        currentProductType = productType.sortId
        updateProductTypeSelection(position)
        clearAllAdapterData()

        // 在加载数据前先设置适配器和布局
        switchAdapterAndLayout(currentProductType)

        loadMarketProductData(currentProductType)
    }

    /**
     * Positions 0 to 3 map to sortIds 1 to 4; a position outside that range leaves no entry
     * selected.
     */
    private fun updateProductTypeSelection(selectedPosition: Int) {
        val productTypes = listOf(
            ProductSortBean(1, "精选推荐", selectedPosition == 0),
            ProductSortBean(2, "今日上新", selectedPosition == 1),
            ProductSortBean(3, "热销", selectedPosition == 2, R.drawable.market_product_type_hot_ic),
            ProductSortBean(4, "新品预售", selectedPosition == 3)
        )
        productTypeAdapter.setData(productTypes)
    }

    /**
     * Category 2 gets a single-column LinearLayoutManager with NewArrivalsProductAdapter, and any
     * other id gets a two-column grid with ProductAdapter. Existing decorations are removed first,
     * so repeated calls never stack spacing.
     */
    private fun switchAdapterAndLayout(productType: Int) {
        rvProductList?.let { recyclerView ->
            when (productType) {
                2 -> {
                    // 新品使用线性布局，切换到NewArrivalsProductAdapter
                    Log.d(TAG, "切换到NewArrivalsProductAdapter，使用线性布局")
                    Log.d(TAG, "切换前适配器: ${recyclerView.adapter?.javaClass?.simpleName}")

                    recyclerView.layoutManager = LinearLayoutManager(requireContext())

                    // 切换适配器
                    recyclerView.adapter = newArrivalsProductAdapter

                    Log.d(TAG, "切换后适配器: ${recyclerView.adapter?.javaClass?.simpleName}")
                    Log.d(TAG, "NewArrivalsProductAdapter实例: ${newArrivalsProductAdapter.javaClass.simpleName}")
                    Log.d(TAG, "适配器是否相同: ${recyclerView.adapter == newArrivalsProductAdapter}")

                    // 移除旧的装饰器
                    while (recyclerView.itemDecorationCount > 0) {
                        // Removing index 0 until none remain drops every decoration, including the
                        // one added in setupProductListRecyclerView.
                        recyclerView.removeItemDecorationAt(0)
                    }
                    // 添加通用垂直间距装饰器
                    val spaceHeight = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8)
                    recyclerView.addItemDecoration(UnifiedVerticalSpaceItemDecoration(spaceHeight))
                }
                else -> {
                    // 其他商品使用网格布局，使用ProductAdapter
                    Log.d(TAG, "切换到ProductAdapter，使用网格布局")
                    recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
                    recyclerView.adapter = marketProductAdapter

                    // 清除之前的装饰器，添加网格间距装饰器
                    while (recyclerView.itemDecorationCount > 0) {
                        recyclerView.removeItemDecorationAt(0)
                    }

                    // 为网格布局添加合理的间距
                    val spacing = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8)
                    recyclerView.addItemDecoration(ProductItemDecoration(spacing, true))
                }
            }
        }
    }

    /**
     * Returns the opposite of whatever the base class reports.
     */
    override fun isStatusBarEnabled(): Boolean {
        return !super.isStatusBarEnabled()
    }

    /**
     * super.onClick runs first; only the three header ids are handled here.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.ll_market_search -> handleSearch()
            R.id.ll_my_peach -> handleMyPeachClick()
            R.id.ll_trade_channel -> handleTradeChannelClick()
        }
    }

    private fun handleSearch() {
        // getAttachActivity() is asserted non-null, so this must only run while the fragment is
        // attached.
        SearchActivity.start(getAttachActivity()!!)
    }

    private fun handleMyPeachClick() {
        Log.d(TAG, "点击我的桃子")

        //显示我的桃子对话框
        var context = requireContext()
        // The dialog's callbacks only log; none of them changes this fragment's state.
        MyPeachDialog.Builder(context)
            .setListener(object : MyPeachDialog.OnListener {
                override fun onRechargeSuccess(amount: String) {
                    Log.d(TAG, "充值成功：" + amount)
                }

                override fun onWithdrawSuccess(amount: String) {
                    Log.d(TAG, "提现成功：" + amount)
                }

                override fun onClose() {
                    Log.d(TAG, "我的桃子对话框关闭")
                }
            })
            .show()

    }

    private fun handleTradeChannelClick() {
        Log.d(TAG, "点击交易频道")

        val context = requireContext()
        TradeChannelActivity.start(context)
    }

    /**
     * Products whose ids start with BB get a toast and stop here. Others have their full details
     * fetched before the dialog opens.
     */
    private fun handleAddToCart(product: ProductItem) {
        Log.d("NewHomeFragment", "添加商品到购物车: ${product.name}(${product.id})")

        if (product.id.startsWith("BB", ignoreCase = true)) {
            Log.d("NewHomeFragment", "盲盒商品不支持添加到购物车")
            toast("盲盒商品请直接购买")
            return
        }

        loadProductDetailForCart(product.id)
    }

    private fun loadProductDetailForCart(productId: String) {
        val postRequest: PostRequest = EasyHttp.post(this)
        val api = ShowCommodityApi().apply {
            setCommodityId(productId)
        }

        // A plain OnHttpListener is used: success with null data opens nothing, and failure only
        // shows a toast.
        postRequest.api(api).request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
            override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>?) {
                data?.data?.let { productDetailBean ->
                    showAddToCartDialog(productDetailBean)
                }
            }

            override fun onFail(e: Exception) {
                toast("获取商品信息失败，请重试")
            }
        })
    }

    /**
     * The dialog opens in add-to-cart mode with the last chosen address. onAddToCart only shows a
     * toast, and onBuyNow and onModifyCartSku do nothing in this mode.
     */
    private fun showAddToCartDialog(product: ShowCommodityApi.Bean) {
        val context = requireContext()
        currentProductDetailDialog = ProductDetailDialog.Builder(context)
            .setRawProductData(product)
            .setDialogMode(ProductDetailDialog.DialogMode.ADD_TO_CART)
            .setDefaultAddress(cachedSelectedAddress)
            .setListener(object : ProductDetailDialog.OnListener {
                override fun onAddToCart(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                    toast("已添加到购物车")
                }

                override fun onBuyNow(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                    // 购物车模式不需要立即购买
                }

                override fun onAddressSelected(address: AddressBean) {
                    cachedSelectedAddress = address
                }

                override fun onClose() {
                    currentProductDetailDialog = null
                }

                override fun onModifyCartSku(cartItemId: Long, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>, quantity: Int) {
                    // 加入购物车模式不需要修改现有购物车SKU
                }
            })
        currentProductDetailDialog?.show()
    }

    /**
     * Runs the same sequence as a category switch, for the same category: clear, reset layout and
     * adapter, then refetch.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        Log.d(TAG, "下拉刷新，重新加载产品数据，当前产品类型: $currentProductType")

        clearAllAdapterData()

        // 在加载数据前先设置适配器和布局
        switchAdapterAndLayout(currentProductType)

        loadMarketProductData(currentProductType)
    }

    /**
     * The button starts hidden. A tap shrinks it to 0.8 for 100 ms and restores it over another
     * 100 ms, while the scroll to the top starts at once.
     */
    private fun setupFloatTopButton() {
        ivFloatGoodTop?.visibility = View.GONE
        ivFloatGoodTop?.setOnClickListener {
            it.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .setDuration(100)
                .withEndAction {
                    it.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                .start()

            scrollToTop()
        }
        setupUnifiedScrollListener()
    }

    private fun setupUnifiedScrollListener() {
        // One listener drives both the float button and paging.
        nestedScrollView?.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastScrollTime < scrollThrottleDelay) return@setOnScrollChangeListener
            lastScrollTime = currentTime

            val scrollThresholdDp = 300f
            // Pixels are converted to dp before comparing with 300 dp. At density 3, scrollY 900
            // gives 300 dp and hides the button, while 903 gives 301 dp and shows it.
            val scrollY_dp = scrollY / resources.displayMetrics.density

            if (scrollY_dp > scrollThresholdDp) {
                showFloatTopButton()
            } else {
                hideFloatTopButton()
            }

            // Paging is only checked on downward scrolls of more than 10 px since the last
            // processed event.
            if (scrollY > oldScrollY && scrollY - oldScrollY > 10) {
                nestedScrollView?.getChildAt(0)?.let { child ->
                    val diff = child.bottom - (nestedScrollView?.height!! + nestedScrollView!!.scrollY)
                    if (diff <= 600 && !isLoadingMore && currentDisplayedCount < allProductData.size) {
                        Log.d(TAG, "触发加载更多: diff=$diff, 已显示=$currentDisplayedCount/${allProductData.size}")
                        loadMoreData()
                    }
                }
            }
        }

        // Alpha starts at 0 so the first showFloatTopButton fades in from transparent.
        ivFloatGoodTop?.visibility = View.GONE
        ivFloatGoodTop?.alpha = 0f
    }

    private fun showFloatTopButton() {
        val floatButton = ivFloatGoodTop
        if (floatButton != null) {
            Log.d(TAG, "显示悬浮按钮，当前可见性: ${floatButton.visibility}")
            // A fade starts only when the button is not already visible, so repeated events past
            // the threshold do not restart it.
            if (floatButton.visibility != View.VISIBLE) {
                floatButton.visibility = View.VISIBLE
                floatButton.alpha = 0f
                floatButton.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .start()
                Log.d(TAG, "悬浮按钮显示动画开始")
            }
        } else {
            Log.e(TAG, "悬浮按钮为空，无法显示")
        }
    }

    private fun hideFloatTopButton() {
        ivFloatGoodTop?.let {
            if (it.visibility == View.VISIBLE) {
                it.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        // Visibility becomes GONE only after the 300 ms fade ends.
                        it.visibility = View.GONE
                    }
                    .start()
            }
        }
    }

    private fun scrollToTop() {
        try {
            // smoothScrollTo animates nestedScrollView to the top; any exception is logged and
            // swallowed.
            nestedScrollView?.smoothScrollTo(0, 0)
            Log.d(TAG, "滚动到顶部")
        } catch (e: Exception) {
            Log.e(TAG, "滚动到顶部失败: ${e.message}")
        }
    }
    /**
     * Results are forwarded to the open product dialog, if there is one, so flows it started can
     * finish.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        currentProductDetailDialog?.handleActivityResult(requestCode, resultCode, data)
    }
}
