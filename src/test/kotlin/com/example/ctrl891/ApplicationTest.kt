/*
 * Starts the whole application on a random port with audio enabled and checks its HTTP endpoints
 * through WebTestClient. It covers settings, serial ports, the message stream, battery, logbook,
 * WAV files, recording and playback, and the generator. All tests share one application context,
 * so state such as settings and audio lines carries from one test to the next. Files are read and
 * written relative to the working directory. streamUntil collects a streaming response while an
 * action runs on another thread.
 */
package com.example.ctrl891

import com.example.ctrl891.generator.GeneratorService
import com.example.ctrl891.model.SettingsCmd
import com.example.ctrl891.service.AudioPublisher
import com.example.ctrl891.service.AudioService
import com.example.ctrl891.service.BatteryService
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CoreService
import com.example.ctrl891.service.SerialService
import com.fasterxml.jackson.databind.ObjectMapper
import com.fazecast.jSerialComm.SerialPort
import java.io.File
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.info.BuildProperties
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.test.util.ReflectionTestUtils
import org.springframework.test.web.reactive.server.WebTestClient

/**
 * The server as the program starts it, asked over HTTP. Its files lie in target/test-run.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = ["feature.audio=true"])
class ApplicationTest(
    @Autowired val client: WebTestClient,
    @Autowired val coreService: CoreService,
    @Autowired val serialService: SerialService,
    @Autowired val catService: CatService,
    @Autowired val batteryService: BatteryService,
    @Autowired val audioService: AudioService,
    @Autowired val audioPublisher: AudioPublisher,
    @Autowired val generatorService: GeneratorService,
    @Autowired val buildProperties: BuildProperties,
    @Autowired val objectMapper: ObjectMapper,
) {
    companion object {
        // Java Sound asks the device what it offers once: the stand-in's input must be there then.
        @JvmStatic
        @BeforeAll
        fun audioInput() = File("audio-in.raw").writeBytes(ByteArray(0))
    }

    val json = MediaType.APPLICATION_JSON

    /**
     * These helpers only exchange; each test checks the status and body itself.
     */
    fun get(uri: String) = client.get().uri(uri).exchange()
    fun post(uri: String, body: String) = client.post().uri(uri).contentType(json).bodyValue(body).exchange()

    /** The stream's last bytes once `until` holds for them; action runs once the stream is open. */
    fun streamUntil(uri: String, action: () -> Unit, until: (ByteArray) -> Boolean): ByteArray {
        // The 500 ms delay lets the stream subscribe before the action produces what the stream
        // should see.
        Thread { Thread.sleep(500); action() }.start()
        // scan keeps a sliding window of the last 200000 bytes received. takeUntil ends at the
        // first window for which until holds, and blockLast returns that window or throws after 10
        // s.
        return client.mutate().responseTimeout(Duration.ofSeconds(10)).build()
            .get().uri(uri).exchange().returnResult(ByteArray::class.java).responseBody
            .scan(ByteArray(0)) { all, b -> (all + b).let { it.copyOfRange(maxOf(0, it.size - 200000), it.size) } }
            .takeUntil(until).blockLast(Duration.ofSeconds(10))!!
    }

    /**
     * ISO_8859_1 maps each byte to exactly one char, so any byte sequence is found as a substring;
     * UTF-8 would replace invalid bytes.
     */
    fun ByteArray.has(part: ByteArray) = String(this, Charsets.ISO_8859_1).contains(String(part, Charsets.ISO_8859_1))

    @Test
    fun stateInfo() {
        get("/admin/state-info").expectStatus().isOk.expectBody()
            .jsonPath("$.connected").isEqualTo(false)
            .jsonPath("$.buildNr").isEqualTo(buildProperties.version)
            .jsonPath("$.reconnect").isBoolean
    }

    @Test
    fun settings() {
        post("/admin/settings", """{"systemPortName":"ttyUSB0","callsign":"DL1ABC"}""").expectStatus().isOk
        get("/admin/state-info").expectBody().jsonPath("$.systemPortName").isEqualTo("ttyUSB0")
        // Only the callsign is given, so the port from the first post stays.
        post("/admin/settings", """{"callsign":"DL2XYZ"}""").expectStatus().isOk
        // A body that is not JSON is rejected and leaves the settings unchanged.
        post("/admin/settings", "port=ttyUSB1").expectStatus().is4xxClientError
        // reconnect is false from the default, since no post set it.
        assertEquals(SettingsCmd("ttyUSB0", false, "DL2XYZ"), coreService.settings)

        // after a restart
        val restarted = CoreService(buildProperties, objectMapper).apply { init() }
        // A new CoreService reads the same values back from settings.json.
        assertEquals(SettingsCmd("ttyUSB0", false, "DL2XYZ"), restarted.settings)
    }

    @Test
    fun serialList() {
        // The endpoint must list the names in sorted order.
        val names = SerialPort.getCommPorts().map { it.systemPortName }.sorted()
        get("/admin/serial-list").expectStatus().isOk.expectBody().jsonPath("$[*].systemPortName").isEqualTo(names)
    }

    @Test
    fun messageStream() {
        // With no port set, a connect request posts a "com port not configured" error.
        coreService.settings = SettingsCmd(null, false, null)
        serialService.comPortNotConfiguredWarning = false
        val text = streamUntil("/message/stream", { client.post().uri("/admin/serial-connect").exchange() }) {
            String(it).contains("com port not configured")
        }.let { String(it) }
        // Clears isReconnect so the background loop stops trying to connect.
        catService.disconnect()
        assertTrue(text.contains("\"cat\":{\"cmd\":\"CAT_TIME\",\"time\":"), text)
        assertTrue(text.contains("\"cat\":{\"cmd\":\"CAT_GENERIC_ERROR\",\"errorText\":\"com port not configured\"}"), text)

        // a later client first gets the latest of each stored command, not the generic ones
        val latest = String(streamUntil("/message/stream", {}) { String(it).contains("CAT_TIME") })
        assertFalse(latest.contains("CAT_GENERIC_ERROR"), latest)
    }

    @Test
    fun battery() {
        get("/admin/battery").expectStatus().isOk.expectBody().jsonPath("$.capacityTotal").isNumber
        // Only capacityTotal is sent; the response must also show capacityUsedTx as 0.
        post("/admin/battery", """{"capacityTotal":5000}""").expectStatus().isOk.expectBody()
            .jsonPath("$.capacityTotal").isEqualTo(5000).jsonPath("$.capacityUsedTx").isEqualTo(0)
        // An empty object fails with a server error and leaves the stored total at 5000.
        post("/admin/battery", "{}").expectStatus().is5xxServerError
        assertEquals(5000, batteryService.batteryInfo.capacityTotal)
    }

    @Test
    fun logbook() {
        // Starts from an empty logbook so that only the two entries below are listed.
        File("logbook").deleteRecursively()
        val entry = """{"timestamp":1797500000000,"call":"DL1ABC","mode":"FT8","rst_sent":"-10","rst_rcvd":"-12","band":"20m","freq":14074000}"""
        post("/log/add", entry).expectStatus().isOk
        post("/log/add", entry.replace("DL1ABC", "OE3XYZ")).expectStatus().isOk
        // An entry without call is rejected.
        post("/log/add", entry.replace(""""call":"DL1ABC",""", "")).expectStatus().is4xxClientError
        get("/log/logbook").expectStatus().isOk.expectBody().jsonPath("$.entries[*].call").isEqualTo(listOf("DL1ABC", "OE3XYZ"))

        val adi = get("/log/download").expectStatus().isOk.expectBody(String::class.java).returnResult().responseBody!!
        // ADIF fields are written as <name:length>value.
        assertTrue(adi.contains("<programversion:${buildProperties.version.length}>${buildProperties.version}"), adi)
        // Both QSOs must appear, with the frequency in MHz: 14074000 Hz becomes 14.074.
        assertEquals(2, Regex("<call:6>(DL1ABC|OE3XYZ) .*<qso_date:8>20261217 .*<freq:6>14.074 .*<eor>").findAll(adi).count(), adi)

        // Sends the logbook JSON just read back to the export endpoint.
        post("/log/export", get("/log/logbook").expectBody(String::class.java).returnResult().responseBody!!)
            .expectStatus().isOk.expectBody().jsonPath("$.cmd").isEqualTo("ok")
    }

    @Test
    fun wavFiles() {
        // Without the folder, the list is empty.
        val dir = File("audio").apply { deleteRecursively() }
        get("/audio/list-wav").expectStatus().isOk.expectBody().json("[]")
        dir.mkdirs()
        // The pattern repeats every 251 bytes, so a match means the stream holds the file's bytes
        // in this order.
        val wav = ByteArray(20000) { (it % 251).toByte() }
        File(dir, "a.wav").writeBytes(wav)
        File(dir, "b.wav").writeBytes(wav.copyOf(100))
        get("/audio/list-wav").expectStatus().isOk.expectBody()
            .jsonPath("$[?(@.name == 'a.wav')].size").isEqualTo(20000)
            .jsonPath("$[?(@.name == 'b.wav')].size").isEqualTo(100)

        // Playing a.wav must put all of its bytes into the stream.
        assertTrue(streamUntil("/audio/stream", { get("/audio/start-play-wav/a.wav") }) { it.has(wav) }.has(wav))
        // a second file stops the first, and plays to its end
        val next = ByteArray(88200) { (it % 239).toByte() }
        File(dir, "c.wav").writeBytes(next)
        // c.wav is started right after a.wav, and its whole content must still arrive.
        assertTrue(streamUntil("/audio/stream", { get("/audio/start-play-wav/a.wav"); get("/audio/start-play-wav/c.wav") }) { it.has(next) }.has(next))
        get("/audio/stop-play-wav").expectStatus().isOk
        get("/audio/start-play-wav/none.wav").expectStatus().is5xxServerError
        get("/audio/refresh").expectStatus().isOk
    }

    @Test
    fun recordAndPlayback() {
        // the ALSA stand-in reads audio-in.raw and writes audio-out.raw
        val input = ByteArray(44100) { (it % 249).toByte() }
        File("audio-in.raw").writeBytes(input)
        assertTrue(streamUntil("/audio/stream", { get("/audio/start-record") }) { it.has(input) }.has(input))
        get("/audio/stop-record").expectStatus().isOk

        // Deleted so that the file holds only what this playback writes.
        File("audio-out.raw").delete()
        get("/audio/start-play").expectStatus().isOk
        val chunk = ByteArray(8820) { (it % 247).toByte() }
        // Three 0.1 s chunks at 88200 bytes a second.
        repeat(3) { audioPublisher.publish(chunk) }
        Thread.sleep(1000)
        get("/audio/stop-play").expectStatus().isOk
        val played = File("audio-out.raw").readBytes()
        // The file must contain two chunks back to back.
        assertTrue(played.has(chunk + chunk))
        // After stop-play the subscription is gone, so this chunk must not reach the file.
        audioPublisher.publish(chunk)
        Thread.sleep(500)
        assertEquals(played.size.toLong(), File("audio-out.raw").length())

        // no such device
        ReflectionTestUtils.setField(audioService, "inputDevice", "no such device")
        get("/audio/start-record").expectStatus().is5xxServerError
        // Restores the default device for later tests after the unknown name made start-record
        // fail.
        ReflectionTestUtils.setField(audioService, "inputDevice", "")
    }

    @Test
    fun generator() {
        // Writes the TypeScript data files to the same relative paths that are read below.
        generatorService.generate()
        val data = "..\\frontend\\src\\data\\"
        assertTrue(File(data + "Bandplan_Iaru1.ts").readText().contains("\"id\": \"40m\""))
        assertTrue(File(data + "Bandplan_Iaru2.ts").readText().contains("\"end\": 7300"))
        assertTrue(File(data + "CatCommands.ts").readText().contains("\"code\": \"EX0707\""))
        assertTrue(File(data + "Menu.ts").readText().contains("\"name\": \"AGC FAST DELAY\""))
    }
}
