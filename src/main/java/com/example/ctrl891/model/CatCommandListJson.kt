/*
 * Serializable description of one command: code, value type, digit count, min/max range and
 * optional lookup maps.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class CatCommandListJson(
     val code: String,
     val type: ValueType,
     val digits: Int=1,
     val min: Int=0,
     val max: Int=0,
     val map: Map<Int, String>?=null,
     val mapInt: Map<Int, Int>? = null,
)
