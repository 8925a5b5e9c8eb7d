/*
 * Keeps a logbook in two files under a relative "logbook" directory: an ADIF text file that
 * records are appended to, and a JSON file that is rewritten in full for each new entry. writeLog
 * is the entry point. It creates the directory, and on first use writes the ADIF header, then
 * appends one record built by createEntry. It then calls updateJson, which reads the JSON logbook,
 * adds the entry and writes it back. getLogbookAdi returns the ADIF text, creating the headed file
 * if it is absent.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.LogEntry
import com.example.ctrl891.model.Logbook
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class LogService(val coreService: CoreService) {

    private val logger = KotlinLogging.logger {}

    val dir = "logbook"
    val filename_adi = "logbook.adi"
    val filename_json = "logbook.json"

    val utcZone = ZoneId.of("UTC")
    /**
     * All formatters are fixed to UTC, so a timestamp formats the same way whatever the server's
     * zone is.
     */
    val utcFormatterDateTime = DateTimeFormatter.ofPattern("yyyyMMdd HHmmss").withZone(utcZone)
    val utcFormatterDate = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(utcZone)
    val utcFormatterTime = DateTimeFormatter.ofPattern("HHmm").withZone(utcZone)

    val hourInMs: Float = 3.6e6f
    var connected = false
    var power = 5
    val sleepTime = 10 * 1000L

    fun start() {
    }

    fun formatTime(s: Long): String {
        // Splits seconds into hours and zero-padded minutes and drops leftover seconds, so 3725
        // gives "1:02"; hours are not wrapped at 24.
        return "%d:%02d".format(s / 3600, (s % 3600) / 60)
    }

    /**
     * CRLF ends every header line and every record.
     */
    val lf = "\r\n"

    val sp = " "

    val eor = "<eor>"

    fun writeLog(entry: LogEntry) {
       // Any exception is logged and then rethrown to the caller.
       try {
           val d = File(dir)
           if (!d.exists()) d.mkdirs()
           val f = File(d, filename_adi)
           if (!f.exists()) {
               logger.info("create new log file: $f")
               initFile(f)
           }
           // The ADIF append comes first, so if updateJson throws, the appended record stays in
           // the ADIF file.
           f.appendText(createEntry(entry))
           updateJson(entry)
       }catch (err: Exception){
           logger.error("logbook write error", err)
           throw err
       }
    }

    fun getLogbookAdi():String{
        val d = File(dir)
        if (!d.exists()) d.mkdirs()
        val f = File(d, filename_adi)
        if (!f.exists()) {
            logger.info("create new log file: $f")
            initFile(f)
        }
        return f.readText()
    }

    fun updateJson(entry: LogEntry){
        val l = readCurrentJson()
        val nl = l.copy(entries = l.entries + entry)
        val json = Json { prettyPrint = true }.encodeToString(Logbook.serializer(), nl)
        val d = File(dir)
        val f = File(d, filename_json)
        f.writeText(json)
    }

    fun readCurrentJson():Logbook{
        val d = File(dir)
        if (!d.exists()) d.mkdirs()
        val f = File(d, filename_json)
        if (!f.exists()) {
            // A missing JSON file is first seeded with an empty logbook stamped with the current
            // time, so the read below has a file to decode.
            writeJson(Logbook(System.currentTimeMillis(), listOf()), f)
        }
        val c = f.readText()
        // With ignoreUnknownKeys, fields in the file that Logbook does not declare are skipped
        // instead of failing the decode.
        return Json { ignoreUnknownKeys = true }.decodeFromString(Logbook.serializer(), c)
    }

    private fun createEntry(l: LogEntry): String {
        val instant = Date(l.timestamp).toInstant()
        val  date = utcFormatterDate.format(instant)
        val time = utcFormatterTime.format(instant)
        // freq is divided as hertz into megahertz, so 14074000 becomes "14.074".
        val freq = (l.freq.toDouble() / 1000000).toString()
        var entry = tag("call", l.call) + sp
        entry += tag("mode", l.mode) + sp
        entry += tag("qso_date", date) + sp
        entry += tag("time_on", time) + sp
        entry += tag("rst_sent", l.rst_sent) + sp
        entry += tag("rst_rcvd", l.rst_rcvd) + sp
        entry += tag("band", l.band) + sp
        entry += tag("freq", freq) + sp
        entry += tag("comment", l.comment) + sp
        entry += tag("name", l.name) + sp
        entry += tag("tx_pwr", l.tx_pwr) + sp
        // A record is its space-separated tags, ended by <eor> and CRLF.
        entry += eor + lf
        return entry
    }

    private fun initFile(f: File) {
        val date = Date()
        val ts = utcFormatterDateTime.format(date.toInstant())

        // The header is written only when the file is created, and <eoh> closes it.
        val head = "ADIF Export" + lf +
                tag("adif_ver", "3.1.1") + lf +
                tag("created_timestamp", ts) + lf +
                tag("programid", "891ctrl") + lf +
                tag("programversion", coreService.buildNr) + lf +
                "<eoh>$lf"
        f.writeText(head)

    }

    private fun tag(name: String, content: String): String {
        // The length is content.length, a count of UTF-16 chars, so tag("mode", "FT8") gives
        // "<mode:3>FT8".
        return "<$name:${content.length}>$content"
    }

    fun writeJson(logbook: Logbook, file: File) {
        val json = Json { prettyPrint = true }.encodeToString(Logbook.serializer(), logbook)
        file.writeText(json)
    }
}
