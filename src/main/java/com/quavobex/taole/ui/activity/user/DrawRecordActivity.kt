/*
 * Shows the current user's order records as a paged list, with a horizontal bar of fixed
 * order-type filters above it. Choosing a filter, pulling to refresh and pulling up for more all
 * lead to loadDrawRecords. It builds a ShowOrderListApi request from currentOrderType and
 * currentPage and posts it through EasyHttp. On success, updateOrderList appends the page to
 * orderList and rebuilds the adapter records from the whole list. Paging state is shared across
 * these calls, and requestSerial lets responses that belong to an earlier filter selection be
 * ignored.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.OrderTypeBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.orders.ShowOrderListApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.DrawRecordAdapter
import com.quavobex.taole.ui.adapter.OrderTypeAdapter
import com.quavobex.taole.ui.decoration.DrawItemDecoration
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 抽奖记录
 */
class DrawRecordActivity : AppActivity() {

    companion object {
        /**
         * Opens this screen from any Context, with no extras in the Intent.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, DrawRecordActivity::class.java))
        }
    }

    /**
     * Views are looked up lazily on first access and typed nullable, so each use goes through ?.
     * and is skipped if the id is not in the layout.
     */
    private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_draw_record_list) }
    private val noDataLayout: View? by lazy { findViewById(R.id.draw_record_no_data) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.refreshLayout) }
    private val rvOrderTypes: RecyclerView? by lazy { findViewById(R.id.rv_order_types) }

    /**
     * Created in initView; the load callbacks reach it through ?. and do nothing if it is still
     * null.
     */
    private var drawRecordAdapter: DrawRecordAdapter? = null
    private val orderTypeAdapter = OrderTypeAdapter()
    /**
     * Holds the third value of the selected OrderTypeBean (0, 1, 2, 4 or 5), which the when in
     * loadDrawRecords maps to request filters.
     */
    private var currentOrderType: Int = 0  // 0=全部
    
    // 分页相关变量
    private var currentPage: Int = 1
    /**
     * Sent to the server as perPage for every request.
     */
    private val pageSize: Int = 30
    /**
     * Page count from the last successful response's pagination, or 0 when absent.
     */
    private var totalPages: Int = 0
    /**
     * True while currentPage < totalPages; it decides which footer state finishRefreshOrLoadMore
     * sets and whether load-more requests anything.
     */
    private var hasMoreData: Boolean = true
    /**
     * Each request captures this value. Only resetPaginationAndReload increments it, so responses
     * issued before a filter change fail the comparison and are dropped. Pull-to-refresh does not
     * change it.
     */
    private var requestSerial: Int = 0
    
    // 数据存储
    private val orderList = mutableListOf<ShowOrderListApi.OrderData>()

    override fun getLayoutId(): Int {
        return R.layout.draw_record_activity
    }

    override fun initView() {
        // 初始化RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(this)
        drawRecordAdapter = DrawRecordAdapter(this)
        
        // 添加间距设置
        val spacingPx = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_10) // 设置间距为10dp

        // Adds a 10dp item spacing decoration to the record list before the adapter is attached.
        recyclerView?.addItemDecoration(DrawItemDecoration(spacingPx))
        recyclerView?.adapter = drawRecordAdapter

        // 初始化刷新布局
        setupRefreshLayout()
    }
    
    /**
     * 设置刷新布局
     */
    private fun setupRefreshLayout() {
        // Both gestures share one listener, and each only adjusts paging state before calling
        // loadDrawRecords.
        refreshLayout?.apply {
            setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    Log.d("DrawRecordActivity", "触发下拉刷新")
                    onRefreshData()
                }

                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    Log.d("DrawRecordActivity", "触发上拉加载更多")
                    onLoadMoreData()
                }
            })
        }
    }

    /**
     * Fills the filter bar first and then requests page 1 for the default filter 0.
     */
    override fun initData() {
        // 初始化订单类型RecyclerView
        initOrderTypeRecyclerView()
        
        // 加载第一页数据
        resetPaginationAndReload()
    }
    
    /**
     * 初始化订单类型RecyclerView
     */
    private fun initOrderTypeRecyclerView() {
        // Horizontal layout, so the five filters sit in one scrollable row.
        rvOrderTypes?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.adapter = orderTypeAdapter
        }

        // 创建5个固定的订单类型
        val orderTypes = listOf(
            OrderTypeBean(1, "全部", 0),
            OrderTypeBean(2, "抽赏", 1),
            OrderTypeBean(3, "商城直购", 2),
            OrderTypeBean(4, "爆爆桃", 4),
            OrderTypeBean(5, "泡泡桃", 5)
        )
        
        // 设置数据到适配器
        orderTypeAdapter.setData(orderTypes)
        
        // 设置点击监听
        orderTypeAdapter.setOnItemClickListener { position, item ->
            currentOrderType = item.type
            // Stores the type and highlights the item, then restarts paging. The reset invalidates
            // any request still in flight for the previous filter.
            orderTypeAdapter.setSelectedPosition(position)
            resetPaginationAndReload()
        }
    }

    /**
     * 加载抽赏记录数据（当前页）
     */
    private fun loadDrawRecords() {
        // Reads currentOrderType and currentPage at call time, so callers must set them before
        // calling.
        Log.d("DrawRecordActivity", "开始加载交易记录数据: orderType=$currentOrderType, page=$currentPage")
        
        // The request always targets the user id held by Constants.
        val userId = Constants.getCurrentUserId()
        val drawRecordApi = ShowOrderListApi()

        drawRecordApi.userId = userId
        drawRecordApi.page = currentPage
        drawRecordApi.perPage = pageSize

        // 设置交易记录状态
        drawRecordApi.states = listOf(1, 2, 3, 6, 8, 9, 10, 11, 12)
        
        // Maps the filter to request fields. For example, type 4 sends orderTypes [1] plus a
        // blindDrawWayName, and type 0 sends [1, 2]. There is no else branch, so any other value
        // leaves both fields as ShowOrderListApi sets them.
        when (currentOrderType) {
            0 -> {
                // 全部 - 抽赏和商城直购两种订单类型
                drawRecordApi.orderTypes = listOf(1, 2)
            }
            1 -> {
                drawRecordApi.orderTypes = listOf(1)  // 1=抽赏
            }
            2 -> {
                drawRecordApi.orderTypes = listOf(2)  // 2=商城直购
            }

            4 -> {
                // 爆爆桃 - 设置blind_draw_way_name为"爆爆桃"
                drawRecordApi.orderTypes = listOf(1)  // 盲盒订单
                drawRecordApi.blindDrawWayName = "爆爆桃"
            }

            // Also asks for order type 1, narrowed by the blind draw way name string set below.
            5 -> {
                drawRecordApi.orderTypes = listOf(1)  // 盲盒订单
                drawRecordApi.blindDrawWayName = "混蛋赏"
            }
        }

        Log.d("DrawRecordActivity", "API参数设置完成，开始请求数据")
        
        // 显示加载对话框
        if (currentPage == 1) {
            // Only the first page shows the blocking dialog; later pages rely on the refresh
            // layout's footer indicator.
            showDialog()
        }
        // Captured so the callbacks can compare them with the values the activity holds when the
        // response arrives.
        val serial = requestSerial
        val requestPage = currentPage
        
        EasyHttp.post(this)
            .api(drawRecordApi)
            .request(object : OnHttpListener<HttpData<ShowOrderListApi.Bean>> {
                // The dialog is hidden before the stale check, so a superseded first-page request
                // still closes the dialog it opened. A null result leaves the refresh indicators
                // as they are.
                override fun onSucceed(result: HttpData<ShowOrderListApi.Bean>?) {
                    // 隐藏加载对话框
                    if (requestPage == 1) {
                        hideDialog()
                    }
                    // A newer filter selection has restarted paging, so this response must not
                    // touch orderList or paging state.
                    if (serial != requestSerial) {
                        return
                    }
                    
                    if (result != null) {
                        // A server-side failure stops both indicators. Only a first-page failure
                        // replaces the list with the empty state.
                        if (result.isRequestSucceed()) {
                            val data = result.getData()
                            Log.d("DrawRecordActivity", "交易记录数据加载成功")
                            updateOrderList(data)
                        } else {
                            Log.e("DrawRecordActivity", "API返回失败: ${result.getMessage()}")
                            finishRefreshOrLoadMore()
                            if (currentPage == 1) {
                                showEmptyData()
                            }
                        }
                    }
                }

                // Transport failure. Stale requests only close their own dialog. A failed first
                // page shows the empty state. A failed later page undoes the increment from
                // onLoadMoreData: if page 3 fails, currentPage goes back to 2 and the next pull-up
                // asks for page 3 again.
                override fun onFail(e: Exception) {
                    Log.e("DrawRecordActivity", "交易记录数据请求失败", e)
                    if (serial != requestSerial) {
                        if (requestPage == 1) {
                            hideDialog()
                        }
                        return
                    }
                    if (currentPage == 1) {
                        hideDialog()
                        showEmptyData()
                    } else {
                        currentPage--
                    }
                    finishRefreshOrLoadMore()
                }
            })
    }

    /**
     * 更新订单列表数据
     */
    private fun updateOrderList(responseBean: ShowOrderListApi.Bean?) {
        // Called only from a current (non-stale) successful response, with currentPage still equal
        // to the page that was requested.
        Log.d("DrawRecordActivity", "开始更新订单列表数据")
        
        // A null bean is treated as an empty page with no pagination, so totalPages becomes 0 and
        // hasMoreData false.
        val newOrderList = responseBean?.orderData ?: emptyList()
        val pagination = responseBean?.pagination
        
        Log.d("DrawRecordActivity", "新数据: ${newOrderList.size}条, 当前页: $currentPage")
        
        // 更新分页信息
        totalPages = pagination?.pages ?: 0
        // For example, with pages = 3, loading page 3 sets this to false and the footer switches
        // to its no-more-data state.
        hasMoreData = currentPage < totalPages
        
        Log.d("DrawRecordActivity", "分页信息: 总页数=$totalPages, 是否有更多数据=$hasMoreData")
        
        // 如果是第一页，清空现有数据
        if (currentPage == 1) {
            // Clearing only on page 1 lets a pull-to-refresh keep the old rows visible until the
            // new first page arrives.
            orderList.clear()
        }
        
        // 添加新数据
        orderList.addAll(newOrderList)
        
        Log.d("DrawRecordActivity", "当前总数据量: ${orderList.size}条")
        
        // 更新UI
        if (orderList.isNotEmpty()) {
            noDataLayout?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            // Every page converts the entire accumulated list again, not just the new rows.
            drawRecordAdapter?.setData(convertOrderToAdapterData(orderList))
        } else {
            showEmptyData()
        }
        
        // 完成刷新或加载更多
        finishRefreshOrLoadMore()
    }
    
    /**
     * 完成刷新或加载更多
     */
    private fun finishRefreshOrLoadMore() {
        Log.d("DrawRecordActivity", "完成刷新或加载更多: hasMoreData=$hasMoreData")
        
        // Always ends the header refresh. The footer either ends normally or is locked in the
        // no-more-data state, following hasMoreData.
        refreshLayout?.finishRefresh()
        if (hasMoreData) {
            refreshLayout?.finishLoadMore()
        } else {
            refreshLayout?.finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * 显示空数据状态
     */
    private fun showEmptyData() {
        // Hides the list and clears the adapter; the paging state is left unchanged.
        Log.d("DrawRecordActivity", "显示空数据状态")
        noDataLayout?.visibility = View.VISIBLE
        recyclerView?.visibility = View.GONE
        drawRecordAdapter?.setData(emptyList())
    }
    
    /**
     * 下拉刷新 - 重置到第一页并重新加载数据
     */
    private fun onRefreshData() {
        // Restarts at page 1 with the current filter but keeps requestSerial, so a load-more still
        // in flight is not treated as stale.
        Log.d("DrawRecordActivity", "执行下拉刷新")
        currentPage = 1
        hasMoreData = true
        loadDrawRecords()
    }
    
    /**
     * 上拉加载更多 - 加载下一页数据
     */
    private fun onLoadMoreData() {
        Log.d("DrawRecordActivity", "执行上拉加载更多: hasMoreData=$hasMoreData")
        // Guard for a pull-up after the last page; it resets the footer without making a request.
        if (!hasMoreData) {
            Log.d("DrawRecordActivity", "没有更多数据，直接完成加载更多")
            refreshLayout?.finishLoadMoreWithNoMoreData()
            return
        }
        
        // Advanced before the request; onFail rolls it back if the request fails.
        currentPage++
        loadDrawRecords()
    }
    
    /**
     * 重置分页状态并重新加载数据
     */
    private fun resetPaginationAndReload() {
        // Full restart: resetNoMoreData re-enables the footer after an earlier no-more-data state,
        // and incrementing requestSerial makes any in-flight response stale.
        Log.d("DrawRecordActivity", "重置分页状态并重新加载数据")
        currentPage = 1
        totalPages = 0
        hasMoreData = true
        refreshLayout?.resetNoMoreData()
        requestSerial++
        orderList.clear()
        loadDrawRecords()
    }

    /**
     * 将订单数据转换为适配器需要的数据格式
     */
    private fun convertOrderToAdapterData(apiRecords: List<ShowOrderListApi.OrderData>): List<DrawRecordAdapter.DrawRecord> {
        // Builds one DrawRecord per order, keeping the order of the list it is given.
        val adapterRecords = mutableListOf<DrawRecordAdapter.DrawRecord>()

        apiRecords.forEach { orderData ->
            val drawItems = mutableListOf<DrawRecordAdapter.DrawItem>()

            // 确定订单类型名称
            val orderTpeName = when (orderData.order_type) {
                // Order type codes 1, 2 and 3 get a display name; any other code or null gives an
                // empty name.
                1 -> "盲盒"
                2 -> "商城直购"
                3 -> "提货单"
                else -> ""
            }

            // 处理商品列表 - 如果为空或null，则为空列表
            orderData.commodity_msg?.let { commodityList ->
                // 将 global 商品排在前面
                val sortedCommodityList = commodityList.sortedWith(Comparator { a, b ->
                    val aIsGlobal = a.prize_name?.contains("global", ignoreCase = true) == true
                    // Puts items whose prize name contains "global" (any case) first. sortedWith
                    // is stable, so the other items keep their order: [A, B-global, C] becomes
                    // [B-global, A, C].
                    val bIsGlobal = b.prize_name?.contains("global", ignoreCase = true) == true
                    when {
                        aIsGlobal && !bIsGlobal -> -1
                        !aIsGlobal && bIsGlobal -> 1
                        else -> 0
                    }
                })
                
                // Each commodity becomes a DrawItem. A missing name, prize or image becomes "", a
                // missing price 0.0 and a missing num 1; the image is the first path in the list.
                sortedCommodityList.forEach { drawItem ->
                    drawItems.add(DrawRecordAdapter.DrawItem(
                        orderTpeName = orderTpeName,
                        itemName = drawItem.sku?.commodity?.name ?: "",
                        prizeName = drawItem.prize_name ?: "",
                        cost = drawItem.sku?.price ?: 0.0,
                        image = drawItem.sku?.img_path?.firstOrNull() ?: "",
                        num = drawItem.num ?: 1,
                        isSingleBlindbox = orderData.single_blindbox,
                        orderType = orderData.order_type ?: 0,
                    ))
                }
            }

            // 处理商品名称
            val itemName = orderData.commodity_msg?.firstOrNull()?.sku?.commodity?.name ?: ""

            // 处理数量
            val num = orderData.commodity_msg?.sumOf { it.num ?: 1 } ?: 0

            // 处理总价
            val totalPrice = orderData.total_price ?: run {
                // Fallback when the order has no total_price. For example, a price of 9.9 × num 2
                // plus a price of 5.0 with num null gives 19.8 + 5.0 = 24.8.
                orderData.commodity_msg?.sumOf { drawItem ->
                    (drawItem.sku?.price ?: 0.0) * (drawItem.num ?: 1)
                } ?: 0.0
            }

            // 计算运费
            val transportationExpenses = orderData.transportation_expenses ?: 0.0

            // 获取其他金额相关字段
            val couponAmount = orderData.coupon_price ?: 0.0
            val peachBlossomAmount = orderData.peach_blossom_num ?: 0.0
            val peachAmount = orderData.peach_num ?: 0.0
            // Uses actual_fee, then scores, then 0.0 when both are null.
            val cashPayment = orderData.actual_fee ?: orderData.scores ?: 0.0

            val commodityMsg = orderData.commodity_msg
            
            // 判断是否包含"last"、"global"或"bonus"字样的奖品
            val containsSpecialPrize = commodityMsg?.any { drawItem ->
                val prizeName = drawItem.prize_name?.lowercase() ?: ""
                // Lowercased substring match, so any prize name containing last, global or bonus
                // anywhere, in any case, sets the flag.
                prizeName.contains("last") || prizeName.contains("global") || prizeName.contains("bonus")
            } ?: false
            
            val isGift = containsSpecialPrize

            Log.d("DrawRecordActivity", "订单${orderData.id}: state=${orderData.state}, isGift=$isGift")
            Log.d("DrawRecordActivity", "订单${orderData.id}: couponAmount=$couponAmount")

            // totalPrice takes the raw total_price (0.0 if null), while actualPrice takes the
            // value computed above with its fallback. isAutoRecycle receives the special-prize
            // flag and isGift receives the order state, with 6 when it is null. couponAmount and
            // freight become display strings, using "无" or "包邮" when the amount is not positive.
            // hasDetailInfo is true only for more than three items.
            val adapterRecord = DrawRecordAdapter.DrawRecord(
                drawDate = orderData.order_time ?: "",
                drawType = orderTpeName,
                drawCode = orderData.remark ?: "",
                drawCodeName = orderData.id ?: "",
                num = num,
                drawItems = drawItems,
                isRecycled = false,
                totalPrice = orderData.total_price ?: 0.0,
                isAutoRecycle = isGift,
                hasDetailInfo = drawItems.size > 3,
                actualPrice = totalPrice,
                couponAmount = if (couponAmount > 0) "-${TextFormatUtils.formatSimplePrice(couponAmount)}" else "无",
                cashPayment = cashPayment,
                peachAmount = peachAmount,
                peachBlossomAmount = peachBlossomAmount,
                totalQuantity = num,
                freight = if (transportationExpenses > 0) "${TextFormatUtils.formatSimplePrice(transportationExpenses)}" else "包邮",
                isGift = orderData.state ?: 6,
                groupNum = orderData.group_num ?: 0,
                drawTypeLabel = orderData.num ?: 0,
                singleBlindbox = orderData.single_blindbox,
                payWay = orderData.pay_way ?: 0
            )

            adapterRecords.add(adapterRecord)
        }

        return adapterRecords
    }


}
