/*
 * Serves the /audio endpoints: a wave byte stream plus start and stop controls for recording,
 * playback and named WAV files. Handlers call AudioService synchronously and reply with "ok" or
 * with the service's result. The stream endpoint returns a Flux bean that Spring injects into a
 * field, not through the constructor. startRecord and startPlayback return a Boolean, and a false
 * result becomes a thrown exception, so the client gets an error instead of "ok".
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.AdminRequest
import com.example.ctrl891.model.AudioFile
import com.example.ctrl891.service.AudioService
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.http.server.reactive.ServerHttpResponse
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@CrossOrigin
@RestController
@RequestMapping("/audio")
class AudioController(val audioService: AudioService) {
    private val logger = KotlinLogging.logger {}

    /**
     * Same audio/vnd.wave type as the one named in the stream mapping's produces attribute.
     */
    val mt: MediaType = MediaType("audio", "vnd.wave")

    /**
     * Spring fills this field after construction. It is nullable so it can start as null, and the
     * stream handler's !! depends on the injection having run.
     */
    @Autowired
    private var flux: Flux<ByteArray>? = null

    @CrossOrigin
    @GetMapping("/stream", produces = ["audio/vnd.wave"])
    fun stream(response: ServerHttpResponse): Flux<ByteArray> {

        // Every /stream request gets this same injected Flux instance, and !! throws if it was
        // never injected.
        return flux!!
    }

    @CrossOrigin
    @GetMapping("/start-record")
    fun start(): Mono<AdminRequest> {
        logger.info { "start" }

        val rc = audioService.startRecord()
        // A false result throws a plain Exception with no message, and Spring turns it into an
        // error response.
        if (!rc)
            throw Exception()

        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/stop-record")
    fun stop(): Mono<AdminRequest> {
        logger.info { "stop" }

        audioService.stopRecord()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/start-play")
    fun startPlayback(): Mono<AdminRequest> {
        logger.info { "start playback" }

        val rc = audioService.startPlayback()
        // A false result is handled the same way as in start: an exception replaces the "ok".
        if (!rc)
            throw Exception()

        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/stop-play")
    fun stopPlayback(): Mono<AdminRequest> {
        logger.info { "stop" }

        audioService.stopPlayback()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/refresh")
    fun refresh(): Mono<AdminRequest> {
        logger.info { "refresh" }

        // Calls no service; it only logs and confirms.
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/start-play-wav/{name}")
    fun startFeedTest(@PathVariable name: String): Mono<AdminRequest> {
        logger.info { "start-play-wav $name" }

        // The path segment is passed to startPlayWav unchanged.
        audioService.startPlayWav(name)
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/stop-play-wav")
    fun stopFeedTest(): Mono<AdminRequest> {
        logger.info { "stop-play-wav" }

        audioService.stopPlayWav()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/list-wav")
    fun listFiles(): Mono<List<AudioFile>> {
        logger.info { "list-wav" }

        return Mono.just(audioService.listWav())
    }

}
