/*
 * Holds a CatCommand's enabled flag and value, with cmd defaulting to "IF_SHIFT".
 */
package com.example.ctrl891.model

data class IF_SHIFT(
    override val cmd: String = "IF_SHIFT",
    val enabled: Boolean,
    val value: Int
): CatCommand
