/*
 * Shows a dialog, half the screen tall, that walks the user through a province, then a city, then
 * optionally an area, all drawn from one tree fetched over HTTP when the Builder is constructed.
 * Each level is one page of a ViewPager2, and each page is its own RecyclerView list. A tap on a
 * row goes through RecyclerViewAdapter.ViewHolder.onItemClick and Builder.onSelected into
 * selectedAddress. That method renames the tabs, replaces or appends the next page's list and
 * moves the pager. Row highlights are pushed into each page's AddressAdapter through a map of
 * bound holders, with delayed retries for pages not yet bound. The dialog finishes by calling the
 * listener and dismissing once the last level is picked, or by calling onCancel when the close
 * icon is tapped.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.hjq.base.BaseAdapter
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.user.GetUrbanRuralApi
import com.quavobex.taole.ui.adapter.TabAdapter

/**
 *    desc   : 获取地址
 */
class ApiAddressDialog {

    /**
     * onCancel has an empty default body, so implementers only need to override onSelected; area
     * is an empty string when selection ends at city level.
     */
    interface OnListener {
        /**
         * 取消选择
         */
        fun onCancel(dialog: BaseDialog?) {}

        /**
         * 选择地址
         */
        fun onSelected(dialog: BaseDialog?, province: String, city: String, area: String)
    }

    /**
     * Owns the view lookups, the fetched province tree and the current province/city/area names,
     * and serves as the tab, page-click, show and dismiss listener for its own dialog.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context),
        TabAdapter.OnTabListener, Runnable,
        RecyclerViewAdapter.OnSelectListener,
        BaseDialog.OnShowListener,
        BaseDialog.OnDismissListener {

        // 标题栏
        private val titleView by lazy { findViewById<TextView>(R.id.tv_address_title) }

        // 关闭按钮
        private val closeView by lazy { findViewById<ImageView>(R.id.iv_address_close) }

        // 选项卡
        private val tabView by lazy { findViewById<RecyclerView>(R.id.rv_address_tab) }

        // 地址列表
        private val viewPager2 by lazy { findViewById<ViewPager2>(R.id.vp_address_pager) }

        // 加载指示器
        private val loadingView by lazy { findViewById<ProgressBar>(R.id.pb_address_loading) }

        // 适配器
        private val adapter: RecyclerViewAdapter

        // 选项卡适配器
        private val tabAdapter: TabAdapter

        // 回调对象
        private var listener: OnListener? = null

        // 默认省份
        private var province: String = ""

        // 默认城市
        private var city: String = ""

        // 默认地区
        private var area: String = ""

        // 忽略地区选择
        private var ignoreArea = false

        // 省份列表
        private var provinceList: List<GetUrbanRuralApi.ProvinceItem> = emptyList()

        // 页面切换回调
        private val callback: ViewPager2.OnPageChangeCallback?

        init {
            // The content view must be set first, because the lazy view properties below resolve
            // against it on first access.
            setContentView(R.layout.address_dialog)
            // The height is half the screen height in pixels, for example 2400 px gives 1200.
            setHeight(resources.displayMetrics.heightPixels / 2)
            adapter = RecyclerViewAdapter(context)
            adapter.setOnSelectListener(this)
            // The pager starts with no pages; page 0 is appended only once the HTTP response
            // arrives.
            if (viewPager2 != null) viewPager2!!.adapter = adapter

            // Registers the close icon so its taps reach onClick.
            setOnClickListener(*arrayOf<View?>(closeView))

            tabAdapter = TabAdapter(context, 2, false)
            // Starts with a single placeholder tab, which selectedAddress renames once a province
            // is picked.
            tabAdapter.addItem(getString(R.string.address_hint))
            tabAdapter.setOnTabListener(this)
            if (tabView != null) tabView!!.adapter = tabAdapter

            // Keeps the tab highlight in step with swipes: once the pager settles, the tab at the
            // current page index is selected.
            callback = object : ViewPager2.OnPageChangeCallback() {
                // 上一个滚动状态
                var mPreviousScrollState = 0
                var mScrollState = 0

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Both scroll-state fields are updated before the null check, so they track every
                // state change.
                override fun onPageScrollStateChanged(state: Int) {
                    mPreviousScrollState = mScrollState
                    mScrollState = state

                    if (viewPager2 == null) {
                        return
                    }

                    // Acting only on idle avoids moving the tab highlight on every intermediate
                    // drag or settle state.
                    if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        if (tabAdapter.selectedPosition != viewPager2!!.currentItem) {
                            tabAdapter.selectedPosition = viewPager2!!.currentItem
                        }
                    }
                }
            }

            // These listeners register the page callback after the dialog is shown and unregister
            // it on dismiss.
            addOnShowListener(this)
            addOnDismissListener(this)

            // 立即加载数据
            loadAddressData()
        }

        /**
         * Titles are written straight into the view, so they can be set at any time after
         * construction.
         */
        fun setTitle(titleId: Int): Builder {
            return setTitle(getString(titleId))
        }

