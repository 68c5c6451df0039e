/*
 * Shows a horizontal strip of sub-categories and a two-column product grid, both filled from the
 * server. On first load and on each pull-to-refresh, the category request is sorted by sort
 * descending. Each category's ppd_msg entries are then sorted the same way and flattened into the
 * strip. The first entry is selected and its products are loaded, and tapping another entry loads
 * that entry's products. Product requests are numbered through productRequestSeq so that only the
 * newest response changes the grid. The launch flags are passed on when a product is opened, and
 * the cart button fetches details into a dialog that reuses the last chosen address.
 */
package com.quavobex.taole.ui.activity.home

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.home.CategoryApi
import com.quavobex.taole.http.api.home.GetCategoryProductsApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.CategoryItem
import com.quavobex.taole.ui.adapter.ProductAdapter
import com.quavobex.taole.ui.adapter.ProductItem
import com.quavobex.taole.ui.adapter.user.DailyTasksTypeAdapter
import com.quavobex.taole.ui.decoration.ProductItemDecoration
import com.quavobex.taole.ui.dialog.ProductDetailDialog
import com.quavobex.taole.utils.BlindBoxNavigationUtils

/**
 * 每日任务
 */
class DailyTasksActivity : AppActivity(), OnRefreshListener {

    /**
     * Builder of the dialog currently on screen; set when a dialog is shown and cleared in its
     * onClose callback.
     */
    private var currentProductDetailDialog: ProductDetailDialog.Builder? = null
    /**
     * Lives as long as this activity instance, so a second add-to-cart dialog opens with the
     * address picked in the first.
     */
    private var cachedSelectedAddress: AddressBean? = null // 缓存的选中地址
    companion object {
        private const val INTENT_KEY_IS_ACTIVITY_ID = "activityId"
        private const val INTENT_KEY_IS_BROWSE = "isBrowse"
        private const val INTENT_KEY_IS_SCORE_TASK = "is_score_task"
        /**
         * Starts the screen with no extras; activityId then becomes an empty string through the
         * null fallback in its lazy reader.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, DailyTasksActivity::class.java))
        }

        /**
         * @param isScoreTask 是否为积分任务
         * @param isBrowse 区分下单进入，浏览进入
         * @param activityId 活动id
         */
        fun start(context: Context, isScoreTask: Boolean = false, isBrowse: Boolean = false, activityId: String = "") {
            // All three extras are always written, so calling with only a context gives false,
            // false and "".
            val intent = Intent(context, DailyTasksActivity::class.java)
            intent.putExtra(INTENT_KEY_IS_SCORE_TASK, isScoreTask)
            intent.putExtra(INTENT_KEY_IS_BROWSE, isBrowse)
            intent.putExtra(INTENT_KEY_IS_ACTIVITY_ID, activityId)
            context.startActivity(intent)
        }
    }


    /**
     * Lazy, so each flag is read from the launch extras on first use rather than while the
     * activity object is being built.
     */
    private val isBrowse: Boolean by lazy { getBoolean(INTENT_KEY_IS_BROWSE) }
    private val isScoreTask: Boolean by lazy { getBoolean(INTENT_KEY_IS_SCORE_TASK) }
    private val activityId: String by lazy { getString(INTENT_KEY_IS_ACTIVITY_ID) ?: "" }

