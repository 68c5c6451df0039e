/*
 * Shows a points-mall product detail screen in one of two modes chosen by an Intent extra:
 * spending points to get an item, or trading held items for points. start packs the extras, and
 * lazy properties read them back on first use. initView sets the mode's labels and click handlers,
 * then initData sends the product request, whose callback passes the Bean to displayProductDetail.
 * That method stores the Bean in currentProductApiData and fills the banner, description images,
 * specifications and stock text. Both order paths read currentProductApiData, and each first
 * fetches today's exchange quota through loadUserTodayExchange, going on only when the remaining
 * quota covers the points.
 */
package com.quavobex.taole.ui.activity.home

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.youth.banner.Banner
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.R
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.setOnSingleClickListener
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.orders.AddOrderApi
import com.quavobex.taole.http.api.orders.OdForScoreApi
import com.quavobex.taole.http.api.score.UserTodayExchangeApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.BannerImageAdapter
import com.quavobex.taole.ui.adapter.ProductDescriptionImageAdapter
import com.quavobex.taole.ui.adapter.ProductSpecificationAdapter
import com.quavobex.taole.ui.decoration.CustomDividerItemDecoration
import com.quavobex.taole.ui.dialog.home.PointsMallProductDetailDialog
import com.quavobex.taole.ui.dialog.home.PointsMallProductDetailPointsDialog
import com.quavobex.taole.ui.dialog.home.PointsMallRulesDialogs
import com.quavobex.taole.utils.TextFormatUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * 积分商城商品详情页面
 * 用于展示积分兑换商品的详细信息
 */
class PointsMallProductDetailActivity : AppActivity() {


    /**
     * The keys below are used both by start, which writes the extras, and by the lazy properties,
     * which read them, so a renamed key must change in both places.
     */
    companion object {
        
        // Intent参数键名常量
        private const val INTENT_KEY_PRODUCT_NUM = "calculate_remaining_percentage"
        private const val INTENT_KEY_SCORE_POINTS = "scorePoints"
        private const val INTENT_KEY_EXCHANGE_TYPE = "exchange_type"
        private const val INTENT_KEY_PRODUCT_OD_ID = "od_id"
        private const val INTENT_KEY_PRODUCT_OD_LIST = "od_list"
        private const val INTENT_KEY_PRODUCT_ID = "productId"
        
        // 兑换类型常量
        const val EXCHANGE_TYPE_POINTS_TO_ITEM = 1  // 积分兑换物品
        /**
         * initView and displayProductDetail treat any value other than 1 as item-to-points, but
         * the button handler's when only matches 1 and 2, so any other value leaves that button
         * without an action.
         */
        const val EXCHANGE_TYPE_ITEM_TO_POINTS = 2  // 物品换积分
        
        /**
         * productId is the only argument without a default; loadProductDetail finishes the
         * activity when it arrives empty, so callers must always pass a real id.
         */
        fun start(
            context: Context,
            exchangeType: Int = EXCHANGE_TYPE_POINTS_TO_ITEM,
            productId: String,  // 商品ID - 必需参数
            odId: String = "",  // 订单ID
            odList: List<String> = emptyList(),  // 订单ID列表
            scorePoints: String = "",
            productNum: String = ""
        ) {
            val intent = Intent(context, PointsMallProductDetailActivity::class.java)
            intent.putExtra(INTENT_KEY_EXCHANGE_TYPE, exchangeType)
            intent.putExtra(INTENT_KEY_PRODUCT_ID, productId)
            intent.putExtra(INTENT_KEY_PRODUCT_OD_ID, odId)
            // putStringArrayListExtra needs an ArrayList, so the incoming List is copied into one
            // before it is stored.
            intent.putStringArrayListExtra(INTENT_KEY_PRODUCT_OD_LIST, ArrayList(odList))
            intent.putExtra(INTENT_KEY_SCORE_POINTS, scorePoints)
            intent.putExtra(INTENT_KEY_PRODUCT_NUM, productNum)
            context.startActivity(intent)
        }
    }

    // 使用懒加载获取Intent参数
    private val productNum: String by lazy { getString(INTENT_KEY_PRODUCT_NUM) ?: "" }
    /**
     * Each lazy value is resolved on first access and then cached, so the extras are read at most
     * once; a missing string extra becomes an empty string.
     */
    private val scorePoints: String by lazy { getString(INTENT_KEY_SCORE_POINTS) ?: "" }
    private val exchangeType: Int by lazy { getInt(INTENT_KEY_EXCHANGE_TYPE, EXCHANGE_TYPE_POINTS_TO_ITEM) }
    private val productODId: String by lazy { getString(INTENT_KEY_PRODUCT_OD_ID) ?: "" }
    /**
     * This is read straight from the Intent, with an empty list when the extra is absent;
     * buildOrderDict prefers it over the single od id.
     */
    private val productODList: List<String> by lazy { intent.getStringArrayListExtra(INTENT_KEY_PRODUCT_OD_LIST) ?: emptyList() }
    private val productId: String by lazy { getString(INTENT_KEY_PRODUCT_ID) ?: "" }