        fun setTitle(text: CharSequence?): Builder {
            if (titleView != null) titleView!!.setText(text)
            return this
        }

        /**
         * A null or empty value keeps the previous default. Defaults only take effect if set
         * before the delayed setDefaultSelection runs, which is after the response plus 300 ms.
         */
        fun setProvince(province: String?): Builder {
            if (!TextUtils.isEmpty(province)) this.province = province!!
            return this
        }

        fun setCity(city: String?): Builder {
            if (!TextUtils.isEmpty(city)) this.city = city!!
            return this
        }

        fun setArea(area: String?): Builder {
            if (!TextUtils.isEmpty(area)) this.area = area!!
            return this
        }

        /**
         * With this set, the city page is the last one: no area tab or page is added, and the
         * listener gets an empty area.
         */
        fun setIgnoreArea(): Builder {
            ignoreArea = true
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        // 加载地址数据
        private fun loadAddressData() {
            // 显示加载指示器
            loadingView?.visibility = View.VISIBLE
            viewPager2?.visibility = View.GONE

            // The context must be a LifecycleOwner, such as an activity, or this cast throws
            // before any request is sent.
            EasyHttp.get(context as LifecycleOwner)
                .api(GetUrbanRuralApi())
                .request(object : OnHttpListener<GetUrbanRuralApi.Bean> {
                    // The spinner is hidden before the result is checked, so on failure an empty
                    // pager shows instead of a loader.
                    override fun onSucceed(result: GetUrbanRuralApi.Bean?) {
                        // 隐藏加载指示器
                        loadingView?.visibility = View.GONE
                        viewPager2?.visibility = View.VISIBLE

                        result?.let {
                            // Data is accepted only when code is 200 and the province list is
                            // non-empty; anything else shows the server's msg in a toast.
                            if (it.code == 200 && it.data.isNotEmpty()) {
                                // 保存省份数据
                                provinceList = it.data

                                // 转换数据为AddressItem列表
                                val addressItemList = convertToAddressItemList(provinceList)

                                // 更新适配器数据
                                adapter.addItem(addressItemList)

                                // 延迟设置默认选择，确保适配器已经更新
                                postDelayed({
                                    // Waits 300 ms so the pager can bind page 0 before the
                                    // defaults are applied.
                                    setDefaultSelection()
                                }, 300)
                            } else {
                                // 显示错误信息
                                showError("数据加载失败：${it.msg}")
                            }
                        } ?: run {
                            // A null result body is reported as a parse failure.
                            showError("数据解析失败")
                        }
                    }

                    // On a network failure no pages are added, so the dialog stays open with an
                    // empty pager.
                    override fun onFail(e: Exception?) {
                        // 隐藏加载指示器
                        loadingView?.visibility = View.GONE
                        viewPager2?.visibility = View.VISIBLE

                        showError("网络请求失败：${e?.message}")
                        Log.e("ApiAddressDialog", "加载地址数据失败", e)
                    }
                })
        }

        // 转换数据为AddressItem列表
        private fun convertToAddressItemList(provinces: List<GetUrbanRuralApi.ProvinceItem>): List<AddressItem> {
            // Only name and code are copied. Children stay in provinceList and are converted level
            // by level in selectedAddress.
            val list = mutableListOf<AddressItem>()

            provinces.forEach { province ->
                list.add(AddressItem(province.name, province.code))
            }

            return list
        }

        // 设置默认选择
        private fun setDefaultSelection() {
            // Replays the default selection on a timeline. Province is selected at 0 ms and
            // highlighted at 500 ms. City is selected at 800 ms and highlighted at 1100 ms. The
            // area is highlighted at 1300 ms. Matching is by exact name, and each level is only
            // searched when the level before it matched.
            Log.d("AddressDialog", "开始设置默认选择: province=$province, city=$city, area=$area")

            // 查找默认省份
            if (province.isNotEmpty()) {
                // indexOfFirst returns -1 when no name matches, which skips all defaults.
                val selectedPosition = provinceList.indexOfFirst { it.name == province }
                if (selectedPosition >= 0) {
                    Log.d("AddressDialog", "找到默认省份: $province, index=$selectedPosition")

                    // 选择省份
                    val defaultCity = city
                    val defaultArea = area
                    // selectedAddress for page 0 blanks city and area, which is why both were
                    // copied into locals first. isScroll is false, so the pager jumps without
                    // animation.
                    selectedAddress(0, selectedPosition, false)
                    // 延迟设置UI选中状态
                    postDelayed({
                        setAdapterSelectedPosition(0, selectedPosition)
                    }, 500)

                    // 查找默认城市
                    if (defaultCity.isNotEmpty()) {
                        // The index is valid here because it came from indexOfFirst on the same
                        // list.
                        val provinceItem = provinceList[selectedPosition]
                        val cityPosition = provinceItem.children.indexOfFirst { it.name == defaultCity }
                        if (cityPosition >= 0) {
                            Log.d("AddressDialog", "找到默认城市: $defaultCity, index=$cityPosition")

                            // 选择城市
                            postDelayed({
                                // If this city has no areas, or ignoreArea is set, this call
                                // completes the selection itself, calling the listener and
                                // dismissing the dialog.
                                selectedAddress(1, cityPosition, false)
                                // 延迟设置UI选中状态
                                postDelayed({
                                    setAdapterSelectedPosition(1, cityPosition)
                                }, 300)
                            }, 800)

                            // 查找默认区域
                            if (defaultArea.isNotEmpty() && !ignoreArea) {
                                // Area defaults are only searched inside the matched city, and
                                // never when ignoreArea is set.
                                val cityItem = provinceItem.children[cityPosition]
                                val areaPosition = cityItem.children.indexOfFirst { it.name == defaultArea }
                                if (areaPosition >= 0) {
                                    Log.d("AddressDialog", "找到默认区域: $defaultArea, index=$areaPosition")

                                    // 只标出默认区域：选中区域会回调并关闭弹窗，留给用户确认或更改
                                    postDelayed({
                                        // 1300 ms lets the area page built by the city selection
                                        // at 800 ms be bound before it is highlighted.
                                        setAdapterSelectedPosition(2, areaPosition)
                                    }, 1300)
                                }
                            }
                        }
                    }
                }
            }
        }

        // 显示错误信息
        private fun showError(message: String) {
            // All load errors are reported only as short toasts; the dialog stays open.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        // 设置适配器选中位置
        private fun setAdapterSelectedPosition(pagePosition: Int, selectedPosition: Int) {
            // Entry point with the retry count at zero. A selectedPosition of -1 clears the page's
            // highlight.
            trySetSelection(pagePosition, selectedPosition)
        }

        /**
         * Looks up the holder last bound for the page. If none is bound yet, it retries every 300
         * ms. Retry counts 0 to 14 trigger 15 more attempts, about 4.5 s in total, and then it
         * gives up with an error log.
         */
        private fun trySetSelection(pagePosition: Int, selectedPosition: Int, retryCount: Int = 0) {
            Log.d(
                "AddressDialog",
                "尝试设置选中位置: page=$pagePosition, position=$selectedPosition, retry=$retryCount"
            )

            // 打印当前所有ViewHolder的状态
            Log.d("AddressDialog", "当前ViewHolders状态: ${adapter.viewHolders.keys}")

            // 直接操作对应页面的ViewHolder
            val viewHolder = adapter.getViewHolder(pagePosition)
            // The highlight is stored on the page's inner AddressAdapter, whose setter refreshes
            // only the old and new rows.
            if (viewHolder != null) {
                Log.d("AddressDialog", "找到ViewHolder，设置选中位置: page=$pagePosition, position=$selectedPosition")
                // 设置ViewHolder内部适配器的选中状态
                viewHolder.getAddressAdapter().selectedPosition = selectedPosition
                Log.d("AddressDialog", "成功设置选中状态: page=$pagePosition, position=$selectedPosition")
            } else if (retryCount < 15) {
                Log.d("AddressDialog", "ViewHolder未创建，重试: page=$pagePosition, retry=$retryCount")
                // 如果ViewHolder还未创建，延迟重试
                postDelayed({
                    trySetSelection(pagePosition, selectedPosition, retryCount + 1)
                }, 300)
            } else {
                Log.e("AddressDialog", "设置选中状态失败，超过重试次数: page=$pagePosition")
            }
        }

        /**
         * This is the user-tap path, so isScroll is true and the pager animates to the next page.
         */
        override fun onSelected(recyclerViewPosition: Int, clickItemPosition: Int) {
            // 直接设置对应页面的选中状态
            setAdapterSelectedPosition(recyclerViewPosition, clickItemPosition)
            // 处理地址选择逻辑
            selectedAddress(recyclerViewPosition, clickItemPosition, true)
        }

        // 选择地址
        private fun selectedAddress(pagePosition: Int, clickItemPosition: Int, isScroll: Boolean) {
            // pagePosition is the level index: 0 is province, 1 is city, 2 is area.
            when (pagePosition) {
                0 -> {
                    // 省级
                    val provinceItem = provinceList[clickItemPosition]
                    // A new province invalidates any earlier city and area.
                    province = provinceItem.name
                    city = ""
                    area = ""

                    // The tabs are rebuilt, for example [P, C, A] becomes [newP, hint], with the
                    // placeholder highlighted.
                    tabAdapter.setItem(0, provinceItem.name)
                    while (tabAdapter.count > 1) {
                        tabAdapter.removeItem(tabAdapter.count - 1)
                    }

                    // 添加新的选项卡
                    tabAdapter.addItem(getString(R.string.address_hint))
                    tabAdapter.selectedPosition = 1

                    // 更新City列表
                    val cityList = mutableListOf<AddressItem>()
                    provinceItem.children.forEach { cityItem ->
                        cityList.add(AddressItem(cityItem.name, cityItem.code))
                    }

                    // 检查是否有City页面数据
                    if (adapter.count >= 2) {
                        // The city page is replaced in place if it exists, otherwise appended, so
                        // the pager never holds two city pages.
                        adapter.setItem(1, cityList)
                    } else {
                        adapter.addItem(cityList)
                    }

                    // 重置City页面选中状态
                    setAdapterSelectedPosition(1, -1)

                    // 移除Area页面数据
                    if (adapter.count >= 3) {
                        // Drops the stale area page, so the pager ends at the city level until a
                        // city is chosen.
                        adapter.removeItem(2)
                    }

                    // 切换到City页面
                    viewPager2?.setCurrentItem(1, isScroll)
                    // 设置省级页面选中状态
                    postDelayed({
                        // Reapplies the province highlight 100 ms after the page changes;
                        // trySetSelection retries if page 0's holder is not bound.
                        setAdapterSelectedPosition(0, clickItemPosition)
                    }, 100)
                }

                // The province is found by name, so with duplicate names the first match is used.
                1 -> {
                    // 市级
                    val provinceItem = provinceList.find { it.name == province }
                    val cityItem = provinceItem?.children?.get(clickItemPosition)

                    // If the city lookup yields null, nothing changes and the dialog stays open.
                    cityItem?.let {
                        city = it.name
                        area = ""

                        // 设置City页面选中状态
                        setAdapterSelectedPosition(1, clickItemPosition)

                        tabAdapter.setItem(1, it.name)
                        // Only the area tab can exist beyond index 2, so removing one tab leaves
                        // at most province and city.
                        if (tabAdapter.count > 2) {
                            tabAdapter.removeItem(2)
                        }

                        // 检查是否有区县数据
                        if (!ignoreArea && it.children.isNotEmpty()) {
                            // 添加新的选项卡
                            tabAdapter.addItem(getString(R.string.address_hint))
                            // The new area placeholder tab becomes the highlighted one.
                            tabAdapter.selectedPosition = 2

                            // 更新Area列表
                            val areaList = mutableListOf<AddressItem>()
                            it.children.forEach { areaItem ->
                                areaList.add(AddressItem(areaItem.name, areaItem.code))
                            }

                            // 检查是否有Area页面数据
                            if (adapter.count >= 3) {
                                // The area page is replaced in place if present, otherwise
                                // appended as page 2.
                                adapter.setItem(2, areaList)
                            } else {
                                adapter.addItem(areaList)
                            }

                            // 重置Area页面选中状态
                            setAdapterSelectedPosition(2, -1)

                            // 切换到Area页面
                            viewPager2?.setCurrentItem(2, isScroll)
                            // 重新设置City页面选中状态
                            postDelayed({
                                // Reapplies the city highlight 100 ms after the area page changes.
                                setAdapterSelectedPosition(1, clickItemPosition)
                            }, 100)
                        } else {
                            // 重新设置City页面选中状态
                            postDelayed({
                                // The highlight is scheduled even though the dialog is dismissed
                                // right after.
                                setAdapterSelectedPosition(1, clickItemPosition)
                            }, 100)
                            // 没有区县数据或者忽略区县，直接完成选择
                            // 回调
                            listener?.onSelected(getDialog(), province, city, area)
                            // Selection finishes at city level: the listener has received the
                            // province, the city and an empty area.
                            dismiss()
                        }
                    }
                }

                // Province and city are found by their stored names, and the area by its row index
                // in that city.
                2 -> {
                    // 区/县级
                    val provinceItem = provinceList.find { it.name == province }
                    val cityItem = provinceItem?.children?.find { it.name == city }
                    val areaItem = cityItem?.children?.get(clickItemPosition)

                    areaItem?.let {
                        area = it.name

                        // 设置Area页面选中状态
                        setAdapterSelectedPosition(2, clickItemPosition)

                        // Tab 2 takes the area name; no further tab is added, because area is the
                        // last level.
                        tabAdapter.setItem(2, it.name)

                        // 重新设置Area页面选中状态
                        postDelayed({
                            setAdapterSelectedPosition(2, clickItemPosition)
                        }, 100)

                        // 回调
                        listener?.onSelected(getDialog(), province, city, area)
                        // The listener is called before dismiss, with all three names set.
                        dismiss()
                    }
                }
            }
        }

        /**
         * [Runnable] 注册页面切换回调
         */
        override fun run() {
            // Runs 100 ms after the dialog is shown, through postDelayed from onShow.
            if (callback != null && viewPager2 != null) {
                viewPager2!!.registerOnPageChangeCallback(callback)
            }
        }

        /**
         * Only the close icon is handled; clicks on any other id are ignored.
         */
        @SingleClick
        override fun onClick(view: View) {
            val id = view.getId()

            if (id == R.id.iv_address_close) {
                if (listener != null) {
                    // onCancel is called before dismiss, so the listener sees the dialog while it
                    // is still showing.
                    listener!!.onCancel(getDialog())
                }
                dismiss()
                return
            }
        }

        /**
         * [TabAdapter.OnTabListener]
         */
        override fun onTabSelected(recyclerView: RecyclerView?, position: Int): Boolean {
            // Tapping a tab jumps the pager to the page with the same index; tab and page counts
            // are kept equal by selectedAddress.
            viewPager2?.setCurrentItem(position)
            return true
        }

        /**
         * [BaseDialog.OnShowListener]
         */
        override fun onShow(dialog: BaseDialog?) {
            // Registration is deferred by 100 ms instead of happening during the show callback.
            postDelayed(this, 100)
        }

        /**
         * [BaseDialog.OnDismissListener]
         */
        override fun onDismiss(dialog: BaseDialog?) {
            // Paired with run, so showing the dialog again registers the callback again without
            // duplicating it.
            if (callback != null && viewPager2 != null) {
                viewPager2!!.unregisterOnPageChangeCallback(callback)
            }
        }
    }

    /**
     * Adapter for one level's list, highlighting at most one row through selectedPosition.
     */
    class AddressAdapter(context: Context) : AppAdapter<AddressItem>(context) {

        // 选中的位置
        var selectedPosition: Int = -1
            set(selectedPosition) {
                // Only the old and new rows are refreshed, and -1 means none. For example, 3 to 5
                // refreshes rows 3 and 5, while -1 to 2 refreshes only row 2.
                val position = field
                field = selectedPosition
                if (position != -1) {
                    notifyItemChanged(position)
                }
                if (field != -1) {
                    notifyItemChanged(field)
                }
            }

        /**
         * Rows are plain TextViews built in code, with 20 by 10 dimension padding and no layout
         * inflation.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setTextColor(Color.BLACK)
                textSize = 14f
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    context.resources.getDimensionPixelSize(R.dimen.dp_20),
                    context.resources.getDimensionPixelSize(R.dimen.dp_10),
                    context.resources.getDimensionPixelSize(R.dimen.dp_20),
                    context.resources.getDimensionPixelSize(R.dimen.dp_10)
                )
            })
        }

        /**
         * Holds the row's TextView and colours it by comparing its position with the adapter's
         * selectedPosition.
         */
        inner class ViewHolder(itemView: View) : AppViewHolder(itemView) {
            private val mTextView: TextView by lazy { itemView as TextView }

            /**
             * The else branch resets the colours, because recycled rows may carry a previous
             * highlight.
             */
            override fun onBindView(position: Int) {
                mTextView.text = getItem(position)?.name
                if (position == selectedPosition) {
                    mTextView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.common_accent_color
                        )
                    )
                    mTextView.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.common_color_E9F9FF
                        )
                    )
                } else {
                    mTextView.setTextColor(Color.BLACK)
                    mTextView.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }

