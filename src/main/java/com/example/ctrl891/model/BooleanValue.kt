/*
 * Pairs a command name with a nullable enabled flag, null by default.
 */
package com.example.ctrl891.model

data class BooleanValue(
    override val cmd: String,
    val enabled: Boolean? = null
) : CatCommand
