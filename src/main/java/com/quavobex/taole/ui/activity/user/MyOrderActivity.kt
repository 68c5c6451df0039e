/*
 * Shows the signed-in user's orders as a paged list, filtered by a row of order-type tabs and a
 * row of status tabs. Pages come from ShowOrderListApi, and ModifyOrderStateApi lets the user
 * close or complete an order. Launch extras choose the starting type and status. initView builds
 * the three lists and then restores the status that building the status tabs had reset. Filter
 * changes, pull-to-refresh, onResume and successful state changes all go through
 * resetPaginationAndReload, which returns to page 1 and bumps requestSerial so that callbacks from
 * earlier requests are dropped; load-more raises currentPage and appends rows.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.OrderBean
import com.quavobex.taole.bean.OrderProductBean
import com.quavobex.taole.bean.OrderStatusBean
import com.quavobex.taole.bean.OrderTypeBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.orders.ModifyOrderStateApi
import com.quavobex.taole.http.api.orders.ShowOrderListApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.OrderAdapter
import com.quavobex.taole.ui.adapter.OrderStatusAdapter
import com.quavobex.taole.ui.adapter.OrderTypeAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog

/**
 * Implements OnRefreshLoadMoreListener so that refreshLayout, registered in initView, calls
 * onRefresh on pull-down and onLoadMore on pull-up.
 */
class MyOrderActivity : AppActivity(), OnRefreshLoadMoreListener {
    // 订单类型常量
    companion object {
        /**
         * These are the values carried in the launch extra and held in currentOrderType. Only ALL,
         * MALL and PICKUP have tabs; any other value falls to the else branches, which highlight
         * the All tab, show the default status labels and query order types 2 and 3.
         */
        const val ORDER_TYPE_ALL = 0        // 全部
        const val ORDER_TYPE_BLINDBOX = 1   // 盲盒
        const val ORDER_TYPE_MALL = 2       // 商城直购
        const val ORDER_TYPE_PICKUP = 3     // 提货单
        const val ORDER_TYPE_BBT = 4
        const val ORDER_TYPE_PPT = 5

        // 订单状态常量
        const val ORDER_STATUS_ALL = 0          // 全部
        /**
         * Status constants are tab values, not server state codes. Each one equals its index in
         * every status tab list, and getStatesByOrderTypeAndStatus turns it into server codes: for
         * example, REFUNDED (4) under All becomes states 8 and 9.
         */
        const val ORDER_STATUS_PENDING = 1      // 待发货
        const val ORDER_STATUS_SHIPPING = 2     // 待收货
        const val ORDER_STATUS_COMPLETED = 3    // 已完成
        const val ORDER_STATUS_REFUNDED = 4     // 退款

        private const val INTENT_KEY_ORDER_TYPE = "orderType"
        private const val INTENT_KEY_ORDER_STATUS = "orderStatus"
        private const val TAG = "MyOrderActivity"
        
        /**
         * Puts only the type extra, so initView falls back to ORDER_STATUS_ALL for the status.
         */
        fun start(context: Context, orderType: Int = ORDER_TYPE_ALL) {
            val intent = Intent(context, MyOrderActivity::class.java)
            intent.putExtra(INTENT_KEY_ORDER_TYPE, orderType)
            context.startActivity(intent)
        }
        
        // 按指定的订单类型和订单状态打开页面
        fun startWithTypeAndStatus(context: Context, orderType: Int, orderStatus: Int) {
            val intent = Intent(context, MyOrderActivity::class.java)
            intent.putExtra(INTENT_KEY_ORDER_TYPE, orderType)
            intent.putExtra(INTENT_KEY_ORDER_STATUS, orderStatus)
            context.startActivity(intent)
        }
    }

