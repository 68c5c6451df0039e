/*
 * Orders product items by price from highest to lowest by reversing the compareValues arguments.
 */
package com.quavobex.taole.ui.activity.mall

import com.quavobex.taole.ui.adapter.ProductItem

class PriceDescendingComparator<T> : Comparator<ProductItem> {
    override fun compare(o1: ProductItem, o2: ProductItem): Int = compareValues(o2.price, o1.price)
}
