/*
 * Shows the detail screen of one PPT blind box and runs its draw flow. start packs the box id,
 * name and task flags into an Intent; initView reads them, wires the three-column grid and the
 * click handlers, and in browse mode starts a 15-second timer whose finish posts a score claim.
 * Each onResume, pull-to-refresh and submitted order reloads the box detail. That reload sets
 * currentSelectedBoxIndex, redraws the name, price, image, grid and stock bar, and then asks for
 * per-rarity probabilities of the selected single box. Draw buttons must pass a login check and an
 * inventory check before a confirm-order dialog opens, whose submit callback reports the payment,
 * shows the prizes and reloads the detail.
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
import com.quavobex.taole.ext.toChineseNumber
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.orders.AddOrderApi
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.api.product.InitProbabilityApi
import com.quavobex.taole.http.api.score.ClaimActivityScoresApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.adapter.PPTBlindBoxContentAdapter
import com.quavobex.taole.ui.dialog.BlindBoxNoticeDialog
import com.quavobex.taole.ui.dialog.blindbox.ConfirmOrderDialog
import com.quavobex.taole.ui.dialog.blindbox.ppt.PPTBlindBoxDetailDialog
import com.quavobex.taole.ui.dialog.blindbox.ppt.PPTBlindBoxResultDialog
import com.quavobex.taole.ui.dialog.blindbox.ppt.PPTBlindBoxResultListDialog
import com.quavobex.taole.ui.dialog.blindbox.ppt.PPTBlindBoxRulesDialog
import com.quavobex.taole.ui.dialog.blindbox.ppt.PPTWinRecordDialog
import com.quavobex.taole.ui.fragment.BackpackFragment
import com.quavobex.taole.utils.PrizeSortUtils
import com.quavobex.taole.utils.ShareUtils
import com.quavobex.taole.utils.TextFormatUtils
import com.quavobex.taole.widget.MarqueeTextView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 描述：PPT盲盒详情页面
 * 功能: 展示ppt盲盒详情
 */
