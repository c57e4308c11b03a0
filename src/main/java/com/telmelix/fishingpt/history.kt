package com.telmelix.fishingpt

import com.google.firebase.Timestamp

/**
 * One "lichsu" entry of a transfer: the other player's id, the signed amount and the server time.
 * Every field has a default, so history() and toObject can build it with no arguments.
 */
data class history(
    var id: String = "",
    var money: String = "",
    var time: Timestamp = Timestamp.now()
)
