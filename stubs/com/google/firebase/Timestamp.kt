// Replacement for Firebase's Timestamp, which can't be had here: a point in time, as the Firestore
// replacement in stubs/ stores for FieldValue.serverTimestamp().
package com.google.firebase

import java.util.Date

class Timestamp(private val date: Date) : Comparable<Timestamp> {
    fun toDate(): Date = Date(date.time)

    override fun compareTo(other: Timestamp) = date.compareTo(other.date)

    companion object {
        @JvmStatic
        fun now() = Timestamp(Date())
    }
}
