/*
 * Shows a paged, searchable list of the current user's delivered orders inside a fragment hosted
 * by HomeActivity. initData resets paging and calls loadBoxList, which posts ShowOrderListApi for
 * currentPage. On success, updateOrderList appends the raw rows to orderList, rebuilds
 * allOrderList by converting every accumulated row, and reapplies the search box text through
 * performSearch, which fills filteredOrderList and hands it to the adapter. Pull-to-refresh sets
 * currentPage back to 1 and load-more increments it; a failed later page steps it back so the same
 * page is retried. currentPage, hasMoreData and totalPages are shared by the request callbacks and
 * the refresh handlers, and finishRefreshOrLoadMore closes whichever gesture is pending.
 */
package com.quavobex.taole.ui.fragment

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.app.TitleBarFragment
import com.quavobex.taole.bean.DeliveredOrderBean
import com.quavobex.taole.bean.OrderBean
import com.quavobex.taole.bean.OrderProductBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.orders.ShowOrderListApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.user.OrderDetailActivity
import com.quavobex.taole.ui.adapter.DeliveredOrderAdapter
import com.quavobex.taole.ui.dialog.backpack.BackPackAgreementConfirmDialog

/**
 * 我的盲盒 已提货盲盒Fragment
 */
class DeliveredBlindBoxFragment : TitleBarFragment<HomeActivity>() {

    // 视图
    private var rvDeliveredOrders: RecyclerView? = null
    private var etSearchInput: EditText? = null
    /**
     * Resolved lazily on first access, which happens in initSearchView after the layout has been
     * inflated.
     */
    private val ivMenu by lazy { findViewById<ImageView>(R.id.iv_menu) }
    private var tvSearchGo: ShapeTextView? = null
    private var backpackNoData: View? = null
    private var refreshLayout: SmartRefreshLayout? = null

    // 适配器
    private var deliveredOrderAdapter: DeliveredOrderAdapter? = null

    // 分页相关变量
    private var currentPage = 1
    /**
     * Sent as the per-page count only; whether more pages exist comes from the server's page
     * total, not from comparing the row count with this size.
     */
    private val pageSize = 30
    /**
     * Stays true until a response shows currentPage is not below the server's page total;
     * onLoadMoreData checks it before moving to the next page.
     */
    private var hasMoreData = true
    private var totalPages = 0

