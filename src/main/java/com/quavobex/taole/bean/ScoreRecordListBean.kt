/*
 * Holds one page of score records with its paging counters. It is parceled by writing the list
 * length, then each record through ScoreRecordBean's own parcel code, then the four counters.
 * Helper properties derive paging state and per-page totals from the list.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 积分记录列表Bean
 */
data class ScoreRecordListBean(
    val claimRecord: List<ScoreRecordBean> = emptyList(),
    val page: Int = 1,
    val pages: Int = 1,
    val perPage: Int = 30,
    val total: Int = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The size prefix tells createFromParcel how many records to read before the counters;
        // without it the reader could not tell where the list ends.
        parcel.writeInt(claimRecord.size)
        claimRecord.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(page)
        parcel.writeInt(pages)
        parcel.writeInt(perPage)
        parcel.writeInt(total)
    }

    override fun describeContents(): Int = 0

    // 辅助方法
    fun hasMoreData(): Boolean = page < pages

    /**
     * On page 2 of 5 this gives 3; on the last page it returns the same page instead of going past
     * pages.
     */
    val nextPage: Int
        get() = if (hasMoreData()) page + 1 else page

    val isEmpty: Boolean
        get() = claimRecord.isEmpty()

    /**
     * Counts only the records held in this page, not across total.
     */
    val unclaimedCount: Int
        get() = claimRecord.count { it.claimStatus == 0 }

    val claimedCount: Int
        get() = claimRecord.count { it.claimStatus == 1 }

    /**
     * Sums claimedScore over every record whatever its claim status; records worth 5 and 10 give
     * 15.
     */
    val totalScore: Int
        get() = claimRecord.sumOf { it.claimedScore }

    companion object CREATOR : Parcelable.Creator<ScoreRecordListBean> {
        override fun createFromParcel(parcel: Parcel): ScoreRecordListBean {
            val size = parcel.readInt()
            // Each record is read in place from the shared parcel, so the four counters can only
            // be read after all size records.
            val list = ArrayList<ScoreRecordBean>(size)
            repeat(size) {
                list.add(ScoreRecordBean.createFromParcel(parcel))
            }
            return ScoreRecordListBean(
                list,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ScoreRecordListBean?> {
            return arrayOfNulls(size)
        }
    }
}
