/*
 * Shows the user's unshipped items as a three-column grid in one of three modes, labelled 浏览模式,
 * 打包邮寄 and 赏品交易, and lets the user pick items and quantities to pass to the package-mail or
 * publish-trade screens. Each page of orders is fetched with ShowCombineOrdersApi and flattened
 * into BackpackItemBean rows by parseCombineOrdersToBackpackItems. Those rows replace or extend
 * backpackItems, and filterItems narrows them into filteredItems, which is the list the adapter
 * shows. Selection is kept per mode as an item list plus a uniqueKey-to-quantity map, and
 * updateStatistics derives the count, price and select-all flag from them.
 */
package com.quavobex.taole.ui.fragment

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BasePopupWindow
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.shape.view.ShapeTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.app.TitleBarFragment
import com.quavobex.taole.bean.BackpackItemBean
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.orders.ShowCombineOrdersApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.backpack.PackageMailActivity
import com.quavobex.taole.ui.activity.backpack.PublishTradeActivity
import com.quavobex.taole.ui.activity.market.TradeChannelActivity
import com.quavobex.taole.ui.adapter.BackpackAdapter
import com.quavobex.taole.ui.decoration.BackpackLineItemDecoration
import com.quavobex.taole.ui.decoration.GridSpacingItemDecoration
import com.quavobex.taole.ui.dialog.backpack.BackPackAgreementConfirmDialog
import com.quavobex.taole.ui.dialog.backpack.BackpackItemDetailDialog
import com.quavobex.taole.ui.dialog.backpack.BackpackRulesDialog
import com.quavobex.taole.ui.dialog.backpack.BackpackTradingRulesDialog
import com.quavobex.taole.ui.dialog.backpack.ProductSelectionDialog
import com.quavobex.taole.ui.popup.CategoryPopup
import com.quavobex.taole.widget.MarqueeTextView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Implements OnRefreshLoadMoreListener, so a pull-down on the refresh layout calls onRefresh and a
 * pull-up calls onLoadMore. Both end in loadBackpackData, which owns the paging state.
 */
class UnshippedBlindBoxFragment : TitleBarFragment<HomeActivity>(), OnRefreshLoadMoreListener {

    companion object {
        fun newInstance(): UnshippedBlindBoxFragment = UnshippedBlindBoxFragment()
    }

    private val etSearchInput: EditText? by lazy { findViewById(R.id.et_search_input) }
    private val tvSearchGo: ShapeTextView? by lazy { findViewById(R.id.tv_search_go) }
    private val tvAll: ShapeTextView? by lazy { findViewById(R.id.tv_all) }

    private val ivBrowseMode: ImageView? by lazy { findViewById(R.id.iv_browse_mode) }
    private val ivPackMail: ImageView? by lazy { findViewById(R.id.iv_pack_mail) }
    private val ivTrade: ImageView? by lazy { findViewById(R.id.iv_trade) }

