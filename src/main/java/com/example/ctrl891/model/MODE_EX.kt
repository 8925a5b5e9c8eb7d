/*
 * Describes one operating mode as a CAT command: its id, three label variants, and sideband
 * strings with and without auto.
 */
package com.example.ctrl891.model

data class MODE_EX(
    override val cmd: String = "MODE_EX",
    val modeId: String,
    val label: String,
    val labelNoSideband: String,
    val labelFlrig: String,
    val sideband: String,
    val sidebandWithAuto: String
) : CatCommand
