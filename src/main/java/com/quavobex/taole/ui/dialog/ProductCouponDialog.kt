/*
 * Shows a bottom-sheet list of coupons for an order and lets the user claim one or pick one to
 * apply. loadCouponsAndShow shows the dialog and fires two requests, one for coupons that can
 * still be claimed and one for coupons the user owns. Once both requests have finished, the
 * results are merged into CouponBean items, expired ones are dropped, one usable coupon is
 * pre-selected, and the list is sorted with usable coupons first. Usability depends on builder
 * state: order total, blind-box flag, current blind-box id and order items. Set these with the
 * setters before loadCouponsAndShow. Item taps toggle a single selection, and submit hands the
 * selected coupon, or null, to OnListener before dismissing.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.coupon.AddUserCouponsApi
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.ProductCouponDialogAdpater
import com.quavobex.taole.ui.decoration.CouponItemDecoration

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import timber.log.Timber

/**
 * 商品详情优惠券弹框
 */
class ProductCouponDialog {

    /**
     * 弹框事件回调接口
     */
    interface OnListener {

        /**
         * 点击关闭
         */
        fun onClose(dialog: BaseDialog?)

        /**
         * 点击优惠券项
         */
        fun onCouponItemClick(coupon: CouponBean)

        /**
         * 点击领取优惠券
         */
        fun onCouponClaim(coupon: CouponBean)

        /**
         * 点击使用优惠券
         */
        fun onCouponUse(coupon: CouponBean?)
    }

    /**
     * 弹框构建类
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        // 监听器
        private var listener: OnListener? = null

        // UI组件
        private val titleTextView: ShapeTextView? by lazy { findViewById(R.id.tv_coupon_title) }
        /**
         * Each view is looked up lazily on first access, so no lookup runs before init has called
         * setContentView; all are nullable and every use goes through ?.
         */
        private val closeImageView: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val couponRecyclerView: RecyclerView? by lazy { findViewById(R.id.rv_coupons) }
        private val closeButton: ShapeButton? by lazy { findViewById(R.id.btn_close) }
        private val submitButton: ShapeButton? by lazy { findViewById(R.id.btn_submit) }

        // 状态管理组件
        private val loadingLayout: LinearLayout? by lazy { findViewById(R.id.ll_loading) }
        private val emptyLayout: LinearLayout? by lazy { findViewById(R.id.ll_empty) }
        private val couponContentLayout: LinearLayout? by lazy { findViewById(R.id.ll_coupon_content) }

        // 优惠券提示文本
        private val couponHintTextView: TextView? by lazy { findViewById(R.id.tv_coupon_hint) }

        // 数据
        private val couponList: MutableList<CouponBean> = mutableListOf()
        /**
         * couponList holds the selection state: handleSubmitCoupon and updateCouponHint scan it
         * for isSelected, and processCombinedCouponData refills it and hands it to this adapter
         * via setData.
         */
        private var couponAdapter: ProductCouponDialogAdpater? = null

        // 用户ID
        private var userId: String = ""

        // 当前选中的优惠券位置
        private var selectedCouponPosition: Int = -1

        // 订单总价
        private var orderTotalPrice: Double = 0.0

        // 是否包含盲盒商品
        private var hasBlindBoxProducts: Boolean = false

        // 预选的优惠券ID
        private var preselectedCouponId: String? = null

        // 订单商品列表
        private var orderItems: List<ShoppingCartBean>? = null

        // 当前盲盒ID
        private var currentBlindBoxId: String? = null

