/*
 * Builds a bottom sheet for one backpack item. setBackpackItem draws the item's image at once,
 * then fetches the full product record. That reply fills the name line, an optional tag and a list
 * of description images. Views are looked up lazily after init has set the layout, so each is only
 * touched when a call needs it. create wires the close and market buttons and attaches the single
 * shared image adapter to the list. The host must pass a Context that is a LifecycleOwner.
 */
package com.quavobex.taole.ui.dialog.backpack

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeButton
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.bean.BackpackItemBean
import com.quavobex.taole.ext.toFriendlyDate
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.ProductDescriptionImageAdapter

/**
 * description: 背包物品详情弹窗
 */
class BackpackItemDetailDialog {

    /**
     * Implemented by the host. onGoMarket is called when the market button is tapped, just before
     * the sheet is dismissed.
     */
    interface OnListener {
        fun onGoMarket()
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Views are resolved on first access, which works because init sets the content view
         * before any of them is read.
         */
        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_backpack_detail_close) }
        private val tvProductName: TextView? by lazy { findViewById(R.id.tv_product_name) }
        private val ivProductImage: ImageView? by lazy { findViewById(R.id.iv_product_image) }

        private val btnGoMarket: ShapeButton? by lazy { findViewById(R.id.btn_go_market) }
        private var listener: OnListener? = null
        private var currentBackpackItem: BackpackItemBean? = null
        private var itemData: BackpackItemBean? = null

        private val rvProductDescription: RecyclerView? by lazy { findViewById(R.id.rv_product_description) }
        /**
         * One adapter instance lives for the whole builder and is shared by the list setup in
         * create and by the images loaded when the request returns.
         */
        private val descriptionImageAdapter: ProductDescriptionImageAdapter by lazy {
            ProductDescriptionImageAdapter(context)
        }

        /**
         * The sheet slides in from the bottom, spans the full screen width and takes 70% of the
         * screen height; for a 2400 px tall screen the height is (2400 * 0.7).toInt() = 1680 px.
         */
        init {
            setContentView(R.layout.backpack_item_detail_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
            val displayMetrics = context.resources.displayMetrics
            setWidth(displayMetrics.widthPixels)
            setHeight((displayMetrics.heightPixels * 0.7).toInt())
        }

        /**
         * super.create() runs first so the dialog exists before the buttons and the list are
         * wired. The close button only dismisses, while the market button notifies the listener
         * and then dismisses.
         */
        override fun create(): BaseDialog {
            val dialog = super.create()
            setupProductDescriptionRecyclerView()
            ivClose?.setOnClickListener {
                dismiss()
            }

            btnGoMarket?.setOnClickListener {
                listener?.onGoMarket()
                dismiss()
            }

            return dialog
        }

        private fun setupProductDescriptionRecyclerView() {
            rvProductDescription?.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = descriptionImageAdapter
            }
        }

        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * Stores the item, loads its image when imageUrl is non-empty, then starts the detail
         * request keyed by commodity_id. An empty URL leaves the layout's image as it is. Returns
         * this so it can be chained with setListener before create.
         */
        fun setBackpackItem(item: BackpackItemBean): Builder {
            this.currentBackpackItem = item

            // 加载商品图片
            if (item.imageUrl.isNotEmpty()) {

                // Corners are rounded by the dp_12 dimension converted to whole pixels. The
                // non-null assertion means ivProductImage must exist in the layout whenever a URL
                // is given.
                GlideApp.with(context)
                    .load(item.imageUrl)
                    .transform(
                        MultiTransformation(
                            RoundedCorners(
                                context.resources.getDimension(com.hjq.base.R.dimen.dp_12).toInt()
                            )
                        )
                    )
                    .into(ivProductImage!!)
            }

            // 调用接口获取商品详细信息
            loadProductDetail(item.commodity_id)

            return this
        }


        /**
         * 加载商品详细信息
         */
        private fun loadProductDetail(productId: String) {
            // An empty id sends no request, so the name, tag and description images stay as the
            // layout defines them.
            if (productId.isEmpty()) {
                return
            }
            // The request is tied to the context's lifecycle. The hard cast throws
            // ClassCastException if the context is not a LifecycleOwner, such as an Activity.
            EasyHttp.post(context as LifecycleOwner)
                .api(ShowCommodityApi().apply {
                    setCommodityId(productId)
                    setPlatform("*1*")
                })
                .request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
                    // A null result or null data does nothing. Otherwise the description images
                    // load first, then the name line is rebuilt.
                    override fun onSucceed(result: HttpData<ShowCommodityApi.Bean>?) {
                        val productData = result?.getData()
                        productData?.let { data ->
                            // 加载商品详情描述图片
                            loadProductDescriptionImages(data)

                            // 更新商品详细信息
                            Log.d("ddddd","sdfg"+data.presale_date)

                            // With a presale date the name gets a shipping note: name "A" becomes
                            // "A 该物品预计", plus the friendly form of the date, plus "发货". Without a
                            // date the name is shown bare.
                            if (!TextUtils.isEmpty(data.presale_date)){
                                tvProductName?.text = data.name +" 该物品预计" + data.presale_date?.toFriendlyDate() + "发货"
                            }else{
                                tvProductName?.text = data.name
                            }
                            // State 1 adds an image tag with a right margin of 2. This runs after
                            // the text is assigned, so the tag is added to the name text just set.
                            if (data.state == 1) {
                                val tagConfig = TagConfig(Type.IMAGE).apply {
                                    imageResource = R.drawable.product_deyail_name_presale_ic
                                    marginRight = 2
                                }

                                tvProductName?.addTag(tagConfig)
                            }


                        }


                    }

                    // Failure is logged, and a short toast appears only when the exception has a
                    // non-empty message. The dialog's content is left unchanged.
                    override fun onFail(e: Exception?) {
                        Log.e("BackpackItemDetailDialog", "商品详情加载失败", e)
                        val message = e?.message
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        }

        /**
         * 加载商品详情描述图片
         */
        private fun loadProductDescriptionImages(productData: ShowCommodityApi.Bean) {
            Log.d("BackpackItemDetailDialog", "=== 开始加载商品详情图片 ===")
            
            val imageList = productData.getDescriptionImageList()
            
            Log.d("BackpackItemDetailDialog", "获取到图片列表: ${imageList.size}张")

            // A non-empty list makes the list view visible. An empty one sets it GONE so it takes
            // no space in the sheet.
            if (imageList.isNotEmpty()) {
                Log.d("BackpackItemDetailDialog", "设置适配器数据")
                // The adapter gets a fresh mutable copy of the list. A task posted to the view's
                // queue then calls notifyDataSetChanged and requests a layout, so the refresh runs
                // on the main thread after the current layout pass.
                descriptionImageAdapter.setData(imageList.toMutableList())
                rvProductDescription?.visibility = View.VISIBLE
                Log.d("BackpackItemDetailDialog", "RecyclerView设置为可见")
                
                // 强制刷新布局
                rvProductDescription?.post {
                    // 通知适配器数据变化
                    descriptionImageAdapter.notifyDataSetChanged()
                    // 重新计算布局
                    rvProductDescription?.requestLayout()
                    rvProductDescription?.invalidate()
                    Log.d("BackpackItemDetailDialog", "布局刷新完成")
                }
                
                Log.d(
                    "BackpackItemDetailDialog",
                    "商品详情图片加载完成，图片数量: ${imageList.size}"
                )
            } else {
                rvProductDescription?.visibility = View.GONE
                Log.d("BackpackItemDetailDialog", "没有商品详情图片，隐藏RecyclerView")
            }
            Log.d("BackpackItemDetailDialog", "=== 商品详情图片加载完成 ===")
        }
    }
}
