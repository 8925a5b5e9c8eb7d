/*
 * Wraps a single required Long time value as a CatCommand.
 */
package com.example.ctrl891.model

data class CAT_TIME(
    override val cmd: String = "CAT_TIME",
    val time: Long
) : CatCommand
