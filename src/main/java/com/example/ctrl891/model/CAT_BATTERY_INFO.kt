/*
 * Holds battery capacity and uptime figures under the command name CAT_BATTERY_INFO; every field
 * is var, and the optional ones start as null.
 */
package com.example.ctrl891.model

data class CAT_BATTERY_INFO(
    override val cmd: String = "CAT_BATTERY_INFO",
    var timestamp: Long,
    var capacityTotal: Int,
    var capacityUsed: Int,
    var capacityUsedTx: Int? = null,
    var uptime: Long,
    var uptimeTx: Long,
    var percentageRemaining: Int? = null,
    var uptimeString: String? = null,
    var uptimeTxString: String? = null
) : CatCommand
