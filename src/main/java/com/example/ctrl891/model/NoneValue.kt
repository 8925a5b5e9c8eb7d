/*
 * Implements CatCommand with nothing but the cmd string.
 */
package com.example.ctrl891.model

data class NoneValue(
    override val cmd: String
) : CatCommand
