/*
 * Holds a required mode and side, both as plain strings.
 */
package com.example.ctrl891.model

data class ModeRequest(
    val mode: String,
    val side: String
)
