package com.example.ctrl891.service

import kotlinx.serialization.Serializable

/**
 * Persistable battery counters; times in ms, capacities in mAh.
 */
@Serializable
data class BatteryStats (
    var timestamp: Long, // in ms from system
    var capacityTotal : Int, // mah
    var capacityUsed : Int, // mah
    var uptime: Long, // in ms
    var uptimeTx: Long // in ms
)
