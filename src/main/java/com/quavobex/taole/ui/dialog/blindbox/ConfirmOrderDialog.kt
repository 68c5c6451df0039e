/*
 * Builds a bottom-anchored dialog that confirms a blind box purchase, picks a coupon, lets the
 * user choose a payment method and then places the order. Everything lives in the nested Builder.
 * Its init block fills the product views and starts several independent HTTP requests: pay config,
 * a notice article, two coupon lists and the user's currency balance. Each request updates shared
 * fields such as couponDiscount, selectedCoupon, balance and selectedPayMethod when its response
 * arrives. The submit button reads those fields at tap time and follows one of three chains. The
 * Alipay chain runs create payment order, fetch order string, pay, query trade status, then
 * AddOrderApi. The balance chain validates the balance, reads the currency allocation, consumes
 * peaches, then AddOrderApi. The mixed peach and blossom chain checks exchange limits, consumes
 * both currencies, then AddOrderApi. Whenever AddOrderApi answers with code 517, the money or
 * currency already taken is given back.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.Gson
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.alipay.AlipayPaymentManager
import com.quavobex.taole.alipay.PayResult
import com.quavobex.taole.bean.BlindBoxBean
import com.quavobex.taole.bean.CouponBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.setOnSingleClickListener
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.api.market.ConsumePeachApi
import com.quavobex.taole.http.api.market.GetTodayCurrencyAllocationApi
import com.quavobex.taole.http.api.market.GetTodayCurrencyExchangeRestrictionsApi
import com.quavobex.taole.http.api.market.MixedConsumePeachApi
import com.quavobex.taole.http.api.market.QueryRechargeOrWithdrawalLimitApi
import com.quavobex.taole.http.api.market.ValidateBalanceApi
import com.quavobex.taole.http.api.orders.AddOrderApi
import com.quavobex.taole.http.api.payment.CreatePaymentOrderApi
import com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi
import com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi
import com.quavobex.taole.http.api.payment.QueryOrderInfoApi
import com.quavobex.taole.http.api.payment.RefundApi
import com.quavobex.taole.http.api.system.GetPayConfigApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.PeachBlossomPaymentMethodAdapter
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
 * 确认订单对话框
 */
class ConfirmOrderDialog {

    /**
     * 订单信息
     */
    data class OrderInfo(
        val orderId: String,
        val blindBox: BlindBoxBean,
        val quantity: Int,
        val totalPrice: Double,
        val selectedCoupon: CouponBean? = null, // 选中的优惠券
        val couponDiscount: Double = 0.0, // 优惠券折扣金额
        val originalPrice: Double = 0.0 // 原价（优惠券使用前）
    )

    /**
     * 确认订单对话框监听器
     */
    interface OnListener {
        /**
         * 订单创建成功
         */
        fun onOrderCreated(dialog: BaseDialog?, orderInfo: OrderInfo) {}

        /**
         * 关闭对话框
         */
        fun onClose(dialog: BaseDialog?) {}

        /**
         * 发送发货须知协议点击监听
         */
        fun onAgreementClick() {}

        /**
         * 监听跳转下单
         */
        fun onSubmitOrder(blindBoxId: String, orderData: AddOrderApi.Bean, orderInfo: OrderInfo) {}

        /**
         * 支付失败
         */
        fun onError(message: String) {}
    }

    /**
     * Holds all dialog state, so every price figure is rebuilt from blindBoxBean.price, quantity
     * and couponDiscount each time it is needed rather than cached. isAllDraw is only forwarded to
     * AddOrderApi.setIsAllIn in the three order submission methods.
     */
    class Builder(
        context: Context,
        private val blindBoxBean: BlindBoxBean,
        private val isAllDraw: Boolean = false
    ) : BaseDialog.Builder<Builder>(context) {

        companion object {
            private const val REQUEST_CODE_ADDRESS_LIST = 1001
            private const val TAG = "ConfirmOrderDialog"
        }

        /**
         * These lazy lookups resolve against the layout set as the first step of init, so reading
         * one before setContentView would find nothing. Every use goes through a safe call, which
         * means a view missing from the layout silently skips its update.
         */
        private val ivClose by lazy { findViewById<ImageView>(R.id.iv_confirm_close) }
        private val ivProductImage by lazy { findViewById<ImageView>(R.id.iv_product_image) }
        private val tvProductName by lazy { findViewById<ShapeTextView>(R.id.tv_product_name) }
        private val tvProductPrice by lazy { findViewById<ShapeTextView>(R.id.tv_product_price) }
        private val tvProductQuantity by lazy { findViewById<ShapeTextView>(R.id.tv_product_quantity) }
        private val tvTotalPrice by lazy { findViewById<ShapeTextView>(R.id.tv_total_price) }

        /**
         * The submit control is an ImageView. setupClickListeners wires it with
         * setOnSingleClickListener, which routes the tap to the balance, mixed or Alipay flow.
         */
        private val btnSubmitOrder by lazy { findViewById<ImageView>(R.id.btn_submit_order) }

        // 协议选择控件
        private val ivCartRadio by lazy { findViewById<ImageView>(R.id.iv_cart_radio) }

        /**
         * Container for the coupon row. updateCouponSectionVisibility hides it when no coupon
         * passes the strict eligibility filter, and tapping it opens ProductCouponDialog.
         */
        private val sllSelectCoupon by lazy { findViewById<LinearLayout>(R.id.sll_select_coupon) }
        private val tvCouponDiscount by lazy { findViewById<TextView>(R.id.tv_coupon_discount) }
        private val tvBoxAgreement by lazy { findViewById<TextView>(R.id.tv_box_agreement) }
        private val tvBoxAttention by lazy { findViewById<TextView>(R.id.tv_box_attention) }

        // 支付方式选择控件
        private val rvPaymentMethods by lazy { findViewById<RecyclerView>(R.id.rv_payment_methods) }
        
        // 混合支付信息显示
        private val tvMixedPaymentInfo by lazy { findViewById<TextView>(R.id.tv_mixed_payment_info) }

        /**
         * Written by both setListener and setOnListener, so whichever is called last wins. Every
         * callback is invoked with a safe call, so a dialog without a listener still runs its
         * requests and simply reports nothing.
         */
        private var listener: OnListener? = null

        // 数据
        private var currentOrderId: String? = null
        /**
         * Kept separate from the constructor's blindBoxBean and filled only by setBlindBoxData.
         * updateQuantityAndPrice recalculates the total text only while this is non-null, and the
         * pay_way fields sent to the consume APIs use its name.
         */
        private var blindBoxData: BlindBoxBean? = null
        /**
         * Starts from the persisted first-check flag. A user who agreed once in an earlier session
         * therefore opens every later dialog with the agreement already ticked.
         */
        private var isAgreementChecked: Boolean = Constants.hasAgreementBeenFirstChecked()
        /**
         * Multiplies the unit price in every total calculation. setQuantity changes it after init
         * has already used the default of 1 for setupProductInfo and the first initPaymentMethods
         * pass.
         */
        private var quantity: Int = 1
        /**
         * Always the capped amount that applyCouponToOrder computes, never the coupon's raw face
         * value. It is reset to 0.0 by clearCouponDiscount.
         */
        private var couponDiscount: Double = 0.0 // 优惠券折扣金额

        // 优惠券相关缓存
        private var hasLoadedCoupons = false
        /**
         * Its id is sent as the coupon field of every AddOrderApi call and used to preselect a row
         * in ProductCouponDialog. It is null whenever no coupon applies.
         */
        private var selectedCoupon: CouponBean? = null
        /**
         * Set before ProductCouponDialog is built and cleared by both its dismiss listener and its
         * onClose callback. This keeps a second tap on the coupon row from stacking another
         * dialog.
         */
        private var isCouponDialogShowing = false // 防重复点击标志
        // 所有可用优惠券（用于智能选择）
        private val allAvailableCoupons = mutableListOf<CouponBean>()

        // 支付方式选择相关
        private var selectedPayMethod: PaymentDialog.PayMethod = PaymentDialog.PayMethod.ALIPAY
        /**
         * Index into the adapter's list, where row 0 is balance and row 1 is Alipay as built by
         * initPaymentMethods. The submit handler reads isPeachBlossomSelected from the row at this
         * index, so it must stay in step with selectedPayMethod.
         */
        private var selectedPosition: Int = 1

        // 钱包、支付宝支付Code
        private var payCode: String? = null
        /**
         * First receives payment_code from CreatePaymentOrderApi, then is overwritten with
         * out_trade_no once queryOrderInfo succeeds. submitFinalOrder sends it as the pay code,
         * and the 517 refund path uses it as the out trade number.
         */
        private var alipayCode: String? = null

        /**
         * Chooses BbtAgreementConfirmDialog over AgreementConfirmDialog for the agreement link,
         * and picks 12 instead of 6 as the order state in all three submissions.
         */
        private var isBBT: Boolean = false
        private var isScoreTask: Boolean = false
        /**
         * Sent as scoreActivityId only while isScoreTask is true; otherwise null is sent.
         */
        private var activityId:String?= null
        /**
         * Sent as the single blind box field of orders and used as the remark of every consume or
         * refund item. Consume items fall back to an empty string when it is null.
         */
        private var singleBlindBoxId:String? =null

        // 支付方式列表适配器
        private val paymentMethodAdapter = PeachBlossomPaymentMethodAdapter(context)

        // 用户桃花余额
        var balance: String = "0"
        var freeCurrency: String = "0"

        /**
         * setContentView must come first because every lazy view field resolves against it. The
         * requests started here are asynchronous, and their responses may arrive in any order,
         * each overwriting parts of the shared state.
         */
        init {
            setContentView(R.layout.confirm_order_dialog_new)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)

            // 设置对话框宽度占满屏幕
            val displayMetrics = context.resources.displayMetrics
            // Example: a 1080 x 2400 px screen yields a 1080 px wide dialog that is 1680 px tall,
            // since 2400 x 0.7 = 1680.
            setWidth(displayMetrics.widthPixels)
            setHeight((displayMetrics.heightPixels * 0.7).toInt())

            setupProductInfo()
            loadPayConfig()
            loadBlindBoxAnnouncement()
            setupClickListeners()
            
            // 初始化优惠券
            loadCouponDataAndAutoSelect()
            
            // 初始化RecyclerView
            setupRecyclerView()
            
            // 初始化支付方式数据
            initPaymentMethods()
            // 加载用户桃花余额
            loadUserPeachBalance()
            
            // 更新混合支付信息显示
            updateMixedPaymentInfo()
            
            // 初始化协议UI显示
            updateAgreementUI()
        }
        
        /**
         * 初始化支付方式数据
         */
        private fun initPaymentMethods() {
            // Rebuilds the two payment rows from the current balance and payable total and resets
            // the chosen method. It runs once in init while balance is still "0", so at that point
            // only a zero total can count as affordable. It runs again when the balance request
            // succeeds or fails, but not after a coupon changes the total.
            val paymentList = mutableListOf<PaymentMethodItem>()
            
            // 计算实际需要支付的金额（应用优惠券后的金额）
            val totalPrice = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
            // Converting each Double through toString before building a BigDecimal avoids binary
            // rounding. Example: price 9.9, quantity 3 and discount 5 give 29.7 - 5 = 24.7
            // exactly, where plain Double math would give 29.700000000000003 first.
            val couponDiscountDecimal = BigDecimal(couponDiscount.toString())
            val actualPayAmount = totalPrice.subtract(couponDiscountDecimal).toDouble()
            
            // 判断余额是否足够支付
            val isBalanceSufficient = balance.toDouble() >= actualPayAmount
            
            if (isBalanceSufficient) {
                // 余额充足：默认选中余额支付
                selectedPayMethod = PaymentDialog.PayMethod.BALANCE
                // Only this branch moves the index. The else branch leaves selectedPosition at its
                // earlier value, which is 1 on first use and matches the Alipay row.
                selectedPosition = 0
                
                // 添加余额支付方式
                paymentList.add(
                    PaymentMethodItem(
                        id = 1,
                        name = "余额支付",
                        iconRes = R.drawable.balance_taozi_ic,
                        payMethod = PaymentDialog.PayMethod.BALANCE,
                        balance = balance,
                        freeCurrency = freeCurrency,
                        isSelected = true,
                        isPeachBlossomSelected = true
                    )
                )
                
                // 添加支付宝支付方式
                paymentList.add(
                    PaymentMethodItem(
                        id = 2,
                        name = "支付宝支付",
                        iconRes = R.drawable.alipay_ic,
                        payMethod = PaymentDialog.PayMethod.ALIPAY,
                        balance = null,
                        isSelected = false
                    )
                )
            } else {
                // 余额不足：直接选择支付宝
                selectedPayMethod = PaymentDialog.PayMethod.ALIPAY
                
                // 添加余额支付方式（置灰）
                paymentList.add(
                    PaymentMethodItem(
                        id = 1,
                        name = "余额支付",
                        iconRes = R.drawable.balance_taozi_ic,
                        payMethod = PaymentDialog.PayMethod.BALANCE,
                        balance = balance,
                        freeCurrency = freeCurrency,
                        isSelected = false
                    )
                )
                
                // 添加支付宝支付方式（选中）
                paymentList.add(
                    PaymentMethodItem(
                        id = 2,
                        name = "支付宝支付",
                        iconRes = R.drawable.alipay_ic,
                        payMethod = PaymentDialog.PayMethod.ALIPAY,
                        balance = null,
                        isSelected = true // 默认选中
                    )
                )
            }
            
            // The adapter's data replaces the previous list entirely, so any peach blossom toggle
            // state set on the old rows is lost on each rebuild.
            paymentMethodAdapter.setData(paymentList)
        }
        
