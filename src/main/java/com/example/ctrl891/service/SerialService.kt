/*
 * Connects to a CAT interface over a serial port and carries commands both ways. Outgoing commands
 * go through send into an unbounded queue. A daemon thread drains that queue one command at a
 * time, adds a ';' terminator and writes to whichever port is current. connect looks up the
 * configured port name and, if it finds it, starts a second daemon thread that opens the port with
 * fixed settings, publishes it as currentComPort and reads replies until the port closes. Incoming
 * text is split into ';'-terminated commands and handed in batches to the CatCallback, while
 * connection changes and errors go to it and to MessageService. init must run to start the send
 * thread, and once isShutdown is set, sends and connects are refused.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CAT_GENERIC_ERROR
import com.example.ctrl891.model.PortInfo
import com.fazecast.jSerialComm.SerialPort
import jakarta.annotation.PreDestroy
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.stereotype.Service
import java.nio.charset.Charset
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

@Service
@Component
class SerialService(val messageService: MessageService, val coreService: CoreService) {
  private val logger = KotlinLogging.logger {}

  /**
   * Turns on the CAT OUT info lines, the '<<<<' debug lines for received commands and the
   * port-closed line.
   */
  @Value("\${serial.log:false}")
  private var log: Boolean = false

  @Value("\${serial.baudrate:0}")
  private var baudrate: Int = 0

  /**
   * The port thread sets this in portOpened and clears it in portClosed, while the send thread
   * reads it; null means writes are dropped with a warning.
   */
  var currentComPort: SerialPort? = null
  var isShutdown: Boolean = false
  /**
   * Holds trimmed commands from send until the SendQueue thread takes them, in arrival order.
   */
  final val blockingQueue: BlockingQueue<String> = LinkedBlockingDeque<String>()
  /**
   * Keeps the 'not configured' warning to one per stretch of missing configuration; connect clears
   * it as soon as a name is configured.
   */
  var comPortNotConfiguredWarning = false
  /**
   * Port settings are logged only on the first runPort.
   */
  var showProperties = true
  var zeroByteDetected = false

  fun isConnected() = currentComPort != null

  fun getComPortName() = coreService.getComPortName()

  /**
   * The shutdown hook only sets isShutdown, and the port itself is closed by destroy; listPorts is
   * called here only for its logging.
   */
  fun init() {
    Runtime.getRuntime().addShutdownHook(Thread {
      logger.info("shutdown requested")
      isShutdown = true
    })
    listPorts()
    start()
  }

  fun start() {
    logger.info("start send queue")
    logger.info("log debug = $log")
    // There is a single consumer, so commands go out strictly in queue order; a failed write is
    // logged and the loop moves on to the next one.
    thread(start = true, isDaemon = true, name = "SendQueue") {
      while (true) {
        val c = blockingQueue.take()
        try {
          // send into cat interface
          sendInternal(c)
        } catch (e: Exception) {
          logger.error("CAT write error", e)
        }
        // Each command is followed by a 30 ms pause, so ten queued commands take at least 300 ms
        // to drain.
        Thread.sleep(30)
      }
    }
  }

  @PreDestroy
  fun destroy() {
    logger.info("shutdown")
    // Set before disconnect so the send thread stops writing and any later connect returns false.
    isShutdown = true
    disconnect()
  }

  /**
   * Closing the port lets the read loop end on its negative byte count, after which the finally
   * block in runPort reports the disconnect.
   */
  fun disconnect() {
    currentComPort?.let {
      it.closePort()
      currentComPort = null
    }
  }

  fun send(t: String) {
    // Trimming first lets the terminator check see a trailing ";", so "FA; " is sent as "FA;" and
    // not "FA; ;".
    // queue is unbounded, add never fails
    blockingQueue.add(t.trim())
  }

  /**
   * Runs on the SendQueue thread, so 'FA' is written as 'FA;' and 'FA;' is written unchanged, as
   * UTF-8 bytes.
   */
  fun sendInternal(t: String) {
    if (isShutdown) return
    val port = currentComPort
    if (port != null) {
      val s = t.let {
        if (it.endsWith(";")) {
          it
        } else {
          "$it;"
        }
      }
      if (log)
        logger.info("CAT OUT $s")
      val b = s.toByteArray(Charsets.UTF_8)
      port.writeBytes(b, b.size.toLong())
    } else {
      logger.warn("com port not connected")
    }
  }

  /**
   * Returns the ports ordered by system name; an empty result only adds a warning.
   */
  fun listPorts(): List<PortInfo> {
    logger.info("List all serial ports")
    val comPorts = SerialPort.getCommPorts()
    val ports = comPorts.map { p ->
      listPortInfo(p)
    }
    if (ports.isEmpty()) {
      logger.warn("No serial ports found")
    }
    return ports.sortedBy { p -> p.systemPortName }
  }

  fun listPortInfo(p: SerialPort): PortInfo {
    logger.info("name=${p.systemPortName}, portDescription=${p.portDescription} , " +
        "systemPortPath=${p.systemPortPath}, portLocation=${p.portLocation}, " +
        "descriptivePortName=${p.descriptivePortName}"
      )
    return PortInfo(
      systemPortName = p.systemPortName,
      systemPortPath = p.systemPortPath,
      portLocation = p.portLocation,
      portDescription = p.portDescription,
      descriptivePortName = p.descriptivePortName
    )
  }

  /**
   * attemptCount lets callers retry: the 'not found' warning and message go out on attempts 0, 10,
   * 20 and so on, and the connect line is logged only on attempt 0. True means the port thread was
   * started, not that the port opened, which is reported later through
   * catCallback.connectionState.
   */
  fun connect(catCallback: CatCallback, attemptCount: Int = 0): Boolean {
    if (isShutdown) {
      logger.info("Shutdown in progress")
      return false
    }
    val pn = getComPortName()
    if (!pn.isNullOrBlank()) {
      comPortNotConfiguredWarning = false
      if (attemptCount == 0) {
        logger.info("connect to com port '$pn'")
      }
      val comPort = SerialPort.getCommPorts().firstOrNull { p -> p.systemPortName == pn }
      if (comPort != null) {
        runPortThread(comPort, catCallback)
        return true
      } else {
        if (attemptCount % 10 == 0) {
          val text = "com port not found: $pn"
          logger.warn(text)
          messageService.addCatMessage(CAT_GENERIC_ERROR(errorText = text))
        }
      }
    } else {
      // When the warning has already been given, this falls through to the final return false
      // without repeating it.
      if (!comPortNotConfiguredWarning) {
        val text = "com port not configured"
        logger.warn(text)
        messageService.addCatMessage(CAT_GENERIC_ERROR(errorText = text))
        comPortNotConfiguredWarning = true
        return false
      }
    }
    return false
  }

  fun runPortThread(comPort: SerialPort, catCallback: CatCallback) {
    thread(start = true, isDaemon = true, name = "SerialService") {
      runPort(comPort, catCallback)
    }
  }

  fun portOpened(comPort: SerialPort, catCallback: CatCallback) {
    currentComPort = comPort
    catCallback.connectionState(true)
  }

  /**
   * The port is cleared before the callback is told, so sends made in reaction already find no
   * port.
   */
  fun portClosed(catCallback: CatCallback) {
    currentComPort = null
    messageService.addCatMessage(CAT_GENERIC_ERROR(errorText = "serial port disconnected"))
    catCallback.connectionState(false)
  }

  /**
   * Runs on its own thread and blocks until the port closes or fails; settings are fixed at 38400
   * baud, 8 data bits, one stop bit, no parity and no flow control.
   */
  fun runPort(comPort: SerialPort, catCallback: CatCallback) {
    val newBaudRate = 38400
    val newDataBits = 8
    val newStopBits = SerialPort.ONE_STOP_BIT
    val newParity = SerialPort.NO_PARITY
    val newFlowControl = SerialPort.FLOW_CONTROL_DISABLED
    if (showProperties) {
      logger.info("set com port properties")
      logger.info("BaudRate=$newBaudRate")
      logger.info("DataBits=$newDataBits")
      logger.info("StopBits=$newStopBits")
      logger.info("Parity=$newParity")
      logger.info("FlowControl=$newFlowControl")
      showProperties = false
    }
    comPort.setComPortParameters(newBaudRate, newDataBits, newStopBits, newParity)
    comPort.setFlowControl(newFlowControl)
    val listener = SerialPortDisconnectListener()

    // The listener is added before openPort, and it is removed again when the port closes or
    // does not open.
    comPort.addDataListener(listener)
    if (comPort.openPort()) {
      portOpened(comPort, catCallback)
      try {
        // Any exception from reading ends the session, and the finally block always closes the
        // port and reports the disconnection.
        readLoop(comPort, catCallback)
      } catch (e: Exception) {
        logger.info("Port error", e)
      } finally {
        comPort.closePort()
        comPort.removeDataListener()
        portClosed(catCallback)
      }
    } else {
      comPort.removeDataListener()
      logger.error("Could not open port")
    }
  }

  private fun readLoop(comPort: SerialPort, catCallback: CatCallback? = null) {
    // A command cut off at the end of a read waits here for the rest.
    var rest = ""
    while (true) {
      // Polls every 20 ms while nothing is waiting; a negative count leaves this loop so the close
      // check below can see it.
      while (comPort.bytesAvailable() == 0) {
        Thread.sleep(20)
      }
      val bc = comPort.bytesAvailable()
      // normally negative value on close
      if (comPort.bytesAvailable() == -1) {
        if (log) {
          logger.info("Port was closed")
        }
        return
      } else {
        val readBuffer = ByteArray(bc)
        val numRead = comPort.readBytes(readBuffer, readBuffer.size.toLong())
        // A lone zero byte is reported to the callback as a lost connection, but reading goes on.
        if (numRead == 1 && readBuffer[0] == 0.toByte()) {
          catCallback?.connectionState(false)
        } else {
          // A read whose first byte is zero is skipped whole.
          if (readBuffer[0] != 0.toByte()) {
            // Splitting keeps the unterminated tail: with rest empty and input 'FA00014;IF', d is
            // ['FA00014','IF'], rest becomes 'IF' and x is ['FA00014']; the next read '001;' gives
            // 'IF001;', so x is ['IF001'] and rest is empty.
            val s = rest + (String(readBuffer, Charset.defaultCharset())).trim()
            val d = s.split(";")
            rest = d.last()
            // Empty pieces from ';;' are dropped, so the callback sees only complete, non-empty
            // commands.
            val x = d.dropLast(1).filter { it.isNotEmpty() }
            try {
              for (i in x) {
                // RM0000 spammer
                if (!i.startsWith("RM")) {
                  if (log) {
                    logger.debug("<<<< '$i'")
                  }
                }
              }
              if (x.isNotEmpty()) {
                catCallback?.processCatIn(x)
              }
            } catch (ex: Exception) {
              logger.error("CAT error", ex)
            }
          }
        }
      }
    }
  }

}
