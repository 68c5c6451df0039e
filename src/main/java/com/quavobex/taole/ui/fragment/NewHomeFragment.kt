/*
 * Builds and runs the home screen. It shows a banner carousel, a scrolling announcement, two
 * horizontal card rows, a category chip row over a two-column product grid, and shortcut buttons
 * that open other screens or dialogs. initView wires adapters and click handlers once. initData,
 * the logo tap and pull-to-refresh then fire the same five POST requests; each response is stored
 * in an internal list and turned into adapter items by a matching setup method. The category
 * response chains into a product request for the first chip, and a request counter drops product
 * responses that a newer chip tap has replaced. In-memory showing flags and persisted first-time
 * markers in Constants keep the coupon and notice dialogs from opening twice, and the first-time
 * flow always tries the coupon dialog before the notice dialog.
 */
package com.quavobex.taole.ui.fragment

import android.content.Intent
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.gyf.immersionbar.ImmersionBar
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeFrameLayout
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.umeng.Platform
import com.hjq.umeng.UmengClient
import com.hjq.umeng.UmengShare
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import com.youth.banner.Banner
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.CircleIndicator
import com.quavobex.taole.R
import com.quavobex.taole.app.TitleBarFragment
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.NewcomerCouponBean
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.home.CategoryApi
import com.quavobex.taole.http.api.home.GetCategoryProductsApi
import com.quavobex.taole.http.api.home.HomeBannerApi
import com.quavobex.taole.http.api.home.StrategyApi
import com.quavobex.taole.http.api.score.GetScoreActivityApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.other.AppConfig
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.home.PointsMallActivity
import com.quavobex.taole.ui.activity.home.TaskCenterActivity
import com.quavobex.taole.ui.activity.mall.MallActivity
import com.quavobex.taole.ui.activity.mall.SearchActivity
import com.quavobex.taole.ui.activity.other.BrowserActivity
import com.quavobex.taole.ui.adapter.BannerImageAdapter
import com.quavobex.taole.ui.adapter.BbtBlindBoxAdapter
import com.quavobex.taole.ui.adapter.CategoryItem
import com.quavobex.taole.ui.adapter.MainCategoryAdapter
import com.quavobex.taole.ui.adapter.ProductAdapter
import com.quavobex.taole.ui.adapter.ProductItem
import com.quavobex.taole.ui.adapter.StrategyAdapter
import com.quavobex.taole.ui.adapter.StrategyItem
import com.quavobex.taole.ui.adapter.SubCategoryAdapter
import com.quavobex.taole.ui.decoration.ProductItemDecoration
import com.quavobex.taole.ui.dialog.CustomerServiceDialog
import com.quavobex.taole.ui.dialog.NewcomerCouponDialog
import com.quavobex.taole.ui.dialog.NoticeDialog
import com.quavobex.taole.ui.dialog.ProductDetailDialog
import com.quavobex.taole.utils.BannerNavigationUtils
import com.quavobex.taole.utils.BlindBoxNavigationUtils
import com.quavobex.taole.widget.MarqueeTextView
import com.quavobex.taole.widget.XCollapsingToolbarLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Serves as its own scrim listener for the collapsing toolbar and its own pull-to-refresh
 * listener. Both are registered with this in initView, and the scrim listener is removed again in
 * onDestroy.
 */