    // 数据相关
    private val orderList = mutableListOf<ShowOrderListApi.OrderData>()
    /**
     * orderList keeps raw API rows across all loaded pages, allOrderList is their converted form
     * rebuilt on every response, and filteredOrderList is the subset currently given to the
     * adapter.
     */
    private val filteredOrderList = mutableListOf<DeliveredOrderBean>()
    private var allOrderList = mutableListOf<DeliveredOrderBean>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_delivered_blind_box
    }

    /**
     * The view references must be set before the three setup calls, because those calls attach
     * listeners and the adapter through them.
     */
    override fun initView() {
        // 初始化视图
        rvDeliveredOrders = findViewById(R.id.rv_delivered_orders)
        etSearchInput = findViewById(R.id.et_search_input)
        tvSearchGo = findViewById(R.id.tv_search_go)
        backpackNoData = findViewById(R.id.backpack_no_data)
        refreshLayout = findViewById(R.id.refreshLayout)

        // 设置RecyclerView
        initRecyclerView()

        // 设置搜索功能
        initSearchView()

        // 设置刷新和加载
        setupRefreshLayout()
    }

    /**
     * One listener serves both gestures; each branch only delegates, and the matching finish call
     * comes later from the request callbacks.
     */
    private fun setupRefreshLayout() {
        refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                Log.d("DeliveredBlindBox", "触发下拉刷新")
                onRefreshData()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                Log.d("DeliveredBlindBox", "触发上拉加载更多")
                onLoadMoreData()
            }
        })
    }

    /**
     * Runs after initView, so the refresh layout already exists when load-more is re-enabled
     * during the reset.
     */
    override fun initData() {
        // 初始化分页并加载第一页数据
        resetPaginationAndReload()
    }

    companion object {
        fun newInstance(): DeliveredBlindBoxFragment {
            return DeliveredBlindBoxFragment()
        }
    }

    /**
     * Clicking an order converts it to an OrderBean, but only its order number is passed on to the
     * detail screen.
     */
    private fun initRecyclerView() {
        deliveredOrderAdapter = DeliveredOrderAdapter(requireContext())
        rvDeliveredOrders?.layoutManager = LinearLayoutManager(requireContext())
        rvDeliveredOrders?.adapter = deliveredOrderAdapter

        // 设置点击事件
        deliveredOrderAdapter?.setOnOrderClickListener { deliveredOrder ->
            // 将DeliveredOrderBean转换为OrderBean
            val orderBean = convertDeliveredOrderToOrderBean(deliveredOrder)

            // 打开订单详情
            OrderDetailActivity.start(requireContext(), orderBean.orderNumber)
        }
    }

    private fun initSearchView() {
        // 设置输入框变化监听
        etSearchInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Fires after every edit, so filtering runs on each keystroke; it works only on the
            // loaded data and sends no request.
            override fun afterTextChanged(s: Editable?) {
                // 文本变化时立即过滤
                performSearch(s?.toString()?.trim() ?: "")
            }
        })

        // 设置搜索按钮点击事件
        tvSearchGo?.setOnClickListener {
            val searchText = etSearchInput?.text?.toString()?.trim() ?: ""
            performSearch(searchText)
        }

        // 点击弹窗按钮
        ivMenu?.setOnClickListener {
            BackPackAgreementConfirmDialog.Builder(attachActivity!!).show()
        }
    }

    /**
     * 执行搜索操作
     */
    private fun performSearch(searchText: String) {
        // Matches are case-insensitive substrings of item names, and an order is kept when any one
        // of its items matches. Example: searching "box" keeps an order whose items are "Gift BOX"
        // and "Pen". Blank text copies every loaded order.
        filteredOrderList.clear()

        if (searchText.isEmpty()) {
            // 搜索为空时显示所有数据
            filteredOrderList.addAll(allOrderList)
        } else {
            // 根据商品名称过滤订单
            allOrderList.forEach { order ->
                val hasMatch = order.items.any { item ->
                    // 根据商品名称进行模糊搜索
                    item.name.contains(searchText, ignoreCase = true)
                }
                if (hasMatch) {
                    filteredOrderList.add(order)
                }
            }
        }

        // 更新适配器
        deliveredOrderAdapter?.setData(filteredOrderList)
        updateNoDataVisibility()

        Log.d("DeliveredBlindBox", "搜索关键词: $searchText, 过滤后显示${filteredOrderList.size}个订单")
    }

    /**
     * 更新无数据状态显示
     */
    private fun updateNoDataVisibility() {
        // Depends on the filtered list, so a search with no hits shows the empty view even when
        // orders are loaded.
        if (filteredOrderList.isEmpty()) {
            backpackNoData?.visibility = View.VISIBLE
            rvDeliveredOrders?.visibility = View.GONE
        } else {
            backpackNoData?.visibility = View.GONE
            rvDeliveredOrders?.visibility = View.VISIBLE
        }
    }

    /**
     * Loads one page for currentPage; callers set currentPage first, and the callbacks read it
     * again when deciding how to handle the result.
     */
    private fun loadBoxList() {
        Log.d("DeliveredBlindBox", "开始加载已提货盲盒数据: page=$currentPage")

        val userId = Constants.getCurrentUserId()

        // 配置API参数
        val showOrderListApi = ShowOrderListApi().apply {
            setUserId(userId)
            setPage(currentPage)
            setPerPage(pageSize)
            // The request is fixed to order type 3 and states 1, 2, 3 and 9, which are the codes
            // getStatusText gives names to.
            setOrderTypes(listOf(3)) // 提货单
            setStates(listOf(1, 2, 3, 9)) // 待发货、待收货、完成、已撤回
        }

        Log.d("DeliveredBlindBox", "API参数设置完成，开始请求数据")

        // 如果是第一页，显示加载对话框
        if (currentPage == 1) {
            // The blocking dialog appears only for the first page, so later pages rely on the
            // refresh layout's footer as their indicator.
            showDialog()
        }

        EasyHttp.post(this)
            .api(showOrderListApi)
            .request(object : OnHttpListener<HttpData<ShowOrderListApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowOrderListApi.Bean>?) {
                    // 如果是第一页，隐藏加载对话框
                    if (currentPage == 1) {
                        hideDialog()
                    }

                    // A null result ends the callback without touching the dialog-free paging
                    // state or finishing the gesture.
                    if (result != null) {
                        if (result.isRequestSucceed()) {
                            val responseBean = result.getData()
                            Log.d("DeliveredBlindBox", "已提货盲盒数据加载成功")
                            updateOrderList(responseBean)
                        } else {
                            Log.e("DeliveredBlindBox", "API返回失败: ${result.getMessage()}")
                            // 请求失败时也要结束刷新/加载更多状态
                            finishRefreshOrLoadMore()
                            // A rejected first page clears the list. A rejected later page steps
                            // currentPage back, so the next load-more asks for the same page:
                            // failing on page 3 returns currentPage to 2, and the next gesture
                            // increments it to 3 again.
                            if (currentPage == 1) {
                                showEmptyData()
                            } else {
                                currentPage--
                            }
                        }
                    }
                }

                // Network or parse failures follow the same rules as a rejected response, and the
                // pending gesture is finished afterwards.
                override fun onFail(e: java.lang.Exception?) {
                    Log.e("DeliveredBlindBox", "已提货盲盒数据请求失败", e)

                    // 如果是第一页，隐藏加载对话框并显示空状态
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
     * Example: with totalPages 4, loading page 4 sets hasMoreData to false. When pagination is
     * missing, totalPages becomes 0, so hasMoreData is false even on page 1.
     */
    private fun updateOrderList(responseBean: ShowOrderListApi.Bean?) {
        Log.d("DeliveredBlindBox", "开始更新订单列表数据")

        val newOrderData = responseBean?.getOrderData() ?: emptyList()
        val pagination = responseBean?.pagination

        Log.d("DeliveredBlindBox", "新数据: ${newOrderData.size}条, 当前页: $currentPage")

        // 更新分页信息
        totalPages = pagination?.pages ?: 0

        // 当前页小于总页数时还有更多数据
        hasMoreData = currentPage < totalPages
        Log.d("DeliveredBlindBox", "分页信息: 总页数=$totalPages, 是否有更多数据=$hasMoreData")

        // 如果是第一页，清空之前的数据
        if (currentPage == 1) {
            // Clearing only on page 1 makes a refresh replace the list while later pages append to
            // it.
            orderList.clear()
        }

        // 添加新数据
        orderList.addAll(newOrderData)

        Log.d("DeliveredBlindBox", "当前总数据量: ${orderList.size}条")

        // 转换为DeliveredOrderBean并保存所有数据
        val deliveredOrders = convertOrderDataToDeliveredOrders(orderList)
        // Every accumulated row is converted again on each response, so allOrderList always
        // mirrors orderList without keeping any earlier converted copies.
        allOrderList.clear()
        allOrderList.addAll(deliveredOrders)

        // 应用当前的搜索过滤
        val currentSearchText = etSearchInput?.text?.toString()?.trim() ?: ""
        // Reapplying the current search text keeps newly loaded pages consistent with the filter
        // the user already typed.
        performSearch(currentSearchText)

        // 完成刷新或加载更多
        finishRefreshOrLoadMore()
    }

    /**
     * finishRefresh is always called, because the method does not know which gesture is pending.
     * Once hasMoreData is false, load-more stays disabled until onRefreshData or
     * resetPaginationAndReload enables it again.
     */
    private fun finishRefreshOrLoadMore() {
        Log.d("DeliveredBlindBox", "完成刷新或加载更多: hasMoreData=$hasMoreData")

        // 完成下拉刷新
        refreshLayout?.finishRefresh()

        // 完成上拉加载更多
        if (hasMoreData) {
            refreshLayout?.finishLoadMore()
        } else {
            refreshLayout?.setEnableLoadMore(false) // 禁用上拉加载
            refreshLayout?.finishLoadMore() // 结束加载
        }
    }

    /**
     * orderList is left untouched here; it is cleared only by a reset or by a later successful
     * first page.
     */
    private fun showEmptyData() {
        Log.d("DeliveredBlindBox", "显示空数据状态")
        // 清空所有数据
        allOrderList.clear()
        filteredOrderList.clear()
        deliveredOrderAdapter?.setData(mutableListOf())
        updateNoDataVisibility()
    }

    // 刷新数据
    private fun onRefreshData() {
        // Unlike resetPaginationAndReload, the old orderList is kept until the first page
        // succeeds, so a failed refresh does not clear the raw rows.
        Log.d("DeliveredBlindBox", "执行下拉刷新")
        currentPage = 1
        hasMoreData = true
        refreshLayout?.setEnableLoadMore(true) // 重新启用上拉加载
        loadBoxList()
    }

    // 加载更多
    private fun onLoadMoreData() {
        Log.d("DeliveredBlindBox", "执行上拉加载更多: hasMoreData=$hasMoreData")

        // Guards against a load-more gesture that started before the footer was disabled, closing
        // it without sending a request.
        if (!hasMoreData) {
            Log.d("DeliveredBlindBox", "没有更多数据，禁用上拉加载更多")
            refreshLayout?.setEnableLoadMore(false)
            refreshLayout?.finishLoadMore()
            return
        }

        // The page is advanced before the request, and the failure callbacks undo this step.
        currentPage++
        loadBoxList()
    }

    // 重置分页状态
    private fun resetPaginationAndReload() {
        // Resets totalPages and clears orderList up front, before the first page arrives.
        Log.d("DeliveredBlindBox", "重置分页状态并重新加载数据")
        currentPage = 1
        totalPages = 0
        hasMoreData = true
        refreshLayout?.setEnableLoadMore(true)
        orderList.clear()
        loadBoxList()
    }

    // 数据类型转换方法
    private fun convertOrderDataToDeliveredOrders(orderDataList: List<ShowOrderListApi.OrderData>): List<DeliveredOrderBean> {
        // Orders without commodity rows are dropped. Null fields default to an empty string or
        // zero, and the address, contact and phone come from the first commodity. Example: item
        // quantities 2, 1, 1 and 1 give a totalCount of 5 and set shouldCollapse, because 4 items
        // is more than 3.
        val result = mutableListOf<DeliveredOrderBean>()

        orderDataList.forEach { orderData ->
            // 调试：打印原始数据
            Log.d("DeliveredBlindBox", "订单ID: ${orderData.Id}, state: ${orderData.state}")

            // Each commodity row becomes one product, and orderTypeText is taken from the parent
            // order's type rather than from the row itself.
            val items = orderData.commodity_msg?.map { commodity ->
                OrderProductBean(
                    productId = commodity.Id ?: "",
                    name = commodity.sku?.commodity?.name ?: "",
                    imageUrl = commodity.sku?.img_path?.firstOrNull() ?: "",
                    specification = commodity.sku?.specification ?: "",
                    price = commodity.price ?: 0.0,
                    quantity = commodity.num ?: 0,
                    couponPrice = commodity.coupon_price ?: 0.0,
                    state = commodity.state ?: 0,
                    orderTypeText = getOrderTypeText(orderData.order_type ?: 0),
                    transportation_expenses = commodity.transportation_expenses ?: 0.0
                )
            } ?: emptyList()

            if (items.isNotEmpty()) {
                val firstCommodity = orderData.commodity_msg?.firstOrNull()
                val deliveredOrder = DeliveredOrderBean(
                    orderNumber = orderData.Id ?: "",
                    address = getAddressFromCommodity(firstCommodity),
                    contact = getContactFromCommodity(firstCommodity),
                    phone = getPhoneFromCommodity(firstCommodity),
                    items = items,
                    deliveryTime = orderData.order_time ?: "",
                    totalCount = items.sumOf { it.quantity },
                    deliveryFee = orderData.transportation_expenses ?: 0.0,
                    status = getStatusText(orderData.state ?: 0),
                    shouldCollapse = items.size > 3
                )
                result.add(deliveredOrder)
            }
        }

        return result
    }

    // 辅助方法
    private fun getOrderTypeText(orderType: Int): String {
        // Any type outside 1 to 3, including the 0 used when the type is null, gets the fallback
        // text.
        return when (orderType) {
            1 -> "盲盒"
            2 -> "商城直购"
            3 -> "提货单"
            else -> "未知"
        }
    }

    /**
     * convertDeliveredOrderToOrderBean maps these exact strings back to their codes, so editing a
     * label here means editing the matching text there.
     */
    private fun getStatusText(state: Int): String {
        return when (state) {
            1 -> "待发货"
            2 -> "待收货"
            3 -> "已完成"
            9 -> "已撤回"
            else -> "未知状态"
        }
    }

    /**
     * The parts are joined with no separator, and missing parts become empty. Example: province
     * "A", a null city, area "C" and detail "D" give "ACD".
     */
    private fun getAddressFromCommodity(commodity: ShowOrderListApi.CommodityMsg?): String {
        val address = commodity?.address
        return if (address != null) {
            "${address.province ?: ""}${address.city ?: ""}${address.area ?: ""}${address.detail_address ?: ""}"
        } else {
            ""
        }
    }

    private fun getContactFromCommodity(commodity: ShowOrderListApi.CommodityMsg?): String {
        return commodity?.address?.recipient ?: ""
    }

    private fun getPhoneFromCommodity(commodity: ShowOrderListApi.CommodityMsg?): String {
        return commodity?.address?.recipient_tel ?: ""
    }

    /**
     * 将DeliveredOrderBean转换为OrderBean
     */
    private fun convertDeliveredOrderToOrderBean(deliveredOrder: DeliveredOrderBean): OrderBean {
        // 转换状态
        val statusCode = when (deliveredOrder.status) {
            "待发货" -> 1
            "待收货" -> 2
            "已完成" -> 3
            "已撤回" -> 9
            else -> 0
        }

        // 计算总金额
        val totalAmount = deliveredOrder.items.sumOf { it.price * it.quantity }

        // 计算总数量
        val quantity = deliveredOrder.items.sumOf { it.quantity }

        // The state codes come back from the status text, and unknown text gives 0. Example: items
        // 2×10.0 and 1×5.0 with a delivery fee of 8.0 give totalPrice 33.0.
        return OrderBean(
            orderNumber = deliveredOrder.orderNumber,
            orderType = "提货单",
            status = statusCode,
            statusName = deliveredOrder.status,
            statusCode = statusCode,
            products = deliveredOrder.items,
            totalPrice = totalAmount + deliveredOrder.deliveryFee,
            totalCount = quantity,
            orderTime = deliveredOrder.deliveryTime
        )
    }

    /**
     * After this, adapter calls made through the safe-call operator do nothing if a pending
     * request completes later.
     */
    override fun onDestroy() {
        super.onDestroy()
        deliveredOrderAdapter = null
    }
}
