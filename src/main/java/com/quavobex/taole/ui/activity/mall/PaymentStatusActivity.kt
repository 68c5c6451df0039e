/*
 * Shows the result screen after a mall payment, a backpack pickup or a trade publish, with
 * recommended products below it. start packs a success flag, an order id and the enum name into an
 * Intent, and initView reads them back. initView then picks the button label and success title and
 * builds a two-column product grid, after which initData fires the user-info and recommendation
 * requests. Tapping a recommended product fetches its full record by id and opens an add-to-cart
 * dialog. The dialog builder is kept in a field so onActivityResult can forward results to it, and
 * the address chosen in one dialog becomes the default for the next.
 */
package com.quavobex.taole.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.product.MarketProductApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.market.TradeChannelActivity
import com.quavobex.taole.ui.activity.user.MyOrderActivity
import com.quavobex.taole.ui.adapter.ProductAdapter
import com.quavobex.taole.ui.adapter.ProductItem
import com.quavobex.taole.ui.decoration.ProductItemDecoration
import com.quavobex.taole.ui.dialog.ProductDetailDialog
import com.quavobex.taole.ui.fragment.NewHomeFragment

/**
 * 功能描述：支付状态页面
 *
 * 说明：
 * - 根据支付结果显示不同的图标和文字提示
 * - 显示推荐商品列表
 * - 支持返回首页和查看订单功能
 *
 * 参数说明：
 * - paymentSuccess: 支付是否成功
 */
class PaymentStatusActivity : AppActivity() {

    /**
     * 状态跳转类型枚举
     * 
     * 说明：
     * - 用于区分不同的支付状态页面类型
     * - 不同类型可能有不同的按钮文案和跳转目标
     */
    enum class StatusType {
        /** 商城订单类型 */
        MALL_ORDER,
        /** 背包提货类型 */
        BACKPACK_PICKUP,
        /** 发布交易类型 */
        PUBLISH_TRADE
    }

    /**
     * These keys are shared by start, which writes the extras, and initView, which reads them, so
     * renaming one side alone leaves the screen reading defaults.
     */
    companion object {
        /** 支付成功标志的Intent键名 */
        private const val INTENT_KEY_PAYMENT_SUCCESS = "paymentSuccess"
        /** 订单ID的Intent键名 */
        private const val INTENT_KEY_ORDER_ID = "orderId"
        /** 状态类型的Intent键名 */
        private const val INTENT_KEY_STATUS_TYPE = "statusType"

        /**
         * 启动支付状态页面
         *
         * @param context 上下文对象
         * @param paymentSuccess 支付是否成功
         * @param orderId 订单ID（可选）
         * @param statusType 状态类型（决定跳转的目标Activity，默认为MALL_ORDER）
         */
        fun start(context: Context, paymentSuccess: Boolean, orderId: String = "", statusType: StatusType = StatusType.MALL_ORDER) {
            val intent = Intent(context, PaymentStatusActivity::class.java)
            intent.putExtra(INTENT_KEY_PAYMENT_SUCCESS, paymentSuccess)
            intent.putExtra(INTENT_KEY_ORDER_ID, orderId)
            // The enum travels as its name string and is parsed back with valueOf, so renaming an
            // enum constant changes what older callers' extras resolve to.
            intent.putExtra(INTENT_KEY_STATUS_TYPE, statusType.name)
            context.startActivity(intent)
        }
    }

    // UI组件
    private val ivBack: ImageView? by lazy { findViewById(R.id.iv_back) }
    /**
     * Each view is looked up on first access and is nullable; if an id is absent from the layout,
     * the safe calls below skip that view silently instead of throwing.
     */
    private val ivStatusIcon: ImageView? by lazy { findViewById(R.id.iv_status_icon) }
    private val tvStatusTitle: TextView? by lazy { findViewById(R.id.tv_status_title) }
    private val tvStatusDesc: TextView? by lazy { findViewById(R.id.tv_status_desc) }
    private val btnBackHome: ShapeTextView? by lazy { findViewById(R.id.btn_back_home) }
    private val btnViewOrder: ShapeTextView? by lazy { findViewById(R.id.btn_view_order) }
    private val rvRecommendProducts: RecyclerView? by lazy { findViewById(R.id.rv_recommend_products) }
    
    // 商品相关
    private lateinit var recommendAdapter: ProductAdapter
    