    private val ivBack by lazy { findViewById<View>(R.id.iv_back) }
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout>(R.id.rl_order_refresh) }
    
    // 订单类型相关
    private val rvOrderTypes by lazy { findViewById<RecyclerView>(R.id.rv_order_types) }
    /**
     * The adapters are created with the activity, while the views are looked up lazily on first
     * use after the layout is set.
     */
    private val orderTypeAdapter = OrderTypeAdapter()
    private var currentOrderType = ORDER_TYPE_ALL
    
    // 订单状态相关
    private val rvOrderStatus by lazy { findViewById<RecyclerView>(R.id.rv_order_status) }
    private val orderStatusAdapter = OrderStatusAdapter()
    private var currentOrderStatus = ORDER_STATUS_ALL
    
    // 订单列表相关  
    private val rvOrders by lazy { findViewById<RecyclerView>(R.id.rv_orders) }
    private val orderNoData by lazy { findViewById<LinearLayout>(R.id.order_no_data) }
    private var orderAdapter: OrderAdapter? = null

    private var allOrderList: List<ShowOrderListApi.Bean> = emptyList()
    
    // 分页相关
    private var currentPage = 1
    /**
     * Load generation. resetPaginationAndReload increments it, and loadOrderData captures it, so a
     * response that arrives after a tab switch or refresh no longer matches and is ignored.
     */
    private var requestSerial = 0
    /**
     * Page count from the latest successful response; it stays 0 until one arrives.
     */
    private var totalPages = 0
    private val pageSize = 30
    /**
     * Recomputed from each response and read by onLoadMore and finishRefreshOrLoadMore; reset to
     * true on every reload.
     */
    private var hasMoreData = true // 是否还有更多数据

    override fun getLayoutId(): Int = R.layout.activity_my_order

    override fun initView() {
        // 获取启动参数
        currentOrderType = getInt(INTENT_KEY_ORDER_TYPE, ORDER_TYPE_ALL)
        // Read before the status tabs are built. updateOrderStatusesByType overwrites it, which is
        // why it is read again at the end of initView.
        currentOrderStatus = getInt(INTENT_KEY_ORDER_STATUS, ORDER_STATUS_ALL)
        
        // The activity itself is the click listener, and onClick matches the view against ivBack.
        ivBack?.setOnClickListener(this)
        
        // 设置SmartRefreshLayout
        refreshLayout?.setEnableLoadMore(true)
        refreshLayout?.setOnRefreshLoadMoreListener(this)
        
        // 初始化RecyclerView
        initRecyclerView()
        // The type tabs and the status tabs are built after currentOrderType is read, so the
        // status labels match the launched type.
        initOrderTypeRecyclerView()
        // Building the status tabs resets currentOrderStatus to All and selects position 0.
        initOrderStatusRecyclerView()

        // 初始化状态列表时会重置为"全部"，这里恢复启动时传入的订单状态
        currentOrderStatus = getInt(INTENT_KEY_ORDER_STATUS, ORDER_STATUS_ALL)
    }

    override fun initData() {
        // 设置初始选中状态
        setInitialSelectedStates()
    }
    
    /**
     * 每次Activity显示时刷新数据（页面可见时调用）
     * 包括：首次进入、返回时重新打开、从其他页面返回等
     */
    override fun onResume() {
        // Reloads page 1 on every resume, the first display included, so coming back from
        // OrderDetailActivity shows fresh states.
        super.onResume()
        // 确保数据是最新的：重置分页并重新加载
        resetPaginationAndReload()
    }
    
    /**
     * 设置初始选中状态
     */
    private fun setInitialSelectedStates() {
        // 设置订单类型的默认选中状态
        val typePosition = when (currentOrderType) {
            // Positions are indexes in the three-item list from initOrderTypeRecyclerView, so type
            // 2 sits at position 1. A type with no tab, such as BLINDBOX, highlights position 0
            // while currentOrderType keeps its own value.
            ORDER_TYPE_MALL -> 1    // 商城直购 - 位置1
            ORDER_TYPE_PICKUP -> 2  // 提货单 - 位置2
            else -> 0               // 全部订单 - 位置0
        }
        orderTypeAdapter.setSelectedPosition(typePosition)
        
        // 设置订单状态的默认选中状态
        val statusPosition = when (currentOrderStatus) {
            // Each status value equals its index in the status lists, so SHIPPING (2) highlights
            // position 2.
            ORDER_STATUS_PENDING -> 1    // 待发货
            ORDER_STATUS_SHIPPING -> 2   // 待收货
            ORDER_STATUS_COMPLETED -> 3  // 已完成
            ORDER_STATUS_REFUNDED -> 4   // 退款
            else -> 0                    // 全部
        }
        orderStatusAdapter.setSelectedPosition(statusPosition)
    }

    override fun onClick(view: View) {
        when (view) {
            // The back view is the only view handled; it closes the page.
            ivBack -> {
                finish()
            }
        }
    }
    
    private fun initRecyclerView() {
        // All listeners are set on the adapter before it is attached in the block below. A tap on
        // the whole order and a tap on the view button both open OrderDetailActivity with
        // orderNumber.
        orderAdapter = OrderAdapter(this).apply {
            // 设置订单点击事件（整个订单区域点击）
            setOnOrderClickListener { order ->
                Log.d(TAG, "点击订单: ${order.orderNumber}")
                // 跳转到订单详情页面
                OrderDetailActivity.start(this@MyOrderActivity, order.orderNumber)
            }
        }
        
        // 设置订单按钮点击事件
        orderAdapter?.setOnViewOrderClickListener { order ->
            Log.d(TAG, "查看详情: ${order.orderNumber}")
            // 跳转到订单详情页面
            OrderDetailActivity.start(this, order.orderNumber)
        }
        
        // Delete asks for confirmation and then sends state 5, which convertApiToOrderBean labels
        // as closed. None of the state lists requested by loadOrderData contain 5, so the order
        // drops out of the reloaded list.
        orderAdapter?.setOnDeleteOrderClickListener { order ->
            Log.d(TAG, "删除订单: ${order.orderNumber}")
            CommonConfirmDialog.Builder(this)
                .setDelOrderStyle()
                .setListener(object : CommonConfirmDialog.OnListener {
                    // Runs only when the user confirms in the dialog; cancelling leaves the order
                    // untouched.
                    override fun onConfirm(dialog: BaseDialog?) {
                        // 确认删除：调用修改订单状态接口，将状态改为交易关闭(5)
                        modifyOrderState(order.orderNumber, 5)
                    }
                    
                    override fun onCancel(dialog: BaseDialog?) {
                        // 取消删除，不做任何操作
                    }
                })
                .show()
        }
        
        // Confirm-receipt sends state 3, moving the order into the Completed filter once
        // modifyOrderState reloads the list.
        orderAdapter?.setOnConfirmOrderClickListener { order ->
            Log.d(TAG, "确认订单: ${order.orderNumber}")
            CommonConfirmDialog.Builder(this)
                .setConfirmOrderStyle()
                .setListener(object : CommonConfirmDialog.OnListener {
                    override fun onConfirm(dialog: BaseDialog?) {
                        // 确认完成订单：调用修改订单状态接口，将状态改为已完成(3)
                        modifyOrderState(order.orderNumber, 3)
                    }
                    
                    override fun onCancel(dialog: BaseDialog?) {
                        // 取消确认，不做任何操作
                    }
                })
                .show()
        }
        
        // Attaches the vertical order list to the adapter configured above.
        rvOrders?.apply {
            layoutManager = LinearLayoutManager(this@MyOrderActivity)
            adapter = orderAdapter
        }
    }

    private fun initOrderTypeRecyclerView() {
        rvOrderTypes?.apply {
            // Horizontal tab strip; the status row below uses the same layout.
            layoutManager = LinearLayoutManager(this@MyOrderActivity, RecyclerView.HORIZONTAL, false)
            adapter = orderTypeAdapter
        }

        // 初始化订单类型数据
        val orderTypes = listOf(
            OrderTypeBean(ORDER_TYPE_ALL, "全部订单", 0),
            OrderTypeBean(ORDER_TYPE_MALL, "商城直购", 2),
            OrderTypeBean(ORDER_TYPE_PICKUP, "提货单", 3)
        )
        
        // Three tabs whose positions (0, 1, 2) differ from their type values (0, 2, 3), which is
        // why setInitialSelectedStates maps one to the other.
        orderTypeAdapter.setData(orderTypes)
        
        // 设置点击监听
        orderTypeAdapter.setOnItemClickListener { position, orderTypeBean ->
            currentOrderType = orderTypeBean.type
            // Rebuilding the status tabs resets the status to All before the reload, so switching
            // type always starts with the All status.
            orderTypeAdapter.setSelectedPosition(position)
            // 根据订单类型更新订单状态列表
            updateOrderStatusesByType(currentOrderType)
            // 订单类型改变时重置分页
            resetPaginationAndReload()
        }
    }
    
    private fun initOrderStatusRecyclerView() {
        rvOrderStatus?.apply {
            layoutManager = LinearLayoutManager(this@MyOrderActivity, RecyclerView.HORIZONTAL, false)
            adapter = orderStatusAdapter
        }
        
        // 初始化时先设置默认的订单状态列表
        updateOrderStatusesByType(currentOrderType)
        
        // 设置点击监听
        orderStatusAdapter.setOnItemClickListener { position, orderStatusBean ->
            currentOrderStatus = orderStatusBean.status
            // A status change keeps the current type and reloads from page 1.
            orderStatusAdapter.setSelectedPosition(position)
            // 订单状态改变时重置分页
            resetPaginationAndReload()
        }
    }

    /**
     * 根据订单类型更新订单状态列表
     * @param orderType 当前选中的订单类型
     */
    private fun updateOrderStatusesByType(orderType: Int) {
        Log.d(TAG, "更新订单状态列表，订单类型: $orderType")
        
        // Every branch returns the same five values in the same order; only the label of the last
        // tab differs. This keeps value and position aligned for setInitialSelectedStates.
        val statusList = when (orderType) {
            // 全部订单：显示通用状态
            ORDER_TYPE_ALL -> listOf(
                OrderStatusBean(ORDER_STATUS_ALL, "全部", 0),
                OrderStatusBean(ORDER_STATUS_PENDING, "待发货", 1),
                OrderStatusBean(ORDER_STATUS_SHIPPING, "待收货", 2),
                OrderStatusBean(ORDER_STATUS_COMPLETED, "已完成", 3),
                OrderStatusBean(ORDER_STATUS_REFUNDED, "已撤回/退款", 4)  // 合并显示：已撤回(9) + 已退款(8)
            )
            
            // 商城直购：退货显示为"退款"
            ORDER_TYPE_MALL -> listOf(
                OrderStatusBean(ORDER_STATUS_ALL, "全部", 0),
                OrderStatusBean(ORDER_STATUS_PENDING, "待发货", 1),
                OrderStatusBean(ORDER_STATUS_SHIPPING, "待收货", 2),
                OrderStatusBean(ORDER_STATUS_COMPLETED, "已完成", 3),
                OrderStatusBean(ORDER_STATUS_REFUNDED, "退款", 4)  // 商城直购：退货 → 退款(8)
            )
            
            // 提货单
            ORDER_TYPE_PICKUP -> listOf(
                OrderStatusBean(ORDER_STATUS_ALL, "全部", 0),
                OrderStatusBean(ORDER_STATUS_PENDING, "待发货", 1),
                OrderStatusBean(ORDER_STATUS_SHIPPING, "待收货", 2),    // 待收货
                OrderStatusBean(ORDER_STATUS_COMPLETED, "已完成", 3),   // 已完成
                OrderStatusBean(ORDER_STATUS_REFUNDED, "已撤回", 4)     // 提货单显示"已撤回"
            )
            
            // 其他类型：使用默认状态
            else -> listOf(
                OrderStatusBean(ORDER_STATUS_ALL, "全部", 0),
                OrderStatusBean(ORDER_STATUS_PENDING, "待发货", 1),
                OrderStatusBean(ORDER_STATUS_SHIPPING, "待收货", 2),
                OrderStatusBean(ORDER_STATUS_COMPLETED, "已完成", 3),
                OrderStatusBean(ORDER_STATUS_REFUNDED, "已撤回/退款", 4)  // 默认：已撤回/退款
            )
        }
        
        // 更新适配器数据
        orderStatusAdapter.setData(statusList)
        
        // 重置选中状态为"全部"
        currentOrderStatus = ORDER_STATUS_ALL
        // Position 0 holds ORDER_STATUS_ALL in every list, so the highlight matches the value set
        // just above.
        orderStatusAdapter.setSelectedPosition(0)
        
        Log.d(TAG, "订单状态列表已更新，共${statusList.size}个状态，默认选择: 全部")
    }
    
    /**
     * 根据订单类型和状态获取状态码
     */
    private fun getStatesByOrderTypeAndStatus(orderType: Int, orderStatus: Int): List<Int> {
        Log.d(TAG, "获取状态参数: orderType=$orderType, orderStatus=$orderStatus")
        
        // Translates the tab pair into the server state codes sent as setStates. For example,
        // PICKUP with REFUNDED yields [9], MALL with ALL yields [1, 2, 3, 8], and an unknown
        // status within a type falls back to that type's full set.
        val result = when (orderType) {
            // 全部订单
            ORDER_TYPE_ALL -> when (orderStatus) {
                ORDER_STATUS_ALL -> listOf(1, 2, 3, 8, 9)  // 全部：包含所有状态
                ORDER_STATUS_PENDING -> listOf(1)          // 待发货(1)
                ORDER_STATUS_SHIPPING -> listOf(2)         // 待收货(2)
                ORDER_STATUS_COMPLETED -> listOf(3)        // 已完成(3)
                ORDER_STATUS_REFUNDED -> listOf(8, 9)      // 已撤回(9) + 已退款(8)：合并显示
                else -> listOf(1, 2, 3, 8, 9)            // 默认显示全部
            }
            
            // 商城直购：退货显示为"退款"
            ORDER_TYPE_MALL -> when (orderStatus) {
                ORDER_STATUS_ALL -> listOf(1, 2, 3, 8)     // 全部：待发货(1)+待收货(2)+已完成(3)+已退款(8)
                ORDER_STATUS_PENDING -> listOf(1)          // 待发货(1)
                ORDER_STATUS_SHIPPING -> listOf(2)         // 待收货(2)
                ORDER_STATUS_COMPLETED -> listOf(3)        // 已完成(3)
                ORDER_STATUS_REFUNDED -> listOf(8)         // 退款(8)：已退款单独显示
                else -> listOf(1, 2, 3, 8)
            }
            
            // 提货单
            ORDER_TYPE_PICKUP -> when (orderStatus) {
                ORDER_STATUS_ALL -> listOf(1, 2, 3, 9)     // 全部：待发货(1)+待收货(2)+已完成(3)+已撤回(9)
                ORDER_STATUS_PENDING -> listOf(1)          // 待发货(1)
                ORDER_STATUS_SHIPPING -> listOf(2)         // 待收货(2)
                ORDER_STATUS_COMPLETED -> listOf(3)        // 已完成(3)
                ORDER_STATUS_REFUNDED -> listOf(9)         // 已撤回(9)
                else -> listOf(1, 2, 3, 9)
            }
            
            // 其他订单类型：合并退款显示
            else -> when (orderStatus) {
                ORDER_STATUS_ALL -> listOf(1, 2, 3, 8, 9)  // 全部：包含所有状态
                ORDER_STATUS_PENDING -> listOf(1)          // 待发货(1)
                ORDER_STATUS_SHIPPING -> listOf(2)         // 待收货(2)
                ORDER_STATUS_COMPLETED -> listOf(3)        // 已完成(3)
                ORDER_STATUS_REFUNDED -> listOf(8, 9)      // 已撤回(9) + 已退款(8)：合并显示
                else -> listOf(1, 2, 3, 8, 9)
            }
        }
        
        Log.d(TAG, "状态参数映射结果: $result")
        return result
    }
    
    /**
     * 从API加载订单数据
     * @param isLoadMore 是否为加载更多（true：加载更多，false：首次加载/刷新）
     */
    private fun loadOrderData(isLoadMore: Boolean = false) {
        Log.d(TAG, "开始加载订单数据: orderType=$currentOrderType, orderStatus=$currentOrderStatus, page=$currentPage, isLoadMore=$isLoadMore")
        
        val userId = Constants.getCurrentUserId()
        // Without a user id no request is sent and the user only sees a toast.
        if (userId.isEmpty()) {
            Log.e(TAG, "用户ID为空，无法加载订单数据")
            ToastUtils.show("用户未登录")
            return
        }
        
        // 只有首次加载第一页时才显示对话框
        if (!isLoadMore && currentPage == 1) {
            showDialog()
        }
        
        // 根据订单类型确定订单类型参数
        val orderTypes = when (currentOrderType) {
            // Server order types: MALL sends [2], PICKUP sends [3], and every other tab, All
            // included, sends [2, 3].
            ORDER_TYPE_MALL -> listOf(2)        // 商城直购 - 只查询类型2
            ORDER_TYPE_PICKUP -> listOf(3)      // 提货单 - 只查询类型3  
            ORDER_TYPE_ALL -> listOf(2, 3)      // 全部 - 查询类型2和3
            else -> listOf(2, 3)                // 其他情况默认查询全部
        }
        
        // 根据订单类型和订单状态获取状态参数
        val states = getStatesByOrderTypeAndStatus(currentOrderType, currentOrderStatus)
        Log.d(TAG, "请求参数: orderTypes=$orderTypes, states=$states, page=$currentPage, pageSize=$pageSize")
        
        // Captured now and compared in the callbacks. If a reset runs while this request is in
        // flight, requestSerial has moved on and the result is discarded.
        val serial = requestSerial
        EasyHttp.post(this)
            .api(ShowOrderListApi().apply {
                setUserId(userId)
                setPage(currentPage)
                setPerPage(pageSize)
                setOrderTypes(orderTypes)
                setStates(states)
            })
            .request(object : OnHttpListener<HttpData<ShowOrderListApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowOrderListApi.Bean>?) {
                    // The dialog is dismissed before the staleness check, so a discarded response
                    // still removes the loading dialog.
                    hideDialog()
                    if (serial != requestSerial) return
                    result?.let { httpData ->
                        if (httpData.isRequestSucceed()) {
                            updateOrderData(httpData.getData(), isLoadMore)
                        } else {
                            Log.e(TAG, "订单数据请求失败: ${httpData.message}")
                            // Undoes the increment made in onLoadMore, so the next pull-up
                            // requests the same page again. For example, going from page 2 to 3
                            // fails and the page returns to 2.
                            if (isLoadMore) currentPage--
                            // 请求失败时重置加载状态
                            finishRefreshOrLoadMore(isLoadMore)
                            // 如果是首次加载失败，显示空数据状态
                            if (!isLoadMore) {
                                showEmptyData()
                            }
                        }
                    }
                }
                
                override fun onFail(e: Exception?) {
                    hideDialog()
                    // A stale failure is ignored entirely: it shows no toast and causes no page
                    // rollback.
                    if (serial != requestSerial) return
                    Log.e(TAG, "订单数据请求失败", e)
                    if (isLoadMore) currentPage--
                    ToastUtils.show("加载订单数据失败，请重试")
                    // 请求失败时重置加载状态
                    finishRefreshOrLoadMore(isLoadMore)
                    // 如果是首次加载失败，显示空数据状态
                    if (!isLoadMore) {
                        showEmptyData()
                    }
                }
            })
    }
    
    /**
     * 更新订单数据到适配器
     * @param responseData API响应数据
     * @param isLoadMore 是否为加载更多
     */
    private fun updateOrderData(responseData: ShowOrderListApi.Bean?, isLoadMore: Boolean) {
        val orderDataList = responseData?.orderData
        val pagination = responseData?.pagination
        
        Log.d(TAG, "更新订单数据: 数据大小=${orderDataList?.size ?: 0}")
        Log.d(TAG, "分页信息: 当前页=${pagination?.page}, 总页数=${pagination?.pages}, 总记录数=${pagination?.total}")
        
        // 更新分页信息
        totalPages = pagination?.pages ?: 0
        // For example, page 2 of 3 leaves more data, while page 3 of 3 (or 0 pages when pagination
        // is missing) ends paging.
        hasMoreData = currentPage < totalPages  // 判断是否还有更多数据
        
        // An empty page during load-more keeps the rows already shown and only finishes the
        // footer; during a refresh it switches to the empty view.
        if (!orderDataList.isNullOrEmpty()) {
            // 转换为OrderBean格式
            val orderBeans = orderDataList.map { convertApiToOrderBean(it) }
            
            if (isLoadMore) {
                // 加载更多：追加数据
                val currentList = orderAdapter?.getData()?.toMutableList() ?: mutableListOf()
                currentList.addAll(orderBeans)
                orderAdapter?.setData(currentList)
            } else {
                // 首次加载或刷新：替换数据
                orderAdapter?.setData(orderBeans.toMutableList())
            }
            
            // 显示订单列表
            rvOrders?.visibility = View.VISIBLE
            // Both visibilities are set each time, because showEmptyData may have hidden the list
            // earlier.
            orderNoData?.visibility = View.GONE
            
            // 结束刷新/加载状态
            finishRefreshOrLoadMore(isLoadMore)
            
            Log.d(TAG, "订单数据更新完成，当前显示${orderAdapter?.getData()?.size ?: 0}条订单")
        } else {
            if (!isLoadMore) {
                // 首次加载或刷新时没有数据
                showEmptyData()
            }
            // 结束刷新/加载状态
            finishRefreshOrLoadMore(isLoadMore)
        }
    }
    
    /**
     * 显示空数据状态
     */
    private fun showEmptyData() {
        // Clears the adapter so stale rows from the previous filter are not kept behind the empty
        // view.
        orderAdapter?.setData(mutableListOf())
        rvOrders?.visibility = View.GONE
        orderNoData?.visibility = View.VISIBLE
        Log.d(TAG, "显示空数据状态")
    }
    
    /**
     * 结束刷新或加载更多状态
     * @param isLoadMore 是否为加载更多操作
     */
    private fun finishRefreshOrLoadMore(isLoadMore: Boolean) {
        // The no-more-data footer is set only after a load-more. A refresh just stops the spinner,
        // and resetPaginationAndReload clears the footer state.
        if (isLoadMore) {
            if (hasMoreData) {
                refreshLayout?.finishLoadMore()
            } else {
                refreshLayout?.finishLoadMoreWithNoMoreData()
            }
        } else {
            refreshLayout?.finishRefresh()
        }
    }
    
    /**
     * 重置分页并重新加载数据
     * 用于筛选条件改变时重新加载
     */
    private fun resetPaginationAndReload() {
        currentPage = 1
        // Invalidates every request still in flight before the new page 1 request is sent.
        requestSerial++
        hasMoreData = true
        // Lets pull-up work again after a previous filter reached its last page.
        refreshLayout?.resetNoMoreData()
        loadOrderData(isLoadMore = false)
    }

    /**
     * 将API返回的订单数据转换为OrderBean格式
     */
    private fun convertApiToOrderBean(apiBean: ShowOrderListApi.OrderData): OrderBean {
        // 转换状态码到状态描述
        val stateDesc = when(apiBean.state) {
            // These are the server state codes that getStatesByOrderTypeAndStatus requests; 8 and
            // 9 back the refund/withdrawn tab.
            0 -> "创建/待支付"
            1 -> "待发货" 
            2 -> "待收货"
            3 -> "已完成"
            4 -> "待付款"
            5 -> "交易关闭"
            6 -> "用户仓库(盲盒)"
            7 -> "待支付尾款(商品单卖)"
            8 -> "已退款"
            9 -> "已撤回"
            else -> "未知状态"
        }
        
        // 转换订单类型
        val orderTypeDesc = when(apiBean.order_type ?: 0) {
            1 -> "盲盒"
            2 -> "商城直购"  
            3 -> "提货单"
            else -> "未知"
        }
        
        // 转换商品列表
        val products = apiBean.commodity_msg?.map { commodity ->
            OrderProductBean(
                id = commodity.id ?: "",
                productName = commodity.sku?.commodity?.name ?: "",
                productImageUrl = commodity.sku?.img_path?.firstOrNull() ?: "",
                specification = commodity.sku?.getFormattedSpecification() ?: "",
                unitPrice = commodity.price ?: 0.0,
                quantity = commodity.num ?: 1,
                couponPrice = commodity.coupon_price ?: 0.0, // 红包金额
                productStatus = commodity.sku?.commodity?.state ?: 0, // 商品状态
                orderType = orderTypeDesc
            )
        } ?: emptyList()
        
        // 计算数量信息
        val totalQuantity = products.sumOf { it.quantity }
        val totalCoupon = products.sumOf { it.couponPrice }
        // More than three products marks the order so the adapter can show that not all of them
        // are listed.
        val hasMoreProducts = products.size > 3
        
        // orderNumber comes from pay_code. The click handlers pass it both to OrderDetailActivity
        // and, as orderId, to modifyOrderState.
        return OrderBean(
            orderNumber = apiBean.pay_code ?: "",
            id = apiBean.id ?: "",
            orderType = orderTypeDesc,
            orderState = apiBean.state ?: 0,
            orderStatus = stateDesc,
            orderTypeValue = apiBean.state ?: 0,
            products = products,
            actualAmount = apiBean.actual_fee ?: 0.0,
            totalAmount = apiBean.total_price ?: 0.0,
            totalQuantity = totalQuantity,
            totalCouponAmount = totalCoupon,
            shippingFee = apiBean.transportation_expenses ?: 0.0,
            orderTime = apiBean.order_time ?: "",
            false,
            deliveryTime = apiBean.order_time ?: "",
            payWay = apiBean.pay_way ?: 1,
            canConfirm = false,
            hasMoreProducts = hasMoreProducts
        )
    }

    /**
     * 修改订单状态
     */
    private fun modifyOrderState(orderId: String, state: Int) {
        Log.d(TAG, "修改订单状态: orderId=$orderId, state=$state")
        
        // This request uses no serial and no dialog; a success reloads from page 1, which also
        // invalidates any list request in flight.
        EasyHttp.post(this)
            .api(ModifyOrderStateApi().apply {
                setOrderId(orderId)
                setState(state)
            })
            .request(object : OnHttpListener<HttpData<ModifyOrderStateApi.Bean>> {
                override fun onSucceed(result: HttpData<ModifyOrderStateApi.Bean>?) {
                    result?.let { httpData ->
                        if (httpData.isRequestSucceed()) {
                            Log.d(TAG, "订单状态修改成功: orderId=$orderId, state=$state")
                            ToastUtils.show("操作成功")
                            // 刷新订单列表
                            resetPaginationAndReload()
                        } else {
                            Log.e(TAG, "订单状态修改失败: ${httpData.message}")
                            // Shows the server's message, or a generic text when the message is
                            // null.
                            ToastUtils.show(httpData.message ?: "操作失败")
                        }
                    }
                }
                
                override fun onFail(e: Exception?) {
                    Log.e(TAG, "订单状态修改请求失败", e)
                    ToastUtils.show("网络请求失败")
                }
            })
    }
    
    /**
     * 下拉刷新回调
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        Log.d(TAG, "下拉刷新订单列表")
        // Pull-down goes through the same reset as a filter change, keeping the current type and
        // status.
        resetPaginationAndReload()
    }
    
    /**
     * 上拉加载更多回调
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        Log.d(TAG, "上拉加载更多，当前页: $currentPage, 总页数: $totalPages")
        
        // With no more data, the footer is closed without a request. Otherwise currentPage is
        // raised before loading, and loadOrderData's failure paths lower it again.
        if (!hasMoreData) {
            refreshLayout.finishLoadMoreWithNoMoreData()
            return
        }
        
        // 页码递增
        currentPage++
        loadOrderData(isLoadMore = true)
    }
}
