/*
 * Shows the detail screen of one blind box and lets the user join draws on it. Each time the page
 * resumes, it fetches the box by boxId and keeps the first result in showBlindBoxDetail.
 * displayShowBlindBoxDetail then fills the name, price, image, content grid, round label and draw
 * progress, and fires follow-up requests for joined users, the user's remaining draw count and,
 * for a sold-out round, the MVP user. currentSelectedBoxIndex is zero-based and picks the single
 * box that every later request, popup and order dialog refers to; the round label and the count
 * lookups use that index plus one. The buy button first asks the server for the remaining draws
 * and then opens the confirm-order dialog. When launched with isBrowse, a separate 15-second timer
 * fills a task bar and then claims activity scores.
 */
package com.quavobex.taole.ui.activity.blindbox

import android.content.Context
import android.content.Intent
import android.graphics.Rect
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.base.BaseDialog
import com.hjq.base.BasePopupWindow
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.BlindBoxBean
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.ext.applyTextStrokeYellowEffect
import com.quavobex.taole.ext.rotateArrow
import com.quavobex.taole.ext.toChineseNumber
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.orders.AddOrderApi
import com.quavobex.taole.http.api.orders.LeftDrawNumApi
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.api.product.BbtGroupNoteApi
import com.quavobex.taole.http.api.product.SingleJoinUserApi
import com.quavobex.taole.http.api.score.ClaimActivityScoresApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.BbtBlindBoxContentAdapter
import com.quavobex.taole.ui.adapter.ImageOverlapAdapter
import com.quavobex.taole.ui.dialog.blindbox.BbtBlindBoxRulesDialog
import com.quavobex.taole.ui.dialog.blindbox.BbtBlindboxPaySuccessDialog
import com.quavobex.taole.ui.dialog.blindbox.BbtWinRecordDialog
import com.quavobex.taole.ui.dialog.blindbox.BlindBoxDetailDialog
import com.quavobex.taole.ui.dialog.blindbox.ConfirmOrderDialog
import com.quavobex.taole.ui.popup.BlindBoxNumSelectPopup
import com.quavobex.taole.ui.popup.BlindBoxNumTipsPopup
import com.quavobex.taole.utils.ChannelUtils
import com.quavobex.taole.utils.ShareUtils
import com.quavobex.taole.utils.TextFormatUtils
import com.quavobex.taole.widget.MarqueeTextView

/**
 * Implements the content adapter's click listener, so tapping a grid cell reaches
 * onNewApiItemClick and opens the product detail dialog.
 */
class BbtBlindBoxDetailActivity : AppActivity(), BbtBlindBoxContentAdapter.OnItemClickListener {
    /**
     * Browse-task container; setupScoreTaskView shows it only when isBrowse is true.
     */
    private val llTaskContentTask by lazy { findViewById<LinearLayout>(R.id.ll_task_content) }

    /**
     * These lazy lookups run findViewById on first access, so they only find views once the
     * activity's layout is in place; the task bar and texts they hold are driven by the browse
     * countdown.
     */
    private val flBoxProgressInfoTask by lazy { findViewById<FrameLayout>(R.id.fl_box_progress_info_task) }
    private val llProgressContainerTask by lazy { findViewById<FrameLayout>(R.id.ll_progress_container_task) }
    private val progressForegroundTask by lazy { findViewById<View>(R.id.progress_foreground_task) }
    private val tvProgressTextTask by lazy { findViewById<TextView>(R.id.tv_progress_text_task) }
    private val tvProgressEndInfoTask by lazy { findViewById<TextView>(R.id.tv_progress_end_info_task) }

    /**
     * Kept so a new countdown can cancel the old one and onDestroy can stop it before the page
     * goes away.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * 15000 ms of browsing with a tick every 100 ms gives about 150 onTick calls before onFinish.
     */
    private val totalCountDownTime = 15000L
    private val countDownInterval = 100L

    /**
     * The three flags come from the launching intent's extras, under the keys that start() writes;
     * activityId falls back to an empty string when the extra is absent.
     */
    private val isBrowse by lazy { getBoolean(INTENT_KEY_IS_BROWSE) }
    private val isScoreTask by lazy { getBoolean(INTENT_KEY_IS_SCORE_TASK) }
    private val activityId by lazy { getString(INTENT_KEY_IS_ACTIVITY_ID) ?: "" }

    /**
     * Filled in initView from the intent; while it stays empty, loadJoinUserList returns before
     * sending any request.
     */
    private var boxId = ""

    private val imgBlindBoxDetailRules by lazy { findViewById<ImageView>(R.id.iv_blind_box_detail_rules) }
    private val imgBlindBoxDetailRecord by lazy { findViewById<ImageView>(R.id.btn_record) }
    private val llBlindBoxNum by lazy { findViewById<LinearLayout>(R.id.ll_blind_box_select) }
    private val tvBlindBoxNum by lazy { findViewById<TextView>(R.id.tv_blind_box_num) }
    private val tvBlindBoxNumTips by lazy { findViewById<ImageView>(R.id.img_blind_box_num_tips) }
    private val imgBlindBoxSelectDownUp by lazy {
        findViewById<ImageView>(R.id.img_bbt_blind_box_select_down_up)
    }

    private val llProgressContainer by lazy { findViewById<LinearLayout>(R.id.ll_progress_container) }
    private val progressForeground by lazy { findViewById<View>(R.id.progress_foreground) }

    private val ivProgressEndIcon by lazy { findViewById<ImageView>(R.id.iv_progress_end_icon) }

    private val imgBlindBoxDetailNowBuy by lazy {
        findViewById<ImageView>(R.id.iv_bbt_blind_box_detail_now_buy)
    }

    private val tvBlindBoxName by lazy { findViewById<TextView>(R.id.tv_blind_box_name) }
    private val tvBlindBoxPrice by lazy { findViewById<TextView>(R.id.tv_blind_box_price) }
    private val ivBlindBoxImage by lazy { findViewById<ImageView>(R.id.iv_blind_box_image) }
    private val tvDrawProgress by lazy { findViewById<MarqueeTextView>(R.id.tv_draw_progress) }
    private val rvBlindBoxContents by lazy { findViewById<RecyclerView>(R.id.rv_blind_box_contents) }
    /**
     * Created in initRecyclerView before any data arrives; displayShowBlindBoxDetail later feeds
     * it the combination list and the box data.
     */
    private var blindBoxContentAdapter: BbtBlindBoxContentAdapter? = null
    /**
     * Holds the open confirm-order builder; it is set when the dialog is shown and cleared in that
     * dialog's onClose callback.
     */
    private var currentConfirmOrderDialog: ConfirmOrderDialog.Builder? = null
    private val llBbtLoading by lazy { findViewById<LinearLayout>(R.id.ll_bbt_loading) }
    private val llSelectBbtBlindBoxNum by lazy { findViewById<LinearLayout>(R.id.ll_select_bbt_blind_box_num) }
    private val llBbtEnd by lazy { findViewById<LinearLayout>(R.id.ll_bbt_end) }
    private val tvQuantityMinus by lazy { findViewById<ImageView>(R.id.tv_quantity_minus) }
    private val tvQuantity by lazy { findViewById<TextView>(R.id.tv_quantity) }
    private val tvQuantityPlus by lazy { findViewById<ImageView>(R.id.tv_quantity_plus) }

