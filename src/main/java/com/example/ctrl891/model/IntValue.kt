/*
 * CatCommand carrying only its command string and a single integer value.
 */
package com.example.ctrl891.model

data class IntValue(
    override val cmd: String,
    val value: Int,
) : CatCommand
