/*
 * Fills a points-mall tab with items built from paged combined-order data fetched over HTTP,
 * turning each returned order group into a ProductItem. The first load, pull-to-refresh,
 * load-more, resume and visibility changes all end up in loadBackpackOrderData. That method sets
 * currentPage, resetting it to 1 or advancing it, and posts the request. Its success path hands
 * the payload to parseCombineOrdersToProductItems, which replaces or appends productItems, updates
 * hasMoreData and totalPages, and then calls finishRefreshOrLoadMore to close the gesture.
 * hasInitialized is set only by loadData, so resume and visibility reloads happen only after that
 * first load. Tapping an item opens the detail activity with that item's ids and values.
 */
package com.quavobex.taole.ui.fragment.home

import android.util.Log

import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.orders.ShowCombineOrdersApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.home.PointsMallProductDetailActivity
import com.quavobex.taole.ui.adapter.ProductItem

/**
 * 物换积分Fragment
 * 实现物换积分模式
 * 使用订单接口获取背包订单数据
 */
class ItemToPointsFragment : BasePointsMallFragment() {

    companion object {
        /**
         * Takes no arguments, so a new instance starts with the field defaults: page 1 and
         * totalPages 1.
         */
        fun newInstance(): ItemToPointsFragment {
            return ItemToPointsFragment()
        }
    }

    // 是否已初始化
    private var hasInitialized = false

    // 当前页码
    private var currentPage = 1

    // 每页大小
    private val pageSize = 30

    // 是否还有更多数据
    private var hasMoreData = true

    // 总页数
    private var totalPages = 1

    // 商品列表数据
    private val productItems = mutableListOf<ProductItem>()

    /**
     * The same value is passed as the exchange type to the detail activity in onItemClick.
     */
    override fun getExchangeType(): Int {
        return 2 // 物换积分
    }

    override fun getMallTypeName(): String {
        return "物换积分"
    }

    override fun loadData() {
        // Set before anything else so that later onResume and setUserVisibleHint calls know the
        // first load has happened and may reload page 1.
        hasInitialized = true
        Log.d("ItemToPointsFragment", "loadData开始")

        // 检查基类初始化状态
        Log.d("ItemToPointsFragment", "检查refreshLayout: ${refreshLayout != null}")
        Log.d("ItemToPointsFragment", "检查rcvPointsMallList: ${rcvPointsMallList != null}")
        // This check only logs; no state depends on it.
        if (refreshLayout != null) {
            Log.d("ItemToPointsFragment", "SmartRefreshLayout状态检查完成")
        }

        // 加载背包订单数据
        loadBackpackOrderData(false)
    }

    override fun onRefreshData() {
        Log.d("ItemToPointsFragment", "下拉刷新数据")
        // 重置分页状态
        hasMoreData = true

        // 确保上拉加载功能处于正确状态
        refreshLayout?.let { refresh ->
            Log.d("ItemToPointsFragment", "重置SmartRefreshLayout状态")
            // resetNoMoreData clears the footer left by finishLoadMoreWithNoMoreData, so pull-up
            // works again after a refresh that follows reaching the last page.
            refresh.resetNoMoreData()
            refresh.setEnableLoadMore(true)
        }

        // A refresh always restarts at page 1; productItems is replaced only when the response is
        // handled, not here.
        loadBackpackOrderData(false)
    }

    override fun onLoadMoreData() {
        Log.d("ItemToPointsFragment", "上拉加载更多数据，当前页: $currentPage, 总页数: $totalPages")
        Log.d("ItemToPointsFragment", "Fragment是否可见: $isVisible, 是否已添加: $isAdded, View是否为null: ${view == null}")

        // 检查Fragment状态，确保在正确的状态下执行加载更多
        if (!isAdded || view == null) {
            // A load-more that arrives once the view is gone is dropped without changing
            // currentPage and without calling any finish method on refreshLayout.
            Log.w("ItemToPointsFragment", "Fragment状态异常，跳过加载更多")
            return
        }

        loadBackpackOrderData(true)
    }

