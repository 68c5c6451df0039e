/*
 * Runs a points task page with a sign-in calendar priced by a streak-based reward scale, and a
 * list of daily score tasks. Each onResume, refreshNet or pull-to-refresh reloads the point
 * balance and today's activity list, which is then split by activity name. The sign-in activity
 * builds the calendar, and streak data then overwrites each day's flags and score. Task activities
 * are sorted, shown, and matched against one fetch of today's score records to set progress and
 * claim state. Claiming a sign-in or pending task records changes their status on the server and,
 * on success, reloads everything; click handlers read currentSignInActivity and
 * currentScoreRecords, which the network callbacks fill.
 */
package com.quavobex.taole.ui.activity.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.bar.OnTitleBarListener
import com.hjq.base.BaseAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.ScoreRecordBean
import com.quavobex.taole.bean.ScoreRecordListBean
import com.quavobex.taole.bean.SignInDayBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.ext.setOnSingleClickListener
import com.quavobex.taole.http.api.score.ClaimScoreNoteApi
import com.quavobex.taole.http.api.score.ClaimSignInScoreApi
import com.quavobex.taole.http.api.score.GetConsecutiveSignDataApi
import com.quavobex.taole.http.api.score.GetScoreActivityApi
import com.quavobex.taole.http.api.score.GetTodayActivityScoreApi
import com.quavobex.taole.http.api.score.ModifyScoreStatusApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.score.ScoreActivityAdapter
import com.quavobex.taole.ui.adapter.user.ActivityTaskAdapter
import com.quavobex.taole.ui.decoration.HorizontalSpacingItemDecoration
import com.quavobex.taole.ui.dialog.home.PointsMallRulesDialogs
import com.quavobex.taole.utils.BlindBoxNavigationUtils
import com.quavobex.taole.utils.TextFormatUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Relies on AppActivity for the layout from getLayoutId, the initView and initData hooks, the
 * title bar and toast; all loading starts from onResume, not initData.
 */
class TaskCenterActivity : AppActivity() {

    // 成员变量
    private var scoreActivityAdapter: ScoreActivityAdapter? = null
    /**
     * Feeds the horizontal sign-in calendar; it must already hold the generated days before streak
     * data arrives, because updateSignInDaysStatusBySignedDates works on that list and returns
     * early when it is empty.
     */
    private var taskAdapter: ActivityTaskAdapter? = null
    /**
     * First sign-in activity from the latest load; its activityContent supplies the reward rules
     * for every score calculation, which fall back to 5 while it is null, and sign-in taps are
     * ignored or answered with a toast while it is null.
     */
    private var currentSignInActivity: GetScoreActivityApi.Bean? = null
    /**
     * Written when streak data loads and cleared on pull-to-refresh.
     */
    private var consecutiveSignData: GetConsecutiveSignDataApi.Bean? = null
    /**
     * Whole list of sign-in activities; only element 0 is read, for the activity ID of the streak
     * request.
     */
    private var getScoreActivity: List<GetScoreActivityApi.Bean>? = null

    // 每日任务数据管理
    private var dailyTaskActivities = mutableListOf<GetScoreActivityApi.Bean>()  // 每日任务活动（状态为2）
    /**
     * Null means records were never loaded, so the task handlers navigate directly; after any load
     * attempt it holds a list, possibly empty, which the handlers filter by activity ID.
     */
    private var currentScoreRecords: ScoreRecordListBean? = null    // 当前页面的积分记录
    private val allActivityScoreRecords = mutableMapOf<String, ScoreRecordListBean>()  // 所有活动的积分记录
    /**
     * Views are looked up lazily from the layout given by getLayoutId and typed nullable, so every
     * use goes through a null-safe call and a missing ID silently skips the update.
     */
    private val refreshLayout: SmartRefreshLayout? by lazy {
        findViewById(R.id.refresh_layout)
    }

    // 视图引用延迟初始化
    private val rcvTaskList: RecyclerView? by lazy {
        findViewById(R.id.rcv_task_list)
    }
    private val rvTaskContent: RecyclerView? by lazy {
        findViewById(R.id.rv_task_content)
    }
    private val tvCurrentPoints: TextView? by lazy {
        findViewById(R.id.tv_current_points)
    }
    /**
     * Both triggers the sign-in request and shows today's sign-in state; updateSignInButtonText
     * switches its text, enabled flag and background once streak data arrives.
     */
    private val imgClaimSignuinScore: ShapeTextView? by lazy {
        findViewById(R.id.img_claim_signuin_score)
    }
    private val tvConsecutiveDays: TextView? by lazy {
        findViewById(R.id.tv_consecutive_days)
    }
    private val tvMoreConsecutiveDays: TextView? by lazy {
        findViewById(R.id.tv_more_consecutive_days)
    }



    companion object {
        /**
         * Adds no intent flags, so the context should be an Activity; Android requires
         * FLAG_ACTIVITY_NEW_TASK when starting an activity from other contexts.
         */
        fun start(context: Context) {
            val intent = Intent(context, TaskCenterActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_task_center

    /**
     * Wires the title bar, both lists and pull-to-refresh; no data is requested here, onResume
     * starts that.
     */
    override fun initView() {
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: View) {
                finish()
            }

            override fun onTitleClick(titleBar: View) {

            }

            // The right title action opens the rules dialog, selected by its rule name string.
            override fun onRightClick(titleBar: View) {
                // 积分任务说明
                PointsMallRulesDialogs.Builder(this@TaskCenterActivity)
                    .setRuleName("积分任务说明")
                    .show()
            }
        })

        // Adapters are created here before any request can return; callbacks reach them through
        // null-safe calls, so a missing adapter would drop data without any error.
        initRecyclerView()
        initTaskContentRecyclerView()
        initRefreshLayout()

        // 打卡签到按钮监听
        imgClaimSignuinScore?.setOnSingleClickListener {
            // Uses the sign-in activity held at click time; while it is null, for example during a
            // pull-to-refresh reload, the tap does nothing.
            currentSignInActivity?.let { activity ->
                performSignIn(activity)
            }
        }
   }

