/*
 * Snapshot of the port name (nullable), connection and reconnect flags, and build number.
 */
package com.example.ctrl891.model

data class StateInfo (
    val systemPortName : String?,
    val connected: Boolean,
    val reconnect: Boolean,
    val buildNr: String,
    )
