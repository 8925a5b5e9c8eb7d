/*
 * CatCommand carrying an integer value plus an optional enabled flag that defaults to null.
 */
package com.example.ctrl891.model

data class IntBooleanValue(
    override val cmd: String,
    val value: Int,
    val enabled: Boolean? = null,
) : CatCommand
