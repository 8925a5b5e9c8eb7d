package com.example.ctrl891.model

import kotlinx.serialization.Serializable

/**
 * One QSO as LogService writes it; timestamp in ms, freq in Hz.
 */
@Serializable
data class LogEntry(
    val timestamp: Long,
    val call: String,
    val mode: String,
    val rst_sent: String,
    val rst_rcvd: String,
    val band: String,
    val freq: Long,
    val comment: String = "",
    val name: String = "",
    val tx_pwr: String = ""
)
