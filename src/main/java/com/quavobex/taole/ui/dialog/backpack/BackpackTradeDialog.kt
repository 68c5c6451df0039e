/*
 * Shows a bottom sheet dialog, 80% of the screen tall, that pages through backpack orders from
 * ShowCombineOrdersApi in a three-column grid and lets the user pick items and quantities to
 * publish as a trade. Construction runs initView, which wires the grid, pull-to-refresh and bottom
 * bar and then requests page 1 at once, so the context must be a LifecycleOwner for data to load.
 * Each response becomes BackpackItemBean rows in backpackItems. filterItems copies the kept rows
 * into filteredItems for the adapter, and updateUI then redraws the empty state and totals.
 * Selection lives in tradeSelectedItems plus a uniqueKey-to-quantity map, and every change goes
 * through updateStatistics, which recomputes the count, the total price and the select-all icon.
 * Publishing passes copies of the picked rows, trimmed to their chosen quantities, to
 * PublishTradeDialog.
 */
package com.quavobex.taole.ui.dialog.backpack

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.bean.BackpackItemBean
import com.quavobex.taole.http.api.orders.BlindBoxOrderListApi
import com.quavobex.taole.http.api.orders.ShowCombineOrdersApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.mall.PaymentStatusActivity
import com.quavobex.taole.ui.adapter.BackpackAdapter
import com.quavobex.taole.ui.decoration.BackpackLineItemDecoration
import com.quavobex.taole.ui.decoration.GridSpacingItemDecoration
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 背包赏品交易对话框
 * 从底部弹出，高度为屏幕的80%，用于赏品交易
 */
class BackpackTradeDialog {

    /**
     * Builder that owns the dialog's views, the loaded rows, paging counters and the trade
     * selection. All of its state is created in init, and the public setters only store rows or
     * listeners.
     */
    class Builder(private val context: Context) : BaseDialog.Builder<Builder>(context) {

        companion object {
            private const val TAG = "BackpackTradeDialog"
        }

        /**
         * These view references are lateinit and are all assigned by initView, which runs from
         * init before any other method can touch them.
         */
        private lateinit var recyclerView: RecyclerView
        private lateinit var refreshLayout: SmartRefreshLayout
        private lateinit var noDataView: View
        private lateinit var loadingView: View
        private lateinit var adapter: BackpackAdapter
        private lateinit var tvSelectedCount: TextView
        private lateinit var tvTotalPrice: TextView
        private lateinit var ivSelectAll: ImageView
        private lateinit var btnPublishTrade: ShapeTextView
        private lateinit var llSelectAll: LinearLayout

        /**
         * backpackItems holds every parsed row across loaded pages. filteredItems is the subset
         * handed to the adapter, and filterItems rebuilds it from backpackItems each time the raw
         * list changes.
         */
        private var backpackItems: MutableList<BackpackItemBean> = mutableListOf()
        private var filteredItems: MutableList<BackpackItemBean> = mutableListOf()

        /**
         * Receives filteredItems.size each time updateUI finishes.
         */
        private var onDataLoadListener: ((Int) -> Unit)? = null
        private var onTradePublishListener: ((List<BackpackItemBean>) -> Unit)? = null

        // TRADE模式的独立数据管理
        private var isAllSelected = false
        /**
         * totalPrice and selectedCount are derived values. updateStatistics overwrites both from
         * the two selection collections below, so a value set directly only lasts until the next
         * recalculation.
         */
        private var totalPrice = 0.0
        private var selectedCount = 0
        /**
         * tradeSelectedItems keeps the picked rows in pick order, and tradeSelectedQuantities maps
         * each picked row's uniqueKey to how many units are chosen. The two are filled and emptied
         * together in updateItemSelection, toggleSelectAll and the clear methods.
         */
        private val tradeSelectedItems = mutableListOf<BackpackItemBean>()
        private val tradeSelectedQuantities = mutableMapOf<String, Int>()

        // 分页相关变量
        private var currentPage = 1
        /**
         * pageSize is fixed at 30 rows per request. It is also the threshold for guessing whether
         * more pages exist when a response carries no pagination block.
         */
        private val pageSize = 30
        /**
         * hasMoreData and totalPages are refreshed from each parsed response. totalPages decides
         * whether load-more sends a request at all.
         */
        private var hasMoreData = true
        private var totalPages = 1

