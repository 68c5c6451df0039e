/*
 * Shows one blind-box machine and lets the user buy draws from it. On every resume it loads the
 * machine from ShowBlindBoxApi and fills a three-column prize grid, the box counters and the four
 * draw buttons. Draw taps pass a login check and an inventory/time check, then open a
 * confirm-order dialog; a completed order opens the result screen. The shared field
 * currentSelectedBoxIndex is 0-based, while the bean and the dialogs use 1-based box numbers, so
 * most call sites add or subtract one. A probability request follows each load or box switch and
 * writes percentages into the combination items. In browse-task mode a 15-second timer fills a
 * progress bar and then claims activity scores.
 */
package com.quavobex.taole.ui.activity.blindbox

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.BlindBoxBean
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.http.api.box.BlindBoxDetailApi
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.orders.AddOrderApi
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.api.product.BlindBoxProbabilityApi
import com.quavobex.taole.http.api.score.ClaimActivityScoresApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.BlindBoxContentAdapter
import com.quavobex.taole.ui.dialog.BlindBoxNoticeDialog
import com.quavobex.taole.ui.dialog.blindbox.BlindBoxDetailDialog
import com.quavobex.taole.ui.dialog.blindbox.BoxSelectionDialog
import com.quavobex.taole.ui.dialog.blindbox.ConfirmOrderDialog
import com.quavobex.taole.ui.dialog.blindbox.RulesDialog
import com.quavobex.taole.ui.dialog.blindbox.WinRecordDialog
import com.quavobex.taole.ui.dialog.blindbox.fft.FftAlreadyOpenedDialog
import com.quavobex.taole.ui.dialog.blindbox.fft.FftBlindBoxRulesDialog
import com.quavobex.taole.ui.dialog.blindbox.fft.FftNotIssuedDialog
import com.quavobex.taole.utils.ChannelUtils
import com.quavobex.taole.utils.PrizeSortUtils
import com.quavobex.taole.utils.ShareUtils
import com.quavobex.taole.utils.TextFormatUtils
import com.quavobex.taole.widget.MarqueeTextView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

/**
 * 盲盒详情页面
 *
 * 展示盲盒详细信息并支持抽奖功能
 */
