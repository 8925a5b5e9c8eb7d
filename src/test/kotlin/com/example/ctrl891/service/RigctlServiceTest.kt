/*
 * Runs Hamlib's rigctld with its dummy rig on a free local port and checks that RigctlService
 * syncs frequency between it and CatService in both directions. Radio state enters through
 * processCatIn and is read back from rigctld. A frequency set in rigctld must appear as an FA
 * command in serialService's queue. With syncEnabled off, neither direction changes. Once rigctld
 * is killed, the state must return to disconnected, and /proc must show no socket to that port
 * left in CLOSE_WAIT, so the test needs Linux.
 */
package com.example.ctrl891.service

import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.model.CAT_RIGCTL
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.boot.info.BuildProperties
import org.springframework.core.io.DefaultResourceLoader
import org.springframework.test.util.ReflectionTestUtils

/**
 * Frequency sync with Hamlib's rigctld running its dummy rig (.ci/run installs it).
 */
class RigctlServiceTest {

    /**
     * Opens a new connection for each command and reads only the first reply line: the frequency
     * for "f", or the mode without its passband for "m".
     */
    fun rigctl(port: Int, cmd: String): String = Socket("localhost", port).use {
        PrintWriter(it.getOutputStream(), true).println(cmd)
        BufferedReader(InputStreamReader(it.getInputStream())).readLine()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 100 ms for up to 15 s. When time runs out, check throws with the text naming
        // what was awaited.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timeout: $what" }
            Thread.sleep(100)
        }
    }

    @Test
    fun frequencySync() {
        val messageRepository = MessageRepository()
        val messageService = MessageService(messageRepository)
        val coreService = CoreService(BuildProperties(Properties().apply { setProperty("version", "1") }), jacksonObjectMapper())
        val serialService = SerialService(messageService, coreService)
        val catStore = CatStore(messageRepository)
        val rigctlService = RigctlService(messageService, catStore)
        val catService = CatService(serialService, messageService, BatteryService(messageService), rigctlService,
            catStore, coreService, MenuService(DefaultResourceLoader()))
        // Port 0 makes the OS pick a free port. The socket is closed at once so rigctld can bind
        // that port.
        val port = ServerSocket(0).use { it.localPort }
        // No Spring context runs, so the port and poll interval are set on the fields by
        // reflection, as strings.
        ReflectionTestUtils.setField(rigctlService, "port", port.toString())
        ReflectionTestUtils.setField(rigctlService, "poll_interval", "1")
        catService.processCatIn(listOf("IF001014074000+000000C00000"))

        // rigctld not running: not connected
        rigctlService.connectAndProcess(catService, "localhost", port.toString())
        assertEquals(CAT_RIGCTL(enabled = true, connected = false), catStore.get("CAT_RIGCTL"))

        // Model 1 is Hamlib's dummy rig, and -t sets its TCP port.
        val rigctld = ProcessBuilder("rigctld", "-m", "1", "-t", port.toString()).start()
        try {
            // The connection is refused until rigctld listens, so failures are retried.
            waitFor("rigctld") { runCatching { rigctl(port, "f") }.isSuccess }
            // connectAndProcess runs for as long as it stays connected, so it gets its own thread.
            // The thread is a daemon so it cannot keep the JVM alive.
            thread(isDaemon = true) { rigctlService.connectAndProcess(catService, "localhost", port.toString()) }
            // the radio's frequency and mode go to rigctld
            waitFor("radio frequency in rigctld") { rigctl(port, "f") == "14074000" }
            // The radio's mode C appears in rigctld as USB.
            waitFor("radio mode in rigctld") { rigctl(port, "m") == "USB" }
            assertEquals(true, (catStore.get("CAT_RIGCTL") as CAT_RIGCTL).connected)

            // a frequency set in rigctld is polled and set on the radio
            rigctl(port, "F 7074000")
            waitFor("FA to the radio") { serialService.blockingQueue.contains("FA007074000;") }

            // without sync neither direction syncs
            rigctlService.syncEnabled = false
            // Clearing the queue makes the size check below count only commands queued from here
            // on.
            serialService.blockingQueue.clear()
            rigctl(port, "F 3600000")
            // The radio moves to 7100000 while rigctld sits at 3600000. If either direction
            // synced, one side would change.
            catService.processCatIn(listOf("IF001007100000+000000200000"))
            // This wait gives the polls time to run before both sides are checked.
            Thread.sleep(2500)
            assertEquals("3600000", rigctl(port, "f"))
            assertEquals(0, serialService.blockingQueue.size)

            // rigctld ends, and the connection's socket is closed: none waits to be closed
            rigctld.destroy()
            waitFor("disconnected") { catStore.get("CAT_RIGCTL") == CAT_RIGCTL(enabled = true, connected = false) }
            // Each /proc/net/tcp row, after the header, has the remote address in hex in column 2
            // and the state in column 3, where 08 is CLOSE_WAIT. The filter keeps rows whose
            // remote port matches, for example port 40000 as ":9C40".
            val closeWait = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { File(it).readLines().drop(1) }
                .map { it.trim().split(Regex("\\s+")) }.filter { it[2].endsWith(":%04X".format(port)) && it[3] == "08" }
            assertEquals(listOf<List<String>>(), closeWait)
        } finally {
            // This runs even when an assertion fails, so rigctld is stopped, and its exit is
            // awaited for up to 5 s.
            rigctld.destroy()
            rigctld.waitFor(5, TimeUnit.SECONDS)
        }
    }
}
