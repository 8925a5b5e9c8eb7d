/*
 * Request body that pairs a CAT command name with an integer value.
 */
package com.example.ctrl891.controller

data class CatCommandInt(
    val cmd: String,
    val value: Int
)
