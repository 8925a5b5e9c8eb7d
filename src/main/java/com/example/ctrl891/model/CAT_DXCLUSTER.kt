/*
 * Pairs a required connected flag with an optional DxEntry and optional error text.
 */
package com.example.ctrl891.model

data class CAT_DXCLUSTER(
    override val cmd: String = "CAT_DXCLUSTER",
    val connected: Boolean,
    val entry: DxEntry? = null,
    val errorText: String? = null,
) : CatCommand