    /**
     * Pager adapter: each item is one level's list of AddressItem, shown as a page holding its own
     * inner RecyclerView.
     */
    private class RecyclerViewAdapter(context: Context) : AppAdapter<List<AddressItem>>(context) {

        // 回调对象
        private var listener: OnSelectListener? = null

        // ViewHolder映射，用于直接操作对应位置的ViewHolder
        val viewHolders = mutableMapOf<Int, ViewHolder>()

        /**
         * Holders are not recorded here; they enter viewHolders only when bound. The log shows the
         * page count, not a position.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val holder = ViewHolder()
            // 记录ViewHolder的创建
            Log.d("AddressDialog", "创建ViewHolder: position=${getCount()}")
            return holder
        }

        /**
         * Returns null until the page at that index has been bound at least once.
         */
        fun getViewHolder(position: Int): ViewHolder? {
            return viewHolders[position]
        }

        fun setOnSelectListener(listener: OnSelectListener?) {
            this.listener = listener
        }

        /**
         * Each page holder owns its RecyclerView and AddressAdapter, so highlight state is kept
         * per page.
         */
        inner class ViewHolder : AppViewHolder(RecyclerView(context)), BaseAdapter.OnItemClickListener {
            private val adapter: AddressAdapter

            init {
                val view = itemView as RecyclerView
                view.isNestedScrollingEnabled = true
                // ViewPager2 requires pages to fill it, so the page list uses MATCH_PARENT in both
                // directions.
                view.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                adapter = AddressAdapter(context)
                // Row clicks from the inner list come back to this holder's onItemClick.
                adapter.setOnItemClickListener(this)
                view.adapter = adapter
            }

            /**
             * setData replaces the page's rows. The holder is then stored under its position,
             * overwriting any holder bound there before.
             */
            override fun onBindView(position: Int) {
                val list = getItem(position)
                adapter.setData(list)
                // 保存ViewHolder映射
                viewHolders[position] = this
                // 记录ViewHolder的绑定
                Log.d("AddressDialog", "绑定ViewHolder: page=${position}, 数据项数=${list?.size}")
            }

            fun getAddressAdapter(): AddressAdapter {
                return adapter
            }

            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                if (listener != null) {
                    // Reports the page index from the layout position and the tapped row index to
                    // the Builder.
                    listener!!.onSelected(getLayoutPosition(), position)
                }
            }
        }

        /**
         * Implemented by Builder, which turns a page index and row index into a province, city or
         * area selection.
         */
        interface OnSelectListener {
            /**
             * 选择事件
             */
            fun onSelected(recyclerViewPosition: Int, clickItemPosition: Int)
        }
    }
}
