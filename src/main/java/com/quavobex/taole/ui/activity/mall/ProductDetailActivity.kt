/*
 * Drives a product detail screen: the id handed to start is read in initView, and initData fires
 * one commodity request plus four article requests whose HTML text is flattened into the notice,
 * service, rights and after-sale labels. When the commodity arrives, displayProductDetail caches
 * it in currentProductApiData, picks a layout and a button row from its state code, fills the
 * banner, description images, parameter list, cart badge and stock hint, and starts the coupon
 * load. The coupon load runs two requests, merges them into CouponBean objects once both have
 * answered, drops expired or non-applicable ones and keeps the rest in cachedCouponBeans for
 * CouponListDialog. The add-to-cart and buy-now buttons open a ProductDetailDialog that stays
 * referenced until it closes, so activity results can be forwarded to it.
 */
package com.quavobex.taole.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeFrameLayout
import com.hjq.shape.layout.ShapeLinearLayout
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.youth.banner.Banner
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.CouponBean
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.formatToChineseDate
import com.quavobex.taole.ext.toFriendlyDate
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.cart.GetCartSumApi
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.http.model.ProductDetailBean
import com.quavobex.taole.ui.adapter.BannerImageAdapter
import com.quavobex.taole.ui.adapter.ProductDescriptionImageAdapter
import com.quavobex.taole.ui.adapter.ProductDetailCouponAdapter
import com.quavobex.taole.ui.adapter.ProductSpecificationAdapter
import com.quavobex.taole.ui.decoration.CustomDividerItemDecoration
import com.quavobex.taole.ui.dialog.CouponListDialog
import com.quavobex.taole.ui.dialog.CustomerServiceDialog
import com.quavobex.taole.ui.dialog.ProductDetailDialog
import com.quavobex.taole.utils.TextFormatUtils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 商品详情页面
 */
class ProductDetailActivity : AppActivity() {
    /** 商品ID */
    private var productId: String = ""

    /** 当前商品详情 */
    private var currentProduct: ProductDetailBean? = null

    /** API返回的商品数据缓存 */
    private var currentProductApiData: ShowCommodityApi.Bean? = null

    /** 当前显示的商品详情弹窗 */
    private var currentProductDetailDialog: ProductDetailDialog.Builder? = null

    /** 缓存的选中地址 */
    private var cachedSelectedAddress: AddressBean? = null

    /** 详情轮播图 */
    private val bannerDetail: Banner<Any, BannerImageAdapter>? by lazy {
        // Looked up on first access and typed nullable, so a layout without this id gives null and
        // each later use through ?. is skipped instead of crashing; loadProductBanner uses this
        // banner for every state except 1 and 7.
        findViewById(R.id.banner_detail)
    }

    /**
     * Banner used by loadProductBanner when the product state is 1 or 7; the two banners never
     * both receive images from one displayProductDetail call.
     */
    private val bannerPresaleDetail: Banner<Any, BannerImageAdapter>? by lazy {
        findViewById(R.id.banner_presale_detail)
    }

    /** 商品价格 */
    private val tvProductPrice: TextView? by lazy {
        findViewById(R.id.tv_product_price)
    }

    /** 商品名称 */
    private val tvProductName: TextView? by lazy {
        findViewById(R.id.tv_product_name)
    }

    /** 规格点击容器 */
    private val llSpecContainer: ShapeLinearLayout? by lazy {
        findViewById(R.id.ll_spec_container)
    }

    /** 商品描述图片列表 */
    private val rvProductDescription: RecyclerView? by lazy {
        findViewById(R.id.rv_product_description)
    }

    /**
     * Single adapter instance for the description list; loadProductDescriptionImages replaces its
     * whole data set on each product load.
     */
    private val descriptionImageAdapter: ProductDescriptionImageAdapter by lazy {
        ProductDescriptionImageAdapter(this)
    }

    /** 规格参数列表 */
    private val rvSkuUnitList: RecyclerView? by lazy {
        findViewById(R.id.rv_sku_unit_list)
    }

    /**
     * Receives the product's parameterList in loadSpecificationList; the list it feeds starts
     * collapsed and is opened through ivSkuUnit.
     */
    private val specificationAdapter: ProductSpecificationAdapter by lazy {
        ProductSpecificationAdapter(this)
    }

    /** 优惠券列表 */
    private val rcvDetailGoodCoupon: RecyclerView? by lazy {
        findViewById(R.id.rcv_detail_good_coupon)
    }

    /**
     * Holds at most two display strings, because processCombinedCouponData takes only the first
     * two filtered coupons before formatting them.
     */
    private val couponAdapter: ProductDetailCouponAdapter by lazy {
        ProductDetailCouponAdapter(this)
    }

    /** 缓存的优惠券数据供CouponListDialog使用 */
    private val cachedCouponBeans = mutableListOf<CouponBean>()

    /** SKU单位展开/收起图标 */
    private val ivSkuUnit: ImageView? by lazy {
        // Doubles as the expand/collapse toggle and its arrow; loadSpecificationList hides it
        // entirely when the product has no parameters, so the toggle is then unreachable.
        findViewById(R.id.iv_sku_unit)
    }

    /** 客服按钮 */
    private val llCustomerService: LinearLayout? by lazy {
        findViewById(R.id.ll_customer_service)
    }

    /** 购物车容器 */
    private val flShoppingCart: FrameLayout? by lazy {
        // Its click opens the cart only after Constants.checkLoginStatus passes; the badge inside
        // it is fed by updateCartCount.
        findViewById(R.id.fl_shopping_cart)
    }

    /** 购物车数量标签 */
    private val tvCartCount: TextView? by lazy {
        findViewById(R.id.tv_cart_count)
    }

    /** 正常购买按钮容器 */
    private val llNormalButtons: LinearLayout? by lazy {
        // Row holding the add-to-cart and buy-now buttons; the draft state makes it INVISIBLE,
        // which keeps its space in the layout, while the reservation states make it GONE.
        findViewById(R.id.ll_normal_buttons)
    }

    /** 立即预约容器 */
    private val llBookNowContainer: LinearLayout? by lazy {
        // Row shown instead of the normal buttons for state 7; tapping it only rewrites
        // tvBookNow's text.
        findViewById(R.id.ll_book_now_container)
    }

    /** 立即预约文本 */
    private val tvBookNow: TextView? by lazy {
        findViewById(R.id.tv_book_now)
    }

    /** 加入购物车按钮 */
    private val btnAddToCart: ImageView? by lazy {
        findViewById(R.id.btn_add_to_cart)
    }

    /** 立即购买按钮 */
    private val btnBuyNow: ImageView? by lazy {
        findViewById(R.id.btn_buy_now)
    }

    /** 加入购物车按钮遮罩 */
    private val maskAddToCart: View? by lazy {
        // Overlay shown over the add-to-cart button for states 0, 3 and 4 and hidden otherwise;
        // the click handlers check the state themselves, so the mask is visual only.
        findViewById(R.id.mask_add_to_cart)
    }

    /** 立即购买按钮遮罩 */
    private val maskBuyNow: View? by lazy {
        findViewById(R.id.mask_buy_now)
    }

    /** 预售专属布局 */
    private val llPresaleBanner: LinearLayout? by lazy {
        // Made visible for state 1 and also toggled by displayPreSaleInfo from a ProductDetailBean
        // flag.
        findViewById(R.id.ll_presale_banner)
    }

    /** 购买须知 */
    private val tvPurchaseNotice: TextView? by lazy {
        findViewById(R.id.tv_purchase_notice)
    }

    /** 服务 */
    private val tvService: TextView? by lazy {
        findViewById(R.id.tv_service)
    }

    /** 售后规则 */
    private val tvAfterSaleRule: TextView? by lazy {
        findViewById(R.id.tv_after_sale_rule)
    }

    /**
     * Presale-style header, visible for states 1 and 7 and gone for all other states.
     */
    private val sllPresaleBanner: ShapeFrameLayout? by lazy {
        findViewById(R.id.sll_presale_banner)
    }

    /**
     * Regular header, the counterpart of sllPresaleBanner: gone for states 1 and 7, visible
     * otherwise.
     */
    private val sllNoPresaleBanner: RelativeLayout? by lazy {
        findViewById(R.id.sll_no_presale_banner)
    }

    private val llPreSaleBanner: LinearLayout? by lazy {
        findViewById(R.id.ll_presale_banner)
    }

    /**
     * Made visible for states 0, 3, 4 and any unlisted state, hidden for state 1, and left
     * untouched for state 7.
     */
    private val llNOPreSaleBanner: ShapeLinearLayout? by lazy {
        findViewById(R.id.ll_no_presale_banner)
    }

    /** 优惠券容器 */
    private val llProductCoupon: LinearLayout? by lazy {
        // Tappable coupon strip; processCombinedCouponData hides it when no coupon passes the
        // filter, so the dialog can only be opened when there is something to show.
        findViewById(R.id.ll_product_coupon)
    }

    /**预售时间*/
    private val tvPresaletTime: TextView? by lazy {
        // Written only for states 1 and 7, with a reservation or presale prefix and the date
        // formatted by formatToChineseDate.
        findViewById(R.id.tv_presale_time)
    }

