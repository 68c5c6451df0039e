/*
 * Shows the signed-in user's points history: a current balance, a list of changes, and an empty
 * state. initView wires the rules button and attaches an empty PointsDetailAdapter. initData posts
 * UserScoresApi for Constants.currentUserId, and a successful response flows into
 * updateScoreRecords. That method toggles the three views, sets the balance from the first record,
 * and maps each record to a PointsDetailAdapter.PointsRecord. A failed or unsuccessful response
 * only hides the loading dialog.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.user.UserScoresApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.PointsDetailAdapter
import com.quavobex.taole.ui.dialog.user.PointsRulesDialog
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

/**
 * 积分明细Activity
 */
class PointsDetailActivity : AppActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PointsDetailActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Each lookup runs on first access, and every use goes through ?., so a view missing from the
     * layout is skipped rather than crashing.
     */
    private val currentPointsText: TextView? by lazy { findViewById(R.id.tv_current_points) }
    private val rulesBtn: View? by lazy { findViewById(R.id.btn_rules) }
    private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_points_list) }
    private val pointsDetailNoData: LinearLayout? by lazy { findViewById(R.id.points_detail_no_data) }
    private val tvNoMore: TextView? by lazy { findViewById(R.id.tv_no_more) }

    private var pointsAdapter: PointsDetailAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.points_detail_activity
    }

    override fun initView() {
        setOnClickListener(rulesBtn)
        
        // 设置沉浸式状态栏
        ImmersionBar.with(this)
            .statusBarDarkFont(false) // 状态栏亮色模式
            .init()
        
        // 初始化RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(this)
        // The adapter starts with no data; updateScoreRecords later replaces its contents through
        // setData.
        pointsAdapter = PointsDetailAdapter(this)
        recyclerView?.adapter = pointsAdapter
    }

    override fun initData() {
        loadScoreRecords()
    }

    /**
     * 加载积分记录数据
     */
    private fun loadScoreRecords() {
        // The dialog shown here is hidden in both the success and failure callbacks.
        showDialog()

        EasyHttp.post(this)
            .api(UserScoresApi().setUserAccountId(Constants.currentUserId))
            .request(object : OnHttpListener<HttpData<UserScoresApi.Bean>> {
                override fun onSucceed(result: HttpData<UserScoresApi.Bean>?) {
                    hideDialog()
                    result?.let {
                        // A response that is not successful leaves the screen unchanged. A
                        // successful one with null data passes a null scoreNote on and shows the
                        // empty state.
                        if (it.isRequestSucceed()) {
                            updateScoreRecords(it.getData()?.scoreNote)
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    hideDialog()
                }
            })
    }

    /**
     * 更新积分记录数据
     */
    private fun updateScoreRecords(scoresData: List<UserScoresApi.ScoreRecord>?) {
        // Both null and an empty list show the no-data view and leave the current points text as
        // it was.
        if (scoresData.isNullOrEmpty()) {
            // 显示空数据状态
            pointsDetailNoData?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            tvNoMore?.visibility = View.GONE
            return
        }

        // 隐藏空数据状态
        pointsDetailNoData?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE
        tvNoMore?.visibility = View.VISIBLE

        // 取第一条记录的afterScore作为当前积分显示
        scoresData.firstOrNull()?.let { firstRecord ->
            val currentPoints: Number = firstRecord.afterScore?.toDouble()
                ?.let { if (it % 1.0 == 0.0) it.toLong() else it } ?: 0
            // The balance comes from afterScore of the first record only: 120.0 shows as 120
            // because whole numbers become Long, 12.5 shows as 12.5, and a null afterScore shows
            // 0.
            currentPointsText?.text = "$currentPoints"
        }

        // 转换为适配器数据格式
        val pointsRecords = scoresData.map { scoreRecord ->
            val formattedDate = formatDateTime(scoreRecord.operateTime)
            // Example: an operateScore of "-15.7" becomes -15.7f, so isPositive is false and toInt
            // truncates to -15, shown as amount 15. Zero or an unparseable value gives amount 0
            // marked not positive.
            val operateAmount = scoreRecord.operateScore?.toFloatOrNull() ?: 0f
            val isPositive = operateAmount > 0
            val pointsChange = abs(operateAmount.toInt())
            val description = scoreRecord.reason ?: ""

            PointsDetailAdapter.PointsRecord(
                date = formattedDate,
                amount = pointsChange,
                isPositive = isPositive,
                description = description
            )
        }

        // 更新适配器数据
        pointsAdapter?.setData(pointsRecords)
    }

    /**
     * 格式化日期时间
     * 输入格式: yyyy-MM-dd HH:mm:ss
     * 输出格式: yyyy/MM/dd
     */
    private fun formatDateTime(dateTime: String?): String {
        // Null, empty, or text that fails to parse against the input pattern all yield an empty
        // date string rather than an error.
        if (dateTime.isNullOrEmpty()) return ""
        
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val outputFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            
            val date = inputFormat.parse(dateTime)
            date?.let { outputFormat.format(it) } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        // Only btn_rules is handled, matching the single view registered in initView.
        when (view.id) {
            R.id.btn_rules -> {
                // 积分规则点击 - 显示积分规则Dialog
                PointsRulesDialog.Builder(context).show()
            }
        }
    }
}
