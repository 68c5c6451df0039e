/*
 * Builds a bottom-anchored dialog that lists coupons, filters them, and lets the user claim them.
 * The caller passes a list to setCoupons, which drops expired coupons and any whose scope does not
 * fit, checking scope 5 against the SKU ids stored by setSkuIds; the kept coupons go to the
 * adapter. Tapping a row's icon either dismisses the dialog or sends a claim request, and the
 * reply decides how that coupon's local state changes. Because filtering reads the stored SKU ids
 * when setCoupons runs, setSkuIds must be called first. Events reach an optional OnListener.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeButton
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.bean.CouponBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.coupon.AddUserCouponsApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.CouponListDialogAdapter
import com.quavobex.taole.ui.decoration.CouponItemDecoration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * 这是一个显示优惠券的列表的对话框窗口
 */
class CouponListDialog {

    /**
     * Holds the dialog's view references, adapter, listener, the filtered coupon list and the SKU
     * ids used for matching; each setter returns the builder for chaining.
     */
    class Builder(context: Context) :
        BaseDialog.Builder<Builder>(context) {

        // 优惠券标题文本框
        private val titleTextView: ShapeTextView? by lazy { findViewById(R.id.tv_coupon_title) }
        // 关闭按钮
        private val closeImageView: ImageView? by lazy { findViewById(R.id.iv_close) }
        // 优惠券列表
        private val couponRecyclerView: RecyclerView? by lazy { findViewById(R.id.rv_coupons) }
        // 底部关闭按钮
        private val closeButton: ShapeButton? by lazy { findViewById(R.id.btn_close) }
        
        // 适配器
        var couponAdapter: CouponListDialogAdapter? = null
        
        // 监听器
        var listener: OnListener? = null
        
        // 优惠券列表
        private val couponList = mutableListOf<CouponBean>()

        /**
         * The content view must be set before any lazy view property is read: Kotlin's lazy caches
         * its first result, so an early lookup would keep returning null even after the layout
         * exists.
         */
        init {
            setContentView(R.layout.coupon_list_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
            
            // 设置对话框宽度为屏幕宽度，高度为屏幕高度的70%
            val displayMetrics = context.resources.displayMetrics
            setWidth((displayMetrics.widthPixels * 1.0).toInt())
            // For example, a screen 2400 px tall gives a dialog height of 1680 px; the width is
            // the full screen width.
            setHeight((displayMetrics.heightPixels * 0.7).toInt())
            
            // 初始化适配器
            initRecyclerView()
            
            // 设置关闭按钮点击事件
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                // The listener is told before dismiss(), so it receives the dialog while it is
                // still showing.
                override fun onClick(dialog: BaseDialog, view: View) {
                    Timber.d("点击关闭按钮")
                    listener?.onClose(dialog)
                    dismiss()
                }
            })

            setOnClickListener(R.id.btn_close, object : BaseDialog.OnClickListener<View> {
                // Behaves the same as the top close icon: it notifies the listener, then
                // dismisses.
                override fun onClick(dialog: BaseDialog, view: View) {
                    Timber.d("点击底部关闭按钮")
                    listener?.onClose(dialog)
                    dismiss()
                }
            })
        }
        
        // 当前商品的SKU ID
        private var currentSkuIds: List<String>? = null
        
        /**
         * 初始化列表
         */
        private fun initRecyclerView() {
            // The adapter is created before the RecyclerView block below, so that block attaches
            // this instance rather than null.
            couponAdapter = CouponListDialogAdapter(context)
            couponRecyclerView?.apply {
                layoutManager = LinearLayoutManager(context)
                
                // The spacing between items comes from the dp_14 dimension resource, so it scales
                // with screen density.
                addItemDecoration(CouponItemDecoration(resources.getDimensionPixelSize(R.dimen.dp_14)))
                adapter = couponAdapter
                overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            }
            
            // 设置优惠券点击监听器
            couponAdapter?.setOnCouponClickListener(object : CouponListDialogAdapter.OnCouponClickListener {
                // This callback covers taps on a row's icon, which may dismiss the dialog or start
                // a claim.
                override fun onCouponClick(position: Int, coupon: CouponBean) {
                    // 点击右侧图标的逻辑
                    handleCouponClick(position, coupon)
                }

                // A tap on the row body only forwards the coupon to the listener; it does not
                // change the coupon's state.
                override fun onCouponItemClick(position: Int, coupon: CouponBean) {
                    // 点击整个条目的逻辑
                    Timber.d("点击优惠券条目: ${coupon.title}")
                    listener?.onCouponItemClick(coupon)
                }
            })
        }
        
