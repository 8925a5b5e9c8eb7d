/*
 * Enums implement value so that valueOf can find a constant by its integer.
 */
package com.example.ctrl891.model

interface IndexedEnum {
    val value: Int

    companion object {

        inline fun <reified T : IndexedEnum> valueOf(value: Int): T? {
            // Yields null if T is not an enum or no constant matches; the first match wins.
            return T::class.java.takeIf { it.isEnum }?.enumConstants?.find {
                it.value == value
            }
        }
    }
}
