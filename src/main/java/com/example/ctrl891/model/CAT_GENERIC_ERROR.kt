/*
 * A CatCommand variant that holds only optional error text, null by default.
 */
package com.example.ctrl891.model

data class CAT_GENERIC_ERROR(
    override val cmd: String = "CAT_GENERIC_ERROR",
    val errorText: String? = null
) : CatCommand