        /**
         * 处理优惠券点击
         * @param position 列表位置
         * @param coupon 点击的优惠券
         */
        private fun handleCouponClick(position: Int, coupon: CouponBean) {
            // A claimed coupon that is already used falls through its branch with no effect. After
            // a successful claim the status becomes 1, so a second tap on the same row dismisses
            // the dialog instead of claiming again.
            when (coupon.status) {
                1 -> {
                    // 已领取状态 (status=1)，未使用时结束当前弹窗
                    if (!coupon.isUsed) {
                        dismiss()
                    }
                }
                0 -> {
                    // 立即领取状态 (status=0)
                    // 调用添加优惠券API
                    receiveCoupon(position, coupon)
                }
                else -> {
                    // 其他状态不处理
                    Log.d("CouponListDialog", "优惠券状态不可操作: ${coupon.status}")
                }
            }
        }
        
        /**
         * 调用添加优惠券API
         * @param position 列表位置
         * @param coupon 要领取的优惠券
         */
        private fun receiveCoupon(position: Int, coupon: CouponBean) {
            // The claim sends the current user id, the coupon id as a string, and today's date as
            // a yyyy-MM-dd string formatted in the default locale.
            Log.d("CouponListDialog", "开始领取优惠券: ${coupon.title}")
            
            // 获取当前日期作为领取时间
            val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            
            // 创建API请求
            val api = AddUserCouponsApi()
                .setUserAccountId(Constants.currentUserId)
                .setCouponId(coupon.id.toString())
                .setCollectTime(currentDate)
            
            // 发起POST请求
            val requestContext = context
            val lifecycleOwner: LifecycleOwner = (requestContext as? LifecycleOwner) ?: (requestContext as LifecycleOwner)
            // The POST is bound to the context's lifecycle owner, and the result is delivered to
            // the listener below.
            EasyHttp.post(lifecycleOwner)
                .api(api)
                .request(object : OnHttpListener<HttpData<AddUserCouponsApi.Bean>> {
                    override fun onSucceed(result: HttpData<AddUserCouponsApi.Bean>?) {
                        val responseData = result?.data
                        val couponIdStr = coupon.id.toString()
                        
                        // The reply holds lists of coupon ids as strings, and they are checked in
                        // a fixed order: success, then already_received, then failed. An id found
                        // in more than one list takes the first match. A null reply or null data
                        // fails every check and ends in the warning branch.
                        when {
                            responseData?.success?.contains(couponIdStr) == true -> {
                                Log.d("CouponListDialog", "领取优惠券成功: ${coupon.title}")
                                // 更新优惠券状态为已领取
                                coupon.isClaimed = true
                                // Marking the coupon as claimed and unused moves its icon tap into
                                // the dismiss path, and setItem redraws that row.
                                coupon.status = 1
                                coupon.isUsed = false
                                // 更新列表中的优惠券
                                couponAdapter?.setItem(position, coupon)
                                // 通知监听器
                                listener?.onCouponClaim(coupon)
                            }
                            // An id the server reports as already received gets the same local
                            // update, but the listener is not notified, so onCouponClaim fires
                            // only for new claims.
                            responseData?.already_received?.contains(couponIdStr) == true -> {
                                Log.d("CouponListDialog", "优惠券已经领取过了: ${coupon.title}")
                                // 更新优惠券状态为已领取
                                coupon.isClaimed = true
                                coupon.status = 1
                                coupon.isUsed = false
                                couponAdapter?.setItem(position, coupon)
                            }
                            // A failed claim leaves the coupon unchanged, so the user can tap
                            // again to retry.
                            responseData?.failed?.contains(couponIdStr) == true -> {
                                Log.e("CouponListDialog", "领取优惠券失败: ${coupon.title}")
                            }
                            else -> {
                                Log.w("CouponListDialog", "未知的领取结果: ${coupon.title}")
                            }
                        }
                    }
                    
                    // A network or parse error is only logged; the coupon and the list stay as
                    // they were.
                    override fun onFail(e: Exception?) {
                        Log.e("CouponListDialog", "领取优惠券请求失败: ${e?.message}")
                    }
                })
        }

