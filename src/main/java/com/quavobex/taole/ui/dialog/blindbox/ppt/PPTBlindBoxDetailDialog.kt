/*
 * Builds a bottom-sheet dialog that shows one blind-box prize: its price, a generated description,
 * a main image, a vertical list of product images and a collapsible list of specifications.
 * Callers create the Builder, which inflates the layout, sizes the sheet and wires the lists in
 * its init block, and then call setProductData. setProductData fills every section at once and,
 * when a box id is present, sends a network request. When that request succeeds, the description
 * is rebuilt with the real initial probability instead of the "未知" placeholder. The Builder holds
 * the current product, the specification expand state and the last probability response, and it
 * reuses them between these steps.
 */
package com.quavobex.taole.ui.dialog.blindbox.ppt

import android.content.Context
import android.graphics.Rect
import android.text.SpannableString
import android.text.TextUtils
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
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.bean.ProductSpecificationBean
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.ext.toFriendlyDate
import com.quavobex.taole.http.api.product.InitProbabilityApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.ImageListAdapter
import com.quavobex.taole.ui.adapter.ProductSpecificationAdapter
import com.quavobex.taole.utils.TextFormatUtils
import org.json.JSONObject

/**
 * @描述 抽赏详情弹框
 */
class PPTBlindBoxDetailDialog {
    
    /**
     * Holds the values the dialog reads for one prize. isLast and isGlobal select the non-sale
     * description wording, and isLast is checked first. A non-empty singleboxId starts the
     * probability request. prizeType is the key used to look up that probability. A null
     * open_price is shown as 0.0. state 1 marks a presale item, which gets a tag icon and, when
     * presale_date is not empty, an expected shipping date.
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
        val isLast: Boolean = false,
        val isGlobal: Boolean = false,
        val prizeType: String = "", // 奖励类型
        val singleboxId: String = "", // 盲盒ID
        val price: Double = 0.0, // 商品价格
        val skuImgPath: List<String> = emptyList(), // SKU图片列表
        val commodityImgPath: List<String> = emptyList(),
        val specification: String = "", // 规格信息
        val open_price: Double? = 0.0, // 开启价格
        val show_price: Boolean = true, // 是否显示价格
        val show_price_in_detail: Boolean = true, // 详情页是否显示价格
        val state: Int = 0, // 商品状态：0=普通商品，1=预售商品
        val presale_date: String = "" // 预售日期
    )

    /**
     * Callbacks for the host screen; the close button calls onDialogClose after the dialog has
     * already been dismissed.
     */
    interface OnListener {
        fun onDialogClose()
        fun onSelectBoxClick()
        fun onBuyNowClick(productData: ProductData)
    }

    /**
     * Each view field is resolved lazily on first access. This works only because the init block
     * calls setContentView before any of them is touched, and reading a view before the layout is
     * set would return null.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val closeImageView by lazy { findViewById<ImageView>(R.id.iv_blind_box_detail_close) }
        private val ivProductImage by lazy { findViewById<ImageView>(R.id.iv_product_image) }
        private val tvProductDescription by lazy { findViewById<TextView>(R.id.tv_product_description) }
        private val tvPrice by lazy { findViewById<TextView>(R.id.tv_price) }

        // 图片列表RecyclerView
        val rcvImages by lazy { findViewById<RecyclerView>(R.id.rcv_imsges) }
        
        // 规格UI组件
        private val llSpecificationContainer by lazy { findViewById<LinearLayout>(R.id.ll_specification_container) }
        private val ivSpecificationToggle by lazy { findViewById<ImageView>(R.id.iv_specification_toggle) }
        private val rvSkuUnitList by lazy { findViewById<RecyclerView>(R.id.rv_sku_unit_list) }
        /**
         * The title gets the black stroke effect once, in init, and is not changed afterwards.
         */
        private val titleTextView by lazy { findViewById<ShapeTextView>(R.id.tv_win_record_title) }
        private val llPrice by lazy { findViewById<LinearLayout>(R.id.ll_price) }