    /**
     * 初始化下拉刷新控件
     */
    private fun initRefreshLayout() {
        // Only pull-down refresh is enabled; the spinner keeps running until
        // handleAllActivityScoreRecords or a failed activity request calls finishRefresh.
        refreshLayout?.let { layout ->
            // 设置不支持加载更多，只支持下拉刷新
            layout.setEnableLoadMore(false)
            
            // 设置下拉刷新监听器
            layout.setOnRefreshListener(object : OnRefreshListener {
                // Delegates to performRefresh, which clears cached state before reloading.
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    Log.d("TaskCenterActivity", "开始下拉刷新")
                    // 开始下拉刷新时，主动调用接口
                    performRefresh()
                }
            })
        }
    }

    /**
     * 初始化任务内容RecyclerView
     */
    private fun initTaskContentRecyclerView() {
        // Only the action button inside each task row is listened to; taps elsewhere on the row
        // are not handled here.
        scoreActivityAdapter = ScoreActivityAdapter(this)
        
        // 设置子项点击监听器，用于处理立即完成按钮点击事件
        scoreActivityAdapter?.setOnChildClickListener(R.id.tv_action_button, object : BaseAdapter.OnChildClickListener {
            // Reads the row from the adapter's current data, so the position must still match the
            // list set by handleDailyTaskActivities.
            override fun onChildClick(recyclerView: RecyclerView, view: View, position: Int) {
                // 处理立即完成按钮点击事件
                val activity = scoreActivityAdapter?.data?.get(position)
                // Dispatch uses exact name equality, while classifyActivities keeps names that
                // merely contain a task name; such a name, for example one with extra text around
                // the purchase name, falls through to the browse handler.
                if(activity?.activityName=="10连抽领积分"){
                    handleTenDrawScoreActivity(position)
                }else{
                    // Reads the same row again from the adapter; it is the same element held in
                    // activity above.
                    if(scoreActivityAdapter?.data?.get(position)?.activityName=="购买领积分"){
                        // 购买领积分：从积分记录中查找对应活动ID的记录，执行批量领取逻辑
                        handlePurchaseScoreActivity(position)
                    }else{
                        // 浏览领积分：从积分记录中查找对应活动ID的记录，执行批量领取逻辑
                        handleBrowseScoreActivity(position)
                    }

                }
            }
        })
        
        // Vertical list for the daily tasks, in the browse, purchase, ten-draw order set by
        // handleDailyTaskActivities.
        rvTaskContent?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = scoreActivityAdapter
            
            // 关闭嵌套滑动
            recyclerView.isNestedScrollingEnabled = false
        }
    }




    /**
     * 加载积分活动数据
     */
    internal fun loadScoreActivityData() {
        // 获取当天日期
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        // Requests activities for state 2 and today's date, formatted as yyyy-MM-dd in the
        // device's default locale and time zone.
        EasyHttp.post(this)
            .api(GetScoreActivityApi().setState(2).setDateTime(currentDate))
            .request(object : OnHttpListener<HttpData<List<GetScoreActivityApi.Bean>>> {
                // Runs both the sign-in and task branches from one response; the task branch ends
                // the refresh later through the record fetch.
                override fun onSucceed(result: HttpData<List<GetScoreActivityApi.Bean>>?) {
                    // A missing data body is treated as no activities: the calendar keeps its
                    // previous contents and the task list becomes empty.
                    val activityList = result?.data ?: emptyList()
                    
                    // 根据活动类型分类
                    classifyActivities(activityList)
                }

                // The spinner is ended here because no later step runs on this path to end it.
                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "积分活动数据加载失败", e)
                    // 结束刷新
                    refreshLayout?.finishRefresh()
                    toast("积分活动数据加载失败")
                }
            })
    }

    /**
     * 根据活动类型分类并处理活动数据
     */
    private fun classifyActivities(allActivityList: List<GetScoreActivityApi.Bean>) {
        // Sign-in activities need the exact name while task activities only need a name containing
        // one of the three task names; an activity matching neither is dropped.
        Log.d("ddddd", "开始分类活动数据，总数: ${allActivityList.size}")
        
        // 分别查找不同类型的活动
        var signInActivities = allActivityList.filter { it.activityName == "签到领积分" }
        // Local list that shadows the dailyTaskActivities field; the field itself is set later in
        // handleDailyTaskActivities.
        var dailyTaskActivities = allActivityList.filter { 
            val name = it.activityName ?: ""
            name.contains("浏览领积分") || name.contains("购买领积分") ||  name.contains("10连抽领积分")
        }
        
        Log.d("ddddd", "签到活动数量: ${signInActivities.size}")
        Log.d("ddddd", "每日任务活动数量: ${dailyTaskActivities.size}")
        
        // 处理签到活动
        handleSignInActivities(signInActivities)
        
        // 处理每日任务活动
        handleDailyTaskActivities(dailyTaskActivities)
    }

    /**
     * 处理签到活动
     */
    private fun handleSignInActivities(signInActivities: List<GetScoreActivityApi.Bean>) {
        // With no sign-in activity, the calendar, currentSignInActivity and getScoreActivity keep
        // whatever they held, which for currentSignInActivity is null after a pull-to-refresh.
        if (signInActivities.isEmpty()) {
            Log.w("ddddd", "没有找到签到活动")
            return
        }
        
        // 保存签到活动数据
        getScoreActivity = signInActivities
        
        // 取第一个签到活动作为当前签到活动
        currentSignInActivity = signInActivities.first()
        Log.d("ddddd", "处理签到活动: ${currentSignInActivity?.activityName}")
        
        // 使用接口返回的时间数据生成签到日期
        currentSignInActivity?.let { activity ->
            val beginTime = activity.beginTime
            val endTime = activity.endTime
            
            // Both times must be present; otherwise no calendar is generated and streak data is
            // never requested, since generateSignInDaysByTime is what calls
            // loadConsecutiveSignData.
            if (!beginTime.isNullOrEmpty() && !endTime.isNullOrEmpty()) {
                generateSignInDaysByTime(beginTime, endTime, activity)
            }
        }
    }

    /**
     * 处理每日任务活动
     */
    private fun handleDailyTaskActivities(dailyTaskActivities: List<GetScoreActivityApi.Bean>) {
        // Sorting uses exact names, browse 0, purchase 1, ten-draw 2, anything else 3; sortedBy is
        // stable, so two browse entries keep server order and names that only contain a task name
        // land last.
        Log.d("ddddd", "处理每日任务活动，数量: ${dailyTaskActivities.size}")
        
        // 在设置数据前进行排序：浏览积分 -> 购买积分 -> 十连抽积分
        val sortedActivities = dailyTaskActivities.sortedBy { activity ->
            when (activity.activityName) {
                "浏览领积分" -> 0
                "购买领积分" -> 1
                "10连抽领积分" -> 2
                else -> 3
            }
        }
        // this. is needed because the parameter shadows the field; the stored list is what
        // updateActivityClaimStatus iterates later.
        this.dailyTaskActivities = sortedActivities.toMutableList()
        
        // 输出排序后的活动名称，用于调试
        sortedActivities.forEachIndexed { index, activity ->
            Log.d("ddddd", "排序后每日任务[$index]: ${activity.activityName}")
        }
        
        // 更新排序后的数据到adapter
        scoreActivityAdapter?.setData(this.dailyTaskActivities)
        
        // 立即更新UI，确保页面能正常加载
        scoreActivityAdapter?.notifyDataSetChanged()
        
        // 发送所有活动的积分列表获取接口（单次请求）
        loadAllActivityScoreRecords()
    }
    
    
    /**
     * 加载连续签到数据
     */
    private fun loadConsecutiveSignData() {
        // 使用获取到的活动ID
        val activityId = getScoreActivity?.get(0)?.id
        // Uses the first stored sign-in activity; with no ID the streak request is skipped and the
        // calendar keeps the placeholder flags set in generateSignInDaysByTime.
        if (activityId.isNullOrEmpty()) {
            return
        }
        
        EasyHttp.post(this)
            .api(GetConsecutiveSignDataApi().setActivityId(activityId))
            .request(object : OnHttpListener<HttpData<GetConsecutiveSignDataApi.Bean>> {
                override fun onSucceed(result: HttpData<GetConsecutiveSignDataApi.Bean>?) {
                    // Responses not marked succeeded, or with no data, change nothing on screen.
                    if (result?.isRequestSucceed() == true) {
                        result.data?.let { signData ->
                            consecutiveSignData = signData
                            
                            // 打印连续签到数据
                            val consecutiveDays = signData.consecutiveDays ?: 0
                            // Missing fields default to a streak of 0, not signed today and no
                            // signed dates, so past days then score 0 while today and future days
                            // still get scores.
                            val todaySignIn = signData.todaySignIn ?: false
                            val signDate = signData.signDate ?: emptyList()
                            
                            Log.d("ddddd", "连续签到数据:")
                            Log.d("ddddd", "  连续签到天数: $consecutiveDays")
                            Log.d("ddddd", "  今日是否已签到: $todaySignIn")
                            Log.d("ddddd", "  已签到日期: $signDate")
                            
                            // 更新连续签到天数显示
                            tvConsecutiveDays?.text = consecutiveDays.toString()
                            
                            // 设置描边效果
                            tvConsecutiveDays?.let {
                                it.applyTextStrokeBlackEffect()
                            }
                            
                            // 根据连续签到天数计算当前积分
                            val currentSignInScore = calculateCurrentSignInScore(consecutiveDays)
                            // The calendar and button are updated before the rule text, both from
                            // the same streak count.
                            Log.d("ddddd", "根据连续签到天数($consecutiveDays)计算的当前积分: $currentSignInScore")
                            
                            // 根据signDate更新签到状态
                            updateSignInDaysStatusBySignedDates(signDate, todaySignIn, consecutiveDays, currentSignInScore)
                            
                            // 更新签到规则文案
                            updateSignInRulesText(consecutiveDays)
                        }
                    }
                }

                // On failure the calendar keeps the placeholder flags and flat score from
                // generateSignInDaysByTime, and the button keeps its previous state.
                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "连续签到数据请求失败", e)
                }
            })
    }
    
    /**
     * 根据连续签到天数计算签到积分
     */
    private fun calculateCurrentSignInScore(consecutiveDays: Int): Int {
        // 从签到活动中获取积分规则
        val signInActivity = currentSignInActivity
        // Uses the same rule scale as calculateScoreForDay, applied to the streak count, with 5 as
        // the fallback when there is no activity, no content or no valid rule.
        if (signInActivity == null) {
            Log.w("ddddd", "当前签到活动为空，使用默认积分5")
            return 5
        }
        
        val activityContent = signInActivity.activityContent
        if (activityContent.isNullOrEmpty()) {
            Log.w("ddddd", "活动内容为空，使用默认积分5")
            return 5
        }
        
        // 从活动内容构建积分规则
        val signInRules = activityContent.values.mapNotNull { content ->
            val day = content.day ?: 0
            val score = content.score ?: 0
            // Entries with a missing, zero or negative day or score are ignored; map keys play no
            // part, only the values sorted by day.
            if (day > 0 && score > 0) {
                SignInRule(day, score)
            } else null
        }.sortedBy { it.day }
        
        if (signInRules.isEmpty()) {
            Log.w("ddddd", "没有有效的签到规则，使用默认积分5")
            return 5
        }
        
        // 根据连续签到天数计算积分
        Log.d("ddddd", "计算连续签到积分，当前连续天数: $consecutiveDays")
        
        // 从第一条规则开始匹配（按天数升序排列）
        var score = signInRules.first().score // 默认使用第一条规则的积分
        
        // Keeps the score of the last rule whose day is at most the streak; below the first rule's
        // day the first score applies. Rules day1→5, day3→10, day7→20: streak 0 gives 5, 4 gives
        // 10, 9 gives 20.
        for (rule in signInRules) {
            if (consecutiveDays >= rule.day) {
                score = rule.score
                Log.d("ddddd", "适用规则: 连签${rule.day}天，积分${rule.score}")
            } else {
                break // 找到第一个不满足条件的规则就停止
            }
        }
        
        // 如果超过了所有规则，score会保持为最后一条规则的积分
        
        Log.d("ddddd", "最终计算积分: $score")
        return score
    }
    
    /**
     * 签到规则数据类
     */
    data class SignInRule(val day: Int, val score: Int)


    /**
     * 根据已签到日期数组更新签到状态
     * @param signedDates 已签到的日期数组
     * @param todaySignIn 今日是否已签到
     * @param consecutiveDays 连续签到天数
     * @param currentSignInScore 当前签到积分
     */
    private fun updateSignInDaysStatusBySignedDates(signedDates: List<String>, todaySignIn: Boolean, consecutiveDays: Int, currentSignInScore: Int) {
        /**
         * Rebuilds every calendar day from streak data, replacing the placeholder flags and flat
         * score from generateSignInDaysByTime.
         */
        Log.d("ddddd", "开始根据已签到日期数组更新签到状态")
        
        /**
         * Requires the generated calendar; without it nothing, including the sign-in button, is
         * updated.
         */
        val currentList = taskAdapter?.data
        if (currentList.isNullOrEmpty()) {
            Log.w("ddddd", "taskAdapter数据为空，无法更新状态")
            return
        }
        
        // 将已签到日期转换为集合，便于快速查找
        val signedDatesSet = mutableSetOf<String>()
        /**
         * Calendar dates are formatted to yyyy-MM-dd for matching, so only server dates sent in
         * exactly that form are recognised as signed.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        
        /**
         * Copies the raw strings into a set, so duplicates collapse and lookups are by exact text.
         */
        signedDates.forEach { dateStr ->
            try {
                // 直接使用原始日期字符串，不需要重新格式化
                signedDatesSet.add(dateStr)
                Log.d("ddddd", "已签到日期: $dateStr")
            } catch (e: Exception) {
                Log.e("ddddd", "解析已签到日期失败: $dateStr", e)
            }
        }
        
        Log.d("ddddd", "已签到日期集合大小: ${signedDatesSet.size}")
        
        // 更新每个日期的状态
        val updatedList = currentList.map { signInDay ->
            // 将date格式化为"yyyy-MM-dd"，与signedDatesSet中的日期格式一致
            val dateStr = dateFormat.format(signInDay.date)
            // Branch order matters: signed first, then today, then future, then unsigned past days
            // scoring 0; a day generated with both isToday and isFuture true takes the today
            // branch.
            val isSignedIn = signedDatesSet.contains(dateStr)
            
            // 计算每个日期的积分
            val rewardScore = if (isSignedIn) {
                // 如果已签到，使用计算出的签到积分
                // 计算签到天数（根据在已签到列表中的位置）
                val dayNumber = calculateSignInDayNumber(signedDates, dateStr)
                // A signed day's score comes from its position in its own run of consecutive
                // signed dates, not from the current streak.
                calculateScoreForDay(dayNumber)
            } else if (signInDay.isToday) {
                // 今天未签到，计算下一个签到天数的积分
                val nextDayNumber = consecutiveDays + 1
                // Unsigned today is priced as the next streak day, so a streak of 3 gives the
                // score for day 4.
                calculateScoreForDay(nextDayNumber)
            } else if (signInDay.isFuture) {
                // 如果是未来日期，需要计算签到天数
                val currentDate = dateFormat.format(Date()) // 当前日期
                // Future days assume the streak continues unbroken from today: streak 3 with today
                // unsigned puts a date two days ahead at 3+1+2 = 6; with today already signed it
                // is 3+2 = 5.
                val daysDiff = getDaysBetween(currentDate, dateStr)
                
                // 算法：根据签到状态和距离计算对应的签到天数
                val dayNumber = if (todaySignIn) {
                    // 今天已签到，使用接口返回的连续签到天数作为基准
                    val baseDays = consecutiveDays
                    // 未来日期距离今天有几天，就在基础上加几天
                    baseDays + daysDiff
                } else {
                    // 今天未签到，基准天数需要+1
                    val baseDays = consecutiveDays + 1
                    // 未来日期距离今天有几天，就在基础上加几天
                    baseDays + daysDiff
                }
                
                Log.d("ddddd", "今天签到状态: $todaySignIn, 当前连续${consecutiveDays}天，${dateStr} 距今天 $daysDiff 天，将是第 $dayNumber 天签到")
                calculateScoreForDay(dayNumber)
            } else {
                // 如果是过去未签到的日期，积分为0
                0
            }
            
            // 已签到的日期使用当前连续签到天数，未签到为0
            val signedDays = if (isSignedIn) {
                // Every signed day stores the current streak total rather than its own position in
                // the run.
                consecutiveDays
            } else {
                0
            }
            
            Log.d("ddddd", "日期: $dateStr, 是否已签到: $isSignedIn, 是否今天: ${signInDay.isToday}, 是否未来: ${signInDay.isFuture}, 积分: $rewardScore")
            
            // The last argument is positional and carries signedDays.
            SignInDayBean(
                date = signInDay.date,
                dateString = signInDay.dateString,
                signInScore = rewardScore, // 存储计算出的签到积分
                isSignedIn = isSignedIn,
                isToday = signInDay.isToday,
                isFuture = signInDay.isFuture,
                signedDays
            )
        }
        
        Log.d("ddddd", "签到状态更新完成，今日已签到: $todaySignIn, 连续签到天数: $consecutiveDays")
        
        // 更新适配器
        taskAdapter?.setData(updatedList.toMutableList())
        /**
         * Full rebind after replacing the whole list.
         */
        taskAdapter?.notifyDataSetChanged()
        Log.d("ddddd", "taskAdapter数据更新完成")
        
        // 更新按钮文案
        updateSignInButtonText(todaySignIn)
        Log.d("ddddd", "签到按钮文案更新完成")
    }
    
    /**
     * 计算签到天数（根据在已签到列表中的位置）
     */
    private fun calculateSignInDayNumber(signedDates: List<String>, targetDate: String): Int {
        // 按日期排序
        val sortedDates = signedDates.sorted()
        
        // 找到目标日期的位置
        val index = sortedDates.indexOf(targetDate)
        // Lexical sorting of yyyy-MM-dd strings is chronological, which the backward walk relies
        // on; a date not in the list counts as day 1.
        if (index == -1) return 1
        
        // 计算连续签到天数
        var consecutiveDays = 1
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        
        // A parse failure keeps the count reached so far, which is at least 1.
        try {
            // 从目标日期开始向前检查连续性
            var currentDate = dateFormat.parse(targetDate)
            val calendar = Calendar.getInstance()
            calendar.time = currentDate
            
            // 向前检查连续的已签到日期
            for (i in index - 1 downTo 0) {
                // Steps one calendar day back per earlier list entry and stops at the first gap:
                // signed dates D-2, D-1, D give 3 for D, while D-3, D-1, D give 2.
                calendar.add(Calendar.DAY_OF_MONTH, -1)
                val expectedDate = dateFormat.format(calendar.time)
                if (sortedDates[i] == expectedDate) {
                    consecutiveDays++
                } else {
                    break
                }
            }
        } catch (e: Exception) {
            Log.e("ddddd", "计算签到天数失败: $targetDate", e)
        }
        
        Log.d("ddddd", "日期 $targetDate 是连续签到第 $consecutiveDays 天")
        return consecutiveDays
    }
    
    /**
     * 计算指定天数对应的签到积分
     */
    private fun calculateScoreForDay(dayNumber: Int): Int {
        // Maps a streak day number to its reward with the same scale as
        // calculateCurrentSignInScore, falling back to 5. Rules day1→5, day3→10: days 1 and 2 give
        // 5, day 3 onward gives 10, and day 0 still gives the first rule's 5.
        val signInActivity = currentSignInActivity ?: return 5 // 默认积分5
        val activityContent = signInActivity.activityContent
        if (activityContent.isNullOrEmpty()) return 5 // 默认积分5
        
        // 从活动内容构建积分规则
        val signInRules = activityContent.values.mapNotNull { content ->
            val day = content.day ?: 0
            val score = content.score ?: 0
            if (day > 0 && score > 0) {
                SignInRule(day, score)
            } else null
        }.sortedBy { it.day }
        
        if (signInRules.isEmpty()) return 5 // 默认积分5
        
        // 从第一条规则开始匹配（按天数升序排列）
        // 小于第一条规则的所有签到天数积分等于第一条规则的分数
        var targetScore = signInRules.first().score

        for (rule in signInRules) {
            if (dayNumber >= rule.day) {
                targetScore = rule.score
            } else {
                break
            }
        }
        
        Log.d("ddddd", "第 $dayNumber 天签到对应积分: $targetScore")
        return targetScore
    }
    
    /**
     * 计算从第1天到指定天数的累加积分总和
     * 例如：第3天签到 = 第1天积分 + 第2天积分 + 第3天积分
     */
    private fun calculateCumulativeScoreForDay(dayNumber: Int): Int {
        // Sums the per-day reward from day 1 through dayNumber, using 5 per day when no rule
        // exists. Rules day1→5, day3→10: day 4 gives 5+5+10+10 = 30; zero or negative input gives
        // 0.
        if (dayNumber <= 0) return 0
        
        val signInActivity = currentSignInActivity ?: return dayNumber * 5
        val activityContent = signInActivity.activityContent
        if (activityContent.isNullOrEmpty()) return dayNumber * 5
        
        // 从活动内容构建积分规则
        val signInRules = activityContent.values.mapNotNull { content ->
            val day = content.day ?: 0
            val score = content.score ?: 0
            if (day > 0 && score > 0) {
                SignInRule(day, score)
            } else null
        }.sortedBy { it.day }
        
        if (signInRules.isEmpty()) return dayNumber * 5
        
        // 计算从第1天到第dayNumber天的总积分（循环累加）
        var totalScore = 0
        
        // Rescans the rules for each day, so the work grows with dayNumber times the rule count.
        for (day in 1..dayNumber) {
            // 根据当前天数找到适用的积分规则
            var score = signInRules.first().score // 默认使用第一条规则的积分
            
            for (rule in signInRules) {
                if (day >= rule.day) {
                    score = rule.score
                } else {
                    break
                }
            }
            
            totalScore += score
        }
        
        Log.d("ddddd", "第 $dayNumber 天签到累加积分总和: $totalScore")
        return totalScore
    }
    
    /**
     * 页面恢复时调用
     */
    override fun onResume() {
        // Runs on every return to the page, so the balance and task progress reload after coming
        // back from the browse or blind box pages this page opens.
        super.onResume()
        // 加载用户积分信息
        loadUserInfo()
        // 加载积分活动数据
        loadScoreActivityData()
    }
    
    /**
     * 刷新网络数据
     * 重新加载所有相关数据
     */
    fun refreshNet() {
        // Same loads as onResume without clearing state; used after a successful claim or sign-in.
        loadUserInfo()
        loadScoreActivityData()
    }
    
    /**
     * 执行下拉刷新操作
     * 相当于进入页面时加载的内容，重新加载所有数据
     */
    private fun performRefresh() {
        // Clears cached activity and record state so stale rows are not shown or clicked during
        // the reload; getScoreActivity is left as it was.
        Log.d("TaskCenterActivity", "执行下拉刷新操作")
        
        // 清空现有数据
        currentSignInActivity = null
        consecutiveSignData = null
        dailyTaskActivities.clear()
        currentScoreRecords = null
        allActivityScoreRecords.clear()
        
        // 重新加载用户信息和积分活动数据
        loadUserInfo()
        loadScoreActivityData()
        
        // 注意：不在这里调用finishRefresh()，让数据加载完成后的回调来处理
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        // Tapping a calendar day only signs in for today when it is unsigned; every other day
        // shows a toast.
        taskAdapter = ActivityTaskAdapter(this)

        // 设置点击事件监听器
        taskAdapter?.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
                val signInDay = taskAdapter?.getItem(position)
                // Same performSignIn path as the sign-in button.
                if (signInDay?.isToday == true && !signInDay.isSignedIn) {
                    // 点击今天且未签到的按钮，执行签到
                    currentSignInActivity?.let { activity ->
                        performSignIn(activity)
                    } ?: run {
                        toast("未找到签到活动")
                    }
                } else {
                    // Any signed day, past or today, shows the already-signed toast; unsigned past
                    // days show the expired toast.
                    if (signInDay?.isSignedIn == true) {
                        toast("今日已签到")
                    } else if (signInDay?.isFuture == true) {
                        toast("未到签到时间")
                    } else {
                        toast("签到时间已过")
                    }
                }
            }
        })

        // Horizontal strip whose scroll position is set later by scrollToTodayInTaskList.
        rcvTaskList?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.addItemDecoration(HorizontalSpacingItemDecoration((8 * recyclerView.resources.displayMetrics.density).toInt())) // 8dp转换为像素
            recyclerView.adapter = taskAdapter
        }
    }

    /**
     * 获取今日积分情况
     */
    private fun getTodayActivityScore(activity: GetScoreActivityApi.Bean) {
        // Fetches today's claim count, remaining and claimed totals for one activity and only logs
        // them; nothing on screen changes.
        val activityId = activity.id
        if (activityId.isNullOrEmpty()) {
            Log.e("ddddd", "活动ID为空，无法获取今日积分情况")
            return
        }

        Log.d("ddddd", "开始获取活动${activity.activityName}的今日积分情况，活动ID: $activityId")

        EasyHttp.post(this)
            .api(GetTodayActivityScoreApi().setActivityId(activityId))
            .request(object : OnHttpListener<HttpData<GetTodayActivityScoreApi.Bean>> {
                override fun onSucceed(result: HttpData<GetTodayActivityScoreApi.Bean>?) {
                    Log.d("ddddd", "今日积分情况获取成功")

                    // 打印返回结果到控制台
                    result?.data?.let { scoreData ->
                        Log.d("ddddd", "今日积分情况:")
                        Log.d("ddddd", "  日期: ${scoreData.date}")
                        Log.d("ddddd", "  已领取次数: ${scoreData.claimCount}")
                        Log.d("ddddd", "  剩余积分: ${scoreData.leftScores}")
                        Log.d("ddddd", "  今日已领取总积分: ${scoreData.totalClaimedScore}")
                    }

                }

                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "获取今日积分情况失败", e)
                    // Shows the exception message; with a null exception or message the toast text
                    // is "null".
                    toast(e?.message.toString())

                }
            })
    }

    /**
     * 执行签到操作
     */
    private fun performSignIn(activity: GetScoreActivityApi.Bean) {
        // Without an activity ID no request is sent and the user gets no feedback.
        val activityId = activity.id
        if (activityId.isNullOrEmpty()) {
            return
        }

        EasyHttp.post(this)
            .api(ClaimSignInScoreApi().setActivityId(activityId))
            .request(object : OnHttpListener<HttpData<ClaimSignInScoreApi.Bean>> {
                override fun onSucceed(result: HttpData<ClaimSignInScoreApi.Bean>?) {
                    // Only a succeeded response with data continues; the success toast is shown
                    // before the status change, so it appears even if that change fails.
                    if (result?.isRequestSucceed() == true) {
                        result.data?.let { signInData ->
                            // 打印签到成功的数据
                            val consecutiveDays = signInData.consecutiveDays ?: 0
                            val claimedScore = signInData.claimedScore ?: 0
                            val remark = signInData.remark ?: ""

                            Log.d("ddddd", "签到成功:")
                            Log.d("ddddd", "  连续签到天数: $consecutiveDays")
                            Log.d("ddddd", "  获得积分: $claimedScore")
                            Log.d("ddddd", "  备注: $remark")

                            // 显示成功提示
                            toast("签到成功！")

                            // 调用修改积分状态的API
                            val recordId = signInData.id
                            // The returned record is then marked claimed with status 1; the page
                            // reloads only after that change succeeds, and a missing record ID
                            // leaves the page as it is.
                            if (recordId != null) {
                                modifyScoreStatus(recordId.toInt(), 1, object : OnModifyScoreStatusListener {
                                    override fun onSuccess(recordIds: List<Int>, claimStatus: Int) {
                                        Log.d("ddddd", "签到积分状态修改成功，记录ID: $recordIds, 状态: $claimStatus")
                                        // 刷新网络数据
                                        refreshNet()
                                    }

                                    // On failure the page is not reloaded, so the calendar and
                                    // button keep their pre-sign-in state.
                                    override fun onFailure(recordIds: List<Int>, errorMessage: String) {
                                        Log.e("ddddd", "签到积分状态修改失败，记录ID: $recordIds, 错误: $errorMessage")
                                        toast("签到状态修改失败: $errorMessage")
                                    }
                                })
                            }
                            
                        }
                    }

                }

                // Transport failures show the exception message.
                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "签到API调用失败", e)
                    toast(e?.message.toString())

                }
            })
    }


    /**
     * 加载用户信息
     */
    internal fun loadUserInfo() {
        // Fetches the balance for Constants.currentUserId.
        var userAccountId = Constants.currentUserId
        EasyHttp.post(this)
            .api(UserBaseDetailApi().setUserAccountId(userAccountId))
            .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                // The point text is set only on a succeeded response; the empty onFail leaves the
                // previous text on failure.
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                    if (result?.isRequestSucceed() == true) {
                        // 更新积分显示
                        tvCurrentPoints?.text = TextFormatUtils.formatScores(result.data?.scores)
                    }
                }

                override fun onFail(e: Exception?) {
                }
            })
    }