class PPTBlindBoxDetailActivity : AppActivity(), PPTBlindBoxContentAdapter.OnItemClickListener,
    OnRefreshListener {

    /**
     * Intent extra keys shared by start and the lazy readers below; a key changed on one side
     * alone makes the reader fall back to false or "".
     */
    companion object {
        private const val INTENT_KEY_BOX_ID = "boxId"
        private const val INTENT_KEY_BOX_NAME = "boxName"
        private const val INTENT_KEY_IS_BROWSE = "isBrowse"
        private const val INTENT_KEY_IS_SCORE_TASK="is_score_task"
        private const val INTENT_KEY_IS_ACTIVITY_ID="activityId"
        /**
         * Log tag used by the probability and order code; many other logs in this class use fixed
         * literal tags instead.
         */
        private const val TAG = "PPTBlindBoxDetailActivity"

        /**
         * Entry point for other screens: only boxId is required, and the flags default to a plain,
         * non-task visit with an empty activity id.
         */
        fun start(
            context: Context,
            boxId: String,
            boxName: String? = null,
            isScoreTask: Boolean = false,
            isBrowse: Boolean = false,
            activityId: String=""
        ) {
            val intent = Intent(context, PPTBlindBoxDetailActivity::class.java)
            // activityId is later sent with the score claim and passed to the confirm-order dialog
            // together with isScoreTask.
            intent.putExtra(INTENT_KEY_IS_ACTIVITY_ID, activityId)  // 活动ID
            intent.putExtra(INTENT_KEY_IS_SCORE_TASK, isScoreTask)  // 是否是积分任务
            // isBrowse alone decides whether the task strip is shown and the 15-second browse
            // timer runs.
            intent.putExtra(INTENT_KEY_IS_BROWSE, isBrowse)   //是否是浏览领取积分
            intent.putExtra(INTENT_KEY_BOX_ID, boxId)  //盒子ID
            intent.putExtra(INTENT_KEY_BOX_NAME, boxName)  //盒子名称
            // The given Context starts the activity directly, so a non-Activity context gets no
            // new-task flag here.
            context.startActivity(intent)
        }
    }

    /**
     * These flags are read from the Intent on first access and then kept for the life of the
     * screen; a missing extra reads as false or "".
     */
    private val isBrowse :Boolean by lazy { getBoolean(INTENT_KEY_IS_BROWSE) }  //是否是浏览领取积分
    private val isScoreTask :Boolean by lazy { getBoolean(INTENT_KEY_IS_SCORE_TASK) }  // 是否是积分任务
    private val activityId :String by lazy { getString(INTENT_KEY_IS_ACTIVITY_ID)?:"" }  //活动ID
    // 视图组件 - 浏览任务相关
    private val llTaskContentTask: LinearLayout? by lazy { findViewById(R.id.ll_task_content)}
    /**
     * Views of the browse-task strip; each is looked up once on first use and may be null if the
     * layout lacks that id, so every use goes through a null-safe call.
     */
    private val flBoxProgressInfoTask: FrameLayout? by lazy { findViewById(R.id.fl_box_progress_info_task)}
    private val llProgressContainerTask: FrameLayout? by lazy { findViewById(R.id.ll_progress_container_task)}
    private val progressForegroundTask: View? by lazy { findViewById(R.id.progress_foreground_task) }
    private val tvProgressTextTask: TextView? by lazy { findViewById(R.id.tv_progress_text_task)}
    /**
     * Shown only once the browse progress reaches 100, and tapping it closes the screen.
     */
    private val tvProgressEndInfoTask: TextView? by lazy { findViewById(R.id.tv_progress_end_info_task)}

    // 浏览计时器
    private var countDownTimer: CountDownTimer? = null

    // 进度条更新间隔（毫秒）
    private val totalCountDownTime = 15000L // 总时间15秒
    /**
     * With 15000 ms in total and 100 ms between ticks, the browse timer fires about 150 onTick
     * calls, each moving the bar by about 0.67 percentage points.
     */
    private val countDownInterval = 100L //刷新频率

    /**
     * Pull-to-refresh container; every detail request ends with finishRefresh, whether it succeeds
     * or fails, so the spinner always stops.
     */
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_blind_box_refresh) }
    private val imgBlindBoxDetailRecord: FrameLayout? by lazy { findViewById(R.id.btn_record) }
    private val ivBlindBoxDetailRules: FrameLayout? by lazy { findViewById(R.id.iv_blind_box_detail_rules) }
    private val tbBlindBoxTitle: TextView? by lazy { findViewById(R.id.tv_blind_box_title) }
    private val ivBlindBoxImage: ImageView? by lazy { findViewById(R.id.iv_blind_box_image) }
    private val tvBlindBoxName: TextView? by lazy { findViewById(R.id.tv_blind_box_name) }
    private val tvBlindBoxPrice: TextView? by lazy { findViewById(R.id.tv_blind_box_price) }
    private val llAnnouncement: FrameLayout? by lazy { findViewById(R.id.ll_announcement) }
    private val tvDrawProgress: MarqueeTextView? by lazy { findViewById(R.id.tv_draw_progress) }
    private val tvBlindBoxActualIndex: TextView? by lazy { findViewById(R.id.tv_blind_box_actual_index) }
    private val rvBlindBoxContents: RecyclerView? by lazy { findViewById(R.id.rv_blind_box_contents) }
    /**
     * Both full-collect buttons have their label switched between "抽50次" and "全收" after each
     * detail load, and the label rule must match the one in the click handler.
     */
    private val btnTenDraw: ShapeTextView? by lazy { findViewById(R.id.btn_ten_draw) }
    private val btnTopTenDraw: ShapeTextView? by lazy { findViewById(R.id.btn_top_ten_draw) }
    /**
     * The top and bottom draw rows come in pairs, and each pair shares one branch in onClick, so
     * both rows always request the same number of draws.
     */
    private val llTopSingleDraw: LinearLayout? by lazy { findViewById(R.id.ll_top_single_draw) }
    private val llTopTripleDraw: LinearLayout? by lazy { findViewById(R.id.ll_top_triple_draw) }
    private val llTopFiveDraw: LinearLayout? by lazy { findViewById(R.id.ll_top_five_draw) }
    private val llTopTenDraw: LinearLayout? by lazy { findViewById(R.id.ll_top_ten_draw) }
    private val llSingleDraw: LinearLayout? by lazy { findViewById(R.id.ll_single_draw) }
    private val llTripleDraw: LinearLayout? by lazy { findViewById(R.id.ll_triple_draw) }
    private val llFiveDraw: LinearLayout? by lazy { findViewById(R.id.ll_five_draw) }
    private val llAllDraw: LinearLayout? by lazy { findViewById(R.id.ll_ten_draw) }
    /**
     * Container and bar of the stock-remaining indicator; the bar width is set in pixels from the
     * container's measured width.
     */
    private val llProgressContainer: FrameLayout? by lazy { findViewById(R.id.ll_progress_container) }
    private val progressForeground: View? by lazy { findViewById(R.id.progress_foreground) }
    private val tvProgressInfo: TextView? by lazy { findViewById(R.id.tv_progress_info) }
    private val ivBlindBoxShare: ImageView? by lazy { findViewById(R.id.iv_blind_box_share) }

    // 数据
    private var boxId: String = ""
    /**
     * Zero-based index into the single-box list. It is set on each detail load and read by the
     * probability query, the record dialog, the product dialog, the inventory check and the order
     * dialog, so those must run after a load.
     */
    private var currentSelectedBoxIndex: Int = 0 // 当前选中的盲盒索引
    
    // 适配器
    private var blindBoxContentAdapter: PPTBlindBoxContentAdapter? = null

    // 新接口数据
    private var showBlindBoxDetail: ShowBlindBoxApi.Bean? = null

    // 概率数据（通过InitProbabilityApi获取）
    private var initProbabilityData: InitProbabilityApi.Bean? = null
    
    // 当前显示的确认订单对话框
    private var currentConfirmOrderDialog: ConfirmOrderDialog.Builder? = null

    /**
     * Layout that must contain every view id looked up lazily above.
     */
    override fun getLayoutId(): Int = R.layout.ppt_blind_box_detail_activity

    /**
     * Reads the intent, sets up the grid and the task strip, and registers click targets; the box
     * data itself is loaded later in onResume.
     */
    override fun initView() {
        // 从Intent中获取传递的盲盒ID
        boxId = getString("boxId") ?: ""
        
        // 从Intent中获取传递的盲盒名称
        val boxName = getString("boxName")
        // A passed name is shown at once as the title so the header is not empty while the detail
        // request runs; the detail response later overwrites it.
        if (!boxName.isNullOrEmpty()) {
            tbBlindBoxTitle?.text = boxName
        }
        
        // 初始化RecyclerView
        initRecyclerView()
        // Must run after initView has the intent available, since it reads isBrowse to decide the
        // strip visibility and whether to start the timer.
        initTasksActivity()
        // 设置刷新监听
        refreshLayout?.setOnRefreshListener(this)
        
        // 设置点击事件
        setOnClickListener(
            tvProgressEndInfoTask,
            ivBlindBoxShare,
            llTopSingleDraw,
            llTopTripleDraw,
            llTopFiveDraw,
            llTopTenDraw,
            llSingleDraw,
            llTripleDraw,
            llFiveDraw,
            llAllDraw,
            ivBlindBoxDetailRules,
            imgBlindBoxDetailRecord,
            llAnnouncement
        )
    }

    /**
     * Only the announcement is fetched here; the detail is fetched in onResume, which also runs on
     * first display.
     */
    override fun initData() {
        loadBlindBoxAnnouncement()
    }

    /**
     * Shows or hides the task strip and, only in browse mode, resets the task views and starts the
     * countdown; calling it again restarts the timer from 0.
     */
    fun  initTasksActivity(){
        // 设置视图显示状态
        setupScoreTaskView()
        // 如果是浏览任务模式，进行相关初始化
        if (isBrowse) {
            checkProgressControlsInitialization()
            startBrowsingCountDown()
        }
    }

    /**
     * The adapter reports item taps back to this activity through onNewApiItemClick.
     */
    private fun initRecyclerView() {
        blindBoxContentAdapter = PPTBlindBoxContentAdapter(this)
        blindBoxContentAdapter?.setOnItemClickListener(this)
        rvBlindBoxContents?.let { recyclerView ->
            // 设置3列网格布局，所有子项等宽
            recyclerView.layoutManager = GridLayoutManager(this, 3)
            recyclerView.adapter = blindBoxContentAdapter

            // 禁止RecyclerView自身滚动，让外层NestedScrollView处理所有滚动
            recyclerView.setOnTouchListener { _, _ -> false }
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.isClickable = false
            recyclerView.isFocusable = false
        }
    }

    /**
     * Reloading here refreshes stock and progress whenever the user comes back, for example after
     * paying in another screen.
     */
    override fun onResume() {
        super.onResume()
        // 加载盲盒详情
        loadBlindBoxDetail()
    }

    /**
     * Requests the detail for boxId with platform 1 and uses only the first entry of the returned
     * list; an empty or null list leaves the screen as it was.
     */
    private fun loadBlindBoxDetail() {
        EasyHttp.post(this)
            .api(ShowBlindBoxApi().setBoxId(boxId).setPlatform(1))  // platform=1
            .request(object : OnHttpListener<HttpData<List<ShowBlindBoxApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<ShowBlindBoxApi.Bean>>?) {
                    if (data?.data?.isNotEmpty() == true) {
                        // The non-null assertion holds because the check above has already
                        // required a non-empty list.
                        val detail = data.data!!.first()
                        // Stored before the display and probability steps, since both, and later
                        // the click handlers, read showBlindBoxDetail.
                        showBlindBoxDetail = detail
                        displayShowBlindBoxDetail(detail)
                        
                        // 调用InitProbabilityApi查询初始概率
                        queryBlindBoxProbability(detail)
                    }
                    refreshLayout?.finishRefresh()
                }

                // On failure the previous detail and currentSelectedBoxIndex stay in place, and
                // only the refresh spinner is stopped.
                override fun onFail(e: Exception?) {
                    refreshLayout?.finishRefresh()
                }
            })
    }

    /**
     * 显示新接口的盲盒详情
     */
    private fun displayShowBlindBoxDetail(detail: ShowBlindBoxApi.Bean) {
        // 设置基本信息
        tbBlindBoxTitle?.text = detail.name?.trim() ?: ""
        // The title and the name view both show the trimmed name, and a null name becomes an empty
        // text.
        tvBlindBoxName?.text = detail.name?.trim() ?: ""
        // A null openPrice is shown as 0.0 with the per-draw suffix.
        tvBlindBoxPrice?.text = TextFormatUtils.formatSimplePrice(detail.openPrice ?: 0.0, "/抽")

        // 设置图片
        loadShowBlindBoxImage(detail)

        // 设置适配器数据
        val pptCombinationsData = detail.getPPTCombinationList()
        // The combination list goes into the adapter as a new mutable list of Any?; the box data
        // for the current round is set separately below.
        blindBoxContentAdapter?.setData(pptCombinationsData.toMutableList<Any?>())

        // 计算当前盲盒数量，决定显示哪个单盲盒的数据
        currentSelectedBoxIndex = if (detail.getBoxIndexWhenAllSoldOut() > 0) {
            // Example: getBoxIndexWhenAllSoldOut returns 3 gives index 2, which is shown as box
            // number 3; a value of 0 or less keeps index 0.
            detail.getBoxIndexWhenAllSoldOut() - 1 // boxIndexWhenAllSoldOut是从1开始的，转换为从0开始的索引
        } else {
            0 // 还在第一个盲盒（索引0）
        }
        // 设置singleBlindBoxList数据到适配器（当前选中的盲盒）
        val singleBoxes = detail.getSingleBlindBoxList()
        
        // 实际显示的箱号（currentSelectedBoxIndex + 1）
        val actualBoxNum = currentSelectedBoxIndex + 1
        // The adapter gets the 1-based box number and the whole single-box list, not just the
        // selected entry.
        blindBoxContentAdapter?.setBoxData(actualBoxNum, singleBoxes)
        
        // 动态设置中文数字显示
        tvBlindBoxActualIndex?.text = "第${actualBoxNum.toChineseNumber()}弹"
        
        // 设置进度条
        val remainingCount = detail.getPPTRemainingDrawCount(actualBoxNum)  // 剩余抽数
        val totalCount = detail.getPPTTotalDrawCount(actualBoxNum)          // 总抽数
        // Integer percentage of draws left, for example 30 left out of 120 gives 25. A total of 0
        // gives 0 so that there is no division by zero.
        val stockPercentage = if (totalCount > 0) ((remainingCount.toFloat() / totalCount) * 100).toInt() else 0
        Log.d("ddddd", "进度条计算: 剩余抽数=$remainingCount, 总抽数=$totalCount, 余量=$stockPercentage%")
        updateProgress(stockPercentage)
        // More than 80 remaining draws labels the button as a 50-draw; 80 or fewer labels it as
        // collect-all, the same threshold onClick uses when the button is tapped.
        if (detail.getPPTRemainingDrawCount(currentSelectedBoxIndex+1)>80){
            btnTenDraw?.text="抽50次"
            btnTopTenDraw?.text="抽50次"
        }else{
            btnTenDraw?.text="全收"
            btnTopTenDraw?.text="全收"
        }
    }
    
    /**
     * 使用InitProbabilityApi查询盲盒初始概率
     */
    private fun queryBlindBoxProbability(detail: ShowBlindBoxApi.Bean) {

        // 获取当前选中的单盲盒ID
        val singleBlindBoxId = detail.getSingleBlindBoxList()?.let { singleBoxes ->
            if (singleBoxes.isNotEmpty() && currentSelectedBoxIndex < singleBoxes.size) {
                // The id is taken only when the index is inside the list; a null id, an empty list
                // or an index past the end all give "", which stops the query below.
                singleBoxes[currentSelectedBoxIndex].id ?: ""
            } else {
                ""
            }
        } ?: ""

        // With no single-box id, no request is sent and the probabilities from an earlier load
        // stay on the items.
        if (singleBlindBoxId.isEmpty()) {
            Log.w(TAG, "无法获取单盲盒ID，跳过概率查询")
            return
        }

        Log.d(TAG, "开始查询泡泡桃初始概率，单盲盒ID: $singleBlindBoxId")

        // The request is keyed by the selected single box, so its probabilities follow whichever
        // round currentSelectedBoxIndex points to.
        EasyHttp.post(this)
            .api(InitProbabilityApi().setSingleboxId(singleBlindBoxId))
            .request(object : OnHttpListener<HttpData<InitProbabilityApi.Bean>> {
                override fun onSucceed(result: HttpData<InitProbabilityApi.Bean>?) {
                    Log.d(TAG, "泡泡桃初始概率查询成功")
                    // A null body leaves initProbabilityData and the grid as they were; a body is
                    // stored and then applied to the combination items.
                    result?.data?.let { probabilityData ->
                        // 保存概率数据
                        initProbabilityData = probabilityData
                        
                        // 输出概率数据信息
                        Log.d(TAG, "概率数据所有键: ${probabilityData.getAllPrizeTypes()}")
                        // Logs every prize type the response holds with its probability string;
                        // this loop only logs.
                        probabilityData.getAllPrizeTypes().forEach { prizeType ->
                            Log.d(TAG, "赏品类型: $prizeType, 概率: ${probabilityData.getProbabilityString(prizeType)}")
                        }

                        // 直接使用InitProbabilityApi的数据更新适配器
                        updateAdapterProbabilityDataWithInitApi(probabilityData)
                    }
                }

                // A failed query is only logged, so the grid keeps showing whatever probability
                // values its items already had.
                override fun onFail(e: Exception?) {
                    Log.e(TAG, "泡泡桃初始概率查询失败: ${e?.message}")
                }
            })
    }
    
    /**
     * 使用InitProbabilityApi的数据更新适配器概率数据
     */
    private fun updateAdapterProbabilityDataWithInitApi(initProbabilityData: InitProbabilityApi.Bean) {
        // Writes a probability string onto each combination item of the stored detail, looked up
        // by its rarity, then redraws the grid.
        Log.d(TAG, "开始使用InitProbabilityApi更新适配器概率数据")
        
        // 获取当前适配器的所有组合项
        val currentCombinationList = showBlindBoxDetail?.getPPTCombinationList()
        // Nothing is done when no detail is stored or its combination list is empty.
        if (currentCombinationList.isNullOrEmpty()) {
            Log.w(TAG, "组合项列表为空，无法更新概率数据")
            return
        }
        
        // 直接根据稀有度类型匹配概率数据并设置
        currentCombinationList.forEach { combinationItem ->
            var rarity = combinationItem.rarity
            // Items without a rarity keep their old probability, because a lookup needs the rarity
            // as its key.
            if (!rarity.isNullOrEmpty()) {
                // 直接使用稀有度作为key获取概率数据
                val probability = initProbabilityData.getProbabilityString(rarity)

                // 直接在原对象上设置概率数据
                combinationItem.probability = probability

                // The value written to the item is whatever getProbabilityString returns for that
                // rarity key.
                Log.d(TAG, "设置概率数据: rarity=$rarity, probability=$probability")
            } else {
                Log.w(TAG, "组合项稀有度为空，跳过概率设置")
            }
        }

        // 通知适配器数据已更新
        blindBoxContentAdapter?.notifyDataSetChanged()

        // notifyDataSetChanged above rebinds every cell, so each item's new probability shows
        // without the adapter being given a new list.
        Log.d(TAG, "使用InitProbabilityApi的适配器概率数据更新完成")
    }


    /**
     * 更新进度显示
     * @param progress 进度百分比 (0-100)
     */
    private fun updateProgress(progress: Int) {
        // Sets the stock text and the bar width from a percentage; values outside 0 to 100 are
        // clamped first, so -5 shows as 0% and 130 as 100%.
        Log.d("ddddd", "更新进度条: $progress%")
        
        // 确保进度在有效范围内
        val clampedProgress = progress.coerceIn(0, 100)
        
        // 更新进度文本
        tvProgressInfo?.text = "余量：${clampedProgress}%"
        
        // The width change is posted so that it runs after the container has been laid out and has
        // a real width; if either view is missing, nothing is changed.
        progressForeground?.let { foreground ->
            llProgressContainer?.let { container ->
                container.post {
                    // Example: a 300 px container with 10 px padding on each side gives 280 px of
                    // room, and 25% then sets the bar to 70 px.
                    val containerWidth = container.width
                    val paddingHorizontal = container.paddingStart + container.paddingEnd

                    // 计算可用宽度（去除左右内边距）
                    val availableWidth = containerWidth - paddingHorizontal

                    // 计算进度宽度
                    val progressWidth = if (clampedProgress >= 100) {
                        // 余量100%时，确保进度条长度等于可用宽度
                        availableWidth
                    } else {
                        (availableWidth * clampedProgress / 100f).toInt()
                    }

                    // 更新进度条宽度
                    val layoutParams = foreground.layoutParams
                    // The layout params are assigned back to the view so that the new width
                    // triggers a layout pass.
                    layoutParams.width = progressWidth
                    foreground.layoutParams = layoutParams

                    Log.d("ddddd", "进度条宽度更新: ${progressWidth}px / ${availableWidth}px(可用宽度), 容器宽度: ${containerWidth}px, padding: ${paddingHorizontal}px, 显示进度: ${clampedProgress}%")
                }
            }
        }
    }

    /**
     * Loads only the first image path into the header image, center-cropped with 8 dp rounded
     * corners; an empty or null list leaves the image view as it is.
     */
    private fun loadShowBlindBoxImage(detail: ShowBlindBoxApi.Bean) {
        val imgPathList = detail.getImgPath()
        if (!imgPathList.isNullOrEmpty()) {
            val imageUrl = imgPathList.first()
            GlideApp.with(this)
                .load(imageUrl)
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
     * 处理盲盒内容列表项点击（新API）
     * 当点击宣传赏品或普通赏品时，弹出商品详情对话框
     */
    override fun onNewApiItemClick(position: Int, item: ShowBlindBoxApi.CombinationItem) {
        // Any grid item tap opens the product dialog for that combination; the position is not
        // used.
        showProductDetailDialogWithNewApi(item)
    }

    /**
     * 显示商品详情对话框 - 使用新API数据
     * @param item 使用新API的组合项数据
     */
    private fun showProductDetailDialogWithNewApi(item: ShowBlindBoxApi.CombinationItem) {
        // 从新API获取商品信息
        val commodityInfo = item.commodity
        // The sku supplies the specification text and the sku image list passed to the dialog; a
        // null sku gives an empty string and an empty list.
        val itemSkuList = item.sku

        // 获取当前选中的单盲盒ID
        val currentSingleBlindBoxId = showBlindBoxDetail?.let { detail ->
            val singleBoxes = detail.getSingleBlindBoxList()
            // Same bounds rule as the probability query: an index outside the list or a null id
            // gives an empty single-box id.
            if (singleBoxes?.isNotEmpty() == true && currentSelectedBoxIndex < singleBoxes.size) {
                singleBoxes[currentSelectedBoxIndex].id ?: ""
            } else {
                ""
            }
        } ?: ""
        
        // 用稀有度判断是否是最后一赏和卡池
        val rarity = item.rarity ?: ""
        // Case-insensitive substring test on the rarity, so for example "LastPrize" sets
        // isLastPrize and "GLOBAL" sets isGlobalPrize.
        val isLastPrize = rarity.lowercase().contains("last")
        val isGlobalPrize = rarity.lowercase().contains("global")

        // 添加specification字段的调试日志
        val specificationData = itemSkuList?.specification ?: ""
        // Debug logs of the specification text, its length and whether it is empty or blank,
        // before it goes into the dialog data.
        Log.d("ddddd", "从API获取的specification数据: '$specificationData'")
        Log.d("ddddd", "specification数据长度: ${specificationData.length}")
        Log.d("ddddd", "specification是否为空: ${specificationData.isEmpty()}")
        Log.d("ddddd", "specification是否为空白: ${specificationData.isBlank()}")
        // 创建商品数据对象 - 使用新API数据
        val productData = PPTBlindBoxDetailDialog.ProductData(
            showBlindBoxDetail?.boxNum ?: 0,  // 当前库容总数
            38,
            showBlindBoxDetail?.getRemainingCount()?:0,
            showBlindBoxDetail?.getSingleBlindBoxList()?.getOrNull(currentSelectedBoxIndex)?.totalDrawNum ?: 0,             // 总库存
            commodityInfo?.imgPathList?.firstOrNull() ?: "",
            commodityInfo?.name ?: "",
            1,
            item.num ?: 0,                           // 品项总数
            "${commodityInfo?.name} - ${commodityInfo?.shortName}",  // 奖品名称
            isLastPrize,                           // 是否是最后一赏
            isGlobalPrize,                           // 是否是卡池
            rarity,  // 稀有度
            currentSingleBlindBoxId,
            (commodityInfo?.sellPrice ?: 0.0),
            itemSkuList?.imgPath ?: emptyList(),   // 使用sku的图片列表
            commodityInfo?.imgPathList ?: emptyList(), // 使用商品信息的图片列表
            specificationData,            // 使用从API获取的specification字段
            showBlindBoxDetail?.openPrice ?: null ,                // 开盒价格
            item.showPrice?:false,                               // 显示单个商品单价
            item.showPriceInDetail ?:false,                      // 显示商品详情 true 显示 false 不显示
            commodityInfo?.state?:0,
            commodityInfo?.presaleDate?:""
        )
        // ProductData takes its arguments by position, so their order must match its constructor;
        // the list mixes box totals, the selected round's draw total, commodity fields, rarity
        // flags and display switches.
        PPTBlindBoxDetailDialog.Builder(this)
            .setProductData(productData)
            .setListener(PPTBlindBoxProductDetailListener())
            .show()
    }

    /**
     * Views are matched by reference against the lazily found views, and the first matching branch
     * wins; a lazy view that is null can never match a clicked view.
     */
    override fun onClick(view: View) {
        when (view) {
            // The task-complete text only becomes visible at 100% browse progress, and tapping it
            // closes this screen.
            tvProgressEndInfoTask -> {
                finish()
            }
            ivBlindBoxShare -> {
                val imgPathList = showBlindBoxDetail?.getImgPath()
                val imageUrl = imgPathList?.firstOrNull()
                val boxName = showBlindBoxDetail?.name
                val boxId=boxId

                // Shares the first header image, the box name and the id from the intent, with
                // isSpecial set for this box type.
                ShareUtils.showBlindBoxShareDialog(this, ShareUtils.BlindBoxShareData(
                    imageUrl = imageUrl,
                    name = boxName,
                    id = boxId,
                    isSpecial=true))
            }
            // The notice dialog's listener is a separate class, so that dialog's actions are
            // handled outside this method.
            llAnnouncement -> {
                // 弹出公告对话框
                BlindBoxNoticeDialog.Builder(this)
                    .setListener(PPTBlindBoxDetailActivityOnClickListener())
                    .show()
            }
            ivBlindBoxDetailRules -> {
                showRulesDialog()
            }
            // The record dialog is given the whole single-box list, the selected box's id, the
            // rarity filter array and whether the selected round has no draws left.
            imgBlindBoxDetailRecord -> {
                // 记录：使用新API

                // 计算当前实际显示的盲盒数量
                val currentRemainingCount = showBlindBoxDetail?.getPPTRemainingDrawCount(currentSelectedBoxIndex+1) ?: 0  // 当前盲盒剩余品项总数
                // The round counts as fully drawn only when its remaining count is exactly 0; with
                // no detail loaded the count also falls back to 0.
                val isAllDrawn = currentRemainingCount == 0
                val singleBlindBoxId = showBlindBoxDetail?.getSingleBlindBoxList()?.getOrNull(currentSelectedBoxIndex)?.id ?: ""
                val singleBlindBoxes = showBlindBoxDetail?.getSingleBlindBoxList()
                
                // 构建稀有度数组（用于参团记录筛选）
                val recordRarityArray = showBlindBoxDetail?.getRecordRarityArray() ?: emptyArray()
                
                // Debug logs of the values handed to the record dialog.
                Log.d("ddddd", "点击参团记录 - 当前选中箱子索引: $currentSelectedBoxIndex")
                Log.d("ddddd", "点击参团记录 - 剩余抽数: $currentRemainingCount")
                Log.d("ddddd", "点击参团记录 - 是否已抽完: $isAllDrawn")
                Log.d("ddddd", "点击参团记录 - 单盲盒ID: $singleBlindBoxId")
                Log.d("ddddd", "点击参团记录 - 箱子列表大小: ${singleBlindBoxes?.size}")
                Log.d("ddddd", "点击参团记录 - 稀有度数组: ${recordRarityArray.joinToString(", ")}")
                
                //弹出记录对话框
                PPTWinRecordDialog.Builder(context)
                    .setBoxListAndPrizeList(singleBlindBoxes, singleBlindBoxId,recordRarityArray, isAllDrawn,showBlindBoxDetail)
                    .show()
            }

            // 抽盒按钮
            llTopSingleDraw, llSingleDraw -> {
                // 检查登录状态
                if (!Constants.checkLoginStatus(this)) {
                    // If the user is not logged in the click ends here; any prompt or redirect
                    // comes from Constants.checkLoginStatus.
                    return
                }
                // A single draw still has to pass the sale-window and stock checks before the
                // order dialog opens.
                if (checkInventoryBeforeDraw(1)) {
                    performDraw(1)
                }
            }

            llTopTripleDraw, llTripleDraw -> {
                // 检查登录状态
                if (!Constants.checkLoginStatus(this)) {
                    return
                }
                // The rows named "triple" request 5 draws, checked against the stock of the
                // selected round.
                if (checkInventoryBeforeDraw(5)) {
                    performDraw(5)
                }
            }

            llTopFiveDraw, llFiveDraw -> {
                // 检查登录状态
                if (!Constants.checkLoginStatus(this)) {
                    return
                }
                // 抽10次
                if (checkInventoryBeforeDraw(10)) {
                    // The rows named "five" request 10 draws.
                    performDraw(10)
                }
            }

            llTopTenDraw, llAllDraw -> {
                // 检查登录状态
                if (!Constants.checkLoginStatus(this)) {
                    return
                }
                // 全收：根据剩余抽数判断
                val currentRemainingCount = showBlindBoxDetail?.getPPTRemainingDrawCount(currentSelectedBoxIndex+1) ?: 0  // 当前盲盒剩余品项总数
                // The full-collect count is read from the stored detail at the moment of the tap,
                // so it matches the last load and not the live stock.
                Log.d("ddddd","===="+currentRemainingCount)
                // Example: 81 remaining requests 50 draws as a normal order, while 80 remaining
                // requests all 80 with isAllDraw set; 0 remaining fails the inventory check with
                // the stock toast.
                if(currentRemainingCount>80){
                     if (checkInventoryBeforeDraw(50)) {
                    performDraw(50,false)
                }
                }else{
                    if (checkInventoryBeforeDraw(currentRemainingCount)) {
                    performDraw(currentRemainingCount,true)
                }
                }

            }

        }
    }

    /**
     * 检查抽盒前的库存和状态
     * @param requestCount 请求抽数
     * @return true表示检查通过，false表示检查失败
     */
    private fun checkInventoryBeforeDraw(requestCount: Int): Boolean {
        // Returns false with a toast for the first failed check, in this order: no detail, not yet
        // on sale, already ended, no stock, asking for more than the stock.
        val detail = showBlindBoxDetail
        if (detail == null) {
            ToastUtils.show("盲盒数据未加载")
            return false
        }
        
        val now = System.currentTimeMillis()
        // Times are parsed in the device's default time zone with this exact pattern, and the
        // result is compared with the device clock.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        
        // 1. 检查盲盒是否已开售（未开售）
        if (!detail.beginTime.isNullOrEmpty()) {
            // A begin time that cannot be parsed is ignored, so the draw goes ahead to the
            // end-time and stock checks.
            try {
                val beginTime = dateFormat.parse(detail.beginTime!!)
                if (beginTime != null && beginTime.time > now) {
                    ToastUtils.show("盲盒未开售")
                    return false
                }
            } catch (e: Exception) {
                // 解析时间失败，继续检查其他条件
            }
        }
        
        // 2. 检查盲盒是否已结束（已结束）
        if (!detail.endTime.isNullOrEmpty()) {
            // Same rule for the end time: a parse error skips this check instead of blocking the
            // draw.
            try {
                val endTime = dateFormat.parse(detail.endTime!!)
                if (endTime != null && endTime.time < now) {
                    ToastUtils.show("已结束")
                    return false
                }
            } catch (e: Exception) {
                // 解析时间失败，继续检查其他条件
            }
        }
        
        // Stock is read for the 1-based number of the selected round, the same lookup the progress
        // bar and the full-collect button use.
        val currentRemainingCount = detail.getPPTRemainingDrawCount(currentSelectedBoxIndex+1)
        // 3. 检查是否有库存（库存不足）
        if (currentRemainingCount <= 0) {
            ToastUtils.show("库存不足")
            return false
        }
        
        // 4. 检查请求抽数是否超过剩余库存（库存不足）
        if (requestCount > currentRemainingCount) {
            // Example: 3 draws left and a request for 5 gives the stock toast, while a request for
            // 3 passes.
            ToastUtils.show("库存不足")
            return false
        }

        // Passing only opens the order dialog; the server has to accept the order itself.
        return true
    }

    /**
     * 执行抽盒操作
     * @param count 抽盒次数
     * @param isAllDraw 是否是全收操作（默认false）
     */
    private fun performDraw(count: Int, isAllDraw: Boolean = false) {
        // Without loaded detail the draw is dropped silently, although checkInventoryBeforeDraw
        // has normally shown a toast before this point.
        val detail = showBlindBoxDetail
        if (detail == null) {
            return
        }

        // Only forwards the call; the order dialog does all of the ordering work.
        performDrawWithNewApi(detail, count, isAllDraw)
    }

    /**
     * 执行新接口抽盒操作
     * @param detail 盲盒详情
     * @param count 抽盒次数
     * @param isAllDraw 是否是全收操作（默认false）
     */
    private fun performDrawWithNewApi(detail: ShowBlindBoxApi.Bean, count: Int, isAllDraw: Boolean = false) {
        // 显示确认订单对话框
        showConfirmOrderDialogWithNewApi(detail, count, isAllDraw)
    }
    
    /**
     * 显示新接口确认订单对话框
     * @param detail 盲盒详情
     * @param count 抽盒次数
     * @param isAllDraw 是否是全收操作（默认false）
     */
    private fun showConfirmOrderDialogWithNewApi(detail: ShowBlindBoxApi.Bean, count: Int, isAllDraw: Boolean = false) {
        // 将新API数据转换为BlindBoxBean
        val blindBoxBean = BlindBoxBean().apply {
            // The detail is copied into a BlindBoxBean for the dialog; missing fields become "" or
            // 0.0, and the image is the first image path.
            id = detail.id ?: ""
            name = detail.name ?: ""
            price = detail.getSellPrice() ?: 0.0
            image = detail.getImgPath()?.firstOrNull() ?: ""
        }

        // A null id is passed when the index does not fit the list, unlike the "" used by the
        // record and product paths.
        val singleBlindBoxes = detail.getSingleBlindBoxList()
        // 获取当前选中的单盲盒ID
        val currentSingleBlindBoxId = if (singleBlindBoxes?.isNotEmpty() == true && currentSelectedBoxIndex < singleBlindBoxes.size) {
            singleBlindBoxes[currentSelectedBoxIndex].id
        } else {
            null
        }

        // isAllDraw goes into the dialog constructor, and quantity, the score-task flag with its
        // activity id, and the single-box id are set on the builder.
        val builder = ConfirmOrderDialog.Builder(this, blindBoxBean,isAllDraw)
            .setBlindBoxData(blindBoxBean)
            .setQuantity(count)
            .setIsBBT(false)
            .setIsScoreTask(isScoreTask,activityId)
            .setSingleBlindBoxId(currentSingleBlindBoxId)
            .setListener(object : ConfirmOrderDialog.OnListener {
                // Runs when an order is placed: it reports the payment, turns the returned prizes
                // into result beans, shows the result dialog and reloads the detail.
                override fun onSubmitOrder(
                    blindBoxId: String,
                    orderData: AddOrderApi.Bean,
                    orderInfo: ConfirmOrderDialog.OrderInfo
                ) {
                    Log.d(TAG, "新API确认订单: ${orderInfo.blindBox.name}, 数量: ${orderInfo.quantity}")
                    // 支付成功后上报数据
                    reportMediaData("pay", orderInfo.orderId)
                    
                    // 使用新API模型的PrizeInfo转换为BlindBoxResultBean
                    val resultList = processPrizeListToResults(orderData.prizeList, blindBoxId)
                    // The result list comes from PrizeSortUtils, and its size is logged before the
                    // result dialog shows it.
                    Log.d("ddddd","最终resultList大小: ${resultList.size}")
                    // The result dialog's listener gets this activity, the results and the box id;
                    // openBlindBoxResultList is internal so that listener can open the list view.
                    PPTBlindBoxResultDialog.Builder(this@PPTBlindBoxDetailActivity)
                        .setResultData(resultList,blindBoxId)
                        .setListener(PPTBlindBoxSubmitOrderListener(this@PPTBlindBoxDetailActivity, resultList, blindBoxId))
                        .show()

                    // Reloading refreshes stock, the progress bar and the full-collect label after
                    // the purchase.
                    loadBlindBoxDetail()

                }

                // Order errors from the dialog are only shown as a toast, and the page state is
                // not changed.
                override fun onError(message: String) {
                    ToastUtils.show(message)
                }

                // Clearing the reference on close means currentConfirmOrderDialog points to a
                // builder only while its dialog is open.
                override fun onClose(dialog: BaseDialog?) {
                    Log.d(TAG, "关闭新API确认订单对话框")
                    // 清除对话框引用
                    currentConfirmOrderDialog = null
                }
            })
        
        // 设置为当前对话框并显示
        currentConfirmOrderDialog = builder
        // The builder is stored before show, so a close callback that arrives later clears this
        // same builder.
        builder.show()
    }

    /**
     * 打开抽盒结果列表对话框
     */
    internal fun openBlindBoxResultList(resultList: ArrayList<BlindBoxResultBean>, blindBoxId: String = "") {
        // Shows all prizes of a draw together; "go to bag" closes the dialog and leaves for the
        // backpack, and "draw again" only closes it.
        PPTBlindBoxResultListDialog.Builder(this)
            .setResultData(resultList,blindBoxId)
            .setListener(object : PPTBlindBoxResultListDialog.OnListener {
                override fun onGoToBagClick(dialog: BaseDialog) {
                    Log.d("PPT", "点击去背包提货")
                    dialog?.dismiss()
                    // 跳转到背包页面
                    goToBag()
                }

                override fun onDrawAgainClick(dialog: BaseDialog) {
                    Log.d("PPT", "点击再来一发")
                    dialog?.dismiss()
                }

                override fun onClose(dialog: BaseDialog) {
                    Log.d("PPT", "对话框关闭")
                }
            })
            .show()
    }

    /**
     * 显示规则弹窗
     */
    private fun showRulesDialog() {
        // The rules dialog takes no data from this screen.
        PPTBlindBoxRulesDialog.Builder(context).show()
    }


    /**
     * 数据上报
     */
    private fun reportMediaData(eventName: String, relatedMsg: String? = null) {
        // Reports only when a channel id is set; success and failure are both ignored, so a report
        // never affects the order flow.
        if (!TextUtils.isEmpty(Constants.channelId)) {
            EasyHttp.post(this)
                .api(
                    MediaReportApi().setEventName(eventName)
                        .setRelatedMsg(relatedMsg)
                        .setChannelId(Constants.channelId)
                        .setUserId(Constants.currentUserId)
                )
                .request(object : OnHttpListener<HttpData<Any>> {
                    override fun onSucceed(result: HttpData<Any>?) {
                    }

                    override fun onFail(e: Exception?) {
                    }
                })
        }
    }

    /**
     * 跳转到背包页面
     */
    private fun goToBag() {
        // Tries to open the home screen on the backpack page, then the plain home screen if that
        // throws, and closes this activity in every case.
        Log.d("ddddd", "点击去背包提货按钮，准备跳转到背包页面")
        
        // 使用HomeActivity.start方法跳转到背包页面
        try {
            // 方法1：跳转到背包页面
            HomeActivity.start(this@PPTBlindBoxDetailActivity, BackpackFragment::class.java)
            // This activity is finished only after the start call returns without throwing.
            finish()
        } catch (e: Exception) {
            Log.e("ddddd", "跳转到背包页面失败: ${e.message}")
            
            // 方法2：跳转失败时，先跳转到首页
            try {
                HomeActivity.start(this@PPTBlindBoxDetailActivity)
                finish()
            } catch (e2: Exception) {
                Log.e("ddddd", "跳转到首页也失败: ${e2.message}")
                // Even when both start attempts fail this screen still closes.
                finish()
            }
        }
    }

    /**
     * Fetches the rules article and shows its cleaned text in the scrolling announcement line; on
     * failure the default text stays.
     */
    private fun loadBlindBoxAnnouncement() {
        EasyHttp.post(context as? LifecycleOwner)
            .api(ShowArticleStrApi().setName("APP盲盒规则"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    result?.let { httpData ->
                        httpData.data?.let { rulesData ->
                            // rulesData is ShowArticleStrApi.Bean (HashMap<String, String>)
                            // We need to access the value by the key "APP盲盒规则"
                            val ruleContent = rulesData["APP盲盒规则"]
                            
                            // The text is read from the response map under the same name as the
                            // request; a missing or empty value leaves the marquee as it was.
                            if (!ruleContent.isNullOrEmpty()) {
                                // 处理HTML内容，移除多余的换行、空格和HTML标签
                                val cleanContent = cleanHtmlContent(ruleContent.toString())
                                tvDrawProgress?.text = cleanContent
                            }
                        }
                    }
                }
                
                // Failure is only logged, so the marquee keeps its layout text or the text from an
                // earlier load.
                override fun onFail(throwable: Exception?) {
                    // 失败时保持默认内容，不需要特殊处理
                    Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                }
            })
    }
    
    /**
     * 清理HTML内容，移除多余的换行、空格和HTML标签
     * @param htmlContent 原始HTML内容
     * @return 清理后的文本内容
     */
    private fun cleanHtmlContent(htmlContent: String): String {
        // 使用Android的HTML解析器来正确处理各种HTML标签
        val parsedContent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Html.fromHtml removes tags and decodes entities; the legacy mode flag is only passed
            // on API 24 and later, where that overload exists.
            Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(htmlContent).toString()
        }
        
        // 移除多余的换行符和空格
        var cleanText = parsedContent
            .replace("\n+".toRegex(), " ") // 将多个连续换行替换为单个空格
            .replace("\\s+".toRegex(), " ") // 将多个连续空格替换为单个空格
        
        // 移除特殊字符和空格符
        cleanText = cleanText
            .replace("[\\u00A0\\u2000-\\u200F\\u2028-\\u202F\\u205F-\\u206F\\uFEFF]".toRegex(), " ") // 替换各种特殊空格字符为普通空格
            .replace("&nbsp;", " ") // 替换HTML实体空格
            .replace("&amp;", "&") // 替换HTML实体
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .trim() // 移除首尾空格
        
        // 再次清理多余的空格
        cleanText = cleanText.replace("\\s+".toRegex(), " ")
        
        // Returns one line of text: line breaks and runs of whitespace become single spaces, the
        // listed special space characters are normalized, the literal entities left after parsing
        // are decoded, and the ends are trimmed; for example two paragraphs "A" and "B" come out
        // as "A B".
        return cleanText
    }

    /**
     * Reloads both the detail and the announcement; only the detail callbacks stop the refresh
     * spinner.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        // 统一刷新盲盒详情与公告
        loadBlindBoxDetail()
        loadBlindBoxAnnouncement()
    }

    // ==================== UI视图设置方法 ====================
    
    /**
     * 设置浏览活动相关视图
     */
    private fun setupScoreTaskView() {
        // The task strip is visible only in browse mode; isScoreTask alone does not show it.
        llTaskContentTask?.let { taskContent ->
            if (isBrowse) {
                // 积分任务模式：显示积分任务视图
                taskContent.visibility = View.VISIBLE
                Log.d("DailyTasksActivity", "积分任务模式：显示积分任务视图")
            } else {
                // 普通模式：隐藏积分任务视图
                taskContent.visibility = View.GONE
                Log.d("DailyTasksActivity", "普通模式：隐藏积分任务视图")
            }
        }
    }
    
    /**
     * 检查进度控件初始化状态
     */
    private fun checkProgressControlsInitialization() {
        // Logs which task views were found, then puts them into their starting state.
        Log.d("DailyTasksActivity", "检查进度控件初始化状态:")
        Log.d("DailyTasksActivity", "  flBoxProgressInfo: ${flBoxProgressInfoTask != null}")
        Log.d("DailyTasksActivity", "  llProgressContainer: ${llProgressContainerTask != null}")
        Log.d("DailyTasksActivity", "  progressForeground: ${progressForegroundTask != null}")
        Log.d("DailyTasksActivity", "  tvProgressText: ${tvProgressTextTask != null}")
        Log.d("DailyTasksActivity", "  tvProgressEndInfo: ${tvProgressEndInfoTask != null}")

        // 检查tvProgressText的初始状态
        tvProgressTextTask?.let { textView ->
            textView.visibility = View.VISIBLE
            // Makes the progress text visible before the first tick and logs its state.
            val visibility = textView.visibility
            val text = textView.text
            val height = textView.height
            Log.d("DailyTasksActivity", "  tvProgressText初始状态: 可见性=$visibility, 文本=$text, 高度=$height")
        }
        
        // 检查tvProgressEndInfo的初始状态
        tvProgressEndInfoTask?.let { textView ->
            textView.setTextColor(0xFFFFC466.toInt())
            // Gives the completion text a fixed colour, 12 sp text and wrap-content size.
            textView.textSize = 12f
            textView.layoutParams?.let { params ->
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                textView.layoutParams = params
            }
            val visibility = textView.visibility
            val text = textView.text
            Log.d("DailyTasksActivity", "  tvProgressEndInfo初始状态: 可见性=$visibility, 文本=$text")
            
            // 检查父容器的可见性
            val parent = textView.parent
            Log.d("DailyTasksActivity", "  tvProgressEndInfo父容器: $parent")
        }
    }

    /**
     * 开始15秒浏览正计时
     */
    private fun startBrowsingCountDown() {
        // Cancels any running timer before making a new one, so calling this twice leaves only one
        // timer running.
        Log.d("DailyTasksActivity", "开始15秒浏览正计时")
        
        // 取消之前的计时器
        countDownTimer?.cancel()
        
        // 直接更新进度为0%并显示0%
        updateProgressBar(0)
        // Resets the bar and the text to 0 before the first tick arrives.
        updateProgressText(0)
        
        // 创建15秒正计时器，每100ms更新一次进度
        countDownTimer = object : CountDownTimer(totalCountDownTime, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                // 计算已过去的时间（正计时：从0秒开始）
                val elapsedTime = totalCountDownTime - millisUntilFinished  // 已过去的时间
                // Example: 6000 ms left gives 9000 ms elapsed, which is 60%.
                val progress = ((elapsedTime.toFloat() / totalCountDownTime) * 100).toInt() // 计算进度百分比
                
                Log.d("DailyTasksActivity", "正计时进行中: 已过去${elapsedTime}ms, 剩余${millisUntilFinished}ms, 进度${progress}%")
                
                // 更新进度条
                updateProgressBar(progress)
                updateProgressText(progress)
            }

            // Ticks stop a little short of the full time, so the finish step sets 100% itself
            // before claiming the score.
            override fun onFinish() {
                Log.d("DailyTasksActivity", "15秒浏览正计时完成")
                updateProgressBar(100)
                updateProgressText(100)
                onBrowsingCountDownFinished()
            }
        }
        
        // 启动计时器
        countDownTimer?.start()
    }
    
    /**
     * 更新进度条进度
     * @param progress 进度百分比（0-100）
     */
    private fun updateProgressBar(progress: Int) {
        // Works like updateProgress, but also subtracts the bar's side margins and skips the
        // update when the container has no width yet.
        Log.d("DailyTasksActivity", "更新进度条: $progress%")
        
        // 确保进度在有效范围内
        val clampedProgress = progress.coerceIn(0, 100)
        
        progressForegroundTask?.let { foreground ->
            llProgressContainerTask?.let { container ->
                container.post {
                    val containerWidth = container.width
                    // Before layout the posted block can still see a width of 0; the update is
                    // skipped, and the next tick tries again.
                    if (containerWidth <= 0) {
                        Log.d("DailyTasksActivity", "容器宽度为0，跳过进度条更新")
                        return@post
                    }
                    
                    val paddingHorizontal = container.paddingStart + container.paddingEnd
                    val foregroundMargins = when (val params = foreground.layoutParams) {
                        is ViewGroup.MarginLayoutParams -> params.leftMargin + params.rightMargin
                        else -> 0
                    }
                    
                    val availableWidth = containerWidth - paddingHorizontal - foregroundMargins
                    // A negative width, when padding and margins exceed the container, is floored
                    // to 0.
                    val safeAvailableWidth = maxOf(0, availableWidth)
                    
                    val progressWidth = if (clampedProgress >= 100) {
                        // At 100 the bar takes the full available width, so rounding cannot leave
                        // a gap.
                        safeAvailableWidth
                    } else {
                        (safeAvailableWidth * clampedProgress / 100f).toInt().coerceIn(0, safeAvailableWidth)
                    }
                    
                    val layoutParams = foreground.layoutParams
                    layoutParams.width = progressWidth
                    // Setting the params again requests a layout with the new width.
                    foreground.layoutParams = layoutParams
                    
                    Log.d("DailyTasksActivity", "进度条宽度更新: ${progressWidth}px / ${safeAvailableWidth}px(可用宽度), 容器宽度: ${containerWidth}px, 显示进度: ${clampedProgress}%")
                }
            }
        }
    }
    
    /**
     * 更新进度文字显示
     * @param progress 进度百分比（0-100）
     */
    private fun updateProgressText(progress: Int) {
        Log.d("DailyTasksActivity", "updateProgressText: progress=$progress")
        
        // At 100 the text switches to the completed message and the close text appears; below 100
        // the close text is hidden on every tick.
        if (progress >= 100) {
            // 当进度为100%时显示完成状态
            tvProgressTextTask?.let { textView ->
                textView.text = "任务已完成"
                textView.visibility = View.VISIBLE
                Log.d("DailyTasksActivity", "设置tvProgressText: 任务已完成, 可见性: ${textView.visibility}")
            }
            tvProgressEndInfoTask?.visibility = View.VISIBLE
        } else {
            // 计算剩余时间（秒）
            val remainingTime = (totalCountDownTime * (100-progress) / 100) / 1000
            
            // tvProgressEndInfo保持隐藏状态，只有进度完成时才显示
            tvProgressEndInfoTask?.let { textView ->
                textView.visibility = View.GONE
                Log.d("DailyTasksActivity", "正计时进行中，tvProgressEndInfo保持隐藏状态")
            }
        }
        
        // 添加详细的调试信息
        if (tvProgressTextTask == null) {
            Log.e("DailyTasksActivity", "tvProgressText为null！")
        }
        if (tvProgressEndInfoTask == null) {
            Log.e("DailyTasksActivity", "tvProgressEndInfo为null！")
        }
    }

    /**
     * 浏览正计时完成
     */
    private fun onBrowsingCountDownFinished() {
        Log.d("DailyTasksActivity", "浏览任务完成！")
        // The browse check is repeated here, so a finished timer claims the score only in browse
        // mode.
        if (isBrowse){
            claimBrowsingScores()
        }
    }
    
    /**
     * Posts the activity id and box id to claim the browse score; a successful result is only
     * logged, and a failure shows its message as a toast.
     */
    private fun claimBrowsingScores() {
        val activityId=activityId
        // 调用积分领取API
        EasyHttp.post(this)
            .api(ClaimActivityScoresApi().setParams(activityId,boxId))
            .request(object : OnHttpListener<HttpData<ClaimActivityScoresApi.Bean>> {
                override fun onSucceed(result: HttpData<ClaimActivityScoresApi.Bean>?) {
                    Log.d("DailyTasksActivity", "领取积分API调用成功")
                    
                    result?.let { response ->
                        if (response.isRequestSucceed()) {
                            // The score, today's count and today's total default to 0 when absent
                            // and are only logged, not shown.
                            response.data?.let { scoreData ->
                                val score = scoreData.score ?: 0
                                val todayCount = scoreData.todayCount ?: 0
                                val todayTotalScore = scoreData.todayTotalScore ?: 0
                                
                                Log.d("DailyTasksActivity", "积分领取成功:")
                                Log.d("DailyTasksActivity", "  本次获得积分: $score")
                                Log.d("DailyTasksActivity", "  今日领取次数: $todayCount")
                                Log.d("DailyTasksActivity", "  今日总积分: $todayTotalScore")

                            }
                        }
                    }
                }
                
                override fun onFail(e: Exception?) {
                    Log.e("DailyTasksActivity", "领取积分API调用失败", e)
                    toast(e?.message.toString())
                }
            })
    }
    
    /**
     * 页面销毁时取消计时器
     */
    override fun onDestroy() {
        // Cancelling the timer stops any further ticks or a finish callback from updating views or
        // claiming the score after the screen is gone.
        super.onDestroy()
        countDownTimer?.cancel()
        countDownTimer = null
        Log.d("DailyTasksActivity", "页面销毁，取消倒计时器")
    }

    /**
     * Passes the prizes straight to PrizeSortUtils, which builds the sorted list of result beans
     * for the given box id.
     */
    private fun processPrizeListToResults(prizeList: List<AddOrderApi.PrizeInfo>?, blindBoxId: String): ArrayList<BlindBoxResultBean> {
        return PrizeSortUtils.processPrizeListToResults(prizeList, blindBoxId)
    }

}