        /**
         * The order matters here: the content view must be set before initRecyclerView touches the
         * lazily found RecyclerView, and click listeners are bound to ids from that same layout.
         */
        init {
            setContentView(R.layout.product_coupon_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)

            // 设置弹框宽度为屏幕宽度
            val windowManager = getContext().resources.displayMetrics
            // Despite its name, windowManager holds the screen's DisplayMetrics; width is the full
            // screen width in pixels.
            setWidth(windowManager.widthPixels)
            // toInt truncates, so a 2400 px tall screen gives 1680 px and a 2401 px screen gives
            // 1680 as well (1680.7 truncated).
            setHeight((windowManager.heightPixels * 0.7).toInt()) // 设置高度为屏幕高度的70%

            // 初始化RecyclerView
            initRecyclerView()

            // 设置点击事件
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                // The top close icon tells the listener before dismissing, so onClose runs while
                // the dialog is still showing.
                override fun onClick(dialog: BaseDialog?, view: View) {
                    Timber.d("点击关闭按钮")
                    listener?.onClose(dialog)
                    dismiss()
                }
            })

            // The bottom close button behaves exactly like the top close icon: onClose first, then
            // dismiss, with no coupon reported.
            setOnClickListener(R.id.btn_close, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    Timber.d("点击底部关闭按钮")
                    listener?.onClose(dialog)
                    dismiss()
                }
            })

            // Unlike the close buttons, submit reports the chosen coupon through onCouponUse
            // before closing; see handleSubmitCoupon.
            setOnClickListener(R.id.btn_submit, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    Timber.d("点击确认按钮")
                    handleSubmitCoupon()
                }
            })
        }

        /**
         * 初始化RecyclerView
         */
        private fun initRecyclerView() {
            // The adapter is created before the RecyclerView is configured so the same instance is
            // attached here and later receives data and order parameters.
            couponAdapter = ProductCouponDialogAdpater(getContext())
            couponRecyclerView?.apply {
                layoutManager = LinearLayoutManager(context)
                // The dp_14 dimension is converted to whole pixels and used by the decoration as
                // the gap between coupon cards.
                val itemSpace = resources.getDimensionPixelSize(R.dimen.dp_14)
                addItemDecoration(CouponItemDecoration(itemSpace))
                adapter = couponAdapter
                // Overscroll is turned off so the list shows no edge effect when dragged past its
                // ends.
                overScrollMode = View.OVER_SCROLL_NEVER
            }

            // 设置优惠券操作监听器
            couponAdapter?.setOnCouponClickListener(object : ProductCouponDialogAdpater.OnCouponClickListener {
                override fun onCouponClick(position: Int, coupon: CouponBean) {
                    handleCouponClick(position, coupon)
                }

                override fun onCouponItemClick(position: Int, coupon: CouponBean) {
                    Timber.d("点击优惠券条目: ${coupon.title}")
                    // 处理优惠券选择/取消选择
                    handleCouponSelection(position, coupon)
                    // The listener is told about the item tap even when handleCouponSelection
                    // refused to select it because of its status or usage.
                    listener?.onCouponItemClick(coupon)
                }


            })
        }

        /**
         * 处理优惠券点击
         */
        private fun handleCouponClick(position: Int, coupon: CouponBean) {
            // Status values follow the converters: 0 is a claimable coupon, 1 is owned and usable,
            // 2 is owned and used.
            when (coupon.status) {
                0 -> {
                    // 待领取 - 调用领取优惠券接口
                    receiveCoupon(position, coupon)
                }

                // A usable, unused coupon closes the dialog directly, without calling onCouponUse
                // or onClose on the listener.
                1 -> {
                    // 可使用 - 未使用时关闭优惠券弹框
                    if (!coupon.isUsed) {
                        dismiss()
                    }
                }

                else -> {
                    // Any other status, such as 2 for a used coupon, only logs and leaves the list
                    // unchanged.
                    Log.d("ProductCouponDialog", "优惠券状态不可操作: ${coupon.status}")
                }
            }
        }

        /**
         * 处理提交优惠券
         */
        private fun handleSubmitCoupon() {
            // At most one coupon should be selected because selection clears all others first, so
            // find returns that one or null.
            val selectedCoupon = couponList.find { it.isSelected }
            if (selectedCoupon != null) {
                Log.d("ProductCouponDialog", "确认使用优惠券: ${selectedCoupon.title}, 优惠金额: ${selectedCoupon.amount}")
                // The same CouponBean instance held in couponList is passed out, not a copy.
                listener?.onCouponUse(selectedCoupon)
            } else {
                Log.d("ProductCouponDialog", "确认时没有选中任何优惠券")
                // Confirming with nothing selected still calls onCouponUse, with null, so callers
                // can clear a previously applied coupon.
                listener?.onCouponUse(null)
            }
            // onClose always follows onCouponUse, so a listener sees the choice first and the
            // close second.
            listener?.onClose(dialog)
            dismiss()
        }

        /**
         * 处理优惠券选择/取消选择
         */
        private fun handleCouponSelection(position: Int, coupon: CouponBean) {
            // 只有可使用状态的优惠券才能被选中
            if (coupon.status == 1 && !coupon.isUsed) {
                // This check is narrower than isCouponUsable: minimum spend, expiry and product
                // scope are not tested here, so any owned, unused coupon can be toggled.
                val wasSelected = coupon.isSelected

                // Tapping the already selected coupon deselects it and leaves nothing selected;
                // tapping another clears every selection and selects only the tapped one.
                if (wasSelected) {
                    // 取消选中
                    coupon.isSelected = false
                    selectedCouponPosition = -1
                    Log.d("ProductCouponDialog", "取消选中优惠券: ${coupon.title}")
                } else {
                    // 取消其他优惠券的选择（单选逻辑）
                    couponList.forEach { it.isSelected = false }
                    // 选中当前优惠券
                    coupon.isSelected = true
                    // The whole list is redrawn after the toggle because the previously selected
                    // row may be anywhere in it.
                    selectedCouponPosition = position
                    Log.d("ProductCouponDialog", "选中优惠券: ${coupon.title}")
                }

                // 刷新UI
                couponAdapter?.notifyDataSetChanged()

                // 更新提示文本
                updateCouponHint()
            }
        }

        /**
         * 更新优惠券提示文本
         */
        private fun updateCouponHint() {
            // The hint has three outcomes: nothing selected shows the prompt, the selected coupon
            // matching the best usable coupon shows the "best" text, and any other selection hides
            // the hint.
            val selectedCoupon = couponList.find { it.isSelected }
            if (selectedCoupon != null) {
                // 找到最佳优惠券
                val bestCouponIndex = findBestCoupon(couponList)
                // findBestCoupon is run again over the current list, so claiming a coupon or a
                // later change to the order total can change which coupon counts as best.
                val bestCoupon = if (bestCouponIndex != -1) couponList[bestCouponIndex] else null

                // 当选中的优惠券和最佳优惠券相同时，显示提示文本
                if (bestCoupon != null && selectedCoupon.id == bestCoupon.id) {
                    couponHintTextView?.text = "已选中最佳优惠，使用1张优惠券"
                    couponHintTextView?.visibility = View.VISIBLE
                    Log.d("ProductCouponDialog", "显示提示文本: 已选中最佳优惠，使用1张优惠券")
                } else {
                    // 选中的不是最大优惠券，隐藏提示文本
                    couponHintTextView?.visibility = View.GONE
                    Log.d("ProductCouponDialog", "选中的不是最大优惠券，隐藏提示文本")
                }
            } else {
                couponHintTextView?.text = "请选择要使用的优惠券"
                couponHintTextView?.visibility = View.VISIBLE
                Log.d("ProductCouponDialog", "显示默认提示文本")
            }
        }

        /**
         * 领取优惠券
         */
        private fun receiveCoupon(position: Int, coupon: CouponBean) {
            // The collect time is today's date as yyyy-MM-dd in the device's default locale.
            // getContext() is cast to LifecycleOwner, and that cast throws ClassCastException if
            // the context is not one.
            Log.d("ProductCouponDialog", "开始领取优惠券: ${coupon.title}")

            // 获取当前日期
            val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

            // 调用领取接口
            EasyHttp.post(getContext() as LifecycleOwner)
                .api(
                    AddUserCouponsApi()
                        .setUserAccountId(userId)
                        .setCouponId(coupon.id.toString())
                        .setCollectTime(currentDate)
                )
                .request(object : OnHttpListener<HttpData<AddUserCouponsApi.Bean>> {
                    // The three response fields are checked with contains for the coupon id as a
                    // string, in the order success, already_received, failed. The first match
                    // decides, and a null result or bean falls to the last branch.
                    override fun onSucceed(result: HttpData<AddUserCouponsApi.Bean>?) {
                        val bean = result?.data
                        val couponIdStr = coupon.id.toString()

                        when {
                            bean?.success?.contains(couponIdStr) == true -> {
                                // 领取成功，更新UI
                                Log.d("ProductCouponDialog", "领取优惠券成功: ${coupon.title}")

                                // 更新优惠券状态为可使用
                                coupon.isClaimed = true
                                // A claimed coupon becomes status 1 and unused, so a later item
                                // tap can select it. The row is redrawn in place, but the list is
                                // not re-sorted and the hint is not refreshed.
                                coupon.status = 1
                                coupon.isUsed = false

                                // 刷新UI
                                couponAdapter?.setItem(position, coupon)

                                // 通知监听器
                                listener?.onCouponClaim(coupon)
                            }

                            // An already-claimed coupon is marked as owned exactly like a fresh
                            // claim, but onCouponClaim is not called for it.
                            bean?.already_received?.contains(couponIdStr) == true -> {
                                // 已经领取过
                                Log.d("ProductCouponDialog", "优惠券已经领取过了: ${coupon.title}")
                                coupon.isClaimed = true
                                coupon.status = 1
                                coupon.isUsed = false
                                couponAdapter?.setItem(position, coupon)
                            }

                            // On a failed claim the coupon keeps status 0, so tapping it again
                            // sends a new claim request.
                            bean?.failed?.contains(couponIdStr) == true -> {
                                // 领取失败
                                Log.e("ProductCouponDialog", "领取优惠券失败: ${coupon.title}")
                            }

                            else -> {
                                // 其他情况
                                Log.w("ProductCouponDialog", "未知的领取结果: ${coupon.title}")
                            }
                        }
                    }

                    // A transport failure is only logged; the coupon and the list stay as they
                    // were.
                    override fun onFail(e: Exception?) {
                        Log.e("ProductCouponDialog", "领取优惠券请求失败: ${e?.message}")
                    }
                })
        }

        /**
         * 设置用户ID
         */
        fun setUserId(userId: String): Builder {
            // If this is never called or is given an empty string, loadCouponsAndShow falls back
            // to Constants.getCurrentUserId().
            this.userId = userId
            return this
        }

        /**
         * 设置订单总价
         */
        fun setOrderTotalPrice(totalPrice: Double): Builder {
            // The total is compared against each coupon's minAmount in isCouponUsable; a total of
            // zero or less also stops findBestCoupon from pre-selecting anything.
            this.orderTotalPrice = totalPrice
            return this
        }

        /**
         * 设置是否包含盲盒商品
         */
        fun setHasBlindBoxProducts(hasBlindBox: Boolean): Builder {
            // The flag gates scopes 2 to 5: scope 2 needs it true, scopes 3 and 5 need it false,
            // and scope 4 needs it true plus a matching blind-box id.
            this.hasBlindBoxProducts = hasBlindBox
            return this
        }

        /**
         * 设置预选的优惠券ID
         */
        fun setPreselectedCouponId(couponId: String?): Builder {
            // The id is compared with each merged coupon's id.toString(); null or empty means no
            // preselection, so the best coupon is picked instead.
            this.preselectedCouponId = couponId
            return this
        }

        /**
         * 设置订单商品列表（用于SKU复合条件判断）
         */
        fun setOrderItems(items: List<ShoppingCartBean>?): Builder {
            // The items are only read for scope-5 coupons, by comparing their skuId values with
            // the coupon's sku list; null or empty items let every scope-5 coupon pass.
            this.orderItems = items
            Log.d("ProductCouponDialog", "设置订单商品列表: ${items?.size ?: 0}个商品")
            items?.forEach { item ->
                Log.d("ProductCouponDialog", "商品: ${item.title}, ID: ${item.commodityId}")
            }
            return this
        }

        /**
         * 设置当前盲盒ID（用于指定盲盒优惠券匹配）
         */
        fun setCurrentBlindBoxId(blindBoxId: String?): Builder {
            // Scope-4 coupons need this id to be non-empty and present in the coupon's blindbox
            // list.
            this.currentBlindBoxId = blindBoxId
            Log.d("ProductCouponDialog", "设置当前盲盒ID: $blindBoxId")
            return this
        }

        /**
         * 加载优惠券数据并显示弹框
         */
        fun loadCouponsAndShow(): Builder {
            // The user id is resolved before either request is built, so both requests use the
            // same id.
            if (userId.isEmpty()) {
                userId = Constants.getCurrentUserId()
            }
            // 设置适配器参数
            couponAdapter?.setHasBlindBoxProducts(hasBlindBoxProducts)
            // The adapter receives these order inputs only here, so setters called after this
            // method change the builder's own usability checks but not the adapter.
            couponAdapter?.setOrderTotalPrice(orderTotalPrice)
            couponAdapter?.setOrderItems(orderItems)
            couponAdapter?.setCurrentBlindBoxId(currentBlindBoxId)

            // 显示弹框
            show()

            // 加载数据
            loadCouponsFromBothSources()

            // The dialog is already showing when this returns; the list fills in later, once both
            // requests have finished.
            return this
        }

        /**
         * 两个接口数据合并处理
         */
        private fun loadCouponsFromBothSources() {
            // Both requests run at the same time; a failure in one still lets the merge run with
            // whatever the other returned.
            Log.d("ProductCouponDialog", "开始加载优惠券数据，用户ID: $userId")

            // 显示加载状态
            showLoadingState()

            var receivableCoupons: List<CouponsToBeReceivedApi.CouponInfo>? = null
            var myCoupons: List<ShowCouponsApi.CouponInfo>? = null
            // The counter and the two result slots are locals captured by the callbacks; whichever
            // callback brings the count to 2 runs the merge, so it runs once whatever order the
            // responses arrive in.
            var completedRequests = 0

            // 加载可领取优惠券
            EasyHttp.post(getContext() as LifecycleOwner)
                .api(CouponsToBeReceivedApi().setUserId(userId))
                .request(object : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {
                    override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>) {
                        // A failed request leaves its slot null, and processCombinedCouponData
                        // treats null as an empty list.
                        receivableCoupons = result.data
                        completedRequests++
                        Log.d("ProductCouponDialog", "可领取优惠券加载成功，数量: ${receivableCoupons?.size ?: 0}")

                        if (completedRequests == 2) {
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }

                    override fun onFail(e: Exception?) {
                        Log.e("ProductCouponDialog", "加载可领取优惠券失败: ${e?.message}")
                        completedRequests++
                        if (completedRequests == 2) {
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }
                })

            // 加载我的优惠券
            EasyHttp.post(getContext() as LifecycleOwner)
                .api(ShowCouponsApi().setUserAccountId(userId).setState("0"))
                .request(object : OnHttpListener<HttpData<ShowCouponsApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowCouponsApi.Bean>) {
                        // Only entries with realState 0 are kept, and the converter maps realState
                        // 0 to status 1 and unused. Every owned coupon that reaches the merge is
                        // therefore usable by status.
                        myCoupons = result.data?.filter { it.realState == 0 }
                        completedRequests++
                        Log.d("ProductCouponDialog", "我的优惠券加载成功，数量: ${myCoupons?.size ?: 0}")

                        if (completedRequests == 2) {
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }

                    override fun onFail(e: Exception?) {
                        Log.e("ProductCouponDialog", "加载我的优惠券失败: ${e?.message}")
                        completedRequests++
                        if (completedRequests == 2) {
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }
                })
        }

        /**
         * 合并处理优惠券数据
         */
        private fun processCombinedCouponData(
            receivableCoupons: List<CouponsToBeReceivedApi.CouponInfo>?,
            myCoupons: List<ShowCouponsApi.CouponInfo>?
        ) {
            // Claimable coupons are added before owned ones. This order survives sorting wherever
            // amounts tie, because sortedWith is stable.
            val combinedCoupons = mutableListOf<CouponBean>()

            // 添加可领取优惠券（过滤掉已过期的）
            receivableCoupons?.forEach { coupon ->
                val couponBean = convertToCouponBean(coupon, isReceivable = true)
                if (!couponBean.isExpired) {
                    combinedCoupons.add(couponBean)
                } else {
                    Log.d("ProductCouponDialog", "过滤掉已过期的可领取优惠券: ${couponBean.title}")
                }
            }

            // 添加我的优惠券（过滤掉已过期的）
            myCoupons?.forEach { coupon ->
                val couponBean = convertToCouponBean(coupon, isReceivable = false)
                if (!couponBean.isExpired) {
                    combinedCoupons.add(couponBean)
                } else {
                    Log.d("ProductCouponDialog", "过滤掉已过期的我的优惠券: ${couponBean.title}")
                }
            }

            // 查找预选的优惠券并设置为第一位
            var preselectedIndex = -1
            // A preselected coupon wins over the automatic best pick, but only if isCouponUsable
            // accepts it for this order.
            if (!preselectedCouponId.isNullOrEmpty()) {
                preselectedIndex = combinedCoupons.indexOfFirst { it.id.toString() == preselectedCouponId }
                if (preselectedIndex != -1) {
                    val preselectedCoupon = combinedCoupons[preselectedIndex]
                    // 检查预选优惠券是否可用
                    if (isCouponUsable(preselectedCoupon)) {
                        preselectedCoupon.isSelected = true
                        // 将预选优惠券移到第一位
                        combinedCoupons.removeAt(preselectedIndex)
                        combinedCoupons.add(0, preselectedCoupon)
                        selectedCouponPosition = 0
                        Log.d("ProductCouponDialog", "预选优惠券已设置: ${preselectedCoupon.title}，已移动到第一位")
                    } else {
                        Log.d(
                            "ProductCouponDialog",
                            "预选优惠券不可用，状态: ${preselectedCoupon.status}, 已使用: ${preselectedCoupon.isUsed}"
                        )
                        preselectedIndex = -1
                    }
                } else {
                    Log.d("ProductCouponDialog", "未找到预选优惠券ID: $preselectedCouponId")
                }
            }

            // 自动查找最大优惠券并设置选中状态（如果没有预选优惠券）
            if (preselectedIndex == -1) {
                // The best coupon is the usable one with the largest amount; with an order total
                // of zero or less nothing is selected.
                val bestCouponIndex = findBestCoupon(combinedCoupons)
                if (bestCouponIndex != -1) {
                    val bestCoupon = combinedCoupons[bestCouponIndex]
                    bestCoupon.isSelected = true

                    // 将最大优惠券移到第一位
                    combinedCoupons.removeAt(bestCouponIndex)
                    combinedCoupons.add(0, bestCoupon)
                    // Moving the pick to the front does not fix its final place, because the list
                    // is sorted next. The best coupon stays first, since it has the top amount
                    // among usable coupons. A preselected coupon with a smaller amount moves
                    // behind larger usable ones.
                    selectedCouponPosition = 0

                    Log.d("ProductCouponDialog", "智能匹配到最佳优惠券: ${bestCoupon.title}，已移动到第一位")
                }
            }

            // 优惠券分组排序
            val sortedCoupons = sortCouponsByUsability(combinedCoupons)

            // 更新UI
            couponList.clear()
            // couponList is replaced in place rather than reassigned, so the adapter and the click
            // handlers keep reading the same list object.
            couponList.addAll(sortedCoupons)
            couponAdapter?.setData(couponList)

            // 更新优惠券提示文本
            updateCouponHint()

            // 根据是否有数据显示相应状态
            if (sortedCoupons.isNotEmpty()) {
                // The empty state shows when both sources failed or returned only expired coupons.
                showCouponListState()
            } else {
                showEmptyState()
            }

            // The two per-source counts are taken before expired coupons are filtered out; the
            // total counts what survived the filter.
            Log.d(
                "ProductCouponDialog",
                "加载优惠券数据完成: 可领取${receivableCoupons?.size ?: 0}个, 可使用${myCoupons?.size ?: 0}个, 总计${combinedCoupons.size}张"
            )
        }

        /**
         * 优惠券分组排序（可使用的在前，不可使用的在后）
         */
        private fun sortCouponsByUsability(coupons: List<CouponBean>): List<CouponBean> {
            // Usable coupons sort before unusable ones, and within each group larger amounts come
            // first. For example, usable 5, unusable 20 and usable 10 sort to usable 10, usable 5,
            // unusable 20.
            val sortedList = coupons.sortedWith { a, b ->
                val aCanUse = isCouponUsable(a)
                val bCanUse = isCouponUsable(b)

                when {
                    aCanUse && !bCanUse -> -1  // a可用，b不可用，a排在前面
                    !aCanUse && bCanUse -> 1   // a不可用，b可用，b排在前面
                    else -> b.amount.compareTo(a.amount)  // 都可用或都不可用，按优惠金额排序
                }
            }

            // isCouponUsable runs again for each coupon here, on top of the runs made during
            // comparisons, so its reason log repeats for the same coupon.
            val usableCount = sortedList.count { isCouponUsable(it) }
            val unusableCount = sortedList.size - usableCount
            Log.d(
                "ProductCouponDialog",
                "优惠券排序完成: 可使用${usableCount}张, 不可使用${unusableCount}张"
            )
            return sortedList
        }

        /**
         * 检查优惠券是否可用
         */
        private fun isCouponUsable(coupon: CouponBean): Boolean {
            // 检查基本条件
            val basicConditions = coupon.status == 1 &&
                    !coupon.isUsed &&
                    orderTotalPrice >= coupon.minAmount &&
                    !coupon.isExpired

            // 检查商品类型条件
            val productTypeAllowed = isProductTypeAllowedForCoupon(coupon)

            // A coupon is usable only if it is owned and unused, not expired, its scope fits the
            // order, and the total meets minAmount. For example, a total of 99 against a minAmount
            // of 100 fails.
            val result = basicConditions && productTypeAllowed

            if (!result) {
                // Only the first failing check in this order is reported, even when several fail.
                val reason = when {
                    coupon.status != 1 -> "未领取(status=${coupon.status})"
                    coupon.isUsed -> "已使用"
                    orderTotalPrice < coupon.minAmount -> "不满足最低消费(需要${coupon.minAmount}, 当前${orderTotalPrice})"
                    coupon.isExpired -> "已过期"
                    !productTypeAllowed -> "商品类型不匹配(scope=${coupon.scope})"
                    else -> "未知原因"
                }
                Log.d("ProductCouponDialog", "优惠券${coupon.title}不可使用: $reason")
            }

            return result
        }

        /**
         * 查找最佳优惠券（优惠面额最大的）
         */
        private fun findBestCoupon(coupons: List<CouponBean>): Int {
            // 订单总价不大于0时不进行匹配
            if (orderTotalPrice <= 0) {
                // This guard runs before any coupon is checked, so with a total of 0 even a coupon
                // with minAmount 0 is not auto-selected.
                Log.d("ProductCouponDialog", "订单总价为0，无法匹配优惠券")
                return -1
            }

            var maxAmount = 0.0
            var bestCouponIndex = -1

            coupons.forEachIndexed { index, coupon ->
                // 检查优惠券是否可用
                val isUsable = isCouponUsable(coupon)

                if (isUsable) {
                    Log.d(
                        "ProductCouponDialog",
                        "可用优惠券: ${coupon.title}, scope=${coupon.scope}, 盲盒商品=$hasBlindBoxProducts"
                    )
                    // The first usable coupon is always taken, even with amount 0, and later ones
                    // replace it only with a strictly larger amount. Usable amounts 10, 10 and 5
                    // therefore pick the first 10.
                    if (bestCouponIndex == -1 || coupon.amount > maxAmount) {
                        maxAmount = coupon.amount
                        bestCouponIndex = index
                    }
                }
            }

            if (bestCouponIndex != -1) {
                Log.d(
                    "ProductCouponDialog",
                    "找到最佳优惠券: ${coupons[bestCouponIndex].title}, 优惠金额: $maxAmount"
                )
            } else {
                Log.d("ProductCouponDialog", "没有可用的优惠券")
            }

            return bestCouponIndex
        }

        /**
         * 检查商品类型是否适用优惠券
         */
        private fun isProductTypeAllowedForCoupon(coupon: CouponBean): Boolean {
            // Scope meanings follow the branch comments; the converters default a missing scope to
            // 2, and any value outside 1 to 5 rejects the coupon.
            return when (coupon.scope) {
                1 -> true // 全场商品
                2 -> hasBlindBoxProducts // 仅盲盒商品
                3 -> !hasBlindBoxProducts // 仅非盲盒商品
                4 -> {
                    // 指定盲盒
                    if (!hasBlindBoxProducts) {
                        Log.d("ProductCouponDialog", "指定盲盒优惠券但当前订单不包含盲盒商品")
                        false
                    } else {
                        // 使用传入的当前盲盒ID来匹配
                        val currentBlindBoxId = currentBlindBoxId
                        // The property is copied to a local so the null-or-empty check smart-casts
                        // it for the contains call.
                        if (!currentBlindBoxId.isNullOrEmpty()) {
                            // 检查blindbox数组是否为空
                            if (coupon.blindbox.isEmpty()) {
                                Log.d("ProductCouponDialog", "指定盲盒优惠券的blindbox数组为空，不允许使用")
                                false
                            } else {
                                // The match is exact membership of the current blind-box id in the
                                // coupon's blindbox list.
                                val isMatched = coupon.blindbox.contains(currentBlindBoxId)
                                Log.d(
                                    "ProductCouponDialog",
                                    "指定盲盒优惠券匹配结果: 当前盲盒ID=$currentBlindBoxId, 优惠券盲盒列表=${coupon.blindbox}, 在列表中=$isMatched"
                                )
                                isMatched
                            }
                        } else {
                            Log.d("ProductCouponDialog", "当前盲盒ID为空，无法匹配指定盲盒优惠券")
                            false
                        }
                    }
                }

                5 -> {
                    // 指定商品 - 检查SKU复合条件
                    if (hasBlindBoxProducts) {
                        // Specific-product coupons are refused whenever the order contains any
                        // blind-box product, before SKUs are checked.
                        false
                    } else {
                        // 检查订单中是否有商品在优惠券指定的SKU ID列表中
                        isSpecificProductAllowed(coupon)
                    }
                }

                else -> false // 未知类型不允许
            }
        }

        /**
         * 检查指定商品优惠券是否适用（SKU复合条件判断）
         */
        private fun isSpecificProductAllowed(coupon: CouponBean): Boolean {
            // This check only decides scope 5. Missing item data allows the coupon, an empty
            // coupon SKU list refuses it, and otherwise any shared SKU id allows it.
            val items = orderItems
            if (items.isNullOrEmpty()) {
                // 如果没有商品列表信息，默认允许（保持原有逻辑）
                Log.d("ProductCouponDialog", "订单商品列表为空，使用原有判断逻辑")
                return true
            }

            // 如果优惠券的sku列表为空，则不适用
            if (coupon.sku.isEmpty()) {
                Log.d("ProductCouponDialog", "优惠券${coupon.title}没有指定SKU列表，不适用")
                return false
            }

            // 1. 优惠券的SKU ID列表 -> set a
            // 2. 订单中的商品SKU ID列表 -> set b
            // a和b有交集 -> 合适，否则不合适
            val couponSkuSet = coupon.sku.toSet()
            Log.d("ProductCouponDialog", "优惠券${coupon.title}适用的SKU列表: $couponSkuSet")

            // For example, coupon sku [a, b] and order skuIds {b, c} intersect in {b}, so the
            // coupon applies.
            val orderSkuIds = items.map { it.skuId }.toSet()
            Log.d("ProductCouponDialog", "订单商品SKU列表: $orderSkuIds")

            val intersection = orderSkuIds.intersect(couponSkuSet)
            val isAllowed = intersection.isNotEmpty()

            Log.d("ProductCouponDialog", "优惠券${coupon.title}指定商品检查结果: ${if (isAllowed) "适用" else "不适用"}")

            // 输出匹配的商品详情
            if (isAllowed) {
                // This filter only feeds the log; the result was already decided by the
                // intersection.
                items.filter { couponSkuSet.contains(it.skuId) }.forEach { item ->
                    Log.d("ProductCouponDialog", "  - 匹配商品: ${item.title}, SKU ID: ${item.skuId}")
                }
            }

            return isAllowed
        }

        /**
         * 将API数据转换为CouponBean
         */
        private fun convertToCouponBean(
            apiCoupon: CouponsToBeReceivedApi.CouponInfo,
            isReceivable: Boolean
        ): CouponBean {
            // A claimable coupon always starts unclaimed, unused and at status 0, so it counts as
            // unusable until it is claimed. The condition string is parsed twice, once for each of
            // its two amounts.
            return CouponBean(
                apiCoupon.id ?: "",
                apiCoupon.name ?: "",
                apiCoupon.detail ?: "",
                parseAmount(apiCoupon.condition),
                parseMinAmount(apiCoupon.condition),
                false, // 可领取的优惠券未被领取
                false, // 可领取的优惠券未被使用
                parseTime(apiCoupon.effectiveBegin),
                parseTime(apiCoupon.effectiveEnd),
                0, // 待领取状态
                apiCoupon.scope ?: 2, // 商品类型范围，默认仅盲盒商品
                apiCoupon.sku ?: emptyList(), // SKU ID列表，可能为空
                apiCoupon.blindbox ?: emptyList() // 指定盲盒ID列表，可能为空
            )
        }

        /**
         * 将API数据转换为CouponBean
         */
        private fun convertToCouponBean(
            apiCoupon: ShowCouponsApi.CouponInfo,
            isReceivable: Boolean
        ): CouponBean {
            // Owned coupons take their id from couponId and their scope, sku and blindbox from the
            // nested coupon object. realState 0 maps to status 1 and unused; any other value maps
            // to status 2 and used.
            return CouponBean(
                apiCoupon.couponId ?: "",
                apiCoupon.name ?: "",
                apiCoupon.detail ?: "",
                parseAmount(apiCoupon.condition),
                parseMinAmount(apiCoupon.condition),
                true, // 我的优惠券已领取
                apiCoupon.realState != 0, // realState不为0表示已使用
                parseTime(apiCoupon.effectiveBegin),
                parseTime(apiCoupon.effectiveEnd),
                if (apiCoupon.realState == 0) 1 else 2, // realState为0则可用，其他则已使用
                apiCoupon.coupon?.scope ?: 2, // 优先使用coupon内部的scope，默认为2
                apiCoupon.coupon?.sku ?: emptyList(), // SKU ID列表，可能为空
                apiCoupon.coupon?.blindbox ?: emptyList() // 指定盲盒ID列表，可能为空
            )
        }

        /**
         * 解析优惠券金额（从condition字段中提取）
         */
        private fun parseAmount(condition: String?): Double {
            // For "100-10" the parts are "100" and "10", which gives 10.00. A condition without a
            // dash gives 0.0, and an unparsable second part is logged and gives 0.0.
            if (condition.isNullOrEmpty()) return 0.0

            // 从"最低消费-优惠金额"格式中提取优惠金额
            val parts = condition.split("-")
            if (parts.size >= 2) {
                try {
                    val bd = BigDecimal(parts[1])
                    // Rounding is HALF_UP to two decimals before converting to Double, so "9.995"
                    // becomes 10.0.
                    return bd.setScale(2, RoundingMode.HALF_UP).toDouble()
                } catch (e: Exception) {
                    Log.w("ProductCouponDialog", "解析优惠券金额失败: $condition", e)
                }
            }
            return 0.0
        }

        /**
         * 解析最低消费金额（从condition字段中提取）
         */
        private fun parseMinAmount(condition: String?): Double {
            // A non-empty string always splits into at least one part, so the first part is
            // parsed. "100-10" gives 100.0, while "abc" or "-10" (first part empty) fails parsing
            // and gives 0.0.
            if (condition.isNullOrEmpty()) return 0.0

            val parts = condition.split("-")
            if (parts.isNotEmpty()) {
                try {
                    val bd = BigDecimal(parts[0])
                    return bd.setScale(2, RoundingMode.HALF_UP).toDouble()
                } catch (e: Exception) {
                    Log.w("ProductCouponDialog", "解析最低消费金额失败: $condition", e)
                }
            }
            return 0.0
        }

        /**
         * 解析时间字符串为时间戳
         */
        private fun parseTime(timeStr: String?): Long {
            // Times are read as yyyy-MM-dd HH:mm:ss in the device's default time zone. A null,
            // empty or unparsable string becomes 0L.
            if (timeStr.isNullOrEmpty()) return 0L

            return try {
                // A new formatter is created on each call instead of being shared.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = format.parse(timeStr)
                date?.time ?: 0L
            } catch (e: Exception) {
                Log.w("ProductCouponDialog", "解析时间失败: $timeStr", e)
                0L
            }
        }

        /**
         * 显示加载状态
         */
        private fun showLoadingState() {
            // The loading state is shown as soon as loading starts, before either request returns.
            loadingLayout?.visibility = View.VISIBLE
            couponContentLayout?.visibility = View.GONE
            emptyLayout?.visibility = View.GONE
            Log.d("ProductCouponDialog", "显示加载状态")
        }

        /**
         * 显示优惠券列表状态
         */
        private fun showCouponListState() {
            // The list state is chosen only when the sorted list has at least one coupon.
            loadingLayout?.visibility = View.GONE
            couponContentLayout?.visibility = View.VISIBLE
            emptyLayout?.visibility = View.GONE
            Log.d("ProductCouponDialog", "显示优惠券列表状态")
        }

        /**
         * 显示空数据状态
         */
        private fun showEmptyState() {
            // The empty state hides both the loading view and the coupon content.
            loadingLayout?.visibility = View.GONE
            couponContentLayout?.visibility = View.GONE
            emptyLayout?.visibility = View.VISIBLE
            Log.d("ProductCouponDialog", "显示空数据状态")
        }

        /**
         * 设置标题
         */
        fun setTitle(title: String): Builder {
            // The title is written straight to the view, which the content view set in init makes
            // available, so this works before or after show.
            titleTextView?.text = title
            return this
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * 获取当前优惠券列表
         */
        fun getCoupons(): List<CouponBean> {
            // toList returns a new list, so callers cannot change couponList's order, but the
            // CouponBean objects inside are the same instances the dialog changes.
            return couponList.toList()
        }
    }
}
