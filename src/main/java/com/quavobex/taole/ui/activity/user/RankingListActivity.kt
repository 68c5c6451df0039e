/*
 * Shows a spending leaderboard screen. It fetches the boards that can be displayed and turns the
 * newest one, plus the one before it, into up to two tabs. For the selected board it fills a
 * top-three podium, a ranked list and the signed-in user's own rank, score and profile. Tab choice
 * drives everything through shared fields: the selected board's ID picks which list to request,
 * and its begin and end times feed both the score query and a once-per-second settlement countdown
 * on the main looper. List responses carry a sequence number so only the latest one touches the
 * UI. The adapters created in initView must exist before the network callbacks started in initData
 * use them.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.bar.OnTitleBarListener
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.widget.layout.WrapRecyclerView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.maskFullSensitive
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.api.order.ShowSpendingLeaderBoardApi
import com.quavobex.taole.http.api.order.SpendingLeaderBoardResApi
import com.quavobex.taole.http.api.order.UserScoresApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.RankingListAdapter
import com.quavobex.taole.ui.adapter.RankingTabAdapter
import com.quavobex.taole.ui.dialog.rankinglist.RankingListRulesDialog
import com.quavobex.taole.utils.TextFormatUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 *    desc   : 排行榜列表
 */
class RankingListActivity : AppActivity() {

    // TabAdapter 相关
    private lateinit var rankingTabAdapter: RankingTabAdapter
    /**
     * Each view is looked up lazily on first access, so none may be read before the layout from
     * getLayoutId is set; a missing ID yields null, and the ?. calls below then skip that view.
     */
    private val rvRankingListCheck: RecyclerView? by lazy {
        findViewById(R.id.rv_ranking_list_check)
    }

    // RecyclerView 和 Adapter 相关
    private val rcvRankingList: WrapRecyclerView? by lazy {
        findViewById(R.id.rcv_ranking_list)
    }
    /**
     * Assigned only in initRankingRecyclerView when the list view exists; updateRankingListData
     * reads it, so it must be set before any ranking response arrives.
     */
    private lateinit var rankingListAdapter: RankingListAdapter

    // 页面布局相关
    private val llRankingListHaveData: LinearLayout? by lazy {
        findViewById(R.id.ll_ranking_list_have_data)
    }
    private val rlRankingListNoData: View? by lazy {
        findViewById(R.id.rl_ranking_list_no_data)
    }

    // 前三名显示相关视图
    private val ivTop1Avatar: ImageView? by lazy {
        findViewById(R.id.iv_ranking_list_top_podium_top1)
    }
    private val ivTop2Avatar: ImageView? by lazy {
        findViewById(R.id.iv_ranking_list_top_podium_top2)
    }
    private val ivTop3Avatar: ImageView? by lazy {
        findViewById(R.id.iv_ranking_list_top_podium_top3)
    }
    private val tvTop1Name: TextView? by lazy {
        findViewById(R.id.tv_ranking_list_top_podium_top1_name)
    }
    private val tvTop2Name: TextView? by lazy {
        findViewById(R.id.tv_ranking_list_top_podium_top2_name)
    }
    private val tvTop3Name: TextView? by lazy {
        findViewById(R.id.tv_ranking_list_top_podium_top3_name)
    }
    private val tvTop1TotalFee: TextView? by lazy {
        findViewById(R.id.tv_ranking_list_top_podium_top1_total_fee)
    }
    private val tvTop2TotalFee: TextView? by lazy {
        findViewById(R.id.tv_ranking_list_top_podium_top2_total_fee)
    }
    private val tvTop3TotalFee: TextView? by lazy {
        findViewById(R.id.tv_ranking_list_top_podium_top3_total_fee)
    }

    // 个人信息行数据
    private val ivUserAvatar: ImageView? by lazy {
        findViewById(R.id.iv_user_avatar)
    }
    private val tvSelfUserName: TextView? by lazy {
        findViewById(R.id.tv_self_user_name)
    }
    private val tvUserNameRanking: TextView? by lazy {
        findViewById(R.id.tv_user_name_ranking)
    }
    private val tvUserScores: TextView? by lazy {
        findViewById(R.id.tv_user_scores)
    }


    private val tvTime: TextView? by lazy {
        findViewById(R.id.tv_time)
    }

