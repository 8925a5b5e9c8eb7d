/*
 * Carries four nullable flags for connection, enabled, polling and sync state, each of which may
 * be null.
 */
package com.example.ctrl891.model

data class RigctlCmd(
    val connected: Boolean?,
    val enabled: Boolean?,
    val pollingEnabled: Boolean?,
    val syncEnabled: Boolean?
)
