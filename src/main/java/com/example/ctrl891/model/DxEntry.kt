/*
 * Holds one spot as an immutable value; type, DXCC and SOTA details are optional and default to
 * null.
 */
package com.example.ctrl891.model

data class DxEntry(
    val spotter: String,
    val dx: String,
    val text: String,
    val timeString: String?,
    val locator: String,
    val timestamp: Long,
    val freq: Long,
    val type: String? = null,
    val dx_dxcc: DXCC? = null,
    val spotter_dxcc: DXCC? = null,
    val sota: SotaEntry? = null
)