    companion object {
        private const val TAG = "BbtBlindBoxDetailActivity"
        /**
         * Builds an explicit intent for this screen with five extras and starts it; the defaults
         * make a plain, non-browse visit with no activity id.
         */
        fun start(
            context: Context,
            boxId: String,
            boxName: String? = null,
            isScoreTask: Boolean = false,
            isBrowse: Boolean = false,
            activityId: String = ""
        ) {
            val intent = Intent(context, BbtBlindBoxDetailActivity::class.java)
            intent.putExtra(INTENT_KEY_IS_ACTIVITY_ID, activityId)
            intent.putExtra(INTENT_KEY_IS_BROWSE, isBrowse)
            intent.putExtra(INTENT_KEY_IS_SCORE_TASK, isScoreTask)
            intent.putExtra(INTENT_KEY_BOX_ID, boxId)
            intent.putExtra(INTENT_KEY_BOX_NAME, boxName)
            context.startActivity(intent)
        }

        private const val INTENT_KEY_BOX_ID = "boxId"
        private const val INTENT_KEY_BOX_NAME = "boxName"
        private const val INTENT_KEY_IS_SCORE_TASK = "is_score_task"
        private const val INTENT_KEY_IS_ACTIVITY_ID = "activityId"
        private const val INTENT_KEY_IS_BROWSE = "isBrowse"
    }
    /**
     * Zero-based position in getSingleBlindBoxList(); the round shown to the user is this value
     * plus one. The popup changes it, and every detail load resets it.
     */
    private var currentSelectedBoxIndex = 0

    private val tvBlindBoxPeopleImgs by lazy { findViewById<RecyclerView>(R.id.tv_blind_box_people_imgs) }
    private val tvBlindBoxPeopleNum by lazy { findViewById<TextView>(R.id.tv_blind_box_people_num) }
    private var imageOverlapAdapter: ImageOverlapAdapter? = null

    private val imgMvpUserPhoto by lazy { findViewById<ImageView>(R.id.img_mvp_user_photo) }
    private val tvMvpUserName by lazy { findViewById<TextView>(R.id.tv_mvp_user_name) }

    private val tvBlindBoxActualIndex by lazy {
        findViewById<TextView>(R.id.tv_blind_box_actual_index)
    }

    /**
     * Null until the first successful detail request. Handlers that read it through ?. quietly do
     * nothing, or fall back to defaults, while it is null.
     */
    private var showBlindBoxDetail: ShowBlindBoxApi.Bean? = null

    /**
     * currentQuantity is the number of draws to buy. It is kept between 1 and userLeftDrawNum by
     * the buttons, but the limit check can overwrite it directly. userLeftDrawNum stays 0 until
     * the server answers, so the plus button refuses to increase before then.
     */
    private var currentQuantity = 1
    private var userLeftDrawNum = 0

    private val ivBlindBoxShare by lazy { findViewById<ImageView>(R.id.iv_blind_box_share) }

    override fun getLayoutId(): Int {
        return R.layout.bbt_blind_box_detail_activity
    }

    /**
     * boxId must be set here, before onResume calls loadBlindBoxDetail, because that request is
     * keyed by it. The adapters are created first so the detail callback has somewhere to put its
     * data.
     */
    override fun initView() {
        boxId = getString(INTENT_KEY_BOX_ID) ?: ""

        initRecyclerView()
        initUserAvatarRecyclerView()

        initProgressBar()

        initQuantityControls()

        initTasksActivity()
    }

    /**
     * Toggles the task view first, then measures and starts the timer only in browse mode; in any
     * other mode no timer is created.
     */
    fun initTasksActivity() {
        setupScoreTaskView()

        if (isBrowse) {
            checkProgressControlsInitialization()
            startBrowsingCountDown()
        }
    }

    private fun initProgressBar() {
        Log.d("ddddd", "初始化进度条")
        // With progress 0 the foreground covers the whole track and the end icon stays visible.
        updateProgress(0)
    }

    private fun initQuantityControls() {
        Log.d("ddddd", "初始化数量控件")
        // Shows the starting quantity of 1 before any limit is known.
        updateQuantityDisplay()

        tvQuantityMinus?.setOnClickListener {
            decreaseQuantity()
        }

        tvQuantityPlus?.setOnClickListener {
            increaseQuantity()
        }
    }

    private fun decreaseQuantity() {
        // Lower bound is 1; at 1 the tap is only logged.
        if (currentQuantity > 1) {
            currentQuantity--
            updateQuantityDisplay()
            Log.d("ddddd", "减少数量: $currentQuantity")
        } else {
            Log.d("ddddd", "数量已达到最小值: $currentQuantity")
        }
    }

    private fun increaseQuantity() {
        // Upper bound is the server's remaining count. For example, with userLeftDrawNum 3 and
        // currentQuantity 3, the tap shows the limit toast instead of going to 4.
        if (currentQuantity < userLeftDrawNum) {
            currentQuantity++
            updateQuantityDisplay()
            Log.d("ddddd", "增加数量: $currentQuantity, 用户剩余抽取次数: $userLeftDrawNum")
        } else {
            Log.d("ddddd", "数量已达到最大值: $currentQuantity, 用户剩余抽取次数: $userLeftDrawNum")
            toast("已达参团上限")
        }
    }

    private fun updateQuantityDisplay() {
        tvQuantity?.text = "参团 $currentQuantity 次"
        // The yellow stroke extension is applied again after every text change so the new text
        // keeps the effect.
        tvQuantity?.applyTextStrokeYellowEffect()
        Log.d("ddddd", "更新数量显示: 参团 $currentQuantity 次")
    }

    /**
     * Takes the drawn percentage and sizes the foreground to the undrawn share. For example, with
     * a 300 px container and progress 40, displayProgress is 60 and the foreground becomes 180 px
     * wide.
     */
    private fun updateProgress(progress: Int) {
        Log.d("ddddd", "更新进度条: $progress%")

        // The foreground covers the part that is not drawn yet
        val displayProgress = 100 - progress.coerceIn(0, 100)

        progressForeground?.let { foreground ->
            llProgressContainer?.let { container ->
                container.post {
                    val containerWidth = container.width

                    val newWidth = (containerWidth * displayProgress / 100f).toInt()

                    val layoutParams = foreground.layoutParams
                    layoutParams.width = newWidth
                    foreground.layoutParams = layoutParams

                    ivProgressEndIcon?.let { icon ->
                        val iconLayoutParams = icon.layoutParams as? FrameLayout.LayoutParams
                        if (iconLayoutParams != null) {
                            val iconWidth = icon.width
                            // Centres the icon on the foreground's right edge, clamped to the
                            // track. With newWidth 180, a 30 px icon and a 300 px container,
                            // leftMargin = 180 - 15 = 165, inside the range 0..270.
                            val newLeftMargin = if (iconWidth > 0) {
                                val maxLeftMargin = containerWidth - iconWidth
                                val calculatedLeftMargin = newWidth - iconWidth / 2
                                Math.min(maxLeftMargin, Math.max(0, calculatedLeftMargin))
                            } else {
                                // When the icon has not been measured yet, its width is taken as
                                // 40 px, so leftMargin = newWidth - 20, kept between 0 and
                                // containerWidth - 40.
                                Math.min(containerWidth - 40, Math.max(0, newWidth - 20))
                            }

                            iconLayoutParams.leftMargin = newLeftMargin
                            icon.layoutParams = iconLayoutParams
                        }
                    }

                    // Once everything is drawn (displayProgress 0) there is no undrawn part left
                    // to mark, so the end icon is removed.
                    ivProgressEndIcon?.visibility = if (displayProgress > 0) View.VISIBLE else View.GONE

                    Log.d(
                        "ddddd",
                        "进度条宽度更新: ${newWidth}px / ${containerWidth}px, 输入进度: ${progress}%, 显示进度: ${displayProgress}%, 终点图标显示: ${displayProgress > 0}"
                    )
                }
            }
        }
    }

