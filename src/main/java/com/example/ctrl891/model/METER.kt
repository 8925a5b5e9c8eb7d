/*
 * Carries one meter reading: a nullable meter type and its integer value.
 */
package com.example.ctrl891.model

data class METER(
    override val cmd: String = "METER",
    val type: METER_TYPE?,
    val value: Int
) : CatCommand
