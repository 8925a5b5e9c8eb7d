package com.example.ctrl891.service

import java.time.Duration
import org.springframework.stereotype.Service
import reactor.core.publisher.Sinks

/**
 * Hands audio chunks to the sink whose Flux every client of /audio/stream gets.
 */
@Service
class AudioPublisher(val sink: Sinks.Many<ByteArray>) {

    // Recording and WAV playback may publish from different threads: retry while the other emits.
    fun publish(data: ByteArray) {
        sink.emitNext(data, Sinks.EmitFailureHandler.busyLooping(Duration.ofSeconds(1)))
    }
}
