/*
 * A CatCommand pairing its command string with a plain string value.
 */
package com.example.ctrl891.model

data class StringValue(override val cmd: String, val value: String) : CatCommand
