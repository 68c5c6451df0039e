/*
 * Binds each points activity row: it maps the activity name to a display label, adds any progress
 * count, shows the daily limit as "+N", and picks the action button's text, enabled state and
 * colour. Two adapter-level maps drive each bind. Progress is keyed by list position and claim
 * status by activity id. The update methods write these maps and then redraw the affected rows.
 * The clear methods only empty the maps.
 */
package com.quavobex.taole.ui.adapter.score

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.score.GetScoreActivityApi.Bean

/**
 * 积分活动列表适配器
 */
class ScoreActivityAdapter(
    context: Context,
) : AppAdapter<Bean>(context) {

    /**
     * Looks up each child view lazily on first access, so the findViewById lookups happen once per
     * holder and are reused when the holder is bound again.
     */
    inner class ViewHolder : AppAdapter<Bean>.AppViewHolder(R.layout.score_activity_item) {
        private val llScoreIcon by lazy { findViewById<ShapeLinearLayout>(R.id.ll_score_icon) }
        private val ivScoreIcon by lazy { findViewById<ImageView>(R.id.iv_score_icon) }
        private val tvScoreValue by lazy { findViewById<TextView>(R.id.tv_score_value) }
        private val tvActivityName by lazy { findViewById<TextView>(R.id.tv_activity_name) }
        private val tvActivityDesc by lazy { findViewById<TextView>(R.id.tv_activity_desc) }
        private val tvActionButton by lazy { findViewById<ShapeTextView>(R.id.tv_action_button) }

        override fun onBindView(position: Int) {
            // Row text and button state are rebuilt from the item and the two maps on every bind,
            // so a recycled holder keeps nothing from its previous row.
            val item = getItem(position)
            
            // 将活动名称转换为展示文案
            val activityName = (item.activityName ?: "").let { name ->
                when {
                    // The when branches are checked in order and the first substring match wins; a
                    // name that matches none of the three keywords is shown unchanged.
                    name.contains("浏览领积分") -> "浏览 3 个赏池"
                    name.contains("购买领积分") -> "购买指定盲盒"
                    name.contains("10连抽领积分") -> "完成一次10连抽"
                    else -> name
                }
            }
            
            // 检查是否有进度信息
            val displayActivityName = if (browseProgressMap.containsKey(position)) {
                // containsKey has just been checked, so the non-null assertion cannot fail unless
                // a null pair was stored.
                val (current, total) = browseProgressMap[position]!!
                // 移除原有的进度信息，避免重复显示
                val cleanName = activityName.replace(Regex("（\\d+/\\d+）"), "").trim()
                "$cleanName（$current/$total）"
            } else {
                activityName
            }
            
            tvActivityName?.text = displayActivityName
            tvActivityDesc?.text = item.remark ?: ""
            // 使用dailyLimit字段，增加+号
            tvScoreValue?.text = "+${item.dailyLimit}"
            
            // 设置按钮状态（根据领取状态和活动类型）
            setButtonStateByClaimStatus(item, position)
        }

        // 根据领取状态设置按钮状态
        private fun setButtonStateByClaimStatus(item: Bean, position: Int) {
            // A missing id falls back to "" and is looked up in claimStatusMap under that key, so
            // every item without an id shares one status entry.
            val activityId = item.id ?: ""
            val activityName = item.activityName ?: ""
            val claimStatus = claimStatusMap[activityId]
            
            when (claimStatus) {
                // With no status stored yet, the row shows the same enabled "去完成" state as any
                // unknown status code.
                null -> {
                    // 未获取到领取状态：默认显示去完成
                    tvActionButton?.text = "去完成"
                    tvActionButton?.isEnabled = true
                    setButtonNormalStyle()
                }
                0 -> {
                    // 可领取：显示点击领取
                    tvActionButton?.text = "点击领取"
                    tvActionButton?.isEnabled = true
                    setButtonNormalStyle()
                }
                // Status 1 is not always shown as claimed. Purchase and browse activities still
                // depend on their progress at this row's position.
                1 -> {
                    // 已领取：根据活动类型设置不同的显示
                    if (activityName.contains("购买领积分")) {
                        // 购买领积分：检查购买进度，如果未达标显示去完成，如果达标显示已领取
                        val progress = browseProgressMap[position]
                        if (progress != null) {
                            val (current, total) = progress
                            // This check compares with the stored total, so (2, 3) keeps "去完成"
                            // enabled, while (3, 3) greys the button out as "已领取".
                            if (current >= total) {
                                // 达标：显示已领取，按钮置灰
                                tvActionButton?.text = "已领取"
                                tvActionButton?.isEnabled = false
                                setButtonClaimedStyle()
                            } else {
                                // 未达标：显示去完成，按钮烈焰金
                                tvActionButton?.text = "去完成"
                                tvActionButton?.isEnabled = true
                                setButtonNormalStyle()
                            }
                        } else {
                            // 没有进度信息：默认显示去完成
                            tvActionButton?.text = "去完成"
                            tvActionButton?.isEnabled = true
                            setButtonNormalStyle()
                        }
                    } else if (activityName.contains("浏览领积分")) {
                        // 浏览领积分：检查浏览进度，如果3个都浏览了显示已领取
                        val progress = browseProgressMap[position]
                        if (progress != null) {
                            val (current, total) = progress
                            // This check compares with the fixed number 3 and never reads total,
                            // so (3, 5) already shows "已领取".
                            if (current >= 3) {
                                // 3个都浏览了：显示已领取，按钮置灰
                                tvActionButton?.text = "已领取"
                                tvActionButton?.isEnabled = false
                                setButtonClaimedStyle()
                            } else {
                                // 未完成3个浏览：显示去完成，按钮烈焰金
                                tvActionButton?.text = "去完成"
                                tvActionButton?.isEnabled = true
                                setButtonNormalStyle()
                            }
                        } else {
                            // 没有进度信息：默认显示去完成
                            tvActionButton?.text = "去完成"
                            tvActionButton?.isEnabled = true
                            setButtonNormalStyle()
                        }
                    } else {
                        // 其他类型：正常显示已领取
                        tvActionButton?.text = "已领取"
                        tvActionButton?.isEnabled = false
                        setButtonClaimedStyle()
                    }
                }
                else -> {
                    // 其他状态：默认显示去完成
                    tvActionButton?.text = "去完成"
                    tvActionButton?.isEnabled = true
                    setButtonNormalStyle()
                }
            }
        }

        // 设置正常按钮样式（烈焰金）
        private fun setButtonNormalStyle() {
            // Each style call rebuilds the background with a 50f radius, so a recycled button
            // always changes colour along with its enabled state.
            tvActionButton?.shapeDrawableBuilder
                ?.setSolidColor(Color.parseColor("#FFA820"))
                ?.setRadius(50f)
                ?.intoBackground()
        }

        // 设置已领取按钮样式（置灰）
        private fun setButtonClaimedStyle() {
            tvActionButton?.shapeDrawableBuilder
                ?.setSolidColor(Color.parseColor("#EEEEEE"))
                ?.setRadius(50f)
                ?.intoBackground()
        }
    }

    /**
     * Every view type gets the same holder, and its layout is fixed by the ViewHolder constructor.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    // 存储每个位置的浏览进度信息 (position -> Pair(current, total))
    private val browseProgressMap = mutableMapOf<Int, Pair<Int, Int>>()
    
    // 存储每个活动的领取状态 (activityId -> claimStatus)
    private val claimStatusMap = mutableMapOf<String, Int>()

    /**
     * 更新指定位置的浏览进度
     */
    fun updateBrowseProgress(position: Int, current: Int, total: Int) {
        // Progress is stored by position, not by id, so inserting or removing items shifts it onto
        // other rows until it is updated again.
        browseProgressMap[position] = Pair(current, total)
        notifyItemChanged(position)
    }
    
    /**
     * 清除进度信息
     */
    fun clearProgressInfo() {
        // No row is redrawn here; old progress stays visible until each row is bound again.
        browseProgressMap.clear()
    }
    
    /**
     * 更新活动的领取状态
     */
    fun updateClaimStatus(activityId: String, claimStatus: Int) {
        // The status is stored even when no loaded item has this id. Only rows whose id matches
        // are refreshed, and duplicate ids each get refreshed.
        claimStatusMap[activityId] = claimStatus
        // 找到对应的位置并刷新
        data?.forEachIndexed { index, item ->
            if (item.id == activityId) {
                notifyItemChanged(index)
            }
        }
    }
    
    /**
     * 批量更新活动领取状态
     */
    fun updateClaimStatusBatch(statusMap: Map<String, Int>) {
        // Entries in statusMap overwrite existing keys and other keys are kept. Every row is then
        // rebound, because the changed ids are not mapped to positions.
        claimStatusMap.putAll(statusMap)
        notifyDataSetChanged()
    }
    
    /**
     * 统一清理所有状态缓存
     */
    fun clearAllStatus() {
        // Both maps are emptied without redrawing, so rows switch to the default "去完成" state only
        // at their next bind.
        browseProgressMap.clear()
        claimStatusMap.clear()
    }
}
