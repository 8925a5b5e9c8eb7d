/*
 * Holds a CatCommand's frequency, mode and clarifier state, with cmd defaulting to "INFORMATION".
 */
package com.example.ctrl891.model

data class IF(
    override val cmd: String = "INFORMATION",
    val freq: Int,
    val mode: String,
    val clar: Boolean,
    val clarFreq: Int
): CatCommand
