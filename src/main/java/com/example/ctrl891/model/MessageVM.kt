/*
 * Serializable message record whose timestamp defaults to the creation time in epoch milliseconds;
 * id and cat stay null unless given.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageVM (
    val timestamp: Long = System.currentTimeMillis(),

    val id: String? = null,

    val cat: CatCommand? = null
)
