/*
 * Orders product detail entries by sort value, largest first, by passing the second entry's sort
 * before the first's.
 */
package com.quavobex.taole.ui.activity.mall

import com.quavobex.taole.http.api.product.NewProductApi

class ProductDetailSortDescendingComparator<T> : Comparator<NewProductApi.ProductDetail> {
    override fun compare(o1: NewProductApi.ProductDetail, o2: NewProductApi.ProductDetail): Int {
        return compareValues(o2.sort, o1.sort)
    }
}
