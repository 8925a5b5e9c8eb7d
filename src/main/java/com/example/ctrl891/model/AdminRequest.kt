/*
 * Wraps a single command string for an administrative request.
 */
package com.example.ctrl891.model

data class AdminRequest(
    val cmd: String
)
