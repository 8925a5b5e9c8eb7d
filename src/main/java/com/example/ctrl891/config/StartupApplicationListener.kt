package com.example.ctrl891.config

import com.example.ctrl891.generator.GeneratorService
import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.service.AudioService
import com.example.ctrl891.service.BatteryService
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CoreService
import com.example.ctrl891.service.MessageService
import com.example.ctrl891.service.SerialService
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.web.ServerProperties
import org.springframework.context.ApplicationListener
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.env.PropertySource
import org.springframework.stereotype.Component

@Component
class StartupApplicationListener(
    val coreService: CoreService,
    val catService: CatService,
    val serialService: SerialService,
    val menuService: MenuService,
    val messageService: MessageService,
    val batteryService: BatteryService,
    val audioService: AudioService,
    val configurableEnvironment: ConfigurableEnvironment,
    val ctx: ConfigurableApplicationContext,
    val serverProperties: ServerProperties,
    val generatorService: GeneratorService,
): ApplicationListener<ContextRefreshedEvent> {

    private val logger = KotlinLogging.logger {}

    /**
     * Nullable with a false default; the checks compare with true, so null also skips the branch.
     */
    @Value("\${runDataGenerator:false}")
    private val runDataGenerator: Boolean? = false

    @Value("\${feature.audio:false}")
    private val featureaudio: Boolean? = false

    /**
     * Runs on every ContextRefreshedEvent the context publishes, not only once per process.
     */
    override fun onApplicationEvent(event: ContextRefreshedEvent) {
        logger.info("Application init sequence start")
        logger.info("server.address=${serverProperties.address}")
        logger.info("server.port=${serverProperties.port}")

        // If the data generator is enabled, generate some sample data and throw an exception to halt further processing
        // (kind of a cheesy way to disable the dependent services from auto-running...)
        if (runDataGenerator == true) {
            generatorService.generate()
            // The exception escapes the refresh, so Spring treats startup as failed.
            throw RuntimeException()
        }
        // Initialize the core service
        coreService.init()
        // Initialize the audio service, if enabled, and list the available audio devices
        if (featureaudio == true) {
            audioService.init()
            audioService.listDevices()
        }
        // Initialize the serial service
        serialService.init()
        // Initialize the menu service
        menuService.init()
        // Start the message service
        messageService.start()
        // Start the cat service
        catService.start()
        // Start the battery service
        batteryService.start()

        // Get the server base address so we can log the initial URL for the UI
        var baseUrl = serverProperties.address?.hostAddress
        // The address is null when no bind address is configured; the logged URL then uses
        // localhost.
        if (baseUrl == null) baseUrl = "localhost"

        val port = serverProperties.port
        // A null port falls back to Spring Boot's default 8080; port 9000 gives localhost:9000.
        if (port == null) baseUrl += ":8080" else baseUrl += ":$port"
        logger.info("=========================")
        logger.info("browser interface started: http://$baseUrl/ui/")

        logger.info("Application init sequence end")
    }

    /**
     * Logs every property source in the environment's precedence order.
     */
    fun listPropertySources() {
        val propertySources : MutableIterator<PropertySource<*>> = configurableEnvironment.propertySources.iterator()
        while (propertySources.hasNext()) {
            val propertySource = propertySources.next()
            logger.info("PropertySource: $propertySource")
        }
    }
}
