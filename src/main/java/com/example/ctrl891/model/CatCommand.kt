package com.example.ctrl891.model

/** Sealed base type for all CAT commands. */
sealed interface CatCommand {
    /**
     * Each implementation defaults this to its own class name, keeping values distinct.
     */
    val cmd: String
}