    /**
     * Registers these views with the base activity's click handling; their taps arrive in onClick
     * below.
     */
    override fun initData() {
        setOnClickListener(
            tvProgressEndInfoTask,
            ivBlindBoxShare,
            tvBlindBoxNum,
            tvBlindBoxNumTips,
            llBlindBoxNum,
            imgBlindBoxDetailRules,
            imgBlindBoxDetailRecord,
            imgBlindBoxDetailNowBuy,
            tvBlindBoxPeopleNum
        )
    }

    /**
     * Gives the popup both the original and the sorted single-box lists and preselects the current
     * index. The position it returns is stored as currentSelectedBoxIndex as is, and that value
     * later indexes getSingleBlindBoxList(). The arrow is turned back both when an item is chosen
     * and when the popup is dismissed.
     */
    private fun showBlindBoxSelectPopup() {
        BlindBoxNumSelectPopup.Builder(this)
            .setOriginalBlindBoxList(showBlindBoxDetail?.getSingleBlindBoxList() ?: emptyList())
            .setBlindBoxList(showBlindBoxDetail?.getSortedSingleBlindBoxList())
            .setDefaultSelectedPosition(currentSelectedBoxIndex)
            .setListener(object : BlindBoxNumSelectPopup.OnListener<String> {
                override fun onSelected(popupWindow: BasePopupWindow, position: Int, data: String) {
                    Log.d("ddddd", "选择了: $data, 位置: $position")
                    currentSelectedBoxIndex = position
                    updateBlindBoxSelection(position)
                    imgBlindBoxSelectDownUp?.rotateArrow(false)
                }
            })
            .addOnDismissListener(object : BasePopupWindow.OnDismissListener {
                override fun onDismiss(popupWindow: BasePopupWindow?) {
                    imgBlindBoxSelectDownUp?.rotateArrow(false)
                }
            })
            .showAsDropDown(llBlindBoxNum)
    }

    /**
     * Repeats the round-specific part of displayShowBlindBoxDetail for a newly chosen index. It
     * uses integer arithmetic: with total 10 and remaining 3, progress = 7 * 100 / 10 = 70. A
     * total of 0 gives 0.
     */
    private fun updateBlindBoxSelection(selectedIndex: Int) {
        showBlindBoxDetail?.let { detail ->
            val actualIndex = selectedIndex + 1
            val chineseNum = actualIndex.toChineseNumber()
            tvBlindBoxActualIndex?.text = "第${chineseNum}弹"
            tvBlindBoxActualIndex?.applyTextStrokeBlackEffect()


            val remainingCount = detail.getBbtRemainingDrawCount(actualIndex)
            val totalCount = detail.getBbtTotalDrawCount(actualIndex)
            val progress =
                if (totalCount > 0) (totalCount - remainingCount) * 100 / totalCount else 0

            updateProgress(progress)
            // getOrNull skips the joined-users request when the index is past the end of the list.
            val singleBoxId = detail.getSingleBlindBoxList()?.getOrNull(selectedIndex)?.id
            singleBoxId?.let { loadJoinUserList(it) }

            // A non-purchase check resets the displayed quantity to the new box's remaining draws.
            checkBlindBoxDrawLimit(false)

            // A round with no draws left swaps the in-progress panel for the ended panel and loads
            // its MVP. currentSelectedBoxIndex already equals selectedIndex here, because
            // onSelected sets it first.
            if (remainingCount == 0) {
                llBbtLoading?.visibility = View.GONE
                llBbtEnd?.visibility = View.VISIBLE
                val currentSingleBoxId =
                    showBlindBoxDetail?.getSingleBlindBoxList()?.get(currentSelectedBoxIndex)?.id
                loadMvpUserInfo(currentSingleBoxId.toString())
            } else {
                llBbtLoading?.visibility = View.VISIBLE
                llBbtEnd?.visibility = View.GONE
            }

            Log.d("ddddd", "更新盲盒选择: 第${chineseNum}弹, 剩余: $remainingCount, 总数: $totalCount")
        }
    }

    /**
     * Each branch matches the view by identity against the lazy fields registered in initData.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        when (view) {
            // This text only becomes visible after the browse countdown reaches 100%, so tapping
            // it leaves the page once the task is done.
            tvProgressEndInfoTask -> finish()
            ivBlindBoxShare -> {
                // Shares the first image path, the box name and the activity's boxId, with the
                // flag set to true.
                val img = showBlindBoxDetail?.getImgPath()?.first()
                val boxName = showBlindBoxDetail?.name
                ShareUtils.showBlindBoxShareDialog(this, ShareUtils.BlindBoxShareData(img,boxName,boxId,true) )
            }

            // The count text and the tips icon both show the same rules popup, anchored under the
            // tips icon.
            tvBlindBoxNum -> {
                    loadBBTNumNotice()
            }

            tvBlindBoxNumTips ->{
                loadBBTNumNotice()
            }

            llBlindBoxNum -> {
                imgBlindBoxSelectDownUp?.rotateArrow(true)
                showBlindBoxSelectPopup()
            }

            imgBlindBoxDetailRules -> {
                BbtBlindBoxRulesDialog.Builder(getContext())
                    .show()
            }

            imgBlindBoxDetailRecord -> {
                // Both the drawn flag and the id come from the selected round. Without a loaded
                // detail, the remaining count falls back to 0, which marks the round as drawn, and
                // the id falls back to an empty string.
                val remainingCount =
                    showBlindBoxDetail?.getBbtRemainingDrawCount(currentSelectedBoxIndex + 1) ?: 0
                val isDrawnOpen = remainingCount == 0

                val singleBlindBoxId =
                    showBlindBoxDetail?.getSingleBlindBoxList()?.get(currentSelectedBoxIndex)?.id
                        ?: ""

                Log.d("ddddd", "点击参团记录 - 当前选中箱子索引: $currentSelectedBoxIndex")
                Log.d("ddddd", "点击参团记录 - 剩余抽数: $remainingCount")
                Log.d("ddddd", "点击参团记录 - 是否已抽完: $isDrawnOpen")
                Log.d("ddddd", "点击参团记录 - 单盲盒ID: $singleBlindBoxId")

                BbtWinRecordDialog.Builder(getContext())
                    .setBoxId(singleBlindBoxId)
                    .setDrawnStatus(isDrawnOpen)
                    .show()
            }

            // Buying goes through the limit check first; only a successful answer calls
            // performDraw with currentQuantity.
            imgBlindBoxDetailNowBuy -> {
                checkBlindBoxDrawLimit(true)
            }

            tvBlindBoxPeopleNum -> {
            }
        }
    }

    /**
     * The guard checks the activity's boxId, while the request itself uses the single_box_id
     * passed in. A null data field returns without touching the UI, so the previous count stays.
     * An empty list shows 0 people and clears the avatars.
     */
    private fun loadJoinUserList(single_box_id: String) {
        if (boxId.isEmpty()) {
            Log.e("ddddd", "查看参与人数失败: boxId为空")
            return
        }

        Log.d("ddddd", "开始查看参与人数，boxId: $boxId")
        EasyHttp.post(this)
            .api(SingleJoinUserApi().setSingleBoxId(single_box_id))
            .request(object : OnHttpListener<HttpData<List<SingleJoinUserApi.UserInfo>>> {
                override fun onSucceed(result: HttpData<List<SingleJoinUserApi.UserInfo>>?) {
                    val userInfoList = result?.data
                    Log.d("ddddd", "查看参与人数成功，数据: $userInfoList")

                    if (userInfoList == null) return
                    if (userInfoList.isEmpty()) {
                        Log.d("ddddd", "暂无参与用户")
                        handleJoinUserData(emptyList())
                    } else {
                        handleJoinUserData(userInfoList)
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "查看参与人数失败: ${e?.message}")
                }
            })
    }

