/*
 * Tests CatService wired by hand to real MessageRepository, MessageService, CoreService,
 * SerialService, BatteryService, CatStore and MenuService. Radio lines go in through processCatIn
 * or a mocked SerialPort. The commands CatService would send are drained from
 * serialService.blockingQueue, and results are read back from catStore, batteryService and the
 * messages flow. JUnit creates a new instance for each test, so every test starts with new
 * services and an empty queue.
 */
package com.example.ctrl891.service

import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.CAT_GENERIC_ERROR
import com.example.ctrl891.model.CAT_STATE
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.NoneValue
import com.example.ctrl891.model.SettingsCmd
import com.example.ctrl891.model.StringValue
import com.example.ctrl891.model.UnknownCatCmd
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fazecast.jSerialComm.SerialPort
import java.util.Properties
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyLong
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.springframework.boot.info.BuildProperties
import org.springframework.core.io.DefaultResourceLoader

/**
 * The CAT session as the program joins it, without Spring: SerialService is not started, so what
 * CatService sends stays in its queue.
 */
class CatServiceTest {
    val messageRepository = MessageRepository()
    val messageService = MessageService(messageRepository)
    val coreService = CoreService(BuildProperties(Properties().apply { setProperty("version", "1") }), jacksonObjectMapper())
    val serialService = SerialService(messageService, coreService)
    val batteryService = BatteryService(messageService)
    val catStore = CatStore(messageRepository)
    /**
     * init() runs here, before CatService receives the menu service.
     */
    val menuService = MenuService(DefaultResourceLoader()).apply { init() }
    val catService = CatService(serialService, messageService, batteryService,
        RigctlService(messageService, catStore), catStore, coreService, menuService)

    /**
     * poll() returns null once the queue is empty, which ends the sequence. Each call therefore
     * returns, in order, only what was queued since the previous call and leaves the queue empty.
     */
    fun sent(): List<String> = generateSequence { serialService.blockingQueue.poll() }.toList()

    @Test
    fun identificationAndRefresh() {
        // Connecting queues only the ID query. The session counts as identified only after a reply
        // arrives.
        catService.connectionState(true)
        assertEquals(listOf("ID;"), sent())
        assertEquals(CAT_STATE(connected = true, identified = false), catStore.get("CAT_STATE"))

        // After the expected ID reply, the refresh starts with AI1; and leaves out the
        // identification, full menu, RM and CAT_TIME requests.
        catService.processCatIn(listOf("ID0650"))
        val refresh = sent()
        assertEquals("AI1;", refresh.first())
        assertTrue(refresh.containsAll(listOf("IF;", "PC;", "MD0;", "EX1107;", "RIA;")))
        assertTrue(refresh.none { it == "ID;" || it == "EX;" || it == "RM;" || it == "CAT_TIME;" })
        assertEquals(CAT_STATE(connected = true, identified = true), catStore.get("CAT_STATE"))
        assertTrue(batteryService.connected)

        // another radio answers, and the session is not identified
        catService.processCatIn(listOf("ID0670"))
        assertEquals(listOf<String>(), sent())
    }

    @Test
    fun informationGivesFrequencyAndMode() {
        // The IF line carries the nine-digit frequency 014074000, giving 14074000, and mode letter
        // C. The EX08121 line adds the menu value that the sideband result depends on.
        catService.processCatIn(listOf("IF001014074000+000000C00000", "EX08121"))
        assertEquals(14074000, catStore.getFreq())
        val mode = catStore.determineModeWithSideband()
        assertEquals(listOf("C", "DATA-USB", "USB", "LSB"), listOf(mode.modeId, mode.label, mode.sideband, mode.sidebandWithAuto))

        // the newer of MODE and INFORMATION counts
        catService.processCatIn(listOf("MD01"))
        assertEquals("LSB", catStore.determineModeWithSideband().label)
    }

    @Test
    fun setFreq() {
        // The frequency is zero-padded to nine digits: 7074000 becomes FA007074000;.
        catService.setFreq(7074000)
        assertEquals(listOf("FA007074000;"), sent())
        // the radio is there already
        catService.processCatIn(listOf("IF001007074000+000000200000"))
        // The store already holds 7074000 from the IF line, so no second FA is queued.
        catService.setFreq(7074000)
        assertEquals(listOf<String>(), sent())
    }

