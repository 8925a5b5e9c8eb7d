/*
 * Wraps a single command string so it satisfies the CatCommand interface.
 */
package com.example.ctrl891.model

data class CatCommandValue(
    override val cmd: String
) : CatCommand
