/*
 * Request body that pairs a CAT command name with a text value.
 */
package com.example.ctrl891.controller

data class CatCommandString(
    val cmd: String,
    val value: String
)
