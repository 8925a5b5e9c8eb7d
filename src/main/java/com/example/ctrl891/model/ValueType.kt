package com.example.ctrl891.model

// some tx commands do not have a value at all, just a command
// some tx have normal int value,
// some tx have a bool value,
// some tx have bool value inverted,
// some tx have string value
// some tx have custom new of command, possibly compined with other command
enum class ValueType {
    /**
     * Reordering constants changes their ordinal values, which matters wherever ordinals are
     * compared or stored.
     */
    INT, INT_MAPPED, INT_MAPPED_INT, BOOL, BOOL_INVERSE, STRING, CUSTOM, MENU, NONE
}
