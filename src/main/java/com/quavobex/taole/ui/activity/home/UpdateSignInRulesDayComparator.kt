/*
 * Compares sign-in rules by day, giving the ascending order used when rules are updated.
 */
package com.quavobex.taole.ui.activity.home

class UpdateSignInRulesDayComparator  : Comparator<TaskCenterActivity.SignInRule>{
    override fun compare(first: TaskCenterActivity.SignInRule, second: TaskCenterActivity.SignInRule): Int {
        // Ties on day return 0.
        return compareValues(first.day, second.day)
    }
}
