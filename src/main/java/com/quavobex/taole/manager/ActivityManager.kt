/*
 * Process-wide registry of live activities, filled by lifecycle callbacks once init registers it
 * with the Application. Each activity is added when created and removed when destroyed, so the
 * finish methods act on those still alive.
 */
package com.quavobex.taole.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Keeps the activities that are alive, so that they can be finished together. */
class ActivityManager private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Created eagerly with the class. init must run before getApplication, which throws while
         * the lateinit field is unset.
         */
        private val instance = ActivityManager()

        @JvmStatic
        fun getInstance(): ActivityManager = instance
    }

    private lateinit var application: Application

    private val activities = mutableListOf<Activity>()

    fun init(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    fun getApplication(): Application = application

    /** Finishes every activity of the given class. */
    fun finishActivity(clazz: Class<out Activity>) {
        // Matches the exact class, so subclasses of clazz are not finished. filter builds a new
        // list first, so removals during finishing cannot disturb the loop.
        activities.filter { it.javaClass == clazz }.forEach { it.finish() }
    }

    /** Finishes every activity except those of the given classes. */
    fun finishAllActivities(vararg keep: Class<out Activity>) {
        activities.filter { it.javaClass !in keep }.forEach { it.finish() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
