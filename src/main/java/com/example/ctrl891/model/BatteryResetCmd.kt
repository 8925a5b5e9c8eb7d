/*
 * Carries one nullable total capacity value for a battery reset command.
 */
package com.example.ctrl891.model

data class BatteryResetCmd(
    val capacityTotal: Int?
)
