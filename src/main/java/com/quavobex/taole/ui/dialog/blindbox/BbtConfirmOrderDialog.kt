/*
 * Builds a bottom-sheet dialog that confirms one blind-box purchase, loads the data it needs,
 * takes payment by Alipay or by peach balance and then files the order. The init block sets up the
 * layout and starts separate requests for the notice text, coupons and peach balance. Two coupon
 * sources are merged, filtered and the best usable coupon is applied; couponDiscount and quantity
 * then feed every later total. The Alipay path creates a payment order, fetches an order string,
 * runs the SDK, checks trade status and files the order, asking for a refund on result code 517.
 * The balance path checks the balance, validates it on the server, gets a currency package id,
 * spends the peaches and files the order, returning the peaches on 517. Results go to the host
 * through OnListener.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.alipay.AlipayPaymentManager
import com.quavobex.taole.alipay.PayResult
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.BlindBoxBean
import com.quavobex.taole.bean.CouponBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.setOnSingleClickListener
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.api.market.ConsumePeachApi
import com.quavobex.taole.http.api.market.QueryRechargeOrWithdrawalLimitApi
import com.quavobex.taole.http.api.market.ValidateBalanceApi
import com.quavobex.taole.http.api.orders.AddOrderApi
import com.quavobex.taole.http.api.payment.CreatePaymentOrderApi
import com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi
import com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi
import com.quavobex.taole.http.api.payment.QueryOrderInfoApi
import com.quavobex.taole.http.api.payment.RefundApi
import com.quavobex.taole.http.api.system.GetPayConfigApi
import com.quavobex.taole.http.api.user.GetAddressListApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.PaymentMethodAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import com.quavobex.taole.ui.dialog.ProductCouponDialog
import com.quavobex.taole.ui.dialog.market.PaymentDialog
import com.quavobex.taole.ui.model.PaymentMethodItem
import com.quavobex.taole.utils.TextFormatUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 确认订单弹窗
 * 用于确认盲盒商品订单信息并提交订单
 */
class BbtConfirmOrderDialog {

    /**
     * 订单信息数据类
     * 
     * @param orderId 订单ID
     * @param blindBox 盲盒商品信息
     * @param quantity 购买数量
     * @param receiverInfo 收货人信息
     * @param totalPrice 实付金额（扣除优惠券后的最终金额）
     * @param selectedCoupon 使用的优惠券信息
     * @param couponDiscount 优惠券折扣金额
     * @param originalPrice 原价金额（优惠券折扣前的金额）
     */
    data class OrderInfo(
        val orderId: String,
        val blindBox: BlindBoxBean,
        val quantity: Int,
        val receiverInfo: ReceiverInfo,
        val totalPrice: Double,
        val selectedCoupon: CouponBean? = null,
        val couponDiscount: Double = 0.0,
        val originalPrice: Double = 0.0
    )

    /**
     * 收货人信息数据类
     * 
     * @param name 收货人姓名
     * @param phone 联系电话
     * @param address 详细地址
     */
    data class ReceiverInfo(
        val name: String,
        val phone: String,
        val address: String
    )

    /**
     * 弹窗事件监听器接口
     */
    interface OnListener {
        /**
         * 提交订单回调
         * @param blindBoxId 盲盒ID
         * @param orderData 订单数据
         * @param orderInfo 订单信息
         */
        fun onSubmitOrder(blindBoxId: String, orderData: AddOrderApi.Bean, orderInfo: OrderInfo) {}

        /**
         * 弹窗关闭回调
         * @param dialog 弹窗实例
         */
        fun onClose(dialog: BaseDialog) {}

        /**
         * 错误回调
         * @param message 错误信息
         */
        fun onError(message: String) {}

        /**
         * 点击《寄售协议》回调
         */
        fun onAgreementClick() {}
    }

    /**
     * 确认订单弹窗构建器类
     * 
     * @param context 上下文
     * @param blindBoxBean 盲盒商品数据
     * @param isAllDraw 是否全抽
     */
    class Builder(context: Context, private val blindBoxBean: BlindBoxBean, private val isAllDraw: Boolean = false) : BaseDialog.Builder<Builder>(context) {
        
        companion object {
            /** 收货地址列表请求码 */
            private const val REQUEST_CODE_ADDRESS_LIST = 1001
            /** 日志标签 */
            private const val TAG = "ConfirmOrderDialog"
        }

        // ==================== 视图控件 ====================
        
