/*
 * Collects the cart items handed over by start() through a static map keyed by an Intent extra,
 * then shows them with a receiving address and a shipping notice, and submits a package-shipping
 * order. initData reads the cached list, loads the pay configuration, the default address and the
 * notice, then refreshes the list and totals. On submit, a total quantity above 2 makes shipping
 * free and the order goes straight to AddOrderApi. Otherwise a payment order is created, an Alipay
 * order string is fetched, and the payment runs through AlipayPaymentManager. After that the trade
 * status is queried, the order is added, and DealOrderMsgApi updates the grouped sub-orders.
 * isSubmittingOrder and the disabled submit button stay set across this whole chain, and each
 * failure branch calls resetSubmitState to release them.
 */
package com.quavobex.taole.ui.activity.backpack

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.alipay.AlipayPaymentManager
import com.quavobex.taole.alipay.PayResult
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.setOnSingleClickListener
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.orders.AddOrderApi
import com.quavobex.taole.http.api.orders.DealOrderMsgApi
import com.quavobex.taole.http.api.payment.CreatePaymentOrderApi
import com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi
import com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi
import com.quavobex.taole.http.api.payment.QueryOrderInfoApi
import com.quavobex.taole.http.api.system.GetPayConfigApi
import com.quavobex.taole.http.api.user.GetAddressListApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.mall.PaymentStatusActivity
import com.quavobex.taole.ui.activity.user.AddressListActivity
import com.quavobex.taole.ui.adapter.PackageItemAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * 打包邮寄页面
 *
 * 功能：
 * 1. 展示所有选中的商品
 * 2. 收货地址管理
 * 3. 商品列表展示（支持展开/收起）
 * 4. 提交订单
 */
class PackageMailActivity : AppActivity() {

    /**
     * Views resolve lazily on first access, so they must not be read before the layout from
     * getLayoutId is in place; every use goes through safe calls.
     */
    private val ivBack by lazy { findViewById<ImageView>(R.id.iv_back) }
    private val llAddressInfo by lazy { findViewById<LinearLayout>(R.id.ll_package_mail_ads_info) }
    private val llNoAddressInfo by lazy { findViewById<LinearLayout>(R.id.ll_package_mail_no_ads_info) }
    private val tvReceiverName by lazy { findViewById<TextView>(R.id.tv_receiver_name) }
    private val tvReceiverPhone by lazy { findViewById<TextView>(R.id.tv_receiver_phone) }
    private val tvReceiverAddress by lazy { findViewById<TextView>(R.id.tv_receiver_address) }
    private val rvPackageItems by lazy { findViewById<RecyclerView>(R.id.rv_package_items) }
    private val llPackageMoreGood by lazy { findViewById<LinearLayout>(R.id.ll_package_more_good) }
    /**
     * These two are looked up inside the more-goods bar rather than the whole window, so the ids
     * only need to be unique within that container.
     */
    private val tvMoreGoodText by lazy { llPackageMoreGood?.findViewById<TextView>(R.id.tv_more_good_text) }
    private val ivMoreGoodIcon by lazy { llPackageMoreGood?.findViewById<ImageView>(R.id.iv_more_good_icon) }
    private val tvDeliveryMethod by lazy { findViewById<TextView>(R.id.tv_delivery_method) }
    private val tvDeliveryFee by lazy { findViewById<TextView>(R.id.tv_delivery_fee) }
    private val tvItemCount by lazy { findViewById<TextView>(R.id.tv_item_count) }
    private val tvTotalAmount by lazy { findViewById<TextView>(R.id.tv_total_amount) }
    private val tvGoodItemCount by lazy { findViewById<TextView>(R.id.tv_good_item_count) }
    private val tvGoodTotalAmount by lazy { findViewById<TextView>(R.id.tv_good_total_amount) }
    private val btnSubmitPackage by lazy { findViewById<ShapeTextView>(R.id.btn_submit_package) }
    private val llShippingRemind by lazy { findViewById<LinearLayout>(R.id.ll_shipping_remind) }
    private val ivCartRadio by lazy { findViewById<ImageView>(R.id.iv_cart_radio) }
    private val tvShippingNotice by lazy { findViewById<TextView>(R.id.tv_shipping_notice) }
    private val tvShippingAgreement by lazy { findViewById<TextView>(R.id.tv_shipping_agreement) }

    // 选中的商品列表
    private val selectedItems = mutableListOf<ShoppingCartBean>()

    // 当前选中的收货地址
    private var currentAddress: AddressBean? = null

    // 配送费用
    private var deliveryFee: Double = 0.0

    // 是否同意打包发货协议
    private var isAgreed = false

    // 是否正在提交订单（防止重复点击）
    private var isSubmittingOrder = false

    // 是否已经加载过地址信息（防止重复加载）
    private var hasLoadedAddress = false

    // 商品适配器
    private lateinit var packageAdapter: PackageItemAdapter

    // 更多商品展开/收起状态
    private var isGoodsExpanded = false

    // 默认显示的商品数量
    private val defaultItemCount = 3

    // 支付相关信息
    private var alipayCode: String? = null
    /**
     * payCode first holds the payment order Id and later the Alipay trade_no; alipayCode holds
     * payment_code and later out_trade_no, and it is alipayCode that reaches the submitted order
     * on the paid path.
     */
    private var payCode: String? = null

