/*
 * Builds a bottom-sheet dialog that shows one blind-box prize: a main image, a description line,
 * an optional price row, a vertical list of detail images and a collapsible specification list.
 * The Builder inflates the layout and sets up click handlers, the image list and the specification
 * list in its init block. setProductData then fills each section from a ProductData and, when a
 * box id is present, starts a probability request whose success rewrites the description with the
 * prize's odds. The Builder keeps the last ProductData, the last probability Bean and the expanded
 * flag as state shared by these paths.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.bean.ProductSpecificationBean
import com.quavobex.taole.ext.toFriendlyDate
import com.quavobex.taole.http.api.product.BlindBoxProbabilityApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.ui.adapter.ImageListAdapter
import com.quavobex.taole.ui.adapter.ProductSpecificationAdapter
import com.quavobex.taole.utils.TextFormatUtils
import org.json.JSONObject

/**
 * Holds no state of its own; it only groups the listener contract, the data record and the Builder
 * that creates the dialog.
 */
class TradeBlindBoxDetailDialog {

    /**
     * Supplied through setListener; in this code the close button calls onDialogClose right after
     * dismissing the dialog.
     */
    interface OnListener {
        fun onDialogClose()
        fun onSelectBoxClick()
        fun onBuyNowClick(productData: ProductData)
    }

    /**
     * Immutable input to setProductData. The fields read here are: show_price and price for the
     * price row; productName, isLast, isGlobal, prizeType, open_price, state and presale_date for
     * the description; the first skuImgPath entry for the main image; commodityImgPath for the
     * image list; specification for the spec section; and singleboxId to decide whether odds are
     * fetched.
     */
    data class ProductData(
        val currentBox: Int,
        val totalBox: Int,
        val remainingDraw: Int,
        val totalDraw: Int,
        val imageUrl: String,
        val productName: String,
        val drawCount: Int,
        val itemCount: Int,
        val description: String,
        val isLast: Boolean = false, // 是否是最后一抽
        val isGlobal: Boolean = false,
        val prizeType: String = "", // 商品的prize_type字段
        val singleboxId: String = "", // 盲盒ID，用于查询概率
        val price: Double = 0.0, // 商品价格
        val skuImgPath: List<String> = emptyList(), // SKU图片列表
        val commodityImgPath: List<String> = emptyList(), // 商品详情图片路径列表
        val specification: String = "", // 规格信息
        val open_price: Double? = 0.0,//开箱价
        val show_price: Boolean = false,//是否显示价格
        val state: Int = 0,   //状态 ( 0：正常 ，  1：预售 )
        val presale_date: String = "",    //  预售物品的预计发货日期
    )

    /**
     * Every view property below is looked up lazily from the content view, so setContentView must
     * run before anything reads them; that is why it is the first call in init.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var listener: OnListener? = null
        /**
         * Set by setProductData and read again when the probability response arrives, so the odds
         * text always uses the product that was set most recently.
         */
        private var productData: ProductData? = null
        /**
         * Updated on each successful probability response; the description itself is built from
         * the response argument, not from this field.
         */
        private var probabilityData: BlindBoxProbabilityApi.Bean? = null
        /**
         * A lazy lookup runs on first access; if the id is absent from the layout the property
         * stays null, and every use below is null-safe.
         */
        private val closeImageView: ImageView? by lazy { findViewById(R.id.iv_blind_box_detail_close) }

        // 布局控件
        private val ivProductImage: ImageView? by lazy { findViewById(R.id.iv_product_image) }
        private val tvProductDescription: TextView? by lazy { findViewById(R.id.tv_product_description) }
        private val tvPrice: TextView? by lazy { findViewById(R.id.tv_price) }
        private val rcvImages: RecyclerView? by lazy { findViewById(R.id.rcv_imsges) }
        private val llSpecificationContainer: LinearLayout? by lazy { findViewById(R.id.ll_specification_container) }
        private val ivSpecificationToggle: ImageView? by lazy { findViewById(R.id.iv_specification_toggle) }
        private val rvSkuUnitList: RecyclerView? by lazy { findViewById(R.id.rv_sku_unit_list) }
        private val llPrice: LinearLayout? by lazy { findViewById(R.id.ll_price) }

