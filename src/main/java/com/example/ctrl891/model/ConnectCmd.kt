/*
 * Holds the system port name as a single-field connection command.
 */
package com.example.ctrl891.model

data class ConnectCmd(
    val systemPortName: String
)
