/*
 * Reacts only to port-disconnected events and logs the port's system name. jSerialComm calls it
 * for the event kinds that getListeningEvents returns.
 */
package com.example.ctrl891.service

import com.fazecast.jSerialComm.SerialPort
import com.fazecast.jSerialComm.SerialPortDataListener
import com.fazecast.jSerialComm.SerialPortEvent
import mu.KotlinLogging

/**
 * Logs when the open port goes away; reading stays with SerialService.readLoop.
 */
class SerialPortDisconnectListener : SerialPortDataListener {
  private val logger = KotlinLogging.logger {}

  override fun getListeningEvents() = SerialPort.LISTENING_EVENT_PORT_DISCONNECTED

  override fun serialEvent(event: SerialPortEvent) {
    if (event.eventType == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
      logger.warn("com port disconnected: ${event.serialPort.systemPortName}")
    }
  }
}
