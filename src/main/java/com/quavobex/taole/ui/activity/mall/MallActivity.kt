/*
 * Runs a shop screen with a banner carousel, a category grid, three sort tabs, a price-order
 * toggle and a two-column product grid that grows in pages inside one NestedScrollView. Each tab
 * loader requests a product list and converts and sorts it on a worker thread. The result is
 * posted back to the main thread and dropped if productLoadGeneration has moved on; otherwise it
 * lands in allProductItems. applyPriceFilterToAllData then reorders that list by priceFilterState
 * and calls loadInitialData, which shows the first page. The scroll listener calls loadMoreData to
 * reveal more of the same list. Separate paths open the cart, search, coupon and add-to-cart
 * dialogs, and the add-to-cart dialog receives activity results through onActivityResult.
 */
package com.quavobex.taole.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeLinearLayout
import com.youth.banner.Banner
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.CircleIndicator
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.MallCategoryBean
import com.quavobex.taole.bean.NewcomerCouponBean
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.bean.ProductSortBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.home.HomeBannerApi
import com.quavobex.taole.http.api.mall.MallCategoryApi
import com.quavobex.taole.http.api.product.MallProductListApi
import com.quavobex.taole.http.api.product.NewProductApi
import com.quavobex.taole.http.api.product.ProductClassificationApi
import com.quavobex.taole.http.api.product.ProductCountByClassificationApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.BannerImageAdapter
import com.quavobex.taole.ui.adapter.MallCategoryAdapter
import com.quavobex.taole.ui.adapter.ProductAdapter
import com.quavobex.taole.ui.adapter.ProductItem
import com.quavobex.taole.ui.adapter.ProductSortAdapter
import com.quavobex.taole.ui.decoration.ProductItemDecoration
import com.quavobex.taole.ui.dialog.NewcomerCouponDialog
import com.quavobex.taole.ui.dialog.ProductDetailDialog
import com.quavobex.taole.ui.dialog.ProductFilterDialog
import com.quavobex.taole.utils.BannerNavigationUtils

class MallActivity : AppActivity() {

