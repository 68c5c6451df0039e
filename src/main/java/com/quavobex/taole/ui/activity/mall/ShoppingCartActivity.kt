/*
 * Shows the current user's shopping cart as a swipeable list, with a bottom bar for select-all,
 * the running total, and either checkout or batch delete. The server is the source of truth. Each
 * select, quantity, delete or select-all action posts a request, and the result is mostly followed
 * by loadCartData. That call rebuilds the shared cartItems list, hands it to ShoppingCartAdapter
 * and redraws the bar through updateUI. isManageMode switches the bar between checkout and delete
 * and changes which items select-all is judged over. Tapping an item's spec fetches full product
 * data and opens ProductDetailDialog in cart-modify mode, and the SKU chosen there is written back
 * through the quantity update request.
 */
package com.quavobex.taole.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.hjq.bar.OnTitleBarListener
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.shape.view.ShapeTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.ShoppingCartDeleteApi
import com.quavobex.taole.http.api.ShoppingCartUpdateSelectStateApi
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.cart.GetShoppingCartApi
import com.quavobex.taole.http.api.cart.ShoppingCartSelectAllApi
import com.quavobex.taole.http.api.cart.ShoppingCartUpdateQuantityApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.ShoppingCartAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import com.quavobex.taole.ui.dialog.ProductDetailDialog
import com.quavobex.taole.ui.helper.SpaceItemDecoration
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 购物车页面
 */
class ShoppingCartActivity : AppActivity(), OnRefreshListener {
    
