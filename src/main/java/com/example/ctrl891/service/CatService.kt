/*
 * Runs the CAT session with the radio. start registers this service with RigctlService and starts
 * a loop that calls connect every second while isReconnect holds. SerialService reports back
 * through connectionState and processCatIn. Once connected, the radio is asked for its id. When it
 * answers with radioId, AI1; is sent and every refreshable command is queried. Each parsed line
 * goes to MessageService and BatteryService, and changes of frequency or mode in INFORMATION are
 * passed to RigctlService.
 */
package com.example.ctrl891.service

import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.CAT_STATE
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.NoneValue
import com.example.ctrl891.model.StringValue
import com.example.ctrl891.model.UnknownCatCmd
import com.example.ctrl891.model.ValueType
import kotlin.concurrent.thread
import mu.KotlinLogging
import org.springframework.stereotype.Service

/**
 * The CAT session with the radio: connects through SerialService, reads what the radio sends and
 * posts each command read.
 */
@Service
class CatService(
    val serialService: SerialService,
    val messageService: MessageService,
    val batteryService: BatteryService,
    val rigctlService: RigctlService,
    val catStore: CatStore,
    val coreService: CoreService,
    val menuService: MenuService
) : CatCallback {
    private val logger = KotlinLogging.logger {}

    /**
     * The IDENTIFICATION answer that marks the radio as identified.
     */
    val radioId = "0650"
    var isReconnect = false
    /**
     * Passed to SerialService.connect; reset after a successful connect and by requestConnect.
     */
    var attemptCount = 0

    fun start() {
        rigctlService.start(this)
        isReconnect = coreService.settings.reconnect == true
        thread(start = true, isDaemon = true, name = CatService::class.simpleName) {
            while (true) {
                if (isReconnect) connect()
                Thread.sleep(1000)
            }
        }
    }

    fun requestConnect() {
        isReconnect = true
        attemptCount = 0
        connect()
    }

    fun disconnect() {
        isReconnect = false
        serialService.disconnect()
    }

    /**
     * SerialService opens the port on its own thread: wait for it, so that no second open starts.
     */
    @Synchronized
    fun connect() {
        if (serialService.isConnected()) return
        // The current count is passed and then raised. A false result leaves the count raised for
        // the next try.
        if (serialService.connect(this, attemptCount++)) {
            attemptCount = 0
            var wait = 0
            // At most 30 polls of 100 ms. Because connect is synchronized, the reconnect loop
            // waits here too.
            while (!serialService.isConnected() && wait++ < 30) Thread.sleep(100)
        }
    }

    override fun connectionState(connected: Boolean, identified: Boolean) {
        post(CAT_STATE(connected = connected, identified = identified))
        // The answer comes back through processCatIn, which compares it with radioId.
        if (connected && !identified) serialService.send("ID;")
    }

    override fun processCatIn(x: List<String>) {
        for (line in x) {
            val cat = parse(line)
            // Read before post, which stores the new message, so the checks below compare against
            // the previous INFORMATION.
            val old = catStore.get("INFORMATION") as? IF
            post(cat)
            if (cat is StringValue && cat.cmd == CatCommandList.IDENTIFICATION.name && cat.value == radioId) {
                connectionState(true, true)
                serialService.send("AI1;")
                refresh()
            }
            if (cat is IF && cat.cmd == CatCommandList.INFORMATION.name) {
                // With no earlier INFORMATION, old is null, so both the frequency and the mode are
                // sent.
                if (cat.freq != old?.freq) rigctlService.sendFreq(cat.freq)
                if (cat.mode != old?.mode) rigctlService.updateMode(catStore.determineModeWithSideband())
            }
        }
    }

    fun post(cat: CatCommand) {
        messageService.addCatMessage(cat)
        batteryService.processEvent(cat)
    }

    // Queries every command that the radio reports its state with.
    fun refresh() {
        CatCommandList.entries.filter { !it.skipRefresh }.forEach { serialService.send("${it.code};") }
    }

    /**
     * The entry with the longest code that starts the line reads it; the radio answers "?" to what
     * it rejects, which like any line that does not read gives UnknownCatCmd.
     */
    fun parse(line: String): CatCommand {
        // When codes "A" and "AB" both start "AB12", "AB" wins and reads "12".
        val entry = CatCommandList.entries.filter { line.startsWith(it.code) }.maxByOrNull { it.code.length }
            ?: return UnknownCatCmd(value = line)
        // Any failure while reading the value gives UnknownCatCmd. Examples are a non-number, a
        // number missing from map or mapInt, or a short menu answer.
        return try {
            val rest = line.substring(entry.code.length)
            when (entry.type) {
                ValueType.INT -> IntValue(entry.name, rest.toInt())
                ValueType.INT_MAPPED -> StringValue(entry.name, entry.map!!.getValue(rest.toInt()))
                ValueType.INT_MAPPED_INT -> IntValue(entry.name, entry.mapInt!!.getValue(rest.toInt()))
                ValueType.BOOL -> BooleanValue(entry.name, rest.toInt() != 0)
                // Here "0" reads as true and any other number as false.
                ValueType.BOOL_INVERSE -> BooleanValue(entry.name, rest.toInt() == 0)
                ValueType.STRING -> StringValue(entry.name, rest)
                // CUSTOM handlers and the menu parser get the whole line, code included.
                ValueType.CUSTOM -> entry.handler(line)
                ValueType.MENU -> menuService.parse(line)
                ValueType.NONE -> NoneValue(entry.name)
            }
        } catch (e: Exception) {
            logger.warn("CAT read error '$line'")
            UnknownCatCmd(value = line)
        }
    }

    fun setFreq(f: Int) {
        if (f != catStore.getFreq()) {
            // Padded to nine digits: 14074000 is sent as "FA014074000;". Skipped when it equals
            // the last INFORMATION frequency; with no INFORMATION stored, it is always sent.
            serialService.send("FA${f.toString().padStart(9, '0')};")
        }
    }
}
