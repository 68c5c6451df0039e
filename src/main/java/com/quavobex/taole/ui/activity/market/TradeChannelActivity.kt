/*
 * Shows trade cards in three tabs (square, my published, my participated), each with its own row
 * of status options, and filters the shown cards by goods name as the user types. Startup reads
 * the tab and status from the intent and selects them. Each selection sets currentTab and
 * currentStatus, refills the status adapter and calls loadContentByTabAndStatus. That call marks
 * one request as in flight and sends one EasyHttp POST for the tab. Its callbacks go through
 * finishLoad, which either reloads for a newer selection or lets the answer be converted into
 * TradeCardItem lists and passed to updateTradeCardAdapter. That method also keeps the unfiltered
 * copy the search box filters.
 */
package com.quavobex.taole.ui.activity.market

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.BackpackItemBean
import com.quavobex.taole.bean.TradeChannelStatusBean
import com.quavobex.taole.http.api.market.GoodsMarketFilterApi
import com.quavobex.taole.http.api.market.MarketReleaseQueryApi
import com.quavobex.taole.http.api.market.QueryParticipateBiddingApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.OrderAuction
import com.quavobex.taole.ui.adapter.TradeCardAdapter
import com.quavobex.taole.ui.adapter.TradeCardGoodsItem
import com.quavobex.taole.ui.adapter.TradeCardItem
import com.quavobex.taole.ui.adapter.TradeChannelStatusAdapter
import com.quavobex.taole.ui.adapter.TradeChannelTabAdapter
import com.quavobex.taole.ui.dialog.backpack.BackpackTradeDialog

/**
 * 交易频道页面
 * 包含广场、我发布的、我参与的三个模块
 * 每个模块都有独立的状态类型切换功能
 */
class TradeChannelActivity : AppActivity(), OnRefreshListener, BaseAdapter.OnItemClickListener {
    /**
     * Created in setupContentRecyclerView, which runs after the first load has already been
     * started, so updateTradeCardAdapter checks isInitialized before touching it.
     */
    private lateinit var tradeCardAdapter: TradeCardAdapter
    
    // UI组件
    private lateinit var rvTabType: RecyclerView        // 类型选择列表
    private lateinit var rvStatusType: RecyclerView     // 状态类型列表
    private lateinit var rvTradeChannel: RecyclerView   // 交易频道内容列表
    /**
     * Every HTTP callback that is not dropped by finishLoad calls finishRefresh on it, whether the
     * request succeeded or failed.
     */
    lateinit var srlTradeChannel: SmartRefreshLayout

    /**
     * Looked up on first use; callers reach it with safe calls and only toggle its visibility
     * against rvTradeChannel.
     */
    private val tradeChannelNoData by lazy {findViewById<View>(R.id.trade_channel_no_data)}
    private lateinit var etSearchInput: EditText        // 搜索输入框

    // 适配器
    private lateinit var tabAdapter: TradeChannelTabAdapter        // 类型选择适配器
    /**
     * Nullable because the first selection runs inside setupTabRecyclerView, before this adapter
     * exists; updateStatusByTab skips the status list while it is null.
     */
    private var statusAdapter: TradeChannelStatusAdapter? = null  // 状态类型适配器

    // 当前选中状态
    private var currentTab = 0        // 当前Tab类型：0-广场，1-我发布的，2-我参与的
    /**
     * Index into the current tab's status list, so its valid range depends on currentTab: 0..2 for
     * tabs 0 and 2, only 0 for tab 1, as selectStatus checks.
     */
    private var currentStatus = 0     // 当前状态类型
    
    // 数据管理
    private var originalTradeCardItems = mutableListOf<TradeCardItem>()  // 原始数据备份
    /**
     * Written only by the text watcher, which passes it straight to filterTradeCardItems; loads
     * and adapter updates do not read it.
     */
    private var currentSearchKeyword = ""  // 当前搜索关键字
    /**
     * Set to true in loadContentByTabAndStatus and cleared only in finishLoad, so exactly one
     * request per screen can be pending.
     */
    var isLoading = false
    // The tab and status that the request in flight loads
    private var loadingSelection = 0 to 0

    
    companion object {
        private const val TAG = "TradeChannelActivity"
        /**
         * Extra keys shared by the two-argument start overload and by initView and initData, which
         * read them with a default of 0.
         */
        private const val INTENT_KEY_SELECTED_TAB = "selectedTab"
        private const val INTENT_KEY_SELECTED_STATUS = "selectedStatus"
        /**
         * Compared in onActivityResult to decide whether a returning result should trigger a
         * reload.
         */
        private const val REQUEST_CODE_TRADE_DETAIL = 1001

        /**
         * 启动交易频道页面
         */
        fun start(context: Context) {
            // No extras are put, so initView and initData fall back to tab 0 and status 0.
            val intent = Intent(context, TradeChannelActivity::class.java)
            context.startActivity(intent)
        }
        
        /**
         * 启动交易频道页面（指定初始Tab和状态）
         * @param selectedTab 初始选中的Tab：0-广场，1-我发布的，2-我参与的
         * @param selectedStatus 初始选中的状态
         */
        fun start(context: Context, selectedTab: Int, selectedStatus: Int) {
            // Both values travel as Int extras; a status above 0 makes setupTabRecyclerView keep
            // it instead of resetting it.
            val intent = Intent(context, TradeChannelActivity::class.java)
            intent.putExtra(INTENT_KEY_SELECTED_TAB, selectedTab)
            intent.putExtra(INTENT_KEY_SELECTED_STATUS, selectedStatus)
            context.startActivity(intent)
        }
    }

