package com.example.ctrl891.model

/** rigctld status notification. */
data class CAT_RIGCTL(
    override val cmd: String = "CAT_RIGCTL",
    val connected: Boolean? = false,
    val enabled: Boolean? = false,
    val pollingEnabled: Boolean? = false,
    val syncEnabled: Boolean? = false
) : CatCommand
