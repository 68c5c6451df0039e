/*
 * Orders home banner beans by sort value, largest first, by comparing the second bean's sort
 * against the first's.
 */
package com.quavobex.taole.ui.activity.mall

import com.quavobex.taole.http.api.home.HomeBannerApi

class BannerSortDescendingComparator<T> : Comparator<HomeBannerApi.Bean> {
    override fun compare(o1: HomeBannerApi.Bean, o2: HomeBannerApi.Bean): Int {
        return compareValues(o2.sort, o1.sort)
    }
}