    /**
     * The view ids looked up in initView must exist in this layout, except iv_back and
     * iv_trade_channel_release, which are reached with safe calls.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_trade_channel
    }

    /**
     * Reads the extras again with the same default 0 as initData and wires the views in a fixed
     * order that the selection logic depends on.
     */
    override fun initView() {
        // 获取传递的参数
        val selectedTab = intent.getIntExtra(INTENT_KEY_SELECTED_TAB, 0)
        val selectedStatus = intent.getIntExtra(INTENT_KEY_SELECTED_STATUS, 0)
        
        // 初始化视图组件
        rvTabType = findViewById(R.id.rv_trade_channel_type_01)
        rvStatusType = findViewById(R.id.rv_trade_channel_type_02)
        rvTradeChannel = findViewById(R.id.rv_trade_channel)
        srlTradeChannel = findViewById(R.id.srl_trade_channel)
        etSearchInput = findViewById(R.id.et_search_input)
        
        // 初始化RecyclerView
        setupTabRecyclerView(selectedTab, selectedStatus)
        // Fills the status row from the currentTab and currentStatus that the selection above just
        // set, since that selection skipped the still-null status adapter.
        setupStatusRecyclerView()
        // The content adapter must exist before any answer is shown, otherwise
        // updateTradeCardAdapter ignores the data and no backup is saved.
        setupContentRecyclerView()
        
        // 设置下拉刷新监听
        srlTradeChannel.setOnRefreshListener(this)
        
        // 返回按钮点击事件
        findViewById<View>(R.id.iv_back)?.setOnClickListener {
            // Only closes this screen; no result is set here.
            finish()
        }
        
        // 悬浮按钮点击事件 - 显示背包交易对话框
        findViewById<ImageView>(R.id.iv_trade_channel_release)?.setOnClickListener {
            // The dialog's publish callback reloads the current selection after items are
            // published.
            showBackpackTradeDialog()
        }
        
        // 初始化搜索功能
        initSearchFunction()
    }

    /**
     * Writes the intent values into currentTab and currentStatus without reloading or touching any
     * adapter.
     */
    override fun initData() {
        // 获取传递的参数
        val selectedTab = intent.getIntExtra(INTENT_KEY_SELECTED_TAB, 0)
        val selectedStatus = intent.getIntExtra(INTENT_KEY_SELECTED_STATUS, 0)
        
        // 设置初始Tab和状态
        currentTab = selectedTab
        // Only the fields change here, to the values that initView has already highlighted and
        // loaded.
        currentStatus = selectedStatus
        
        Log.d(TAG, "交易频道页面初始化完成，选中Tab: $selectedTab, 选中状态: $selectedStatus")
    }
    
