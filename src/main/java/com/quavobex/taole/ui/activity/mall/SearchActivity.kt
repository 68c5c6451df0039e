/*
 * Runs a product search screen in one of two modes, chosen once in initData from the launch
 * intent. A non-empty product list shows those products at once, hides the search bar and lets
 * back close the screen. Without one, the search bar and a default panel of hot tags and a hot
 * ranking are shown, and the keyboard opens. The search button, the keyboard search action and tag
 * taps all go through performSearch to performApiSearch, whose filtered response switches the
 * ViewFlipper to child 1 as results or an empty state, and back in search mode returns it to child
 * 0. Add-to-cart first fetches the commodity detail, then opens a ProductDetailDialog whose
 * builder is kept so that activity results can be forwarded to it.
 */
package com.quavobex.taole.ui.activity.mall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.bar.TitleBar
import com.hjq.base.BaseAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.ShowHotRankApi
import com.quavobex.taole.http.api.ShowHotSearchApi
import com.quavobex.taole.http.api.product.GetSearchBarApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.HotSearchAdapter
import com.quavobex.taole.ui.adapter.ProductAdapter
import com.quavobex.taole.ui.adapter.ProductItem
import com.quavobex.taole.ui.adapter.SearchTagAdapter
import com.quavobex.taole.ui.decoration.HotSearchItemDecoration
import com.quavobex.taole.ui.decoration.ProductItemDecoration
import com.quavobex.taole.ui.dialog.ProductDetailDialog
import com.quavobex.taole.utils.BlindBoxNavigationUtils
import com.quavobex.taole.utils.MaxRowsFlexboxLayoutManager
import okhttp3.Call

/**
 * 搜索界面入口类，包含两个搜索场景：
 * 1. 默认搜索页面
 * 2. 商品分类页面搜索
 */
class SearchActivity : AppActivity(), TextView.OnEditorActionListener {

