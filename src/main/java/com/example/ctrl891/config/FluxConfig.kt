package com.example.ctrl891.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

/**
 * Configuration for the flux implementation used in the application
 */
@Configuration
class FluxConfig {

    /**
     * replay().latest() keeps only the most recent ByteArray, so a new subscriber first gets that
     * last value, then live ones.
     */
    @Bean
    fun sink(): Sinks.Many<ByteArray> = Sinks.many().replay().latest()
    /**
     * A sink allows safe manual triggering of signals
     */

    @Bean
    fun flux(sink: Sinks.Many<ByteArray>): Flux<ByteArray> = sink.asFlux()
    /**
     * A sink is a publisher, it can be a normal Flux
     */
}
