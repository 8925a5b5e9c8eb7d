/*
 * A CatCommand variant that holds only optional message text, null by default.
 */
package com.example.ctrl891.model

data class CAT_GENERIC_MESSAGE  (
    override val cmd: String = "CAT_GENERIC_MESSAGE",
    val text: String? = null
) : CatCommand
