/*
 * Runs the mall checkout screen. It takes the cart items passed in the Intent, loads the delivery
 * address, the coupons and a shipping-notice article through separate asynchronous requests, and
 * keeps the item count, subtotal, delivery fee, coupon discount and total in step through
 * updateUI. Coupons from the receivable list and the user's own list are merged into CouponBean
 * values. The largest one that passes the status, minimum-spend and scope checks is applied
 * automatically, and the coupon dialog can replace or clear it. Submitting runs a strict chain:
 * create a payment order, fetch an Alipay order string for its id, pay, query the server trade
 * status, and post the final order only on a success status. Cart deletion and the payment status
 * page follow. Mutable fields such as couponDiscount, alipayCode, payCode and currentAddress carry
 * state between these callbacks.
 */
package com.quavobex.taole.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.text.TextUtils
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
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.alipay.AlipayPaymentManager
import com.quavobex.taole.alipay.PayResult
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.CouponBean
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.setOnSingleClickListener
import com.quavobex.taole.http.api.ShoppingCartDeleteApi
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.api.orders.AddOrderApi
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.api.payment.CreatePaymentOrderApi
import com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi
import com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi
import com.quavobex.taole.http.api.payment.QueryOrderInfoApi
import com.quavobex.taole.http.api.payment.RefundApi
import com.quavobex.taole.http.api.system.GetPayConfigApi
import com.quavobex.taole.http.api.user.GetAddressListApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.user.AddressListActivity
import com.quavobex.taole.ui.adapter.OrderCheckoutAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import com.quavobex.taole.ui.dialog.ProductCouponDialog
import com.quavobex.taole.utils.ChannelUtils
import com.quavobex.taole.utils.TextFormatUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OrderCheckoutActivity : AppActivity() {

    /**
     * Every view is looked up lazily on first use and typed as nullable. If the layout lacks an
     * id, the field is null and each ?. call on it does nothing instead of throwing.
     */
    private val ivBack: ImageView? by lazy { findViewById(R.id.iv_back) }
    private val llAddressInfo: LinearLayout? by lazy { findViewById(R.id.ll_order_checke_ads_info) }
    private val llNoAddressInfo: LinearLayout? by lazy { findViewById(R.id.ll_order_checke_no_ads_info) }
    private val tvReceiverName: TextView? by lazy { findViewById(R.id.tv_receiver_name) }
    private val tvReceiverPhone: TextView? by lazy { findViewById(R.id.tv_receiver_phone) }
    private val tvReceiverAddress: TextView? by lazy { findViewById(R.id.tv_receiver_address) }
    private val rvOrderItems: RecyclerView? by lazy { findViewById(R.id.rv_order_items) }
    private val llOrderCheckeMoreGood: LinearLayout? by lazy { findViewById(R.id.ll_order_checke_more_good) }
    /**
     * These two are searched inside the expand/collapse row, not the whole window, so they are
     * null whenever that row is missing.
     */
    private val tvMoreGoodText: TextView? by lazy { llOrderCheckeMoreGood?.findViewById(R.id.tv_more_good_text) }
    private val ivMoreGoodIcon: ImageView? by lazy { llOrderCheckeMoreGood?.findViewById(R.id.iv_more_good_icon) }
    private val tvDeliveryMethod: TextView? by lazy { findViewById(R.id.tv_delivery_method) }
    private val tvDeliveryFee: TextView? by lazy { findViewById(R.id.tv_delivery_fee) }
    private val tvCouponDiscount: TextView? by lazy { findViewById(R.id.tv_coupon_discount) }
    private val sllSelectCoupon: LinearLayout? by lazy { findViewById(R.id.sll_select_coupon) }
    private val tvItemCount: TextView? by lazy { findViewById(R.id.tv_item_count) }
    private val tvTotalAmount: TextView? by lazy { findViewById(R.id.tv_total_amount) }
    private val tvGoodItemCount: TextView? by lazy { findViewById(R.id.tv_good_item_count) }
    private val tvGoodItemCoupon: TextView? by lazy { findViewById(R.id.tv_good_item_coupon) }
    private val tvGoodTotalAmount: TextView? by lazy { findViewById(R.id.tv_good_total_amount) }
    private val btnSubmitOrder: ShapeTextView? by lazy { findViewById(R.id.btn_submit_order) }
    private val llShoppingCartRemind: LinearLayout? by lazy { findViewById(R.id.ll_shopping_cart_remind) }
    private val ivCartRadio: ImageView? by lazy { findViewById(R.id.iv_cart_radio) }
    private val tvShippingNotice: TextView? by lazy { findViewById(R.id.tv_shipping_notice) }

    /**
     * Created in setupRecyclerView. getIntentData, updateUI and updateGoodsDisplayState all touch
     * it, so reading it before initView has run throws UninitializedPropertyAccessException.
     */
    private lateinit var orderAdapter: OrderCheckoutAdapter
    /**
     * This one list instance is cleared and refilled, never replaced, and is handed to the
     * adapter. Every subtotal, item count, blind-box check and order line in this class is
     * computed from it as price times quantity.
     */
    private val selectedItems: MutableList<ShoppingCartBean> = mutableListOf()

    private var currentAddress: AddressBean? = null
    /**
     * Added into every total and sent as the transport expense. At 0 or below, updateUI shows 包邮
     * instead of a price.
     */
    private var deliveryFee: Double = 0.0
    /**
     * Flipped by the reminder row and set by the confirm dialog in submitOrder. While it is false,
     * submitOrder shows that dialog and goes no further.
     */
    private var isAgreed: Boolean = false
    private var isGoodsExpanded: Boolean = false
    /**
     * Row threshold for the collapsed list. A list with more distinct rows than this gets the
     * expand/collapse control, and collapsed mode shows only this many rows.
     */
    private val defaultItemCount: Int = 2


    /**
     * Always written together with couponDiscount by applyCouponToOrder and clearCouponDiscount.
     * Its id is passed to the dialog as the preselection and to AddOrderApi as the coupon.
     */
    private var selectedCoupon: CouponBean? = null
    private var couponDiscount: Double = 0.0
    /**
     * Set only after the final order is accepted, from the orderId in the response.
     */
    private var currentOrderId: String? = null
    /**
     * First holds payment_code from the payment-order response. queryOrderInfo then overwrites it
     * with the trade's out_trade_no. It becomes the pay code of the final order and the trade
     * number used for a refund.
     */
    private var alipayCode: String? = null
    /**
     * Holds the payment order Id until queryOrderInfo replaces it with the Alipay trade_no.
     */
    private var payCode: String? = null

    private var cachedCouponBeans: MutableList<CouponBean> = mutableListOf()
    /**
     * Replaced wholesale each time processCombinedCouponData runs. It holds receivable coupons
     * first, then owned ones.
     */
    private var allAvailableCoupons: MutableList<CouponBean> = mutableListOf()
    /**
     * Both flags are set before their request starts, so a second call is skipped even if the
     * first request fails. Only hasLoadedAddress is ever reset, in onActivityResult.
     */
    private var hasLoadedAddress: Boolean = false
    private var hasLoadedCoupons: Boolean = false

    companion object {
        private const val EXTRA_SELECTED_ITEMS = "selected_items"
        private const val EXTRA_SELECTED_ADDRESS = "selected_address"
        /**
         * Matched in onActivityResult to recognise the address list's result.
         */
        private const val REQUEST_CODE_ADDRESS_LIST = 1001

        /**
         * 启动订单结算页面
         * @param context 上下文
         * @param selectedItems 选中的购物车商品列表
         */
        fun start(context: Context, selectedItems: ArrayList<ShoppingCartBean>) {
            // The items travel as a Parcelable list under EXTRA_SELECTED_ITEMS. getIntentData
            // reads them back under the same key, so ShoppingCartBean must stay Parcelable.
            val intent = Intent(context, OrderCheckoutActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_SELECTED_ITEMS, selectedItems)
            context.startActivity(intent)
        }

        /**
         * 启动订单结算页面（包含地址信息参数）
         * @param context 上下文
         * @param selectedItems 选中的购物车商品列表
         * @param selectedAddress 选中的地址信息（可选）
         */
        fun start(context: Context, selectedItems: ArrayList<ShoppingCartBean>, selectedAddress: AddressBean?) {
            val intent = Intent(context, OrderCheckoutActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_SELECTED_ITEMS, selectedItems)
            // The extra is written only for a non-null address. Otherwise loadDeliveryAddress
            // finds no passed address and picks the default or first valid one.
            selectedAddress?.let {
                intent.putExtra(EXTRA_SELECTED_ADDRESS, it)
            }
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_order_checkout
    }

    /**
     * Creating the adapter here first matters because the data loading that follows pushes items
     * into it.
     */
    override fun initView() {
        setupRecyclerView()
        setupListeners()
        updateAgreementUI()
    }

    /**
     * getIntentData must run first: updateUI on the last line and the coupon matching run later in
     * callbacks both read selectedItems. The four loads return asynchronously, so updateUI first
     * draws the totals with a zero discount, and applyCouponToOrder redraws them if a coupon is
     * chosen automatically.
     */
    override fun initData() {
        getIntentData()
        loadPayConfig()
        loadDeliveryAddress()
        loadCouponData()
        loadShippingNotice()
        updateUI()
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        orderAdapter = OrderCheckoutAdapter(this)
        rvOrderItems?.apply {
            layoutManager = LinearLayoutManager(this@OrderCheckoutActivity)
            adapter = orderAdapter
            // 设置嵌套滚动，避免与ScrollView冲突
            isNestedScrollingEnabled = false
        }
    }

    /**
     * 设置事件监听器
     */
    private fun setupListeners() {
        // 返回按钮
        ivBack?.setOnClickListener {
            finish()
        }

        // 地址选择
        llAddressInfo?.setOnClickListener {
            // Both the filled and the empty address blocks open the same list for a result. The
            // chosen address comes back through onActivityResult under REQUEST_CODE_ADDRESS_LIST.
            AddressListActivity.startForResult(this, REQUEST_CODE_ADDRESS_LIST)
        }
        llNoAddressInfo?.setOnClickListener {
            AddressListActivity.startForResult(this, REQUEST_CODE_ADDRESS_LIST)
        }

        // 优惠券选择
        sllSelectCoupon?.setOnClickListener {
            showCouponDialog()
        }

        // 同意协议选择框
        llShoppingCartRemind?.setOnClickListener {
            toggleAgreementState()
        }

        // 商品展示收起/展开
        llOrderCheckeMoreGood?.setOnClickListener {
            toggleGoodsExpansion()
        }

        // 提交订单
        btnSubmitOrder?.setOnSingleClickListener {
            submitOrder()
        }
    }

    /**
     * 显示优惠券选择对话框
     */
    private fun showCouponDialog() {
        // 计算订单商品总价
        val orderTotalPrice = selectedItems.sumOf { it.price * it.quantity }.toBigDecimal()
        
        // 检查是否包含盲盒商品
        val hasBlindBoxProducts = false
        
        android.util.Log.d("OrderCheckoutActivity", "订单商品类型检查: 是否包含盲盒商品=$hasBlindBoxProducts")
        selectedItems.forEach { item ->
            android.util.Log.d("OrderCheckoutActivity", 
                "商品: ${item.title}, ID: ${item.commodityId}, 是否盲盒: ${item.commodityId.startsWith("BB", ignoreCase = true)}")
        }
        
        // The dialog gets the subtotal, the order items and the currently applied coupon id so it
        // can mark that coupon. Both the confirm callback and each item tap route back into
        // applyCouponToOrder or clearCouponDiscount, so the page totals follow every tap, not just
        // the final confirm.
        ProductCouponDialog.Builder(this)
            .setTitle("优惠券")
            .setUserId(Constants.getCurrentUserId())
            .setOrderTotalPrice(orderTotalPrice.toDouble())
            .setHasBlindBoxProducts(hasBlindBoxProducts)
            .setOrderItems(selectedItems) // 传入订单商品列表
            .setPreselectedCouponId(selectedCoupon?.id) // 设置预选中的优惠券ID
            .setListener(object : ProductCouponDialog.OnListener {
                // Claiming only logs here. The page's own coupon lists are not reloaded, and
                // loadCouponData would skip a reload anyway because hasLoadedCoupons stays true.
                override fun onCouponClaim(coupon: CouponBean) {
                    android.util.Log.d("OrderCheckoutActivity", "领取优惠券: ${coupon.title}")
                }
                
                // A null coupon from the dialog means no coupon, so the discount is cleared
                // instead of applied.
                override fun onCouponUse(coupon: CouponBean?) {
                    if (coupon != null) {
                        android.util.Log.d("OrderCheckoutActivity", "确认使用优惠券: ${coupon.title}")
                        applyCouponToOrder(coupon)
                    } else {
                        android.util.Log.d("OrderCheckoutActivity", "清除优惠券")
                        clearCouponDiscount()
                    }
                }
                
                override fun onCouponItemClick(coupon: CouponBean) {
                    android.util.Log.d("OrderCheckoutActivity", "点击优惠券条目: ${coupon.title}")
                    // The coupon's isSelected state as set by the dialog decides between applying
                    // and clearing, so deselecting the applied coupon drops the discount at once.
                    if (coupon.isSelected) {
                        applyCouponToOrder(coupon)
                    } else {
                        // 取消选中时清除优惠券折扣显示
                        clearCouponDiscount()
                        android.util.Log.d("OrderCheckoutActivity", "取消选中优惠券: ${coupon.title}")
                    }
                }
                
                override fun onClose(dialog: com.hjq.base.BaseDialog?) {
                    android.util.Log.d("OrderCheckoutActivity", "关闭优惠券对话框")
                }
            })
            .loadCouponsAndShow() // 加载优惠券数据并显示对话框
            
        android.util.Log.d("OrderCheckoutActivity", "显示智能优惠券对话框，订单总价: ¥${formatAmount(orderTotalPrice.toDouble())}")
    }

    /**
     * 应用优惠券到订单
     * @param coupon 要应用的优惠券
     */
    private fun applyCouponToOrder(coupon: CouponBean) {
        // 设置优惠券折扣
        couponDiscount = minOf(coupon.amount, calculateOrderSubtotal())
        // The discount set just above is capped at the subtotal. A 20.00 coupon on a 15.00 order
        // gives 15.00, so the goods part of the total never goes below zero. The text written next
        // is rewritten by updateUI in its own format.
        selectedCoupon = coupon
        
        // 更新界面显示
        tvCouponDiscount?.text = "-¥${String.format("%.2f", couponDiscount)}"
        
        // 更新订单总金额
        updateUI()
        
        android.util.Log.d("OrderCheckoutActivity", "应用优惠券: ${coupon.title}, 折扣金额: ¥${couponDiscount}")
    }
    
    /**
     * 清除优惠券折扣
     */
    private fun clearCouponDiscount() {
        // Zeroing the discount makes updateUI show 暂无可用优惠券 in the coupon row and count nothing off
        // the total.
        couponDiscount = 0.0
        selectedCoupon = null
        
        // 重置优惠券显示
        tvCouponDiscount?.text = "暂无可用优惠券"
        
        // 更新订单总金额
        updateUI()
        
        android.util.Log.d("OrderCheckoutActivity", "已清除优惠券折扣")
    }

    private fun loadCouponData() {
        // 避免重复加载优惠券数据
        if (hasLoadedCoupons) {
            android.util.Log.d("OrderCheckoutActivity", "优惠券数据已加载，跳过重复请求")
            return
        }
        // The flag is set before the requests start and nothing here resets it, so a failed load
        // is not retried for the life of this screen.
        hasLoadedCoupons = true
        
        val userId = Constants.getCurrentUserId()
        android.util.Log.d("OrderCheckoutActivity", "开始加载优惠券数据，用户ID: $userId")
        
        // 并行加载两种数据源，然后合并处理
        loadCouponsFromBothSources(userId)
    }
    
    /**
     * 获取APP商品订单发货须知内容
     */
    private fun loadShippingNotice() {
        // The article is requested by name, and the response data is read as a map keyed by that
        // same name. Missing or empty content leaves tvShippingNotice unchanged. From API 24 the
        // legacy mode flag is passed; older systems use the deprecated single-argument fromHtml.
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName("APP商品订单发货须知"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    if (result?.data != null) {
                        result.data?.let { allData ->
                            val artContent = (allData as HashMap<*, *>)?.get("APP商品订单发货须知") as String?
                            if (!artContent.isNullOrEmpty()) {
                                // 将HTML内容转换为富文本并显示
                                val spannedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Html.fromHtml(artContent, Html.FROM_HTML_MODE_LEGACY)
                                } else {
                                    @Suppress("DEPRECATION")
                                    Html.fromHtml(artContent)
                                }
                                tvShippingNotice?.text = spannedText
                            }
                        }
                    }
                }

                override fun onFail(e: Exception) {
                    android.util.Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                }
            })
    }
    
    /**
     * 并行获取两种优惠券数据源，然后合并处理
     */
    private fun loadCouponsFromBothSources(userId: String) {
        // Both listeners capture these locals. Success and failure both bump completedRequests, so
        // processCombinedCouponData runs once, inside whichever callback finishes second. A failed
        // source stays null and is skipped in the merge.
        var receivableCoupons: List<CouponsToBeReceivedApi.CouponInfo>? = null
        var myCoupons: List<ShowCouponsApi.CouponInfo>? = null
        var completedRequests = 0
        
        // 请求1：获取可领取优惠券
        EasyHttp.post(this)
            .api(CouponsToBeReceivedApi().setUserId(userId))
            .request(object : OnHttpListener<HttpData<List<CouponsToBeReceivedApi.CouponInfo>>> {
                override fun onSucceed(result: HttpData<List<CouponsToBeReceivedApi.CouponInfo>>?) {
                    receivableCoupons = result?.data
                    completedRequests++
                    if (completedRequests == 2) {
                        // 两个请求都完成了，合并处理数据
                        processCombinedCouponData(receivableCoupons, myCoupons)
                    }
                }

                override fun onFail(e: Exception) {
                    completedRequests++
                    if (completedRequests == 2) {
                        processCombinedCouponData(receivableCoupons, myCoupons)
                    }
                }
            })
        
        // 请求2：获取我的优惠券
        EasyHttp.post(this)
            .api(ShowCouponsApi().setUserAccountId(userId).setState("0"))
            .request(object : OnHttpListener<HttpData<List<ShowCouponsApi.CouponInfo>>> {
                override fun onSucceed(result: HttpData<List<ShowCouponsApi.CouponInfo>>?) {
                    myCoupons = result?.data
                    completedRequests++
                    if (completedRequests == 2) {
                        // 两个请求都完成了，合并处理数据
                        processCombinedCouponData(receivableCoupons, myCoupons)
                    }
                }

                override fun onFail(e: Exception) {
                    completedRequests++
                    if (completedRequests == 2) {
                        processCombinedCouponData(receivableCoupons, myCoupons)
                    }
                }
            })
    }
    
    /**
     * 处理合并后的优惠券数据
     */
    internal fun processCombinedCouponData(
        receivableCoupons: List<CouponsToBeReceivedApi.CouponInfo>?,
        myCoupons: List<ShowCouponsApi.CouponInfo>?
    ) {
        // Receivable coupons are added before owned ones. maxByOrNull keeps the first of equal
        // amounts, so list order decides ties in autoSelectBestCoupon.
        val combinedCoupons = mutableListOf<CouponBean>()
        
        android.util.Log.d("OrderCheckoutActivity", "开始处理优惠券数据: 可领取${receivableCoupons?.size ?: 0}个, 我的优惠券${myCoupons?.size ?: 0}个")
        
        // 处理可领取的优惠券
        receivableCoupons?.forEachIndexed { index, receivableCoupon ->
            android.util.Log.d("OrderCheckoutActivity", "处理第${index + 1}个可领取优惠券")
            val couponBean = convertToCouponBean(receivableCoupon, true)
            combinedCoupons.add(couponBean)
        }
        
        // 处理我的优惠券
        myCoupons?.forEachIndexed { index, myCoupon ->
            android.util.Log.d("OrderCheckoutActivity", "处理第${index + 1}个我的优惠券")
            val couponBean = convertToCouponBean(myCoupon, false)
            combinedCoupons.add(couponBean)
        }
        
        // 保存所有可用优惠券
        allAvailableCoupons = combinedCoupons
        
        android.util.Log.d("OrderCheckoutActivity", "优惠券数据处理完成: 可领取${receivableCoupons?.size ?: 0}个, 可使用${myCoupons?.size ?: 0}个, 总计${combinedCoupons.size}张")
        
        // 打印每个优惠券的详细信息
        combinedCoupons.forEachIndexed { index, coupon ->
            android.util.Log.d("OrderCheckoutActivity", 
                "优惠券${index + 1}: ID=${coupon.id}, 名称=${coupon.title}, 金额=${coupon.amount}, 最低消费=${coupon.minAmount}, 状态=${if (coupon.isClaimed) "已领取" else "可领取"}")
        }
        
        // 自动选择最佳优惠券
        autoSelectBestCoupon(combinedCoupons)
    }
    
    /**
     * 转换可领取优惠券为CouponBean
     */
    private fun convertToCouponBean(coupon: CouponsToBeReceivedApi.CouponInfo, isReceivable: Boolean): CouponBean {
        // Receivable coupons get status 0 and isClaimed false. autoSelectBestCoupon demands status
        // 1, so these are never applied automatically; only coupons from the owned list can be.
        // Scope falls back to 2 when the server sends none.
        val couponBean = CouponBean(
            id = coupon.id ?: "",
            title = coupon.getName() ?: "",
            subtitle = coupon.getDetail() ?: "",
            amount = parseAmount(coupon.getCondition()),
            minAmount = parseMinAmount(coupon.getCondition()),
            isClaimed = false,
            isUsed = false,
            startTime = parseTime(coupon.effectiveBegin),
            endTime = parseTime(coupon.effectiveEnd),
            status = 0,
            scope = coupon.getScope() ?: 2
        )
        android.util.Log.d("OrderCheckoutActivity", "可领取优惠券信息: ID=${couponBean.id}, 名称=${couponBean.title}, 金额=${couponBean.amount}, 最低消费=${couponBean.minAmount}, condition=${coupon.getCondition()}")
        return couponBean
    }
    
    /**
     * 转换我的优惠券为CouponBean
     */
    private fun convertToCouponBean(coupon: ShowCouponsApi.CouponInfo, isReceivable: Boolean): CouponBean {
        val innerCoupon = coupon.coupon
        android.util.Log.d("OrderCheckoutActivity", "我的优惠券原始数据: couponId=${coupon.couponId}, realState=${coupon.realState}")
        android.util.Log.d("OrderCheckoutActivity", "内部优惠券对象: innerCoupon=${innerCoupon}")
        if (innerCoupon != null) {
            android.util.Log.d("OrderCheckoutActivity", "内部优惠券详情: ID=${innerCoupon.id}, 名称=${innerCoupon.name}, condition=${innerCoupon.condition}")
        }
        
        // The id prefers the nested coupon's id, then the outer couponId, then an empty string.
        // Only realState 0 yields status 1 with isUsed false; any other value marks the coupon
        // unusable.
        val couponBean = CouponBean(
            id = innerCoupon?.id ?: coupon.couponId ?: "",
            title = innerCoupon?.name ?: "",
            subtitle = innerCoupon?.detail ?: "",
            amount = parseAmount(innerCoupon?.condition),
            minAmount = parseMinAmount(innerCoupon?.condition),
            isClaimed = true, // 我的优惠券都是已领取的
            isUsed = coupon.realState != 0, // realState == 0 表示可用
            startTime = parseTime(innerCoupon?.effectiveBegin),
            endTime = parseTime(innerCoupon?.effectiveEnd),
            status = if (coupon.realState == 0) 1 else 2, // 1-可用，2-不可用
            scope = innerCoupon?.scope ?: 2
        )
        android.util.Log.d("OrderCheckoutActivity", "我的优惠券转换结果: ID=${couponBean.id}, 名称=${couponBean.title}, 金额=${couponBean.amount}, 最低消费=${couponBean.minAmount}")
        return couponBean
    }
    
    /**
     * 解析优惠券金额
     */
    private fun parseAmount(condition: String?): Double {
        // The condition is split on '-', with the second part as the discount and the first as the
        // minimum spend. "100-20" gives 20.00 here and 100.00 in parseMinAmount. A string with no
        // '-' gives 0.0 here. A non-numeric part throws NumberFormatException, which is caught and
        // yields 0.0. HALF_UP turns "20.005" into 20.01.
        if (condition.isNullOrEmpty()) return 0.0
        
        val parts = condition.split("-")
        if (parts.size >= 2) {
            return try {
                // 使用BigDecimal进行精确计算，避免浮点数精度问题
                java.math.BigDecimal(parts[1]).setScale(2, java.math.RoundingMode.HALF_UP).toDouble()
            } catch (e: Exception) {
                android.util.Log.w("OrderCheckoutActivity", "解析优惠券金额失败: $condition", e)
                0.0
            }
        }
        return 0.0
    }
    
    /**
     * 解析最低消费金额
     */
    private fun parseMinAmount(condition: String?): Double {
        if (condition.isNullOrEmpty()) return 0.0
        
        // split always returns at least one element, so this branch is always taken once null and
        // empty input are ruled out. "50" alone gives a minimum of 50.00.
        val parts = condition.split("-")
        if (parts.isNotEmpty()) {
            return try {
                // 使用BigDecimal进行精确计算，避免浮点数精度问题
                java.math.BigDecimal(parts[0]).setScale(2, java.math.RoundingMode.HALF_UP).toDouble()
            } catch (e: Exception) {
                android.util.Log.w("OrderCheckoutActivity", "解析最低消费金额失败: $condition", e)
                0.0
            }
        }
        return 0.0
    }
    
    /**
     * 解析时间
     */
    private fun parseTime(timeStr: String?): Long {
        // A new formatter is built per call, so no SimpleDateFormat instance is shared. Text that
        // does not fit the pattern throws ParseException, which is caught and yields 0L. Times are
        // read in the device's default time zone.
        if (timeStr.isNullOrEmpty()) return 0L
        
        return try {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            format.parse(timeStr)?.time ?: 0L
        } catch (e: Exception) {
            android.util.Log.w("OrderCheckoutActivity", "解析时间失败: $timeStr", e)
            0L
        }
    }
    
    /**
     * 智能默认选择最佳优惠券
     */
    private fun autoSelectBestCoupon(coupons: List<CouponBean>) {
        // 获取订单商品总价
        val orderTotalPrice = calculateOrderSubtotal()
        
        // An empty or zero-priced order gets no automatic coupon. An applied discount from earlier
        // is left as it was.
        if (orderTotalPrice <= 0) {
            android.util.Log.d("OrderCheckoutActivity", "订单总价为0，无法匹配优惠券")
            return
        }
        
        android.util.Log.d("OrderCheckoutActivity", "开始智能匹配优惠券，订单总价: $orderTotalPrice")
        
        // 查找所有满足条件的优惠券
        val suitableCoupons = coupons.mapIndexed { index, coupon ->
            val isAvailable = coupon.status == 1 && !coupon.isUsed && orderTotalPrice >= coupon.minAmount
            // The scope check runs for every coupon, including ones already rejected above, so its
            // log lines appear for all of them.
            val isTypeAllowed = isProductTypeAllowedForCoupon(coupon)
            
            if (isAvailable && isTypeAllowed) {
                android.util.Log.d("OrderCheckoutActivity", "可用优惠券: ${coupon.title}, scope=${coupon.scope}, 金额=${coupon.amount}")
                index to coupon
            } else {
                if (!isAvailable) {
                    android.util.Log.d("OrderCheckoutActivity", "优惠券不可用: ${coupon.title}, 状态=${coupon.status}, 已使用=${coupon.isUsed}, 最低消费=${coupon.minAmount}")
                } else if (!isTypeAllowed) {
                    android.util.Log.d("OrderCheckoutActivity", "优惠券商品类型不匹配: ${coupon.title}, scope=${coupon.scope}")
                }
                null
            }
        }.filterNotNull()
        
        // With no match, the current discount stays untouched rather than being cleared.
        if (suitableCoupons.isEmpty()) {
            android.util.Log.d("OrderCheckoutActivity", "没有可用的优惠券")
            return
        }
        
        // 选择优惠价值最高的优惠券
        val bestCoupon = suitableCoupons.maxByOrNull { it.second.amount }
        
        bestCoupon?.let { (index, coupon) ->
            android.util.Log.d("OrderCheckoutActivity", "找到最佳优惠券: ${coupon.title}, 优惠金额: ${coupon.amount}")
            
            // 应用优惠券
            applyCouponToOrder(coupon)
        }
    }
    
    /**
     * 检查商品类型是否适用于优惠券
     */
    private fun isProductTypeAllowedForCoupon(coupon: CouponBean): Boolean {
        // Scope 1 always passes. Scope 2 needs at least one blind-box item in the order. Scope 3
        // needs none. Any other value fails. A mixed order therefore passes scope 2 and fails
        // scope 3.
        return when (coupon.scope) {
            1 -> { // 全场(包括盲盒)
                android.util.Log.d("OrderCheckoutActivity", "全场通用优惠券: ${coupon.title}")
                true // 全场优惠券总是适用
            }
            2 -> { // 盲盒专用
                val hasBlindBox = hasBlindBoxProducts()
                android.util.Log.d("OrderCheckoutActivity", "盲盒专用优惠券: ${coupon.title}, 订单包含盲盒商品: $hasBlindBox")
                hasBlindBox
            }
            3 -> { // 非盲盒专用
                val hasBlindBox = hasBlindBoxProducts()
                android.util.Log.d("OrderCheckoutActivity", "非盲盒专用优惠券: ${coupon.title}, 订单包含盲盒商品: $hasBlindBox")
                !hasBlindBox
            }
            else -> {
                android.util.Log.d("OrderCheckoutActivity", "未知scope类型: ${coupon.scope}, 默认不适用")
                false // 默认不适用
            }
        }
    }
    
    /**
     * 检查订单中是否包含盲盒商品
     */
    private fun hasBlindBoxProducts(): Boolean {
        // One matching item is enough: a commodityId starting with "BB" in any case, or a title
        // containing 盲盒.
        val hasBlindBox = selectedItems.any { item ->
            // 检查商品是否为盲盒商品
            item.commodityId.startsWith("BB", ignoreCase = true) ||
            item.title.contains("盲盒", ignoreCase = true)
        }
        
        android.util.Log.d("OrderCheckoutActivity", "订单包含盲盒商品检查: 结果=$hasBlindBox")
        selectedItems.forEach { item ->
            android.util.Log.d("OrderCheckoutActivity", "商品检查: ${item.title}, ID: ${item.commodityId}")
        }
        
        return hasBlindBox
    }

    /**
     * 计算订单商品小计（不包含运费和优惠）
     */
    private fun calculateOrderSubtotal(): Double {
        // A plain Double sum, so binary fractions leak in: price 0.1 with quantity 3 gives
        // 0.30000000000000004. Only calculateTotalAmount rounds this to two places.
        return selectedItems.sumOf { it.price * it.quantity }
    }

    /**
     * 获取Intent传递过来的数据
     */
    private fun getIntentData() {
        // 获取选中的商品列表
        intent.getParcelableArrayListExtra<ShoppingCartBean>(EXTRA_SELECTED_ITEMS)?.let { items ->
            selectedItems.clear()
            // When the extra is absent, the list stays empty and the adapter is not fed.
            // submitOrder then refuses with the empty-cart toast. The address extra below is only
            // logged; loadDeliveryAddress reads it again.
            selectedItems.addAll(items)
            orderAdapter.setData(selectedItems)
        }
        
        // 获取从地址列表页面选择的地址
        intent.getParcelableExtra<AddressBean>(EXTRA_SELECTED_ADDRESS)?.let { selectedAddress ->
            android.util.Log.d("OrderCheckoutActivity", "接收到传入地址: ${selectedAddress.name}")
        }
    }

    /**
     * 加载收货地址
     * 从数据源获取地址列表，优先使用传入的地址，否则使用默认地址
     */
    private fun loadDeliveryAddress() {
        // 避免重复加载地址数据
        if (hasLoadedAddress) {
            android.util.Log.d("OrderCheckoutActivity", "地址数据已加载，跳过重复请求")
            return
        }
        hasLoadedAddress = true
        
        // 获取传入的地址
        val passedAddress = intent.getParcelableExtra<AddressBean>(EXTRA_SELECTED_ADDRESS)
        
        android.util.Log.d("OrderCheckoutActivity", "开始加载地址，传入地址: ${passedAddress?.name}")
        
        // 获取地址列表
        EasyHttp.post(this)
            .api(GetAddressListApi()
                .setUserAccount(Constants.getCurrentUserId()))
            .request(object : OnHttpListener<HttpData<GetAddressListApi.Bean>> {
                // Entries whose isValid() is not true, including null, are dropped before the
                // choice. A passed address is used only if its id is in the filtered list.
                // Otherwise the one flagged default is used, else the first entry. Example: the
                // passed id is missing and the second entry is the default, so the second is
                // shown.
                override fun onSucceed(result: HttpData<GetAddressListApi.Bean>?) {
                    if (result?.data != null) {
                        // 转换API数据到前端实体类
                        val addressList = result.data?.filter { it.isValid() == true }?.map { 
                            convertToAddressBean(it) 
                        } ?: emptyList()

                        if (addressList.isNotEmpty()) {
                            // 如果有传入的地址，优先使用传入的地址
                            currentAddress = if (passedAddress != null) {
                                val foundAddress = addressList.find { it.id == passedAddress.id }
                                if (foundAddress != null) {
                                    android.util.Log.d("OrderCheckoutActivity", "匹配到传入地址: ${foundAddress.name}")
                                    foundAddress
                                } else {
                                    // 如果传入的地址在地址列表中找不到，使用默认地址
                                    android.util.Log.d("OrderCheckoutActivity", "未匹配到传入地址，选择默认地址")
                                    addressList.find { it.isDefault } ?: addressList.first()
                                }
                            } else {
                                // 没有传入地址时，使用默认地址
                                android.util.Log.d("OrderCheckoutActivity", "无传入地址，选择默认地址")
                                addressList.find { it.isDefault } ?: addressList.first()
                            }

                            // Both branches above return an element of a non-empty list, so
                            // currentAddress is non-null here.
                            displayAddressInfo(currentAddress!!)
                            android.util.Log.d("OrderCheckoutActivity", "加载地址成功，当前地址：${currentAddress?.name}")
                        } else {
                            // Covers a list that became empty after the validity filter.
                            // displayNoAddressInfo also clears currentAddress, so submitOrder will
                            // ask for an address.
                            displayNoAddressInfo()
                            android.util.Log.d("OrderCheckoutActivity", "地址列表为空，显示空地址页面")
                        }
                    } else {
                        displayNoAddressInfo()
                        android.util.Log.d("OrderCheckoutActivity", "地址数据为空")
                    }
                }

                // A failed load clears currentAddress through displayNoAddressInfo, so an address
                // chosen through onActivityResult before the failure arrives is dropped too.
                override fun onFail(e: Exception) {
                    android.util.Log.e("OrderCheckoutActivity", "加载地址数据失败", e)
                    toast("加载地址数据失败，请重试")
                    displayNoAddressInfo()
                }
            })
    }

    /**
     * 将API地址数据转换为前端地址实体类
     */
    private fun convertToAddressBean(apiAddress: GetAddressListApi.AddressInfo): AddressBean {
        // Null fields become empty strings or false. operateTime fills both timestamps because the
        // response gives only that one.
        return AddressBean(
            id = apiAddress.id ?: "",
            name = apiAddress.recipient ?: "",
            phone = apiAddress.recipientTel ?: "",
            province = apiAddress.province ?: "",
            city = apiAddress.city ?: "",
            district = apiAddress.area ?: "",
            detailAddress = apiAddress.detailAddress ?: "",
            isDefault = apiAddress.isDefault ?: false,
            createTime = apiAddress.operateTime ?: "",
            updateTime = apiAddress.operateTime ?: ""
        )
    }

    /**
     * 显示地址信息
     * @param address 收货地址信息
     */
    private fun displayAddressInfo(address: AddressBean) {
        // The filled and empty blocks are mutually exclusive, so one is shown and the other
        // hidden.
        llAddressInfo?.visibility = View.VISIBLE
        llNoAddressInfo?.visibility = View.GONE

        // 显示收货人姓名
        tvReceiverName?.text = address.name
        
        // 显示收货人电话
        tvReceiverPhone?.text = address.getFormattedPhone()
        
        // 显示收货地址
        tvReceiverAddress?.text = address.getFullAddress()
    }
    
    /**
     * 显示无地址信息状态
     */
    private fun displayNoAddressInfo() {
        llAddressInfo?.visibility = View.GONE
        llNoAddressInfo?.visibility = View.VISIBLE
        // Clearing the field here is what makes submitOrder stop at the address check.
        currentAddress = null
    }

    /**
     * 切换协议同意状态
     */
    private fun toggleAgreementState() {
        isAgreed = !isAgreed
        // The icon is redrawn from the flag after each flip, so the two always match.
        updateAgreementUI()
        android.util.Log.d("OrderCheckoutActivity", "切换同意状态: $isAgreed")
    }

    /**
     * 更新协议同意UI
     */
    private fun updateAgreementUI() {
        val iconRes = if (isAgreed) {
            R.drawable.ic_cart_radio_checked
        } else {
            R.drawable.ic_cart_radio_unchecked
        }
        ivCartRadio?.setImageResource(iconRes)
    }

    /**
     * 更新UI显示
     * 计算并显示订单总金额、商品数量等信息
     */
    private fun updateUI() {
        // The item count sums quantities, while updateGoodsDisplayState compares distinct rows.
        // Two rows of quantity 3 and 2 show 共5件商品 and no expand control.
        val itemCount = selectedItems.sumOf { it.quantity }
        
        // 商品小计（所有商品价格之和）
        val subtotal = selectedItems.sumOf { it.price * it.quantity }
        
        // 总金额 = 商品小计 + 运费 - 优惠券折扣
        val totalAmount = calculateTotalAmount(subtotal, deliveryFee, couponDiscount)

        // 更新商品数量显示
        tvItemCount?.text = "共${itemCount}件商品"
        tvGoodItemCount?.text = "共${itemCount}件商品"
        
        // 更新优惠显示
        tvGoodItemCoupon?.text = "共优惠${TextFormatUtils.formatSimplePrice(couponDiscount)}元"
        
        // 更新总金额显示
        tvGoodTotalAmount?.text = "合计:${TextFormatUtils.formatSimplePrice(totalAmount)}"

        // 更新配送方式和费用
        tvDeliveryMethod?.text = "快递"
        // Any fee above zero is shown as a formatted price. Zero or less shows 包邮.
        tvDeliveryFee?.text = if (deliveryFee > 0) TextFormatUtils.formatSimplePrice(deliveryFee).toString() else "包邮"
        
        // 更新优惠券显示
        tvCouponDiscount?.text = if (couponDiscount > 0) {
            "-${TextFormatUtils.formatSimplePrice(couponDiscount)}"
        } else {
            "暂无可用优惠券"
        }
        
        tvTotalAmount?.text = TextFormatUtils.formatSimplePrice(totalAmount).toString()
        
        // 更新商品列表展示
        orderAdapter.setData(selectedItems)
        
        // 更新商品展示逻辑
        updateGoodsDisplayState()
        
        android.util.Log.d("OrderCheckoutActivity", "UI更新完成 - 总价: ¥${formatAmount(totalAmount)}, 商品数量: $itemCount, 商品小计: ¥${formatAmount(subtotal)}")
    }
    
    /**
     * 精确计算总金额，避免浮点数精度问题
     * @param subtotal 商品小计
     * @param deliveryFee 运费
     * @param couponDiscount 优惠券折扣
     * @return 精确计算的总金额
     */
    private fun calculateTotalAmount(subtotal: Double, deliveryFee: Double, couponDiscount: Double): Double {
        // toBigDecimal goes through the Double's decimal text, so 0.30000000000000004 becomes that
        // exact decimal. It is then rounded HALF_UP to 0.30. If anything here throws, the
        // unrounded Double arithmetic is returned instead.
        return try {
            // 使用BigDecimal进行精确计算
            val subtotalBD = subtotal.toBigDecimal()
            val deliveryFeeBD = deliveryFee.toBigDecimal()
            val couponDiscountBD = couponDiscount.toBigDecimal()
            
            val totalBD = subtotalBD.add(deliveryFeeBD).subtract(couponDiscountBD)
            
            // 设置精度为2位小数，使用四舍五入
            val result = totalBD.setScale(2, java.math.RoundingMode.HALF_UP)
            
            result.toDouble()
        } catch (e: Exception) {
            android.util.Log.w("OrderCheckoutActivity", "计算总金额时发生错误，使用普通计算: ${e.message}")
            subtotal + deliveryFee - couponDiscount
        }
    }
    
    /**
     * 格式化金额显示，避免精度问题
     * @param amount 金额
     * @return 格式化后的金额字符串
     */
    private fun formatAmount(amount: Double): String {
        // 如果金额是整数，不显示小数点
        return if (amount == amount.toInt().toDouble()) {
            // Whole amounts lose their decimals and others keep two: 25.0 becomes "25" and 25.5
            // becomes "25.50". In this class the result only feeds log lines.
            amount.toInt().toString()
        } else {
            // 保留2位小数
            String.format("%.2f", amount)
        }
    }

    /**
     * 提交订单
     * 验证数据并创建支付订单
     */
    private fun submitOrder() {
        // 验证收货地址
        if (currentAddress == null) {
            // The checks run in a fixed order: address, then agreement, then items. A missing
            // address is reported before the agreement dialog can appear.
            toast("请先选择收货地址")
            return
        }

        // isAgreed is false on this path, so confirming the dialog sets it to true and updates the
        // icon. Submission does not continue; the user has to tap the button again.
        if (!isAgreed) {
            // 显示授权对话框
            CommonConfirmDialog.Builder(getContext())
                .setMallOrderRulesStyle()
                .setListener(object : CommonConfirmDialog.OnListener {
                    override fun onConfirm(dialog: BaseDialog?) {
                        // 用户确认同意
                        isAgreed = !isAgreed
                        updateAgreementUI()
                    }

                    override fun onCancel(dialog: BaseDialog?) {
                        // 用户取消，不执行任何操作
                    }
                })
                .show()
            return
        }

        // 验证商品列表
        if (selectedItems.isEmpty()) {
            // Also guards queryAlipayOrderStr, which reads selectedItems[0].
            toast("购物车为空，无法提交订单")
            return
        }

        // 创建支付订单
        createPaymentOrder()
    }
    
    /**
     * 创建支付订单
     */
    private fun createPaymentOrder() {
        // 计算支付金额
        val subtotal = selectedItems.sumOf { it.price * it.quantity }
        // The same subtotal + delivery − discount formula is repeated in queryAlipayOrderStr,
        // buildOrderData and the refund branch. None of them goes through calculateTotalAmount's
        // two-place rounding.
        val payAmount = subtotal + deliveryFee - couponDiscount
        
        android.util.Log.d("OrderCheckoutActivity", "创建付款订单 - 金额: $payAmount, 订单类型: 1")
        
        EasyHttp.post(this)
            .api(CreatePaymentOrderApi().apply {
                setAmount(payAmount)
                setOrderType(1)
            })
            .request(object : OnHttpListener<HttpData<CreatePaymentOrderApi.Bean>> {
                override fun onSucceed(result: HttpData<CreatePaymentOrderApi.Bean>?) {
                    val paymentData = result?.data
                    if (paymentData != null) {
                        // The payment order's Id is passed on as the out trade number. The same id
                        // is later used to query the trade status and to update the payment
                        // status, so all three refer to one payment.
                        alipayCode = paymentData.payment_code
                        payCode = paymentData.Id
                        android.util.Log.d("OrderCheckoutActivity", "创建付款订单成功 - alipay_code: $alipayCode, pay_code: $payCode")
                        
                        // 支付订单创建成功后，调用支付宝支付流程
                        queryAlipayOrderStr(paymentData.Id)
                    } else {
                        toast("创建付款订单失败，请重试")
                        android.util.Log.e("OrderCheckoutActivity", "创建付款订单失败：返回数据为空")
                    }
                }

                override fun onFail(e: Exception) {
                    toast("创建付款订单失败，请重试")
                    android.util.Log.e("OrderCheckoutActivity", "创建付款订单失败", e)
                }
            })
    }
    
    /**
     * 构建订单数据
     */
    private fun buildOrderData(): AddOrderApi {
        // One timestamp serves as both order time and pay time. The raw subtotal goes in as the
        // total price, and subtotal + delivery − discount goes in as the actual fee.
        val nowDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val subtotal = selectedItems.sumOf { it.price * it.quantity }
        val retainage = 0.0
        val totalPrice = subtotal + deliveryFee - couponDiscount
        val totalNum = selectedItems.sumOf { it.quantity }

        // One line per cart row, with skuId sent as blindId and price as both price fields. Every
        // line carries the whole order's couponDiscount, not a share of it.
        val commodityMsgList = selectedItems.map { item ->
            AddOrderApi.CommodityMsg(
                actualFee = retainage,
                blindId = item.skuId,
                contentPrice = item.price,
                contentSpecialPrice = item.price,
                coupon = couponDiscount,
                number = item.quantity,
                state = 1,
                type = 1
            )
        }

        // The pay code comes from alipayCode, which queryOrderInfo has set to the trade's
        // out_trade_no by the time this runs. The coupon id is null when no coupon is applied.
        return AddOrderApi()
            .setUserAccount(Constants.getCurrentUserId())
            .setPayCode(alipayCode ?: "")
            .setOrderTime(nowDate)
            .setOrderType(2)
            .setSource(2)
            .setNum(totalNum)
            .setPayTime(nowDate)
            .setPayWay(2)
            .setTotalPrice(subtotal)
            .setCoupon(selectedCoupon?.id)
            .setReservationFee(0.0)
            .setActualFee(totalPrice)
            .setRetainage(retainage)
            .setTransportationExpenses(deliveryFee)
            .setRemark("")
            .setPayState(1)
            .setState(1)
            .setAddress(currentAddress?.id ?: "")
            .setWeixinNum("")
            .setCommodityMsg(commodityMsgList)
    }
    
    /**
     * 删除已下单的购物车商品
     */
    private fun deleteCartItems(orderId: String) {
        // 如果没有选中的商品，直接跳转到支付状态页面
        if (selectedItems.isEmpty()) {
            // Navigation happens on every path through this method, whether the list is empty or
            // deletion succeeds or fails. The final step after a placed order never depends on
            // clearing the cart.
            android.util.Log.d("OrderCheckoutActivity", "没有需要删除的购物车商品")
            navigateToPaymentStatus(orderId)
            return
        }
        
        // 获取选中商品的SKU ID列表
        val skuIds = selectedItems.map { it.skuId }
        
        // Rows are deleted by SKU id, so every cart entry with one of these SKUs is named in the
        // request.
        android.util.Log.d("OrderCheckoutActivity", "开始删除购物车商品，SKU IDs: $skuIds")
        
        // 删除购物车商品
        EasyHttp.post(this)
            .api(ShoppingCartDeleteApi()
                .setSkuIds(skuIds))
            .request(object : OnHttpListener<HttpData<ShoppingCartDeleteApi.Bean>> {
                override fun onSucceed(result: HttpData<ShoppingCartDeleteApi.Bean>?) {
                    android.util.Log.d("OrderCheckoutActivity", "购物车商品删除成功: ${result?.message}")
                    // 无论删除是否成功，都跳转到支付状态页面
                    navigateToPaymentStatus(orderId)
                }

                override fun onFail(e: Exception) {
                    android.util.Log.e("OrderCheckoutActivity", "购物车商品删除失败", e)
                    // 即使删除失败，也跳转到支付状态页面，避免阻塞用户体验
                    navigateToPaymentStatus(orderId)
                }
            })
    }
    
    /**
     * 调用支付宝支付流程
     */
    private fun queryAlipayOrderStr(paymentOrderId: String) {
        // submitOrder guarantees at least one row, so index 0 is present. The name counts rows,
        // not quantities: three rows starting with "T恤" give "T恤等3件商品".
        val subtotal = selectedItems.sumOf { it.price * it.quantity }
        val db = subtotal + deliveryFee - couponDiscount
        val productName = if (selectedItems.size == 1) {
            selectedItems[0].title
        } else {
            "${selectedItems[0].title}等${selectedItems.size}件商品"
        }
        val productDetails = "商品订单 - $productName"
        
        android.util.Log.d("OrderCheckoutActivity", "开始查询支付宝订单字符串 - 订单号: $paymentOrderId, 金额: $db, 商品: $productName")
        
        EasyHttp.post(this)
            .api(QueryAlipayOrderStrApi().apply {
                setOutTradeNo(paymentOrderId)
                setTotalAmount(if (!Constants.isTestPayEnabled) 0.01 else db)
                setSubject(productName)
                setBody(productDetails)
            })
            .request(object : OnHttpListener<HttpData<QueryAlipayOrderStrApi.Bean>> {
                // A null body stops the flow with a toast. The payment order created earlier is
                // left as it is.
                override fun onSucceed(result: HttpData<QueryAlipayOrderStrApi.Bean>?) {
                    if (result?.data != null) {
                        val orderStrBean = result.data
                        android.util.Log.d("OrderCheckoutActivity", "查询支付宝订单字符串成功，开始发起支付")
                        
                        // 发起支付宝支付
                        startAlipayPayment(paymentOrderId, orderStrBean!!)
                    } else {
                        toast("获取支付信息失败，请重试")
                        android.util.Log.e("OrderCheckoutActivity", "获取支付信息失败：返回数据为空")
                    }
                }

                override fun onFail(e: Exception) {
                    toast("获取支付信息失败，请重试")
                    android.util.Log.e("OrderCheckoutActivity", "查询支付宝订单字符串失败", e)
                }
            })
    }
    
    /**
     * 发起支付宝支付
     */
    internal fun startAlipayPayment(paymentOrderId: String, orderStrBean: QueryAlipayOrderStrApi.Bean) {
        // The try only covers exceptions thrown while starting the payment. Failures reported
        // later arrive through the callback. UI work inside the callbacks is posted with
        // runOnUiThread so it runs on the main thread, whatever thread the manager calls back on.
        try {
            android.util.Log.d("OrderCheckoutActivity", "发起支付宝支付，订单ID: $paymentOrderId")
            
            // 使用支付宝支付管理器发起支付
            val alipayManager = AlipayPaymentManager(this)
            alipayManager.pay(orderStrBean.orderStr, object : AlipayPaymentManager.PaymentCallback {
                override fun onPaySuccess(payResult: PayResult) {
                    android.util.Log.d("OrderCheckoutActivity", "支付宝支付成功: $payResult")
                    // The client result alone does not place the order. queryOrderInfo asks the
                    // server for the trade status and submits the order only on success.
                    // updatePaymentStatus is started alongside it, not after it.
                    runOnUiThread {
                        toast("支付成功")
                        // 调用查询支付宝订单信息接口，等待支付完成的回调
                        queryOrderInfo(paymentOrderId)
                        // 更新支付状态
                        updatePaymentStatus(paymentOrderId)
                    }
                }

                // Failure also reports the payment status. Cancel and processing only show a
                // toast, and nothing retries or queries the trade.
                override fun onPayFailed(payResult: PayResult, errorMsg: String) {
                    android.util.Log.e("OrderCheckoutActivity", "支付宝支付失败: $payResult - $errorMsg")
                    runOnUiThread {
                        toast("支付失败: $errorMsg")
                    }
                    // 支付失败时更新状态
                    updatePaymentStatus(paymentOrderId)
                }

                override fun onPayCancel(payResult: PayResult) {
                    android.util.Log.d("OrderCheckoutActivity", "支付宝支付取消: $payResult")
                    runOnUiThread {
                        toast("支付已取消")
                    }
                }

                override fun onPayProcessing(payResult: PayResult) {
                    android.util.Log.d("OrderCheckoutActivity", "支付宝支付处理中: $payResult")
                    runOnUiThread {
                        toast("支付处理中...")
                    }
                }
            })
            
        } catch (e: Exception) {
            android.util.Log.e("OrderCheckoutActivity", "发起支付宝支付异常", e)
            toast("支付异常: ${e.message}")
        }
    }
    
    /**
     * 查询支付宝订单信息
     */
    private fun queryOrderInfo(paymentOrderId: String) {
        android.util.Log.d("OrderCheckoutActivity", "查询支付宝订单信息，订单ID: $paymentOrderId")
        
        EasyHttp.post(this)
            .api(QueryOrderInfoApi().setOutTradeNo(paymentOrderId))
            .request(object : OnHttpListener<HttpData<QueryOrderInfoApi.Bean>> {
                override fun onSucceed(result: HttpData<QueryOrderInfoApi.Bean>?) {
                    android.util.Log.d("OrderCheckoutActivity", "查询订单信息API调用成功")
                    
                    // Each null level, from result to data, ends with a toast and no order. The
                    // user has paid at this point, but no final order is sent.
                    if (result != null) {
                        val orderData = result.data
                        if (orderData != null) {
                            android.util.Log.d("OrderCheckoutActivity", "查询订单信息成功 - 完整数据: $orderData")
                            android.util.Log.d("OrderCheckoutActivity", "交易状态: ${orderData.trade_status}")
                            android.util.Log.d("OrderCheckoutActivity", "商户订单号: ${orderData.out_trade_no}")
                            android.util.Log.d("OrderCheckoutActivity", "支付宝交易号: ${orderData.trade_no}")
                            android.util.Log.d("OrderCheckoutActivity", "支付金额: ${orderData.buyer_pay_amount}")
                            
                            // Only TRADE_SUCCESS and TRADE_FINISHED lead to submitFinalOrder.
                            // WAIT_BUYER_PAY and TRADE_CLOSED only inform the user, and anything
                            // else asks them to contact support.
                            when (orderData.trade_status) {
                                "TRADE_SUCCESS", "TRADE_FINISHED" -> {
                                    android.util.Log.d("OrderCheckoutActivity", "支付成功，准备提交最终订单")
                                    // 更新alipayCode和payCode
                                    alipayCode = orderData.out_trade_no
                                    // From here on, alipayCode names the merchant trade and
                                    // payCode the Alipay trade. buildOrderData and the refund
                                    // branch read these values.
                                    payCode = orderData.trade_no
                                    // 提交最终订单
                                    submitFinalOrder()
                                }
                                "WAIT_BUYER_PAY" -> {
                                    android.util.Log.w("OrderCheckoutActivity", "订单等待买家付款")
                                    toast("订单等待付款，请完成支付")
                                }
                                "TRADE_CLOSED" -> {
                                    android.util.Log.w("OrderCheckoutActivity", "订单已关闭")
                                    toast("订单已关闭，请重新下单")
                                }
                                else -> {
                                    android.util.Log.w("OrderCheckoutActivity", "未知的支付状态: ${orderData?.trade_status}")
                                    toast("支付状态异常(${orderData?.trade_status})，请联系客服")
                                }
                            }
                        } else {
                            android.util.Log.e("OrderCheckoutActivity", "查询订单信息失败：返回数据为空")
                            toast("查询订单信息失败，数据为空")
                        }
                    } else {
                        android.util.Log.e("OrderCheckoutActivity", "查询订单信息失败：result为null")
                        toast("查询订单信息失败，请重试")
                    }
                }

                override fun onFail(e: Exception) {
                    android.util.Log.e("OrderCheckoutActivity", "查询订单信息API调用失败", e)
                    toast("查询订单信息失败，请检查网络连接")
                }
            })
    }
    
    /**
     * 提交最终订单
     */
    private fun submitFinalOrder() {
        android.util.Log.d("OrderCheckoutActivity", "提交最终订单")
        
        // 构建订单数据
        val signUpRequest = buildOrderData()
        
        EasyHttp.post(this)
            .api(signUpRequest)
            .request(object : OnHttpListener<HttpData<AddOrderApi.Bean>> {
                // The body code is read even on a successful HTTP call, and a missing result
                // counts as 0. Only 517 is handled as a failed placement, which triggers a refund
                // keyed by alipayCode.
                override fun onSucceed(result: HttpData<AddOrderApi.Bean>?) {
                    // 直接读取API返回的code值
                    val httpCode = result?.code ?: 0
                    
                    when (httpCode) {
                        517 -> {
                            // 下单失败，发起退款
                            ToastUtils.show(result?.message)
                            val totalPrice = selectedItems.sumOf { it.price * it.quantity } + deliveryFee - couponDiscount
                            updatePaymentStatusWithType(alipayCode?: "", if (!Constants.isTestPayEnabled) 0.01 else totalPrice)
                        }
                        else -> {
                            // Any other code counts as placed only if data carries an orderId.
                            // Otherwise the user sees a failure toast and no refund is requested.
                            if (result?.data != null) {
                                val orderId = result.data?.orderId
                                if (orderId != null) {
                                    toast("订单提交成功")
                                    android.util.Log.d("OrderCheckoutActivity", "最终订单提交成功，订单ID: $orderId")
                                    
                                    // 保存订单ID
                                    currentOrderId = orderId
                                    
                                    // 删除已下单的购物车商品
                                    deleteCartItems(orderId)
                                    
                                    // Started right after deleteCartItems, which may already have
                                    // finished the activity when the cart list is empty.
                                    reportMediaData("pay", orderId)
                                } else {
                                    toast("订单提交失败，请重试")
                                    android.util.Log.e("OrderCheckoutActivity", "最终订单提交失败：返回数据为空")
                                }
                            } else {
                                toast("订单提交失败，请重试")
                                android.util.Log.e("OrderCheckoutActivity", "最终订单提交失败：返回数据为空")
                            }
                        }
                    }
                }

                override fun onFail(e: Exception) {
                    toast("订单提交失败，请重试")
                    android.util.Log.e("OrderCheckoutActivity", "最终订单提交失败", e)
                }
            })
    }
    
    /**
     * 跳转到支付状态页面
     */
    private fun navigateToPaymentStatus(orderId: String) {
        // paymentSuccess is always true here, since this is reached only after the order was
        // accepted. finish keeps the back button from returning to a paid checkout.
        android.util.Log.d("OrderCheckoutActivity", "跳转到支付状态页面，订单ID: $orderId")
        
        // 跳转到支付状态页面，成功支付
        PaymentStatusActivity.start(this, paymentSuccess = true, orderId = orderId)
        
        // 关闭当前页面
        finish()
    }

    /**
     * 处理Activity返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK, and other request codes, leave the address unchanged. The
        // address is read under the key "selectedAddress".
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_ADDRESS_LIST -> {
                    // 处理地址选择结果
                    val selectedAddress = data?.getParcelableExtra<AddressBean>("selectedAddress")
                    if (selectedAddress != null) {
                        // The returned address replaces the loaded one directly, without checking
                        // it against the server list as loadDeliveryAddress does.
                        currentAddress = selectedAddress
                        displayAddressInfo(currentAddress!!)
                        android.util.Log.d("OrderCheckoutActivity", "选择地址成功：${currentAddress?.name}")
                        // 地址选择成功后，不需要重置hasLoadedAddress标志，因为已经更新了地址
                    } else {
                        // 如果没有选择地址，可能用户取消了操作，重置标志以允许重新加载
                        hasLoadedAddress = false
                        android.util.Log.d("OrderCheckoutActivity", "未选择地址，重置加载标志")
                    }
                }
            }
        }
    }
    
    /**
     * 切换商品展示状态（展开/收起）
     */
    private fun toggleGoodsExpansion() {
        // Only the display mode changes. The list and totals stay as they are.
        isGoodsExpanded = !isGoodsExpanded
        updateGoodsDisplayState()
        android.util.Log.d("OrderCheckoutActivity", "切换商品展示状态: ${if (isGoodsExpanded) "展开" else "收起"}")
    }
    
    /**
     * 更新商品展示状态
     * 根据商品数量和展开状态控制列表显示
     */
    private fun updateGoodsDisplayState() {
        val totalItemCount = selectedItems.size
        
        // Rows are counted, not quantities. With three rows collapsed, the adapter shows 2 and the
        // label reads 展开(共N件商品), where N is the total quantity. Expanded, the arrow turns 180
        // degrees and all rows show.
        if (totalItemCount <= defaultItemCount) {
            // 商品数量不超过默认展示数量，隐藏展开收起按钮，显示所有商品
            llOrderCheckeMoreGood?.visibility = View.GONE
            orderAdapter.setDisplayMode(true, selectedItems.size)
        } else {
            // 商品数量超过默认展示数量，显示展开收起按钮
            llOrderCheckeMoreGood?.visibility = View.VISIBLE
            
            if (isGoodsExpanded) {
                // 展开状态：显示所有商品
                tvMoreGoodText?.text = "收起"
                ivMoreGoodIcon?.rotation = 180f
                orderAdapter.setDisplayMode(true, selectedItems.size)
            } else {
                // 收起状态：只显示默认数量的商品
                tvMoreGoodText?.text = "展开(共${selectedItems.sumOf { it.quantity }}件商品)"
                ivMoreGoodIcon?.rotation = 0f
                orderAdapter.setDisplayMode(false, defaultItemCount)
            }
        }
        
        android.util.Log.d("OrderCheckoutActivity", "商品展示状态更新: 总数=$totalItemCount, 展开=$isGoodsExpanded, 显示数量=${if (!isGoodsExpanded) minOf(totalItemCount, defaultItemCount) else totalItemCount}")
    }

    /**
     * 页面恢复时的处理
     */
    override fun onResume() {
        super.onResume()
        // Only logs. The address is not reloaded on return from other screens, because the address
        // list result comes through onActivityResult.
        android.util.Log.d("OrderCheckoutActivity", "页面恢复，当前地址状态: ${if (currentAddress != null) "已有地址" else "无地址"}")
    }
    
    /**
     * 更新支付状态
     */
    private fun updatePaymentStatus(paymentOrderId: String) {
        // Fire-and-forget: the outcome is only logged and does not affect the checkout flow.
        EasyHttp.post(this)
            .api(PaymentStatusUpdateApi().setPaymentOrderId(paymentOrderId))
            .request(object : OnHttpListener<HttpData<Any>> {
                override fun onSucceed(result: HttpData<Any>?) {
                    Log.d("OrderCheckoutActivity", "支付状态更新完成: ${result?.message}")
                }

                override fun onFail(e: Exception) {
                    Log.e("OrderCheckoutActivity", "支付状态更新失败", e)
                }
            })
    }

    /**
     * 获取接口配置
     */
    private fun loadPayConfig() {
        // The response is only logged. No value from it is stored or used elsewhere in this class.
        EasyHttp.post(this)
            .api(GetPayConfigApi())
            .request(object : OnHttpListener<HttpData<Any>> {
                override fun onSucceed(result: HttpData<Any>?) {
                    Log.d("OrderCheckoutActivity", "支付配置加载完成: ${result?.message}")
                }

                override fun onFail(e: Exception) {
                    Log.e("OrderCheckoutActivity", "支付配置加载失败", e)
                }
            })
    }
    
    
    /**
     * 更新支付状态(带refundAmount)
     */
    private fun updatePaymentStatusWithType(paymentOrderId: String, refundAmount: Double) {
        // Requests a refund for the given out trade number. Both outcomes call hideDialog. A body
        // that reports failure and a failed request both end with the same contact-support toast.
        EasyHttp.post(this)
            .api(RefundApi()
                .setOutTradeNo(paymentOrderId)
                .setRefundAmount(refundAmount))
            .request(object : OnHttpListener<HttpData<RefundApi.Bean>> {
                override fun onSucceed(result: HttpData<RefundApi.Bean>?) {
                    hideDialog()
                    // result 已经是 HttpData<RefundApi.Bean>?
                    if (result != null) {
                        if (result.isRequestSucceed()) {
                            Log.d("OrderDetailActivity", "支付宝退款成功: ${result.getData()}")
                        } else {
                            Log.e("OrderDetailActivity", "支付宝退款失败: ${result.getMessage()}")
                            ToastUtils.show("退款失败，请联系客服")
                        }
                    }
                }

                override fun onFail(e: Exception) {
                    hideDialog()
                    Log.e("OrderDetailActivity", "支付宝退款请求失败", e)
                    ToastUtils.show("退款失败，请联系客服")
                }
            })
    }

    /**
     * 上报广告数据
     */
    private fun reportMediaData(eventName: String, relatedMsg: String? = null){
        // Nothing is sent when the channel id is empty. After a placed order, the event is "pay"
        // with the order id as the related message.
        if (!TextUtils.isEmpty(Constants.getChannelId())) {
            EasyHttp.post(this)
                .api(
                    MediaReportApi()
                        .setEventName(eventName)
                        .setRelatedMsg(relatedMsg)
                        .setChannelId(Constants.getChannelId())
                        .setUserId(Constants.getCurrentUserId())
                        .setStoreName(ChannelUtils.getChannelPlatformText(this))
                )
                .request(object : OnHttpListener<HttpData<Any>> {
                    override fun onSucceed(result: HttpData<Any>?) {
                        Log.d("OrderCheckoutActivity", "媒体数据上报完成: ${result?.message}")
                    }

                    override fun onFail(e: Exception) {
                        Log.e("OrderCheckoutActivity", "媒体数据上报失败", e)
                    }
                })
        }
    }
}
