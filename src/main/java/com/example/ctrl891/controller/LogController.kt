/*
 * Serves the /log endpoints for adding an entry to the logbook, reading it as JSON and downloading
 * it as an ADIF file. All logbook access goes through the injected LogService. The export handler
 * only logs its body and replies "ok". The download handler builds the response by hand so it can
 * set attachment and anti-caching headers and an exact byte length.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.AdminRequest
import com.example.ctrl891.model.LogEntry
import com.example.ctrl891.model.Logbook
import com.example.ctrl891.service.LogService
import mu.KotlinLogging
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Mono

@CrossOrigin
@RestController
@RequestMapping("/log")
class LogController(
    val logService: LogService
) {
    private val logger = KotlinLogging.logger {}

    @CrossOrigin
    @PostMapping("/add")
    fun add(@RequestBody params: LogEntry): Mono<AdminRequest> {
        logger.info { "Logbook $params" }

        // The entry is written before the reply, so an exception from writeLog stops the "ok" from
        // being sent.
        logService.writeLog(params)
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @PostMapping("/export")
    fun export(@RequestBody params: Logbook): Mono<AdminRequest> {
        logger.info { "Logbook $params" }

        // The body is logged and nothing else is done with it.
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/logbook")
    fun logbook(): Mono<Logbook> {
        return Mono.just(logService.readCurrentJson())
    }

    @CrossOrigin
    @GetMapping("/download", produces = [MediaType.APPLICATION_OCTET_STREAM_VALUE])
    fun download(): ResponseEntity<ByteArrayResource> {
        // The name is fixed, and the .adi extension matches the ADIF text that getLogbookAdi
        // returns.
        val filename = "logbook.adi"
        val header = HttpHeaders()
        header.add(
            HttpHeaders.CONTENT_DISPOSITION,
            "attachment; filename=$filename"
        )
        header.add("Cache-Control", "no-cache, no-store, must-revalidate")
        header.add("Pragma", "no-cache")
        header.add("Expires", "0")

        val text = logService.getLogbookAdi()

        // The length is counted in UTF-8 bytes, not characters. For example, "é" is one character
        // but two bytes, so text.length would make Content-Length too small.
        val bytes = text.toByteArray(Charsets.UTF_8)

        val resource = ByteArrayResource(bytes)

        return ResponseEntity.ok()
            .headers(header)
            .contentLength(bytes.size.toLong())
            .body(resource)
    }

}
