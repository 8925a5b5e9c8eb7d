/*
 * Classifies a menu entry as NOMINAL or RANGE, as read through MenuEntry.etype.
 */
package com.example.ctrl891.model

enum class MenuEntryType {
    NOMINAL, RANGE
}
