/*
 * Orders product items by their sort value, largest first, by swapping the compareValues
 * arguments.
 */
package com.quavobex.taole.ui.activity.mall

import com.quavobex.taole.ui.adapter.ProductItem

class ProductItemSortDescendingComparator<T> : Comparator<ProductItem> {
    override fun compare(o1: ProductItem, o2: ProductItem): Int {
        return compareValues(o2.sort, o1.sort)
    }
}
