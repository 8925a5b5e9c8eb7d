/*
 * Shared model helpers: marker objects, zero-argument getter aliases, two-field holders, a
 * fallback handler and SSB width values.
 */
package com.example.ctrl891.model

object ValueClassNum
object ValueClassString
object ValueClassMap
typealias PropertyNum=()->Int
typealias PropertyString=()->String
typealias PropertyMap=()->String
data class NC2<K,V>(val cmd:K, val num:V)
data class SC2<K,V>(val cmd:K, val str:V)
data class MC2<K,V>(val cmd:K, val map:V)

/**
 * Fallback that turns an unmatched command into an UnknownCatCmd carrying the command text.
 */
val emptyHandler={ cmd:String->UnknownCatCmd(value = "No Handler found : $cmd") }


val WIDTH_DEFAULT_SSB_WIDE=2400
val WIDTH_DEFAULT_SSB_NARROW=1500
/**
 * Holds twenty-two widths; index 0 is 1500, equal to the narrow default.
 */
val WIDTH_LIST_SSB= listOf(
   1500, 200, 400, 600, 850, 1100, 1350, 1500, 1650, 1800, 1950, 2100,
   2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900, 3000, 3200)