        /**
         * Set through setListener and may stay null, so every callback is invoked through a safe
         * call.
         */
        private var listener: OnListener? = null
        /**
         * Created in initRecyclerView if it is null, and reused on every later setProductData
         * call.
         */
        var imageListAdapter: ImageListAdapter? = null
        /**
         * Stored before the probability request starts, because the request callback reads this
         * field to rebuild the description.
         */
        private var productData: ProductData? = null
        
        // 规格适配器
        private var specificationAdapter: ProductSpecificationAdapter? = null
        /**
         * Reset to false each time specification data is set, and flipped only by
         * toggleSpecification.
         */
        private var isSpecificationExpanded = false // 规格列表展开状态

        /**
         * Holds the last successful probability response; a failed request leaves the previous
         * value in place.
         */
        private var initProbabilityData: InitProbabilityApi.Bean? = null

        /**
         * The order matters here: the layout must be inflated before the lazy view fields are read
         * further down in init.
         */
        init {
            setContentView(R.layout.ppt_blind_box_detail_dialog)
            setAnimStyle(AnimAction.Companion.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
            
            // 设置对话框高度为屏幕高度的70%
            val displayMetrics = context.resources.displayMetrics
            val screenHeight = displayMetrics.heightPixels
            // Example: on a screen 2400 px tall the dialog is 1680 px tall, and it always spans
            // the full screen width.
            val dialogHeight = (screenHeight * 0.7).toInt() // 70%高度
            
            setWidth(displayMetrics.widthPixels) // 宽度为屏幕宽度
            setHeight(dialogHeight) // 高度为屏幕高度的70%
            
            // 应用描边效果到标题
            titleTextView?.applyTextStrokeBlackEffect()
            
            // These calls only wire views and adapters; no product data exists yet, so the lists
            // start out empty.
            initClickListeners()
            initRecyclerView()
            initSpecificationUI()
        }

        @SingleClick
        private fun initClickListeners() {
            // Dismisses the dialog first and then notifies the listener.
            closeImageView?.setOnClickListener {
                dismiss()
                listener?.onDialogClose()
            }

            // 规格展开/收起功能
            llSpecificationContainer?.setOnClickListener {
                // Clicking anywhere on the specification container expands or collapses the list
                // under it.
                toggleSpecification()
            }
        }

        /**
         * Sets up the image list once. It can run again from setupImageList if the list has no
         * adapter, so the spacing decoration and the adapter creation are both guarded against
         * being repeated.
         */
        private fun initRecyclerView() {
            Log.d("ddddd", "开始初始化图片列表RecyclerView")
            
            // 优先确保RecyclerView正确初始化
            rcvImages?.let { recyclerView ->
                Log.d("ddddd", "RecyclerView不为空，开始设置")
                
                // 使用垂直线性布局来显示图片
                recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                
                // 设置RecyclerView的性能优化属性
                recyclerView.setHasFixedSize(true) // 固定大小优化
                recyclerView.setItemViewCacheSize(20) // 增加缓存大小
                recyclerView.setNestedScrollingEnabled(false) // 禁用嵌套滚动优化
                
                // 优化RecyclerView的性能
                recyclerView.setItemViewCacheSize(10) // 缓存大小
                // Raises the recycled-view pool limit for view type 0 only.
                recyclerView.recycledViewPool.setMaxRecycledViews(0, 20) // 增加回收池大小
                
                // 添加分割线
                if (recyclerView.itemDecorationCount == 0) {
                    // The count check stops a second initRecyclerView call from stacking another
                    // spacing decoration, which would double the gap between images.
                    recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                        override fun getItemOffsets(
                            outRect: Rect,
                            view: View,
                            parent: RecyclerView,
                            state: RecyclerView.State
                        ) {
                            // Only items after the first get the dp_8 top offset, so gaps appear
                            // between images and not above the first one. A view with no adapter
                            // position yields -1 and gets no offset either.
                            val position = parent.getChildAdapterPosition(view)
                            if (position > 0) { // 不是第一个item才添加顶部间距
                                outRect.top = context.resources.getDimensionPixelSize(R.dimen.dp_8)
                            }
                        }
                    })
                }
                
                // 确保适配器已经初始化，初始化时不设置数据，等待setProductData调用时再设置
                if (imageListAdapter == null) {
                    Log.d("ddddd", "创建新的图片列表适配器")
                    // Created with no data; setImageData in setupImageList fills it later.
                    imageListAdapter = ImageListAdapter(context)
                }
                
                // 设置适配器到RecyclerView
                recyclerView.adapter = imageListAdapter
                
                Log.d("ddddd", "RecyclerView初始化完成，使用垂直线性布局")
            } ?: run {
                Log.d("ddddd", "RecyclerView为null，无法初始化")
            }
        }

        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * The main entry point after construction. It can be chained with setListener and called
         * again to show a different product.
         */
        fun setProductData(data: ProductData): Builder {
            Log.d("ddddd", "设置商品数据: ${data.productName}")
            
            // The field is set before updateUI and before the request, so a fast response still
            // finds the product it belongs to.
            this.productData = data
            updateUI(data)
            
            // 如果 singleboxId 不为空，查询泡泡桃初始概率
            if (data.singleboxId.isNotEmpty()) {
                // With an empty id no request is sent, and the description keeps the "未知"
                // probability text.
                queryBlindBoxProbability(data.singleboxId)
            }
            
            return this
        }

        /**
         * Fills each section from the same data; none of these steps depends on another step's
         * result.
         */
        private fun updateUI(data: ProductData) {
            Log.d("ddddd", "=== BlindBoxDetailDialog 开始更新UI ===")
            Log.d("ddddd", "商品名称: ${data.productName}")
            Log.d("ddddd", "商品价格: ${data.price}")
            Log.d("ddddd", "SKU图片列表数量: ${data.skuImgPath.size}")
            Log.d("ddddd", "商品图片列表数量: ${data.commodityImgPath.size}")
            Log.d("ddddd", "规格信息: ${data.specification}")
            
            // 统一设置价格显示
            setupPriceDisplay(data)

            // 设置商品描述
            setInitialProductDescription(data)

            // 加载主图片
            loadMainProductImage(data)

            // 设置图片列表
            setupImageList(data)

            // 设置规格信息
            setupSpecification(data)

            Log.d("ddddd", "=== BlindBoxDetailDialog UI更新完成 ===")
        }
        
        private fun setupPriceDisplay(data: ProductData) {
            Log.d("ddddd", "设置商品价格显示: ${data.price}")
            
            // The price row is shown only when show_price is true, price is above 0 and
            // show_price_in_detail is true. When only show_price_in_detail is false, just the
            // container is hidden and tvPrice keeps its old visibility. Example: a price of 0.0
            // hides both views whatever the flags say.
            if (data.show_price && data.price > 0) {
                // 根据 show_price_in_detail 控制价格覆盖层的显示/隐藏
                if (data.show_price_in_detail) {
                    // 显示价格覆盖层
                    lateinit var formattedPrice: SpannableString
                    formattedPrice = TextFormatUtils.formatSimplePrice(data.price)
                    tvPrice?.text = formattedPrice
                    tvPrice?.visibility = View.VISIBLE
                    llPrice?.visibility = View.VISIBLE
                    Log.d("ddddd", "价格显示设置完成: $formattedPrice")
                } else {
                    // 隐藏价格覆盖层
                    llPrice?.visibility = View.GONE
                }
            } else {
                // 价格无效或为0，隐藏价格显示
                tvPrice?.visibility = View.GONE
                llPrice?.visibility = View.GONE
                Log.d("ddddd", "价格无效，隐藏价格显示")
            }
        }
        
        /**
         * 初始化商品描述
         */
        private fun setInitialProductDescription(data: ProductData) {
            // This is the first version of the description. Last and global prizes use the
            // non-sale wording with itemCount, and every other prize shows its single-draw price
            // and totalDraw with the probability marked unknown.
            // updateProductDescriptionWithInitApi builds the same text with the real probability
            // once the request returns.
            var initialDescription = if (data.isLast) {
                "${data.productName}（共${data.itemCount}件，非卖品，随全部赏品抽完后随机选择1个抽赏过的用户进行送出。）"
            } else if (data.isGlobal) {
                "${data.productName}（共${data.itemCount}件，非卖品，随全部赏品抽完后随机选择1个抽赏过的用户进行送出。）"
            } else {
                // A null open_price is formatted as 0.0, so the text still shows a price.
                val priceText = TextFormatUtils.formatSmartNumber(data.open_price ?: 0.0)
                "${data.productName}（单抽价格${priceText}元，初始获得概率:未知）本池初始商品总数${data.totalDraw}件。(奖池抽取过程中实际概率会发生变化)。"
            }
            // For presale items the expected shipping date is added only when presale_date is not
            // empty, and the raw string is passed through toFriendlyDate first.
            if (data.state == 1) {
                if (!TextUtils.isEmpty( data.presale_date)) {
                    val dateFriendly = data.presale_date.toFriendlyDate()
                    tvProductDescription?.setText(  "$initialDescription" +  "该物品预计"+ dateFriendly+ "发货")
                } else {
                    tvProductDescription?.setText(initialDescription)
                }

                // The presale image tag is added after the text is set, so it goes onto the final
                // description.
                var tagConfig = TagConfig(com.view.text.config.Type.IMAGE)
                tagConfig.setImageResource(R.drawable.product_deyail_name_presale_ic)
                tagConfig.setMarginRight(2)
                tvProductDescription?.addTag(tagConfig)
            }else{
                tvProductDescription?.setText(initialDescription)
            }

            Log.d("ddddd", "初始商品描述设置完成: $initialDescription")
        }
        
        /**
         * The main image is always the first SKU image. The image list, by contrast, comes from
         * commodityImgPath. When no SKU image exists, nothing is loaded and the view keeps
         * whatever it showed before.
         */
        private fun loadMainProductImage(data: ProductData) {
            val skuImageUrl = data.skuImgPath.firstOrNull() ?: ""
            Log.d("ddddd", "主图片URL: '$skuImageUrl'")
            if (skuImageUrl.isNotEmpty()) {
                Log.d("ddddd", "开始加载主图片")
                ivProductImage?.let { imageView ->
                    GlideApp.with(context)
                        .load(skuImageUrl)
                        .into(imageView)
                }
            }
        }

        /**
         * Fills the vertical image list. It makes sure the list has an adapter, adjusts its
         * scrolling and prefetch settings, and then either shows the filtered images or hides the
         * list. After the data is set, a posted task refreshes the list and checks once, after the
         * next layout, that rows were actually created.
         */
        private fun setupImageList(data: ProductData) {
            Log.d("ddddd", "开始设置图片列表，商品名称: ${data.productName}")
            Log.d("ddddd", "商品图片列表数量: ${data.commodityImgPath.size}")
            Log.d("ddddd", "SKU图片列表数量: ${data.skuImgPath.size}")
            Log.d("ddddd", "默认图片URL: ${data.imageUrl}")
            
            // 打印所有图片URL用于调试
            data.commodityImgPath.forEachIndexed { index, url ->
                Log.d("ddddd", "商品图片[$index]: $url")
            }
            data.skuImgPath.forEachIndexed { index, url ->
                Log.d("ddddd", "SKU图片[$index]: $url")
            }
            
            // 确保RecyclerView已经初始化
            if (rcvImages == null) {
                Log.d("ddddd", "RecyclerView未初始化，跳过图片列表设置")
                return
            }
            
            // 确保RecyclerView适配器已经设置
            if (rcvImages?.adapter == null) {
                Log.d("ddddd", "RecyclerView适配器未设置，重新初始化")
                // Re-runs the setup if the adapter was detached; the guards in initRecyclerView
                // keep this from duplicating anything.
                initRecyclerView()
            }
            
            // 设置RecyclerView的性能优化属性
            rcvImages?.let { recyclerView ->
                recyclerView.setHasFixedSize(true) // 固定大小优化
                // This replaces the false value set in initRecyclerView, so once data is shown the
                // list takes part in nested scrolling.
                recyclerView.setNestedScrollingEnabled(true) // 启用嵌套滚动
                recyclerView.setItemViewCacheSize(10) // 增加缓存大小
                recyclerView.recycledViewPool.setMaxRecycledViews(0, 15) // 增加回收池大小
                
                // 设置LayoutManager的性能优化
                val layoutManager = recyclerView.layoutManager
                // Prefetch settings apply only when the layout manager is a LinearLayoutManager,
                // which initRecyclerView installs.
                if (layoutManager is LinearLayoutManager) {
                    layoutManager.isItemPrefetchEnabled = true // 启用预取
                    layoutManager.initialPrefetchItemCount = 3 // 预取3个项目
                }
                
                // 优化RecyclerView的动画
                recyclerView.itemAnimator = null // 禁用动画以提升性能
                
                Log.d("ddddd", "RecyclerView性能配置完成")
            }
            
            // 收集所有需要显示的图片
            val allImages = when {
                // Only commodityImgPath feeds this list, with blank entries removed. Example:
                // ["a", " ", "b"] gives two rows. An empty commodity list hides the list even when
                // SKU images exist.
                data.commodityImgPath.isNotEmpty() -> {
                    Log.d("ddddd", "使用商品图片列表，数量: ${data.commodityImgPath.size}")
                    data.commodityImgPath.filter { it.isNotBlank() }
                }
                else -> {
                    Log.d("ddddd", "所有图片都为空，使用空列表")
                    emptyList()
                }
            }
            
            Log.d("ddddd", "最终图片列表数量: ${allImages.size}")
            allImages.forEachIndexed { index, url ->
                Log.d("ddddd", "最终图片[$index]: $url")
            }
            
            // An empty result hides the list entirely rather than showing an empty area.
            if (allImages.isNotEmpty()) {
                Log.d("ddddd", "最终图片列表不为空，显示RecyclerView，图片数量: ${allImages.size}")
                rcvImages?.visibility = View.VISIBLE
                
                // 检查适配器是否已初始化
                if (imageListAdapter == null) {
                    Log.d("ddddd", "图片列表适配器未初始化，重新初始化")
                    // Image load and click listeners are attached only when the adapter is created
                    // on this path; the adapter created in initRecyclerView has none.
                    imageListAdapter = ImageListAdapter(context).apply {
                        setOnImageLoadListener(object : ImageListAdapter.OnImageLoadListener {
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
                        setOnItemClickListener { imageUrl, position ->
                            Log.d("ddddd", "点击图片: position=$position, url=$imageUrl")
                        }
                    }
                    rcvImages?.adapter = imageListAdapter
                }
                
                Log.d("ddddd", "开始设置适配器数据")
                // Replaces the whole image set for the current product.
                imageListAdapter?.setImageData(allImages)
                Log.d("ddddd", "图片列表适配器数据设置完成，适配器项目数量: ${imageListAdapter?.itemCount}")
                
                // 强制刷新RecyclerView布局
                rcvImages?.post {
                    // Posting defers the refresh until after the current layout pass. The list is
                    // then scrolled back to the first image, so a second product does not open
                    // partway down.
                    Log.d("ddddd", "强制刷新RecyclerView布局")
                    
                    // 强制刷新适配器
                    imageListAdapter?.forceRefresh()
                    
                    // 强制触发布局重新计算
                    rcvImages?.requestLayout()
                    rcvImages?.invalidate()
                    rcvImages?.scrollToPosition(0)
                    
                    // 检查RecyclerView的布局参数
                    rcvImages?.viewTreeObserver?.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // The listener removes itself first, so its checks run only on the
                            // next global layout and not on every one after it.
                            rcvImages?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            Log.d("ddddd", "RecyclerView布局完成")
                            Log.d("ddddd", "RecyclerView高度: ${rcvImages?.height}")
                            Log.d("ddddd", "RecyclerView宽度: ${rcvImages?.width}")
                            Log.d("ddddd", "RecyclerView可见性: ${rcvImages?.visibility}")
                            Log.d("ddddd", "适配器项目数量: ${imageListAdapter?.itemCount}")
                            Log.d("ddddd", "RecyclerView子视图数量: ${rcvImages?.childCount}")
                            
                            // 检查是否有显示异常
                            if (rcvImages?.childCount == 0 && (imageListAdapter?.itemCount ?: 0) > 0) {
                                // If the layout produced no child rows while the adapter reports
                                // items, one more full data change is posted.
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
                rcvImages?.visibility = View.GONE
            }
            
            Log.d("ddddd", "图片列表设置完成")
        }
        
        /**
         * 查询泡泡桃初始概率数据
         */
        private fun queryBlindBoxProbability(singleboxId: String) {
            Log.d("ddddd", "开始查询泡泡桃初始概率，盲盒ID: $singleboxId")
            
            // The cast gives null when the context is not a LifecycleOwner, and that null is
            // passed on to EasyHttp.
            EasyHttp.post(context as? LifecycleOwner)
                .api(InitProbabilityApi().setSingleboxId(singleboxId))
                .request(object : OnHttpListener<HttpData<InitProbabilityApi.Bean>> {

                    override fun onSucceed(result: HttpData<InitProbabilityApi.Bean>?) {
                        Log.d("ddddd", "泡泡桃初始概率查询成功")
                        // A success response with no data changes nothing, so the placeholder
                        // description stays.
                        result?.data?.let { data ->
                            // 保存概率数据
                            initProbabilityData = data
                            Log.d("ddddd", "概率数据所有键: ${data.getAllPrizeTypes()}")
                            Log.d("ddddd", "概率数据内容: $data")
                            
                            // 打印每个奖品类型的概率
                            data.getAllPrizeTypes().forEach { prizeType ->
                                val probabilityValue = data.getProbabilityString(prizeType)
                                Log.d("ddddd", "赏品类型: $prizeType, 概率: $probabilityValue")
                            }
                            
                            // 如果当前有商品数据，使用新的初始化接口更新商品描述
                            productData?.let { currentProduct ->
                                Log.d("ddddd", "当前商品的prizeType: ${currentProduct.prizeType}")
                                // This reads productData when the response arrives. If
                                // setProductData was called again in the meantime, the text is
                                // built for the product that was set last.
                                updateProductDescriptionWithInitApi(currentProduct, data)
                            }
                        }
                    }

                    // On failure the description keeps its "未知" placeholder.
                    override fun onFail(e: java.lang.Exception?) {
                        Log.d("ddddd", "泡泡桃初始概率查询失败: ${e?.message}")
                    }
                })
        }
        
        /**
         * 使用 InitProbabilityApi 的数据更新商品描述
         */
        private fun updateProductDescriptionWithInitApi(productData: ProductData, initProbabilityData: InitProbabilityApi.Bean) {
            // Rebuilds the description exactly as setInitialProductDescription does, but swaps the
            // unknown probability for the string returned for prizeType.
            Log.d("ddddd", "使用InitProbabilityApi更新商品描述，商品类型: ${productData.prizeType}")
            
            // 构建基础描述文本
            var descriptionText = if (productData.isLast) {
                "${productData.productName}（共${productData.itemCount}件，非卖品，随全部赏品抽完后随机选择1个抽赏过的用户进行送出。）"
            } else if (productData.isGlobal) {
                "${productData.productName}（共${productData.itemCount}件，非卖品，随全部赏品抽完后随机选择1个抽赏过的用户进行送出。）"
            } else {
                // 获取对应 prizeType 的概率字符串
                val actualProbabilityStr = if (productData.prizeType.isNotEmpty()) {
                    // Both branches make the same lookup, so an empty prizeType is also passed to
                    // getProbabilityString.
                    initProbabilityData.getProbabilityString(productData.prizeType)
                } else {
                    initProbabilityData.getProbabilityString(productData.prizeType)
                }
                "${productData.productName}（单抽价格${TextFormatUtils.formatSmartNumber(productData.open_price?:0.0)}元，初始获得概率:$actualProbabilityStr）本池初始商品总数${productData.totalDraw}件。(奖池抽取过程中实际概率会发生变化)。"
            }

            // The presale handling matches the initial description: the date suffix is added only
            // when a date is present, and the image tag is added afterwards.
            if (productData.state == 1) {
                if (!TextUtils.isEmpty( productData.presale_date)) {
                    val dateFriendly = productData.presale_date.toFriendlyDate()
                    tvProductDescription?.setText(  "$descriptionText" +  "该物品预计"+ dateFriendly+ "发货")
                } else {
                    tvProductDescription?.setText(descriptionText)
                }

                var tagConfig = TagConfig(com.view.text.config.Type.IMAGE)
                tagConfig.setImageResource(R.drawable.product_deyail_name_presale_ic)
                tagConfig.setMarginRight(2)
                tvProductDescription?.addTag(tagConfig)
            }else{
                tvProductDescription?.setText(descriptionText)
            }

            Log.d("ddddd", "使用InitProbabilityApi的商品描述更新完成: $descriptionText")
        }
        
        /**
         * 初始化规格UI组件
         */
        private fun initSpecificationUI() {
            // 初始化规格适配器
            specificationAdapter = ProductSpecificationAdapter(context)
            // Sets up the specification list once with a vertical LinearLayoutManager;
            // setupSpecification later gives it data.
            rvSkuUnitList?.layoutManager = LinearLayoutManager(context)
            rvSkuUnitList?.adapter = specificationAdapter
            
            // 添加分割线
            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            // Adds a vertical divider between specification rows. This runs only from init, so it
            // is added once.
            rvSkuUnitList?.addItemDecoration(dividerItemDecoration)
            
            Log.d("ddddd", "规格UI初始化完成")
        }
        
        /**
         * 设置规格信息
         */
        private fun setupSpecification(data: ProductData) {
            Log.d("ddddd", "设置规格信息: '${data.specification}'")
            Log.d("ddddd", "规格信息是否为空: ${data.specification.isEmpty()}")
            Log.d("ddddd", "规格信息是否为空白: ${data.specification.isBlank()}")
            
            // An empty or whitespace-only string hides both the container and the list.
            if (data.specification.isNotEmpty() && !data.specification.isBlank()) {
                // 显示规格容器
                llSpecificationContainer?.visibility = View.VISIBLE
                
                // 解析规格字符串为列表
                val specList = parseSpecificationToList(data.specification)
                Log.d("ddddd", "解析后的规格列表数量: ${specList.size}")
                
                // Input that parses to no rows, such as "{}", also hides the container.
                if (specList.isNotEmpty()) {
                    // 更新适配器数据
                    specificationAdapter?.setData(specList.toMutableList())
                    
                    // 默认折叠显示
                    isSpecificationExpanded = false
                    // Each new product starts collapsed, whatever state the previous product was
                    // left in.
                    rvSkuUnitList?.visibility = View.GONE
                    
                    // 更新展开/收起图标
                    updateSpecificationToggleIcon()
                    
                    Log.d("ddddd", "规格信息设置完成，规格数量: ${specList.size}，默认折叠显示")
                } else {
                    Log.d("ddddd", "解析后的规格列表为空，隐藏规格容器")
                    llSpecificationContainer?.visibility = View.GONE
                    rvSkuUnitList?.visibility = View.GONE
                }
            } else {
                Log.d("ddddd", "规格信息为空，隐藏规格容器")
                llSpecificationContainer?.visibility = View.GONE
                rvSkuUnitList?.visibility = View.GONE
            }
        }
        
        /**
         * 将规格字符串解析为ProductSpecificationBean列表
         * 支持多种格式：JSON格式或简单的按行分割
         */
        private fun parseSpecificationToList(specification: String): List<ProductSpecificationBean> {
            Log.d("ddddd", "解析规格字符串: $specification")
            
            // First tries to read the string as a JSON object, where every key becomes a row name
            // and its value the row value. Example: {"颜色":"红"} gives one row. Any parse failure,
            // including a JSON array, falls through to line splitting.
            return try {
                // 尝试解析为JSON格式
                val jsonObject = JSONObject(specification)
                val specList = mutableListOf<ProductSpecificationBean>()
                
                // 遍历JSON对象的所有键值对
                for (key in jsonObject.keys()) {
                    // getString is called for every key, so non-string values are turned into text
                    // too.
                    val value = jsonObject.getString(key)
                    specList.add(ProductSpecificationBean(key, value))
                }
                Log.d("ddddd", "JSON格式解析成功，规格数量: ${specList.size}")
                specList
            } catch (e: Exception) {
                // Lines are split on real newlines and also on the two-character text backslash-n,
                // and blank lines are dropped.
                Log.d("ddddd", "非JSON格式，按行分割处理")
                // 如果不是JSON格式，尝试按行分割
                specification.split("\n", "\\n")
                    .filter { it.isNotBlank() }
                    .map { line ->
                        // 尝试解析为 "key: value"、"key：value" 或 "key-value" 格式
                        val parts = line.split(":", "：", "-", limit = 2).map { it.trim() }
                        // With limit 2, each line is split at whichever of ":", "：" or "-" comes
                        // first. Example: "时间: 10-12" gives name "时间" and value "10-12", and
                        // "尺寸-L" gives "尺寸" and "L".
                        if (parts.size >= 2) {
                            // With limit 2 there are at most two parts, so the join simply returns
                            // the trimmed value.
                            ProductSpecificationBean(parts[0], parts.drop(1).joinToString(" "))
                        } else {
                            // 如果无法解析，以"规格"为名，整行作为值
                            ProductSpecificationBean("规格", line.trim())
                        }
                    }
            }
        }
        
        /**
         * 切换规格展开/收起状态
         */
        private fun toggleSpecification() {
            // Called from the container click; it flips the state, then the list visibility and
            // the icon follow it.
            isSpecificationExpanded = !isSpecificationExpanded
            Log.d("ddddd", "切换规格展开状态: $isSpecificationExpanded")
            
            // 更新规格列表显示状态
            rvSkuUnitList?.visibility = if (isSpecificationExpanded) View.VISIBLE else View.GONE
            
            // 更新展开/收起图标
            updateSpecificationToggleIcon()
        }
        
        /**
         * 更新规格展开/收起图标
         */
        private fun updateSpecificationToggleIcon() {
            // The up arrow means the list is expanded and the down arrow means it is collapsed,
            // matching isSpecificationExpanded.
            val iconRes = if (isSpecificationExpanded) {
                R.drawable.product_detail_sku_unit_up_ic // 展开时显示向上箭头
            } else {
                R.drawable.product_detail_sku_unit_down_ic // 收起时显示向下箭头
            }
            
            ivSpecificationToggle?.setImageResource(iconRes)
            Log.d("ddddd", "更新规格图标，展开状态: $isSpecificationExpanded")
        }
    }
}