    // 下拉刷新组件
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.refresh_layout) }

    // 分类列表相关
    private val rvProductType: RecyclerView? by lazy { findViewById(R.id.rv_product_type) }
    /**
     * Adapter for the sub-category strip; its data list's order must match the flattened order
     * built in getCategoryIdByIndex.
     */
    private val productTypeAdapter: DailyTasksTypeAdapter by lazy { DailyTasksTypeAdapter(this) }


    /**
     * Categories sorted by sort descending; setupCategoryData and getCategoryIdByIndex both
     * flatten it. showCategoryLoadError empties it, after which every index lookup yields "".
     */
    private var categoryDataList: List<CategoryApi.Bean> = emptyList()
    /**
     * Name of the last tapped strip entry; starts as 全部 and is not reset by a refresh.
     */
    private var selectedSubCategory = "全部"

    // 商品列表相关
    private val rvProducts: RecyclerView? by lazy { findViewById(R.id.rv_products) }
    private val productAdapter: ProductAdapter by lazy { ProductAdapter(this, false) }
    // 存储当前分类下的子分类商品数据
    private var categoryProductsList: List<GetCategoryProductsApi.ProductDetail> = emptyList()
    // 最近一次商品请求的序号
    private var productRequestSeq = 0
    override fun getLayoutId(): Int = R.layout.activity_daily_tasks

    /**
     * Attaches adapters, listeners and the refresh listener; both lists stay empty until the
     * category request in initData answers.
     */
    override fun initView() {

        // 设置分类列表

        setupProductTypeRecyclerView()

        // 设置下拉刷新
        setupRefreshLayout()
    }



    override fun initData() {
        // The initial load passes no completion callback; stopping the refresh indicator is
        // handled inside the request callbacks.
        loadCategoryDataWithCallback(null)
    }

    /**
     * 设置下拉刷新
     */
    private fun setupRefreshLayout() {
        // If the layout has no refresh view, the lazy lookup is null and pull-to-refresh is simply
        // not wired.
        refreshLayout?.apply {
            setOnRefreshListener(this@DailyTasksActivity)
            // Only pull-down is enabled, since every list is loaded whole and nothing is paged.
            setEnableLoadMore(false) // 禁用上拉加载更多
            Log.d("DailyTasksActivity", "下拉刷新初始化完成")
        }
    }
    /**
     * 设置商品分类列表和商品展示列表
     */
    private fun setupProductTypeRecyclerView() {
        // 设置分类列表
        rvProductType?.apply {
            // 设置布局管理器为水平方向
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = productTypeAdapter
        }

        // 设置分类点击事件
        productTypeAdapter.setOnCategoryClickListener { position ->
            productTypeAdapter.data?.let { data ->
                // 更新选中状态
                data.forEachIndexed { index, item ->
                    item.isSelected = index == position
                }
                // The whole strip is rebound because the loop above may change isSelected on any
                // item, not just the tapped one.
                productTypeAdapter.notifyDataSetChanged()
                // 更新选中的分类并加载对应商品
                selectedSubCategory = data[position].name
                // The strip position is used directly as the index into the flattened category
                // entries, which holds because both lists are built with the same sorting.
                loadCategoryProducts(position)
            }
        }


        productAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                val item = productAdapter.getItem(position)
                // Forwards the three launch values with the product, so the detail screen knows
                // how this screen was opened.
                BlindBoxNavigationUtils.navigateToBlindBoxDetail(
                    context = getContext(),
                    blindBoxTypeName = item.blind_box_type?.name,
                    drawWayName = item.draw_way?.name,
                    itemId = item.id,
                    itemTitle=item.name,
                    isTaskCenter=isScoreTask,
                    isBrowse=isBrowse,
                    activityId=activityId
                )
            }
        })

        // 设置商品列表
        rvProducts?.apply {
            // 设置布局管理器为2列网格
            layoutManager = GridLayoutManager(context, 2)
            adapter = productAdapter

            // 添加商品间距装饰器
            val itemSpacing = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8) // 商品间距
            // Spacing between grid cells comes from the 8dp dimension of the base library.
            addItemDecoration(ProductItemDecoration(itemSpacing, true))
        }

        // 设置添加到购物车监听器
        productAdapter.setOnAddToCartListener(object : ProductAdapter.OnAddToCartListener {
            override fun onAddToCart(product: ProductItem) {
                // Cart clicks from the grid go through handleAddToCart, which filters out BB
                // products before any request.
                handleAddToCart(product)
            }
        })
    }

    /**
     * 加载分类数据（带回调，用于下拉刷新）
     */
    private fun loadCategoryDataWithCallback(onComplete: (() -> Unit)?) {
        // The category request is scoped by point_name and state 4; the same method serves the
        // initial load and every refresh.
        EasyHttp.post(this)
            .api(CategoryApi().apply {
                point_name = "每日任务"
                state=4
            })
            .request(object : HttpCallback<HttpData<List<CategoryApi.Bean>>>(this) {
                override fun onSucceed(data: HttpData<List<CategoryApi.Bean>>) {
                    // A null payload is treated like an empty list and ends in
                    // showCategoryLoadError.
                    val categoryList = data.data ?: emptyList()
                    // Categories are reordered by sort descending before storing, e.g. sorts 1, 3,
                    // 2 become 3, 2, 1.
                    if (categoryList.isNotEmpty()) {
                        // 按 sort 降序排序
                        categoryDataList = categoryList.sortedByDescending { it.sort }
                        Log.d(
                            "NewHomeFragment",
                            "分类数据加载成功，数量: ${categoryDataList.size}"
                        )
                        categoryDataList.forEach {
                            Log.d("NewHomeFragment", "分类: ${it.name}, sort: ${it.sort}")
                        }
                        setupCategoryData()
                    } else {
                        // Clears only the category strip; the product grid keeps whatever it
                        // showed before.
                        showCategoryLoadError()
                    }
                    // Runs on both success and failure, and finishRefresh follows so the refresh
                    // indicator always stops.
                    onComplete?.invoke()
                    // 刷新完成
                    refreshLayout?.finishRefresh()
                }
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    // The base callback's failure handling runs first, then the strip is emptied
                    // as on an empty result.
                    showCategoryLoadError()
                    onComplete?.invoke()
                    refreshLayout?.finishRefresh()
                }
            })
    }



    /**
     * 根据返回的分类数据设置分类列表
     */
    private fun setupCategoryData() {
        // Any exception while building the strip is logged and falls back to an empty strip.
        try {
            val categoryItems = mutableListOf<CategoryItem>()
            // 从分类数据中提取分类名称（已按sort降序排序）
            categoryDataList.forEach { category ->
                Log.d("NewHomeFragment", "处理分类数据: ${category.name}, sort: ${category.sort}")

                // A category whose ppd_msg is null adds nothing to the strip.
                category.ppd_msg?.let { ppdMsgList ->
                    Log.d("NewHomeFragment", "排序前的分类项:")
                    ppdMsgList.forEach { ppdItem ->
                        Log.d("NewHomeFragment", "  - ${ppdItem.name}, sort: ${ppdItem.sort}")
                    }

                    // 按降序对分类项进行排序
                    val sortedPpdMsgList = ppdMsgList.sortedByDescending { it.sort }
                    Log.d("NewHomeFragment", "排序后的分类项:")
                    sortedPpdMsgList.forEach { ppdItem ->
                        Log.d("NewHomeFragment", "  - ${ppdItem.name}, sort: ${ppdItem.sort}")
                    }

                    // Entries are appended category by category. Category A (sort 5) with entries
                    // of sort 1 and 2, followed by B (sort 3) with one entry of sort 9, gives the
                    // strip A2, A1, B9.
                    sortedPpdMsgList.forEach { ppdItem ->
                        Log.d("NewHomeFragment", "添加分类项: ${ppdItem.name}, sort: ${ppdItem.sort}")
                        // Every item starts unselected; selection is set once the full list is
                        // built.
                        categoryItems.add(CategoryItem(ppdItem.name, false))
                    }
                }
            }

            // With at least one entry, index 0 is marked selected and loaded, so every refresh
            // returns to the first entry.
            if (categoryItems.isNotEmpty()) {
                Log.d("NewHomeFragment", "分类项总数: ${categoryItems.size}")
                // 默认选中第一项
                categoryItems[0].isSelected = true
                productTypeAdapter.setData(categoryItems)
                // 加载第一个分类的商品
                loadCategoryProducts(0)
            } else {
                Log.e("NewHomeFragment", "没有可用的分类项")
                showCategoryLoadError()
            }
        } catch (e: Exception) {
            Log.e("NewHomeFragment", "设置分类数据失败: ${e.message}")
            showCategoryLoadError()
        }
    }



    /**
     * 显示分类加载错误
     */
    private fun showCategoryLoadError() {
        // Emptying the list also makes getCategoryIdByIndex return "" until the next successful
        // load.
        categoryDataList = emptyList()
        productTypeAdapter.setData(mutableListOf())
    }


    /**
     * 显示商品加载错误
     */
    private fun showProductLoadError(message: String) {
        // Empties both the stored product details and the grid.
        categoryProductsList = emptyList()
        productAdapter.setData(mutableListOf())
    }



    /**
     * 加载指定分类下的商品
     */
    private fun loadCategoryProducts(categoryIndex: Int) {
        // 获取对应分类的 ID
        val categoryId = getCategoryIdByIndex(categoryIndex)
        // Incremented before the empty-id check, so even a failed lookup makes any in-flight
        // response stale. Tapping entry 1 (seq 1) then entry 2 (seq 2) drops the answer for seq 1
        // whenever it arrives.
        val requestSeq = ++productRequestSeq
        // An empty id means no categories, an index past the end, or an exception during lookup;
        // the grid is cleared and no request is sent.
        if (categoryId.isEmpty()) {
            showProductLoadError("分类数据异常")
            return
        }

        // 调用接口获取该分类下的商品
        EasyHttp.post(this)
            .api(GetCategoryProductsApi().apply {
                // The entry id is sent as point_position_detail_id, with state passed as the
                // string 4.
                point_position_detail_id = categoryId
                state="4"
            })
            .request(object : HttpCallback<HttpData<List<GetCategoryProductsApi.Bean>>>(this) {
                override fun onSucceed(data: HttpData<List<GetCategoryProductsApi.Bean>>) {
                     // Responses other than the newest one are ignored, so a slow earlier answer
                     // cannot overwrite the grid.
                     if (requestSeq != productRequestSeq) return
                     val detailList = data.data ?: emptyList()
                     // Only the first element of the response is used, both for its products and
                     // for its point_type.
                     if (detailList.isNotEmpty()) {
                         // 获取第一个详情
                         val detail = detailList[0]
                         // 将商品数据存储
                         categoryProductsList = detail.detail_msg

                         // 如果有商品数据，则展示
                         if (categoryProductsList.isNotEmpty()) {
                             // Point type comes from the same first element that supplied the
                             // products.
                             setupCategoryProductsData(detail.point_type)
                         } else {
                             showProductLoadError("该分类下暂无商品")
                         }
                     } else {
                         showProductLoadError("该分类下暂无商品")
                     }
                 }
                 // super.onFail runs even for stale responses; only the grid update is skipped for
                 // them.
                 override fun onFail(e: Exception?) {
                     super.onFail(e)
                     if (requestSeq != productRequestSeq) return
                     showProductLoadError("网络请求失败，请重试")
                 }
             })
     }



    /**
     * 根据详情数据设置商品列表
     */
     private fun setupCategoryProductsData(pointType: Int) {
         // If building an item throws, the error is logged and the grid keeps its previous
         // contents.
         try {
             val productItems = mutableListOf<ProductItem>()
             // 从详细数据中提取商品信息
             categoryProductsList.forEach { product ->
                 // 获取商品图片URL
                 val imageUrl = when {
                     // The image falls back from the SKU image to the first img_path entry, then
                     // to "".
                     !product.sku_img_path.isNullOrEmpty() -> product.sku_img_path
                     product.img_path.isNotEmpty() -> product.img_path[0]
                     else -> ""
                 }
                 // 获取盲盒类型名称
                 val blindBoxTypeName = try {
                     product.blind_box_type?.name ?: ""
                 } catch (e: Exception) {
                     ""
                 }
                 // 安全解析购买人数
                 val buyerNum = try {
                     // A non-numeric buyer_num yields 0, so "12" gives 12人已购买 and "abc" gives
                     // 0人已购买.
                     product.buyer_num.toInt()
                 } catch (e: Exception) {
                     0
                 }
                 // 创建商品项
                 productItems.add(
                     ProductItem(
                         id = product.id,
                         name = product.name,
                         originalPrice = product.sell_price,
                         currentPrice = product.open_price,
                         soldCount = "${buyerNum}人已购买",
                         expertComments = product.tag ?: emptyList(),
                         imageUrl = imageUrl,
                         detailUrl = "",
                         type = product.type,
                         state = product.state,
                         sort = product.sort,
                         blindBoxType = product.blind_box_type, // 传递盲盒类型
                         drawWay = product.draw_way, // 传递抽取方式

                         remainingPercentage = product.remainingPercentage,


                     )
                 )
             }
             Log.d("NewHomeFragment", "商品数据准备完成，总数: ${productItems.size}")
             // 更新商品列表
             productAdapter.setData(productItems.toMutableList())
             // 根据point_type设置商品类型和标签显示
             // 商品排列顺序由后台接口确定，前端不进行排序
             if (pointType == 5) {
                 // point_type=5，设置为特价商品模式并显示标签
                 productAdapter.setPointType(5)
                 // Point type 5 is passed to the adapter as 5; any other value is passed as null.
                 Log.d("NewHomeFragment", "point_type=5, 显示商品标签")
             } else {
                 // 其他情况，隐藏标签
                 productAdapter.setPointType(null)
                 Log.d("NewHomeFragment", "point_type=$pointType, 不显示商品标签")
             }
         } catch (e: Exception) {
             Log.e("NewHomeFragment", "setupCategoryProductsData error: ${e.message}")
         }
     }

    /**
     * 根据分类索引获取分类ID
     */
    private fun getCategoryIdByIndex(categoryIndex: Int): String {
        // Returns "" instead of throwing, which loadCategoryProducts treats as a reason to clear
        // the grid.
        try {
            if (categoryDataList.isEmpty()) {
                Log.e("NewHomeFragment", "分类数据为空")
                return ""
            }
            // 获取所有分类项
            val allCategoryItems = mutableListOf<CategoryApi.CategoryDetail>()
            // Rebuilds the flattened list with the same descending sort as setupCategoryData, so
            // strip positions map to the same entries.
            for (category in categoryDataList) {
                category.ppd_msg?.let { ppdMsgList ->
                    // 按降序对分类项进行排序，确保与UI显示顺序一致
                    val sortedPpdMsgList = ppdMsgList.sortedByDescending { it.sort }
                    allCategoryItems.addAll(sortedPpdMsgList)
                }
            }
            // 验证索引范围
            if (categoryIndex >= allCategoryItems.size) {
                Log.e("NewHomeFragment", "分类索引超出范围: index=$categoryIndex, size=${allCategoryItems.size}")
                return ""
            }
            // 获取对应的分类项
            val selectedCategoryItem = allCategoryItems[categoryIndex]
            // The id of the flattened entry at this position is what the product request sends.
            val categoryId = selectedCategoryItem.id
            Log.d("NewHomeFragment", "获取分类ID: index=$categoryIndex, name=${selectedCategoryItem.name}, id=$categoryId")
            return categoryId
        } catch (e: Exception) {
            Log.e("NewHomeFragment", "获取分类ID失败: ${e.message}")
            return ""
        }
    }

    /**
     * 处理添加到购物车逻辑（直接添加，弹窗仅用于验证和显示信息）
     */
    private fun handleAddToCart(product: ProductItem) {
        Log.d("NewHomeFragment", "添加商品到购物车: ${product.name}(${product.id})")

        // 检查是否为盲盒商品（ID以BB开头）
        if (product.id.startsWith("BB", ignoreCase = true)) {
            // Reached for any id starting with BB in any letter case, e.g. bb01; only a toast is
            // shown and no detail request is made.
            Log.d("NewHomeFragment", "盲盒商品不支持添加到购物车")
            toast("盲盒商品请直接购买")
            return
        }

        // 调用 ShowCommodityApi 获取商品详情
        loadProductDetailForCart(product.id)
    }

    /**
     * 从服务器加载商品详情并弹出弹窗（仅用于验证和显示信息）
     */
    private fun loadProductDetailForCart(productId: String) {
        // Fetches full product data for the dialog; nothing is added to a cart on the server here.
        EasyHttp.post(this)
            .api(ShowCommodityApi().apply {
                setCommodityId(productId)
            })
            .request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
                // Uses a plain OnHttpListener, so a null result or null data shows no dialog and
                // no message.
                override fun onSucceed(result: HttpData<ShowCommodityApi.Bean>?) {
                    result?.data?.let { product ->
                        // 弹出弹窗用于验证和显示信息
                        showAddToCartDialog(product)
                    }
                }
                // Any failure only shows a toast; no dialog is opened.
                override fun onFail(e: Exception) {
                    toast("获取商品信息失败，请重试")
                }
            })
    }

    /**
     * 显示加入购物车弹窗（仅用于验证和显示，不支持add接口调用）
     */
    private fun showAddToCartDialog(product: ShowCommodityApi.Bean) {
        // 创建并显示商品详情弹窗
        val dialogBuilder = ProductDetailDialog.Builder(this)
            .setRawProductData(product)
            .setDialogMode(ProductDetailDialog.DialogMode.ADD_TO_CART) // 强制使用添加到购物车模式
            .setDefaultAddress(cachedSelectedAddress) // 传递缓存的地址
            .setListener(object : ProductDetailDialog.OnListener {
                override fun onAddressSelected(address: AddressBean) {
                    // Stored so the next dialog opened from this screen starts with this address.
                    cachedSelectedAddress = address // 更新缓存的地址
                }

                // Only a toast is shown; quantity, SKU and specs are not used.
                override fun onAddToCart(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                    // 此处不再调用添加接口，仅作提示
                    toast("已添加到购物车")
                }

                // Buy-now is left empty, so in this dialog it does nothing.
                override fun onBuyNow(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                }

                // SKU changes for cart items are left empty here.
                override fun onModifyCartSku(cartItemId: Long, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>, quantity: Int) {
                }

                override fun onClose() {
                    // Clearing on close drops the reference to the dismissed dialog's builder.
                    currentProductDetailDialog = null
                }
            })
        // Each add-to-cart tap builds a new dialog and replaces the stored builder.
        currentProductDetailDialog = dialogBuilder
        dialogBuilder.show()
    }

    // 下拉刷新回调
    override fun onRefresh(refreshLayout: RefreshLayout) {
        Log.d("DailyTasksActivity", "下拉刷新数据")
        // A refresh reloads categories from scratch, which reselects and reloads the first entry.
        loadCategoryDataWithCallback(null)
    }
}