    /**预售按钮*/
    private val tvPresaleTime: TextView? by lazy {
        // Unlike tvPresaletTime, written for every product state after the state switch, with a
        // date from toFriendlyDate or a pending text when presale_date is null.
        findViewById(R.id.tv_presale_time_btn)
    }

    /**无法购买提示*/
    private val tvUnableToPurchaseText: TextView? by lazy {
        // Explanation line below the buttons, shown only for states 3 and 4.
        findViewById(R.id.tv_unable_to_purchase_text)
    }

    /**商品权益*/
    private val tvProductRights:TextView?by lazy {
        // Filled together with tvNoPresaleProductRights from the same article text, so whichever
        // header is visible shows the rights.
        findViewById(R.id.tv_product_rights)
    }

    /**没有预售商品权益*/
    private val tvNoPresaleProductRights:TextView?by lazy {
        findViewById(R.id.tv_no_presale_product_rights)
    }

    /**提示库存不足*/
    private val tvInventoryTips: TextView? by lazy {
        // Shown only while the summed SKU stock is below 5, see updateInventoryTips.
        findViewById(R.id.tv_inventory_tips)
    }

    companion object {
        /**
         * Shared by start, which writes the id into the Intent, and initView, which reads it back;
         * both sides must use this same key.
         */
        private const val INTENT_KEY_PRODUCT_ID = "productId"

        /**
         * Only entry point shown for this screen; the id is not checked here, an empty id is
         * rejected later by loadProductDetail, which closes the page.
         */
        fun start(context: Context, productId: String) {
            val intent = Intent(context, ProductDetailActivity::class.java)
            intent.putExtra(INTENT_KEY_PRODUCT_ID, productId)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.product_detail_activity
    }

    override fun initView() {
        // A missing value becomes an empty string rather than null; loadProductDetail relies on
        // productId already being set here and treats empty as fatal.
        productId = getString(INTENT_KEY_PRODUCT_ID) ?: ""

        setupClickListeners()

        setupRecyclerView()
    }

    override fun createStatusBarConfig(): ImmersionBar {
        // Transparent status bar with light icons over the header image, and a white navigation
        // bar taken from the base module's colours.
        return ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .navigationBarColor(com.hjq.base.R.color.white)
            .autoDarkModeEnable(true, 0.2f)
    }

    override fun initData() {
        // Five independent requests whose callbacks can arrive in any order; only the commodity
        // request can close the page, and the coupon load is not started here but from
        // displayProductDetail and onResume.
        loadProductDetail()
        loadProductRights()
        loadPurchaseNotice()
        loadProductService()
        loadProductAfterSaleRule()
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // Opens the messaging customer-service chat when the installed client is new enough,
        // otherwise a local dialog; see onCustomerServiceClick.
        llCustomerService?.setOnClickListener {
            onCustomerServiceClick()
        }

        flShoppingCart?.setOnClickListener {
            // A false result from the login check stops the click, so the cart screen is only
            // opened for a logged-in user.
            if (!Constants.checkLoginStatus(context)) return@setOnClickListener
            onShoppingCartClick()
        }

        llSpecContainer?.setOnClickListener {
            onSpecSelectionClick()
        }

        // Tapping the arrow flips the parameter list between GONE and VISIBLE and swaps the arrow
        // image to match.
        ivSkuUnit?.setOnClickListener {
            toggleSpecificationVisibility()
        }

        btnAddToCart?.setOnClickListener {
            onAddToCartClick()
        }

        btnBuyNow?.setOnClickListener {
            onBuyNowClick()
        }

        // Only reachable while the book-now row is visible, which displayProductDetail arranges
        // for state 7.
        llBookNowContainer?.setOnClickListener {
            Log.d("ProductDetail", "点击立即预约")
            onBookNowClick()
        }

        llProductCoupon?.setOnClickListener {
            // Returns an empty list until a product has been loaded, so the dialog then has no SKU
            // ids to match against.
            val skuIds = getCurrentProductSkuIds()
            Log.d("ProductDetail", "=== 点击优惠券区域，准备打开CouponListDialog ===")
            Log.d("ProductDetail", "传入的SKU ID列表: $skuIds")
            Log.d("ProductDetail", "传入的优惠券数量: ${cachedCouponBeans.size}")
            cachedCouponBeans.forEachIndexed { index, coupon ->
                Log.d("ProductDetail", "传入优惠券[$index]: ${coupon.title}, scope: ${coupon.scope}, SKU: ${coupon.sku}")
            }

            // Hands over cachedCouponBeans, the list object that processCombinedCouponData clears
            // and refills on every coupon reload, already filtered for expiry and scope.
            CouponListDialog.Builder(this)
                .setSkuIds(skuIds)
                .setCoupons(cachedCouponBeans)
                .setListener(SetupClickListenersCouponListener())
                .show()
        }
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        rvProductDescription?.apply {
            Log.d("ProductDetail", "设置产品描述图片RecyclerView")
            // 使用LinearLayoutManager，方向设为VERTICAL
            layoutManager = LinearLayoutManager(this@ProductDetailActivity, LinearLayoutManager.VERTICAL, false)
            adapter = descriptionImageAdapter
            // 禁用嵌套滚动
            setNestedScrollingEnabled(false)
            // 设置为false让RecyclerView根据内容自动调整高度
            setHasFixedSize(false)
            Log.d("ProductDetail", "RecyclerView配置完成 - LayoutManager: VERTICAL, NestedScrolling: false, HasFixedSize: false")
        }

        rvSkuUnitList?.apply {
            layoutManager = LinearLayoutManager(this@ProductDetailActivity)
            adapter = specificationAdapter
            addItemDecoration(CustomDividerItemDecoration(this@ProductDetailActivity))
        }

        rcvDetailGoodCoupon?.apply {
            // Horizontal layout with scrolling turned off, so the at most two coupon chips cannot
            // be swiped; any tap goes to the item click listener instead.
            layoutManager = object : LinearLayoutManager(this@ProductDetailActivity, RecyclerView.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean = false
            }
            adapter = couponAdapter
        }
        //优惠券条目
        couponAdapter.setOnCouponClickListener(object : ProductDetailCouponAdapter.OnCouponClickListener {
            // The tapped position and text are ignored; every chip opens the same full coupon
            // dialog as the strip around it, with the same SKU ids and cached list.
            override fun onCouponClick(position: Int, couponText: String) {
                val skuIds = getCurrentProductSkuIds()
                Log.d("ProductDetail", "=== 点击优惠券条目，准备打开CouponListDialog ===")
                Log.d("ProductDetail", "传入的SKU ID列表: $skuIds")
                Log.d("ProductDetail", "传入的优惠券数量: ${cachedCouponBeans.size}")
                CouponListDialog.Builder(this@ProductDetailActivity)
                    .setSkuIds(skuIds)
                    .setCoupons(cachedCouponBeans)
                    .setListener(SetupRecyclerViewCouponListener())
                    .show()
            }
        })
    }

    private fun loadProductRights() {
        // Requests the article stored under this name and reads the answer back from the returned
        // map under the identical key, so both strings must change together.
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName("APP商品保障权益"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    // A null body, a missing key or an empty value leaves both rights labels with
                    // whatever text the layout already had.
                    result?.data?.let { data ->
                        // 获取"商品保障权益"内容
                        val rawContent = data["APP商品保障权益"]
                        if (!rawContent.isNullOrEmpty()) {
                            // 1. 使用 Html 工具类将 HTML 标签去除，转为纯文本
                            val spannedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // FROM_HTML_MODE_LEGACY is used from API 24 on, and the
                                // single-argument form before that; both turn the markup into
                                // styled text whose plain string is used below.
                                Html.fromHtml(rawContent, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml(rawContent)
                            }

                            // 2. 给 TextView 设置内容
                            tvProductRights?.text = spannedText.toString().replace("\n"," ").trim()
                            // Newlines from paragraph breaks are turned into spaces and the ends
                            // trimmed, so a multi-paragraph article shows as one run of text, for
                            // example "a\n\nb" becomes "a  b".
                            tvNoPresaleProductRights?.text = spannedText.toString().replace("\n"," ").trim()
                        }
                    }
                }

                // Failure is only logged; the rights labels keep their layout text.
                override fun onFail(throwable: Exception?) {
                    Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                }
            })
    }

    private fun loadPurchaseNotice() {
        // Same pattern as loadProductRights with a different article name and a single target
        // label; the lookup key must match the name passed to setName.
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName("APP商品购买须知"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    result?.data?.let { data ->
                        // 获取"商品购买须知"内容
                        val rawContent = data["APP商品购买须知"]
                        if (!rawContent.isNullOrEmpty()) {
                            // 1. 使用 Html 工具类将 HTML 标签去除，转为纯文本
                            val spannedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(rawContent, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml(rawContent)
                            }

                            // 2. 给 TextView 设置内容
                            tvPurchaseNotice?.text = spannedText.toString().replace("\n"," ").trim()
                        }
                    }
                }

                // Failure is only logged; the purchase notice keeps its layout text.
                override fun onFail(throwable: Exception?) {
                    Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                }
            })
    }

    private fun loadProductService() {
        // Same pattern again for the service article, written into tvService after HTML stripping
        // and newline flattening.
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName("APP商品服务"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    result?.data?.let { data ->
                        // 获取"商品服务"内容
                        val rawContent = data["APP商品服务"]
                        if (!rawContent.isNullOrEmpty()) {
                            // 1. 使用 Html 工具类将 HTML 标签去除，转为纯文本
                            val spannedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(rawContent, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml(rawContent)
                            }

                            // 2. 给 TextView 设置内容
                            tvService?.text = spannedText.toString().replace("\n"," ").trim()
                        }
                    }
                }

                // Failure is only logged; tvService keeps its layout text.
                override fun onFail(throwable: Exception?) {
                    Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                }
            })
    }

    private fun loadProductAfterSaleRule() {
        // Same pattern for the after-sale article; the only difference is that the flattened text
        // is kept in a local before being set.
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName("APP售后规则"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    result?.data?.let { data ->
                        // 1. 获取"售后规则"对应的原始数据
                        val rawContent = data["APP售后规则"]

                        if (!rawContent.isNullOrEmpty()) {
                            // 2. 使用 Html 工具类将 HTML 标签去除，转为纯文本
                            val spannedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(rawContent, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml(rawContent)
                            }

                            // 3. 替换换行符并去除首尾空格
                            val cleanText = spannedText.toString().replace("\n", " ").trim()

                            // 4. 给 TextView 设置内容
                            tvAfterSaleRule?.text = cleanText
                        }
                    }
                }

                // Failure is only logged; the after-sale label keeps its layout text.
                override fun onFail(throwable: Exception?) {
                    Log.e("ProductDetailActivity", "售后规则内容加载失败", throwable)
                }
            })
    }

    /**
     * 加载商品详情
     */
    private fun loadProductDetail() {
        // Guard for the empty default set in initView: the page closes before any request is sent,
        // so the other loaders started by initData are the only ones still running.
        if (productId.isEmpty()) {
            toast("商品ID不能为空")
            finish()
            return
        }

        EasyHttp.post(this)
            .api(ShowCommodityApi().apply {
                this.setCommodityId(productId)
                this.setPlatform("*1*")
            })
            .request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
                override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>) {
                    // A success with a null body is handled the same way as a failure: toast and
                    // close the screen.
                    data.data?.let { productBean ->
                        displayProductDetail(productBean)
                    } ?: run {
                        toast("获取商品详情失败")
                        finish()
                    }
                }

                // Any failure of the commodity request closes the page, since every other section
                // depends on this data.
                override fun onFail(e: Exception?) {
                    toast("获取商品详情失败")
                    finish()
                }
            })
    }

    /**
     * 计算商品总库存（所有SKU的库存总和）
     */
    private fun calculateTotalInventory(product: ShowCommodityApi.Bean): Int {
        // Sums available_num over all SKUs; null skus gives 0, which updateInventoryTips then
        // shows as a stock of 0.
        var totalStock = 0
        product.skus?.forEach { sku ->
            totalStock += sku.available_num
        }
        return totalStock
    }

    /**
     * 更新库存提示显示
     */
    private fun updateInventoryTips(product: ShowCommodityApi.Bean) {
        val totalInventory = calculateTotalInventory(product)

        // Threshold on the summed stock: SKUs with 2 and 1 units give 3, which shows "仅剩3件", while
        // a total of 5 or more hides the hint.
        if (totalInventory < 5) {
            // 显示提示
            tvInventoryTips?.visibility = View.VISIBLE
            tvInventoryTips?.text = "库存不足，仅剩${totalInventory}件"
        } else {
            // 隐藏提示
            tvInventoryTips?.visibility = View.GONE
        }
    }

    /**
     * 获取当前商品的SKU ID列表
     */
    private fun getCurrentProductSkuIds(): List<String> {
        // Reads only currentProductApiData, so before displayProductDetail has run this returns an
        // empty list and every scope-5 coupon check fails.
        Log.d("ProductDetail", "=== 获取当前商品SKU ID ===")
        Log.d("ProductDetail", "currentProductApiData 是否为空: ${currentProductApiData == null}")

        currentProductApiData?.let { product ->
            Log.d("ProductDetail", "商品ID: ${product.id}")
            Log.d("ProductDetail", "商品名称: ${product.name}")
            Log.d("ProductDetail", "sku_id 字段: ${product.sku_id}")
            Log.d("ProductDetail", "sku_id 是否为空: ${product.sku_id.isNullOrEmpty()}")

            if (!product.sku_id.isNullOrEmpty()) {
                // Empty strings are dropped, so ["a", "", "b"] gives ["a", "b"] and a list of only
                // empty ids returns an empty list.
                val skuIds = product.sku_id!!.filter { it.isNotEmpty() }
                Log.d("ProductDetail", "✅ 当前商品SKU ID列表: $skuIds")
                Log.d("ProductDetail", "SKU ID数量: ${skuIds.size}")
                return skuIds
            } else {
                Log.d("ProductDetail", "❌ 当前商品没有SKU ID信息")
            }
        } ?: run {
            Log.d("ProductDetail", "❌ currentProductApiData 为 null")
        }
        // Reached both when no product is cached and when sku_id is null or empty; callers cannot
        // tell these apart.
        return emptyList()
    }

    /**
     * 判断商品类型是否适用于优惠券（根据scope字段判断）
     */
    private fun isProductTypeAllowedForCoupon(coupon: CouponBean): Boolean {
        Log.d("ProductDetail", "=== 开始检查优惠券适用性 ===")
        Log.d("ProductDetail", "优惠券: ${coupon.title}, ID: ${coupon.id}, scope: ${coupon.scope}")
        Log.d("ProductDetail", "优惠券SKU列表: ${coupon.sku}")

        // Only scopes 1, 3 and 5 can pass; the converters default a missing scope to 2, so a
        // coupon without a scope is always rejected here.
        return when (coupon.scope) {
            1 -> {
                // scope=1: 全场通用，适用于所有商品
                Log.d("ProductDetail", "✅ 全场通用优惠券: ${coupon.title}")
                true
            }
            2 -> {
                // scope=2: 指定盲盒专用，商城订单不适用
                Log.d("ProductDetail", "❌ 盲盒专用优惠券，商城订单不适用: ${coupon.title}")
                false
            }
            3 -> {
                // scope=3: 全部商品，适用于所有商品
                Log.d("ProductDetail", "✅ 全部商品优惠券: ${coupon.title}")
                true
            }
            4 -> {
                // scope=4: 指定盲盒优惠券，商城订单不适用
                Log.d("ProductDetail", "❌ 指定盲盒优惠券，商城订单不适用: ${coupon.title}")
                false
            }
            5 -> {
                // scope=5: 指定商品优惠券，需要检查SKU是否匹配
                Log.d("ProductDetail", "🔍 指定商品优惠券: ${coupon.title}, 开始SKU匹配检查")
                // This reads currentProductApiData. If the coupon merge finishes before
                // displayProductDetail has cached the product, every scope-5 coupon is dropped
                // until displayProductDetail reloads the coupons.
                val isAllowed = isSpecificProductAllowed(coupon)
                if (isAllowed) {
                    Log.d("ProductDetail", "✅ 指定商品优惠券匹配成功")
                } else {
                    Log.d("ProductDetail", "❌ 指定商品优惠券匹配失败")
                }
                isAllowed
            }
            else -> {
                // 未知类型：不适用
                Log.d("ProductDetail", "❌ 未知scope类型: ${coupon.scope}, 默认不适用: ${coupon.title}")
                false
            }
        }.also { result ->
            Log.d("ProductDetail", "优惠券 ${coupon.title} 最终结果: ${if (result) "✅ 适用" else "❌ 不适用"}")
            Log.d("ProductDetail", "=== 优惠券适用性检查结束 ===")
        }
    }

    /**
     * 检查指定商品优惠券是否适用于当前商品
     */
    private fun isSpecificProductAllowed(coupon: CouponBean): Boolean {
        // 获取当前商品的SKU ID列表
        val currentProductSkuIds = getCurrentProductSkuIds()

        // No usable SKU ids on the product means no specific-product coupon can apply.
        if (currentProductSkuIds.isEmpty()) {
            Log.d("ProductDetail", "指定商品优惠券但当前SKU ID信息为空")
            return false
        }

        // 指定商品优惠券的sku数组为空时不允许使用
        if (coupon.sku.isEmpty()) {
            // A scope-5 coupon with an empty sku list is rejected rather than treated as
            // unrestricted.
            Log.d("ProductDetail", "指定商品优惠券的sku数组为空，不允许使用")
            return false
        }

        Log.d("ProductDetail", "🔍 开始详细SKU匹配检查")
        Log.d("ProductDetail", "当前商品SKU列表: $currentProductSkuIds")
        Log.d("ProductDetail", "优惠券SKU列表: ${coupon.sku}")

        // 检查优惠券的SKU列表是否包含当前商品的SKU
        var isMatched = false
        // Passes when the two lists share at least one id, with exact string equality; coupon
        // ["x", "y"] against product ["y"] matches on the second outer pass and both loops stop.
        for (couponSku in coupon.sku) {
            Log.d("ProductDetail", "检查优惠券SKU: '$couponSku'")
            for (productSku in currentProductSkuIds) {
                Log.d("ProductDetail", "  对比商品SKU: '$productSku'")
                if (couponSku == productSku) {
                    Log.d("ProductDetail", "  ✅ 找到匹配: '$couponSku' == '$productSku'")
                    isMatched = true
                    break
                } else {
                    Log.d("ProductDetail", "  ❌ 不匹配: '$couponSku' != '$productSku'")
                }
            }
            if (isMatched) {
                break
            }
        }

        Log.d("ProductDetail", "🔍 SKU匹配最终结果: $isMatched")
        return isMatched
    }

    /**
     * 显示商品详情
     */
    internal fun displayProductDetail(product: ShowCommodityApi.Bean) {
        // 缓存商品API数据
        currentProductApiData = product
        // 商品数据就绪后重新筛选优惠券
        loadCouponData()

        // 价格
        tvProductPrice?.text = TextFormatUtils.formatSimplePrice(product.getFormattedPrice())

        // 商品名称
        tvProductName?.text = product.productName

        // 根据商品状态设置界面
        when (product.state) {
            // State 0: regular header, name drawables cleared, normal buttons INVISIBLE and both
            // masks shown; the add-to-cart and buy-now handlers also return silently for this
            // state.
            0 -> {
                // 草稿状态商品
                sllPresaleBanner?.visibility = View.GONE
                sllNoPresaleBanner?.visibility = View.VISIBLE
                llNOPreSaleBanner?.visibility = View.VISIBLE
                tvProductName?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                // 按钮状态:购买按钮不可见
                switchToDraftState()
                // 遮罩:两个按钮都显示遮罩
                showAllButtonMasks()
                // 不显示下方提示文本
                tvUnableToPurchaseText?.visibility = View.GONE

                // The log text names the normal UI although this branch is the draft branch;
                // search for the branch by state number, not by this message.
                Log.d("ProductDetail", "显示正常商品UI")
            }
            // State 7 uses the presale header with a reservation tag on the name and the book-now
            // row; unlike state 1 it does not touch llPresaleBanner or llNOPreSaleBanner.
            7 -> {
                // 预约状态商品使用预售样式
                sllPresaleBanner?.visibility = View.VISIBLE
                sllNoPresaleBanner?.visibility = View.GONE

                val drawable = TagConfig(Type.IMAGE).apply {
                    setImageResource(R.drawable.product_deyail_name_reservation_ic)
                    setMarginRight(2)
                }
                tvProductName?.addTag(drawable)
                // 按钮状态:显示立即预约按钮
                switchToBookNowState()
                // 遮罩:两个按钮都隐藏遮罩
                hideAllButtonMasks()
                // 不显示下方提示文本
                tvUnableToPurchaseText?.visibility = View.GONE
                // 预计发售时间
                product.presale_date?.let {
                    // presale_date is shown through formatToChineseDate; a null date gives the
                    // pending text instead.
                    tvPresaletTime?.text = "预约商品/预计${it.formatToChineseDate()}发售"
                } ?: run {
                    tvPresaletTime?.text = "预约商品/预计发售时间待定"
                }
                Log.d("ProductDetail", "显示预约商品UI")
            }
            // State 1 uses the presale header and tag but keeps the normal buy buttons unmasked,
            // so presale items can be added or bought like normal ones.
            1 -> {
                // 预售状态商品使用预售样式
                sllPresaleBanner?.visibility = View.VISIBLE
                sllNoPresaleBanner?.visibility = View.GONE
                llPresaleBanner?.visibility = View.VISIBLE
                llNOPreSaleBanner?.visibility = View.GONE

                val drawable = TagConfig(Type.IMAGE).apply {
                    setImageResource(R.drawable.product_deyail_name_presale_ic)
                    setMarginRight(2)
                }
                tvProductName?.addTag(drawable)
                // 按钮状态:显示正常的加入购物车和立即购买按钮
                switchToNormalState()
                // 遮罩:两个按钮都隐藏遮罩
                hideAllButtonMasks()
                // 不显示下方提示文本
                tvUnableToPurchaseText?.visibility = View.GONE
                // 预计发售时间
                product.presale_date?.let {
                    tvPresaletTime?.text = "预售商品/预计${it.formatToChineseDate()}发售"
                } ?: run {
                    tvPresaletTime?.text = "预售商品/预计发售时间待定"
                }

                Log.d("ProductDetail", "显示预售商品UI")
            }
            // State 4: buttons stay in the layout but both are masked, and the handlers answer
            // taps with the same message as the text shown here.
            4 -> {
                // 下架状态商品
                sllPresaleBanner?.visibility = View.GONE
                sllNoPresaleBanner?.visibility = View.VISIBLE
                llNOPreSaleBanner?.visibility = View.VISIBLE
                tvProductName?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                // 按钮状态:显示正常的加入购物车和立即购买按钮
                switchToNormalState()
                // 遮罩:两个按钮都显示遮罩
                showAllButtonMasks()
                // 显示下方提示文本
                tvUnableToPurchaseText?.visibility = View.VISIBLE
                tvUnableToPurchaseText?.text = "宝贝已无法购买，瞧瞧别的吧～"

                Log.d("ProductDetail", "显示下架商品UI")
            }
            // State 3 mirrors state 4 with a sold-out message; both the label and the click toast
            // use the same wording.
            3 -> {
                // 已售罄状态商品
                sllPresaleBanner?.visibility = View.GONE
                sllNoPresaleBanner?.visibility = View.VISIBLE
                llNOPreSaleBanner?.visibility = View.VISIBLE
                tvProductName?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                // 按钮状态:显示正常的加入购物车和立即购买按钮
                switchToNormalState()
                // 遮罩:两个按钮都显示遮罩
                showAllButtonMasks()
                // 显示下方提示文本
                tvUnableToPurchaseText?.visibility = View.VISIBLE
                tvUnableToPurchaseText?.text = "宝贝已售空了，瞧瞧别的吧～"

                Log.d("ProductDetail", "显示售罄商品UI")
            }
            else -> {
                // 正常可购买商品
                sllPresaleBanner?.visibility = View.GONE
                // Every state not listed above, including unknown codes, falls into this
                // purchasable layout with unmasked buttons.
                sllNoPresaleBanner?.visibility = View.VISIBLE
                llNOPreSaleBanner?.visibility = View.VISIBLE
                tvProductName?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                // 按钮状态:显示正常的加入购物车和立即购买按钮
                switchToNormalState()
                // 遮罩:两个按钮都隐藏遮罩
                hideAllButtonMasks()
                // 不显示下方提示文本
                tvUnableToPurchaseText?.visibility = View.GONE

                Log.d("ProductDetail", "显示正常商品UI")
            }
        }

        // Runs for every state, after the state switch, so this label always reflects presale_date
        // even when its container is hidden.
        tvPresaleTime?.text = product.presale_date?.let { "预计 ${it.toFriendlyDate()} 发售" } ?: "预计发售时间待定"

        // 轮播图（使用skuImageList字段）
        loadProductBanner(product)

        // 商品描述图片列表（使用descriptionImageList字段）
        loadProductDescriptionImages(product)

        // 加载规格参数列表（使用parameterList字段）
        loadSpecificationList(product)

        // 数量标签
        updateCartCount()

        // 更新库存提示
        updateInventoryTips(product)
    }

    /**
     * Re-filters coupons whenever the page returns to the foreground, for example after a coupon
     * was claimed elsewhere; this can overlap with the load started by displayProductDetail, and
     * whichever finishes last sets the strip.
     */
    override fun onResume() {
        super.onResume()
        // 重新加载优惠券数据
        loadCouponData()
    }

    /**
     * 加载商品轮播图（使用skuImageList字段）
     */
    private fun loadProductBanner(product: ShowCommodityApi.Bean) {
        val skuImageList = product.skuImageList
        if (skuImageList.isNotEmpty()) {
            // States 1 and 7 use the presale banner, all others the regular one; an empty image
            // list sets no adapter at all, so the banner keeps what it had.
            val banner = when(product.state) {
                1, 7 -> bannerPresaleDetail  // 预售、预约状态
                else -> bannerDetail  // 默认
            }

            banner?.apply {
                // A fresh adapter is created per load with auto-looping off, so the user swipes
                // manually through skuImageList.
                setAdapter(BannerImageAdapter(skuImageList))
                isAutoLoop(false)
                Log.d("ProductDetail", "Banner加载完成，商品状态: ${product.state}, 图片数量: ${skuImageList.size}")
            }
        }

    }

    /**
     * 加载商品描述图片列表（使用descriptionImageList字段）
     */
    private fun loadProductDescriptionImages(product: ShowCommodityApi.Bean) {
        Log.d("ProductDetail", "=== 开始加载商品详情图片 ===")
        // 使用 product.getDescriptionImageList() 获取商品描述图片列表字段
        val descriptionImageList = product.descriptionImageList
        Log.d("ProductDetail", "从product.getDescriptionImageList()获取到图片列表: ${descriptionImageList.size}张")
        descriptionImageList.forEachIndexed { index, url ->
            Log.d("ProductDetail", "图片[$index]: '$url'")
        }

        if (descriptionImageList.isNotEmpty()) {
            Log.d("ProductDetail", "图片列表不为空，设置适配器数据")
            // 使用适配器方法设置数据列表
            Log.d("ProductDetail", "设置适配器数据前，当前适配器数据量: ${descriptionImageAdapter.count}")
            // setData receives a mutable copy of descriptionImageList, so later changes inside the
            // adapter do not write back into the product bean.
            descriptionImageAdapter.setData(descriptionImageList.toMutableList())
            Log.d("ProductDetail", "设置适配器数据后，适配器数据量: ${descriptionImageAdapter.count}")

            // 显示RecyclerView
            rvProductDescription?.visibility = View.VISIBLE
            Log.d("ProductDetail", "RecyclerView设置为可见")

            // 执行布局刷新
            rvProductDescription?.post {
                Log.d("ProductDetail", "执行布局刷新")
                descriptionImageAdapter.notifyDataSetChanged()
                rvProductDescription?.requestLayout()
                rvProductDescription?.invalidate()

                Log.d("ProductDetail", "布局刷新完成，最终适配器数据量: ${descriptionImageAdapter.count}")
                Log.d("ProductDetail", "RecyclerView子项数量: ${rvProductDescription?.childCount}")

                // 强制重新测量和布局
                Log.d("ProductDetail", "强制重新测量和布局完成")
            }

            Log.d("ProductDetail", "产品描述图片加载完成，图片数量: ${descriptionImageList.size}")
        } else {
            // 如果没有描述图片，隐藏RecyclerView
            rvProductDescription?.visibility = View.GONE
            Log.d("ProductDetail", "没有产品描述图片，隐藏RecyclerView")
        }
        Log.d("ProductDetail", "=== 商品详情图片加载完成 ===")
    }

    /**
     * 加载规格参数列表（使用parameterList字段）
     */
    private fun loadSpecificationList(product: ShowCommodityApi.Bean) {
        val parameterList = product.parameterList
        // The list is filled but left collapsed with a down arrow, so
        // toggleSpecificationVisibility is the only way to open it.
        if (parameterList.isNotEmpty()) {
            // 使用适配器的setData方法更新数据
            specificationAdapter.setData(parameterList.toMutableList())

            Log.d("ProductDetail", "规格参数列表加载完成，数量: ${parameterList.size}")
            parameterList.forEach { param ->
                Log.d("ProductDetail", "规格参数: ${param.name} = ${param.value}")
            }

            // 初始时折叠规格参数列表
            rvSkuUnitList?.visibility = View.GONE
            updateSkuUnitIcon(false)
        } else {
            Log.d("ProductDetail", "没有规格参数数据")
            // With no parameters both the list and the toggle arrow disappear, so no empty list
            // can be expanded.
            rvSkuUnitList?.visibility = View.GONE
            ivSkuUnit?.visibility = View.GONE
        }
    }

    /**
     * 切换规格参数列表的显示状态
     */
    private fun toggleSpecificationVisibility() {
        // The view's visibility is the only state kept: VISIBLE collapses, while GONE or INVISIBLE
        // expands, and the arrow is updated to match.
        rvSkuUnitList?.let { recyclerView ->
            if (recyclerView.visibility == View.VISIBLE) {
                // 当前展开状态，收起
                recyclerView.visibility = View.GONE
                updateSkuUnitIcon(false)
                Log.d("ProductDetail", "隐藏规格参数列表")
            } else {
                // 当前收起状态，展开
                recyclerView.visibility = View.VISIBLE
                updateSkuUnitIcon(true)
                Log.d("ProductDetail", "显示规格参数列表")
            }
        }
    }

    /**
     * 更新SKU单位图标状态
     */
    private fun updateSkuUnitIcon(isExpanded: Boolean) {
        // Up arrow while expanded, down arrow while collapsed; callers pass the state they have
        // just set.
        ivSkuUnit?.setImageResource(
            if (isExpanded) R.drawable.product_detail_sku_unit_up_ic
            else R.drawable.product_detail_sku_unit_down_ic
        )
    }

    /**
     * 显示预售信息布局
     */
    private fun displayPreSaleInfo(product: ProductDetailBean) {
        // Driven by ProductDetailBean.isPreSale and sets only llPresaleBanner;
        // displayProductDetail sets the same view from the state code instead.
        if (product.isPreSale) {
            llPresaleBanner?.visibility = View.VISIBLE
        } else {
            llPresaleBanner?.visibility = View.GONE
        }
    }

    /**
     * 更新购物车数量
     */
    private fun updateCartCount() {
        // The count is requested for the current user id as returned by Constants; it runs after
        // each product display and after addToCartWithQuantity.
        val userId = Constants.getCurrentUserId()
        Log.d("ProductDetail", "开始获取购物车数量，用户ID: $userId")
        // 获取商城购物车数量
        EasyHttp.post(this)
            .api(
                GetCartSumApi()
                    .setUserId(userId)
            )
            .request(object : OnHttpListener<HttpData<Int>> {
                override fun onSucceed(data: HttpData<Int>) {
                    // A null count is treated as 0, which hides the badge.
                    val cartCount = data.data ?: 0
                    updateCartCountUI(cartCount)
                }

                // Failure leaves the badge as it was.
                override fun onFail(e: Exception?) {
                }
            })
    }

    /**
     * 更新购物车数量UI
     * @param cartCount 购物车数量
     */
    private fun updateCartCountUI(cartCount: Int) {
        // 0 or below hides the badge, 1 to 99 shows the number, and anything larger is capped, so
        // 150 shows "99+".
        if (cartCount > 0) {
            tvCartCount?.visibility = View.VISIBLE
            tvCartCount?.text = if (cartCount > 99) "99+" else cartCount.toString()
        } else {
            tvCartCount?.visibility = View.GONE
        }
    }

    /**
     * 客服点击
     */
    private fun onCustomerServiceClick() {
        // 微信客服
        var api: IWXAPI = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
        // Compares the supported API level reported by the messaging SDK against a fixed minimum;
        // only clients at or above it get the customer-service request.
        if (api.wxAppSupportAPI >= 0x2800073A) {
            // 调用客服功能
            var req = WXOpenCustomerServiceChat.Req()
            // 企业客服的 ID
            req.corpId = "YOUR_CORP_ID"
            // 客服的 URL
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"
            // Sends the customer-service chat request built above through the messaging SDK.
            api.sendReq(req)
        }else{
            //显示弹窗
            var customerServiceDialog = CustomerServiceDialog.Builder(context)
            // Fallback for clients below the minimum: a local customer-service dialog instead of
            // the chat request.
            customerServiceDialog.show()
        }
    }

    /**
     * 购物车点击
     */
    private fun onShoppingCartClick() {
        // Only called after the login check in setupClickListeners has passed.
        ShoppingCartActivity.start(this)
    }

    /**
     * 规格选择点击
     */
    private fun onSpecSelectionClick() {
        // Currently shows a toast only; no dialog is opened from here.
        showSpecSelectDialog()
    }

    /**
     * 加入购物车点击
     */
    private fun onAddToCartClick() {
        // The product is read once into a local so the listener callbacks below keep using this
        // snapshot even if currentProductApiData is replaced later.
        val productData = currentProductApiData
        if (productData == null) {
            toast("商品信息加载中，请稍后再试")
            return
        }

        // 根据商品状态处理点击事件
        when (productData.state) {
            // States 0, 3 and 4 stop here; state 1, state 7 and any other code go on to open the
            // dialog.
            0 -> {
                // 草稿状态不响应
                return
            }
            3 -> {
                toast("宝贝已售空了，瞧瞧别的吧～")
                Log.d("ProductDetail", "商品已售空，无法加入购物车")
                return
            }
            4 -> {
                toast("宝贝已无法购买，瞧瞧别的吧～")
                Log.d("ProductDetail", "商品已下架，无法加入购物车")
                return
            }
        }

        // 创建并显示ProductDetailDialog (使用购物车模式)
        val dialog = ProductDetailDialog.Builder(this)
            .setRawProductData(productData, "")
            .setDialogMode(ProductDetailDialog.DialogMode.ADD_TO_CART)
            .setListener(object : ProductDetailDialog.OnListener {
                // In both dialog modes onAddToCart routes to addToCartWithQuantity and onBuyNow to
                // buyNowWithQuantity, with the product snapshot taken when the dialog was opened.
                override fun onAddToCart(
                    quantity: Int,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>
                ) {
                    // 处理加入购物车逻辑
                    addToCartWithQuantity(productData, quantity, selectedSku, selectedSpecs)
                }

                override fun onBuyNow(
                    quantity: Int,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>
                ) {
                    buyNowWithQuantity(productData, quantity, selectedSku, selectedSpecs)
                }

                // The address is kept on the activity so the next buy-now dialog can start with it
                // preselected; it is not kept across a recreated activity.
                override fun onAddressSelected(address: AddressBean) {
                    // 缓存选择的地址
                    cachedSelectedAddress = address
                    Log.d("ProductDetailActivity", "缓存选择的地址：${address.name}")
                }

                // Clearing the reference stops onActivityResult from forwarding results to a
                // dialog that has closed.
                override fun onClose() {
                    currentProductDetailDialog = null
                }

                // Intentionally empty on this page, since there is no cart item to change here.
                override fun onModifyCartSku(
                    cartItemId: Long,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>,
                    quantity: Int
                ) {
                    // 此页面不处理修改购物车商品规格
                }
            })

        // Each opening replaces the stored builder, so only the most recently opened dialog
        // receives forwarded activity results.
        currentProductDetailDialog = dialog
        dialog.show()
    }

    /**
     * 处理加入购物车逻辑
     */
    private fun addToCartWithQuantity(
        productApiData: ShowCommodityApi.Bean,
        quantity: Int,
        selectedSku: ProductSkuBean?,
        selectedSpecs: Map<String, String>
    ) {
        val skuInfo = if (selectedSku != null) {
            val specsText = selectedSpecs.entries.joinToString(", ") { "${it.key}:${it.value}" }
            "SKU:${selectedSku.id}, 规格:$specsText, 价格:¥${selectedSku.getFormattedPrice()}"
        } else {
            "规格:${selectedSpecs}"
        }
        // Writes the selection to the log and then refreshes the cart badge through
        // updateCartCount.
        Log.d("ProductDetailActivity", "加入购物车 - 商品:${productApiData.name}, 数量:$quantity, SKU:${selectedSku?.id}, 规格:$selectedSpecs")

        // 更新购物车数量
        updateCartCount()
    }

    /**
     * 处理立即购买逻辑
     */
    private fun buyNowWithQuantity(
        productApiData: ShowCommodityApi.Bean,
        quantity: Int,
        selectedSku: ProductSkuBean?,
        selectedSpecs: Map<String, String>
    ) {
        val skuInfo = if (selectedSku != null) {
            val specsText = selectedSpecs.entries.joinToString(", ") { "${it.key}:${it.value}" }
            "SKU:${selectedSku.id}, 规格:$specsText, 价格:¥${selectedSku.getFormattedPrice()}"
        } else {
            "规格:${selectedSpecs}"
        }
        // Records the selection in the log only; nothing else happens here.
        Log.d("ProductDetailActivity", "立即购买 - 商品:${productApiData.name}, 数量:$quantity, SKU:${selectedSku?.id}, 规格:$selectedSpecs")
    }

    /**
     * 立即购买点击
     */
    private fun onBuyNowClick() {
        // Same guard and state gating as onAddToCartClick; only the toast wording for a missing
        // product differs slightly.
        val productData = currentProductApiData
        if (productData == null) {
            toast("商品信息加载中，请稍后重试")
            return
        }

        // 根据商品状态处理点击事件
        when (productData.state) {
            0 -> {
                // 草稿状态不响应
                return
            }
            3 -> {
                toast("宝贝已售空了，瞧瞧别的吧～")
                Log.d("ProductDetail", "商品已售空，无法立即购买")
                return
            }
            4 -> {
                toast("宝贝已无法购买，瞧瞧别的吧～")
                Log.d("ProductDetail", "商品已下架，无法立即购买")
                return
            }
        }

        // 创建并显示ProductDetailDialog
        val dialog = ProductDetailDialog.Builder(this)
            .setRawProductData(productData, "")
            .setDialogMode(ProductDetailDialog.DialogMode.BUY_NOW) // 使用立即购买模式
            .setDefaultAddress(cachedSelectedAddress) // 设置默认地址
            .setListener(object : ProductDetailDialog.OnListener {
                override fun onAddToCart(
                    quantity: Int,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>
                ) {
                    addToCartWithQuantity(productData, quantity, selectedSku, selectedSpecs)
                }

                // Both dialogs share the same handlers; this buy-now dialog additionally receives
                // cachedSelectedAddress as its default, which can be null before any address was
                // picked.
                override fun onBuyNow(
                    quantity: Int,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>
                ) {
                    // 处理立即购买逻辑
                    buyNowWithQuantity(productData, quantity, selectedSku, selectedSpecs)
                }

                override fun onAddressSelected(address: AddressBean) {
                    // 缓存选择的地址
                    cachedSelectedAddress = address
                    Log.d("ProductDetailActivity", "缓存选择的地址：${address.name}")
                }

                override fun onClose() {
                    currentProductDetailDialog = null
                }

                override fun onModifyCartSku(
                    cartItemId: Long,
                    selectedSku: ProductSkuBean?,
                    selectedSpecs: Map<String, String>,
                    quantity: Int
                ) {
                    // 此页面不处理修改购物车商品规格
                }
            })

        // Replaces the stored dialog as in onAddToCartClick so results reach this one.
        currentProductDetailDialog = dialog
        dialog.show()
    }

    /**
     * 立即预约点击事件
     */
    private fun onBookNowClick() {
        // 点击后文本变为'预约成功'
        tvBookNow?.text = "预约成功"
    }

    /**
     * 显示规格选择弹窗
     */
    private fun showSpecSelectDialog() {
        // Placeholder behaviour: only a toast is shown.
        toast("规格选择弹窗开发中")
    }

    /**
     * 添加到购物车
     */
    private fun addToCart(product: ProductDetailBean) {
        // Shows a toast and refreshes the badge; it receives a ProductDetailBean rather than the
        // API bean used elsewhere.
        toast("已加入购物车")

        // 更新购物车数量
        updateCartCount()
    }

    /**
     * 立即购买
     */
    private fun buyNow(product: ProductDetailBean) {
        // Shows a toast with the product name and logs it; no request is made.
        toast("立即购买：${product.name}")
        Log.d("ProductDetail", "立即购买成功 - ${product.name}")
    }

    /**
     * 预约商品
     */
    private fun bookProduct(product: ProductDetailBean) {
        // 切换到预约成功状态
        switchToBookedSuccessState()

        // Hides both button rows through switchToBookedSuccessState and logs the product name.
        Log.d("ProductDetail", "预约成功 - ${product.name}")
    }

    /**
     * 切换到正常购买状态
     */
    private fun switchToNormalState() {
        // Normal row shown and book-now row removed; used for states 1, 3, 4 and the default
        // branch.
        llNormalButtons?.visibility = View.VISIBLE
        llBookNowContainer?.visibility = View.GONE

        Log.d("ProductDetail", "切换到正常购买状态")
    }

    /**
     * 切换到立即预约状态
     */
    private fun switchToBookNowState() {
        // The reverse of switchToNormalState, used only for state 7.
        llNormalButtons?.visibility = View.GONE
        llBookNowContainer?.visibility = View.VISIBLE
        Log.d("ProductDetail", "切换到立即预约状态")
    }

    /**
     * 切换到预约成功状态
     */
    private fun switchToBookedSuccessState() {
        // Both rows GONE, so the bottom bar has no buttons at all.
        llNormalButtons?.visibility = View.GONE
        llBookNowContainer?.visibility = View.GONE
        Log.d("ProductDetail", "切换到预约成功状态")
    }

    /**
     * 切换到草稿状态
     */
    private fun switchToDraftState() {
        // INVISIBLE keeps the normal row's space so the layout does not shift, while GONE removes
        // the book-now row completely.
        llNormalButtons?.visibility = View.INVISIBLE
        llBookNowContainer?.visibility = View.GONE
        Log.d("ProductDetail", "切换到草稿状态")
    }

    /**
     * 加载优惠券数据
     */
    private fun loadCouponData() {
        // The user id is read fresh on each call, so a login change between onResume calls is
        // picked up.
        val userId = Constants.getCurrentUserId()

        // 同时加载两个优惠券数据源
        loadCouponsFromBothSources(userId)
    }

    /**
     * 并发加载优惠券数据
     */
    private fun loadCouponsFromBothSources(userId: String) {
        // 用于存储两个接口的返回结果
        var receivableCoupons: List<CouponsToBeReceivedApi.CouponInfo>? = null
        // Locals captured by all four callbacks below, so every call of this method has its own
        // pair of results and its own counter.
        var myCoupons: List<ShowCouponsApi.CouponInfo>? = null
        // Both success and failure increment the counter, so the merge runs once, after the second
        // of the two responses, with an empty list for a failed side.
        var loadedCount = 0

        // 1. 调用可领优惠券接口
        EasyHttp.post(this)
            .api(CouponsToBeReceivedApi().setUserId(userId))
            .request(object : OnHttpListener<HttpData<List<CouponsToBeReceivedApi.CouponInfo>>> {
                override fun onSucceed(result: HttpData<List<CouponsToBeReceivedApi.CouponInfo>>?) {
                    // A null body is stored as an empty list, so processCombinedCouponData never
                    // needs to tell a missing body apart from an empty one.
                    receivableCoupons = result?.data ?: emptyList()
                    Log.d("ProductDetail", "可领优惠券接口加载完成: ${receivableCoupons?.size ?: 0}个")

                    loadedCount++
                    if (loadedCount == 2) {
                        processCombinedCouponData(receivableCoupons, myCoupons)
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("ProductDetail", "可领优惠券接口加载失败: ${e?.message}")
                    // On failure this side contributes no coupons; the other side still gets
                    // merged and shown.
                    receivableCoupons = emptyList()

                    loadedCount++
                    if (loadedCount == 2) {
                        processCombinedCouponData(receivableCoupons, myCoupons)
                    }
                }
            })

        // 2. 调用我的优惠券接口
        EasyHttp.post(this)
            .api(ShowCouponsApi()
                .setUserAccountId(userId)
                .setState("0"))
            .request(object : OnHttpListener<HttpData<List<ShowCouponsApi.CouponInfo>>> {
                override fun onSucceed(result: HttpData<List<ShowCouponsApi.CouponInfo>>?) {
                    // Requests the user's coupons with state "0"; a null body again becomes an
                    // empty list.
                    myCoupons = result?.data ?: emptyList()
                    Log.d("ProductDetail", "我的优惠券接口加载完成: ${myCoupons?.size ?: 0}个")

                    loadedCount++
                    if (loadedCount == 2) {
                        processCombinedCouponData(receivableCoupons, myCoupons)
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("ProductDetail", "我的优惠券接口加载失败: ${e?.message}")
                    // Failure of this side is treated exactly like an empty result.
                    myCoupons = emptyList()

                    loadedCount++
                    if (loadedCount == 2) {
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
        // 转换为统一的CouponBean列表
        val allCoupons = mutableListOf<CouponBean>()

        // 添加可领优惠券（需要过滤）
        receivableCoupons?.forEach { coupon ->
            allCoupons.add(convertToCouponBean(coupon, true))
        }

        // 添加我的可用优惠券（需要过滤）
        myCoupons?.forEach { coupon ->
            allCoupons.add(convertToCouponBean(coupon, false))
        }

        // Receivable coupons come first, then owned ones, each in response order; a coupon
        // survives only when it is not expired and its scope passes isProductTypeAllowedForCoupon.
        Log.d("ProductDetail", "=== 开始优惠券筛选 ===")
        Log.d("ProductDetail", "总优惠券数量: ${allCoupons.size}")

        // 过滤有效优惠券 - 加入商品类型判断和过期验证
        val filteredCoupons = allCoupons.filter { coupon ->
            // 调试：输出优惠券信息
            Log.d("ProductDetail", "--- 检查优惠券: ${coupon.title} ---")
            Log.d("ProductDetail", "优惠券ID: ${coupon.id}")
            Log.d("ProductDetail", "优惠券scope: ${coupon.scope}")
            Log.d("ProductDetail", "优惠券SKU: ${coupon.sku}")
            Log.d("ProductDetail", "优惠券状态: ${coupon.status}")
            Log.d("ProductDetail", "优惠券是否已使用: ${coupon.isUsed}")
            Log.d("ProductDetail", "优惠券结束时间: ${coupon.endTime}")

            // 判断优惠券是否过期
            val isExpired = coupon.isExpired()
            // 判断商品类型是否适用
            val isTypeAllowed = isProductTypeAllowedForCoupon(coupon)

            Log.d("ProductDetail", "是否过期: $isExpired")
            Log.d("ProductDetail", "是否适用商品类型: $isTypeAllowed")

            // 判断是否有效：未过期且适用商品类型
            val isValid = !isExpired && isTypeAllowed
            // Both conditions are always evaluated, so the scope check and its logging run even
            // for coupons that are already expired.
            Log.d("ProductDetail", "最终是否有效: $isValid")

            // 添加过期过滤的调试日志
            if (isExpired) {
                Log.d("ProductDetail", "❌ 过滤掉已过期的优惠券: ${coupon.title}, 结束时间: ${ coupon.endTime}")
            }

            // 添加商品类型过滤的调试日志
            if (!isTypeAllowed) {
                Log.d("ProductDetail", "❌ 过滤掉不适用商品类型的优惠券: ${coupon.title}, scope=${coupon.scope}")
            }

            if (isValid) {
                Log.d("ProductDetail", "✅ 优惠券通过筛选: ${coupon.title}")
            }

            isValid
        }

        Log.d("ProductDetail", "=== 优惠券筛选结束 ===")
        Log.d("ProductDetail", "筛选结果: ${allCoupons.size} -> ${filteredCoupons.size}")
        Log.d("ProductDetail", "原始优惠券数量: ${allCoupons.size}, 过滤后数量: ${filteredCoupons.size}")

        // 缓存优惠券数据供CouponListDialog使用
        cachedCouponBeans.clear()
        // The list is emptied and refilled in place, so the object handed to CouponListDialog
        // stays the same reference while its contents change.
        cachedCouponBeans.addAll(filteredCoupons)

        Log.d("ProductDetail", "=== 缓存优惠券数据供CouponListDialog使用 ===")
        Log.d("ProductDetail", "缓存的优惠券数量: ${cachedCouponBeans.size}")
        cachedCouponBeans.forEachIndexed { index, coupon ->
            Log.d("ProductDetail", "缓存优惠券[$index]: ${coupon.title}, scope: ${coupon.scope}, SKU: ${coupon.sku}")
        }

        // 转换显示格式 - 最多显示2张
        val displayCoupons = filteredCoupons.take(2)
        // Only the first two survivors are shown, so with three receivable and one owned coupon
        // the strip shows two receivable ones while the dialog gets all four.
        val couponTexts = displayCoupons
            .map { coupon ->
                val condition = "${coupon.minAmount}-${coupon.amount}"  // 格式: 最低消费-优惠金额
                // The condition is rebuilt from the parsed Doubles, so amounts 60.0 and 8.0 give
                // "60.0-8.0", which formatCouponText turns into "满60减8", and 0.0 with 5.0 gives
                // "立减5".
                formatCouponText(coupon.title, condition)
            }

        // The adapter gets a fresh mutable copy of the texts; with no survivors it receives an
        // empty list before the strip is hidden.
        couponAdapter.setData(couponTexts.toMutableList())

        // 显示或隐藏优惠券区域
        if (couponTexts.isNotEmpty()) {
            // Chip list and tappable strip are shown or hidden together, so the dialog can only be
            // reached when at least one coupon passed.
            rcvDetailGoodCoupon?.visibility = View.VISIBLE
            llProductCoupon?.visibility = View.VISIBLE
        } else {
            rcvDetailGoodCoupon?.visibility = View.GONE
            llProductCoupon?.visibility = View.GONE
        }

        Log.d("ProductDetail", "优惠券数据处理完成: 可领取${receivableCoupons?.size ?: 0}个, 可使用${myCoupons?.size ?: 0}个, 有效${filteredCoupons.size}张, 显示${couponTexts.size}张")
        Log.d("ProductDetail", "显示的优惠券: ${ couponTexts.joinToString(", ")}")

        // 详细输出每张优惠券的信息
        displayCoupons.forEachIndexed { index, coupon ->
            Log.d("ProductDetail", "第${index + 1}个优惠券: ${coupon.title}, 金额: ${coupon.amount}, 门槛: ${coupon.minAmount}, 状态: ${if (coupon.status == 0) "可领取" else "已领取"}")
        }
    }


    /**
     * 计算优惠券优先级
     * 规则：
     * 1. 可领取的优惠券有基础加成
     * 2. 金额越大，优先级越高
     * 3. 门槛越低，优先级越高
     * 4. 金额占门槛比例越高，优先级越高
     */
    private fun calculateCouponPriority(amount: Double, minAmount: Double, isReceivable: Boolean): Double {
        // 基础优先级计算
        var priority = 0.0

        // 1. 可领取的优惠券有基础优先级加成（+100分）
        if (isReceivable) {
            // Receivable coupons start 100 points ahead of owned ones with the same terms.
            priority += 100.0
        }

        // 2. 金额越大，优先级越高（金额 * 10）
        priority += amount * 10

        // 3. 门槛越低，优先级越高（门槛越低，加成越大）
        // 门槛为0的优惠券（满减无门槛）获得最高额外加成
        if (minAmount > 0) {
            // Threshold bonus is 1000 minus a tenth of the threshold, floored at 0: a threshold of
            // 60 adds 994, and any threshold of 10000 or more adds nothing.
            priority += (1000 - minAmount / 10.0).coerceAtLeast(0.0)
        } else {
            priority += 1000.0  // 无门槛优惠券获得最高加成
        }

        // 4. 金额占门槛比例越高，优先级越高
        if (minAmount > 0) {
            // Ratio bonus is amount over threshold times 100, capped at 100: 8 off 60 adds 13.33,
            // and 80 off 50 would give 160, capped to 100.
            val ratio = amount / minAmount
            priority += (ratio * 100).coerceAtMost(100.0)  // 限制比例加成最多100分
        } else {
            priority += 100.0  // 无门槛优惠券获得最高比例加成
        }

        Log.d("ProductDetail", "优惠券优先级计算: 金额=$amount, 门槛=$minAmount, 可领取=$isReceivable, 优先级=$priority")

        // Worked total: a receivable coupon of 8 off 60 scores 100 + 80 + 994 + 13.33 = 1187.33,
        // while an owned no-threshold coupon of 8 scores 80 + 1000 + 100 = 1180.
        return priority
    }

    /**
     * 转换可领优惠券为统一格式
     */
    private fun convertToCouponBean(coupon: CouponsToBeReceivedApi.CouponInfo, isReceivable: Boolean): CouponBean {
        // Amount and threshold both come from one condition string; id, name and detail fall back
        // to empty strings, and a missing scope becomes 2, which the scope filter rejects.
        return CouponBean(
            coupon.id ?: "",
            coupon.getName() ?: "",
            coupon.getDetail() ?: "",
            parseAmount(coupon.getCondition()),
            parseMinAmount(coupon.getCondition()),
            false,
            false,
            parseTime(coupon.effectiveBegin),
            parseTime(coupon.effectiveEnd),
            0,
            coupon.getScope() ?: 2,  // 默认为盲盒专用
            coupon.getSku() ?: emptyList(),
            coupon.getBlindbox() ?: emptyList()
        )
    }

    /**
     * 转换我的可用优惠券为统一格式
     */
    private fun convertToCouponBean(coupon: ShowCouponsApi.CouponInfo, isReceivable: Boolean): CouponBean {
        // Unlike the receivable converter, scope, sku and blindbox come from the nested coupon
        // object, so a missing nested object gives scope 2 and the coupon is filtered out;
        // realState 0 selects the first of the two state values.
        return CouponBean(
            coupon.couponId ?: "",
            coupon.name ?: "",
            coupon.detail ?: "",
            parseAmount(coupon.condition),
            parseMinAmount(coupon.condition),
            true,
            coupon.realState != 0,
            parseTime(coupon.effectiveBegin),
            parseTime(coupon.effectiveEnd),
            if (coupon.realState == 0) 1 else 2,  // realState为0表示可使用
            coupon.coupon?.scope ?: 2,  // 从嵌套的coupon对象中获取scope，默认为盲盒专用
            coupon.coupon?.sku ?: emptyList(),
            coupon.coupon?.blindbox ?: emptyList()
        )
    }

    /**
     * 解析优惠券金额
     */
    private fun parseAmount(condition: String?): Double {
        // Takes the part after the first "-": "60-8.456" gives 8.46 with half-up rounding, while
        // "60" has one part and "60-abc" throws, and both give 0.0.
        return if (!condition.isNullOrEmpty()) {
            val parts = condition.split("-")
            if (parts.size >= 2) {
                try {
                    BigDecimal(parts[1]).setScale(2, RoundingMode.HALF_UP).toDouble()
                } catch (e: Exception) {
                    Log.w("ProductDetailActivity", "解析优惠券金额失败: $condition", e)
                    0.0
                }
            } else {
                0.0
            }
        } else {
            0.0
        }
    }

    /**
     * 解析最低消费金额
     */
    private fun parseMinAmount(condition: String?): Double {
        // split always yields at least one element for a non-empty string, so the first part is
        // read: "60-8" gives 60.00, "8" gives 8.00, and text that is not a number, such as
        // "满60减8", gives 0.0.
        return if (!condition.isNullOrEmpty()) {
            val parts = condition.split("-")
            if (parts.isNotEmpty()) {
                try {
                    BigDecimal(parts[0]).setScale(2, RoundingMode.HALF_UP).toDouble()
                } catch (e: Exception) {
                    Log.w("ProductDetailActivity", "解析最低消费金额失败: $condition", e)
                    0.0
                }
            } else {
                0.0
            }
        } else {
            0.0
        }
    }

    /**
     * 解析时间字符串为时间戳
     */
    private fun parseTime(timeStr: String?): Long {
        return if (!timeStr.isNullOrEmpty()) {
            try {
                // A new formatter per call, in the default locale and time zone; a null, empty or
                // differently shaped string yields 0L rather than an error.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                format.parse(timeStr)?.time ?: 0L
            } catch (e: Exception) {
                Log.w("ProductDetailActivity", "解析时间失败: $timeStr", e)
                0L
            }
        } else {
            0L
        }
    }

    /**
     * 格式化优惠券显示文本
     * @param name 优惠券名称，如"满减券"、"10元折扣券"
     * @param condition 优惠券条件，如"60-8"表示满60减8，"0-8"表示立减8元
     * @return 格式化后的显示文本，如"满60减8"、"立减8"
     */
    private fun formatCouponText(name: String?, condition: String?): String {
        // A null or empty name gives an empty string even when the condition could be formatted.
        if (name.isNullOrEmpty()) return ""

        // 如果condition为空，直接返回名称
        if (condition.isNullOrEmpty()) return name

        // 尝试解析condition
        try {
            // Anything that does not split into exactly two parts, such as "满60减8", goes to the
            // pattern-based parser instead.
            val parts = condition.split("-")
            if (parts.size != 2) {
                // 格式不正确，尝试其他可能的格式
                return parseAlternativeCouponFormat(name, condition)
            }

            // Parts that are not numbers, for example "a-8", return the plain name.
            val minPurchase = parts[0].toDoubleOrNull()
            val discountAmount = parts[1].toDoubleOrNull()

            if (minPurchase == null || discountAmount == null) {
                // 无法解析数字
                return name
            }

            // 检查是否是整数
            val minPurchaseStr = if (minPurchase % 1.0 == 0.0) {
                // Whole values drop the decimal, so 60.0 becomes "60", while others keep one
                // digit: 8.5 stays "8.5" and 8.25 is printed as "8.3".
                minPurchase.toInt().toString()
            } else {
                String.format("%.1f", minPurchase)
            }

            val discountAmountStr = if (discountAmount % 1.0 == 0.0) {
                discountAmount.toInt().toString()
            } else {
                String.format("%.1f", discountAmount)
            }

            // 根据不同的满减条件格式化文本
            return when {
                // 情况1: 无门槛立减，如"0-8" -> "立减8"
                minPurchase <= 0 -> {
                    "立减$discountAmountStr"
                }
                // 情况2: 满减，如"60-8" -> "满60减8"
                else -> {
                    "满${minPurchaseStr}减${discountAmountStr}"
                }
            }

        } catch (e: Exception) {
            // Any unexpected error falls back to the coupon name, so the chip never stays blank
            // when a name exists.
            Log.e("ProductDetail", "格式化优惠券文本失败: condition=$condition", e)
            return name
        }
    }

    /**
     * 解析其他可能的优惠券格式
     */
    private fun parseAlternativeCouponFormat(name: String, condition: String): String {
        // Used only when the condition is not of the "x-y" form; both patterns search anywhere
        // inside the string and accept digits with an optional decimal part.
        try {
            // 尝试匹配 "满X减Y" 格式
            val pattern = "满(\\d+(?:\\.\\d+)?)减(\\d+(?:\\.\\d+)?)".toRegex()
            val matchResult = pattern.find(condition)

            if (matchResult != null) {
                // For example "满100减20" gives 100.0 and 20.0, which print back as "满100减20", and
                // "满99.5减10" prints as "满99.5减10".
                val (minAmountStr, discountAmountStr) = matchResult.destructured
                val minAmount = minAmountStr.toDouble()
                val discountAmount = discountAmountStr.toDouble()

                val minAmountDisplay = if (minAmount % 1.0 == 0.0) {
                    minAmount.toInt().toString()
                } else {
                    String.format("%.1f", minAmount)
                }

                val discountAmountDisplay = if (discountAmount % 1.0 == 0.0) {
                    discountAmount.toInt().toString()
                } else {
                    String.format("%.1f", discountAmount)
                }

                return "满$minAmountDisplay" + "减$discountAmountDisplay"
            }

            // 尝试匹配 "立减X" 或 "减X" 格式
            val discountPattern = "(?:立)?减(\\d+(?:\\.\\d+)?)".toRegex()
            // Checked only after the 满…减 pattern fails; both "立减5.5" and "减3" become "立减…", giving
            // "立减5.5" and "立减3".
            val discountMatch = discountPattern.find(condition)

            if (discountMatch != null) {
                val discountStr = discountMatch.groupValues[1]
                val discount = discountStr.toDouble()

                val discountDisplay = if (discount % 1.0 == 0.0) {
                    discount.toInt().toString()
                } else {
                    String.format("%.1f", discount)
                }

                return "立减$discountDisplay"
            }

        } catch (e: Exception) {
            // With no match, or if parsing throws, the coupon name is returned unchanged.
            Log.e("ProductDetail", "解析替代优惠券格式失败: condition=$condition", e)
        }

        // 如果无法解析，返回原名称
        return name
    }

    /**
     * 优惠券显示项数据类
     */
    private data class CouponDisplayItem(
        val text: String,
        val amount: Double,
        val minAmount: Double,
        val isReceivable: Boolean,
        val priority: Double
    )

    /**
     * 显示加入购物车按钮遮罩
     */
    fun showAddToCartMask() {
        /**
         * Public so the masks can be driven from outside; displayProductDetail uses the paired
         * helpers below.
         */
        maskAddToCart?.visibility = View.VISIBLE
    }

    /**
     * 隐藏加入购物车按钮遮罩
     */
    fun hideAddToCartMask() {
        maskAddToCart?.visibility = View.GONE
    }

    /**
     * 显示立即购买按钮遮罩
     */
    fun showBuyNowMask() {
        maskBuyNow?.visibility = View.VISIBLE
    }

    /**
     * 隐藏立即购买按钮遮罩
     */
    fun hideBuyNowMask() {
        maskBuyNow?.visibility = View.GONE
    }

    /**
     * 显示两个按钮遮罩
     */
    fun showAllButtonMasks() {
        // Masks both buttons; used for states 0, 3 and 4.
        showAddToCartMask()
        showBuyNowMask()
    }

    /**
     * 隐藏两个按钮遮罩
     */
    fun hideAllButtonMasks() {
        // Unmasks both buttons; used for states 1 and 7 and the default branch.
        hideAddToCartMask()
        hideBuyNowMask()
    }

    /**
     * 处理Activity结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result goes to the currently open ProductDetailDialog after the base handling; after
        // onClose the reference is null and nothing is forwarded.
        currentProductDetailDialog?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("ddddd","Activity销毁")
    }
}
