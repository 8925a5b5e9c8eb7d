/*
 * Plain data holder for a port's system name, path, location and two descriptions.
 */
package com.example.ctrl891.model

data class PortInfo(
    val systemPortName: String,
    val systemPortPath: String,
    val portLocation: String,         // fysieke locatie
    val portDescription: String,      // korte beschrijving
    val descriptivePortName: String  // uitgebreider
)
