/*
 * Models a coupon that can be passed between Android components as a Parcelable. It turns the raw
 * fields into display text for the discount, the spending threshold and the expiry date, and
 * decides whether the coupon can be used. Money fields are in cents (分), and endTime is in epoch
 * milliseconds, with 0 meaning the coupon never expires. The parcel reader and writer must keep
 * the same field order.
 */
package com.quavobex.taole.http.model

import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class CouponBean(
    val id: String = "",
    val name: String = "",
    val type: Int = 1, // 1:满减券, 2:折扣券, 3:包邮券
    val discountAmount: Long = 0, // 优惠金额，单位：分
    val discountRate: Int = 100, // 折扣率，除以10即为折数，如85表示8.5折
    val thresholdAmount: Long = 0, // 门槛金额，单位：分，0表示无门槛
    val startTime: Long = 0, // 开始时间戳
    val endTime: Long = 0, // 结束时间戳，0表示长期有效
    val isAvailable: Boolean = true, // 是否可用
    val status: Int = 0, // 状态
    val description: String = "" // 优惠券描述
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<CouponBean> {
        override fun createFromParcel(parcel: Parcel): CouponBean {
            // Arguments are read in exactly the order writeToParcel writes them. A change to one
            // side without the other shifts every later field.
            return CouponBean(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<CouponBean?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * 获取格式化的优惠信息
     */
    fun getFormattedDiscountText(): String {
        return when (type) {
            1 -> {
                // For example, 1550 cents becomes 15.5 and is printed with no decimals, rounded
                // half up, as "¥16".
                val amount = String.format("%.0f", discountAmount / 100.0)
                "¥$amount"
            }
            2 -> {
                val rate = discountRate.toDouble()
                // For example, a discountRate of 85 becomes 8.5 and is shown as "8.5折".
                val discount = String.format("%.1f", rate / 10.0)
                "${discount}折"
            }
            // A free-shipping coupon has no amount to show. Unknown types fall through to an empty
            // string.
            3 -> "免邮"
            else -> ""
        }
    }

    /**
     * 获取门槛信息
     */
    fun getThresholdText(): String {
        // For example, a threshold of 9900 cents is shown as "满¥99可用". A value of zero or less
        // counts as no threshold.
        return if (thresholdAmount > 0) {
            val threshold = String.format("%.0f", thresholdAmount / 100.0)
            "满¥${threshold}可用"
        } else {
            "无门槛"
        }
    }

    /**
     * 获取有效期信息
     */
    fun getValidityText(): String {
        return if (endTime > 0) {
            // A new formatter is made on each call. It uses the default locale and time zone, so
            // the shown day can change with the device's settings.
            val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
            val date = Date(endTime)
            "有效期至${sdf.format(date)}"
        } else {
            "长期有效"
        }
    }

    /**
     * 判断是否过期
     */
    fun isExpired(): Boolean {
        // An endTime of 0 never expires. Otherwise the coupon expires only once the current time
        // is strictly past endTime.
        return endTime > 0 && System.currentTimeMillis() > endTime
    }

    /**
     * 判断是否满足使用条件
     */
    fun canUse(orderAmount: Long): Boolean {
        // All three checks must pass. orderAmount is in cents, and an order exactly equal to the
        // threshold qualifies.
        return isAvailable && !isExpired() && orderAmount >= thresholdAmount
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeInt(type)
        parcel.writeLong(discountAmount)
        parcel.writeInt(discountRate)
        parcel.writeLong(thresholdAmount)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        // The Boolean is stored as 1 or 0, and createFromParcel reads any nonzero value back as
        // true.
        parcel.writeInt(if (isAvailable) 1 else 0)
        parcel.writeInt(status)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }
}
