/*
 * Holds a minimum and maximum price as floats and lets them be passed between Android components
 * as a Parcelable. Nothing checks that minPrice is at most maxPrice.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 价格范围Bean类
 */
data class PriceRange(
    val minPrice: Float = 0f,       // 最低价格
    val maxPrice: Float = 0f        // 最高价格
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PriceRange> = Creator()
    }

    class Creator : Parcelable.Creator<PriceRange> {
        override fun createFromParcel(parcel: Parcel): PriceRange {
            return PriceRange(
                parcel.readFloat(),
                parcel.readFloat()
            )
        }

        override fun newArray(size: Int): Array<PriceRange?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * minPrice is written before maxPrice; createFromParcel reads them positionally in that order,
     * so swapping these lines would swap the bounds.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(minPrice)
        parcel.writeFloat(maxPrice)
    }

    override fun describeContents(): Int {
        return 0
    }
}
