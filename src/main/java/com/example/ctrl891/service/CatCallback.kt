/*
 * Receives incoming CAT fields and connection or identification state changes.
 */
package com.example.ctrl891.service

interface CatCallback {
    fun processCatIn(x : List<String>)
    fun connectionState(connected: Boolean, identified: Boolean = false)
}