    private val tvRankingListTopBar: LinearLayout? by lazy {
        findViewById(R.id.tv_ranking_list_top_bar)
    }





    // 数据相关
    private var currentRankingType: Int = 0
    /**
     * Full board list from the last successful board request; updateCurrentTimeRange looks IDs up
     * here, so a tab switch only finds times for boards that came back in that response.
     */
    private var availableLeaderBoards: List<ShowSpendingLeaderBoardApi.LeaderBoardBean> = emptyList()
    private var currentWeekRankId: String = ""
    private var lastPeriodRankId: String = ""
    // 添加时间相关变量
    private var currentBeginTime: String = ""
    /**
     * Together with currentBeginTime, holds the range of the board last chosen;
     * initTabDataWithLeaderBoards and updateCurrentTimeRange write both, and the score query and
     * the countdown read them.
     */
    private var currentEndTime: String = ""
    // 最近一次榜单请求的序号，仅处理最新请求的结果
    private var rankingRequestSeq: Int = 0
    /**
     * The one live countdown task; its identity, not just its presence, decides whether a run
     * reposts itself.
     */
    private var countdownRunnable: Runnable? = null

    // 倒计时相关
    private val countdownHandler = Handler(Looper.getMainLooper())
    /**
     * Parses board end times as wall-clock text in the device's default time zone; it is used only
     * from the countdown runnable on the main looper.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    companion object {

        // Starts the screen with a plain intent and no extras; everything shown is fetched after
        // launch.
        fun start(context: Context) {
            val intent = Intent(context, RankingListActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_ranking_list
    }

    override fun initView() {
        // 初始化 TabAdapter
        initTabRecyclerView()

        // 初始化 RecyclerView
        initRankingRecyclerView()

        //设置标题栏点击事件
        getTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(view: View) {
                finish()
            }

            override fun onTitleClick(view: View) {

            }

            // The right title-bar action opens the rules dialog with the activity context and does
            // not affect any loading.
            override fun onRightClick(view: View) {
                RankingListRulesDialog.Builder(getContext()).show()
            }

        })
    }

    /**
     * The tab bar starts hidden and the have-data page shown; loadAvailableLeaderBoards later
     * reveals the bar only for a non-empty successful response. Profile and board requests run in
     * parallel with no ordering between them.
     */
    override fun initData() {

        //todo 隐藏排行榜头部list
        tvRankingListTopBar?.visibility = View.GONE

        // 初始显示有数据页面（默认显示本周榜单）
        showHaveDataPage()


        // 加载个人信息
        loadUserInfo()

        // 数据初始化后，从API获取榜单列表
        loadAvailableLeaderBoards()

    }