class NewHomeFragment : TitleBarFragment<HomeActivity>(), 
    XCollapsingToolbarLayout.OnScrimsListener,
    OnRefreshListener {

    companion object {
        /**
         * Takes no arguments and carries no state; everything the screen shows is requested from
         * the network after the view exists.
         */
        fun newInstance(): NewHomeFragment {
            return NewHomeFragment()
        }
    }

    // UI组件（仅保留必需的）
    private val appBarLayout by lazy { findViewById<AppBarLayout>(R.id.app_bar_layout) }
    /**
     * Each view field is resolved lazily on first access, and the result is cached for the life of
     * the fragment. The first reads happen in initView and in callbacks that run after it, so the
     * lookups see the inflated layout.
     */
    private val collapsingToolbarLayout by lazy { findViewById<XCollapsingToolbarLayout>(R.id.ctl_home_bar) }
    private val toolbar by lazy { findViewById<Toolbar>(R.id.tb_home_title) }
    private val ivHomeLogo by lazy { findViewById<ImageView>(R.id.iv_home_logo) }

    private val searchBarSticky by lazy { findViewById<LinearLayout>(R.id.search_bar_sticky) }
    private val tvSearchHintSticky by lazy { findViewById<TextView>(R.id.tv_search_hint_sticky) }
    /**
     * The banner is typed to BannerImageAdapter, which setupBanner builds from a list of image
     * path strings.
     */
    private val bannerHome by lazy { findViewById<Banner<Any, BannerImageAdapter>>(R.id.banner_home) }
    private val llBbtBlindBoxCards by lazy { findViewById<ShapeFrameLayout>(R.id.ll_bbt_blindbox_cards) }
    private val rvBbtBlindBoxCards by lazy { findViewById<RecyclerView>(R.id.rv_bbt_blindbox_cards) }
    private val llStrategyCards by lazy { findViewById<ShapeLinearLayout>(R.id.ll_strategy_cards) }
    private val rvStrategyCards by lazy { findViewById<RecyclerView>(R.id.rv_strategy_cards) }
    private val marqueeAnnouncement by lazy { findViewById<MarqueeTextView>(R.id.marquee_announcement) }
    private val llAnnouncement by lazy { findViewById<FrameLayout>(R.id.ll_announcement) }
    private val btnNewcomerBenefit by lazy { findViewById<ShapeFrameLayout>(R.id.btn_newcomer_benefit) }
    
    // 商品分类组件
    private val rvCategoriesMain by lazy { findViewById<RecyclerView>(R.id.rv_categories_main) }
    private val rvCategoriesSub by lazy { findViewById<RecyclerView>(R.id.rv_categories_sub) }
    private val rvProducts by lazy { findViewById<RecyclerView>(R.id.rv_products) }
    
    // 功能按钮
    private val ivShoppingCart by lazy { findViewById<ImageView>(R.id.iv_shopping_cart) }
    private val ivCoupon by lazy { findViewById<ImageView>(R.id.iv_coupon) }
    private val ivCustomerService by lazy { findViewById<ImageView>(R.id.iv_customer_service) }
    private val ivShare by lazy { findViewById<ImageView>(R.id.iv_share) }
    private val ivFloatGoodTop by lazy { findViewById<ImageView>(R.id.iv_float_good_top) }
    private val nestedScrollView by lazy { findViewById<NestedScrollView>(R.id.nested_scroll_view) }
    
    // 下拉刷新组件
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout>(R.id.rl_home_refresh) }
    
    // Tab按钮
    private val llHomeTabTaskCenter by lazy { findViewById<View>(R.id.ll_home_tab_task_center) }
    private val llHomeTabPointsMall by lazy { findViewById<View>(R.id.ll_home_tab_points_mall) }
    private val llHomeTabItem by lazy { findViewById<View>(R.id.ll_home_tab_item) }
    private val llHomeTabGetCoupon by lazy { findViewById<View>(R.id.ll_home_tab_get_coupon) }
    private val llHomeTabShape by lazy { findViewById<View>(R.id.ll_home_tab_shape) }
    
    // 适配器
    private var bbtBlindBoxAdapter: BbtBlindBoxAdapter? = null
    /**
     * Every adapter stays null until initAdapters runs. All later uses go through a safe call, so
     * anything that touches an adapter before that point silently does nothing.
     */
    private var strategyAdapter: StrategyAdapter? = null
    private var mainCategoryAdapter: MainCategoryAdapter? = null
    private var subCategoryAdapter: SubCategoryAdapter? = null
    private var productAdapter: ProductAdapter? = null

    
    // 数据状态管理
    private var selectedMainCategory: String = "全部"
    /**
     * Both selections hold the display name of the tapped chip, start at the same default label,
     * and are written only by the chip click handlers in initAdapters. Only the main-category tap
     * triggers a product request.
     */
    private var selectedSubCategory: String = "全部"
    /**
     * Each list starts empty and is replaced as a whole by its loader, on success and on failure.
     * Its setup method reads it back to rebuild the matching UI section, so the field and the
     * section stay in step after every response.
     */
    internal var bannerDataList: List<HomeBannerApi.Bean> = emptyList()
    internal var bbtBlindBoxDataList: List<StrategyApi.Bean> = emptyList()
    internal var strategyDataList: List<StrategyApi.Bean> = emptyList()
    internal var categoryDataList: List<CategoryApi.Bean> = emptyList()
    internal var categoryProductsList: List<GetCategoryProductsApi.ProductDetail> = emptyList()
    internal var announcementContent: String = ""
    /**
     * Incremented once per product request. The value is captured by that request's callbacks, and
     * a response is applied only if the captured value still equals this field. Example: taps on
     * chip 0 and then chip 2 take ids 1 and 2; if the id 1 response arrives last, it returns
     * without touching the grid.
     */
    private var categoryProductsRequestId = 0
    
    // 商品详情弹窗相关
    private var currentProductDetailDialog: ProductDetailDialog.Builder? = null
    /**
     * The address picked inside the add-to-cart dialog is kept here and handed to the next dialog
     * as its default. It lasts only as long as this fragment instance. The builder field above
     * points to the open product dialog so activity results can reach it.
     */
    private var cachedSelectedAddress: AddressBean? = null

    // 标记公告弹窗是否正在显示
    private var isNoticeDialogShowing = false

    override fun getLayoutId(): Int {
        return R.layout.new_home_fragment
    }

    /**
     * Adapters are created first because the item-click setup methods attach their listeners
     * through safe calls, and those calls would be skipped if the adapters were still null. The
     * banner is configured last, after the refresh listener.
     */
    override fun initView() {
        // Lets ImmersionBar offset the toolbar by the status bar height, so the toolbar is not
        // drawn under the immersive status bar.
        ImmersionBar.setTitleBar(attachActivity, toolbar)
        
        collapsingToolbarLayout?.setOnScrimsListener(this)

        initAdapters()
        setupSearchBox()
        setupFunctionButtons()
        setupTabButtons()
        setupBbtBlindBoxClickEvents()
        setupStrategyClickEvents()
        startNewcomerBenefitAnimation()
        setupFloatTopButton()
        
        // 设置下拉刷新
        refreshLayout?.setOnRefreshListener(this)
        
        // Configures the banner only if banner data is already present. Otherwise the banner
        // request's success callback calls setupBanner when the data arrives.
        setupBannerInView()
    }

    /**
     * The five requests are independent and may finish in any order, because each fills its own
     * list and redraws only its own section. Products are not requested here; they follow from the
     * category response through setupCategoryData.
     */
    override fun initData() {
        loadBannerData()
        loadAnnouncementData()  // 加载公告数据
        loadBbtBlindBoxData()
        loadStrategyData() // 加载攻略数据
        loadCategoryData() // 加载分类信息（会在分类加载完成后自动加载第一个分类的商品）
    }

    /**
     * Returns the opposite of the base class's setting for this screen.
     */
    override fun isStatusBarEnabled(): Boolean {
        return !super.isStatusBarEnabled()
    }

    /**
     * Light status bar icons are kept here and are forced again in onScrimsStateChange, so the
     * icon color does not change when the header collapses.
     */
    override fun isStatusBarDarkFont(): Boolean {
        return false
    }

    /**
     * Every adapter is built with attachActivity!!, so this must run while the fragment is
     * attached to its activity, which is the case during initView.
     */
    private fun initAdapters() {
        // 主分类适配器
        mainCategoryAdapter = MainCategoryAdapter(attachActivity!!)
        rvCategoriesMain?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = mainCategoryAdapter
        }

        // 副分类适配器
        subCategoryAdapter = SubCategoryAdapter(attachActivity!!)
        rvCategoriesSub?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = subCategoryAdapter
        }

        // 商品适配器（2列网格布局）
        productAdapter = ProductAdapter(attachActivity!!)
        rvProducts?.apply {
            // The grid has two columns. ProductItemDecoration receives the 8dp spacing and a true
            // flag, both interpreted inside that class.
            layoutManager = GridLayoutManager(context, 2)
            adapter = productAdapter
            val spaceSize = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8)
            val itemDecoration = ProductItemDecoration(spaceSize, true)
            addItemDecoration(itemDecoration)
        }
        
        // 设置商品添加购物车监听器
        productAdapter?.setOnAddToCartListener(object : ProductAdapter.OnAddToCartListener {
            // The grid's cart action is routed to handleAddToCart, which rejects blind-box ids
            // before any product detail is fetched.
            override fun onAddToCart(product: ProductItem) {
                handleAddToCart(product)
            }
        })

        // 爆爆桃盲盒卡片适配器
        bbtBlindBoxAdapter = BbtBlindBoxAdapter(attachActivity!!)
        rvBbtBlindBoxCards?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = bbtBlindBoxAdapter
            val spaceSize = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8)
            val itemDecoration = object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // 卡片之间留出间距
                    if (parent.getChildAdapterPosition(view) > 0) {
                        // Only items after the first get a left offset. The row therefore starts
                        // flush, and each pair of neighboring cards has exactly one gap. Example:
                        // three cards get left offsets 0, 8dp and 8dp.
                        outRect.left = spaceSize
                    }
                }
            }
            addItemDecoration(itemDecoration)
        }

        // 攻略卡片适配器
        strategyAdapter = StrategyAdapter(attachActivity!!)
        rvStrategyCards?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = strategyAdapter
            val spaceSize = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8)
            val itemDecoration = object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // 卡片之间留出间距
                    if (parent.getChildAdapterPosition(view) > 0) {
                        // Uses the same spacing rule as the blind-box row: every card except the
                        // first gets an 8dp left gap.
                        outRect.left = spaceSize
                    }
                }
            }
            addItemDecoration(itemDecoration)
        }

        // 设置商品分类点击事件
        mainCategoryAdapter?.setOnCategoryClickListener { position ->
            Log.d("NewHomeFragment", "选中主分类: $position")
            // position indexes the chip list that setupCategoryData built. getCategoryIdByIndex
            // rebuilds the same flattened, sorted order, so the same position resolves to the
            // tapped category's id.
            mainCategoryAdapter?.data?.let { data ->
                data.forEachIndexed { index, item ->
                    item.isSelected = (index == position)
                }
                // The whole list is refreshed because two rows change: the old chip loses its
                // highlight and the tapped chip gains it.
                mainCategoryAdapter?.notifyDataSetChanged()
                selectedMainCategory = data[position].name

                // 点击主分类后先收起头部，再加载该分类的商品
                collapseHeader()
                // The request counter inside loadCategoryProducts makes responses from earlier
                // taps drop out, so the grid ends up showing the last tapped category.
                loadCategoryProducts(position)
            }
        }

        // The sub-category handler only moves the highlight and records the name in
        // selectedSubCategory. It starts no request and does not change the product grid.
        subCategoryAdapter?.setOnCategoryClickListener { position ->
            subCategoryAdapter?.data?.let { data ->
                data.forEachIndexed { index, item ->
                    item.isSelected = (index == position)
                }
                subCategoryAdapter?.notifyDataSetChanged()
                selectedSubCategory = data[position].name
            }
        }
    }

    /**
     * The click listener is set on both the bar and its hint text, so a tap that lands on either
     * view opens the search screen.
     */
    private fun setupSearchBox() {
        // 搜索框点击事件 - 跳转到搜索页面
        searchBarSticky?.setOnClickListener {
            SearchActivity.start(attachActivity!!)
        }

        // 也可以给搜索提示文字添加点击事件
        tvSearchHintSticky?.setOnClickListener {
            SearchActivity.start(attachActivity!!)
        }
        
        // 给Logo图标添加点击事件 - 重新加载全部数据
        ivHomeLogo?.setOnClickListener {
            // 重新加载首页所有数据
            loadBannerData()           // 重新加载轮播图数据
            // Reloads the same five sections as initData but without completion callbacks, so the
            // pull-to-refresh indicator is not involved. The product grid reloads through the
            // category response.
            loadAnnouncementData()     // 重新加载公告数据
            loadBbtBlindBoxData()      // 重新加载爆爆桃数据
            loadStrategyData()         // 重新加载攻略数据
            loadCategoryData()         // 重新加载分类数据（会自动加载第一个分类的商品）
        }
    }

    private fun setupFunctionButtons() {
        // 公告点击事件
        llAnnouncement?.setOnClickListener {
            // Opens the notice dialog on every tap. Unlike showFirstTimeNoticeDialog, this path
            // checks no showing flag and writes no first-time marker.
            showNoticeDialog()
        }
        
        // 新人领福利按钮点击事件
        btnNewcomerBenefit?.setOnClickListener {
            // 添加点击动画效果
            it.animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(100)
                .withEndAction {
                    // Press feedback shrinks the view to 90% over 100 ms, returns it to full size
                    // over 100 ms, and then calls startNewcomerBenefitAnimation to resume the
                    // delayed idle pulse.
                    it.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .withEndAction { startNewcomerBenefitAnimation() }
                        .start()
                }
                .start()
            // The coupon dialog is requested right away, in parallel with the press animation.
            // isCouponDialogShowing blocks a second dialog when the button is tapped again
            // quickly.
            loadCouponsAndShowDialog()
        }

        // 购物车点击事件 - 跳转到商城页面
        ivShoppingCart?.setOnClickListener {
            Log.d("NewHomeFragment", "进入商城")
            val intent = Intent(attachActivity!!, MallActivity::class.java)
            startActivity(intent)
        }

        // 优惠券点击事件
        ivCoupon?.setOnClickListener {
            Log.d("NewHomeFragment", "点击领取优惠券")
            loadCouponsAndShowDialog()
        }

        // 客服点击事件
        ivCustomerService?.setOnClickListener {
            Log.d("NewHomeFragment", "点击领取优惠券")
            // Each tap builds and shows a new customer-service dialog; no showing flag guards it.
            CustomerServiceDialog.Builder(attachActivity!!).show()
        }

        // 分享点击事件 - 分享微信小程序
        ivShare?.setOnClickListener {
            Log.d("NewHomeFragment", "点击分享微信小程序")
            // When the package name ends with .debug, the share is refused with a toast, and
            // nothing below runs.
            if (attachActivity!!.packageName.endsWith(".debug")) {
                toast("当前 buildType 不支持进行微信分享")
                return@setOnClickListener
            }

            // 分享微信小程序
            val mini = UMMin("https://www.mini-share.example")
            mini.setThumb(UMImage(attachActivity!!, R.mipmap.launcher_ic))
            //标题
            mini.setTitle(getString(R.string.app_name))

            //描述
            mini.setDescription("桃乐一番")
            //小程序页面路径
            mini.setPath("pages/index/index")
            //小程序原始id,在微信平台查询
            mini.setUserName("YOUR_MINI_PROGRAM_ID")

            val shareAction = ShareAction(attachActivity!!)
            shareAction.withMedia(mini)
            // The result of the share through UmengClient on the WECHAT platform is reported only
            // as a toast for success, error or cancel; no fragment state changes.
            UmengClient.share(attachActivity!!, Platform.WECHAT, shareAction, object : UmengShare.OnShareListener {
                override fun onSucceed(platform: Platform) {
                    toast("分享成功")
                }

                override fun onError(platform: Platform, t: Throwable) {
                    toast("分享失败")
                }

                override fun onCancel(platform: Platform) {
                    toast("分享取消")
                }
            })
        }
    }
    
    /**
     * The task center, points mall and share-gift tabs continue only when
     * Constants.checkLoginStatus returns true. The single-item and coupon tabs run without that
     * check.
     */
    private fun setupTabButtons() {
        // 任务中心点击事件
        llHomeTabTaskCenter?.setOnClickListener {
            // 检查登录状态
            if (!Constants.checkLoginStatus(attachActivity!!)) {
                return@setOnClickListener
            }
            
            Log.d("NewHomeFragment", "点击任务中心")
            TaskCenterActivity.start(attachActivity!!)
        }
        
        // 积分商城点击事件
        llHomeTabPointsMall?.setOnClickListener {
            // 检查登录状态
            if (!Constants.checkLoginStatus(attachActivity!!)) {
                return@setOnClickListener
            }
            
            Log.d("NewHomeFragment", "点击积分商城")
            PointsMallActivity.start(attachActivity!!)
        }
        
        // 单品点击事件（跳转到商城）
        llHomeTabItem?.setOnClickListener {
            Log.d("NewHomeFragment", "点击单品")
            MallActivity.start(attachActivity!!)
        }
        
        // 领券点击事件
        llHomeTabGetCoupon?.setOnClickListener {
            Log.d("NewHomeFragment", "点击领券")
            loadCouponsAndShowDialog()
        }
        
        // 分享有礼点击事件（跳转到邀请领积分活动）
        llHomeTabShape?.setOnClickListener {
            // 检查登录状态
            if (!Constants.checkLoginStatus(attachActivity!!)) {
                return@setOnClickListener
            }
            
            Log.d("NewHomeFragment", "点击分享有礼")
            // 从积分活动接口获取活动ID
            loadScoreActivityData()
        }
    }
    
    // 显示公告弹窗
    private fun showNoticeDialog() {
        // Both listener callbacks are empty, so closing or confirming this dialog changes no state
        // in the fragment.
        NoticeDialog.Builder(attachActivity!!)
            .setListener(object : NoticeDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                }

                override fun onClose(dialog: BaseDialog?) {
                }
            })
            .show()
    }

    // 标记优惠券对话框是否正在显示
    private var isCouponDialogShowing = false
    
    // 加载优惠券并显示对话框
    private fun loadCouponsAndShowDialog() {
        // isCouponDialogShowing is shared with showFirstTimeCouponDialog. Whichever path opens a
        // coupon dialog sets the flag, and the other path returns early while it is true, so only
        // one coupon dialog is open at a time.
        Log.d("NewHomeFragment", "用户登录状态: ${Constants.isUserLoggedIn()}")
        
        // 检查是否已经显示了优惠券对话框，避免重复打开
        if (isCouponDialogShowing) {
            Log.d("NewHomeFragment", "优惠券对话框已经在显示，跳过重复打开")
            return
        }
        
        // 创建并显示NewcomerCouponDialog
        val userId = Constants.getCurrentUserId()
        
        // 设置标记：正在显示
        isCouponDialogShowing = true
        
        // The flag is cleared on dismiss, on a single claim, on claim-all and on close, so any way
        // the dialog ends lets the next tap open it again. Fetching and showing the coupons is
        // left to the dialog's loadCouponsAndShow.
        NewcomerCouponDialog.Builder(attachActivity!!)
            .setUserId(userId)
            .addOnDismissListener(object : BaseDialog.OnDismissListener {
                override fun onDismiss(dialog: BaseDialog) {
                    // 关闭对话框时重置标记
                    isCouponDialogShowing = false
                }
            })
            .setListener(object : NewcomerCouponDialog.OnListener {
            override fun onCouponClaimed(coupon: NewcomerCouponBean) {
                Log.d("NewHomeFragment", "领取优惠券成功: ${coupon.title}")
                toast("领取成功")
                // 重置标记
                isCouponDialogShowing = false
            }
            
            override fun onAllCouponsClaimed(coupons: List<NewcomerCouponBean>) {
                Log.d("NewHomeFragment", "批量领取优惠券成功，数量: ${coupons.size}")
                toast("领取成功")
                // 重置标记
                isCouponDialogShowing = false
            }
            
            override fun onClose(dialog: BaseDialog?) {
                Log.d("NewHomeFragment", "关闭优惠券对话框")
                // 重置标记
                isCouponDialogShowing = false
            }
        }).loadCouponsAndShow()
    }

    /**
     * setIntercept(false) is called before the null check. With a null banner, the safe call does
     * nothing and the method returns at the check.
     */
    private fun setupBannerInView() {
        // 初始化Banner配置

        bannerHome?.setIntercept(false)

        // 先检查Banner是否存在
        if (bannerHome == null) {
            return
        }

        // 使用post来确保Banner已经完全初始化
        bannerHome?.post {
            // The check is posted to the banner's message queue, so it runs after the current
            // layout pass. If banner data is already loaded, setupBanner runs here; otherwise the
            // request callback does it later.
            if (bannerDataList.isNotEmpty()) {
                setupBanner() // 加载Banner数据
            }
        }
    }

    private fun loadBannerData() {
        loadBannerDataWithCallback(null)
    }
    
    /**
     * onComplete is invoked once in onSucceed and once in onFail, and only one of the two runs for
     * a request. refreshAllData counts finished requests through this callback.
     */
    private fun loadBannerDataWithCallback(onComplete: (() -> Unit)?) {
        EasyHttp.post(this)
            .api(HomeBannerApi().apply {
                // point_name and state choose which banner set the server returns. state is sent
                // as a string here, while CategoryApi takes the same field as an Int.
                point_name = "APP首页banner"
                state = "4"
            })
            .request(object : OnHttpListener<HttpData<List<HomeBannerApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<HomeBannerApi.Bean>>?) {
                    // A null body becomes an empty list, and setupBanner is then skipped. The
                    // banner keeps whatever adapter and visibility it had before this response.
                    bannerDataList = data?.getData() ?: emptyList()
                    // 只有当Banner已经初始化完成后才设置数据
                    if (bannerDataList.isNotEmpty() && bannerHome != null) {
                        setupBanner()
                    }
                    onComplete?.invoke()
                }

                override fun onFail(e: Exception?) {
                    // 设置空数据
                    bannerDataList = emptyList()
                    // 确保空数据也能正确设置
                    if (bannerHome != null) {
                        // On failure, setupBanner runs with the empty list, which sets the banner
                        // to GONE.
                        setupBanner()
                    }
                    onComplete?.invoke()
                }
            })
    }

    /**
     * Builds one slide per banner entry that has any image. imageBeans is filled in step with the
     * image list, so a slide position always maps back to the entry that supplied that image.
     */
    internal fun setupBanner() {
        try {
            // 每条轮播数据最多取一张图：优先取详情中第一张有效图片，否则取 img_page
            val imageBeans = mutableListOf<HomeBannerApi.Bean>()
            val images = if (bannerDataList.isNotEmpty()) {
                val imageList = mutableListOf<String>()
                for (bean in bannerDataList) {
                    var hasDetailImage = false
                    
                    // Details are scanned in order. The first one whose img_path list is non-empty
                    // and whose first path is non-empty supplies the slide; hasDetailImage then
                    // blocks every later detail.
                    bean.detail_msg?.let { detailList ->
                        for (detail in detailList) {
                            if (!hasDetailImage && detail.img_path.isNotEmpty()) {
                                val pathStr = detail.img_path[0]
                                if (pathStr.isNotEmpty()) {
                                    imageList.add(pathStr)
                                    imageBeans.add(bean)
                                    hasDetailImage = true
                                }
                            }
                        }
                    }
                    
                    // img_page is used only when no detail supplied an image. An entry with
                    // neither is left out of both lists. Example: entries A (detail image), B
                    // (nothing) and C (img_page only) give two slides, and a tap on slide 1 opens
                    // C.
                    if (!hasDetailImage && bean.img_page.isNotEmpty()) {
                        imageList.add(bean.img_page)
                        imageBeans.add(bean)
                    }
                }
                imageList
            } else {
                emptyList()
            }

            // 只有当有图片数据时才设置Banner
            if (images.isNotEmpty()) {
                bannerHome?.visibility = View.VISIBLE
                
                // 使用自定义的BannerImageAdapter
                val adapter = BannerImageAdapter(images)
                bannerHome?.apply {
                    // Each call installs a new adapter and indicator and a click listener that
                    // captures this run's imageBeans, so after a reload, clicks map onto the new
                    // entries.
                    setAdapter(adapter)
                    setIndicator(CircleIndicator(context))
                    setIndicatorGravity(IndicatorConfig.Direction.CENTER)
                    
                    // The click position indexes the entries that supplied an image. The size check
                    // drops any position past the end of the list.
                    setOnBannerListener { _, position ->
                        if (position < imageBeans.size) {
                            val bannerData = imageBeans[position]
                            handleBannerClick(bannerData)
                        }
                    }
                    // start begins auto-play. onResume and onPause start and stop it again as the
                    // fragment is shown and hidden.
                    start()
                }
                
                Log.d("NewHomeFragment", "Banner设置完成，图片数量: ${images.size}")
            } else {
                // 如果没有图片数据，隐藏Banner
                bannerHome?.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Any exception while building the slides leaves the banner hidden instead of partly
            // configured.
            Log.e("NewHomeFragment", "设置Banner失败: ${e.message}")
            // 发生异常时隐藏Banner
            bannerHome?.visibility = View.GONE
        }
    }
    
    private fun loadAnnouncementData() {
        loadAnnouncementDataWithCallback(null)
    }
    
    /**
     * Only a non-empty announcement text replaces announcementContent and the marquee. On empty
     * data, a null body or a failure, the marquee keeps the text it already had.
     */
    private fun loadAnnouncementDataWithCallback(onComplete: (() -> Unit)?) {
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName("APP首页公告通知"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    result?.getData()?.let { beans ->
                        if (beans.isNotEmpty()) {
                            // 提取shortDescription字段
                            val shortDescription = beans.getPlainTextContent("APP首页公告通知")
                            if (!shortDescription.isNullOrEmpty()) {
                                announcementContent = shortDescription
                                // 更新滚动文本
                                marqueeAnnouncement?.text = shortDescription
                            }
                        }
                    }
                    onComplete?.invoke()
                }

                override fun onFail(e: Exception?) {
                    // 使用默认公告内容
                    onComplete?.invoke()
                }
            })
    }
    
    private fun loadBbtBlindBoxData() {
        loadBbtBlindBoxDataWithCallback(null)
    }
    
    /**
     * Both outcomes end in setupBbtBlindBoxCards, so a failed load clears the row instead of
     * leaving old cards.
     */
    private fun loadBbtBlindBoxDataWithCallback(onComplete: (() -> Unit)?) {
        EasyHttp.post(this)
            .api(StrategyApi().apply {
                // Uses the same StrategyApi as the strategy row; only point_name differs, and both
                // responses go through the same card conversion.
                point_name = "爆爆桃"
                state = "4"
            })
            .request(object : OnHttpListener<HttpData<List<StrategyApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<StrategyApi.Bean>>?) {
                    bbtBlindBoxDataList = data?.getData() ?: emptyList()
                    setupBbtBlindBoxCards()
                    onComplete?.invoke()
                }
                
                override fun onFail(e: Exception?) {
                    bbtBlindBoxDataList = emptyList()
                    setupBbtBlindBoxCards()
                    onComplete?.invoke()
                }
            })
    }

    /**
     * Turns every detail of every bean into a card, keeps only details in states 0, 1 or 2, sorts
     * the result and hands it to the blind-box adapter.
     */
    internal fun setupBbtBlindBoxCards() {
        try {
            if (bbtBlindBoxDataList.isNotEmpty()) {
                // 将 StrategyApi.Bean 数据转换为对应的 Item 数据
                val itemList = mutableListOf<StrategyItem>()
                
                // The cards from all beans are merged into one row, so the sort below orders
                // across beans, not within each bean.
                for (bean in bbtBlindBoxDataList) {
                    bean.detail_msg?.forEach { detail ->
                        // 过滤 state：只保留 0、1、2
                        if (listOf(0, 1, 2).contains(detail.state)) {
                            Log.d("ddddd", "爆爆桃商品过滤通过: ${detail.name}, state=${detail.state}")
                            // Details in any other state only produce a log line. subtitle is
                            // open_price as text, imageUrl is the first image path or an empty
                            // string, and imageRes is the same local drawable for every card.
                            val item = StrategyItem(
                                id = detail.Id,
                                title = detail.name,
                                subtitle = detail.open_price.toString(),  // 盲盒价格
                                imageRes = R.drawable.guide_1_bg, // 默认占位图
                                imageUrl = if (detail.img_path.isNotEmpty()) detail.img_path[0] else "", // API返回的实际图片URL
                                state = detail.state,
                                tags = detail.tag ?: emptyList(),
                                remainingPercentage = detail.getRemainingPercentage(),
                                drawWay = detail.draw_way,
                                blind_box_type = detail.blind_box_type
                            )
                            itemList.add(item)
                        } else {
                            Log.d("ddddd", "爆爆桃商品被过滤: ${detail.name}, state=${detail.state}")
                        }
                    }
                }
                
                // 排序后设置到 Adapter
                val comparator = compareBy<StrategyItem> { it.state }
                // Cards sort by state ascending and, within one state, by remaining percentage
                // descending. Example: (state 1, 50%), (state 0, 20%) and (state 0, 80%) come out
                // as (0, 80%), (0, 20%), (1, 50%).
                val sortedList = itemList.sortedWith(comparator.thenByDescending { it.remainingPercentage })
                Log.d("ddddd", "爆爆桃卡片排序完成，共${sortedList.size}个商品")
                
                // An empty result after filtering still reaches setData here and clears the row.
                bbtBlindBoxAdapter?.setData(sortedList.toMutableList())
            } else {
                // 完全没有数据时，显示空列表
                bbtBlindBoxAdapter?.setData(mutableListOf())
            }
        } catch (e: Exception) {
            // Errors are only logged, and the adapter keeps the cards it showed before.
            Log.d("ddddd", "设置爆爆桃卡片异常: ${e.message}")
        }
    }

    private fun loadStrategyData() {
        loadStrategyDataWithCallback(null)
    }
    
    /**
     * Same request shape as the blind-box row, but with the strategy point name. Both outcomes end
     * in setupStrategyCards, so a failure clears the strategy row.
     */
    private fun loadStrategyDataWithCallback(onComplete: (() -> Unit)?) {
        EasyHttp.post(this)
            .api(StrategyApi().apply {
                point_name = "APP首页攻略"
                state = "4"
            })
            .request(object : OnHttpListener<HttpData<List<StrategyApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<StrategyApi.Bean>>?) {
                    strategyDataList = data?.getData() ?: emptyList()
                    setupStrategyCards()
                    onComplete?.invoke()
                }
                
                override fun onFail(e: Exception?) {
                    strategyDataList = emptyList()
                    setupStrategyCards()
                    onComplete?.invoke()
                }
            })
    }

    // 加载分类信息
    private fun loadCategoryData() {
        loadCategoryDataWithCallback(null)
    }
    
    /**
     * Success goes to setupCategoryData, which also requests products for the first chip. Failure
     * goes straight to showCategoryLoadError and starts no product request.
     */
    private fun loadCategoryDataWithCallback(onComplete: (() -> Unit)?) {
        EasyHttp.post(this)
            .api(CategoryApi().apply {
                point_name = "APP首页筛选"
                state = 4
            })
            .request(object : OnHttpListener<HttpData<List<CategoryApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<CategoryApi.Bean>>?) {
                    categoryDataList = data?.getData() ?: emptyList()
                    setupCategoryData()
                    onComplete?.invoke()
                }
                
                override fun onFail(e: Exception?) {
                    categoryDataList = emptyList()
                    showCategoryLoadError()
                    onComplete?.invoke()
                }
            })
    }
    
    /**
     * Empties only the chip row. The product grid keeps whatever the last category load put there.
     */
    internal fun showCategoryLoadError() {
        categoryDataList = emptyList()
        mainCategoryAdapter?.setData(mutableListOf())
    }
    
    /**
     * Shows message as a toast, then empties both categoryProductsList and the product grid.
     */
    internal fun showProductLoadError(message: String) {
        toast(message)
        categoryProductsList = emptyList()
        productAdapter?.setData(mutableListOf())
        Log.e("NewHomeFragment", "商品加载错误: $message")
    }
    
    /**
     * Repeats the filter, conversion and sort of setupBbtBlindBoxCards, but writes to
     * strategyAdapter. A change made to one copy does not reach the other row.
     */
    internal fun setupStrategyCards() {
        try {
            if (strategyDataList.isNotEmpty()) {
                // 将 StrategyApi.Bean 数据转换为对应的 Item 数据
                val itemList = mutableListOf<StrategyItem>()
                
                for (bean in strategyDataList) {
                    bean.detail_msg?.forEach { detail ->
                        // 过滤 state：只保留 0、1、2
                        if (listOf(0, 1, 2).contains(detail.state)) {
                            Log.d("ddddd", "攻略商品过滤通过: ${detail.name}, state=${detail.state}")
                            val item = StrategyItem(
                                id = detail.Id,
                                title = detail.name,
                                subtitle = detail.open_price.toString(),  // 盲盒价格
                                imageRes = R.drawable.guide_1_bg, // 默认占位图
                                imageUrl = if (detail.img_path.isNotEmpty()) detail.img_path[0] else "", // API返回的实际图片URL
                                state = detail.state,
                                tags = detail.tag ?: emptyList(),
                                remainingPercentage = detail.getRemainingPercentage(),
                                drawWay = detail.draw_way,
                                blind_box_type = detail.blind_box_type
                            )
                            itemList.add(item)
                        } else {
                            Log.d("ddddd", "攻略商品被过滤: ${detail.name}, state=${detail.state}")
                        }
                    }
                }
                
                // 排序后设置到 Adapter
                val comparator = compareBy<StrategyItem> { it.state }
                val sortedList = itemList.sortedWith(comparator.thenByDescending { it.remainingPercentage })
                Log.d("ddddd", "攻略卡片排序完成，共${sortedList.size}个商品")
                
                strategyAdapter?.setData(sortedList.toMutableList())
            } else {
                // 完全没有数据时，显示空列表
                strategyAdapter?.setData(mutableListOf())
            }
        } catch (e: Exception) {
            Log.d("ddddd", "设置攻略卡片异常: ${e.message}")
        }
    }
    
    /**
     * Flattens the ppd_msg lists of all beans into one chip row. Each bean's list is sorted by
     * sort descending before it is appended, and beans keep their response order.
     */
    internal fun setupCategoryData() {
        try {
            val mainCategoryItems = mutableListOf<CategoryItem>()
            
            // 添加API返回的分类数据
            categoryDataList.forEach { bean ->
                Log.d("NewHomeFragment", "处理分类数据: ${bean.name}, sort: ${bean.sort}")
                bean.ppd_msg?.let { list ->
                    Log.d("NewHomeFragment", "排序前的分类项:")
                    list.forEach { category ->
                        Log.d("NewHomeFragment", "  - ${category.name}, sort: ${category.sort}")
                    }
                    
                    // sortedByDescending returns a new list and keeps equal values in their
                    // original order. Example: sort values 3, 9, 5 give chips in the order 9, 5,
                    // 3.
                    val sortedList = list.sortedByDescending { it.sort }
                    
                    Log.d("NewHomeFragment", "排序后的分类项:")
                    sortedList.forEach { category ->
                        Log.d("NewHomeFragment", "  - ${category.name}, sort: ${category.sort}")
                    }
                    
                    sortedList.forEach { category ->
                        Log.d("NewHomeFragment", "添加分类项: ${category.name}, sort: ${category.sort}")
                        mainCategoryItems.add(CategoryItem(category.name, false))
                    }
                }
            }
            
            // 确保有数据时才设置第一个为选中
            if (mainCategoryItems.isNotEmpty()) {
                Log.d("NewHomeFragment", "分类项总数: ${mainCategoryItems.size}")
                // The first chip is preselected, and products for index 0 are requested right
                // away, so the grid matches the highlighted chip.
                mainCategoryItems[0].isSelected = true
                mainCategoryAdapter?.setData(mainCategoryItems)
                
                // 直接加载第一个分类的商品（因为第一个分类默认是选中的）
                loadCategoryProducts(0)
            } else {
                // 没有数据时显示空列表
                Log.e("NewHomeFragment", "没有可用的分类项")
                // Data that yields no chips, whether from empty beans or null ppd_msg lists, is
                // treated like a failed category load.
                showCategoryLoadError()
            }
        } catch (e: Exception) {
            Log.e("NewHomeFragment", "设置分类数据失败: ${e.message}")
            showCategoryLoadError()
        }
    }
    
    /**
     * 根据分类索引加载商品
     */
    private fun loadCategoryProducts(categoryIndex: Int) {
        // The request id is taken before the id lookup. Even the early error return below
        // therefore invalidates any response still on its way.
        val requestId = ++categoryProductsRequestId
        val categoryId = getCategoryIdByIndex(categoryIndex)
        // An empty id means the index did not resolve: there is no category data, the index is out
        // of range, or the lookup threw. In that case the grid is emptied and a toast is shown.
        if (categoryId.isEmpty()) {
            showProductLoadError("分类数据异常")
            return
        }

        EasyHttp.post(this)
            .api(GetCategoryProductsApi().apply {
                point_position_detail_id = categoryId
                state = "4"
            })
            .request(object : OnHttpListener<HttpData<List<GetCategoryProductsApi.Bean>>> {
            override fun onSucceed(data: HttpData<List<GetCategoryProductsApi.Bean>>?) {
                // A response from a request that has been replaced returns here before touching
                // any state.
                if (requestId != categoryProductsRequestId) return
                val categoryProductsBean = data?.getData()
                // The detail_msg lists of every bean are joined in bean order; a null body gives
                // an empty grid.
                categoryProductsList = categoryProductsBean?.flatMap { it.detail_msg } ?: emptyList()
                
                // 设置商品数据，传入shop_page_type用于UI显示判断
                // When the response has no shop_page_type, 4 is used. setupCategoryProductsData
                // only shows product tags for 5, so a missing value hides them.
                val shopPageType = categoryProductsBean?.firstOrNull()?.point_type ?: 4
                setupCategoryProductsData(shopPageType)
            }
            
            override fun onFail(e: Exception?) {
                if (requestId != categoryProductsRequestId) return
                showProductLoadError("分类商品加载失败，请重试")
            }
        })
    }
    
    /**
     * 根据索引获取分类ID
     */
    private fun getCategoryIdByIndex(categoryIndex: Int): String {
        // Rebuilds the same flattened, descending-sorted list as setupCategoryData on every call.
        // Both sorts are stable, so an index from the chip row maps to the same category as long
        // as categoryDataList has not changed since the chips were built. A negative index passes
        // the size check, but the lookup throws, and the catch turns that into an empty id.
        return try {
            // 从已加载的分类数据中获取分类列表
            if (categoryDataList.isEmpty()) {
                Log.e("NewHomeFragment", "分类数据为空")
                return ""
            }
            
            // 使用CategoryDetail的sort进行排序
            val categoryList = categoryDataList.flatMap { bean ->
                bean.ppd_msg?.sortedByDescending { it.sort } ?: emptyList()
            }
            
            // 边界检查
            if (categoryIndex < categoryList.size) {
                val category = categoryList[categoryIndex]
                val categoryId = category.Id
                Log.d("NewHomeFragment", "获取分类ID: index=$categoryIndex, name=${category.name}, id=$categoryId")
                categoryId
            } else {
                Log.e("NewHomeFragment", "分类索引超出范围: index=$categoryIndex, size=${categoryList.size}")
                ""
            }
        } catch (e: Exception) {
            Log.e("NewHomeFragment", "获取分类ID失败: ${e.message}")
            ""
        }
    }
    
    /**
     * 判断商品是否为盲盒商品
     */
    private fun isBlindBoxProduct(product: ProductItem): Boolean {
        // The check is a case-insensitive prefix match. Example: "BB01" and "bb01" count as blind
        // boxes, while "AB01" does not.
        return product.id.startsWith("BB", ignoreCase = true)
    }
    
    /**
     * 设置商品分类数据
     */
    internal fun setupCategoryProductsData(pointType: Int) {
        // Converts every entry of categoryProductsList into one grid item, replaces the grid, and
        // then sets the adapter's tag mode from pointType.
        try {
            val productItems = mutableListOf<ProductItem>()
            
            categoryProductsList.forEach { detail ->
                val sku_img_path = detail.sku_img_path
                // sku_img_path is used when it is non-empty. Otherwise the first img_path entry is
                // used, and with no paths at all the image URL is an empty string.
                val imageUrl = if (!sku_img_path.isNullOrEmpty() && sku_img_path.length > 0) {
                    sku_img_path
                } else {
                    if (detail.img_path.isNotEmpty()) detail.img_path[0] else ""
                }

                // 盲盒类型（检查blind_box_type字段）
                val blindBoxType = try {
                    detail.blind_box_type?.let { it.name }
                } catch (e: Exception) {
                    null
                }
                
                // If converting buyer_num throws, the purchase line falls back to a count of 0.
                val someIntValue = try {
                    detail.buyer_num.toInt()
                } catch (e: Exception) {
                    0
                }

                // The description is the buyer count followed by a fixed suffix.
                // calculate_remaining_percentage comes from the detail's own
                // getRemainingPercentage.
                val productItem = ProductItem(
                    name = detail.name,
                    price = detail.sell_price,
                    open_price = detail.open_price,
                    imageUrl = imageUrl,
                    id = detail.Id,
                    description = "${someIntValue}人已购买",
                    tag = detail.tag ?: emptyList(),
                    type = detail.type,
                    state = detail.state,
                    sort = detail.sort,
                    blind_box_type = detail.blind_box_type,
                    draw_way = detail.draw_way,
                    calculate_remaining_percentage = detail.getRemainingPercentage()
                )

                productItems.add(productItem)
            }
            
            Log.d("NewHomeFragment", "商品数据准备完成，总数: ${productItems.size}")
            productAdapter?.setData(productItems)
            
            // 根据接口的shop_page_type设置UI显示
            if (pointType == 5) {
                // 接口返回shop_page_type为5时，显示商品标签
                productAdapter?.setPointType(5)
                Log.d("NewHomeFragment", "point_type=5, 显示商品标签")
            } else {
                // 其他情况不显示
                productAdapter?.setPointType(null)
                Log.d("NewHomeFragment", "point_type=$pointType, 不显示商品标签")
            }

        } catch (e: Exception) {
            // On an exception, the grid and the tag mode keep their previous state.
            Log.e("NewHomeFragment", "setupCategoryProductsData error: ${e.message}")
        }
    }
    
    /**
     * Only entries whose jump_address.params.type equals app navigate, passing appJumpUrl to
     * BannerNavigationUtils. A null address, null params or any other type makes the tap do
     * nothing.
     */
    private fun handleBannerClick(bannerData: HomeBannerApi.Bean) {
        Log.d("ddddd", "${bannerData.jump_address}")
        try {
            val jumpAddress = bannerData.jump_address
            
            if (jumpAddress != null) {
                // 检查params字段
                val params = jumpAddress.params
                if (params != null) {
                    if (params.type == "app") {
                        Log.d("ddddd", "${params.appJumpUrl}")
                        // 使用工具类处理跳转
                        BannerNavigationUtils.handleBannerNavigation(
                            context = attachActivity!!,
                            jumpUrl = params.appJumpUrl
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("NewHomeFragment", "处理轮播图点击失败", e)
        }
    }

    /**
     * Both card rows send taps to the same navigation helper. It receives the enum names of the
     * box type and the draw way, which are null when the item has none, plus the item's id and
     * title.
     */
    private fun setupBbtBlindBoxClickEvents() {
        // 爆爆桃专属点击事件处理
        bbtBlindBoxAdapter?.setOnItemClickListener { item, _ ->
            // 使用统一的盲盒跳转工具类
            BlindBoxNavigationUtils.navigateToBlindBoxDetail(
                context = attachActivity!!,
                blindBoxTypeName = item.blind_box_type?.name,
                drawWayName = item.drawWay?.name,
                itemId = item.id,
                itemTitle = item.title
            )
        }
    }

    private fun setupStrategyClickEvents() {
        // 攻略专属点击事件处理
        strategyAdapter?.setOnItemClickListener { item, _ ->
            // 使用统一的盲盒跳转工具类
            BlindBoxNavigationUtils.navigateToBlindBoxDetail(
                context = attachActivity!!,
                blindBoxTypeName = item.blind_box_type?.name,
                drawWayName = item.drawWay?.name,
                itemId = item.id,
                itemTitle = item.title
            )
        }
    }

    /**
     * 开始新人领福利按钮的循环缩放动画
     */
    private fun startNewcomerBenefitAnimation() {
        // Each cycle waits 2000 ms, scales the button to 110% over 1000 ms and back over 1000 ms,
        // so a pulse starts about every 4 seconds. A new cycle is scheduled only while the button
        // is attached to a window.
        btnNewcomerBenefit?.postDelayed({
            if (btnNewcomerBenefit != null) {
                // 放大后再还原
                val animator = btnNewcomerBenefit?.animate()
                    ?.scaleX(1.1f)
                    ?.scaleY(1.1f)
                    ?.setDuration(1000)
                    ?.withEndAction {
                        btnNewcomerBenefit?.animate()
                            ?.scaleX(1.0f)
                            ?.scaleY(1.0f)
                            ?.setDuration(1000)
                            ?.withEndAction {
                                // 循环动画
                                if (btnNewcomerBenefit?.isAttachedToWindow == true) {
                                    startNewcomerBenefitAnimation()
                                }
                            }
                            ?.start()
                    }
                animator?.start()
            }
        }, 2000) // 延迟2秒后再开始动画
    }

    /**
     * 收起头部区域
     */
    private fun collapseHeader() {
        // Calls setExpanded(false) with animation now and again 100 ms later through postDelayed.
        // An exception is only logged, and the header stays as it is.
        try {
            // 使用AppBarLayout的折叠功能来收起头部
            appBarLayout?.let { appBar ->
                // 设置AppBarLayout为折叠状态
                appBar.setExpanded(false, true)
            }
            
            // 延迟后再次折叠，确保生效
            appBarLayout?.postDelayed({
                appBarLayout?.setExpanded(false, true)
            }, 100)
            
            Log.d("NewHomeFragment", "收起头部区域，显示商品")
        } catch (e: Exception) {
            Log.e("NewHomeFragment", "收起头部失败: ${e.message}")
        }
    }
    
    /**
     * 实现 OnScrimsListener 接口
     */
    override fun onScrimsStateChange(layout: XCollapsingToolbarLayout, shown: Boolean) {
        // 深色背景，白色文字
        statusBarConfig.statusBarDarkFont(false).init()
        // shown is only logged. The status bar is set to light icons both when the scrim appears
        // and when it disappears.
        Log.d("NewHomeFragment", "CollapsingToolbar状态变化: shown=$shown")
    }
    
    /**
     * Fragment销毁时清理资源
     */
    override fun onDestroy() {
        Log.d("NewHomeFragment", "onDestroy 开始")

        try {
            // The scrim and banner listeners are cleared before super.onDestroy. Banner cleanup
            // has its own try, so a failure there is logged and the outer flow still reaches
            // super.onDestroy.
            collapsingToolbarLayout?.let { toolbar ->
                toolbar.setOnScrimsListener(null)
            }

            // 清理Banner的循环任务
            bannerHome?.let { banner ->
                try {
                    // 停止轮播
                    banner.stop()
                    banner.setOnBannerListener(null)
                    Log.d("NewHomeFragment", "Banner 清理完成")
                } catch (e: Exception) {
                    Log.d("NewHomeFragment", "清理 Banner 异常: ${e.message}")
                }
            }

            super.onDestroy()
            Log.d("NewHomeFragment", "onDestroy 完成")
        } catch (e: Exception) {
            // If anything in the outer try throws, super.onDestroy is attempted here inside its
            // own try, so a second failure is only logged.
            Log.d("NewHomeFragment", "onDestroy 异常: ${e.message}")
            e.printStackTrace()
            // 即使发生异常，也要确保调用父类的onDestroy
            try {
                super.onDestroy()
            } catch (superException: Exception) {
                Log.d("NewHomeFragment", "super.onDestroy() 异常: ${superException.message}")
            }
        }
    }
    
    /**
     * Fragment恢复时重新启动轮播
     */
    override fun onResume() {
        super.onResume()
        // Restarts the banner auto-play that onPause stopped.
        bannerHome?.start()
        Log.d("NewHomeFragment", "========== onResume 被调用 ==========")
        Log.d("NewHomeFragment", "Fragment实例: ${this.hashCode()}")
        Log.d("NewHomeFragment", "Activity实例: ${getActivity()?.hashCode()}")
        
        // 通知Activity重新检查弹窗状态
        postDelayed({
            // Runs 100 ms after resume. The safe cast skips the call when the host activity is not
            // a HomeActivity.
            Log.d("NewHomeFragment", "Fragment延迟调用弹窗检查")
            (activity as? HomeActivity)?.let { homeActivity ->
                homeActivity.checkFirstTimeDialogs()
            }
        }, 100)
    }

    /**
     * Fragment暂停时停止轮播
     */
    override fun onPause() {
        super.onPause()
        bannerHome?.stop()
    }
    
    /**
     * 设置浮动置顶按钮
     */
    private fun setupFloatTopButton() {
        // 初始隐藏浮动按钮
        ivFloatGoodTop?.visibility = View.GONE
        
        // 设置点击事件
        ivFloatGoodTop?.setOnClickListener {
            // 添加点击动画效果
            it.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .setDuration(100)
                .withEndAction {
                    // Tap feedback scales the button to 80% and back, 100 ms each way, while
                    // scrollToTop starts at the same moment.
                    it.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                .start()
            scrollToTop()
        }
        
        // 监听滚动变化
        setupScrollListener()
    }

    /**
     * 设置滚动监听
     */
    private fun setupScrollListener() {
        // scrollY is in pixels and is converted to dp before it is compared. Example: at density
        // 3.0, a scrollY of 3300 px is 1100 dp, which shows the button, while 2700 px is 900 dp,
        // which hides it.
        nestedScrollView?.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            val density = resources.displayMetrics.density
            val scrollYDp = scrollY / density
            
            // 当滚动超过1000dp时显示浮动按钮
            if (scrollYDp > 1000f) {
                showFloatTopButton()
            } else {
                hideFloatTopButton()
            }
        }
    }
    
    /**
     * 显示浮动按钮
     */
    private fun showFloatTopButton() {
        // The visibility check makes the 300 ms fade-in start only on the first scroll event past
        // the threshold, not on every event.
        ivFloatGoodTop?.let { button ->
            if (button.visibility != View.VISIBLE) {
                button.visibility = View.VISIBLE
                button.alpha = 0f
                button.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .start()
            }
        }
    }
    
    /**
     * 隐藏浮动按钮
     */
    private fun hideFloatTopButton() {
        // The button becomes GONE only when the 300 ms fade ends, so it stays visible and tappable
        // while it fades out.
        ivFloatGoodTop?.let { button ->
            if (button.visibility == View.VISIBLE) {
                button.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        button.visibility = View.GONE
                    }
                    .start()
            }
        }
    }
    
    /**
     * 滚动到页面顶部
     */
    private fun scrollToTop() {
        // Expands the app bar and smooth-scrolls the content to the top; both steps animate, and
        // any exception is ignored.
        try {
            // 展开头部区域
            appBarLayout?.setExpanded(true, true)
            // 滚动到顶部
            nestedScrollView?.smoothScrollTo(0, 0)
        } catch (e: Exception) {
            // 忽略异常
        }
    }
    
    /**
     * 处理商品添加到购物车
     * 盲盒商品（id以BB开头）不支持加入购物车
     */
    private fun handleAddToCart(product: ProductItem) {
        // Blind-box ids stop here with a toast. Any other id leads to a product-detail request
        // and, on success, the add-to-cart dialog.
        Log.d("NewHomeFragment", "添加商品到购物车: ${product.name}(${product.id})")
        
        // 检查是否为盲盒商品
        if (isBlindBoxProduct(product)) {
            Log.d("NewHomeFragment", "盲盒商品不支持添加到购物车")
            toast("盲盒商品请直接购买")
            return
        }
        
        // 显示商品详情弹窗（购物车模式）
        loadProductDetailForCart(product.id)
    }
    
    /**
     * 为购物车加载商品详情
     */
    private fun loadProductDetailForCart(productId: String) {
        // A null body does nothing. Only a failure is reported, as a toast.
        EasyHttp.post(this)
            .api(ShowCommodityApi().apply {
                setCommodityId(productId)
            })
            .request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
                override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>?) {
                    data?.getData()?.let { product ->
                        showAddToCartDialog(product)
                    }
                }

                override fun onFail(e: Exception) {
                    toast("获取商品信息失败，请重试")
                }
            })
    }
    
    /**
     * 显示购物车弹窗
     */
    private fun showAddToCartDialog(product: ShowCommodityApi.Bean) {
        // Builds the dialog from the raw product in add-to-cart mode, with the cached address as
        // its default. The builder is kept in currentProductDetailDialog until the dialog closes.
        currentProductDetailDialog = ProductDetailDialog.Builder(requireContext())
            .setRawProductData(product)
            .setDialogMode(ProductDetailDialog.DialogMode.ADD_TO_CART)
            .setDefaultAddress(cachedSelectedAddress)
            .setListener(object : ProductDetailDialog.OnListener {
                override fun onBuyNow(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                    // 首页不实现购买功能
                }

                override fun onAddToCart(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>) {
                    // 首页添加购物车成功回调
                    toast("已添加到购物车")
                }

                override fun onModifyCartSku(cartItemId: Long, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>, quantity: Int) {
                    // 首页不实现修改购物车功能
                }

                // Replaces the cached address, so the next add-to-cart dialog opened from this
                // fragment starts with it.
                override fun onAddressSelected(address: AddressBean) {
                    // 缓存用户选择的地址
                    cachedSelectedAddress = address
                }

                override fun onClose() {
                    // Cleared on close, so onActivityResult forwards results only while a product
                    // dialog is open.
                    currentProductDetailDialog = null
                }
            })
        currentProductDetailDialog?.show()
    }

    /**
     * 下拉刷新回调
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        Log.d("NewHomeFragment", "下拉刷新首页数据")
        refreshAllData()
    }
    
    /**
     * 刷新所有数据
     */
    private fun refreshAllData() {
        // 计数器：记录完成的刷新任务数，达到目标数后结束刷新
        var completeCount = 0
        // Five refresh requests are started below. Each one calls onRefreshComplete exactly once,
        // from success or failure, so the indicator stops when the count reaches 5.
        val totalRefreshTasks = 5
        
        // completeCount is captured by this lambda, so each pull starts its own count from zero.
        // The product request that the category load chains into is not one of the five, so the
        // indicator can stop before the grid updates.
        val onRefreshComplete: () -> Unit = {
            completeCount++
            if (completeCount >= totalRefreshTasks) {
                refreshLayout?.finishRefresh()
            }
        }
        
        // 开始刷新所有数据，并在每个接口完成后计数
        loadBannerDataWithCallback(onRefreshComplete)      // 刷新Banner数据
        loadAnnouncementDataWithCallback(onRefreshComplete) // 刷新公告数据
        loadBbtBlindBoxDataWithCallback(onRefreshComplete)  // 刷新爆爆桃数据
        loadStrategyDataWithCallback(onRefreshComplete)     // 刷新攻略数据
        loadCategoryDataWithCallback(onRefreshComplete)     // 刷新分类数据（完成后会自动加载商品）
    }
    
    /**
     * 加载优惠券数量
     */
    private fun loadCouponCount() {
        // Fetches the unclaimed coupons, drops expired ones, and opens the coupon dialog when at
        // least one remains. A null or empty list does nothing.
        EasyHttp.post(this)
            .api(CouponsToBeReceivedApi().setUserId(Constants.getCurrentUserId()))
            .request(object : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {
                override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>) {
                    result.getData()?.takeIf { it.isNotEmpty() }?.let { coupons ->
                        // 过滤掉过期的优惠券
                        val validCoupons = coupons.filter { !isCouponExpired(it) }
                        val couponCount = validCoupons.size
                        Log.d("ProfileFragment", "有效优惠券数量: $couponCount")

                        // 如果有可用优惠券，显示新人福利弹窗
                        if (couponCount > 0) {
                            loadCouponsAndShowDialog()
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("ProfileFragment", "获取优惠券数量失败: ${e?.message}")
                }
            })
    }
    
    /**
     * 显示首次用户的优惠券弹窗
     */
    fun showFirstTimeCouponDialog() {
        // stackTrace[3] is read only to name the caller in the log line below.
        val caller = Thread.currentThread().stackTrace[3]
        Log.d("NewHomeFragment", "========== showFirstTimeCouponDialog 被调用 ==========")
        Log.d("NewHomeFragment", "Fragment实例: ${this.hashCode()}")
        Log.d("NewHomeFragment", "调用来源: ${caller.className}.${caller.methodName}:${caller.lineNumber}")
        Log.d("NewHomeFragment", "当前 isCouponDialogShowing: $isCouponDialogShowing")
        Log.d("NewHomeFragment", "当前 hasShownFirstCoupon: ${Constants.hasShownFirstCoupon()}")
        
        // 如果弹窗已经在显示中，跳过
        if (isCouponDialogShowing) {
            Log.d("NewHomeFragment", "优惠券弹窗已在显示中，跳过重复显示")
            return
        }
        
        // 检查是否已经显示过首次优惠券
        val hasShownFirstCoupon = Constants.hasShownFirstCoupon()
        Log.d("NewHomeFragment", "再次检查优惠券状态: $hasShownFirstCoupon")
        if (hasShownFirstCoupon) {
            Log.d("NewHomeFragment", "首次优惠券已显示过，跳过重复显示")
            return
        }
        
        Log.d("NewHomeFragment", "首次用户 - 先检查是否有可用优惠券")
        // The flag is set before the request, so a second call made while the check is pending
        // returns at the guard above.
        isCouponDialogShowing = true
        
        // 首先检查是否有可用优惠券
        EasyHttp.post(this)
            .api(CouponsToBeReceivedApi().setUserId(Constants.getCurrentUserId()))
            .request(object : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {
                override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>) {
                    result.getData()?.takeIf { it.isNotEmpty() }?.let { coupons ->
                        // 过滤掉过期的优惠券
                        val validCoupons = coupons.filter { !isCouponExpired(it) }
                        val couponCount = validCoupons.size
                        Log.d("NewHomeFragment", "首次用户检查到有效优惠券数量: $couponCount")

                        // The dialog opens only when at least one coupon is not expired. On every
                        // other path — no valid coupon, empty data or a failed request — the flag
                        // is cleared, the first coupon is recorded as shown, and the first notice
                        // dialog is tried if it has not been shown yet.
                        if (couponCount > 0) {
                            // 有可用优惠券，显示弹窗
                            showFirstTimeCouponDialogInternal()
                        } else {
                            // 没有可用优惠券，跳过弹窗显示
                            Log.d("NewHomeFragment", "首次用户没有可用优惠券，跳过弹窗显示")
                            isCouponDialogShowing = false
                            // 标记为已显示，避免重复检查
                            Constants.setFirstCouponShown(true)
                            
                            // 检查是否需要显示公告弹窗
                            if (!Constants.hasShownFirstNotice()) {
                                showFirstTimeNoticeDialog()
                            }
                        }
                    } ?: run {
                        // 数据为空，跳过弹窗显示
                        Log.d("NewHomeFragment", "首次用户API返回空数据，跳过弹窗显示")
                        isCouponDialogShowing = false
                        // 标记为已显示，避免重复检查
                        Constants.setFirstCouponShown(true)
                        
                        // 检查是否需要显示公告弹窗
                        if (!Constants.hasShownFirstNotice()) {
                            showFirstTimeNoticeDialog()
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("NewHomeFragment", "首次用户检查优惠券失败: ${e?.message}")
                    // 网络错误，跳过弹窗显示
                    isCouponDialogShowing = false
                    // 标记为已显示，避免重复检查
                    Constants.setFirstCouponShown(true)
                    
                    // 检查是否需要显示公告弹窗
                    if (!Constants.hasShownFirstNotice()) {
                        showFirstTimeNoticeDialog()
                    }
                }
            })
    }
    
    /**
     * 内部方法：显示首次优惠券弹窗
     */
    private fun showFirstTimeCouponDialogInternal() {
        Log.d("NewHomeFragment", "========== showFirstTimeCouponDialogInternal 被调用 ==========")
        Log.d("NewHomeFragment", "Fragment实例: ${this.hashCode()}")
        isCouponDialogShowing = true  // 设置标记：正在显示
        
        val userId = Constants.getCurrentUserId()
        
        NewcomerCouponDialog.Builder(attachActivity!!)
            .setUserId(userId)
            .setListener(object : NewcomerCouponDialog.OnListener {
                override fun onCouponClaimed(coupon: NewcomerCouponBean) {
                    Log.d("NewHomeFragment", "首次领取优惠券成功: ${coupon.title}")
                    toast("领取成功")
                }
                
                override fun onAllCouponsClaimed(coupons: List<NewcomerCouponBean>) {
                    Log.d("NewHomeFragment", "首次批量领取优惠券成功，数量: ${coupons.size}")
                    toast("领取成功")
                }
                
                override fun onClose(dialog: BaseDialog?) {
                    Log.d("NewHomeFragment", "关闭首次优惠券弹窗")
                    // Closing is the only event here that clears the flag, records the first
                    // coupon as shown and moves on to the notice dialog. Claiming coupons alone
                    // only shows a toast.
                    isCouponDialogShowing = false
                    // 标记为已显示，避免重复弹出
                    Constants.setFirstCouponShown(true)
                    
                    // 优惠券弹窗关闭后，检查是否需要显示公告弹窗
                    if (!Constants.hasShownFirstNotice()) {
                        Log.d("NewHomeFragment", "优惠券弹窗关闭后，检查公告弹窗")
                        showFirstTimeNoticeDialog()
                    }
                }
            })
            .loadCouponsAndShow()
    }
    
    /**
     * 显示首次用户的公告弹窗
     */
    fun showFirstTimeNoticeDialog() {
        // Two guards apply: the in-memory flag stops a second dialog while one is open, and the
        // persisted marker stops it once one has been closed. onConfirm only logs; the flag and
        // the marker change only in onClose.
        Log.d("NewHomeFragment", "showFirstTimeNoticeDialog 被调用")
        
        // 如果弹窗已经在显示中，跳过
        if (isNoticeDialogShowing) {
            Log.d("NewHomeFragment", "公告弹窗已在显示中，跳过重复显示")
            return
        }
        
        // 检查是否已经显示过首次公告
        if (Constants.hasShownFirstNotice()) {
            Log.d("NewHomeFragment", "公告弹窗已显示过，跳过重复显示")
            return
        }
        
        Log.d("NewHomeFragment", "显示首次公告弹窗")
        isNoticeDialogShowing = true  // 设置标记：正在显示
        
        NoticeDialog.Builder(attachActivity!!)
            .setListener(object : NoticeDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    Log.d("NewHomeFragment", "确认首次公告弹窗")
                }
                
                override fun onClose(dialog: BaseDialog?) {
                    Log.d("NewHomeFragment", "关闭首次公告弹窗")
                    isNoticeDialogShowing = false
                    // 标记为已显示，避免重复弹出
                    Constants.setFirstNoticeShown(true)
                }
            })
            .show()
    }
    
    /**
     * 检测新优惠券
     */
    fun checkNewCoupons() {
        // Uses the same fetch and expiry filter as the first-time check, but reads and writes no
        // first-time marker. A valid coupon leads to loadCouponsAndShowDialog, whose flag prevents
        // a duplicate dialog.
        Log.d("NewHomeFragment", "检查新优惠券")
        
        // 重新加载优惠券列表并检查是否有新优惠券
        EasyHttp.post(this)
            .api(CouponsToBeReceivedApi().setUserId(Constants.getCurrentUserId()))
            .request(object : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {
                override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>) {
                    result.getData()?.takeIf { it.isNotEmpty() }?.let { coupons ->
                        // 过滤掉过期的优惠券
                        val validCoupons = coupons.filter { !isCouponExpired(it) }
                        val couponCount = validCoupons.size
                        Log.d("NewHomeFragment", "检查到有效新优惠券数量: $couponCount")
                        
                        // 如果有优惠券，显示弹窗
                        if (couponCount > 0) {
                            loadCouponsAndShowDialog()
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("NewHomeFragment", "检查新优惠券失败: ${e?.message}")
                }
            })
    }
    
    /**
     * 判断优惠券是否已过期
     * @param coupon 优惠券信息
     * @return true-已过期，false-未过期
     */
    private fun isCouponExpired(coupon: CouponsToBeReceivedApi.CouponInfo): Boolean {
        // A missing or empty end time counts as not expired. Otherwise the value is parsed as
        // yyyy-MM-dd HH:mm:ss in the device's default time zone and compared with the current
        // time, so an end time even one second in the past counts as expired.
        val effectiveEnd = coupon.effectiveEnd
        if (effectiveEnd == null || effectiveEnd.isEmpty()) {
            Log.d("ProfileFragment", "优惠券${coupon.getName()}没有结束时间，视为未过期")
            return false
        }

        // A value that does not match the pattern throws and is treated as not expired, so such
        // coupons still count as valid in the coupon checks.
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val endTime = dateFormat.parse(effectiveEnd)
            val currentTime = Date()

            val isExpired = endTime?.before(currentTime) ?: false
            Log.d("ProfileFragment", "优惠券${coupon.getName()}结束时间: $effectiveEnd, 是否过期: $isExpired")

            return isExpired
        } catch (e: Exception) {
            Log.e("ProfileFragment", "解析优惠券${coupon.getName()}结束时间失败: ${e.message}")
            // 解析失败时，默认为未过期（避免误判）
            return false
        }
    }

    // 商品详情弹窗回调处理
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // After the base class handles the result, it is forwarded to the open product dialog, if
        // there is one.
        super.onActivityResult(requestCode, resultCode, data)
        currentProductDetailDialog?.handleActivityResult(requestCode, resultCode, data)
    }
    
    /**
     * 加载积分活动数据并跳转到H5页面
     * 从积分活动接口获取"邀请领积分"活动的ID，然后拼接跳转URL
     */
    private fun loadScoreActivityData() {
        // 获取当前日期，格式为 yyyy-MM-dd
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        // The request filters by activity name, state 2 and today's date formatted as yyyy-MM-dd.
        // The response is then filtered by the same name on the client side.
        EasyHttp.post(this)
            .api(
                GetScoreActivityApi()
                    .setActivityName("邀请领积分")
                    .setState(2)
                    .setDateTime(currentDate)  // 传递当前时间
            )
            .request(object : OnHttpListener<HttpData<List<GetScoreActivityApi.Bean>>> {
                override fun onSucceed(result: HttpData<List<GetScoreActivityApi.Bean>>?) {
                    val activityList = result?.getData() ?: emptyList()
                    
                    // 过滤出"邀请领积分"活动
                    val inviteActivity = activityList.filter { it.activityName == "邀请领积分" }
                    
                    // Only the first matching activity's Id is used. It is combined with the
                    // current user id into a page under AppConfig.getHostUrl and opened in
                    // BrowserActivity. No match shows a toast, and a failed request is only
                    // logged.
                    if (inviteActivity.isNotEmpty()) {
                        // 获取第一个活动的ID
                        BrowserActivity.start(attachActivity!!, AppConfig.getHostUrl() + "app_code/?activityId=${inviteActivity.firstOrNull()?.Id}&userId=${Constants.getCurrentUserId()}")

                    } else {
                        toast("未获取到邀请活动")
                    }
                }
                
                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "积分活动数据加载失败", e)
                }
            })
    }
}