        /**
         * 设置优惠券列表，过滤掉已过期和不适用的优惠券
         */
        fun setCoupons(coupons: List<CouponBean>): Builder = apply {
            // Clearing first means each call replaces the previous contents, so calling this twice
            // does not add the lists together.
            couponList.clear()
            Log.d("CouponListDialog", "=== CouponListDialog 开始筛选优惠券 ===")
            Log.d("CouponListDialog", "传入优惠券总数: ${coupons.size}")
            Log.d("CouponListDialog", "当前SKU ID列表: $currentSkuIds")
            
            // 过滤掉已过期的优惠券和不适用的优惠券
            val filteredCoupons = coupons.filter { coupon ->
                Log.d("CouponListDialog", "--- 检查优惠券: ${coupon.title} ---")
                Log.d("CouponListDialog", "优惠券ID: ${coupon.id}")
                Log.d("CouponListDialog", "优惠券scope: ${coupon.scope}")
                Log.d("CouponListDialog", "优惠券SKU: ${coupon.sku}")
                Log.d("CouponListDialog", "优惠券状态: ${coupon.status}")
                Log.d("CouponListDialog", "优惠券是否已使用: ${coupon.isUsed}")

                val isExpired = coupon.isExpired
                // The scope check runs for every coupon, including expired ones, because it is
                // computed before the when below.
                val isProductTypeAllowed = isProductTypeAllowedForCoupon(coupon)
                
                Log.d("CouponListDialog", "是否过期: $isExpired")
                Log.d("CouponListDialog", "是否适用商品类型: $isProductTypeAllowed")
                
                // Expiry is checked first, so a coupon that is both expired and out of scope is
                // logged as expired.
                when {
                    isExpired -> {
                        Log.d("CouponListDialog", "❌ 过滤掉已过期的优惠券: ${coupon.title}, 结束时间: ${coupon.endTime}")
                        false
                    }
                    !isProductTypeAllowed -> {
                        Log.d("CouponListDialog", "❌ 过滤掉不适用的优惠券: ${coupon.title}, scope: ${coupon.scope}")
                        false
                    }
                    else -> {
                        Log.d("CouponListDialog", "✅ 保留有效优惠券: ${coupon.title}, scope: ${coupon.scope}")
                        true
                    }
                }
            }
            
            Log.d("CouponListDialog", "=== CouponListDialog 筛选结果 ===")
            Log.d("CouponListDialog", "原始优惠券数量: ${coupons.size}, 过滤后数量: ${filteredCoupons.size}")
            filteredCoupons.forEachIndexed { index, coupon ->
                Log.d("CouponListDialog", "有效优惠券[$index]: ${coupon.title}, scope: ${coupon.scope}, SKU: ${coupon.sku}")
            }
            
            // Only coupons that passed both checks are stored, so getCoupons returns the filtered
            // set, not the input.
            couponList.addAll(filteredCoupons)
            
            // 更新适配器数据
            couponAdapter?.setData(couponList)
        }
        
        /**
         * 判断优惠券的商品类型在当前订单中是否适用
         * @param coupon 优惠券
         * @return true表示适用，false表示不适用
         */
        private fun isProductTypeAllowedForCoupon(coupon: CouponBean): Boolean {
            // Only scopes 1, 3 and 5 can pass here, and scope 5 passes only when its SKUs match.
            return when (coupon.scope) {
                5 -> {
                    // scope=5 指定商品优惠券，需要SKU匹配
                    Log.d("CouponListDialog", "指定商品优惠券: ${coupon.title}")
                    isSpecificProductAllowed(coupon)
                }
                1 -> {
                    // scope=1 全场通用优惠券
                    Log.d("CouponListDialog", "全场通用优惠券: ${coupon.title}")
                    true
                }
                3 -> {
                    // scope=3 全部商品优惠券
                    Log.d("CouponListDialog", "全部商品优惠券: ${coupon.title}")
                    true
                }
                2 -> {
                    // scope=2 盲盒专用优惠券
                    Log.d("CouponListDialog", "盲盒专用优惠券，商城订单不适用: ${coupon.title}")
                    false // 商城订单不适用
                }
                4 -> {
                    // scope=4 指定盲盒优惠券
                    Log.d("CouponListDialog", "指定盲盒优惠券，商城订单不适用: ${coupon.title}")
                    false // 商城订单不适用
                }
                else -> {
                    // 未知scope类型，默认不适用
                    Log.d("CouponListDialog", "未知scope类型: ${coupon.scope}, 默认不适用")
                    false
                }
            }
        }
        
