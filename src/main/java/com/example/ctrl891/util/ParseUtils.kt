/*
 * Cuts fields out of fixed-position strings by 1-based inclusive positions and converts them to
 * text, Int or Boolean.
 */
package com.example.ctrl891.util

// Positions are 1-based; an end position is inclusive.
object ParseUtils {

    /**
     * Drops the first two characters, so "AB123" gives "123".
     */
    fun substring(s: String) = s.substring(2)
    fun substringNumber(s: String) = s.substring(2).toInt()

    /**
     * offset is a 1-based start, so the default 2 skips one character.
     */
    fun substringNumberOffset(s: String, offset: Int = 2) = s.substring(offset-1).toInt()


    fun substring(s: String, start: Int, end: Int) = s.substring(start - 1, end)
    fun substringNumber(s: String, start: Int, end: Int) = s.substring(start - 1, end).toInt()
    /**
     * Reads one character: any digit but 0 is true, and a non-digit throws NumberFormatException.
     */
    fun substringBoolean(s: String, position: Int) = s.substring(position - 1, position).toInt() != 0
    fun substringBooleanToEnd(s: String, position: Int) = s.substring(position - 1).toInt() != 0
}