    // UI组件
    private val llBookNowContainer: LinearLayout? by lazy { findViewById(R.id.ll_book_now_container) }
    /**
     * Views are looked up lazily and are nullable, and every use goes through ?., so an id missing
     * from the layout is skipped silently instead of throwing.
     */
    private val tv_book_now: TextView? by lazy { findViewById(R.id.tv_book_now) }
    private val tvProductPrice: TextView? by lazy { findViewById(R.id.tv_product_price) }
    private val tvProductName: TextView? by lazy { findViewById(R.id.tv_product_name) }
    private val bannerDetail: Banner<Any, BannerImageAdapter>? by lazy { findViewById(R.id.banner_detail) }
    private val rvProductDescription: RecyclerView? by lazy { findViewById(R.id.rv_product_description) }
    /**
     * Both adapters live as long as the activity; each product reload replaces their contents
     * through setData rather than creating new adapters.
     */
    private val descriptionImageAdapter: ProductDescriptionImageAdapter by lazy { ProductDescriptionImageAdapter(this) }
    private val rvSkuUnitList: RecyclerView? by lazy { findViewById(R.id.rv_sku_unit_list) }
    private val specificationAdapter: ProductSpecificationAdapter by lazy { ProductSpecificationAdapter(this) }
    private val tvPurchaseNoticeTitle: TextView? by lazy { findViewById(R.id.tv_purchase_notice_title) }
    private val tvPurchaseNotice: TextView? by lazy { findViewById(R.id.tv_purchase_notice_num) }
    private val llService: LinearLayout? by lazy { findViewById(R.id.ll_service) }
    private val tvService: TextView? by lazy { findViewById(R.id.tv_service) }
    private val tvServiceContent: TextView? by lazy { findViewById(R.id.tv_service_content) }
    private val viewLineService: View? by lazy { findViewById(R.id.view_line_service) }
    private val ivSkuUnit: ImageView? by lazy { findViewById(R.id.iv_sku_unit) }
    private val ivRules: ImageView? by lazy { findViewById(R.id.tv_rules) }
    private val tvExchangeTypeTopTitle: TextView? by lazy { findViewById(R.id.tv_exchangeType_type_top_title) }
    private val tvExchangeTypeTopInfo: TextView? by lazy { findViewById(R.id.tv_exchangeType_type_top_info) }
    private val tvExchangeTypeBottomTitle: TextView? by lazy { findViewById(R.id.tv_exchangeType_type_bottom_title) }
    private val tvExchangeTypeBottomInfo: TextView? by lazy { findViewById(R.id.tv_exchangeType_type_bottom_info) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.refresh_layout) }

    // 当前商品数据
    private var currentProductApiData: ShowCommodityApi.Bean? = null

    // 用户今日积分兑换数据
    internal var userTodayExchangeData: UserTodayExchangeApi.Bean? = null

    /**
     * The layout id is handed to AppActivity, which inflates it before initView, so the lazy
     * findViewById calls have views to find.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_points_mall_product_detail
    }

    /**
     * The top and bottom info rows swap roles by mode: the points text is filled here, while the
     * price text is filled later by displayProductDetail once the product has loaded.
     */
    override fun initView() {
        // 初始化视图
        if(exchangeType == EXCHANGE_TYPE_POINTS_TO_ITEM){
            tv_book_now?.text = "积分换物"
            tvExchangeTypeTopTitle?.text = "积分"
            // For example, scorePoints "500" shows "500积分"; an empty extra leaves only the suffix.
            tvExchangeTypeTopInfo?.text = "${scorePoints}积分"
            tvExchangeTypeBottomTitle?.text = "售价"
            llService?.visibility = View.VISIBLE
            viewLineService?.visibility = View.VISIBLE
            // The service text is fetched only in points-to-item mode, which is also the only mode
            // where its container is shown.
            loadProductService()
        }else{
            tv_book_now?.text = "物换积分"
            tvExchangeTypeTopTitle?.text = "售价"
            tvExchangeTypeBottomTitle?.text = "积分"
            tvExchangeTypeBottomInfo?.text = "${scorePoints}积分"
            llService?.visibility = View.GONE
            viewLineService?.visibility = View.GONE
        }
        // The rules dialog is given a different rule name for each mode; the dialog itself decides
        // what to load from that name.
        ivRules?.setOnSingleClickListener {
            if(exchangeType == EXCHANGE_TYPE_POINTS_TO_ITEM){
                PointsMallRulesDialogs.Builder(this).setRuleName("积分换物协议").show()
            }else{
                PointsMallRulesDialogs.Builder(this).setRuleName("物换积分协议").show()
            }
        }
        // Each mode opens its own confirmation dialog and passes a listener built with this
        // activity; the product name comes from currentProductApiData, so the text depends on the
        // detail request having finished.
        llBookNowContainer?.setOnSingleClickListener {
            when(exchangeType){
                EXCHANGE_TYPE_POINTS_TO_ITEM -> {
                    PointsMallProductDetailDialog.Builder(this)
                        .setMessageContent(scorePoints, currentProductApiData?.productName.toString())
                        .setListener(PointsMallProductDetailDialogListener(this))
                        .show()
                }
                EXCHANGE_TYPE_ITEM_TO_POINTS -> {
                    // productNum "3" gives 3, while an empty or non-numeric value falls back to 1.
                    val exchangeQuantity = productNum.toIntOrNull() ?: 1

                    PointsMallProductDetailPointsDialog.Builder(this)
                        .setMessageContent(currentProductApiData?.productName.toString(), scorePoints, exchangeQuantity)
                        .setListener(PointsMallProductDetailPointsDialogListener(this))
                        .show()
                }
            }
        }
        
        // 设置RecyclerView
        setupRecyclerView()
        
        // 设置展开/收起按钮点击事件
        ivSkuUnit?.setOnClickListener {
            toggleSpecificationVisibility()
        }
        
        // Pull-to-refresh is wired last, after the lists and click handlers are in place.
        setupRefreshLayout()
    }

    /**
     * Runs after initView, so the product request starts only once the views and adapters are set
     * up.
     */
    override fun initData() {
        // 打印所有传入的参数信息
        Log.d("PointsMallProductDetail", "页面参数信息:")
        Log.d("PointsMallProductDetail", "  兑换类型: $exchangeType")
        Log.d("PointsMallProductDetail", "  商品ID: $productId")
        Log.d("PointsMallProductDetail", "  订单ID: $productODId")
        Log.d("PointsMallProductDetail", "  订单ID数组: ${productODList.joinToString(",")}")
        Log.d("PointsMallProductDetail", "  积分: $scorePoints")
        Log.d("PointsMallProductDetail", "  商品数量: $productNum")
        
        // 加载商品详情
        loadProductDetail()
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        rvProductDescription?.let { recyclerView ->
            Log.d("ProductDetail", "设置产品描述图片RecyclerView")
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            recyclerView.adapter = descriptionImageAdapter
            // 设置RecyclerView不嵌套滚动，避免与ScrollView滚动冲突
            recyclerView.isNestedScrollingEnabled = false
            // With fixed size off, RecyclerView re-measures itself when adapter contents change,
            // which lets the list grow to fit the images inside its scrolling parent.
            recyclerView.setHasFixedSize(false)
            Log.d("ProductDetail", "RecyclerView配置完成 - LayoutManager: VERTICAL, NestedScrolling: false, HasFixedSize: false")
        }

        // 设置SKU规格列表
        rvSkuUnitList?.layoutManager = LinearLayoutManager(this)
        rvSkuUnitList?.adapter = specificationAdapter
        // This decoration is added once, because setupRecyclerView is only called from initView;
        // calling it again would stack another divider.
        rvSkuUnitList?.addItemDecoration(CustomDividerItemDecoration(this))
    }

    /**
     * 加载商品详情
     */
    private fun loadProductDetail() {
        // The same guard covers pull-to-refresh, since refresh goes through this method too.
        if (productId.isEmpty()) {
            toast("商品ID不能为空")
            finish()
            return
        }

        // The activity is passed as the request's owner, and the result is handled by
        // ProductDetailHttpCallback, which is built with this activity.
        EasyHttp.post(this)
            .api(
                ShowCommodityApi().apply {
                    setCommodityId(productId)
                    setPlatform("*1*")
                }
            )
            .request(ProductDetailHttpCallback(this))
    }
    
    /**
     * 显示商品详情
     */
    internal fun displayProductDetail(product: ShowCommodityApi.Bean) {
        // 保存当前商品数据
        currentProductApiData = product

        // 显示商品价格
        tvProductPrice?.text = TextFormatUtils.formatSimplePrice(product.formattedPrice)
        // The price goes into whichever info row initView left empty for the mode: the bottom row
        // for points-to-item, the top row otherwise.
        if(exchangeType == EXCHANGE_TYPE_POINTS_TO_ITEM){
            tvExchangeTypeBottomInfo?.text = "${TextFormatUtils.formatSimplePrice(product.formattedPrice)}RMB"
        }else{
            tvExchangeTypeTopInfo?.text = "${TextFormatUtils.formatSimplePrice(product.formattedPrice)}RMB"
        }
        // 显示商品名称
        tvProductName?.text = product.productName

        // 根据商品状态设置商品名称前的标签
        when (product.state) {
            // States 1 and 7 add an image tag in front of the name through addTag with a right
            // margin of 2; states 3 and 4 and any other value clear the compound drawables
            // instead.
            1 -> {
                tvProductName?.addTag(TagConfig(type = Type.IMAGE).apply {
                    imageResource = R.drawable.product_deyail_name_presale_ic
                    marginRight = 2
                })
                Log.d("ProductDetail", "显示预售商品UI")
            }
            3 -> {
                tvProductName?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                Log.d("ProductDetail", "显示售罄商品UI")
            }
            4 -> {
                tvProductName?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                Log.d("ProductDetail", "显示下架商品UI")
            }
            7 -> {
                tvProductName?.addTag(TagConfig(type = Type.IMAGE).apply {
                    imageResource = R.drawable.product_deyail_name_reservation_ic
                    marginRight = 2
                })
                Log.d("ProductDetail", "显示预约商品UI")
            }
            else -> {
                // 默认显示逻辑
                tvProductName?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                Log.d("ProductDetail", "显示正常商品UI")
            }
        }
        
        // 加载Banner
        loadProductBanner(product)
        
        // 加载商品详情图片
        loadProductDescriptionImages(product)
        
        // 加载规格参数列表
        loadSpecificationList(product)

        // 根据兑换类型显示不同的库存信息
        if(exchangeType == EXCHANGE_TYPE_POINTS_TO_ITEM){
            tvPurchaseNoticeTitle?.text = "可兑换数量："
            // 加载库存提示
            updateInventoryTips(product)
        }else{
            tvPurchaseNoticeTitle?.text = "赏柜可兑换数量："
            tvPurchaseNotice?.text = "${productNum}个"
        }

    }
    
    /**
     * 加载商品Banner
     */
    private fun loadProductBanner(product: ShowCommodityApi.Bean) {
        // With an empty image list the banner is left untouched, so it keeps whatever it showed
        // before.
        val bannerImages = product.skuImageList
        if (bannerImages.isNotEmpty()) {
            val banner = when (product.state) {
                1, 7 -> bannerDetail  // 预约和预售使用相同的Banner
                else -> bannerDetail
            }
            
            banner?.apply {
                // Each load sets a new BannerImageAdapter over the current list, and auto-looping
                // is turned off.
                setAdapter(BannerImageAdapter(bannerImages))
                isAutoLoop(false)
                Log.d("ProductDetail", "Banner加载完成，商品状态: ${product.state}, 图片数量: ${bannerImages.size}")
            }
        }
    }
    
    /**
     * 加载规格参数列表
     */
    private fun loadSpecificationList(product: ShowCommodityApi.Bean) {
        // The specification block starts collapsed on every load, including refreshes, even if the
        // user had expanded it.
        val parameterList = product.parameterList

        if (parameterList.isNotEmpty()) {
            // 设置规格参数数据
            specificationAdapter.setData(parameterList.toMutableList())
            
            Log.d("ProductDetail", "规格参数列表加载完成，数量: ${parameterList.size}")
            
            // 打印规格参数详情
            parameterList.forEach { param ->
                Log.d("ProductDetail", "规格参数: ${param.name} = ${param.value}")
            }
            
            // 默认隐藏规格列表，只显示图标
            rvSkuUnitList?.visibility = View.GONE
            // Collapsed state pairs with the down-arrow icon; toggleSpecificationVisibility flips
            // both together.
            updateSkuUnitIcon(false)
        } else {
            Log.d("ProductDetail", "没有规格参数数据")
            // 如果没有参数，隐藏整个规格区域
            rvSkuUnitList?.visibility = View.GONE
            // Hiding the icon also removes the only way to call toggleSpecificationVisibility, so
            // an empty list can never be expanded.
            ivSkuUnit?.visibility = View.GONE
        }
    }
    
    /**
     * 更新规格图标显示
     */
    private fun updateSkuUnitIcon(isExpanded: Boolean) {
        // The up arrow marks the expanded list and the down arrow marks the collapsed one.
        if (isExpanded) {
            ivSkuUnit?.setImageResource(R.drawable.product_detail_sku_unit_up_ic)
        } else {
            ivSkuUnit?.setImageResource(R.drawable.product_detail_sku_unit_down_ic)
        }
    }
    
    /**
     * 切换规格参数显示/隐藏
     */
    private fun toggleSpecificationVisibility() {
        if (rvSkuUnitList == null) return
        // The current state comes from the view's own visibility with no separate flag, so both
        // GONE and INVISIBLE count as hidden and the next tap shows the list.
        val isVisible = rvSkuUnitList?.visibility == View.VISIBLE
        
        if (isVisible) {
            rvSkuUnitList?.visibility = View.GONE
            updateSkuUnitIcon(false)
            Log.d("ProductDetail", "隐藏规格参数列表")
        } else {
            rvSkuUnitList?.visibility = View.VISIBLE
            updateSkuUnitIcon(true)
            Log.d("ProductDetail", "显示规格参数列表")
        }
    }
    
    /**
     * 加载商品详情图片
     */
    private fun loadProductDescriptionImages(product: ShowCommodityApi.Bean) {
        // The adapter gets a mutable copy of descriptionImageList; with no images the whole list
        // view is hidden.
        Log.d("ProductDetail", "=== 开始加载商品详情图片 ===")
        
        // 从product对象中获取图片列表
        val descriptionImages = product.descriptionImageList
        Log.d("ProductDetail", "从product.getDescriptionImageList()获取到图片列表: ${descriptionImages.size}张")
        
        // 打印图片列表详情
        descriptionImages.forEachIndexed { index, imageUrl ->
            Log.d("ProductDetail", "图片[$index]: '$imageUrl'")
        }
        
        if (descriptionImages.isNotEmpty()) {
            Log.d("ProductDetail", "图片列表不为空，设置适配器数据")
            Log.d("ProductDetail", "设置适配器数据前，当前适配器数据量: ${descriptionImageAdapter.count}")
            
            // toMutableList hands the adapter its own copy instead of the Bean's list.
            descriptionImageAdapter.setData(descriptionImages.toMutableList())
            
            Log.d("ProductDetail", "设置适配器数据后，适配器数据量: ${descriptionImageAdapter.count}")
            // The view is made visible again here, because an earlier load with no images may have
            // set it to GONE.
            rvProductDescription?.visibility = View.VISIBLE
            Log.d("ProductDetail", "RecyclerView设置为可见")
            
            // 强制刷新RecyclerView
            rvProductDescription?.post {
                // post queues this block on the view's message queue, so the notify, requestLayout
                // and invalidate calls run after this method returns, with the new data already in
                // the adapter.
                Log.d("ProductDetail", "执行布局刷新")
                descriptionImageAdapter.notifyDataSetChanged()
                rvProductDescription?.requestLayout()
                rvProductDescription?.invalidate()
                Log.d("ProductDetail", "布局刷新完成，最终适配器数据量: ${descriptionImageAdapter.count}")
                Log.d("ProductDetail", "RecyclerView子项数量: ${rvProductDescription?.childCount}")
                Log.d("ProductDetail", "强制重新测量和布局完成")
            }
            
            Log.d("ProductDetail", "产品描述图片加载完成，图片数量: ${descriptionImages.size}")
        } else {
            // Hiding the list keeps an empty block from taking up space in the scrolling page.
            rvProductDescription?.visibility = View.GONE
            Log.d("ProductDetail", "没有产品描述图片，隐藏RecyclerView")
        }
        
        Log.d("ProductDetail", "=== 商品详情图片加载完成 ===")
    }
    /**
     * 加载购买须知数据
     */
    private fun loadPurchaseNotice() {
        // The article is requested by name and its text is read from the response data under that
        // same name; HTML is turned into plain text and written into tvService.
        EasyHttp.post(this)
            .api(
                ShowArticleStrApi().setName("APP兑换须知")
            )
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(response: HttpData<ShowArticleStrApi.Bean>?) {
                    response?.data?.let { data ->
                        val stringData = data["APP兑换须知"] as String?
                        if (!stringData.isNullOrEmpty()) {
                            // 使用Html类解析HTML字符串
                            val formattedContent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // API 24 and above use the flag-based overload; older versions
                                // fall back to the deprecated one-argument form, which the
                                // annotation allows.
                                Html.fromHtml(stringData, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(stringData)
                            }
                            
                            // 将须知文章内容拼在一起，换行用空格分割
                            val content = formattedContent.toString()
                                .replace("\n", " ")  // 换行替换为空格
                                .trim()  // 去除首尾空格

                            // For example, "A<br>B" becomes "A\nB" after fromHtml and "A B" after
                            // the replace and trim; a missing or empty value leaves the text
                            // unchanged.
                            tvService?.text = content

                        }
                    }
                }

                // On failure the error is only logged, and the view keeps its current text.
                override fun onFail(e: Exception?) {
                    Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                }
            })
    }
    /**
     * 更新库存提示
     */
    private fun updateInventoryTips(product: ShowCommodityApi.Bean) {
        // For example, a total_num of 12 shows "剩余12个".
        val totalInventory = calculateTotalInventory(product)
        tvPurchaseNotice?.text = "剩余${totalInventory}个"
    }

    /**
     * 计算SKU总库存
     */
    private fun calculateTotalInventory(product: ShowCommodityApi.Bean): Int {
        // This returns total_num exactly as the product Bean holds it; the SKU list is not summed
        // here.
        return product.total_num
    }

    /**
     * 构建最终订单提交参数的商品信息列表
     * 将库存大于0的SKU数据转换为商品信息列表格式
     * 商品单价使用SKU的price字段，保留2位小数
     * @return 返回商品信息列表CommodityMsg
     */
    private fun buildCommodityMsgList(): List<AddOrderApi.CommodityMsg> {
        // 检查是否有商品数据
        val product = currentProductApiData
        // There are three early exits that each return an empty list: no product loaded, no SKUs,
        // or no SKU with stock. executePointsExchange treats all three the same way.
        if (product == null) {
            Log.w("PointsMallProductDetail", "当前商品数据为空，无法构建商品信息列表")
            return emptyList()
        }

        val skus = product.skus
        if (skus.isNullOrEmpty()) {
            Log.w("PointsMallProductDetail", "商品SKU列表为空，无法构建商品信息列表")
            return emptyList()
        }

        val commodityMsgList = mutableListOf<AddOrderApi.CommodityMsg>()
        // 获取有效的SKU（库存大于0）
        val skuList = skus.filter { sku: ShowCommodityApi.SkuItem ->
            sku.available_num > 0
        }

        // Only SKUs with available_num above 0 pass the filter, so a product whose SKUs all show 0
        // stock ends up here.
        if (skuList.isEmpty()) {
            Log.w("PointsMallProductDetail", "没有找到库存大于0的SKU")
            return emptyList()
        }

        // 为每个有效的SKU创建一个CommodityMsg项
        skuList.forEach { sku ->
            // 保留2位小数的SKU价格
            val preciseDiscountPrice = BigDecimal.valueOf(sku.price)
                .setScale(2, RoundingMode.HALF_UP)
                .toDouble()

            Log.d("PointsMallProductDetail", "构建商品信息: SKU ID=${sku.id}, 价格=${sku.price}, 库存=${sku.available_num}")

            // Each SKU with stock adds one entry; a null id becomes an empty string, and the price
            // is rounded just above, e.g. 12.345 becomes 12.35, because BigDecimal.valueOf starts
            // from the decimal text of the double. The fixed specification, kind and type values
            // are set the same way for every entry.
            commodityMsgList.add(
                com.quavobex.taole.http.api.orders.AddOrderApi.CommodityMsg(
                    skuId = sku.id ?: "",
                    price = preciseDiscountPrice,
                    specification = 1,
                    kind = 13,
                    type = 1
                )
            )
        }
        
        Log.d("PointsMallProductDetail", "构建完成，商品信息列表数量: ${commodityMsgList.size}")
        // For example, three SKUs with stock 0, 2 and 5 produce two entries.
        return commodityMsgList
    }

    /**
     * 加载今日积分兑换情况，积分足够时执行积分换物
     */
    internal fun pointsExchangeAddOrder() {
        // A non-numeric scorePoints counts as 0 here; the order is placed only inside the
        // callback, after the quota request for exchange type 4 has returned.
        val scorePoints = this.scorePoints.toIntOrNull() ?: 0

        loadUserTodayExchange(4) { exchangeData ->
            // 积分足够时调用最终的积分兑换逻辑
            if (checkPointsAvailable(scorePoints, exchangeData)) {
                // This runs only when the remaining quota is at least scorePoints; a failed check
                // has already shown its toast.
                this.executePointsExchange()
            }
        }


    }
    
    /**
     * 执行积分兑换流程，调用下单API
     */
    internal fun executePointsExchange() {
        // 1. 生成下单时间
        val orderTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // The pay time reuses the order time, both in "yyyy-MM-dd HH:mm:ss" form in the default
        // locale.
        val payTime = orderTime
        
        // The context decides below whether the request is sent at all.
        val context = getContext()

        // 2. 构建商品信息列表
        val commodityMsgList = buildCommodityMsgList()
        
        // 检查商品信息列表是否为空
        if (commodityMsgList.isEmpty()) {
            // The same message covers every empty result from buildCommodityMsgList, including the
            // case where the product has not loaded.
            ToastUtils.show("商品暂无库存，无法兑换")
            return
        }

        // This is stricter than pointsExchangeAddOrder: "12.5" or an empty string stops here with
        // a toast instead of counting as 0.
        val redeemScore = this.scorePoints.toIntOrNull()
        if (redeemScore == null) {
            ToastUtils.show("商品积分信息不完整")
            return
        }

        // When the context is not a LifecycleOwner the method ends without a request, a dialog or
        // a toast.
        if (context is LifecycleOwner) {
            
            // 3. 显示加载弹窗
            showDialog()
            // The loading dialog shown just above is hidden in both onSucceed and onFail, so it
            // closes however the request ends.
            EasyHttp.post(context)
                .api(
                    AddOrderApi()
                        .setUserAccount(Constants.currentUserId)
                        .setOrderTime(orderTime)
                        .setOrderType(5)
                        .setSource(2)
                        .setPayTime(payTime)
                        .setPayWay(4)
                        .setTotalPrice(currentProductApiData?.sell_price)
                        .setRedeemScore(redeemScore) // 积分兑换需要的积分数
                        .setRemark("积分兑换")
                        .setPayState(1)
                        .setState(13)
                        .setCommodityMsg(commodityMsgList)
                )
                .request(object : OnHttpListener<HttpData<AddOrderApi.Bean>> {
                    override fun onSucceed(data: HttpData<AddOrderApi.Bean>?) {
                        hideDialog()
                        
                        // 检查response和data是否为null
                        val result = data?.data
                        Log.d("ddddd", "最终订单提交成功，订单ID: ${data?.code}")
                        // Code 517 shows the server's message and keeps the screen open; any other
                        // code counts as success only when a Bean is present.
                        if (data?.code == 517) {
                            ToastUtils.show(data?.message)
                        } else {
                            // 安全地获取订单ID，使用let块访问
                            result?.let { bean ->
                                Log.d("ddddd", "最终订单提交成功，订单ID: ${bean.orderId}")
                                ToastUtils.show("兑换成功")
                                // After a successful exchange the screen closes; when the Bean is
                                // null nothing is shown besides the hidden dialog.
                                finish()
                            }
                        }
                    }
                    
                    override fun onFail(e: Exception?) {
                        hideDialog()
                        Log.e("ddddd", "最终订单提交失败", e)
                        // The exception message is shown as it is; a null exception passes null to
                        // the toast.
                        ToastUtils.show(e?.message)
                    }
                })
        }
    }
    
    /**
     * 根据兑换数量构建订单字典，处理每个od_id的数量分配
     * @param totalQuantity 总兑换数量
     * @return 订单字典，格式：{"od_id_1": quantity1, "od_id_2": quantity2, ...}
     */
    private fun buildOrderDict(totalQuantity: Int): Map<String, Int> {
        // For example, totalQuantity 5 over ids [a, b] gives base 2 and remainder 1, so a gets 3
        // and b gets 2; quantity 1 over [a, b, c] gives a 1, and b and c are left out because they
        // get 0.
        val orderDict = mutableMapOf<String, Int>()
        
        // 首先尝试使用odList，如果没有则使用单个od_id
        val orderIds = if (productODList.isNotEmpty()) {
            // A non-empty od list takes priority, and the single od id is then ignored.
            productODList
        } else {
            if (productODId.isNotEmpty()) {
                listOf(productODId)
            } else {
                Log.w("PointsMallProductDetail", "订单ID列表和单个订单ID都为空")
                return emptyMap()
            }
        }
        
        if (orderIds.isEmpty()) {
            Log.w("PointsMallProductDetail", "没有可用的订单ID")
            return emptyMap()
        }
        
        // 计算每个od_id应该分配的数量
        val baseQuantity = totalQuantity / orderIds.size
        // A zero total gives every id 0, so the map comes back empty and itemExchangeForPoints
        // stops with its "订单信息不完整" toast.
        val remainder = totalQuantity % orderIds.size
        
        Log.d("PointsMallProductDetail", "构建订单字典:")
        Log.d("PointsMallProductDetail", "  订单列表: ${orderIds.joinToString(",")}")
        Log.d("PointsMallProductDetail", "  总数量: $totalQuantity")
        Log.d("PointsMallProductDetail", "  每个订单基础数量: $baseQuantity")
        Log.d("PointsMallProductDetail", "  余数: $remainder")
        
        // 为每个od_id分配数量
        orderIds.forEachIndexed { index, odId ->
            // 前面的订单ID会多分配一个数量（处理余数）
            val quantity = if (index < remainder) baseQuantity + 1 else baseQuantity
            // Ids that would get 0 are left out of the map; if an id appears twice, its last
            // occurrence sets the quantity.
            if (quantity > 0) {
                orderDict[odId] = quantity
                Log.d("PointsMallProductDetail", "  订单 $odId: $quantity 个")
            }
        }
        
        Log.d("PointsMallProductDetail", "最终订单字典: $orderDict")
        return orderDict
    }

    /**
     * 物换积分逻辑
     * 调用odForScore接口进行物换积分
     * @param quantity 兑换数量，默认为1
     * @param totalPoints 总积分数
     */
    internal fun itemExchangeForPoints( quantity: Int = 1, totalPoints: Int = 0){

        // 1. 检查商品信息是否完整
        if (currentProductApiData == null) {
            // The product check runs before any network call, so this path needs
            // displayProductDetail to have run.
            ToastUtils.show("商品信息不完整")
            return
        }
        
        // 2. 根据兑换数量分配到每个od_id
        val orderDict = buildOrderDict(quantity)

        
        // 3. 检查订单字典是否为空
        if (orderDict.isEmpty()) {
            // An empty map means no od ids were passed or the quantity gave nobody a share.
            ToastUtils.show("订单信息不完整")
            return
        }
        
        // 加载用户今日积分兑换情况，然后检查是否可以进行物换积分
        loadUserTodayExchange(3) { exchangeData ->
            exchangeData?.let { data ->
                Log.d("PointsMallProductDetail", "物品换积分 - 兑换限制检查:")
                // A null quota result does nothing at all: there is no toast, no dialog and no
                // request.
                Log.d("PointsMallProductDetail", "  今日已兑换: ${data.consume}积分")
                Log.d("PointsMallProductDetail", "  今日剩余可兑换: ${data.left}积分")
                Log.d("PointsMallProductDetail", "  每日兑换上限: ${data.restriction}积分")
                
                // 检查物品换积分限制
                if (checkItemToPointsLimit(totalPoints, data)) {
                    // 调用物换积分接口
                    Log.d("PointsMallProductDetail", "开始物换积分: 订单字典=$orderDict, 总积分=$totalPoints")
                    // The loading dialog starts only after both the product and the quota checks
                    // pass. ItemExchangeHttpListener receives the result.
                    showDialog()
                    // The request carries the od-to-quantity map and totalPoints, and
                    // ItemExchangeHttpListener is built with this activity; nothing in this method
                    // hides the dialog after the request is sent.
                    EasyHttp.post(this)
                        .api(
                            OdForScoreApi()
                                .setOdDict(orderDict)
                                .setScores(totalPoints)
                        )
                        .request(ItemExchangeHttpListener(this))
                }
            }
        }
    }
    /**
     * 加载积分换物兑换须知内容
     */
    private fun loadProductService() {
        // This mirrors loadPurchaseNotice but uses its own article name and writes into
        // tvServiceContent; it is called only from initView in points-to-item mode.
        EasyHttp.post(this)
            .api(
                ShowArticleStrApi().setName("积分换物兑换须知")
            )
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(response: HttpData<ShowArticleStrApi.Bean>?) {
                    response?.data?.let { data ->
                        val stringData = data["积分换物兑换须知"] as String?
                        if (!stringData.isNullOrEmpty()) {
                            // 使用Html类解析HTML字符串
                            val formattedContent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(stringData, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(stringData)
                            }
                            
                            // 将须知文章内容拼在一起，换行用空格分割
                            val content = formattedContent.toString()
                                .replace("\n", " ")  // 换行替换为空格
                                .trim()  // 去除首尾空格

                            // For example, "A<br>B" ends up as "A B"; an empty article leaves the
                            // text unchanged.
                            tvServiceContent?.text = content

                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                }
            })
    }
    /**
     * 加载用户今日积分兑换情况
     * @param exchangeType 兑换类型
     * @param callback 加载完成后的回调，可选
     */
    private fun loadUserTodayExchange(
        exchangeType: Int,
        callback: ((UserTodayExchangeApi.Bean?) -> Unit)? = null
    ) {
        // The exchangeType parameter here hides the activity property of the same name; callers
        // pass 4 for points-to-item and 3 for item-to-points, not the 1 and 2 constants.
        Log.d("PointsMallProductDetail", "开始加载用户今日积分兑换情况，兑换类型: $exchangeType")
        
        EasyHttp.post(this)
            .api(
                UserTodayExchangeApi().apply {
                    // The callback, if any, goes to UserTodayExchangeHttpListener together with
                    // the same type value.
                    setExchangeType(exchangeType)
                }
            )
            .request(UserTodayExchangeHttpListener(exchangeType, this, callback))
    }
    
    /**
     * 更新积分兑换信息显示
     */
    internal fun updateExchangeInfo(exchangeData: UserTodayExchangeApi.Bean) {
        // This only converts and logs the three quota figures; no view is changed.
        val consume = exchangeData.consume.toInt()
        val left = exchangeData.left.toInt()
        val restriction = exchangeData.restriction
        
        Log.d("PointsMallProductDetail", "更新积分兑换信息显示:")
        Log.d("PointsMallProductDetail", "  今日已兑换: ${consume}积分")
        Log.d("PointsMallProductDetail", "  今日剩余可兑换: ${left}积分")
        Log.d("PointsMallProductDetail", "  每日兑换上限: ${restriction}积分")
    }
    
    /**
     * 检查积分是否足够
     * @param requiredPoints 需要的积分数
     * @param exchangeData 积分兑换数据
     * @return 是否积分足够
     */
    internal fun checkPointsAvailable(requiredPoints: Int, exchangeData: UserTodayExchangeApi.Bean? = null): Boolean {
        // Explicit data is used first, then the cached userTodayExchangeData; when both are null
        // the check fails and only a warning is logged, with no toast.
        val data = exchangeData ?: userTodayExchangeData
        if (data == null) {
            Log.w("PointsMallProductDetail", "积分兑换数据未加载，无法检查积分")
            return false
        }
        val left = data.left.toInt()
        // For example, left 300 against required 500 fails and shows the daily limit; left 500
        // against 500 passes.
        val isAvailable = left >= requiredPoints
        
        Log.d("PointsMallProductDetail", "积分检查: 需要${requiredPoints}积分, 可用${left}积分, 结果: ${if (isAvailable) "足够" else "不足"}")
        
        if (!isAvailable) {
            // The toast shows the daily limit, not the remaining amount.
            ToastUtils.show("每日积分兑换上限${data.restriction}")
        }
        
        return isAvailable
    }
    
    /**
     * 检查物品兑换积分是否超过限制
     * @param pointsToEarn 要兑换的积分数量
     * @param exchangeData 积分兑换数据
     * @return 是否可以兑换
     */
    private fun checkItemToPointsLimit(pointsToEarn: Int, exchangeData: UserTodayExchangeApi.Bean?): Boolean {
        // Unlike checkPointsAvailable, this never falls back to the cached userTodayExchangeData.
        if (exchangeData == null) {
            Log.w("PointsMallProductDetail", "积分兑换数据未加载，无法检查兑换限制")
            return false
        }
        
        val left = exchangeData.left.toInt()

        // For example, left 100 against pointsToEarn 100 passes, while 99 fails; a totalPoints of
        // 0 passes whenever left is not negative.
        val isAvailable = left >= pointsToEarn
        
        Log.d("PointsMallProductDetail", "物品兑换积分检查:")
        Log.d("PointsMallProductDetail", "  今日剩余可兑换: ${left}积分")
        Log.d("PointsMallProductDetail", "  本次要兑换: ${pointsToEarn}积分")
        Log.d("PointsMallProductDetail", "  检查结果: ${if (isAvailable) "可以兑换" else "剩余额度不足"}")
        
        if (!isAvailable) {
            ToastUtils.show("每日积分兑换上限${exchangeData.restriction}")
        }
        
        return isAvailable
    }
    
    /**
     * 设置刷新功能
     */
    private fun setupRefreshLayout() {
        // Load-more is turned off and a pull reloads the product; this listener never stops the
        // refresh animation, so that is left to finishRefresh.
        refreshLayout?.apply {
            setEnableLoadMore(false)
            setOnRefreshListener {
                Log.d("ddddd", "开始下拉刷新商品详情")
                loadProductData()
            }
        }
    }

    /**
     * 加载商品详情数据
     */
    private fun loadProductData() {
        // 刷新商品详情
        loadProductDetail()
    }
    
    /**
     * 结束下拉刷新
     */
    private fun loadUserTodayExchangeData() {
        // This does not load anything; it only ends the refresh animation through finishRefresh.
        finishRefresh()
    }


    /**
     * 完成下拉刷新
     */
    internal fun finishRefresh() {
        // It is internal so that request callbacks built with this activity can end the
        // pull-to-refresh animation.
        refreshLayout?.finishRefresh()
        Log.d("ddddd", "完成下拉刷新")
    }
}