        /**
         * 设置RecyclerView
         */
        private fun setupRecyclerView() {
            // The layout manager takes the RecyclerView's own context, which is the dialog's
            // context once the view exists.
            rvPaymentMethods?.layoutManager = LinearLayoutManager(rvPaymentMethods?.context)
            rvPaymentMethods?.adapter = paymentMethodAdapter

            // 设置支付方式点击事件
            paymentMethodAdapter.setOnItemClickListener { item, position ->
                // 更新选中状态
                selectedPosition = position
                // Picking the balance row always switches its peach blossom flag on, which turns
                // the order into a mixed payment. Picking Alipay clears the flag on every row.
                // Other pay methods leave the flags untouched.
                selectedPayMethod = item.payMethod

                // 更新适配器中的选中状态
                paymentMethodAdapter.data.forEach { paymentItem ->
                    if (item.payMethod == PaymentDialog.PayMethod.BALANCE) {
                        if (paymentItem.payMethod == PaymentDialog.PayMethod.BALANCE) {
                            paymentItem.isPeachBlossomSelected = true
                        }
                    } else if (item.payMethod == PaymentDialog.PayMethod.ALIPAY) {
                        paymentItem.isPeachBlossomSelected = false
                    }
                }

                // 更新适配器选中状态
                paymentMethodAdapter.updateSelectedPosition(position)

                // 更新混合支付信息的显示
                updateMixedPaymentInfo()
            }

            // 设置桃花支付状态变化监听
            paymentMethodAdapter.setOnPeachBlossomSelectedListener { item, position, isSelected ->
                Log.d(TAG, "桃花支付状态变化 - 位置: $position, 选中: $isSelected, 支付方式: ${item.payMethod}")
                // The blossom toggle only refreshes the mixed payment summary. The submit handler
                // later reads the flag straight from the adapter row at selectedPosition.
                Log.d(TAG, "当前selectedPayMethod: $selectedPayMethod")
                
                // 桃花支付改变后，只更新显示，不影响selectedPayMethod的设置
                updateMixedPaymentInfo()
            }
        }
                
        /**
         * 自动加载优惠券数据并选择最优券，同时请求两个接口
         */
        private fun loadCouponDataAndAutoSelect() {
            // The flag is set before the requests start, so calling this twice never doubles the
            // coupon requests.
            if (hasLoadedCoupons) {
                Log.d(TAG, "优惠券数据已加载，跳过重复请求")
                return
            }
            hasLoadedCoupons = true
            Log.d(TAG, "开始加载优惠券数据并智能选择")

            // 同时请求两个接口
            loadCouponsFromBothSources()
        }
        
