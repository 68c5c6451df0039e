/*
 * Orders product items by price from lowest to highest.
 */
package com.quavobex.taole.ui.activity.mall

import com.quavobex.taole.ui.adapter.ProductItem

class PriceAscendingComparator<T> : Comparator<ProductItem> {
    override fun compare(o1: ProductItem, o2: ProductItem): Int = compareValues(o1.price, o2.price)
}