        /**
         * 检查指定商品优惠券是否适用
         * @param coupon 优惠券
         * @return true表示商品在sku数组里，允许使用，false表示不在sku数组里，不允许使用
         */
        private fun isSpecificProductAllowed(coupon: CouponBean): Boolean {
            Log.d("CouponListDialog", "🔍 开始检查指定商品优惠券: ${coupon.title}")
            
            // 如果当前没有SKU ID信息，不允许特定商品优惠券
            if (currentSkuIds.isNullOrEmpty()) {
                Log.d("CouponListDialog", "❌ 指定商品优惠券但当前SKU ID信息为空")
                return false
            }
            
            // 如果sku数组为空，不允许使用
            if (coupon.sku.isEmpty()) {
                Log.d("CouponListDialog", "❌ 指定商品优惠券的sku数组为空，不允许使用")
                return false
            }
            
            Log.d("CouponListDialog", "🔍 开始详细SKU匹配检查")
            Log.d("CouponListDialog", "当前商品SKU列表: $currentSkuIds")
            Log.d("CouponListDialog", "优惠券SKU列表: ${coupon.sku}")
            
            // 检查是否有匹配的SKU ID（商品在sku数组里，允许使用）
            val hasMatchedSku = coupon.sku.any { couponSkuId ->
                Log.d("CouponListDialog", "检查优惠券SKU: '$couponSkuId'")
                // currentSkuIds is non-null at this point because the empty check above already
                // returned for null.
                val matched = currentSkuIds!!.any { currentSkuId ->
                    Log.d("CouponListDialog", "  对比商品SKU: '$currentSkuId'")
                    val isMatch = couponSkuId == currentSkuId
                    if (isMatch) {
                        Log.d("CouponListDialog", "  ✅ 找到匹配: '$couponSkuId' == '$currentSkuId'")
                    } else {
                        Log.d("CouponListDialog", "  ❌ 不匹配: '$couponSkuId' != '$currentSkuId'")
                    }
                    isMatch
                }
                matched
            }
            
            Log.d("CouponListDialog", "🔍 SKU匹配最终结果: $hasMatchedSku")
            return hasMatchedSku
        }

        /**
         * 设置标题
         */
        fun setTitle(title: String): Builder = apply {
            // The text is written straight to the view, so it takes effect on the dialog being
            // built.
            titleTextView?.text = title
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener): Builder = apply {
            this.listener = listener
        }
        
        /**
         * 设置当前商品的SKU ID信息
         * @param skuIds 商品的SKU ID列表
         */
        fun setSkuIds(skuIds: List<String>): Builder = apply {
            // The ids are stored here and read only by later setCoupons calls; a list that has
            // already been filtered is not filtered again.
            this.currentSkuIds = skuIds
        }

        /**
         * 获取优惠券列表
         */
        fun getCoupons(): List<CouponBean> = couponList.toList()
    }

    /**
     * 对话框监听器接口
     */
    interface OnListener {
        /**
         * 关闭按钮点击事件
         */
        fun onClose(dialog: BaseDialog) {}
        
        /**
         * 优惠券领取事件
         * @param coupon 领取的优惠券
         */
        fun onCouponClaim(coupon: CouponBean) {}
        
        /**
         * 优惠券使用事件
         * @param coupon 使用的优惠券
         */
        fun onCouponUse(coupon: CouponBean) {}
        
        /**
         * 优惠券条目点击事件
         * @param coupon 点击的优惠券
         */
        fun onCouponItemClick(coupon: CouponBean) {}
    }
}