    companion object {
        private const val TAG = "MallActivity"

        /**
         * Starts the screen with a bare intent and no extras, so it always opens on the default
         * loads made in initData.
         */
        fun start(context: Context) {
            val intent = Intent(context, MallActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Views are looked up lazily and typed as nullable, so every use goes through ?. and a layout
     * without one of these ids skips that feature instead of throwing.
     */
    private val bannerHome: Banner<Any, BannerImageAdapter>? by lazy {
        findViewById(R.id.banner_home)
    }
    internal val rvCategories: RecyclerView? by lazy {
        findViewById(R.id.rv_categories)
    }
    private val rvProducts: RecyclerView? by lazy { findViewById(R.id.rv_products) }
    private val rvSortOptions: RecyclerView? by lazy {
        findViewById(R.id.rv_sort_options)
    }
    private val tvFilter: TextView? by lazy {
        findViewById(R.id.tv_filter)
    }
    private val ivCart: ImageView? by lazy {
        findViewById(R.id.iv_cart)
    }
    private val ivOpenCoupon: ImageView? by lazy {
        findViewById(R.id.iv_open_coupon)
    }
    private val llPriceFilter: LinearLayout? by lazy {
        findViewById(R.id.ll_price_filter)
    }
    private val tvPriceText: TextView? by lazy {
        findViewById(R.id.tv_price_text)
    }
    private val ivPriceFilter: ImageView? by lazy {
        findViewById(R.id.iv_price_filter)
    }
    private val llSearchBar: ShapeLinearLayout? by lazy {
        findViewById(R.id.ll_search_bar)
    }

    // 统一的 NestedScrollView
    private val nestedScrollView: NestedScrollView? by lazy {
        findViewById(R.id.nested_scroll_view)
    }

    // 悬浮回顶部按钮
    private val ivFloatGoodTop: ImageView? by lazy {
        findViewById(R.id.iv_float_good_top)
    }

    /**
     * The adapters are created lazily with this activity as their context; setupRecyclerViews is
     * the first code to touch them.
     */
    internal val categoryAdapter by lazy { MallCategoryAdapter(this) }
    private val productAdapter by lazy { ProductAdapter(this) }
    private val sortAdapter by lazy { ProductSortAdapter(this) }

    /**
     * Banners sorted by their sort value in descending order; replaced on each loadBannerData
     * response and read by setupBanner.
     */
    private var bannerDataList: List<HomeBannerApi.Bean> = emptyList()
    internal var categoryDataList: List<MallCategoryBean> = emptyList()
    /**
     * Raw response of the last loadProductsFromApi call. Only that loader and its failure path
     * write it, so switching to the new-product or presale tab leaves it as it was. The filter
     * dialog count and filterProductsByCategory read it.
     */
    internal var productDataList: List<MallProductListApi.Bean> = emptyList()
    /**
     * 0 means the list's own order, 1 ascending price and 2 descending price.
     * handlePriceFilterClick cycles 0→1→2→0, and every tab switch or filter reset puts it back to
     * 0.
     */
    private var priceFilterState = 0

    /**
     * Full list for the current tab in display order. The grid shows only its first
     * currentDisplayedCount items.
     */
    internal var allProductItems: List<ProductItem> = emptyList()
    /**
     * Number of leading items of allProductItems that are in the adapter; always between 0 and
     * allProductItems.size.
     */
    internal var currentDisplayedCount = 0
    // The list in its own order, and the last list produced by a price order.
    private var defaultOrderItems: List<ProductItem> = emptyList()
    /**
     * These lists are compared by identity, not content. If allProductItems is not the very object
     * produced by the last price pass, a loader must have replaced it, so it becomes the new
     * default order.
     */
    private var priceSortedItems: List<ProductItem> = emptyList()
    // Incremented by each tab loader so only the latest one replaces the list.
    private var productLoadGeneration = 0
    /**
     * Page size. With 45 items the grid shows 20 at first, then 40, then 45 as the user scrolls.
     */
    private val pageSize = 20
    /**
     * Blocks re-entry into loadMoreData while it is running; it is reset in its finally block.
     */
    private var isLoadingMore = false

    /**
     * Address picked in the last add-to-cart dialog. It is handed to the next one as its default
     * and lasts only as long as this activity.
     */
    private var cachedSelectedAddress: AddressBean? = null

    /**
     * Builder of the open add-to-cart dialog, kept so onActivityResult can forward results to it;
     * its onClose sets this back to null.
     */
    private var currentProductDetailDialog: ProductDetailDialog.Builder? = null

    // 滚动节流相关
    private val scrollThrottleDelay = 16L
    /**
     * Time of the last scroll event that was handled. With the 16 ms delay, events at 0, 10 and 20
     * ms handle only 0 and 20.
     */
    private var lastScrollTime = 0L

    /**
     * Next page slice computed by preloadNextBatch; set to null whenever the list or the displayed
     * count is reset.
     */
    private var preloadedBatch: List<ProductItem>? = null

    override fun getLayoutId(): Int = R.layout.mall_activity

    /**
     * Only wires views: adapters first, then listeners, then the price header in state 0, then the
     * float button and scroll listener. No data is requested until initData.
     */
    override fun initView() {
        setupRecyclerViews()
        setupClickListeners()
        initPriceFilterUI()
        setupFloatTopButton()
    }

    /**
     * Puts the header icon, header colour and adapter into the same default state that
     * priceFilterState starts with.
     */
    private fun initPriceFilterUI() {
        priceFilterState = 0
        updatePriceFilterUI()
        productAdapter.setPriceFilterState(priceFilterState)
    }

    /**
     * The category grid has 4 columns and starts GONE, yet loadCategoryData still fills its
     * adapter. Products use a 2-column grid with spacing, and the sort tabs scroll horizontally.
     */
    private fun setupRecyclerViews() {
        rvCategories?.apply {
            layoutManager = GridLayoutManager(this@MallActivity, 4)
            adapter = categoryAdapter
            visibility = View.GONE
        }

        // 分类点击
        categoryAdapter.setOnItemClickListener { category, position ->
            handleCategoryClick(category, position)
        }


        rvProducts?.apply {
            layoutManager = GridLayoutManager(this@MallActivity, 2)
            adapter = productAdapter

            val spacing = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8)
            addItemDecoration(ProductItemDecoration(spacing, true))
        }
        // The card's add button goes to handleAddToCart, which may reject the item before any
        // request is made.
        productAdapter.setOnAddToCartListener(object : ProductAdapter.OnAddToCartListener {
            override fun onAddToCart(product: ProductItem) {
                handleAddToCart(product)
            }
        })

        rvSortOptions?.apply {
            layoutManager = LinearLayoutManager(this@MallActivity, RecyclerView.HORIZONTAL, false)
            adapter = sortAdapter
        }
    }


    private fun setupClickListeners() {
        sortAdapter.setOnItemClickListener { sortOption, position ->
            handleSortOptionClick(sortOption, position)
        }

        tvFilter?.setOnClickListener { showFilterDialog() }

        ivCart?.setOnClickListener {
            // Opening the cart requires a login; when checkLoginStatus returns false nothing
            // further happens.
            if (!Constants.checkLoginStatus(context)) return@setOnClickListener

            ShoppingCartActivity.start(this)

            Log.d(TAG, "跳转到购物车页面")
        }

        ivOpenCoupon?.setOnClickListener {
            Log.d(TAG, "点击领取优惠券")
            loadCouponsAndShowDialog()
        }

        llPriceFilter?.setOnClickListener {
            handlePriceFilterClick()
        }
        llSearchBar?.setOnClickListener {
            SearchActivity.start(this)
        }
    }

    /**
     * Starts four independent loads. Their callbacks can finish in any order, and each touches
     * only its own views and fields.
     */
    override fun initData() {
        loadBannerData()
        loadCategoryData()
        loadProductsFromApi()
        loadSortOptions()
    }

    /**
     * Loader for the 综合 tab and for resets. It shows the loading dialog, requests products for the
     * listed states and keeps the raw list in productDataList. It then converts and sorts the list
     * off the main thread and hands it to applyPriceFilterToAllData.
     */
    private fun loadProductsFromApi() {
        showDialog()
        // Captures this request's generation number; the posted result is applied only if no other
        // tab loader has started since.
        val generation = ++productLoadGeneration
        EasyHttp.post(this)
            .api(
                MallProductListApi().apply {
                    setPlatform_2("*1*")
                    state = listOf(1, 2, 3, 7)
                }
            )
            .request(object : OnHttpListener<HttpData<List<MallProductListApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<MallProductListApi.Bean>>?) {
                    hideDialog()
                    // The raw list is stored before conversion, so the filter dialog count and
                    // filterProductsByCategory see it even while the worker thread is still
                    // running.
                    productDataList = data?.data ?: emptyList()
                    if (productDataList.isNotEmpty()) {
                        val rawData = productDataList
                        // Conversion and sorting run on a plain thread. rawData is a local copy of
                        // the reference, so a later write to productDataList does not change what
                        // this pass processes.
                        Thread {
                            val sortedProducts = processProductDataInBackground(rawData)
                            runOnUiThread {
                                // A later loader has started, so this result is stale and is
                                // dropped.
                                if (generation != productLoadGeneration) return@runOnUiThread
                                allProductItems = sortedProducts
                                currentDisplayedCount = 0
                                Log.d(TAG, "加载商品成功，数量: ${sortedProducts.size}")
                                // This records the list as the new default order and shows its
                                // first page. With priceFilterState 0 the order stays as
                                // sortAllProducts left it.
                                applyPriceFilterToAllData()
                            }
                        }.start()
                    } else {
                        // An empty response clears the grid and the paging state straight away.
                        clearAllAdapterData()
                    }
                }

                override fun onFail(e: Exception?) {
                    hideDialog()
                    productDataList = emptyList()
                    clearAllAdapterData()
                }
            })
    }