    // 数据
    private var paymentSuccess: Boolean = false
    /**
     * An empty orderId stands for "no order": the view-order button then shows a toast instead of
     * navigating for MALL_ORDER and BACKPACK_PICKUP.
     */
    private var orderId: String = ""
    private var statusType: StatusType = StatusType.MALL_ORDER
    
    // 商品详情弹框相关
    private var currentProductDetailDialog: ProductDetailDialog.Builder? = null
    // 缓存已选择的地址（用于多次选择地址时复用）
    private var cachedSelectedAddress: AddressBean? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_payment_status
    }

    override fun initView() {
        // 获取intent数据
        paymentSuccess = getBoolean(INTENT_KEY_PAYMENT_SUCCESS)
        // A missing order id extra is normalised to an empty string so later checks only need
        // isNotEmpty.
        orderId = getString(INTENT_KEY_ORDER_ID) ?: ""
        
        // 获取状态类型，默认为商城订单类型
        val statusTypeName = getString(INTENT_KEY_STATUS_TYPE) ?: StatusType.MALL_ORDER.name
        // An unknown name, for example "REFUND", makes valueOf throw IllegalArgumentException, and
        // the screen falls back to MALL_ORDER rather than crashing.
        statusType = try {
            StatusType.valueOf(statusTypeName)
        } catch (e: IllegalArgumentException) {
            // 如果找不到对应的枚举值，使用默认值
            StatusType.MALL_ORDER
        }
        
        // 根据状态类型设置按钮文字
        when (statusType) {
            // Only PUBLISH_TRADE gets its own label; the two order types share the same text.
            StatusType.PUBLISH_TRADE -> {
                btnViewOrder?.text = "去交易频道查看"
            }
            StatusType.MALL_ORDER -> {
                btnViewOrder?.text = "查看订单"
            }
            StatusType.BACKPACK_PICKUP -> {
                btnViewOrder?.text = "查看订单"
            }
        }
        
        // 设置点击监听器
        setOnClickListener(ivBack, btnBackHome, btnViewOrder)
        
        // 初始化推荐商品列表
        initRecommendProducts()
        
        // 根据支付状态更新UI
        updatePaymentStatusUI()
        
        Log.d("PaymentStatusActivity", "支付状态页面初始化完成，支付成功: $paymentSuccess, 订单ID: $orderId, 状态类型: $statusType")
    }

    /**
     * The two requests run independently, so their order here does not decide which response
     * arrives first.
     */
    override fun initData() {
        // 加载用户信息
        loadUserInfo()
        // 加载推荐商品数据
        loadRecommendProducts()
    }

    override fun onClick(view: View) {
        // Clicks are matched by reference against the lazily resolved views, so a view whose
        // lookup returned null can never match.
        if (view == ivBack) {
            finish()
        } else if (view == btnBackHome) {
            Log.d("PaymentStatusActivity", "点击返回首页按钮")
            // Going home opens HomeActivity on NewHomeFragment and closes this page so Back does
            // not return to the result screen.
            HomeActivity.start(this, NewHomeFragment::class.java)
            finish()
        } else if (view == btnViewOrder) {
            // 根据状态类型决定跳转目标
            when (statusType) {
                StatusType.PUBLISH_TRADE -> {
                    // 发布交易类型：跳转到交易频道页面
                    TradeChannelActivity.start(this, 0, 1)
                    finish() // 关闭当前页面，避免返回时停留在支付状态页
                }
                StatusType.MALL_ORDER -> {
                    // 商城订单类型：跳转到我的订单页面
                    if (orderId.isNotEmpty()) {
                        Log.d("PaymentStatusActivity", "点击查看订单按钮，订单ID: $orderId")
                        // 默认打开全部订单（type=0, tabIndex=0）
                        MyOrderActivity.startWithTypeAndStatus(this, 0, 0)
                        finish() // 关闭当前支付状态页
                    } else {
                        ToastUtils.show("订单ID为空，无法查看订单详情")
                        Log.w("PaymentStatusActivity", "订单ID为空，无法查看订单详情")
                    }
                }
                StatusType.BACKPACK_PICKUP -> {
                    // 背包提货类型：跳转到我的订单页面
                    if (orderId.isNotEmpty()) {
                        Log.d("PaymentStatusActivity", "点击查看订单按钮，订单ID: $orderId")
                        // 默认打开全部订单（type=0, tabIndex=0）
                        MyOrderActivity.startWithTypeAndStatus(this, 0, 0)
                        finish() // 关闭当前支付状态页
                    } else {
                        ToastUtils.show("订单ID为空，无法查看订单详情")
                        Log.w("PaymentStatusActivity", "订单ID为空，无法查看订单详情")
                    }
                }
            }
        }
    }

    /**
     * 将ProductDetail转换为ProductItem
     * @param productDetail 商品详情数据
     * @return ProductItem对象
     */
    private fun convertToProductItem(productDetail: MarketProductApi.ProductDetail): ProductItem {
        // ProductItem is built positionally, so the argument order must match its constructor
        // exactly; open_price is used both as the sale price and, as a string, for the prefix
        // field.
        return ProductItem(
            productDetail.name, // 使用productDetail.name作为名称
            productDetail.sell_price,  // 标价使用sell_price
            productDetail.open_price, // 卖价使用open_price
            null, // 设置为null，由ProductAdapter处理默认图片
            productDetail.sku_img_path, // 使用productDetail.sku_img_path作为图片
            productDetail.id,
            null,
            "",
            productDetail.tag, // 使用productDetail.tag作为描述
            productDetail.open_price.toString(), // 使用价格作为前缀
            productDetail.classification,
            productDetail.state,
            emptyList(), // 空标签列表
            productDetail.sort,
            null,
            null,
            null,
            productDetail.remainingPercentage // 剩余比例（1-100）
        )
    }

    /**
     * 初始化推荐商品列表
     */
    private fun initRecommendProducts() {
        // 创建适配器
        recommendAdapter = ProductAdapter(this)
        
        // 设置购物车事件监听
        recommendAdapter.setOnAddToCartListener(object : ProductAdapter.OnAddToCartListener {
            // The adapter only hands over the summary item, so the full product record is fetched
            // again by its id before the dialog can open.
            override fun onAddToCart(product: ProductItem) {
                Log.d("PaymentStatusActivity", "添加推荐商品到购物车: ${product.name}(${product.id})")
                handleAddToCart(product)
            }
        })
        
        // 设置GridLayoutManager（2列）
        val layoutManager = GridLayoutManager(this, 2)
        // The grid and adapter are attached before any data exists; the list stays empty until
        // loadRecommendProducts calls setData.
        rvRecommendProducts?.layoutManager = layoutManager
        rvRecommendProducts?.adapter = recommendAdapter
        
        // 添加间距装饰
        val itemSpacing = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8)
        rvRecommendProducts?.addItemDecoration(ProductItemDecoration(itemSpacing, true))
    }

    /**
     * 根据支付状态更新UI
     */
    private fun updatePaymentStatusUI() {
        // When the payment failed nothing is changed, so the icon and texts keep whatever the
        // layout defines; only success swaps in the success icon and a type-specific title.
        if (paymentSuccess) {
            // 支付成功
            ivStatusIcon?.setImageResource(R.drawable.payment_status_success_ic)
            
            // 根据状态类型设置成功文案
            val successTitle = when (statusType) {
                StatusType.MALL_ORDER -> "支付成功啦！"
                StatusType.BACKPACK_PICKUP -> "提货成功啦！"
                StatusType.PUBLISH_TRADE -> "发布成功啦！"
            }
            tvStatusTitle?.text = successTitle
            tvStatusDesc?.text = "感谢您的信任和支持呢～"
        }
    }

    /**
     * 加载推荐商品数据
     */
    private fun loadRecommendProducts() {
        Log.d("PaymentStatusActivity", "开始加载推荐商品数据")

        // The request is tied to this activity through EasyHttp.post(this), and its filter values
        // are fixed here rather than taken from the intent.
        EasyHttp.post(this)
            .api(MarketProductApi().apply {
                point_name = "APP猜你喜欢"
                state = "4"
            })
            .request(object : OnHttpListener<HttpData<List<MarketProductApi.Bean>>> {
                override fun onSucceed(result: HttpData<List<MarketProductApi.Bean>>?) {
                    // A null result or data leaves the adapter untouched. Otherwise each Bean's
                    // detail_msg list is flattened in response order, so two beans holding 3 and 2
                    // details give 5 items, and a bean with null detail_msg adds none.
                    result?.data?.let {
                        // 将ProductDetail转换为ProductItem
                        val allProducts = mutableListOf<ProductItem>()
                        it.forEach { productList ->
                            // 遍历每个商品列表的详情信息
                            productList.detail_msg?.forEach { productDetail ->
                                allProducts.add(convertToProductItem(productDetail))
                            }
                        }

                        Log.d("PaymentStatusActivity", "商品数据准备完成，总数: ${allProducts.size}")
                        // 设置Adapter数据
                        recommendAdapter.setData(allProducts.toMutableList())
                    }
                }

                // Failure is only logged, leaving the recommendation grid empty with no message to
                // the user.
                override fun onFail(e: java.lang.Exception?) {
                    Log.e("PaymentStatusActivity", "加载推荐商品失败: ${e?.message}")
                }
            })
    }
    
    
    /**
     * 处理添加商品到购物车
     * @param product 要添加到购物车的商品信息
     */
    private fun handleAddToCart(product: ProductItem) {
        // Adding to the cart starts with a detail lookup; no cart request is sent from this class.
        Log.d("PaymentStatusActivity", "添加商品到购物车: ${product.name}(${product.id})")
        
        // 根据商品ID加载商品详情数据
        loadProductDetailForCart(product.id)
    }
    
    /**
     * 加载商品详情用于购物车操作
     * @param productId 商品ID
     */
    private fun loadProductDetailForCart(productId: String) {
        // 使用商品详情API获取完整的商品数据
        EasyHttp.post(this)
            .api(ShowCommodityApi().apply { setCommodityId(productId) })
            .request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowCommodityApi.Bean>?) {
                    // A reply without data opens no dialog and shows no message.
                    result?.data?.let { productDetail ->
                        showAddToCartDialog(productDetail)
                    }
                }

                // A failure here is logged and shown as a toast.
                override fun onFail(e: java.lang.Exception) {
                    Log.e("PaymentStatusActivity", "加载商品详情失败: ${e.message}")
                    ToastUtils.show("加载商品详情失败，请稍后重试")
                }
            })
    }
    
    /**
     * 显示添加到购物车弹框
     * @param product 商品详情数据
     */
    private fun showAddToCartDialog(product: ShowCommodityApi.Bean) {
        // Each tap builds a new dialog in ADD_TO_CART mode, seeded with the address cached from
        // earlier dialogs, which is null until the user picks one.
        val productDetailBuilder = ProductDetailDialog.Builder(this)
            .setRawProductData(product)
            .setDialogMode(ProductDetailDialog.DialogMode.ADD_TO_CART)
            .setDefaultAddress(cachedSelectedAddress) // 优先使用已选择的地址
            .setListener(object : ProductDetailDialog.OnListener {
                // Only a toast is shown; quantity, SKU and specs are not used in this class.
                override fun onAddToCart(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                    ToastUtils.show("已添加到购物车")
                }

                override fun onBuyNow(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                    // 此页面无需处理立即购买
                }

                override fun onClose() {
                    // Clearing the reference on close means later activity results are no longer
                    // forwarded to a dismissed dialog.
                    currentProductDetailDialog = null
                }

                // The address is cached on the activity rather than the dialog, so it outlives
                // this dialog and is passed as the default to the next showAddToCartDialog.
                override fun onAddressSelected(address: AddressBean) {
                    // 保存已选择的地址（用于多次选择地址时复用）
                    cachedSelectedAddress = address
                }

                override fun onModifyCartSku(
                    cartItemId: Long,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>,
                    quantity: Int
                ) {
                    // PaymentStatusActivity页面不需要处理修改SKU操作
                    // 这里留空即可
                }
            })
        
        // 保存弹框引用，用于传递Activity结果
        currentProductDetailDialog = productDetailBuilder
        // The builder is stored before show, so if another product is tapped, the field points to
        // the newest dialog and results go only to that one.
        productDetailBuilder.show()
    }
    
    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        // 获取当前用户ID
        val userAccountId = Constants.getCurrentUserId()
        // The user profile is refreshed here for the current user id; the screen itself shows none
        // of it.
        EasyHttp.post(this)
            .api(
                UserBaseDetailApi()
                    .setUserAccountId(userAccountId)
            )
            .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean?>> {
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean?>?) {
                    // The profile is saved only when the response reports success; a
                    // non-successful response and a transport failure are both ignored without any
                    // message.
                    if (result?.isRequestSucceed == true) {
                        // 使用Constants保存用户信息
                        Constants.saveUserInfo(result.data)
                    }
                }

                override fun onFail(e: java.lang.Exception) {
                }
            })
    }
    
    /**
     * 处理Activity结果回调
     * 将结果传递给当前的商品详情弹框处理
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The base class handles the result first; the result is then handed to the open product
        // dialog, and it is dropped if no dialog is open.
        super.onActivityResult(requestCode, resultCode, data)
        
        // 将结果传递给当前的商品详情弹框处理
        currentProductDetailDialog?.handleActivityResult(requestCode, resultCode, data)
    }

}