    @Test
    fun readingRules() {
        // Each key is a line as read from the radio without its ';'. Values are typed by the parse
        // rules rather than copied from the digits: EX150103 gives EQ1_FREQ 300, and EX0101 is
        // named by its own code.
        val cases = mapOf<String, CatCommand>(
            "PC050" to IntValue("POWER_CONTROL", 50),
            "EX1202-15" to IntValue("CONTOUR_LEVEL", -15),
            "EX11072" to StringValue("BFO_SIDE_SSB", "AUTO"),
            "EX150103" to IntValue("EQ1_FREQ", 300),
            "NA01" to BooleanValue("NARROW", true),
            "PA00" to BooleanValue("IPO", true),
            "MD0C" to StringValue("MODE", "C"),
            "QI" to NoneValue("QMB_STORE"),
            "RIA1" to BooleanValue("RADIO_INFO_LED_TX", true),
            "RI01" to BooleanValue("RADIO_INFO_HI_SWR", true),
            "CO030025" to IntValue("CW_APF_FREQUENCY", 0),
            "IF001007074000+000000200000" to IF(freq = 7074000, mode = "2", clar = false, clarFreq = 0),
            "EX01010500" to IntValue("EX0101", 500),
        )
        // The third argument is the failure message, so a failing case names its line.
        cases.forEach { (line, cat) -> assertEquals(cat, catService.parse(line), line) }
    }

    @Test
    fun linesThatDoNotRead() {
        // Malformed, truncated or out-of-range lines come back as UnknownCatCmd holding the line
        // itself.
        listOf("?", "XY12", "PC", "PCabc", "EX08122", "IF0010070740", "EX05011", "EX0101")
            .forEach { assertEquals(UnknownCatCmd(value = it), catService.parse(it), it) }
        // RC has no handler, so the value reports that instead of echoing the line.
        assertEquals(UnknownCatCmd(value = "No Handler found : RC"), catService.parse("RC"))
        // Any duplicate code would collapse in the set and make the sizes differ.
        assertEquals(CatCommandList.entries.size, CatCommandList.entries.map { it.code }.toSet().size)
    }

    @Test
    fun batteryFromTheSession() {
        // PC100 sets power 100, and RIA1 marks the start of transmitting.
        catService.processCatIn(listOf("PC100", "RIA1"))
        assertEquals(100, batteryService.power)
        // Moving the start back 60000 ms makes the next RIA0 see a minute of transmitting without
        // waiting for one.
        batteryService.txStartTime -= 60000
        // 7000 mAh an hour for one minute is 7000 / 60 ≈ 116.7, which is stored as 116.
        catService.processCatIn(listOf("RIA0"))
        // a minute at power 100: (8000 - 1000) mAh an hour
        assertEquals(116, batteryService.batteryInfo.capacityUsedTx)
        // the radio reports the LED off again, with no new start
        catService.processCatIn(listOf("RIA0"))
        assertEquals(116, batteryService.batteryInfo.capacityUsedTx)

        // A new BatteryService that loads the written state must hold equal battery info.
        batteryService.writeState()
        assertEquals(batteryService.batteryInfo, BatteryService(messageService).apply { loadState() }.batteryInfo)
    }

    @Test
    fun commandsSplitAcrossReads() {
        // the port hands over what the radio sent in these reads, then reports that it closed
        val reads = ArrayDeque(listOf("IF00101407", "4000+000000C00000;PC0", "50;").map { it.toByteArray() })
        val port = mock(SerialPort::class.java)
        `when`(port.openPort()).thenReturn(true)
        // The mock reports the size of the next chunk, then -1 once all chunks are used. At that
        // point runPort treats the port as closed and returns.
        `when`(port.bytesAvailable()).thenAnswer { reads.firstOrNull()?.size ?: -1 }
        // Copies the next chunk into the caller's buffer, argument 0, and returns its length.
        `when`(port.readBytes(any(), anyLong())).thenAnswer { reads.removeFirst().also { b -> b.copyInto(it.getArgument(0)) }.size }
        serialService.runPort(port, catService)
        // The IF command spans the first two reads and PC050 spans the last two, so both values
        // show that runPort joins bytes up to each ';'.
        assertEquals(14074000, catStore.getFreq())
        assertEquals(IntValue("POWER_CONTROL", 50), catStore.get("POWER_CONTROL"))
    }

    fun error(block: () -> Unit): CatCommand? = runBlocking {
        // The collector starts UNDISPATCHED, so it is already waiting in first() when block runs,
        // and an error emitted during block is caught.
        val next = async(start = CoroutineStart.UNDISPATCHED) { messageService.messages.first { it.cat is CAT_GENERIC_ERROR } }
        block()
        // The timeout fails the test after 5 s instead of letting it hang.
        withTimeout(5000) { next.await() }.cat
    }

    @Test
    fun connectErrors() {
        // Without a configured port, the request reports an error but leaves reconnecting on.
        assertEquals(CAT_GENERIC_ERROR(errorText = "com port not configured"), error { catService.requestConnect() })
        assertTrue(catService.isReconnect)

        coreService.updateSettings(SettingsCmd("ttyNONE", null, null))
        assertEquals(CAT_GENERIC_ERROR(errorText = "com port not found: ttyNONE"), error { catService.requestConnect() })
        // disconnect turns reconnecting off and leaves the serial port unconnected.
        catService.disconnect()
        assertTrue(!catService.isReconnect && !serialService.isConnected())
    }
}
