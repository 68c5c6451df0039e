/*
 * Provides an empty title-bar screen inside CopyActivity that inflates copy_fragment and reverses
 * the base status bar setting. View and data setup do nothing.
 */
package com.quavobex.taole.ui.fragment

import com.quavobex.taole.R
import com.quavobex.taole.app.TitleBarFragment
import com.quavobex.taole.ui.activity.other.CopyActivity

class CopyFragment : TitleBarFragment<CopyActivity>() {

    companion object {

        fun newInstance(): CopyFragment {
            return CopyFragment()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.copy_fragment
    }

    override fun initView() {


    }

    override fun initData() {

    }


    override fun isStatusBarEnabled(): Boolean {
        // 使用沉浸式状态栏
        return !super.isStatusBarEnabled()
    }



}