    override fun onResume() {
        super.onResume()

        Log.d("ItemToPointsFragment", "Fragment onResume")

        // 重新检查SmartRefreshLayout状态
        refreshLayout?.let { refresh ->
            Log.d("ItemToPointsFragment", "onResume中重新检查SmartRefreshLayout状态")

            // 确保刷新和加载更多功能已启用
            Log.d("ItemToPointsFragment", "重新启用刷新和加载更多功能")
            // Both gestures are turned on at every resume, even before the first load has run.
            refresh.setEnableRefresh(true) // 启用下拉刷新
            refresh.setEnableLoadMore(true) // 启用上拉加载更多
        }

        // 只有在已经初始化过的情况下才进行数据刷新
        if (hasInitialized) {
            // After the first load, every resume reloads page 1 and discards any appended pages;
            // onRefreshData repeats the footer reset done just below.
            Log.d("ItemToPointsFragment", "Fragment onResume - 重新可见，刷新第一页数据")
            hasMoreData = true

            // 确保在数据刷新前重置加载更多状态
            refreshLayout?.let { refresh ->
                refresh.resetNoMoreData()
            }
            setEnableLoadMore(true)

            onRefreshData() // 始终刷新第一页数据
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        Log.d("ItemToPointsFragment", "setUserVisibleHint: $isVisibleToUser, isResumed: $isResumed, hasInitialized: $hasInitialized")

        // 只有在已经初始化过的情况下才进行数据刷新
        if (isVisibleToUser && isResumed && hasInitialized) {
            Log.d("ItemToPointsFragment", "Fragment setUserVisibleHint - 对用户可见，刷新第一页数据")
            hasMoreData = true

            // 确保在数据刷新前重置加载更多状态
            refreshLayout?.let { refresh ->
                refresh.resetNoMoreData()
            }
            setEnableLoadMore(true)

            onRefreshData() // 始终刷新第一页数据
        }
    }

    /**
     * Passes the item id, the first order id, the full order-id list, and the score points and
     * sumNum as text; od_id can be "" when the order list was missing.
     */
    override fun onItemClick(item: ProductItem) {
        // 跳转到积分商城商品详情页面
        PointsMallProductDetailActivity.start(requireContext(), getExchangeType(), item.id,item.od_id,item.od,item.scorePoints.toString(),item.calculate_remaining_percentage.toString())
    }

    /**
     * 加载背包订单数据
     */
    private fun loadBackpackOrderData(isLoadMore: Boolean = false) {
        // 上拉加载时，防止页码越界
        if (isLoadMore) {
            // totalPages comes from the last successful response (its pagination, or one past
            // currentPage after a full page) and starts at 1. Once currentPage reaches it, a
            // load-more ends here with the no-more footer and makes no request.
            if (currentPage >= totalPages) {
                Log.d("ItemToPointsFragment", "已经是最后一页，无更多数据 ($currentPage >= $totalPages)，直接结束加载更多")
                // 使用finishLoadMoreWithNoMoreData()来显示"全部加载完成"提示文字
                // 注意：不调用resetNoMoreData()，避免清除提示文字
                refreshLayout?.finishLoadMoreWithNoMoreData()
                Log.d("ItemToPointsFragment", "finishLoadMoreWithNoMoreData调用完成")
                return
            } else {
                Log.d("ItemToPointsFragment", "加载更多：页码从 $currentPage 增加到 ${currentPage + 1}")
                // currentPage advances before the request is sent; onFail rolls it back so that
                // the same page is asked for on the next pull-up.
                currentPage++
            }
        } else {
            Log.d("ItemToPointsFragment", "刷新：重置页码为 1")
            // totalPages is not reset here; it keeps its old value until a successful response
            // overwrites it.
            currentPage = 1

            // 如果是刷新，显示加载对话框
            showDialog()
        }

        Log.d("ItemToPointsFragment", "开始加载物换积分订单数据，页码: $currentPage, 是否加载更多: $isLoadMore")

        // Requests pageSize rows of page currentPage, filtered by the fixed order-type and state
        // lists and sorted by "sku"; each request ends in either onSucceed or onFail.
        EasyHttp.post(this)
            .api(
                ShowCombineOrdersApi()
                    .setPageParams(currentPage, pageSize)
                    .setOrderType(listOf(1, 4, 5))
                    .setSortType("sku")
                    .setState(listOf(6, 13))
            )
            .request(object : OnHttpListener<HttpData<ShowCombineOrdersApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowCombineOrdersApi.Bean>?) {
                    Log.d("ItemToPointsFragment", "背包订单数据请求成功，isLoadMore: $isLoadMore")

                    // A null result or null data takes the run branch. A present data object goes
                    // to the parser even when its order list is null or empty, and the parser
                    // handles those cases.
                    result?.data?.let { responseData ->
                        Log.d("ItemToPointsFragment", "开始解析数据，调用parseCombineOrdersToProductItems")
                        parseCombineOrdersToProductItems(responseData, isLoadMore)
                    } ?: run {
                        Log.w("ItemToPointsFragment", "背包订单数据为空，直接结束加载状态")
                        // On refresh, an empty payload clears the list so items from earlier pages
                        // are not kept. On load-more, the list and the advanced currentPage are
                        // left as they are.
                        if (!isLoadMore) {
                            // 刷新时数据为空，结束刷新状态
                            hideDialog()
                            refreshLayout?.finishRefresh()
                            productItems.clear()
                            updateProductList(productItems, getMallTypeName())
                        } else {
                            // 加载更多时数据为空，直接结束加载状态，不调用finishRefreshOrLoadMore
                            refreshLayout?.finishLoadMore()
                        }
                        Log.w("ItemToPointsFragment", "背包订单数据为空")
                    }
                }

                override fun onFail(e: Exception?) {
                    // A failed refresh empties the list and hides the dialog. A failed load-more
                    // undoes the earlier increment, so currentPage again names the last page
                    // actually shown.
                    if (!isLoadMore) {
                        // 刷新时请求失败，结束刷新状态
                        hideDialog()
                        refreshLayout?.finishRefresh()
                        productItems.clear()
                        updateProductList(productItems, getMallTypeName())
                    } else {
                        // 加载更多失败时，回滚页码
                        currentPage--
                        refreshLayout?.finishLoadMore()
                    }
                    Log.e("ItemToPointsFragment", "加载物换积分订单失败: ${e?.message}")
                }
            })
    }

    /**
     * 将ShowCombineOrdersApi返回的数据解析为ProductItem列表
     */
    private fun parseCombineOrdersToProductItems(
        responseData: ShowCombineOrdersApi.Bean,
        isLoadMore: Boolean
    ) {
        // There are three outcomes: a non-empty order list is mapped and applied, while an empty
        // list or a null list both clear the list on refresh and turn load-more off.
        Log.d("ItemToPointsFragment", "开始解析背包订单数据，当前页码: $currentPage, 订单总数: ${responseData.getOrderData()?.size ?: 0}")

        responseData.getOrderData()?.let { orderData ->
            if (orderData.isNotEmpty()) {
                // 数据有效，解析为ProductItem列表
                val newProducts = orderData.map { orderItem ->
                    // 解析订单项目数据
                    val commodity = orderItem.getCommodity()
                    // Each getter is read once per order group; only the SKU id is required, and
                    // every other value may be null.
                    val imgPath = orderItem.getImgPath()
                    val sumNum = orderItem.getSumNum() // 总数量，用于计算可兑换数量
                    val price = orderItem.getPrice() // 商品价格
                    val skuId = orderItem.getId()
                    val spec = orderItem.getSpecification()
                    val orderState = orderItem.getState()
                    val orderList = orderItem.getOdList()


                    Log.d("ItemToPointsFragment", "处理订单数据:")
                    Log.d("ItemToPointsFragment", "  SKU ID: $skuId")
                    Log.d("ItemToPointsFragment", "  商品名称: ${commodity?.getName()}")
                    Log.d("ItemToPointsFragment", "  商品价格: $price")
                    Log.d("ItemToPointsFragment", "  可兑换数量: $sumNum")
                    Log.d("ItemToPointsFragment", "  商品状态: $orderState")
                    Log.d("ItemToPointsFragment", "  规格: $spec")
                    // 打印所有的订单ID
                    val allOrderIds = orderList?.mapNotNull { it.getOdId() }?.joinToString(",") ?: "无"
                    Log.d("ItemToPointsFragment", "  订单列表: $allOrderIds")
                    // 检查skuId是否有效
                    if (skuId.isNullOrEmpty()) {
                        // Such an entry becomes null and is removed by filterNotNull. Without
                        // pagination, the count of kept items decides hasMoreData, so a full page
                        // with one skipped entry (29 of 30) is treated as the last page.
                        Log.w("ItemToPointsFragment", "跳过无效订单数据: skuId为空, commodity=$commodity, skuId=$skuId")
                        return@map null
                    }

                    // 确定使用的数据源及对应的字段值
                    val itemId = commodity?.getId() ?: skuId
                    val itemName = commodity?.getName() ?: ""
                    val itemPrice = price
                    // Only the first image path is used, and it becomes "" when the list is null
                    // or empty.
                    val itemImageUrl = imgPath?.firstOrNull() ?: ""
                    // sumNum is stored in calculate_remaining_percentage and the order state in
                    // type.
                    val itemStock = sumNum
                    val itemType = orderState
                    // originalPrice is the price as text, and open_price equals price.
                    val itemBehrValue = price.toString()
                    val itemShipmentType = 0

                    // od holds every non-null order id in list order, while od_id is the first
                    // entry's id only; if that first id is null, od_id is "" even when od is not
                    // empty.
                    val item = ProductItem(
                        name = itemName,
                        price = itemPrice,
                        open_price = itemPrice,
                        imageUrl = itemImageUrl,
                        id = itemId,
                        od_id = orderList?.firstOrNull()?.getOdId() ?: "", // 总是有值的
                        originalPrice = itemBehrValue,
                        type = itemType,
                        calculate_remaining_percentage = itemStock, // 使用sumNum作为可兑换数量
                        scorePoints = calculateScorePoints(price),
                        od = orderList?.mapNotNull { it.getOdId() } ?: emptyList<String>() // 从orderList中获取所有订单ID
                    )

                    Log.d("ItemToPointsFragment", "添加商品项:")
                    Log.d("ItemToPointsFragment", "  商品ID: ${item.id}")
                    Log.d("ItemToPointsFragment", "  订单ID: ${item.od_id}")
                    Log.d("ItemToPointsFragment", "  订单ID集合: ${item.od.joinToString(",")}")
                    Log.d("ItemToPointsFragment", "  商品名称: ${item.name}")
                    Log.d("ItemToPointsFragment", "  积分: ${item.scorePoints}")
                    Log.d("ItemToPointsFragment", "  可兑换数量: ${item.calculate_remaining_percentage}")
                    Log.d("ItemToPointsFragment", "  commodity状态: " + (if (commodity != null) "正常" else "为null，使用备用数据"))

                    item
                }.filterNotNull() // 过滤掉空值

                Log.d("ItemToPointsFragment", "解析背包订单数据完成，本页${newProducts.size}件有效商品")

                // 更新分页信息
                responseData.getPagination()?.let { pagination ->
                    totalPages = pagination.getPages() // 使用API返回的总页数
                    // With pagination, hasMoreData compares our own currentPage with the server's
                    // page count, and apiCurrentPage is only logged. For example, pages=3 gives
                    // true at currentPage 2; at 3 it gives false, and the next pull-up stops at
                    // the guard in loadBackpackOrderData.
                    val apiCurrentPage = pagination.getPage() // API返回的当前页
                    val maxPages = totalPages

                    // 使用API返回的分页信息准确判断是否有更多数据
                    // 如果我们的当前页小于总页数，说明还有更多数据
                    hasMoreData = currentPage < maxPages

                    Log.d("ItemToPointsFragment", "分页信息: API当前页=$apiCurrentPage, 我们的当前页=$currentPage, 总页数=$maxPages, 总记录数=${pagination.getTotal()}")
                    Log.d("ItemToPointsFragment", "是否有更多数据: $currentPage < $maxPages = $hasMoreData")
                } ?: run {
                    // 如果没有分页信息，使用数据量判断
                    hasMoreData = newProducts.size >= pageSize
                    // Without pagination, totalPages is one past the current page when the page was
                    // full, so the next pull-up still requests it; otherwise it is the current page.
                    totalPages = if (hasMoreData) currentPage + 1 else currentPage
                    // For example, on page 2 with 30 kept items, hasMoreData is true and
                    // totalPages is 3; with 12 kept items it is false and totalPages is 2.
                    Log.d("ItemToPointsFragment", "没有分页信息，使用数据量判断: ${newProducts.size} >= $pageSize = $hasMoreData")
                }

                // 调用完成刷新或加载更多
                Log.d("ItemToPointsFragment", "准备调用finishRefreshOrLoadMore，isLoadMore: $isLoadMore, 传递isRefresh: ${!isLoadMore}")
                // This runs before the list update and on the callback's thread. For load-more it
                // reads the totalPages just set, so the no-more footer appears on the same
                // response that reaches the last page.
                finishRefreshOrLoadMore(!isLoadMore)
                Log.d("ItemToPointsFragment", "finishRefreshOrLoadMore调用完成")

                // 在UI线程更新数据
                activity?.runOnUiThread {
                    // productItems is changed only inside runOnUiThread, so nothing is applied
                    // when activity is null, even though currentPage and totalPages have already
                    // been updated.
                    if (isLoadMore) {
                        // 上拉加载：追加数据
                        productItems.addAll(newProducts)
                    } else {
                        // 下拉刷新：替换数据
                        productItems.clear()
                        // A refresh replaces the list instead of appending to it, so reloading
                        // page 1 never duplicates earlier pages.
                        productItems.addAll(newProducts)
                        hideDialog()
                    }

                    // 无论刷新还是加载更多都要更新加载更多状态
                    setEnableLoadMore(hasMoreData)

                    // 更新UI
                    updateProductList(productItems, getMallTypeName())

                    // Both values in this log come from hasMoreData, which was just passed to
                    // setEnableLoadMore.
                    Log.d("ItemToPointsFragment", "UI更新完成，总商品数: ${productItems.size}, 是否有更多: $hasMoreData, 加载更多是否启用: $hasMoreData")
                }
            } else {
                Log.w("ItemToPointsFragment", "背包订单数据为空")
                // 数据为空时也要处理加载状态
                activity?.runOnUiThread {
                    // On load-more, an empty page keeps the items already shown and only turns
                    // load-more off.
                    if (!isLoadMore) {
                        // 刷新时数据为空，清空列表
                        productItems.clear()
                        updateProductList(productItems, getMallTypeName())
                        hideDialog()
                    }
                    // 刷新或加载更多都设置为没有更多数据
                    hasMoreData = false
                    setEnableLoadMore(false)
                    // Runs after hasMoreData is cleared, but the footer choice for load-more
                    // depends on currentPage versus totalPages, and this branch leaves both
                    // unchanged.
                    finishRefreshOrLoadMore(!isLoadMore)
                }
            }
        } ?: run {
            // A response with no order list at all is handled the same way as an empty list.
            Log.w("ItemToPointsFragment", "背包订单数据为空")
            // 数据为空时也要处理加载状态
            activity?.runOnUiThread {
                if (!isLoadMore) {
                    // 刷新时数据为空，清空列表
                    productItems.clear()
                    updateProductList(productItems, getMallTypeName())
                    hideDialog()
                }
                // 刷新或加载更多都设置为没有更多数据
                hasMoreData = false
                setEnableLoadMore(false)
                finishRefreshOrLoadMore(!isLoadMore)
            }
        }
    }

    /**
     * 完成刷新或加载更多操作
     * @param isRefresh true表示下拉刷新，false表示上拉加载更多
     */
    private fun finishRefreshOrLoadMore(isRefresh: Boolean) {
        // For a refresh this only ends the refresh animation. For load-more it chooses between the
        // no-more footer and a plain finish by comparing currentPage with totalPages: 3 >= 3 shows
        // the footer, while 2 < 3 just ends loading.
        Log.d("ItemToPointsFragment", "finishRefreshOrLoadMore开始执行，isRefresh: $isRefresh, currentPage: $currentPage, totalPages: $totalPages")
        Log.d("ItemToPointsFragment", "refreshLayout是否为null: ${refreshLayout == null}")

        if (isRefresh) {
            // 下拉刷新完成
            Log.d("ItemToPointsFragment", "执行刷新完成逻辑")
            refreshLayout?.finishRefresh()
            Log.d("ItemToPointsFragment", "刷新完成")
        } else {
            // 上拉加载更多完成
            if (currentPage >= totalPages) {
                // 已经是最后一页，显示无更多数据状态
                Log.d("ItemToPointsFragment", "加载更多完成，已到最后一页 ($currentPage >= $totalPages)，显示全部加载完成")
                Log.d("ItemToPointsFragment", "准备调用refreshLayout?.finishLoadMoreWithNoMoreData()")
                Log.d("ItemToPointsFragment", "refreshLayout是否为null: ${refreshLayout == null}")
                refreshLayout?.let { refresh ->
                    Log.d("ItemToPointsFragment", "refreshLayout实例: ${refresh.javaClass.simpleName}")
                    // 使用finishLoadMoreWithNoMoreData()来显示"全部加载完成"提示文字
                    // 注意：不调用resetNoMoreData()，避免清除提示文字
                    refresh.finishLoadMoreWithNoMoreData()
                    Log.d("ItemToPointsFragment", "finishLoadMoreWithNoMoreData调用完成")
                } ?: run {
                    // Nothing is done beyond logging when refreshLayout is null.
                    Log.e("ItemToPointsFragment", "refreshLayout为null，无法调用finishLoadMoreWithNoMoreData")
                }
            } else {
                // 还有更多数据，正常结束加载更多状态
                Log.d("ItemToPointsFragment", "加载更多成功，还有更多数据 ($currentPage < $totalPages)")
                refreshLayout?.finishLoadMore()
                Log.d("ItemToPointsFragment", "finishLoadMore调用完成")
            }
        }
        Log.d("ItemToPointsFragment", "finishRefreshOrLoadMore执行完成")
    }
}
