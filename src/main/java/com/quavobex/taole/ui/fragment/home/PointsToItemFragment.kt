/*
 * Shows the points-for-goods product list inside the shared points mall screen, fetching it from
 * NewProductApi with a fixed point name and state. loadData, pull-to-refresh, onResume and a
 * visibility-hint change all lead to loadPointsExchangeData, which bumps a generation counter so
 * that only the latest response rewrites the list. Successful responses are flattened, filtered
 * and sorted on a plain background thread, then passed back to the UI thread to close the dialog,
 * end the refresh and call updateProductList. The hasInitialized flag, set by the first loadData,
 * keeps onResume and the visibility hint from fetching before the base class has asked for data.
 */
package com.quavobex.taole.ui.fragment.home

import android.util.Log
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.product.NewProductApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.home.PointsMallProductDetailActivity
import com.quavobex.taole.ui.adapter.ProductItem

/**
 * 积分兑换物品页Fragment
 */
class PointsToItemFragment : BasePointsMallFragment() {
    
    // 添加初始化状态标志
    private var hasInitialized = false
    
    // 最近一次请求的序号，只有最新请求的结果会更新列表
    private var loadGeneration = 0
    
    override fun getMallTypeName(): String = "积分换物"
    
    /**
     * Marks the fragment as initialised before the fetch, so later onResume and visibility
     * callbacks know that refreshing is allowed; the refreshLayout check only logs and changes
     * nothing.
     */
    override fun loadData() {
        hasInitialized = true
        Log.d("PointsToItemFragment", "loadData开始")
        Log.d("PointsToItemFragment", "检查refreshLayout: ${refreshLayout != null}")
        Log.d("PointsToItemFragment", "检查rcvPointsMallList: ${rcvPointsMallList != null}")
        
        // 确保SmartRefreshLayout状态正常
        refreshLayout?.let {
            Log.d("PointsToItemFragment", "SmartRefreshLayout状态检查完成")
        }
        
        // 加载积分换物数据
        loadPointsExchangeData("App积分换物")
    }
    
    override fun onRefreshData() {
        Log.d("PointsToItemFragment", "下拉刷新数据")
        loadPointsExchangeData("App积分换物")
    }
    
    /**
     * There is no paging here, so the footer is closed at once; without finishLoadMore the
     * load-more indicator would keep spinning.
     */
    override fun onLoadMoreData() {
        Log.d("PointsToItemFragment", "积分换物暂不支持加载更多")
        // 积分兑换物品暂时不支持分页，直接完成加载
        finishLoadMore()
    }
    
    override fun onResume() {
        super.onResume()
        Log.d("PointsToItemFragment", "Fragment onResume")
        
        // 确保SmartRefreshLayout功能正常
        refreshLayout?.let {
            Log.d("PointsToItemFragment", "onResume中重新检查SmartRefreshLayout状态")
            
            // 重新启用加载更多功能
            Log.d("PointsToItemFragment", "重新启用加载更多功能")
            // Load-more is switched back on at every resume, so a pull-up always reaches
            // onLoadMoreData, which ends it immediately.
            it.setEnableLoadMore(true)
        }
        
        // 根据hasInitialized参数决定是否加载数据
        if (hasInitialized) {
            // Before the first loadData nothing refreshes here; afterwards each resume fetches
            // again and may overlap a fetch from setUserVisibleHint, which the generation counter
            // settles.
            Log.d("PointsToItemFragment", "Fragment onResume - 重新可见，刷新数据")
            onRefreshData()
        }
    }
    
    /**
     * Refreshes only when the page becomes visible while already resumed and initialised, so a
     * hint that arrives before onResume does not fetch alongside the resume refresh.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        
        // 当Fragment对用户可见时，刷新数据
        if (isVisibleToUser && isResumed && hasInitialized) {
            Log.d("PointsToItemFragment", "Fragment setUserVisibleHint - 对用户可见，刷新数据")
            onRefreshData()
        }
    }
    
    /**
     * Hands the detail screen the ids, plus the points price and remaining percentage as strings;
     * getExchangeType supplies the mall type.
     */
    override fun onItemClick(item: ProductItem) {
        // 积分换物页面的点击跳转逻辑
        // 传递参数：兑换类型、商品ID、od_id、od、积分价格、剩余百分比
        PointsMallProductDetailActivity.start(
            requireContext(),
            getExchangeType(),
            item.id,
            item.od_id,
            item.od,
            item.scorePoints.toString(),
            item.calculate_remaining_percentage.toString()
        )
    }
    