    /**
     * 初始化 Tab RecyclerView
     */
    private fun initTabRecyclerView() {
        // The layout must contain this view: rankingTabAdapter is assigned only here, and
        // initTabDataWithLeaderBoards uses it unconditionally.
        rvRankingListCheck?.let { recyclerView ->
            // 初始化 TabAdapter
            rankingTabAdapter = RankingTabAdapter(this)

            // 设置布局管理器
            recyclerView.layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false
            )

            // 设置适配器
            recyclerView.adapter = rankingTabAdapter

            // 设置点击监听
            rankingTabAdapter.setOnTabClickListener { position, tabItem ->
                Log.d("ddddd", "切换标签: position=$position, title=${tabItem.title}, type=${tabItem.type}")
                // Tab clicks are the only path to onTabSelected; the adapter supplies the clicked
                // position and the TabItem whose type string selects the board.
                onTabSelected(position, tabItem)
            }
        }
    }

    /**
     * 初始化 RecyclerView
     */
    private fun initRankingRecyclerView() {
        // Creates rankingListAdapter only when the list view is found; the footer layout is
        // attached to the same view afterwards.
        rcvRankingList?.let { recyclerView ->
            // 初始化 RecyclerView Adapter
            rankingListAdapter = RankingListAdapter(this)

            // 设置布局管理器
            recyclerView.layoutManager = LinearLayoutManager(this)

            // 设置 Adapter
            recyclerView.adapter = rankingListAdapter

            // 禁用 RecyclerView 自身的嵌套滚动
            recyclerView.setNestedScrollingEnabled(false)
        }

        // 添加底部提示
        rcvRankingList?.addFooterView(R.layout.ranking_list_footer_item)
    }

    /**
     * 标签页切换处理
     */
    private fun onTabSelected(position: Int, tabItem: RankingTabAdapter.TabItem) {
        // 更新当前选中的排行榜类型
        currentRankingType = position

        // 根据标签类型加载对应数据
        when (tabItem.type) {
            "current_week" -> {
                // The time range must be switched before the score query and the countdown, since
                // both read currentBeginTime and currentEndTime; if the ID is not in
                // availableLeaderBoards, the previous range is kept.
                Log.d("ddddd", "加载当前榜单数据")
                // 更新时间范围为当前榜单时间
                updateCurrentTimeRange(currentWeekRankId)
                loadCurrentWeekRankingData()
                // 并且获取用户积分
                loadUserScoresWithCurrentTimeRange()
                // 重新开始倒计时
                startCountdown()
            }
            "last_period" -> {
                // Same sequence as the current tab but keyed by lastPeriodRankId, which is set
                // only when the board response held at least two visible boards.
                Log.d("ddddd", "加载上期榜单数据")
                // 更新时间范围为上期榜单时间
                updateCurrentTimeRange(lastPeriodRankId)
                loadLastPeriodRankingData()
                // 并且获取用户积分
                loadUserScoresWithCurrentTimeRange()
                // 重新开始倒计时
                startCountdown()
            }
        }
    }

    /**
     * 从API加载可用的排行榜列表
     */
    private fun loadAvailableLeaderBoards() {
        Log.d("ddddd", "开始加载可用排行榜列表")

        // Requests with isShow set to 1. A null result, or a response whose isRequestSucceed is
        // false, changes nothing, leaving the tab bar hidden and the have-data page up.
        EasyHttp.post(this)
            .api(ShowSpendingLeaderBoardApi()
                .setIsShow(1)  // 只获取可显示的排行榜
            )
            .request(object : OnHttpListener<HttpData<List<ShowSpendingLeaderBoardApi.LeaderBoardBean>>> {
                override fun onSucceed(result: HttpData<List<ShowSpendingLeaderBoardApi.LeaderBoardBean>>?) {
                    result?.let { response ->
                        if (response.isRequestSucceed()) {
                            // A null data payload is treated as an empty list, which ends on the
                            // no-data page with the tab bar hidden.
                            val leaderBoards = response.getData() ?: emptyList()
                            Log.d("ddddd", "排行榜列表加载成功，数量: ${leaderBoards.size}")

                            // 打印所有排行榜信息
                            leaderBoards.forEach { leaderBoard ->
                                Log.d("ddddd", "排行榜: ${leaderBoard.leaderBoardName}, ID: ${leaderBoard.leaderBoardId}, 状态: ${leaderBoard.getStateDescription()}, 时间: ${leaderBoard.getTimeRangeDescription()}")
                            }

                            // Stored before the tabs are built so updateCurrentTimeRange can
                            // resolve either tab's ID later.
                            availableLeaderBoards = leaderBoards
                            initTabDataWithLeaderBoards(leaderBoards)

                            // 如果有可用的排行榜，显示标签栏，否则隐藏
                            if (leaderBoards.isNotEmpty()) {
                                tvRankingListTopBar?.visibility = View.VISIBLE
                            } else {
                                tvRankingListTopBar?.visibility = View.GONE
                            }
                        }
                    }
                }

                // A failed board request also means no list, score or countdown is ever started.
                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "排行榜列表网络请求失败: ${e?.message}")
                    // 网络错误时也隐藏标签栏
                    tvRankingListTopBar?.visibility = View.GONE
                    // 也显示无数据页面
                    showNoDataPage()
                }
            })
    }

    /**
     * 根据排行榜数据初始化标签
     */
    private fun initTabDataWithLeaderBoards(leaderBoards: List<ShowSpendingLeaderBoardApi.LeaderBoardBean>) {
        Log.d("ddddd", "根据排行榜数据初始化标签")

        // 过滤出可显示的排行榜（is_show为1）
        val validLeaderBoards = leaderBoards
            .filter {
                // Filters again on is_show even though the request asked for it, so any board
                // returned with another value is dropped here.
                it.is_show() == 1
            }

        Log.d("ddddd", "过滤后可显示的排行榜数量: ${validLeaderBoards.size}")

        // With nothing left to show, the IDs and time range stay as they were, and no list, score
        // or countdown is started.
        if (validLeaderBoards.isEmpty()) {
            Log.w("ddddd", "没有可显示的排行榜")
            showNoDataPage()
            return
        }

        // 按结束时间降序排序，最新的排行榜在前
        val sortedLeaderBoards = validLeaderBoards.sortedByDescending { it.end_time }

        // 创建标签数据
        val tabArrayList = arrayListOf<RankingTabAdapter.TabItem>()

        // 获取第一个排行榜（最新的）
        sortedLeaderBoards[0].let { leaderBoard ->
            currentWeekRankId = leaderBoard.leaderBoardId
            // The boards were sorted on end_time as text; with the zero-padded yyyy-MM-dd HH:mm:ss
            // form the countdown parses, text order matches time order (for example, month 09
            // sorts before 10). The latest-ending board becomes the current tab and supplies the
            // range used by scores and the countdown.
            val typeName = getLeaderBoardTypeName(leaderBoard.type)
            tabArrayList.add(RankingTabAdapter.TabItem(typeName, "current_week"))
            currentBeginTime = leaderBoard.begin_time
            currentEndTime = leaderBoard.end_time
            Log.d("ddddd", "设置当前榜单: ${leaderBoard.leaderBoardName} (${currentWeekRankId}), 类型: $typeName")
            Log.d("ddddd", "当前榜单时间范围: ${currentBeginTime} 到 ${currentEndTime}")
        }

        // 获取第二个排行榜（上一期）
        if (sortedLeaderBoards.size >= 2) {
            // Only the second-latest board becomes the last-period tab, and any older boards are
            // ignored. Its times are not copied here; they are copied only when its tab is
            // selected.
            sortedLeaderBoards[1].let { leaderBoard ->
                lastPeriodRankId = leaderBoard.leaderBoardId
                tabArrayList.add(RankingTabAdapter.TabItem("上期榜单", "last_period"))
                Log.d("ddddd", "设置上期榜单: ${leaderBoard.leaderBoardName} (${lastPeriodRankId}), 类型: ${getLeaderBoardTypeName(leaderBoard.type)}")
            }
        }

        // 更新Tab适配器数据
        rankingTabAdapter.setData(tabArrayList)
        // Once the tabs are set, the current-week list, scores and countdown all start from the
        // newest board's ID and range without waiting for a tab click.
        rankingTabAdapter.notifyDataSetChanged()

        // 加载排行榜列表数据
        loadRankingData()

        // 加载用户积分
        loadUserScoresWithCurrentTimeRange()

        // 启动倒计时
        startCountdown()
    }

    /**
     * 获取排行榜类型名称
     */
    private fun getLeaderBoardTypeName(type: Int): String {
        // Labels the current tab by board type: 1 weekly, 2 monthly, 3 quarterly, and any other
        // value gets a generic label. The last-period tab always uses a fixed label instead.
        return when (type) {
            1 -> "本周周榜"
            2 -> "本月月榜"
            3 -> "本季度榜"
            else -> "榜单"
        }
    }

    /**
     * 更新当前使用的时间范围
     */
    private fun updateCurrentTimeRange(leaderBoardId: String) {
        // Matches on exact leaderBoardId. On a match, begin and end are replaced together; with no
        // match neither changes, so scores and the countdown keep the previous board's range.
        val leaderBoard = availableLeaderBoards.find { it.leaderBoardId == leaderBoardId }
        leaderBoard?.let {
            currentBeginTime = it.begin_time
            currentEndTime = it.end_time
            Log.d("ddddd", "更新时间范围: $currentBeginTime 到 $currentEndTime")
        } ?: run {
            Log.w("ddddd", "未找到排行榜ID: $leaderBoardId，保持当前时间范围")
        }
    }

    /**
     * 更新用户积分显示
     */
    private fun updateUserScoresDisplay(scores: Double?, errorMessage: String?) {
        // A null score, which queryUserScores passes on every failure, leaves the previous text in
        // place; a successful query without a bean arrives here as 0.0 and is shown as zero
        // points.
        if (scores != null) {
            Log.d("ddddd", "用户积分: ${scores}分")
            tvUserScores?.text = TextFormatUtils.formatSmartNumber(scores) + "积分"
        }
    }

    /**
     * 使用当前时间范围查询用户积分
     */
    private fun loadUserScoresWithCurrentTimeRange() {
        // Reads the shared range at call time, so callers must update it first; the query is
        // limited to order type 1.
        Log.d("ddddd", "使用当前时间范围查询用户积分: $currentBeginTime 到 $currentEndTime")

        // 使用已加载的时间范围，不需要重新获取
        queryUserScores(currentBeginTime, currentEndTime, listOf(1)) { scores, errorMessage ->
            updateUserScoresDisplay(scores, errorMessage)
        }
    }


    /**
     * 加载排行榜数据
     */
    private fun loadRankingData() {
        // 加载本周榜单数据
        loadCurrentWeekRankingData()
    }

    /**
     * 加载本周榜单数据
     */
    private fun loadCurrentWeekRankingData() {
        // Both loaders are thin wrappers: the label only appears in log text, and the ID decides
        // which board is fetched.
        Log.d("ddddd", "开始加载本周榜单数据")
        loadRankingDataFromApi(currentWeekRankId, "本周榜单")
    }

    /**
     * 加载上期榜单数据
     */
    private fun loadLastPeriodRankingData() {
        Log.d("ddddd", "开始加载上期榜单数据")
        loadRankingDataFromApi(lastPeriodRankId, "上期榜单")
    }

    /**
     * 通用的排行榜数据加载方法
     */
    private fun loadRankingDataFromApi(rankId: String, rankType: String) {
        Log.d("ddddd", "调用API加载${rankType}数据，rankId: $rankId")
        // Each call claims a new number before the request goes out, and the callbacks compare it
        // with the field when they run. For example, opening the screen sends request 1 and a
        // quick tab switch sends request 2; if request 1 answers afterwards, 1 != 2 and it is
        // dropped, so the older board cannot overwrite the newer one.
        val requestSeq = ++rankingRequestSeq

        EasyHttp.post(this)
            .api(SpendingLeaderBoardResApi()
                .setRankId(rankId)
            )
            .request(object : OnHttpListener<HttpData<List<SpendingLeaderBoardResApi.RankingUserBean>>> {
                override fun onSucceed(result: HttpData<List<SpendingLeaderBoardResApi.RankingUserBean>>?) {
                    // Success does not check isRequestSucceed. A null result or a null data list
                    // returns with the page unchanged, while an empty list goes on to the no-data
                    // page.
                    if (requestSeq != rankingRequestSeq) return
                    Log.d("ddddd", "${rankType}数据加载成功")
                    result?.let { httpData ->
                        val rankingList = httpData.getData()
                        rankingList?.let { list ->
                            Log.d("ddddd", "${rankType}数据数量: ${list.size}")

                            // 打印前3名用户信息
                            list.take(3).forEachIndexed { index, user ->
                                Log.d("ddddd", "${rankType}第${index + 1}名: ${user.nick}, 消费: ${user.formattedTotalFee}, 积分: ${user.formattedScores}")
                            }

                            // 检查当前用户是否在榜单上
                            checkCurrentUserRanking(list)

                            // 更新排行榜列表数据
                            updateRankingListData(list)
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    // A failure of a superseded request is ignored too, so it cannot hide a newer
                    // board that has already loaded.
                    if (requestSeq != rankingRequestSeq) return
                    Log.e("ddddd", "${rankType}数据加载失败: ${e?.message}")
                    showNoDataPage()
                }
            })
    }

    /**
     * 检查当前用户是否在榜单上
     */
    private fun checkCurrentUserRanking(rankingList: List<SpendingLeaderBoardResApi.RankingUserBean>) {
        val currentUserId = Constants.getCurrentUserId()
        Log.d("ddddd", "检查当前用户排名，用户ID: $currentUserId")

        // Compares each entry's user_id with the stored current user ID by equality; the first
        // match wins, and no match counts as not ranked.
        val userRanking = rankingList.find { it.user_id == currentUserId }
        updateUserRanking(userRanking)
    }

    /**
     * 更新用户排名显示
     */
    private fun updateUserRanking(userRanking: SpendingLeaderBoardResApi.RankingUserBean?) {
        // Shows the server-provided rank field, not the position in the list; an entry with rank 7
        // displays as seventh place wherever it sits in the list.
        if (userRanking != null) {
            // 在榜单上
            val rankText = "第${userRanking.rank}名"
            tvUserNameRanking?.text = rankText
            Log.d("ddddd", "当前用户排名: $rankText, 消费: ${userRanking.formattedTotalFee}")
        } else {
            // 未上榜
            tvUserNameRanking?.text = "暂未上榜"
            Log.d("ddddd", "当前用户未上榜")

            Log.d("ddddd", "当前用户未上榜null")
        }
    }

    /**
     * 更新排行榜列表数据
     */
    private fun updateRankingListData(rankingList: List<SpendingLeaderBoardResApi.RankingUserBean>) {
        Log.d("ddddd", "更新排行榜列表数据，数据数量: ${rankingList.size}")

        // An empty list only toggles the pages; the adapter and podium keep the previous board's
        // rows, hidden under the no-data page.
        if (rankingList.isEmpty()) {
            // 如果没有数据，显示无数据页面
            showNoDataPage()
        } else {
            // 显示有数据页面
            showHaveDataPage()

            // 更新前三名显示
            updateTopThreeRanking(rankingList)

            // 更新 RecyclerView 数据
            rankingListAdapter.setData(rankingList.toMutableList())
            // setData receives a new mutable copy of the response list, and then a full refresh is
            // requested.
            rankingListAdapter.notifyDataSetChanged()

        }

        Log.d("ddddd", "排行榜列表数据更新完成")
    }



    /**
     * 显示有数据页面
     */
    private fun showHaveDataPage() {
        // The two page helpers always set both views opposite to each other, so exactly one is
        // visible after any call, provided both IDs exist in the layout.
        Log.d("ddddd", "显示有数据页面")
        // 显示有数据页面
        llRankingListHaveData?.visibility = View.VISIBLE
        rlRankingListNoData?.visibility = View.GONE
    }

    /**
     * 显示无数据页面
     */
    private fun showNoDataPage() {
        Log.d("ddddd", "显示无数据页面")
        // 隐藏有数据页面
        llRankingListHaveData?.visibility = View.GONE
        rlRankingListNoData?.visibility = View.VISIBLE
    }

    /**
     * 更新前三名排行榜显示
     */
    private fun updateTopThreeRanking(rankingList: List<SpendingLeaderBoardResApi.RankingUserBean>) {
        Log.d("ddddd", "开始更新前三名数据显示")

        // 清空前三名显示
        clearTopThreeDisplay()

        // Clearing first means a slot with no matching entry shows the default avatar and blank
        // text instead of the previous board's user. Only the first three entries are checked, and
        // each is placed by its rank field: if they carry ranks 1, 1 and 3, slot 1 ends with the
        // second entry, slot 2 stays cleared and slot 3 is filled. Ranks outside 1 to 3 are
        // skipped.
        rankingList.take(3).forEach { user ->
            when (user.rank) {
                1 -> updateTopRankingUser(user, ivTop1Avatar, tvTop1Name, tvTop1TotalFee, "第1名")
                2 -> updateTopRankingUser(user, ivTop2Avatar, tvTop2Name, tvTop2TotalFee, "第2名")
                3 -> updateTopRankingUser(user, ivTop3Avatar, tvTop3Name, tvTop3TotalFee, "第3名")
            }
        }

        Log.d("ddddd", "前三名数据显示更新完成")
    }

    /**
     * 更新前三名显示
     */
    private fun updateTopRankingUser(user: SpendingLeaderBoardResApi.RankingUserBean,
                                     avatarView: ImageView?,
                                     nameView: TextView?,
                                     totalFeeView: TextView?,
                                     rankDesc: String) {
        // The avatar is center-cropped and then circle-cropped, with the default drawable used as
        // the placeholder and on a load error; the name and fee go through the masking helpers
        // before display.
        Log.d("ddddd", "更新${rankDesc}数据: ${user.nick}, 消费: ${user.formattedTotalFee}")

        // 显示头像
        avatarView?.let { avatar ->
            GlideApp.with(this)
                .load(user.head_portrait)
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .placeholder(R.drawable.user_no_login_def_ic)
                .error(R.drawable.user_no_login_def_ic)
                .into(avatar)
        }

        // 显示用户名（打码）
        nameView?.text = maskSensitiveInfo(user.nick)
        // 显示总消费（打码）
        totalFeeView?.text = maskFullSensitive(user.formattedTotalFee)
    }

    /**
     * 清空前三名显示
     */
    private fun clearTopThreeDisplay() {
        // Resets each podium slot to the same default drawable and empty texts that
        // updateTopRankingUser falls back on.
        Log.d("ddddd", "清空前三名显示")
        // 清空头像
        ivTop1Avatar?.setImageResource(R.drawable.user_no_login_def_ic)
        ivTop2Avatar?.setImageResource(R.drawable.user_no_login_def_ic)
        ivTop3Avatar?.setImageResource(R.drawable.user_no_login_def_ic)

        // 清空用户名
        tvTop1Name?.text = ""
        tvTop2Name?.text = ""
        tvTop3Name?.text = ""

        // 清空消费金额
        tvTop1TotalFee?.text = ""
        tvTop2TotalFee?.text = ""
        tvTop3TotalFee?.text = ""
    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        // A failure leaves the self row untouched; on success the fetched data is saved through
        // Constants before the UI uses it.
        val currentUserId = Constants.getCurrentUserId()
        EasyHttp.post(this)
            .api(UserBaseDetailApi().setUserAccountId(currentUserId))
            .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                    result?.let { httpData ->
                        if (httpData.isRequestSucceed()) {
                            val bean = httpData.getData()
                            Constants.saveUserInfo(httpData.getData())
                            updateUserInfo(bean)
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    // 请求失败
                }
            })
    }

    /**
     * 更新用户信息UI
     */
    private fun updateUserInfo(userInfo: UserBaseDetailApi.Bean?) {
        // The name falls back from nick to telephone to userAccountId, treating null and empty the
        // same; for example, an empty nick with a telephone set shows the telephone. A null
        // userInfo changes nothing.
        userInfo?.let { info ->
            // 设置用户名：优先使用nick，其次手机号，最后用账号ID
            val displayName = when {
                !info.nick.isNullOrEmpty() -> info.nick
                !info.telephone.isNullOrEmpty() -> info.telephone
                else -> info.userAccountId
            }
            tvSelfUserName?.text = displayName

            // 加载头像 - 添加默认头像处理
            if (!info.headPortrait.isNullOrEmpty()) {
                // The default drawable is also loaded through Glide with the same circle crop, so
                // the fallback has the same round shape as a real avatar.
                ivUserAvatar?.let { imageView ->
                    GlideApp.with(this)
                        .load(info.headPortrait)
                        .placeholder(R.drawable.user_no_login_def_ic)
                        .error(R.drawable.user_no_login_def_ic)
                        .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                        .into(imageView)
                }
            } else {
                // 头像URL为空，显示默认头像
                ivUserAvatar?.let { imageView ->
                    GlideApp.with(this)
                        .load(R.drawable.user_no_login_def_ic)
                        .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                        .into(imageView)
                }
            }
        }
    }

    /**
     * 查询用户积分
     */
    fun queryUserScores(
        beginTime: String,
        endTime: String,
        orderTypes: List<Int>,
        callback: (scores: Double?, errorMessage: String?) -> Unit
    ) {
        // Calls back exactly once per request. A successful status passes the scores. A failed
        // status, a null result or a network error passes null plus a message.
        Log.d("ddddd", "开始查询用户积分: beginTime=$beginTime, endTime=$endTime, orderTypes=$orderTypes")

        EasyHttp.post(this)
            .api(UserScoresApi()
                .setBeginTime(beginTime)
                .setEndTime(endTime)
                .setOrderType(orderTypes))
            .request(object : OnHttpListener<HttpData<UserScoresApi.Bean>> {
                override fun onSucceed(result: HttpData<UserScoresApi.Bean>?) {
                    result?.let { httpData ->
                        if (httpData.isRequestSucceed()) {
                            val bean = httpData.getData()
                            // A successful response without a bean counts as zero points rather
                            // than an error.
                            val scores = bean?.scores ?: 0.0
                            Log.d("ddddd", "用户积分查询成功: ${bean?.formattedScores}")
                            callback(scores, null)
                        } else {
                            val errorMsg = "积分查询失败: ${httpData.getMessage()}"
                            Log.e("ddddd", errorMsg)
                            callback(null, errorMsg)
                        }
                    } ?: run {
                        val errorMsg = "积分查询返回数据为空"
                        Log.e("ddddd", errorMsg)
                        callback(null, errorMsg)
                    }
                }

                override fun onFail(e: Exception?) {
                    val errorMsg = "积分查询网络请求失败: ${e?.message}"
                    Log.e("ddddd", errorMsg)
                    callback(null, errorMsg)
                }
            })
    }

    /**
     * 启动倒计时
     */
    private fun startCountdown() {
        // An empty end time, as when no board has loaded, shows placeholder dashes instead of
        // starting a timer.
        if (currentEndTime.isEmpty()) {
            Log.w("ddddd", "结束时间为空，无法启动倒计时")
            tvTime?.text = "结算倒计时:--天--时--分--秒"
            return
        }

        Log.d("ddddd", "启动倒计时，结束时间: $currentEndTime")

        // 停止之前的倒计时
        stopCountdown()

        // 创建新的倒计时任务
        countdownRunnable = object : Runnable {
            // removeCallbacks only drops pending posts, so a run already in progress when a new
            // countdown replaces it would otherwise repost itself; the identity check below stops
            // that, keeping a single chain ticking.
            override fun run() {
                updateCountdownDisplay()
                // 倒计时已停止或被替换时不再继续调度
                if (countdownRunnable === this) {
                    countdownHandler.postDelayed(this, 1000) // 每秒更新一次
                }
            }
        }

        // 立即更新一次，然后开始定时更新
        countdownHandler.post(countdownRunnable!!)
    }

    /**
     * 停止倒计时
     */
    private fun stopCountdown() {
        // Nulling the field both drops the reference and tells a run in progress not to
        // reschedule.
        countdownRunnable?.let {
            countdownHandler.removeCallbacks(it)
            countdownRunnable = null
        }
    }

    /**
     * 更新倒计时显示
     */
    private fun updateCountdownDisplay() {
        // Recomputes from the current clock on every tick instead of counting down a stored value,
        // so a late tick does not drift.
        try {
            // Text that does not match the pattern makes parse throw, and the catch turns that
            // into the calculation-error text.
            val endTime = dateFormat.parse(currentEndTime)
            if (endTime == null) {
                Log.e("ddddd", "无法解析结束时间: $currentEndTime")
                tvTime?.text = "结算倒计时:时间格式错误"
                return
            }

            val currentTime = Date()
            val diff = endTime.time - currentTime.time

            // At or past the end time the label is hidden and the chain stops; a later tab switch
            // to a board with a future end shows it again.
            if (diff <= 0) {
                // 倒计时结束
                Log.d("ddddd", "倒计时已结束")
                tvTime?.text = "结算倒计时:已结束"
                tvTime?.visibility = View.GONE
                stopCountdown()
                return
            } else {
                tvTime?.visibility = View.VISIBLE
            }

            // 计算天、时、分、秒
            val days = diff / (1000 * 60 * 60 * 24)
            // diff is in milliseconds; 1000*60*60*24 is 86,400,000, within Int range, and
            // combining it with the Long diff gives Long results. For example, 90,061,000 ms gives
            // 1 day, 1 hour, 1 minute and 1 second.
            val hours = (diff % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
            val minutes = (diff % (1000 * 60 * 60)) / (1000 * 60)
            val seconds = (diff % (1000 * 60)) / 1000

            // 格式化显示
            val countdownText = String.format(
                "结算倒计时:%d天%02d时%02d分%02d秒",
                days, hours, minutes, seconds
            )

            Log.d("ddddd", "倒计时更新: $countdownText")
            tvTime?.text = countdownText

        } catch (e: Exception) {
            Log.e("ddddd", "倒计时更新失败: ${e.message}")
            tvTime?.text = "结算倒计时:计算错误"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending runnable stops the main-looper queue from holding this activity and
        // updating its views after destruction.
        stopCountdown()
        Log.d("ddddd", "Activity销毁，倒计时已停止")
    }


}
