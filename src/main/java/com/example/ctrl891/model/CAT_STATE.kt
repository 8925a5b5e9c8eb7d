/*
 * Carries two required flags, connected and identified, which have no defaults.
 */
package com.example.ctrl891.model

data class CAT_STATE(
    override val cmd: String = "CAT_STATE",
    val connected: Boolean,
    val identified: Boolean
) : CatCommand
