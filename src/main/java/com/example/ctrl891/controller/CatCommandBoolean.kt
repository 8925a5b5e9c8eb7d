/*
 * Request body that pairs a CAT command name with an on/off flag.
 */
package com.example.ctrl891.controller

data class CatCommandBoolean(
    val cmd: String,
    val enabled: Boolean
)