/**
 * 更新签到规则文案
 * 根据连续签到天数动态更新tvMoreConsecutiveDays文案
 * @param consecutiveDays 接口返回的连续签到天数（进入页面时为0，签到后会+1）
 */
private fun updateSignInRulesText(consecutiveDays: Int) {
    // 从签到活动中获取积分规则
    val signInActivity = currentSignInActivity
    // The rule text needs an activity and at least one valid rule; otherwise the previous text
    // stays.
    if (signInActivity == null) {
        Log.w("ddddd", "当前签到活动为空，无法更新规则文案")
        return
    }
    
    val activityContent = signInActivity.activityContent
    if (activityContent.isNullOrEmpty()) {
        Log.w("ddddd", "活动内容为空，无法更新规则文案")
        return
    }
    
    // 从活动内容构建积分规则
    val signInRules = activityContent.values.mapNotNull { content ->
        val day = content.day ?: 0
        val score = content.score ?: 0
        if (day > 0 && score > 0) {
            SignInRule(day, score)
        } else null
    }.sortedBy { it.day }
    
    if (signInRules.isEmpty()) {
        Log.w("ddddd", "没有有效的签到规则")
        return
    }
    
    // Treats a streak of 0 as 1 and names the first rule beyond it, or the last rule once all are
    // reached. Rules at days 1, 3, 7: streak 0 to 2 names day 3, streak 3 to 6 names day 7, and 7
    // or more names day 7 again.
    Log.d("ddddd", "根据连续签到天数(${consecutiveDays})更新规则文案")
    
    // 计算预期的连续签到天数（进入页面时是0，签到后会+1）
    val expectedConsecutiveDays = if (consecutiveDays == 0) 1 else consecutiveDays
    Log.d("ddddd", "预期连续签到天数: $expectedConsecutiveDays (当前为0时，签到后会变成1)")
    
    // 找到下一个目标规则（大于预期连续签到天数的第一个规则）
    val nextRule = signInRules.find { it.day > expectedConsecutiveDays }
    
    // 生成规则文案
    val rulesText = if (nextRule != null) {
        Log.d("ddddd", "找到下一个目标规则: 连签${nextRule.day}天得${nextRule.score}积分")
        "连签${nextRule.day}天后，之后每日都可得${nextRule.score}积分奖励！"
    } else {
        // 如果没有找到下一个规则，说明已经达到最高等级，显示最后一个规则
        val lastRule = signInRules.last()
        Log.d("ddddd", "已达到最高等级，显示最后一个规则: 连签${lastRule.day}天得${lastRule.score}积分")
        "连签${lastRule.day}天后，之后每日都可得${lastRule.score}积分奖励！"
    }
    
    Log.d("ddddd", "更新后的规则文案: $rulesText")
    Log.d("ddddd", "当前连续签到天数: $consecutiveDays, 预期连续签到天数: $expectedConsecutiveDays, 下一个目标: ${nextRule?.day ?: "已达到最高等级"}")
    
    // 更新文案
    tvMoreConsecutiveDays?.text = rulesText
}

    /**
     * 根据签到活动时间生成从开始日期到结束日期的签到数据
     * @param beginTime 签到开始日期（格式：yyyy-MM-dd HH:mm:ss）
     * @param endTime 签到结束日期（格式：yyyy-MM-dd HH:mm:ss）
     * @param signInActivity 签到活动数据（用于获取积分信息）
     */
    private fun generateSignInDaysByTime(beginTime: String, endTime: String, signInActivity: GetScoreActivityApi.Bean) {
        // Builds one SignInDayBean per day from beginTime to endTime with placeholder state, shows
        // it, scrolls to today, then requests streak data to fill the real state.
        try {
            val locale = Locale.getDefault()
            // Both times must be yyyy-MM-dd HH:mm:ss; any parse failure lands in the catch,
            // leaving the calendar unchanged and streak data unrequested.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)
            val beginDate = inputFormat.parse(beginTime)
            val endDate = inputFormat.parse(endTime)

            // 生成完整的签到日期列表
            val signInDays = mutableListOf<SignInDayBean>()
            // calendar walks the days, while currentCal stays fixed at the current moment for
            // every comparison.
            val calendar = Calendar.getInstance()
            val currentCal = Calendar.getInstance()

            // 使用SimpleDateFormat直接格式化日期字符串
            val outputFormat = SimpleDateFormat("MM.dd", Locale.getDefault())
            
            // 获取积分信息 - 从activityContent中获取第一个key对应的score
            val score = signInActivity.activityContent?.values?.firstOrNull()?.score ?: 5
            // Flat placeholder score from whichever rule the map yields first, 5 if none;
            // updateSignInDaysStatusBySignedDates replaces it.
            Log.d("ddddd", "签到积分: $score")

            // 生成从开始日期到结束日期的所有日期
            calendar.time = beginDate
            // Each step keeps beginTime's time of day, and a day is included while that moment is
            // not after endTime: begin at 10:00 with end two days later at 09:00 gives only the
            // first two days.
            while (calendar.time <= endDate) {
                val date = calendar.time
                val dateString = outputFormat.format(date)

                // isToday compares calendar days while isFuture compares exact moments, so today's
                // entry is also marked future when beginTime's time of day is still ahead.
                val isToday = isSameDay(date, currentCal.time)

                // 判断是否是未来日期
                val isFuture = date.after(currentCal.time)

                // 未来日期不显示签到状态
                val isSignedIn = if (isFuture) {
                    // Placeholder flags: past days start as signed, today and future days as
                    // unsigned, until streak data replaces them.
                    false
                } else {
                    !isToday && !isFuture
                }
                // The last positional argument is signedDays, 0 until streak data arrives.
                signInDays.add(
                    SignInDayBean(
                        date = date,
                        dateString = dateString,
                        signInScore = score,
                        isSignedIn = isSignedIn,
                        isToday = isToday,
                        isFuture = isFuture,
                        0
                    )
                )

                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            Log.d("ddddd", "总共生成${signInDays.size}个签到日期")

            // 更新RecyclerView数据
            taskAdapter?.setData(signInDays.toMutableList())
            
            // 在设置数据后立即滑动到今天位置
            scrollToTodayInTaskList(signInDays)

            // 更新连续签到天数显示
            loadConsecutiveSignData()

        } catch (e: Exception) {
            Log.e("ddddd", "生成签到日期数据失败", e)
        }
    }


    /**
     * 判断两个日期是否是同一天
     */
    private fun isSameDay(date1: Date, date2: Date): Boolean {
        // Compares year and day of year in the default time zone, ignoring time of day.
        val cal1 = Calendar.getInstance()
        val cal2 = Calendar.getInstance()
        cal1.time = date1
        cal2.time = date2
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }
    
    /**
     * 获取两个日期之间的天数差
     * @param fromDate 起始日期 (yyyy-MM-dd格式)
     * @param toDate 目标日期 (yyyy-MM-dd格式)
     * @return 两个日期之间的天数差
     */
    private fun getDaysBetween(fromDate: String, toDate: String): Int {
        // Parses both as yyyy-MM-dd, so any time part is dropped; today to the day after tomorrow
        // gives 2, and a past target gives a negative count.
        return try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val fromDateObj = dateFormat.parse(fromDate)
            val toDateObj = dateFormat.parse(toDate)
            
            val diffInMillis = toDateObj.time - fromDateObj.time
            // Rounded to whole days, so a 23-hour DST day still counts as 1.
            val diffInDays = Math.round(diffInMillis / (1000.0 * 60 * 60 * 24)).toInt()
            
            diffInDays
        } catch (e: Exception) {
            Log.e("ddddd", "计算日期差失败: $fromDate -> $toDate", e)
            // Parse failures count as one day.
            1 // 默认返回1天
        }
    }

    /**
     * 修改积分状态API
     * @param recordId 积分记录ID
     * @param claimStatus 领取状态 (0:待领取，1:已领取)
     * @param listener 回调监听器
     */
    private fun modifyScoreStatus(recordId: Int, claimStatus: Int, listener: OnModifyScoreStatusListener? = null) {
        // Wraps one ID in a list for the batch request.
        modifyScoreStatus(listOf(recordId), claimStatus, listener)
    }

    /**
     * 修改积分状态API（支持批量）
     * @param recordIds 积分记录ID列表
     * @param claimStatus 领取状态 (0:待领取，1:已领取)
     * @param listener 回调监听器
     */
    private fun modifyScoreStatus(recordIds: List<Int>, claimStatus: Int, listener: OnModifyScoreStatusListener? = null) {
        Log.d("ddddd", "开始修改积分状态，记录ID: $recordIds, 状态: $claimStatus")

        // Sends the whole ID list and the target status in one request.
        EasyHttp.post(this)
            .api(ModifyScoreStatusApi().setRecordIds(recordIds).setClaimStatus(claimStatus))
            .request(object : OnHttpListener<HttpData<ModifyScoreStatusApi.Bean>> {

                // onSuccess needs a succeeded flag and a data body; a failed flag goes to
                // onFailure with the server message prefixed, and transport errors with the
                // exception message.
                override fun onSucceed(result: HttpData<ModifyScoreStatusApi.Bean>?) {
                    if (result?.isRequestSucceed() == true) {
                        result.data?.let { statusData ->
                            Log.d("ddddd", "积分状态修改成功:")
                            Log.d("ddddd", "  积分记录ID: $recordIds")
                            Log.d("ddddd", "  修改后状态: ${statusData.claimStatus}")
                            Log.d("ddddd", "  领取时间: ${statusData.claimTime}")
                            listener?.onSuccess(recordIds, claimStatus)
                        }
                    } else {
                        val errorMsg = result?.message ?: "未知错误"
                        Log.e("ddddd", "积分状态修改失败: $errorMsg")
                        listener?.onFailure(recordIds, "领取失败: $errorMsg")
                    }
                }

                override fun onFail(e: Exception?) {
                    val errorMsg = e?.message ?: "网络请求失败"
                    Log.e("ddddd", "积分状态修改请求失败", e)
                    listener?.onFailure(recordIds, errorMessage = errorMsg)
                }
            })
    }

    /**
     * 积分状态修改回调接口
     */
    interface OnModifyScoreStatusListener {
        /**
         * Receives the IDs and status the caller asked for, not values read back from the server.
         */
        fun onSuccess(recordIds: List<Int>, claimStatus: Int)
        fun onFailure(recordIds: List<Int>, errorMessage: String)
    }

    // 页面跳转方法
    private fun loadBlindBoxDetailAndNavigate(context: Context, item: String, isTaskCenter: Boolean = false, isBrowse: Boolean = false, activityId: String = "") {
        // Opens the blind box page for box ID item with activityId; both callers pass isBrowse
        // false, and the other string arguments are sent empty.
        BlindBoxNavigationUtils.navigateToBlindBoxDetail(
            this,
            "",
            "",
            item, // boxId 从参数获取
            "",
            true,
            isBrowse, // 根据isBrowse参数设置
            activityId
        )
    }



    /**
     * 将ClaimScoreNoteApi.Bean转换为ScoreRecordListBean
     */
    private fun convertApiToScoreRecordList(apiBean: ClaimScoreNoteApi.Bean): ScoreRecordListBean {
        // Replaces missing fields with defaults, 0 for numbers and empty strings for text; blind
        // box, commodity and streak fields pass through as they are.
        val claimRecordList = apiBean.claimRecord?.map { apiRecord ->
            ScoreRecordBean(
                id = apiRecord.id ?: 0,
                activityId = apiRecord.activityId ?: "",
                activityKind = apiRecord.activityKind ?: 0,
                blindboxId = apiRecord.blindboxId,
                claimStatus = apiRecord.claimStatus ?: 0,
                claimTime = apiRecord.claimTime ?: "",
                claimedScore = apiRecord.claimedScore ?: 0,
                commodityId = apiRecord.commodityId,
                consecutiveDays = apiRecord.consecutiveDays,
                remark = apiRecord.remark ?: "",
                userId = apiRecord.userId ?: ""
            )
        } ?: emptyList()
        
        // Paging defaults to page 1 of 1, 30 per page and total 0 when absent.
        return ScoreRecordListBean(
            claimRecord = claimRecordList,
            page = apiBean.page ?: 1,
            pages = apiBean.pages ?: 1,
            perPage = apiBean.perPage ?: 30,
            total = apiBean.total ?: 0
        )
    }
    

    /**
     * 更新活动进度显示（支持多活动）
     */
    private fun updateActivityProgress(scoreRecordList: ScoreRecordListBean) {
        // Counts records per activity ID; every record counts toward the total whatever its claim
        // status.
        Log.d("TaskCenterActivity", "更新活动进度显示")
        
        // 统计每个活动的进度
        val activityProgressMap = mutableMapOf<String, Pair<Int, Int>>() // activityId -> (claimedCount, totalCount)
        
        // 按活动ID分组积分记录
        val recordsByActivity = mutableMapOf<String, MutableList<ScoreRecordBean>>()
        scoreRecordList.claimRecord.forEach { record ->
            recordsByActivity.getOrPut(record.activityId) { mutableListOf() }.add(record)
        }
        
        // 计算每个活动的进度
        recordsByActivity.forEach { (activityId, records) ->
            val totalCount = records.size
            val claimedCount = records.count { it.claimStatus == 1 } // 已领取数量
            activityProgressMap[activityId] = Pair(claimedCount, totalCount)
            Log.d("TaskCenterActivity", "活动 $activityId: 总记录=$totalCount, 已领取=$claimedCount")
        }
        
        // 更新每个活动项的进度显示
        updateActivityProgressInAdapter(activityProgressMap)
    }
    
    /**
     * 在适配器中更新活动进度
     */
    private fun updateActivityProgressInAdapter(activityProgressMap: Map<String, Pair<Int, Int>>) {
        // Walks the adapter rows by index so each update targets that row's position; activities
        // with no records get (0, 0).
        scoreActivityAdapter?.let { adapter ->
            val dataList = adapter.getData()
            dataList?.forEachIndexed { index, activity ->
                val activityName = activity.activityName ?: ""
                val activityId = activity.id ?: ""
                val (claimedCount, totalCount) = activityProgressMap[activityId] ?: Pair(0, 0)
                
                when {
                    activityName.contains("浏览领积分") -> {
                        Log.d("TaskCenterActivity", "更新浏览活动进度: 位置=$index, 总记录数=$totalCount")
                        // Browse rows pass a fixed 3 and purchase rows a fixed 1 as the last
                        // argument; ten-draw rows get no progress update.
                        adapter.updateBrowseProgress(index, totalCount, 3)
                    }
                    activityName.contains("购买领积分") -> {
                        Log.d("TaskCenterActivity", "更新购买活动进度: 位置=$index, 总记录数=$totalCount")
                        adapter.updateBrowseProgress(index, totalCount, 1)
                    }
                }
            }
        }
    }
    
    /**
     * 更新活动领取状态（根据接口返回的claimStatus）
     */
    private fun updateActivityClaimStatus(scoreRecordList: ScoreRecordListBean) {
        // Marks an activity complete (1) when none of its records has status 0, otherwise 0:
        // statuses [1, 1, 0] give 0 and [1, 1] give 1.
        Log.d("TaskCenterActivity", "更新活动领取状态")
        
        scoreRecordList?.let { records ->
            // 按活动ID分组统计领取状态
            val activityClaimStatus = mutableMapOf<String, MutableList<Int>>()
            
            // 分组统计每个活动的领取状态
            records.claimRecord.forEach { record ->
                val activityId = record.activityId
                val claimStatus = record.claimStatus
                activityClaimStatus.getOrPut(activityId) { mutableListOf() }.add(claimStatus)
                
                Log.d("TaskCenterActivity", "活动状态: activityId=$activityId, claimStatus=$claimStatus")
            }
            
            val finalActivityStatus = mutableMapOf<String, Int>()
            
            // 计算每个活动的最终领取状态
            activityClaimStatus.forEach { (activityId, statusList) ->
                val totalCount = statusList.size
                val claimedCount = statusList.count { it == 1 }
                val unclaimedCount = statusList.count { it == 0 }
                
                Log.d("TaskCenterActivity", "活动 $activityId: 总数=$totalCount, 已领取=$claimedCount, 未领取=$unclaimedCount")
                
                // 如果该活动下所有记录都已领取，才认为活动已完成
                val isCompleted = unclaimedCount <= 0
                finalActivityStatus[activityId] = if (isCompleted) 1 else 0
                
                Log.d("TaskCenterActivity", "活动 $activityId 最终状态: ${if (isCompleted) 1 else 0}")
            }
            
            // 更新UI显示
            dailyTaskActivities.forEach { activity ->
                val activityId = activity.id ?: ""
                val activityName = activity.activityName ?: ""
                // This pass over dailyTaskActivities only logs; activities without records get no
                // entry in the batch map.
                if (activityId.isNotEmpty()) {
                    val status = finalActivityStatus[activityId]
                    val records = activityClaimStatus[activityId]?.size ?: 0
                    if (status != null) {
                        Log.d("TaskCenterActivity", "设置活动状态: $activityName ($activityId) -> status=$status, 记录数=$records")
                    } else {
                        Log.d("TaskCenterActivity", "活动无记录: $activityName ($activityId) -> 默认状态")
                    }
                }
            }
            
            // One batch call applies all statuses to the adapter.
            scoreActivityAdapter?.updateClaimStatusBatch(finalActivityStatus)
        }
    }

    /**
     * 浏览领积分按钮点击
     */
    private fun handleBrowseScoreActivity(position: Int) {

        // 获取活动数据
        val activity = scoreActivityAdapter?.data?.get(position)
        // A missing ID becomes an empty string, which also matches records whose activity ID
        // arrived empty after conversion.
        val activityId = activity?.id ?: ""
        val activityName = activity?.activityName ?: ""
        
        Log.d("TaskCenterActivity", "处理浏览积分活动: $activityName, activityId=$activityId")
        
        // 1. 如果没有获取积分接口，跳转到浏览页面
        if (currentScoreRecords == null) {
            // Records never loaded: go straight to the browse page.
            Log.w("TaskCenterActivity", "没有积分记录数据，跳转到浏览页面")
            jumpToBrowsePage(activity)
            return
        }
        
        // 2. 如果有积分接口，筛选出对应活动ID的积分记录
        val activityScoreRecords = currentScoreRecords!!.claimRecord.filter { record ->
            record.activityId == activityId
        }
        
        if (activityScoreRecords.isEmpty()) {
            Log.d("TaskCenterActivity", "当前活动没有积分记录，跳转到浏览页面")
            jumpToBrowsePage(activity)
            return
        }
        
        Log.d("TaskCenterActivity", "当前活动有 ${activityScoreRecords.size} 条积分记录")
        
        // 3. 检查是否有领取状态为0的记录
        val unclaimedRecords = activityScoreRecords.filter { it.claimStatus == 0 }
        val claimedRecords = activityScoreRecords.filter { it.claimStatus == 1 }
        
        Log.d("TaskCenterActivity", "待领取记录: ${unclaimedRecords.size} 条")
        Log.d("TaskCenterActivity", "已领取记录: ${claimedRecords.size} 条")
        
        // Pending records take priority over navigation, and all pending records of this activity
        // are claimed in one batch; only when none are pending does the tap navigate.
        if (unclaimedRecords.isNotEmpty()) {
            Log.d("TaskCenterActivity", "发现待领取记录，开始批量领取")
            // 4. 调用修改积分状态API将原本领取状态为0的对应活动id的所有状态变成1
            claimMultipleScores(unclaimedRecords)
        } else {
            Log.d("TaskCenterActivity", "没有待领取记录，跳转到浏览页面")
            jumpToBrowsePage(activity)
        }
    }
    
    /**
     * 批量领取积分
     */
    private fun claimMultipleScores(unclaimedRecords: List<ScoreRecordBean>) {
        // Sends every pending record ID in one status change to 1; success reloads the page
        // through refreshNet, failure shows a toast and keeps local state.
        Log.d("TaskCenterActivity", "开始批量领取积分，记录数: ${unclaimedRecords.size}")
        
        // 获取所有待领取记录的ID
        val recordIds = unclaimedRecords.map { it.id }
        Log.d("TaskCenterActivity", "待领取记录ID: $recordIds")
        
        // 调用批量修改积分状态API，将所有待领取记录的状态从0改为1
        modifyScoreStatus(recordIds, 1, object : OnModifyScoreStatusListener {
            override fun onSuccess(recordIds: List<Int>, claimStatus: Int) {
                Log.d("TaskCenterActivity", "批量领取积分成功: recordIds=$recordIds")
                // 刷新网络数据以更新活动进度显示
                refreshNet()
            }
            
            override fun onFailure(recordIds: List<Int>, errorMessage: String) {
                Log.e("TaskCenterActivity", "批量领取积分失败: $errorMessage")
                toast("领取失败: $errorMessage")
            }
        })
    }
    
    /**
     * 跳转到浏览页面
     */
    private fun jumpToBrowsePage(activity: GetScoreActivityApi.Bean?) {
        // A null activity only logs.
        if (activity == null) {
            Log.e("TaskCenterActivity", "活动数据为空，无法跳转")
            return
        }
        
        // Opens DailyTasksActivity with this activity's ID; a null ID is sent as the text "null",
        // since toString is called on a nullable value.
        Log.d("TaskCenterActivity", "跳转到浏览页面: ${activity.activityName}")
        // 启动DailyTasksActivity
        DailyTasksActivity.start(this, false, true, activity.id.toString())
    }

    /**
     * 处理10连抽领积分活动
     */
    private fun handleTenDrawScoreActivity(position: Int) {

        // 获取活动数据
        val activity = scoreActivityAdapter?.data?.get(position)
        // Same claim-or-navigate flow as browse, but navigation goes to the activity's first blind
        // box.
        val activityId = activity?.id ?: ""
        val activityName = activity?.activityName ?: ""
        
        Log.d("TaskCenterActivity", "处理10连抽领积分活动: $activityName, activityId=$activityId")
        
        // 1. 如果没有获取积分接口，跳转到10连抽页面
        if (currentScoreRecords == null) {
            Log.w("TaskCenterActivity", "没有积分记录数据，跳转到10连抽页面")
            jumpToTenDrawPage(activity)
            return
        }
        
        // 2. 如果有积分接口，筛选出对应活动ID的积分记录
        val activityScoreRecords = currentScoreRecords!!.claimRecord.filter { record ->
            record.activityId == activityId
        }
        
        if (activityScoreRecords.isEmpty()) {
            Log.d("TaskCenterActivity", "当前活动没有积分记录，跳转到10连抽页面")
            jumpToTenDrawPage(activity)
            return
        }
        
        Log.d("TaskCenterActivity", "当前活动有 ${activityScoreRecords.size} 条积分记录")
        
        // 3. 检查是否有领取状态为0的记录
        val unclaimedRecords = activityScoreRecords.filter { it.claimStatus == 0 }
        val claimedRecords = activityScoreRecords.filter { it.claimStatus == 1 }
        
        Log.d("TaskCenterActivity", "待领取记录: ${unclaimedRecords.size} 条")
        Log.d("TaskCenterActivity", "已领取记录: ${claimedRecords.size} 条")
        
        if (unclaimedRecords.isNotEmpty()) {
            Log.d("TaskCenterActivity", "发现待领取记录，开始批量领取")
            // 4. 调用修改积分状态API将原本领取状态为0的对应活动id的所有状态变成1
            claimMultipleScores(unclaimedRecords)
        } else {
            Log.d("TaskCenterActivity", "没有待领取记录，跳转到10连抽页面")
            jumpToTenDrawPage(activity)
        }
    }
    
    /**
     * 处理购买领积分活动
     */
    private fun handlePurchaseScoreActivity(position: Int) {

        // 获取活动数据
        val activity = scoreActivityAdapter?.data?.get(position)
        // Same flow again; purchase and ten-draw end up at the same blind box navigation.
        val activityId = activity?.id ?: ""
        val activityName = activity?.activityName ?: ""
        
        Log.d("TaskCenterActivity", "处理购买领积分活动: $activityName, activityId=$activityId")
        
        // 1. 如果没有获取积分接口，跳转到购买页面
        if (currentScoreRecords == null) {
            Log.w("TaskCenterActivity", "没有积分记录数据，跳转到购买页面")
            jumpToPurchasePage(activity)
            return
        }
        
        // 2. 如果有积分接口，筛选出对应活动ID的积分记录
        val activityScoreRecords = currentScoreRecords!!.claimRecord.filter { record ->
            record.activityId == activityId
        }
        
        if (activityScoreRecords.isEmpty()) {
            Log.d("TaskCenterActivity", "当前活动没有积分记录，跳转到购买页面")
            jumpToPurchasePage(activity)
            return
        }
        
        Log.d("TaskCenterActivity", "当前活动有 ${activityScoreRecords.size} 条积分记录")
        
        // 3. 检查是否有领取状态为0的记录
        val unclaimedRecords = activityScoreRecords.filter { it.claimStatus == 0 }
        val claimedRecords = activityScoreRecords.filter { it.claimStatus == 1 }
        
        Log.d("TaskCenterActivity", "待领取记录: ${unclaimedRecords.size} 条")
        Log.d("TaskCenterActivity", "已领取记录: ${claimedRecords.size} 条")
        
        if (unclaimedRecords.isNotEmpty()) {
            Log.d("TaskCenterActivity", "发现待领取记录，开始批量领取")
            // 4. 调用修改积分状态API将原本领取状态为0的对应活动id的所有状态变成1
            claimMultipleScores(unclaimedRecords)
        } else {
            Log.d("TaskCenterActivity", "购买领积分活动，跳转到购买页面")
            jumpToPurchasePage(activity)
        }
    }
    
    /**
     * 跳转到10连抽页面
     */
    private fun jumpToTenDrawPage(activity: GetScoreActivityApi.Bean?) {
        // Uses the first entry of activityBox; with no box the box ID is sent as the text "null".
        if (activity == null) {
            Log.e("TaskCenterActivity", "活动数据为空，无法跳转")
            return
        }
        
        Log.d("TaskCenterActivity", "跳转到10连抽页面: ${activity.activityName}")
        loadBlindBoxDetailAndNavigate(this, activity.activityBox?.firstOrNull()?.id.toString(), true, false, activity.id.toString())
    }
    
    /**
     * 跳转到购买页面
     */
    private fun jumpToPurchasePage(activity: GetScoreActivityApi.Bean?) {
        // Same target and arguments as jumpToTenDrawPage.
        if (activity == null) {
            Log.e("TaskCenterActivity", "活动数据为空，无法跳转")
            return
        }
        
        Log.d("TaskCenterActivity", "跳转到购买页面: ${activity.activityName}")
        loadBlindBoxDetailAndNavigate(this, activity.activityBox?.firstOrNull()?.id.toString(), true, false, activity.id.toString())
    }
    
    /**
     * 加载所有活动的积分记录（单次请求）
     */
    private fun loadAllActivityScoreRecords() {
        // Fetches today's score records for all activities in one request; grouping by activity ID
        // is done here.
        Log.d("TaskCenterActivity", "开始加载所有活动的积分记录（单次请求）")
        
        // 清空之前的记录
        allActivityScoreRecords.clear()
        
        // 发送单次请求获取所有积分记录
        EasyHttp.post(this)
            .api(ClaimScoreNoteApi()
                .setDateTime(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
                .setQueryParams(listOf(1, 0), 1, 100)) // 获取所有已领取和未领取的记录，最多100条
            .request(object : OnHttpListener<HttpData<ClaimScoreNoteApi.Bean>> {
                // Every path ends in handleAllActivityScoreRecords, which ends the refresh; a null
                // result, failed flag or missing data falls through to the empty list below.
                override fun onSucceed(result: HttpData<ClaimScoreNoteApi.Bean>?) {
                    if (result != null) {
                        if (result.isRequestSucceed()) {
                            result.data?.let { scoreRecordBean ->
                                Log.d("TaskCenterActivity", "所有活动积分记录加载成功: 总数=${scoreRecordBean.total}")
                                
                                // 将ClaimScoreNoteApi.Bean转换为ScoreRecordListBean
                                val scoreRecordList = convertApiToScoreRecordList(scoreRecordBean)
                                
                                // 按活动ID分组积分记录
                                val recordsByActivity = scoreRecordList.claimRecord.groupBy { it.activityId }
                                
                                // 保存每个活动的积分记录
                                recordsByActivity.forEach { (activityId, records) ->
                                    val activityScoreRecordList = ScoreRecordListBean(
                                        claimRecord = records,
                                        page = 1,
                                        pages = 1,
                                        perPage = records.size,
                                        total = records.size
                                    )
                                    // Each per-activity entry presents itself as a single page
                                    // holding all of that activity's records.
                                    allActivityScoreRecords[activityId] = activityScoreRecordList
                                    Log.d("TaskCenterActivity", "活动 $activityId 积分记录: ${records.size} 条")
                                }
                                
                                // 保存完整的积分记录列表
                                currentScoreRecords = scoreRecordList
                                
                                Log.d("TaskCenterActivity", "所有活动积分记录处理完成，共 ${allActivityScoreRecords.size} 个活动")
                                
                                // 处理所有积分记录
                                handleAllActivityScoreRecords()
                                // The return skips the empty-list fallback below.
                                return
                            }
                        } else {
                            Log.e("TaskCenterActivity", "所有活动积分记录加载失败: ${result.message}")
                        }
                    }
                    // With an empty list, progress and claim status are recomputed from no
                    // records, and task taps navigate instead of claiming.
                    Log.w("TaskCenterActivity", "积分记录加载失败，使用空数据")
                    // 创建空的积分记录列表
                    currentScoreRecords = ScoreRecordListBean(
                        claimRecord = emptyList(),
                        page = 1,
                        pages = 1,
                        perPage = 0,
                        total = 0
                    )
                    handleAllActivityScoreRecords()
                }

                // Also toasts; finishRefresh runs again after handleAllActivityScoreRecords has
                // already called it.
                override fun onFail(e: Exception?) {
                    Log.e("TaskCenterActivity", "所有活动积分记录请求失败", e)
                    // 创建空的积分记录列表
                    currentScoreRecords = ScoreRecordListBean(
                        claimRecord = emptyList(),
                        page = 1,
                        pages = 1,
                        perPage = 0,
                        total = 0
                    )
                    handleAllActivityScoreRecords()
                    
                    // 发生错误时也要结束刷新并提示用户
                    refreshLayout?.finishRefresh()
                    toast("数据加载失败，请重试")
                }
            })
    }

    /**
     * 处理所有活动积分记录
     */
    private fun handleAllActivityScoreRecords() {
        // Final step of a load: applies progress, then claim status, then ends the pull-to-refresh
        // spinner.
        Log.d("TaskCenterActivity", "开始处理所有活动的积分记录")
        
        // 获取当前页面的积分记录
        val scoreRecordList = currentScoreRecords
        if (scoreRecordList == null) {
            Log.w("TaskCenterActivity", "当前积分记录为空")
            return
        }
        
        Log.d("TaskCenterActivity", "积分记录总数: ${scoreRecordList.claimRecord.size}")
        // unclaimedCount, claimedCount and totalScore come from ScoreRecordListBean and are only
        // logged here.
        Log.d("TaskCenterActivity", "积分记录统计: 未领取=${scoreRecordList.unclaimedCount}, 已领取=${scoreRecordList.claimedCount}, 总积分=${scoreRecordList.totalScore}")
        
        // 更新活动进度显示（支持多活动）
        updateActivityProgress(scoreRecordList)
        
        // 更新活动领取状态
        updateActivityClaimStatus(scoreRecordList)
        
        // 下拉刷新完成
        refreshLayout?.finishRefresh()
        Log.d("TaskCenterActivity", "下拉刷新完成")
    }
    

    /**
     * 滑动签到日历到今天的位置 - 直接滚动滚轴
     */
    private fun scrollToTodayInTaskList(signInDays: List<SignInDayBean>) {
        try {
            Log.d("ddddd", "开始滑动签到日历到今天位置")
            
            if (signInDays.isEmpty()) {
                Log.d("ddddd", "签到日期列表为空，跳过滑动")
                return
            }
            
            // 使用postDelayed确保在数据设置后再执行滑动
            rcvTaskList?.postDelayed({
                // Runs 500 ms after scheduling, using the signInDays list captured at that time.
                Log.d("ddddd", "延迟执行签到日历滑动逻辑")
                
                // 找到今天在签到日期列表中的位置
                val todayPosition = findTodayPositionInSignInDays(signInDays)
                Log.d("ddddd", "找到今天在签到日历中的位置: $todayPosition")
                
                // -1 means today lies outside the activity range, so the strip smooth-scrolls to
                // the last day instead.
                if (todayPosition >= 0) {
                    Log.d("ddddd", "滑动签到日历到今天位置: $todayPosition")
                    
                    // 直接滚动到指定位置，让今天保持在正中间
                    rcvTaskList?.let { recyclerView ->
                        // 添加调试信息
                        Log.d("ddddd", "签到日历 RecyclerView 信息:")
                        Log.d("ddddd", "  adapter 项数: ${recyclerView.adapter?.itemCount}")
                        Log.d("ddddd", "  layoutManager: ${recyclerView.layoutManager}")
                        Log.d("ddddd", "  width: ${recyclerView.width}")
                        Log.d("ddddd", "  height: ${recyclerView.height}")
                        
                        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                        layoutManager?.let {
                            // 计算需要偏移的像素，让今天显示在正中间
                            val itemWidth = recyclerView.width / 7 // 假设一屏显示7个项目
                            // Assumes seven items fill the width and sets the item's start offset
                            // so it sits centred: width 1050 gives item 150 and offset 450, so the
                            // item spans 450 to 600 around centre 525.
                            val offset = (recyclerView.width - itemWidth) / 2 // 将目标位置放在屏幕中央
                            
                            // 滚动到指定位置，不带动画
                            it.scrollToPositionWithOffset(todayPosition, offset)
                            Log.d("ddddd", "执行了 scrollToPositionWithOffset($todayPosition, $offset)")
                        }
                        
                        // 验证滚动结果
                        recyclerView.postDelayed({
                            // Logs the visible range one second later; nothing is changed.
                            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                            val firstVisibleItem = layoutManager?.findFirstVisibleItemPosition() ?: -1
                            val lastVisibleItem = layoutManager?.findLastVisibleItemPosition() ?: -1
                            Log.d("ddddd", "滑动后签到日历可见范围: $firstVisibleItem - $lastVisibleItem")
                        }, 1000)
                    }
                } else {
                    Log.d("ddddd", "没有找到今天的日期，滑动到最后位置")
                    // 如果没有找到今天，滑动到最后位置
                    rcvTaskList?.smoothScrollToPosition(signInDays.size - 1)
                }
            }, 500) // 延迟500ms确保数据已经设置
            
        } catch (e: Exception) {
            Log.e("ddddd", "滑动签到日历到今天位置失败: ${e.message}")
        }
    }
    
    /**
     * 在签到日期列表中找到今天的位置索引
     */
    private fun findTodayPositionInSignInDays(signInDays: List<SignInDayBean>): Int {
        // Linear scan returning the first day flagged isToday, or -1.
        Log.d("ddddd", "查找今天在签到日期列表中的位置，总数: ${signInDays.size}")
        
        for (i in signInDays.indices) {
            val day = signInDays[i]
            Log.d("ddddd", "检查签到日期[$i]: ${day.dateString}, 是否今天: ${day.isToday}")
            if (day.isToday) {
                Log.d("ddddd", "找到今天的签到日期: ${day.dateString}, 位置: $i")
                return i
            }
        }
        
        Log.d("ddddd", "没有找到今天的签到日期")
        // 如果没有找到今天的日期，返回-1
        return -1
    }



    
    /**
     * 根据签到状态更新签到按钮文案
     */
    private fun updateSignInButtonText(todaySignIn: Boolean) {
        // Signed today disables the button and switches its text and fill; otherwise it is
        // re-enabled; radius 500 rounds the ends fully at normal button heights.
        imgClaimSignuinScore?.let {
            if (todaySignIn) {
                it.setText("今日已签到")
                it.isEnabled = false
                Log.d("ddddd", "更新签到按钮文案: 今日已签到")

                it.shapeDrawableBuilder
                    .setSolidColor(Color.parseColor("#EEEEEE"))
                    .setRadius(500f)
                    .intoBackground()

            } else {
                it.setText("签到领积分")
                it.isEnabled = true
                Log.d("ddddd", "更新签到按钮文案: 签到领积分")

                it.shapeDrawableBuilder
                    .setSolidColor(Color.parseColor("#FFA820"))
                    .setRadius(500f)
                    .intoBackground()
            }
        }
    }

    /**
     * Empty because all loading runs from onResume.
     */
    override fun initData() {
    }
}
