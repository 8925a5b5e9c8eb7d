/*
 * A CatCommand holding a raw string; cmd defaults to "UnknownCatCmd", so only value is required.
 */
package com.example.ctrl891.model

data class UnknownCatCmd(override val cmd: String = "UnknownCatCmd", val value: String): CatCommand