        /** 关闭按钮 */
        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_confirm_close) }

        // ==================== 商品信息视图 ====================
        
        /** 商品图片 */
        private val ivProductImage: ImageView? by lazy { findViewById(R.id.iv_product_image) }
        
        /** 商品名称 */
        private val tvProductName: ShapeTextView? by lazy { findViewById(R.id.tv_product_name) }
        
        /** 商品价格 */
        private val tvProductPrice: ShapeTextView? by lazy { findViewById(R.id.tv_product_price) }
        
        /** 商品数量 */
        private val tvProductQuantity: ShapeTextView? by lazy { findViewById(R.id.tv_product_quantity) }

        // ==================== 协议和提交视图 ====================
        
        /** 总价格显示 */
        private val tvTotalPrice: ShapeTextView? by lazy { findViewById(R.id.tv_total_price) }
        
        /** 提交订单按钮 */
        private val btnSubmitOrder: ImageView? by lazy { findViewById(R.id.btn_submit_order) }

        /** 指定盲盒对应的自增ID，用于订单创建 */
        private var singleBlindBoxId: String? = null
        
        /** 盲盒协议勾选框 */
        private val ivCartRadio: ImageView? by lazy { findViewById(R.id.iv_cart_radio) }
        
        /** 选择优惠券布局 */
        private val sllSelectCoupon: LinearLayout? by lazy { findViewById(R.id.sll_select_coupon) }
        
        /** 优惠券折扣金额显示 */
        private val tvCouponDiscount: TextView? by lazy { findViewById(R.id.tv_coupon_discount) }
        
        /** 盲盒协议文本 */
        private val tvBoxAgreement: TextView? by lazy { findViewById(R.id.tv_box_agreement) }
        
        /** 盲盒注意事项 */
        private val tvBoxAttention: TextView? by lazy { findViewById(R.id.tv_box_attention) }
        
        /** 支付方式选择列表 */
        private val rvPaymentMethods: RecyclerView? by lazy {
            findViewById(R.id.rv_payment_methods)
        }
        
        /** 所有有效的优惠券列表（已过滤过期和不可用优惠券） */
        private val allAvailableCoupons = mutableListOf<CouponBean>()
        
        // 数据
        private var listener: OnListener? = null
        /**
         * Filled only by setBlindBoxData. While it is null, updateQuantityAndPrice leaves the
         * total label alone. All payment amounts come from the constructor's blindBoxBean, not
         * from this field.
         */
        private var blindBoxData: BlindBoxBean? = null

        // 订单信息
        private var quantity = 1
        /**
         * Either 0.0 or min(coupon amount, price × quantity) as worked out by applyCouponToOrder.
         * Every total, balance check and payment amount subtracts it.
         */
        private var couponDiscount = 0.0 // 优惠券折扣金额
        private var selectedCoupon: CouponBean? = null // 选中的优惠券
        private var currentOrderId: String? = null // 当前创建的订单ID
        /**
         * Set to the payment order Id when that order is created. Replaced by the Alipay trade_no
         * once queryOrderInfo succeeds.
         */
        private var payCode: String? = null // 支付单号
        /**
         * Starts as the payment order's payment_code and is later replaced by out_trade_no in
         * queryOrderInfo. submitFinalOrder sends it as the pay code, and the 517 refund sends it
         * as the trade number.
         */
        private var alipayCode: String? = null // 支付宝支付码
        /**
         * Set only after a peach consume succeeds. submitFinalOrderForBalance passes it to
         * cancelConsumePeachPayment when the order is rejected with code 517.
         */
        private var currencyAllocationId: Int = 0 // 消耗桃子所用的币种套餐自增ID

        private var receiverInfo: ReceiverInfo? = null
        /**
         * Alipay is preselected. initPaymentMethods reads this value to mark which row is
         * selected, so the choice survives a rebuild of the list.
         */
        private var selectedPayMethod: PaymentDialog.PayMethod = PaymentDialog.PayMethod.ALIPAY
        /**
         * Index 1 is the Alipay row, because initPaymentMethods always adds the balance row first
         * and the Alipay row second.
         */
        private var selectedPosition: Int = 1

        // 支付方式适配器
        private val paymentMethodAdapter = PaymentMethodAdapter()

        // 用户余额（从API获取）
        private var balance: String = "0" // 初始为0，等待API响应更新

        // 协议同意状态
        private var isAgreementChecked = false
        
        // 优惠券数据缓存状态
        private var hasLoadedCoupons = false
        
        // 优惠券对话框显示状态
        private var isCouponDialogShowing = false

        /**
         * setContentView has to come first, because every lazy view property calls findViewById on
         * this content. A view reached before the layout is set would resolve to null, and the
         * lazy delegate would keep that null.
         */
        init {
            setContentView(R.layout.confirm_order_dialog_new)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            // 设置弹窗可取消
            setCancelable(true)
            // 设置弹窗宽度为屏幕宽度
            val displayMetrics = context.resources.displayMetrics
            // The sheet spans the full screen width in pixels, taken from the context's display
            // metrics.
            setWidth(displayMetrics.widthPixels)
            // 设置弹窗高度为屏幕高度的70%，留出顶部空间
            val dialogHeight = (displayMetrics.heightPixels * 0.7).toInt()
            // For example, a 2400 px tall screen gives (2400 × 0.7).toInt() = 1680 px of sheet
            // height.
            setHeight(dialogHeight)
            // The product labels are filled from the constructor bean right away, so the sheet
            // shows the unit price and "x1" before any network reply arrives.
            setupProductInfo()
            loadPayConfig()
            // 加载盲盒注意事项内容
            loadBlindBoxAnnouncement()
            // Listeners are wired before the coupon request starts, so the coupon row can be
            // tapped as soon as it is visible.
            setupClickListeners()
            loadCouponDataAndAutoSelect()
            // The RecyclerView gets its adapter before initPaymentMethods fills it. The balance
            // reply later calls initPaymentMethods again to refresh the balance row.
            setupRecyclerView()
            initPaymentMethods()
            
            // 加载用户桃子余额
            loadUserPeachBalance()
        }
        
        /**
         * 初始化支付方式列表
         */
        private fun initPaymentMethods() {
            // Rebuilt from scratch on each call: once in init with the placeholder balance "0",
            // then again when the balance request succeeds or fails. The isSelected flags come
            // from selectedPayMethod, so a rebuild keeps the user's choice.
            val paymentMethods = mutableListOf<PaymentMethodItem>()

            // 余额支付
            paymentMethods.add(
                PaymentMethodItem(
                    id = 1,
                    name = "余额支付",
                    iconRes = R.drawable.balance_taozi_ic,
                    payMethod = PaymentDialog.PayMethod.BALANCE,
                    balance = balance,
                    isSelected = selectedPayMethod == PaymentDialog.PayMethod.BALANCE
                )
            )

            // 支付宝支付
            paymentMethods.add(
                PaymentMethodItem(
                    id = 2,
                    name = "支付宝支付",
                    iconRes = R.drawable.alipay_ic,
                    payMethod = PaymentDialog.PayMethod.ALIPAY,
                    balance = null,
                    isSelected = selectedPayMethod == PaymentDialog.PayMethod.ALIPAY
                )
            )

            // Replaces the adapter's whole list, including the balance text shown on the balance
            // row.
            paymentMethodAdapter.setData(paymentMethods)
        }
        
        /**
         * 设置RecyclerView
         */
        private fun setupRecyclerView() {
            rvPaymentMethods?.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = paymentMethodAdapter
            }
            
            // 设置适配器点击监听器
            paymentMethodAdapter.setOnItemClickListener { paymentMethod, position ->
                this@Builder.selectedPosition = position
                // The submit button reads this value to choose between the balance flow and the
                // Alipay flow.
                this@Builder.selectedPayMethod = paymentMethod.payMethod
                // The adapter redraws its selection to match; this builder's own state is already
                // updated above.
                paymentMethodAdapter.updateSelectedPosition(position)
            }
        }

        /**
         * 加载优惠券数据并自动选择最优优惠券
         * 同时从两个API获取数据并智能筛选最优优惠券
         */
        private fun loadCouponDataAndAutoSelect() {
            // 检查是否已经加载过数据，避免重复请求
            if (hasLoadedCoupons) {
                // The second call returns here, so the two coupon endpoints are queried only once
                // for this builder.
                Log.d(TAG, "优惠券数据已加载，跳过重复请求")
                return
            }
            
            // The flag is set before the requests are sent, so a repeat call made while they are
            // still in flight also returns early. Nothing resets it, so a failed load is not
            // retried through this method.
            hasLoadedCoupons = true
            Log.d(TAG, "开始加载优惠券数据并智能选择")
            
            // 同时加载两个数据源：可领取优惠券和我的优惠券
            loadCouponsFromBothSources()
        }

        /**
         * 从两个API获取优惠券数据并进行智能筛选
         */
        private fun loadCouponsFromBothSources() {
            // Without a LifecycleOwner no request is sent. The coupon row then keeps whatever
            // visibility the layout gives it, and no discount is applied.
            val context = this.context as? LifecycleOwner
            if (context == null) {
                Log.e(TAG, "Context不是LifecycleOwner，无法加载优惠券")
                return
            }
            
            val currentUserId = Constants.getCurrentUserId()
            // An empty user id also stops the load before any request is made.
            if (currentUserId.isEmpty()) {
                Log.e(TAG, "用户ID为空，无法加载优惠券")
                return
            }
            
            Log.d(TAG, "开始从两个数据源加载优惠券数据")
            
            // 用于存储两个API的结果
            var receivableCoupons: List<CouponsToBeReceivedApi.CouponInfo>? = null
            var myCoupons: List<ShowCouponsApi.CouponInfo>? = null
            // The two listeners share this counter. Whichever reply arrives second, success or
            // failure, calls processCombinedCouponData. A failed source counts as done and passes
            // null, so coupons from the other source are still processed.
            var completedRequests = 0
            val totalRequests = 2
            
            // 请求可领取优惠券
            EasyHttp.post(context)
                .api(CouponsToBeReceivedApi().setUserId(currentUserId))
                .request(object : OnHttpListener<HttpData<List<CouponsToBeReceivedApi.CouponInfo>>> {
                    override fun onSucceed(result: HttpData<List<CouponsToBeReceivedApi.CouponInfo>>?) {
                        // A null body or null data leaves this source as null, which the merge
                        // step treats the same as an empty list.
                        receivableCoupons = result?.data
                        completedRequests++
                        Log.d(TAG, "可领取优惠券加载完成，数量: ${receivableCoupons?.size ?: 0}")
                        if (completedRequests == totalRequests) {
                            // Runs only if the other request has already finished. Otherwise the
                            // other listener makes this call.
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }

                    override fun onFail(throwable: Exception?) {
                        // Counts as finished even though it failed, so one failing source never
                        // blocks processing of the other.
                        completedRequests++
                        Log.e(TAG, "可领取优惠券加载失败", throwable)
                        if (completedRequests == totalRequests) {
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }
                })
            
            // 请求我的优惠券
            EasyHttp.post(context)
                .api(ShowCouponsApi().setUserAccountId(currentUserId).setState("0"))
                .request(object : OnHttpListener<HttpData<List<ShowCouponsApi.CouponInfo>>> {
                    override fun onSucceed(result: HttpData<List<ShowCouponsApi.CouponInfo>>?) {
                        // These are the user's own coupons, requested with state "0".
                        myCoupons = result?.data
                        completedRequests++
                        Log.d(TAG, "我的优惠券加载完成，数量: ${myCoupons?.size ?: 0}")
                        if (completedRequests == totalRequests) {
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }

                    override fun onFail(throwable: Exception?) {
                        // As with the other source, a failure still counts as one finished
                        // request.
                        completedRequests++
                        Log.e(TAG, "我的优惠券加载失败", throwable)
                        if (completedRequests == totalRequests) {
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
            // Works in four steps: convert both sources to CouponBean, drop expired and
            // out-of-scope ones, filter again against the order total and status, then either
            // auto-apply the best claimed coupon or show a prompt.
            val allCoupons = mutableListOf<CouponBean>()
            
            // 处理可领取优惠券
            receivableCoupons?.forEach { coupon ->
                val couponBean = convertToCouponBean(coupon, true)
                // Coupons from the claimable list always get isUsed = false and status 0, so only
                // expiry and scope can filter them out here.
                if (!isExpired(couponBean) && isProductTypeAllowedForCoupon(couponBean)) {
                    allCoupons.add(couponBean)
                    Log.d(TAG, "可领取优惠券通过检查: ${couponBean.title}, scope=${couponBean.scope}")
                } else {
                    // Builds the reason text for the log only. Expiry is checked first, so an
                    // expired coupon that is also out of scope is logged as expired.
                    val reason = when {
                        isExpired(couponBean) -> "已过期"
                        !isProductTypeAllowedForCoupon(couponBean) -> "不在使用范围内(scope=${couponBean.scope})"
                        else -> "未知原因"
                    }
                    Log.d(TAG, "过滤可领取优惠券: ${couponBean.title}, 原因: $reason")
                }
            }
            
            // 处理我的优惠券
            myCoupons?.forEach { coupon ->
                val couponBean = convertToCouponBean(coupon, false)
                // Owned coupons must also be unused, and isUsed is true whenever realState is not
                // 0. Unlike the branch above, every failing reason is collected for the log.
                if (!isExpired(couponBean) && !couponBean.isUsed && isProductTypeAllowedForCoupon(couponBean)) {
                    allCoupons.add(couponBean)
                    Log.d(TAG, "我的优惠券通过检查: ${couponBean.title}, scope=${couponBean.scope}")
                } else {
                    val reasons = mutableListOf<String>()
                    if (isExpired(couponBean)) reasons.add("已过期")
                    if (couponBean.isUsed) reasons.add("已使用")
                    if (!isProductTypeAllowedForCoupon(couponBean)) reasons.add("不在使用范围内(scope=${couponBean.scope})")
                    Log.d(TAG, "过滤我的优惠券: ${couponBean.title}, 原因: ${reasons.joinToString(", ")}")
                }
            }
            
            // 保存所有有效优惠券到全局变量
            allAvailableCoupons.clear()
            // Kept as the merged, unexpired and in-scope list. This is filled before the
            // minimum-spend check, so it can hold coupons that the current total does not yet
            // qualify for.
            allAvailableCoupons.addAll(allCoupons)
            
            // 只有真正可用的优惠券才允许智能选择
            val reallyAvailableCoupons = if (allCoupons.isNotEmpty()) {
                // The total is price × quantity before any discount, using the quantity at the
                // moment the replies arrive. For example, a price of 9.9 with quantity 1 gives
                // 9.9.
                val orderTotalPrice = blindBoxBean.price * quantity
                Log.d(TAG, "开始严格筛选优惠券，订单总价: ¥$orderTotalPrice")
                allCoupons.filter { coupon ->
                    val isStatusValid = coupon.status == 0 || coupon.status == 1 // 可显示的状态
                    // Status 0 (claimable, not yet claimed) and status 1 (claimed and unused) both
                    // pass. Status 2, given to used owned coupons, fails.
                    val isUnused = !coupon.isUsed
                    // With a 9.9 total, a coupon parsed from "10-3" has a minAmount of 10.0 and is
                    // dropped. One parsed from "5-3" passes.
                    val meetsMinAmount = orderTotalPrice >= coupon.minAmount
                    val isProductTypeAllowed = isProductTypeAllowedForCoupon(coupon)
                    val isNotExpired = !isExpired(coupon)
                    // All five checks must hold. Expiry and scope are checked again here even
                    // though the merge step already filtered on them.
                    val isReallyAvailable = isStatusValid && isUnused && meetsMinAmount && isProductTypeAllowed && isNotExpired
                    
                    if (isReallyAvailable) {
                        Log.d(TAG, "真正可用的优惠券: ${coupon.title}, 金额=${coupon.amount}, status=${coupon.status}${if (coupon.status == 0) " (可显示但不可自动选中)" else " (可自动选中)"}")
                    } else {
                        val reasons = mutableListOf<String>()
                        if (!isStatusValid) reasons.add("状态不正确(status=${coupon.status})")
                        if (!isUnused) reasons.add("已使用")
                        if (!meetsMinAmount) reasons.add("未达到最低消费(需要${coupon.minAmount})")
                        if (!isProductTypeAllowed) reasons.add("商品类型不匹配")
                        if (!isNotExpired) reasons.add("已过期")
                        Log.d(TAG, "优惠券不可用: ${coupon.title}, 原因: ${reasons.joinToString(", ")}")
                    }
                    // This is the filter predicate's result. Only true keeps the coupon.
                    isReallyAvailable
                }
            } else {
                emptyList()
            }
            
            // 根据过滤后的优惠券隐藏或显示"选择优惠券"整个区域
            updateCouponSectionVisibility(reallyAvailableCoupons)
            
            // 检查真正可用的优惠券数量（只筛选status为1且可用的优惠券）
            val realAvailableCount = reallyAvailableCoupons.filter { coupon ->
                coupon.status == 1 && !coupon.isUsed
            }.size
            // The count is for logging only. The next filter builds the actual list that decides
            // auto-selection.
            Log.d(TAG, "可自动选择的优惠券数量: $realAvailableCount/${reallyAvailableCoupons.size}")
            
            // 只有status为1且真正可用的优惠券才能自动选中
            val autoSelectableCoupons = reallyAvailableCoupons.filter { coupon ->
                coupon.status == 1 && !coupon.isUsed
            }
            
            // Only claimed coupons (status 1) are picked automatically. Claimable ones can only be
            // chosen by hand in the coupon dialog.
            if (autoSelectableCoupons.isNotEmpty()) {
                // 执行自动选择逻辑
                autoSelectBestCouponForBlindBox(autoSelectableCoupons)
            } else {
                Log.d(TAG, "没有可自动选择的优惠券（未领取的优惠券不能自动选中）")
                // 如果有可领取但未领取的优惠券，显示"请选择优惠券"
                if (reallyAvailableCoupons.isNotEmpty()) {
                    // Usable coupons exist, but none are claimed, so the row stays visible with a
                    // prompt and no discount.
                    tvCouponDiscount?.text = "请选择优惠券"
                    Log.d(TAG, "有可领取优惠券但无法自动选中，显示'请选择优惠券'")
                }
            }
            
            Log.d(TAG, "优惠券数据处理完成: 原始可领取${receivableCoupons?.size ?: 0}个, 原始可使用${myCoupons?.size ?: 0}个, 过滤后有效${allCoupons.size}张")
        }

        /**
         * 根据优惠券列表更新"选择优惠券"区域的显示状态
         * 
         * @param validCoupons 经过所有过滤条件后的有效优惠券列表
         */
        private fun updateCouponSectionVisibility(validCoupons: List<CouponBean>) {
            // 如果没有有效的优惠券，隐藏整个"选择优惠券"区域
            if (validCoupons.isEmpty()) {
                // When nothing is usable the whole row is hidden and any discount is cleared, so
                // the total cannot keep a discount the user can no longer see or change.
                sllSelectCoupon?.visibility = View.GONE
                Log.d(TAG, "优惠券选择控件显示状态: 隐藏, 有效优惠券数量: ${validCoupons.size}")
                // 同时清除可能已应用的折扣
                clearCouponDiscount()
            } else {
                // The row is shown even when every usable coupon is still unclaimed.
                sllSelectCoupon?.visibility = View.VISIBLE
                Log.d(TAG, "优惠券选择控件显示状态: 显示, 有效优惠券数量: ${validCoupons.size}")
            }
        }

        /**
         * 转换可领取优惠券为标准优惠券对象
         */
        private fun convertToCouponBean(coupon: CouponsToBeReceivedApi.CouponInfo, isReceivable: Boolean): CouponBean {
            // A claimable coupon maps to status 0 and isClaimed = false. A missing scope defaults
            // to 2, which isProductTypeAllowedForCoupon accepts for every blind box. Amount and
            // minimum spend both come from the same condition string.
            return CouponBean(
                id = coupon.id ?: "",
                title = coupon.getName() ?: "",
                description = coupon.getDetail() ?: "",
                amount = parseAmount(coupon.getCondition()),
                minAmount = parseMinAmount(coupon.getCondition()),
                isClaimed = false,
                isUsed = false,
                startTime = parseTime(coupon.effectiveBegin),
                endTime = parseTime(coupon.effectiveEnd),
                status = 0,
                scope = coupon.getScope() ?: 2,
                blindbox = coupon.getBlindbox() ?: emptyList()
            )
        }

        /**
         * 转换我的优惠券为标准优惠券对象
         */
        private fun convertToCouponBean(coupon: ShowCouponsApi.CouponInfo, isReceivable: Boolean): CouponBean {
            // realState 0 maps to status 1 (claimed and usable). Any other realState maps to
            // status 2 with isUsed = true. A missing nested coupon gives scope 2 and an empty
            // blind-box list.
            return CouponBean(
                id = coupon.couponId ?: "",
                title = coupon.name ?: "",
                description = coupon.detail ?: "",
                amount = parseAmount(coupon.condition),
                minAmount = parseMinAmount(coupon.condition),
                isClaimed = true, // 我的优惠券都允许领取
                isUsed = coupon.realState != 0, // realState不为0表示已使用
                startTime = parseTime(coupon.effectiveBegin),
                endTime = parseTime(coupon.effectiveEnd),
                status = if (coupon.realState == 0) 1 else 2, // 0=可用(真实状态)
                scope = coupon.coupon?.scope ?: 2,
                blindbox = coupon.coupon?.blindbox ?: emptyList()
            )
        }

        /**
         * 为盲盒商品自动选择最优优惠券
         * 使用专门的盲盒优惠券筛选逻辑
         * 
         * @param availableCoupons 可用的优惠券列表
         */
        private fun autoSelectBestCouponForBlindBox(availableCoupons: List<CouponBean>) {
            // The only caller passes a list it has already checked is not empty.
            if (availableCoupons.isEmpty()) {
                Log.d(TAG, "没有可用的优惠券")
                tvCouponDiscount?.text = "暂无可用优惠券"
                return
            }
            
            // 计算盲盒商品总价
            val orderTotalPrice = blindBoxBean.price * quantity
            Log.d(TAG, "盲盒订单总价: ¥$orderTotalPrice")
            
            // findBestCoupon returns an index into the list it was given, or -1. This method then
            // reads the coupon back at that index.
            val bestCouponIndex = findBestCoupon(availableCoupons, orderTotalPrice)
            
            if (bestCouponIndex != -1) {
                // applyCouponToOrder works out the discount again itself. The minOf below is used
                // only for the log line.
                val bestCoupon = availableCoupons[bestCouponIndex]
                // 计算最终优惠金额（取优惠券金额和订单总价的较小值）
                val finalDiscountAmount = minOf(bestCoupon.amount, orderTotalPrice)
                Log.d(TAG, "智能选择最优优惠券: ${bestCoupon.title}, 优惠金额: ¥${bestCoupon.amount}, 实际节省: ¥$finalDiscountAmount")
                
                // 应用最优优惠券
                applyCouponToOrder(bestCoupon)
            } else {
                Log.d(TAG, "没有符合条件的优惠券")
                tvCouponDiscount?.text = "暂无可用优惠券"
            }
        }
        
        /**
         * 筛选最优优惠券
         * 专门用于盲盒商品，使用统一的盲盒优惠券判断逻辑
         * 
         * @param availableCoupons 可用的优惠券列表
         * @param orderTotalPrice 订单总价
         * @return 最优优惠券的数组索引，如果没有找到则返回-1
         */
        private fun findBestCoupon(availableCoupons: List<CouponBean>, orderTotalPrice: Double): Int {
            // A zero or negative total cannot meet any minimum spend, so nothing is picked.
            if (orderTotalPrice <= 0) {
                Log.d(TAG, "订单总价为0，无法匹配优惠券")
                return -1
            }
            
            Log.d(TAG, "开始筛选最佳优惠券，总共${availableCoupons.size}张优惠券")
            
            // mapIndexedNotNull keeps each coupon's position in the input list, so the index
            // returned points into availableCoupons and not into the filtered list.
            val eligibleCoupons = availableCoupons.mapIndexedNotNull { index, coupon ->
                // 通用基本条件检查：可用状态、未使用、满足消费条件
                val isStatusValid = coupon.status == 1
                val isUnused = !coupon.isUsed
                val meetsMinAmount = orderTotalPrice >= coupon.minAmount
                val isProductTypeAllowed = isProductTypeAllowedForCoupon(coupon)
                val isNotExpired = !isExpired(coupon)
                
                Log.d(TAG, "检查优惠券: ${coupon.title}, status=${coupon.status}, isUsed=${coupon.isUsed}, minAmount=${coupon.minAmount}, orderTotal=${orderTotalPrice}, scope=${coupon.scope}")
                
                // This check is stricter than the earlier filter: status must be exactly 1, so
                // claimable coupons are never auto-picked.
                if (isStatusValid && isUnused && meetsMinAmount && isProductTypeAllowed && isNotExpired) {
                    Log.d(TAG, "可自动选择的优惠券: ${coupon.title}, scope=${coupon.scope}, 金额=${coupon.amount}")
                    index to coupon
                } else {
                    val reasons = mutableListOf<String>()
                    if (!isStatusValid) reasons.add("未领取(status=${coupon.status})")
                    if (!isUnused) reasons.add("已使用")
                    if (!meetsMinAmount) reasons.add("未达到最低消费(需要${coupon.minAmount})")
                    if (!isProductTypeAllowed) reasons.add("商品类型不匹配(scope=${coupon.scope})")
                    if (!isNotExpired) reasons.add("已过期")
                    Log.d(TAG, "优惠券不可自动选择: ${coupon.title}, 原因: ${reasons.joinToString(", ")}")
                    null
                }
            }
            
            if (eligibleCoupons.isEmpty()) {
                Log.d(TAG, "没有可自动选择的优惠券")
                return -1
            }
            
            // 找到最优优惠券（优惠金额最大）
            val bestCouponPair = eligibleCoupons.maxByOrNull { it.second.amount }
            
            Log.d(TAG, "找到最佳优惠券: ${bestCouponPair?.second?.title}, 优惠金额: ${bestCouponPair?.second?.amount}")
            // maxByOrNull keeps the first of several equal amounts. With amounts 3, 5, 5 it
            // returns the index of the first 5. The -1 fallback applies only when the list is
            // empty, and that case has already returned above.
            return bestCouponPair?.first ?: -1
        }
        
        /**
         * 检查商品类型是否允许使用优惠券
         * 盲盒商品统一使用相同的优惠券判断逻辑
         * 
         * @param coupon 优惠券信息
         * @return true: 允许使用, false: 不允许使用
         */
        private fun isProductTypeAllowedForCoupon(coupon: CouponBean): Boolean {
            // Scopes 1 and 2 apply to any blind box. Scope 4 applies only to the boxes listed on
            // the coupon. Any other scope value rejects the coupon.
            return when (coupon.scope) {
                2 -> true
                1 -> true
                4 -> {
                    // 指定盲盒优惠券：检查当前盲盒ID是否在优惠券的适用盲盒列表中
                    val currentBlindBoxId = blindBoxBean.id
                    // A box with no id cannot be matched against the list, so a scope-4 coupon is
                    // refused.
                    if (currentBlindBoxId.isNullOrEmpty()) {
                        Log.d(TAG, "当前盲盒ID为空，无法匹配指定盲盒优惠券")
                        return false
                    }
                    
                    // An empty list refuses the coupon instead of matching every box.
                    if (coupon.blindbox.isNotEmpty()) {
                        val isAllowed = coupon.blindbox.contains(currentBlindBoxId)
                        Log.d(TAG, "指定盲盒优惠券匹配结果: 当前盲盒ID=$currentBlindBoxId, 优惠券盲盒列表=${coupon.blindbox}, 在列表中=$isAllowed")
                        isAllowed
                    } else {
                        Log.d(TAG, "指定盲盒优惠券的blindbox数组为空，不允许使用")
                        false
                    }
                }
                else -> false
            }
        }

        /**
         * The condition is read as "minimum-amount". For "10-3" the discount is parts[1] = 3,
         * rounded half-up to 3.00. "10" has only one part, which gives 0.0. A part that is not a
         * number is logged and also gives 0.0.
         */
        private fun parseAmount(condition: String?): Double {
            if (condition.isNullOrEmpty()) return 0.0
            val parts = condition.split("-")
            return if (parts.size >= 2) {
                try {
                    // 元
                    BigDecimal(parts[1]).setScale(2, RoundingMode.HALF_UP).toDouble()
                } catch (e: Exception) {
                    Log.w(TAG, "解析优惠券金额失败: $condition", e)
                    0.0
                }
            } else 0.0
        }

        /**
         * Reads parts[0] as the minimum spend, so "10-3" gives 10.00. A leading dash, as in "-3",
         * leaves an empty first part. BigDecimal rejects it, and the catch returns 0.0, meaning no
         * minimum.
         */
        private fun parseMinAmount(condition: String?): Double {
            if (condition.isNullOrEmpty()) return 0.0
            val parts = condition.split("-")
            return if (parts.isNotEmpty()) {
                try {
                    // 元
                    BigDecimal(parts[0]).setScale(2, RoundingMode.HALF_UP).toDouble()
                } catch (e: Exception) {
                    Log.w(TAG, "解析最低消费金额失败: $condition", e)
                    0.0
                }
            } else 0.0
        }

        /**
         * Expects "yyyy-MM-dd HH:mm:ss" in the device's default time zone. A null, empty or
         * unparsable string returns 0, which isExpired treats as having no end time.
         */
        private fun parseTime(timeStr: String?): Long {
            if (timeStr.isNullOrEmpty()) return 0
            return try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = sdf.parse(timeStr)
                date?.time ?: 0
            } catch (e: Exception) {
                Log.w(TAG, "解析时间字符串失败: $timeStr", e)
                0
            }
        }

        /**
         * 检查优惠券是否已过期
         * 
         * @param coupon 优惠券信息
         * @return true: 已过期, false: 未过期
         */
        private fun isExpired(coupon: CouponBean): Boolean {
            // Compared in epoch milliseconds against endTime from parseTime.
            val currentTime = System.currentTimeMillis()
            val endTime = coupon.endTime
            
            // 如果endTime为0，说明没有设置结束时间，不认为是过期的
            return if (endTime == 0L) {
                // An end time of 0, whether it was missing or failed to parse, never counts as
                // expired.
                false
            } else {
                // 如果结束时间小于当前时间，说明已过期
                endTime < currentTime
            }
        }

        /**
         * A second call returns the dialog already built instead of building another, so the close
         * handler's create() call returns the dialog that is on screen.
         */
        override fun create(): BaseDialog {
            // 已创建过则直接返回现有弹窗
            if (this.isCreated()) {
                // isCreated() has just returned true here, so getDialog() is expected to be
                // non-null.
                return this.getDialog()!!
            }
            return super.create()
        }

        /**
         * 设置商品信息UI
         */
        private fun setupProductInfo() {
            // 设置商品图片
            ivProductImage?.let {
                // Loads the box image with corners rounded by the dp_4 dimension, converted to
                // whole pixels.
                GlideApp.with(context)
                    .load(blindBoxBean.image)
                    .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(R.dimen.dp_4).toInt())))
                    .into(it)
            }

            // 设置商品名称
            tvProductName?.text = blindBoxBean.name
            
            // 桃子单价，盲盒固定单价
            tvProductPrice?.text = TextFormatUtils.formatSimplePrice(blindBoxBean.price, "/抽")
            // The first labels assume quantity 1 and no coupon. setQuantity and
            // updateQuantityAndPrice overwrite them later.
            tvProductQuantity?.text = "x1" // 盲盒默认数量为1
            // The first total equals the unit price, which is correct for one draw with no
            // discount.
            tvTotalPrice?.text = TextFormatUtils.formatSmartNumber(blindBoxBean.price)
        }

        /**
         * 加载盲盒注意事项内容
         * 从接口获取富文本内容并以纯文本显示在TextView中
         */
        private fun loadBlindBoxAnnouncement() {
            // The request asks for the article by name, and the reply is read from a map keyed by
            // that same name.
            val lifecycleOwner = context as? LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(
                    ShowArticleStrApi()
                        .setName("盲盒购物注意规则")
                )
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        result?.data?.let { data ->
                            val map = data as HashMap<*, *>
                            // The body is cast to HashMap and looked up by the requested article
                            // name. A missing key gives null, and the notice view is then left
                            // unchanged.
                            val content = map["盲盒购物注意规则"] as String?
                            if (!content.isNullOrEmpty()) {
                                // 去除富文本内容中的HTML标签，只显示纯文本
                                val plainText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // FROM_HTML_MODE_LEGACY is passed on API 24 and above. Older
                                    // devices call the one-argument overload. Either way the tags
                                    // are removed and only the text is kept.
                                    Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY).toString()
                                } else {
                                    Html.fromHtml(content).toString()
                                }
                                // Line breaks become spaces and the ends are trimmed, so the
                                // notice shows as one run of text.
                                tvBoxAttention?.text = plainText.replace("\n", " ").trim()
                                
                                tvBoxAttention?.visibility = View.VISIBLE
                            }
                        }
                    }

                    override fun onFail(throwable: Exception?) {
                        // 加载失败时隐藏注意事项文本视图
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                        // On failure the notice is hidden. A success with empty content leaves the
                        // view's visibility as it was.
                        tvBoxAttention?.visibility = View.GONE
                    }
                })
        }

        /**
         * 将 GetAddressListApi.AddressInfo 转换为 AddressBean
         */
        private fun convertToAddressBean(apiAddress: GetAddressListApi.AddressInfo): AddressBean {
            return AddressBean(
                id = apiAddress.Id ?: "",
                name = apiAddress.recipient ?: "",
                phone = apiAddress.getRecipientTel() ?: "",
                province = apiAddress.province ?: "",
                city = apiAddress.city ?: "",
                district = apiAddress.area ?: "",
                detailAddress = apiAddress.getDetailAddress() ?: "",
                isDefault = apiAddress.getIsDefault() ?: false,
                createTime = apiAddress.getOperateTime() ?: "",
                updateTime = apiAddress.getOperateTime() ?: ""
            )
        }

        /**
         * 设置点击监听器
         */
        private fun setupClickListeners() {
            // 关闭按钮
            ivClose?.setOnClickListener {
                // The host gets the dialog instance before it is dismissed.
                listener?.onClose(create())
                dismiss()
            }

            // 提交订单按钮
            btnSubmitOrder?.setOnSingleClickListener {
                // 根据支付方式和协议状态决定提交逻辑
                if (selectedPayMethod == PaymentDialog.PayMethod.BALANCE) {
                    // 桃子支付逻辑：只有勾选协议才能提交订单
                    if (isAgreementChecked) {
                        // 检查余额是否足够
                        if (!checkBalanceEnough()) {
                            // checkBalanceEnough has already shown a toast explaining why payment
                            // stopped.
                            return@setOnSingleClickListener
                        }
                        // 直接执行桃子支付逻辑
                        val orderTotalPrice = BigDecimal(blindBoxBean.price.toString())
                            .multiply(BigDecimal(quantity.toString()))
                            .subtract(BigDecimal(couponDiscount.toString()))
                            .toDouble()
                        // Removes a "桃子" suffix if one is present. A balance that cannot be parsed
                        // counts as 0.0.
                        val currentBalance = balance.replace("桃子", "").toDoubleOrNull() ?: 0.0
                        // Both amounts go on as Double strings. For example, price 10, quantity 1
                        // and discount 3 give "7.0", and a balance of "120" gives "120.0".
                        processBalancePayment(orderTotalPrice.toString(), currentBalance.toString())
                    } else {
                        // Balance payment always needs the agreement checked first. Agreeing in
                        // the popup only ticks the box, so the user has to tap submit again.
                        showAgreementDialog()
                    }
                } else {
                    // 其他支付方式（支付宝等）正常使用submitOrder逻辑
                    submitOrder()
                }
            }

            // 盲盒协议勾选框点击
            ivCartRadio?.setOnClickListener {
                // Each tap flips the agreement state and swaps the radio icon.
                toggleAgreement()
            }

            // 选择优惠券点击
            sllSelectCoupon?.setOnClickListener {
                // Stops a second coupon dialog from opening while one is still on screen. The flag
                // is cleared on dismiss or close.
                if (!isCouponDialogShowing) {
                    showCouponDialog()
                }
            }

            // 《盲盒购物协议》点击
            tvBoxAgreement?.setOnClickListener {
                // Only shows the agreement text. It does not change isAgreementChecked.
                BbtAgreementConfirmDialog.Builder(context).show()
            }
        }


        /**
         * Stores the box and refreshes the image, name and total. The unit price label still comes
         * from the constructor's blindBoxBean.
         */
        fun setBlindBoxData(blindBox: BlindBoxBean): Builder {
            this.blindBoxData = blindBox
            updateProductInfo()
            return this
        }

        /** 设置指定盲盒对应的自增ID */
        fun setSingleBlindBoxId(singleBlindBoxId: String?): Builder {
            // Sent as the single-blind-box field of the order, and used as the remark when peaches
            // are returned.
            this.singleBlindBoxId = singleBlindBoxId
            return this
        }

        /**
         * 切换协议状态
         */
        private fun toggleAgreement() {
            // The checked state lives only in this field, and the UI is redrawn from it.
            isAgreementChecked = !isAgreementChecked
            updateAgreementUI()
        }

        /**
         * 更新协议UI状态
         */
        private fun updateAgreementUI() {
            val drawableRes = if (isAgreementChecked) {
                R.drawable.ic_cart_radio_checked
            } else {
                R.drawable.ic_cart_radio_unchecked
            }
            ivCartRadio?.setImageResource(drawableRes)
        }

        /**
         * Refreshes the quantity label and the total. couponDiscount keeps the value worked out
         * for the earlier quantity until a coupon is applied or cleared again.
         */
        fun setQuantity(quantity: Int): Builder {
            this.quantity = quantity
            updateQuantityAndPrice()
            return this
        }

        /**
         * 显示优惠券选择对话框
         */
        private fun showCouponDialog() {
            // Set before the dialog is built, so a fast second tap on the row is ignored.
            isCouponDialogShowing = true

            // The coupon dialog gets the total before any discount, so it can check minimum spends
            // against the full price.
            val orderTotalPrice = blindBoxBean.price * quantity

            // The current coupon id is passed in so the same coupon shows as selected. The current
            // box id is passed so scope-4 coupons can be matched.
            ProductCouponDialog.Builder(context)
                .setTitle("优惠券")
                .setUserId(Constants.getCurrentUserId())
                .setOrderTotalPrice(orderTotalPrice)
                .setHasBlindBoxProducts(true)
                .setPreselectedCouponId(selectedCoupon?.id)
                .setCurrentBlindBoxId(blindBoxBean.id)  // 传入当前选中的盲盒ID
                .addOnDismissListener(object : BaseDialog.OnDismissListener {
                    override fun onDismiss(dialog: BaseDialog) {
                        // Cleared on dismiss as well as in onClose, so the row works again however
                        // the coupon dialog goes away.
                        isCouponDialogShowing = false
                    }
                })
                .setListener(object : ProductCouponDialog.OnListener {
                    override fun onCouponClaim(coupon: CouponBean) {
                        // 领取优惠券回调 - 可选实现
                        Log.d(TAG, "领取优惠券: ${coupon.title}")
                    }

                    override fun onCouponUse(coupon: CouponBean?) {
                        // 使用优惠券回调
                        coupon?.let { selectedCouponData ->
                            // 处理选中优惠券回调
                            Log.d(TAG, "确认使用优惠券: ${selectedCouponData.title}")
                            // Picking a coupon replaces any earlier discount. It is not added on
                            // top of it.
                            applyCouponToOrder(selectedCouponData)
                        } ?: run {
                            // 清除选中的优惠券
                            Log.d(TAG, "清除优惠券")
                            // A null coupon means the user removed the selection.
                            clearCouponDiscount()
                        }
                    }

                    override fun onCouponItemClick(coupon: CouponBean) {
                        // 优惠券选择回调
                        Log.d(TAG, "点击优惠券条目: ${coupon.title}")
                        // A tap applies the coupon or clears it according to its isSelected flag,
                        // before the user confirms.
                        if (coupon.isSelected) {
                            // 选择优惠券
                            applyCouponToOrder(coupon)
                        } else {
                            // 取消选择优惠券
                            clearCouponDiscount()
                            Log.d(TAG, "取消选中优惠券: ${coupon.title}")
                        }
                    }

                    override fun onClose(dialog: BaseDialog?) {
                        // 关闭优惠券对话框回调
                        Log.d(TAG, "关闭优惠券对话框")
                        // Also cleared here in case the close callback arrives without a dismiss.
                        isCouponDialogShowing = false
                    }
                })
                .loadCouponsAndShow()
        }

        /**
         * 应用优惠券到订单
         */
        private fun applyCouponToOrder(coupon: CouponBean) {
            // The discount is capped at price × quantity, so the total never goes below zero. For
            // example, price 9.9, quantity 1 and a coupon of 15 give a discount of 9.9 and a total
            // of 0. Values are turned into BigDecimal from their strings so the decimal digits
            // stay exact.
            couponDiscount = BigDecimal(coupon.amount.toString())
                .min(BigDecimal(blindBoxBean.price.toString()).multiply(BigDecimal(quantity.toString())))
                .toDouble()
            // The chosen coupon's id is sent with the final order, and the coupon dialog uses it
            // to preselect.
            selectedCoupon = coupon

            // 更新UI显示
            tvCouponDiscount?.text = "-¥${TextFormatUtils.formatSmartNumber(couponDiscount)}"

            // 重新计算总价
            updateQuantityAndPrice()

            Log.d(TAG, "应用优惠券: ${coupon.title}, 折扣金额: ¥${couponDiscount}")
        }

        /**
         * 清除优惠券折扣
         */
        private fun clearCouponDiscount() {
            // Resets the discount used by every amount calculation, then refreshes the labels.
            couponDiscount = 0.0
            selectedCoupon = null

            // 更新UI显示
            tvCouponDiscount?.text = "请选择优惠券"

            // 重新计算总价
            updateQuantityAndPrice()

            Log.d(TAG, "已清除优惠券折扣")
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener): Builder {
            // Sets the same field as setOnListener; whichever setter runs last wins.
            this.listener = listener
            return this
        }

        /**
         * 更新商品信息UI
         */
        private fun updateProductInfo() {
            // Does nothing until setBlindBoxData has stored a box.
            blindBoxData?.let { data ->
                // 设置商品图片
                ivProductImage?.let {
                    GlideApp.with(context)
                        .load(data.image)
                        .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(R.dimen.dp_4).toInt())))
                        .into(it)
                }

                // 设置商品名称
                tvProductName?.text = data.name
                
                // 桃子单价，盲盒固定单价
                tvProductPrice?.text = TextFormatUtils.formatSimplePrice(blindBoxBean.price, "/抽")
                
                // 更新数量和总价
                updateQuantityAndPrice()
            }
        }

        /**
         * 更新数量和总价
         */
        private fun updateQuantityAndPrice() {
            // The quantity label always refreshes. The total is recomputed only when blindBoxData
            // is set.
            tvProductQuantity?.text = "x$quantity"
            // 计算总价：(单价 × 数量) - 优惠券折扣
            blindBoxData?.let { data ->
                val total = BigDecimal(data.price.toString())
                    .multiply(BigDecimal(quantity.toString()))
                    .subtract(BigDecimal(couponDiscount.toString()))
                // Uses blindBoxData's price. Building BigDecimal from strings keeps exact
                // decimals, so 9.9 × 2 − 3 gives 16.8.
                tvTotalPrice?.text = TextFormatUtils.formatSmartNumber(total.toDouble())
            }
        }

        /**
         * 提交订单
         * 根据支付方式决定是否需要先创建付款订单
         */
        private fun submitOrder() {
            // 检查是否已同意寄售协议
            if (!isAgreementChecked) {
                // The popup only ticks the agreement. The user then taps submit again to start
                // payment.
                showAgreementDialog()
                return
            }
            // 先创建付款订单
            createPaymentOrder()
        }

        /**
         * 创建付款订单
         */
        private fun createPaymentOrder() {
            // 计算最终支付金额：商品价格 × 数量 - 优惠券折扣
            val finalAmount = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
                .subtract(BigDecimal(couponDiscount.toString())).toDouble()
            // Order type 1 means a blind box in both the payment order and the final order.
            val orderTypeValue = 1 // 盲盒

            Log.d(
                TAG,
                "创建付款订单 - 金额: $finalAmount, 订单类型: $orderTypeValue"
            )

            // Every network step needs a LifecycleOwner context. Without one the host just gets
            // onError.
            val lifecycleOwner = context as? LifecycleOwner
            if (lifecycleOwner != null) {
                EasyHttp.post(lifecycleOwner)
                    .api(
                        CreatePaymentOrderApi()
                            .setAmount(
                                if (Constants.isTestPayEnabled()) {
                                    finalAmount
                                } else {
                                0.01
                                }
                            )
                            .setOrderType(orderTypeValue)
                    )
                    .request(object : OnHttpListener<HttpData<CreatePaymentOrderApi.Bean>> {
                        override fun onSucceed(result: HttpData<CreatePaymentOrderApi.Bean>?) {
                            // A reply with no data counts as a failure. Otherwise both codes are
                            // kept and the created order's Id moves on to the next step.
                            result?.data?.let { orderBean ->
                                // 使用 payment_code 作为支付宝支付码
                                alipayCode = orderBean.payment_code
                                // 使用 id 作为 out_trade_no 的等效值
                                payCode = orderBean.Id

                                Log.d(
                                    TAG,
                                    "创建付款订单成功 - alipay_code: $alipayCode, pay_code: $payCode" 
                                )

                                // 查询支付宝支付字符串
                                queryAlipayOrderStr(orderBean.Id)
                            } ?: run {
                                // Reported through the listener, with no toast, so the host
                                // decides how to show the error.
                                listener?.onError("创建付款订单失败，请重试")
                                Log.e(TAG, "创建付款订单失败：返回数据为空")
                            }
                        }

                        override fun onFail(throwable: Exception?) {
                            // Nothing was charged at this point, so no status update or refund is
                            // needed.
                            listener?.onError("创建付款订单失败，请重试")
                            Log.e(TAG, "创建付款订单失败", throwable)
                        }
                    })
            } else {
                listener?.onError("创建付款订单失败，请重试")
            }
        }

        /**
         * 查询支付字符串
         * 根据已创建的支付订单ID获取支付宝支付字符串
         */
        private fun queryAlipayOrderStr(orderId: String) {
            // 计算最终支付金额（与createPaymentOrder中保持一致，减去优惠券折扣）
            val totalAmount = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
                .subtract(BigDecimal(couponDiscount.toString())).toDouble()
            // The box name is the Alipay subject, and the body adds a fixed prefix to it.
            val subject = blindBoxBean.name
            val body = "盲盒订单 - $subject"

            Log.d(
                TAG,
                "开始查询支付宝订单字符串 - 订单号: $orderId, 金额: $totalAmount, 商品: $subject"
            )

            val lifecycleOwner = context as? LifecycleOwner
            if (lifecycleOwner != null) {
                // The Id of the payment order just created is sent as out_trade_no, which ties the
                // Alipay order to it.
                EasyHttp.post(lifecycleOwner)
                    .api(
                        QueryAlipayOrderStrApi()
                            .setOutTradeNo(orderId)
                            .setTotalAmount(
                                if (Constants.isTestPayEnabled()) {
                                totalAmount
                                } else {
                                0.01
                                }
                            )
                            .setSubject(subject)
                            .setBody(body)
                    )
                    .request(object : OnHttpListener<HttpData<QueryAlipayOrderStrApi.Bean>> {
                        override fun onSucceed(result: HttpData<QueryAlipayOrderStrApi.Bean>?) {
                            val orderStrData = result?.data
                            // Only non-null data goes on to the SDK. A null body stops the flow
                            // through onError.
                            if (orderStrData != null) {
                                Log.d(TAG, "获取支付宝订单字符串成功: $orderStrData")

                                // 发起支付宝支付
                                startAlipayPayment(orderId, orderStrData)
                            } else {
                                Log.e(TAG, "支付宝订单字符串为空")
                                listener?.onError("获取订单信息失败")
                            }
                        }

                        override fun onFail(throwable: Exception?) {
                            Log.e(TAG, "查询支付宝订单字符串失败", throwable)
                            listener?.onError("获取订单信息失败: ${throwable?.message}")
                        }
                    })
            } else {
                listener?.onError("获取订单信息失败，请重试")
            }
        }

        /**
         * 发起支付宝支付
         */
        private fun startAlipayPayment(orderId: String, orderStr: QueryAlipayOrderStrApi.Bean) {
            // The catch turns any exception thrown while starting the SDK into an onError message.
            try {
                Log.d(TAG, "发起支付宝支付，订单ID: $orderId")

                // 检查Context是否为Activity
                val activity = context
                // AlipayPaymentManager takes an Activity, so any other context type ends the flow
                // here.
                if (activity !is Activity) {
                    listener?.onError("支付环境异常，请重试")
                    return
                }

                // A new manager is made for each payment. The callbacks below decide what happens
                // next.
                val alipayManager = AlipayPaymentManager(activity)

                alipayManager.pay(
                    orderStr.orderStr,
                    object : AlipayPaymentManager.PaymentCallback {
                        // Starts two separate requests: the trade status query, which may file the
                        // order, and a payment-status update whose result is only logged.
                        override fun onPaySuccess(payResult: PayResult) {
                            Log.d(TAG, "支付宝支付成功: $payResult")
                            // 查询订单支付状态
                            queryOrderInfo(orderId)
                            updatePaymentStatus(orderId)
                        }

                        override fun onPayFailed(
                            payResult: PayResult,
                            errorMsg: String
                        ) {
                            Log.e(TAG, "支付宝支付失败: $payResult - $errorMsg")
                            listener?.onError("支付失败: $errorMsg")
                            // A failed payment still updates the payment status, so the server can
                            // record the failed attempt.
                            updatePaymentStatus(orderId)
                        }

                        // A cancel only reports to the host. No status update is sent and no order
                        // is filed.
                        override fun onPayCancel(payResult: PayResult) {
                            Log.d(TAG, "支付宝支付取消: $payResult")
                            listener?.onError("支付已取消")
                        }

                        // A pending result does nothing, so no order is filed until a later
                        // success callback.
                        override fun onPayProcessing(payResult: PayResult) {
                            Log.d(TAG, "支付宝支付处理中: $payResult")
                            // 不调用queryOrderInfo，等待用户完成支付或取消
                        }
                    })

            } catch (e: Exception) {
                Log.e(TAG, "发起支付宝支付异常", e)
                listener?.onError("支付异常: ${e.message}")
            }
        }

        /**
         * 查询订单支付状态
         * 根据订单ID查询支付宝订单的详细信息和支付状态
         */
        private fun queryOrderInfo(orderId: String) {
            // The final order is filed only when this query reports a finished trade, not when the
            // SDK alone reports success.
            Log.d(TAG, "查询支付宝订单信息，订单ID: $orderId")

            val lifecycleOwner = context as? LifecycleOwner
            if (lifecycleOwner != null) {
                EasyHttp.post(lifecycleOwner)
                    .api(
                        QueryOrderInfoApi()
                            .setOutTradeNo(orderId)
                    )
                    .request(object : OnHttpListener<HttpData<QueryOrderInfoApi.Bean>> {
                        override fun onSucceed(result: HttpData<QueryOrderInfoApi.Bean>?) {
                            Log.d(TAG, "查询订单信息成功: ${result?.data}")
                            val orderInfo = result?.data
                            if (orderInfo != null) {
                                // 更新订单信息
                                alipayCode = orderInfo.out_trade_no // 更新支付订单号
                                // Both codes are overwritten with values from Alipay before the
                                // order is filed.
                                payCode = orderInfo.trade_no // 更新支付宝交易号
                                Log.d(
                                    TAG,
                                    "订单信息 - out_trade_no: ${orderInfo.out_trade_no}, trade_no: ${orderInfo.trade_no}"
                                )

                                // 检查支付状态
                                when (orderInfo.trade_status) {
                                    "TRADE_SUCCESS", "TRADE_FINISHED" -> {
                                        // 交易成功或交易结束
                                        Log.d(TAG, "支付成功，开始提交最终订单")
                                        // Both TRADE_SUCCESS and TRADE_FINISHED count as paid and
                                        // lead to AddOrderApi.
                                        submitFinalOrder() // 支付成功后提交最终订单
                                    }

                                    "WAIT_BUYER_PAY" -> {
                                        Log.d(TAG, "等待买家付款")
                                        // The payment is not finished yet. No order is filed here,
                                        // and nothing in this builder checks again later.
                                        listener?.onError("等待付款中，请稍后查看订单状态")
                                    }

                                    "TRADE_CLOSED" -> {
                                        Log.d(TAG, "交易关闭")
                                        // A closed trade ends the flow with an error and no order.
                                        listener?.onError("支付已关闭，请重新下单")
                                    }

                                    else -> {
                                        Log.d(TAG, "未知支付状态: ${orderInfo.trade_status}")
                                        // Any status not listed above is reported as an error, and
                                        // no order is filed.
                                        listener?.onError("支付状态异常，请联系客服")
                                    }
                                }
                            } else {
                                Log.e(TAG, "订单信息为空")
                                listener?.onError("获取订单信息失败")
                            }
                        }

                        override fun onFail(throwable: Exception?) {
                            Log.e(TAG, "查询订单信息失败", throwable)
                            listener?.onError("查询订单信息失败: ${throwable?.message}")
                        }
                    })
            } else {
                listener?.onError("查询订单信息失败，请重试")
            }
        }

        /**
         * 支付成功后提交最终订单
         */
        private fun submitFinalOrder() {
            // 重新计算商品总价（与createPaymentOrder中保持一致）
            val totalAmount = BigDecimal(blindBoxBean.price.toString()).multiply(BigDecimal(quantity.toString()))
            // 计算最终实付金额（减去优惠券折扣）
            val finalAmount = totalAmount.subtract(BigDecimal(couponDiscount.toString()))
            
            // The original price is price × quantity. The actual price subtracts the coupon, so
            // price 9.9, quantity 2 and discount 3 give 19.8 and 16.8.
            val originalPrice = totalAmount.toDouble()
            val actualPrice = finalAmount.toDouble()
            Log.d(
                TAG,
                "提交最终订单 - originalPrice: $originalPrice, couponDiscount: $couponDiscount, finalPrice: $actualPrice"
            )

            // The order time and the pay time are set to the same local timestamp.
            val orderTime = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            ).format(Date())

            val lifecycleOwner = context as? LifecycleOwner
            if (lifecycleOwner != null) {
                                    // Records pay way 2 with the Alipay code. State 12, pay state
                                    // 1 and an empty address are sent, along with the coupon id,
                                    // quantity and the full-draw flag from the constructor.
                                    EasyHttp.post(lifecycleOwner)
                        .api(
                            AddOrderApi()
                                .setUserAccount(Constants.getCurrentUserId())
                                .setPayCode(alipayCode ?: "")
                                .setOrderTime(orderTime)
                                .setOrderType(1)
                                .setSource(2)
                                .setNum(quantity)
                                .setPayTime(orderTime)
                                .setPayWay(2)
                                .setTotalPrice(originalPrice) // 原价
                                .setCoupon(selectedCoupon?.id)
                                .setReservationFee(0.0)
                                .setActualFee(actualPrice) // 实付
                                .setRetainage(0.0)
                                .setTransportationExpenses(0.0)
                                .setRemark(blindBoxBean.name)
                                .setPayState(1)
                                .setState(12)
                                .setAddress("")
                                .setWeixinNum("1")
                                .setSingleBlindbox(singleBlindBoxId ?: "")
                                .setIsAllIn(isAllDraw)
                        )
                    .request(object : OnHttpListener<HttpData<AddOrderApi.Bean>> {
                        override fun onSucceed(result: HttpData<AddOrderApi.Bean>?) {

                            val orderBean = result?.data
                            Log.d(TAG, "最终订单提交成功，订单ID: ${result?.code}")
                            // Code 517 means the server rejected the order after payment. Its
                            // message is shown, and a refund is requested for the paid trade.
                            if(result?.code==517){
                               ToastUtils.show(result.message)
                                // 订单创建失败，直接退款
                                // 计算实付总价（扣除优惠券折扣）
                                val finalOrderPrice = BigDecimal(blindBoxBean.price.toString())
                                    .multiply(BigDecimal(quantity.toString()))
                                    .subtract(BigDecimal(couponDiscount.toString())).toDouble()
                                // The refund targets the out_trade_no kept in alipayCode. An empty
                                // string goes out if no code was ever set.
                                updatePaymentStatusWithType(alipayCode ?: "",if (Constants.isTestPayEnabled()) {
                                    finalOrderPrice
                                } else {
                                    0.01
                                })
                            }else if (orderBean != null) {
                                // The order id comes from the reply. receiverInfo falls back to
                                // empty values, because a blind-box order carries no address.
                                Log.d(TAG, "最终订单提交成功，订单ID: ${orderBean.orderId}")

                                // 构建订单信息
                                val orderInfo = OrderInfo(
                                    orderId = orderBean.orderId.toString(),
                                    blindBox = blindBoxBean,
                                    quantity = quantity,
                                    receiverInfo = receiverInfo
                                        ?: ReceiverInfo("", "", ""), // 盲盒订单不需要收货地址
                                    totalPrice = actualPrice,
                                    selectedCoupon = selectedCoupon,
                                    couponDiscount = couponDiscount,
                                    originalPrice = originalPrice
                                )

                                // The host gets the box id, the server's order bean and the local
                                // price breakdown, and then the sheet closes.
                                listener?.onSubmitOrder(blindBoxBean.id, orderBean, orderInfo)
                                dismiss()
                            } else {
                                listener?.onError("订单提交失败，请重试")
                            }
                        }

                        // Payment has already gone through at this point, but the failure is only
                        // reported. No refund is requested on this path.
                        override fun onFail(e: Exception?) {
                            Log.e(TAG, "最终订单提交失败", e)
                            listener?.let { listener ->
                                val errorMessage = e?.message ?: "网络异常"
                                listener.onError("订单提交失败：$errorMessage")
                            }
                        }
                    })
            } else {
                listener?.onError("提交订单失败，请重试")
            }
        }

        /**
         * 更新支付状态
         */
        private fun updatePaymentStatus(paymentOrderId: String) {
            // Called after both success and failure of the SDK payment. Its result is only logged
            // and does not affect the order flow.
            val lifecycleOwner = context as? LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(
                    PaymentStatusUpdateApi()
                        .setPaymentOrderId(paymentOrderId)
                )
                .request(object : OnHttpListener<HttpData<Boolean>> {
                    override fun onSucceed(result: HttpData<Boolean>?) {
                        Log.d(TAG, "支付状态更新成功")
                    }

                    override fun onFail(e: Exception?) {
                        Log.e(TAG, "支付状态更新失败", e)
                    }
                })
        }

        /**
         * 发起支付宝退款
         * @param paymentOrderId 支付订单ID
         * @param refundAmount 退款金额
         */
        private fun updatePaymentStatusWithType(paymentOrderId: String, refundAmount: Double) {
            // The value logged as the update type is actually the refund amount.
            Log.d(TAG, "开始更新付款状态 - 订单ID: $paymentOrderId, 更新类型: $refundAmount")
            
            val lifecycleOwner = context as? LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(
                    RefundApi()
                        .setOutTradeNo(paymentOrderId)
                        .setRefundAmount(refundAmount)
                )
                .request(object : OnHttpListener<HttpData<RefundApi.Bean>> {
                    override fun onSucceed(result: HttpData<RefundApi.Bean>?) {
                        // The sheet closes as soon as the refund request returns, whatever the
                        // result.
                        dismiss()
                        result?.let { response ->
                            if (response.isRequestSucceed) {
                                Log.d("OrderDetailActivity", "支付宝退款成功: ${response.data}")
                            } else {
                                Log.e("OrderDetailActivity", "支付宝退款失败: ${response.message}")
                                // A body that reports failure gets a toast. A null body closes the
                                // sheet silently.
                                ToastUtils.show("退款失败，请联系客服")
                            }
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // Network failures also close the sheet, and the user is told to contact
                        // support.
                        dismiss()
                        Log.e("OrderDetailActivity", "支付宝退款请求失败", e)
                        ToastUtils.show("退款失败，请联系客服")
                    }
                })
        }

        /**
         * 加载支付配置
         */
        private fun loadPayConfig() {
            val lifecycleOwner = context as? LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(GetPayConfigApi())
                .request(object : OnHttpListener<HttpData<Any>> {
                    override fun onSucceed(result: HttpData<Any>?) {
                        Log.d(TAG, "支付配置加载成功")
                    }

                    override fun onFail(e: Exception?) {
                        Log.e(TAG, "支付配置加载失败", e)
                    }
                })
        }

        /**
         * 显示寄售协议确认弹窗
         */
        private fun showAgreementDialog() {
            // Uses the box-rules style. Confirming ticks the agreement; cancelling leaves it
            // unticked.
            CommonConfirmDialog.Builder(context)
                .setBoxRulesStyle()
                .setListener(object : CommonConfirmDialog.OnListener {
                    override fun onConfirm(dialog: BaseDialog?) {
                        // 用户确认同意，直接设置协议状态为true
                        isAgreementChecked = true
                        // Redraws the radio icon so it matches the new state.
                        updateAgreementUI()
                    }

                    // Cancelling leaves isAgreementChecked false, so the next submit opens this
                    // popup again.
                    override fun onCancel(dialog: BaseDialog?) {
                        // 用户取消，不做任何操作
                    }
                })
                .show()
        }

        /**
         * 设置监听器
         */
        fun setOnListener(listener: OnListener): Builder {
            // Same field as setListener; either setter can be used.
            this.listener = listener
            return this
        }

        /**
         * 为TextView设置金色描边白字效果
         * @param textView 目标TextView
         * @param strokeColor 描边颜色
         */
        private fun applyTextStrokeYellowEffect(textView: TextView, strokeColor: Int) {
            if (textView is ShapeTextView) {
                textView.getTextColorBuilder()
                    .setTextStrokeColor(strokeColor)
                    .setTextStrokeSize(context.resources.getDimension(R.dimen.dp_4).toInt())
                    .intoTextColor()
            }
        }

        /**
         * 加载用户桃子余额信息
         */
        private fun loadUserPeachBalance() {
            // No empty-id check here, unlike the coupon load. The request is sent whatever the id
            // is.
            val currentUserId = Constants.getCurrentUserId()
            // A hard cast: the builder's context must be a LifecycleOwner, or init fails when it
            // reaches this call.
            val lifecycleOwner = context as LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(UserBaseDetailApi().setUserAccountId(currentUserId))
                .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                    override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                        result?.let { response ->
                            if (response.isRequestSucceed) {
                                // A reply that reports failure changes nothing, so the balance row
                                // keeps "0".
                                updatePeachBalance(response.data)
                            }
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // On failure the balance row is rebuilt with "0", so a local balance check
                        // then fails for any positive total.
                        balance = "0"
                        // 更新支付方式列表
                        initPaymentMethods()
                    }
                })
        }
        
        /**
         * 更新桃子余额显示
         */
        private fun updatePeachBalance(userInfo: UserBaseDetailApi.Bean?) {
            // The balance is stored as a whole-number string, for example a currency of 120.75
            // becomes "120". A null user leaves the old value.
            userInfo?.let { user ->
                balance = "${user.currency.toInt()}"
                
                // 更新支付方式列表
                initPaymentMethods()
            }
        }
        
        /**
         * 检查余额是否足够支付当前订单
         * @return 余额是否足够
         */
        private fun checkBalanceEnough(): Boolean {
            // Compares the discounted total with the stored balance. A shortfall shows the balance
            // in a toast and returns false.
            return try {
                // 计算当前订单总价
                val orderTotalPrice = BigDecimal(blindBoxBean.price.toString())
                    .multiply(BigDecimal(quantity.toString()))
                    .subtract(BigDecimal(couponDiscount.toString()))
                    .toDouble()
                
                // 获取当前余额，移除"桃子"字符并转换为Double
                val currentBalance = balance.replace("桃子", "").toDoubleOrNull() ?: 0.0
                
                // 检查余额是否足够
                if (currentBalance < orderTotalPrice) {
                    // For example, a balance of "5" against a total of 7.0 stops payment here.
                    ToastUtils.show("余额不足，当前余额：$balance")
                    return false
                }
                
                true
            } catch (e: Exception) {
                // Catches any exception raised while working out the total or the balance, and
                // shows a toast.
                ToastUtils.show("余额解析失败，请重试")
                return false
            }
        }
        
        /**
         * 处理桃子余额支付逻辑
         * @param amount 消费金额（桃子数量）
         * @param remainingBalance 当前剩余余额
         */
        private fun processBalancePayment(amount: String, remainingBalance: String) {
            // Both values arrive as Double strings built by the submit handler.
            Log.d("ddddd", "处理桃子余额支付: $amount, 剩余余额: $remainingBalance")
            // The fractional part is dropped, so "7.0" gives 7 and "6.9" gives 6. A string that is
            // not a number gives 0.
            val actualPeach=amount.toDoubleOrNull()?.toInt()?:0

            // Zero peaches, for example from a total fully covered by a coupon, stops the flow
            // with a toast.
            if(actualPeach<=0){
                ToastUtils.show("桃子余额不足")
                return
            }

            // The server checks the balance before anything is spent. Only a valid result moves on
            // to the limit query and the consume step.
            validateBalance(actualPeach) { isValid, message ->
                if (isValid) {
                    // 加载提现汇率，成功后自动执行消耗支付
                    loadWithdrawExchangeRate(actualPeach)
                } else {
                    ToastUtils.show(message)
                }
            }
        }
        
        /**
         * 执行消耗桃子支付
         * @param peachSetId 充值/提现币种套餐自增ID
         * @param actualPeach 消耗桃子数量
         */
        private fun consumePeachPayment(peachSetId: Int, actualPeach: Int) {
            // Sends a consume of the given peach count, type 7, tagged with the blind box id as
            // the remark.
            Log.d("ddddd", "开始桃子消耗支付，消耗桃子数量: $actualPeach")
            
            // 盲盒的ID
            val remark = blindBoxBean.id
            
            // Hard cast, as in the other peach requests.
            val lifecycleOwner = context as LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(ConsumePeachApi().apply {
                    setActualPeach(actualPeach)
                    // Order type 7 marks a purchase. The return path uses 8.
                    setOrderType(7) // 下单
                    // The match price equals the peach count being spent.
                    setMatchPrice(actualPeach)
                    setPayWay("盲盒消耗") // 支付方式
                    setSource(2) // 下单，消耗类型=2
                    setRemark(remark)
                    // The package id returned by the limit query.
                    setCurrencyAllocation(peachSetId) // 套餐的自增id
                })
                .request(object : OnHttpListener<HttpData<Int>> {
                    override fun onSucceed(result: HttpData<Int>?) {
                        val consumeId = result?.data
                        // The consume call must succeed and return an id. That id is passed on as
                        // peachSetId and sent with the order.
                        if (result != null && result.isRequestSucceed && consumeId != null) {
                            // 消耗成功后提交最终订单
                            currencyAllocationId = peachSetId
                            // The package id is saved first, so a 517 rejection of the order can
                            // return the peaches through the same package.
                            submitFinalOrderForBalance(consumeId, actualPeach)
                        } else {
                            // Shows the server's message if there is one, otherwise a generic
                            // failure. No order is filed.
                            ToastUtils.show(result?.message ?: "桃子支付失败，请重试")
                        }
                    }

                    override fun onFail(e: Exception?) {
                        Log.d("ddddd", "桃子消耗支付失败: ${e?.message}")
                        ToastUtils.show("桃子支付失败，请重试")
                    }
                })
        }


        /**
         * 退回已消耗的桃子
         * @param peachSetId 充值/提现币种套餐自增ID
         * @param actualPeach 退回桃子数量
         */
        private fun cancelConsumePeachPayment(peachSetId: Int, actualPeach: Int) {
            // Sends order type 8 for the same peach count, with remark singleBlindBoxId, or ""
            // when it is null.
            Log.d("ddddd", "开始桃子消耗支付，消耗桃子数量: $actualPeach")
            
            // 指定盲盒对应的自增ID
            val remark = singleBlindBoxId
            
            // Hard cast, as in the consume request.
            val lifecycleOwner = context as LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(ConsumePeachApi().apply {
                    setActualPeach(actualPeach)
                    // Type 8 reverses a type-7 consume.
                    setOrderType(8) // 取消
                    setMatchPrice(actualPeach)
                    setPayWay("盲盒退回") // 支付方式
                    setSource(2)
                    setRemark(remark ?: "")
                    setCurrencyAllocation(peachSetId) // 套餐的自增id
                })
                .request(object : OnHttpListener<HttpData<Any>> {
                    // The result of the return is only logged. A failure shows a toast asking the
                    // user to contact support.
                    override fun onSucceed(result: HttpData<Any>?) {
                        Log.d("ddddd", "桃子退回结果: ${result?.message}")
                    }

                    override fun onFail(e: Exception?) {
                        Log.d("ddddd", "桃子退回失败: ${e?.message}")
                        ToastUtils.show("桃子退回失败，请联系客服")
                    }
                })
        }

        /**
         * 桃子支付成功后提交最终订单
         * 处理从消耗桃子回调传递过来的订单数据
         * @param peachSetId 消耗桃子的自增ID
         * @param peachNum 消耗桃子数量
         */
        fun submitFinalOrderForBalance(peachSetId: Int, peachNum: Int) {
            // peachSetId here is the consume record id returned by ConsumePeachApi, and peachNum
            // is the number of peaches spent.
            Log.d("ddddd", "桃子支付成功，开始提交最终订单")
            
            // 重新计算商品总价（与createPaymentOrder中保持一致）
            val totalAmount = BigDecimal(blindBoxBean.price.toString()).multiply(BigDecimal(quantity.toString()))
            // 计算最终实付金额（减去优惠券折扣）
            val finalAmount = totalAmount.subtract(BigDecimal(couponDiscount.toString()))
            
            // The same price breakdown as the Alipay path, for example 19.8 original and 16.8
            // actual with a discount of 3. The actual price goes only into the local OrderInfo.
            val originalPrice = totalAmount.toDouble()
            val actualPrice = finalAmount.toDouble()
            
            Log.d(
                "ddddd",
                "提交桃子支付订单 - originalPrice: $originalPrice, couponDiscount: $couponDiscount, finalPrice: $actualPrice"
            )

            val orderTime = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            ).format(Date())

            val lifecycleOwner = context as? LifecycleOwner
            if (lifecycleOwner != null) {
                // Records pay way 3 with an empty pay code and an actual fee of 0.0, plus the
                // peach count and consume id. The other fields match the Alipay order.
                EasyHttp.post(lifecycleOwner)
                    .api(
                        AddOrderApi()
                            .setPeachNum(peachNum)
                            .setPeachSetId(peachSetId)
                            .setUserAccount(Constants.getCurrentUserId())
                            .setPayCode("")
                            .setOrderTime(orderTime)
                            .setOrderType(1)
                            .setSource(2)
                            .setNum(quantity)
                            .setPayTime(orderTime)
                            .setPayWay(3)
                            .setTotalPrice(originalPrice) // 原价
                            .setCoupon(selectedCoupon?.id)
                            .setReservationFee(0.0)
                            .setActualFee(0.0) // 实付
                            .setRetainage(0.0)
                            .setTransportationExpenses(0.0)
                            .setRemark(blindBoxBean.name)
                            .setPayState(1)
                            .setState(12)
                            .setAddress("")
                            .setWeixinNum("1")
                            .setSingleBlindbox(singleBlindBoxId ?: "")
                            .setIsAllIn(isAllDraw)
                    )
                    .request(object : OnHttpListener<HttpData<AddOrderApi.Bean>> {
                        override fun onSucceed(result: HttpData<AddOrderApi.Bean>?) {
                            val orderBean = result?.data
                            Log.d("ddddd", "桃子支付订单提交成功，订单ID: ${result?.code}")
                            // Code 517 shows the server message, closes the sheet and returns the
                            // peaches, using the package id saved after the consume.
                            if(result?.code==517){
                                ToastUtils.show(result.message)
                                dismiss()
                                Log.d("ddddd", "库存不足，桃子支付订单创建失败")
                                // 恢复桃子
                                cancelConsumePeachPayment(currencyAllocationId, peachNum)
                                // Returns so a 517 reply never reaches the success callback.
                                return
                            }
                            // The order was filed, so the host gets it and the sheet closes.
                            if (orderBean != null) {
                                Log.d("ddddd", "桃子支付订单提交成功，订单ID: ${orderBean.orderId}")
                                // 构建订单信息
                                val orderInfo = OrderInfo(
                                    orderId = orderBean.orderId.toString(),
                                    blindBox = blindBoxBean,
                                    quantity = quantity,
                                    receiverInfo = receiverInfo
                                        ?: ReceiverInfo("", "", ""), // 桃子支付时不需要收货地址
                                    totalPrice = actualPrice,
                                    selectedCoupon = selectedCoupon,
                                    couponDiscount = couponDiscount,
                                    originalPrice = originalPrice
                                )

                                listener?.onSubmitOrder(blindBoxBean.id, orderBean, orderInfo)
                                dismiss()
                            } else {
                                Log.d("ddddd", "桃子支付订单数据为空")
                                listener?.onError("订单提交失败，请重试")
                                // Peaches have already been spent here, but an empty reply only
                                // reports an error and closes the sheet. No peaches are returned
                                // on this path.
                                dismiss()
                            }
                        }

                        override fun onFail(e: Exception?) {
                            Log.d("ddddd", "桃子支付订单提交失败: ${e?.message}")
                            listener?.let { listener ->
                                val errorMessage = e?.message ?: "网络异常"
                                listener.onError("订单提交失败：$errorMessage")
                            }
                            // A network failure also closes the sheet without returning the spent
                            // peaches.
                            dismiss()
                        }
                    })
            } else {
                listener?.onError("提交订单失败，请重试")
            }
        }

        /**
         * 验证桃子余额是否足够
         * @param transactionPeach 交易桃子数量
         * @param onValidationResult 验证结果回调
         */
        private fun validateBalance(
            transactionPeach: Int,
            onValidationResult: (Boolean, String) -> Unit
        ) {
            // 验证交易桃子数量
            if (transactionPeach <= 0) {
                // A zero or negative amount fails at once, with no request sent.
                Log.e("TradeDetailActivity", "交易桃子数量无效: $transactionPeach")
                onValidationResult(false, "交易金额无效")
                return
            }

            Log.d("TradeDetailActivity", "开始验证桃子余额，所需桃子数: $transactionPeach")

            val lifecycleOwner = context as LifecycleOwner
            // The server decides whether the balance covers the amount. A success passes its
            // message, possibly empty, to the callback.
            EasyHttp.post(lifecycleOwner)
                .api(ValidateBalanceApi().setTransactionPeach(transactionPeach))
                .request(object : OnHttpListener<HttpData<Any>> {
                    override fun onSucceed(result: HttpData<Any>?) {
                        // A null body or a failed request result gives false, with the server
                        // message or a default text.
                        if (result != null && result.isRequestSucceed) {
                            onValidationResult(true, result.message ?: "")
                        } else {
                            onValidationResult(false, result?.message ?: "桃子余额不足")
                        }
                    }

                    // A network failure counts as invalid and passes the exception message when
                    // there is one.
                    override fun onFail(e: Exception?) {
                        Log.e("TradeDetailActivity", "验证桃子余额失败", e)
                        onValidationResult(false, e?.message ?: "余额验证失败，请重试")
                    }
                })
        }

        /**
         * 查询当日充值提现上限并执行消耗支付
         * @param actualPeach 消耗桃子数量
         */
        private fun loadWithdrawExchangeRate(actualPeach: Int) {
            // 提现 所以用type==2
            val type = 2
            // Type 2 and exchange type 2 both select the withdrawal direction in the limit query.
            val exchangeType = 2

            // Only the returned Id is used, as the currency package passed to the consume call.
            // The rate and limit are just logged.
            queryRechargeOrWithdrawalLimit(type, exchangeType) { bean ->
                if (bean == null) {
                    // A null result, from failure or an empty reply, shows a toast and no peaches
                    // are spent.
                    ToastUtils.show("桃子支付失败，请重试")
                }
                // Runs only when the bean is not null, so consumePeachPayment always gets a real
                // package id.
                bean?.let {
                    Log.d(
                        TAG,
                        "加载成功 - 提现汇率：${it.exchange_rate}，提现限额：${it.restriction}"
                    )

                    // 获取成功后执行消耗支付，传递币种套餐ID和消耗数量
                    consumePeachPayment(it.Id, actualPeach)
                }
            }
        }

        /**
         * 查询当日充值提现上限
         * @param orderType 订单类型
         * @param exchangeType 1充值 2提现
         * @param callback 结果回调
         */
        private fun queryRechargeOrWithdrawalLimit(
            orderType: Int,
            exchangeType: Int,
            callback: (QueryRechargeOrWithdrawalLimitApi.Bean?) -> Unit
        ) {
            Log.d(TAG, "查询当日充值提现上限，订单类型：$orderType，交易类型：$exchangeType")

            // Hard cast, as in the other peach requests.
            val lifecycleOwner = context as LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(QueryRechargeOrWithdrawalLimitApi().apply {
                    setOrderType(orderType)
                    setExchangeType(exchangeType)
                })
                .request(object : OnHttpListener<HttpData<QueryRechargeOrWithdrawalLimitApi.Bean>> {
                    override fun onSucceed(result: HttpData<QueryRechargeOrWithdrawalLimitApi.Bean>?) {
                        // Passes data through unchanged; a successful call with no data still
                        // gives null.
                        callback(result?.data)
                    }

                    override fun onFail(e: Exception?) {
                        Log.e(TAG, "查询当日充值提现上限失败", e)
                        // A failure gives null, and the caller treats that the same as an empty
                        // reply.
                        callback(null)
                    }
                })
        }

    }


}
