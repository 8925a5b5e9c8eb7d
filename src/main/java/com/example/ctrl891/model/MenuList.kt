/*
 * Wraps an ordered list of menu names; data class equality compares the lists element by element.
 */
package com.example.ctrl891.model

data class MenuList (
    val names: List<String>
)
