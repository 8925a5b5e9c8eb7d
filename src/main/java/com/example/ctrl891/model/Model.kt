/*
 * Top-level string markers for connected and disconnected, each value starting with an underscore.
 */
package com.example.ctrl891.model

val CAT_CONNECTED = "_connected"

val CAT_DISCONNECTED = "_disconnected"
