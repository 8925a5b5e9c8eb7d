/*
 * Holds the program's settings. They are loaded from settings.json in the working directory at
 * init and written back after every update. The service also logs and exposes the build version.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.SettingsCmd
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import mu.KotlinLogging
import org.springframework.boot.info.BuildProperties
import org.springframework.stereotype.Service

/**
 * Keeps the settings in settings.json in the working directory, and the build's version.
 */
@Service
class CoreService(buildProperties: BuildProperties, val objectMapper: ObjectMapper) {
    private val logger = KotlinLogging.logger {}

    val buildNr: String = buildProperties.version
    val path = "settings.json"
    /**
     * These defaults apply until init reads the file.
     */
    var settings = SettingsCmd(systemPortName = null, reconnect = false, callsign = null)

    fun init() {
        logger.info("build $buildNr")
        try {
            val file = File(path)
            // A missing file is first written with the current defaults and then read back.
            if (!file.exists()) writeSettings()
            logger.info("read settings json " + file.absolutePath)
            // On any failure the current settings stay and only a warning is logged.
            settings = objectMapper.readValue(file, SettingsCmd::class.java)
        } catch (ex: Exception) {
            logger.warn("settings json load error")
        }
    }

    // Fields left null in params keep their stored value.
    fun updateSettings(params: SettingsCmd) {
        // Example: with stored callsign "A", params carrying only reconnect true keep "A" and set
        // reconnect to true.
        settings = SettingsCmd(
            systemPortName = params.systemPortName ?: settings.systemPortName,
            reconnect = params.reconnect ?: settings.reconnect,
            callsign = params.callsign ?: settings.callsign
        )
        // A write failure propagates to the caller after settings has already changed.
        writeSettings()
    }

    fun writeSettings() {
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(File(path), settings)
    }

    fun getComPortName() = settings.systemPortName
}
