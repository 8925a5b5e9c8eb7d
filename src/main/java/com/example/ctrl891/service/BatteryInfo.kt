package com.example.ctrl891.service

import kotlinx.serialization.Serializable

/**
 * Persistable battery counters; times in ms, capacities in mAh.
 */
@Serializable
data class BatteryInfo (
    var timestamp: Long, // in ms from system
    var capacityTotal : Int, // mah
    var capacityUsed : Int, // mah
    var capacityUsedTx : Int, // mah
    var uptime: Long, // in ms
    var uptimeTx: Long, // in ms
    var percentageRemaining: Int? = null,
    var uptimeString: String? = null,
    var uptimeTxString: String? = null
)
