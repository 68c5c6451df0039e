/*
 * Builds a bottom-anchored blind-box detail dialog that shows one prize's price, description, main
 * image, vertical image gallery and a collapsible specification list. The Builder's init sets the
 * layout, size, click handlers and both RecyclerViews; setProductData then stores the product,
 * fills every view through updateUI and, when a single-box id is present, starts a probability
 * request. A successful response rewrites the description with the prize type's probability and,
 * for presale items, a shipping date and an image tag. The builder's fields (the current product,
 * the expansion flag and the two adapters) are shared between these steps, and the network
 * callback reads whichever product was set most recently.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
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

/**
 * 盲盒详情对话框
 * 显示盲盒商品的详细信息
 */
class BlindBoxDetailDialog {

    /**
     * 商品数据类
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
        val isLast: Boolean = false, // 是否为最后一个商品
        val isGlobal: Boolean = false, // 是否为全部商品
        val prizeType: String = "", // 奖品类型
        val singleboxId: String = "", // 单盒ID，用于查询概率
        val price: Double = 0.0, // 商品价格
        val skuImgPath: List<String> = emptyList(), // SKU图片列表
        val commodityImgPath: List<String> = emptyList(), // 商品图片列表
        val specification: String = "", // 规格信息（JSON 或按行分隔的文本）
        // 单抽价格
        val open_price: Double? = 0.0,
        val show_price: Boolean = true,
        val show_price_in_detail: Boolean = true,
        val state: Int = 0,     //1 为预售标签
        val presale_date: String = ""
    )

    /**
     * Constructing the builder lays out and sizes the dialog. Content arrives later through
     * setProductData, which can be called again: each call re-renders all sections and may start
     * another probability request.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * In the shown code this is read only by the close button, after the dialog has been
         * dismissed. It stays null unless setListener is called.
         */
        private var listener: OnListener? = null
        /**
         * Holds the product from the latest setProductData call. The probability callback reads
         * this field rather than the argument it was started with.
         */
        private var productData: ProductData? = null
        /**
         * Filled only from a non-null successful probability response.
         */
        private var probabilityData: BlindBoxProbabilityApi.Bean? = null

        // 控件
        private val closeImageView by lazy { findViewById<ImageView>(R.id.iv_blind_box_detail_close) }
        /**
         * Each view is looked up lazily on first access, and the first access happens after init
         * has called setContentView. Every lookup is treated as nullable, so a view missing from
         * the layout only skips the code that would use it.
         */
        private val ivProductImage by lazy { findViewById<ImageView>(R.id.iv_product_image) }
        private val tvProductDescription by lazy { findViewById<TextView>(R.id.tv_product_description) }

        private val tvPrice by lazy { findViewById<TextView>(R.id.tv_price) }
        /**
         * Hosts the product gallery as a vertical list, fed only from commodityImgPath.
         */
        private val rcvImages by lazy { findViewById<RecyclerView>(R.id.rcv_imsges) }

        // new views for specification list
        private val llSpecificationContainer by lazy { findViewById<LinearLayout>(R.id.ll_specification_container) }
        /**
         * Shows an up icon while the list is expanded and a down icon while it is collapsed, and
         * is kept in step with isSpecificationExpanded.
         */
        private val ivSpecificationToggle by lazy { findViewById<ImageView>(R.id.iv_specification_toggle) }
        /**
         * This list is visible only while the specification section is expanded.
         */
        private val rvSkuUnitList by lazy { findViewById<RecyclerView>(R.id.rv_sku_unit_list) }
        /**
         * Wraps the price row. It is hidden whenever the price should not be shown in the detail
         * view.
         */
        private val llPrice by lazy { findViewById<LinearLayout>(R.id.ll_price) }

        /**
         * Created once in initSpecificationUI, and its data is replaced on each
         * setupSpecification.
         */
        private var specificationAdapter: ProductSpecificationAdapter? = null
        /**
         * Flipped by toggleSpecification, and reset to false each time setupSpecification finds at
         * least one entry.
         */
        private var isSpecificationExpanded: Boolean = false

        /**
         * Normally created in initRecyclerView. setupImageList creates another one only if this is
         * still null.
         */
        private var imageListAdapter: ImageListAdapter? = null




