/*
 * A CatCommand whose cmd defaults to "WIDTH", carrying an on/off flag and integer value.
 */
package com.example.ctrl891.model

data class WIDTH(override val cmd: String = "WIDTH"
                 ,val enabled: Boolean
                 ,val value:Int) : CatCommand
