/*
 * Finds the CatCommandList entry whose name matches exactly, or null when none does.
 */
package com.example.ctrl891.model

object CatCommandsOPs {
    fun getCatCommand(name: String): CatCommandList? {
       return CatCommandList.values().firstOrNull { it.name == name }
    }
}