    /**
     * Shows products of one classification directly in the adapter, leaving allProductItems and
     * currentDisplayedCount unchanged. With no cached list it starts a full load instead. Example:
     * if 3 beans have classification 5, id 5 shows those 3, while an id with no match shows every
     * cached product.
     */
    private fun filterProductsByCategory(categoryId: Int) {
        if (productDataList.isEmpty()) {
            loadProductsFromApi()
            return
        }

        val filteredBeans = productDataList.filter { it.classification == categoryId }
        if (filteredBeans.isNotEmpty()) {
            val filteredProducts = filteredBeans.map { it.toProductItem() }.toMutableList()
            productAdapter.setData(filteredProducts)
            Log.d(TAG, "分类筛选商品数量: ${filteredBeans.size}件")
        } else {
            val allProducts = productDataList.map { it.toProductItem() }.toMutableList()
            productAdapter.setData(allProducts)
            Log.d(TAG, "分类无匹配商品，显示全部商品: ${productDataList.size}件")
        }
    }

    /**
     * Three tabs with ids 1 to 3, which handleSortOptionClick matches; the first tab starts
     * selected.
     */
    private fun loadSortOptions() {
        val sortOptions = listOf(
            ProductSortBean(1, "综合", true),
            ProductSortBean(2, "新品", false),
            ProductSortBean(3, "预售", false)
        )
        sortAdapter.setData(sortOptions)
    }

