/*
 * Shows the detail screen for one order. initData fetches the order using the id passed through
 * start(). convertApiToOrderDetail flattens the response into an OrderDetailBean, and updateUI
 * fills the receiver, product, fee and status views from that bean. Products are split into a
 * shipped list, built from the first entry of allShippedOrders, and a pending list, built from
 * unSendOutItems. Each list has its own RecyclerView that collapses to three rows behind a toggle.
 * The last bean shown is kept for the toggles, and the first bean whose state is neither 8 nor 9
 * is kept so a later cancellation can refund against the amount paid before cancelling.
 */
package com.quavobex.taole.ui.activity.user

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.OrderDetailBean
import com.quavobex.taole.bean.OrderProductBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.orders.ModifyOrderStateApi
import com.quavobex.taole.http.api.orders.OrderDetailApi
import com.quavobex.taole.http.api.orders.RevokeDeliveryOrderApi
import com.quavobex.taole.http.api.payment.RefundApi
import com.quavobex.taole.http.api.system.GetPayConfigApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.OrderDetailProductAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import com.quavobex.taole.ui.dialog.CustomerServiceDialog
import com.quavobex.taole.utils.TextFormatUtils

/**
 *    desc   : 订单详情页面
 */
class OrderDetailActivity : AppActivity() {

    /**
     * The extra key is private, so start() is the one place in this class that writes the order id
     * that initView later reads back under the same key.
     */
    companion object {
        private const val INTENT_KEY_ORDER_ID = "orderId"
        
        /**
         * Launches the screen for a single order. An empty orderId is not rejected here;
         * loadOrderDetail refuses it later with a toast and sends no request.
         */
        fun start(context: Context, orderId: String) {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra(INTENT_KEY_ORDER_ID, orderId)
            context.startActivity(intent)
        }
    }

    // 顶部导航
    private val ivBack: ImageView? by lazy { findViewById<ImageView>(R.id.iv_back) }
    /**
     * Top-bar status label. States 0 to 8 fill it with statusName from the converted bean, state 9
     * replaces it with fixed text, and the unknown-state branch leaves whatever it held before.
     */
    private val tvOrderStatus: TextView? by lazy { findViewById<TextView>(R.id.tv_order_status) }
    
    // 订单状态
    private val tvOrderStatusText: TextView? by lazy { findViewById<TextView>(R.id.tv_order_status_text) }
    private val tvOrderStatusTips: TextView? by lazy { findViewById<TextView>(R.id.tv_order_status_tips) }
    /**
     * Visible only in state 9, where it shows the order time labelled as the revoke time. Every
     * other state branch hides it.
     */
    private val tvOrderStatusTimes: TextView? by lazy { findViewById<TextView>(R.id.tv_order_status_time) }
    /**
     * Hidden in the state-9 branch. No other line in this class makes it visible again, so it
     * stays as the layout defines it for other states.
     */
    private val llOrderCheckeAdsInfo: ShapeLinearLayout? by lazy { findViewById<ShapeLinearLayout>(R.id.ll_order_checke_ads_info) }
    
    // 收货人信息
    private val tvReceiverName: TextView? by lazy { findViewById<TextView>(R.id.tv_receiver_name) }
    private val tvReceiverPhone: TextView? by lazy { findViewById<TextView>(R.id.tv_receiver_phone) }
    private val tvReceiverAddress: TextView? by lazy { findViewById<TextView>(R.id.tv_receiver_address) }
    