    private val rvBackpack: RecyclerView? by lazy { findViewById(R.id.rv_backpack) }
    private val backpackNoData: View? by lazy { findViewById(R.id.backpack_no_data) }
    /**
     * Public, and drives both paging gestures. Load-more is switched off once the last page is
     * reached, and every first-page reload path switches it back on.
     */
    val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_backpack_refresh) }

    /**
     * Created in initRecyclerView and set back to null in onDestroy, so every use goes through a
     * safe call and does nothing once the fragment is destroyed.
     */
    private var backpackAdapter: BackpackAdapter? = null

    private val llBottomBar: LinearLayout? by lazy { findViewById(R.id.ll_bottom_bar) }
    private val llSelectAll: LinearLayout? by lazy { findViewById(R.id.ll_select_all) }
    private val llTotalPrice: LinearLayout? by lazy { findViewById(R.id.ll_total_price) }
    private val ivSelectAll: ImageView? by lazy { findViewById(R.id.iv_select_all) }
    private val tvSelectedCount: TextView? by lazy { findViewById(R.id.tv_selected_count) }
    private val tvTotalPrice: TextView? by lazy { findViewById(R.id.tv_total_price) }
    private val btnPackageMail: ShapeTextView? by lazy { findViewById(R.id.btn_package_mail) }

    private val llBackpackRulesContainer: LinearLayout? by lazy { findViewById(R.id.ll_backpack_rules_container) }
    private val llTradeRulesContainer: LinearLayout? by lazy { findViewById(R.id.ll_trade_rules_container) }
    
    // 分别缓存两个规则滚动条的文本内容，避免重复请求
    var cachedBackpackRulesText: String? = null
    var cachedTradeRulesText: String? = null
    /**
     * The two marquee texts receive rule text either from loadBlindBoxAnnouncement or from the
     * cached strings checked in selectCategory.
     */
    val tvBackpackRules: MarqueeTextView? by lazy { findViewById(R.id.tv_draw_progress) }
    val tvTradeRules: MarqueeTextView? by lazy { findViewById(R.id.tv_trade_progress) }
    private val ivMenu: ImageView? by lazy { findViewById(R.id.iv_menu) }

    /**
     * Every row loaded so far, across all pages. A first-page load replaces the contents and a
     * load-more appends to them. Dialog callbacks look items up here by uniqueKey, so a row that
     * is filtered out of view can still be found.
     */
    val backpackItems = mutableListOf<BackpackItemBean>()
    /**
     * Rebuilt only by filterItems. The adapter data, the no-data view and the select-all checks
     * all read this list, not backpackItems.
     */
    private val filteredItems = mutableListOf<BackpackItemBean>()
    /**
     * The current mode label. Every branch in this class compares it as a plain string, so the
     * labels set in initCategoryButtons must match the literals in filterItems, loadBackpackData,
     * the parser and the selection code exactly.
     */
    private var selectedCategory = "浏览模式"
    private var searchKeyword = ""
    /**
     * The position and label picked in CategoryPopup. The label decides the request's sortType and
     * skuState, and it also decides whether rows carry per-order odl ids.
     */
    var selectedFilterPosition = 0
    var selectedFilterCategory = "同类物品"
    /**
     * currentPage starts at 1. totalPages comes from the last response's pagination, or without it
     * is one past currentPage after a full page and currentPage otherwise.
     */
    var currentPage = 1
    /**
     * Sent as the page size of each request. It is also the row-count threshold used to guess
     * whether more data exists when a response has no pagination block.
     */
    private val pageSize = 30
    private var totalPages = 1
    /**
     * False once a response shows no further page. finishRefreshOrLoadMore then disables
     * load-more.
     */
    private var hasMoreData = true

    /**
     * Recomputed from the selection lists by updateStatistics. updateSelectAllStatus and
     * updateSelectionFromChild also set it directly.
     */
    private var isAllSelected = false
    private var selectedCount = 0
    private var totalPrice = 0.0

    /**
     * The rows selected in each mode. updateItemSelection, handleItemSelectionChanged and
     * updateSelectAllStatus add or remove a row and its quantity entry together, so each listed
     * row normally has a quantity under its uniqueKey.
     */
    private val packMailSelectedItems = mutableListOf<BackpackItemBean>()
    private val tradeSelectedItems = mutableListOf<BackpackItemBean>()

    /**
     * Maps a row's uniqueKey to the number of that row's orders the user has chosen. A grid tick
     * or select-all stores the row's full quantity. The dialog stores a value clamped between 1
     * and the row's quantity.
     */
    private val packMailSelectedQuantities = mutableMapOf<String, Int>()
    private val tradeSelectedQuantities = mutableMapOf<String, Int>()

    /**
     * Parsed rule HTML keyed by article name. It lives as long as the fragment, so each article is
     * requested at most once after a successful load.
     */
    val htmlTextCache = mutableMapOf<String, CharSequence>()

    override fun getLayoutId(): Int = R.layout.fragment_unshipped_blind_box

    /**
     * Only wires up views and listeners. The first data request comes from onResume, not from
     * here.
     */
    override fun initView() {

        initRecyclerView()
        initSearchFunction()
        initCategoryButtons()
        initFilterButtons()
        initBottomBar()

        updateTvAllText()
        refreshLayout?.setEnableLoadMore(true)
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    /**
     * A three-column grid with spacing and line decorations for three columns. Each adapter
     * callback has its own job: an item click opens the detail dialog, a bulk selection change
     * goes through notifyParentSelectionChanged, and a single row's change goes through
     * handleItemSelectionChanged.
     */
    private fun initRecyclerView() {
        rvBackpack?.apply {
            layoutManager = GridLayoutManager(context, 3)
            val spacing = resources.getDimensionPixelSize(R.dimen.dp_8)
            addItemDecoration(GridSpacingItemDecoration(3, spacing, true))
            addItemDecoration(BackpackLineItemDecoration(context, 3))

            backpackAdapter =
                BackpackAdapter(context).apply {
                    setOnItemClickListener { item, _ ->
                        showItemDetail(item)
                    }

                    setOnSelectionChangedListener {
                        notifyParentSelectionChanged()
                    }
                    setOnItemSelectionChangedListener { item, _, isSelected ->

                        handleItemSelectionChanged(item, isSelected)
                    }
                }
            adapter = backpackAdapter
        }
    }

    /**
     * Searching is purely local. Each text change stores the keyword and refilters the rows
     * already loaded, with no new request. The go button refilters with the same keyword.
     */
    private fun initSearchFunction() {
        etSearchInput?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {}

                override fun afterTextChanged(s: Editable?) {
                    searchKeyword = s.toString()
                    filterItems()
                }
            }
        )

        tvSearchGo?.setOnClickListener {

            filterItems()
        }

        ivMenu?.setOnClickListener {
            BackPackAgreementConfirmDialog.Builder(attachActivity!!)
                .show()
        }

        // The two rule bars open their own dialogs. Only one bar is visible at a time, depending
        // on the mode chosen in selectCategory.
        llBackpackRulesContainer?.setOnClickListener {
            BackpackRulesDialog.Builder(attachActivity!!).show()
        }

        llTradeRulesContainer?.setOnClickListener {
            BackpackTradingRulesDialog.Builder(attachActivity!!)
                .setAgreementName("APP交易规则")
                .show()
        }
    }

    /**
     * Each icon switches mode through selectCategory. That call resets selections and reloads the
     * first page.
     */
    private fun initCategoryButtons() {
        ivBrowseMode?.setOnClickListener { selectCategory("浏览模式") }
        ivPackMail?.setOnClickListener { selectCategory("打包邮寄") }
        ivTrade?.setOnClickListener { selectCategory("赏品交易") }
    }

    /**
     * The popup opens with the last chosen position preselected. Picking an entry stores it,
     * updates the label and reloads through handleCategoryFilter.
     */
    private fun initFilterButtons() {
        tvAll?.setOnClickListener {
            CategoryPopup.Builder(attachActivity!!)
                .setDefaultCategories()
                .setDefaultSelectedPosition(selectedFilterPosition)
                .setListener(
                    object : CategoryPopup.OnListener<String> {
                        override fun onSelected(popupWindow: BasePopupWindow, position: Int, category: String) {

                            selectedFilterPosition = position
                            selectedFilterCategory = category
                            updateTvAllText()
                            handleCategoryFilter(category)
                        }
                    }
                )
                .showAsDropDown(tvAll)
        }
    }

    fun updateTvAllText() {
        tvAll?.text = selectedFilterCategory
    }

    /**
     * Resets paging and reloads the first page. The sort and stock filters are read from
     * selectedFilterCategory inside loadBackpackData, so every listed label leads to the same call
     * here. A label outside these five leaves the data as it is.
     */
    fun handleCategoryFilter(category: String) {
        Log.d("UnshippedBlindBox", "处理分类筛选: $category")

        currentPage = 1
        hasMoreData = true
        refreshLayout?.setEnableLoadMore(true)

        when (category) {
            "赏品等级", "同类物品" ->
                loadBackpackData(isLoadMore = false)

            "预售", "现货" ->
                loadBackpackData(isLoadMore = false)

            "入手时间" ->
                // 入手时间排序逻辑
                loadBackpackData(isLoadMore = false)
        }
    }

    /**
     * The order of steps matters. The mode label is set first so that the later reload requests
     * and parses for the new mode. Item flags are cleared so no tick shows from the old mode, and
     * the reload comes last.
     */
    private fun selectCategory(category: String) {

        selectedCategory = category
        resetCategoryButtonsState()
        backpackItems.forEach { it.isSelected = false }

        when (category) {
            "赏品交易" -> {
                ivTrade?.setImageResource(R.drawable.unshipped_blind_box_trade_check_ic)

                handleGoMarket()

                // Empties both modes' lists and maps before restoreSelectionForMode runs. The list
                // passed to restore below is therefore empty at this point, and the call just
                // leaves every row unselected.
                clearStatisticsForMode()
                llBottomBar?.visibility = View.VISIBLE
                // The trade mode shows the bottom bar without the price block.
                llTotalPrice?.visibility = View.GONE

                llTradeRulesContainer?.visibility = View.VISIBLE
                llBackpackRulesContainer?.visibility = View.GONE

                // The same bottom button serves both modes. onPackageMailClick branches on
                // selectedCategory to choose the trade or mail screen.
                btnPackageMail?.text = "发布交易"
                backpackAdapter?.setMode(BackpackAdapter.BackpackMode.TRADE)
                restoreSelectionForMode(tradeSelectedItems)
                // 优先使用缓存的交易规则文本
                if (cachedTradeRulesText != null) {
                    tvTradeRules?.text = cachedTradeRulesText
                } else {
                    loadBlindBoxAnnouncement("APP交易规则滚动条", false)
                }

                // Called after setMode, so the rows from the new request are shown in trade mode.
                // It also uses the trade state list, which leaves out state 10.
                reloadDataForCategory()
            }

            "打包邮寄" -> {
                ivPackMail?.setImageResource(R.drawable.unshipped_blind_box_pack_mail_check_ic)

                handleGoMarket()

                clearStatisticsForMode()
                llBottomBar?.visibility = View.VISIBLE
                // The package-mail mode shows both the bottom bar and the price block.
                llTotalPrice?.visibility = View.VISIBLE

                llBackpackRulesContainer?.visibility = View.VISIBLE
                llTradeRulesContainer?.visibility = View.GONE

                btnPackageMail?.text = "打包邮寄"
                backpackAdapter?.setMode(BackpackAdapter.BackpackMode.PACK_MAIL)
                restoreSelectionForMode(packMailSelectedItems)
                // 优先使用缓存的背包规则文本
                if (cachedBackpackRulesText != null) {
                    tvBackpackRules?.text = cachedBackpackRulesText
                } else {
                    loadBlindBoxAnnouncement("APP背包规则滚动条", true)
                }

                reloadDataForCategory()
            }

            "浏览模式" -> {
                ivBrowseMode?.setImageResource(R.drawable.unshipped_blind_box_browse_mode_check_ic)

                // Browse mode hides the bottom bar and does not call clearStatisticsForMode. Its
                // selections are still wiped, because the reload below goes through
                // loadBackpackData's first-page branch.
                llBottomBar?.visibility = View.GONE
                llTotalPrice?.visibility = View.GONE

                // 浏览模式下不显示规则滚动条
                llBackpackRulesContainer?.visibility = View.GONE
                llTradeRulesContainer?.visibility = View.GONE

                backpackAdapter?.setMode(BackpackAdapter.BackpackMode.BROWSE)

                reloadDataForCategory()
            }
        }
    }

    private fun resetCategoryButtonsState() {
        ivBrowseMode?.setImageResource(R.drawable.unshipped_blind_box_browse_mode_uncheck_ic)
        ivPackMail?.setImageResource(R.drawable.unshipped_blind_box_pack_mail_uncheck_ic)
        ivTrade?.setImageResource(R.drawable.unshipped_blind_box_trade_uncheck_ic)
    }

    /**
     * Rebuilds filteredItems from every loaded row. A row is kept when its name contains the
     * keyword, ignoring case, and the mode allows its state. For example, with keyword "ab" in
     * 打包邮寄 mode, a row named "xABy" with commodityMsgState 10 is dropped, while the same row is
     * kept in 浏览模式. An empty keyword matches every name.
     */
    fun filterItems() {
        filteredItems.clear()

        backpackItems.forEach {
            val matchesSearch =
                searchKeyword.isEmpty() || it.name.contains(searchKeyword, ignoreCase = true)

            // 根据当前模式进行状态筛选
            val matchesState =
                when (selectedCategory) {
                    "浏览模式" -> {
                        // 浏览模式：显示所有商品（背包和售卖中）
                        true
                    }

                    "打包邮寄" -> {
                        // 打包邮寄模式：只显示非售卖中状态商品
                        it.commodityMsgState != 10
                    }

                    "赏品交易" -> {
                        // 赏品交易模式：只显示非售卖中状态商品
                        it.commodityMsgState != 10
                    }

                    else -> true
                }

            if (matchesSearch && matchesState) {
                filteredItems.add(it)
            }
        }

        // Always followed by updateNoDataVisibility, so the empty view tracks the filtered list
        // and not the loaded one.
        backpackAdapter?.setData(filteredItems)
        updateNoDataVisibility()
    }

    /**
     * Opens the detail dialog for the tapped row. The dialog's go-market action opens
     * TradeChannelActivity.
     */
    private fun showItemDetail(item: BackpackItemBean) {
        BackpackItemDetailDialog.Builder(requireContext())
            .setBackpackItem(item)
            .setListener(
                object : BackpackItemDetailDialog.OnListener {
                    override fun onGoMarket() {

                        TradeChannelActivity.start(requireContext())
                    }
                }
            )
            .create()
            .show()
    }

    private fun handleGoMarket() {

        Log.d("UnshippedBlindBox", "跳转到市场页面")
    }

    /**
     * Resets the page counter and re-enables load-more before a first-page load. A previous
     * pull-up that hit the last page would have disabled it.
     */
    private fun reloadDataForCategory() {
        Log.d("UnshippedBlindBox", "根据模式重新加载数据: $selectedCategory")

        // 重置分页状态
        currentPage = 1
        hasMoreData = true
        // 重新启用上拉加载更多功能
        refreshLayout?.setEnableLoadMore(true)

        loadBackpackData(false)
    }

    /**
     * The single loader for both the first page and later pages. A first-page load shows the
     * progress dialog and wipes every selection. It then builds the request from the filter label
     * and the mode, and the response goes to parseCombineOrdersToBackpackItems. An empty or failed
     * response clears the rows, but only when loading the first page.
     */
    private fun loadBackpackData(isLoadMore: Boolean = false) {
        Log.d(
            "UnshippedBlindBox",
            "loadBackpackData开始，isLoadMore: $isLoadMore, currentPage: $currentPage, totalPages: $totalPages"
        )

        if (isLoadMore) {
            // The page increment happens inside this log message. Deleting or changing the log
            // line would stop paging from advancing.
            Log.d("UnshippedBlindBox", "加载更多：页码增加到 ${++currentPage}，总页数: $totalPages")
            // For example, if totalPages is 3 and currentPage was 3, the increment makes it 4 and
            // the method returns without a request. currentPage stays at 4 until the next
            // first-page load resets it.
            if (currentPage > totalPages) {
                Log.d(
                    "UnshippedBlindBox",
                    "当前页码($currentPage)超过总页数($totalPages)，没有更多数据"
                )
                refreshLayout?.setEnableLoadMore(false)
                refreshLayout?.finishLoadMore()
                return
            }
        } else {
            // Every non-paging load discards both modes' selections and zeroes the counters. This
            // includes the one from onResume, so coming back to the screen starts with nothing
            // selected.
            currentPage = 1
            showDialog()

            packMailSelectedQuantities.clear()
            tradeSelectedQuantities.clear()
            packMailSelectedItems.clear()
            tradeSelectedItems.clear()

            isAllSelected = false
            selectedCount = 0
            totalPrice = 0.0

            updateSelectAllUI()
            updateBottomBarUI()
            Log.d("UnshippedBlindBox", "已清除选中数量映射表、选中商品列表并重置UI状态")
        }

        Log.d(
            "UnshippedBlindBox",
            "开始加载背包订单数据，页码: $currentPage, 筛选类型: $selectedFilterCategory"
        )

        // Maps the filter label to the server sort key. 预售, 现货 and any other label fall back to
        // order_time.
        val sortType = when (selectedFilterCategory) {
            "赏品等级" -> "prize"
            "同类物品" -> "sku"
            "入手时间" -> "order_time"
            else -> "order_time"
        }

        // Only the two stock labels add sku_state: 现货 sends 2 and 预售 sends 1. Any other label
        // leaves the parameter out.
        val skuState = when (selectedFilterCategory) {
            "现货" -> 2
            "预售" -> 1
            else -> null
        }

        // The package-mail and trade modes leave state 10 out of the request. Browse mode asks for
        // it as well, so the parser can split selling orders into their own rows.
        val stateList = when (selectedCategory) {
            "打包邮寄", "赏品交易" -> listOf(6, 13)
            else -> listOf(6, 10, 13)
        }

        Log.d("UnshippedBlindBox", "当前模式: $selectedCategory, 使用state参数: $stateList")

        val api = ShowCombineOrdersApi()
            .setPageParams(currentPage, pageSize)
            .setOrderType(listOf(1, 4, 5))
            .setSortType(sortType)
            .setState(stateList)

        // Added only when the label set it, so the request has no sku_state for the sort-only
        // labels.
        skuState?.let {
            api.setSkuState(it)
            Log.d("UnshippedBlindBox", "设置sku_state参数: $it")
        }

        EasyHttp.post(this)
            .api(api)
            .request(object : HttpCallback<HttpData<ShowCombineOrdersApi.Bean>>(this) {
                override fun onSucceed(result: HttpData<ShowCombineOrdersApi.Bean>?) {
                    // A response whose data is null takes the same path as an empty order list in
                    // the parser. On the first page the rows are cleared and the dialog is hidden,
                    // and paging is marked finished.
                    if (result?.getData() != null) {
                        parseCombineOrdersToBackpackItems(result.getData()!!, isLoadMore)
                    } else {
                        Log.w("UnshippedBlindBox", "背包订单数据为空")
                        if (!isLoadMore) {
                            backpackItems.clear()
                            filterItems()
                            updateNoDataVisibility()
                            hideDialog()
                        }
                        hasMoreData = false
                        // When loading more, the empty page sets hasMoreData to false, so
                        // finishRefreshOrLoadMore turns load-more off.
                        finishRefreshOrLoadMore(!isLoadMore)
                    }
                }

                override fun onFail(e: Exception?) {
                    toast(e?.message ?: "获取背包数据失败")
                    // Undoes the increment made before the request, so the next pull-up asks for
                    // the same page again.
                    if (isLoadMore) {
                        currentPage--
                    }

                    // On the first page a failure leaves the grid empty and hides the dialog. When
                    // loading more, the rows already loaded stay as they are.
                    if (!isLoadMore) {
                        backpackItems.clear()
                        filterItems()
                        updateNoDataVisibility()
                        hideDialog()
                    }
                    finishRefreshOrLoadMore(!isLoadMore)
                }
            })
    }

    /**
     * Flattens one response into grid rows. Two shapes are handled. In the prize structure each
     * entry holds SKUs, and each SKU becomes its own row; in the normal structure each entry
     * becomes a row. In browse mode each source is split into a row for orders in state 10 and a
     * row for the rest. The method then updates paging, finishes the refresh gesture, replaces or
     * extends backpackItems, refilters and recomputes statistics.
     */
    fun parseCombineOrdersToBackpackItems(
        responseData: ShowCombineOrdersApi.Bean,
        isLoadMore: Boolean,
    ) {
        val orderData = responseData.getOrderData()
        Log.d(
            "UnshippedBlindBox",
            "开始解析背包订单数据，当前页码: $currentPage, 订单总数: ${orderData?.size ?: 0}",
        )

        // An empty page is treated like a null response. On the first page it clears the grid;
        // when loading more, it only ends paging.
        if (orderData.isNullOrEmpty()) {
            Log.w("UnshippedBlindBox", "背包订单数据为空")
            if (!isLoadMore) {
                backpackItems.clear()
                filterItems()
                updateNoDataVisibility()
                hideDialog()
            }
            hasMoreData = false
            finishRefreshOrLoadMore(!isLoadMore)
            return
        }

        // Collects this page's rows before backpackItems is touched, so a first-page load can
        // clear and refill the list in one step.
        val pageItems = mutableListOf<BackpackItemBean>()
        orderData.forEach { orderDataItem ->
            Log.d(
                "UnshippedBlindBox",
                "处理订单数据，是否为赏品等级结构: ${orderDataItem.isPrizeStructure()}",
            )
            val orderId = orderDataItem.getOdlId() ?: ""
            Log.d("UnshippedBlindBox", "订单ID: $orderId")
            // The isPrizeStructure result may be null, and a null is handled as the normal
            // structure.
            if (orderDataItem.isPrizeStructure() == true) {
                val prizeName = orderDataItem.getPrizeName()
                val skuOd = orderDataItem.getSkuOd()
                Log.d("UnshippedBlindBox", "赏品等级结构 - 赏品名称: $prizeName, SKU数量: ${skuOd?.size ?: 0}")

                // 赏品等级结构：处理 SKU 数组
                skuOd?.forEach { skuItem ->
                    val skuId = skuItem.getId()
                    val commodity = skuItem.getCommodity()
                    val imgPath = skuItem.getImgPath()
                    val price = skuItem.getPrice()
                    val state = skuItem.getState()
                    val specification = skuItem.getSpecification()
                    val odList = skuItem.getOdList()
                    val odlId = skuItem.getOdlId() ?: ""

                    Log.d("UnshippedBlindBox", "  处理SKU数据:")
                    Log.d("UnshippedBlindBox", "    SKU ID: $skuId")
                    Log.d("UnshippedBlindBox", "    商品名称: ${commodity?.getName()}")
                    Log.d("UnshippedBlindBox", "    商品价格: $price")
                    Log.d("UnshippedBlindBox", "    商品状态: $state")
                    Log.d("UnshippedBlindBox", "    规格: $specification")
                    val orderListStr =
                        odList?.mapNotNull { it.getOdId() }
                            ?.joinToString(",", prefix = "", postfix = "") ?: "无"
                    Log.d("UnshippedBlindBox", "    订单列表: $orderListStr")

                    // 验证 SKU 数据是否有效
                    if (skuId.isNullOrEmpty()) {
                        Log.w("UnshippedBlindBox", "    跳过无效SKU数据: skuId为空")
                        return@forEach
                    }

                    // 对于赏品等级结构，我们需要将每个 SKU 当作一个独立的商品项
                    // 每个 SKU 的数量就是 odList 的长度（因为每个订单只能匹配一件商品）

                    // 处理图片 - 从 SKU 的 imgPath 中获取
                    val imageUrl = imgPath?.firstOrNull() ?: ""

                    // 处理商品ID - 从 commodity.id 获取
                    val commodityId = commodity?.getId() ?: skuId

                    // 处理名称 - 同时存储商品名称和赏品名称
                    val commodityName = commodity?.getName() ?: ""

                    // 处理状态
                    val commodityState = commodity?.getState() ?: 0

                    // Browse mode splits orders by state. For example, three orders in states X,
                    // 10 and Y, with X and Y not 10, give a backpack row of quantity 2 and a
                    // selling row of quantity 1. A SKU with no orders produces no row here.
                    if (selectedCategory == "浏览模式") {
                        // 浏览模式：分别处理背包和售卖中状态
                        val backpackOrders = mutableListOf<ShowCombineOrdersApi.Bean.OrderDetail>()
                        val sellingOrders = mutableListOf<ShowCombineOrdersApi.Bean.OrderDetail>()

                        // 分类order_list
                        odList?.forEach { orderDetail ->
                            if (orderDetail.getOdState() == 10) {
                                sellingOrders.add(orderDetail)
                            } else {
                                backpackOrders.add(orderDetail)
                            }
                        }

                        Log.d(
                            "UnshippedBlindBox",
                            "    浏览模式分类统计: 背包数量=${backpackOrders.size}, 售卖中数量=${sellingOrders.size}"
                        )

                        // 如果有背包状态的商品
                        if (backpackOrders.isNotEmpty()) {
                            val selectedOrderIds = backpackOrders.mapNotNull { it.getOdId() }
                            // The _backpack_ or _selling_ tag keeps the two rows of one SKU apart.
                            // The millisecond suffix makes keys from different loads differ, so
                            // quantities stored under an older key do not match rows from a newer
                            // load.
                            val uniqueKey =
                                "${skuId}_${commodityName}_${prizeName}_backpack_${System.currentTimeMillis()}"

                            // 赏品等级、同类物品使用各订单的 odl_id，其余类型使用 SKU 的 odl_id
                            val (displayOdlId, selectedOdlIds) = when (selectedFilterCategory) {
                                "赏品等级", "同类物品" -> {
                                    val odlIds = backpackOrders.mapNotNull { it.getOdlId() }
                                    Pair(odlIds.firstOrNull() ?: odlId, odlIds)
                                }
                                else -> Pair(odlId, emptyList<String>())
                            }

                            pageItems.add(
                                BackpackItemBean(
                                    backpackOrders.firstOrNull()?.getOdId() ?: "",
                                    displayOdlId,
                                    skuId,
                                    commodityId,
                                    commodityName,
                                    prizeName ?: commodityName,
                                    imageUrl,
                                    getLevelByPrice(price),
                                    specification ?: "",
                                    price,
                                    backpackOrders.size,
                                    getCategoryByState(commodityState),
                                    commodityState,
                                    6,
                                    System.currentTimeMillis().toString(),
                                    false,
                                    uniqueKey,
                                    selectedOrderIds,
                                    selectedOdlIds,
                                    emptyList(),
                                    "",
                                )
                            )
                            Log.d(
                                "UnshippedBlindBox",
                                "    添加背包状态商品项: 数量=${backpackOrders.size}"
                            )
                        }

                        // 如果有售卖中状态的商品
                        if (sellingOrders.isNotEmpty()) {
                            val selectedOrderIds = sellingOrders.mapNotNull { it.getOdId() }
                            val uniqueKey =
                                "${skuId}_${commodityName}_${prizeName}_selling_${System.currentTimeMillis()}"

                            // 赏品等级、同类物品使用各订单的 odl_id，其余类型使用 SKU 的 odl_id
                            val (displayOdlId, selectedOdlIds) = when (selectedFilterCategory) {
                                "赏品等级", "同类物品" -> {
                                    val odlIds = sellingOrders.mapNotNull { it.getOdlId() }
                                    Pair(odlIds.firstOrNull() ?: odlId, odlIds)
                                }
                                else -> Pair(odlId, emptyList<String>())
                            }

                            pageItems.add(
                                BackpackItemBean(
                                    sellingOrders.firstOrNull()?.getOdId() ?: "",
                                    displayOdlId,
                                    skuId,
                                    commodityId,
                                    commodityName,
                                    prizeName ?: commodityName,
                                    imageUrl,
                                    getLevelByPrice(price),
                                    specification ?: "",
                                    price,
                                    sellingOrders.size,
                                    getCategoryByState(commodityState),
                                    commodityState,
                                    10, // 售卖中状态
                                    System.currentTimeMillis().toString(),
                                    false,
                                    uniqueKey,
                                    selectedOrderIds,
                                    selectedOdlIds,
                                    emptyList(),
                                    "",
                                )
                            )
                            Log.d(
                                "UnshippedBlindBox",
                                "    添加售卖中状态商品项: 数量=${sellingOrders.size}"
                            )
                        }
                    } else {
                        // 其他模式：不区分售卖状态
                        val quantity = odList?.size ?: 1

                        // The first order's id becomes the row's main order id. With no orders it
                        // is an empty string.
                        val firstOdId = odList?.firstOrNull()?.getOdId() ?: ""

                        // 处理订单ID列表 - 从 order_list 中获取
                        val selectedOrderIds = odList?.mapNotNull { it.getOdId() } ?: emptyList()

                        // 生成唯一键
                        val uniqueKey = "${skuId}_${commodityName}_${prizeName}_${System.currentTimeMillis()}"

                        // 赏品等级、同类物品使用各订单的 odl_id，其余类型使用 SKU 的 odl_id
                        val (displayOdlId, selectedOdlIds) = when (selectedFilterCategory) {
                            "赏品等级", "同类物品" -> {
                                val odlIds = odList?.mapNotNull { it.getOdlId() } ?: emptyList()
                                Pair(odlIds.firstOrNull() ?: odlId, odlIds)
                            }
                            else -> Pair(odlId, emptyList<String>())
                        }

                        pageItems.add(
                            BackpackItemBean(
                                firstOdId,
                                displayOdlId,
                                skuId,
                                commodityId,
                                commodityName,
                                prizeName ?: commodityName,
                                imageUrl,
                                getLevelByPrice(price),
                                specification ?: "",
                                price,
                                quantity,
                                getCategoryByState(commodityState),
                                commodityState,
                                state,
                                System.currentTimeMillis().toString(),
                                false,
                                uniqueKey,
                                selectedOrderIds,
                                selectedOdlIds,
                                emptyList(),
                                "",
                            )
                        )
                        Log.d("UnshippedBlindBox", "    添加普通商品项: 数量=$quantity")
                    }
                }
            } else {
                // 处理普通商品结构
                val commodity = orderDataItem.getCommodity()
                val imgPath = orderDataItem.getImgPath()
                val price = orderDataItem.getPrice()
                val state = orderDataItem.getState()
                val specification = orderDataItem.getSpecification()
                val sumNum = orderDataItem.getSumNum()
                val odList = orderDataItem.getOdList()
                val actualOdlId = orderDataItem.getOdlId() ?: ""

                Log.d("UnshippedBlindBox", "普通结构 - 处理订单数据:")
                Log.d("UnshippedBlindBox", "  SKU ID: ${orderDataItem.getId()}")
                Log.d("UnshippedBlindBox", "  商品名称: ${commodity?.getName()}")
                Log.d("UnshippedBlindBox", "  商品价格: $price")
                Log.d("UnshippedBlindBox", "  可兑换数量: $sumNum")
                Log.d("UnshippedBlindBox", "  商品状态: $state")
                Log.d("UnshippedBlindBox", "  规格: $specification")
                val orderListStr =
                    odList?.mapNotNull { it.getOdId() }?.joinToString(",") ?: "无"
                Log.d("UnshippedBlindBox", "  订单列表: $orderListStr")

                // 验证数据是否有效
                if (orderDataItem.getId().isNullOrEmpty()) {
                    Log.w(
                        "UnshippedBlindBox",
                        "  跳过无效订单数据: skuId为空, commodity=$commodity, skuId=${orderDataItem.getId()}",
                    )
                    return@forEach
                }

                // 处理图片
                val imageUrl = imgPath?.firstOrNull() ?: ""

                // 处理ID
                val skuId = orderDataItem.getId() ?: ""
                // The commodity id falls back to the entry id when no commodity is present.
                val commodityId = commodity?.getId() ?: skuId

                // 处理名称
                val commodityName = commodity?.getName() ?: ""

                // 处理状态
                val commodityState = commodity?.getState() ?: 0

                if (selectedCategory == "浏览模式") {
                    // 浏览模式：分别处理背包和售卖中状态
                    val backpackOrders = mutableListOf<ShowCombineOrdersApi.Bean.OrderDetail>()
                    val sellingOrders = mutableListOf<ShowCombineOrdersApi.Bean.OrderDetail>()

                    // 分类order_list
                    odList?.forEach { orderDetail ->
                        if (orderDetail.getOdState() == 10) {
                            sellingOrders.add(orderDetail)
                        } else {
                            backpackOrders.add(orderDetail)
                        }
                    }

                    Log.d(
                        "UnshippedBlindBox",
                        "  普通结构浏览模式分类统计: 背包数量=${backpackOrders.size}, 售卖中数量=${sellingOrders.size}"
                    )

                    // 如果有背包状态的商品
                    if (backpackOrders.isNotEmpty()) {
                        val selectedOrderIds = backpackOrders.mapNotNull { it.getOdId() }
                        // Normal-structure keys have no prize-name segment, but otherwise they
                        // follow the same pattern as the SKU rows.
                        val uniqueKey =
                            "${skuId}_${commodityName}_backpack_${System.currentTimeMillis()}"

                        // 赏品等级、同类物品使用各订单的 odl_id，其余类型使用订单数据的 odl_id
                        val (displayOdlId, selectedOdlIds) = when (selectedFilterCategory) {
                            "赏品等级", "同类物品" -> {
                                val odlIds = backpackOrders.mapNotNull { it.getOdlId() }
                                Pair(odlIds.firstOrNull() ?: actualOdlId, odlIds)
                            }
                            else -> Pair(actualOdlId, emptyList<String>())
                        }

                        pageItems.add(
                            BackpackItemBean(
                                backpackOrders.firstOrNull()?.getOdId() ?: "",
                                displayOdlId,
                                skuId,
                                commodityId,
                                commodityName,
                                commodityName,
                                imageUrl,
                                getLevelByPrice(price),
                                specification ?: "",
                                price,
                                backpackOrders.size,
                                getCategoryByState(commodityState),
                                commodityState,
                                6,
                                System.currentTimeMillis().toString(),
                                false,
                                uniqueKey,
                                selectedOrderIds,
                                selectedOdlIds,
                                emptyList(),
                                "",
                            )
                        )
                        Log.d(
                            "UnshippedBlindBox",
                            "  添加普通结构背包状态商品项: 数量=${backpackOrders.size}"
                        )
                    }

                    // 如果有售卖中状态的商品
                    if (sellingOrders.isNotEmpty()) {
                        val selectedOrderIds = sellingOrders.mapNotNull { it.getOdId() }
                        val uniqueKey =
                            "${skuId}_${commodityName}_selling_${System.currentTimeMillis()}"

                        // 赏品等级、同类物品使用各订单的 odl_id，其余类型使用订单数据的 odl_id
                        val (displayOdlId, selectedOdlIds) = when (selectedFilterCategory) {
                            "赏品等级", "同类物品" -> {
                                val odlIds = sellingOrders.mapNotNull { it.getOdlId() }
                                Pair(odlIds.firstOrNull() ?: actualOdlId, odlIds)
                            }
                            else -> Pair(actualOdlId, emptyList<String>())
                        }

                        pageItems.add(
                            BackpackItemBean(
                                sellingOrders.firstOrNull()?.getOdId() ?: "",
                                displayOdlId,
                                skuId,
                                commodityId,
                                commodityName,
                                commodityName,
                                imageUrl,
                                getLevelByPrice(price),
                                specification ?: "",
                                price,
                                sellingOrders.size,
                                getCategoryByState(commodityState),
                                commodityState,
                                10, // 售卖中状态
                                System.currentTimeMillis().toString(),
                                false,
                                uniqueKey,
                                selectedOrderIds,
                                selectedOdlIds,
                                emptyList(),
                                "",
                            )
                        )
                        Log.d(
                            "UnshippedBlindBox",
                            "  添加普通结构售卖中状态商品项: 数量=${sellingOrders.size}"
                        )
                    }
                } else {
                    // 其他模式：不区分售卖状态
                    val firstOdId = odList?.firstOrNull()?.getOdId() ?: ""

                    // 处理订单ID列表
                    val selectedOrderIds = odList?.mapNotNull { it.getOdId() } ?: emptyList()

                    // 生成唯一键
                    val uniqueKey = "${skuId}_${commodityName}_${System.currentTimeMillis()}"

                    // 赏品等级、同类物品使用各订单的 odl_id，其余类型使用订单数据的 odl_id
                    val (displayOdlId, selectedOdlIds) = when (selectedFilterCategory) {
                        "赏品等级", "同类物品" -> {
                            val odlIds = odList?.mapNotNull { it.getOdlId() } ?: emptyList()
                            Pair(odlIds.firstOrNull() ?: actualOdlId, odlIds)
                        }
                        else -> Pair(actualOdlId, emptyList<String>())
                    }

                    pageItems.add(
                        BackpackItemBean(
                            firstOdId,
                            displayOdlId,
                            skuId,
                            commodityId,
                            commodityName,
                            commodityName,
                            imageUrl,
                            getLevelByPrice(price),
                            specification ?: "",
                            price,
                            sumNum,
                            getCategoryByState(commodityState),
                            commodityState,
                            state,
                            System.currentTimeMillis().toString(),
                            false,
                            uniqueKey,
                            selectedOrderIds,
                            selectedOdlIds,
                            emptyList(),
                            "",
                        )
                    )
                    Log.d("UnshippedBlindBox", "  添加普通结构商品项: 数量=$sumNum")
                }
            }
        }

        Log.d("UnshippedBlindBox", "解析背包订单数据完成，本页${pageItems.size}件有效商品")

        // When pagination is present, hasMoreData compares the local page with the server's page
        // count. For example, currentPage 2 with 3 pages leaves hasMoreData true, and currentPage
        // 3 makes it false.
        responseData.getPagination()?.let { pagination ->

            totalPages = pagination.getPages()
            hasMoreData = currentPage < totalPages
            Log.d(
                "UnshippedBlindBox",
                "分页信息: API当前页=${pagination.getPage()}, 我们的当前页=$currentPage, 总页数=$totalPages, 总记录数=${pagination.getTotal()}",
            )
            Log.d("UnshippedBlindBox", "是否有更多数据: $currentPage < $totalPages = $hasMoreData")
        } ?: run {

            // This fallback counts built rows, not orders, and a browse-mode split or a skipped
            // SKU can change that count. For example, 30 orders that yield 28 rows set hasMoreData
            // to false and totalPages to currentPage.
            hasMoreData = pageItems.size >= pageSize
            totalPages = if (hasMoreData) currentPage + 1 else currentPage
            Log.d(
                "UnshippedBlindBox",
                "没有分页信息，使用数据量判断: ${pageItems.size} >= $pageSize = $hasMoreData",
            )
        }

        Log.d("UnshippedBlindBox", "准备调用finishRefreshOrLoadMore，isLoadMore: $isLoadMore")
        // The refresh or load-more gesture is finished before the rows are merged. The paging
        // flags it reads were already set above.
        finishRefreshOrLoadMore(!isLoadMore)
        Log.d("UnshippedBlindBox", "finishRefreshOrLoadMore调用完成")

        // A load-more appends this page's rows. beforeLoadMoreSelectAll is only written to the
        // log.
        if (isLoadMore) {

            val beforeLoadMoreSelectAll = isAllSelected
            backpackItems.addAll(pageItems)
            Log.d(
                "UnshippedBlindBox",
                "加载更多数据 - 新增商品数: ${pageItems.size}, 加载前全选状态: $beforeLoadMoreSelectAll",
            )
        } else {
            // A first-page load replaces every row and closes the progress dialog that was opened
            // in loadBackpackData.
            backpackItems.clear()
            backpackItems.addAll(pageItems)
            hideDialog()
        }

        // filterItems runs before updateStatistics, so select-all is judged against the new
        // visible rows. For example, if everything was selected and a load-more adds unselected
        // rows, isAllSelected becomes false.
        filterItems()
        updateNoDataVisibility()

        updateStatistics()

        Log.d(
            "UnshippedBlindBox",
            "数据更新完成，总商品数: ${backpackItems.size}, 是否有更多: $hasMoreData, 当前全选状态: $isAllSelected",
        )
    }

    /**
     * A refresh just ends the pull-down. A load-more ends the pull-up and disables further loading
     * when hasMoreData is false or the page has reached totalPages. For example, currentPage 2 of
     * 2 disables it, and currentPage 1 of 2 leaves it on.
     */
    private fun finishRefreshOrLoadMore(isRefresh: Boolean) {
        Log.d(
            "UnshippedBlindBox",
            "finishRefreshOrLoadMore开始执行，isRefresh: $isRefresh, currentPage: $currentPage, totalPages: $totalPages, hasMoreData: $hasMoreData",
        )
        if (isRefresh) {
            Log.d("UnshippedBlindBox", "执行刷新完成逻辑")
            refreshLayout?.finishRefresh()
            Log.d("UnshippedBlindBox", "刷新完成")
        } else {
            Log.d(
                "UnshippedBlindBox",
                "加载更多完成，当前页: $currentPage, 总页数: $totalPages, 是否有更多数据: $hasMoreData",
            )
            if (!hasMoreData || currentPage >= totalPages) {
                refreshLayout?.setEnableLoadMore(false)
                refreshLayout?.finishLoadMore()
                Log.d("UnshippedBlindBox", "没有更多数据，禁用上拉加载更多")
            } else {
                refreshLayout?.finishLoadMore()
                Log.d("UnshippedBlindBox", "finishLoadMore调用完成")
            }
        }
        Log.d("UnshippedBlindBox", "finishRefreshOrLoadMore执行完成")
    }

    private fun parseTimeToTimestamp(timeStr: String): Long {
        return try {

            if (timeStr.matches(Regex("\\d+"))) {
                val time = timeStr.toLong()
                if (time < 10000000000L) time * 1000 else time
            } else if (timeStr.contains(" ") && timeStr.contains(":")) {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                sdf.parse(timeStr)?.time ?: 0L
            } else if (timeStr.contains("-") && timeStr.length == 10) {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                sdf.parse(timeStr)?.time ?: 0L
            } else {
                timeStr.toLongOrNull() ?: 0L
            }
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Depends on filteredItems only. A search that matches nothing shows the empty view even when
     * rows are loaded.
     */
    fun updateNoDataVisibility() {
        val isEmpty = filteredItems.isEmpty()
        rvBackpack?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        backpackNoData?.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    /**
     * Bands by price. For example, 120.0 gives 传说级别, 75.0 gives 稀有一级 and 49.99 gives 普通等级.
     */
    private fun getLevelByPrice(price: Double): String {
        return when {
            price >= 100 -> "传说级别"
            price >= 50 -> "稀有一级"
            else -> "普通等级"
        }
    }

    /**
     * Commodity state 1 maps to 预售 and 2 maps to 现货. Every other value, including the
     * missing-commodity default of 0, maps to 其他.
     */
    private fun getCategoryByState(state: Int): String {
        return when (state) {
            1 -> "预售"
            2 -> "现货"
            else -> "其他"
        }
    }

    /**
     * Select-all is applied to the visible rows of the current mode only. Package mail skips rows
     * whose commodityState is 1, and both modes store each row's full quantity. Unticking empties
     * that mode's list and map. In browse mode neither list changes, and the flag set here is
     * recalculated to false by updateStatistics, which runs through notifyParentSelectionChanged.
     */
    fun updateSelectAllStatus(isAllSelected: Boolean) {
        Log.d("UnshippedBlindBox", "更新全选状态: $isAllSelected")

        // 根据当前模式保存选中商品到对应的列表
        when (selectedCategory) {
            "打包邮寄" -> {
                if (isAllSelected) {
                    // 全选当前过滤后的商品（打包邮寄不选择预售商品）
                    val selectedItems = filteredItems.filter { it.commodityState != 1 }
                    packMailSelectedItems.clear()
                    packMailSelectedItems.addAll(selectedItems)
                    packMailSelectedQuantities.clear()
                    selectedItems.forEach { item ->
                        packMailSelectedQuantities[item.uniqueKey] = item.quantity
                    }
                } else {
                    // 取消全选，清空当前模式的选中商品
                    packMailSelectedItems.clear()
                    packMailSelectedQuantities.clear()
                }
            }

            "赏品交易" -> {
                if (isAllSelected) {
                    // 全选当前过滤后的商品
                    tradeSelectedItems.clear()
                    tradeSelectedItems.addAll(filteredItems)
                    tradeSelectedQuantities.clear()
                    filteredItems.forEach { item ->
                        tradeSelectedQuantities[item.uniqueKey] = item.quantity
                    }
                } else {
                    // 取消全选，清空当前模式的选中商品
                    tradeSelectedItems.clear()
                    tradeSelectedQuantities.clear()
                }
            }
        }

        // Set before the adapter call so the adapter update and the icon match.
        // notifyParentSelectionChanged then recomputes the flag from the lists.
        this.isAllSelected = isAllSelected

        // 更新适配器中所有商品的选中状态
        backpackAdapter?.updateAllItemsSelection(isAllSelected)

        // 更新全选按钮UI
        updateSelectAllUI()
        notifyParentSelectionChanged()
    }

    /**
     * Recomputes the counters, the bottom bar and select-all through updateStatistics. It is the
     * adapter's bulk-selection callback and the final step of every dialog callback.
     */
    private fun notifyParentSelectionChanged() {
        updateStatistics()
        if (parentFragment is BackpackFragment) {

            val (selectedItems, selectedQuantities) =
                when (selectedCategory) {
                    "打包邮寄" -> Pair(packMailSelectedItems, packMailSelectedQuantities)
                    "赏品交易" -> Pair(tradeSelectedItems, tradeSelectedQuantities)
                    else -> Pair(emptyList<BackpackItemBean>(), emptyMap<String, Int>())
                }

            val selectedTotalCount = selectedQuantities.values.sum()
            val selectedTotalPrice =
                selectedItems.sumOf { item ->
                    val quantity = selectedQuantities[item.uniqueKey] ?: 0
                    item.price * quantity
                }

            val allItemsSelected =
                if (filteredItems.isNotEmpty()) {
                    selectedItems.size == filteredItems.size
                } else {
                    false
                }
        }
    }

    /**
     * Tapping select-all toggles select-all, the main button submits, and the count text opens the
     * quantity dialog. The bar is drawn once here with zero counts.
     */
    private fun initBottomBar() {
        llSelectAll?.setOnClickListener { toggleSelectAll() }
        btnPackageMail?.setOnClickListener { onPackageMailClick() }
        tvSelectedCount?.setOnClickListener { showProductSelectionDialog() }

        updateBottomBarUI()
    }

    private fun toggleSelectAll() {
        val newSelectAllState = !isAllSelected
        updateSelectAllStatus(newSelectAllState)
    }

    /**
     * Reads the isAllSelected field as it is now, so it must run after any change to that flag.
     */
    private fun updateSelectAllUI() {
        val selectAllResId =
            if (isAllSelected) R.drawable.ic_cart_radio_checked
            else R.drawable.ic_cart_radio_unchecked
        ivSelectAll?.setImageResource(selectAllResId)
    }

    /**
     * The price text is not taken from totalPrice. Only the count matters: 1 or 2 selected shows
     * ¥10, while 0 or 3 and more show ¥0.
     */
    private fun updateBottomBarUI() {
        tvSelectedCount?.text = "已选${selectedCount}件"

        val displayPrice = if (selectedCount <= 2 && selectedCount != 0) "10" else "0"
        tvTotalPrice?.text = "¥$displayPrice"

        updateSelectAllUI()
    }

    /**
     * Derives the counters from the current mode's list and quantity map. A listed row without a
     * map entry counts as 0. For example, in package mail, row A at price 20.0 with quantity 2 and
     * row B at 5.0 with quantity 1 give a count of 3 and a total of 45.0. Browse mode always
     * yields 0 and 0.0.
     */
    private fun updateStatistics() {

        val selectedItems =
            when (selectedCategory) {
                "打包邮寄" -> packMailSelectedItems
                "赏品交易" -> tradeSelectedItems
                else -> emptyList<BackpackItemBean>()
            }

        selectedCount =
            when (selectedCategory) {
                "打包邮寄" ->
                    packMailSelectedItems.sumOf {
                        packMailSelectedQuantities[it.uniqueKey] ?: 0
                    }

                "赏品交易" ->
                    tradeSelectedItems.sumOf { tradeSelectedQuantities[it.uniqueKey] ?: 0 }

                else -> 0
            }

        totalPrice =
            when (selectedCategory) {
                "打包邮寄" ->
                    packMailSelectedItems.sumOf { item ->
                        item.price * (packMailSelectedQuantities[item.uniqueKey] ?: 0)
                    }

                "赏品交易" ->
                    tradeSelectedItems.sumOf { item ->
                        item.price * (tradeSelectedQuantities[item.uniqueKey] ?: 0)
                    }

                else -> 0.0
            }

        // Package mail cannot select rows whose commodityState is 1, so select-all ignores them.
        // Trade counts every visible row.
        val selectableItems =
            when (selectedCategory) {
                "打包邮寄" -> filteredItems.filter { it.commodityState != 1 }
                "赏品交易" -> filteredItems
                else -> emptyList()
            }

        val selectableItemKeys = selectableItems.map { it.uniqueKey }.toSet()
        val selectedItemKeys = selectedItems.map { it.uniqueKey }.toSet()

        val previousSelectAllState = isAllSelected

        // Select-all holds only when at least one visible row is selectable and each selectable
        // key is among the selected keys. For example, visible keys {a, b, c}, with c in state 1
        // in package mail and {a, b} selected, give true. An empty grid gives false.
        isAllSelected =
            selectableItems.isNotEmpty() && selectableItemKeys.all { selectedItemKeys.contains(it) }

        if (previousSelectAllState != isAllSelected) {
            Log.d("UnshippedBlindBox", "全选状态变化: $previousSelectAllState -> $isAllSelected")
            Log.d(
                "UnshippedBlindBox",
                "  可选商品数: ${selectableItems.size}, 已选商品数: ${selectedItems.size}",
            )
            Log.d(
                "UnshippedBlindBox",
                "  可选商品键: ${selectableItemKeys.take(5)}${if (selectableItemKeys.size > 5) "..." else ""}",
            )
            Log.d(
                "UnshippedBlindBox",
                "  已选商品键: ${selectedItemKeys.take(5)}${if (selectedItemKeys.size > 5) "..." else ""}",
            )
        }

        updateBottomBarUI()

        updateSelectAllUI()

        Log.d(
            "UnshippedBlindBox",
            "统计更新 - 模式: $selectedCategory, 选中商品种类: ${selectedItems.size}, 选中商品总数量: $selectedCount, 总价: $totalPrice, 全选状态: $isAllSelected",
        )
    }

    /**
     * Recomputes statistics first, then sends the current mode's selection to the next screen.
     * Trade sends copies of the selected rows with the quantity set to the chosen amount. Package
     * mail builds ShoppingCartBean entries with the order ids cut down to that amount. An empty
     * selection only shows a toast.
     */
    private fun onPackageMailClick() {
        updateStatistics()

        if (selectedCategory == "赏品交易") {
            if (tradeSelectedItems.isEmpty()) {
                toast("请先选择要交易的商品")
                return
            }

            val selectedItemsToTrade =
                tradeSelectedItems.map { item ->
                    val actualQuantity = tradeSelectedQuantities[item.uniqueKey] ?: item.quantity
                    item.copy(quantity = actualQuantity)
                }

            Log.d("UnshippedBlindBox", "跳转到发布交易页面，选中商品数量: ${selectedItemsToTrade.size}")
            PublishTradeActivity.start(requireContext(), ArrayList(selectedItemsToTrade))
        } else {
            if (packMailSelectedItems.isEmpty()) {
                toast("请先选择要打包邮寄的商品")
                return
            }

            val packMailItems =
                packMailSelectedItems.map { item ->
                    val actualQuantity = packMailSelectedQuantities[item.uniqueKey] ?: item.quantity

                    // Pairing is used only under 赏品等级 or 同类物品 when the row carries per-order odl
                    // ids. For example, od ids [a, b, c], odl ids [x, y, z] and a quantity of 2
                    // send [a, b] and [x, y]. zip stops at the shorter list, so uneven lists send
                    // fewer pairs.
                    val needOdlIdMapping =
                        selectedFilterCategory in listOf("赏品等级", "同类物品") && item.odlIdList.isNotEmpty()
                    val (odIdsForRequest, odlIdsForRequest) =
                        if (needOdlIdMapping) {

                            val pairs =
                                item.odIdList.zip(item.odlIdList).take(actualQuantity).map { (odId, odlId) ->
                                    Pair(odId, odlId)
                                }
                            Pair(
                                pairs.map { it.first },
                                pairs.map { it.second }
                            )
                        } else {

                            // Without pairing, the first quantity order ids are sent, for example
                            // 2 of [a, b, c] gives [a, b]. The odl id list goes out empty.
                            val odIds =
                                if (actualQuantity <= item.odIdList.size) {
                                    item.odIdList.take(actualQuantity)
                                } else {
                                    item.odIdList
                                }
                            Pair(odIds, emptyList<String>())
                        }

                    Log.d(
                        "UnshippedBlindBox",
                        "打包邮寄商品: ${item.name}, 数量: $actualQuantity/${item.quantity}, 类型: $selectedFilterCategory",
                    )

                    // The main order id is the first id sent. It falls back to the row's own od_id
                    // when none is sent.
                    val actualOdId = odIdsForRequest.firstOrNull() ?: item.od_id

                    // The paired case takes the first odl id sent. Otherwise the row's own odl_id
                    // is used, which the parser set to the SKU's or entry's odl id.
                    val actualOdlId =
                        if (selectedFilterCategory in listOf("赏品等级", "同类物品") &&
                            odlIdsForRequest.isNotEmpty()
                        ) {

                            odlIdsForRequest.firstOrNull() ?: item.odl_id
                        } else {

                            item.odl_id
                        }
                    Log.d("UnshippedBlindBox", "  实际odl_id: $actualOdlId")

                    if (needOdlIdMapping) {
                        Log.d("UnshippedBlindBox", "  配对处理 - odlIdList: $odlIdsForRequest")
                        Log.d("UnshippedBlindBox", "  配对处理 - odIdList: $odIdsForRequest")
                    } else {
                        Log.d("UnshippedBlindBox", "  单个odl_id模式 - odIdList: $odIdsForRequest")
                    }

                    // The numeric id is the hash of uniqueKey, so two keys could in principle
                    // share one. The uniqueKey itself is passed as well.
                    ShoppingCartBean(
                        item.uniqueKey.hashCode().toLong(),
                        item.uniqueKey,
                        item.uniqueKey,
                        item.name,
                        item.specification,
                        item.level,
                        item.imageUrl,
                        item.price,
                        actualQuantity,
                        item.isSelected,
                        2,
                        item.quantity,
                        item.id,
                        actualOdId,
                        odIdsForRequest,
                        actualOdlId,
                        odlIdsForRequest,
                    )
                }

            PackageMailActivity.start(requireContext(), ArrayList(packMailItems))
        }
    }

    /**
     * Lists the current mode's selected rows with editable quantities. It does nothing in browse
     * mode, with nothing selected, or when every selected row has a quantity of 0 or less. Each
     * callback edits the mode's list and map and then recomputes the bottom bar.
     */
    private fun showProductSelectionDialog() {
        val (currentModeItems, currentModeQuantities) =
            when (selectedCategory) {
                "打包邮寄" -> Pair(packMailSelectedItems, packMailSelectedQuantities)
                "赏品交易" -> Pair(tradeSelectedItems, tradeSelectedQuantities)
                else -> {
                    Log.w("UnshippedBlindBoxFragment", "Cannot show dialog in browse mode: $selectedCategory")
                    return
                }
            }

        if (currentModeItems.isEmpty()) {
            Log.w("UnshippedBlindBoxFragment", "No items selected for mode: $selectedCategory")
            return
        }

        val productItems =
            currentModeItems.mapNotNull { item ->

                if (item.quantity <= 0) {
                    Log.w("UnshippedBlindBoxFragment", "Item ${item.name} has invalid quantity: ${item.quantity}")
                    return@mapNotNull null
                }

                // A missing quantity starts at 1, and any stored value is clamped to the row's
                // quantity. For example, a stored 5 on a row of quantity 3 becomes 3 and is
                // written back to the map, so the dialog and the totals agree.
                val storedQuantity = currentModeQuantities[item.uniqueKey] ?: 1
                val selectedQuantity = storedQuantity.coerceIn(1, item.quantity)

                if (storedQuantity != selectedQuantity) {
                    when (selectedCategory) {
                        "打包邮寄" -> packMailSelectedQuantities[item.uniqueKey] = selectedQuantity
                        "赏品交易" -> tradeSelectedQuantities[item.uniqueKey] = selectedQuantity
                    }
                }
                ProductSelectionDialog.ProductItem(
                    item.uniqueKey,
                    item.name,
                    "",
                    item.specification,
                    item.imageUrl,
                    selectedQuantity,
                    item.quantity,
                    true,
                )
            }

        val titlePrefix =
            when (selectedCategory) {
                "打包邮寄" -> "已选择打包邮寄"
                "赏品交易" -> "已选择交易"
                else -> "已选择"
            }

        if (productItems.isEmpty()) {
            Log.w("UnshippedBlindBoxFragment", "No valid products to show in dialog for mode: $selectedCategory")
            return
        }

        Log.d("UnshippedBlindBoxFragment", "Showing ProductSelectionDialog for mode: $selectedCategory with ${productItems.size} items")

        ProductSelectionDialog.Builder(requireContext())
            .setProductList(productItems)
            .setTitlePrefix(titlePrefix)
            .setOnSelectionListener(
                object : ProductSelectionDialog.OnSelectionListener {
                    // Looks up the row in backpackItems by uniqueKey. A newly added row first gets
                    // quantity 1 from updateItemSelection, which is then replaced by the dialog's
                    // quantity clamped between 1 and the row's quantity. Deselecting removes both
                    // the row and its quantity.
                    override fun onSelectionChanged(product: ProductSelectionDialog.ProductItem, isSelected: Boolean) {

                        val targetItem = backpackItems.find { it.uniqueKey == product.id }
                        targetItem?.let { item ->

                            updateItemSelection(item, isSelected)

                            if (isSelected) {
                                val newQuantity = product.quantity.coerceIn(1, item.quantity)
                                when (selectedCategory) {
                                    "打包邮寄" -> packMailSelectedQuantities[item.uniqueKey] = newQuantity
                                    "赏品交易" -> tradeSelectedQuantities[item.uniqueKey] = newQuantity
                                }
                            }

                            backpackAdapter?.notifyDataSetChanged()
                            updateStatistics()
                            updateBottomBarUI()
                            notifyParentSelectionChanged()
                        }
                    }

                    // Clamps to the range 0 up to the row's quantity. For example, 7 on a row of 4
                    // stores 4, and 0 deselects the row. A positive value is stored only when the
                    // row is already in the mode's list, so this callback never adds a selection.
                    override fun onQuantityChanged(product: ProductSelectionDialog.ProductItem, newQuantity: Int) {

                        val targetItem = backpackItems.find { it.uniqueKey == product.id }
                        targetItem?.let { item ->
                            val validQuantity = newQuantity.coerceIn(0, item.quantity)

                            if (validQuantity > 0) {

                                when (selectedCategory) {
                                    "打包邮寄" -> {
                                        if (packMailSelectedItems.contains(item)) {
                                            packMailSelectedQuantities[item.uniqueKey] = validQuantity
                                        }
                                    }
                                    "赏品交易" -> {
                                        if (tradeSelectedItems.contains(item)) {
                                            tradeSelectedQuantities[item.uniqueKey] = validQuantity
                                        }
                                    }
                                }
                            } else {

                                updateItemSelection(item, false)
                            }

                            backpackAdapter?.notifyDataSetChanged()
                            updateStatistics()
                            updateBottomBarUI()
                            notifyParentSelectionChanged()
                        }
                    }

                    // Clears the item flags before emptying the list, so the grid shows no ticks
                    // after notifyDataSetChanged.
                    override fun onClearAll() {

                        when (selectedCategory) {
                            "打包邮寄" -> {
                                packMailSelectedItems.forEach { item -> item.isSelected = false }
                                packMailSelectedItems.clear()
                                packMailSelectedQuantities.clear()
                            }
                            "赏品交易" -> {
                                tradeSelectedItems.forEach { item -> item.isSelected = false }
                                tradeSelectedItems.clear()
                                tradeSelectedQuantities.clear()
                            }
                        }

                        backpackAdapter?.notifyDataSetChanged()
                        updateStatistics()
                        updateBottomBarUI()
                        notifyParentSelectionChanged()
                    }

                    override fun onDialogClosed(selectedProducts: List<ProductSelectionDialog.ProductItem>) {
                        Log.d("UnshippedBlindBoxFragment", "ProductSelectionDialog closed with ${selectedProducts.size} selected products")
                    }
                },
            )
            .show()
    }

    /**
     * Sets the item's flag and updates the current mode's list and map. A newly added row gets
     * quantity 1 unless a quantity is already stored. Adding a row that is already listed changes
     * nothing, and in browse mode only the flag changes.
     */
    private fun updateItemSelection(item: BackpackItemBean, isSelected: Boolean) {

        item.isSelected = isSelected

        when (selectedCategory) {
            "打包邮寄" -> {
                if (isSelected) {
                    if (!packMailSelectedItems.contains(item)) {
                        packMailSelectedItems.add(item)
                        if (!packMailSelectedQuantities.containsKey(item.uniqueKey)) {
                            packMailSelectedQuantities[item.uniqueKey] = 1
                        }
                    }
                } else {
                    packMailSelectedItems.remove(item)
                    packMailSelectedQuantities.remove(item.uniqueKey)
                }
            }
            "赏品交易" -> {
                if (isSelected) {
                    if (!tradeSelectedItems.contains(item)) {
                        tradeSelectedItems.add(item)
                        if (!tradeSelectedQuantities.containsKey(item.uniqueKey)) {
                            tradeSelectedQuantities[item.uniqueKey] = 1
                        }
                    }
                } else {
                    tradeSelectedItems.remove(item)
                    tradeSelectedQuantities.remove(item.uniqueKey)
                }
            }
        }
    }

    /**
     * Public entry that overwrites the counters and the select-all flag directly, then redraws the
     * bar. The next updateStatistics call recomputes all three from the selection lists.
     */
    fun updateSelectionFromChild(
        count: Int,
        price: Double,
        allSelected: Boolean,
    ) {
        selectedCount = count
        totalPrice = price
        isAllSelected = allSelected
        updateBottomBarUI()
    }

    /**
     * Handles a tick on the grid. Unlike the dialog path, a newly ticked row stores its full
     * quantity. For example, a row with 4 orders counts as 4 at once. A row already in the list
     * keeps its stored quantity, and browse mode changes nothing.
     */
    private fun handleItemSelectionChanged(item: BackpackItemBean, isSelected: Boolean) {
        if (selectedCategory == "打包邮寄") {
            if (isSelected) {
                if (!packMailSelectedItems.contains(item)) {
                    packMailSelectedItems.add(item)
                    packMailSelectedQuantities[item.uniqueKey] = item.quantity
                }
            } else {
                packMailSelectedItems.remove(item)
                packMailSelectedQuantities.remove(item.uniqueKey)
            }
        } else if (selectedCategory == "赏品交易") {
            if (isSelected) {
                if (!tradeSelectedItems.contains(item)) {
                    tradeSelectedItems.add(item)
                    tradeSelectedQuantities[item.uniqueKey] = item.quantity
                }
            } else {
                tradeSelectedItems.remove(item)
                tradeSelectedQuantities.remove(item.uniqueKey)
            }
        }

        updateStatistics()
    }

    /**
     * Clears both modes at once, not just the one being left, so switching between package mail
     * and trade never carries a selection over.
     */
    private fun clearStatisticsForMode() {

        packMailSelectedItems.clear()
        tradeSelectedItems.clear()
        packMailSelectedQuantities.clear()
        tradeSelectedQuantities.clear()

        isAllSelected = false

        selectedCount = 0
        totalPrice = 0.0

        updateStatistics()

        updateSelectAllUI()

        Log.d("UnshippedBlindBox", "清除统计记录 - 模式: $selectedCategory")
    }

    /**
     * Re-ticks each loaded row whose uniqueKey appears in the given list and unticks all the
     * others. The adapter is then told to redraw every row.
     */
    private fun restoreSelectionForMode(selectedItems: List<BackpackItemBean>) {

        backpackItems.forEach { item -> item.isSelected = false }

        selectedItems.forEach { selectedItem ->
            backpackItems.find { it.uniqueKey == selectedItem.uniqueKey }?.let { betItem ->
                betItem.isSelected = true
            }
        }

        backpackAdapter?.notifyDataSetChanged()

        Log.d(
            "UnshippedBlindBox",
            "恢复选中状态 - 模式: $selectedCategory, 恢复数量: ${selectedItems.size}"
        )
    }

    /**
     * Loads a rule article by name into the backpack or trade marquee. A cached parse is shown
     * straight away with no request. Otherwise the response's entry for that name is parsed as
     * HTML, cached and shown. A missing or empty article leaves the text unchanged.
     */
    private fun loadBlindBoxAnnouncement(name: String, isBackpackRules: Boolean = true) {
        // 先检查缓存
        htmlTextCache[name]?.let { cachedText ->
            if (isBackpackRules) {
                tvBackpackRules?.text = cachedText
                // toString keeps only the plain text, so the cached string shown later by
                // selectCategory has no HTML styling, while htmlTextCache keeps the styled
                // version.
                cachedBackpackRulesText = cachedText.toString()
            } else {
                tvTradeRules?.text = cachedText
                cachedTradeRulesText = cachedText.toString()
            }
            return
        }

        EasyHttp.post(context as? LifecycleOwner)
            .api(ShowArticleStrApi().setName(name))
            .request(
                object : HttpCallback<HttpData<ShowArticleStrApi.Bean>>(this) {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        val articleData = result?.getData()
                        if (articleData != null) {
                            // The response data is indexed by the same name that was requested.
                            articleData[name]?.let { article ->
                                if (article.isNotEmpty()) {
                                    val formattedText = HtmlCompat.fromHtml(article, HtmlCompat.FROM_HTML_MODE_LEGACY)
                                    // 缓存解析后的结果
                                    htmlTextCache[name] = formattedText
                                    if (isBackpackRules) {
                                        tvBackpackRules?.text = formattedText
                                        cachedBackpackRulesText = formattedText.toString()
                                    } else {
                                        tvTradeRules?.text = formattedText
                                        cachedTradeRulesText = formattedText.toString()
                                    }
                                }
                            }
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // 静默处理错误，不影响应用正常运行
                    }
                }
            )
    }

    /**
     * Re-enables load-more on the layout passed in, then reloads the first page. That reload also
     * clears every selection.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        Log.d("UnshippedBlindBox", "下拉刷新背包数据")
        currentPage = 1
        hasMoreData = true

        refreshLayout.setEnableLoadMore(true)
        loadBackpackData(isLoadMore = false)
    }

    /**
     * All paging checks, including the page increment, happen inside loadBackpackData.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        Log.d("UnshippedBlindBox", "上拉加载更多，当前页: $currentPage, 总页数: $totalPages")

        loadBackpackData(isLoadMore = true)
    }

    /**
     * Reloads the first page with the current mode and filter on every resume. As a result,
     * returning from another screen refreshes the rows and clears the selection.
     */
    override fun onResume() {
        super.onResume()

        loadBackpackData()
    }

    /**
     * Dropping the adapter makes every later adapter call a no-op.
     */
    override fun onDestroy() {
        super.onDestroy()
        backpackAdapter = null
    }

    private fun getSaleStatePriority(commodityMsgState: Int): Int {

        return when (commodityMsgState) {
            10 -> 0
            else -> 1
        }
    }

    override fun initData() {}
}