    /**
     * The companion owns a process-wide cache, so the item list survives only as long as the
     * process; a recreated process finds an empty map.
     */
    companion object {

        /**
         * Matched in onActivityResult to recognise the address picker's reply.
         */
        private const val REQUEST_CODE_ADDRESS_LIST = 1001
        /**
         * The Intent carries only this key; the list itself stays in dataCache.
         */
        private const val EXTRA_CACHE_KEY = "cache_key"

        // 静态缓存，按缓存键保存选中的商品列表
        private val dataCache = mutableMapOf<String, ArrayList<ShoppingCartBean>>()

        /**
         * 启动打包邮寄页面
         * @param context 上下文
         * @param selectedItems 选中的商品列表
         */
        fun start(context: Context, selectedItems: ArrayList<ShoppingCartBean>) {
            // 生成缓存键
            val cacheKey = "package_mail_${System.currentTimeMillis()}_${selectedItems.hashCode()}"

            // 将数据存入静态缓存
            dataCache[cacheKey] = selectedItems

            // 启动 Activity，只传递缓存键
            val intent = Intent(context, PackageMailActivity::class.java)
            // The key combines the launch time and the list hash, for example
            // package_mail_<millis>_<hash>, so two launches with different lists in the same
            // millisecond still get separate entries.
            intent.putExtra(EXTRA_CACHE_KEY, cacheKey)
            context.startActivity(intent)
        }

        /**
         * 从静态缓存中获取数据
         * @param cacheKey 缓存键
         * @return 选中的商品列表
         */
        private fun getCachedData(cacheKey: String): ArrayList<ShoppingCartBean> {
            // A missing key yields an empty list rather than null, so the screen opens with no
            // goods and submitPackageOrder later refuses with the no-goods toast.
            return dataCache[cacheKey] ?: arrayListOf()
        }

        /**
         * 清理静态缓存
         * @param cacheKey 缓存键
         */
        private fun clearCache(cacheKey: String) {
            // Removing is harmless if the key is already gone.
            dataCache.remove(cacheKey)
        }
    }

    /**
     * Supplies the layout that all the lazy view lookups above depend on.
     */
    override fun getLayoutId(): Int {

        return R.layout.activity_package_mail

    }

    /**
     * packageAdapter is lateinit and is assigned in setupRecyclerView; it must exist before
     * updateGoodsDisplayState runs from initData, or reading it throws
     * UninitializedPropertyAccessException.
     */
    override fun initView() {

        // 初始化RecyclerView
        setupRecyclerView()

        // 设置点击监听器
        setupListeners()

        // 初始化协议状态UI
        updateAgreementUI()

    }

    /**
     * getIntentData may call finish(), but finish() does not return early from this method, so the
     * config, address and notice requests below still start.
     */
    override fun initData() {

        // 获取传入的数据
        getIntentData()

        // 加载配置信息
        loadPayConfig()

        // 加载用户收货地址
        loadDeliveryAddress()

        // 加载打包邮寄提示
        loadShippingNotice()

        // 更新UI
        updateUI()

    }

    /**
     * The entry is kept during a configuration change because the recreated instance reads the
     * same key from its Intent; it is dropped only on a real exit, including after a successful
     * order.
     */
    override fun onDestroy() {

        super.onDestroy()

        // 清理静态缓存
        val cacheKey = intent.getStringExtra(EXTRA_CACHE_KEY)
        if (cacheKey != null && !isChangingConfigurations) {
            clearCache(cacheKey)
            Log.d("PackageMailActivity", "已清理缓存: $cacheKey")
        }

    }

    /**
     * 初始化RecyclerView
     */
    private fun setupRecyclerView() {

        // The adapter is created before the layout manager is attached so that setData calls from
        // updateGoodsDisplayState always have a target.
        packageAdapter = PackageItemAdapter(this)
        rvPackageItems?.layoutManager = LinearLayoutManager(this)
        rvPackageItems?.adapter = packageAdapter

        // 设置RecyclerView的嵌套滚动
        rvPackageItems?.isNestedScrollingEnabled = false

    }

    /**
     * 设置点击监听器
     */
    private fun setupListeners() {

        // 返回按钮
        ivBack?.setOnClickListener { finish() }

        // 地址点击事件
        llAddressInfo?.setOnClickListener {
            // Both the filled and the empty address panels open the same picker; the chosen
            // address returns through onActivityResult.
            AddressListActivity.startForResult(this, REQUEST_CODE_ADDRESS_LIST)
        }

        // Shown instead of llAddressInfo when no address exists, so the user can still reach the
        // picker.
        llNoAddressInfo?.setOnClickListener {
            AddressListActivity.startForResult(this, REQUEST_CODE_ADDRESS_LIST)
        }

        // 打包邮寄协议点击事件
        llShippingRemind?.setOnClickListener { toggleAgreementState() }

        // 更多商品点击事件
        llPackageMoreGood?.setOnClickListener { toggleGoodsExpansion() }

        // 提交订单
        btnSubmitPackage?.setOnSingleClickListener {
            // submitPackageOrder also refuses while isSubmittingOrder is set, which covers taps
            // that arrive during the asynchronous payment and order chain.
            submitPackageOrder()
        }

    }

