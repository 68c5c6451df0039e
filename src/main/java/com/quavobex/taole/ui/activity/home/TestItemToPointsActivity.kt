/*
 * Shows a two-column grid of products built from the combined-orders API, requesting order types 1
 * and 4 in states 6 and 10, sorted by "sku", thirty per page. Pull-to-refresh and pull-up
 * load-more both go through loadBackpackOrderData, which sets currentPage before posting the
 * request. The success callback hands the body to parseCombineOrdersToProductItems, which maps
 * each order to a ProductItem, updates totalPages and hasMoreData, closes the refresh or load-more
 * state in finishRefreshOrLoadMore, and pushes the accumulated productItems to the adapter.
 * currentPage, totalPages, hasMoreData and productItems are shared across these calls, so the
 * result of one request shapes how the next pull-up behaves.
 */
package com.quavobex.taole.ui.activity.home

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.orders.ShowCombineOrdersApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.ProductItem
import com.quavobex.taole.ui.adapter.home.PointsMallAdapter

/**
 * 测试物换积分Activity
 * 显示所有可用于物换积分的商品（类型1和类型4）
 */
class TestItemToPointsActivity : AppActivity(), OnRefreshLoadMoreListener {

    companion object {
        /**
         * Opens this screen from any Context with no extras, so the screen needs no arguments and
         * always starts from page 1.
         */
        fun start(context: Context) {
            val intent = Intent(context, TestItemToPointsActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * findViewById yields null if the layout lacks this id, so every use of refreshLayout and
     * rcvProductList goes through a safe call and becomes a no-op in that case.
     */
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_test_refresh) }
    private val rcvProductList: RecyclerView? by lazy { findViewById(R.id.rcv_test_product_list) }
    private val productAdapter: PointsMallAdapter by lazy { PointsMallAdapter(this) }

    /**
     * One-based number of the page last requested. Load-more increments it before sending, and a
     * failed load-more decrements it again.
     */
    private var currentPage = 1
    private val pageSize = 30
    private var hasMoreData = true
    /**
     * Starts at 1, so if the first load fails before any pagination arrives, the first pull-up
     * moves currentPage to 2, which is above 1, and ends straight away with no more data.
     */
    private var totalPages = 1

    // 积分商城商品列表
    private val productItems = mutableListOf<ProductItem>()

    override fun getLayoutId(): Int = R.layout.activity_test_item_to_points

    override fun initView() {
        android.util.Log.d("TestItemToPointsActivity", "initView开始")
        setTitle("测试物换积分")

        // 初始化RecyclerView
        setupRecyclerView()

        // 初始化SmartRefreshLayout
        setupRefreshLayout()

        // 设置商品Item点击监听
        setupItemClickListener()

        android.util.Log.d("TestItemToPointsActivity", "initView完成")
    }

    override fun initData() {
        android.util.Log.d("TestItemToPointsActivity", "initData开始")
        // 初始加载商品数据
        loadBackpackOrderData(false)
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        rcvProductList?.apply {
            // Two spans, so each ProductItem takes half the row width.
            layoutManager = GridLayoutManager(this@TestItemToPointsActivity, 2) // 2列网格布局
            adapter = productAdapter
        }

        android.util.Log.d("TestItemToPointsActivity", "RecyclerView设置完成")
    }

    /**
     * 设置SmartRefreshLayout
     */
    private fun setupRefreshLayout() {
        refreshLayout?.apply {
            // The activity itself is the listener, so onRefresh and onLoadMore are the only entry
            // points for gesture-driven loads.
            setOnRefreshLoadMoreListener(this@TestItemToPointsActivity)
            // 设置下拉刷新和上拉加载
            setEnableRefresh(true)
            setEnableLoadMore(true)
        }

        android.util.Log.d("TestItemToPointsActivity", "SmartRefreshLayout设置完成")
    }

    /**
     * 设置商品Item点击监听
     */
    private fun setupItemClickListener() {
        android.util.Log.d("TestItemToPointsActivity", "商品点击监听器设置完成")
    }

    /**
     * 商品点击处理
     */
    private fun onItemClick(item: ProductItem) {
        // Passes the item's first order id, its full list of order ids, and its points and stock
        // converted to strings. The 2 is forwarded unchanged.
        PointsMallProductDetailActivity.start(this, 2, item.id, item.od_id, item.od, item.scorePoints.toString(), item.calculate_remaining_percentage.toString()
        )
    }

    /**
     * 下拉刷新
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        android.util.Log.d("TestItemToPointsActivity", "下拉刷新")
        // The page counter and the no-more-data flag are reset before the request, because
        // loadBackpackOrderData(false) asks for page 1 and a previous pull-up may have locked the
        // footer.
        currentPage = 1
        hasMoreData = true
        // 重新启用LoadMore功能
        refreshLayout.setEnableLoadMore(true)
        // Clears the footer's no-more-data state left by finishLoadMoreWithNoMoreData, so pull-up
        // works again after a refresh.
        refreshLayout.resetNoMoreData()
        loadBackpackOrderData(false)
    }

    /**
     * 上拉加载更多
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        android.util.Log.d("TestItemToPointsActivity", "上拉加载更多，当前页: $currentPage, 总页数: $totalPages")
        loadBackpackOrderData(true)
    }

    /**
     * 加载积分商城订单数据（使用背包订单API）
     * 显示所有可用于物换积分的商品（类型1和类型4）
     */
    private fun loadBackpackOrderData(isLoadMore: Boolean = false) {
        android.util.Log.d("TestItemToPointsActivity", "loadBackpackOrderData开始，isLoadMore: $isLoadMore, currentPage: $currentPage, totalPages: $totalPages")

        // The page number is only advanced for load-more. For example, with currentPage 2 and
        // totalPages 3, it sends page 3; with totalPages 2, page 3 exceeds it and no request is
        // sent. In that case the counter stays at 3 until a refresh resets it.
        if (isLoadMore) {
            // 确保页码正确递增
            currentPage++
            android.util.Log.d("TestItemToPointsActivity", "加载更多：页码增加到 $currentPage，总页数: $totalPages")

            // 检查是否超过总页数
            if (currentPage > totalPages) {
                android.util.Log.d("TestItemToPointsActivity", "当前页码($currentPage)超过总页数($totalPages)，没有更多数据")
                refreshLayout?.finishLoadMoreWithNoMoreData()
                return
            }
        } else {
            // 刷新时重置页码
            currentPage = 1
            // The progress dialog appears only for first loads and refreshes. Each non-load-more
            // path below (empty data, failure, parsed data) hides it again.
            showDialog()
        }

        android.util.Log.d("TestItemToPointsActivity", "开始加载物换积分订单数据，页码: $currentPage, 是否加载更多: $isLoadMore")

        // 使用ShowCombineOrdersApi接口
        EasyHttp.post(this)
            .api(
                ShowCombineOrdersApi()
                    .setPageParams(currentPage, pageSize)
                    .setOrderType(listOf(1, 4)) // 类型1和类型4
                    .setSortType("sku") // 排序类型
                    .setState(listOf(6, 10)) // 状态列表
            )
            .request(object : OnHttpListener<HttpData<ShowCombineOrdersApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowCombineOrdersApi.Bean>?) {
                    android.util.Log.d("TestItemToPointsActivity", "背包订单数据请求成功，isLoadMore: $isLoadMore")

                    // A response with no data field still has to end the spinner. A refresh then
                    // shows an empty list, while a load-more keeps the items already shown and
                    // only closes the footer.
                    result?.data?.let { responseData ->
                        android.util.Log.d("TestItemToPointsActivity", "开始解析数据，调用parseCombineOrdersToProductItems")
                        parseCombineOrdersToProductItems(responseData, isLoadMore)
                    } ?: run {
                        // 如果data为null，也要结束加载状态
                        android.util.Log.w("TestItemToPointsActivity", "背包订单数据为空，直接结束加载状态")
                        if (!isLoadMore) {
                            hideDialog()
                            refreshLayout?.finishRefresh()
                            productItems.clear()
                            updateProductList()
                        } else {
                            refreshLayout?.finishLoadMore()
                        }
                        android.util.Log.w("TestItemToPointsActivity", "背包订单数据为空")
                    }
                }

                // On failure, a refresh empties the grid. A load-more instead steps currentPage
                // back so that the next pull-up asks for the same page again.
                override fun onFail(throwable: Exception?) {
                    // 请求失败时的处理
                    if (!isLoadMore) {
                        hideDialog()
                        refreshLayout?.finishRefresh()
                        productItems.clear()
                        updateProductList()
                    } else {
                        // 加载更多失败，页码回退
                        currentPage--
                        refreshLayout?.finishLoadMore()
                    }
                    android.util.Log.e("TestItemToPointsActivity", "加载物换积分订单失败: ${throwable?.message}")
                }
            })
    }

    /**
     * 解析背包订单数据并转换为商品列表
     */
    private fun parseCombineOrdersToProductItems(responseData: ShowCombineOrdersApi.Bean, isLoadMore: Boolean) {
        // 直接使用orderData列表
        val orderDataList = responseData.orderData
        android.util.Log.d("TestItemToPointsActivity", "开始解析背包订单数据，当前页码: $currentPage, 订单总数: ${orderDataList?.size ?: 0}")

        // A null list and an empty list are handled alike by the else branch, which stops paging.
        if (!orderDataList.isNullOrEmpty()) {
            val newProductItems = mutableListOf<ProductItem>()

            for (orderData in orderDataList) {
                // 提取订单数据中的各字段
                val commodity = orderData.getCommodity()
                val imgList = orderData.imgPath
                val stock = orderData.sumNum
                val price = orderData.getPrice()
                val skuId = orderData.id
                val specification = orderData.getSpecification()
                val state = orderData.getState()
                val odList = orderData.odList

                android.util.Log.d("TestItemToPointsActivity", "处理订单数据:")
                android.util.Log.d("TestItemToPointsActivity", "  SKU ID: $skuId")
                android.util.Log.d("TestItemToPointsActivity", "  商品名称: ${commodity?.getName()}")
                android.util.Log.d("TestItemToPointsActivity", "  商品价格: $price")
                android.util.Log.d("TestItemToPointsActivity", "  可兑换数量: $stock")
                android.util.Log.d("TestItemToPointsActivity", "  商品状态: $state")
                android.util.Log.d("TestItemToPointsActivity", "  规格: $specification")
                android.util.Log.d("TestItemToPointsActivity", "  订单列表: ${odList?.mapNotNull { it.odId }?.joinToString(",") ?: "无"}")

                // 创建商品项（即使没有图片也要显示）
                if (!skuId.isNullOrEmpty()) {
                    // Only the first image URL is used for the grid cell.
                    val imageUrl = imgList?.firstOrNull() ?: ""

                    // 从odList中获取第一个od_id，如果没有则使用默认值
                    val firstOdId = odList?.firstOrNull()?.odId ?: ""

                    // The mapping keeps the commodity id when present and otherwise uses the SKU
                    // id. Both prices are the same value, remainingStock is fixed at 0, and the
                    // order's sumNum goes into calculate_remaining_percentage. Points are price
                    // times ten truncated toward zero, so a price of 12.34 gives 123.4 and then
                    // 123 points.
                    val productItem = ProductItem(
                        od_id = firstOdId,
                        od = odList?.mapNotNull { it.odId } ?: emptyList(), // 使用从接口获取的订单列表
                        id = commodity?.id ?: skuId,
                        name = commodity?.getName() ?: "",
                        currentPrice = price,
                        originalPrice = price, // 使用相同的价格
                        imageUrl = imageUrl,
                        remainingStock = 0,
                        scorePoints = calculateScorePoints(price), // 使用价格计算积分
                        calculate_remaining_percentage = stock,
                        state = state, // 使用实际状态
                        spi = price.toString() // 使用价格作为规格信息
                    )

                    newProductItems.add(productItem)

                    android.util.Log.d("TestItemToPointsActivity", "添加商品项:")
                    android.util.Log.d("TestItemToPointsActivity", "  商品ID: ${productItem.id}")
                    android.util.Log.d("TestItemToPointsActivity", "  订单ID: ${productItem.od_id}")
                    android.util.Log.d("TestItemToPointsActivity", "  订单ID集合: ${productItem.od.joinToString(",")}")
                    android.util.Log.d("TestItemToPointsActivity", "  商品名称: ${productItem.name}")
                    android.util.Log.d("TestItemToPointsActivity", "  积分: ${productItem.scorePoints}")
                    android.util.Log.d("TestItemToPointsActivity", "  可兑换数量: ${productItem.calculate_remaining_percentage}")
                    android.util.Log.d("TestItemToPointsActivity", "  commodity状态: ${if (commodity != null) "正常" else "为null，使用备用数据"}")
                } else {
                    android.util.Log.w("TestItemToPointsActivity", "跳过无效订单数据: skuId为空, commodity=$commodity, skuId=$skuId")
                }
            }

            android.util.Log.d("TestItemToPointsActivity", "解析背包订单数据完成，本页${newProductItems.size}件有效商品")

            // 更新分页信息
            responseData.getPagination()?.let { pagination ->
                totalPages = pagination.getPages()
                // The server's page number is read only for logging. The local currentPage decides
                // hasMoreData.
                val apiCurrentPage = pagination.getPage()
                // 使用我们自己的currentPage变量判断hasMoreData
                hasMoreData = currentPage < totalPages
                android.util.Log.d("TestItemToPointsActivity", "分页信息: API当前页=$apiCurrentPage, 我们的当前页=$currentPage, 总页数=$totalPages, 总记录数=${pagination.getTotal()}")
                android.util.Log.d("TestItemToPointsActivity", "是否有更多数据: $currentPage < $totalPages = $hasMoreData")
            } ?: run {
                // 如果没有pagination信息，根据数据量判断
                hasMoreData = newProductItems.size >= pageSize
                // Without pagination, totalPages is one past the current page when the page was
                // full, so the next pull-up still requests it; otherwise it is the current page.
                totalPages = if (hasMoreData) currentPage + 1 else currentPage
                // As an example, page 1 returning 30 valid items gives hasMoreData true and
                // totalPages 2, so the next pull-up requests page 2. Returning 12 items gives
                // totalPages 1 and ends paging. Only items with a SKU id count toward this, so a
                // full page with skipped rows can end paging early.
                android.util.Log.d("TestItemToPointsActivity", "没有分页信息，使用数据量判断: ${newProductItems.size} >= $pageSize = $hasMoreData")
            }

            // 在更新UI之前先结束加载状态
            android.util.Log.d("TestItemToPointsActivity", "准备调用finishRefreshOrLoadMore，isLoadMore: $isLoadMore")
            // isRefresh is the inverse of isLoadMore. It runs after totalPages has been updated,
            // because the load-more branch compares currentPage against the new value.
            finishRefreshOrLoadMore(!isLoadMore)
            android.util.Log.d("TestItemToPointsActivity", "finishRefreshOrLoadMore调用完成")

            // 在UI线程中更新数据
            runOnUiThread {
                // Load-more appends, so the adapter receives the whole accumulated list and not
                // just the new page. A refresh replaces everything and closes the dialog.
                if (isLoadMore) {
                    // 加载更多时，添加到现有列表
                    productItems.addAll(newProductItems)
                } else {
                    // 刷新时，替换列表
                    productItems.clear()
                    productItems.addAll(newProductItems)
                    hideDialog()
                }

                updateProductList()
                android.util.Log.d("TestItemToPointsActivity", "UI更新完成，总商品数: ${productItems.size}, 是否有更多: $hasMoreData")
            }
        } else {
            android.util.Log.w("TestItemToPointsActivity", "背包订单数据为空")

            // 在UI线程中更新数据
            runOnUiThread {
                // On an empty page, a refresh clears the grid, but a load-more leaves the existing
                // items in place.
                if (!isLoadMore) {
                    productItems.clear()
                    updateProductList()
                    hideDialog()
                }
                // 没有更多数据
                hasMoreData = false
                // Here the load-more footer still follows currentPage against totalPages, which
                // this branch leaves unchanged from the previous response.
                finishRefreshOrLoadMore(!isLoadMore)
            }
        }
    }

    /**
     * 完成刷新或加载更多
     */
    private fun finishRefreshOrLoadMore(isRefresh: Boolean) {
        android.util.Log.d("TestItemToPointsActivity", "finishRefreshOrLoadMore开始执行，isRefresh: $isRefresh, currentPage: $currentPage, totalPages: $totalPages")
        android.util.Log.d("TestItemToPointsActivity", "refreshLayout是否为null: ${refreshLayout == null}")

        // A refresh only stops the header, and any no-more-data state was already cleared in
        // onRefresh. A load-more locks the footer once the last known page has been reached.
        if (isRefresh) {
            android.util.Log.d("TestItemToPointsActivity", "执行刷新完成逻辑")
            refreshLayout?.finishRefresh()
            android.util.Log.d("TestItemToPointsActivity", "刷新完成")
        } else {
            // For example, currentPage 3 with totalPages 3 shows the end-of-list footer, while
            // currentPage 2 with totalPages 3 leaves pull-up enabled.
            if (currentPage >= totalPages) {
                // 没有更多数据，显示"加载完成"
                android.util.Log.d("TestItemToPointsActivity", "加载更多完成，已到最后一页 ($currentPage >= $totalPages)，显示全部加载完成")
                refreshLayout?.finishLoadMoreWithNoMoreData()
                android.util.Log.d("TestItemToPointsActivity", "finishLoadMoreWithNoMoreData调用完成")
            } else {
                // 还有更多数据
                android.util.Log.d("TestItemToPointsActivity", "加载更多成功，还有更多数据 ($currentPage < $totalPages)")
                refreshLayout?.finishLoadMore()
                android.util.Log.d("TestItemToPointsActivity", "finishLoadMore调用完成")
            }
        }
        android.util.Log.d("TestItemToPointsActivity", "finishRefreshOrLoadMore执行完成")
    }

    /**
     * 更新商品列表
     */
    private fun updateProductList() {
        // The same mutable productItems instance is passed every time, so whatever the adapter
        // keeps reflects later clear and addAll calls too.
        productAdapter.setData(productItems)
        android.util.Log.d("TestItemToPointsActivity", "商品列表更新完成，商品数量: ${productItems.size}")
    }

    /**
     * 根据价格计算积分
     */
    private fun calculateScorePoints(price: Double): Int {
        // 简单的积分计算逻辑：价格 * 10
        return (price * 10).toInt()
    }
}
