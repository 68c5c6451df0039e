/*
 * Keeps a main view enabled only while every registered TextView holds at least one character. The
 * builder collects the inputs and the main view. build creates the manager, attaches it as a text
 * watcher to each input and sets the initial state at once. After each edit, afterTextChanged
 * re-runs the check over all inputs.
 */
package com.quavobex.taole.manager

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/**
 * Enables a main view (such as a submit button) only while every added input holds text.
 * Usage: InputTextManager.with(activity).addView(input1).addView(input2).setMain(button).build()
 */
class InputTextManager private constructor(private val mainView: View) : TextWatcher {

    companion object {
        fun with(activity: Activity): Builder = Builder(activity)
    }

    private val views = mutableListOf<TextView>()

    private fun addViews(list: List<TextView>) {
        views.addAll(list)
        // Every input shares this one watcher, so an edit to any of them re-checks all of them.
        list.forEach { it.addTextChangedListener(this) }
        notifyChanged()
    }

    /** Re-checks the inputs and enables or disables the main view. */
    fun notifyChanged() {
        // With no inputs, all() is true, so the main view is enabled.
        mainView.isEnabled = views.all { it.text.toString().isNotEmpty() }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        notifyChanged()
    }

    class Builder internal constructor(private val activity: Activity) {

        private val views = mutableListOf<TextView>()
        private var mainView: View? = null

        /** Adds an input; null views are skipped. */
        fun addView(view: TextView?): Builder {
            if (view != null) {
                views.add(view)
            }
            return this
        }

        fun setMain(view: View): Builder {
            mainView = view
            return this
        }

        fun build(): InputTextManager {
            // Without a main view there is nothing to enable, so build fails at once.
            val main = mainView ?: throw IllegalStateException("setMain() must be called before build()")
            val manager = InputTextManager(main)
            manager.addViews(views)
            return manager
        }
    }
}