    /**
     * 加载打包邮寄提示
     */
    private fun loadShippingNotice() {

        // The article is requested by name, and the same name is used as the key into the returned
        // data; an empty value or a failed request leaves the layout's own text in place.
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName("APP商品订单发货须知"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(response: HttpData<ShowArticleStrApi.Bean>?) {
                    response?.data?.let { data ->
                        val noticeContent = data["APP商品订单发货须知"]
                        if (!noticeContent.isNullOrEmpty()) {
                            // 使用Html.fromHtml解析HTML标签
                            val spannedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Android N and newer need an explicit mode flag, and
                                // FROM_HTML_MODE_LEGACY keeps the older block spacing; earlier
                                // versions only have the deprecated single-argument form.
                                Html.fromHtml(noticeContent, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(noticeContent)
                            }
                            tvShippingNotice?.text = spannedText
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    // 获取失败时保持原有文本，不显示错误信息
                }
            })

    }

    /**
     * 获取Intent传递的数据
     */
    private fun getIntentData() {

        // Without the key there is no way to find the items, so the screen reports an error and
        // closes.
        val cacheKey = intent.getStringExtra(EXTRA_CACHE_KEY)
        if (cacheKey != null) {
            val cachedItems = getCachedData(cacheKey)
            selectedItems.clear()
            selectedItems.addAll(cachedItems)
            Log.d("PackageMailActivity", "从缓存获取到${selectedItems.size}件商品")
        } else {
            Log.w("PackageMailActivity", "未获取到缓存键，商品数据异常")
            // The toast is shown before finish so the user sees why the screen closed.
            toast("商品数据异常")
            finish()
        }

    }

    /**
     * 加载配送地址信息
     */
    private fun loadDeliveryAddress() {

        // 检查是否已经加载过地址，防止重复请求
        if (hasLoadedAddress) {
            // The address is loaded only once per instance; a later pick from onActivityResult
            // replaces it without another request.
            return
        }

        // 标记已经开始加载地址
        hasLoadedAddress = true

        // 获取当前用户账户
        val userAccount = Constants.getCurrentUserId()

        // The address list belongs to the account returned by Constants.getCurrentUserId.
        EasyHttp.post(this)
            .api(GetAddressListApi().setUserAccount(userAccount))
            .request(object : OnHttpListener<HttpData<GetAddressListApi.Bean>> {
                override fun onSucceed(result: HttpData<GetAddressListApi.Bean>) {
                    val addressList = result.data
                    if (addressList != null && addressList.isNotEmpty()) {
                        // 找到默认地址，如果没有默认地址则使用第一个地址
                        val defaultAddress = addressList.firstOrNull { it.isDefault == true } ?: addressList[0]
                        // The API model is converted so that picked and loaded addresses share the
                        // AddressBean type that submission reads for the id.
                        currentAddress = convertToAddressBean(defaultAddress)
                        currentAddress?.let { address ->
                            displayAddressInfo(address)
                        }
                    } else {
                        // An empty or null list shows the add-address panel, and currentAddress
                        // stays null so submit is blocked.
                        displayNoAddressInfo()
                    }

                    // 更新协议UI
                    updateAgreementUI()
                }

                override fun onFail(e: Exception?) {
                    // A network failure looks the same to the user as having no address.
                    displayNoAddressInfo()

                    // 更新协议UI
                    updateAgreementUI()
                }
            })

    }

    /**
     * 转换API地址对象到AddressBean
     */
    private fun convertToAddressBean(apiAddress: GetAddressListApi.AddressInfo): AddressBean {

        // Null fields become empty strings or false, so later string building never prints null;
        // operateTime fills both timestamps.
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
     */
    private fun displayAddressInfo(address: AddressBean) {

        llAddressInfo?.visibility = View.VISIBLE
        llNoAddressInfo?.visibility = View.GONE

        tvReceiverName?.text = address.name
        tvReceiverPhone?.text = address.phone
        // The parts are joined with no separator, for example province, city, district and street
        // run together into one line.
        tvReceiverAddress?.text = "${address.province}${address.city}${address.district}${address.detailAddress}"

    }

    /**
     * 显示无地址信息
     */
    private fun displayNoAddressInfo() {

        // Only one of the two address panels is visible at a time.
        llAddressInfo?.visibility = View.GONE
        llNoAddressInfo?.visibility = View.VISIBLE

    }

    /**
     * 切换协议状态
     */
    private fun toggleAgreementState() {

        // The stored flag is the single source of truth; the image is redrawn from it each time.
        isAgreed = !isAgreed
        updateAgreementUI()
        Log.d("PackageMailActivity", "同意条款状态: $isAgreed")

    }

    /**
     * 更新协议UI
     */
    private fun updateAgreementUI() {

        // Checked and unchecked images follow isAgreed only.
        val radioRes = if (isAgreed) R.drawable.ic_cart_radio_checked else R.drawable.ic_cart_radio_unchecked
        ivCartRadio?.setImageResource(radioRes)

    }

    /**
     * 更新UI
     */
    private fun updateUI() {

        // Runs after getIntentData has filled selectedItems, so the list, the counts and the radio
        // reflect the handed-over goods.
        updateGoodsDisplayState()
        updateStatistics()
        updateAgreementUI()

    }

    /**
     * 更新统计信息
     */
    private fun updateStatistics() {

        // 计算总数量
        val totalCount = selectedItems.sumOf { it.quantity }
        // The computed amounts only feed the log line; the texts below depend on the item count
        // alone. Quantities 1 and 1 give 2 items and show a ¥10 fee and ¥10 to pay, while 3 items
        // show ¥0 for both.
        val totalAmount = selectedItems.sumOf { it.price * it.quantity }

        // 计算总计（小计 + 配送费）
        val finalTotal = calculateTotalAmount(totalAmount, deliveryFee)

        // 更新显示
        tvItemCount?.text = "共${totalCount}件"
        tvGoodItemCount?.text = "共${totalCount}件商品"
        // The threshold of more than 2 items also appears in processOrderSubmission,
        // buildPackageOrderData, updateOrderMsgState, createPaymentOrder and queryAlipayOrderStr,
        // so all of them have to change together.
        tvTotalAmount?.text = "¥${if (totalCount > 2) 0 else 10}"
        tvGoodTotalAmount?.text = "实付金额:¥${if (totalCount > 2) 0 else 10}"
        tvDeliveryFee?.text = "¥${if (totalCount <= 2) 10 else 0}"

        Log.d("PackageMailActivity", "统计信息更新 - 商品数量: $totalCount, 小计: ¥${formatAmount(totalAmount)}, 运费: ¥${formatAmount(deliveryFee)}, 总计: ¥${formatAmount(finalTotal)}")
    }

    /**
     * 计算总金额（保留两位小数）
     */
    private fun calculateTotalAmount(subtotal: Double, deliveryFee: Double): Double {

        // The sum is made in double first, then rounded half-up to two places through
        // BigDecimal.valueOf, which uses the double's shortest string form; 19.995 plus 0.0
        // becomes 20.0.
        return BigDecimal.valueOf(subtotal + deliveryFee)
            .setScale(2, RoundingMode.HALF_UP).toDouble()

    }

    /**
     * 格式化金额显示
     */
    private fun formatAmount(amount: Double): String {

        // Uses the device locale, so some locales print a comma as the decimal mark, such as
        // 12,50; the result is used only in logs.
        return String.format(Locale.getDefault(), "%.2f", amount)

    }

    /**
     * 提交打包邮寄订单
     */
    private fun submitPackageOrder() {
        // 防止重复提交检查
        if (isSubmittingOrder) {
            // A tap during an order in flight only shows a toast and changes no state.
            Log.d("PackageMailActivity", "订单正在提交中，忽略重复点击")
            toast("订单提交中，请稍候...")
            return
        }

        // 基本验证
        if (currentAddress == null) {
            // Address and goods are checked before the agreement dialog, so the dialog never
            // appears when submission would fail anyway.
            toast("请先选择收货地址")
            return
        }

        if (selectedItems.isEmpty()) {
            toast("没有选中的商品")
            return
        }

        // 如果没有同意条款，显示协议对话框
        if (!isAgreed) {
            // The dialog's confirm button counts as agreement and continues the submission; cancel
            // sets no flag, so the user can tap submit again.
            CommonConfirmDialog.Builder(this)
                .setPackageMailStyle()
                .setListener(object : CommonConfirmDialog.OnListener {
                    override fun onConfirm(dialog: BaseDialog?) {
                        // 点击继续支付后设置为已同意
                        isAgreed = true
                        updateAgreementUI()
                        // 继续执行订单处理
                        processOrderSubmission()
                    }

                    override fun onCancel(dialog: BaseDialog?) {
                        // 点击取消后直接关闭对话框，不做任何操作
                    }
                })
                .show()
            return
        }

        // 已经同意协议，直接处理订单
        processOrderSubmission()
    }

    /**
     * 处理订单提交逻辑
     */
    private fun processOrderSubmission() {
        // 设置提交状态
        isSubmittingOrder = true
        // 禁用提交按钮
        btnSubmitPackage?.isEnabled = false
        val totalCount = selectedItems.sumOf { it.quantity }
        // Total quantity 3 gives 0.0 and a direct order submission; quantity 2 gives 10.0 and the
        // payment path first.
        val calculatedFee = if (totalCount > 2) 0.0 else 10.0
        Log.d("PackageMailActivity", "开始处理订单提交 - 商品数量: $totalCount, 金额: $calculatedFee")
        // 如果金额为0，直接提交；否则先创建付款订单
        if (calculatedFee == 0.0) {
            doSubmitPackageOrder()
        } else {
            createPaymentOrder()
        }
    }

    /**
     * 重置提交状态（供支付相关方法调用）
     */
    internal fun resetSubmitState() {
        // Internal so that the payment helpers and callbacks can release the submit lock; the
        // success path does not call it because it ends with finish.
        isSubmittingOrder = false
        btnSubmitPackage?.isEnabled = true
        Log.d("PackageMailActivity", "重置订单提交状态")
    }

    /**
     * 实际执行提交打包邮寄订单
     */
    private fun doSubmitPackageOrder() {
        Log.d("PackageMailActivity", "开始提交打包邮寄订单")
        // 构建订单提交数据
        val apiData = buildPackageOrderData(alipayCode.toString())
        // 显示加载对话框
        showDialog()
        EasyHttp.post(this)
            .api(apiData)
            .request(object : HttpCallback<HttpData<AddOrderApi.Bean>>(this) {
                override fun onSucceed(response: HttpData<AddOrderApi.Bean>?) {
                    hideDialog()
                    // The returned order id is required by updateOrderMsgState; without it the
                    // chain stops and the lock is released.
                    val orderId = response?.data?.orderId
                    Log.d("PackageMailActivity", "打包邮寄订单提交成功，订单ID: $orderId")
                    // 继续修改订单状态
                    if (orderId != null) {
                        updateOrderMsgState(orderId)
                    } else {
                        // 重置提交状态
                        resetSubmitState()
                        toast("订单提交失败，请重试")
                    }
                }
                override fun onFail(e: Exception?) {
                    // 重置提交状态
                    resetSubmitState()
                    toast("订单提交失败，请重试")
                    // The loading dialog is hidden on both outcomes so it never stays on screen.
                    hideDialog()
                    Log.e("PackageMailActivity", "订单提交失败", e)
                }
            })
    }

    /**
     * 构建打包邮寄订单数据
     */
    private fun buildPackageOrderData(alipayCode: String): AddOrderApi {
        // 当前时间字符串
        val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // 总数量
        val totalQuantity = selectedItems.sumOf { it.quantity }
        // 计算商品总金额
        val totalAmount = selectedItems.sumOf {
            // Each line is priced as unit price times quantity in BigDecimal; price 12.5 with
            // quantity 2 adds 25.0.
            BigDecimal.valueOf(it.price).multiply(BigDecimal.valueOf(it.quantity.toDouble()))
        }
        // 应付金额
        val payableAmount = totalAmount
        // 运费（实付金额）
        val actualAmount = if (totalQuantity > 2) BigDecimal.ZERO else BigDecimal.valueOf(10.0)
        // 总金额
        val finalTotalAmount = totalAmount.add(actualAmount).setScale(2, RoundingMode.HALF_UP)
        val totalDouble = payableAmount.toDouble()
        val totalPrice = finalTotalAmount.toDouble()
        val actualFee = actualAmount.toDouble()
        // 构建商品明细列表
        val commodityList = selectedItems.map { item ->
            val itemTotalPrice = BigDecimal.valueOf(item.price).setScale(2, RoundingMode.HALF_UP)
            AddOrderApi.CommodityMsg(
                actualFee,
                item.sku_id,
                itemTotalPrice.toDouble(),
                itemTotalPrice.toDouble(),
                0.0,
                item.quantity,
                1,
                1
            )
        }
        // 构建订单数据
        return AddOrderApi()
            .setUserAccount(Constants.getCurrentUserId())
            .setPayCode(if (totalQuantity > 2) generatePayCode() else alipayCode)
            .setOrderTime(currentTime)
            .setOrderType(3)
            .setSource(2)
            .setNum(totalQuantity)
            .setPayTime(currentTime)
            .setPayWay(2)
            .setTotalPrice(totalPrice)
            .setCommodityMsg(commodityList)
            .setReservationFee(0.0)
            .setActualFee(actualFee)
            .setRetainage(0.0)
            .setTransportationExpenses(actualFee)
            .setRemark("")
            .setPayState(1)
            .setState(1)
            .setAddress(currentAddress?.id ?: "")
            .setWeixinNum("1")
    }

    /**
     * 更新订单状态
     */
    internal fun updateOrderMsgState(orderId: String) {
        // Builds one entry per parent id, each mapping child ids to state 3 and the chosen
        // address, and posts them all in a single request after the order exists.
        Log.d("PackageMailActivity", "开始更新订单状态，订单ID: $orderId")
        // 显示加载对话框
        showDialog()
        // 构建按ODL_ID分组的订单数据映射
        val ordersByOdlId = mutableMapOf<String, DealOrderMsgApi.OrderMsgData>()
        // 计算运费总额（用于传递给API）
        val totalQuantity = selectedItems.sumOf { it.quantity }
        // The same shipping amount is attached to every parent group.
        val transportationExpenses = if (totalQuantity > 2) 0.0 else 10.0
        // 按ODL_ID分组构建数据
        selectedItems.forEach { item ->
            // 检查odlIdList是否存在
            if (item.odlIdList.isNotEmpty()) {
                // 按odlIdList分组处理
                // 按odlIdList中的每个值进行分组，收集对应的odIdList中的值
                val groupedByOdlId = mutableMapOf<String, MutableList<String>>()

                // 遍历odlIdList，按索引对应odIdList
                item.odlIdList.forEachIndexed { index, odlId ->
                    if (odlId.isNotEmpty() && index < item.odIdList.size) {
                        val odId = item.odIdList[index]
                        groupedByOdlId.getOrPut(odlId) { mutableListOf() }.add(odId)
                    }
                }
                // 为每个分组构建OrderData
                groupedByOdlId.forEach { (odlId, odIdValues) ->
                    val ordersMap = ordersByOdlId[odlId]?.orderDataMap.orEmpty().toMutableMap()
                    odIdValues.forEach { odIdValue ->
                        ordersMap[odIdValue] = DealOrderMsgApi.OrderData(
                            state = 3,
                            addressId = currentAddress?.id ?: ""
                        )
                    }
                    // 按ODL_ID分组存储数据
                    ordersByOdlId[odlId] = DealOrderMsgApi.OrderMsgData(
                        transportationExpenses = transportationExpenses,
                        orderDataMap = ordersMap
                    )
                }
            } else if (item.odl_id.isNotEmpty()) {
                // 兼容旧数据结构，按单个odl_id处理
                val odlId = item.odl_id
                // 检查是否已经处理过这个ODL_ID
                if (!ordersByOdlId.containsKey(odlId)) {
                    // 收集所有具有相同ODL_ID的商品
                    val allItemsWithSameOdlId = mutableMapOf<String, DealOrderMsgApi.OrderData>()
                    // Only items without a parent list are gathered, so children from list-based
                    // items are not counted twice.
                    selectedItems.forEach { otherItem ->
                        if (otherItem.odl_id == odlId && otherItem.odlIdList.isEmpty()) {
                            otherItem.odIdList.forEach { odId ->
                                allItemsWithSameOdlId[odId] = DealOrderMsgApi.OrderData(
                                    state = 3,
                                    addressId = currentAddress?.id ?: ""
                                )
                            }
                        }
                    }
                    // 按ODL_ID分组存储数据
                    ordersByOdlId[odlId] = DealOrderMsgApi.OrderMsgData(
                        transportationExpenses = transportationExpenses,
                        orderDataMap = allItemsWithSameOdlId
                    )
                }
            }
        }
        // 打印将要发送的订单数据
        Log.d("PackageMailActivity", "订单状态修改请求参数:")
        // Logs every parent group with its fee and its children before sending.
        ordersByOdlId.forEach { (odlId, orderMsgData) ->
            Log.d("PackageMailActivity", "  ODL_ID: $odlId")
            Log.d("PackageMailActivity", "    运输费用: ${orderMsgData.transportationExpenses}")
            orderMsgData.orderDataMap.forEach { (odId, orderData) ->
                Log.d("PackageMailActivity", "    OD_ID: $odId")
                Log.d("PackageMailActivity", "      状态: ${orderData.state}")
                Log.d("PackageMailActivity", "      地址ID: ${orderData.addressId}")
            }
        }
        // 构建API请求
        val api = DealOrderMsgApi().setOrderMsgMap(ordersByOdlId)
        // 打印API请求的JSON数据
        val jsonData = api.toJsonObject().toString()
        Log.d("PackageMailActivity", "请求JSON: $jsonData")
        // 直接使用RequestBody发送请求
        val requestBody = okhttp3.RequestBody.create(
            okhttp3.MediaType.parse("application/json; charset=utf-8"),
            jsonData
        )
        EasyHttp.post(this)
            .api(api)
            .body(requestBody)
            .request(object : HttpCallback<HttpData<DealOrderMsgApi.Bean>>(this) {
                override fun onSucceed(response: HttpData<DealOrderMsgApi.Bean>?) {
                    hideDialog()
                    Log.d("PackageMailActivity", "订单状态修改成功")
                    // 跳转到支付状态页面
                    PaymentStatusActivity.start(
                        context = this@PackageMailActivity,
                        paymentSuccess = true,
                        orderId = orderId,
                        statusType = PaymentStatusActivity.StatusType.BACKPACK_PICKUP
                    )
                    finish()
                }
                override fun onFail(e: Exception?) {
                    hideDialog()
                    // 重置提交状态
                    resetSubmitState()
                    // The order already exists at this point; only the follow-up update failed,
                    // and the lock is released.
                    toast("订单状态更新失败，但订单已创建成功")
                    Log.e("PackageMailActivity", "订单状态修改失败", e)
                }
            })
    }

    /**
     * 处理Activity返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        Log.d("PackageMailActivity", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        // Only a confirmed result is handled; cancelling the picker keeps the current address.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_ADDRESS_LIST -> {
                    // 获取选中的地址
                    val selectedAddress = data?.getParcelableExtra<AddressBean>("selectedAddress")
                    Log.d("PackageMailActivity", "获取到的地址数据: $selectedAddress")

                    selectedAddress?.let { address ->
                        // 更新当前选中的地址
                        currentAddress = address
                        // 更新地址显示
                        displayAddressInfo(address)
                        Log.d("PackageMailActivity", "选择地址成功：${address.name}")
                    }
                }
            }
        } else {
            Log.d("PackageMailActivity", "地址选择取消或失败")
        }

    }

    /**
     * 切换商品展开/收起状态
     */
    private fun toggleGoodsExpansion() {

        // The toggle is visible only when there are more rows than defaultItemCount, so it has no
        // effect otherwise.
        isGoodsExpanded = !isGoodsExpanded
        updateGoodsDisplayState()

    }

    /**
     * 更新商品显示状态
     */
    private fun updateGoodsDisplayState() {

        val totalItems = selectedItems.size
        val totalCount = selectedItems.sumOf { it.quantity }

        // Rows decide collapsing while the label counts quantities. Four rows of quantity 1 show
        // the first three and a label with 4; three rows of quantity 5 show all rows and hide the
        // bar.
        if (totalItems <= defaultItemCount) {
            // 商品数量较少，直接显示全部，无需展开/收起功能
            llPackageMoreGood?.visibility = View.GONE
            packageAdapter.setData(selectedItems)
        } else {
            // 商品数量较多，需要展开/收起功能
            llPackageMoreGood?.visibility = View.VISIBLE

            if (isGoodsExpanded) {
                // 展开状态：显示所有商品
                packageAdapter.setData(selectedItems)

                tvMoreGoodText?.text = "收起(共${totalCount}件商品)"
                ivMoreGoodIcon?.setImageResource(R.drawable.order_checkout_open_more_good_up_ic)

            } else {
                // 收起状态：只显示默认数量的商品
                val displayItems = selectedItems.take(defaultItemCount)
                packageAdapter.setData(displayItems)

                tvMoreGoodText?.text = "展开(共${totalCount}件商品)"
                ivMoreGoodIcon?.setImageResource(R.drawable.order_checkout_open_more_good_ic)

            }
        }

    }

    /**
     * 创建付款订单
     */
    private fun createPaymentOrder() {

        // The fee is worked out again here, and a zero fee returns before any request.
        val totalQuantity = selectedItems.sumOf { it.quantity }
        val calculatedFee = if (totalQuantity > 2) 0.0 else 10.0

        if (calculatedFee == 0.0) {
            return
        }

        Log.d("OrderCheckoutActivity", "创建付款订单 - 金额: $calculatedFee, 订单类型: 1")

        EasyHttp.post(this)
            .api(CreatePaymentOrderApi().apply {
                setAmount(calculatedFee)
                setOrderType(1)
            })
            .request(object : OnHttpListener<HttpData<CreatePaymentOrderApi.Bean>> {
                override fun onSucceed(response: HttpData<CreatePaymentOrderApi.Bean>?) {
                    response?.data?.let { data ->
                        alipayCode = data.payment_code
                        payCode = data.Id

                        Log.d("OrderCheckoutActivity", "创建付款订单成功 - alipay_code: ${alipayCode}, pay_code: $payCode")

                        // 查询支付宝订单字符串并开始支付
                        queryAlipayOrderStr(data.Id)
                    } ?: run {
                        // 重置提交状态
                        resetSubmitState()
                        // A success with no data is treated like a failure and releases the lock.
                        toast("创建付款订单失败，请重试")
                        Log.e("OrderCheckoutActivity", "创建付款订单失败：返回数据为空")
                    }
                }

                override fun onFail(e: Exception?) {
                    // 重置提交状态
                    resetSubmitState()
                    toast("创建付款订单失败，请重试")
                    Log.e("OrderCheckoutActivity", "创建付款订单失败", e)
                }
            })

    }

    /**
     * 支付宝相关方法扩展
     */

    /**
     * 查询支付宝订单字符串
     */
    private fun queryAlipayOrderStr(orderId: String) {

        // The fee is worked out again for the log and the amount sent.
        val totalQuantity = selectedItems.sumOf { it.quantity }
        val calculatedFee = if (totalQuantity > 2) 0.0 else 10.0
        Log.d("OrderCheckoutActivity", "开始查询支付宝订单字符串 - 订单号: $orderId, 金额: $calculatedFee, 商品: 运费")

        EasyHttp.post(this)
            .api(QueryAlipayOrderStrApi().apply {
                // The payment order Id is used as the merchant trade number, and the same number
                // later identifies the trade in queryOrderInfo and updatePaymentStatus.
                setOutTradeNo(orderId)
                // 根据支付配置使用不同的金额
                setTotalAmount(if (!Constants.isTestPayEnabled()) 0.01 else calculatedFee)
                setSubject("运费") // 订单标题
                setBody("运费") // 订单描述
            })
            .request(object : HttpCallback<HttpData<QueryAlipayOrderStrApi.Bean>>(this) {
                override fun onSucceed(response: HttpData<QueryAlipayOrderStrApi.Bean>?) {
                    // The returned Bean's orderStr is the signed string that the payment manager
                    // needs.
                    response?.data?.let { orderStr ->
                        Log.d("OrderCheckoutActivity", "获取支付宝订单字符串成功: $orderStr")
                        // 开始支付宝支付
                        startAlipayPayment(orderId, orderStr)
                    } ?: run {
                        // 重置提交状态
                        resetSubmitState()
                        Log.e("OrderCheckoutActivity", "支付宝订单字符串为空")
                        toast("获取订单信息失败")
                    }
                }

                override fun onFail(e: Exception?) {
                    // 重置提交状态
                    resetSubmitState()
                    Log.e("OrderCheckoutActivity", "查询支付宝订单字符串失败", e)
                    toast("获取订单信息失败: ${e?.message}")
                }
            })

    }

    /**
     * 开始支付宝支付
     */
    internal fun startAlipayPayment(orderId: String, orderStr: QueryAlipayOrderStrApi.Bean) {

        // The catch covers only exceptions raised while creating the manager or starting pay;
        // failures reported through the callback are handled in onPayFailed.
        try {
            Log.d("OrderCheckoutActivity", "发起支付宝支付，订单ID: $orderId")

            // 创建支付宝支付管理器
            val alipayManager = AlipayPaymentManager(this)

            // 发起支付
            alipayManager.pay(orderStr.orderStr, object : AlipayPaymentManager.PaymentCallback {
                // Callbacks switch to the main thread before showing toasts or touching views. On
                // success the trade status is checked on the server before the order is submitted,
                // and the payment status update is sent alongside it.
                override fun onPaySuccess(payResult: PayResult) {
                    Log.d("OrderCheckoutActivity", "支付宝支付成功: $payResult")
                    runOnUiThread {
                        toast("支付成功")
                        // 查询订单信息
                        queryOrderInfo(orderId)
                        // 更新付款状态
                        updatePaymentStatus(orderId)
                    }
                }

                // A failure releases the lock and still reports the payment status; a cancel
                // releases the lock without reporting.
                override fun onPayFailed(payResult: PayResult, errorMsg: String) {
                    Log.e("OrderCheckoutActivity", "支付宝支付失败: $payResult - $errorMsg")
                    runOnUiThread {
                        // 重置提交状态
                        resetSubmitState()
                        toast("支付失败: $errorMsg")
                    }
                    // 支付失败时同样更新付款状态
                    updatePaymentStatus(orderId)
                }

                override fun onPayCancel(payResult: PayResult) {
                    Log.d("OrderCheckoutActivity", "支付宝支付取消: $payResult")
                    runOnUiThread {
                        // 重置提交状态
                        resetSubmitState()
                        toast("支付已取消")
                    }
                }

                // A pending payment only shows a toast, so the lock and disabled button stay in
                // place.
                override fun onPayProcessing(payResult: PayResult) {
                    Log.d("OrderCheckoutActivity", "支付宝支付处理中: $payResult")
                    runOnUiThread {
                        toast("支付处理中...")
                    }
                }
            })

        } catch (e: Exception) {
            Log.e("OrderCheckoutActivity", "发起支付宝支付异常", e)
            resetSubmitState()
            toast("支付异常: ${e.message}")
        }

    }

    /**
     * 查询订单信息
     */
    private fun queryOrderInfo(orderId: String) {

        // The server's trade status decides the next step: only TRADE_SUCCESS or TRADE_FINISHED
        // lead on to doSubmitPackageOrder, and every other status or empty response releases the
        // lock.
        Log.d("OrderCheckoutActivity", "查询支付宝订单信息，订单ID: $orderId")

        EasyHttp.post(this)
            .api(QueryOrderInfoApi().setOutTradeNo(orderId))
            .request(object : OnHttpListener<HttpData<QueryOrderInfoApi.Bean>> {
                override fun onSucceed(response: HttpData<QueryOrderInfoApi.Bean>?) {
                    Log.d("OrderCheckoutActivity", "查询订单信息API调用成功")

                    response?.let { httpData ->
                        httpData.data?.let { orderInfo ->
                            Log.d("OrderCheckoutActivity", "查询订单信息成功 - 完整数据: $orderInfo")
                            Log.d("OrderCheckoutActivity", "交易状态: ${orderInfo.trade_status}")
                            Log.d("OrderCheckoutActivity", "商户订单号: ${orderInfo.out_trade_no}")
                            Log.d("OrderCheckoutActivity", "支付宝交易号: ${orderInfo.trade_no}")
                            Log.d("OrderCheckoutActivity", "支付金额: ${orderInfo.buyer_pay_amount}")

                            // 根据交易状态判断支付结果
                            when (orderInfo.trade_status) {
                                "WAIT_BUYER_PAY" -> {
                                    Log.w("OrderCheckoutActivity", "订单等待买家付款")
                                    // 重置提交状态
                                    resetSubmitState()
                                    toast("订单等待付款，请完成支付")
                                }
                                "TRADE_SUCCESS", "TRADE_FINISHED" -> {
                                    Log.d("OrderCheckoutActivity", "支付成功，准备提交最终订单")
                                    // 主动设置支付信息
                                    alipayCode = orderInfo.out_trade_no
                                    payCode = orderInfo.trade_no
                                    doSubmitPackageOrder()
                                }
                                "TRADE_CLOSED" -> {
                                    Log.w("OrderCheckoutActivity", "订单已关闭")
                                    // 重置提交状态
                                    resetSubmitState()
                                    toast("订单已关闭，请重新下单")
                                }
                                else -> {
                                    Log.w("OrderCheckoutActivity", "未知的支付状态: ${orderInfo.trade_status}")
                                    // 重置提交状态
                                    resetSubmitState()
                                    toast("支付状态异常(${orderInfo.trade_status})，请联系客服")
                                }
                            }
                        } ?: run {
                            Log.e("OrderCheckoutActivity", "查询订单信息失败：返回数据为空")
                            resetSubmitState()
                            toast("查询订单信息失败，数据为空")
                        }
                    } ?: run {
                        Log.e("OrderCheckoutActivity", "查询订单信息失败：result为null")
                        resetSubmitState()
                        toast("查询订单信息失败，请重试")
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("OrderCheckoutActivity", "查询订单信息API调用失败", e)

                    // 重置提交状态
                    resetSubmitState()
                    toast("查询订单信息失败，请检查网络连接")
                }
            })

    }

    /**
     * 更新付款状态
     * @param paymentOrderId 付款订单ID
     */
    private fun updatePaymentStatus(paymentOrderId: String) {

        // The outcome is only logged; neither branch changes the submission flow.
        EasyHttp.post(this)
            .api(PaymentStatusUpdateApi().setPaymentOrderId(paymentOrderId))
            .request(object : HttpCallback<HttpData<PaymentStatusUpdateApi.Bean>>(this) {
                override fun onSucceed(response: HttpData<PaymentStatusUpdateApi.Bean>?) {
                    Log.d("TradeDetailActivity", "付款状态更新成功")
                }

                override fun onFail(e: Exception?) {
                    Log.e("TradeDetailActivity", "更新付款状态失败: ${e?.message}")
                }
            })

    }

    /**
     * 加载配置信息
     */
    private fun loadPayConfig() {

        // 检查是否启用测试支付
        EasyHttp.post(this)
            .api(GetPayConfigApi())
            .request(object : OnHttpListener<HttpData<Boolean>> {
                // The flag is stored in Constants, where queryAlipayOrderStr reads it when
                // choosing the amount; the request is asynchronous, so a payment started before it
                // returns uses the value already held there.
                override fun onSucceed(result: HttpData<Boolean>) {
                    result.data?.let { isPayConfig ->
                        // 更新测试支付配置
                        Constants.updateTestPayConfig(isPayConfig)
                    }
                }

                // On failure Constants keeps whatever value it already had.
                override fun onFail(e: Exception?) {
                    // 获取配置失败时保持默认值
                }
            })

    }

    /**
     * 生成第一位为T后面随机26位字符的字符串
     * @return 生成的字符串
     */
    private fun generatePayCode(): String {

        // Builds a 27-character code, the letter T followed by 26 symbols drawn from the 36
        // uppercase letters and digits, using java.util.Random, which is not a cryptographic
        // generator; it is used only as the pay code for free-shipping orders.
        val random = Random()
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val sb = StringBuilder()

        // 添加第一个字符T
        sb.append('T')

        // 生成剩下的26个字符
        for (i in 0 until 26) {
            sb.append(chars[random.nextInt(chars.length)])
        }

        return sb.toString()

    }

}
