/*
 * Holds an audio file's name, size, modified time and optional directory.
 */
package com.example.ctrl891.model

data class AudioFile(
    val name: String,
    val size: Long,
    val lastModified: Long,
    val dir: String?
)
