/*
 * A timestamped list of LogEntry, serializable as one document.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class Logbook(
    val timestamp: Long,
    val entries: List<LogEntry>
)