class BlindBoxDetailActivity: AppActivity(), BlindBoxContentAdapter.OnItemClickListener,
    OnRefreshListener {

    /**
     * Intent extra keys shared by start() and by the lazy readers further down. A key renamed in
     * only one of those places makes the value read back as its default.
     */
    companion object {
        private const val TAG = "BlindBoxDetailActivity"
        private const val INTENT_KEY_BOX_ID = "boxId"
        private const val INTENT_KEY_BOX_NAME = "boxName"
        private const val INTENT_KEY_IS_SCORE_TASK = "is_score_task"
        private const val INTENT_KEY_IS_BROWSE = "isBrowse"
        private const val INTENT_KEY_IS_ACTIVITY_ID = "activityId"


        /**
         * Only boxId is required. activityId defaults to an empty string and both task flags
         * default to false, so a plain call opens the normal purchase view with no timer and no
         * score claim.
         */
        fun start(
            context: Context,
            boxId: String,
            boxName: String? = null,
            isScoreTask: Boolean = false,
            isBrowse: Boolean = false,
            activityId: String = ""
        ) {
            // boxName may be null. initView replaces the title only when boxName is non-empty, and
            // the first successful detail load overwrites the title with the server name in any
            // case.
            val intent = Intent(context, BlindBoxDetailActivity::class.java).apply {
                putExtra(INTENT_KEY_IS_ACTIVITY_ID, activityId)
                putExtra(INTENT_KEY_IS_SCORE_TASK, isScoreTask)
                putExtra(INTENT_KEY_IS_BROWSE, isBrowse)
                putExtra(INTENT_KEY_BOX_ID, boxId)
                putExtra(INTENT_KEY_BOX_NAME, boxName)
            }
            context.startActivity(intent)
        }
    }
    /**
     * Every view field below looks its id up lazily in this layout, so a missing id only surfaces
     * when that field is first read; most uses go through ?. and skip the step on null.
     */
    override fun getLayoutId(): Int = R.layout.activity_blind_box_detail

    // 新API数据
    private var showBlindBoxDetail: ShowBlindBoxApi.Bean? = null
    /**
     * Holds the result of the probability request made after a full detail load. It is internal,
     * so other code in the module can read it. The per-box request in
     * queryBlindBoxProbabilityForSelectedBox hands its result to the adapter and leaves this field
     * as it was.
     */
    internal var probabilityData: BlindBoxProbabilityApi.Bean? = null
    // 盲盒机ID
    private var boxId: String = ""
    private var box_Id: String = ""
    // 是否由下拉刷新触发
    private var isRefreshTriggered: Boolean = false
    // 头部刷新按钮
    private val ivBlindBoxRefresh by lazy {
        findViewById<ImageView>(R.id.iv_blind_box_refresh)
    }
    // 刷新布局
    private val refreshLayout by lazy {
        findViewById<SmartRefreshLayout>(R.id.rl_blind_box_refresh)
    }
    // 顶部标题
    private val tbBlindBoxTitle by lazy {
        findViewById<TextView>(R.id.tv_blind_box_title)
    }
    // 盲盒图片
    private val ivBlindBoxImage by lazy {
        findViewById<ImageView>(R.id.iv_blind_box_image)
    }
    // 盲盒名称
    private val tvBlindBoxName by lazy {
        findViewById<TextView>(R.id.tv_blind_box_name)
    }
    // 盲盒价格
    private val tvBlindBoxPrice by lazy {
        findViewById<TextView>(R.id.tv_blind_box_price)
    }
    // 盲盒规则滚动文本
    private val tvDrawProgress by lazy {
        // The marquee receives the cleaned rules article from loadBlindBoxAnnouncement, not a draw
        // count.
        findViewById<MarqueeTextView>(R.id.tv_draw_progress)
    }
    // 抽奖记录
    private val btnRecord by lazy {
        findViewById<ImageView>(R.id.btn_record)
    }
    // 盲盒内容列表
    private val rvBlindBoxContents by lazy {
        findViewById<RecyclerView>(R.id.rv_blind_box_contents)
    }
    // 1次抽按钮
    private val btnSingleDraw by lazy {
        findViewById<ShapeTextView>(R.id.btn_single_draw)
    }
    // 5次抽按钮
    private val btnTripleDraw by lazy {
        findViewById<ShapeTextView>(R.id.btn_triple_draw)
    }
    // 10次抽按钮
    private val btnFiveDraw by lazy {
        findViewById<ShapeTextView>(R.id.btn_five_draw)
    }
    // 50次抽/全收按钮
    private val btnTenDraw by lazy {
        findViewById<ShapeTextView>(R.id.btn_ten_draw)
    }
    // 1次抽容器
    private val llSingleDraw by lazy {
        findViewById<LinearLayout>(R.id.ll_single_draw)
    }
    // 5次抽容器
    private val llTripleDraw by lazy {
        findViewById<LinearLayout>(R.id.ll_triple_draw)
    }
    // 10次抽容器
    private val llFiveDraw by lazy {
        findViewById<LinearLayout>(R.id.ll_five_draw)
    }
    // 50次抽/全收容器
    private val llAllDraw by lazy {
        // A tap on this container either draws 50 or buys every remaining draw of the selected
        // box; onClick makes the choice with the same 80-draw threshold that sets the button
        // label.
        findViewById<LinearLayout>(R.id.ll_ten_draw)
    }
    // 选择盲盒图标
    private val imgSelectBox by lazy {
        findViewById<ImageView>(R.id.img_select_box)
    }
    // 规则图标
    private val ivBlindBoxDetailRules by lazy {
        findViewById<ImageView>(R.id.iv_blind_box_detail_rules)
    }
    // 当前箱号
    private val tvBlindBoxDrawCount by lazy {
        findViewById<TextView>(R.id.tv_blind_box_draw_count)
    }
    // 箱子总数
    private val tvBlindBoxDrawTotalCount by lazy {
        findViewById<TextView>(R.id.tv_blind_box_draw_total_count)
    }
    // 剩余抽次数
    private val tvBlindBoxRemainCount by lazy {
        findViewById<TextView>(R.id.tv_blind_box_remain_count)
    }
    // 总抽次数
    private val tvBlindBoxRemainTotalCount by lazy {
        findViewById<TextView>(R.id.tv_blind_box_remain_total_count)
    }
    // 公告栏图标
    private val llAnnouncement by lazy {
        findViewById<ShapeLinearLayout>(R.id.ll_announcement)
    }
    // 分享图标
    private val ivBlindBoxShare by lazy {
        findViewById<ImageView>(R.id.iv_blind_box_share)
    }
    // 当前选中的盲盒索引（0为第一箱）
    private var currentSelectedBoxIndex: Int = 0
    // RecyclerView适配器
    private var blindBoxContentAdapter: BlindBoxContentAdapter? = null
    // 盲盒详情数据
    private var blindBoxDetail: BlindBoxDetailApi.Bean? = null
    // 当前确认订单对话框引用
    private var currentConfirmOrderDialog: ConfirmOrderDialog.Builder? = null
    // 当前订单信息
    private var currentOrderInfo: ConfirmOrderDialog.OrderInfo? = null
    // ========== 积分任务相关变量 ==========
    private val llTaskContentTask: LinearLayout? by lazy {
        // Views of the browse-task strip. Each is typed nullable and every use goes through ?. or
        // let, so an absent view only skips that step.
        findViewById<LinearLayout>(R.id.ll_task_content)
    }

    private val flBoxProgressInfoTask: FrameLayout? by lazy {
        findViewById<FrameLayout>(R.id.fl_box_progress_info_task)
    }

    private val llProgressContainerTask: FrameLayout? by lazy {
        findViewById<FrameLayout>(R.id.ll_progress_container_task)
    }

    private val progressForegroundTask: View? by lazy {
        findViewById<View>(R.id.progress_foreground_task)
    }

    private val tvProgressTextTask: TextView? by lazy {
        findViewById<TextView>(R.id.tv_progress_text_task)
    }

    private val tvProgressEndInfoTask: TextView? by lazy {
        findViewById<TextView>(R.id.tv_progress_end_info_task)
    }

    /**
     * Kept in a field for two reasons. startBrowsingCountDown can cancel a previous run before
     * starting, and onDestroy can stop it before onFinish would claim scores for a closed screen.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * With 100 ms ticks, the 15 000 ms run gives about 150 progress updates. Each update is a
     * whole-percent step between 0 and 100.
     */
    private val totalCountDownTime = 15000L // 15秒总时长（毫秒）
    private val countDownInterval = 100L // 每100毫秒更新一次（更平滑）

    // ========== 积分相关变量 ==========
    private val isBrowse: Boolean by lazy {
        // Read once from the launching intent. It selects browse-task mode, which shows the
        // progress strip and starts the 15-second timer.
        getBoolean(INTENT_KEY_IS_BROWSE)
    }
    /**
     * Only forwarded to ConfirmOrderDialog together with activityId. The layout of this screen
     * depends on isBrowse, not on this flag.
     */
    private val isScoreTask: Boolean by lazy {
        getBoolean(INTENT_KEY_IS_SCORE_TASK)
    }
    /**
     * Empty when the caller passed nothing. It is sent both to the confirm-order dialog and to the
     * score claim request.
     */
    private val activityId: String by lazy {
        getString(INTENT_KEY_IS_ACTIVITY_ID) ?: ""
    }

    /**
     * Runs before initData. It fixes boxId from the intent, wires the adapter and click targets,
     * shows the rules dialog on the first visit ever, and starts the browse timer when needed. The
     * box detail itself is not loaded here; onResume loads it.
     */
    override fun initView() {
        Log.d(TAG, "初始化盲盒详情页面视图")
        // 获取传入的参数
        boxId = getString(INTENT_KEY_BOX_ID) ?: ""
        val boxName = getString(INTENT_KEY_BOX_NAME)

        // 设置标题
        if (!boxName.isNullOrEmpty()) {
            tbBlindBoxTitle?.text = boxName
        }

        // 初始化RecyclerView
        initRecyclerView()

        // 设置刷新集合
        refreshLayout?.setOnRefreshListener(this)
        // 设置点击监听
        setOnClickListener(tvProgressEndInfoTask, btnRecord, llSingleDraw, llTripleDraw, llFiveDraw, llAllDraw, imgSelectBox,ivBlindBoxDetailRules,ivBlindBoxRefresh, llAnnouncement, ivBlindBoxShare)

        Log.d(TAG, "盲盒详情页面视图初始化完成, boxId=$boxId")
        // The rules dialog appears at most once across launches, because the flag in Constants is
        // written right after the dialog is shown.
        checkAndShowRulesDialog()
        initTasksActivity()
    }

    /**
     * Only the rules article loads here. The box detail is fetched in onResume, which runs after
     * this and again each time the screen returns to the foreground.
     */
    override fun initData() {
        Log.d(TAG, "开始加载盲盒详情数据")

        // Without an id nothing can be requested, so the screen shows a toast and closes.
        if (boxId.isEmpty()) {
            ToastUtils.show("盲盒ID不能为空")
            finish()
            return
        }

        // 加载盲盒公告数据
        loadBlindBoxAnnouncement()
    }

    /**
     * 设置积分任务相关视图
     */
    fun initTasksActivity() {
        // 设置积分视图
        setupScoreTaskView()

        // 如果是浏览任务，开始正计时功能
        if (isBrowse == true) {
            // 检查控件是否已初始化
            checkProgressControlsInitialization()
            // The timer starts as soon as the views are set up. It does not wait for the detail
            // request to succeed.
            startBrowsingCountDown()
        }
    }
    /**
     * Reloading on every resume refreshes the counts after returning from the result screen. It
     * also resets the selected box to the one chosen in displayShowBlindBoxDetail, dropping a box
     * the user picked earlier.
     */
    override fun onResume() {
        super.onResume()
        // 加载盲盒详情数据
        loadBlindBoxDetail()
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        // The adapter is created once. Later loads feed it through setData and setBoxData instead
        // of replacing it, so the listeners attached here stay in place.
        blindBoxContentAdapter = BlindBoxContentAdapter(this)
        blindBoxContentAdapter?.setOnItemClickListener(this)

        // 设置福赏点击监听器
        blindBoxContentAdapter?.setOnFuIconClickListener(object : BlindBoxContentAdapter.OnFuIconClickListener {
            // Chooses between two dialogs for a bonus icon. The lookup key is fftSourceKey for fft
            // items and the lowercased rarity otherwise; a null rarity makes the key the literal
            // text "null". If the live count under that key exceeds the selected box's prizeMsg
            // value, the already-opened dialog shows. Otherwise the grade parsed from the key
            // selects the counts for the not-issued dialog.
            override fun onFuIconClick(position: Int, item: ShowBlindBoxApi.CombinationItem) {
                val productName = item.commodity?.name ?: "未知商品"
                Log.d("福赏点击", "点击了第${position}个福赏图标，商品：$productName")
                Log.d("福赏点击", "点击了第${position}个福赏图标，商品：${item.fftSourceKey}")

                // Despite its name, this holds the list of single boxes, not an index. The clamp
                // below falls back to box 0 when the current index lies outside the list.
                val currentBoxIndex = showBlindBoxDetail?.getSingleBlindBoxList()
                
                // 使用当前选中的盲盒索引
                val boxIndex = if (currentSelectedBoxIndex >= 0 && currentSelectedBoxIndex < (currentBoxIndex?.size ?: 0)) {
                    currentSelectedBoxIndex
                } else {
                    // 如果当前选中的索引无效，使用默认的0
                    0
                }
                // Box id passed to both dialogs. It is empty when the list is null or empty, or
                // when the id itself is null.
                val showBlindBoxDetailId = if(currentBoxIndex == null || currentBoxIndex.isEmpty() ||
                    boxIndex >= currentBoxIndex.size) {
                    ""
                } else {
                    currentBoxIndex[boxIndex].id?.toString() ?: ""
                }
                // 直接调用ShowBlindBoxApi.Bean的方法
                val currentQuantity = showBlindBoxDetail?.getFFTCombinationItemCount(
                    if (item.getIsfft()) item.fftSourceKey.toString() else item.rarity?.lowercase().toString()
                )
                // prizeMsg is read from the clamped box. getOrNull returns null instead of
                // throwing when the list is missing.
                val totalQuantity = currentBoxIndex?.getOrNull(boxIndex)?.prizeMsg?.get(
                    if (item.getIsfft()) item.fftSourceKey.toString() else item.rarity?.lowercase().toString()
                )
                // For fft items the full combination item is fetched from the bean by key. A null
                // result ends the handler without opening any dialog.
                val fftValue = if (item.getIsfft()) {
                    // 直接调用ShowBlindBoxApi.Bean的方法
                    showBlindBoxDetail?.getFFTCombinationItem(item.fftSourceKey.toString())
                } else {
                    item
                }
                if(fftValue != null) {

                                // Example: live count 4 and box total 3 gives 4 > 3, so
                                // FftAlreadyOpenedDialog opens. A missing value on either side
                                // falls to the else branch.
                                if (currentQuantity != null && totalQuantity != null && currentQuantity > totalQuantity) {
                                    // 已开出
                                    FftAlreadyOpenedDialog.Builder(context).setCombinationItem(fftValue, showBlindBoxDetailId).show()
                                } else {

                                    // 稀有度
                                    val fft = if (fftValue.getIsfft()){
                                        fftValue.fftSourceKey.toString()
                                    }else{
                                        fftValue.rarity?.lowercase().toString()
                                    }
                                    // The second pair of lookups uses only the short grade, not
                                    // the full key. For example, "x_bonus_AB_12" becomes "ab", and
                                    // the counts stored under "ab" are what the not-issued dialog
                                    // receives.
                                    val finalRarity = extractRarityGrade(fft)

                                    Log.d("ffffff", "原始稀有度: '$fft'")
                                    Log.d("ffffff", "提取的等级: '$finalRarity'")

                                    if (finalRarity.isEmpty()) {
                                        Log.w("ffffff", "无法提取稀有度等级，跳过显示对话框")
                                        // This return leaves onFuIconClick itself, so no dialog
                                        // opens when the key lacks the bonus_<grade>_<number>
                                        // ending.
                                        return
                                    }

                                    // 直接调用ShowBlindBoxApi.Bean的方法
                                    val fftCount = showBlindBoxDetail?.getFFTCombinationItemCount(finalRarity)
                                    if (fftCount == null) {
                                        Log.w("ffffff", "无法获取FFT组合项数量，稀有度等级: '$finalRarity'")
                                        return
                                    }
                            
                                    // 获取当前箱子的奖品数量
                                    val prizeCount = currentBoxIndex?.getOrNull(boxIndex)?.prizeMsg?.get(finalRarity)
                                    if (prizeCount == null) {
                                        Log.w("ffffff", "无法获取当前箱子奖品数量，稀有度等级: '$finalRarity'")
                                        return
                                    }
                            
                                    Log.d("ffffff", "FFT组合项数量: $fftCount")
                                    Log.d("ffffff", "当前箱子奖品数量: $prizeCount")
                            
                                    // Reached only when the combination item, the grade and both
                                    // counts were all found.
                                    FftNotIssuedDialog.Builder(context).setCombinationItem(fftValue, showBlindBoxDetailId, fftCount, prizeCount).show()

                                }
                            }


            }
        })

        rvBlindBoxContents?.apply {
            // Three prize cells per row.
            layoutManager = GridLayoutManager(this@BlindBoxDetailActivity, 3)
            adapter = blindBoxContentAdapter

            // 禁用RecyclerView的触摸事件处理
            setOnTouchListener { _, _ ->
                Log.d(TAG, "RecyclerView onTouch: 禁用触摸事件处理，事件传递给父布局")
                // Returning false consumes nothing, so the RecyclerView's own touch handling still
                // runs after this listener.
                false // 返回false表示不处理事件，让事件传递给父布局
            }

            // 禁用RecyclerView的嵌套滚动
            isNestedScrollingEnabled = false

            // 确保RecyclerView不会拦截事件
            isClickable = false
            // Nested scrolling is off and the list is neither clickable nor focusable, so the
            // scroll gesture is left to the parent container. Taps on cells go to the listeners
            // registered on the adapter.
            isFocusable = false
        }

        Log.d(TAG, "RecyclerView初始化完成，已禁用事件拦截")
    }

    /**
     * 从稀有度字符串中提取 bonus_<等级>_<数字> 格式中的等级部分
     * @param rarity 完整的稀有度字符串
     * @return 提取的等级（小写），无法匹配时返回空字符串
     */
    private fun extractRarityGrade(rarity: String): String {
        // Returns the lowercased grade from a string ending in bonus_<grade>_<digits>, or an empty
        // string. The try also maps any exception to an empty string, which callers treat as "no
        // grade".
        return try {
            // 匹配以 bonus_<等级>_<数字> 结尾的格式中的等级部分
            val regex = "bonus_([a-zA-Z0-9]+)_\\d+$".toRegex()
            // find searches the whole string, and the $ anchor requires the digits at the very
            // end. So "global_bonus_S_2" yields "s", while "bonus_s_1x" yields no match.
            val matchResult = regex.find(rarity)
            val grade = matchResult?.groupValues?.get(1)?.lowercase() ?: ""
            Log.d("extractRarityGrade", "输入: '$rarity', 匹配结果: '$grade'")
            grade
        } catch (e: Exception) {
            Log.e("extractRarityGrade", "解析稀有度等级失败: $rarity", e)
            ""
        }
    }

    /**
     * 加载盲盒详情数据
     */
    private fun loadBlindBoxDetail() {
        // Called from onResume and from pull-to-refresh. The loading dialog opened by showDialog
        // is hidden on success and on failure.
        Log.d(TAG, "开始请求盲盒详情数据: boxId=$boxId")

        showDialog()
        // The request is tied to this activity through EasyHttp.post(this), and platform is sent
        // as 1.
        EasyHttp.post(this)
            .api(ShowBlindBoxApi().setBoxId(boxId).setPlatform(1))
            .request(object : OnHttpListener<HttpData<List<ShowBlindBoxApi.Bean>>> {
                override fun onSucceed(result: HttpData<List<ShowBlindBoxApi.Bean>>?) {
                    hideDialog()
                    Log.d(TAG, "盲盒详情数据请求成功")

                    // Only the first bean of the returned list is used. It replaces
                    // showBlindBoxDetail before display, so every later click handler reads the
                    // newest data.
                    result?.data?.let { dataList ->
                        if (dataList.isNotEmpty()) {
                            val bean = dataList.first()
                            // Display runs before the probability query on purpose: it sets
                            // currentSelectedBoxIndex, which the query reads.
                            showBlindBoxDetail = bean
                            displayShowBlindBoxDetail(bean)
                            // 查询概率信息
                            queryBlindBoxProbability(bean)
                            // The "刷新成功" toast appears only for loads started by onRefresh. The
                            // flag is cleared on every exit path, so a later onResume reload stays
                            // silent.
                            if (isRefreshTriggered) {
                                ToastUtils.show("刷新成功")
                                isRefreshTriggered = false
                            }
                            // finishRefresh is called on every outcome (data, empty list, null
                            // data, failure), so the refresh header does not keep spinning.
                            refreshLayout?.finishRefresh()
                        } else {
                            Log.w(TAG, "盲盒详情数据为空")
                            ToastUtils.show("盲盒数据为空")
                            isRefreshTriggered = false
                            refreshLayout?.finishRefresh()
                        }
                    }
                    // Covers a null result or null data, the cases where the let block above did
                    // not run.
                    if (result?.data == null) {
                        isRefreshTriggered = false
                        refreshLayout?.finishRefresh()
                    }

                }

                // Failure clears the refresh flag and the loading dialog, and leaves the
                // previously shown data on screen.
                override fun onFail(e: Exception?) {
                    Log.e(TAG, "盲盒详情数据请求失败", e)
                    ToastUtils.show("加载失败，请重试")
                    isRefreshTriggered = false
                    hideDialog()
                    refreshLayout?.finishRefresh()
                }
            })
    }

    /**
     * 检查规则对话框首次显示状态
     */
    private fun checkAndShowRulesDialog() {
        // The flag lives in Constants, so it survives this screen being closed and opened again.
        if (!Constants.hasShownBlindBoxRules()) {
            Log.d(TAG, "首次进入盲盒详情页，显示规则对话框")
            // 显示规则对话框
            showRulesDialog()
            // 标记已显示过
            Constants.setBlindBoxRulesShown(true)
        } else {
            Log.d(TAG, "非首次进入盲盒详情页，跳过规则对话框")
        }
    }

    /**
     * 显示新API盲盒详情数据
     */
    private fun displayShowBlindBoxDetail(detail: ShowBlindBoxApi.Bean) {
        Log.d(TAG, "开始显示新API盲盒详情数据: ${detail.name}")

        // 设置标题
        tbBlindBoxTitle?.text = detail.name ?: ""

        // 设置盲盒信息
        tvBlindBoxName?.text = detail.name ?: ""
        // A missing openPrice is shown as 0 followed by "/抽".
        val sellPrice = detail.openPrice ?: 0.0
        tvBlindBoxPrice?.text = TextFormatUtils.formatSimplePrice(sellPrice, "/抽")

        // 加载盲盒图片
        loadShowBlindBoxImage(detail)

        // 设置盲盒内容列表
        val combinationList = detail.getCombinationList()
        // The combination items go to the adapter as a list of Any. The same item objects later
        // receive probability strings in place.
        blindBoxContentAdapter?.setData(combinationList.toMutableList<Any>())

        // 设置当前选中的盲盒索引（API返回的是1开始的索引，需要转换为0开始）
        val currentBoxIndex = detail.getBoxIndexWhenAllSoldOut()
        // The server value is 1-based: 3 gives currentSelectedBoxIndex 2, and 0 or a negative
        // value falls back to the first box. This overwrites any box the user had chosen.
        currentSelectedBoxIndex = if (currentBoxIndex > 0) currentBoxIndex - 1 else 0

        // 设置盲盒数据到适配器，包含单盲盒列表和当前盲盒索引
        val singleBlindBoxList = detail.getSingleBlindBoxList()
        // Converted back to 1-based for every bean call below. With index 2 this is 3, so all
        // counters describe box 3.
        val actualBoxIndex = currentSelectedBoxIndex + 1 // 转换为1开始的索引
        // The last argument tells the adapter whether the selected box has zero draws left.
        blindBoxContentAdapter?.setBoxData(actualBoxIndex, singleBlindBoxList, detail.getRemainingDrawCount(actualBoxIndex) == 0)
        Log.d(TAG, "设置箱子数据: currentBoxIndex=$currentBoxIndex, currentSelectedBoxIndex=$currentSelectedBoxIndex, actualBoxIndex=$actualBoxIndex, singleBlindBoxList size=${singleBlindBoxList?.size}")

        // 更新抽奖按钮状态
        updateShowBlindBoxDrawButtonsState(detail)

        // 设置抽奖信息 - 使用当前选中箱子的抽数信息（转换为1开始的索引）
        tvBlindBoxDrawCount?.text = actualBoxIndex.toString()
        // tvBlindBoxDrawCount shows the 1-based number itself. The total number of boxes comes
        // from the bean.
        tvBlindBoxDrawTotalCount?.text = detail.getTotalBoxCount().toString()
        tvBlindBoxRemainCount?.text = detail.getRemainingDrawCount(actualBoxIndex).toString()
        tvBlindBoxRemainTotalCount?.text = detail.getTotalDrawCount(actualBoxIndex).toString()

        Log.d(TAG, "新API盲盒详情数据显示完成, 组合数量: ${combinationList.size}")
    }

    /**
     * 查询盲盒概率信息
     */
    private fun queryBlindBoxProbability(detail: ShowBlindBoxApi.Bean) {
        // 获取当前选中的单盲盒ID
        val singleBlindBoxList = detail.getSingleBlindBoxList()
        // Reads currentSelectedBoxIndex, which displayShowBlindBoxDetail has just set for this
        // bean. Calling in the other order would query the previous box.
        val singleboxId = if (singleBlindBoxList.isNullOrEmpty() || currentSelectedBoxIndex >= singleBlindBoxList.size) {
            ""
        } else {
            singleBlindBoxList[currentSelectedBoxIndex].id ?: ""
        }
        
        // No request is made without an id, so the percentages keep their earlier values.
        if (singleboxId.isEmpty()) {
            Log.w(TAG, "无法获取单盲盒ID，跳过概率查询")
            return
        }
        
        Log.d(TAG, "开始查询盲盒概率，单盲盒ID: $singleboxId")
        
        EasyHttp.post(this)
            .api(BlindBoxProbabilityApi().setSingleboxId(singleboxId))
            .request(object : OnHttpListener<BlindBoxProbabilityApi.Bean> {
                // Only the success path changes state. A null body leaves both probabilityData and
                // the adapter untouched.
                override fun onSucceed(result: BlindBoxProbabilityApi.Bean?) {
                    Log.d(TAG, "盲盒概率查询成功")
                    result?.let { probabilityBean ->
                        probabilityData = probabilityBean
                        
                        Log.d(TAG, "概率数据状态: ${probabilityBean.state}")
                        Log.d(TAG, "概率数据所有键: ${probabilityBean.getAllPrizeTypes()}")
                        probabilityBean.getAllPrizeTypes().forEach { prizeType ->
                            Log.d(TAG, "赏品类型: $prizeType, 概率: ${probabilityBean.getProbabilityString(prizeType)}, 数量: ${probabilityBean.getPrizeCount(prizeType)}")
                        }
                        
                        // 更新适配器中的概率数据
                        updateAdapterProbabilityData(probabilityBean)
                    }
                }

                // Failure is only logged; the grid keeps its previous percentages.
                override fun onFail(e: Exception?) {
                    Log.e(TAG, "盲盒概率查询失败: ${e?.message}")
                }
            })
    }

    /**
     * 查询指定箱子的盲盒概率信息
     */
    private fun queryBlindBoxProbabilityForSelectedBox(detail: ShowBlindBoxApi.Bean, boxIndex: Int) {
        // 获取指定箱子的单盲盒ID
        val singleBlindBoxList = detail.getSingleBlindBoxList()
        // Same id lookup as queryBlindBoxProbability, but for an explicit 0-based boxIndex
        // supplied by updateUIForSelectedBox.
        val singleboxId = if (singleBlindBoxList.isNullOrEmpty() || boxIndex >= singleBlindBoxList.size) {
            ""
        } else {
            singleBlindBoxList[boxIndex].id ?: ""
        }
        
        if (singleboxId.isEmpty()) {
            Log.w(TAG, "无法获取第${boxIndex + 1}箱的单盲盒ID，跳过概率查询")
            return
        }
        
        Log.d(TAG, "开始查询第${boxIndex + 1}箱的盲盒概率，单盲盒ID: $singleboxId")
        
        EasyHttp.post(this)
            .api(BlindBoxProbabilityApi().setSingleboxId(singleboxId))
            .request(object : OnHttpListener<BlindBoxProbabilityApi.Bean> {
                // The result is applied to the current showBlindBoxDetail, which may be a newer
                // bean than the detail that started the request. The handler does nothing when no
                // bean is loaded.
                override fun onSucceed(result: BlindBoxProbabilityApi.Bean?) {
                    Log.d(TAG, "第${boxIndex + 1}箱盲盒概率查询成功")
                    result?.let { probabilityBean ->
                        val currentDetail = showBlindBoxDetail ?: return@let

                        // map hands back the same item objects after setting probability on them,
                        // so the bean's items change before setCombinationList stores the list.
                        // Items with an empty rarity keep their previous value.
                        val updatedCombinationList = currentDetail.getCombinationList().map { combinationItem ->
                            val rarity = combinationItem.rarity
                            if (!rarity.isNullOrEmpty()) {
                                // 使用API返回的allPrizeTypes进行匹配
                                val probability = probabilityBean.getProbabilityString(rarity)
                                combinationItem.probability = probability
                                combinationItem
                            } else {
                                // 保留原始数据
                                combinationItem
                            }
                        }

                        // Only the adapter's probabilityData is replaced. This activity's
                        // probabilityData field keeps the result of the last full load.
                        val mProbabilityData = probabilityBean
                        
                        // 只更新当前箱子的适配器数据，不影响其他箱子
                        blindBoxContentAdapter?.let { adapter ->
                            adapter.probabilityData = mProbabilityData

                            Log.d(TAG, "仅更新第${boxIndex + 1}箱的适配器概率数据，不影响其他箱子")
                        }

                        // Stored back into the bean, so later display calls and click handlers see
                        // the new percentages.
                        currentDetail.setCombinationList(updatedCombinationList)
                    }
                }

                // Failure is only logged; the earlier percentages stay.
                override fun onFail(e: Exception?) {
                    Log.e(TAG, "第${boxIndex + 1}箱盲盒概率查询失败: ${e?.message}")
                }
            })
    }
    
    /**
     * 更新适配器中的概率数据
     */
    internal fun updateAdapterProbabilityData(probabilityData: BlindBoxProbabilityApi.Bean) {
        // Writes a percentage into each combination item in place, matched by rarity, then redraws
        // every cell with one full adapter refresh.
        Log.d(TAG, "开始更新适配器概率数据")
        
        // 获取当前组合项列表
        val combinationList = showBlindBoxDetail?.getCombinationList()

        if (combinationList.isNullOrEmpty()) {
            Log.w(TAG, "组合项列表为空，无法更新概率数据")
            return
        }
        
        // 更新组合项的概率数据
        combinationList.forEach { combinationItem ->
            val rarity = combinationItem.rarity
            // Items without a rarity keep whatever probability they already had.
            if (!rarity.isNullOrEmpty()) {
                // 使用API返回的allPrizeTypes进行匹配
                val probability = probabilityData.getProbabilityString(rarity)
                combinationItem.probability = probability
                Log.d(TAG, "设置概率数据: rarity=$rarity, probability=$probability")
            } else {
                Log.w(TAG, "组合项稀有度为空，跳过概率设置")
            }
        }
        
        // 通知适配器数据更新
        blindBoxContentAdapter?.notifyDataSetChanged()
        
        Log.d(TAG, "适配器概率数据更新完成")
    }

    /**
     * 加载盲盒图片
     */
    private fun loadShowBlindBoxImage(detail: ShowBlindBoxApi.Bean) {
        // Only the first image path is used, center-cropped and then rounded by dp_8. With a null
        // or empty list nothing loads, and the previous image stays.
        val imgPath = detail.getImgPath()
        if (!imgPath.isNullOrEmpty()) {
            val imgUrl = imgPath.first()
            GlideApp.with(this)
                .load(imgUrl)
                .transform(
                    MultiTransformation(
                        CenterCrop(),
                        RoundedCorners(resources.getDimension(R.dimen.dp_8).toInt())
                    )
                )
                .into(ivBlindBoxImage!!)
        }
    }

    /**
     * 更新抽奖按钮状态
     */
    private fun updateShowBlindBoxDrawButtonsState(detail: ShowBlindBoxApi.Bean) {
        // 根据剩余数量判断按钮可用状态
        val isEnable = detail.hasRemaining()
        // 获取单盒价格
        val singlePrice = detail.getSellPrice() ?: 0.0
        // 更新按钮状态
        val isButtonEnabled = isEnable && detail.state == 2

        // Both hasRemaining() and state == 2 must hold. In both button-update methods the four
        // buttons share one enabled value.
        btnSingleDraw?.isEnabled = isButtonEnabled
        btnTripleDraw?.isEnabled = isButtonEnabled
        btnFiveDraw?.isEnabled = isButtonEnabled
        btnTenDraw?.isEnabled = isButtonEnabled // 全收按钮也受售罄状态限制

        // 设置按钮文本（不显示价格）
        btnSingleDraw?.text = "抽1发"
        btnTripleDraw?.text = "抽5发"
        btnFiveDraw?.text = "抽10发"
        // 根据剩余抽数设置第四个按钮文本
        if(detail.getRemainingDrawCount(currentSelectedBoxIndex + 1)>80){
            // The threshold applies to the selected box's remaining draws: 81 shows "抽50发", while
            // 80 or fewer shows "全收". onClick applies the same test, so the label and the action
            // agree.
            btnTenDraw?.text = "抽50发"
        }else {
            btnTenDraw?.text = "全收"
        }

        // 应用文字描边效果
        btnSingleDraw?.let { it.applyTextStrokeBlackEffect() }
        // The stroke effect is applied again after each text change.
        btnTripleDraw?.let { it.applyTextStrokeBlackEffect() }
        btnFiveDraw?.let { it.applyTextStrokeBlackEffect() }
        btnTenDraw?.let { it.applyTextStrokeBlackEffect() }

        // 计算全收价格
        val allAmount = detail.getRemainingDrawCount() * singlePrice
        // allAmount uses the no-argument getRemainingDrawCount and is only logged.
        Log.d(TAG, "新API抽取按钮状态更新完成, 剩余数量: ${detail.getRemainingCount()}, 状态: ${detail.state}, 单价: $singlePrice, 全收价格: $allAmount")
    }

    // ==================== 事件处理 ====================

    /**
     * 视图点击事件
     */
    override fun onClick(view: View) {
        // Views are matched by identity against the lazy fields. tvProgressEndInfoTask becomes
        // visible only after the browse timer finishes; tapping it closes the screen.
        when (view) {
            tvProgressEndInfoTask -> {
                finish()
            }
            ivBlindBoxShare -> {
                // The last argument is true only when a bean is loaded and isOnlyLastType()
                // returns false. Before any data arrives it is false.
                val shareData = ShareUtils.BlindBoxShareData(
                    showBlindBoxDetail?.getImgPath()?.firstOrNull(),
                    showBlindBoxDetail?.name,
                    boxId,
                    !(showBlindBoxDetail?.isOnlyLastType()?:true)
                )
                Log.d("sssss","是否为特殊的${showBlindBoxDetail?.getImgPath()?.firstOrNull()}")
                Log.d("sssss","是否为特殊的${!(showBlindBoxDetail?.isOnlyLastType()?:true)}")
                // 显示分享对话框
                ShareUtils.showBlindBoxShareDialog(this, shareData)
            }
            // The notice dialog's callbacks do nothing here; the dialog only displays.
            llAnnouncement -> {
                // 显示公告
                BlindBoxNoticeDialog.Builder(this)
                    .setListener(object : BlindBoxNoticeDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog) {

                        }

                        override fun onClose(dialog: BaseDialog) {

                        }

                    })
                    .show()
            }
            // autoRefresh ends up in onRefresh, which sets the refresh flag and reloads both the
            // detail and the rules article.
            ivBlindBoxRefresh -> {
                refreshLayout?.autoRefresh()
            }
            // Needs loaded data with at least one single box; otherwise showBoxSelectionDialog
            // only shows a toast.
            imgSelectBox -> {
                // 显示选箱子对话框
                showBoxSelectionDialog()
            }
            btnRecord -> {
                // 显示抽奖记录对话框
                showWinRecordDialog()
            }
            ivBlindBoxDetailRules -> {
                // 显示规则对话框
                showRulesDialog()
            }
            // Each fixed-count tap passes the same gate in order: login check, then
            // checkInventoryBeforeDraw, then performDraw. The first failing check ends the tap
            // with its own prompt.
            llSingleDraw -> {
                if (!Constants.checkLoginStatus(this)) {
                    return
                }
                // 检查库存
                if (!checkInventoryBeforeDraw(1)) {
                    return
                }
                performDraw(1)
            }
            llTripleDraw -> {
                if (!Constants.checkLoginStatus(this)) {
                    return
                }
                // 检查库存
                if (!checkInventoryBeforeDraw(5)) {
                    return
                }
                performDraw(5)
            }
            llFiveDraw -> {
                if (!Constants.checkLoginStatus(this)) {
                    return
                }
                // 检查库存
                if (!checkInventoryBeforeDraw(10)) {
                    return
                }
                performDraw(10)
            }
            llAllDraw -> {
                if (!Constants.checkLoginStatus(this)) {
                    return
                }
                // The count for the selected box, or 0 when no data is loaded.
                val count = showBlindBoxDetail?.getRemainingDrawCount(currentSelectedBoxIndex + 1)?:0
                // 剩余抽数大于80时抽50发，否则全收
                if(count > 80){

                    // 检查库存
                    if (!checkInventoryBeforeDraw(50)) {
                        return
                    }
                    performDraw(50, false)
                }else{
                    // 检查库存
                    if (!checkInventoryBeforeDraw(count)) {
                        return
                    }
                    // Examples: 37 draws left buys all 37 with isAllDraw true; 120 left buys 50
                    // with isAllDraw false; 0 left is stopped by the inventory check with "库存不足".
                    performDraw(count, true)
                }
            }
        }
    }

    /**
     * 检查抽卡前的库存和时间状态
     *
     * @param requestCount 请求抽卡的数量
     * @return true表示可以继续抽卡，false表示不能抽卡
     */
    private fun checkInventoryBeforeDraw(requestCount: Int): Boolean {
        // Returns false with a toast at the first failing rule: data loaded, sale started, sale
        // not ended, draws left, request within draws left. Example: 7 draws left and a request
        // for 10 fails with "库存不足".
        val detail = showBlindBoxDetail
        if (detail == null) {
            ToastUtils.show("盲盒数据未加载")
            return false
        }

        // 检查盲盒状态和时间
        val currentTime = System.currentTimeMillis()
        // Times are parsed as device-local wall-clock time. A string in another format throws; the
        // exception is logged and that rule is skipped instead of blocking the draw.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        // 检查是否未开售：current time < beginTime
        val beginTime = detail.beginTime
        if (!beginTime.isNullOrEmpty()) {
            try {
                // A null parse result becomes 0, which is never in the future, so it does not
                // block.
                val beginTimeMillis = dateFormat.parse(beginTime)?.time ?: 0
                if (beginTimeMillis > currentTime) {
                    ToastUtils.show("盲盒未开售")
                    Log.d(TAG, "盲盒未开售: 开始时间=${beginTime}, 当前时间=${dateFormat.format(currentTime)}")
                    return false
                }
            } catch (e: Exception) {
                Log.w(TAG, "解析开始时间失败: $beginTime", e)
            }
        }

        // 检查是否已结束销售：endTime < current time
        val endTime = detail.endTime
        if (!endTime.isNullOrEmpty()) {
            try {
                // A null parse result becomes Long.MAX_VALUE, which never counts as ended.
                val endTimeMillis = dateFormat.parse(endTime)?.time ?: Long.MAX_VALUE
                if (endTimeMillis < currentTime) {
                    ToastUtils.show("已结束")
                    Log.d(TAG, "盲盒已结束销售: 结束时间=${endTime}, 当前时间=${dateFormat.format(currentTime)}")
                    return false
                }
            } catch (e: Exception) {
                Log.w(TAG, "解析结束时间失败: $endTime", e)
            }
        }

        // 获取当前选中箱子的剩余抽数（注意：需要转换为1开始的索引）
        val currentBoxIndex = currentSelectedBoxIndex + 1
        // The count applies only to the selected box and is looked up by its 1-based number.
        val remainingCount = detail.getRemainingDrawCount(currentBoxIndex)

        Log.d(TAG, "库存检查: 请求数量=$requestCount, 当前箱子索引=$currentBoxIndex, 剩余库存=$remainingCount")

        // 检查剩余库存是否足够
        if (remainingCount <= 0) {
            ToastUtils.show("库存不足")
            return false
        }

        // 检查请求的数量是否超过剩余库存
        if (requestCount > remainingCount) {
            ToastUtils.show("库存不足")
            return false
        }

        return true
    }

    /**
     * 执行抽奖
     *
     * @param count 抽奖次数
     * @param isAllDraw 是否全收（true=全收, false=指定数量）
     */
    private fun performDraw(count: Int, isAllDraw: Boolean = false) {
        Log.d(TAG, "执行抽取操作: count=$count, isAllDraw=$isAllDraw")

        // When no detail is loaded yet, nothing happens and no message is shown. Otherwise the
        // draw goes through performDrawWithNewApi to the confirm-order dialog.
        val currentDetail = showBlindBoxDetail
        if (currentDetail != null) {
            // 使用新API抽取
            performDrawWithNewApi(currentDetail, count, isAllDraw)
        }
    }

    /**
     * 使用新API执行抽取操作
     *
     * @param detail 盲盒详情数据
     * @param count 抽卡数量
     * @param isAllDraw 是否全收（true=全收, false=指定数量）
     */
    private fun performDrawWithNewApi(detail: ShowBlindBoxApi.Bean, count: Int, isAllDraw: Boolean = false) {
        showConfirmOrderDialogWithNewApi(detail, count, isAllDraw)
    }

    /**
     * 显示确认订单对话框（使用新API）
     */
    private fun showConfirmOrderDialogWithNewApi(detail: ShowBlindBoxApi.Bean, count: Int, isAllDraw: Boolean = false) {
        // 将新API数据转换为ConfirmOrderDialog需要的格式
        val blindBoxBean = BlindBoxBean().apply {
            // Adapts the new bean to the BlindBoxBean the dialog expects. Missing fields become an
            // empty string or 0.0.
            this.id = detail.id ?: ""
            this.name = detail.name ?: ""
            this.price = detail.getSellPrice() ?: 0.0
            this.image = detail.getImgPath()?.firstOrNull() ?: ""
        }

        // 获取当前选中的单盲盒ID
        val singleBlindBoxList = detail.getSingleBlindBoxList()
        // null when the selected index lies past the end of the list.
        val currentSingleBoxId = if (singleBlindBoxList != null && singleBlindBoxList.isNotEmpty() && currentSelectedBoxIndex < singleBlindBoxList.size) {
            singleBlindBoxList[currentSelectedBoxIndex].id
        } else {
            null
        }
        Log.d(TAG, "当前选中的单盲盒ID: $currentSingleBoxId, 索引: $currentSelectedBoxIndex")

        // The builder stays referenced in currentConfirmOrderDialog until onClose clears it.
        currentConfirmOrderDialog =   ConfirmOrderDialog.Builder(
            this, blindBoxBean, isAllDraw = isAllDraw)
            .setBlindBoxData(blindBoxBean)
            .setQuantity(count)
            .setIsBBT(false)
            .setIsScoreTask(isScoreTask, activityId)  // 设置积分任务标志
            .setSingleBlindBoxId(currentSingleBoxId)  // 设置单盲盒ID
            .setListener(object : ConfirmOrderDialog.OnListener {

                // Runs after the dialog reports a created order. It reports a "pay" event with the
                // order id, turns prizeList into result beans through PrizeSortUtils, and opens
                // BlindBoxResultActivity. On return, onResume reloads the counts.
                override fun onSubmitOrder(
                    blindBoxId: String,
                    orderData: AddOrderApi.Bean,
                    orderInfo: ConfirmOrderDialog.OrderInfo
                ) {
                    // 处理新API的支付成功回调
                    Log.d(TAG, "新API确认订单: ${orderInfo.blindBox.name}, 数量: ${orderInfo.quantity}")
                    // reportMediaData sends nothing when Constants.channelId is empty.
                    reportMediaData(
                        eventName = "pay",
                        relatedMsg = orderInfo.orderId  // 使用orderId作为相关消息
                    )
                    val resultList = arrayListOf<BlindBoxResultBean>()

                    // 直接使用orderData中的prizeList数据
                    val prizeList = orderData.prizeList
                    Log.d("ddddd", "订单响应数据: orderData=$orderData")
                    Log.d("ddddd", "奖品列表: prizeList=$prizeList, size=${prizeList?.size ?: 0}")

                    // A null prizeList is passed to PrizeSortUtils as it is.
                    val results = processPrizeListToResults(prizeList, blindBoxId)

                    resultList.addAll(results)
                    Log.d("ddddd", "最终resultList大小: ${resultList.size}")
                    // 跳转到BlindBoxResultActivity
                    BlindBoxResultActivity.start(
                        this@BlindBoxDetailActivity,
                        resultList,
                        blindBoxId
                    )
                }

                // Errors from the dialog reach the user only as a toast.
                override fun onError(message: String) {
                    ToastUtils.show(message)
                }

                override fun onClose(dialog: BaseDialog?) {
                    Log.d(TAG, "关闭新API确认订单对话框")
                    // Dropping the reference keeps a closed dialog from being held by this
                    // activity.
                    currentConfirmOrderDialog = null
                }

            })
        // The dialog opens for whatever count was passed in; the inventory checks happen earlier,
        // in the callers.
        currentConfirmOrderDialog?.show()
    }


    /**
     * 显示抽奖记录对话框
     */
    private fun showWinRecordDialog() {
        // The record dialog is keyed by a single-box id, not by the machine's boxId.
        Log.d(TAG, "显示抽奖记录对话框，盲盒ID: $boxId")

        // 同时传递单盲盒ID和稀有度数据
        val detail = showBlindBoxDetail
        val singleBlindBoxList = detail?.getSingleBlindBoxList()

        // 检查single_blind_box数据是否为空
        if (singleBlindBoxList.isNullOrEmpty()) {
            Log.w(TAG, "single_blind_box数据为空")
            ToastUtils.show("暂无获奖记录数据")
            return
        }

        // 使用当前选中箱子的ID，验证索引有效性
        val selectedBoxIndex = if (currentSelectedBoxIndex >= 0 && currentSelectedBoxIndex < singleBlindBoxList.size) {
            // An out-of-range index falls back to the first box instead of failing.
            currentSelectedBoxIndex
        } else {
            0 // 默认使用第一个箱子
        }
        
        val selectedBoxId = singleBlindBoxList[selectedBoxIndex].id?.toString()
        if (selectedBoxId.isNullOrEmpty()) {
            Log.w(TAG, "当前选中箱子的ID为空，selectedBoxIndex: $selectedBoxIndex")
            ToastUtils.show("暂无获奖记录数据")
            return
        }

        // 使用当前选中箱子的ID
        val boxIdToUse = selectedBoxId
        // Falls back to an empty array when no data is loaded.
        val recordRarityArray = showBlindBoxDetail?.getRecordRarityArray() ?: emptyArray()

        Log.d(TAG, "使用当前选中箱子的ID: $boxIdToUse, selectedBoxIndex: $selectedBoxIndex")
        Log.d(TAG, "稀有度数组: ${recordRarityArray.joinToString(", ")}")

        // The rarity array is sent together with the box id; the record dialog does its own
        // fetching.
        WinRecordDialog.Builder(this)
            .setTitle("获奖记录")
            .setBoxIdAndPrizeList(boxIdToUse, recordRarityArray)
            .setListener(BlindBoxDetailWinRecordDialogListener())
            .show()
    }

    /**
     * 显示规则对话框
     */
    private fun showRulesDialog() {
        Log.d(TAG, "显示规则对话框")

        // 显示盲盒规则
        RulesDialog.Builder(this)
            .setListener(BlindBoxDetailRulesDialogListener())
            .show()
    }

    // ==================== BlindBoxContentAdapter.OnItemClickListener 实现 ====================

    override fun onOldApiItemClick(position: Int, item: BlindBoxDetailApi.BoxContent) {
        // Path for BlindBoxDetailApi items; opens the product dialog built from blindBoxDetail.
        Log.d(TAG, "点击旧API盲盒内容项: ${item.name}, position: $position")

        // 显示旧API商品详情对话框
        showProductDetailDialog(item)
    }

    override fun onNewApiItemClick(position: Int, item: ShowBlindBoxApi.CombinationItem) {
        Log.d(TAG, "点击新API盲盒组合项: ${item.commodity?.name}, position: $position")

        // 当前选中箱子的剩余抽数
        val remainingCount = showBlindBoxDetail?.getRemainingDrawCount(currentSelectedBoxIndex + 1)?:0
        // A rarity containing both "global_bonus" and "hide" shows the bonus rules while the
        // selected box still has draws. Once that box reaches 0, the item opens its detail dialog
        // like any other.
        if (item.rarity?.lowercase()?.contains("global_bonus") == true && item.rarity?.lowercase()?.contains("hide") == true && remainingCount != 0){
            // 显示福赏规则
            FftBlindBoxRulesDialog.Builder(this).show()
        }else{
            showProductDetailDialogWithNewApi(item)
        }

    }

    // ==================== 对话框显示方法 ====================

    /**
     * 显示旧API商品对话框
     */
    private fun showProductDetailDialog(item: BlindBoxDetailApi.BoxContent) {
        Log.d(TAG, "显示盲盒详情对话框: ${item.name}")
        // 判断商品赏品类型
        val rarity = item.rarity ?: ""
        // Plain substring checks on the lowercased rarity: "last" anywhere sets isLast, and
        // "global" anywhere sets isGlobal.
        val isLast = rarity.lowercase().contains("last")
        val isGlobal = rarity.lowercase().contains("global")
        Log.d(TAG, "商品赏品类型: rarity=$rarity, isLast=$isLast, isGlobal=$isGlobal")


        // Read from blindBoxDetail; each value falls back to 0 when it is null.
        val boxNum = blindBoxDetail?.getBoxNum() ?: 0
        val remainingCount = blindBoxDetail?.getRemainingCount() ?: 0
        val drawCurrentNum = blindBoxDetail?.getTotalDrawNum() ?: 0
        val productImage = item.getImgUrl() ?: ""
        val productName = item.name ?: ""
        val quantity = item.quantity ?: 0
        val productDescription = "${item.name} - ${item.rarity}"
        val sellPrice = blindBoxDetail?.getSellPrice() ?: 0.0

        // 创建商品数据对象（适配旧API）
        val productData = BlindBoxDetailDialog.ProductData(
            currentBox = boxNum,
            totalBox = 38,
            remainingDraw = remainingCount,
            totalDraw = drawCurrentNum,
            imageUrl = productImage,
            productName = productName,
            drawCount = 1,
            itemCount = quantity,
            description = productDescription,
            isLast = isLast,
            isGlobal = isGlobal,
            prizeType = rarity,
            skuImgPath = listOfNotNull(item.getImgUrl()).filter { it.isNotEmpty() },
            commodityImgPath = listOfNotNull(item.getImgUrl()).filter { it.isNotEmpty() },
            specification = "",
            price = sellPrice
        )

        // 显示商品详情对话框
        BlindBoxDetailDialog.Builder(this)
            .setProductData(productData)
            .setListener(object : BlindBoxDetailDialog.OnListener {
                override fun onDialogClose() {
                    Log.d(TAG, "盲盒详情对话框关闭")
                }

                override fun onSelectBoxClick() {
                    Log.d(TAG, "点击选箱子按钮")
                    // 点击选箱子按钮，显示选箱子对话框
                    showBoxSelectionDialog()
                }

                // performDraw(1) is called directly here. The new-API dialog's buy action runs the
                // login and inventory checks first.
                override fun onBuyNowClick(productData: BlindBoxDetailDialog.ProductData) {
                    Log.d(TAG, "点击购买按钮: ${productData.productName}")
                    // 处理购买逻辑
                    performDraw(1)
                }
            })
            .show()
    }

    /**
     * 显示新API商品详情对话框
     */
    private fun showProductDetailDialogWithNewApi(item: ShowBlindBoxApi.CombinationItem) {
        Log.d(TAG, "显示新API商品详情对话框: ${item.commodity?.name}")

        // 获取当前选中的单盲盒ID
        val singleBlindBoxList = showBlindBoxDetail?.getSingleBlindBoxList()
        // Empty string rather than null when out of range, unlike the id passed to the
        // confirm-order dialog.
        val currentSingleBoxId = if (singleBlindBoxList != null && singleBlindBoxList.isNotEmpty() && currentSelectedBoxIndex < singleBlindBoxList.size) {
            singleBlindBoxList[currentSelectedBoxIndex].id ?: ""
        } else {
            ""
        }
        Log.d(TAG, "当前选中的单盲盒ID: $currentSingleBoxId, 箱子索引: $currentSelectedBoxIndex")
        // 判断商品赏品类型
        val rarity = item.rarity ?: ""
        val isLast = rarity.lowercase().contains("last")
        val isGlobal = rarity.lowercase().contains("global")
        Log.d(TAG, "商品赏品类型: rarity=$rarity, isLast=$isLast, isGlobal=$isGlobal")

        // 从API获取规格数据
        val specification = item.sku?.specification ?: ""
        Log.d("ddddd", "从API获取的specification数据: '$specification'")
        Log.d("ddddd", "specification数据长度: ${specification.length}")
        Log.d("ddddd", "specification是否为空: ${specification.isEmpty()}")
        Log.d("ddddd", "specification是否为空白: ${specification.isBlank()}")
        
        // 获取商品价格 - 使用商品售价
        val skuPrice = item.sku?.price
        val commodityPrice = item.commodity?.sellPrice
        // The price shown is the commodity's sell price, or 0.0 when missing; the SKU price is
        // only logged.
        val finalPrice = commodityPrice ?: 0.0
        
        // In the data below, remainingDraw comes from the bean-wide getRemainingCount(), while
        // totalDraw is the selected box's totalDrawNum.
        Log.d(TAG, "商品价格: SKU价格=$skuPrice, 商品售价=$commodityPrice, 最终使用价格=$finalPrice")
        Log.d("ssss", "商品价格: SKU价格=$skuPrice, 商品售价=${item.commodity?.presaleDate}, 最终使用价格=$finalPrice")

        // 创建商品数据对象（适配新API）
        val productData = BlindBoxDetailDialog.ProductData(
            currentBox = showBlindBoxDetail?.boxNum?:0,
            totalBox = showBlindBoxDetail?.getTotalBoxCount() ?: 0,
            remainingDraw = showBlindBoxDetail?.getRemainingCount()?:0,
            totalDraw = singleBlindBoxList?.getOrNull(currentSelectedBoxIndex)?.totalDrawNum?:0,
            imageUrl = item.commodity?.imgPathList?.firstOrNull() ?: "",
            productName = item.commodity?.name ?: "",
            drawCount = 1,
            itemCount = item.num ?: 0,
            description = "${item.commodity?.name} - ${item.commodity?.shortName}",
            isLast = isLast,
            isGlobal = isGlobal,
            prizeType = rarity,
            skuImgPath = item.sku?.imgPath ?: listOf(),
            commodityImgPath = item.commodity?.imgPathList ?: listOf(),
            open_price = showBlindBoxDetail?.openPrice,
            show_price =item.showPrice ?: false,
            show_price_in_detail =  item.showPriceInDetail ?: false,
            state = item.commodity?.state ?:0,
            presale_date = item.commodity?.presaleDate ?: "",
            singleboxId = currentSingleBoxId,
            specification = specification,
            price = finalPrice
        )

        // 显示商品详情对话框
        BlindBoxDetailDialog.Builder(this)
            .setProductData(productData)
            .setListener(object : BlindBoxDetailDialog.OnListener {
                override fun onDialogClose() {
                    Log.d(TAG, "新API盲盒详情对话框关闭")
                }

                override fun onSelectBoxClick() {
                    Log.d(TAG, "点击选箱子按钮")
                    // 点击选箱子按钮，显示选箱子对话框
                    showBoxSelectionDialog()
                }

                override fun onBuyNowClick(productData: BlindBoxDetailDialog.ProductData) {
                    Log.d(TAG, "点击购买按钮: ${productData.productName}")
                    // Same login and inventory gate as the single-draw button, then one draw.
                    if (!Constants.checkLoginStatus(this@BlindBoxDetailActivity)) {
                        return
                    }
                    if (!checkInventoryBeforeDraw(1)) {
                        return
                    }
                    // 处理购买逻辑
                    performDraw(1)
                }
            })
            .show()
    }

    /**
     * 显示选箱子对话框
     */
    private fun showBoxSelectionDialog() {
        Log.d(TAG, "显示选箱子对话框")

        // 检查showBlindBoxDetail是否有数据
        val detail = showBlindBoxDetail
        // Needs a loaded bean and a non-empty single-box list; otherwise the user sees a toast and
        // no dialog opens.
        if (detail == null) {
            Log.w(TAG, "showBlindBoxDetail为空，无法显示选箱子对话框")
            ToastUtils.show("数据加载中，请稍后再试")
            return
        }
        
        // 检查single_blind_box数据
        Log.d(TAG, "showBlindBoxDetail.getImgPath(): ${detail.getImgPath()}")
        val singleBlindBoxList = detail.getSingleBlindBoxList()
        Log.d(TAG, "singleBlindBoxList size: ${singleBlindBoxList?.size}")

        // 检查single_blind_box数据是否存在
        if (singleBlindBoxList.isNullOrEmpty()) {
            Log.w(TAG, "single_blind_box数据为空")
            ToastUtils.show("暂无箱子数据")
            return
        }

        // The image URL is only logged here.
        val imgUrl = detail.getImgPath()?.first() ?: ""
        Log.d(TAG, "$imgUrl")


        // 获取当前选中的箱子索引（从0开始，转换为从1开始）
        val currentSelectedBox = currentSelectedBoxIndex + 1
        // The dialog works with 1-based box numbers, so the index is shifted up by one.
        Log.d(TAG, "当前选中的箱子: 第${currentSelectedBox}箱 (currentSelectedBoxIndex: $currentSelectedBoxIndex)")

        // 构建对话框
        val dialogBuilder = BoxSelectionDialog.Builder(this@BlindBoxDetailActivity)
            .setSingleBlindBoxList(singleBlindBoxList)
            .setShowBlindBoxDetail(detail)
            .setCurrentBoxIndex(currentSelectedBox)
            .refreshData()
            .setOnListener(object : BoxSelectionDialog.OnListener {
                // boxNumber is 1-based. The other arguments besides isSoldOut are only logged.
                override fun onBoxSelected(
                    boxId: String,
                    boxName: String,
                    boxNumber: Int,
                    isSoldOut: Boolean
                ) {
                    Log.d(TAG, "选择盲盒: $boxName, 第${boxNumber}箱, 是否售罄: $isSoldOut")
                    // 根据选择的箱子更新UI
                    updateUIForSelectedBox(boxNumber, isSoldOut)
                }

                // Closing without a selection leaves the current box unchanged.
                override fun onClose(dialog: BaseDialog?) {
                    Log.d(TAG, "关闭选箱子对话框")
                }
            })

        // 显示对话框
        dialogBuilder.show()
    }

    /**
     * 根据选择的箱子更新UI
     */
    private fun updateUIForSelectedBox(boxNumber: Int, isSoldOut: Boolean) {
        Log.d(TAG, "根据选择的箱子更新UI: 第${boxNumber}箱, 是否售罄: $isSoldOut")

        // 获取当前盲盒详情
        val detail = showBlindBoxDetail
        if (detail == null) {
            Log.w(TAG, "showBlindBoxDetail为空，无法更新UI")
            return
        }

        // 转换为0开始的索引
        val selectedBoxIndex = boxNumber - 1
        // Stored without a range check. Later lookups guard with size checks or getOrNull.
        currentSelectedBoxIndex = selectedBoxIndex
        Log.d(TAG, "更新当前选择的箱子索引为: $selectedBoxIndex")

        // 更新盲盒内容列表（传递当前盲盒索引和单盲盒列表）
        val singleBlindBoxList = detail.getSingleBlindBoxList()
        // The same setBoxData call used after a load, but with the number chosen in the dialog.
        blindBoxContentAdapter?.setBoxData(boxNumber, singleBlindBoxList, detail.getRemainingDrawCount(boxNumber) == 0)

        // 更新抽奖次数信息（注意索引转换）
        tvBlindBoxDrawCount?.text = detail.getCurrentBoxIndex(boxNumber).toString()
        // The counter text comes from getCurrentBoxIndex(boxNumber), whereas a fresh load writes
        // the number itself.
        tvBlindBoxDrawTotalCount?.text = detail.getTotalBoxCount().toString()
        tvBlindBoxRemainCount?.text = detail.getRemainingDrawCount(boxNumber).toString()
        tvBlindBoxRemainTotalCount?.text = detail.getTotalDrawCount(boxNumber).toString()

        // 更新抽卡按钮可用状态
        updateDrawButtonsStateForSelectedBox(boxNumber, detail, isSoldOut)

        // 查询新选中箱子的概率信息
        queryBlindBoxProbabilityForSelectedBox(detail, selectedBoxIndex)

        // 通知适配器数据更新
        blindBoxContentAdapter?.notifyDataSetChanged()

        // Order of updates: buttons, then the asynchronous probability request, then an immediate
        // adapter refresh with the new box data. Percentages for the new box arrive later.
        Log.d(TAG, "UI更新完成: 第${boxNumber}箱, 剩余抽数: ${detail.getRemainingDrawCount(boxNumber)}")
    }

    /**
     * 根据选择的箱子更新抽卡按钮状态
     */
    private fun updateDrawButtonsStateForSelectedBox(boxNumber: Int, detail: ShowBlindBoxApi.Bean, isSoldOut: Boolean) {
        // 获取单盒价格
        val singlePrice = detail.getSellPrice() ?: 0.0

        // 更新按钮状态
        val isButtonEnabled = detail.state == 2 && !isSoldOut

        // Enabled here depends on isSoldOut from the dialog and on state == 2, not on
        // hasRemaining().
        btnSingleDraw?.isEnabled = isButtonEnabled
        btnTripleDraw?.isEnabled = isButtonEnabled
        btnFiveDraw?.isEnabled = isButtonEnabled
        btnTenDraw?.isEnabled = isButtonEnabled

        // 设置按钮文本
        btnSingleDraw?.text = "抽1发"
        btnTripleDraw?.text = "抽5发"
        btnFiveDraw?.text = "抽10发"
        // 根据剩余抽数设置第四个按钮文本
        if(detail.getRemainingDrawCount(boxNumber)>80){
            // The same 80-draw threshold as onClick, applied to the chosen box.
            btnTenDraw?.text = "抽50发"
        }else {
            btnTenDraw?.text = "全收"
        }

        // 应用文字描边效果
        btnSingleDraw?.let { it.applyTextStrokeBlackEffect() }
        btnTripleDraw?.let { it.applyTextStrokeBlackEffect() }
        btnFiveDraw?.let { it.applyTextStrokeBlackEffect() }
        btnTenDraw?.let { it.applyTextStrokeBlackEffect() }

        // The full-purchase price is only logged.
        Log.d(TAG, "抽取按钮状态更新: isEnabled=${isButtonEnabled}, 售罄状态=${isSoldOut}, 单价: $singlePrice, 全收价格: ${detail.getRemainingDrawCount(boxNumber) * singlePrice}")
    }

    // ==================== 工具方法 ====================

    /**
     * 清理HTML标签和多余换行的辅助方法
     * @param htmlContent 原始HTML内容
     * @return 清理后的纯文本
     */
    private fun cleanHtmlContent(htmlContent: String): String {
        // Flattens the rules article HTML into one space-separated line for the marquee.
        Log.d(TAG, "开始清理HTML内容")
        
        // 1. 移除HTML标签并转换为纯文本
        val plainText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses FROM_HTML_MODE_LEGACY on API 24 and later, and the deprecated overload below
            // that.
            Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(htmlContent).toString()
        }
        
        // 2. 清理多余换行符
        val cleanedText = plainText
            .replace(Regex("\n+"), " ")  // 将所有换行替换为空格
            .replace(Regex("\\s+"), " ")  // 将多个空格替换为单个空格
            .replace(Regex("[\\u00A0\\u2000-\\u200F\\u2028-\\u202F\\u205F-\\u206F\\uFEFF]"), " ")  // 替换其他空白字符
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")  // 处理HTML实体
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .trim()  // 去除首尾空格
        
        // 3. 再次清理空格
        val finalText = cleanedText
            .replace(Regex("\\s+"), " ")
        
        Log.d(TAG, "HTML内容清理完成，原长度: ${htmlContent.length}, 清理后长度: ${finalText.length}")
        return finalText
    }

    /**
     * 加载盲盒公告数据
     */
    private fun loadBlindBoxAnnouncement() {
        // Called by initData and onRefresh. The result is read from the bean by the same article
        // name that was requested.
        Log.d(TAG, "开始加载盲盒公告数据")
        // 获取盲盒规则内容
        EasyHttp.post(getContext() as? LifecycleOwner)
            .api(ShowArticleStrApi()
                .setName("APP盲盒规则"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    // Empty or missing content leaves the marquee text unchanged.
                    result?.data?.let { data ->
                        val content = data["APP盲盒规则"] as? String
                        if (!content.isNullOrEmpty()) {
                            // 清理HTML标签和多余换行符
                            val cleanedContent = cleanHtmlContent(content)
                            tvDrawProgress?.text = cleanedContent
                        }
                    }
                }

                // Failure is only logged; the marquee keeps its old text.
                override fun onFail(e: Exception?) {
                    Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                }
            })
    }

    /**
     * Also reached through autoRefresh from the header refresh button.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        Log.d(TAG, "用户触发下拉刷新")
        // The flag must be set before loadBlindBoxDetail runs so that its success path shows the
        // toast.
        isRefreshTriggered = true
        loadBlindBoxDetail()
        loadBlindBoxAnnouncement()
    }

    // ==================== 生命周期管理 ====================

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only logs; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
    }

    // ==================== 辅助方法 ====================

    /**
     * 处理prizeList数据，分类为商品和其他类型
     */
    private fun processPrizeListToResults(
        prizeList: List<AddOrderApi.PrizeInfo>?,
        blindBoxId: String
    ): ArrayList<BlindBoxResultBean> {
        // 使用统一的排序工具类
        return PrizeSortUtils.processPrizeListToResults(prizeList, blindBoxId)
    }

    /**
     * 上报媒体数据
     */
    private fun reportMediaData(eventName: String, relatedMsg: String? = null) {
        // Sends only when a channel id is known. Both the response and a failure are ignored.
        val channelId = Constants.channelId
        if (!TextUtils.isEmpty(channelId)) {
            EasyHttp.post(this)
                .api(
                    MediaReportApi()
                        .setEventName(eventName)

                        .setRelatedMsg(relatedMsg)
                        .setChannelId(channelId)
                        .setUserId(Constants.currentUserId)
                        .setStoreName(ChannelUtils.getChannelPlatformText(this))
                )
                .request(object : OnHttpListener<HttpData<Void>> {
                    // Fire-and-forget: neither callback affects the screen.
                    override fun onSucceed(result: HttpData<Void>?) {

                    }

                    override fun onFail(e: Exception?) {

                    }
                })
        }
    }

    /**
     * 设置积分视图显示
     */
    private fun setupScoreTaskView() {
        // Visibility follows isBrowse only; isScoreTask has no effect on it.
        llTaskContentTask?.let { task ->
            if (isBrowse) {
                // 积分任务模式：显示积分任务视图
                task.visibility = View.VISIBLE
                Log.d("DailyTasksActivity", "积分任务模式：显示积分任务视图")
            } else {
                // 普通模式：隐藏积分任务视图
                task.visibility = View.GONE
                Log.d("DailyTasksActivity", "普通模式：隐藏积分任务视图")
            }
        }
    }

    /**
     * 检查进度控件初始化状态
     */
    private fun checkProgressControlsInitialization() {
        // Besides logging, this forces tvProgressTextTask visible. It also gives
        // tvProgressEndInfoTask a fixed color, 12sp text and wrap-content size; that view stays
        // hidden until the timer completes.
        Log.d("DailyTasksActivity", "检查进度控件初始化状态:")
        Log.d("DailyTasksActivity", "  flBoxProgressInfo: ${flBoxProgressInfoTask != null}")
        Log.d("DailyTasksActivity", "  llProgressContainer: ${llProgressContainerTask != null}")
        Log.d("DailyTasksActivity", "  progressForeground: ${progressForegroundTask != null}")
        Log.d("DailyTasksActivity", "  tvProgressText: ${tvProgressTextTask != null}")
        Log.d("DailyTasksActivity", "  tvProgressEndInfo: ${tvProgressEndInfoTask != null}")

        // 检查tvProgressText的属性
        tvProgressTextTask?.let { tv ->
            tv.visibility = View.VISIBLE
            val visibility = tv.visibility
            val text = tv.text
            val width = tv.height
            Log.d("DailyTasksActivity", "  tvProgressText初始状态: 可见性=$visibility, 文本=$text, 高度=$width")
        }

        // 检查tvProgressEndInfo的属性
        tvProgressEndInfoTask?.let { tv ->
            tv.setTextColor(0xFFFFC466.toInt())  // 金色
            tv.textSize = 12f

            // 设置宽度为wrap_content，高度为wrap_content
            val layoutParams = tv.layoutParams
            layoutParams?.let {
                it.width = ViewGroup.LayoutParams.WRAP_CONTENT
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                tv.layoutParams = it
            }

            Log.d("DailyTasksActivity", "  tvProgressEndInfo初始状态: 可见性=${tv.visibility}, 文本=${tv.text}")
            Log.d("DailyTasksActivity", "  tvProgressEndInfo父容器: ${tv.parent}")
        }
    }

    /**
     * 开始15秒浏览正计时功能
     */
    private fun startBrowsingCountDown() {
        // A restart cancels any running timer first. The bar and text are reset to 0 before the
        // first tick.
        Log.d("DailyTasksActivity", "开始${totalCountDownTime / 1000}秒浏览正计时")
        // 取消之前的计时器
        countDownTimer?.cancel()
        // 确保初始进度为0%
        updateProgressBar(0)
        updateProgressText(0)
        countDownTimer = object : CountDownTimer(totalCountDownTime, countDownInterval) {
            // Example: with 9000 ms remaining, elapsed is 6000 and progress is (6000 / 15000) ×
            // 100 = 40. The value 100 itself is set by onFinish.
            override fun onTick(millisUntilFinished: Long) {
                // 计算已过去的时间
                val elapsedTime = totalCountDownTime - millisUntilFinished
                // 计算进度百分比（0-100，正计时）
                val progress = ((elapsedTime.toFloat() / totalCountDownTime) * 100).toInt()
                Log.d("DailyTasksActivity", "正计时进行中: 已过去${elapsedTime}ms, 剩余${millisUntilFinished}ms, 进度${progress}%")
                updateProgressBar(progress)
                updateProgressText(progress) // 更新文本以实时显示进度
            }

            // Sets the bar and text to 100% and claims scores. The cancel in onDestroy keeps this
            // from running after the screen closes.
            override fun onFinish() {
                // 正计时完成
                Log.d("DailyTasksActivity", "${totalCountDownTime / 1000}秒浏览正计时完成")
                updateProgressBar(100)
                updateProgressText(100)
                onBrowsingCountDownFinished()
            }
        }.start()
    }

    /**
     * 更新进度条显示
     *
     * @param progress 进度百分比（0-100）
     */
    private fun updateProgressBar(progress: Int) {
        // coerceIn keeps the value within 0 to 100. The work is posted to the container so its
        // width is read after layout; a width of 0 skips this update, and the next tick tries
        // again.
        Log.d("DailyTasksActivity", "更新进度条: $progress%")
        // 确保进度值在0-100范围内
        val clampedProgress = progress.coerceIn(0, 100).toInt()
        // 使用progressForeground的LayoutParams
        progressForegroundTask?.let { foreground ->
            llProgressContainerTask?.let { container ->
                container.post {
                    // 获取容器宽度
                    val containerWidth = container.width

                    if (containerWidth <= 0) {
                        Log.d("DailyTasksActivity", "容器宽度为0，跳过进度条更新")
                        return@post
                    }

                    // 可用宽度 = 容器宽度 - 内边距 - 外边距
                    val availableWidth = containerWidth - container.paddingStart - container.paddingEnd
                    val leftMargin = (foreground.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                    val rightMargin = (foreground.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
                    val totalMargin = leftMargin + rightMargin
                    // Example: container 300 px, padding 10 + 10, margins 0 gives usable width
                    // 280. Progress 40 gives 112 px; 100 gives exactly 280. Math.max keeps the
                    // width from going negative.
                    val usableWidth = Math.max(0, availableWidth - totalMargin)

                    // width = (可用宽度 * 进度) / 100
                    val calculatedWidth = if (clampedProgress >= 100) {
                        // 100%进度时直接使用可用宽度
                        usableWidth
                    } else {
                        (usableWidth * clampedProgress / 100f).toInt().coerceIn(0, usableWidth)
                    }

                    // 直接设置LayoutParams.width，不使用scaleX
                    val params = foreground.layoutParams
                    // The width is set through the layout params, which makes the foreground view
                    // lay out again at its new width.
                    params.width = calculatedWidth
                    foreground.layoutParams = params

                    Log.d("DailyTasksActivity",
                        "进度条宽度更新: ${calculatedWidth}px / ${usableWidth}px(可用宽度), " +
                        "容器宽度: ${containerWidth}px, 显示进度: ${clampedProgress}%")
                }
            }
        }
    }

    /**
     * 更新进度文本显示
     *
     * @param progress 进度百分比（正计时，0-100）
     */
    private fun updateProgressText(progress: Int) {
        // At 100 or more, the text becomes "任务已完成" and tvProgressEndInfoTask is revealed. Below
        // 100 the text view is left as it is and the end-info view stays hidden.
        Log.d("DailyTasksActivity", "updateProgressText: progress=$progress")

        // 正计时逻辑：100%显示"任务已完成"
        if (progress >= 100) {
            tvProgressTextTask?.let { textView ->
                textView.text = "任务已完成"
                textView.visibility = View.VISIBLE
                Log.d("DailyTasksActivity", "设置tvProgressText: 任务已完成, 可见性: ${textView.visibility}")
            }

            // 同时显示tvProgressEndInfo
            tvProgressEndInfoTask?.let { infoView ->
                infoView.visibility = View.VISIBLE
            }
        } else {
            // 计算剩余秒数
            // 计算剩余时间：总时长 - 已过时间
            val elapsedTime = totalCountDownTime * progress / 100
            val remainingTime = totalCountDownTime - elapsedTime
            val remainingSeconds = (remainingTime / 1000).toInt()

            // 当正计时进行时，保持tvProgressEndInfo隐藏状态
            tvProgressEndInfoTask?.let { infoView ->
                // 确保在正计时过程中保持隐藏状态，只有在任务完成时才显示
                infoView.visibility = View.GONE
                Log.d("DailyTasksActivity", "正计时进行中，tvProgressEndInfo保持隐藏状态")
            }
        }

        // 调试状态
        if (tvProgressTextTask == null) {
            Log.e("DailyTasksActivity", "tvProgressText为null！")
        }
        if (tvProgressEndInfoTask == null) {
            Log.e("DailyTasksActivity", "tvProgressEndInfo为null！")
        }
    }

    /**
     * 浏览正计时完成回调
     */
    private fun onBrowsingCountDownFinished() {
        Log.d("DailyTasksActivity", "浏览任务完成！")

        // 如果是浏览任务，处理积分领取逻辑
        if (isBrowse == true) {
            // Scores are claimed only in browse mode.
            claimBrowsingScores()
        }
    }

    /**
     * 领取浏览积分
     */
    private fun claimBrowsingScores() {
        // 调用领取积分API
        val activityId = activityId

        // Sends activityId and boxId. On success the returned fields are only logged; on failure
        // the exception message is shown as a toast.
        EasyHttp.post(this)
            .api(
                ClaimActivityScoresApi()
                    .setParams(activityId,boxId)
            )
            .request(object : OnHttpListener<HttpData<ClaimActivityScoresApi.Bean>> {
                override fun onSucceed(result: HttpData<ClaimActivityScoresApi.Bean>?) {
                    Log.d("DailyTasksActivity", "领取积分API调用成功")
                    // The bean is read only when isRequestSucceed() reports success.
                    result?.let { response ->
                        if (response.isRequestSucceed()) {
                            val data = response.data
                            data?.let { bean ->
                                // 提取各个字段数据
                                val score = bean.score ?: 0
                                val todayCount = bean.todayCount ?: 0
                                val todayTotalScore = bean.todayTotalScore ?: 0

                                Log.d("DailyTasksActivity", "积分领取成功:")
                                Log.d("DailyTasksActivity", "  本次获得积分: $score")
                                Log.d("DailyTasksActivity", "  今日领取次数: $todayCount")
                                Log.d("DailyTasksActivity", "  今日总积分: $todayTotalScore")
                            }
                        }
                    }
                }

                // A null exception or message shows the text "null" in the toast.
                override fun onFail(e: Exception?) {
                    Log.e("DailyTasksActivity", "领取积分API调用失败", e)
                    toast(e?.message.toString())
                }
            })

    }
    /**
     * Cancelling stops pending ticks and onFinish, so neither progress updates nor the score claim
     * run after destroy; the field is cleared as well.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理计时器
        countDownTimer?.cancel()
        countDownTimer = null
        Log.d("DailyTasksActivity", "页面销毁，取消倒计时器")
    }

}