        /**
         * Content view, animation and size are set before initView, because initView looks up
         * views in this layout and starts the first request. The height is 80% of the display, so
         * a display 2000 px tall gives 1600 px.
         */
        init {
            setContentView(R.layout.backpack_trade_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
            // 宽度铺满屏幕，高度为屏幕的80%
            val displayMetrics = context.resources.displayMetrics
            setWidth(displayMetrics.widthPixels)
            setHeight((displayMetrics.heightPixels * 0.8).toInt())
            initView()
        }

        /**
         * 初始化背包交易弹窗的UI组件和功能
         * 
         * 功能说明：
         * 1. 查找弹窗内的各个控件
         * 2. 初始化RecyclerView网格布局，支持3列显示
         * 3. 配置刷新和加载更多功能
         * 4. 处理全选、发布交易等底部操作
         * 5. 使用独立的数据管理，避免与其他弹窗冲突
         * 
         * 技术要点：
         * - 采用GridSpacingItemDecoration和BackpackLineItemDecoration装饰RecyclerView
         */
        private fun initView() {
            // The close button is wired only if it is found. Every other view below is asserted
            // with !!, so a layout without one of those ids throws during construction.
            val ivClose = findViewById<ImageView>(R.id.iv_close)
            recyclerView = findViewById<RecyclerView>(R.id.rv_backpack_items)!!

            refreshLayout = findViewById<SmartRefreshLayout>(R.id.srl_backpack_trade)!!

            noDataView = findViewById<View>(R.id.backpack_no_data)!!
            loadingView = findViewById<View>(R.id.ll_loading)!!
            tvSelectedCount = findViewById<TextView>(R.id.tv_selected_count)!!
            tvTotalPrice = findViewById<TextView>(R.id.tv_total_price)!!
            ivSelectAll = findViewById<ImageView>(R.id.iv_select_all)!!
            btnPublishTrade = findViewById<ShapeTextView>(R.id.btn_publish_trade)!!
            // Every view field must be assigned before the setup steps that follow.
            // setupRecyclerView creates the adapter before loading starts, and
            // clearStatisticsForMode writes the zeroed bottom bar before page 1 is requested.
            llSelectAll = findViewById<LinearLayout>(R.id.ll_select_all)!!

            // 关闭按钮点击事件
            ivClose?.setOnClickListener { dismiss() }

            // 初始化RecyclerView
            setupRecyclerView()

            // 初始化RefreshLayout
            setupRefreshLayout()

            // 初始化底部栏
            setupBottomBar()

            // 重置所有状态
            clearStatisticsForMode()

            // 直接加载数据
            loadBackpackData()
        }

        /**
         * 加载背包数据
         */
        private fun loadBackpackData(isLoadMore: Boolean = false) {
            // Handles both refresh and load-more. A refresh resets to page 1 and shows the full
            // loading view. A load-more first advances the page and stops once it passes
            // totalPages: with currentPage 3 and totalPages 3 the page becomes 4, load-more is
            // disabled and no request is sent.
            Log.d(TAG, "loadBackpackData开始，isLoadMore: $isLoadMore, currentPage: $currentPage, totalPages: $totalPages")
            
            // 加载更多时先增加页码并检查是否越界
            if (isLoadMore) {
                // 先增加页码
                currentPage++
                Log.d(TAG, "加载更多：页码增加到 $currentPage，总页数: $totalPages")

                // 检查是否已经到达最后一页
                if (currentPage > totalPages) {
                    Log.d(TAG, "当前页码($currentPage)超过总页数($totalPages)，没有更多数据")
                    refreshLayout.setEnableLoadMore(false) // 禁用加载更多
                    refreshLayout.finishLoadMore()
                    return
                }
            } else {
                // 刷新时重置页码
                currentPage = 1
                // Only a refresh shows the loading view. A load-more relies on the refresh
                // layout's footer animation instead.
                showLoading()
            }

            Log.d(TAG, "开始加载背包订单数据，页码: $currentPage, 是否加载更多: $isLoadMore")

            // 确保context是LifecycleOwner类型
            val lifecycleOwner = context as? LifecycleOwner
            // EasyHttp.post needs a LifecycleOwner, so a plain Context never sends a request and
            // only ends the spinner and shows a toast. The request asks for currentPage with 30
            // rows, sorted by sku, using the fixed order-type and state lists as they are written.
            if (lifecycleOwner != null) {
                // 使用ShowCombineOrdersApi接口进行网络请求
                EasyHttp.post(lifecycleOwner)
                    .api(ShowCombineOrdersApi()
                        .setPageParams(currentPage, pageSize.toInt())
                        .setOrderType(listOf(1, 4, 5))
                        .setSortType("sku")
                        .setState(listOf(6, 13)))  // 设置商品状态筛选
                    .request(object : OnHttpListener<HttpData<com.quavobex.taole.http.api.orders.ShowCombineOrdersApi.Bean>> {
                        // When the response carries data it goes to
                        // parseCombineOrdersToBackpackItems, which ends the refresh or load-more
                        // itself. A null result or null data ends the spinner here instead.
                        override fun onSucceed(result: HttpData<com.quavobex.taole.http.api.orders.ShowCombineOrdersApi.Bean>?) {
                            Log.d(TAG, "背包订单数据请求成功，isLoadMore: $isLoadMore")
                            
                            result?.data?.let { responseData ->
                                Log.d(TAG, "开始解析数据，调用parseCombineOrdersToBackpackItems")
                                parseCombineOrdersToBackpackItems(responseData, isLoadMore)
                            } ?: run {
                                Log.w(TAG, "背包订单数据为空，直接结束加载状态")
                                // 数据为空时也要结束加载状态
                                if (isLoadMore) {
                                    // 确保在加载更多模式下也要触发完成动画
                                    refreshLayout.finishLoadMore()
                                } else {
                                    // On a refresh with no data the old rows are dropped, so the
                                    // grid switches to the empty view rather than keeping stale
                                    // rows. A load-more with no data keeps what is already shown.
                                    hideLoading()
                                    refreshLayout.finishRefresh()
                                    backpackItems.clear()
                                    filterItems()
                                    updateUI()
                                }
                                Log.w(TAG, "背包订单数据为空")
                            }
                        }

                        // A failed load-more steps currentPage back so the next pull asks for the
                        // same page again: page 3 fails, the counter returns to 2, and the retry
                        // sends 3. A failed refresh empties the list the same way an empty
                        // response does.
                        override fun onFail(throwable: Exception?) {
                            // 确保正确结束加载状态
                            if (isLoadMore) {
                                // 恢复页码
                                currentPage--
                                refreshLayout.finishLoadMore()
                            } else {
                                hideLoading()
                                refreshLayout.finishRefresh()
                                backpackItems.clear()
                                filterItems()
                                updateUI()
                            }
                            
                            Log.e(TAG, "加载背包订单失败: ${throwable?.message}")
                            com.hjq.toast.ToastUtils.show("加载数据失败，请稍后重试")
                        }
                    })
            } else {
                // 如果不是LifecycleOwner，无法请求数据，直接结束加载状态
                Log.e(TAG, "Context不是LifecycleOwner类型，无法发起网络请求")
                // 确保刷新状态被结束
                if (!isLoadMore) {
                    refreshLayout.finishRefresh()
                    hideLoading()
                } else {
                    refreshLayout.finishLoadMore()
                }
                com.hjq.toast.ToastUtils.show("加载数据失败")
            }
        }

        /**
         * 解析订单数据并转换为BackpackItemBean
         */
        private fun parseCombineOrdersToBackpackItems(responseData: com.quavobex.taole.http.api.orders.ShowCombineOrdersApi.Bean, isLoadMore: Boolean) {
            // Turns one page of orders into rows, then updates the paging state and ends the
            // spinner. It then merges the page into backpackItems, replacing the list on refresh
            // and appending on load-more, before re-filtering and redrawing.
            val orders = responseData.getOrderData()
            Log.d(TAG, "开始解析背包订单数据，当前页码: $currentPage, 订单总数: ${orders?.size ?: 0}")

            // An empty page marks the end of the data. On a refresh it also empties the grid. On a
            // load-more, finishRefreshOrLoadMore sees hasMoreData false and disables further
            // loading.
            if (orders.isNullOrEmpty()) {
                Log.w(TAG, "背包订单数据为空")
                // 如果没有数据，直接显示空状态
                if (!isLoadMore) {
                    this.backpackItems.clear()
                    filterItems()
                    updateUI()
                    hideLoading()
                }
                // 设置无更多数据状态
                hasMoreData = false
                finishRefreshOrLoadMore(!isLoadMore)
                return
            }

            // This local list shadows the field and holds only this page's rows. The field is
            // reached below as this.backpackItems.
            val backpackItems = mutableListOf<BackpackItemBean>()

            orders.forEach { order ->
                // 从接口数据结构中提取关键信息
                val commodity = order.getCommodity()
                val imgPaths = order.getImgPath()
                val sumNum = order.getSumNum()
                val price = order.getPrice()
                // skuId becomes the row id and must be non-empty for the order to produce a row.
                // The other values may be null and fall back to empty defaults below.
                val skuId = order.getId()
                val specification = order.getSpecification()
                val commodityState = order.getState()
                val odList = order.getOdList()

                Log.d(TAG, "处理订单数据:")
                Log.d(TAG, "  SKU ID: $skuId")
                Log.d(TAG, "  商品名称: ${commodity?.getName()}")
                Log.d(TAG, "  商品价格: $price")
                Log.d(TAG, "  可兑换数量: $sumNum")
                Log.d(TAG, "  商品状态: $commodityState")
                Log.d(TAG, "  规格: $specification")
                Log.d(TAG, "  订单列表: ${odList?.mapNotNull { it.getOdId() }?.joinToString(",") ?: "无"}")

                // 从接口数据结构转换为BackpackItemBean
                if (skuId != null && skuId.isNotEmpty()) {
                    // 获取第一个商品图片
                    val imagePath = imgPaths?.firstOrNull() ?: ""
                    
                    // 获取订单ID
                    val odId = odList?.firstOrNull()?.getOdId() ?: ""
                    // odId is the first order id, or empty. odIdList keeps every non-null order
                    // id, and publishTrade later trims it to the chosen quantity.
                    val odIdList = odList?.mapNotNull { it.getOdId() } ?: emptyList()
                    // Without a commodity, the SKU id doubles as the commodity id and the name is
                    // empty.
                    val commId = commodity?.getId() ?: skuId
                    val commName = commodity?.getName() ?: ""
                    // uniqueKey joins the SKU id, the name and the current time in milliseconds.
                    // It keys tradeSelectedQuantities and is how rows are matched across the lists
                    // and dialogs.
                    val uniqueKey = "${skuId}_${commName}_${System.currentTimeMillis()}"
                    // The level comes from the price thresholds in getLevelByPrice, and the
                    // category comes from the state code in getCategoryByState.
                    val pricelevel = getLevelByPrice(price)
                    val spec = specification ?: ""
                    val category = getCategoryByState(commodityState)
                    val commodityState3 = commodityState
                    // orderTime is the parse time in milliseconds as text, not a time taken from
                    // the response.
                    val date = System.currentTimeMillis().toString()
                    
                    // quantity is the order's sumNum. It is the upper bound for selectable units
                    // and for how many odIdList entries get published.
                    val backpackItem = BackpackItemBean(
                        od_id = odId,
                        id = skuId,
                        commodity_id = commId,
                        name = commName,
                        prizeName = commName,
                        imageUrl = imagePath,
                        level = pricelevel,
                        specification = spec,
                        price = price,
                        quantity = sumNum,
                        category = category,
                        commodityState = commodityState3,
                        commodityMsgState = commodityState3,
                        orderTime = date,
                        isSelected = false,
                        uniqueKey = uniqueKey,
                        odIdList = odIdList
                    )
                    backpackItems.add(backpackItem)
                    
                    Log.d(TAG, "添加商品项:")
                    Log.d(TAG, "  商品ID: ${backpackItem.id}")
                    Log.d(TAG, "  订单ID: ${backpackItem.od_id}")
                    Log.d(TAG, "  订单ID集合: ${backpackItem.odIdList.joinToString(",")}")
                    Log.d(TAG, "  商品名称: ${backpackItem.name}")
                    Log.d(TAG, "  可兑换数量: ${backpackItem.quantity}")
                    Log.d(TAG, "  commodity状态: ${if (commodity != null) "正常" else "为null，使用备用数据"}")
                } else {
                    Log.w(TAG, "跳过无效订单数据: skuId为空, commodity=$commodity, skuId=$skuId")
                }
            }
            
            Log.d(TAG, "解析背包订单数据完成，本页${backpackItems.size}件有效商品")

            // 从pagination字段获取分页信息
            responseData.getPagination()?.let { pagination ->
                totalPages = pagination.getPages()
                // When pagination is present, totalPages comes from the response, but hasMoreData
                // compares it with this builder's own currentPage. The page number echoed back is
                // only logged. For example, currentPage 2 with 3 pages leaves more to load.
                val apiCurrentPage = pagination.getPage()  // API返回的当前页
                
                // 使用我们自己的页码计数器，而不是API返回的页码
                hasMoreData = currentPage < totalPages
                
                Log.d(TAG, "分页信息: API当前页=$apiCurrentPage, 我们的当前页=$currentPage, 总页数=$totalPages, 总记录数=${pagination.getTotal()}")
                Log.d(TAG, "是否有更多数据: $currentPage < $totalPages = $hasMoreData")
            } ?: run {
                // 如果没有分页信息，根据返回的数据量简单判断
                hasMoreData = backpackItems.size >= pageSize
                // Without pagination, a full page is taken to mean another may follow. Thirty
                // valid rows on page 2 set totalPages to 3, while fewer set it to 2 and stop
                // load-more. Rows skipped for an empty SKU id do not count.
                totalPages = if (hasMoreData) currentPage + 1 else currentPage
                Log.d(TAG, "没有分页信息，使用数据量判断: ${backpackItems.size} >= $pageSize = $hasMoreData")
            }

            // The spinner is ended before the rows are merged. A refresh ends the header, and a
            // load-more ends the footer after disabling loading when hasMoreData is false.
            Log.d(TAG, "准备调用finishRefreshOrLoadMore，isLoadMore: $isLoadMore")
            // 更新UI状态
            finishRefreshOrLoadMore(!isLoadMore)
            Log.d(TAG, "finishRefreshOrLoadMore调用完成")

            // 更新数据
            if (isLoadMore) {
                // 加载更多，追加数据
                this.backpackItems.addAll(backpackItems)
            } else {
                // 刷新，替换数据
                this.backpackItems.clear()
                // A refresh replaces every row object. Pull-to-refresh clears all selections
                // before it requests, so the picked rows never refer to rows that have left the
                // list.
                this.backpackItems.addAll(backpackItems)
                // 刷新时隐藏加载状态
                hideLoading()
            }

            // 过滤物品
            filterItems()

            // 更新UI
            updateUI()
            
            Log.d(TAG, "数据更新完成，总商品数: ${this.backpackItems.size}, 是否有更多: $hasMoreData")
        }

        // 创建背包物品项
        private fun createBackpackItem(odl_id:String,sku :BlindBoxOrderListApi.Sku, commodity: BlindBoxOrderListApi.Commodity, commodityMsg: BlindBoxOrderListApi.CommodityMsg,
                                      orderTime: String, unSendOut: Int, commodityState: Int, commodityMsgState: Int): BackpackItemBean {
            // Builds a row from a BlindBoxOrderListApi order line. Here uniqueKey comes from the
            // order time, the prize name and the SKU id rather than from the clock.
            val id = sku.getId() ?: ""
            val prizeName = commodityMsg.getPrizeName() ?: ""
            
            // 将orderTime处理成标准格式，用于生成uniqueKey
            val processedDate = try {
                // Text that parses with this pattern is formatted back with the same pattern. Text
                // that fails to parse, or parses to null, is kept as given.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = inputFormat.parse(orderTime)
                date?.let {
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(it)
                } ?: orderTime
            } catch (e: Exception) {
                orderTime
            }
            
            // 加入状态信息确保唯一性
            val baseUniqueKey = "${processedDate}_${prizeName}_${id}"
            // States 0 and 0 keep the plain key. Any other pair appends both values, so states 2
            // and 1 add _2_1, and the same line in two states gets two keys.
            val uniqueKey = if (commodityState == 0 && commodityMsgState == 0) {
                // 正常状态下使用原始格式
                baseUniqueKey
            } else {
                // 非正常状态下在uniqueKey中包含状态信息避免重复
                "${baseUniqueKey}_${commodityState}_${commodityMsgState}"
            }
            
            
            // 构建odIdList，按未发货数量重复添加原始的订单ID
            val odIdList = mutableListOf<String>()
            // The same order id is added once per unsent unit: unSendOut 3 gives three copies, so
            // publishTrade's take(n) yields n entries. Zero or a negative count gives an empty
            // list.
            repeat(unSendOut) {
                // 添加原始的odl_id
                odIdList.add(odl_id)
            }
            
            // commodity_id takes the commodity id and name takes the commodity name, while
            // prizeName comes from commodityMsg. A null price becomes 0.0 and so gets the lowest
            // level.
            val skuId = commodity.getId() ?: ""
            val commId = commodity.getName() ?: ""
            val price = sku.getPrice()
            val pricelevel = getLevelByPrice(price ?: 0.0)
            val spec = sku.getSpecification() ?: ""
            val imagePath = sku.getImgPath()?.firstOrNull() ?: ""
            val originPrice = sku.getPrice() ?: 0.0
            val category = getCategoryByState(commodityState)
            val date = orderTime
            val commodityState2 = commodityState
            val commodityMsgState2 = commodityMsgState
            val uniqueKey2 = uniqueKey
            val skuId2 = skuId
            val odIdList2= odIdList.toList()
            return BackpackItemBean(
                od_id = odl_id,
                id = id,
                commodity_id = skuId2,
                name = commId,
                prizeName = prizeName,
                imageUrl = imagePath,
                level = pricelevel,
                specification = spec,
                price = originPrice,
                quantity = unSendOut,
                category = category,
                commodityState = commodityState2,
                commodityMsgState = commodityMsgState2,
                orderTime = date,
                isSelected = false,
                uniqueKey = uniqueKey2,
                odIdList = odIdList2
            )
        }

        // 根据价格获取等级
        private fun getLevelByPrice(price: Double): String {
            // Thresholds are checked from the top. A price of 100 or more gets the first label, 50
            // up to under 100 gets the second, and anything lower, including 0.0 and negatives,
            // gets the third; 75.0 gives the second.
            return when {
                price >= 100 -> "传说级别"
                price >= 50 -> "稀有一级"
                else -> "普通等级"
            }
        }
        
        // 根据状态获取分类对象
        private fun getCategoryByState(state: Int): String {
            // States 1 and 2 each get their own label, and every other state, including 0, gets
            // the catch-all label.
            return when (state) {
                1 -> "预售"
                2 -> "现货"
                else -> "其他"
            }
        }

        /**
         * 过滤物品，排除commodityMsgState为10的商品
         */
        private fun filterItems() {
            // Rebuilds filteredItems from scratch, so repeated calls never duplicate rows. Rows
            // whose commodityMsgState equals 10 are dropped, and the rest keep their order. The
            // adapter check lets this run before setupRecyclerView has created the adapter.
            filteredItems.clear()
            
            // 排除commodityMsgState == 10的商品
            for (item in backpackItems) {
                if (item.commodityMsgState != 10) {
                    filteredItems.add(item)
                }
            }
            
            Log.d(TAG, "筛选结果 - 原始数量: ${backpackItems.size}, 筛选后数量: ${filteredItems.size}")
            
            if (::adapter.isInitialized) {
                adapter.setData(filteredItems)
            }
        }

        /**
         * 设置背包物品数据
         */
        fun setBackpackItems(items: List<BackpackItemBean>): Builder {
            // Replaces the raw list only; nothing is filtered or redrawn here. The rows reach the
            // grid on the next filterItems call, and a successful refresh response replaces them.
            backpackItems.clear()
            backpackItems.addAll(items)
            return this
        }

        /**
         * 设置数据加载监听器
         */
        fun setOnDataLoadListener(listener: (Int) -> Unit): Builder {
            // Stores the callback that updateUI invokes with the visible row count.
            onDataLoadListener = listener
            return this
        }

        /**
         * 设置交易发布监听器
         */
        fun setOnTradePublishListener(listener: (List<BackpackItemBean>) -> Unit): Builder {
            // Stores the trade-publish callback and returns the builder for chaining.
            onTradePublishListener = listener
            return this
        }

        /**
         * 初始化RecyclerView
         * 
         * 功能说明：
         * 1. 创建BackpackAdapter适配器实例
         * 2. 设置GridLayoutManager，支持3列显示
         * 3. 添加网格间距装饰器
         * 4. 添加线条分割装饰器
         * 5. 设置交易模式
         * 6. 配置物品点击和选择变化监听器
         */
        private fun setupRecyclerView() {
            // 初始化适配器
            adapter = BackpackAdapter(context)

            // 设置RecyclerView布局和装饰器
            recyclerView.layoutManager = GridLayoutManager(context, 3)
            // The adapter is created just before this line, and filterItems and clearAllSelections
            // check for it because they can run without it. Selection toggles from the adapter go
            // to handleItemSelectionChanged, and plain item clicks do nothing.
            recyclerView.adapter = adapter

            // 添加网格间距
            val spacing = context.resources.getDimensionPixelSize(R.dimen.dp_8)
            // Spacing is dp_8 across three columns with the edges included, matching the
            // GridLayoutManager span. The line decoration uses the same count of 3.
            recyclerView.addItemDecoration(GridSpacingItemDecoration(3, spacing, true))

            // 添加线条分割装饰器
            recyclerView.addItemDecoration(BackpackLineItemDecoration(context, 3))

            // 设置交易模式的资源（确保使用TRADE模式）
            adapter.setMode(BackpackAdapter.BackpackMode.TRADE)


            // 设置物品点击监听器
            adapter.setOnItemClickListener { item, position ->
                // 点击物品时不做处理
            }

            // 设置选择变化监听器
            adapter.setOnItemSelectionChangedListener { item, position, isSelected ->
                handleItemSelectionChanged(item, isSelected)
            }
        }

        /**
         * 设置刷新布局
         */
        private fun setupRefreshLayout() {
            //开启加载更多
            refreshLayout.setEnableLoadMore(true)
            // Pull-to-refresh first drops every selection, then resets the page counter and turns
            // load-more back on, since reaching the last page earlier may have disabled it, and
            // then requests page 1.
            refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // 下拉刷新时取消全选并重置页码
                    Log.d(TAG, "下拉刷新")
                    clearAllSelections()
                    currentPage = 1
                    hasMoreData = true
                    refreshLayout.setEnableLoadMore(true) // 刷新时重新启用加载更多
                    refreshLayout.resetNoMoreData()
                    loadBackpackData(false)
                }

                // Load-more leaves the page arithmetic to loadBackpackData, which increments
                // currentPage itself.
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // 上拉加载更多，使用网络请求
                    Log.d(TAG, "上拉加载更多，当前页: $currentPage, 总页数: $totalPages")
                    loadBackpackData(true)
                }
            })
        }

        /**
         * 结束刷新或加载更多，并设置是否还有更多数据
         */
        private fun finishRefreshOrLoadMore(isRefresh: Boolean) {
            // isRefresh is the inverse of isLoadMore at every call. A refresh only ends the
            // header. A load-more disables further loading when hasMoreData is false and then ends
            // the footer.
            Log.d(TAG, "finishRefreshOrLoadMore开始执行，isRefresh: $isRefresh, currentPage: $currentPage, totalPages: $totalPages")
            
            if (isRefresh) {
                Log.d(TAG, "执行刷新完成逻辑")
                refreshLayout.finishRefresh()
                Log.d(TAG, "刷新完成")
            } else {
                Log.d(TAG, "加载更多完成，当前页: $currentPage, 总页数: $totalPages")
                // 没有更多数据时禁用加载更多
                if (!hasMoreData) {
                    Log.d(TAG, "没有更多数据，禁用加载更多功能")
                    refreshLayout.setEnableLoadMore(false)
                }
                
                // 结束加载更多动画
                refreshLayout.finishLoadMore()
                Log.d(TAG, "finishLoadMore调用完成")
            }
            
            Log.d(TAG, "finishRefreshOrLoadMore执行完成")
        }

        /**
         * 初始化底部栏
         */
        private fun setupBottomBar() {
            // 全选按钮点击
            llSelectAll.setOnClickListener {
                toggleSelectAll()
            }

            // 发布交易按钮点击
            btnPublishTrade.setOnClickListener {
                publishTrade()
            }

            // 选中数量按钮点击
            tvSelectedCount.setOnClickListener {
                // Tapping the count opens the per-row quantity editor, which refuses to open when
                // nothing is picked.
                showProductSelectionDialog()
            }

            // 更新UI
            updateBottomBarUI()
        }

        /**
         * 切换全选状态
         */
        private fun toggleSelectAll() {
            // Flips the stored flag, which updateStatistics keeps matched to the real selection.
            // After the user picks every row by hand, one tap therefore deselects everything.
            isAllSelected = !isAllSelected

            // 清空之前的选中状态
            tradeSelectedItems.clear()
            // Both branches start from an empty selection, so select-all never stacks on top of an
            // earlier partial pick.
            tradeSelectedQuantities.clear()

            if (isAllSelected) {
                // 全选：选中当前过滤列表中的所有可交易商品
                for (item in filteredItems) {
                    item.isSelected = true
                    // 找到原始数据中对应的商品并设置选中状态
                    val originalItem = backpackItems.find { it.uniqueKey == item.uniqueKey }
                    // The matching row in backpackItems is found by uniqueKey and flagged too.
                    // Only rows in filteredItems are picked, so filtered-out rows stay unselected.
                    originalItem?.isSelected = true

                    // 添加到独立管理系统 - 全选时使用商品的最大可交易数量
                    tradeSelectedItems.add(item)
                    tradeSelectedQuantities[item.uniqueKey] = item.quantity // 使用最大数量，而不是1
                }

                Log.d(TAG, "全选操作 - 选中商品数量: ${tradeSelectedItems.size}")
                Log.d(TAG, "全选操作 - 数量映射表大小: ${tradeSelectedQuantities.size}")
                tradeSelectedQuantities.forEach { (key, value) ->
                    Log.d(TAG, "  商品键: $key, 数量: $value")
                }
            } else {
                // 取消全选：清空所有选中状态
                backpackItems.forEach { it.isSelected = false }
                filteredItems.forEach { it.isSelected = false }
                Log.d(TAG, "取消全选操作")
            }

            // The whole grid is redrawn because every row's flag may have changed.
            // updateStatistics then recomputes the totals and resets isAllSelected from the real
            // selection, giving false when filteredItems is empty.
            adapter.notifyDataSetChanged()
            updateSelectAllUI()
            updateStatistics()
        }

        /**
         * 发布交易
         */
        private fun publishTrade() {
            // Nothing is sent from here. Trimmed copies of the picked rows go to
            // PublishTradeDialog, which does the publishing.
            if (tradeSelectedItems.isEmpty()) {
                com.hjq.toast.ToastUtils.show("请选择要交易的商品")
                return
            }

            Log.d(TAG, "准备发布交易，选中商品数量: ${tradeSelectedItems.size}")

            // 根据用户选中的数量，重新构建交易列表
            val selectedItemsWithQuantity = tradeSelectedItems.map { item ->
                val selectedQuantity = tradeSelectedQuantities[item.uniqueKey] ?: 0
                // A row with no stored quantity counts as 0. When odIdList has entries, the first
                // selectedQuantity of them are kept, so three copies and quantity 2 give two ids.
                // An empty odIdList falls back to the single od_id for any positive quantity, so
                // quantity 5 still sends one id.
                Log.d(TAG, "商品 ${item.name} 选中数量: $selectedQuantity, 可用odIdList: ${item.odIdList}")
                
                // 从odIdList中取出对应数量的订单ID
                val selectedOdIdList = if (item.odIdList.isNotEmpty()) {
                    item.odIdList.take(selectedQuantity)
                } else {
                    // 如果odIdList为空，使用商品自身的订单ID
                    if (selectedQuantity > 0) listOf(item.od_id) else emptyList()
                }
                
                Log.d(TAG, "商品 ${item.name} 截取后的odIdList: $selectedOdIdList")
                
                // copy builds new rows carrying the chosen quantity and ids, and
                // tradeSelectedItems is only cleared by the success listener below.
                item.copy(
                    quantity = selectedQuantity,
                    odIdList = selectedOdIdList
                )
            }

            // 显示发布交易对话框
            val publishBuilder = PublishTradeDialog.Builder(context)
                .setSelectedItems(selectedItemsWithQuantity)
                .setOnPublishSuccessListener {
                    // 发布成功后清空选中状态并结束当前交易界面
                    tradeSelectedItems.clear()

                    // 显示发布成功页面
                    PaymentStatusActivity.start(context, true, "", PaymentStatusActivity.StatusType.PUBLISH_TRADE)

                    // 关闭当前交易弹窗
                    dismiss()
                }
            // On success the pick list is cleared, the publish status screen opens, and this
            // dialog is dismissed.
            publishBuilder.show()
        }

        /**
         * 更新统计信息
         */
        private fun updateStatistics() {
            // 计算选中商品的总数量（考虑selectedQuantities中的个数）
            selectedCount = tradeSelectedItems.sumOf { item ->
                tradeSelectedQuantities[item.uniqueKey] ?: 0 // 使用选择的数量，而不是商品总数量
            }
            
            // The count and total use the chosen quantities, not each row's full quantity. Rows
            // priced 10.0 with 2 chosen and 5.5 with 1 chosen give 3 items and 25.5. A row missing
            // from the map counts as zero.
            totalPrice = tradeSelectedItems.sumOf {
                it.price * (tradeSelectedQuantities[it.uniqueKey] ?: 0)
            }

            // 更新全选状态 - 检查所有可交易商品是否都被选中（而不是总背包商品）
            val selectedItemKeys = tradeSelectedItems.map { it.uniqueKey }.toSet()
            // Select-all is true only when there is at least one filtered row and every filtered
            // key is among the picked keys. Picks whose rows are no longer in filteredItems do not
            // turn it false.
            val tradableItemKeys = filteredItems.map { it.uniqueKey }.toSet()

            isAllSelected =
                filteredItems.isNotEmpty() && tradableItemKeys.all { selectedItemKeys.contains(it) }

            // Every selection change funnels through here, so the bottom bar and the select-all
            // icon always redraw together.
            updateBottomBarUI()
            updateSelectAllUI()

            Log.d(
                TAG,
                "统计更新 - 选中商品种类: ${tradeSelectedItems.size}, 选中商品总数量: $selectedCount, 总价: $totalPrice"
            )
        }

        /**
         * 更新选择全部状态UI
         */
        private fun updateSelectAllUI() {
            val icon =  if (isAllSelected) {
                R.drawable.ic_cart_radio_checked
            } else {
                R.drawable.ic_cart_radio_unchecked
            }
            ivSelectAll.setImageResource(icon)
        }

        /**
         * 更新底部栏UI
         */
        private fun updateBottomBarUI() {
            // 更新选中数量
            tvSelectedCount.text = "已选${selectedCount}件"

            // 更新总价
            val formattedPrice = String.format("¥%.2f", totalPrice)
            // The price is shown with two decimals, so 25.5 reads ¥25.50. The publish button after
            // it is enabled whenever at least one row is picked, whatever quantities are chosen.
            tvTotalPrice.text = formattedPrice

            // 更新发布按钮状态
            btnPublishTrade.isEnabled = tradeSelectedItems.isNotEmpty()


        }

        /**
         * 处理物品选择变化
         */
        private fun handleItemSelectionChanged(item: BackpackItemBean, isSelected: Boolean) {

            // Records the change first, then recomputes the totals. The adapter is not notified
            // here because the toggle came from the adapter's own row.
            updateItemSelection(item, isSelected)

            updateStatistics()

            Log.d(
                TAG,
                "商品选中状态变更 - ID: ${item.uniqueKey}, 选中: $isSelected, 当前选中数量: ${tradeSelectedItems.size}"
            )
        }

        /**
         * 更新物品选择状态
         */
        private fun updateItemSelection(item: BackpackItemBean, isSelected: Boolean) {
            // Picking a row that is already picked changes nothing, so its chosen quantity is
            // kept. Unpicking removes both the row and its quantity entry. The row's isSelected
            // flag is set either way so the adapter draws it to match.
            if (isSelected) {
                if (!tradeSelectedItems.contains(item)) {
                    tradeSelectedItems.add(item)
                    val maxQuantity = item.quantity
                    // A quantity below 1 selects no units. For any other quantity the result is
                    // the full amount, e.g. 5 gives 5.
                    val selectedQuantity = if (maxQuantity < 1) 0 else maxQuantity.coerceIn(1, maxQuantity)
                    tradeSelectedQuantities[item.uniqueKey] = selectedQuantity
                }
            } else {
                tradeSelectedItems.remove(item)
                tradeSelectedQuantities.remove(item.uniqueKey)
            }
            item.isSelected = isSelected
        }

        /**
         * 清除所有选中状态（模式隔离功能）
         */
        private fun clearAllSelections() {
            // Clears the flags on both lists and empties both selection collections before
            // updateStatistics runs, so it ends with zero count, zero price and select-all off.
            // The adapter check allows it to run before setupRecyclerView.
            Log.d(TAG, "清除所有选中状态")

            // 清除backpackItems中的选中状态
            backpackItems.forEach { it.isSelected = false }
            // 清除filteredItems中的选中状态
            filteredItems.forEach { it.isSelected = false }


            // 清空赏品交易模式数据
            tradeSelectedItems.clear()
            tradeSelectedQuantities.clear()
            isAllSelected = false

            selectedCount = 0
            totalPrice = 0.0
            updateStatistics()
            updateSelectAllUI()
            if (::adapter.isInitialized) {
                adapter.notifyDataSetChanged()
            }
            Log.d(TAG, "所有选中状态已清除")
        }

        /**
         * 为模式切换清除统计记录
         */
        private fun clearStatisticsForMode() {
            // 清空赏品交易模式数据
            tradeSelectedItems.clear()
            // Makes the same reset as clearAllSelections but leaves the row flags and the adapter
            // alone. initView uses it before any rows exist, to write the zeroed bottom bar.
            tradeSelectedQuantities.clear()
            isAllSelected = false

            // 更新统计显示
            selectedCount = 0
            totalPrice = 0.0
            updateStatistics()
            updateSelectAllUI()

            Log.d(TAG, "清除统计记录 - 赏品交易模式")
        }

        /**
         * 为模式切换恢复选中状态
         */
        private fun restoreSelectionForMode(selectedItems: List<BackpackItemBean>) {
            // 先清除所有选中状态
            backpackItems.forEach { it.isSelected = false }

            // 恢复指定模式的选中状态
            selectedItems.forEach { selectedItem ->
                val originalItem = backpackItems.find { it.uniqueKey == selectedItem.uniqueKey }
                // Flags the backpackItems rows whose uniqueKey matches a given row. Keys that are
                // not found are ignored, and tradeSelectedItems and the totals stay as they are.
                originalItem?.isSelected = true
            }

            if (::adapter.isInitialized) {
                adapter.notifyDataSetChanged()
            }
            Log.d(
                TAG,
                "恢复选中状态 - 赏品交易模式, 恢复数量: ${selectedItems.size}"
            )
        }

        /**
         * 显示加载状态
         */
        private fun showLoading() {
            // Loading hides both the grid and the empty view. hideLoading only hides the spinner
            // and leaves updateUI to choose between the grid and the empty view.
            loadingView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            noDataView.visibility = View.GONE
        }

        /**
         * 隐藏加载状态
         */
        private fun hideLoading() {
            loadingView.visibility = View.GONE
        }

        /**
         * 更新UI状态
         */
        private fun updateUI() {
            hideLoading()

            // The empty view depends on filteredItems, so a page whose rows are all filtered out
            // still shows as empty. The listener afterwards receives the filtered count.
            if (filteredItems.isEmpty()) {
                recyclerView.visibility = View.GONE
                noDataView.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                noDataView.visibility = View.GONE
            }

            // 更新统计信息
            updateStatistics()

            // 通知数据加载完成
            onDataLoadListener?.invoke(filteredItems.size)
        }

        /**
         * 显示商品选择弹窗
         */
        private fun showProductSelectionDialog() {
            // 如果没有选中商品，显示提示
            if (tradeSelectedItems.isEmpty()) {
                // Builds one editor entry per picked row. Rows with a quantity of zero or below
                // are left out of the editor but stay picked.
                com.hjq.toast.ToastUtils.show("暂无选中商品")
                Log.d(TAG, "显示商品选择对话框失败 - 无选中商品")
                return
            }

            // 转换选中商品为弹窗需要的数据格式，使用独立管理的数量
            val productItems = tradeSelectedItems.mapNotNull { item ->
                // 验证商品数据有效性
                if (item.quantity <= 0) {
                    Log.w(TAG, "跳过无效商品 - ID: ${item.uniqueKey}, 数量: ${item.quantity}")
                    return@mapNotNull null
                }

                // 从独立管理中获取数量，如果不存在则使用商品默认数量
                val selectedQuantity = tradeSelectedQuantities[item.uniqueKey] ?: item.quantity
                // A stored quantity outside 1..quantity is clamped and written back: stored 0 on a
                // row of 4 becomes 1. The totals pick up the change on the next updateStatistics.
                val validQuantity = selectedQuantity.coerceIn(1, item.quantity)

                // 确保数量在有效范围内
                if (selectedQuantity != validQuantity) {
                    tradeSelectedQuantities[item.uniqueKey] = validQuantity
                }

                // The entry id is the row's uniqueKey, which the callbacks below use to find the
                // row again in tradeSelectedItems.
                ProductSelectionDialog.ProductItem(
                    id = item.uniqueKey,
                    name = item.name,
                    spec = item.prizeName ?: "",
                    brand = "数量: $validQuantity",
                    imageUrl = item.imageUrl,
                    quantity = validQuantity,
                    maxQuantity = item.quantity
                )
            }

            // 验证转换后的数据
            if (productItems.isEmpty()) {
                com.hjq.toast.ToastUtils.show("暂无有效商品")
                Log.d(TAG, "显示商品选择对话框失败 - 无有效商品")
                return
            }

            Log.d(TAG, "显示商品选择对话框 - 商品数量: ${productItems.size}")

            // 显示商品选择弹窗
            ProductSelectionDialog.Builder(context)
                .setProductList(productItems)
                .setOnSelectionListener(object : ProductSelectionDialog.OnSelectionListener {
                    // New quantities are clamped to 0..row quantity, so 7 on a row of 5 stores 5.
                    // A result of 0 unpicks the row and redraws the grid; any other value just
                    // updates the map.
                    override fun onQuantityChanged(product: ProductSelectionDialog.ProductItem, newQuantity: Int) {
                        // 找到对应的原始商品项
                        val originalItem = tradeSelectedItems.find { it.uniqueKey == product.id }

                        if (originalItem != null) {
                            // 验证数量范围
                            val validQuantity = newQuantity.coerceIn(0, originalItem.quantity)
                            
                            if (validQuantity == 0) {
                                // 数量变为0时，移除选中状态
                                updateItemSelection(originalItem, false)
                                adapter.notifyDataSetChanged()
                            } else {
                                // 更新独立管理系统中的数量
                                tradeSelectedQuantities[product.id] = validQuantity
                            }
                            updateStatistics()
                            Log.d(TAG, "商品数量变更 - ID: ${product.id}, 新数量: $validQuantity")
                        }
                    }

                    // Re-selecting only stores a quantity within 1..row quantity. The lookup is in
                    // tradeSelectedItems, so an entry whose row was already unpicked is ignored.
                    override fun onSelectionChanged(product: ProductSelectionDialog.ProductItem, isSelected: Boolean) {
                        // 找到对应的原始商品项
                        val originalItem = tradeSelectedItems.find { it.uniqueKey == product.id }

                        if (originalItem != null) {
                            if (!isSelected) {
                                // 取消选择时
                                updateItemSelection(originalItem, false)
                                adapter.notifyDataSetChanged()
                            } else {
                                // 重新选择时，确保数量在有效范围内
                                val validQuantity = product.quantity.coerceIn(1, originalItem.quantity)
                                tradeSelectedQuantities[product.id] = validQuantity
                            }
                            updateStatistics()
                            Log.d(TAG, "商品选择状态变更 - ID: ${product.id}, 选中: $isSelected")
                        }
                    }

                    // Clears the flags on the picked rows and on backpackItems, empties both
                    // collections and recomputes, and updateStatistics then turns select-all off.
                    override fun onClearAll() {
                        // 清除所有选择
                        tradeSelectedItems.forEach { it.isSelected = false }
                        backpackItems.forEach { it.isSelected = false }
                        tradeSelectedItems.clear()
                        tradeSelectedQuantities.clear()
                        adapter.notifyDataSetChanged()
                        updateStatistics()
                        Log.d(TAG, "清空所有选择")
                    }

                    // Closing only logs; the callbacks above have already applied each change.
                    override fun onDialogClosed(selectedProducts: List<ProductSelectionDialog.ProductItem>) {
                        // 对话框关闭时的回调
                        Log.d(TAG, "商品选择对话框关闭，剩余选中商品数量: ${selectedProducts.size}")
                    }
                })
                .show()
        }

        /**
         * 添加更多数据（用于加载更多）
         */
        fun addMoreData(newItems: List<BackpackItemBean>) {
            // Appends rows without touching the paging state, then re-filters and redraws just as
            // a load-more response does.
            backpackItems.addAll(newItems)
            filterItems()
            updateUI()
        }

        /**
         * 刷新数据
         */
        fun refreshData(newItems: List<BackpackItemBean>) {
            // Replaces all rows, then re-filters and redraws. Existing picks are not cleared here,
            // unlike in pull-to-refresh.
            backpackItems.clear()
            backpackItems.addAll(newItems)
            filterItems()
            updateUI()
        }
    }
}