    /**
     * Asks the server how many draws the user has left on the selected single box and stores that
     * as userLeftDrawNum. With isForPurchase it then opens the order flow. Otherwise it resets
     * currentQuantity to that count; for example, a remaining_count of 5 shows 5, and 0 shows 0. A
     * failed request changes nothing and opens no dialog.
     */
    private fun checkBlindBoxDrawLimit(isForPurchase: Boolean = true) {
        val singleBoxId =
            showBlindBoxDetail?.getSingleBlindBoxList()?.get(currentSelectedBoxIndex)?.id ?: ""

        // Without a loaded detail or a usable id, no request is sent, and the quantity and limit
        // keep their current values.
        if (singleBoxId.isEmpty()) {
            Log.e("ddddd", "单盲盒ID为空，无法检查抽取上限")
            return
        }

        EasyHttp.post(this)
            .api(LeftDrawNumApi().setSingleBoxId(singleBoxId))
            .request(object : OnHttpListener<HttpData<LeftDrawNumApi.DrawLimitInfo>> {
                override fun onSucceed(result: HttpData<LeftDrawNumApi.DrawLimitInfo>?) {
                    val drawLimitInfo = result?.data

                    // When the server returns no data, boomConfig.joinDrawLimit becomes both the
                    // quantity and the cap; if the detail itself is missing, the cap falls back to
                    // 1 and the display is left alone.
                    if (drawLimitInfo == null) {
                        showBlindBoxDetail?.let { detail ->
                            val joinDrawLimit = detail.boomConfig?.joinDrawLimit ?: 0
                            currentQuantity = joinDrawLimit
                            userLeftDrawNum = joinDrawLimit
                            updateQuantityDisplay()
                            Log.d("ddddd", "分享页面使用boomConfig最大抽取次数: $currentQuantity")
                        } ?: run {
                            userLeftDrawNum = 1
                        }
                        return
                    }

                    val remainingCount = drawLimitInfo.remaining_count
                    userLeftDrawNum = remainingCount
                    if (isForPurchase) {
                        performDraw(currentQuantity)
                    } else {
                        currentQuantity = remainingCount
                        updateQuantityDisplay()
                    }


                    Log.d(
                        "ddddd",
                        "盲盒抽取上限检查完成 - 用户抽取次数: ${drawLimitInfo.user_count}, 剩余抽取次数: $remainingCount"
                    )

                }

                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "检查盲盒抽取上限失败: ${e?.message}")
                }
            })
    }

    /**
     * Adds up the count of every entry and joins all their avatar URLs. For example, entries with
     * counts 2 and 3 show 5 people, with the avatars of both in order.
     */
    private fun handleJoinUserData(userInfoList: List<SingleJoinUserApi.UserInfo>) {
        Log.d("ddddd", "处理参与用户数据，用户数量: ${userInfoList.size}")

        var totalUserCount = 0
        val allAvatarUrls = mutableListOf<String>()

        userInfoList.forEach { userInfo ->
            totalUserCount += userInfo.getUserCount()
            allAvatarUrls.addAll(userInfo.getAvatarUrls())
        }

        Log.d("ddddd", "总参与人数: $totalUserCount, 头像URL数量: ${allAvatarUrls.size}")

        updateJoinUserUI(totalUserCount, allAvatarUrls)
    }

    /**
     * Writes the people count text and replaces the overlap list, clearing it when no URLs came
     * back.
     */
    private fun updateJoinUserUI(userCount: Int, avatarUrls: List<String>) {
        Log.d("ddddd", "更新参与用户UI，用户数量: $userCount")

        tvBlindBoxPeopleNum?.text = "已参与${userCount}人"

        if (avatarUrls.isNotEmpty()) {
            imageOverlapAdapter?.setImageList(avatarUrls)
            Log.d("ddddd", "更新头像重叠显示，头像数量: ${avatarUrls.size}")
        } else {
            imageOverlapAdapter?.setImageList(emptyList())
            Log.d("ddddd", "没有头像数据，清空显示")
        }
    }

    /**
     * The detail loads here rather than in initView, so returning from another screen, such as
     * after paying, refetches counts and progress. This also resets the selected round to the
     * value chosen by displayShowBlindBoxDetail.
     */
    override fun onResume() {
        super.onResume()
        loadBlindBoxDetail()
    }

    /**
     * A three-column grid of the box contents. The touch listener returns false so it never
     * consumes events. Nested scrolling is turned off, and the grid is made neither clickable nor
     * focusable, so it does not take part in its parent's scrolling or take focus; item taps still
     * reach the adapter's listener.
     */
    private fun initRecyclerView() {
        blindBoxContentAdapter = BbtBlindBoxContentAdapter(this)
        blindBoxContentAdapter?.setOnItemClickListener(this)

        rvBlindBoxContents?.let { recyclerView ->
            recyclerView.layoutManager = GridLayoutManager(this, 3)
            recyclerView.adapter = blindBoxContentAdapter

            recyclerView.setOnTouchListener { _, _ ->
                Log.d(TAG, "RecyclerView onTouch: 禁用触摸事件处理，事件传递给父布局")
                false
            }

            recyclerView.isNestedScrollingEnabled = false

            recyclerView.isClickable = false
            recyclerView.isFocusable = false
        }

        Log.d(TAG, "RecyclerView初始化完成，已禁用事件拦截")
    }

    /**
     * A horizontal row of joined-user avatars. The decoration below gives every item after the
     * first a negative left offset of dp_8, so neighbours overlap by that amount.
     */
    private fun initUserAvatarRecyclerView() {
        imageOverlapAdapter = ImageOverlapAdapter(this)

        val layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }

        tvBlindBoxPeopleImgs?.layoutManager = layoutManager
        tvBlindBoxPeopleImgs?.adapter = imageOverlapAdapter

        val itemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Every avatar after the first is shifted left so the avatars overlap
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.left = -resources.getDimensionPixelSize(R.dimen.dp_8)
                }
            }
        }
        tvBlindBoxPeopleImgs?.addItemDecoration(itemDecoration)

        Log.d("ddddd", "参与用户头像重叠显示RecyclerView初始化完成")
    }

    /**
     * Shows the base loading dialog and hides it on both success and failure. A null or empty list
     * leaves showBlindBoxDetail and the screen as they were; otherwise the first bean replaces the
     * stored detail and is displayed.
     */
    private fun loadBlindBoxDetail() {
        showDialog()

        EasyHttp.post(this)
            .api(ShowBlindBoxApi().setBoxId(boxId).setPlatform(1))
            .request(object : OnHttpListener<HttpData<List<ShowBlindBoxApi.Bean>>> {
                override fun onSucceed(data: HttpData<List<ShowBlindBoxApi.Bean>>?) {
                    hideDialog()
                    Log.d("BbtBlindBoxDetailActivity", "盲盒详情数据请求成功")

                    val list = data?.data ?: return
                    if (list.isNotEmpty()) {
                        val apiBean = list.first()
                        showBlindBoxDetail = apiBean
                        displayShowBlindBoxDetail(apiBean)
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("BbtBlindBoxDetailActivity", "盲盒详情数据请求失败", e)
                    hideDialog()
                }
            })
    }

    /**
     * Fills the whole screen from one fetched bean, picks the round to show, and then starts the
     * dependent requests for joined users, the draw limit and possibly the MVP. It runs on every
     * successful load.
     */
    private fun displayShowBlindBoxDetail(detail: ShowBlindBoxApi.Bean) {
        tvBlindBoxName?.text = detail.name?.trim() ?: ""

        // Combines the total item count with boomConfig.drawNum into one label.
        tvBlindBoxNum?.text =
            "${detail.getTotalItemCount()}件/${detail.boomConfig?.drawNum.toString()}金币"

        tvBlindBoxPrice?.text = TextFormatUtils.formatSimplePrice(detail.openPrice ?: 0.0, "/抽")

        loadShowBlindBoxImage(detail)

        tvDrawProgress?.text = detail.boomConfig?.describe

        // The grid receives the combination list as a fresh mutable copy of type Any?.
        val combinationList = detail.getCombinationListWithContains()
        blindBoxContentAdapter?.apply {
            setData(combinationList.toMutableList<Any?>())
        }

        // The helper's value is treated as a one-based round number. For example, 3 selects index
        // 2 and round 3, and any value of 0 or less selects index 0. Because this runs on every
        // reload, a round picked in the popup is replaced here after each resume.
        val currentBoxIndex = detail.getBoxIndexWhenAllSoldOut()
        currentSelectedBoxIndex = if (currentBoxIndex > 0) currentBoxIndex - 1 else 0

        val singleBlindBoxList = detail.getSingleBlindBoxList()
        val actualBoxIndex = currentSelectedBoxIndex + 1

        blindBoxContentAdapter?.apply {
            setBoxData(actualBoxIndex, singleBlindBoxList)
        }
        Log.d(
            TAG,
            "设置箱子数据: currentBoxIndex=$currentBoxIndex, " +
                    "currentSelectedBoxIndex=$currentSelectedBoxIndex, " +
                    "actualBoxIndex=$actualBoxIndex, " +
                    "singleBlindBoxList size=${singleBlindBoxList?.size}"
        )

        val actualIndex = currentSelectedBoxIndex + 1
        val chineseNum = actualIndex.toChineseNumber()
        tvBlindBoxActualIndex?.text = "第${chineseNum}弹"
        tvBlindBoxActualIndex?.applyTextStrokeBlackEffect()


        val remainingCount = detail.getBbtRemainingDrawCount(actualIndex)
        val totalCount = detail.getBbtTotalDrawCount(actualIndex)
        // Same formula as updateBlindBoxSelection but in float. With total 8 and remaining 5, 3 /
        // 8 * 100 = 37.5, which truncates to 37.
        val progress = if (totalCount > 0) {
            ((totalCount - remainingCount).toFloat() / totalCount * 100).toInt()
        } else {
            0
        }
        Log.d("ddddd", "进度条计算: 剩余抽数=$remainingCount, 总抽数=$totalCount, 已抽数=${totalCount-remainingCount}, 进度=${progress}%")
        updateProgress(progress)

        Log.d("BbtBlindBoxDetailActivity", "新API盲盒详情数据显示完成, 组合数量: ${combinationList.size}")

        // The quantity selector is only shown when the box allows more than one join per user;
        // with a limit of 0 or 1 it stays hidden.
        val joinDrawLimit =  detail.boomConfig?.joinDrawLimit ?: 0
        if (joinDrawLimit > 1) {
            llSelectBbtBlindBoxNum?.visibility = View.VISIBLE
        } else {
            llSelectBbtBlindBoxNum?.visibility = View.GONE
        }

        // Uses getOrNull, so an index past the end gives a null id, and its string form is what
        // gets passed on.
        val someSingleBoxId = singleBlindBoxList?.getOrNull(currentSelectedBoxIndex)?.id
        loadJoinUserList(someSingleBoxId.toString())

        // A non-purchase check, so the quantity display is reset to the server's remaining count
        // after each load.
        checkBlindBoxDrawLimit(false)

        // A sold-out selected round shows the ended panel and requests its MVP; otherwise the
        // in-progress panel is shown.
        val isCurrentBoxEmpty = detail.getBbtRemainingDrawCount(
            currentSelectedBoxIndex + 1
        ) == 0
        if (isCurrentBoxEmpty) {
            llBbtLoading?.visibility = View.GONE
            llBbtEnd?.visibility = View.VISIBLE

            loadMvpUserInfo(someSingleBoxId.toString())
            Log.d("ddddd", "第${currentSelectedBoxIndex + 1}弹已售罄，显示已开奖状态")
        } else {
            llBbtLoading?.visibility = View.VISIBLE
            llBbtEnd?.visibility = View.GONE
            Log.d("ddddd", "第${currentSelectedBoxIndex + 1}弹还有剩余，显示进行中状态")
        }
    }

    /**
     * Loads the first image path with a centre crop and dp_8 rounded corners. A null or empty list
     * leaves the image view unchanged.
     */
    private fun loadShowBlindBoxImage(detail: ShowBlindBoxApi.Bean) {

        detail.getImgPath()?.let { imgs ->
            if (imgs.isNotEmpty()) {
                val imgUrl = imgs.first()
                GlideApp.with(this).load(imgUrl)
                    .transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(resources.getDimension(R.dimen.dp_8).toInt())
                        )
                    )
                    .into(ivBlindBoxImage!!)
            }
        }
    }

    /**
     * Grid item callback; a null item is only logged.
     */
    override fun onNewApiItemClick(
        position: Int,
        item: ShowBlindBoxApi.CombinationItem?
    ) {
        Log.d("BbtBlindBoxDetailActivity", "点击新API盲盒组合项: ${item?.commodity?.name}, position: $position")
        item?.let { showProductDetailDialogWithNewApi(it) }
    }

    /**
     * Collects everything the product detail dialog needs from the tapped item, the stored detail
     * and the selected round. Buying from that dialog always draws 1 and goes straight to the
     * confirm-order dialog, without the limit check used by the main buy button.
     */
    private fun showProductDetailDialogWithNewApi(item: ShowBlindBoxApi.CombinationItem) {
        Log.d("BbtBlindBoxDetailActivity", "显示新API商品详情对话框: ${item.commodity?.name}")

        val singleBlindBoxId = showBlindBoxDetail?.getSingleBlindBoxList()?.getOrNull(currentSelectedBoxIndex)?.id ?: ""
        Log.d("BbtBlindBoxDetailActivity", "当前选中的单盲盒ID: $singleBlindBoxId, 箱子索引: $currentSelectedBoxIndex")

        // Rarity flags use a case-insensitive substring test. For example, "Last_One" sets isLast,
        // "GLOBAL" sets isGlobal, and an empty rarity sets neither.
        val rarity = item.rarity ?: ""
        val isLast = rarity.lowercase().contains("last")
        val isGlobal = rarity.lowercase().contains("global")
        Log.d(
            "BbtBlindBoxDetailActivity",
            "商品赏品类型: rarity=$rarity, isLast=$isLast, isGlobal=$isGlobal"
        )

        val specification = item.sku?.specification ?: ""
        Log.d("ddddd", "从API获取的specification数据: '$specification'")
        Log.d("ddddd", "specification数据长度: ${specification.length}")
        Log.d("ddddd", "specification是否为空: ${specification.isEmpty()}")
        Log.d("ddddd", "specification是否为空白: ${specification.isBlank()}")

        // The displayed price comes from the commodity's sellPrice; the SKU price is only written
        // to the log.
        val price = item.commodity?.sellPrice ?: 0.0

        Log.d(
            "BbtBlindBoxDetailActivity",
            "商品价格: SKU价格=${item.sku?.price}, 商品售价=${item.commodity?.sellPrice}, 最终使用价格=$price"
        )

        val boxCount = showBlindBoxDetail?.boxNum ?: 0
        val eachBoxScore = 38
        // The remaining count is taken across the whole box, while the total is taken from the
        // selected single box's totalDrawNum; both default to 0.
        val remainingCount = showBlindBoxDetail?.getRemainingCount() ?: 0
        val totalContent = showBlindBoxDetail?.getSingleBlindBoxList()?.getOrNull(currentSelectedBoxIndex)?.totalDrawNum ?: 0

        // The arguments are positional, so their order must match the ProductData constructor
        // exactly.
        val productData = BlindBoxDetailDialog.ProductData(
            boxCount,
            eachBoxScore,
            remainingCount,
            totalContent,
            item.commodity?.imgPathList?.firstOrNull() ?: "",
            item.commodity?.name ?: "",
            1,
            item.num ?: 0,
            "${item.commodity?.name} - ${item.commodity?.shortName}",
            isLast,
            isGlobal,
            rarity,
            singleBlindBoxId,

            price,

            item.sku?.imgPath ?: emptyList(),
            item.commodity?.imgPathList ?: emptyList(),

            specification,

            showBlindBoxDetail?.openPrice,

            item.showPrice ?: false,
            item.showPriceInDetail ?: false,

            item.commodity?.state ?: 0,

            item.commodity?.presaleDate ?: ""
        )

        BlindBoxDetailDialog.Builder(this@BbtBlindBoxDetailActivity)
            .setProductData(productData)
            .setListener(object : BlindBoxDetailDialog.OnListener {
                override fun onDialogClose() {
                    Log.d("BbtBlindBoxDetailActivity", "新API盲盒详情对话框关闭")
                }

                override fun onSelectBoxClick() {
                    Log.d("BbtBlindBoxDetailActivity", "点击选箱子按钮")
                }

                override fun onBuyNowClick(productData: BlindBoxDetailDialog.ProductData) {
                    Log.d("BbtBlindBoxDetailActivity", "点击购买按钮: ${productData.productName}")
                    performDraw(1)
                }
            })
            .show()
    }

    /**
     * Does nothing while no detail is loaded; otherwise it forwards count and isAllDraw.
     */
    private fun performDraw(count: Int, isAllDraw: Boolean = false) {
        Log.d("BbtBlindBoxDetailActivity", "执行抽取操作: count=$count, isAllDraw=$isAllDraw")

        showBlindBoxDetail?.let { apiDetail ->
            performDrawWithNewApi(apiDetail, count, isAllDraw)
        }
    }

    private fun performDrawWithNewApi(
        detail: ShowBlindBoxApi.Bean,
        count: Int,
        isAllDraw: Boolean = false
    ) {
        showConfirmOrderDialogWithNewApi(detail, count, isAllDraw)
    }

    /**
     * Builds a BlindBoxBean from the detail and opens the confirm-order dialog for count draws on
     * the selected single box, passing the score-task flag and activityId along.
     */
    private fun showConfirmOrderDialogWithNewApi(
        detail: ShowBlindBoxApi.Bean,
        count: Int,
        isAllDraw: Boolean = false
    ) {
        val blindBoxData = BlindBoxBean().apply {
            id = detail.id ?: ""
            name = detail.name ?: ""
            price = detail.getSellPrice() ?: 0.0
            image = detail.getImgPath()?.firstOrNull() ?: ""
        }

        val currentSingleBlindBoxId =
            detail.getSingleBlindBoxList()?.getOrNull(currentSelectedBoxIndex)?.id
        Log.d(
            "BbtBlindBoxDetailActivity",
            "当前选中的单盲盒ID: $currentSingleBlindBoxId, 索引: $currentSelectedBoxIndex"
        )

        val dialog = ConfirmOrderDialog.Builder(this@BbtBlindBoxDetailActivity, blindBoxData, isAllDraw)
            .setBlindBoxData(blindBoxData)
            .setQuantity(count)
            .setIsBBT(true)
            .setIsScoreTask(isScoreTask, activityId)
            .setSingleBlindBoxId(currentSingleBlindBoxId)
            .setListener(object : ConfirmOrderDialog.OnListener {
                override fun onSubmitOrder(
                    blindBoxId: String,
                    orderData: AddOrderApi.Bean,
                    orderInfo: ConfirmOrderDialog.OrderInfo
                ) {
                    Log.d(
                        "BbtBlindBoxDetailActivity",
                        "新API确认订单: ${orderInfo.blindBox.name}, 数量: ${orderInfo.quantity}"
                    )

                    // Reports a "pay" event with the order id, which reportMediaData skips when no
                    // channel id is set.
                    reportMediaData("pay", orderInfo.orderId)
                    val resultList = mutableListOf<BlindBoxResultBean>()
                    val prizeList = orderData.prizeList
                    Log.d("ddddd", "订单响应数据: orderData=$orderData")
                    Log.d("ddddd", "奖品列表: prizeList=$prizeList, size=${prizeList?.size ?: 0}")

                    // Each prize becomes a result bean built from its SKU data. Missing fields
                    // become empty strings, and every bean carries the blindBoxId from the
                    // callback.
                    if (prizeList != null && prizeList.isNotEmpty()) {
                        prizeList.forEachIndexed { index, prize ->
                            val skuInfo = prize.skuMsg
                            Log.d(
                                "ddddd",
                                "处理奖品[$index]: prizeName=${prize.prizeName}, skuInfo=$skuInfo"
                            )
                            resultList.add(
                                BlindBoxResultBean(
                                    productId = skuInfo?.id ?: "",
                                    productName = skuInfo?.commodity?.name ?: "",
                                    productImage = skuInfo?.imgPath?.firstOrNull() ?: "",
                                    prize_name = prize.prizeName ?: "",
                                    blindBoxId = blindBoxId
                                )
                            )
                        }
                    }

                    Log.d("ddddd", "最终resultList大小: ${resultList.size}")

                    // The success dialog shows currentQuantity as the box count. The quantity then
                    // drops back to 1, and a fresh detail load updates the progress and remaining
                    // counts.
                    BbtBlindboxPaySuccessDialog.Builder(getContext())
                        .setBoxNum((currentQuantity).toString()).show()
                    currentQuantity = 1
                    updateQuantityDisplay()
                    loadBlindBoxDetail()
                }

                override fun onError(message: String) {
                    ToastUtils.show(message)
                }

                // Drops the reference so a closed dialog is no longer held by the activity.
                override fun onClose(dialog: BaseDialog?) {
                    Log.d("BbtBlindBoxDetailActivity", "关闭新API确认订单对话框")
                    currentConfirmOrderDialog = null
                }
            })

        currentConfirmOrderDialog = dialog
        dialog.show()
    }

    /**
     * Requests the join records of a single box and shows the first entry of getMVPUsers, using
     * the second value of that pair. An empty result or a failed request falls back to the
     * placeholder state; a null data field changes nothing.
     */
    private fun loadMvpUserInfo(singleBoxId: String) {
        Log.d("ddddd", "开始请求参团记录接口，获取MVP用户信息，singleBoxId: $singleBoxId")
        EasyHttp.post(this)
            .api(BbtGroupNoteApi().setSingleBoxId(singleBoxId))
            .request(object :
                OnHttpListener<HttpData<BbtGroupNoteApi.GroupNoteInfo>> {
                override fun onSucceed(result: HttpData<BbtGroupNoteApi.GroupNoteInfo>?) {
                    Log.d("ddddd", "参团记录接口请求成功")
                    result?.data?.let { groupNoteInfo ->
                        val mvpUsers = groupNoteInfo.getMVPUsers()

                        Log.d("ddddd", "找到MVP用户数量: ${mvpUsers.size}")

                        if (mvpUsers.isNotEmpty()) {
                            val mvpUserInfo = mvpUsers.first().second
                            val mvpNick = mvpUserInfo.nick ?: ""
                            val mvpHeadPortrait = mvpUserInfo.head_portrait ?: ""

                            Log.d(
                                "ddddd",
                                "MVP用户信息 - 昵称: $mvpNick, 头像: $mvpHeadPortrait"
                            )

                            updateMvpUserUI(mvpNick, mvpHeadPortrait)
                        } else {
                            Log.d("ddddd", "未找到MVP用户")
                            hideMvpUserUI()
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "参团记录接口请求失败: ${e?.message}")
                    hideMvpUserUI()
                }
            })
    }

    /**
     * Shows the nickname, then loads the avatar with a centre crop and circle crop, using the
     * no-login drawable as placeholder and error image. An empty URL sets that drawable directly.
     */
    private fun updateMvpUserUI(nickname: String, headPortrait: String) {
        Log.d("ddddd", "更新MVP用户UI - 昵称: $nickname, 头像: $headPortrait")

        tvMvpUserName?.text = nickname
        tvMvpUserName?.visibility = View.VISIBLE

        if (headPortrait.isNotEmpty()) {
            GlideApp.with(this).load(headPortrait)
                .transform(
                    MultiTransformation(
                        CenterCrop(),
                        CircleCrop()
                    )
                )
                .placeholder(R.drawable.user_no_login_def_ic)
                .error(R.drawable.user_no_login_def_ic)
                .into(imgMvpUserPhoto!!)
        } else {
            imgMvpUserPhoto?.setImageResource(R.drawable.user_no_login_def_ic)
        }

        imgMvpUserPhoto?.visibility = View.VISIBLE
    }

    /**
     * Resets the avatar to the default drawable and sets the name text, but leaves both views'
     * visibility as it was.
     */
    private fun hideMvpUserUI() {
        Log.d("ddddd", "隐藏MVP用户UI")

        imgMvpUserPhoto?.setImageResource(R.drawable.user_no_login_def_ic)

        tvMvpUserName?.text = "暂无MVP"

    }



    /**
     * Fetches an article by name and reads the entry under the same key from the result, which is
     * cast to a HashMap. The HTML is converted with Html.fromHtml, and toString keeps only its
     * plain text, which fills a popup under the tips icon. An empty text or a failed request shows
     * nothing.
     */
    private fun loadBBTNumNotice() {
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName("爆爆桃件数规则"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(data: HttpData<ShowArticleStrApi.Bean>?) {
                    data?.data?.let { bean ->
                        val beanData = bean as HashMap<String, String>
                        val regulation = beanData["爆爆桃件数规则"]

                        if (!regulation.isNullOrEmpty()) {
                            val spannedText = Html.fromHtml(regulation, Html.FROM_HTML_MODE_LEGACY)

                            BlindBoxNumTipsPopup.Builder(this@BbtBlindBoxDetailActivity)
                                .setTipsText(spannedText.toString())
                                .showAsDropDown(tvBlindBoxNumTips)
                        }
                    }
                }

                override fun onFail(throwable: Exception?) {
                }
            })
    }

    /**
     * Fire-and-forget event report with the channel, user and store name; both callbacks are
     * empty, so failures are ignored.
     */
    private fun reportMediaData(
        eventName: String,
        relatedMsg: String? = null
    ) {
        // No report is sent unless Constants.channelId is set.
        if (TextUtils.isEmpty(Constants.channelId)) return

        EasyHttp.post(this)
            .api(MediaReportApi()
                .setEventName(eventName)
                .setRelatedMsg(relatedMsg)
                .setChannelId(Constants.channelId)
                .setUserId(Constants.currentUserId)
                .setStoreName(ChannelUtils.getChannelPlatformText(this))
            )
            .request(object : OnHttpListener<HttpData<Any>> {
                override fun onSucceed(result: HttpData<Any>?) {
                }

                override fun onFail(e: Exception?) {
                }
            })
    }

    /**
     * The task view's visibility depends only on isBrowse; isScoreTask is not read here and is
     * only passed on to the confirm-order dialog.
     */
    private fun setupScoreTaskView() {
        llTaskContentTask?.let { taskContent ->
            if (isBrowse) {
                taskContent.visibility = View.VISIBLE

                Log.d("DailyTasksActivity", "积分任务模式：显示积分任务视图")
            } else {
                taskContent.visibility = View.GONE

                Log.d("DailyTasksActivity", "普通模式：隐藏积分任务视图")
            }
        }
    }

    /**
     * Besides logging which task views were found, this forces the progress text visible, and
     * gives the end-info text a fixed ARGB colour, 12sp size and wrap-content size before the
     * countdown can show it.
     */
    private fun checkProgressControlsInitialization() {
        Log.d("DailyTasksActivity", "检查进度控件初始化状态:")
        Log.d("DailyTasksActivity", "  flBoxProgressInfo: ${flBoxProgressInfoTask != null}")
        Log.d("DailyTasksActivity", "  llProgressContainer: ${llProgressContainerTask != null}")
        Log.d("DailyTasksActivity", "  progressForeground: ${progressForegroundTask != null}")
        Log.d("DailyTasksActivity", "  tvProgressText: ${tvProgressTextTask != null}")
        Log.d("DailyTasksActivity", "  tvProgressEndInfo: ${tvProgressEndInfoTask != null}")

        tvProgressTextTask?.let { progressText ->
            progressText.visibility = View.VISIBLE
            Log.d("DailyTasksActivity", "  tvProgressText初始状态: 可见性=${progressText.visibility}, 文本=${progressText.text}, 高度=${progressText.height}")
        }

        tvProgressEndInfoTask?.let { endInfo ->
            endInfo.setTextColor(0xFFFFC466.toInt())
            endInfo.textSize = 12f

            endInfo.layoutParams?.let { params ->
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                endInfo.layoutParams = params
            }

            Log.d("DailyTasksActivity", "  tvProgressEndInfo初始状态: 可见性=${endInfo.visibility}, 文本=${endInfo.text}")
            Log.d("DailyTasksActivity", "  tvProgressEndInfo父容器: ${endInfo.parent}")
        }

    }

    /**
     * Cancels any running timer and resets the bar and text to 0 before starting, so a second call
     * restarts from zero instead of running two timers. For example, with 6000 ms left, elapsed is
     * 9000 ms and the tick shows 60%.
     */
    private fun startBrowsingCountDown() {
        Log.d("DailyTasksActivity", "开始15秒浏览正计时")
        countDownTimer?.cancel()

        updateProgressBar(0)
        updateProgressText(0)

        countDownTimer = object : CountDownTimer(totalCountDownTime, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                val elapsedTime = totalCountDownTime - millisUntilFinished
                val progress = (elapsedTime.toFloat() / totalCountDownTime * 100).toInt()

                Log.d(
                    "DailyTasksActivity",
                    "正计时进行中: 已过去${elapsedTime}ms, 剩余${millisUntilFinished}ms, 进度${progress}%"
                )

                updateProgressBar(progress)
                updateProgressText(progress)
            }

            // The last tick can land below 100%, so onFinish sets 100 explicitly before the reward
            // is claimed.
            override fun onFinish() {
                Log.d("DailyTasksActivity", "15秒浏览正计时完成")
                updateProgressBar(100)
                updateProgressText(100)
                onBrowsingCountDownFinished()
            }
        }
        countDownTimer?.start()
    }

    /**
     * Unlike updateProgress, the width here grows with progress, and the container's horizontal
     * padding and the foreground's side margins are subtracted. For example, a 320 px container
     * with 10 px padding on each side and no margins has 300 px available, so 60% gives 180 px.
     */
    private fun updateProgressBar(progress: Int) {
        Log.d("DailyTasksActivity", "更新进度条: $progress%")
        val clampedProgress = progress.coerceIn(0, 100)

        progressForegroundTask?.let { foreground ->
            llProgressContainerTask?.let { container ->
                container.post {
                    val containerWidth = container.width

                    // Before layout the width is 0, so the update is skipped; the next tick posts
                    // again.
                    if (containerWidth <= 0) {
                        Log.d("DailyTasksActivity", "容器宽度为0，跳过进度条更新")
                        return@post
                    }

                    val containerPadding = container.paddingStart + container.paddingEnd
                    val foregroundMargin = (foreground.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.leftMargin + it.rightMargin
                    } ?: 0
                    val availableWidth = Math.max(0, containerWidth - containerPadding - foregroundMargin)

                    // At 100% the full available width is used, so truncation cannot leave a gap.
                    val progressWidth = if (clampedProgress >= 100) {
                        availableWidth
                    } else {
                        val calculatedWidth = (availableWidth * clampedProgress / 100f).toInt()
                        calculatedWidth.coerceIn(0, availableWidth)
                    }

                    val layoutParams = foreground.layoutParams
                    layoutParams.width = progressWidth
                    foreground.layoutParams = layoutParams

                    Log.d(
                        "DailyTasksActivity",
                        "进度条宽度更新: ${progressWidth}px / ${availableWidth}px(可用宽度), 容器宽度: ${containerWidth}px, 显示进度: ${clampedProgress}%"
                    )
                }
            }
        }
    }

    /**
     * At 100% the done text appears, together with the end-info text that finishes the page when
     * tapped. Below 100% the end-info stays hidden, so the page cannot be left through it early.
     */
    private fun updateProgressText(progress: Int) {
        Log.d("DailyTasksActivity", "updateProgressText: progress=$progress")

        if (progress >= 100) {
            tvProgressTextTask?.apply {
                text = "任务已完成"
                visibility = View.VISIBLE
                Log.d("DailyTasksActivity", "设置tvProgressText: 任务已完成, 可见性: ${visibility}")
            }
            tvProgressEndInfoTask?.visibility = View.VISIBLE
        } else {
            val remainingSeconds = (totalCountDownTime * (100 - progress) / 100) / 1000
            tvProgressEndInfoTask?.apply {
                visibility = View.GONE
                Log.d("DailyTasksActivity", "正计时进行中，tvProgressEndInfo保持隐藏状态")
            }
        }

        if (tvProgressTextTask == null) {
            Log.e("DailyTasksActivity", "tvProgressText为null！")
        }

        if (tvProgressEndInfoTask == null) {
            Log.e("DailyTasksActivity", "tvProgressEndInfo为null！")
        }
    }

    /**
     * Claims only in browse mode, the same condition under which initTasksActivity starts the
     * timer.
     */
    private fun onBrowsingCountDownFinished() {
        Log.d("DailyTasksActivity", "浏览任务完成！")

        if (isBrowse) {
            claimBrowsingScores()
        }
    }

    /**
     * Sends activityId and boxId as the claim parameters. A successful response's score fields are
     * only logged and nothing on screen changes; a failure shows the exception message as a toast.
     */
    private fun claimBrowsingScores() {

        val currentActivityId = activityId
        val relatedId = boxId

        EasyHttp.post(this)
            .api(ClaimActivityScoresApi().setParams(currentActivityId, relatedId))
            .request(object : OnHttpListener<HttpData<ClaimActivityScoresApi.Bean>> {
                override fun onSucceed(result: HttpData<ClaimActivityScoresApi.Bean>?) {
                    Log.d("DailyTasksActivity", "领取积分API调用成功")

                    result?.let { response ->
                        if (response.isRequestSucceed()) {
                            val scoreData = response.data
                            if (scoreData != null) {
                                val score = scoreData.score ?: 0
                                val todayCount = scoreData.todayCount ?: 0
                                val todayTotalScore = scoreData.todayTotalScore ?: 0

                                Log.d(
                                    "DailyTasksActivity",
                                    "积分领取成功:"
                                )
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
     * Cancelling the timer here stops later ticks from updating views, and stops onFinish from
     * claiming scores, after the page is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        countDownTimer = null
        Log.d("DailyTasksActivity", "页面销毁，取消倒计时器")
    }
}