    /**
     * 初始化搜索功能
     */
    private fun initSearchFunction() {
        // Every edit of the search box re-filters the stored backup at once; only afterTextChanged
        // does any work.
        etSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // 不需要处理
            }
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 不需要处理
            }
            
            override fun afterTextChanged(s: Editable?) {
                // The keyword is trimmed, so input made only of spaces counts as empty and
                // restores the full list.
                currentSearchKeyword = s.toString().trim()
                Log.d(TAG, "搜索关键字变化: $currentSearchKeyword")
                filterTradeCardItems(currentSearchKeyword)
            }
        })
    }
    
    /**
     * 根据关键字过滤交易卡片数据（只搜索商品名称）
     */
    private fun filterTradeCardItems(keyword: String) {
        // The empty case passes the backup without isOriginalData, so the backup itself is left as
        // it is.
        if (keyword.isEmpty()) {
            // 关键字为空，显示所有数据
            updateTradeCardAdapter(originalTradeCardItems)
            Log.d(TAG, "搜索关键字为空，显示所有数据，数量: ${originalTradeCardItems.size}")
            return
        }
        
        // 过滤包含关键字的商品（只搜索商品名称）
        val filteredItems = originalTradeCardItems.filter { item ->
            item.goodsList.any { goods ->
                goods.name.contains(keyword, ignoreCase = true)
            }
        }
        
        // A card stays if any one of its goods names contains the keyword, ignoring case; for
        // example, keyword "ab" keeps a card whose goods include "xABy". The filtered list is
        // shown without replacing the backup.
        updateTradeCardAdapter(filteredItems)
        Log.d(TAG, "搜索过滤完成，关键字: $keyword, 过滤后数量: ${filteredItems.size}")
    }

    /**
     * 初始化类型选择RecyclerView
     */
    private fun setupTabRecyclerView(selectedTab: Int = 0, selectedStatus: Int = 0) {
        // A tap on a tab goes to selectTab, which always resets the status to index 0 before
        // loading.
        tabAdapter = TradeChannelTabAdapter(this) { position ->
            selectTab(position)
        }
        
        // Three columns, one per tab, so all three tabs fit in a single row.
        rvTabType.layoutManager = GridLayoutManager(this, 3)
        rvTabType.adapter = tabAdapter
        
        // 根据传入参数设置初始选中项
        if (selectedStatus > 0) {
            // A nonzero start status is kept on any tab. selectTab would reset it to 0.
            selectTabWithStatus(selectedTab, selectedStatus)
        } else {
            // A start status of 0 needs no special path because selectTab selects status 0 anyway.
            selectTab(selectedTab)
        }
    }

    /**
     * 初始化状态类型RecyclerView
     */
    private fun setupStatusRecyclerView() {
        // The listener hands the tapped position to selectStatus, which checks it against the
        // current tab before loading.
        statusAdapter = TradeChannelStatusAdapter()
        rvStatusType.layoutManager = GridLayoutManager(this, 3)
        rvStatusType.adapter = statusAdapter
        
        // Only the position is used; the second lambda argument is not read here.
        statusAdapter?.setOnItemClickListener { position, status ->
            selectStatus(position)
        }
        
        // 初始更新状态选项
        updateStatusByTab(currentTab, currentStatus)
    }

    /**
     * 初始化内容列表RecyclerView
     */
    private fun setupContentRecyclerView() {
        // The activity itself is the item click listener, so taps arrive in onItemClick with the
        // adapter position.
        tradeCardAdapter = TradeCardAdapter(this)
        
        rvTradeChannel.layoutManager = LinearLayoutManager(this)
        tradeCardAdapter.setOnItemClickListener(this)
        rvTradeChannel.adapter = tradeCardAdapter
    }
    
    /**
     * 选择Tab和状态（用于初始化）
     */
    private fun selectTabWithStatus(tabPosition: Int, statusPosition: Int) {
        // Only tabs 0 to 2 exist; any other index returns before any field, adapter or request
        // changes.
        if (tabPosition < 0 || tabPosition > 2) {
            Log.e(TAG, "无效的Tab索引: $tabPosition")
            return
        }
        
        currentTab = tabPosition
        // The status list is filled with statusPosition passed in directly, because currentStatus
        // is assigned only after this call.
        tabAdapter.updateSelectedPosition(tabPosition)
        
        // 更新状态选项
        updateStatusByTab(currentTab, statusPosition)
        
        // 设置当前状态
        currentStatus = statusPosition
        
        // 加载初始数据
        loadContentByTabAndStatus(currentTab, currentStatus)
        
        // The titles are used only in the log line.
        val tabTitles = arrayOf("广场", "我发布的", "我参与的")
        val tabTitle = tabTitles.getOrNull(tabPosition)
        val statusTitle = getStatusTitle(tabPosition, statusPosition)
        
        Log.d(TAG, "选择Tab: $tabPosition - $tabTitle, 状态: $statusPosition - $statusTitle")
    }

    /**
     * 选择Tab类型
     */
    private fun selectTab(position: Int) {
        // Same 0..2 guard as selectTabWithStatus; a rejected index leaves the current selection
        // and its data in place.
        if (position < 0 || position > 2) {
            Log.e(TAG, "无效的Tab索引: $position")
            return
        }
        
        currentTab = position
        // Resetting here means that switching tabs always starts at the first status option of the
        // new tab.
        currentStatus = 0  // 重置状态为第一个
        
        // 更新Tab选择状态
        tabAdapter.updateSelectedPosition(position)
        
        // 更新状态选项
        updateStatusByTab(currentTab, currentStatus)
        // 加载对应的内容数据
        loadContentByTabAndStatus(currentTab, currentStatus)
        
        val tabTitles = arrayOf("广场", "我发布的", "我参与的")
        val tabTitle = tabTitles.getOrNull(position)
        val statusTitle = getStatusTitle(position, currentStatus)
        
        Log.d(TAG, "选择Tab: $position - $tabTitle, 重置状态为: $currentStatus - $statusTitle")
    }

    /**
     * 选择状态类型
     */
    private fun selectStatus(position: Int) {
        // maxStatus is the last valid index in the current tab's status list: 2 for the
        // three-option tabs, 0 for tab 1. For example, on tab 1 a tap at position 1 is logged and
        // ignored.
        val maxStatus = when (currentTab) {
            0 -> 2 // 广场：推荐、最新、一口价
            1 -> 0  // 我发布的：全部
            2 -> 2  // 我参与的：竞拍中、交易成功、交易结束
            else -> 0
        }
        
        // A rejected position leaves currentStatus and the highlighted option unchanged and starts
        // no request.
        if (position < 0 || position > maxStatus) {
            Log.e(TAG, "无效的状态索引: $position")
            return
        }
        
        // The field changes before the load, so if a request is in flight, finishLoad later sees
        // the new status and reloads for it.
        currentStatus = position
        
        // 更新状态适配器选择状态
        statusAdapter?.setSelectedPosition(position)
        
        // 加载对应的内容数据
        loadContentByTabAndStatus(currentTab, currentStatus)

        Log.d(TAG, "选择状态: $position - ${getStatusTitle(currentTab, position)}")
    }

    /**
     * 根据Tab类型更新状态选项
     */
    private fun updateStatusByTab(tabPosition: Int,currentStatus:Int = 0) {
        // The option list is rebuilt on every call: three entries for tabs 0 and 2, one for tab 1,
        // and an empty list for any other tab.
        val statusOptions = when (tabPosition) {
            0 -> { // 广场
                listOf(
                    TradeChannelStatusBean(0, "推荐", 0),
                    TradeChannelStatusBean(1, "最新", 1),
                    TradeChannelStatusBean(2, "一口价", 2)
                )
            }
            1 -> { // 我发布的
                listOf(
                    TradeChannelStatusBean(0, "全部", 0)
				)
            }
            2 -> { // 我参与的
                listOf(
                    TradeChannelStatusBean(0, "竞拍中", 0),
                    TradeChannelStatusBean(1, "交易成功", 1),
                    TradeChannelStatusBean(2, "交易结束", 2)
                )
            }
            else -> emptyList()
        }
        
        // The highlight is set after setData so it applies to the new list; while the adapter is
        // still null, nothing is shown and only a log line is written.
        statusAdapter?.let { adapter ->
            adapter.setData(statusOptions)
            // 设置选中的状态
            adapter.setSelectedPosition(currentStatus)
            
            Log.d(TAG, "更新状态选项，Tab: $tabPosition, 状态数量: ${statusOptions.size}, 选中状态: $currentStatus")
        } ?: run {
            Log.d(TAG, "statusAdapter未初始化，跳过状态更新")
        }
    }

    /**
     * 获取状态标题
     */
    private fun getStatusTitle(tabPosition: Int, statusPosition: Int): String {
        // The titles mirror the lists in updateStatusByTab; tab 1 returns its single title for any
        // status. An unknown status gives an empty string on tab 0 and "未知" elsewhere.
        return when (tabPosition) {
            0 -> when (statusPosition) {
                0 -> "推荐"
                1 -> "最新"
                2 -> "一口价"
                else -> ""
            }
            1 -> "全部"
            2 -> when (statusPosition) {
                0 -> "竞拍中"
                1 -> "交易成功"
                2 -> "交易结束"
                else -> "未知"
            }
            else -> "未知"
        }
    }

    /**
     * 加载对应的内容数据
     * 根据当前Tab和status状态加载相应的数据
     */
    private fun loadContentByTabAndStatus(tabPosition: Int, statusPosition: Int) {
        // 防止重复请求
        if (isLoading) {
            // While a request is in flight, every other load returns here without being queued.
            // That covers tab or status clicks, pull-to-refresh, onResume and a publish. The flag
            // is cleared in finishLoad, which loads a selection made meanwhile instead of showing
            // the old answer.
            Log.d(TAG, "正在加载中，跳过重复请求")
            return
        }
        
        // The tab title is computed only for the log line.
        val tabTitle = when (tabPosition) {
            0 -> "广场"
            1 -> "我发布的"
            2 -> "我参与的"
            else -> "未知"
        }
        val statusTitle = getStatusTitle(tabPosition, statusPosition)
        
        Log.d(TAG, "加载内容数据，Tab: $tabPosition ($tabTitle), Status: $statusPosition ($statusTitle)")
        
        // 设置加载状态
        isLoading = true
        // Records which selection this request is for, so finishLoad can tell whether the answer
        // still matches what is on screen.
        loadingSelection = tabPosition to statusPosition
        
        // 根据Tab和状态调用相应的API
        when (tabPosition) {
            // Each branch starts one asynchronous request whose callbacks end in finishLoad.
            0 -> {
                // 广场模块
                loadSquareDataFromApi(statusPosition)
            }
            1 -> {
                // 我发布的模块
                loadMyPublishedDataFromApi(statusPosition)
            }
            2 -> {
                // 我参与的模块
                loadMyParticipatedDataFromApi(statusPosition)
            }
        }
    }
    
    /**
     * Clears isLoading when an answer arrives. If the tab or status changed while it was in
     * flight, the current selection is loaded instead and true tells the caller to drop the answer.
     */
    private fun finishLoad(): Boolean {
        // Example: a request for (0, 0) is in flight and the user taps status 1. That load is
        // skipped, but currentStatus becomes 1. When the answer arrives, (0, 0) differs from (0,
        // 1), so a load for (0, 1) starts and the old answer is dropped. A pull-to-refresh spinner
        // keeps running until the newer request's callback stops it.
        isLoading = false
        // The pair is compared by value, so the answer is used only when both the tab and the
        // status equal the ones it was requested for.
        if (loadingSelection == (currentTab to currentStatus)) return false
        loadContentByTabAndStatus(currentTab, currentStatus)
        return true
    }

    /**
     * 从API加载广场数据
     */
    private fun loadSquareDataFromApi(statusPosition: Int) {
        // 根据状态位置映射到API的筛选类型
        // 状态索引：0-推荐、1-最新、2-一口价
        val filterType = when (statusPosition) {
            // Each status index becomes a filter string sent with setFilterType; an index outside
            // 0..2 falls back to the first one.
            0 -> "recommend"        // 推荐
            1 -> "newly_released"   // 最新
            2 -> "fixed_price"      // 一口价
            else -> "recommend"
        }
        
        // A refresh on this tab sends the same filter again, so the server answer fully replaces
        // the current list.
        Log.d(TAG, "调用API获取广场数据，筛选类型: $filterType")

        // 发送API请求
        EasyHttp.post(this)
            .api(GoodsMarketFilterApi().setFilterType(filterType))
            .request(object : OnHttpListener<GoodsMarketFilterApi.Bean> {
                // finishLoad runs first so that an answer for an old selection is dropped before
                // any view changes; a null result becomes an empty list, which shows the no-data
                // view.
                override fun onHttpSuccess(result: GoodsMarketFilterApi.Bean?) {
                    if (finishLoad()) return
                    srlTradeChannel.finishRefresh()
                    // true marks this as fresh server data, so it also replaces the backup that
                    // search filters.
                    updateTradeCardAdapter(convertApiDataToTradeCardItems(result?.getData() ?: emptyList()), true)
                }

                // On failure the flag clears and the refresh stops, but the list from the previous
                // answer stays on screen.
                override fun onHttpFail(e: Exception?) {
                    if (finishLoad()) return
                    srlTradeChannel.finishRefresh()
                }
            })
    }
    
    /**
     * 从API加载我的发布数据
     */
    private fun loadMyPublishedDataFromApi(statusPosition: Int) {
        // 根据状态位置映射状态参数（仅用于日志）
        val state = when (statusPosition) {
            // Index 0 maps to 1, 1 to 2 and so on up to 3 to 4; any other index gives null.
            0 -> 1
            1 -> 2
            2 -> 3
            3 -> 4
            else -> null
        }

        Log.d(TAG, "调用API获取我的发布数据，状态: $state")
        
        // 发送API请求
        val api = MarketReleaseQueryApi()
        
        // The query is sent without a state set here, so every status position of this tab sends
        // the same request.
        EasyHttp.post(this)
            .api(api)
            .request(object : OnHttpListener<HttpData<MarketReleaseQueryApi.Bean>> {
                // Same sequence as the square tab: drop stale answers, stop the refresh, then show
                // and back up the converted list.
                override fun onHttpSuccess(result: HttpData<MarketReleaseQueryApi.Bean>?) {
                    if (finishLoad()) return
                    srlTradeChannel.finishRefresh()
                    updateTradeCardAdapter(convertReleaseDataToTradeCardItems(result?.data ?: emptyList()), true)
                }

                // Failure keeps the previously shown cards and the search backup as they were.
                override fun onHttpFail(e: Exception?) {
                    if (finishLoad()) return
                    srlTradeChannel.finishRefresh()
                }
            })
    }
    
    /**
     * 转换发布数据为参拍记录相关格式
     * 根据当前Tab和状态进行不同的过滤逻辑
     * 
     * @param auctionList 原始参拍记录列表
     * @return 过滤后的参拍记录列表
     */
    private fun convertAuctionsToMarketReleaseQueryApi(auctionList: List<MarketReleaseQueryApi.OrderAuction>): List<MarketReleaseQueryApi.OrderAuction>? {
        // Filters by the selection at conversion time. When tab 2 and status 2 are selected, every
        // record whose state is not 2 is kept, including null states; otherwise only states 1 and
        // 3 are kept. Example: states [1, 2, 3, 4] keep two records by default and three ([1, 3,
        // 4]) for tab 2 with status 2. The size of the result becomes a card's participant count.
        Log.d("ddddd", "convertAuctionsToParticipantData: 开始转换参拍记录，总数量=${auctionList.size}")
        Log.d("ddddd", "convertAuctionsToParticipantData: 当前Tab=$currentTab, 当前Status=$currentStatus")
        
        // currentTab and currentStatus equal the requested selection here, because finishLoad
        // drops any answer whose selection has changed before conversion runs.
        val filteredAuctions = if (currentTab == 2 && currentStatus == 2) {
            // 我参与的 + 交易结束：剔除auctionState=2的数据
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用'我参与的+交易结束'过滤逻辑")
            auctionList.filter { auction ->
                auction?.getAuctionState() != 2
            }
        } else {
            // 其他情况：保留auctionState为1或3的数据
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用默认过滤逻辑")
            auctionList.filter { auction ->
                auction?.getAuctionState() == 1 || auction?.getAuctionState() == 3
            }
        }
        
        Log.d("ddddd", "convertAuctionsToParticipantData: 过滤后数量=${filteredAuctions.size}")
        return filteredAuctions
    }

    /**
     * 转换参与数据为参拍记录相关格式
     * 根据当前Tab和状态进行不同的过滤逻辑
     * 
     * @param auctionList 原始参拍记录列表
     * @return 过滤后的参拍记录列表
     */
    private fun convertAuctionsToQueryParticipateBiddingApi(auctionList: List<QueryParticipateBiddingApi.OrderAuction>): List<QueryParticipateBiddingApi.OrderAuction>? {
        // Same filter rule as the release variant, applied to records from the participation
        // query, with the same worked example.
        Log.d("ddddd", "convertAuctionsToParticipantData: 开始转换参拍记录，总数量=${auctionList.size}")
        Log.d("ddddd", "convertAuctionsToParticipantData: 当前Tab=$currentTab, 当前Status=$currentStatus")
        
        val filteredAuctions = if (currentTab == 2 && currentStatus == 2) {
            // 我参与的 + 交易结束：剔除auctionState=2的数据
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用'我参与的+交易结束'过滤逻辑")
            auctionList.filter { auction ->
                auction?.getAuctionState() != 2
            }
        } else {
            // 其他情况：保留auctionState为1或3的数据
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用默认过滤逻辑")
            auctionList.filter { auction ->
                auction?.getAuctionState() == 1 || auction?.getAuctionState() == 3
            }
        }
        
        Log.d("ddddd", "convertAuctionsToParticipantData: 过滤后数量=${filteredAuctions.size}")
        return filteredAuctions
    }

    /**
     * 转换广场数据为参拍记录相关格式
     * 根据当前Tab和状态进行不同的过滤逻辑
     * 
     * @param auctionList 原始参拍记录列表
     * @return 过滤后的参拍记录列表
     */
    private fun convertAuctionsToParticipantData(auctionList: List<GoodsMarketFilterApi.Bean.MarketItem.OrderAuction>): List<GoodsMarketFilterApi.Bean.MarketItem.OrderAuction>? {
        // Same filter rule again, for records returned by the square query; on tab 0 the default
        // branch always applies, so only states 1 and 3 count.
        Log.d("ddddd", "convertAuctionsToParticipantData: 开始转换参拍记录，总数量=${auctionList.size}")
        Log.d("ddddd", "convertAuctionsToParticipantData: 当前Tab=$currentTab, 当前Status=$currentStatus")
        
        val filteredAuctions = if (currentTab == 2 && currentStatus == 2) {
            // 我参与的 + 交易结束：剔除auctionState=2的数据
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用'我参与的+交易结束'过滤逻辑")
            auctionList.filter { auction ->
                auction?.getAuctionState() != 2
            }
        } else {
            // 其他情况：保留auctionState为1或3的数据
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用默认过滤逻辑")
            auctionList.filter { auction ->
                auction?.getAuctionState() == 1 || auction?.getAuctionState() == 3
            }
        }
        
        Log.d("ddddd", "convertAuctionsToParticipantData: 过滤后数量=${filteredAuctions.size}")
        return filteredAuctions
    }
    
    /**
     * 转换我参与的API数据为TradeCardItem
     * @param participateItems API返回的我参与的数据列表
     * @return 转换后的TradeCardItem列表
     */
    fun convertParticipateDataToTradeCardItems(participateItems: List<QueryParticipateBiddingApi.ParticipateItem>): List<TradeCardItem> {
        // Each item is converted inside try, so an exception drops only that card, with a log
        // line, and the rest of the list is still shown.
        return participateItems.mapNotNull { participateItem ->
            try {
                // 转换商品列表（从sku字段）
                val goodsList = participateItem.getSku()?.map { skuItem ->
                    TradeCardGoodsItem(
                        id = skuItem.getCommodityId() ?: "",
                        name = "商品",
                        imageUrl = skuItem.getImgPath()?.firstOrNull() ?: "",
                        count = skuItem.getNum() ?: 0,
                        quality = 0
                    )
                } ?: emptyList()
                
                // 转换orderAuctions数据（从第一条记录提取基本信息，整个列表作为参拍记录）
                val firstAuction = participateItem.getOrderAuctions()?.firstOrNull()
                val winOrPledgePrice = firstAuction?.getAuctionPrice()?.toDouble() ?: 0.0
                // participantCount counts only records that pass the filter, while order_auctions
                // below keeps every record unfiltered, so the two sizes can differ.
                val participateCount = participateItem.getOrderAuctions()?.let { convertAuctionsToQueryParticipateBiddingApi(it) }?.size ?: 0
                val particantCount = participateItem.getOrderAuctions()?.let { convertAuctionsToQueryParticipateBiddingApi(it) }?.size
                Log.d("ddddd", "参与人数${particantCount}")
                // 转换参拍记录列表
                val auctionList = participateItem.getOrderAuctions()?.map { auctionItem ->
                    OrderAuction(
                        id = auctionItem.getId() ?: "",
                        auctionPrice = auctionItem.getAuctionPrice()?.toDouble() ?: 0.0,
                        auctionState = auctionItem.getAuctionState() ?: 0,
                        auctionTime = auctionItem.getAuctionTime() ?: "",
                        auctionType = auctionItem.getAuctionType() ?: 0,
                        buyerAccount = auctionItem.getBuyerUser()?.getAccount() ?: "",
                        buyerNick = auctionItem.getBuyerUser()?.getNick() ?: "",
                        buyerHead = auctionItem.getBuyerUser()?.getHeadPortrait() ?: "",
                        goodsMarket = auctionItem.getGoodsMarket() ?: "",
                        payState = auctionItem.getPayState() ?: 0,
                        updateTime = auctionItem.getUpdateTime() ?: "",
                        0
                    )
                } ?: emptyList()
                
                // 根据状态获取显示文本（与我发布状态完全独立）
                val statusText = when(participateItem.getMarketState()) {
                    // marketState 1 to 4 each get a label; null or any other value shows the same
                    // label as 1, matching the default of 1 given to market_state below.
                    1 -> "竞拍中"
                    2 -> "交易成功"
                    3 -> "已撤销"
                    4 -> "交易结束"
                    else -> "竞拍中"
                }
                
                // Missing seller fields fall back to empty strings or a default nick. Each card is
                // stamped with the tab and status selected at conversion time.
                TradeCardItem(
                    id = participateItem.getId() ?: "",
                    account = participateItem.getSellerAccount()?.getAccount() ?: "",
                    username = participateItem.getSellerAccount()?.getNick() ?: "卖家",
                    userAvatar = participateItem.getSellerAccount()?.getHeadPortrait() ?: "",
                    publishTime = participateItem.getCreateTime() ?: "",
                    productCount = participateItem.getItemsNumber() ?: 0,
                    productImages = participateItem.getSku()?.mapNotNull { it.getImgPath()?.firstOrNull() } ?: emptyList(),
                    goodsList = goodsList,
                    startPrice = participateItem.getFreeBidding()?.toInt() ?: 0,
                    fixedPrice = participateItem.getFixedPrice()?.toInt() ?: 0,
                    participantCount = participateCount,
                    market_state = participateItem.getMarketState() ?: 1,
                    statusText = statusText,
                    selectedTabIndex = currentTab,
                    selectedStatusIndex = currentStatus,
                    order_auctions = auctionList  // 设置我参与的参拍记录数据
                )
            } catch (e: Exception) {
                // Only the exception message is logged; the card is left out of the result.
                Log.e(TAG, "转换我参与的API数据失败: ${e.message}")
                null
            }
        }
    }
    
    /**
     * 转换我发布的API数据为TradeCardItem
     * @param releaseItems API返回的我发布的数据列表
     * @return 转换后的TradeCardItem列表
     */
    fun convertReleaseDataToTradeCardItems(releaseItems: List<MarketReleaseQueryApi.ReleaseItem>): List<TradeCardItem> {
        // Release items follow the same per-item try pattern as the other converters, so one bad
        // item is skipped without failing the list.
        return releaseItems.mapNotNull { releaseItem ->
            try {
                // 转换商品列表（从sku字段）
                val goodsList = releaseItem.getSku()?.map { skuItem ->
                    TradeCardGoodsItem(
                        id = skuItem.getCommodityId()?:"",
                        name = "商品",
                        imageUrl = skuItem.getImgPath()?.firstOrNull() ?: "",
                        count = skuItem.getNum() ?: 0,
                        quality = 0
                    )
                } ?: emptyList()
                
                // The count comes from the release filter; a null auction list gives null here and
                // 0 on the card.
                val particantCount = releaseItem.getOrderAuctions()?.let { convertAuctionsToMarketReleaseQueryApi(it) }?.size
                val participantCount = releaseItem.getOrderAuctions()?.let { convertAuctionsToMarketReleaseQueryApi(it) }?.size?:0
                Log.d("ddddd", "参与人数${particantCount}")
                // 转换参拍记录列表
                val auctionList = releaseItem.getOrderAuctions()?.map { auctionItem ->
                    OrderAuction(
                        id = auctionItem.getId() ?: "",
                        auctionPrice = auctionItem.getAuctionPrice()?.toDouble() ?: 0.0,
                        auctionState = auctionItem.getAuctionState() ?: 0,
                        auctionTime = auctionItem.getAuctionTime() ?: "",
                        auctionType = auctionItem.getAuctionType() ?: 0,
                        buyerAccount = auctionItem.getBuyerUser()?.getAccount() ?: "",
                        buyerNick = auctionItem.getBuyerUser()?.getNick() ?: "",
                        buyerHead = auctionItem.getBuyerUser()?.getHeadPortrait() ?: "",
                        goodsMarket = auctionItem.getGoodsMarket() ?: "",
                        payState = auctionItem.getPayState() ?: 0,
                        updateTime = auctionItem.getUpdateTime() ?: "",
                        0
                    )
                } ?: emptyList()
                
                // 根据市场状态确定显示文本（与我参与状态完全独立）
                val baseStatusText = when (releaseItem.getMarketState()) {
                    // These labels apply only to this tab; the same marketState values read
                    // differently in the other two converters.
                    1 -> "待交易"     // 状态1：待交易
                    2 -> "已交易"     // 状态2：已交易
                    3 -> "已撤销"     // 状态3：已撤销
                    4 -> "已过期"     // 状态4：已过期
                    else -> "待交易" // 默认状态
                }
                
                // 只显示基础状态，所有交易类型统一显示
                val displayStatusText = baseStatusText
                
                // The seller nick falls back to an empty string here, unlike the other converters.
                TradeCardItem(
                    id = releaseItem.getId()?:"",
                    account = releaseItem.getSellerAccount()?.getAccount() ?:"",
                    username = releaseItem.getSellerAccount()?.getNick() ?:"",
                    userAvatar = releaseItem.getSellerAccount()?.getHeadPortrait() ?:"",
                    publishTime = releaseItem.getCreateTime() ?:"",
                    productCount = releaseItem.getItemsNumber() ?: 0,
                    productImages = releaseItem.getSku()?.mapNotNull { it.getImgPath()?.firstOrNull() } ?: emptyList(),
                    goodsList = goodsList,
                    startPrice = releaseItem.getFreeBidding()?.toInt() ?: 0,
                    fixedPrice = releaseItem.getFixedPrice()?.toInt() ?: 0,
                    participantCount = particantCount?:0,
                    market_state = releaseItem.getMarketState() ?: 1,
                    statusText = displayStatusText,
                    selectedTabIndex = currentTab,
                    selectedStatusIndex = currentStatus,
                    order_auctions = auctionList  // 设置我发布的参拍记录数据
                )
            } catch (e: Exception) {
                // The failed item is dropped from the result and only its message is logged.
                Log.e(TAG, "转换我发布的API数据失败: ${e.message}")
                null
            }
        }
    }
    
    /**
     * 转换API数据为TradeCardItem
     */
    fun convertApiDataToTradeCardItems(marketItems: List<GoodsMarketFilterApi.Bean.MarketItem>): List<TradeCardItem> {
        // Square items are the only ones whose goods names come from the server, so the search box
        // matches real names on this tab.
        return marketItems.mapNotNull { marketItem ->
            try {
                // 转换商品列表（从sku字段）
                val goodsList = marketItem.getSku()?.map { skuItem ->
                    Log.d("ddddd",""+skuItem.commodityId())
                    // A missing id or name becomes an empty string, and an empty name never
                    // contains a non-empty keyword.
                    TradeCardGoodsItem(
                        id = skuItem.commodityId() ?: "",
                        name = skuItem.commodityName() ?: "",
                        imageUrl = skuItem.getImgPath()?.firstOrNull() ?: "",
                        count = skuItem.getNum() ?: 0,
                        quality = 0
                    )
                } ?: emptyList()
                
                // Both values come from the same filter; the nullable one, defaulted to 0, is the
                // one placed on the card.
                val participateCount = marketItem.getOrderAuctions()?.let { convertAuctionsToParticipantData(it) }?.size ?: 0
                val particantCount = marketItem.getOrderAuctions()?.let { convertAuctionsToParticipantData(it) }?.size
                Log.d("ddddd", "参与人数${particantCount}")
                // 转换参拍记录列表
                val participantAuctionList = marketItem.getOrderAuctions()?.map { auctionItem ->
                    OrderAuction(
                        id = auctionItem.getId() ?: "",
                        auctionPrice = auctionItem.getAuctionPrice()?.toDouble() ?: 0.0,
                        auctionState = auctionItem.getAuctionState() ?: 0,
                        auctionTime = auctionItem.getAuctionTime() ?: "",
                        auctionType = auctionItem.getAuctionType() ?: 0,
                        buyerAccount = auctionItem.getBuyerUser()?.getAccount() ?: "",
                        buyerNick = auctionItem.getBuyerUser()?.getNick() ?: "",
                        buyerHead = auctionItem.getBuyerUser()?.getHeadPortrait() ?: "",
                        goodsMarket = auctionItem.getGoodsMarket() ?: "",
                        payState = auctionItem.getPayState() ?: 0,
                        updateTime = auctionItem.getUpdateTime() ?: "",
                        0
                    )
                } ?: emptyList()
                
                // 根据marketState确定显示文本
                val statusText = when(marketItem.getMarketState()){
                    // Open items (state 1 or unknown) are labelled as a prompt to view bids rather
                    // than with a status word.
                    1 -> "查看出价"     // 状态1
                    2 -> "交易成功"     // 状态2
                    3 -> "已撤销"       // 状态3
                    4 -> "已过期"       // 状态4
                    else -> "查看出价"
                }

                // A missing seller nick shows a placeholder name; the full unfiltered auction list
                // is attached as order_auctions.
                TradeCardItem(
                    id = marketItem.getId() ?: "",
                    account = marketItem.getSellerAccount()?.getAccount() ?: "",
                    username = marketItem.getSellerAccount()?.getNick() ?: "未知用户",
                    userAvatar = marketItem.getSellerAccount()?.getHeadPortrait() ?: "",
                    publishTime = marketItem.getCreateTime() ?: "",
                    productCount = marketItem.getItemsNumber() ?: 0,
                    productImages = marketItem.getSku()?.mapNotNull { it.getImgPath()?.firstOrNull() } ?: emptyList(),
                    goodsList = goodsList,
                    startPrice = marketItem.getFreeBidding()?.toInt() ?: 0,
                    fixedPrice = marketItem.getFixedPrice()?.toInt() ?: 0,
                    participantCount = particantCount?:0,
                    market_state = marketItem.getMarketState() ?: 1,
                    statusText = statusText,
                    selectedTabIndex = currentTab,
                    selectedStatusIndex = currentStatus,
                    order_auctions = participantAuctionList  // 设置参拍记录数据
                )
            } catch (e: Exception) {
                // Conversion failures are only logged, so a card that cannot be built just
                // disappears from the list.
                Log.e(TAG, "转换API数据失败: ${e.message}")
                null
            }
        }
    }
    
    /**
     * 更新交易卡片适配器数据
     * @param tradeCardItems 新的数据列表
     * @param isOriginalData 是否为原始数据（用于搜索功能）
     */
    fun updateTradeCardAdapter(tradeCardItems: List<TradeCardItem>, isOriginalData: Boolean = false) {
        // Before setupContentRecyclerView has run, the whole call is skipped, including the
        // backup.
        if (::tradeCardAdapter.isInitialized) {
            // The adapter receives a new mutable copy, so later changes to the backup list do not
            // reach it directly.
            tradeCardAdapter.setData(tradeCardItems.toMutableList())
            Log.d(TAG, "设置交易卡片数据，数量: ${tradeCardItems.size}")
            // An empty list, whether from the server or from a search with no match, hides the
            // list and shows the no-data view.
            if (tradeCardItems.size < 1){
                tradeChannelNoData?.visibility = View.VISIBLE
                rvTradeChannel.visibility = View.GONE
            }else{
                tradeChannelNoData?.visibility = View.GONE
                rvTradeChannel.visibility = View.VISIBLE
            }
            
            // 如果是原始数据，保存备份
            if (isOriginalData) {
                // The backup is replaced only by fresh server answers; filtered lists pass false
                // and leave it as it is.
                originalTradeCardItems.clear()
                originalTradeCardItems.addAll(tradeCardItems)
                Log.d(TAG, "保存原始数据，数量: ${originalTradeCardItems.size}")
            }
        }
    }
    
    /**
     * 从API加载我参与的数据
     */
    private fun loadMyParticipatedDataFromApi(statusPosition: Int) {
        // 状态索引：0-竞拍中、1-交易成功、2-交易结束
        val state = when (statusPosition) {
            // Status index 0 sends state 1, index 1 sends 3 and index 2 sends 4; any other index
            // falls back to 1.
            0 -> 1
            1 -> 3
            2 -> 4
            else -> 1
        }
        
        Log.d(TAG, "开始请求我参与的API，状态: $state")
        
        // Unlike the release query, this request carries the state, so each status position asks
        // the server for a different set.
        val getBiddingApi = QueryParticipateBiddingApi()
            .setState(state)
            
        EasyHttp.post(this)
            .api(getBiddingApi)
            .request(object : OnHttpListener<HttpData<QueryParticipateBiddingApi.Bean>> {
                // Same order as the other tabs: finishLoad, stop the refresh, then show the
                // converted list and save it as the backup.
                override fun onHttpSuccess(result: HttpData<QueryParticipateBiddingApi.Bean>?) {
                    if (finishLoad()) return
                    srlTradeChannel.finishRefresh()
                    updateTradeCardAdapter(convertParticipateDataToTradeCardItems(result?.data ?: emptyList()), true)
                }

                // On failure the previous cards stay visible.
                override fun onHttpFail(e: Exception?) {
                    if (finishLoad()) return
                    srlTradeChannel.finishRefresh()
                }
            })
    }
    
    /**
     * SmartRefreshLayout下拉刷新回调
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        // If a request is already in flight, this reload is skipped by the guard; the spinner then
        // stops when that request's callback calls finishRefresh.
        Log.d(TAG, "下拉刷新交易频道数据")
        // 重新加载当前Tab和状态的数据
        loadContentByTabAndStatus(currentTab, currentStatus)
    }

    /**
     * Reloads the current selection each time the screen comes to the front; while a request is
     * pending, the guard drops this call.
     */
    override fun onResume() {
        super.onResume()
        // 刷新数据
        loadContentByTabAndStatus(currentTab, currentStatus)
    }

    /**
     * 显示背包交易对话框
     */
    private fun showBackpackTradeDialog() {
        Log.d(TAG, "显示背包交易对话框")
        
        // The data-load callback is empty; only a publish triggers a reload here.
        BackpackTradeDialog.Builder(this)
            .setOnDataLoadListener { }
            .setOnTradePublishListener { selectedItems: List<BackpackItemBean> ->
                Log.d(TAG, "发布交易，选中商品数量: ${selectedItems.size}")
                
                // 发布后刷新当前页面数据
                loadContentByTabAndStatus(currentTab, currentStatus)
            }
            .show()
    }

    /**
     * The position is the adapter position, so while a search is active it indexes the filtered
     * list that the adapter holds.
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // 启动交易详情页面
        val tradeItem = tradeCardAdapter.getItem(position)
        // The card id is passed on together with the current tab and status indexes.
        TradeDetailActivity.start(this, tradeItem.id, currentTab, currentStatus)
    }

    /**
     * 处理Activity结果
     * 从交易详情页面返回时刷新数据
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a matching request code with RESULT_OK reloads; any other result leaves the list as
        // it is.
        super.onActivityResult(requestCode, resultCode, data)
        // The reload goes through the same guard, so it is skipped if a request is already
        // pending.
        if (requestCode == REQUEST_CODE_TRADE_DETAIL && resultCode == RESULT_OK) {
            // 从交易详情页面返回，刷新当前页面数据
            Log.d(TAG, "交易详情页面返回，刷新当前页面数据")
            loadContentByTabAndStatus(currentTab, currentStatus)
        }
    }
}