    /**
     * The lazy view lookups resolve on first access, so they are only touched from initView
     * onward, once the layout from getLayoutId is in place.
     */
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout>(R.id.rl_shopping_cart_refresh) }
    private val rvShoppingCart by lazy { findViewById<SwipeRecyclerView>(R.id.rv_shopping_cart) }
    
    // 底部固定区域
    private val llSelectAll by lazy { findViewById<LinearLayout>(R.id.ll_select_all) }
    /**
     * Only updateUI sets this icon. Tapping the icon or its row calls toggleSelectAll, which
     * changes nothing locally until the server answers.
     */
    private val ivSelectAll by lazy { findViewById<ImageView>(R.id.iv_select_all) }
    private val tvTotalPrice by lazy { findViewById<TextView>(R.id.tv_total_price) }
    private val tvSelectedCount by lazy { findViewById<TextView>(R.id.tv_selected_count) }
    private val btnCheckout by lazy { findViewById<ShapeTextView>(R.id.btn_checkout) }
    private val btnCheckoutDelete by lazy { findViewById<ShapeTextView>(R.id.btn_checkout_delete) }
    /**
     * In manage mode this block becomes INVISIBLE rather than GONE, so it keeps its space in the
     * bar while the checkout button is swapped for the delete button.
     */
    private val llTotalPrice by lazy { findViewById<LinearLayout>(R.id.ll_total_price) }
    
    // 空状态布局
    private val pointsDetailNoData by lazy { findViewById<LinearLayout>(R.id.points_detail_no_data) }
    
    /**
     * Created in setupRecyclerView before setupAdapterListeners registers on it; the title bar
     * handler also calls into it, so initView must run setupRecyclerView first.
     */
    private lateinit var cartAdapter: ShoppingCartAdapter
    /**
     * The single in-memory copy of the cart, cleared and refilled by convertApiDataToLocalBean.
     * Adapter and swipe positions index straight into it, which lines up because loadCartData
     * passes this same list, in the same order, to cartAdapter.setData.
     */
    private val cartItems = mutableListOf<ShoppingCartBean>()
    /**
     * Read by updateUI and toggleSelectAll. When true, select-all is judged over every row;
     * otherwise only rows that can be checked out count.
     */
    private var isManageMode = false // 是否为管理模式
    
    // 商品详情对话框引用，用于转发Activity结果
    private var currentProductDetailDialog: ProductDetailDialog.Builder? = null
    
    // 侧滑删除菜单创建器
    private val swipeMenuCreator = SwipeMenuCreator { leftMenu, rightMenu, position ->
        val deleteItem = SwipeMenuItem(this)
            .setBackground(R.drawable.bg_swipe_menu_delete)
            .setText("删除")
            .setTextColor(resources.getColor(android.R.color.white, null))
            .setTextSize(14)
            .setWidth(200)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        
        // Only a right-side item is added, so the click listener below only has a branch for
        // RIGHT_DIRECTION.
        rightMenu.addMenuItem(deleteItem)
        
        Log.d("ShoppingCartActivity", "为位置 $position 创建侧滑删除菜单")
    }
    
    // 侧滑菜单点击监听器
    private val onItemMenuClickListener = OnItemMenuClickListener { bridge, position ->
        bridge.closeMenu()
        
        // The menu is closed before the delete request is sent, so the row slides back at once.
        // The row itself only disappears after the server confirms and loadCartData reloads.
        val direction = bridge.direction // 左侧还是右侧菜单。
        val adapterPosition = position // RecyclerView的Item的position。
        
        when (direction) {
            // Left-direction clicks match no branch and do nothing, since no left menu items are
            // ever created.
            SwipeRecyclerView.RIGHT_DIRECTION -> {
                // 删除按钮点击
                val cartItem = cartItems[adapterPosition]
                // Deletion goes by SKU id, not cart id. On failure deleteCartItem does not reload,
                // so the list stays as it was and only a toast appears.
                deleteCartItem(cartItem.skuId, cartItem.title)
                Log.d("ShoppingCartActivity", "侧滑删除商品: ${cartItem.title}")
            }
        }
    }

    companion object {
        /**
         * 启动购物车页面
         * @param context 上下文
         */
        fun start(context: Context) {
            // No extras are needed because the page loads the cart for Constants.currentUserId on
            // its own.
            val intent = Intent(context, ShoppingCartActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_shopping_cart;
    }
    /**
     * Wires the list, pull-to-refresh, bottom bar and title bar. No cart request is made here;
     * onResume does that.
     */
    override fun initView() {
        setupRecyclerView()
        refreshLayout?.setOnRefreshListener(this)
        setupListeners()
        
        // 设置标题栏右侧编辑按钮点击事件
        getTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(view: View) {
                finish()
            }

            override fun onTitleClick(view: View) {
                // 标题点击，可以忽略
            }

            override fun onRightClick(view: View) {
                // The flag is flipped first so updateUI, called in both branches, renders the new
                // mode. The visibility changes below repeat what updateUI does for a non-empty
                // cart. They are still needed for an empty cart, because updateUI returns early
                // then without touching these views.
                isManageMode = !isManageMode
                
                // 更新底部布局显示
                if (isManageMode) {
                    // 进入管理模式
                    llTotalPrice?.visibility = View.INVISIBLE
                    btnCheckout?.visibility = View.GONE
                    btnCheckoutDelete?.visibility = View.VISIBLE
                    getTitleBar()?.setRightTitle("退出管理")
                    getTitleBar()?.setRightTitleColor(Color.parseColor("#FFAD60"))
                    updateUI()
                } else {
                    // 退出管理模式
                    llTotalPrice?.visibility = View.VISIBLE
                    btnCheckout?.visibility = View.VISIBLE
                    btnCheckoutDelete?.visibility = View.GONE
                    getTitleBar()?.setRightTitle("管理")
                    getTitleBar()?.setRightTitleColor(Color.parseColor("#777777"))
                    updateUI()
                }
                
                // 更新适配器显示模式
                cartAdapter.setManageMode(isManageMode)
            }
        })
        
        Log.d("ShoppingCartActivity", "购物车页面初始化完成")
    }

    protected override fun initData() {
        // 数据在onResume中加载
    }
    
    /**
     * 页面可见时重新加载数据
     */
    override fun onResume() {
        super.onResume()
        // Returning from pages opened here, such as order checkout or product detail, also lands
        // in onResume, so changes made there show up.
        loadCartData() // 页面每次可见时都重新请求数据
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        // The adapter exists before the RecyclerView block assigns it and before
        // setupAdapterListeners attaches callbacks to it.
        cartAdapter = ShoppingCartAdapter(this)
        
        rvShoppingCart?.apply {
            layoutManager = LinearLayoutManager(this@ShoppingCartActivity)
            // 添加间距装饰
            val horizontalSpacing = (12 * resources.displayMetrics.density).toInt()
            val verticalSpacing = (8 * resources.displayMetrics.density).toInt() // 设置为8dp
            // Both spacings are dp values scaled by screen density and truncated by toInt. At
            // density 2.75, 12dp gives 33px and 8dp gives 22px.
            addItemDecoration(SpaceItemDecoration(horizontalSpacing, verticalSpacing))
            
            // 设置侧滑删除功能
            setSwipeMenuCreator(swipeMenuCreator)
            setOnItemMenuClickListener(onItemMenuClickListener)
            
            adapter = cartAdapter
        }
        
        setupAdapterListeners()
    }
    
    /**
     * 设置适配器监听器
     */
    private fun setupAdapterListeners() {
        // The new selection is written to the local item first, then sent to the server. Whether
        // the request succeeds or fails, loadCartData then replaces the list with server state, so
        // the local write only covers the wait.
        cartAdapter.setOnItemSelectListener { position, isSelected ->
            cartItems[position].isSelected = isSelected
            // 调用商品选择API更新服务器状态
            updateCartItemSelectState(cartItems[position].commodityId, cartItems[position].skuId, cartItems[position].isSelected)
            Log.d("ShoppingCartActivity", "商品选择状态变化: ${cartItems[position].title}, 选中: ${cartItems[position].isSelected}")
        }
        
        // The quantity is stored locally, then sent with the cart id (a Long narrowed by toInt)
        // and the item's current SKU id. The reload after the request overwrites the local value
        // either way.
        cartAdapter.setOnQuantityChangeListener { position, quantity ->
            cartItems[position].quantity = quantity
            // 调用API更新服务器数据
            updateCartItemQuantity(cartItems[position].id.toInt(), cartItems[position].skuId, quantity)
            Log.d("ShoppingCartActivity", "商品数量变化: ${cartItems[position].title}, 数量: $quantity")
        }
        
        // Uses the same single-item delete path as the swipe menu.
        cartAdapter.setOnItemDeleteListener { position ->
            val cartItem = cartItems[position]
            deleteCartItem(cartItem.skuId, cartItem.title)
            Log.d("ShoppingCartActivity", "删除商品: ${cartItem.title}")
        }
        
        // The whole item is passed on so the dialog can preselect its SKU, quantity and raw spec
        // string.
        cartAdapter.setOnSpecClickListener { position, item ->
            showProductDetailDialog(item)
            Log.d("ShoppingCartActivity", "点击商品规格: ${item.title}, 规格: ${item.spec}")
        }
        
        // 添加商品点击跳转到详情页面
        cartAdapter.setOnItemClickListener { position, item ->
            Log.d("ShoppingCartActivity", "点击商品项: ${item.title}, 商品ID: ${item.commodityId}")
            // Opens the product page by commodity id; the cart reloads when this page resumes.
            ProductDetailActivity.start(this, item.commodityId)
        }
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupListeners() {
        // 全选点击
        llSelectAll?.setOnClickListener {
            toggleSelectAll()
        }
        
        // 全选图标点击（支持点击图标本身）
        ivSelectAll?.setOnClickListener {
            toggleSelectAll()
        }
        
        // 去结算点击 - 跳转到订单结算页面
        btnCheckout?.setOnClickListener {
            // Checkout takes only rows that are selected, have goodsState other than 3 or 4, and
            // have at least one available unit. For example, three selected rows where one has
            // skuAvailableNum 0 send two items. updateUI uses the same filter for the total, so
            // the shown total matches what is handed to OrderCheckoutActivity.
            val selectedItems = cartItems.filter { 
                it.isSelected && 
                it.goodsState != 3 && // 排除下架商品
                it.goodsState != 4 && // 排除售罄商品
                it.skuAvailableNum >= 1 // 排除无货商品
            }
            if (selectedItems.isNotEmpty()) {
                OrderCheckoutActivity.start(this, ArrayList(selectedItems))
                Log.d("ShoppingCartActivity", "开始结算，选中商品数量: ${selectedItems.size}")
            } else {
                toast("请选择要结算的商品")
            }
        }
        
        // 删除点击 - 管理模式下的删除功能
        btnCheckoutDelete?.setOnClickListener {
            // Unlike checkout, delete takes every selected row, including ones with goodsState 3
            // or 4 or no stock, so unavailable items can be cleared in manage mode.
            val selectedItems = cartItems.filter { it.isSelected }
            if (selectedItems.isNotEmpty()) {
                showDeleteConfirmDialog(selectedItems)
            } else {
                toast("请选择要删除的商品")
            }
        }
    }
    
    /**
     * 切换全选状态
     */
    private fun toggleSelectAll() {
        // 只对可结算的商品进行全选
        val selectableItems = cartItems.filter { 
            it.goodsState != 3 && // 排除下架商品
            it.goodsState != 4 && // 排除售罄商品
            it.skuAvailableNum >= 1 // 排除无货商品
        }
        
        // 检查所有可结算商品是否都被选中（管理模式下检查所有商品，与全选图标一致）
        val allSelectableItemsSelected = if (isManageMode) {
            cartItems.isNotEmpty() && cartItems.all { it.isSelected }
        } else {
            selectableItems.isNotEmpty() && selectableItems.all { it.isSelected }
        }
        // Outside manage mode, take four rows where one has goodsState 4 and the other three are
        // selected. The flag is true, so the request asks to deselect all; if any of the three
        // were unselected it would ask to select all. An empty candidate list counts as not all
        // selected, so the request then sends true.
        val newSelectAllState = !allSelectableItemsSelected
        
        // 调用全选/非全选API
        selectAllCartItems(newSelectAllState)
        
        Log.d("ShoppingCartActivity", "切换全选状态: ${newSelectAllState}, 可选商品数量: ${selectableItems.size}")
    }
    
    /**
     * 更新购物车商品选择状态
     */
    private fun updateCartItemSelectState(commodityId: String,skuId: String, isSelected: Boolean) {
        Log.d("ShoppingCartActivity", "开始更新商品选择状态，商品ID: $commodityId, SKU ID: $skuId, 选中: $isSelected")
        
        // Success and failure both end in loadCartData, so the tapped checkbox is replaced by
        // whatever the server holds. On failure that undoes the local change made in the adapter
        // listener.
        EasyHttp.post(this)
            .api(ShoppingCartUpdateSelectStateApi()
                .setCommodityId(commodityId)
                .setSkuId(skuId)
                .setCartIsSelect(isSelected))
            .request(object : HttpCallback<HttpData<ShoppingCartUpdateSelectStateApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<ShoppingCartUpdateSelectStateApi.Bean>) {
                    Log.d("ShoppingCartActivity", "商品选择状态更新成功: ${data.message}")
                    loadCartData()

                }
                
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("ShoppingCartActivity", "商品选择状态更新失败: ${e?.message}")
                    
                    // 请求失败时重新获取购物车数据以保持UI状态一致
                    loadCartData()
                    toast("操作失败，请重试")
                }
            })
    }
    
    /**
     * 全选/非全选购物车商品
     */
    private fun selectAllCartItems(isSelectAll: Boolean) {
        Log.d("ShoppingCartActivity", "开始调用全选/非全选API，状态: $isSelectAll")
        
        // Nothing is changed locally before this request. On success the reload shows the new
        // selection; on failure updateUI just redraws the unchanged cartItems without a reload.
        EasyHttp.post(this)
            .api(ShoppingCartSelectAllApi()
                .setCartIsSelect(isSelectAll)
                .setIsAll(true))
            .request(object : HttpCallback<HttpData<ShoppingCartSelectAllApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<ShoppingCartSelectAllApi.Bean>) {
                    Log.d("ShoppingCartActivity", "全选/非全选API调用成功: ${data.message}")
                    
                    // API调用成功，重新加载购物车数据
                    loadCartData()
                    toast(if (isSelectAll) "已全选" else "已取消全选")
                }
                
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("ShoppingCartActivity", "全选/非全选API调用失败: ${e?.message}")
                    
                    // 调用失败时按当前数据刷新UI
                    updateUI()
                    toast("操作失败，请重试")
                }
            })
    }
    
    /**
     * 更新购物车商品数量
     */
    private fun updateCartItemQuantity(cartId: Int, skuId: String, quantity: Int) {
        Log.d("ShoppingCartActivity", "开始更新商品数量，购物车ID: $cartId, SKU ID: $skuId, 数量: $quantity")
        
        // This is also the write path for SKU changes from the product dialog through
        // handleModifyCartSku, so skuId here can differ from the row's current SKU. Both outcomes
        // reload the cart.
        EasyHttp.post(this)
            .api(ShoppingCartUpdateQuantityApi()
                .setCartId(cartId)
                .setSkuId(skuId)
                .setNum(quantity))
            .request(object : HttpCallback<HttpData<ShoppingCartUpdateQuantityApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<ShoppingCartUpdateQuantityApi.Bean>) {
                    Log.d("ShoppingCartActivity", "商品数量更新成功: ${data.message}")
                    // API调用成功，重新加载购物车数据
                    loadCartData()
                }
                
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("ShoppingCartActivity", "商品数量更新失败: ${e?.message}")
                    
                    // 调用失败时也重新加载数据以保持一致性
                    loadCartData()
                    toast("数量更新失败，请重试")
                }
            })
    }
    
    /**
     * 删除单个购物车商品
     */
    private fun deleteCartItem(skuId: String, itemTitle: String) {
        Log.d("ShoppingCartActivity", "开始删除购物车商品，SKU ID: $skuId")
        
        // The single SKU id is wrapped in a one-element list for the same delete request used for
        // batch deletes. itemTitle is used only in the success toast.
        EasyHttp.post(this)
            .api(ShoppingCartDeleteApi()
                .setSkuIds(listOf(skuId)))
            .request(object : HttpCallback<HttpData<ShoppingCartDeleteApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<ShoppingCartDeleteApi.Bean>) {
                    Log.d("ShoppingCartActivity", "商品删除成功: ${data.message}")
                    // 删除成功，重新加载购物车数据
                    loadCartData()
                    toast("已删除 $itemTitle")
                }
                
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("ShoppingCartActivity", "商品删除失败: ${e?.message}")
                    toast("删除失败，请重试")
                }
            })
    }

    /**
     * 显示删除确认对话框
     * @param selectedItems 选中的商品列表
     */
    private fun showDeleteConfirmDialog(selectedItems: List<ShoppingCartBean>) {
        val itemCount = selectedItems.size
        
        // The dialog captures the selection as it was at tap time. Cancelling does nothing and
        // leaves the selection as it is.
        CommonConfirmDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage("确认删除商品吗？")
            .setCancelText("取消")
            .setConfirmText("删除")
            .setListener(object : CommonConfirmDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    // 执行删除操作
                    deleteSelectedItems(selectedItems)
                }
                
                override fun onCancel(dialog: BaseDialog?) {
                    // 用户取消删除，不需要额外处理
                }
            })
            .show()
    }
    
    /**
     * 批量删除选中的商品
     * @param selectedItems 要删除的商品列表
     */
    private fun deleteSelectedItems(selectedItems: List<ShoppingCartBean>) {
        // 提取所有选中商品的SKU ID
        val skuIds = selectedItems.map { it.skuId }
        // The count is taken before the request, so the success toast reports how many rows were
        // sent, not how many the server removed.
        val itemCount = selectedItems.size
        
        Log.d("ShoppingCartActivity", "开始批量删除购物车商品，数量: $itemCount, SKU IDs: $skuIds")
        
        // 调用批量删除API
        EasyHttp.post(this)
            .api(ShoppingCartDeleteApi()
                .setSkuIds(skuIds))
            .request(object : HttpCallback<HttpData<ShoppingCartDeleteApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<ShoppingCartDeleteApi.Bean>) {
                    Log.d("ShoppingCartActivity", "批量删除商品成功: ${data.message}")
                    // 删除成功，重新加载购物车数据
                    loadCartData()
                    toast("已删除${itemCount}件商品")
                }
                
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("ShoppingCartActivity", "批量删除商品失败: ${e?.message}")
                    toast("删除失败，请重试")
                }
            })
    }
    
    /**
     * 加载购物车数据
     * 从服务器获取最新的购物车数据
     */
    private fun loadCartData() {
        // 从Constants获取当前用户ID
        val userId = Constants.currentUserId
        
        Log.d("ShoppingCartActivity", "开始获取购物车数据，用户ID: $userId")
        
        // 显示加载状态
        showLoading()
        
        // Every action ends up here. Both the success and failure paths push cartItems to the
        // adapter, call updateUI and call finishRefresh, so the pull-down indicator stops
        // whichever way the request ends.
        EasyHttp.post(this)
            .api(GetShoppingCartApi()
                .setUserId(userId))
            .request(object : HttpCallback<HttpData<GetShoppingCartApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<GetShoppingCartApi.Bean>) {
                    Log.d("ShoppingCartActivity", "购物车数据获取成功")
                    
                    val apiData = data.data
                    // A response without a payload is treated as an empty cart, which brings up
                    // the empty-state layout through updateUI.
                    if (apiData != null) {
                        // 转换API数据为本地购物车Bean
                        convertApiDataToLocalBean(apiData)
                        Log.d("ShoppingCartActivity", "购物车数据转换完成，商品数量: ${cartItems.size}")
                    } else {
                        Log.d("ShoppingCartActivity", "购物车数据为空")
                        cartItems.clear()
                    }
                    
                    // 更新适配器数据
                    cartAdapter.setData(cartItems)
                    
                    // 更新UI状态
                    updateUI()
                    
                    // 隐藏加载状态
                    hideLoading()
                    
                    // 完成下拉刷新
                    refreshLayout?.finishRefresh()
                }
                
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("ShoppingCartActivity", "购物车数据获取失败: ${e?.message}")
                    
                    // 显示空数据状态
                    cartItems.clear()
                    // On failure the list is emptied rather than kept, so the empty-state layout
                    // shows until a later load succeeds.
                    cartAdapter.setData(cartItems)
                    
                    // 更新UI状态
                    updateUI()
                    
                    // 隐藏加载状态
                    hideLoading()
                    
                    // 完成下拉刷新
                    refreshLayout?.finishRefresh()
                    
                    // 显示错误提示
                    toast("购物车数据加载失败，请重试")
                }
            })
    }
    
    /**
     * 将API返回的购物车数据转换为本地购物车Bean
     * @param apiData API返回的购物车数据Bean
     */
    private fun convertApiDataToLocalBean(apiData: GetShoppingCartApi.Bean) {
        // Clearing first makes each load a full replacement; appending would add duplicate rows on
        // every onResume or refresh.
        cartItems.clear()
        
        // Null fields get defaults: goodsState becomes 2, cartId becomes 0, the title a
        // placeholder, quantity 1, selection false, and available stock 0. An item with no stock
        // figure is therefore shown but never counted as checkoutable. spec holds the display
        // form, while specO keeps the raw string for preselecting in the product dialog. Only the
        // first skuImg entry is used.
        apiData.forEach { apiItem ->
            // 处理商品状态：如果goodsState为空，赋值为2
            val goodsState = apiItem.goodsState ?: 2
            
            // 创建本地购物车Bean
            val cartItem = ShoppingCartBean(
                id = apiItem.cartId?.toLong() ?: 0L,
                commodityId = apiItem.goodsId ?: "",
                skuId = apiItem.skuId ?: "",
                title = apiItem.goodsName ?: "未知商品",
                // 处理规格格式，确保显示友好
                spec = formatSpecification(apiItem.skuSpecification),
                specO = apiItem.skuSpecification ?: "",
                imgUrl = apiItem.skuImg?.firstOrNull() ?: "", // 取第一张图片
                price = apiItem.skuPrice ?: 0.0,
                quantity = apiItem.cartSkuNum ?: 1,
                isSelected = apiItem.isCartSelected ?: false,
                goodsState = goodsState,
                // 将skuAvailableNum也添加到本地Bean中
                skuAvailableNum = apiItem.skuAvailableNum ?: 0
            )
            
            cartItems.add(cartItem)
            
            Log.d("ShoppingCartActivity", "转换商品: ${cartItem.title}, 规格: ${cartItem.spec}, " +
                    "价格: ${cartItem.price}, 数量: ${cartItem.quantity}, 状态: ${cartItem.goodsState}, " +
                    "选中: ${cartItem.isSelected}")
        }
        
        // 对购物车商品进行排序：售罄和下架商品放到列表末尾
        // 规则：goodsState == 3（下架）和 goodsState == 4（售罄）的商品放到末尾
        cartItems.sortWith { item1, item2 ->
            when {
                // 如果item1是售罄或下架，item2不是，则item1应该排在item2后面
                (item1.goodsState == 3 || item1.goodsState == 4) && 
                (item2.goodsState != 3 && item2.goodsState != 4) -> 1
                
                // 如果item2是售罄或下架，item1不是，则item1应该排在item2前面
                (item2.goodsState == 3 || item2.goodsState == 4) && 
                (item1.goodsState != 3 && item1.goodsState != 4) -> -1
                
                // 其他情况保持原顺序
                else -> 0
            }
        }
        
        // The comparator only splits rows into two groups, goodsState 3 or 4 versus everything
        // else, and returns 0 within a group. sortWith is stable, so server order is kept inside
        // each group. For example, states [2, 4, 1, 3] become [2, 1, 4, 3].
        Log.d("ShoppingCartActivity", "购物车商品排序完成，售罄和下架商品已移至末尾")
    }
    
    /**
     * 格式化规格信息，使其显示更友好
     * 去除外层花括号和特殊符号，按逗号拆分，每个"键:值"项转换为"键-值"，再用"，"连接
     * @param specification 原始规格字符串
     * @return 格式化后的规格字符串
     */
    private fun formatSpecification(specification: String?): String {
        // Null or blank input gives an empty string, so items without a spec show no spec text.
        if (specification.isNullOrBlank()) return ""
        
        return try {
            // Example: {"color":"red","size":"L"} is trimmed and loses its braces and quotes,
            // giving color:red,size:L, which splits on commas into two entries. The listed symbols
            // are stripped from keys and values alike.
            val cleanSpec = specification.trim()
                .removePrefix("{")
                .removeSuffix("}")
                .replace("\"", "")  // 移除双引号
                .replace("'", "")   // 移除单引号
                .replace("[", "")   // 移除方括号
                .replace("]", "")   // 移除方括号
                .replace("(", "")   // 移除小括号
                .replace(")", "")   // 移除小括号
                .replace("&", "")   // 移除&符号
                .replace("#", "")   // 移除#符号
                .replace("@", "")   // 移除@符号
                .replace("$", "")   // 移除$符号
                .replace("%", "")   // 移除%符号
                .replace("^", "")   // 移除^符号
                .replace("*", "")   // 移除*符号
                .replace("+", "")   // 移除+符号
                .replace("=", "")   // 移除=符号
                .replace("|", "")   // 移除|符号
                .replace("\\", "")  // 移除反斜杠
                .replace("/", "")   // 移除正斜杠
                .replace("?", "")   // 移除问号
                .replace("<", "")   // 移除小于号
                .replace(">", "")   // 移除大于号
                .replace(";", "")   // 移除分号
                .split(",")
            
            // 处理每个规格项
            val formattedSpecs = mutableListOf<String>()
            // An entry is kept only if it splits on ':' into exactly two parts that are both
            // non-empty after trimming. So "time:10:30" (three parts) or "color:" is dropped. The
            // example above ends as color-red，size-L, joined with a full-width comma. If no entry
            // survives, the result is empty rather than the raw input.
            for (spec in cleanSpec) {
                val parts = spec.split(":")
                if (parts.size == 2) {
                    val key = parts[0].trim()
                    val value = parts[1].trim()
                    if (key.isNotEmpty() && value.isNotEmpty()) {
                        formattedSpecs.add("$key-$value")
                    }
                }
            }
            
            val result = formattedSpecs.joinToString("，")
            Log.d("ShoppingCartActivity", "规格格式化: $specification -> $result")
            result
            
        } catch (e: Exception) {
            Log.e("ShoppingCartActivity", "规格格式化失败: $specification, 错误: ${e.message}")
            // Any exception falls back to the unformatted input string.
            specification
        }
    }
    
    /**
     * 显示加载状态
     */
    private fun showLoading() {
        // Only logs; loadCartData calls this and hideLoading, but no indicator appears.
        Log.d("ShoppingCartActivity", "显示加载状态")
    }
    
    /**
     * 隐藏加载状态
     */
    private fun hideLoading() {
        Log.d("ShoppingCartActivity", "隐藏加载状态")
    }
    
    /**
     * 更新UI状态
     * 更新全选状态、总价、选中数量等
     */
    private fun updateUI() {
        // 如果购物车为空，显示空状态界面并重置UI状态
        if (cartItems.isEmpty()) {
            // Empty cart: show the empty layout, reset the icon, total and count, disable
            // checkout, then return early. The bar's button visibility is left as the caller set
            // it.
            rvShoppingCart?.visibility = View.GONE
            pointsDetailNoData?.visibility = View.VISIBLE
            
            // 重置底部操作栏
            ivSelectAll?.setImageResource(R.drawable.ic_cart_radio_unchecked) // 重置全选状态为未选择
            tvTotalPrice?.text = TextFormatUtils.formatSimplePrice(0.0) // 重置总价为0
            tvSelectedCount?.text = "已选择0件" // 重置选中数量为0
            btnCheckout?.isEnabled = false // 禁用结算按钮
            
            Log.d("ShoppingCartActivity", "购物车为空，显示空状态界面并重置UI状态")
            return
        }
        
        // 购物车不为空时显示列表，隐藏空状态界面
        rvShoppingCart?.visibility = View.VISIBLE
        pointsDetailNoData?.visibility = View.GONE
        
        // Totals use the same checkoutable filter as the checkout button, and the count is in
        // units, not rows. For example, 12.5 × 2 plus 5.0 × 1 gives a total of 30.0 and a count of
        // 3.
        val selectedItems = cartItems.filter { 
            it.isSelected && 
            it.goodsState != 3 && // 排除下架商品
            it.goodsState != 4 && // 排除售罄商品
            it.skuAvailableNum >= 1 // 排除无货商品
        }
        
        // 计算选中商品的总价和数量（只计算可结算的商品）
        var totalPrice = 0.0
        var selectedCount = 0
        
        selectedItems.forEach { item ->
            totalPrice += item.price * item.quantity
            selectedCount += item.quantity
        }
        
        // 更新全选图标状态
        // 对于管理模式，检查所有商品是否都被选中
        // 对于非管理模式，只检查可选商品是否都被选中
        if (isManageMode) {
            // In manage mode the icon is checked only when every row, available or not, is
            // selected, the same rule toggleSelectAll uses. Outside it, unavailable rows are
            // ignored.
            val allSelected = cartItems.isNotEmpty() && cartItems.all { it.isSelected }
            ivSelectAll?.setImageResource(if (allSelected) R.drawable.ic_cart_radio_checked else R.drawable.ic_cart_radio_unchecked)
        } else {
            val selectableItems = cartItems.filter { 
                it.goodsState != 3 && // 排除下架商品
                it.goodsState != 4 && // 排除售罄商品
                it.skuAvailableNum >= 1 // 排除无货商品
            }
            val allSelected = selectableItems.isNotEmpty() && selectableItems.all { it.isSelected }
            ivSelectAll?.setImageResource(if (allSelected) R.drawable.ic_cart_radio_checked else R.drawable.ic_cart_radio_unchecked)
        }
        
        // 更新底部布局显示
        if (isManageMode) {
            // 管理模式：显示删除按钮
            llTotalPrice?.visibility = View.INVISIBLE
            // The total and count labels are updated only outside manage mode; in manage mode they
            // keep their last values while hidden.
            btnCheckout?.visibility = View.GONE
            btnCheckoutDelete?.visibility = View.VISIBLE
        } else {
            // 非管理模式：显示结算按钮
            llTotalPrice?.visibility = View.VISIBLE
            btnCheckout?.visibility = View.VISIBLE
            btnCheckoutDelete?.visibility = View.GONE
            
            // 更新总价和选中数量
            tvTotalPrice?.text = TextFormatUtils.formatSimplePrice(totalPrice)
            tvSelectedCount?.text = "已选择${selectedCount}件"
            btnCheckout?.isEnabled = selectedItems.isNotEmpty()
        }
        
        // 格式化总价显示用于日志
        val formattedTotalPrice = if (totalPrice % 1.0 == 0.0) {
            "¥${totalPrice.toInt()}"
        } else {
            "¥${totalPrice}"
        }
        
        // For the log, a whole total such as 30.0 prints as ¥30, while any other value prints as
        // the raw double, for example ¥30.5.
        Log.d("ShoppingCartActivity", "UI更新完成 - 管理模式: $isManageMode, 总价: $formattedTotalPrice, 选中数量: $selectedCount")
    }

    /**
     * 显示商品详情对话框
     * @param cartItem 购物车商品Bean
     */
    private fun showProductDetailDialog(cartItem: ShoppingCartBean) {
        // Delegates straight to the loader, so the dialog opens only after the product request
        // completes.
        Log.d("ShoppingCartActivity", "开始加载商品详情 - 商品ID: ${cartItem.commodityId}")
        
        // 通过API获取完整的商品详情数据
        loadProductDetailForDialog(cartItem)
    }

    /**
     * 为商品详情对话框加载商品数据
     * @param cartItem 购物车商品Bean
     */
    private fun loadProductDetailForDialog(cartItem: ShoppingCartBean) {
        // 检查商品ID是否有效
        if (cartItem.commodityId.isEmpty()) {
            // An empty commodityId, which convertApiDataToLocalBean yields when goodsId is null,
            // stops here before any request is made.
            toast("商品ID不能为空")
            return
        }
        
        Log.d("ShoppingCartActivity", "调用商品详情API - 商品ID: ${cartItem.commodityId}")
        
        EasyHttp.post(this)
            .api(ShowCommodityApi().apply {
                setCommodityId(cartItem.commodityId) // 设置商品ID（必填）
                setPlatform("*1*") // 固定平台参数
            })
            .request(object : HttpCallback<HttpData<ShowCommodityApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>) {
                    // The dialog opens only when the response carries data; an empty payload just
                    // shows a toast.
                    Log.d("ShoppingCartActivity", "商品详情加载成功: ${data.data?.productName}")
                    
                    // 将API返回的数据传递给ProductDetailDialog进行解析
                    data.data?.let { productData ->
                        showProductDetailDialogWithData(cartItem, productData)
                    } ?: run {
                        Log.e("ShoppingCartActivity", "商品详情数据为空")
                        toast("商品详情数据为空")
                    }
                }
                
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("ShoppingCartActivity", "商品详情加载失败: ${e?.message}")
                    toast("商品详情加载失败，请重试")
                }
            })
    }

    /**
     * 使用API数据显示商品详情对话框
     * @param cartItem 购物车商品Bean
     * @param productData API返回的商品详情数据Bean
     */
    private fun showProductDetailDialogWithData(cartItem: ShoppingCartBean, productData: ShowCommodityApi.Bean) {
        Log.d("ShoppingCartActivity", "显示商品详情对话框 - 商品: ${productData.productName}")
        Log.d("ddddd","${cartItem.specO}")
        // 直接使用Builder的setRawProductData方法，让它内部处理数据解析
        val listener = object : ProductDetailDialog.OnListener {
            // Only onModifyCartSku and onClose act in this listener; the add-to-cart, buy-now and
            // address callbacks are left empty here.
            override fun onAddToCart(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                // 不处理，添加到购物车处理
            }
            
            override fun onBuyNow(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                // 不处理，立即购买
            }
            
            override fun onModifyCartSku(cartItemId: Long, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>, quantity: Int) {
                // 处理修改购物车商品的SKU

                handleModifyCartSku(cartItemId, selectedSku, selectedSpecs, quantity)
            }
            
            // Dropping the builder here means later activity results are no longer forwarded to a
            // dialog that has closed.
            override fun onClose() {
                Log.d("ShoppingCartActivity", "商品详情对话框关闭")
                // 清除对话框引用
                currentProductDetailDialog = null
            }
            
            override fun onAddressSelected(address: AddressBean) {
                // 不处理，地址选择器确定后的回调
            }
        }
        
        // 使用Builder的方式显示对话框
        val dialogBuilder = ProductDetailDialog.Builder(this)
            .setRawProductData(productData, "") // 设置原始API数据
            .setDialogMode(ProductDetailDialog.DialogMode.MODIFY_CART_SKU,cartItem.id.toString())
            .setInitialQuantity(cartItem.quantity)
            .setPreselectedSkuId(cartItem.skuId) // 设置当前选中的SKU ID
            .setPreselectedSpecs(cartItem.specO) // 设置现有的规格选择，用于显示当前购物车中的规格组合
            .setListener(listener)
        
        // 保存对话框引用，用于转发Activity结果
        currentProductDetailDialog = dialogBuilder
        
        // The builder is stored before show so that results arriving while it is open reach
        // handleActivityResult. The preselected specs use the raw specO, not the formatted spec
        // text.
        dialogBuilder.show()
    }

    /**
     * 处理修改购物车商品SKU的逻辑
     */
    private fun handleModifyCartSku(cartItemId: Long, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>, quantity: Int) {
        // A changed SKU is saved through the quantity update request together with the dialog's
        // quantity, using the cart id narrowed to Int. The reload that follows then shows the new
        // spec and price.
        val skuInfo = if (selectedSku != null) "SKU: ${selectedSku.id}" else "无SKU"
        Log.d("ShoppingCartActivity", "修改购物车商品SKU - 商品ID: $cartItemId, 数量: $quantity, $skuInfo, ${if (selectedSpecs.isNotEmpty()) "规格: ${selectedSpecs.values.joinToString(", ")}" else "无规格选择"}")
        
        if (selectedSku != null) {
            // 使用选中的SKU信息更新购物车
            updateCartItemQuantity(cartItemId.toInt(), selectedSku.id, quantity)
            Log.d("ShoppingCartActivity", "调用updateCartItemQuantity更新购物车 - 购物车ID: $cartItemId, SKU ID: ${selectedSku.id}, 数量: $quantity")
        } else {
            Log.w("ShoppingCartActivity", "选中的SKU为空，无法更新购物车")
            toast("请选择有效的商品规格")
        }
    }

    /**
     * 处理Activity结果回调，转发给商品详情对话框
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results go to the dialog only while one is open; otherwise only the superclass handles
        // them.
        super.onActivityResult(requestCode, resultCode, data)
        
        // 转发Activity结果给当前的商品详情对话框
        currentProductDetailDialog?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * 下拉刷新回调
     * @param refreshLayout 刷新布局
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Pull-to-refresh reuses the normal reload; loadCartData calls finishRefresh on both
        // success and failure, which ends the animation.
        Log.d("ShoppingCartActivity", "用户触发下拉刷新")
        // 重新加载购物车数据
        loadCartData()
    }
}
