/*
 * Bundles port name, reconnect flag and callsign; each may be null independently.
 */
package com.example.ctrl891.model

data class SettingsCmd(
    val systemPortName: String?,
    val reconnect: Boolean?,
    val callsign: String?
)
