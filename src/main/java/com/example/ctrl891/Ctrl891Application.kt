/*
 * Starts the Spring Boot application, scanning components and auto-configuring beans from this
 * package downward.
 */
package com.example.ctrl891

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class Ctrl891Application

fun main(args: Array<String>) {
    // Command-line arguments are passed through, so they can override configuration properties.
    runApplication<Ctrl891Application>(*args)
}