        /**
         * 同时从两个数据源加载优惠券数据
         */
        private fun loadCouponsFromBothSources() {
            // Fires two coupon requests in parallel and joins them through the completedRequests
            // counter captured by all four callbacks. Whichever callback finishes second calls
            // processCombinedCouponData. If the context is not a LifecycleOwner or the user id is
            // empty, it returns without clearing hasLoadedCoupons, so coupons stay unloaded for
            // this dialog.
            val context = context
            if (context !is LifecycleOwner) {
                Log.e(TAG, "Context不是LifecycleOwner，无法加载优惠券")
                return
            }

            val userId = Constants.getCurrentUserId()
            if (userId.isEmpty()) {
                Log.e(TAG, "用户ID为空，无法加载优惠券")
                return
            }

            Log.d(TAG, "开始从两个数据源加载优惠券数据")

            // 临时存储两个接口的数据
            var receivableCoupons: List<CouponsToBeReceivedApi.CouponInfo>? = null
            var myCoupons: List<ShowCouponsApi.CouponInfo>? = null
            // Each request bumps this exactly once, on success or on failure. A failure still
            // hands processCombinedCouponData a null list for that source, so the other source's
            // coupons are processed anyway.
            var completedRequests = 0

            // 请求可领取优惠券
            EasyHttp.post(context)
                .api(
                    CouponsToBeReceivedApi()
                        .setUserId(userId)
                )
                .request(object : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {
                    override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>?) {
                        if (result?.isRequestSucceed == true && result.data != null) {
                            // Stores the list only when the response reports success and carries
                            // data; any other response leaves it null for the join.
                            receivableCoupons = result.data
                            Log.d(TAG, "成功获取可领取优惠券数据，数量: ${receivableCoupons?.size ?: 0}")
                        } else {
                            Log.e(TAG, "获取可领取优惠券失败: ${result?.message}")
                            // 请求失败也要更新完成计数
                            receivableCoupons = null
                        }
                        // Only the callback that brings the counter to 2 runs the merge, so the
                        // merge happens once no matter which request finishes last.
                        completedRequests++
                        if (completedRequests == 2) {
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }

                    // Without this increment a network failure would keep the counter at 1 and the
                    // merge would never run.
                    override fun onFail(e: java.lang.Exception?) {
                        Log.e(TAG, "获取可领取优惠券请求失败", e)
                        // 请求失败也要更新完成计数，避免永远不执行processCombinedCouponData
                        receivableCoupons = null
                        completedRequests++
                        if (completedRequests == 2) {
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }
                })

            // 请求我的可使用优惠券
            EasyHttp.post(context)
                .api(
                    ShowCouponsApi()
                        .setUserAccountId(userId)
                        .setState("0")
                )
                .request(object : OnHttpListener<HttpData<ShowCouponsApi.Bean>> {
                    // The state "0" filter asks only for the user's own usable coupons. Conversion
                    // still maps each realState to a status and drops those that are already used.
                    override fun onSucceed(result: HttpData<ShowCouponsApi.Bean>?) {
                        if (result?.isRequestSucceed == true && result.data != null) {
                            // Same join rule as the first request: store on success, leave null
                            // otherwise, and then count the callback.
                            myCoupons = result.data
                            Log.d(TAG, "成功获取我的可使用优惠券数据，数量: ${myCoupons?.size ?: 0}")
                        } else {
                            Log.e(TAG, "获取我的可使用优惠券失败: ${result?.message}")
                            // 请求失败也要更新完成计数
                            myCoupons = null
                        }
                        completedRequests++
                        if (completedRequests == 2) {
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }

                    override fun onFail(e: java.lang.Exception?) {
                        Log.e(TAG, "获取我的可使用优惠券请求失败", e)
                        // 请求失败也要更新完成计数，避免永远不执行processCombinedCouponData
                        myCoupons = null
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
            // 合并所有优惠券数据
            val combinedCoupons = mutableListOf<CouponBean>()
            
            // 添加可领取优惠券
            receivableCoupons?.forEach { coupon ->
                val couponBean = convertToCouponBean(coupon, true)
                // 检查优惠券是否过期
                if (!isExpired(couponBean) && isProductTypeAllowedForCoupon(couponBean)) {
                    // Merges both sources into CouponBean objects and keeps those that are not
                    // expired and fit this blind box's scope; own coupons must also be unused. The
                    // merged list is saved to allAvailableCoupons. A stricter pass then adds the
                    // status and minimum spend checks, decides whether the coupon row is shown,
                    // and auto-applies the largest coupon whose status is 1.
                    combinedCoupons.add(couponBean)
                    Log.d(TAG, "可领取优惠券通过检查: ${couponBean.title}, scope=${couponBean.scope}")
                } else {
                    // The when picks the first matching reason only. A coupon that is both expired
                    // and out of scope is logged as expired.
                    val reason = when {
                        isExpired(couponBean) -> "已过期"
                        !isProductTypeAllowedForCoupon(couponBean) -> "不在使用范围内(scope=${couponBean.scope})"
                        else -> "未知原因"
                    }
                    Log.d(TAG, "过滤可领取优惠券: ${couponBean.title}, 原因: $reason")
                }
            }
            
            // 添加我的可使用优惠券
            myCoupons?.forEach { coupon ->
                val couponBean = convertToCouponBean(coupon, false)
                // 检查优惠券是否过期和使用状态
                if (!isExpired(couponBean) && !couponBean.isUsed && isProductTypeAllowedForCoupon(couponBean)) {
                    combinedCoupons.add(couponBean)
                    Log.d(TAG, "我的优惠券通过检查: ${couponBean.title}, scope=${couponBean.scope}")
                } else {
                    // Unlike the receivable branch, every failing check is collected, so one log
                    // line can list several reasons.
                    val reasons = mutableListOf<String>()
                    if (isExpired(couponBean)) reasons.add("已过期")
                    if (couponBean.isUsed) reasons.add("已使用")
                    if (!isProductTypeAllowedForCoupon(couponBean)) reasons.add("不在使用范围内(scope=${couponBean.scope})")
                    Log.d(TAG, "过滤我的优惠券: ${couponBean.title}, 原因: ${reasons.joinToString(", ")}")
                }
            }
            
            // 保存所有过期验证通过的优惠券
            allAvailableCoupons.clear()
            // Holds the coupons that passed expiry and scope but not yet the status or minimum
            // spend checks.
            allAvailableCoupons.addAll(combinedCoupons)
            
            // 进一步筛选出真正可使用的优惠券（需要在updateCouponSectionVisibility和autoSelectBestCouponForBlindBox中使用）
            val eligibleCoupons = if (combinedCoupons.isNotEmpty()) {
                // A plain Double product is used here instead of BigDecimal. Example: 9.9 x 3
                // gives 29.700000000000003, which still passes a minimum of 29.7.
                val orderTotalPrice = blindBoxBean.price * quantity
                Log.d(TAG, "开始严格筛选优惠券，订单总价: ¥${orderTotalPrice}")
                
                // A coupon is eligible when its status is 0 (receivable) or 1 (own and usable), it
                // is unused, and the order total reaches its minimum spend. Example: condition
                // "30-5" gives minAmount 30, which a 29.7 total fails.
                combinedCoupons.filter { coupon ->
                    // 可用优惠券包括已领取(status=1)和可显示(status=0)的，排除未领取的
                    val isAvailable = (coupon.status == 0 || coupon.status == 1) && !coupon.isUsed && orderTotalPrice >= coupon.minAmount
                    val isProductTypeAllowed = isProductTypeAllowedForCoupon(coupon)
                    val isNotExpired = !isExpired(coupon)
                    
                    if (isAvailable && isProductTypeAllowed && isNotExpired) {
                        Log.d(TAG, "真正可用的优惠券: ${coupon.title}, 金额=${coupon.amount}, status=${coupon.status}${if (coupon.status == 0) " (可显示但不可自动选中)" else " (可自动选中)"}")
                        true
                    } else {
                        val reasons = mutableListOf<String>()
                        if (!(coupon.status == 0 || coupon.status == 1)) reasons.add("状态不正确(status=${coupon.status})")
                        if (coupon.isUsed) reasons.add("已使用")
                        if (orderTotalPrice < coupon.minAmount) reasons.add("未达到最低消费(需要${coupon.minAmount})")
                        if (!isProductTypeAllowed) reasons.add("商品类型不匹配")
                        if (!isNotExpired) reasons.add("已过期")
                        Log.d(TAG, "优惠券不可用: ${coupon.title}, 原因: ${reasons.joinToString(", ")}")
                        false
                    }
                }
            } else {
                // With nothing merged, an empty list hides the coupon row and clears any discount
                // through updateCouponSectionVisibility.
                emptyList()
            }
            
            // 根据最终的有效优惠券更新UI显示控制
            updateCouponSectionVisibility(eligibleCoupons)
            
            // 智能选择最优优惠券（只有真正可用的优惠券才能自动选中）
            // 从真正可用的优惠券(eligibleCoupons)中过滤启用状态才能自动选中
            val readyToUseCoupons = eligibleCoupons.filter { it.status == 1 }
            // Status 0 coupons stay visible for manual selection, but only status 1 coupons,
            // already owned and usable, reach the automatic choice.
            Log.d(TAG, "可自动选择的优惠券数量: ${readyToUseCoupons.size}/${eligibleCoupons.size}")
            if (readyToUseCoupons.isNotEmpty()) {
                autoSelectBestCouponForBlindBox(readyToUseCoupons)
            } else {
                Log.d(TAG, "没有可自动选择的优惠券（未领取的优惠券不能自动选中）")
                // 如果有可领取优惠券但无法自动选中，则显示提示
                if (eligibleCoupons.isNotEmpty()) {
                    // Reached when every eligible coupon is only receivable. The row stays visible
                    // and prompts for a manual choice.
                    tvCouponDiscount?.text = "请选择优惠券"
                    Log.d(TAG, "有可领取优惠券但无法自动选中，显示'请选择优惠券'")
                }
            }
            
            // The final count is taken from the merged list after the first filter, not from the
            // eligible list.
            Log.d(TAG, "优惠券数据处理完成: 原始可领取${receivableCoupons?.size ?: 0}个, 原始可使用${myCoupons?.size ?: 0}个, 过滤后有效${combinedCoupons.size}张")
        }
        
        /**
         * 更新优惠券区域的显示可见性
         */
        private fun updateCouponSectionVisibility(validCoupons: List<CouponBean>) {
            // Hiding the row also resets couponDiscount and selectedCoupon through
            // clearCouponDiscount, which keeps a stale discount from surviving once no coupon
            // qualifies.
            val hasValidCoupons = validCoupons.isNotEmpty()
            
            if (hasValidCoupons) {
                sllSelectCoupon?.visibility = View.VISIBLE
                Log.d(TAG, "优惠券选择控件显示状态: 显示, 有效优惠券数量: ${validCoupons.size}")
            } else {
                sllSelectCoupon?.visibility = View.GONE
                Log.d(TAG, "优惠券选择控件显示状态: 隐藏, 有效优惠券数量: ${validCoupons.size}")
                
                // 清除优惠券折扣显示
                clearCouponDiscount()
            }
        }
        
        /**
         * 将CouponsToBeReceivedApi.CouponInfo转换为CouponBean
         */
        private fun convertToCouponBean(coupon: CouponsToBeReceivedApi.CouponInfo, isReceivable: Boolean): CouponBean {
            // Receivable coupons are not owned yet, so they get status 0 and isClaimed false. A
            // missing scope defaults to 2, which isProductTypeAllowedForCoupon accepts. The
            // isReceivable argument is not read.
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
         * 将ShowCouponsApi.CouponInfo转换为CouponBean
         */
        private fun convertToCouponBean(coupon: ShowCouponsApi.CouponInfo, isReceivable: Boolean): CouponBean {
            // Null time strings become empty strings, which parseTime turns into 0L, which
            // isExpired treats as never expiring.
            val effectiveBegin = coupon.effectiveBegin ?: ""
            val effectiveEnd = coupon.effectiveEnd ?: ""
            // realState 0 maps to status 1 with isUsed false. Any other realState maps to status 2
            // with isUsed true, which the first filter in processCombinedCouponData drops.
            return CouponBean(
                id = coupon.couponId ?: "",
                title = coupon.name ?: "",
                description = coupon.detail ?: "",
                amount = parseAmount(coupon.condition),
                minAmount = parseMinAmount(coupon.condition),
                isClaimed = true,
                isUsed = coupon.realState != 0,
                startTime = parseTime(effectiveBegin),
                endTime = parseTime(effectiveEnd),
                status = if (coupon.realState == 0) 1 else 2, // 0可使用，1不可用
                scope = coupon.coupon?.scope ?: 2, // 提取scope字段
                blindbox = coupon.coupon?.blindbox ?: emptyList() // 提取blindbox字段
            )
        }
        
        /**
         * 智能选择最优优惠券 - 针对单个盲盒进行智能筛选
         */
        private fun autoSelectBestCouponForBlindBox(coupons: List<CouponBean>) {
            // processCombinedCouponData calls this only with a non-empty list, so the empty branch
            // covers other callers.
            if (coupons.isEmpty()) {
                Log.d(TAG, "没有可用的优惠券")
                tvCouponDiscount?.text = "暂无可用优惠券"
                return
            }

            // Uses the same plain Double total as the eligibility filter, so the coupon choice and
            // the minimum spend checks agree.
            val orderTotalPrice = blindBoxBean.price * quantity
            
            Log.d(TAG, "盲盒订单总价: ¥$orderTotalPrice")
            
            // 使用复用的智能筛选方法
            val bestCouponIndex = findBestCoupon(coupons, orderTotalPrice)
            
            // findBestCoupon returns an index into the list passed in, or -1. It can still return
            // -1 here when the total is zero or below, or when its own checks reject every coupon.
            if (bestCouponIndex != -1) {
                val bestCoupon = coupons[bestCouponIndex]
                // For logging only. applyCouponToOrder applies the same cap again with BigDecimal.
                // Example: a 20 coupon on a 9.9 order saves 9.9.
                val actualDiscount = minOf(bestCoupon.amount, orderTotalPrice)
                Log.d(TAG, "智能选择最优优惠券: ${bestCoupon.title}, 优惠金额: ¥${bestCoupon.amount}, 实际节省: ¥$actualDiscount")
                // 应用智能选择的最优优惠券
                applyCouponToOrder(bestCoupon)
            } else {
                Log.d(TAG, "没有符合条件的优惠券")
                tvCouponDiscount?.text = "暂无可用优惠券"
            }
        }
        
        /**
         * 查找最佳优惠券的方法 - 复用逻辑
         */
        private fun findBestCoupon(coupons: List<CouponBean>, orderTotalPrice: Double): Int {
            // Rechecks status 1, unused, minimum spend, scope and expiry for each coupon, then
            // returns the index of the largest amount. A non-positive total returns -1 at once, so
            // a free box never gets a coupon.
            if (orderTotalPrice <= 0) {
                Log.d(TAG, "订单总价为0，无法匹配优惠券")
                return -1
            }
            
            Log.d(TAG, "开始筛选最佳优惠券，总共${coupons.size}张优惠券")
            
            // 筛选可用的优惠券
            val availableCoupons = coupons.mapIndexedNotNull { index, coupon ->
                // 只有status=1(已领取且启用)才能自动选中，status=0(可显示未领取)不能自动选中
                val isAvailable = coupon.status == 1 &&
                                !coupon.isUsed &&
                                orderTotalPrice >= coupon.minAmount
                
                // 检查商品类型是否允许使用该优惠券
                val isProductTypeAllowed = isProductTypeAllowedForCoupon(coupon)
                // mapIndexedNotNull keeps each survivor paired with its position in the input
                // list, so the returned index stays valid for the caller's list.
                val isNotExpired = !isExpired(coupon)
                
                Log.d(TAG, "检查优惠券: ${coupon.title}, status=${coupon.status}, isUsed=${coupon.isUsed}, minAmount=${coupon.minAmount}, orderTotal=${orderTotalPrice}, scope=${coupon.scope}")
                
                if (isAvailable && isProductTypeAllowed && isNotExpired) {
                    Log.d(TAG, "可自动选择的优惠券: ${coupon.title}, scope=${coupon.scope}, 金额=${coupon.amount}")
                    Pair(index, coupon)
                } else {
                    val reasons = mutableListOf<String>()
                    if (coupon.status != 1) reasons.add("未领取(status=${coupon.status})")
                    if (coupon.isUsed) reasons.add("已使用")
                    if (orderTotalPrice < coupon.minAmount) reasons.add("未达到最低消费(需要${coupon.minAmount})")
                    if (!isProductTypeAllowed) reasons.add("商品类型不匹配(scope=${coupon.scope})")
                    if (!isNotExpired) reasons.add("已过期")
                    Log.d(TAG, "优惠券不可自动选择: ${coupon.title}, 原因: ${reasons.joinToString(", ")}")
                    null
                }
            }
            
            if (availableCoupons.isEmpty()) {
                Log.d(TAG, "没有可自动选择的优惠券")
                return -1
            }
            
            // 选择优惠金额最大的优惠券
            val bestCoupon = availableCoupons.maxByOrNull { it.second.amount }
            Log.d(TAG, "找到最佳优惠券: ${bestCoupon?.second?.title}, 优惠金额: ${bestCoupon?.second?.amount}")
            
            // maxByOrNull keeps the first of equal maxima. Example: amounts 5, 10 and 10 at
            // indexes 0 to 2 return index 1.
            return bestCoupon?.first ?: -1
        }
        
        /**
         * 检查商品类型是否允许使用该优惠券
         * @param coupon 优惠券信息
         * @return 是否允许使用
         */
        private fun isProductTypeAllowedForCoupon(coupon: CouponBean): Boolean {
            // Scopes 1 and 2 accept any blind box. Scope 4 accepts only when this box's id appears
            // in the coupon's blindbox list. Every other scope value, including 3, is rejected.
            return when (coupon.scope) {
                1 -> true  // 积分商品 - 所有优惠券都可使用
                2 -> true  // 盲盒商品 - 所有优惠券都可使用
                4 -> {     // 指定盲盒 - 只允许特定盲盒使用
                    // An empty id, or an empty allowed list, rejects a scope 4 coupon before the
                    // contains check runs.
                    val currentBlindBoxId = blindBoxBean.id
                    if (currentBlindBoxId.isNullOrEmpty()) {
                        Log.d(TAG, "当前盲盒ID为空，无法匹配指定盲盒优惠券")
                        false
                    } else if (coupon.blindbox.isEmpty()) {
                        Log.d(TAG, "指定盲盒优惠券的blindbox数组为空，不允许使用")
                        false
                    } else {
                        // 检查blindbox字段，此字段表示允许使用该优惠券的盲盒ID列表
                        val isAllowed = coupon.blindbox.contains(currentBlindBoxId)
                        Log.d(TAG, "指定盲盒优惠券匹配结果: 当前盲盒ID=$currentBlindBoxId, 优惠券盲盒列表=${coupon.blindbox}, 在列表中=$isAllowed")
                        isAllowed
                    }
                }
                else -> false  // 不支持的商品类型不允许使用
            }
        }
        
        /**
         * 解析优惠券金额 - 从condition字段如"30-5"中提取减免金额
         */
        private fun parseAmount(condition: String?): Double {
            // Reads the part after the first dash as the discount, rounded to two places half up.
            // Example: "30-5" gives 5.00 and "5" gives 0.0. Text that BigDecimal cannot parse is
            // caught, and the result is 0.0.
            if (condition.isNullOrEmpty()) return 0.0
            return try {
                val parts = condition.split("-")
                if (parts.size >= 2) {
                    BigDecimal(parts[1]).setScale(2, RoundingMode.HALF_UP).toDouble()
                } else {
                    0.0
                }
            } catch (e: Exception) {
                Log.w(TAG, "解析优惠券金额失败: $condition", e)
                0.0
            }
        }
        
        /**
         * 解析最低消费金额 - 从condition字段如"30-5"中提取最低消费
         */
        private fun parseMinAmount(condition: String?): Double {
            // split always returns at least one element, so the part before the dash is always
            // tried. Example: "30-5" gives a minimum of 30.00, "5" gives 5.00, and "-5" fails to
            // parse and yields 0.0.
            if (condition.isNullOrEmpty()) return 0.0
            return try {
                val parts = condition.split("-")
                if (parts.isNotEmpty()) {
                    BigDecimal(parts[0]).setScale(2, RoundingMode.HALF_UP).toDouble()
                } else {
                    0.0
                }
            } catch (e: Exception) {
                Log.w(TAG, "解析最低消费金额失败: $condition", e)
                0.0
            }
        }
        
        /**
         * 解析时间字符串为时间戳
         */
        private fun parseTime(timeStr: String?): Long {
            // A new formatter is built on each call, and it reads the text in the device's default
            // time zone. Empty or unparseable text yields 0L, which isExpired treats as having no
            // end time.
            if (timeStr.isNullOrEmpty()) return 0L
            return try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                sdf.parse(timeStr)?.time ?: 0L
            } catch (e: Exception) {
                Log.w(TAG, "解析时间字符串失败: $timeStr", e)
                0L
            }
        }
        
        /**
         * 检查优惠券是否已过期
         */
        private fun isExpired(coupon: CouponBean): Boolean {
            // endTime is in epoch milliseconds, so a coupon expires the moment the current time
            // passes it. A missing end time never expires.
            if (coupon.endTime == 0L) return false // 没有设置结束时间，不算过期
            val currentTime = System.currentTimeMillis()
            return coupon.endTime < currentTime
        }

        /**
         * isCreated comes from BaseDialog.Builder. Returning the existing dialog lets the close
         * handler call create() just to obtain the dialog instance for onClose, without building a
         * second one.
         */
        override fun create(): BaseDialog {
            // 防止重复创建
            if (isCreated) {
                return dialog!!
            }
            return super.create()
        }

        /**
         * 设置商品信息
         */
        private fun setupProductInfo() {
            // Fills the views from the constructor's bean with the quantity fixed at 1 and no
            // discount. Later totals come from updateQuantityAndPrice, and only once blindBoxData
            // is set.
            ivProductImage?.let { imageView ->
                GlideApp.with(context)
                    .load(blindBoxBean.image)
                    .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(R.dimen.dp_4).toInt())))
                    .into(imageView)
            }
            tvProductName?.text = blindBoxBean.name
            tvProductPrice?.text = TextFormatUtils.formatSimplePrice(blindBoxBean.price, "/抽")
            tvProductQuantity?.text = "×1"
            tvTotalPrice?.text = TextFormatUtils.formatSmartNumber(blindBoxBean.price)
        }

        /**
         * 加载盲盒下单开箱注意规则
         */
        private fun loadBlindBoxAnnouncement() {
            // Fetches the notice article by its name and reads the HTML from the response under
            // that same key. An empty or missing entry leaves the view as the layout defines it,
            // while a failed request hides it.
            val context = this.context
            EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName("盲盒购物注意规则"))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        result?.data?.let { bean ->
                            val htmlString = bean["盲盒购物注意规则"]
                            if (!htmlString.isNullOrEmpty()) {
                                // FROM_HTML_MODE_LEGACY requires API 24 (N), so older devices use
                                // the deprecated single-argument fromHtml.
                                val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY)
                                } else {
                                    Html.fromHtml(htmlString)
                                }
                                // Line breaks from block tags are flattened into spaces so the
                                // notice fits in a single text run.
                                val attentionText = spanned.toString().replace("\n", " ").trim()
                                tvBoxAttention?.text = attentionText
                                tvBoxAttention?.visibility = View.VISIBLE
                            }
                        }
                    }

                    override fun onFail(throwable: Exception?) {
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                        tvBoxAttention?.visibility = View.GONE
                    }
                })
        }

        /**
         * 设置点击事件
         */
        private fun setupClickListeners() {
            // create() returns the already built dialog, so onClose gets the same instance that
            // dismiss closes.
            ivClose?.setOnClickListener {
                listener?.onClose(create())
                dismiss()
            }

            // Reads the pay method, the agreement flag and the current prices at tap time. A
            // balance payment needs the agreement ticked, then goes through the zero-amount, mixed
            // or peach-only path. Alipay goes through submitOrder, which runs its own agreement
            // check.
            btnSubmitOrder?.setOnSingleClickListener {
                // 检查是否选择余额支付
                if (selectedPayMethod == PaymentDialog.PayMethod.BALANCE) {
                    // 余额支付前提：必须先同意协议
                    if (!isAgreementChecked) {
                        showAgreementDialog()
                        return@setOnSingleClickListener
                    }

                    // 计算支付金额
                    val totalPrice = BigDecimal(blindBoxBean.price.toString())
                        .multiply(BigDecimal(quantity.toString()))
                    val couponDiscountDecimal = BigDecimal(couponDiscount.toString())
                    val actualPayAmount = totalPrice.subtract(couponDiscountDecimal).toDouble()

                    // 检查是否是0元支付
                    if (actualPayAmount == 0.0 && couponDiscountDecimal.toDouble() > 0) {
                        Log.d(TAG, "桃子、桃花 0 元下单")
                        getTodayCurrencyAllocation("2", listOf("a", "b"), BalanceOrderCallback(this))
                        return@setOnSingleClickListener
                    }

                    //桃子/桃子+桃花，支付（桃子+桃花支付：桃子金额和桃花钻石数量）
                    val isPeachBlossomSelected = paymentMethodAdapter.getData()[selectedPosition].isPeachBlossomSelected
                    if (isPeachBlossomSelected) {
                        processMixedPayment(actualPayAmount)
                    } else {
                        // 处理余额支付
                        // 桃子判断余额是否足够
                        if (!checkBalanceEnough()) {
                            return@setOnSingleClickListener
                        }
                        // Strips a currency suffix if present before parsing, and unparseable text
                        // becomes 0.0. checkBalanceEnough has already confirmed that the balance
                        // covers the total.
                        val match = balance.replace("桃子", "")
                        val remainingBalance = match.toDoubleOrNull() ?: 0.0
                        // Passed as text. Example: 24.7 becomes "24.7", which
                        // processBalancePayment parses back and rounds up to 25 peaches.
                        processBalancePayment(actualPayAmount.toString(), remainingBalance.toString())
                    }
                } else {
                    //处理支付宝支付
                    submitOrder()
                }
            }

            // 协议选择事件 - 点击整个区域都可以切换状态
            ivCartRadio?.setOnClickListener {
                // The listener sits only on the radio image; the agreement text has its own
                // listener that opens the terms.
                toggleAgreement()
            }

            // 优惠券点击事件
            sllSelectCoupon?.setOnClickListener {
                // Ignores taps while a coupon dialog is open, so only one coupon dialog can be
                // open at a time.
                if (!isCouponDialogShowing) {
                    showCouponDialog()
                }
            }

            // 发货须知协议点击事件
            tvBoxAgreement?.setOnClickListener {
                // Only shows the terms. Reading them does not tick the agreement.
                if (isBBT) {
                    // 使用自定义协议弹窗
                    BbtAgreementConfirmDialog.Builder(context)
                        .show()
                } else {
                    // 使用简单的发货须知弹窗
                    AgreementConfirmDialog.Builder(context)
                        .show()
                }
            }
        }

        /**
         * Product views refresh right away and the total is recalculated from this bean's price.
         * The per-draw price text still uses the constructor's bean.
         */
        fun setBlindBoxData(blindBox: BlindBoxBean): Builder {
            blindBoxData = blindBox
            updateProductInfo()
            return this
        }

        fun setSingleBlindBoxId(singleBlindBoxId:String?): Builder {
            this.singleBlindBoxId = singleBlindBoxId
            return this
        }

        /**
         * 切换协议选择状态
         */
        private fun toggleAgreement() {
            // Flipping the flag persists nothing by itself. updateAgreementUI stores the
            // first-check flag only when the new state is checked.
            isAgreementChecked = !isAgreementChecked
            Log.d(TAG, "协议状态切换: $isAgreementChecked")
            updateAgreementUI()
        }

        /**
         * 更新协议选择UI状态
         */
        private fun updateAgreementUI() {
            // 首次操作协议，自动标记（只在第一次真正使用时记录）
            if (isAgreementChecked && !Constants.hasAgreementBeenFirstChecked()) {
                // Saved only on the first transition to checked. Unticking later does not clear
                // the stored flag, so later dialogs still open ticked.
                Constants.setAgreementFirstChecked(true)
                Log.d(TAG, "首次操作协议，记录状态")
            }

            val checkedResId = if (isAgreementChecked) {
                R.drawable.ic_cart_radio_checked
            } else {
                R.drawable.ic_cart_radio_unchecked
            }
            ivCartRadio?.setImageResource(checkedResId)
        }

        /**
         * 设置数量
         */
        fun setQuantity(quantity: Int): Builder {
            // Refreshes the quantity and total text but does not recompute couponDiscount. A
            // discount capped at the old total stays as it was, while coupon responses that arrive
            // later read the new quantity.
            this.quantity = quantity
            updateQuantityAndPrice()
            return this
        }

        /**
         * 设置性质
         */
        fun setIsBBT(isBBT: Boolean): Builder {
            // Changes only which agreement dialog opens and the order state sent. The view stays
            // the same.
            this.isBBT = isBBT
            return this
        }
        /**
         * 设置是否是拾光盲盒
         */
        fun setIsScoreTask(isScoreTask: Boolean, activityId: String): Builder {
            // activityId is stored whatever the flag is, but the order methods send it only while
            // isScoreTask is true.
            this.isScoreTask = isScoreTask
            this.activityId = activityId
            return this
        }

        /**
         * 显示优惠券选择对话框
         */
        private fun showCouponDialog() {
            // The flag is raised before the dialog is built, so a fast second tap is ignored even
            // while coupons are still loading.
            isCouponDialogShowing = true

            val orderTotalPrice = blindBoxBean.price * quantity

            // This dialog receives the plain Double total and the current box id, so it can run
            // its own scope 4 and minimum spend checks.
            ProductCouponDialog.Builder(context)
                .setTitle("优惠券")
                .setUserId(Constants.getCurrentUserId())
                .setOrderTotalPrice(orderTotalPrice)
                .setHasBlindBoxProducts(true) // 该对话框有盲盒商品，需要使用scope=1,2,4
                .apply {
                    // 传递当前选中的优惠券ID进行预选
                    setPreselectedCouponId(selectedCoupon?.id)
                    // 传入当前盲盒ID，用于指定盲盒优惠券的判断
                    setCurrentBlindBoxId(blindBoxBean.id)
                    addOnDismissListener(object : BaseDialog.OnDismissListener {
                        override fun onDismiss(dialog: BaseDialog) {
                            isCouponDialogShowing = false
                        }
                    })
                }
                .setListener(object : ProductCouponDialog.OnListener {
                    // Claiming a coupon only logs; the discount changes only through onCouponUse
                    // or onCouponItemClick.
                    override fun onCouponClaim(coupon: CouponBean) {
                        Log.d(TAG, "领取优惠券: ${coupon.title}")
                    }
                    
                    // A null coupon means the user confirmed with nothing selected, which removes
                    // any current discount.
                    override fun onCouponUse(coupon: CouponBean?) {
                        if (coupon != null) {
                            Log.d(TAG, "确认使用优惠券: ${coupon.title}")
                            applyCouponToOrder(coupon)
                        } else {
                            Log.d(TAG, "清除优惠券")
                            clearCouponDiscount()
                        }
                    }
                    
                    // Item clicks apply or clear the discount at once, so the total text tracks
                    // each selection before the user confirms.
                    override fun onCouponItemClick(coupon: CouponBean) {
                        Log.d(TAG, "点击优惠券条目: ${coupon.title}")
                        // coupon.isSelected由对话框内部逻辑设置，直接使用传入的状态即可
                        if (coupon.isSelected) {
                            // 选中优惠券，应用优惠券
                            applyCouponToOrder(coupon)
                        } else {
                            // 取消选中优惠券，清除优惠券折扣
                            clearCouponDiscount()
                            Log.d(TAG, "取消选中优惠券: ${coupon.title}")
                        }
                    }
                    
                    // Clears the flag as the dismiss listener does, which covers both ways this
                    // dialog can close.
                    override fun onClose(dialog: BaseDialog?) {
                        Log.d(TAG, "关闭优惠券对话框")
                        isCouponDialogShowing = false
                    }
                })
                .loadCouponsAndShow()
        }

        /**
         * 应用优惠券到订单
         */
        private fun applyCouponToOrder(coupon: CouponBean) {
            // The discount is capped at price times quantity so the payable amount never goes
            // below zero. Example: a 20 coupon on one 9.9 box gives a discount of 9.9 and a
            // payable amount of 0.
            couponDiscount = BigDecimal(coupon.amount.toString())
                .min(BigDecimal(blindBoxBean.price.toString()).multiply(BigDecimal(quantity.toString())))
                .toDouble()
            // Stored after the discount is computed, so order submission sends the coupon whose
            // value produced couponDiscount.
            selectedCoupon = coupon
            
            // 更新优惠券显示
            tvCouponDiscount?.text = "-¥${TextFormatUtils.formatSmartNumber(couponDiscount)}"
            
            // 更新价格显示
            updateQuantityAndPrice()
            
            Log.d(TAG, "应用优惠券: ${coupon.title}, 折扣金额: ¥$couponDiscount")
        }

        /**
         * 清除优惠券折扣
         */
        private fun clearCouponDiscount() {
            // Resetting to 0.0 restores the full price in every later payment calculation, since
            // each one reads this field.
            couponDiscount = 0.0
            selectedCoupon = null
            
            // 更新优惠券显示
            tvCouponDiscount?.text = "请选择优惠券"
            
            // 更新价格显示
            updateQuantityAndPrice()
            
            Log.d(TAG, "已清除优惠券折扣")
        }

        /**
         * 格式化金额显示
         */
        private fun formatAmount(amount: Double): String {
            // String.format uses the default locale, so some locales print a comma as the decimal
            // mark.
            return String.format("%.2f", amount)
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener?): Builder {
            // Same effect as setOnListener: both store into the single listener field.
            this.listener = listener
            return this
        }

        /**
         * 更新商品信息
         */
        private fun updateProductInfo() {
            // Does nothing until blindBoxData is set. The image and name come from blindBoxData,
            // but the per-draw price comes from the constructor's bean.
            blindBoxData?.let { blindBox ->
                ivProductImage?.let { imageView ->
                    Glide.with(context)
                        .load(blindBox.image)
                        .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(R.dimen.dp_4).toInt())))
                        .into(imageView)
                }
                tvProductName?.text = blindBox.name
                tvProductPrice?.text = TextFormatUtils.formatSimplePrice(blindBoxBean.price, "/抽")

                updateQuantityAndPrice()
            }
        }

        /**
         * 更新数量和价格
         */
        private fun updateQuantityAndPrice() {
            // The quantity text always refreshes, but the total waits for blindBoxData, so before
            // setBlindBoxData it keeps the price shown at init.
            tvProductQuantity?.text = "×${quantity}"

            blindBoxData?.let { blindBox ->
                // 计算总价：使用BigDecimal确保精度
                val totalPrice = BigDecimal(blindBox.price.toString())
                    .multiply(BigDecimal(quantity.toString()))
                    .subtract(BigDecimal(couponDiscount.toString())) // 减去优惠券折扣

                // Example: price 9.9, quantity 3 and discount 5 show 24.7, formatted by
                // TextFormatUtils.formatSmartNumber.
                tvTotalPrice?.text = TextFormatUtils.formatSmartNumber(totalPrice.toDouble())
            }
        }

        /**
         * 提交订单
         */
        private fun submitOrder() {
            // 首先检查协议是否已同意
            if (!isAgreementChecked) {
                // The agreement dialog only ticks the box; the user must tap submit again to
                // continue.
                showAgreementDialog()
                return
            }
            
            // 计算支付金额
            val totalPrice = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
            val couponDiscountDecimal = BigDecimal(couponDiscount.toString())
            val actualPayAmount = totalPrice.subtract(couponDiscountDecimal).toDouble()
            
            // 检查是否是0元支付（优惠券完全抵扣）
            if (actualPayAmount == 0.0 && couponDiscountDecimal.toDouble() > 0) {
                Log.d("ddddd", " 支付宝 0 元下单")
                // 0元支付直接提交订单，跳过支付流程
                submitFinalOrder()
                return
            }

            // 创建支付订单
            createPaymentOrder()
        }

        /**
         * 创建支付订单
         */
        private fun createPaymentOrder() {
            // 使用BigDecimal确保精度
            val finalPrice = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
                .subtract(BigDecimal(couponDiscount.toString()))
                .toDouble()
            
            // The logged amount can differ from the amount sent, which depends on
            // Constants.isTestPayEnabled.
            Log.d(TAG, "创建付款订单 - 金额: $finalPrice, 订单类型: 1")

            val context = context
            if (context is LifecycleOwner) {
                EasyHttp.post(context)
                    .api(
                        CreatePaymentOrderApi().apply {
                            // When Constants.isTestPayEnabled is false, a fixed 0.01 is charged
                            // instead of finalPrice. queryAlipayOrderStr and the refund path use
                            // the same rule.
                            setAmount(if(!Constants.isTestPayEnabled)0.01 else finalPrice)
                            setOrderType(1)
                        }
                    )
                    .request(object : OnHttpListener<HttpData<CreatePaymentOrderApi.Bean>> {
                        override fun onSucceed(result: HttpData<CreatePaymentOrderApi.Bean>?) {
                            val paymentData = result?.data
                            if (paymentData != null) {
                                // payment_code goes to alipayCode and Id goes to payCode. Id is
                                // also passed on as the out trade number for the order string
                                // request.
                                alipayCode = paymentData.payment_code
                                payCode = paymentData.Id
                                Log.d(TAG, "创建付款订单成功 - alipay_code: $alipayCode, pay_code: $payCode")
                                // 查询支付宝订单字符串
                                queryAlipayOrderStr(paymentData.Id)
                            } else {
                                listener?.onError("创建付款订单失败，请重试")
                                Log.e(TAG, "创建付款订单失败：返回数据为空")
                            }
                        }

                        override fun onFail(throwable: Exception?) {
                            listener?.onError("创建付款订单失败，请重试")
                            Log.e(TAG, "创建付款订单失败", throwable)
                        }
                    })
            } else {
                listener?.onError("创建付款订单失败，请重试")
            }
        }

        /**
         * 查询支付宝订单字符串
         */
        private fun queryAlipayOrderStr(orderId: String) {
            // 使用BigDecimal确保精度
            val finalPrice = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
                .subtract(BigDecimal(couponDiscount.toString()))
                .toDouble()
            // The box name is the payment subject, and the body prefixes it with the blind box
            // order label.
            val subject = blindBoxBean.name
            val body = "盲盒订单 - $subject"
            
            Log.d(TAG, "开始查询支付宝订单字符串 - 订单号: $orderId, 金额: $finalPrice, 商品: $subject")
            
            val context = context
            if (context is LifecycleOwner) {
                EasyHttp.post(context)
                    .api(
                        QueryAlipayOrderStrApi().apply {
                            // The out trade number must match the id from CreatePaymentOrderApi,
                            // because queryOrderInfo and updatePaymentStatus later look the trade
                            // up by that same id.
                            setOutTradeNo(orderId)
                            setTotalAmount(if(!Constants.isTestPayEnabled)0.01 else finalPrice)
                            setSubject(subject)
                            setBody(body)
                        }
                    )
                    .request(object : OnHttpListener<HttpData<QueryAlipayOrderStrApi.Bean>> {
                        override fun onSucceed(result: HttpData<QueryAlipayOrderStrApi.Bean>?) {
                            val orderStr = result?.data
                            // A successful response without data is reported as an error, and no
                            // payment starts.
                            if (orderStr != null) {
                                Log.d(TAG, "获取支付宝订单字符串成功: $orderStr")
                                // 启动支付宝支付
                                startAlipayPayment(orderId, orderStr)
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
         * 启动支付宝支付
         */
        private fun startAlipayPayment(orderId: String, orderStr: QueryAlipayOrderStrApi.Bean) {
            // Needs an Activity to launch the payment. Success triggers both the status query and
            // the payment status update without waiting for either. Failure also updates the
            // status. Cancel only reports an error, and processing only logs.
            try {
                Log.d(TAG, "发起支付宝支付，订单ID: $orderId")
                
                // 获取Activity上下文
                val activity = context as? Activity
                if (activity == null) {
                    listener?.onError("支付环境异常，请重试")
                    return
                }

                // The manager and callback are created per payment, and any exception thrown while
                // launching is caught below and reported through onError.
                val alipayManager = AlipayPaymentManager(activity)
                alipayManager.pay(orderStr.orderStr, object : AlipayPaymentManager.PaymentCallback {
                    override fun onPaySuccess(payResult: PayResult) {
                        Log.d(TAG, "支付宝支付成功: $payResult")
                        // 支付成功后查询最终支付状态
                        queryOrderInfo(orderId)
                        // 更新付款状态
                        updatePaymentStatus(orderId)
                    }

                    override fun onPayFailed(payResult: PayResult, errorMsg: String) {
                        Log.e(TAG, "支付宝支付失败: $payResult - $errorMsg")
                        listener?.onError("支付失败: $errorMsg")
                        updatePaymentStatus(orderId)
                    }

                    override fun onPayCancel(payResult: PayResult) {
                        Log.d(TAG, "支付宝支付取消: $payResult")
                        listener?.onError("支付已取消")
                    }

                    override fun onPayProcessing(payResult: PayResult) {
                        Log.d(TAG, "支付宝支付处理中: $payResult")
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "发起支付宝支付异常", e)
                listener?.onError("支付异常: ${e.message}")
            }
        }

        /**
         * 查询支付宝订单信息，验证支付状态
         */
        private fun queryOrderInfo(orderId: String) {
            // Success overwrites alipayCode with out_trade_no and payCode with trade_no, then
            // branches on the standard Alipay trade statuses. Both TRADE_SUCCESS and
            // TRADE_FINISHED lead to submitFinalOrder; every other status only reports an error.
            Log.d(TAG, "查询支付宝订单信息，订单ID: $orderId")
            
            val context = context
            if (context is LifecycleOwner) {
                EasyHttp.post(context)
                    .api(QueryOrderInfoApi().apply { setOutTradeNo(orderId) })
                    .request(object : OnHttpListener<HttpData<QueryOrderInfoApi.Bean>> {
                        override fun onSucceed(result: HttpData<QueryOrderInfoApi.Bean>?) {
                            Log.d(TAG, "查询订单信息成功: ${result?.data}")
                            
                            val orderInfo = result?.data
                            if (orderInfo != null) {
                                // 保存支付宝订单信息
                                this@Builder.alipayCode = orderInfo.out_trade_no
                                this@Builder.payCode = orderInfo.trade_no
                                
                                Log.d(TAG, "订单信息 - out_trade_no: ${orderInfo.out_trade_no}, trade_no: ${orderInfo.trade_no}")
                                
                                // 检查支付状态
                                when (orderInfo.trade_status) {
                                    "WAIT_BUYER_PAY" -> {
                                        // 等待买家付款
                                        Log.d(TAG, "等待买家付款")
                                        // Waiting, closed and unknown statuses leave the dialog
                                        // open, and no order is created.
                                        listener?.onError("等待付款中，请稍后查看订单状态")
                                    }
                                    "TRADE_CLOSED" -> {
                                        // 交易关闭（退款，或者未付款交易超时关闭）
                                        Log.d(TAG, "交易关闭")
                                        listener?.onError("支付已关闭，请重新下单")
                                    }
                                    "TRADE_SUCCESS" -> {
                                        // 支付成功
                                        Log.d(TAG, "支付成功，开始提交最终订单")
                                        submitFinalOrder()
                                    }
                                    "TRADE_FINISHED" -> {
                                        // 交易结束并不可退款
                                        Log.d(TAG, "支付成功，开始提交最终订单")
                                        submitFinalOrder()
                                    }
                                    else -> {
                                        // 其他未知状态
                                        Log.d(TAG, "未知支付状态: ${orderInfo.trade_status}")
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
         * 提交最终订单
         */
        private fun submitFinalOrder() {
            // 计算最终支付信息
            val baseTotal = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
            // Sends the undiscounted total as totalPrice and the discounted amount as actualFee.
            // Example: 29.7 and 24.7 for three 9.9 boxes with a 5 coupon.
            val couponDiscountDecimal = BigDecimal(couponDiscount.toString())
            val finalPayAmount = baseTotal.subtract(couponDiscountDecimal)
            val totalPriceDouble = baseTotal.toDouble()
            val finalPayAmountDouble = finalPayAmount.toDouble()
            Log.d(TAG, "提交最终订单 - originalPrice: $totalPriceDouble, couponDiscount: $couponDiscount, finalPrice: $finalPayAmountDouble")

            // 获取当前时间
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

            // The same timestamp is used for order time and pay time, formatted in the device's
            // default locale and time zone.
            val context = context
            if (context is LifecycleOwner) {
                EasyHttp.post(context)
                    .api(
                        AddOrderApi()
                            .setUserAccount(Constants.getCurrentUserId())
                            .setPayCode(alipayCode) // 设置认证码
                            .setOrderTime(currentTime)
                            .setOrderType(1) // 盲盒消费
                            .setSource(2) // 设置订单来源,1积分商城 2手机端 3后台配货 4NFC碰一碰 5万能码 6超级补差 7补差
                            .setNum(quantity)
                            .setPayTime(currentTime)
                            .setPayWay(2)//设置支付方式,1微信 2支付宝
                            .setTotalPrice(totalPriceDouble) // 原价
                            .setCoupon(selectedCoupon?.id) // 设置优惠券ID
                            .setReservationFee(0.0)
                            .setActualFee(finalPayAmountDouble) // 最终支付金额
                            .setRetainage(0.0)
                            .setTransportationExpenses(0.0)
                            .setRemark(blindBoxBean.name)
                            .setPayState(1) // 已支付（经过认证）
                            .setState(if(isBBT)12 else 6)
                            .setWeixinNum("1")
                            .setSingleBlindbox(singleBlindBoxId?:"")
                            .setIsAllIn(isAllDraw)
                            .setScoreActivityId(if(isScoreTask)activityId else null)
                    )
                    .request(object : OnHttpListener<HttpData<AddOrderApi.Bean>> {
                        override fun onSucceed(result: HttpData<AddOrderApi.Bean>?) {
                            val data = result?.data
                            Log.d(TAG, "最终订单提交成功，订单ID: ${result?.code}")
                            
                            // Code 517 is handled before any data check. The user sees the server
                            // message, and the paid amount goes back through RefundApi keyed by
                            // alipayCode, using the same 0.01 rule as the charge.
                            if (result?.code == 517){
                                ToastUtils.show(result.message)
                                // 配货资源不足，退款操作
                                // 使用BigDecimal确保精度，避免浮点数精度问题
                                val totalPrice = BigDecimal(blindBoxBean.price.toString())
                                    .multiply(BigDecimal(quantity.toString()))
                                val couponDiscountDecimal = BigDecimal(couponDiscount.toString())
                                val actualPayAmount = totalPrice.subtract(couponDiscountDecimal).toDouble()
                                // For the zero-amount path alipayCode is null here, so an empty
                                // trade number is sent.
                                updatePaymentStatusWithType(alipayCode?:"",if(!Constants.isTestPayEnabled)0.01 else actualPayAmount)
                            } else {
                                if (data != null) {
                                    Log.d(TAG, "最终订单提交成功，订单ID: ${data.orderId}")

                                    // 创建订单信息
                                    val orderInfo = OrderInfo(
                                        orderId = data.orderId.toString(),
                                        blindBox = blindBoxBean,
                                        quantity = quantity,
                                        totalPrice = finalPayAmountDouble, // 使用最终支付金额
                                        selectedCoupon = selectedCoupon,
                                        couponDiscount = couponDiscount,
                                        originalPrice = totalPriceDouble,
                                    )

                                    // 回调订单提交成功
                                    listener?.onSubmitOrder(blindBoxBean.id, data, orderInfo)
                                    // The dialog closes only after onSubmitOrder receives the new
                                    // order data. When data is missing, the dialog stays open and
                                    // an error is reported.
                                    dismiss()
                                } else {
                                    listener?.onError("订单提交失败，请重试")
                                }
                            }
                        }

                        override fun onFail(e: java.lang.Exception?) {
                            Log.e(TAG, "最终订单提交失败", e)
                            listener?.onError("订单提交失败：${e?.message ?: "网络异常"}")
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
            // The safe cast passes null when the context is not a LifecycleOwner. The response is
            // handled by UpdatePaymentStatusCallback.
            val context = context
            EasyHttp.post(context as? LifecycleOwner)
                .api(PaymentStatusUpdateApi().setPaymentOrderId(paymentOrderId))
                .request(UpdatePaymentStatusCallback())
        }

        /**
         * 传入支付金额，退款操作
         */
        private fun updatePaymentStatusWithType(paymentOrderId: String, refundAmount:Double) {
            // Both refund callbacks dismiss the dialog first. A failed refund then shows a message
            // asking the user to contact support.
            Log.d(TAG, "开始更新付款状态 - 订单ID: $paymentOrderId, 更新类型: $refundAmount")

            val context = context
            EasyHttp.post(context as? LifecycleOwner)
                .api(RefundApi().setOutTradeNo(paymentOrderId).setRefundAmount(refundAmount))
                .request(object : OnHttpListener<HttpData<RefundApi.Bean>> {
                    override fun onSucceed(result: HttpData<RefundApi.Bean>?) {
                        // The dialog closes whatever the refund result. A null result closes it
                        // without any message.
                        dismiss()
                        if (result != null) {
                            if (result.isRequestSucceed) {
                                Log.d("OrderDetailActivity", "支付宝退款成功: ${result.data}")
                            } else {
                                Log.e("OrderDetailActivity", "支付宝退款失败: ${result.message}")
                                ToastUtils.show("退款失败，请联系客服")
                            }
                        }
                    }

                    override fun onFail(e: Exception?) {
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
            // Started in init. LoadPayConfigCallback handles the response.
            val context = context
            EasyHttp.post(context as? LifecycleOwner)
                .api(GetPayConfigApi())
                .request(LoadPayConfigCallback())
        }

        /**
         * 显示协议确认对话框
         */
        private fun showAgreementDialog() {
            // Confirming ticks and persists the agreement but does not resubmit the order. Cancel
            // leaves the state unchanged.
            CommonConfirmDialog.Builder(context)
                .setBoxRulesStyle()
                .setListener(object : CommonConfirmDialog.OnListener {
                    override fun onConfirm(dialog: BaseDialog?) {
                        // 用户点击确定，同意协议
                        isAgreementChecked = true
                        // 首次同意“发货须知协议”，自动标记（在第一次真正同意后记录）
                        Constants.setAgreementFirstChecked(true)
                        updateAgreementUI()
                    }

                    override fun onCancel(dialog: BaseDialog?) {
                        // 用户点击取消，不做任何操作
                    }
                })
                .show()
        }

        /**
         * 使用自定义监听器设置
         */
        fun setOnListener(listener: OnListener?): Builder {
            // Equivalent to setListener; both store into the single listener field.
            this.listener = listener
            return this
        }

        /**
         * 加载到用户桃花余额
         */
        private fun loadUserPeachBalance() {
            // The context is cast without a check, so it must be a LifecycleOwner. A response that
            // reports failure changes nothing, while a network failure resets the balance to "0"
            // and rebuilds the payment rows.
            val userId = Constants.getCurrentUserId()
            EasyHttp.post(context as LifecycleOwner)
                .api(UserBaseDetailApi().setUserAccountId(userId))
                .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                    override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                        if (result?.isRequestSucceed == true) {
                            updatePeachBalance(result.data)
                        }
                    }
                    override fun onFail(e: Exception?) {
                        // 网络异常时显示默认余额（与接口返回格式一致）
                        balance = "0"
                        // 重新初始化支付方式数据（余额变化后判断规则会变化）
                        initPaymentMethods()
                    }
                })
        }

        /**
         * 更新用户桃花余额显示
         */
        private fun updatePeachBalance(userInfo: UserBaseDetailApi.Bean?) {
            // Converted with toInt(), so the stored balance is a whole-number string. The rows are
            // then rebuilt with the new balance and the mixed summary is refreshed.
            if (userInfo != null) {
                // 使用与接口返回格式一致的显示格式
                balance = userInfo.currency.toInt().toString()
                freeCurrency = "${userInfo.freeCurrency}"
                
                // 重新初始化支付方式数据（余额变化后判断规则会变化）
                initPaymentMethods()
                
                // 更新混合支付信息显示
                updateMixedPaymentInfo()
            }
        }
        
        /**
         * 检查余额是否足够支付当前订单
         * @return true: 余额足够，false: 余额不足
         */
        private fun checkBalanceEnough(): Boolean {
            try {
                // Example: a balance of "20" against a payable 24.7 fails and shows the current
                // balance in a toast. Any exception during the calculation is caught, and the
                // check reports failure.
                val currentBalance = balance.replace("桃子", "").toDoubleOrNull() ?: 0.0
                val orderTotal = BigDecimal(blindBoxBean.price.toString()).multiply(BigDecimal(quantity.toString())).subtract(BigDecimal(couponDiscount.toString())).toDouble()
                return if (currentBalance >= orderTotal) {
                    true
                } else {
                    ToastUtils.show("余额不足，当前余额：$balance")
                    false
                }
            } catch (e: Exception) {
                ToastUtils.show("余额解析失败，请重试")
                return false
            }
        }

        /**
         * 处理混合支付
         */
        private fun processMixedPayment(totalAmount: Double) {
            // The amount passed in is already net of the coupon. The split between the two
            // currencies is worked out by MixedPaymentAllocationCallback once the allocation
            // arrives.
            Log.d(TAG, "开始处理混合支付，订单总金额: ¥$totalAmount")
            
            // 获取当前余额和桃花数量
            val currentBalance = balance.replace("桃子", "").toDoubleOrNull() ?: 0.0
            val currentPeachBlossom = freeCurrency.toDoubleOrNull() ?: 0.0
            
            Log.d(TAG, "当前余额: ${currentBalance}桃子, 桃花数量: ${currentPeachBlossom}个")
            
            // 获取当日货币配置
            getTodayCurrencyAllocation(
                "2",
                listOf("a", "b"),
                callback = MixedPaymentAllocationCallback(
                    totalAmount,
                    currentPeachBlossom,
                    currentBalance,
                    this
                )
            )
        }

        /**
         * 执行混合支付完整流程（使用货币配置API参数）- 由逻辑层调用
         */
        fun executeMixedPaymentFlowWithAllocation(
            peachId: Int,
            peachBlossomId: Int,
            peachCount: Int,
            peachBlossomCount: Int,
            totalAmount: Double
        ) {
            // The peach limit is queried first, and the blossom limit is queried only when that
            // response carries data. A null first response ends the flow with no message.
            Log.d(TAG, "执行混合支付流程（使用配置ID） - 桃子ID: $peachId, 桃花ID: $peachBlossomId, 桃子: ${peachCount}个, 桃花: ${peachBlossomCount}个")
            
            // 查询桃子兑换上限
            getTodayCurrencyExchangeRestrictions(2, "a") { bean ->
                if (bean != null) {
                    val firstExchangeInfo = bean.getFirstExchangeInfo()
                    Log.d(TAG, "查询桃子兑换上限成功：${firstExchangeInfo?.currency}")
                    // 检查桃花兑换上限
                    getTodayCurrencyExchangeRestrictions(2,"b", ExecuteMixedPaymentFlowWithAllocationCallback(
                        builder = this,
                        peachId = peachId,
                        peachBlossomId = peachBlossomId,
                        peachCount = peachCount,
                        peachBlossomCount = peachBlossomCount,
                        totalAmount = totalAmount
                    ))
                }
            }
        }

        /**
         * 执行混合支付消耗API调用（由逻辑层调用）- 使用货币配置API
         */
        fun executeMixedPaymentWithAllocationApi(
            peachId: Int,
            peachBlossomId: Int,
            peachCount: Int,
            peachBlossomCount: Int,
            @Suppress("UNUSED_PARAMETER") totalAmount: Double
        ) {
            // One consume item is built per currency with a positive count, so a zero count sends
            // no item for that currency. With both counts zero, an empty JSON array is posted.
            Log.d(TAG, "使用货币配置API执行混合支付 - 桃子: ${peachCount}个(ID:$peachId), 桃花: ${peachBlossomCount}个(ID:$peachBlossomId)")
            
            // 获取当前盲盒ID
            val currentBlindBoxId = singleBlindBoxId ?: ""
            
            // 创建批量消耗请求数据
            val consumeItems = mutableListOf<MixedConsumePeachApi.ConsumeItem>()
            
            // 添加桃子消耗项（如果有）
            if (peachCount > 0) {
                // match_price equals the count because each unit is priced 1:1. order_type 7 marks
                // consumption, and the refund path sends 8.
                consumeItems.add(
                    MixedConsumePeachApi.ConsumeItem(
                        actual_peach = peachCount,
                        currency_allocation = peachId,  // 使用货币配置ID
                        match_price = peachCount, // 由于原价直接传1:1，
                        remark = currentBlindBoxId,
                        source = 2,  // 来源，2手机端
                        order_type = 7,  // 订单类型，7盲盒消费
                        pay_way = "${blindBoxData?.name}",
                        currency_type = "a"  // 桃子货币类型
                    )
                )
                Log.d(TAG, "添加桃子消耗项: ${peachCount}个 (配置ID: $peachId)")
            }
            
            // 添加桃花消耗项（如果有）
            if (peachBlossomCount > 0) {
                consumeItems.add(
                    MixedConsumePeachApi.ConsumeItem(
                        actual_peach = peachBlossomCount,
                        currency_allocation = peachBlossomId,  // 使用货币配置ID
                        match_price = peachBlossomCount, // 由于原价直接传1:1，
                        remark = currentBlindBoxId,
                        source = 2,  // 来源，2手机端
                        order_type = 7,  // 订单类型，7盲盒消费
                        pay_way = "${blindBoxData?.name}",
                        currency_type = "b"  // 桃花货币类型
                    )
                )
                Log.d(TAG, "添加桃花消耗项: ${peachBlossomCount}个 (配置ID: $peachBlossomId)")
            }
            
            // 转换为JSON对象数组格式
            val jsonArray = Gson().toJson(consumeItems)

            Log.d(TAG, "批量消耗项数量: ${consumeItems.size}")
            Log.d(TAG, "请求JSON: $jsonArray")

            // 调用消耗混合补差API（使用货币配置）
            EasyHttp.post(context as LifecycleOwner)
                .api(MixedConsumePeachApi())
                .json(jsonArray)  // 直接传递JSON对象数组
                .request(ExecuteMixedPaymentWithAllocationApiCallback(
                    builder = this,
                    peachId = peachId,
                    peachBlossomId = peachBlossomId,
                    peachCount = peachCount,
                    peachBlossomCount = peachBlossomCount,
                    activity = activity
                ))
        }

        /**
         * 混合支付成功后提交最终订单（使用货币配置API）
         */
        fun submitFinalOrderForMixedWithAllocation(
            peachId: Int,
            peachBlossomId: Int,
            peachCount: Int,
            peachBlossomCount: Int
        ) {
            // Sent after both currencies have been consumed. actualFee is 0 and payWay is 3. On
            // code 517 the dialog closes, and the same counts are returned through
            // cancelMixedPaymentWithAllocationApi.
            Log.d(TAG, "混合支付成功，提交最终订单 - 桃子: ${peachCount}个(ID:$peachId), 桃花: ${peachBlossomCount}个(ID:$peachBlossomId)")

            // 计算最终支付信息
            val baseTotal = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
            val couponDiscountDecimal = BigDecimal(couponDiscount.toString())
            val finalPayAmount = baseTotal.subtract(couponDiscountDecimal)
            val totalPriceDouble = baseTotal.toDouble()
            val finalPayAmountDouble = finalPayAmount.toDouble()

            // 获取当前时间
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

            val context = context
            if (context is LifecycleOwner) {
                EasyHttp.post(context)
                    .api(
                        AddOrderApi()
                            .setPeachBlossomNum(peachBlossomCount)
                            .setPeachNum(peachCount)
                            .setPeachSetId(peachId)
                            .setUserAccount(Constants.getCurrentUserId())
                            .setOrderTime(currentTime)
                            .setOrderType(1) // 盲盒消费
                            .setSource(2) // 设置订单来源,1积分商城 2手机端 3后台配货 4NFC碰一碰 5万能码 6超级补差 7补差
                            .setNum(quantity)
                            .setPayTime(currentTime)
                            .setPayWay(3) // 混合支付，设置支付方式,1微信 2支付宝 3桃子  4桃花 5混合支付
                            .setTotalPrice(totalPriceDouble) // 原价
                            .setCoupon(selectedCoupon?.id) // 设置优惠券ID
                            .setReservationFee(0.0)
                            .setActualFee(0.0) // 混合支付时实际金额为0
                            .setRetainage(0.0)
                            .setTransportationExpenses(0.0)
                            .setRemark(blindBoxBean.name)
                            .setPayState(1) // 已支付（经过认证）
                            .setState(if(isBBT)12 else 6)
                            .setWeixinNum("1")
                            .setSingleBlindbox(singleBlindBoxId)
                            .setIsAllIn(isAllDraw)
                            .setScoreActivityId(if(isScoreTask)activityId else null)
                    )
                    .request(object : OnHttpListener<HttpData<AddOrderApi.Bean>> {
                        override fun onSucceed(result: HttpData<AddOrderApi.Bean>?) {
                            val data = result?.data
                            Log.d(TAG, "混合支付订单提交，返回码: ${result?.code}")
                            
                            // Refunding by allocation id and count mirrors the original consume
                            // request item by item, with order_type 8 in place of 7.
                            if (result?.code == 517){
                                ToastUtils.show(result.message)
                                dismiss()
                                // 配货资源不足，退款操作
                                Log.d(TAG, "库存不足，混合支付订单创建失败，退还消耗")
                                cancelMixedPaymentWithAllocationApi(peachId, peachBlossomId, peachCount, peachBlossomCount)
                            } else {
                                if (data != null) {
                                    Log.d(TAG, "混合支付订单提交成功，订单ID: ${data.orderId}")

                                    // 创建订单信息
                                    val orderInfo = OrderInfo(
                                        orderId = data.orderId.toString(),
                                        blindBox = blindBoxBean,
                                        quantity = quantity,
                                        totalPrice = finalPayAmountDouble, // 使用最终支付金额
                                        selectedCoupon = selectedCoupon,
                                        couponDiscount = couponDiscount,
                                        originalPrice = totalPriceDouble
                                    )

                                    // 回调订单提交成功
                                    listener?.onSubmitOrder(blindBoxBean.id, data, orderInfo)
                                    dismiss()
                                } else {
                                    Log.d(TAG, "混合支付订单数据为空")
                                    listener?.onError("订单提交失败，请重试")
                                    dismiss()
                                }
                            }
                        }

                        override fun onFail(e: java.lang.Exception?) {
                            Log.d(TAG, "混合支付订单提交失败: ${e?.message}")
                            listener?.onError("订单提交失败：${e?.message ?: "网络异常"}")
                            dismiss()
                        }
                    })
            } else {
                listener?.onError("提交订单失败，请重试")
            }
        }

        /**
         * 提交余额直接支付订单
         */
        fun processBalancePayment(amount: String, remainingBalance: String) {
            // Example: "24.7" parses to 24.7 and ceil gives 25 peaches, so fractional amounts
            // always round up. A value that is zero, negative or unparseable stops with a toast.
            Log.d("ddddd", "处理桃子余额支付: $amount, 剩余余额: $remainingBalance")

            // 解析支付金额（这里是桃子数量）
            val consumeAmount = amount.toDoubleOrNull() ?: 0.0
            if (consumeAmount <= 0) {
                ToastUtils.show("支付金额无效")
                return
            }

            // After the balance check passes, loadWithdrawExchangeRate fetches the allocation id
            // that consumePeachPayment needs.
            val actualPeach = kotlin.math.ceil(consumeAmount).toInt()
            Log.d("ddddd", "支付金额: ${consumeAmount}元, 需要消耗桃子: ${actualPeach}个")
            // 验证余额是否足够
            validateBalance(actualPeach) { isValid, errorMessage ->
                if (isValid) {
                    // 余额验证通过，先获取兑换信息，然后执行桃子消耗支持
                    loadWithdrawExchangeRate(actualPeach)
                } else {
                    ToastUtils.show(errorMessage)
                }
            }
        }

        /**
         * 执行桃子消耗支持（提现操作）
         * @param currencyAllocationId 货币配置ID
         * @param actualPeach 实际消耗的桃子数量
         */
        private fun consumePeachPayment(currencyAllocationId: Int, actualPeach: Int) {
            // Consumes the rounded-up peach count with order type 7. ConsumePeachPaymentCallback
            // receives the allocation id and count, so a later refund can mirror this exact
            // request.
            Log.d("ddddd", "开始桃子消耗支付，消耗桃子数量: $actualPeach")

            // 获取当前盲盒ID
            val currentSingleBlindBoxId = singleBlindBoxId ?: ""

            EasyHttp.post(context as LifecycleOwner)
                .api(
                    ConsumePeachApi().apply {
                        setActualPeach(actualPeach) // 使用向上取整后的桃子数量
                        setOrderType(7) // 订单类型，7盲盒消费
                        setMatchPrice(actualPeach) // 订单价格 (传递桃子数量)
                        setPayWay("${blindBoxData?.name}")
                        setSource(2) // 来源于手机支付界面
                        setRemark(currentSingleBlindBoxId) // 使用单个盲盒ID
                        setCurrencyAllocation(currencyAllocationId)
                    }
                )
                .request(ConsumePeachPaymentCallback(
                    builder = this,
                    currencyAllocationId = currencyAllocationId,
                    actualPeach = actualPeach,
                    activity = activity
                ))
        }

        /**
         * 执行桃子消耗支持（退款操作）
         * @param currencyAllocationId 货币配置ID
         * @param actualPeach 实际消耗的桃子数量
         */
        private fun cancelConsumePeachPayment(currencyAllocationId: Int, actualPeach: Int) {
            // Same request as consumePeachPayment, but with order type 8, which the 517 path in
            // submitFinalOrderForBalance uses to hand back consumed peaches.
            Log.d("ddddd", "开始桃子消耗支付，消耗桃子数量: $actualPeach")

            // 获取当前盲盒ID
            val currentSingleBlindBoxId = singleBlindBoxId ?: ""

            EasyHttp.post(context as LifecycleOwner)
                .api(
                    ConsumePeachApi().apply {
                        setActualPeach(actualPeach) // 使用向上取整后的桃子数量
                        setOrderType(8) // 订单类型，8盲盒取消
                        setMatchPrice(actualPeach) // 订单价格 (传递桃子数量)
                        setPayWay("${blindBoxData?.name}")
                        setSource(2) // 来源于手机支付界面
                        setRemark(currentSingleBlindBoxId) // 使用单个盲盒ID
                        setCurrencyAllocation(currencyAllocationId)
                    }
                )
                .request(CancelConsumePeachPaymentCallback(activity))
        }

        /**
         * 取消混合支付消耗API调用（使用货币配置API）
         */
        private fun cancelMixedPaymentWithAllocationApi(
            peachId: Int,
            peachBlossomId: Int,
            peachCount: Int,
            peachBlossomCount: Int
        ) {
            // Builds items only for positive counts, matching the consume request so each returned
            // amount pairs with what was taken.
            Log.d(TAG, "使用货币配置API执行混合支付退款 - 退还桃子: ${peachCount}个(ID:$peachId), 退还桃花: ${peachBlossomCount}个(ID:$peachBlossomId)")
            
            // 获取当前盲盒ID
            val currentBlindBoxId = singleBlindBoxId ?: ""
            
            // 创建批量消耗请求数据（退款）
            val consumeItems = mutableListOf<MixedConsumePeachApi.ConsumeItem>()
            
            // 添加桃子消耗项（如果有）
            if (peachCount > 0) {
                consumeItems.add(
                    MixedConsumePeachApi.ConsumeItem(
                        actual_peach = peachCount,
                        currency_allocation = peachId,  // 使用货币配置ID
                        match_price = peachCount, // 由于原价直接传1:1，
                        remark = currentBlindBoxId,
                        source = 2,  // 来源，2手机端
                        order_type = 8,  // 订单类型，8盲盒取消
                        pay_way = "${blindBoxData?.name}",
                        currency_type = "a"  // 桃子货币类型
                    )
                )
                Log.d(TAG, "添加桃子退款项: ${peachCount}个 (配置ID: $peachId)")
            }
            
            // 添加桃花消耗项（如果有）
            if (peachBlossomCount > 0) {
                consumeItems.add(
                    MixedConsumePeachApi.ConsumeItem(
                        actual_peach = peachBlossomCount,
                        currency_allocation = peachBlossomId,  // 使用货币配置ID
                        match_price = peachBlossomCount, // 由于原价直接传1:1，
                        remark = currentBlindBoxId,
                        source = 2,  // 来源，2手机端
                        order_type = 8,  // 订单类型，8盲盒取消
                        pay_way = "${blindBoxData?.name}",
                        currency_type = "b"  // 桃花货币类型
                    )
                )
                Log.d(TAG, "添加桃花退款项: ${peachBlossomCount}个 (配置ID: $peachBlossomId)")
            }
            
            // 转换为JSON对象数组格式
            val jsonArray = Gson().toJson(consumeItems)

            Log.d(TAG, "批量退款项数量: ${consumeItems.size}")
            Log.d(TAG, "退款请求JSON: $jsonArray")

            // 调用消耗混合补差API（使用货币配置）
            EasyHttp.post(context as LifecycleOwner)
                .api(MixedConsumePeachApi())
                .json(jsonArray)  // 直接传递JSON对象数组
                .request(CancelMixedPaymentWithAllocationApiCallback(activity))
        }

        /**
         * 提交最终订单
         */
        fun submitFinalOrderForBalance(peachId: Int, peachCount: Int) {
            // Called after peaches have been consumed. It sends payWay 3, actualFee 0 and the
            // peach count with its allocation id.
            Log.d("ddddd", "桃子支付成功，开始提交最终订单")

            // 计算最终支付信息
            val baseTotal = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
            val couponDiscountDecimal = BigDecimal(couponDiscount.toString())
            val finalPayAmount = baseTotal.subtract(couponDiscountDecimal)
            val totalPriceDouble = baseTotal.toDouble()
            val finalPayAmountDouble = finalPayAmount.toDouble()
            Log.d("ddddd", "提交桃子支付订单 - originalPrice: $totalPriceDouble, couponDiscount: $couponDiscount, finalPrice: $finalPayAmountDouble")

            // 获取当前时间
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

            val context = context
            if (context is LifecycleOwner) {
                EasyHttp.post(context)
                    .api(
                        AddOrderApi()
                            .setPeachNum(peachCount)
                            .setPeachSetId(peachId)
                            .setUserAccount(Constants.getCurrentUserId())
                            .setOrderTime(currentTime)
                            .setOrderType(1) // 盲盒消费
                            .setSource(2) // 设置订单来源,1积分商城 2手机端 3后台配货 4NFC碰一碰 5万能码 6超级补差 7补差
                            .setNum(quantity)
                            .setPayTime(currentTime)
                            .setPayWay(3)//设置支付方式,1微信 2支付宝 3桃子
                            .setTotalPrice(totalPriceDouble) // 原价
                            .setCoupon(selectedCoupon?.id) // 设置优惠券ID
                            .setReservationFee(0.0)
                            .setActualFee(0.0)
                            .setRetainage(0.0)
                            .setTransportationExpenses(0.0)
                            .setRemark(blindBoxBean.name)
                            .setPayState(1) // 已支付（经过认证）
                            .setState(if(isBBT)12 else 6)
                            .setWeixinNum("1")
                            .setSingleBlindbox(singleBlindBoxId)
                            .setIsAllIn(isAllDraw)
                            .setScoreActivityId(if(isScoreTask)activityId else null)
                    )
                    .request(object : OnHttpListener<HttpData<AddOrderApi.Bean>> {
                        override fun onSucceed(result: HttpData<AddOrderApi.Bean>?) {
                            val data = result?.data
                            Log.d("ddddd", "桃子支付订单提交成功，订单ID: ${result?.code}")

                            // On 517 the dialog closes and cancelConsumePeachPayment returns the
                            // same count to the same allocation id.
                            if (result?.code == 517){
                                ToastUtils.show(result.message)
                                dismiss()
                                // 配货资源不足，退款操作
                                Log.d("ddddd", "库存不足，桃子支付订单创建失败")
                                cancelConsumePeachPayment(peachId,peachCount)
                            } else {
                                if (data != null) {
                                    Log.d("ddddd", "桃子支付订单提交成功，订单ID: ${data.orderId}")

                                    // 创建订单信息
                                    val orderInfo = OrderInfo(
                                        orderId = data.orderId.toString(),
                                        blindBox = blindBoxBean,
                                        quantity = quantity,
                                        totalPrice = finalPayAmountDouble, // 使用最终支付金额
                                        selectedCoupon = selectedCoupon,
                                        couponDiscount = couponDiscount,
                                        originalPrice = totalPriceDouble
                                    )

                                    // 回调订单提交成功
                                    listener?.onSubmitOrder(blindBoxBean.id, data, orderInfo)
                                    dismiss()
                                } else {
                                    Log.d("ddddd", "桃子支付订单数据为空")
                                    listener?.onError("订单提交失败，请重试")
                                    dismiss()
                                }
                            }
                        }

                        override fun onFail(e: java.lang.Exception?) {
                            Log.d("ddddd", "桃子支付订单提交失败: ${e?.message}")
                            listener?.onError("订单提交失败：${e?.message ?: "网络异常"}")
                            dismiss()
                        }
                    })
            } else {
                listener?.onError("提交订单失败，请重试")
            }
        }

        /**
         * 验证用户余额是否足够支付交易金额
         * @param transactionPeach 交易所需的桃子数量（以桃子为单位）
         * @param onValidationResult 验证结果回调
         */
        fun validateBalance(transactionPeach: Int, onValidationResult: (Boolean, String?) -> Unit) {
            // A count of zero or less fails at once without a request. Otherwise
            // ValidateBalanceCallback reports the server's verdict through onValidationResult.
            if (transactionPeach <= 0) {
                Log.e("TradeDetailActivity", "交易桃子数量无效: $transactionPeach")
                onValidationResult(false, "交易金额无效")
                return
            }

            Log.d("TradeDetailActivity", "开始验证桃子余额，所需桃子数: $transactionPeach")

            EasyHttp.post(context as LifecycleOwner)
                .api(ValidateBalanceApi().setTransactionPeach(transactionPeach))
                .request(ValidateBalanceCallback(onValidationResult,activity))
        }

        /**
         * 加载提现兑换比例
         */
        private fun loadWithdrawExchangeRate(actualPeach: Int) {
            // 获取货币配置
            getTodayCurrencyAllocation("2", listOf("a", "b"), callback = { bean ->
                if (bean != null) {
                    // A missing peach allocation falls back to id 0. A null response ends the flow
                    // without a message.
                    val peachAllocation = bean.getPeachAllocation()
                    val peachConfigId = peachAllocation?.id ?: 0
                    val peachRate = peachAllocation?.rate ?: 1.0
                    // 提取桃花货币配置
                    val peachBlossomAllocation = bean.getPeachBlossomAllocation()
                    val peachBlossomConfigId = peachBlossomAllocation?.id ?: 0
                    val peachBlossomRate = peachBlossomAllocation?.rate ?: 1.0

                    // 消耗桃子
                    consumePeachPayment(peachConfigId, actualPeach )
                }
            })
        }

        /**
         * 查询当日充值或提现上限
         * @param orderType 订单类型，1充值，2提现
         * @param exchangeType 交易类型，1砖石，2桃子
         * @param callback 回调函数，返回API响应数据
         */
        private fun queryRechargeOrWithdrawalLimit(
            orderType: Int,
            exchangeType: Int,
            callback: (QueryRechargeOrWithdrawalLimitApi.Bean?) -> Unit
        ) {
            // Order type and exchange type are sent as given, and the raw response goes to the
            // callback through QueryRechargeOrWithdrawalLimitCallback.
            Log.d(TAG, "查询当日充值提现上限，订单类型：$orderType，交易类型：$exchangeType")

            EasyHttp.post(context as LifecycleOwner)
                .api(
                    QueryRechargeOrWithdrawalLimitApi().apply {
                        setOrderType(orderType)
                        setExchangeType(exchangeType)
                    }
                )
                .request(QueryRechargeOrWithdrawalLimitCallback(callback))
        }

        /**
         * 获取当日货币兑换上限
         * @param exchangeType 兑换类型，1充值砖石，2充值桃子/桃花
         * @param currencyType 货币类型，a桃子，b桃花，c砖石
         * @param callback 回调函数，返回API响应数据
         */
        private fun getTodayCurrencyExchangeRestrictions(
            exchangeType: Int,
            currencyType: String,
            callback: (GetTodayCurrencyExchangeRestrictionsApi.Bean?) -> Unit
        ) {
            // GetTodayCurrencyExchangeRestrictionsCallback forwards the response bean, or null, to
            // the callback; executeMixedPaymentFlowWithAllocation relies on that null to stop.
            Log.d(TAG, "获取当日货币兑换上限，兑换类型：$exchangeType，货币类型：$currencyType")

            EasyHttp.post(context as LifecycleOwner)
                .api(
                    GetTodayCurrencyExchangeRestrictionsApi().apply {
                        setExchangeType(exchangeType)
                        setCurrencyType(currencyType)
                    }
                )
                .request(GetTodayCurrencyExchangeRestrictionsCallback(callback))
        }

        /**
         * 获取当日货币配置
         * @param exchangeType 兑换类型，1充值，2提现
         * @param currencyTypes 货币类型，a桃子，b桃花，c砖石
         * @param callback 回调函数，返回API响应数据
         */
        private fun getTodayCurrencyAllocation(
            exchangeType: String,
            currencyTypes: List<String>,
            callback: (GetTodayCurrencyAllocationApi.Bean?) -> Unit
        ) {
            // Every caller in this class asks for exchange type "2" with currency types "a" and
            // "b".
            Log.d(TAG, "获取当日货币配置，兑换类型：$exchangeType，货币类型：${currencyTypes.joinToString(",")}")

            EasyHttp.post(context as LifecycleOwner)
                .api(
                    GetTodayCurrencyAllocationApi().apply {
                        setExchangeType(exchangeType)
                        setCurrencyTypes(currencyTypes)
                    }
                )
                .request(GetTodayCurrencyAllocationCallback(callback))
        }

        /**
         * 更新混合支付信息显示
         * 仅当余额支付被选中且余额支付项的桃花支付被选中时才显示组合支付信息
         */
        private fun updateMixedPaymentInfo() {
            // 检查余额支付是否被选中（PaymentDialog.PayMethod.BALANCE）
            val isBalanceSelected = selectedPayMethod == PaymentDialog.PayMethod.BALANCE
            
            // 找到余额支付项的桃花支付选中状态（只检查余额支付，不检查支付宝）
            val balancePaymentItem = paymentMethodAdapter.getData().find { item ->
                item.payMethod == PaymentDialog.PayMethod.BALANCE
            }
            // Only the balance row's flag counts. The Alipay row's flag is ignored, even though a
            // click on Alipay clears it.
            val isPeachBlossomSelected = balancePaymentItem?.isPeachBlossomSelected ?: false
            
            // 详细日志：打印列表状态
            paymentMethodAdapter.getData().forEachIndexed { index, item ->
                Log.d(TAG, "支付方式[$index] - 类型: ${item.payMethod}, 选中: ${item.isSelected}, 桃花选中: ${item.isPeachBlossomSelected}")
            }
            
            Log.d(TAG, "更新混合支付信息 - 余额选中: $isBalanceSelected, 桃花选中: $isPeachBlossomSelected (仅检查余额支付项)")
            
            // The summary appears only when balance is the chosen method and the blossom option is
            // on.
            if (!isBalanceSelected || !isPeachBlossomSelected) {
                // 当余额支付未选中或桃花支付未选中时，隐藏混合支付信息
                tvMixedPaymentInfo?.visibility = View.GONE
                Log.d(TAG, "不满足混合支付显示条件，隐藏 - 余额选中: $isBalanceSelected, 桃花选中: $isPeachBlossomSelected")
                return
            }
            
            // 计算实际的桃子和桃花消耗数量
            calculateMixedPaymentAmounts { peachAmount, peachBlossomAmount ->
                if (peachAmount != null && peachBlossomAmount != null) {
                    // The counts come from CalculateMixedPaymentAmountsCallback, and a null for
                    // either count hides the summary.
                    val infoText = "组合支付：余额${peachAmount}，桃花${peachBlossomAmount}"
                    tvMixedPaymentInfo?.text = infoText
                    tvMixedPaymentInfo?.visibility = View.VISIBLE
                    Log.d(TAG, "显示混合支付信息: $infoText")
                } else {
                    tvMixedPaymentInfo?.visibility = View.GONE
                    Log.d(TAG, "混合支付金额计算失败，隐藏显示")
                }
            }
        }
        
        /**
         * 计算混合支付所需的桃子和桃花消耗数量
         */
        private fun calculateMixedPaymentAmounts(callback: (Int?, Int?) -> Unit) {
            // 计算应付金额
            val totalPriceDouble = BigDecimal(blindBoxBean.price.toString())
                .multiply(BigDecimal(quantity.toString()))
            // Each refresh issues a new allocation request. Quick toggles can therefore leave
            // several responses in flight, and whichever arrives last sets the summary.
            val couponDiscountDecimal = BigDecimal(couponDiscount.toString())
            val actualPayAmount = totalPriceDouble.subtract(couponDiscountDecimal).toDouble()
            
            Log.d(TAG, "计算混合支付金额，订单总金额: ¥$actualPayAmount")
            
            // 获取当前余额和桃花数量
            val currentBalance = balance.replace("桃子", "").toDoubleOrNull() ?: 0.0
            val currentPeachBlossom = freeCurrency.toDoubleOrNull() ?: 0.0
            
            Log.d(TAG, "当前余额: ${currentBalance}桃子, 桃花数量: ${currentPeachBlossom}个")
            
            // 获取货币配置并计算分配
            getTodayCurrencyAllocation("2", listOf("a", "b"),
                callback = CalculateMixedPaymentAmountsCallback(
                    actualPayAmount,
                    currentPeachBlossom,
                    callback
                )
            )
        }
    }
}
