/*
 * Holds one score-claim record and converts it to and from an Android Parcel so it can be passed
 * between components. writeToParcel and CREATOR.createFromParcel must handle the fields in the
 * same order. The nullable day count is stored as a flag followed by an optional int. Computed
 * properties turn the numeric status and kind codes into display text.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 积分记录项目
 */
data class ScoreRecordBean(
    val id: Int = 0,
    val activityId: String = "",
    val activityKind: Int = 0,
    val blindboxId: String? = null,
    val claimStatus: Int = 0, // 0=未领取, 1=已领取
    val claimTime: String = "",
    val claimedScore: Int = 0,
    val commodityId: String? = null,
    val consecutiveDays: Int? = null,
    val remark: String = "",
    val userId: String = ""
) : Parcelable {

    // 辅助方法
    val claimStatusText: String
        get() = when (claimStatus) {
            // Any code other than 0 or 1 falls through to the unknown label.
            0 -> "未领取"
            1 -> "已领取"
            else -> "未知"
        }

    val activityKindText: String
        get() = when (activityKind) {
            // Only kinds 1 to 4 get their own label; any other value, including the default 0,
            // shows as other activity.
            1 -> "签到活动"
            2 -> "浏览活动"
            3 -> "购买活动"
            4 -> "分享活动"
            else -> "其他活动"
        }

    val isClaimed: Boolean
        get() = claimStatus == 1

    /**
     * Only status 0 is claimable, so an unknown status counts as neither claimed nor claimable.
     */
    fun canClaim(): Boolean = claimStatus == 0

    /**
     * With claimedScore 5 this gives "+5积分".
     */
    val formattedScore: String
        get() = "+${claimedScore}积分"

    val formattedTime: String
        get() {
            // 返回原始时间
            return claimTime
        }

    /**
     * This write order is the parcel format: createFromParcel reads the same eleven fields in this
     * sequence, so adding or reordering a field means changing both sides.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(activityId)
        parcel.writeInt(activityKind)
        parcel.writeString(blindboxId)
        parcel.writeInt(claimStatus)
        parcel.writeString(claimTime)
        parcel.writeInt(claimedScore)
        parcel.writeString(commodityId)
        // 可空值：先写标记（0=null, 1=有值），有值时再写数值
        if (consecutiveDays == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(consecutiveDays)
        }
        parcel.writeString(remark)
        parcel.writeString(userId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ScoreRecordBean> {
        override fun createFromParcel(parcel: Parcel): ScoreRecordBean {
            // The non-null string fields are read with !!, so a null string in those slots throws
            // instead of building a record. The day-count flag decides whether a second int is
            // read: reading 1 then 7 gives consecutiveDays 7, and reading 0 gives null.
            return ScoreRecordBean(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ScoreRecordBean?> {
            return arrayOfNulls(size)
        }
    }
}