    /**
     * Presale tab loader. It follows loadProductsFromApi but requests state 1 only and leaves
     * productDataList untouched.
     */
    private fun loadPresaleProducts() {
        showDialog()
        val generation = ++productLoadGeneration
        EasyHttp.post(this)
            .api(
                MallProductListApi().apply {
                    setPlatform_2("*1*")
                    state = listOf(1)
                }
            )
            .request(object : OnHttpListener<HttpData<List<MallProductListApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<MallProductListApi.Bean>>?) {
                    hideDialog()
                    val presaleData = data?.data ?: emptyList()
                    if (presaleData.isNotEmpty()) {
                        Thread {
                            val presaleProducts = processProductDataInBackground(presaleData)
                            runOnUiThread {
                                if (generation != productLoadGeneration) return@runOnUiThread
                                allProductItems = presaleProducts
                                currentDisplayedCount = 0
                                Log.d(TAG, "加载预售商品成功，数量: ${presaleProducts.size}")
                                applyPriceFilterToAllData()
                            }
                        }.start()
                    } else {
                        clearAllAdapterData()
                    }
                }

                override fun onFail(e: Exception?) {
                    hideDialog()
                    clearAllAdapterData()
                }
            })
    }

    /**
     * Switching tabs first resets the price order to 0, so the new list arrives in its default
     * order with the header in its default look.
     */
    private fun handleSortOptionClick(sortOption: ProductSortBean, position: Int) {
        priceFilterState = 0
        updatePriceFilterUI()
        productAdapter.setPriceFilterState(priceFilterState)

        // The load starts 300 ms later on the main looper. The generation number rises only when
        // this block runs, so after two quick taps both loads start and only the later-started one
        // is applied.
        Handler(Looper.getMainLooper()).postDelayed({
            when (sortOption.sortId) {
                1 -> {
                    loadProductsFromApi()
                    Log.d(TAG, "切换到综合排序")
                }

                2 -> {
                    loadNewProductData()
                    Log.d(TAG, "切换到新品排序")
                }

                3 -> {
                    loadPresaleProducts()
                    Log.d(TAG, "切换到预售排序")
                }

                else -> {
                    loadProductsFromApi()
                    Log.d(TAG, "默认切换到综合排序")
                }
            }
        }, 300)
    }

    /**
     * Fills the category adapter from the named point with state "4"; on failure the adapter is
     * emptied.
     */
    private fun loadCategoryData() {
        EasyHttp.post(this)
            .api(MallCategoryApi().setPointName("App商城大分类").setState("4"))
            .request(object : OnHttpListener<HttpData<List<MallCategoryBean>>> {
                override fun onSucceed(data: HttpData<List<MallCategoryBean>>?) {
                    categoryDataList = data?.data ?: emptyList()
                    categoryAdapter.setData(categoryDataList.toMutableList())
                }

                override fun onFail(e: Exception?) {
                    categoryDataList = emptyList()
                    categoryAdapter.setData(mutableListOf())
                }
            })
    }

    /**
     * Does not filter this screen. It converts the category's own detail_msg entries into
     * ProductItem and opens SearchActivity with them and the category name. A null detail_msg
     * passes a null list, and the log then shows 0. Null id, name or image fall back to empty
     * strings.
     */
    private fun handleCategoryClick(category: MallCategoryBean, position: Int) {
        Log.d(TAG, "点击分类: ${category.name}, 位置: $position")

        // 将分类中的 detail_msg 转换为 ProductItem
        val productItems = category.detail_msg?.map { detail ->
            ProductItem(
                id = detail.id ?: "",
                name = detail.name ?: "",
                price = detail.sell_price,
                originalPrice = detail.open_price,
                imageUrl = detail.sku_img_path ?: "",
                state = detail.state,
                tags = emptyList()
            )
        }

        // 跳转到搜索页面，携带商品数据和标题
        SearchActivity.start(
            context = this,
            productList = productItems,
            categoryTitle = category.name
        )
        Log.d(TAG, "跳转到搜索页面，携带商品数据: ${productItems?.size ?: 0}件商品")
    }

    private fun handlePriceFilterClick() {
        // Cycles through the three states: 0→1, 1→2, 2→0.
        priceFilterState = (priceFilterState + 1) % 3

        // A price order replaces any tab order, so all tabs are rebuilt unselected and the
        // selected position is set to -1.
        val defaultSortOptions = listOf(
            ProductSortBean(1, "综合", false),
            ProductSortBean(2, "新品", false),
            ProductSortBean(3, "预售", false)
        )
        sortAdapter.setData(defaultSortOptions)
        sortAdapter.setSelectedPosition(-1)

        updatePriceFilterUI()

        val filterText = when (priceFilterState) {
            1 -> "价格升序"
            2 -> "价格降序"
            else -> "默认排序"
        }
        Log.d(TAG, "价格筛选状态切换: $filterText")

        applyPriceFilterToAllData()
        productAdapter.setPriceFilterState(priceFilterState)
    }

    /**
     * Reorders allProductItems for the current price state and restarts paging at the first page.
     * With an empty list it returns without touching the adapter. Example: load A(30), B(10),
     * C(20). Ascending gives B, C, A; descending then gives A, C, B; state 0 restores A, B, C from
     * defaultOrderItems.
     */
    private fun applyPriceFilterToAllData() {
        if (allProductItems.isEmpty()) {
            Log.d(TAG, "没有数据可排序")
            return
        }

        Log.d(TAG, "开始价格排序，原始数据量: ${allProductItems.size}")
        // After a price pass allProductItems is the same object as priceSortedItems, so a sorted
        // list is never stored as the default order.
        if (allProductItems !== priceSortedItems) defaultOrderItems = allProductItems

        val sortedProducts = when (priceFilterState) {
            1 -> {
                // Sorting is stable, so items with equal prices keep their current relative order.
                val sorted = allProductItems.sortedBy { it.price }
                Log.d(
                    TAG,
                    "价格升序排序完成，价格范围: ${sorted.firstOrNull()?.price} - ${sorted.lastOrNull()?.price}"
                )
                sorted
            }

            2 -> {
                val sorted = allProductItems.sortedByDescending { it.price }
                Log.d(
                    TAG,
                    "价格降序排序完成，价格范围: ${sorted.firstOrNull()?.price} - ${sorted.lastOrNull()?.price}"
                )
                sorted
            }

            else -> {
                Log.d(TAG, "恢复默认排序")
                // State 0 returns the remembered unsorted list rather than re-sorting.
                defaultOrderItems
            }
        }

        // Both fields point at the result, so the next call can tell a price-sorted list from a
        // freshly loaded one.
        allProductItems = sortedProducts
        priceSortedItems = sortedProducts
        // Paging restarts. loadInitialData then sets the count to the size of the first page, and
        // the preloaded slice of the old order is discarded.
        currentDisplayedCount = 0
        preloadedBatch = null

        loadInitialData()

        Log.d(TAG, "价格筛选完成，数据量: ${allProductItems.size}，当前显示: $currentDisplayedCount")
    }

    /**
     * Grey text and the default icon for 0; the accent colour with an up or down icon for 1 and 2.
     * Any other value leaves the views unchanged.
     */
    private fun updatePriceFilterUI() {
        when (priceFilterState) {
            0 -> {
                tvPriceText?.setTextColor(Color.parseColor("#777777"))
                ivPriceFilter?.setImageResource(R.drawable.price_filter_def_ic)
            }

            1 -> {
                tvPriceText?.setTextColor(ContextCompat.getColor(this, R.color.common_color_FFB75B))
                ivPriceFilter?.setImageResource(R.drawable.price_filter_up_ic)
            }

            2 -> {
                tvPriceText?.setTextColor(ContextCompat.getColor(this, R.color.common_color_FFB75B))
                ivPriceFilter?.setImageResource(R.drawable.price_filter_down_ic)
            }
        }
    }

    private fun showFilterDialog() {
        // The count comes from the last full load, so it does not follow the presale or
        // new-product tab.
        val allCategoryProductCount = productDataList.size

        ProductFilterDialog.Builder(this)
            .setAllCategoryProductCount(allCategoryProductCount)
            .setListener(object : ProductFilterDialog.OnListener {
                override fun onConfirm(
                    selectedCategory: ProductClassificationApi.Bean?,
                    categoryProducts: List<ProductCountByClassificationApi.Bean>
                ) {
                    handleFilterResult(selectedCategory, categoryProducts)
                }

                // A reset clears the tab selection and price order, then reloads the full list.
                override fun onReset() {
                    resetSortOptionsToDefault()
                    loadProductsFromApi()
                    Log.d(TAG, "重置筛选: 刷新商品列表到默认状态")
                }

                override fun onClose() {
                }
            })
            .show()
    }

    /**
     * Unselects every tab and puts the price order back to 0. Callers load a new list right after,
     * so it arrives in its default order.
     */
    private fun resetSortOptionsToDefault() {
        val defaultSortOptions = listOf(
            ProductSortBean(1, "综合", false),
            ProductSortBean(2, "新品", false),
            ProductSortBean(3, "预售", false)
        )

        sortAdapter.setData(defaultSortOptions)
        sortAdapter.setSelectedPosition(-1)

        priceFilterState = 0
        updatePriceFilterUI()
        productAdapter.setPriceFilterState(priceFilterState)
    }

    /**
     * An id of -1 means all categories and reloads the full list. Any other category shows the
     * products the dialog supplied. A null category only logs.
     */
    private fun handleFilterResult(
        selectedCategory: ProductClassificationApi.Bean?,
        categoryProducts: List<ProductCountByClassificationApi.Bean>
    ) {
        Log.d(TAG, "handleFilterResult 被调用")

        selectedCategory?.let { category ->
            Log.d(TAG, "筛选结果: 分类=${category.name}, ID=${category.id}, 商品数量=${categoryProducts.size}")

            resetSortOptionsToDefault()

            if (category.id == -1) {
                Log.d(TAG, "选择全部分类，调用 loadProductsFromApi()")
                loadProductsFromApi()
                Log.d(TAG, "loadProductsFromApi() 调用完成")
            } else {
                Log.d(TAG, "选择分类 ${category.name}，开始显示分类商品")
                displayCategoryProducts(categoryProducts)
                Log.d(TAG, "分类商品显示完成")
            }
        } ?: run {
            Log.d(TAG, "未选择任何分类")
        }
    }

    /**
     * Converts the dialog's beans to ProductItem and sorts them on a worker thread, then shows the
     * first page. An empty input or any exception during conversion clears the grid and shows a
     * toast.
     */
    private fun displayCategoryProducts(categoryProducts: List<ProductCountByClassificationApi.Bean>) {
        Log.d(TAG, "displayCategoryProducts 被调用，商品数量: ${categoryProducts.size}")

        if (categoryProducts.isNotEmpty()) {
            Thread {
                try {
                    val productItems = categoryProducts.map { countBean ->
                        Log.d(TAG, "转换商品: ${countBean.productName}, ID: ${countBean.id}")
                        ProductItem(
                            id = countBean.id,
                            name = countBean.productName,
                            price = countBean.sell_price,
                            originalPrice = countBean.open_price,
                            imageUrl = countBean.sku_img_path,
                            state = countBean.state,
                            tags = countBean.tag
                        )
                    }.toMutableList()

                    // This list does not go through applyPriceFilterToAllData. Because
                    // handleFilterResult has already reset the price state to 0, the
                    // sortAllProducts order is the one the user should see.
                    val sortedProducts = sortAllProducts(productItems)

                    runOnUiThread {
                        allProductItems = sortedProducts
                        currentDisplayedCount = 0

                        Log.d(TAG, "分类商品数据处理完成，总数: ${allProductItems.size}")

                        loadInitialData()

                        Log.d(TAG, "适配器数据设置完成，显示分类商品: ${sortedProducts.size}件")
                    }

                } catch (e: Exception) {
                    // A failure during conversion is treated the same as an empty category.
                    Log.e(TAG, "分类商品数据处理异常: ${e.message}", e)
                    runOnUiThread {
                        clearAllAdapterData()
                        toast("该分类下暂无商品")
                    }
                }
            }.start()
        } else {
            Log.d(TAG, "商品数据为空，设置空列表")
            clearAllAdapterData()
            Log.d(TAG, "分类下无商品数据")
            toast("该分类下暂无商品")
        }
    }

    /**
     * Requests the named banner point with state "4" and sorts the results by sort value, highest
     * first: values 3, 1, 2 become 3, 2, 1.
     */
    private fun loadBannerData() {
        EasyHttp.post(this)
            .api(
                HomeBannerApi().apply {
                    point_name = "商城轮播图"
                    state = "4"
                }
            )
            .request(object : OnHttpListener<HttpData<List<HomeBannerApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<HomeBannerApi.Bean>>?) {
                    val bannerData = data?.data ?: emptyList()
                    Log.d(TAG, "轮播图数据排序前数量: ${bannerData.size}")

                    if (bannerData.isNotEmpty()) {
                        val sortedData = bannerData.sortedByDescending { it.sort }
                        bannerDataList = sortedData
                        Log.d(TAG, "轮播图数据排序后数量: ${bannerDataList.size}")
                    } else {
                        bannerDataList = emptyList()
                    }
                    // setupBanner runs on every path, so an empty or failed response hides the
                    // banner.
                    setupBanner()
                }

                override fun onFail(e: Exception?) {
                    bannerDataList = emptyList()
                    setupBanner()
                }
            })
    }

    /**
     * New-product tab loader. Each response bean holds its products in detail_msg, so all groups
     * are flattened into one list on a worker thread. The list is then sorted and applied under
     * the same generation check as the other tabs.
     */
    private fun loadNewProductData() {
        showDialog()
        val generation = ++productLoadGeneration
        EasyHttp.post(this)
            .api(
                NewProductApi().apply {
                    point_name = "新品"
                    state = "4"
                }
            )
            .request(object : OnHttpListener<HttpData<List<NewProductApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<NewProductApi.Bean>>?) {
                    hideDialog()
                    val productData = data?.data ?: emptyList()
                    if (productData.isNotEmpty()) {
                        Thread {
                            try {
                                // This local list shadows the property of the same name, which is
                                // why the UI block writes through this@MallActivity.
                                val allProductItems = mutableListOf<ProductItem>()
                                productData.forEach { dataBean ->
                                    dataBean.detail_msg?.let { commodities ->
                                        Log.d(TAG, "排序前新品商品数量: ${commodities.size}")
                                        // Each group is pre-sorted, but sortAllProducts re-sorts
                                        // the whole list by sort value later. Because both sorts
                                        // are stable, group order only decides ties.
                                        val sortedCommodities =
                                            commodities.sortedByDescending { it.sort }
                                        Log.d(TAG, "排序后新品商品数量: ${sortedCommodities.size}")
                                        sortedCommodities.forEach { commodity ->
                                            Log.d("ddddd", "${commodity.id}")
                                            val productItem = ProductItem(
                                                id = commodity.id,
                                                name = commodity.name,
                                                price = commodity.sell_price,
                                                originalPrice = commodity.open_price,
                                                imageUrl = commodity.sku_img_path,
                                                tags = commodity.tag ?: emptyList(),
                                                state = commodity.state,
                                                sort = commodity.sort
                                            )
                                            allProductItems.add(productItem)
                                        }
                                    }
                                }

                                val sortedAllProducts = sortAllProducts(allProductItems)

                                runOnUiThread {
                                    if (generation != productLoadGeneration) return@runOnUiThread
                                    this@MallActivity.allProductItems = sortedAllProducts
                                    currentDisplayedCount = 0
                                    Log.d(TAG, "新品数据处理完成，总数: ${sortedAllProducts.size}")
                                    // An empty result goes through loadInitialData, which clears
                                    // the grid. applyPriceFilterToAllData returns early on an
                                    // empty list and would leave the previous tab's items showing.
                                    if (sortedAllProducts.isEmpty()) loadInitialData() else applyPriceFilterToAllData()
                                }

                            } catch (e: Exception) {
                                Log.e(TAG, "新品数据处理异常: ${e.message}", e)
                                runOnUiThread {
                                    clearAllAdapterData()
                                }
                            }
                        }.start()
                    } else {
                        clearAllAdapterData()
                    }
                }

                override fun onFail(e: Exception?) {
                    hideDialog()
                    clearAllAdapterData()
                }
            })
    }

    /**
     * Picks one image per banner bean. It uses the first detail_msg entry whose img_path list is
     * non-empty and whose first path is non-empty; otherwise it uses img_page; a bean with neither
     * is skipped. Any exception hides the banner.
     */
    private fun setupBanner() {
        try {
            val imageBeans = mutableListOf<HomeBannerApi.Bean>()
            val imageList = if (bannerDataList.isNotEmpty()) {
                val imagePaths = mutableListOf<String>()
                bannerDataList.forEach { bean ->
                    var hasDetailMsgImage = false
                    bean.detail_msg?.let { detailMsgList ->
                        detailMsgList.forEach { detailMsg ->
                            if (!hasDetailMsgImage && detailMsg.img_path.isNotEmpty()) {
                                // Only the first path of each img_path list is considered; later
                                // paths in the same entry are ignored.
                                detailMsg.img_path.firstOrNull()?.let { imagePath ->
                                    if (imagePath.isNotEmpty()) {
                                        imagePaths.add(imagePath)
                                        // Paths and beans are appended together, so index i of the
                                        // images always matches index i of imageBeans.
                                        imageBeans.add(bean)
                                        hasDetailMsgImage = true
                                    }
                                }
                            }
                        }
                    }
                    if (!hasDetailMsgImage && bean.img_page.isNotEmpty()) {
                        imagePaths.add(bean.img_page)
                        imageBeans.add(bean)
                    }
                }
                imagePaths
            } else {
                emptyList()
            }

            if (imageList.isNotEmpty()) {
                bannerHome?.visibility = View.VISIBLE
                val adapter = BannerImageAdapter(imageList)
                bannerHome?.apply {
                    setAdapter(adapter)
                    setIndicator(CircleIndicator(context))
                    setIndicatorGravity(IndicatorConfig.Direction.CENTER)
                    // The click position indexes imageBeans, which stays in step with imageList;
                    // the bounds check ignores any position outside it.
                    setOnBannerListener { _, position ->
                        if (position < imageBeans.size) {
                            val bannerData = imageBeans[position]
                            handleBannerClick(bannerData)
                        }
                    }
                    start()
                }
            } else {
                bannerHome?.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Any failure while building the banner leaves it hidden rather than half set up.
            bannerHome?.visibility = View.GONE
        }
    }

    /**
     * Only jump parameters whose type is "app" navigate; other types and missing parameters do
     * nothing, and exceptions are only logged.
     */
    private fun handleBannerClick(bannerData: HomeBannerApi.Bean) {
        Log.d("ddddd", "${bannerData.jump_address}")
        try {
            bannerData.jump_address?.params?.let {
                if (it.type == "app") {
                    Log.d("ddddd", "${it.appJumpUrl}")
                    BannerNavigationUtils.handleBannerNavigation(this, it.appJumpUrl)
                }
            }
        } catch (e: Exception) {
            Log.e("NewHomeFragment", "处理轮播图点击失败", e)
        }
    }


    /**
     * Items with type 2 are refused with a toast. Other items first fetch their full detail, and
     * the dialog is built from that response.
     */
    private fun handleAddToCart(product: ProductItem) {
        // 盲盒商品不支持添加到购物车
        if (product.type == 2) {
            toast("盲盒商品暂不支持添加到购物车")
            return
        }
        loadProductDetailForCart(product.id)
    }

    /**
     * Fetches one commodity by id behind the loading dialog. A null body or a failure shows a
     * toast and no dialog.
     */
    private fun loadProductDetailForCart(productId: String) {
        showDialog()
        EasyHttp.post(this)
            .api(
                ShowCommodityApi().apply {
                    setCommodityId(productId)
                }
            )
            .request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
                override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>?) {
                    hideDialog()
                    val productData = data?.data
                    if (productData != null) {
                        showAddToCartDialog(productData)
                    } else {
                        toast("获取商品详情失败")
                    }
                }

                override fun onFail(e: Exception?) {
                    hideDialog()
                    toast("获取商品详情失败：${e?.message}")
                }
            })
    }

    /**
     * Opens the product dialog in add-to-cart mode with the last chosen address. This listener
     * shows a toast on add, remembers address changes and forgets the builder on close; its
     * buy-now and modify-sku callbacks are empty.
     */
    private fun showAddToCartDialog(productData: ShowCommodityApi.Bean) {
        currentProductDetailDialog = ProductDetailDialog.Builder(this)
            .setRawProductData(productData)
            .setDialogMode(ProductDetailDialog.DialogMode.ADD_TO_CART)
            .setDefaultAddress(cachedSelectedAddress)
            .setListener(object : ProductDetailDialog.OnListener {
                override fun onBuyNow(
                    quantity: Int,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>
                ) {}

                override fun onAddToCart(
                    quantity: Int,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>
                ) {
                    toast("已添加到购物车")
                }

                override fun onModifyCartSku(
                    cartItemId: Long,
                    newSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>,
                    quantity: Int
                ) {}

                override fun onAddressSelected(address: AddressBean) {
                    cachedSelectedAddress = address
                }

                override fun onClose() {
                    currentProductDetailDialog = null
                }
            }).apply {
                show()
            }
    }

    private fun loadCouponsAndShowDialog() {
        // The dialog receives the current user id and loads the coupons itself through
        // loadCouponsAndShow.
        val userId = Constants.getCurrentUserId()
        NewcomerCouponDialog.Builder(this)
            .setUserId(userId)
            .setListener(object : NewcomerCouponDialog.OnListener {
                override fun onCouponClaimed(coupon: NewcomerCouponBean) {
                    Log.d(TAG, "领取优惠券成功: ${coupon.title}")
                    toast("领取成功")
                }

                override fun onAllCouponsClaimed(coupons: List<NewcomerCouponBean>) {
                    Log.d(TAG, "批量领取优惠券成功，数量: ${coupons.size}")
                    toast("领取成功")
                }

                override fun onClose(dialog: BaseDialog?) {
                    Log.d(TAG, "关闭优惠券对话框")
                }
            })
            .loadCouponsAndShow()
    }

    /**
     * Results go to the open product dialog; when no dialog is open the forward is skipped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        currentProductDetailDialog?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * 悬浮回顶部按钮设置
     */
    private fun setupFloatTopButton() {
        // 初始状态：严格隐藏
        ivFloatGoodTop?.visibility = View.GONE

        // The button shrinks to 80% for 100 ms and grows back over another 100 ms. The scroll to
        // the top starts at the same time, without waiting for the animation.
        ivFloatGoodTop?.setOnClickListener { button ->
            // 点击动画效果
            button.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .setDuration(100)
                .withEndAction {
                    button.animate()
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

    /**
     * 基于NestedScrollView的统一滚动监听器
     * 整合所有滚动功能：悬浮按钮显示/隐藏 + 预加载 + 分页触发
     */
    private fun setupUnifiedScrollListener() {
        // One listener on the scroll view does two jobs: it shows or hides the top button by
        // scroll depth, and it triggers paging near the bottom.
        nestedScrollView?.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            // 滚动节流
            val currentTime = System.currentTimeMillis()
            // Events arriving less than 16 ms after the last handled one are ignored.
            if (currentTime - lastScrollTime < scrollThrottleDelay) {
                return@setOnScrollChangeListener
            }
            lastScrollTime = currentTime

            // === 1. 悬浮回顶部按钮显示/隐藏逻辑 ===
            val scrollTopValue = scrollY / resources.displayMetrics.density
            // Scroll position is converted from px to dp. At density 3, 901 px is about 300.3 dp
            // and shows the button, while 900 px is exactly 300 and hides it.
            if (scrollTopValue > 300) {
                showFloatTopButton()
            } else {
                hideFloatTopButton()
            }

            // === 2. 滚动到底部加载更多逻辑 ===
            // 只在向下滚动时触发
            if (scrollY > oldScrollY) {
                // Only downward movement of more than 10 px between handled events can trigger
                // paging.
                val scrollDiff = scrollY - oldScrollY
                // 滚动阈值，避免误触发
                if (scrollDiff > 10) {
                    // The distance to the bottom is the child's bottom minus (scrollY + view
                    // height). With a bottom of 5000, scrollY 3500 and height 1000 it is 500,
                    // within the 600 px margin, so more data loads.
                    nestedScrollView?.let { nested ->
                        // 获取内容的总高度
                        val contentHeight = nested.getChildAt(0)?.bottom ?: return@let
                        // 获取当前滚动位置
                        val scrollY = nested.scrollY
                        // 获取滚动容器的可视高度
                        val visibleHeight = nested.height

                        // 计算到底部的距离
                        val distanceToBottom = contentHeight - (scrollY + visibleHeight)

                        // 提前600px开始加载，避免用户到达底部时看到加载延迟
                        val preloadDistance = 600

                        // Paging also requires that no load is running and that undisplayed items
                        // remain.
                        if (distanceToBottom <= preloadDistance &&
                            !isLoadingMore &&
                            currentDisplayedCount < allProductItems.size
                        ) {
                            Log.d(
                                TAG, "触发加载更多: diff=$distanceToBottom, 已显示=$currentDisplayedCount/${allProductItems.size}"
                            )
                            loadMoreData()
                        }
                    }
                }
            }
        }

        // 初始化隐藏状态
        ivFloatGoodTop?.visibility = View.GONE
        // The alpha starts at 0, so the first showFloatTopButton fades in from fully transparent.
        ivFloatGoodTop?.alpha = 0f

        Log.d(TAG, "NestedScrollView 统一滚动监听器设置完成")
    }

    /**
     * 显示悬浮回顶部按钮
     */
    private fun showFloatTopButton() {
        // The visibility check keeps repeated scroll events from restarting the fade-in while the
        // button is already visible.
        ivFloatGoodTop?.let { button ->
            if (button.visibility != View.VISIBLE) {
                button.visibility = View.VISIBLE
                button.alpha = 0f
                button.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .start()
                Log.d(TAG, "显示悬浮回到顶部按钮")
            }
        }
    }

    /**
     * 隐藏悬浮回顶部按钮
     */
    private fun hideFloatTopButton() {
        // The button turns GONE only when the 300 ms fade ends, so it stays VISIBLE while fading.
        ivFloatGoodTop?.let { button ->
            if (button.visibility == View.VISIBLE) {
                button.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        button.visibility = View.GONE
                    }
                    .start()
                Log.d(TAG, "隐藏悬浮回到顶部按钮")
            }
        }
    }

    /**
     * 滚动到顶部
     */
    private fun scrollToTop() {
        // Smooth-scrolls the shared scroll view back to the top; any exception is only logged.
        try {
            nestedScrollView?.smoothScrollTo(0, 0)
            Log.d(TAG, "NestedScrollView 滚动到顶部")
        } catch (e: Exception) {
            Log.e(TAG, "滚动到顶部失败: ${e.message}")
        }
    }

    /**
     * Maps each bean with toProductItem and passes the list through sortAllProducts. It reads only
     * its argument, so loaders call it from worker threads.
     */
    internal fun processProductDataInBackground(rawData: List<MallProductListApi.Bean>): List<ProductItem> {
        val processedItems = ArrayList<ProductItem>(rawData.size * 2)

        rawData.forEach { apiData ->
            val mainItem = apiData.toProductItem()
            processedItems.add(mainItem)
        }

        val sortedItems = sortAllProducts(processedItems)
        Log.d(TAG, "数据处理完成 - 原始: ${processedItems.size}, 排序后: ${sortedItems.size}")
        return sortedItems
    }

    /**
     * 对商品数据进行排序：先按sort字段降序，再把售罄商品排到最后
     */
    private fun sortAllProducts(products: List<ProductItem>): List<ProductItem> {
        // Two passes: by sort value from highest to lowest, then sold-out items moved to the end.
        // Because the second sort is stable, each group keeps its sort-value order. Example:
        // A(sort 9, state 3), B(7, state 1), C(5, state 1) becomes B, C, A.
        try {
            Log.d(TAG, "开始对商品进行排序，商品数量: ${products.size}")

            val sortedBySort = products.sortedByDescending { it.sort }
            Log.d(TAG, "按sort字段排序完成")

            // 最终排序：售罄商品排最后
            val result = sortedBySort.sortedWith(Comparator { item1, item2 ->
                // state=3，或盲盒商品 state=2，视为售罄
                val item1IsSoldOut = item1.state == 3 ||
                        (isBlindBoxProduct(item1) && item1.state == 2)
                // An item counts as sold out when its state is 3, or when its state is 2 and
                // isBlindBoxProduct is true.
                val item2IsSoldOut = item2.state == 3 ||
                        (isBlindBoxProduct(item2) && item2.state == 2)

                // The comparator returns 0 within each group, so it only splits sold-out items
                // from the rest and never reorders inside a group.
                when {
                    item1IsSoldOut && !item2IsSoldOut -> 1  // item1售罄，排后面
                    !item1IsSoldOut && item2IsSoldOut -> -1 // item2售罄，排后面
                    else -> 0
                }
            })

            val soldOutCount = result.count {
                it.state == 3 || (isBlindBoxProduct(it) && it.state == 2)
            }
            Log.d(TAG, "商品排序完成 - 总数: ${result.size}, 售罄商品: $soldOutCount")

            return result
        } catch (e: Exception) {
            Log.e(TAG, "商品排序异常: ${e.message}", e)
            // On any exception the input comes back in its original order.
            return products
        }
    }

    /**
     * The prefix match ignores case, so both "BB12" and "bb12" count.
     */
    private fun isBlindBoxProduct(product: ProductItem): Boolean =
        product.id.startsWith("BB", ignoreCase = true)

    /**
     * Shows the first page of allProductItems and sets currentDisplayedCount to its size; an empty
     * list clears everything instead. Example: with 45 items, 20 are shown and the count becomes
     * 20.
     */
    internal fun loadInitialData() {
        if (allProductItems.isEmpty()) {
            clearAllAdapterData()
            return
        }

        val initialBatch = allProductItems.take(pageSize)
        currentDisplayedCount = initialBatch.size

        Log.d(TAG, "加载初始数据: ${initialBatch.size}/${allProductItems.size}")

        val mutableInitialBatch = initialBatch.toMutableList()
        productAdapter.setData(mutableInitialBatch)

        if (initialBatch.isNotEmpty()) {
            val previewPrices = initialBatch.take(3).map { "${it.name}: ¥${it.price}" }
            Log.d(TAG, "初始数据前3个商品价格: $previewPrices")
        }

        preloadNextBatch()
    }

    private fun loadMoreData() {
        // Returns early while a load runs or when every item is already shown.
        if (isLoadingMore || currentDisplayedCount >= allProductItems.size) return

        isLoadingMore = true

        try {
            // The end of the next page is capped at the list size: with 45 items and 40 shown it
            // becomes 45, not 60.
            val nextBatchEnd = (currentDisplayedCount + pageSize).coerceAtMost(allProductItems.size)
            val viewList = allProductItems.take(nextBatchEnd)
            currentDisplayedCount = nextBatchEnd

            // The adapter gets the whole displayed prefix rather than only the new page, so its
            // contents always equal the first currentDisplayedCount items.
            productAdapter.setData(viewList.toMutableList())
            preloadedBatch = null
            preloadNextBatch()

            Log.d(TAG, "加载更多完成: 当前显示: $currentDisplayedCount/${allProductItems.size}")

        } catch (e: Exception) {
            Log.e(TAG, "加载更多数据异常: ${e.message}", e)
        } finally {
            isLoadingMore = false
        }
    }

    /**
     * When items remain, copies the next page's slice on a plain thread into preloadedBatch.
     */
    private fun preloadNextBatch() {
        if (currentDisplayedCount < allProductItems.size) {
            Thread {
                val nextBatch = allProductItems
                    .drop(currentDisplayedCount)
                    .take(pageSize)
                if (nextBatch.isNotEmpty()) {
                    preloadedBatch = nextBatch
                    Log.d(TAG, "预加载下一批数据完成: ${nextBatch.size}个")
                }
            }.start()
        }
    }

    /**
     * Empties the grid and resets the list, the count and the preloaded slice together, so paging
     * cannot continue from a stale list.
     */
    internal fun clearAllAdapterData() {
        productAdapter.setData(mutableListOf())
        allProductItems = emptyList()
        currentDisplayedCount = 0
        preloadedBatch = null
    }
}