        /**
         * The content view must come first because the lazy view fields resolve against it. The
         * dialog fills the screen width and takes 70% of the height. For example, a 1080×2400
         * screen gives a 1080×1680 dialog.
         */
        init {
            setContentView(R.layout.blind_box_detail_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)

            // 设置对话框大小
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            // 设置对话框宽度为屏幕宽度
            setWidth(screenWidth)

            // The fraction is truncated by toInt. For example, 2340 × 0.7 = 1638.0, which gives
            // 1638 pixels.
            val height = (screenHeight * 0.7 ).toInt()
            setHeight(height)


            // These run before any product data exists, so the lists start empty until
            // setProductData fills them.
            initClickListeners()
            initRecyclerView() // 初始化图片列表
            initSpecificationUI()
        }

        @SingleClick
        private fun initClickListeners() {
            // Dismisses first and then notifies the listener, if one is set.
            closeImageView?.setOnClickListener {
                dismiss()
                listener?.onDialogClose()
            }

            // Tapping anywhere on the container, not only the arrow, toggles the list.
            llSpecificationContainer?.setOnClickListener { toggleSpecification() }
        }

        /**
         * 初始化RecyclerView配置
         */
        private fun initRecyclerView() {
            Log.d("ddddd", "开始初始化图片列表RecyclerView")
            // If the gallery view is absent, this only logs and the adapter stays null until
            // setupImageList creates one.
            rcvImages?.let { recyclerView ->
                Log.d("ddddd", "RecyclerView不为空，开始设置")
                // 配置RecyclerView为垂直线性布局
                recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

                // 性能优化设置
                recyclerView.setHasFixedSize(true)
                recyclerView.setItemViewCacheSize(20) // 增加缓存大小，提高响应速度
                // Nested scrolling is disabled here, but setupImageList turns it back on when data
                // arrives.
                recyclerView.setNestedScrollingEnabled(false)

                // 设置RecyclerView的其他性能属性
                recyclerView.setItemViewCacheSize(10) // 设置视图缓存大小
                // Caps pooled views of type 0 at 20. setupImageList later lowers this cap to 15.
                recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20) // 设置回收池大小

                // 添加item间距
                if (recyclerView.itemDecorationCount == 0) { // 避免重复添加装饰器
                    // The count guard keeps spacing from stacking when setupImageList calls this
                    // method again to restore a missing adapter.
                    recyclerView.addItemDecoration(object : androidx.recyclerview.widget.RecyclerView.ItemDecoration() {
                        override fun getItemOffsets(
                            outRect: android.graphics.Rect,
                            view: android.view.View,
                            parent: androidx.recyclerview.widget.RecyclerView,
                            state: androidx.recyclerview.widget.RecyclerView.State
                        ) {
                            // The first item gets no top gap, and every later item gets dp_8 above
                            // it. For example, positions 0, 1 and 2 get 0, dp_8 and dp_8. A view
                            // without an adapter position (-1) also gets no gap.
                            val position = parent.getChildAdapterPosition(view)
                            if (position > 0) {
                                outRect.top = context.resources.getDimensionPixelSize(R.dimen.dp_8) // 每item间隔8dp
                            }
                        }
                    })
                }

                // 初始化适配器
                if (imageListAdapter == null) {
                    Log.d("ddddd", "创建新的图片列表适配器")
                    // The adapter is reused across repeated initialisations, so data already set
                    // on it is kept.
                    imageListAdapter = ImageListAdapter(context)
                }

                // 设置适配器
                recyclerView.setAdapter(imageListAdapter)
                Log.d("ddddd", "RecyclerView初始化完成，使用垂直线性布局")
            } ?: run {
                Log.d("ddddd", "RecyclerView为null，无法初始化")
            }
        }


        /**
         * Returns the builder so calls can be chained.
         */
        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * Renders synchronously from the data first, so the dialog has a basic description even if
         * the probability request fails or never starts.
         */
        fun setProductData(data: ProductData): Builder {
            Log.d("ddddd", "设置商品数据: ${data.productName}")
            this.productData = data
            updateUI(data)
            // 查询盲盒概率信息
            if(data.singleboxId.length>0) {
                // With the default empty id, no request is made and the description keeps its
                // initial form, without probability or presale text.
                queryBlindBoxProbability(data.singleboxId)
            }

            return this
        }

        /**
         * 更新UI显示
         */
        private fun updateUI(data: ProductData) {
            // Fills price, description, main image, gallery and specifications in that order. None
            // of these steps depends on another, except that the initial description must exist
            // before the asynchronous update replaces it.
            Log.d("ddddd", "=== BlindBoxDetailDialog 开始更新UI ===")
            Log.d("ddddd", "商品名称: ${data.productName}")
            Log.d("ddddd", "商品价格: ${data.price}")
            Log.d("ddddd", "SKU图片列表数量: ${data.skuImgPath.size}")
            Log.d("ddddd", "商品图片列表数量: ${data.commodityImgPath.size}")
            Log.d("ddddd", "规格信息: ${data.specification}")
            
            // 设置价格显示
            setupPriceDisplay(data)

            // 初始化商品描述（在概率查询之前）
            setInitialProductDescription(data)

            // 设置商品主图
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
            // The price appears only when show_price is true and price > 0. For example, a price
            // of 0.0 hides both views whatever the flags say.
            Log.d("ddddd", "设置商品价格显示: ${data.price}")
            if (data.show_price && data.price > 0) {
                if (data.show_price_in_detail) {
                    // Only tvPrice gets the formatted text. llPrice is just made visible around
                    // it.
                    val priceText = com.quavobex.taole.utils.TextFormatUtils.formatSimplePrice(data.price)
                    tvPrice?.text = priceText
                    tvPrice?.visibility = View.VISIBLE
                    llPrice?.visibility = View.VISIBLE
                    Log.d("ddddd", "价格显示设置完成: $priceText")
                } else {
                    // In this branch only the container is hidden, and tvPrice's own visibility is
                    // left as it was.
                    llPrice?.visibility = View.GONE
                }
            } else {
                tvPrice?.visibility = View.GONE
                llPrice?.visibility = View.GONE
                Log.d("ddddd", "价格无效，隐藏价格显示")
            }
        }

        /**
         * 设置初始商品描述
         */
        private fun setInitialProductDescription(data: ProductData) {
            // isLast is checked before isGlobal, so a product with both flags gets the last-drawer
            // wording. A null open_price is formatted as 0.0.
            val description = if (data.isLast) {
                "${data.productName}（单抽价格${TextFormatUtils.formatSmartNumber(data.open_price?:0.0)}元，非卖品，随全部赏品抽完后送给最后1个抽赏的用户。）"
            } else if (data.isGlobal) {
                "${data.productName}（单抽价格${TextFormatUtils.formatSmartNumber(data.open_price?:0.0)}元，非卖品，随全部赏品抽完后随机选择1个抽赏过的用户进行送出。）"
            } else {
                "${data.productName}（单抽价格${TextFormatUtils.formatSmartNumber(data.open_price?:0.0)}元）"
            }
            // This text is temporary: a successful probability response replaces it, and only that
            // later path adds probability or presale details.
            tvProductDescription?.text = description
            Log.d("ddddd", "初始商品描述设置完成: $description")
        }

        /**
         * 加载主要产品图片
         */
        private fun loadMainProductImage(data: ProductData) {
            // 使用SKU图片列表中的第一张作为主图
            val mainImageUrl = data.skuImgPath.firstOrNull() ?: ""
            // The main image comes from the first SKU image, not from imageUrl. If the list is
            // empty, nothing is loaded and the view keeps whatever it already showed.
            Log.d("ddddd", "主图片URL: '$mainImageUrl'")

            // 使用Glide加载图片
            if (mainImageUrl.isNotEmpty()) {
                Log.d("ddddd", "开始加载主图片")
                // Corners are rounded with the dp_20 dimension, truncated to whole pixels.
                ivProductImage?.let { imageView ->
                    GlideApp.with(context)
                        .load(mainImageUrl)
                        .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(R.dimen.dp_20).toInt())))
                        .into(imageView)
                }
            }
        }

        /**
         * 设置图片列表
         */
        private fun setupImageList(data: ProductData) {
            // Only commodityImgPath feeds the gallery. The other lists are logged here but not
            // displayed by it.
            Log.d("ddddd", "开始设置图片列表，商品名称: ${data.productName}")
            Log.d("ddddd", "商品图片列表数量: ${data.commodityImgPath.size}")
            Log.d("ddddd", "SKU图片列表数量: ${data.skuImgPath.size}")
            Log.d("ddddd", "默认图片URL: ${data.imageUrl}")
            
            // 详细打印图片URL列表
            data.commodityImgPath.forEachIndexed { index, url ->
                Log.d("ddddd", "商品图片[${index}]: $url")
            }
            data.skuImgPath.forEachIndexed { index, url ->
                Log.d("ddddd", "SKU图片[${index}]: $url")
            }
            
            // 确保RecyclerView已初始化
            val recyclerView = rcvImages
            // Without the gallery view, nothing below runs and the image data is dropped.
            if (recyclerView == null) {
                Log.d("ddddd", "RecyclerView未初始化，跳过图片列表设置")
                return
            }
            
            // 确保适配器已设置
            if (recyclerView?.adapter == null) {
                Log.d("ddddd", "RecyclerView适配器未设置，重新初始化")
                // This rebuilds the layout manager, spacing and adapter. The spacing is not
                // duplicated, thanks to the decoration-count guard.
                initRecyclerView()
            }
            
            // 恢复RecyclerView的正常属性
            recyclerView?.apply {
                // 确保RecyclerView有固定大小
                setHasFixedSize(true)
                // 设置RecyclerView的嵌套滚动
                setNestedScrollingEnabled(true)
                // 增加缓存大小，提高响应速度
                setItemViewCacheSize(10)
                // 设置回收池大小
                recycledViewPool.setMaxRecycledViews(0, 15)
                // 确保LayoutManager支持预取
                (layoutManager as? androidx.recyclerview.widget.LinearLayoutManager)?.apply {
                    // Prefetch applies only when the layout manager is a LinearLayoutManager,
                    // which initRecyclerView installs. It lets up to 3 upcoming items be prepared
                    // during idle frames.
                    isItemPrefetchEnabled = true
                    initialPrefetchItemCount = 3
                }
                // 设置ItemAnimator为null以提高性能
                itemAnimator = null
                // With itemAnimator set to null, data changes redraw immediately without change
                // animations.
                Log.d("ddddd", "RecyclerView性能配置完成")
            }

            // 为图片列表适配器设置数据
            // 使用商品图片列表作为图片列表，过滤掉空字符串
            val imageList = if (data.commodityImgPath.isNotEmpty()) {
                // Blank entries are removed. For example, ["a", " ", ""] becomes ["a"], and a list
                // of only blanks ends up empty, which hides the gallery.
                Log.d("ddddd", "使用商品图片列表，数量: ${data.commodityImgPath.size}")
                data.commodityImgPath.filter { it.isNotBlank() }
            } else {
                Log.d("ddddd", "所有图片都为空，使用空列表")
                emptyList()
            }
            
            Log.d("ddddd", "最终图片列表数量: ${imageList.size}")
            imageList.forEachIndexed { index, url ->
                Log.d("ddddd", "最终图片[${index}]: $url")
            }
            
            // 设置RecyclerView显示状态
            if (imageList.isNotEmpty()) {
                Log.d("ddddd", "最终图片列表不为空，显示RecyclerView，图片数量: ${imageList.size}")
                // The gallery is shown only when at least one non-blank URL remains.
                rcvImages?.visibility = View.VISIBLE
                
                // 确保适配器已初始化并设置监听器
                if (imageListAdapter == null) {
                    Log.d("ddddd", "图片列表适配器未初始化，重新初始化")
                    // This branch runs only when no adapter exists yet. The load and click
                    // listeners are attached only here, so an adapter created in initRecyclerView
                    // has none of them.
                    imageListAdapter = ImageListAdapter(context)

                    // 设置图片加载监听器
                    imageListAdapter?.setOnImageLoadListener(object : ImageListAdapter.OnImageLoadListener {
                        override fun onLoadStarted(position: Int, imageUrl: String) {
                            Log.d("ddddd", "图片开始加载: position=$position, url=$imageUrl")
                        }
                        override fun onLoadSuccess(position: Int, imageUrl: String) {
                            Log.d("ddddd", "图片加载成功: position=$position, url=$imageUrl")
                        }
                        override fun onLoadFailed(position: Int, imageUrl: String, error: String?) {
                            Log.d("ddddd", "图片加载失败: position=$position, url=$imageUrl, error=$error")
                        }
                    })

                    // 设置点击监听器
                    imageListAdapter?.setOnItemClickListener { imageUrl, position ->
                        Log.d("ddddd", "点击图片: position=$position, url=$imageUrl")
                    }
                    
                    // The adapter is set only when it was newly created here. Otherwise the one
                    // already attached receives the data.
                    rcvImages?.setAdapter(imageListAdapter)
                }
                
                Log.d("ddddd", "开始设置适配器数据")
                // Replaces the adapter's list with the filtered URLs.
                imageListAdapter?.setImageData(imageList)
                
                // 验证数据是否设置成功
                Log.d("ddddd", "图片列表适配器数据设置完成，适配器项目数量: ${imageListAdapter?.itemCount}")
                
                // 强制刷新RecyclerView
                rcvImages?.post {
                    // Posting delays the refresh until after the current layout pass, so the
                    // visibility change and new data are in place first. The list is then
                    // refreshed and scrolled back to the first image.
                    Log.d("ddddd", "强制刷新RecyclerView布局")

                    // 重新计算布局
                    imageListAdapter?.forceRefresh()
                    rcvImages?.requestLayout()
                    rcvImages?.invalidate()
                    rcvImages?.scrollToPosition(0) // 滚动到顶部

                    // 添加布局完成监听器
                    rcvImages?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // The listener removes itself on its first call, so each post runs
                            // this check only once.
                            rcvImages?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            Log.d("ddddd", "RecyclerView布局完成")
                            Log.d("ddddd", "RecyclerView高度: ${rcvImages?.height}")
                            Log.d("ddddd", "RecyclerView宽度: ${rcvImages?.width}")
                            Log.d("ddddd", "RecyclerView可见性: ${rcvImages?.visibility}")
                            Log.d("ddddd", "适配器项目数量: ${imageListAdapter?.itemCount}")
                            Log.d("ddddd", "RecyclerView子视图数量: ${rcvImages?.childCount}")
                            
                            // 检查RecyclerView是否真的显示了内容
                            if (rcvImages?.childCount == 0 && (imageListAdapter?.itemCount ?: 0) > 0) {
                                // If the adapter reports items but no child views were laid out,
                                // one more notifyDataSetChanged is posted. That retry does not
                                // register another layout listener.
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
                // Hiding the gallery leaves the adapter's previous data in place.
                rcvImages?.visibility = View.GONE
            }
            
            Log.d("ddddd", "图片列表设置完成")
        }

        /**
         * 查询盲盒概率信息
         */
        private fun queryBlindBoxProbability(singleboxId: String) {
            Log.d("ddddd", "开始查询盲盒概率，盲盒ID: $singleboxId")
            
            // The request is tied to the context only if that context is a LifecycleOwner;
            // otherwise null is passed.
            EasyHttp.post(context as? LifecycleOwner)
                .api(BlindBoxProbabilityApi().setSingleboxId(singleboxId))
                .request(object : OnHttpListener<BlindBoxProbabilityApi.Bean> {
                    // A null result is ignored, and the initial description stays in place.
                    override fun onSucceed(result: BlindBoxProbabilityApi.Bean?) {
                        Log.d("ddddd", "盲盒概率查询成功")
                        result?.let { bean ->
                            probabilityData = bean  // 设置概率数据到成员变量
                            Log.d("ddddd", "概率数据状态: ${bean.state}")
                            Log.d("ddddd", "概率数据所有键: ${bean.keys}")
                            Log.d("ddddd", "概率数据内容: $bean")

                            // 打印每个赏品类型的概率和数量
                            bean.getAllPrizeTypes().forEach { prizeType ->
                                val probability = bean.getProbabilityString(prizeType)
                                val count = bean.getPrizeCount(prizeType)
                                Log.d("ddddd", "赏品类型: $prizeType, 概率: $probability, 数量: $count")
                            }
                            
                            // 更新当前商品描述
                            productData?.let { product ->
                                Log.d("ddddd", "当前商品的prizeType: ${product.prizeType}")
                                // Uses the product current at callback time, which may differ from
                                // the one that started the request if setProductData was called
                                // again.
                                updateProductDescription(product, bean)
                            }
                        }
                    }

                    // On failure the initial description remains and the presale tag is never
                    // added.
                    override fun onFail(e: Exception?) {
                        Log.d("ddddd", "盲盒概率查询失败: ${e?.message}")
                        // 不显示错误提示，保持静默处理
                    }
                })
        }

        /**
         * 更新商品描述
         */
        private fun updateProductDescription(productData: ProductData, probabilityData: BlindBoxProbabilityApi.Bean) {
            // Rebuilds the description from the same three cases as the initial text. The only
            // difference is the plain case: it quotes the probability string whenever prizeType is
            // non-empty. For example, "1.5%" becomes …获得概率约为"1.5%"）。, and a null probability
            // leaves the quotes empty.
            Log.d("ddddd", "更新商品描述，商品类型: ${productData.prizeType}")
            Log.d("ddddd", "更新商品描述，商品类型: ${productData.state}")
            val description = if (productData.isLast) {
                "${productData.productName}（单抽价格${TextFormatUtils.formatSmartNumber(productData.open_price?:0.0)}元，非卖品，随全部赏品抽完后送给最后1个抽赏的用户。）"
            } else if (productData.isGlobal) {
                "${productData.productName}（单抽价格${TextFormatUtils.formatSmartNumber(productData.open_price?:0.0)}元，非卖品，随全部赏品抽完后随机选择1个抽赏过的用户进行送出。）"
            } else {
                if (productData.prizeType.length > 0) {
                    val probability = probabilityData.getProbabilityString(productData.prizeType) ?: ""
                    "${productData.productName}（单抽价格${TextFormatUtils.formatSmartNumber(productData.open_price?:0.0)}元，获得概率约为\"" + probability + "\"）。"

                } else {
                    "${productData.productName}（单抽价格${TextFormatUtils.formatSmartNumber(productData.open_price?:0.0)}元）"
                }
            }

            // Presale handling (state 1) exists only on this path, so the shipping date and tag
            // appear only after a successful probability response.
            if(productData.state == 1){
                // An empty presale date keeps the description unchanged. Otherwise the date,
                // converted by toFriendlyDate, is appended after it.
                if(TextUtils.isEmpty(productData.presale_date)){
                    tvProductDescription?.text = description
                }else {
                    tvProductDescription?.text =
                        description + "该物品预计" + productData.presale_date.toFriendlyDate() + "发货"
                }

                // The presale marker is an image tag that uses the presale drawable, with a right
                // margin of 2.
                val tagConfig = TagConfig(Type.IMAGE)
                tagConfig.imageResource = R.drawable.product_deyail_name_presale_ic
                tagConfig.marginRight = 2
                // The tag is added right after the text is set, so it applies to the newly set
                // description.
                tvProductDescription?.addTag(tagConfig) // 添加预售图片标签
            }else{
                // Non-presale products get the plain description with no tag.
                tvProductDescription?.text = description
            }



            Log.d("ddddd", "商品描述更新完成: $description")
        }

        /**
         * 初始化规格列表 UI 和交互
         */
        private fun initSpecificationUI() {
            // Runs once from init, so the adapter and the single divider decoration are each
            // created only once.
            specificationAdapter = ProductSpecificationAdapter(context)
            rvSkuUnitList?.layoutManager = LinearLayoutManager(context)
            rvSkuUnitList?.adapter = specificationAdapter
            
            // 添加分割线
            val dividerItemDecoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
            rvSkuUnitList?.addItemDecoration(dividerItemDecoration)
            
            Log.d("ddddd", "规格UI初始化完成")
        }

        /**
         * 解析并设置规格信息
         */
        private fun setupSpecification(data: ProductData) {
            Log.d("ddddd", "设置规格信息: '${data.specification}'")
            Log.d("ddddd", "规格信息是否为空: ${data.specification.isEmpty()}")
            Log.d("ddddd", "规格信息是否为空白: ${data.specification.isBlank()}")
            
            // Text that is only whitespace counts as no specification, and the whole section is
            // hidden.
            if (data.specification.isNotEmpty() && !data.specification.isBlank()) {
                llSpecificationContainer?.visibility = View.VISIBLE
                // Parsing can still produce an empty list, for example from "{}".
                val specList = parseSpecificationToList(data.specification)
                Log.d("ddddd", "解析后的规格列表数量: ${specList.size}")
                
                if (specList.isNotEmpty()) {
                    // Every new product starts collapsed, even if the previous one was left
                    // expanded.
                    specificationAdapter?.setData(specList.toMutableList())
                    // 默认折叠显示
                    isSpecificationExpanded = false
                    rvSkuUnitList?.visibility = View.GONE
                    updateSpecificationToggleIcon()
                    Log.d("ddddd", "规格信息设置完成，规格数量: ${specList.size}，默认折叠显示")
                } else {
                    // 解析后没有数据，隐藏规格区域
                    Log.d("ddddd", "解析后的规格列表为空，隐藏规格容器")
                    // Both the container and the list are hidden, so no empty header is left
                    // behind.
                    llSpecificationContainer?.visibility = View.GONE
                    rvSkuUnitList?.visibility = View.GONE
                }
            } else {
                // 没有规格信息，隐藏规格区域
                Log.d("ddddd", "规格信息为空，隐藏规格容器")
                llSpecificationContainer?.visibility = View.GONE
                rvSkuUnitList?.visibility = View.GONE
            }
        }

        /**
         * 将规格字符串解析成 List<ProductSpecificationBean>
         * 规格格式: "{"规格":"6.5*12.5CM"}" 或类似格式
         */
        private fun parseSpecificationToList(specification: String): List<ProductSpecificationBean> {
            // First tries to read the text as a JSON object, turning each key and its getString
            // value into one entry. For example, {"规格":"6.5*12.5CM"} gives one entry, titled 规格,
            // with value 6.5*12.5CM.
            Log.d("ddddd", "解析规格字符串: $specification")
            try {
                // 尝试解析JSON格式
                val jsonObject = org.json.JSONObject(specification)
                val result = mutableListOf<ProductSpecificationBean>()
                
                // 遍历JSON对象的所有键值对
                jsonObject.keys().forEach { key ->
                    val value = jsonObject.getString(key)
                    result.add(ProductSpecificationBean(key, value))
                }
                
                Log.d("ddddd", "JSON格式解析成功，规格数量: ${result.size}")
                return result
            } catch (e: Exception) {
                // Any exception from the JSON parse, such as plain text or a JSON array, falls
                // back to line mode.
                Log.d("ddddd", "非JSON格式，按行分割处理")
                // 如果不是JSON格式，按行分割处理
                return specification.split("\n", "\\n")
                    .filter { it.isNotBlank() }
                    .map { line ->
                        // 尝试按冒号或横线分割
                        val parts = line.split(":", "：", "-", limit = 2).map { it.trim() }
                        // Lines split on a real newline or on a literal backslash followed by n,
                        // and blank lines are dropped. Each line then splits once, at the earliest
                        // ":", "：" or "-". For example, "尺寸: 6-8cm" gives title 尺寸 with value
                        // 6-8cm, and ":x" gives an empty title with value x.
                        if (parts.size >= 2) {
                            val title = parts[0]
                            // With a limit of 2 there are at most two parts, so this is simply the
                            // text after the first separator.
                            val value = parts.drop(1).joinToString(" ")
                            ProductSpecificationBean(title, value)
                        } else {
                            // 如果没有分隔符，整行作为内容
                            val trimmedLine = line.trim()
                            // A line with no separator gets the fixed title 规格, with the trimmed
                            // line as its value.
                            ProductSpecificationBean("规格", trimmedLine)
                        }
                    }
            }
        }

        /**
         * Flips the flag and then applies it to both the list's visibility and the arrow, so the
         * two always match.
         */
        private fun toggleSpecification() {
            isSpecificationExpanded = !isSpecificationExpanded
            Log.d("ddddd", "切换规格展开状态: $isSpecificationExpanded")
            rvSkuUnitList?.visibility = if (isSpecificationExpanded) View.VISIBLE else View.GONE
            updateSpecificationToggleIcon()
        }

        private fun updateSpecificationToggleIcon() {
            // Derives the icon only from the current flag, so calling this again after any change
            // keeps the icon correct.
            val iconRes = if (isSpecificationExpanded) R.drawable.product_detail_sku_unit_up_ic else R.drawable.product_detail_sku_unit_down_ic
            ivSpecificationToggle?.setImageResource(iconRes)
            Log.d("ddddd", "更新规格图标，展开状态: $isSpecificationExpanded")
        }
    }

    /**
     * 对话框事件监听器
     */
    interface OnListener {
        /**
         * 买它事件（盲盒操作）
         */
        fun onBuyNowClick(productData: ProductData)

        /**
         * 选择扭蛋事件（盲盒操作）
         */
        fun onSelectBoxClick()

        /**
         * 关闭对话框事件
         */
        fun onDialogClose()
    }
}
