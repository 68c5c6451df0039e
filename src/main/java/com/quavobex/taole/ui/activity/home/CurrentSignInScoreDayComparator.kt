/*
 * Sorts sign-in rules in ascending day order for the current sign-in score display.
 */
package com.quavobex.taole.ui.activity.home

class CurrentSignInScoreDayComparator : Comparator<TaskCenterActivity.SignInRule> {
    override fun compare(first: TaskCenterActivity.SignInRule, second: TaskCenterActivity.SignInRule): Int {
        // Equal days return 0, so a stable sort keeps their input order.
        return compareValues(first.day, second.day)
    }
}
