/*
 * Connects to a rigctl-style TCP server and keeps the radio's frequency and mode in step with the
 * local CAT state. A background thread tries the two configured hosts in turn, forever. Each
 * connection starts a reader, a poller and a writer thread, which share the stopRequested flag and
 * the outgoing blockingQueue. Commands go through send, which queues them only while connected,
 * and the writer thread drains the queue to the socket. The reader passes integer replies to
 * CatService.setFreq, and when the stream ends it sets stopRequested, which stops the other loops
 * and closes the connection.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CAT_RIGCTL
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.MODE_EX
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class RigctlService(
    val messageService: MessageService,
    val catStore: CatStore) {

    private val logger = KotlinLogging.logger {}
    /**
     * Holds commands waiting for the writer thread, which writes each one followed by a newline.
     */
    val blockingQueue: BlockingQueue<String> = LinkedBlockingDeque<String>()
    var isConnected: Boolean = false
    var isStarted: Boolean = false

    @Value("\${rigctl.ip:localhost}")
    final var ip: String? = null
        private set

    @Value("\${rigctl.ip2:localhost}")
    final var ip2: String? = null
        private set

    @Value("\${rigctl.port:4532}")
    private var port: String? = null

    @Value("\${rigctl.poll_interval:1}")
    private var poll_interval: String? = null

    var pollingEnabledFlag = true
    /**
     * Milliseconds between polls; connectAndProcess recomputes it from poll_interval on every
     * connection.
     */
    var pollingSleepTime: Long = 1000
    var syncEnabled = true

    var freq1 = 0

    /**
     * Set by the reader when the stream ends, and checked by the poller, the writer and the
     * connection's wait loop; it is reset to false after each connection ends so the next one can
     * run.
     */
    var stopRequested = false

    /**
     * Returns at once if ip is null; otherwise waits 10 seconds on a daemon thread before the
     * first connection attempt.
     */
    fun start(catService: CatService) {
        if (ip == null) {
            return
        }
        thread(start = true, isDaemon = true, name = "RigctlService") {
            Thread.sleep(10000)
            logger.info("start. ip = ${ip}")
            startClient(catService)
        }
    }

    /**
     * Never returns: each connectAndProcess call blocks for one connection's lifetime plus a 5
     * second pause, then the other host is tried.
     */
    fun startClient(catService: CatService) {
        while (true) {
            connectAndProcess(catService, ip!!, port!!)
            connectAndProcess(catService, ip2!!, port!!)
        }
    }

    fun connectAndProcess(catService: CatService, ip: String, port: String) {
        try {
            // A port that does not parse as an integer falls back to 4532.
            val clientSocket = Socket(ip, port.toIntOrNull() ?: 4532)
            val out = PrintWriter(clientSocket.getOutputStream(), true)
            val inp = BufferedReader(InputStreamReader(clientSocket.getInputStream()))
            isConnected = true
            messageService.addCatMessage(CAT_RIGCTL(enabled = true, connected = true, pollingEnabled = pollingEnabledFlag, syncEnabled = syncEnabled))
            logger.info("connected to $ip")

            val readerThread = thread(start = true, isDaemon = true, name = "RigctlReaderService") {
                try {
                    processReader(catService, inp)
                } catch (e: InterruptedException) {
                } catch (e: Exception) {
                    logger.info("END")
                }
            }

            val pollingStartDelayTime = 5000L
            // For example, "2" gives polling every 2000 ms, while "0", an empty value or a
            // non-numeric value gives 0, which disables polling and sets a 10000 ms sleep. This
            // overwrites any value set earlier by setPollingEnabled.
            val poll_interval_parsed = (poll_interval?.toIntOrNull() ?: 0)
            pollingEnabledFlag = (poll_interval_parsed != 0)
            pollingSleepTime = if (pollingEnabledFlag) (poll_interval_parsed * 1000L) else 10000L
            val pollingThread = thread(start = true, isDaemon = true, name = "RigctlPollingService") {
                try {
                    Thread.sleep(pollingStartDelayTime)
                    if (pollingEnabledFlag) {
                        logger.info("start polling $poll_interval_parsed")
                    }
                    processPolling()
                } catch (e: InterruptedException) {
                }
            }

            val writerThread = thread(start = true, isDaemon = true, name = "RigctlWriterService") {
                try {
                    while (!stopRequested) {
                        // take blocks until a command arrives, so the writer notices stopRequested
                        // only after the next item or an interrupt.
                        val c = blockingQueue.take()
                        out.print("$c\n")
                        out.flush()
                    }
                } catch (e: InterruptedException) {
                }
            }

            // Pushes the stored frequency and mode to the server right after connecting.
            catStore.get("INFORMATION")?.let { d ->
                if (d is IF) {
                    sendFreq(d.freq)
                }
            }
            updateMode(catStore.determineModeWithSideband())

            // The reader sets stopRequested when the stream ends or fails. This loop then stops
            // the other threads and closes the socket.
            while (!stopRequested) {
                Thread.sleep(1000L)
            }

            try {
                pollingThread.interrupt()
                readerThread.interrupt()
                writerThread.interrupt()
                clientSocket.close()
            } catch (e: Exception) {
                logger.error("", e)
            }
        } catch (e: Exception) {
        }
        // Reached both after a normal stop and after any exception while connecting or setting up.
        messageService.addCatMessage(CAT_RIGCTL(enabled = true, connected = false))
        isConnected = false
        stopRequested = false
        Thread.sleep(5000L)
    }

    fun processReader(catService: CatService, inp: BufferedReader) {
        var inputLine: String? = null
        try {
            while (!stopRequested) {
                inputLine = inp.readLine()
                if (inputLine == null) {
                    break
                } else {
                    // "RPRT 1" is logged, and "RPRT 0" is accepted silently. Any other line is
                    // read as an integer frequency, which is applied only if it is positive and
                    // syncEnabled is set; lines that are not numeric are ignored.
                    if (inputLine == "RPRT 1") {
                        logger.info("rigctl error: $inputLine")
                    } else if (inputLine == "RPRT 0") {
                    } else {
                        try {
                            val i = inputLine.toInt()
                            if ((i > 0) && syncEnabled) {
                                catService.setFreq(i)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        logger.warn("reader end")
        // Tells the connection loop and the poller and writer threads to shut down.
        stopRequested = true
    }

    @Throws(InterruptedException::class)
    fun processPolling() {
        while (!stopRequested) {
            // The flag is checked on every cycle, so setPollingEnabled takes effect at the next
            // wake-up without restarting the thread.
            if (pollingEnabledFlag) {
                queryFreq()
            }
            Thread.sleep(pollingSleepTime)
        }
    }

    fun stop() {
    }

    fun setPollingEnabled(p: Boolean) {
        pollingEnabledFlag = p
    }

    fun sendCurrentFreq() {
        if (syncEnabled) {
            val f = catStore.getFreq()
            if (f != null) {
                send("F ${f}")
            }
        }
    }

    fun sendFreq(f: Int) {
        if (syncEnabled) {
            send("F ${f}")
        }
    }

    fun queryFreq() {
        send("f")
    }

    /**
     * Commands sent while disconnected are dropped, not kept for later.
     */
    fun send(t: String) {
        if (isConnected) {
            // 制御文字(\r\nなど)を削除
            blockingQueue.add(t.trim())
        }
    }

    /**
     * The labels AM, CW, FM, LSB and USB are passed through unchanged, and any other label is
     * replaced by the mode's sideband. The bandwidth is always sent as 0.
     */
    fun updateMode(it: MODE_EX) {
        val mode = it.label
        var m: String =
            when(mode){
                "AM" -> mode
                "CW" -> mode
                "FM" -> mode
                "LSB" -> mode
                "USB" -> mode
                else -> it.sideband
            }
        val bw = 0
        send("M $m $bw")
    }

    fun sendState() {
        // Republishes the current connection, polling and sync flags without touching the socket.
        messageService.addCatMessage(CAT_RIGCTL(enabled = true, connected = true, pollingEnabled = pollingEnabledFlag, syncEnabled = syncEnabled))
    }
}