        // 适配器
        private var imageListAdapter: ImageListAdapter?=null
        /**
         * Created once in initSpecificationUI; later calls to setupSpecification only replace its
         * data.
         */
        private var specificationAdapter: ProductSpecificationAdapter? = null

        // 规格展开状态
        private var isSpecificationExpanded = false

        init {
            // Must come before the helpers at the end of init, because they read the lazy view
            // properties that resolve against this layout.
            setContentView(R.layout.trade_blind_box_detail_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM) // 从底部滑出动画
            setGravity(Gravity.BOTTOM) // 从底部显示
            setCancelable(true) // 可以点击外部关闭
            // Full screen width; the height is 70% of the screen, e.g. 2400 px tall gives (2400 *
            // 0.7).toInt() = 1680 px.
            setWidth(context.resources.displayMetrics.widthPixels)
            setHeight((context.resources.displayMetrics.heightPixels * 0.7).toInt())
            // Click handlers, then the image list, then the spec list; all three only touch views,
            // so no product data is needed yet.
            initClickListeners()
            initRecyclerView()
            initSpecificationUI()
        }

    /**
     * 初始化图片列表RecyclerView
     */
    private fun initRecyclerView() {

        // 调试信息：确保RecyclerView被正确初始化
        Log.d("ddddd", "开始初始化图片列表RecyclerView")

        // If the layout has no image list view, setup is skipped and only a log line is written.
        rcvImages?.let { recyclerView ->
            Log.d("ddddd", "RecyclerView不为空，开始设置")

            // 使用垂直线性布局管理器
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

            // 优化性能
            recyclerView.setHasFixedSize(true)
            recyclerView.setItemViewCacheSize(20)
            // Nested scrolling is off here, but setupImageList turns it back on each time product
            // data is applied.
            recyclerView.setNestedScrollingEnabled(false)
            recyclerView.setItemViewCacheSize(10)
            // View type 0 may keep up to 20 recycled views; setupImageList later lowers this to
            // 15.
            recyclerView.recycledViewPool.setMaxRecycledViews(0, 20)

            // 添加间距装饰
            if (recyclerView.itemDecorationCount == 0) {
                // The count check stops repeated calls (setupImageList calls this method again
                // when the adapter is missing) from stacking several spacing decorations.
                recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        val position = parent.getChildAdapterPosition(view)
                        // Only items after the first get dp_8 above them, so the spacing appears
                        // between images and never above the first one; a view with no adapter
                        // position (-1) gets no offset either.
                        if (position > 0) {
                            outRect.top = context.resources.getDimensionPixelSize(R.dimen.dp_8)
                        }
                    }
                })
            }

            // 创建适配器
            if (imageListAdapter == null) {
                Log.d("ddddd", "创建新的图片列表适配器")
                // The adapter is built once and kept, so a second call reattaches the same
                // instance instead of replacing it.
                imageListAdapter = ImageListAdapter(context)
            }
            recyclerView.adapter = imageListAdapter

            Log.d("ddddd", "RecyclerView初始化完成，使用垂直线性布局")
        } ?: run {
            Log.d("ddddd", "RecyclerView为null，无法初始化")
        }
    }
    /**
     * 初始化点击事件监听器
     */
    @SingleClick
        private fun initClickListeners() {

            // 关闭按钮点击事件
            closeImageView?.setOnClickListener {
                // Dismisses first and then notifies; the null-safe call means closing still works
                // when no listener was set.
                dismiss()
                listener?.onDialogClose()
            }

            // 规格项点击事件
            llSpecificationContainer?.setOnClickListener {
                // Tapping anywhere on the specification header toggles the list below it.
                toggleSpecification()
            }
        }
        /**
         * The listener is read when a click happens, so it may be set before or after
         * setProductData.
         */
        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }


        /**
         * Fills the UI synchronously and then starts the optional network request, so the plain
         * name is visible before any odds arrive.
         */
        fun setProductData(data: ProductData): Builder {
            Log.d("ddddd", "设置商品数据: ${data.productName}")
            productData = data
            updateUI(data)

            // 如果有盲盒ID，查询盲盒概率
            if (data.singleboxId.isNotEmpty()) {
                queryBlindBoxProbability(data.singleboxId)
            }

            return this
        }


        /**
         * 根据商品数据更新UI
         */
        private fun updateUI(data: ProductData) {
            // The step order below matters: the description is set to the bare name before any
            // network work, so it is never blank while the odds are loading.
            Log.d("ddddd", "=== BlindBoxDetailDialog 开始更新UI ===")
            Log.d("ddddd", "商品名称: ${data.productName}")
            Log.d("ddddd", "商品价格: ${data.price}")
            Log.d("ddddd", "SKU图片列表数量: ${data.skuImgPath.size}")
            Log.d("ddddd", "商品图片列表数量: ${data.commodityImgPath.size}")
            Log.d("ddddd", "规格信息: ${data.specification}")

            // 设置价格显示
            setupPriceDisplay(data)

            // 设置商品描述
            setInitialProductDescription(data)

            // 加载主图 - 使用SKU图片列表的第一张
            loadMainProductImage(data)

            // 设置图片列表
            setupImageList(data)

            // 设置规格信息
            setupSpecification(data)

            Log.d("ddddd", "=== BlindBoxDetailDialog UI更新完成 ===")
        }

        /**
         * 设置价格显示
         */
        private fun setupPriceDisplay(data: ProductData) {
            Log.d("ddddd", "设置商品价格显示: ${data.price}")
            // Only show_price decides visibility; the price value is not checked, so show_price =
            // true with price 0.0 still shows the formatted zero.
            if(data.show_price){
                val formattedPrice = TextFormatUtils.formatSimplePrice(data.price)
                tvPrice?.text = formattedPrice
                tvPrice?.visibility = View.VISIBLE
                llPrice?.visibility = View.VISIBLE
                Log.d("ddddd", "价格显示设置完成: $formattedPrice")
            }else{
                tvPrice?.visibility = View.GONE
                llPrice?.visibility = View.GONE
                Log.d("ddddd", "价格无效，隐藏价格显示")
            }

        }


        /**
         * 设置初始商品描述（不包含概率信息）
         */
        private fun setInitialProductDescription(data: ProductData) {
            // 立即显示基本商品名称，避免显示"加载中..."
            tvProductDescription?.text = data.productName
        }

        /**
         * 加载主商品图片
         */
        private fun loadMainProductImage(data: ProductData) {
            // 使用SKU图片列表的第一张作为主图
            val mainImageUrl = if (data.skuImgPath.isNotEmpty()) {
                // Only the first SKU image is used as the main image; the imageUrl field is not
                // used here.
                data.skuImgPath.first()
            } else {
                // 如果没有SKU图片，不使用默认图片URL（因为这个通常是占位符或错误URL）
                ""
            }

            Log.d("ddddd", "主图片URL: '$mainImageUrl'")

            // With no URL, no request is made and the image view is not cleared.
            if (mainImageUrl.isNotEmpty()) {
                Log.d("ddddd", "开始加载主图片")
                // The corner radius is the dp_20 dimension converted to whole pixels, and it is
                // applied through Glide before the image is set into the view.
                ivProductImage?.let { imageView ->
                    GlideApp.with(context)
                        .load(mainImageUrl)
                        .transform(
                            MultiTransformation<Bitmap>(
                                RoundedCorners(
                                    context.resources.getDimension(R.dimen.dp_20).toInt())
                            )
                        )
                        .into(imageView)
                }
            }
        }

        /**
         * 设置图片列表
         */
        private fun setupImageList(data: ProductData) {
            Log.d("ddddd", "开始设置图片列表，商品名称: ${data.productName}")
            Log.d("ddddd", "商品图片列表数量: ${data.commodityImgPath.size}")
            Log.d("ddddd", "SKU图片列表数量: ${data.skuImgPath.size}")
            Log.d("ddddd", "默认图片URL: ${data.imageUrl}")

            // 详细输出每张图片的URL
            data.commodityImgPath.forEachIndexed { index, url ->
                Log.d("ddddd", "商品图片[$index]: $url")
            }
            data.skuImgPath.forEachIndexed { index, url ->
                Log.d("ddddd", "SKU图片[$index]: $url")
            }

            // 检查RecyclerView是否已初始化
            if (rcvImages == null) {
                // Without the list view there is nothing to fill, so the method returns before
                // touching any adapter.
                Log.d("ddddd", "RecyclerView未初始化，跳过图片列表设置")
                return
            }

            // 确保RecyclerView已初始化
            if (rcvImages?.adapter == null) {
                // The adapter is reattached here if it is missing, which is safe because the
                // decoration check in initRecyclerView prevents duplicate spacing.
                Log.d("ddddd", "RecyclerView适配器未设置，重新初始化")
                initRecyclerView()
            }

            // 确保RecyclerView的性能优化设置是正确的
            rcvImages?.apply {
                // 确保RecyclerView已经优化
                setHasFixedSize(true)
                // This re-enables nested scrolling that initRecyclerView disabled, so the image
                // list can scroll inside the sheet once data is shown.
                setNestedScrollingEnabled(true)
                // 确保缓存设置正确
                setItemViewCacheSize(10)
                // This lowers the pool limit for view type 0 from 20 to 15.
                recycledViewPool.setMaxRecycledViews(0, 15)

                // 设置预加载
                (layoutManager as? LinearLayoutManager)?.apply {
                    // 启用预加载
                    setItemPrefetchEnabled(true)
                    // 设置预加载数量
                    setInitialPrefetchItemCount(3)
                }

                // 添加额外的性能优化
                itemAnimator = null // 禁用动画，提升性能
            }

            // 设置图片列表，优先显示详情图
            val imageList = if (data.commodityImgPath.isNotEmpty()) {
                // 使用商品图片列表（详情图），过滤掉空白地址
                Log.d("ddddd", "使用商品图片列表，数量: ${data.commodityImgPath.size}")
                // Blank entries are dropped, e.g. ["a", "", " ", "b"] becomes ["a", "b"]; SKU
                // images are never used as a fallback for this list.
                data.commodityImgPath.filter { it.isNotBlank() }
            } else {
                // 如果详情图为空，使用空列表
                Log.d("ddddd", "所有图片都为空，使用空列表")
                // With no detail images the list ends up empty, which hides the list view below.
                emptyList<String>()
            }

            Log.d("ddddd", "最终图片列表数量: ${imageList.size}")
            imageList.forEachIndexed { index, url ->
                Log.d("ddddd", "最终图片[$index]: $url")
            }

            // An input made only of blank URLs also ends up here as empty and hides the list.
            if (imageList.isNotEmpty()) {
                Log.d("ddddd", "最终图片列表不为空，显示RecyclerView，图片数量: ${imageList.size}")
                // 显示RecyclerView
                rcvImages?.visibility = View.VISIBLE

                // 确保adapter已初始化
                if (imageListAdapter == null) {
                    Log.d("ddddd", "图片列表适配器未初始化，重新初始化")
                    // This branch runs only when no adapter exists yet; the load and click
                    // callbacks attached here only write log lines.
                    imageListAdapter = ImageListAdapter(context).apply {
                        setOnImageLoadListener(object : ImageListAdapter.OnImageLoadListener {
                            override fun onLoadStarted(position: Int, imageUrl: String) {
                                Log.d(
                                    "ddddd",
                                    "图片开始加载: position=$position, url=$imageUrl"
                                )
                            }

                            override fun onLoadSuccess(position: Int, imageUrl: String) {
                                Log.d(
                                    "ddddd",
                                    "图片加载成功: position=$position, url=$imageUrl"
                                )
                            }

                            override fun onLoadFailed(position: Int, imageUrl: String, error: String?) {
                                Log.d(
                                    "ddddd",
                                    "图片加载失败: position=$position, url=$imageUrl, error=$error"
                                )
                            }
                        })
                        setOnItemClickListener { imageUrl, position ->
                            Log.d(
                                "ddddd",
                                "点击图片: position=$position, url=$imageUrl"
                            )
                        }
                    }
                    rcvImages?.adapter = imageListAdapter
                }

                Log.d("ddddd", "开始设置适配器数据")

                // The filtered list replaces whatever the adapter held before.
                imageListAdapter?.setImageData(imageList)

                Log.d("ddddd", "图片列表适配器数据设置完成，适配器项目数量: ${imageListAdapter?.itemCount}")

                // 强制刷新RecyclerView，确保所有图片都能正确显示
                rcvImages?.post {
                    Log.d("ddddd", "强制刷新RecyclerView布局")
                    // 确保数据正确绑定
                    imageListAdapter?.forceRefresh()
                    // 强制重新布局
                    rcvImages?.requestLayout()
                    rcvImages?.invalidate()

                    // 滚动到顶部
                    rcvImages?.scrollToPosition(0)

                    // 添加布局观察者，确保布局完成后再次刷新
                    rcvImages?.viewTreeObserver?.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            rcvImages?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            Log.d("ddddd", "RecyclerView布局完成")
                            Log.d("ddddd", "RecyclerView高度: ${rcvImages?.height}")
                            Log.d("ddddd", "RecyclerView宽度: ${rcvImages?.width}")
                            Log.d("ddddd", "RecyclerView可见性: ${rcvImages?.visibility}")
                            Log.d("ddddd", "适配器项目数量: ${imageListAdapter?.itemCount}")
                            Log.d("ddddd", "RecyclerView子视图数量: ${rcvImages?.childCount}")

                            // 检查是否有显示异常，如果有则进行修复
                            if (rcvImages?.childCount == 0 && imageListAdapter?.itemCount ?: 0 > 0) {
                                Log.d("ddddd", "检测到显示异常，尝试再次刷新")
                                rcvImages?.post {
                                    imageListAdapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    })
                }
            } else {
                Log.d("ddddd", "最终图片列表为空，隐藏RecyclerView")
                // 隐藏RecyclerView
                rcvImages?.visibility = View.GONE
            }

            Log.d("ddddd", "图片列表设置完成")
        }

        /**
         * 根据商品数据更新描述（包含概率信息）
         */
        private fun updateProductDescription(productData: ProductData, probabilityData: BlindBoxProbabilityApi.Bean) {
            Log.d("ddddd", "更新商品描述，商品类型: ${productData.prizeType}")
            Log.d("ddddd", "更新商品描述，商品类型: ${productData.state}")
            val description = when {
                // The branches are checked in order, so a prize that is both isLast and isGlobal
                // gets the last-draw text; a null open_price is formatted as 0.0.
                productData.isLast -> {
                    "${productData.productName}（单抽价格${TextFormatUtils.formatSmartNumber(productData.open_price ?: 0.0)}元，非卖品，随全部赏品抽完后送给最后1个抽赏的用户。）"

                }
                productData.isGlobal -> {
                    "${productData.productName}（单抽价格${TextFormatUtils.formatSmartNumber(productData.open_price ?: 0.0)}元，非卖品，随全部赏品抽完后随机选择1个抽赏过的用户进行送出。）"

                }
                // Only a non-empty prizeType shows odds; other prizes show just the name and the
                // single-draw price.
                productData.prizeType.isNotEmpty() -> {


                    // If the Bean has no entry for this prize type, the odds appear as empty
                    // quotes in the text.
                    val probability = probabilityData.getProbabilityString(productData.prizeType) ?: ""
                    "${productData.productName}（单抽价格${TextFormatUtils.formatSmartNumber(productData.open_price ?: 0.0)}元，获得概率约为\"$probability\"）。"
                }
                else -> {
                    "${productData.productName}（单抽价格${TextFormatUtils.formatSmartNumber(productData.open_price ?: 0.0)}元）"

                }
            }
            // For presale items (state 1) the friendly delivery date is appended and an image tag
            // using the presale drawable is added to the text view; for any other state the plain
            // description is set.
            if(productData.state==1){
                tvProductDescription?.setText( description+"该物品预计${productData.presale_date.toFriendlyDate()}发货")
                val config = TagConfig(Type.IMAGE)
                config.setImageResource(R.drawable.product_deyail_name_presale_ic) // 或 AssetFileImage
                config.setMarginRight(2)
                tvProductDescription?.addTag(config)
            }else{
                tvProductDescription?.setText(description)
            }


            Log.d("ddddd", "商品描述更新完成: $description")
        }


        /**
         * 查询盲盒概率信息
         */
        private fun queryBlindBoxProbability(singleboxId: String) {
            Log.d("ddddd", "开始查询盲盒概率，盲盒ID: $singleboxId")

            // 不显示加载指示器，静默加载

            EasyHttp.post(context as? LifecycleOwner)
                .api(BlindBoxProbabilityApi().setSingleboxId(singleboxId))
                .request(object : OnHttpListener<BlindBoxProbabilityApi.Bean> {
                    override fun onSucceed(result: BlindBoxProbabilityApi.Bean?) {
                        Log.d("ddddd", "盲盒概率查询成功")

                        // A null result leaves both probabilityData and the description unchanged.
                        result?.let { data ->
                            probabilityData = data
                            Log.d("ddddd", "概率数据状态: ${data.state}")
                            Log.d("ddddd", "概率数据所有键: ${data.keys}")
                            Log.d("ddddd", "概率数据内容: $data")

                            // 输出所有赏品类型的概率
                            data.getAllPrizeTypes().forEach { prizeType ->
                                val probability = data.getProbabilityString(prizeType)
                                val count = data.getPrizeCount(prizeType)
                                Log.d("ddddd", "赏品类型: $prizeType, 概率: $probability, 数量: $count")
                            }

                            // 更新商品描述
                            productData?.let { product ->
                                Log.d("ddddd", "当前商品的prizeType: ${product.prizeType}")
                                // The description is rebuilt from the product current at arrival
                                // time together with this response.
                                updateProductDescription(product, data)
                            }

                        }
                    }
                    // On failure the description keeps the plain name set by
                    // setInitialProductDescription.
                    override fun onFail(e: Exception?) {
                        Log.d("ddddd", "盲盒概率查询失败: ${e?.message}")
                        // 查询失败时不显示错误提示，保持默认描述
                    }
                })
        }

        /**
         * 初始化规格UI组件
         */
        private fun initSpecificationUI() {
            // 初始化规格适配器
            specificationAdapter = ProductSpecificationAdapter(context)

            // 设置规格列表RecyclerView
            rvSkuUnitList?.apply {
                // The default LinearLayoutManager lays out the spec rows vertically, and each row
                // is separated by a divider.
                layoutManager = LinearLayoutManager(context)
                adapter = specificationAdapter
                // 添加分割线
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            }

            Log.d("ddddd", "规格UI初始化完成")
        }

        /**
         * 设置规格信息
         */
        private fun setupSpecification(data: ProductData) {
            Log.d("ddddd", "设置规格信息: '${data.specification}'")
            Log.d("ddddd", "规格信息是否为空: ${data.specification.isEmpty()}")
            Log.d("ddddd", "规格信息是否为空白: ${data.specification.isBlank()}")

            // 检查是否有规格信息
            if (data.specification.isEmpty() || data.specification.isBlank()) {
                Log.d("ddddd", "规格信息为空，隐藏规格容器")
                llSpecificationContainer?.visibility = View.GONE
                rvSkuUnitList?.visibility = View.GONE
                return
            }

            // 显示规格容器
            llSpecificationContainer?.visibility = View.VISIBLE

            // 解析规格信息
            val specList = parseSpecificationToList(data.specification)
            Log.d("ddddd", "解析后的规格列表数量: ${specList.size}")

            if (specList.isNotEmpty()) {
                val limitedSpecList = specList
                // 设置数据到适配器
                specificationAdapter?.setData(limitedSpecList.toMutableList())

                // 默认折叠状态
                isSpecificationExpanded = false
                rvSkuUnitList?.visibility = View.GONE
                updateSpecificationToggleIcon()

                Log.d("ddddd", "规格信息设置完成，规格数量: ${limitedSpecList.size}，默认折叠显示")
            } else {
                Log.d("ddddd", "解析后的规格列表为空，隐藏规格容器")
                // 如果规格列表为空，隐藏规格容器
                llSpecificationContainer?.visibility = View.GONE
                rvSkuUnitList?.visibility = View.GONE
            }
        }

        /**
         * 将规格字符串解析为规格列表
         */
        private fun parseSpecificationToList(specification: String): List<ProductSpecificationBean> {
            Log.d("ddddd", "解析规格字符串: $specification")

            // JSON is tried first: each key of the object becomes one row, with its value read
            // through getString, e.g. {"size":"M","color":"red"} gives two rows. Any exception,
            // including input that is not a JSON object, falls through to line-based parsing.
            return try {
                // 尝试解析JSON格式的规格数据
                val jsonObject = JSONObject(specification)
                val specList = mutableListOf<ProductSpecificationBean>()

                jsonObject.keys().forEach { key ->
                    val value = jsonObject.getString(key)
                    specList.add(ProductSpecificationBean(key, value))
                }

                Log.d("ddddd", "JSON格式解析成功，规格数量: ${specList.size}")
                specList
            } catch (e: Exception) {
                // 非JSON格式，按行分割处理
                Log.d("ddddd", "非JSON格式，按行分割处理")
                // Lines are split on a real newline or on the two-character text backslash-n, and
                // blank lines are dropped.
                specification.split("\n", "\\n")
                    .filter { it.isNotBlank() }
                    .map { line ->
                        val parts = line.split(":", "：", "-", limit = 2).map { it.trim() }
                        if (parts.size >= 2) {
                            // With limit = 2 there are never more than two parts, so the value is
                            // exactly the text after the first delimiter.
                            ProductSpecificationBean(parts[0], parts.drop(1).joinToString(" "))
                        } else {
                            // A line with no delimiter becomes a row with the fixed label shown
                            // here and the whole trimmed line as its value.
                            ProductSpecificationBean("规格", line.trim())
                        }
                    }
            }
        }

        /**
         * 切换规格展开状态
         */
        private fun toggleSpecification() {
            isSpecificationExpanded = !isSpecificationExpanded
            Log.d("ddddd", "切换规格展开状态: $isSpecificationExpanded")

            // Only the list's visibility changes; the header container stays visible in both
            // states.
            rvSkuUnitList?.visibility = if (isSpecificationExpanded) {
                View.VISIBLE
            } else {
                View.GONE
            }

            updateSpecificationToggleIcon()
        }

        /**
         * 更新规格切换图标
         */
        private fun updateSpecificationToggleIcon() {
            // The up icon means the list is expanded and the down icon means it is collapsed;
            // setupSpecification and toggleSpecification both call this method after changing the
            // flag.
            val iconRes = if (isSpecificationExpanded) {
                R.drawable.product_detail_sku_unit_up_ic
            } else {
                R.drawable.product_detail_sku_unit_down_ic
            }
            ivSpecificationToggle?.setImageResource(iconRes)
            Log.d("ddddd", "更新规格图标，展开状态: $isSpecificationExpanded")
        }

    }

}