    /**
     * 加载积分换物数据
     */
    private fun loadPointsExchangeData(pointName: String) {
        // Each call takes a new generation number, and a callback whose number no longer equals
        // loadGeneration leaves the list alone. For example, if calls 3 and 4 are in flight and 4
        // answers first, the late answer from 3 is not shown. Every callback still closes the
        // dialog and ends the refresh.
        val generation = ++loadGeneration
        showDialog()
        EasyHttp.post(this)
            .api(NewProductApi().apply {
                this.point_name = pointName
                this.state = "4" // 固定参数state = 4
            })
            .request(object : OnHttpListener<HttpData<List<NewProductApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<NewProductApi.Bean>>?) {
                    // A null body or a null data list counts as empty, which clears the list and
                    // still ends the refresh as successful.
                    val result = data?.data ?: emptyList()
                    
                    if (result.isEmpty()) {
                        if (generation == loadGeneration) updateProductList(emptyList<ProductItem>(), getMallTypeName())
                        hideDialog()
                        finishRefresh(true)
                        return
                    }
                    
                    // 在后台线程进行数据转换和排序
                    Thread {
                        // Conversion and sorting run on a raw Thread; any exception there is
                        // caught and reported on the UI thread as a failed refresh with an empty
                        // list.
                        try {
                            val processedData = processProductDataInBackground(result)
                            
                            // 切换到主线程更新UI
                            activity?.runOnUiThread {
                                // Runs only while an activity is attached. The dialog is closed
                                // and the refresh ended before the list update, which is itself
                                // skipped for stale generations.
                                hideDialog()
                                finishRefresh(true)
                                if (generation == loadGeneration) updateProductList(processedData, getMallTypeName())
                                
                                // 记录处理完成信息
                                Log.d("PointsToItemFragment", "积分商城商品处理完成，总数: ${processedData.size}")
                            }
                        } catch (e: Exception) {
                            Log.e("PointsToItemFragment", "数据处理异常: ${e.message}", e)
                            activity?.runOnUiThread {
                                hideDialog()
                                finishRefresh(false)
                                if (generation == loadGeneration) updateProductList(emptyList<ProductItem>(), getMallTypeName())
                            }
                        }
                    }.start()
                }

                // A request failure ends the refresh as failed and, for the current request only,
                // empties the list instead of keeping the old items.
                override fun onFail(e: Exception) {
                    hideDialog()
                    finishRefresh(false)
                    if (generation == loadGeneration) updateProductList(emptyList<ProductItem>(), getMallTypeName())
                    Log.e("PointsToItemFragment", "加载积分商城数据失败", e)
                }
            })
    }
    
    /**
     * 在后台线程中处理商品数据
     */
    private fun processProductDataInBackground(result: List<NewProductApi.Bean>): List<ProductItem> {
        // 优化：预分配容量
        val totalProducts = result.sumOf { it.detail_msg?.size ?: 0 }
        // The capacity counts every detail entry before the state-4 filter, so it is an upper
        // bound on the final size.
        val allProducts = ArrayList<ProductItem>(totalProducts)
        
        // Beans whose detail_msg is null add nothing; each detail keeps its own state and sort for
        // the later ordering.
        result.forEach { bean ->
            bean.detail_msg?.asSequence()
                ?.filter { it.state != 4 } // 过滤掉state为4的商品
                ?.map { detail ->
                    // 优先使用SKU图片，其次使用第一张商品图片
                    val skuImgPath = detail.sku_img_path
                    // A non-empty sku_img_path wins, else the first img_path entry, else an empty
                    // string; for example, sku null with img_path [a, b] gives a.
                    val imageUrl = if (!skuImgPath.isNullOrEmpty()) {
                        skuImgPath
                    } else if (detail.img_path.isNotEmpty()) {
                        detail.img_path[0]
                    } else {
                        ""
                    }
                    // The remaining percentage is fixed at 0 here, and the points price is taken
                    // from calculateScorePoints applied to sell_price.
                    ProductItem(
                        detail.name ?: "",
                        detail.sell_price,
                        detail.open_price,
                        imageUrl = imageUrl,
                        id = detail.Id ?: "",
                        tag = detail.tag ?: emptyList(),
                        originalPrice = detail.open_price.toString(),
                        state = detail.state,
                        sort = detail.sort,
                        calculate_remaining_percentage = 0,
                        scorePoints = calculateScorePoints(detail.sell_price)
                    )
                }
                ?.let { allProducts.addAll(it) }
        }
        
        // 对所有商品进行排序：按sort倒序排序，售罄商品置底
        val sortedProducts = sortAllProducts(allProducts)
        
        // 记录数据处理信息
        Log.d("PointsToItemFragment", "数据处理完成 - 原始: ${allProducts.size}, 排序后: ${sortedProducts.size}")
        
        return sortedProducts
    }
    
    /**
     * 对所有商品进行排序：
     * 1. 按字段sort倒序排序（sort值大的在前面）
     * 2. 售罄商品（state=3 或盲盒state=2）排在后面
     * 3. 售罄状态相同时，保持sort倒序
     */
    private fun sortAllProducts(products: List<ProductItem>): List<ProductItem> {
        // Two stable sorts run in turn: first by sort descending, then a comparator that only
        // separates sold-out items from the rest, so each group keeps its sort order. For example,
        // sorts 5 (state 3), 3 and 1 end up as 3, 1, 5. Any exception returns the input unsorted.
        return try {
            Log.d("PointsToItemFragment", "开始对商品进行排序，商品数量: ${products.size}")
            
            // 第一步：按sort字段倒序排序（sort值大的在前面）
            val sortedBySort = products.sortedByDescending { item ->
                item.sort
            }
            
            Log.d("PointsToItemFragment", "按sort字段排序完成")
            
            // 第二步：按销售状态分组排序（售罄商品置底）
            val finalSortedProducts = sortedBySort.sortedWith { item1, item2 ->
                val sale1 = item1.state == 3 || (isBlindBoxProduct(item1) && item1.state == 2)
                // A product counts as sold out when its state is 3, or when it is a blind box with
                // state 2; state 2 on any other product does not count.
                val sale2 = item2.state == 3 || (isBlindBoxProduct(item2) && item2.state == 2)
                
                when {
                    sale1 && !sale2 -> 1  // 售罄商品排在后面
                    !sale1 && sale2 -> -1 // 非售罄商品排在前面
                    else -> 0 // 状态相同时，保持之前的排序顺序
                }
            }
            
            // 统计信息
            val totalCount = finalSortedProducts.size
            // Counts sold-out items by the same rule, for the log only.
            val saleCount = finalSortedProducts.count {
                it.state == 3 || (isBlindBoxProduct(it) && it.state == 2)
            }
            
            Log.d("PointsToItemFragment", "商品排序完成 - 总数: $totalCount, 售罄商品: $saleCount")
            finalSortedProducts
        } catch (e: Exception) {
            Log.e("PointsToItemFragment", "商品排序异常: ${e.message}", e)
            products
        }
    }
    
    /**
     * 检查是否为盲盒商品
     */
    private fun isBlindBoxProduct(product: ProductItem): Boolean {
        // Blind boxes are recognised only by an id prefix of BB in any letter case; for example,
        // "bb01" matches and "xBB" does not.
        return product.id.startsWith("BB", ignoreCase = true)
    }
    
    /**
     * Passed to the detail screen as the exchange type for this tab.
     */
    override fun getExchangeType(): Int {
        return 1
    }
    
    companion object {
        /**
         * Takes no arguments, so every field starts at its default.
         */
        fun newInstance(): PointsToItemFragment {
            return PointsToItemFragment()
        }
    }
}