    /**
     * Intent extra keys, shared by start, which writes them, and initData, which reads them back.
     */
    companion object {
        private const val EXTRA_PRODUCT_LIST = "extra_product_list"
        private const val EXTRA_CATEGORY_TITLE = "extra_category_title"
        private const val EXTRA_HIDE_PRODUCT_TAGS = "extra_hide_product_tags"

        /**
         * @param context 上下文
         * @param productList 商品列表（如果不为空，进入分类搜索结果模式；如果为空，进入空首页搜索模式）
         * @param categoryTitle 分类名称（用作标题，null表示不设置）
         * @param hideProductTags 是否隐藏商品上的标签
         */
        fun start(
            context: Context,
            productList: List<ProductItem>? = null,
            categoryTitle: String? = null,
            hideProductTags: Boolean = false
        ) {
            // A non-Activity context, such as an application context, has no task to launch into,
            // so FLAG_ACTIVITY_NEW_TASK is needed for startActivity to succeed.
            val intent = Intent(context, SearchActivity::class.java).apply {
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // A null list adds no extra. An empty list is still added, but initData treats it
                // the same as a missing one and opens the plain search mode.
                productList?.let {
                    putParcelableArrayListExtra(EXTRA_PRODUCT_LIST, ArrayList(it))
                }
                categoryTitle?.let {
                    putExtra(EXTRA_CATEGORY_TITLE, it)
                }
                // Always written, so initData reads an explicit value whenever the screen is
                // opened through start.
                putExtra(EXTRA_HIDE_PRODUCT_TAGS, hideProductTags)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Every view is looked up lazily and held as nullable, so a missing id turns each later ?.
     * call into a no-op instead of a crash; they must not be read before the layout from
     * getLayoutId is in place.
     */
    private val searchTitleBar: TitleBar? by lazy { findViewById<TitleBar>(R.id.title_bar) }
    private val searchInputView: EditText? by lazy { findViewById<EditText>(R.id.et_search_input) }
    private val searchView: TextView? by lazy { findViewById<TextView>(R.id.tv_search_go) }
    private val searchBarContainer: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_search_bar_container) }
    private val contentFlipper: ViewFlipper? by lazy { findViewById<ViewFlipper>(R.id.vf_search_content) }

    private val searchTagsView: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_search_tags) }
    private val hotProductsView: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_hot_products) }
    private val searchResultsView: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_search_results) }
    private val emptyStateView: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_empty_state) }

    // 搜索标签和热门商品的适配器
    private val searchTagsAdapter by lazy { SearchTagAdapter(this) }
    /**
     * Feeds the vertical hot-ranking list, whose items carry the running index built in
     * loadHotProducts.
     */
    private val hotSearchAdapter by lazy { HotSearchAdapter(this) }

    // 搜索结果适配器（使用统一的 ProductAdapter）
    private val searchResultsAdapter by lazy { ProductAdapter(this, false) }

    // 搜索关键词
    private var currentSearchKeyword: String = ""

    // 搜索防抖相关（当前未使用）
    private var searchRunnable: Runnable? = null
    private val searchHandler = Handler(Looper.getMainLooper())
    private val searchDelayMs = 500L

    // 商品详情弹窗
    private var currentProductDetailDialog: ProductDetailDialog.Builder? = null
    /**
     * Survives across dialogs: onAddressSelected stores the choice and showAddToCartDialog passes
     * it as the default address of the next dialog.
     */
    private var cachedSelectedAddress: AddressBean? = null

    // 搜索状态：true表示带商品列表进入（分类搜索结果模式），点击返回直接关闭；false表示普通搜索模式，需要处理界面切换
    private var isInSearchResultsMode: Boolean = false

    // 接收的商品列表（可为空）
    private var productList: List<ProductItem>? = null

    /**
     * The layout must contain every id looked up by the lazy view fields above.
     */
    override fun getLayoutId(): Int {
        return R.layout.search_activity
    }

    /**
     * Only wires listeners and list setup; data and mode are handled afterwards in initData.
     */
    override fun initView() {
        // 设置点击监听
        setOnClickListener(searchView)

        // 设置搜索输入框监听
        searchInputView?.setOnEditorActionListener(this)

        // 初始化RecyclerView
        setupRecyclerViews()
    }

    /**
     * Decides the screen mode from the intent and then starts both default-panel requests, which
     * run in either mode.
     */
    override fun initData() {
        // 处理传入的参数
        val categoryTitle = intent.getStringExtra(EXTRA_CATEGORY_TITLE)
        // Set to true, the adapter gets a null point type and the tags are hidden; otherwise point
        // type 5 is used.
        val hideProductTags = intent.getBooleanExtra(EXTRA_HIDE_PRODUCT_TAGS, false)
        
        // 设置是否隐藏商品标签
        // hideProductTags为true时不设置点位类型，否则使用点位类型5
        searchResultsAdapter.setPointType(if (hideProductTags) null else 5)

        // 检查是否有商品列表数据
        productList = intent.getParcelableArrayListExtra<ProductItem>(EXTRA_PRODUCT_LIST)
        
        // Both null and empty lists fall through to the plain search mode, so a category with no
        // products opens an empty search page instead of an empty result list.
        if (productList != null && productList!!.isNotEmpty()) {
        // 有 productList 时，直接显示搜索结果界面（隐藏搜索栏）
            isInSearchResultsMode = true
            // In this mode the bar never comes back, because onBackPressed closes the screen
            // instead of restoring it.
            searchBarContainer?.visibility = android.view.View.GONE
            if (!categoryTitle.isNullOrEmpty()) {
                searchTitleBar?.title = categoryTitle
            }
            // Shows the passed list directly without any request; performApiSearch is not involved
            // in this mode.
            showSearchResults(productList!!)
        } else {
        // 没有 productList 时，显示搜索栏和默认搜索状态
            searchBarContainer?.visibility = android.view.View.VISIBLE
            // Child 0 is the default panel with hot tags and the hot ranking.
            showDefaultState()
            // 没有 productList 时，自动弹起键盘
            post {
                searchInputView?.requestFocus()
                showKeyboard(searchInputView)
            }
        }

        // 加载搜索标签数据
        loadSearchTags()

        // 加载热门商品数据
        loadHotProducts()
    }

    /**
     * 初始化RecyclerView
     */
    private fun setupRecyclerViews() {
        // 搜索标签点击事件
        searchTagsAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            // Copies the tag text into the input and searches right away, through
            // searchWithKeyword.
            override fun onItemClick(recyclerView: RecyclerView?, itemView: android.view.View?, position: Int) {
                val item = searchTagsAdapter.getItem(position)
                searchWithKeyword(item.text)
            }
        })

        // 热门商品点击事件
        hotSearchAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: android.view.View?, position: Int) {
                val item = hotSearchAdapter.getItem(position)
                // Ids starting with "BB", in any letter case, open the blind-box detail with the
                // type and draw names, which may be null. Any other id opens
                // ProductDetailActivity.
                if (item.id.startsWith("BB", ignoreCase = true)) {
                    BlindBoxNavigationUtils.navigateToBlindBoxDetail(
                        getContext(),
                        item.blind_box_type?.name,
                        item.draw_way?.name,
                        item.id,
                        item.name
                    )
                } else {
                    ProductDetailActivity.start(getContext(), item.id)
                }
            }
        })

        // 热门标签RecyclerView
        searchTagsView?.apply {
            // 使用限制2行的FlexboxLayoutManager，模拟小程序flex-wrap + 2行限制
            layoutManager = MaxRowsFlexboxLayoutManager(this@SearchActivity, 2)
            // The tag list is limited to two wrapped rows by the layout manager, so any tags past
            // those rows are not shown.
            adapter = searchTagsAdapter
        }

        // 热门商品RecyclerView - 竖向滚动列表
        hotProductsView?.apply {
            // 使用竖向滚动的LinearLayoutManager
            layoutManager = LinearLayoutManager(this@SearchActivity)
            adapter = hotSearchAdapter
            // 添加间隔线分割项目
            addItemDecoration(HotSearchItemDecoration(this@SearchActivity))
        }

        // 搜索结果RecyclerView（商品网格）
        // 搜索结果点击事件
        searchResultsAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            // Uses the same "BB" prefix routing as the hot list, here through isBlindBoxProduct.
            override fun onItemClick(recyclerView: RecyclerView?, itemView: android.view.View?, position: Int) {
                val item = searchResultsAdapter.getItem(position)
                if (isBlindBoxProduct(item)) {
                    BlindBoxNavigationUtils.navigateToBlindBoxDetail(
                        getContext(),
                        item.blind_box_type?.name,
                        item.draw_way?.name,
                        item.id,
                        item.name
                    )
                } else {
                    ProductDetailActivity.start(getContext(), item.id)
                }
            }
        })
        
        searchResultsView?.apply {
            // 使用2列网格布局
            layoutManager = GridLayoutManager(this@SearchActivity, 2)
            adapter = searchResultsAdapter
            // 设置8dp间隔
            val spacing = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8)
            addItemDecoration(ProductItemDecoration(spacing))
            // Nested scrolling is on and setHasFixedSize is false, since result counts and item
            // heights change with every search.
            isNestedScrollingEnabled = true
            setHasFixedSize(false)
        }

        // 设置加入购物车监听器
        searchResultsAdapter.setOnAddToCartListener(object : ProductAdapter.OnAddToCartListener {
            // Every add-to-cart tap in the results grid goes through handleAddToCart, which
            // filters out blind boxes first.
            override fun onAddToCart(product: ProductItem) {
                handleAddToCart(product)
            }
        })
    }

    @SingleClick
    override fun onClick(view: android.view.View) {
        // searchView is the only view registered in initView, so it is the only branch.
        when (view) {
            searchView -> {
                // Trimming makes input of only spaces count as empty, so it shows the toast
                // instead of sending a request.
                val keyword = searchInputView?.text?.toString()?.trim() ?: ""
                if (keyword.isNotEmpty()) {
                    performSearch(keyword)
                } else {
                    // 如果没有输入关键词，显示提示
                    toast("请输入搜索关键词")
                }
            }
        }
    }

    /**
     * 加载搜索标签数据
     */
    private fun loadSearchTags() {
        // Requests the hot search words that fill the tag list. The callback is bound to this
        // activity.
        EasyHttp.post(this)
            .api(ShowHotSearchApi().apply {
                // 使用小程序的参数
                setPointName("APP大家都在搜")
            })
            .request(object : HttpCallback<HttpData<List<ShowHotSearchApi.Bean>>>(this) {

                override fun onStart(call: Call) {
                    Log.d("SearchActivity", "开始加载热门搜索词")
                }

                override fun onSucceed(data: HttpData<List<ShowHotSearchApi.Bean>>) {
                    Log.d("SearchActivity", "热门搜索词加载成功: ${data.data?.size}")
                    // 按sort排序后再转换为搜索标签数据
                    val sortedItems = (data.data ?: emptyList()).sortedByDescending { it.sort }
                    Log.d("SearchActivity", "搜索标签排序前数量: ${(data.data ?: emptyList()).size}, 排序后数量: ${sortedItems.size}")
                    val searchTags = sortedItems.map { item ->
                        SearchTagAdapter.TagItem(
                            text = item.getSearchText(), isHot = item.isHot() // 使用后端返回的isHot字段
                        )
                    }.toMutableList()

                    Log.d("SearchActivity", "转换后的搜索标签数量: ${searchTags.size}")
                    // Replaces the whole tag list instead of appending to it.
                    searchTagsAdapter.setData(searchTags)
                }

                // super.onFail keeps the base callback's failure handling. The tag list keeps
                // whatever it showed before, which is nothing on the first load.
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.d("SearchActivity", "热门搜索词加载失败: ${e?.message}")
                }

                override fun onEnd(call: Call) {
                    Log.d("SearchActivity", "热门搜索词加载结束")
                }
            })
    }

    /**
     * 使用关键词搜索
     */
    private fun searchWithKeyword(keyword: String) {
        // Fills the input first, so the text on screen matches the keyword being searched.
        searchInputView?.setText(keyword)
        // The caret is set to the keyword's length, which puts it after the last character.
        searchInputView?.setSelection(keyword.length) // 设置光标到文本末尾
        performSearch(keyword)
    }

    /**
     * 执行搜索
     * @param keyword 搜索关键词
     * @param hideKeyboard 是否隐藏键盘，默认true（点击搜索时需要收起键盘）
     */
    private fun performSearch(keyword: String, hideKeyboard: Boolean = true) {
        // 无论搜索什么内容，都先隐藏搜索布局
        searchBarContainer?.visibility = android.view.View.GONE

        if (keyword.isEmpty()) {
            // 空关键词搜索时，显示默认状态
            showDefaultState()
            return
        }

        // 如果hideKeyboard为true，先隐藏键盘
        if (hideKeyboard) {
            // Hides the keyboard for whichever view holds focus now, normally the search input.
            hideKeyboard(currentFocus)
        }
        
        // 直接调用API搜索
        performApiSearch(keyword)
    }

    /**
     * 显示默认状态（隐藏内容）
     */
    private fun showDefaultState() {
        // Switches the flipper back to the default panel (child 0).
        contentFlipper?.displayedChild = 0
    }

    /**
     * 显示默认状态（不隐藏键盘）- 用于返回键
     */
    private fun showDefaultStateWithoutHidingKeyboard() {
        // Used by onBackPressed; it sets the same child 0 as showDefaultState.
        contentFlipper?.displayedChild = 0
    }

    /**
     * 显示搜索结果
     */
    internal fun showSearchResults(results: List<ProductItem>) {
        // 更新搜索结果适配器
        searchResultsAdapter.setData(results.toMutableList())

        // 显示搜索结果，隐藏空状态
        searchResultsView?.visibility = android.view.View.VISIBLE
        // Results and the empty state share flipper child 1, so only one of them is made visible
        // at a time.
        emptyStateView?.visibility = android.view.View.GONE

        // 切换到搜索结果视图（索引1）
        contentFlipper?.displayedChild = 1
    }

    /**
     * 显示空状态
     */
    internal fun showEmptyState() {
        // 隐藏搜索结果，显示空状态
        searchResultsView?.visibility = android.view.View.GONE
        // The previous results stay in the adapter and are only hidden; the next showSearchResults
        // replaces them.
        emptyStateView?.visibility = android.view.View.VISIBLE

        // 切换到搜索结果视图（索引1）
        contentFlipper?.displayedChild = 1
    }

    /**
     * 加载热门商品数据
     */
    private fun loadHotProducts() {
        // Requests ranking type "4" and flattens every ranking group into one numbered list for
        // the hot-products view.
        EasyHttp.post(this)
            .api(ShowHotRankApi().apply {
                // 设置点位名称
                setPointName("APP热门搜索")
                // 设置排行榜类型为4
                setState("4")
            })
            .request(object : HttpCallback<HttpData<List<ShowHotRankApi.Bean>>>(this) {

                override fun onSucceed(data: HttpData<List<ShowHotRankApi.Bean>>) {
                    Log.d("SearchActivity", "最新热榜加载成功: ${data.data?.size}")
                    // 将最新热榜数据转换为热门搜索数据
                    val hotItems = mutableListOf<HotSearchAdapter.HotSearchItem>()
                    // The index runs on across groups instead of restarting, so groups of 3 and 2
                    // items get the numbers 1 to 5.
                    var globalIndex = 1

                    (data.data ?: emptyList()).forEach { hotRankItem ->
                        // 按sort降序排序
                        val sortedItems = hotRankItem.detail_msg?.sortedByDescending { it.sort } ?: emptyList()
                        Log.d("SearchActivity", "热门商品排序前数量: ${hotRankItem.detail_msg?.size}, 排序后数量: ${sortedItems.size}")
                        // A null Id becomes an empty string for both id and ranking. An empty id
                        // does not start with "BB", so tapping that row opens
                        // ProductDetailActivity.
                        sortedItems.forEach { item ->
                            hotItems.add(
                                HotSearchAdapter.HotSearchItem(
                                    id = item.Id ?: "",
                                    index = globalIndex,
                                    name = item.getTitle(),
                                    price = item.getFormattedPrice(), // 格式化后的价格
                                    unitPrice = item.sell_price, // 原始商品单价，使用 sell_price 字段
                                    ranking = item.Id ?: "",
                                    coverUrl = item.getImageUrl(),
                                    blind_box_type = item.blind_box_type
                                )
                            )
                            globalIndex++
                        }
                    }
                    Log.d("SearchActivity", "转换后的热门商品数量: ${hotItems.size}")

                    // Replaces the list in one step after every group has been converted.
                    hotSearchAdapter.setData(hotItems)
                }

                // On failure the hot list keeps its earlier content, and nothing else on the
                // screen changes.
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.d("SearchActivity", "最新热榜加载失败: ${e?.message}")
                }
            })
    }

    /**
     * 执行API搜索
     */
    private fun performApiSearch(keyword: String) {
        Log.d("SearchActivity", "开始搜索: $keyword")

        // Searches commodities and blind boxes together, then filters and converts the response
        // before anything is shown.
        EasyHttp.post(this)
            .api(GetSearchBarApi().apply {
                this.keyword = keyword
                // 默认搜索CD和BB类型的商品
                search_type = listOf("commodity", "blindbox")
            })
            .request(object : HttpCallback<HttpData<List<GetSearchBarApi.Bean>>>(this) {

                override fun onSucceed(data: HttpData<List<GetSearchBarApi.Bean>>) {
                    Log.d("SearchActivity", "搜索成功: ${data.data?.size ?: 0}个结果")
                    // 搜索成功，更新搜索结果
                    val searchResults = data.data ?: emptyList()

                    // A null or empty response shows the empty state, the same as a response that
                    // is emptied by the filter below.
                    if (searchResults.isEmpty()) {
                        // 空搜索结果，显示空状态
                        showEmptyState()
                    } else {
                        // 过滤掉下架商品
                        val filteredResults = searchResults.filter { item ->
                            // 根据ID判断商品类型，过滤下架商品
                            when {
                                // Ids starting with "BB" are kept only for state 0 or 1, and every
                                // other id is kept unless its state is 4. A "BB" item in state 2
                                // is dropped, while a "CD" item in state 2 stays. These prefix
                                // checks match case exactly.
                                item.Id.startsWith("BB") -> item.state == 1 || item.state == 0
                                item.Id.startsWith("CD") -> item.state != 4
                                else -> item.state != 4
                            }
                        }

                        Log.d("SearchActivity", "过滤下架商品后数量: ${filteredResults.size}")

                        // The empty state is shown whenever every returned item was filtered out.
                        if (filteredResults.isEmpty()) {
                            // 过滤后为空，显示空状态
                            showEmptyState()
                        } else {
                            // 将搜索结果转换为 ProductItem 格式
                            val productItems = filteredResults.map { searchItem ->
                                searchItem.toProductItem()
                            }

                            Log.d("SearchActivity", "搜索结果转换完成，总数: ${productItems.size}")

                            // 显示搜索结果
                            showSearchResults(productItems)
                        }
                    }
                }

                // Failure also lands on child 1 with the empty state, so the user sees "no
                // results" and not the default panel.
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("SearchActivity", "搜索失败: ${e?.message}")
                    // 搜索失败时显示空状态
                    showEmptyState()
                }
            })
    }

    /**
     * 键盘点击搜索按钮的回调
     * 与点击搜索框的搜索按钮执行同样的步骤
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only IME_ACTION_SEARCH is handled and returns true. Any other action returns false, so
        // the editor's own handling still runs.
        when (actionId) {
            EditorInfo.IME_ACTION_SEARCH -> {
                // 点击搜索按钮时，执行API搜索
                val keyword = searchInputView?.text?.toString()?.trim() ?: ""
                // Same trimming and empty check as the search button, so both entry points act the
                // same way.
                if (keyword.isNotEmpty()) {
                    performSearch(keyword)
                } else {
                    // 如果没有输入关键词，显示提示
                    toast("请输入搜索关键词")
                }
                return true
            }
        }
        return false
    }

    /**
     * 判断是否为盲盒商品
     */
    private fun isBlindBoxProduct(item: ProductItem): Boolean {
        // Case-insensitive, like the hot-list routing and handleAddToCart, but unlike the
        // case-sensitive filter in performApiSearch.
        return item.id.startsWith("BB", ignoreCase = true)
    }

    /**
     * 返回键的回调
     * 1. 分类搜索结果模式下，点击返回直接关闭搜索页
     * 2. 普通搜索模式下，若正在显示搜索结果，则返回搜索输入界面
     */
    override fun onBackPressed() {
        // Closes the screen right away in category mode; otherwise back goes from results to the
        // default panel before it closes anything.
        if (isInSearchResultsMode) {
            // 情况1：分类搜索结果模式，点击返回直接关闭搜索页
            super.onBackPressed()
        } else {
            // 情况2：普通搜索模式，需要处理界面切换
            if (contentFlipper?.displayedChild == 1) {
                // 当前显示搜索结果，需要显示搜索布局并返回搜索输入界面
                searchBarContainer?.visibility = android.view.View.VISIBLE

                // 显示搜索标签和热点商品列表
                showDefaultStateWithoutHidingKeyboard()
            } else {
                // 当前已经是搜索输入界面，正常返回
                super.onBackPressed()
            }
        }
    }


    /**
     * 处理加入购物车点击
     */
    private fun handleAddToCart(product: ProductItem) {
        // The log lines in this method use the tag "NewHomeFragment" and not "SearchActivity".
        Log.d(
            "NewHomeFragment",
            "添加商品到购物车: ${product.name}(${product.id})"
        )

        // 判断是否为盲盒商品
        val isBlindBox = product.id.startsWith("BB", ignoreCase = true)

        // Blind boxes stop here with a toast; no detail request and no dialog follow.
        if (isBlindBox) {
            // 盲盒不支持添加到购物车
            Log.d("NewHomeFragment", "盲盒商品不支持添加到购物车")
            toast("盲盒商品请直接购买")
        } else {
            // 非盲盒商品，调用API获取商品详情并弹窗
            loadProductDetailForCart(product.id)
        }
    }

    /**
     * 获取商品详情用于添加到购物车
     */
    private fun loadProductDetailForCart(productId: String) {
        // Fetches the full commodity so the dialog has the data it needs for the add-to-cart mode.
        EasyHttp.post(this)
            .api(ShowCommodityApi().apply {
                setCommodityId(productId)
            })
            .request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
                override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>?) {
                    // A null body or null data ends the call silently, with no toast and no
                    // dialog.
                    if (data != null && data.data != null) {
                        val rawProduct = data.data
                        // 立即显示添加到购物车弹框
                        showAddToCartDialog(rawProduct!!)
                    }
                }

                // Any failure shows a retry toast and opens no dialog.
                override fun onFail(e: Exception) {
                    toast("获取商品信息失败，请重试")
                }
            })
    }

    /**
     * 显示添加到购物车弹框
     */
    private fun showAddToCartDialog(product: ShowCommodityApi.Bean) {
        // The builder is stored so onActivityResult can pass results to it while the dialog is
        // open.
        currentProductDetailDialog = ProductDetailDialog.Builder(this)
            .setRawProductData(product)
            .setDialogMode(ProductDetailDialog.DialogMode.ADD_TO_CART)
            .setDefaultAddress(cachedSelectedAddress)
            .setListener(object : ProductDetailDialog.OnListener {
                override fun onAddToCart(
                    quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>
                ) {
                    // TODO: 实现添加到购物车逻辑
                    toast("已添加到购物车")
                }

                // Keeps the picked address for the next dialog opened from this screen.
                override fun onAddressSelected(address: AddressBean) {
                    cachedSelectedAddress = address
                }

                // After this, currentProductDetailDialog is null and onActivityResult forwards
                // nothing until another dialog is opened.
                override fun onClose() {
                    // 清理对话框引用，防止内存泄漏
                    currentProductDetailDialog = null
                }

                // 以下方法在购物车模式下不会被调用，提供默认实现避免编译错误
                override fun onBuyNow(
                    quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>
                ) {
                    // 购物车模式下不应该触发此回调
                }

                override fun onModifyCartSku(
                    cartItemId: Long,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>,
                    quantity: Int,
                ) {
                    // 这是购物车规格修改功能，此处不使用
                }
            })

        // A null builder cannot happen here, because it was assigned just above.
        currentProductDetailDialog?.show()
    }

    /**
     * 将页面结果转交给商品详情弹窗处理
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is forwarded to the stored dialog builder, which may need it while it is
        // open; when no dialog is open, the safe call does nothing.
        super.onActivityResult(requestCode, resultCode, data)
        currentProductDetailDialog?.handleActivityResult(requestCode, resultCode, data)
    }


}