    // 商品区域
    private val llShippedProducts: View? by lazy { findViewById<View>(R.id.ll_shipped_products) }
    private val rvShippedProducts: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_shipped_products) }
    private val tvShippedTitle: TextView? by lazy { findViewById<TextView>(R.id.tv_shipped_title) }
    private val llPendingProducts: View? by lazy { findViewById<View>(R.id.ll_pending_products) }
    private val rvPendingProducts: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_pending_products) }
    private val tvPendingTitle: TextView? by lazy { findViewById<TextView>(R.id.tv_pending_title) }
    private val tvPendingNote: TextView? by lazy { findViewById<TextView>(R.id.tv_pending_note) }
    
    // 订单基本信息
    private val tvOrderNumber: TextView? by lazy { findViewById<TextView>(R.id.tv_order_number) }
    /**
     * Despite its name, this view receives the payment-method label derived from payWay in
     * updateUI: 1 gives WeChat Pay, 2 gives Alipay, anything else gives an empty text.
     */
    private val tvLogisticsCompany: TextView? by lazy { findViewById<TextView>(R.id.tv_logistics_company) }
    private val tvOrderType: TextView? by lazy { findViewById<TextView>(R.id.tv_order_type) }
    /**
     * Receives orderTime, not the bean's deliveryTime. The label above it, tvOrderTimeText, is
     * switched by order type.
     */
    private val tvDeliveryTime: TextView? by lazy { findViewById<TextView>(R.id.tv_delivery_time) }
    private val tvOrderDetailLogisticsCompany: TextView? by lazy { findViewById<TextView>(R.id.tv_order_detail_logistics_company) }
    /**
     * Shows the logistics id of the first goods item of the first shipped order. The copy button
     * reads the text back from this view rather than from the bean.
     */
    private val tvOrderDetailLogisticsNumber: TextView? by lazy { findViewById<TextView>(R.id.tv_order_detail_logistics_number) }
    private val tvCopyLogisticsNumber: TextView? by lazy { findViewById<TextView>(R.id.tv_copy_logistics_number) }
    private val tvCopyOrderNumber: TextView? by lazy { findViewById<TextView>(R.id.tv_copy_order_number) }
    
    // 费用信息
    private val tvProductAmount: TextView? by lazy { findViewById<TextView>(R.id.tv_product_amount) }
    private val tvShippingFee: TextView? by lazy { findViewById<TextView>(R.id.tv_shipping_fee) }
    private val tvCouponDiscount: TextView? by lazy { findViewById<TextView>(R.id.tv_coupon_discount) }
    private val llCouponDiscount: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_coupon_discount) }
    private val llProductSumPrice: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_product_sum_price) }
    private val tvTotalItems: TextView? by lazy { findViewById<TextView>(R.id.tv_total_items) }
    private val tvTotalAmount: TextView? by lazy { findViewById<TextView>(R.id.tv_total_amount) }
    private val llOrderInfo: ShapeLinearLayout? by lazy { findViewById<ShapeLinearLayout>(R.id.ll_order_info) }
    /**
     * Refund and revoke block. It is shown only in states 8 and 9 and hidden in every other branch
     * of the status switch.
     */
    private val llOrderInfoWithdraw: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_order_info_withdraw) }
    private val tvRepayAmount: TextView? by lazy { findViewById<TextView>(R.id.tv_repay_amount) }
    /**
     * Its text is set only for the two order types 商城直购 and 提货单. For other types it keeps the
     * layout or previous text.
     */
    private val tvOrderTimeText: TextView? by lazy { findViewById<TextView>(R.id.tv_order_time_text) }
    
    // 底部操作
    private val btnCancelOrder: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.btn_cancel_order) }
    /**
     * Confirm-receipt button. It is made visible only in state 2.
     */
    private val tvConfirmOrder: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.tv_confirm_order) }
    private val btnContact: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.btn_contact) }
    
    // 展开收起按钮和内容
    private val expandButton: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.tv_expand_button) }
    private val expandText: TextView? by lazy { findViewById<TextView>(R.id.tv_expand_text) }
    private val expandIcon: ImageView? by lazy { findViewById<ImageView>(R.id.iv_expand_icon) }
    
    // 未发货商品展开收起按钮和内容
    private val pendingExpandButton: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.tv_pending_expand_button) }
    private val pendingExpandText: TextView? by lazy { findViewById<TextView>(R.id.tv_pending_expand_text) }
    private val pendingExpandIcon: ImageView? by lazy { findViewById<ImageView>(R.id.iv_pending_expand_icon) }

    /**
     * Filled once in initView from the launching intent. It is used as the request id for loading,
     * cancelling and confirming, and as the fallback order number when nothing has shipped.
     */
    private var orderId: String = ""
    /**
     * The bean most recently passed to updateUI. The expand handlers flip its flags in place, so a
     * toggle survives until the next reload replaces the bean.
     */
    private var currentOrderDetail: OrderDetailBean? = null

    /**
     * lateinit because they are created in initRecyclerViews. updateUI and both list updaters
     * dereference them, so initRecyclerViews must run before any response is shown.
     */
    private lateinit var shippedAdapter: OrderDetailProductAdapter
    private lateinit var pendingAdapter: OrderDetailProductAdapter
    /**
     * Snapshot taken at the first updateUI whose orderStatus is not 8 or 9, and never replaced
     * afterwards. revokeDeliveryOrder reads alipayCode and scores from it so the refund uses the
     * amounts from before the cancellation.
     */
    private var originalOrderDetail: OrderDetailBean? = null

    override fun getLayoutId(): Int = R.layout.activity_order_detail

    override fun initView() {
        // Falls back to an empty id when the extra is missing. loadOrderDetail and
        // revokeDeliveryOrder both stop early on an empty id.
        orderId = getString(INTENT_KEY_ORDER_ID) ?: ""
        
        // 设置点击事件
        setOnClickListener(ivBack, btnContact, 
            tvCopyLogisticsNumber, tvCopyOrderNumber, btnCancelOrder,tvConfirmOrder, expandButton, pendingExpandButton)
        
        // 初始化RecyclerView
        initRecyclerViews()
        
        Log.d("OrderDetailActivity", "订单详情页面初始化完成，订单ID: $orderId")
    }

    /**
     * The two requests are independent. The pay-config response is only logged and does not feed
     * into the detail screen.
     */
    override fun initData() {
        loadOrderDetail()
        loadPayConfig()
    }

    /**
     * Dispatches by comparing the clicked view against the lazy fields. A field that resolved to
     * null never matches, so its branch cannot run.
     */
    override fun onClick(view: android.view.View) {
        when (view) {
            ivBack -> finish()
            // Cancelling is guarded by a confirmation dialog. Only onConfirm reaches
            // revokeDeliveryOrder, and dismissing the dialog does nothing else.
            btnCancelOrder -> {
                CommonConfirmDialog.Builder(this)
                    .setCancelOrderStyle()
                    .setListener(object : CommonConfirmDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog?) {
                            revokeDeliveryOrder(orderId)
                        }
                        override fun onCancel(dialog: BaseDialog?) {
                            // 不取消，直接关闭弹窗
                        }
                    }).show()
            }
            // Confirm receipt posts state 3, which updateUI renders as completed once the reload
            // returns.
            tvConfirmOrder -> {
                CommonConfirmDialog.Builder(this)
                    .setConfirmOrderStyle()
                    .setListener(object : CommonConfirmDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog?) {
                            // The id used here is the screen's orderId, not the order number shown
                            // on screen. The two differ when the first shipped order has its own
                            // key.
                            modifyOrderState(orderId, 3) // 调用订单状态修改接口
                        }
                        override fun onCancel(dialog: BaseDialog?) {
                            // 不确认，直接关闭弹窗
                        }
                    }).show()
            }

            // A new IWXAPI instance is created on every tap. The service chat is opened only when
            // the installed client reports an API level at or above the fixed threshold; otherwise
            // the in-app customer-service dialog is shown.
            btnContact -> {
                // 跳转到微信客服会话
                val api: IWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
                // The comparison is inclusive, so a client reporting exactly the threshold value
                // takes the chat path.
                if (api.getWXAppSupportAPI() >= 671090490) {
                    val req = WXOpenCustomerServiceChat.Req()
                    req.corpId = "YOUR_CORP_ID" // 企业 ID
                    req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID" // 客服链接
                    api.sendReq(req)
                } else {
                    // 微信版本不支持时，显示客服弹窗
                    CustomerServiceDialog.Builder(this).show()
                }
            }
            // Copies whatever text the logistics-number view currently shows. Before the first
            // load completes this is the layout text, which may be blank and then only triggers
            // the empty toast.
            tvCopyLogisticsNumber -> {
                // 快递单号，从快递单号控件获取
                val logisticsNumber = tvOrderDetailLogisticsNumber?.text?.toString() ?: ""
                copyToClipboard("快递单号", logisticsNumber)
            }
            tvCopyOrderNumber -> {
                // 订单号，从订单号控件获取
                val orderNumber = tvOrderNumber?.text?.toString() ?: ""
                copyToClipboard("订单号", orderNumber)
            }
            expandButton -> {
                onShippedExpandClick() // 调用已发货商品展开/收起逻辑
            }
            pendingExpandButton -> {
                onPendingExpandClick() // 调用未发货商品展开/收起逻辑
            }
        }
    }

    /**
     * 复制文本到剪贴板
     * @param label 剪贴板标签（用于显示提示）
     * @param text 要复制的文本
     */
    private fun copyToClipboard(label: String, text: String) {
        // A blank value, including whitespace only, is not copied. The label doubles as the toast
        // prefix. For example, copying an empty order number shows "订单号为空，无法复制" and leaves the
        // clipboard unchanged.
        if (text.isBlank()) {
            ToastUtils.show("${label}为空，无法复制")
            return
        }
        // The plain-text clip carries the label as its description, and the success toast repeats
        // that label.
        val clipboard = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        ToastUtils.show("${label}已复制到剪贴板")
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerViews() {
        // 初始化已发货商品适配器
        shippedAdapter = OrderDetailProductAdapter(this)
        // Each list gets its own adapter and vertical LinearLayoutManager. updateUI later clears
        // or fills the two adapters independently.
        rvShippedProducts?.layoutManager = LinearLayoutManager(this)
        rvShippedProducts?.adapter = shippedAdapter
        
        // 初始化未发货商品适配器
        pendingAdapter = OrderDetailProductAdapter(this)
        rvPendingProducts?.layoutManager = LinearLayoutManager(this)
        rvPendingProducts?.adapter = pendingAdapter
    }

    /**
     * Public so it can be re-run after a state change. Both modifyOrderState and
     * revokeDeliveryOrder call it again on success to redraw the screen from fresh server data.
     */
    fun loadOrderDetail() {
        if (orderId.isEmpty()) {
            ToastUtils.show("订单ID为空")
            return
        }

        // The loading dialog is closed in both onSucceed and onFail, so every completed request
        // hides it. This holds even when the result or its data is null.
        showDialog()

        EasyHttp.post(this)
            .api(OrderDetailApi().setOrderId(orderId))
            .request(object : OnHttpListener<HttpData<OrderDetailApi.Bean>> {
                // A null result or null data leaves the previous screen untouched without any
                // message. Only a response flagged as unsuccessful produces the failure toast.
                override fun onSucceed(result: HttpData<OrderDetailApi.Bean>?) {
                    hideDialog()
                    result?.let { response ->
                        if (response.isRequestSucceed()) {
                            // 获取数据
                            val orderDetailBean = response.data
                            if (orderDetailBean != null) {
                                // 打印原始API响应数据
                                Log.d("OrderDetailActivity", "API返回的原始数据: $orderDetailBean")
                                // The bean can be indexed by key and iterated as key and value
                                // pairs. These lines log the raw map entries next to the typed
                                // state and orderType properties so the two can be compared.
                                Log.d("OrderDetailActivity", "直接获取state字段: ${orderDetailBean["state"]}")
                                Log.d("OrderDetailActivity", "直接获取order_type字段: ${orderDetailBean["order_type"]}")
                                Log.d("OrderDetailActivity", "state字段类型: ${orderDetailBean["state"]?.javaClass?.simpleName}")
                                Log.d("OrderDetailActivity", "order_type字段类型: ${orderDetailBean["order_type"]?.javaClass?.simpleName}")
                                
                                // 打印API原始数据的state和orderType
                                Log.d("OrderDetailActivity", "API原始数据中的state字段: ${orderDetailBean.state}")
                                Log.d("OrderDetailActivity", "API原始数据中的orderType字段: ${orderDetailBean.orderType}")
                                
                                // 打印所有键值对
                                Log.d("OrderDetailActivity", "API返回的所有键值对:")
                                orderDetailBean.forEach { (key, value) ->
                                    Log.d("OrderDetailActivity", "  $key: $value")
                                }
                                
                                // Conversion happens on every successful load. updateUI therefore
                                // always receives a fresh bean whose expand flags start out false.
                                val orderDetail = convertApiToOrderDetail(orderDetailBean)
                                updateUI(orderDetail)
                            }
                        } else {
                            ToastUtils.show("加载失败: ${response.message}")
                        }
                    }
                }

                // Network or parse failures surface the exception message in a toast. That message
                // may be null, in which case the toast ends with "null".
                override fun onFail(e: Exception?) {
                    hideDialog()
                    ToastUtils.show("加载失败: ${e?.message}")
                }
            })
    }
    
    /**
     * 将API格式转换为OrderDetailBean
     */
    private fun convertApiToOrderDetail(apiBean: OrderDetailApi.Bean): OrderDetailBean {
        // Builds the screen bean from the response in fixed steps: the receiver comes from the
        // first shipped order, with the first pending item as fallback; shipped and pending
        // product lists are mapped; totals and coupon are computed; the status text and numeric
        // state are resolved; the collapse flags are set. Only the first entry of allShippedOrders
        // contributes products, receiver, logistics and delivery time. Any later shipped entries
        // are counted in the log but otherwise ignored.
        Log.d("OrderDetailActivity", "开始解析API数据，原始数据: $apiBean")
        
        // 处理已发货商品（从allShippedOrders）
        val allShippedOrders = apiBean.allShippedOrders
        Log.d("OrderDetailActivity", "已发货订单数量: ${allShippedOrders.size}, 订单号: ${allShippedOrders.keys}")
        
        // firstOrNull gives null when nothing has shipped. That null selects every fallback below:
        // the order number, the receiver from pending items, and empty logistics fields.
        val firstShippedOrder = allShippedOrders.values.firstOrNull()
        val unSendOutItems = apiBean.unSendOutItems
        Log.d("OrderDetailActivity", "未发货商品数量: ${unSendOutItems.size}")
        // When a shipped order exists, the order number is the first key of the same map whose
        // first value was taken above. Otherwise it is the id the screen was opened with.
        val orderNumber = firstShippedOrder?.let { allShippedOrders.keys.first() } ?: this.orderId
        
        // 从已发货订单中获取收货人信息
        var receiverName = ""
        var receiverPhone = ""
        var receiverAddress = ""
        // Missing detail or missing fields become empty strings rather than null, so the emptiness
        // checks further down work on plain strings.
        firstShippedOrder?.let { shippedOrder ->
            val detail = shippedOrder.detail
            receiverName = detail?.recipient ?: ""
            receiverPhone = detail?.recipient_tel ?: ""
            
            // 构建完整地址
            val addressBuilder = StringBuilder()
            detail?.let {
                addressBuilder.append(it.province ?: "")
                addressBuilder.append(it.city ?: "")
                addressBuilder.append(it.area ?: "")
                // The address is province, city and area joined without spaces, then one space,
                // then the street part. For example "A" + "B" + "C" + " " + "D" gives "ABC D".
                // When detail exists but every part is null, the result is a single space, which
                // counts as non-empty and so blocks the fallback to pending items.
                addressBuilder.append(" ")
                addressBuilder.append(it.detail_address ?: "")
            }
            // ifEmpty returns the same string here, so an empty builder stays "".
            receiverAddress = addressBuilder.toString().ifEmpty { "" }
            
            Log.d("OrderDetailActivity", "从已发货订单获取收货人信息 - 姓名: $receiverName, 电话: $receiverPhone, 地址: $receiverAddress")
        }
        val shippedProducts = mutableListOf<OrderProductBean>()
        // Shipped products are mapped only when a first shipped order exists. Otherwise
        // shippedProducts stays empty, which later drives the status fallback and the
        // product-section layout.
        firstShippedOrder?.let { order ->
            // 根据订单类型字段判断商品类型
            val orderType = apiBean.orderType
            // Used only as the per-product type label. In this mapping an unrecognised orderType
            // gives 未知, unlike the screen-level mapping further down.
            val orderTypeText = when (orderType) {
                1 -> "盲盒"
                2 -> "商城直购"
                3 -> "提货单"
                else -> "未知"
            }
            
            // 处理已发货商品列表
            val shippedOrderProducts = order.order_goods_msg?.map { goods ->
                val orderProduct = OrderProductBean(
                    productId = goods.goods_id ?: "",
                    name = goods.name ?: "",
                    imageUrl = goods.img_path?.firstOrNull()?.trim() ?: "",
                    specifications = goods.specification ?: "",
                    price = goods.price ?: 0.0,
                    quantity = goods.num ?: 1,
                    orderTypeName = orderTypeText
                )
                // The mapping defaults are: a missing quantity counts as 1, a missing price as
                // 0.0, and the image is the first path trimmed of surrounding whitespace, or empty
                // when there is none.
                Log.d("OrderDetailActivity", "已发货商品: ${orderProduct.name}, 数量: ${orderProduct.quantity}, 价格: ${orderProduct.price}")
                orderProduct
            } ?: emptyList()
            
            // order_goods_msg being null yields an empty list, so a shipped order without goods
            // adds nothing.
            shippedProducts.addAll(shippedOrderProducts)
        }
        
        // 处理未发货商品（从unSendOutItems）
        val pendingProducts = mutableListOf<OrderProductBean>()
        Log.d("OrderDetailActivity", "开始处理未发货商品，数量: ${unSendOutItems.size}")
        
        // 根据订单类型字段判断商品类型
        val orderType = apiBean.orderType
        // Recomputed here with the same table as the shipped branch, so pending products get a
        // type label even when nothing has shipped.
        val orderTypeText = when (orderType) {
            1 -> "盲盒"
            2 -> "商城直购"
            3 -> "提货单"
            else -> "未知"
        }
        
        // Pending items use the same defaults as shipped goods. A missing quantity becomes 1,
        // which also counts toward totalItems.
        val unSendOrderProducts = unSendOutItems.map { order ->
            val orderProduct = OrderProductBean(
                productId = order.goods_id ?: "",
                name = order.name ?: "",
                imageUrl = order.img_path?.firstOrNull()?.trim() ?: "",
                specifications = order.specification ?: "",
                price = order.price ?: 0.0,
                quantity = order.num ?: 1,
                orderTypeName = orderTypeText
            )
            Log.d("OrderDetailActivity", "未发货商品: ${orderProduct.name}, 数量: ${orderProduct.quantity}, 价格: ${orderProduct.price}")
            orderProduct
        }
        
        pendingProducts.addAll(unSendOrderProducts)
        
        // 计算总价和总数量（使用实际数据）
        val allProducts = shippedProducts + pendingProducts
        // Totals cover shipped and pending products together. For example, 12.5 × 2 plus 8.0 × 1
        // gives totalPrice 33.0 and totalItems 3. The result is both productAmount and
        // expectRepayScores in the bean.
        val totalPrice = allProducts.sumOf { it.price * it.quantity }
        val totalItems = allProducts.sumOf { it.quantity }
        
        // 从API响应中获取优惠券价格，如果为0或null则从商品级别累加
        val apiCouponPrice = apiBean.couponPrice ?: 0.0
        // The order-level coupon wins whenever it is not exactly 0.0. A null value is treated as
        // 0.0 and falls through to the per-item sum.
        val couponPrice = if (apiCouponPrice != 0.0) {
            Log.d("OrderDetailActivity", "使用订单级别优惠券价格: $apiCouponPrice")
            apiCouponPrice
        } else {
            // 如果订单级别优惠券为0，则从未发货商品级别累加
            val unSendCouponTotal = unSendOutItems.sumOf { it.coupon_price ?: 0.0 }
            // Only pending items' coupon_price values are summed, with shipped goods left out. For
            // example, pending coupons of 2.0 and 1.5 with an order-level value of 0 give 3.5.
            Log.d("OrderDetailActivity", "从商品级别累加优惠券价格: $unSendCouponTotal")
            unSendCouponTotal
        }
        
        Log.d("OrderDetailActivity", "最终优惠券金额: $couponPrice")
        
        // 从API返回的state字段获取订单状态，如果没有则根据发货情况确定
        val apiState = apiBean.state
        val apiOrderType = apiBean.orderType
        Log.d("OrderDetailActivity", "API返回的state: $apiState, orderType: $apiOrderType")
        
        // Known API states take priority over the product lists. Only when state is absent or
        // outside 1, 2, 3, 8 and 9 does the text come from what has shipped.
        val status = when {
            apiState == 1 -> "待发货" // API返回state=1时，对应status="待发货"
            apiState == 2 -> "待收货"
            apiState == 3 -> "已完成"
            apiState == 8 -> "已退款"
            apiState == 9 -> "已撤回"
            // Shipment-based fallback. Both lists non-empty gives 部分发货, shipped only gives 已发货,
            // pending only gives 待发货, and both empty gives 未知状态. For example, state null with two
            // shipped items and one pending item gives 部分发货.
            shippedProducts.isNotEmpty() && pendingProducts.isNotEmpty() -> "部分发货"
            shippedProducts.isNotEmpty() && pendingProducts.isEmpty() -> "已发货"
            shippedProducts.isEmpty() && pendingProducts.isNotEmpty() -> "待发货"
            else -> "未知状态"
        }
        Log.d("OrderDetailActivity", "解析后的status: $status")
        
        // 从API原始数据获取下单时间
        val orderTime = apiBean.orderTime ?: ""
        Log.d("OrderDetailActivity", "从API获取下单时间: $orderTime")
        
        // 如果已发货订单中没有收货人信息，尝试从未发货商品中获取
        if (receiverName.isEmpty() && receiverPhone.isEmpty() && receiverAddress.isEmpty()) {
            // The fallback runs only when all three receiver fields are empty. A shipped order
            // that supplied just a name keeps its partial data and is not merged with pending-item
            // data.
            Log.w("OrderDetailActivity", "警告：从已发货订单未获取到收货人信息，尝试从未发货商品获取")
            // Only the first pending item is consulted, and only when its detail is present. The
            // address is built the same way as for shipped orders.
            unSendOutItems.firstOrNull()?.let { unShippedItem ->
                val detail = unShippedItem.detail
                if (detail != null) {
                    receiverName = detail.recipient ?: ""
                    receiverPhone = detail.recipient_tel ?: ""
                    val addressBuilder = StringBuilder()
                    addressBuilder.append(detail.province ?: "")
                    addressBuilder.append(detail.city ?: "")
                    addressBuilder.append(detail.area ?: "")
                    addressBuilder.append(" ")
                    addressBuilder.append(detail.detail_address ?: "")
                    receiverAddress = addressBuilder.toString().ifEmpty { "" }
                    Log.d("OrderDetailActivity", "从未发货商品获取收货人信息 - 姓名: $receiverName, 电话: $receiverPhone, 地址: $receiverAddress")
                }
            }
            
            // When both sources are empty, the receiver fields stay empty strings and updateUI
            // shows blank text.
            if (receiverName.isEmpty() && receiverPhone.isEmpty() && receiverAddress.isEmpty()) {
                Log.w("OrderDetailActivity", "警告：所有数据源都无法获取收货人信息")
            }
        }
        
        Log.d("OrderDetailActivity", "最终解析结果 - 已发货商品: ${shippedProducts.size}个, 未发货商品: ${pendingProducts.size}个, 订单状态: $status")
        Log.d("OrderDetailActivity", "收货人信息完整性 - 姓名: ${receiverName.isNotEmpty()}, 电话: ${receiverPhone.isNotEmpty()}, 地址: ${receiverAddress.isNotEmpty()}")
        
        // 根据订单类型字段判断商品类型（最终使用）
        val orderTypeName = when (apiBean.orderType) {
            // Screen-level order type. Here any value other than 1 or 2, including null, becomes
            // 提货单. updateUI compares against these exact strings to hide the coupon and
            // product-total rows and to choose the time label.
            1 -> "盲盒"
            2 -> "商城直购"
            else -> "提货单"
        }
        
        // 计算是否需要展开/收起
        val shouldShippedCollapse = shippedProducts.size > 3
        val shouldPendingCollapse = pendingProducts.size > 3
        
        // 设置未发货商品备注
        val pendingNote = if (pendingProducts.isNotEmpty()) "部分商品待发货" else ""
        
        // 从API响应中获取实付金额
        val actualScores = apiBean.actualFee ?: 0.0
        
        // 从API响应中获取支付方式类型
        val payWay = apiBean.payWay ?: 2 // 默认值为2（支付宝）
        
        // 确保state和orderStatus保持一致
        val finalOrderStatus = if (apiState != null) {
            // A non-null API state is passed through unchanged, even one outside the known set.
            // For example, state 5 with one shipped product gives the text 已发货 but orderStatus 5,
            // and updateUI switches on the number. Only a null state is mapped back from the text,
            // where 部分发货 and 已发货 both become 2, and unmatched text becomes 0.
            Log.d("OrderDetailActivity", "使用apiState: $apiState")
            apiState
        } else {
            Log.d("OrderDetailActivity", "apiState为null，使用status映射: $status")
            when (status) {
                "待发货" -> 1
                "待收货" -> 2
                "部分发货" -> 2
                "已发货" -> 2
                "已完成" -> 3
                "已退款" -> 8
                "已撤回" -> 9
                else -> {
                    Log.d("OrderDetailActivity", "未匹配到status，使用默认值0")
                    0
                }
            }
        }
        
        // Both expand flags start false, so every reload opens with the lists collapsed.
        // shippingFee is fixed text here, while updateUI renders the shipping row from
        // reservationFee instead.
        val orderDetailBean = OrderDetailBean(
            orderStatus = finalOrderStatus, // 确保state和orderStatus一致
            orderNumber = orderNumber,
            statusName = status,
            receiverName = receiverName,
            receiverPhone = receiverPhone,
            receiverAddress = receiverAddress,
            shippedProducts = shippedProducts,
            pendingProducts = pendingProducts,
            pendingNote = pendingNote,
            logisticsCompany = firstShippedOrder?.logistics_company ?: "",
            logisticsNumber = firstShippedOrder?.order_goods_msg?.firstOrNull()?.logistics_id ?: "",
            orderType = orderTypeName, // 设置订单类型字段
            deliveryTime = firstShippedOrder?.detail?.operate_time ?: "",
            orderTime = orderTime, // 从API原始数据获取下单时间
            totalPrice = totalPrice,
            shippingFee = "包邮",
            couponPrice = couponPrice,
            totalItems = totalItems,
            productAmount = totalPrice,
            status = status,
            scores = actualScores, // 使用API响应中的实付金额
            alipayCode = apiBean.getPayCode() ?: "", // 支付宝交易号
            payWay = payWay, // 使用API响应中的支付方式类型
            expectRepayScores = totalPrice, // 使用总价作为应退款金额
            fullReductionScores = 0.0, // 满减金额
            couponDiscount = couponPrice,
            isShippedExpanded = false,
            isPendingExpanded = false,
            shouldShippedCollapse = shouldShippedCollapse,
            shouldPendingCollapse = shouldPendingCollapse
        )
        Log.d("OrderDetailActivity", "OrderDetailBean创建完成: orderStatus=${orderDetailBean.orderStatus}, statusName=${orderDetailBean.statusName}")
        return orderDetailBean
    }

    /**
     * 修改订单状态
     */
    private fun modifyOrderState(orderId: String, state: Int) {
        // No loading dialog is shown for this request. On success the screen reloads, and the new
        // state appears only after that second request completes.
        EasyHttp.post(this)
            .api(ModifyOrderStateApi().apply {
                this.orderId = orderId
                this.state = state
            })
            .request(object : OnHttpListener<HttpData<Any>> {
                override fun onSucceed(result: HttpData<Any>?) {
                    // A null result counts as failure, and its toast then shows "null" as the
                    // message.
                    if (result?.isRequestSucceed() == true) {
                        Log.d("OrderDetailActivity", "订单状态修改成功: orderId=$orderId, state=$state")
                        // 重新加载订单详情
                        loadOrderDetail()
                    } else {
                        ToastUtils.show("操作失败: ${result?.message}")
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("OrderDetailActivity", "订单状态修改请求失败", e)
                    ToastUtils.show("网络请求失败: ${e?.message}")
                }
            })
    }

    /**
     * 处理支付宝退款
     */
    private fun processRefund(alipayCode: String, refundAmount: Double) {
        // Sends the trade number from the bean together with the requested amount. A successful
        // response is only logged, with no toast, and the screen is not reloaded afterwards.
        Log.d("OrderDetailActivity", "开始处理支付宝退款: outTradeNo=$alipayCode, refundAmount=$refundAmount")
        showDialog()

        EasyHttp.post(this)
            .api(RefundApi()
                .setOutTradeNo(alipayCode)
                .setRefundAmount(refundAmount))
            .request(object : OnHttpListener<HttpData<RefundApi.Bean>> {
                override fun onSucceed(result: HttpData<RefundApi.Bean>?) {
                    hideDialog()
                    // A null result hides the dialog and does nothing else. Only a response
                    // flagged as unsuccessful produces the contact-support toast.
                    result?.let { response ->
                        if (response.isRequestSucceed()) {
                            val refundBean = response.data
                            Log.d("OrderDetailActivity", "支付宝退款成功: ${refundBean}")
                        } else {
                            Log.e("OrderDetailActivity", "支付宝退款失败: ${response.message}")
                            ToastUtils.show("退款失败，请联系客服")
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    hideDialog()
                    Log.e("OrderDetailActivity", "支付宝退款请求失败", e)
                    ToastUtils.show("退款失败，请联系客服")
                }
            })
    }

    /**
     * 取消订单
     */
    private fun revokeDeliveryOrder(orderId: String) {
        // The id is checked here as well as in loadOrderDetail, because the cancel button can be
        // tapped even when no order was loaded.
        Log.d("OrderDetailActivity", "开始取消订单: orderId=$orderId")
        
        if (orderId.isEmpty()) {
            Log.e("OrderDetailActivity", "订单ID为空，无法取消订单")
            ToastUtils.show("订单ID为空")
            return
        }
        
        showDialog()

        EasyHttp.post(this)
            .api(RevokeDeliveryOrderApi().setOrderId(orderId))
            .request(object : OnHttpListener<HttpData<RevokeDeliveryOrderApi.Bean>> {
                override fun onSucceed(result: HttpData<RevokeDeliveryOrderApi.Bean>?) {
                    hideDialog()
                    result?.let { response ->
                        if (response.isRequestSucceed()) {
                            Log.d("OrderDetailActivity", "订单取消成功")
                            ToastUtils.show("订单取消成功")
                            // 重新加载订单详情
                            loadOrderDetail()
                            // loadOrderDetail only starts a request, so this log runs before the
                            // reload finishes. The refund block below still reads the pre-cancel
                            // snapshot, because updateUI never replaces a non-null
                            // originalOrderDetail.
                            Log.d("OrderDetailActivity", "订单状态已更新为已取消")
                            
                            // 调用支付宝退款接口（使用取消前的订单数据）
                            originalOrderDetail?.let { orderDetail ->
                                if (orderDetail.scores > 0.0) {
                                    // 根据配置文件开关决定退款金额
                                    if (Constants.isTestPayEnabled()) {
                                        // A refund is attempted only when a pre-cancel snapshot
                                        // exists and its paid amount is above 0.0. The amount sent
                                        // depends on Constants.isTestPayEnabled(): the recorded
                                        // scores when it returns true, and a fixed 0.01 otherwise.
                                        processRefund(orderDetail.alipayCode, orderDetail.scores)
                                    } else {
                                        processRefund(orderDetail.alipayCode, 0.01)
                                    }
                                }
                            }
                        } else {
                            Log.e("OrderDetailActivity", "订单取消失败: ${response.message}")
                            ToastUtils.show("取消失败: ${response.message}")
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    hideDialog()
                    Log.e("OrderDetailActivity", "订单取消请求失败", e)
                    ToastUtils.show("网络请求失败: ${e?.message}")
                }
            })
    }

    /**
     * 更新UI显示订单详情
     */
    private fun updateUI(orderDetail: OrderDetailBean) {
        // Fills every section from one bean in a fixed order: receiver, product lists, fees,
        // logistics, then the status switch. The state-1 branch reads shippedAdapter's rows, so
        // the product section must run before the status switch.
        Log.d("OrderDetailActivity", "更新UI - 已发货商品数量: ${orderDetail.shippedProducts.size}, 未发货商品数量: ${orderDetail.pendingProducts.size}")
        
        Log.d("OrderDetailActivity", "updateUI开始: orderStatus=${orderDetail.orderStatus}, statusName=${orderDetail.statusName}")
        
        // 只有在原始数据不是退款/撤回状态时才设置originalOrderDetail
        if (originalOrderDetail == null && orderDetail.orderStatus != 8 && orderDetail.orderStatus != 9) {
            // Set at most once per screen instance. If the first load already returns state 8 or 9
            // it stays null, and a later cancellation then sends no refund.
            originalOrderDetail = orderDetail
        }
        // 保存当前的订单详情数据
        currentOrderDetail = orderDetail
        // The numeric orderStatus, not the status text, selects the branch of the switch at the
        // end of this method.
        val status = orderDetail.orderStatus
        Log.d("OrderDetailActivity", "updateUI处理状态: $status")

        // 设置收货人信息（确保显示）
        tvReceiverName?.text = if (orderDetail.receiverName.isNotEmpty()) orderDetail.receiverName else ""
        tvReceiverPhone?.text = if (orderDetail.receiverPhone.isNotEmpty()) orderDetail.receiverPhone else ""
        tvReceiverAddress?.text = if (orderDetail.receiverAddress.isNotEmpty()) orderDetail.receiverAddress else ""
        
        // 调试日志：检查收货人信息
        Log.d("OrderDetailActivity", "收货人信息 - 姓名: ${orderDetail.receiverName}, 电话: ${orderDetail.receiverPhone}, 地址: ${orderDetail.receiverAddress}")

        // 设置商品列表数据
        if (orderDetail.shippedProducts.isNotEmpty() && orderDetail.pendingProducts.isNotEmpty()) {
            // 部分发货：显示已发货和未发货
            tvShippedTitle?.text = "已发货"
            // Partial shipment shows both lists. The two sections are titled 已发货 and 未发货, and the
            // pending note appears under the second title.
            llShippedProducts?.visibility = View.VISIBLE
            updateShippedProductsUI(orderDetail)
            
            tvPendingTitle?.text = "未发货"
            tvPendingNote?.text = orderDetail.pendingNote
            llPendingProducts?.visibility = View.VISIBLE
            updatePendingProductsUI(orderDetail)
            Log.d("OrderDetailActivity", "显示已发货商品(${orderDetail.shippedProducts.size}个)和未发货商品(${orderDetail.pendingProducts.size}个)")
        } else if (orderDetail.shippedProducts.isNotEmpty() && orderDetail.pendingProducts.isEmpty()) {
            // 只有已发货商品：显示已发货列表，隐藏未发货列表
            tvShippedTitle?.text = "商品信息"
            llShippedProducts?.visibility = View.VISIBLE
            updateShippedProductsUI(orderDetail)
            
            // Hiding a section also clears its adapter and toggle. This way rows or a toggle left
            // from an earlier load cannot reappear.
            llPendingProducts?.visibility = View.GONE
            pendingAdapter.setData(mutableListOf())
            pendingExpandButton?.visibility = View.GONE
            Log.d("OrderDetailActivity", "只显示已发货商品列表，商品数量: ${orderDetail.shippedProducts.size}")
        } else if (orderDetail.shippedProducts.isEmpty() && orderDetail.pendingProducts.isNotEmpty()) {
            // 只有未发货商品：显示未发货列表，隐藏已发货列表
            llShippedProducts?.visibility = View.GONE
            // Only pending products exist, so the shipped section is emptied and hidden and the
            // pending list takes the 商品信息 title.
            shippedAdapter.setData(mutableListOf())
            expandButton?.visibility = View.GONE
            
            tvPendingTitle?.text = "商品信息"
            tvPendingNote?.text = orderDetail.pendingNote
            llPendingProducts?.visibility = View.VISIBLE
            updatePendingProductsUI(orderDetail)
            Log.d("OrderDetailActivity", "只显示未发货商品列表，商品数量: ${orderDetail.pendingProducts.size}")
        } else {
            // 没有商品数据：显示空的商品信息布局
            tvShippedTitle?.text = "商品信息"
            // With no products at all, the shipped section stays visible but empty under the 商品信息
            // title, and the pending section is hidden.
            shippedAdapter.setData(mutableListOf())
            llShippedProducts?.visibility = View.VISIBLE
            expandButton?.visibility = View.GONE
            
            llPendingProducts?.visibility = View.GONE
            pendingAdapter.setData(mutableListOf())
            pendingExpandButton?.visibility = View.GONE
            Log.d("OrderDetailActivity", "没有商品数据，显示空的商品信息布局")
        }

        // 设置费用信息
        tvOrderNumber?.text = orderDetail.orderNumber // 订单号
        // Maps the numeric pay way to a label. converter defaults a missing payWay to 2, so a
        // response without it shows 支付宝支付.
        tvLogisticsCompany?.text = when(orderDetail.payWay){
            1 -> "微信支付"
            2 -> "支付宝支付"

            else -> ""
        } // 支付方式字中文名称
        tvOrderType?.text = orderDetail.orderType // 商品类型
        tvDeliveryTime?.text = orderDetail.orderTime // 下单时间

        // The product total is printed as a raw Double without rounding. For example 33.0 appears
        // as "¥33.0", unlike the coupon row, which uses two decimals.
        tvProductAmount?.text = "¥${orderDetail.totalPrice}"
        // Shows the fee with a currency sign when reservationFee is positive, otherwise the fixed
        // text 包邮.
        tvShippingFee?.text = if (orderDetail.reservationFee > 0) "¥${orderDetail.reservationFee}" else "包邮"
        
        // 设置优惠券折扣显示
        val couponPrice = orderDetail.couponPrice
        Log.d("OrderDetailActivity", "updateUI - orderDetail.couponPrice = $couponPrice")
        // The coupon row needs a positive amount and a type other than 提货单. For example, 3.5 on a
        // 商城直购 order shows "-¥3.50", while the same amount on a 提货单 order stays hidden.
        if (couponPrice > 0) {
            tvCouponDiscount?.text = "-¥${String.format("%.2f", couponPrice)}"
            // 提货单订单不显示优惠券折扣框，其他情况根据优惠券金额显示
            if (orderDetail.orderType == "提货单") {
                llCouponDiscount?.visibility = View.GONE
            } else {
                llCouponDiscount?.visibility = View.VISIBLE
            }
            Log.d("OrderDetailActivity", "显示优惠券折扣: ¥$couponPrice")
        } else {
            llCouponDiscount?.visibility = View.GONE
            Log.d("OrderDetailActivity", "隐藏优惠券折扣，金额为: $couponPrice")
        }
        tvTotalItems?.text = "共${orderDetail.totalItems}件商品"
        
        // 根据订单类型隐藏商品总金额控件
        if (orderDetail.orderType == "提货单") {
            // The product-total row follows the same 提货单 rule as the coupon row. The item count
            // and paid amount are still shown.
            llProductSumPrice?.visibility = View.GONE
            Log.d("OrderDetailActivity", "提货单订单，隐藏商品总金额控件")
        } else {
            llProductSumPrice?.visibility = View.VISIBLE
            Log.d("OrderDetailActivity", "非提货单订单，显示商品总金额控件")
        }
        // The paid amount comes from actualFee, with a missing value becoming 0.0, and it is
        // formatted by TextFormatUtils. It is not derived from totalPrice minus the coupon.
        tvTotalAmount?.text = "实付金额："+ TextFormatUtils.formatSimplePrice(orderDetail.scores)


        tvOrderDetailLogisticsCompany?.text = orderDetail.logisticsCompany // 物流公司
        tvOrderDetailLogisticsNumber?.text = orderDetail.logisticsNumber // 物流单号
        
        // 根据订单类型设置时间标签文本
        when (orderDetail.orderType) {
            "商城直购" -> {
                // Only these two types change the label. 盲盒 orders keep the layout's existing
                // text.
                tvOrderTimeText?.text = "下单时间"
                Log.d("OrderDetailActivity", "设置时间标签为: 下单时间")
            }
            "提货单" -> {
                tvOrderTimeText?.text = "提货时间"
                Log.d("OrderDetailActivity", "设置时间标签为: 提货时间")
            }
        }
        
        // 调试日志：检查tvOrderTimeText的状态
        Log.d("OrderDetailActivity", "tvOrderTimeText是否为null: ${tvOrderTimeText == null}")
        Log.d("OrderDetailActivity", "tvOrderTimeText可见性: ${tvOrderTimeText?.visibility}")
        Log.d("OrderDetailActivity", "tvOrderTimeText文本内容: ${tvOrderTimeText?.text}")
        Log.d("OrderDetailActivity", "tvDeliveryTime文本内容: ${tvDeliveryTime?.text}")
        Log.d("OrderDetailActivity", "orderDetail.orderTime: ${orderDetail.orderTime}")
        Log.d("OrderDetailActivity", "orderDetail.orderType: ${orderDetail.orderType}")

        // Each branch sets the header texts and the visibility of the order-info block, the refund
        // block and the two action buttons. Status 0 also covers a null API state whose text could
        // not be mapped.
        when (status) {
            // 待付款
            0 -> {
                // Awaiting payment: the order-info block is shown, and neither the cancel nor the
                // confirm button is offered.
                tvOrderStatusText?.text = "待付款"
                tvOrderStatusTips?.text = "请尽快完成付款，超时订单将自动取消"
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                tvOrderStatus?.text = orderDetail.statusName
                llOrderInfoWithdraw?.visibility = View.GONE
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE

            }
            // 待发货：根据订单类型显示不同按钮
            1 -> {
                tvOrderStatusText?.text = "待发货"
                // 根据订单类型设置不同的提示文案
                if (orderDetail.orderType == "商城直购") {
                    tvOrderStatusTips?.text = "支付成功，宝贝即将启程～"
                } else {
                    tvOrderStatusTips?.text = "提货成功，宝贝即将启程～"
                    // 提货单：当已发货商品列表为空时显示取消订单按钮
                    if (shippedAdapter.data.size > 0) {
                        // The cancel decision reads the rows just handed to shippedAdapter, so any
                        // shipped product hides the button. In the 商城直购 branch the button's
                        // visibility is not touched and keeps its previous value.
                        btnCancelOrder?.visibility = View.GONE
                    } else {
                        btnCancelOrder?.visibility = View.VISIBLE
                    }
                }
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                tvOrderStatus?.text = orderDetail.statusName
                llOrderInfoWithdraw?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE

            }
            // 待收货：显示确认收货按钮
            2 -> {
                // Shipped orders awaiting receipt are the only ones offered the confirm button.
                // Tapping it posts state 3, and the reload then lands in the completed branch.
                tvOrderStatusText?.text = "待收货"
                tvOrderStatusTips?.text = "您的快递正在飞奔向您，请耐心等待～"
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                tvOrderStatus?.text = orderDetail.statusName
                llOrderInfoWithdraw?.visibility = View.GONE
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.VISIBLE

            }
            // 已完成：不显示任何操作按钮
            3 -> {
                tvOrderStatusText?.text = "已完成"
                tvOrderStatusTips?.text = "宝贝已安全抵达，感谢您的耐心等待！"
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                tvOrderStatus?.text = orderDetail.statusName
                llOrderInfoWithdraw?.visibility = View.GONE
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE

            }
            // 待付款
            4 -> {
                tvOrderStatusText?.text = "待付款"
                tvOrderStatusTips?.text = "订单待付款"
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                tvOrderStatus?.text = orderDetail.statusName
                llOrderInfoWithdraw?.visibility = View.GONE
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE

            }
            // 交易关闭
            5 -> {
                tvOrderStatusText?.text = "交易关闭"
                tvOrderStatusTips?.text = "订单已取消，如有疑问请联系客服"
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                tvOrderStatus?.text = orderDetail.statusName
                llOrderInfoWithdraw?.visibility = View.GONE
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE

            }
            // 用户仓库(盲盒)
            6 -> {
                tvOrderStatusText?.text = "用户仓库(盲盒)"
                tvOrderStatusTips?.text = "用户仓库(盲盒)"
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                tvOrderStatus?.text = orderDetail.statusName
                llOrderInfoWithdraw?.visibility = View.GONE
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE

            }
            // 待支付尾款
            7 -> {
                tvOrderStatusText?.text = "待支付尾款(商品单卖)"
                tvOrderStatusTips?.text = "待支付尾款(商品单卖)"
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                tvOrderStatus?.text = orderDetail.statusName
                llOrderInfoWithdraw?.visibility = View.GONE
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE

            }
            // 已退款
            8 -> {
                // The refund block is shown with the paid amount, for example 12.0 formatted as
                // the refunded total.
                tvOrderStatusText?.text = "已退款"
                tvOrderStatusTips?.text = "退款已处理，请注意查收"
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                tvOrderStatus?.text = orderDetail.statusName
                llOrderInfoWithdraw?.visibility = View.GONE
                llOrderInfoWithdraw?.visibility = View.VISIBLE
                tvRepayAmount?.text = "已退款成功："+TextFormatUtils.formatSimplePrice(orderDetail.scores)
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE


            }
            // 已撤回
            9 -> {
                // The revoke view replaces the top status text, hides both the order-info and
                // address blocks, and shows the order time as the revoke time.
                Log.d("OrderDetailActivity", "处理状态9 - 已撤回")
                tvOrderStatusText?.text = "商品撤回成功，已放入背包中"
                tvOrderStatusTips?.text = "请到背包中查看已撤回的商品哦～"
                llOrderInfo?.visibility = View.GONE
                llOrderCheckeAdsInfo?.visibility = View.GONE
                tvOrderStatusTimes?.visibility = View.VISIBLE
                tvOrderStatusTimes?.text = "撤回时间：${orderDetail.orderTime}"
                tvOrderStatus?.text = "已原路退回"
                llOrderInfoWithdraw?.visibility = View.VISIBLE
                tvRepayAmount?.text = "撤回成功：${TextFormatUtils.formatSimplePrice(orderDetail.scores)}"
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE
            }
            else -> {
                // 未知状态的默认处理
                tvOrderStatusText?.text = "未知状态"
                // Covers any state outside 0 to 9. Unlike the other branches it leaves the top
                // status label unchanged.
                tvOrderStatusTips?.text = "如有疑问请联系客服"
                llOrderInfo?.visibility = View.VISIBLE
                tvOrderStatusTimes?.visibility = View.GONE
                llOrderInfoWithdraw?.visibility = View.GONE
                btnCancelOrder?.visibility = View.GONE
                tvConfirmOrder?.visibility = View.GONE
            }
        }
    }
    
    /**
     * 加载支付配置信息
     */
    private fun loadPayConfig() {
        // Fire and forget: success and failure are only logged. Nothing on this screen waits for
        // this request or reads its result.
        EasyHttp.post(this)
            .api(GetPayConfigApi())
            .request(object : OnHttpListener<HttpData<Any>> {
                override fun onSucceed(result: HttpData<Any>?) {
                    if (result?.isRequestSucceed() == true) {
                        Log.d("OrderDetailActivity", "支付配置加载成功: ${result.data}")
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("OrderDetailActivity", "支付配置加载失败", e)
                }
            })
    }


    /**
     * 已发货商品展开/收起点击事件
     */
    @SingleClick
    private fun onShippedExpandClick() {
        // Does nothing until the first load has produced a bean. Flipping the flag on the shared
        // bean lets the next redraw of this list read the new state.
        if (currentOrderDetail != null) {
            val orderDetail = currentOrderDetail!!
            // 切换已发货商品展开状态
            orderDetail.isShippedExpanded = !orderDetail.isShippedExpanded
            // 更新已发货商品UI
            updateShippedProductsUI(orderDetail)
            Log.d("OrderDetailActivity", "已发货商品展开状态切换为: ${orderDetail.isShippedExpanded}")
        }
    }

    /**
     * 未发货商品展开/收起点击事件
     */
    @SingleClick
    private fun onPendingExpandClick() {
        // Same pattern for the pending list. Only the pending flag changes, so the shipped list
        // keeps its own expanded or collapsed state.
        if (currentOrderDetail != null) {
            val orderDetail = currentOrderDetail!!
            // 切换未发货商品展开状态
            orderDetail.isPendingExpanded = !orderDetail.isPendingExpanded
            // 更新未发货商品UI
            updatePendingProductsUI(orderDetail)
            Log.d("OrderDetailActivity", "未发货商品展开状态切换为: ${orderDetail.isPendingExpanded}")
        }
    }

    /**
     * 更新已发货商品UI显示
     */
    private fun updateShippedProductsUI(orderDetail: OrderDetailBean) {
        // Picks the rows from the expand flag. When collapsed, more than three products are cut to
        // the first three, and anything else shows in full. For example, five products show three
        // rows collapsed and five rows expanded.
        val products = if (orderDetail.isShippedExpanded) {
            // 展开状态，显示所有已发货商品
            orderDetail.shippedProducts
        } else {
            // 收起状态，只显示前3个
            if (orderDetail.shouldShippedCollapse && orderDetail.shippedProducts.size > 3) {
                // take(3) keeps the order of the response, so the same first three products appear
                // after each collapse.
                orderDetail.shippedProducts.take(3)
            } else {
                orderDetail.shippedProducts
            }
        }
        
        // 更新已发货商品列表显示
        shippedAdapter.setData(products.toMutableList())
        
        // 根据是否需要展开按钮来控制展开按钮的显示
        if (orderDetail.shouldShippedCollapse && orderDetail.shippedProducts.size > 3) {
            // 需要展开按钮，显示按钮
            expandButton?.visibility = View.VISIBLE
            
            // 设置展开/收起文本
            val expandButtonText = if (orderDetail.isShippedExpanded) {
                "收起"
            } else {
                // The collapsed label counts units, not rows. For example, five products with
                // quantities 1, 2, 1, 1 and 3 read "展开(共8件商品)".
                val totalItems = orderDetail.shippedProducts.sumOf { it.quantity }
                Log.d("OrderDetailActivity", "已发货商品：商品种类=${orderDetail.shippedProducts.size}，总数量=$totalItems")
                "展开(共${totalItems}件商品)"
            }
            expandText?.text = expandButtonText
            
            // 设置箭头旋转动画
            val rotation = if (orderDetail.isShippedExpanded) 180f else 0f
            // The arrow points at 0 degrees when collapsed and 180 when expanded. It animates over
            // 200 ms from its current angle and is skipped when already there, so a redraw without
            // a toggle does not replay the animation.
            val currentRotation = expandIcon?.rotation ?: 0f
            if (currentRotation != rotation) {
                expandIcon?.let { icon ->
                    ObjectAnimator.ofFloat(icon, "rotation", currentRotation, rotation).apply {
                        duration = 200
                        start()
                    }
                }
            }
        } else {
            // 不需要展开按钮，隐藏按钮
            expandButton?.visibility = View.GONE
        }
    }

    /**
     * 更新未发货商品UI显示
     */
    private fun updatePendingProductsUI(orderDetail: OrderDetailBean) {
        // Mirror of updateShippedProductsUI for pending products. It reads isPendingExpanded and
        // shouldPendingCollapse and drives pendingAdapter, the pending toggle and its own arrow
        // icon.
        val products = if (orderDetail.isPendingExpanded) {
            // 展开状态，显示所有未发货商品
            orderDetail.pendingProducts
        } else {
            // 收起状态，只显示前3个
            if (orderDetail.shouldPendingCollapse && orderDetail.pendingProducts.size > 3) {
                orderDetail.pendingProducts.take(3)
            } else {
                orderDetail.pendingProducts
            }
        }
        
        // 更新未发货商品列表显示
        pendingAdapter.setData(products.toMutableList())
        
        // 根据是否需要展开按钮来控制展开按钮的显示
        if (orderDetail.shouldPendingCollapse && orderDetail.pendingProducts.size > 3) {
            // 需要展开按钮，显示按钮
            pendingExpandButton?.visibility = View.VISIBLE
            
            // 设置展开/收起文本
            val expandButtonText = if (orderDetail.isPendingExpanded) {
                "收起"
            } else {
                val totalItems = orderDetail.pendingProducts.sumOf { it.quantity }
                Log.d("OrderDetailActivity", "未发货商品：商品种类=${orderDetail.pendingProducts.size}，总数量=$totalItems")
                "展开(共${totalItems}件商品)"
            }
            pendingExpandText?.text = expandButtonText
            
            // 设置箭头旋转动画
            val rotation = if (orderDetail.isPendingExpanded) 180f else 0f
            val currentRotation = pendingExpandIcon?.rotation ?: 0f
            if (currentRotation != rotation) {
                pendingExpandIcon?.let { icon ->
                    ObjectAnimator.ofFloat(icon, "rotation", currentRotation, rotation).apply {
                        duration = 200
                        start()
                    }
                }
            }
        } else {
            // 不需要展开按钮，隐藏按钮
            pendingExpandButton?.visibility = View.GONE
        }
    }
}
