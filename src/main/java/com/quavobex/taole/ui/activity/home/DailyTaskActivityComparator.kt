/*
 * Orders score activities by a fixed rank read from their names. Names with the three listed
 * fragments come first, in that order, and every other name follows.
 */
package com.quavobex.taole.ui.activity.home

import com.quavobex.taole.http.api.score.GetScoreActivityApi

class DailyTaskActivityComparator :Comparator<GetScoreActivityApi.Bean>{
    override fun compare(first: GetScoreActivityApi.Bean, second: GetScoreActivityApi.Bean): Int {
        // A null name becomes empty, matches no fragment and ranks 4. The first fragment that
        // matches decides the rank.
        val firstRank = (first.activityName ?: "").let {
            when {
                it.contains("浏览领积分") -> 1
                it.contains("购买领积分") -> 2
                it.contains("10连抽领积分") -> 3
                else -> 4
            }
        }
        val secondRank = (second.activityName ?: "").let {
            when {
                it.contains("浏览领积分") -> 1
                it.contains("购买领积分") -> 2
                it.contains("10连抽领积分") -> 3
                else -> 4
            }
        }
        // Two items with the same rank compare as 0.
        return compareValues(firstRank, secondRank)
    }
}
