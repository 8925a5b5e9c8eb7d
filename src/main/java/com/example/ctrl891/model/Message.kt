/*
 * Serializable envelope for an optional CAT command with a mutable id; timestamp defaults to
 * construction time in milliseconds.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val timestamp: Long = System.currentTimeMillis(),
    var id: String? = null,
    val cat: CatCommand? = null
)
