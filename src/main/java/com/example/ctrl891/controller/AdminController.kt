/*
 * Serves the /admin REST endpoints. Each handler calls one or more injected services and wraps the
 * result, or a fixed "ok" reply, in Mono.just. Mono.just takes a value that already exists, so
 * every service call runs on the request thread when the handler method is invoked, not later on
 * subscription. Read endpoints build snapshots of serial, CAT, build, port and battery state.
 * Write endpoints apply settings, connect or disconnect the serial link, reset the battery and
 * push rigctl state. The controller holds no state of its own between requests.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.AdminRequest
import com.example.ctrl891.model.BatteryResetCmd
import com.example.ctrl891.model.PortInfo
import com.example.ctrl891.model.RigctlCmd
import com.example.ctrl891.model.SettingsCmd
import com.example.ctrl891.model.StateInfo
import com.example.ctrl891.service.BatteryInfo
import com.example.ctrl891.service.BatteryService
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CoreService
import com.example.ctrl891.service.MessageRepository
import com.example.ctrl891.service.MessageService
import com.example.ctrl891.service.RigctlService
import com.example.ctrl891.service.SerialService
import mu.KotlinLogging
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Mono

@CrossOrigin
@RestController
@RequestMapping("/admin")
class AdminController(
    val messageRepository: MessageRepository,
    val serialService: SerialService,
    val messageService: MessageService,
    val catService: CatService,
    val coreService: CoreService,
    val batteryService: BatteryService,
    val rigctlService: RigctlService
) {
    private val logger = KotlinLogging.logger {}

    @CrossOrigin
    @GetMapping("/state-info")
    fun state(): Mono<StateInfo> {
        // The snapshot is built fresh on each request. reconnect comes from
        // catService.isReconnect.
        val s = StateInfo(
            systemPortName = serialService.getComPortName(),
            connected = serialService.isConnected(),
            reconnect = catService.isReconnect,
            buildNr = coreService.buildNr
        )

        // The value is complete before it is wrapped, so the Mono emits one StateInfo and
        // completes.
        return Mono.just(s)
    }

    @CrossOrigin
    @GetMapping("/serial-list")
    fun refresh(): Mono<List<PortInfo>> {
        // The port list is read at call time and returned as the service builds it.
        return Mono.just(serialService.listPorts())
    }

    @CrossOrigin
    @PostMapping("/settings")
    fun settings(@RequestBody params: SettingsCmd): Mono<AdminRequest> {
        logger.info { "settings $params" }

        // Settings are applied before the reply is built, so an exception from updateSettings
        // reaches Spring instead of the "ok".
        coreService.updateSettings(params)
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @PostMapping("/serial-connect")
    fun connect(): Mono<AdminRequest> {
        logger.info { "connect" }

        // The "ok" only means requestConnect returned; the actual link status is reported by the
        // connected flag in /state-info.
        catService.requestConnect()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @PostMapping("/serial-disconnect")
    fun disconnect(): Mono<AdminRequest> {
        logger.info { "disconnect" }

        // As with connect, "ok" confirms only that disconnect returned.
        catService.disconnect()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/battery")
    fun battery(): Mono<BatteryInfo> {
        return Mono.just(batteryService.batteryInfo)
    }

    @CrossOrigin
    @PostMapping("/battery")
    fun batteryReset(@RequestBody params: BatteryResetCmd): Mono<BatteryInfo> {
        // capacityTotal must be present in the body; if it is null, the !! throws a
        // NullPointerException and reset is never called.
        return Mono.just(batteryService.reset(params.capacityTotal!!))
    }


    @CrossOrigin
    @PostMapping("/rigctl")
    fun rigctl(@RequestBody params: RigctlCmd): Mono<AdminRequest> {
        // A body without syncEnabled counts as false. The flag is set before the two sends below,
        // so both run after it has changed.
        rigctlService.syncEnabled = params.syncEnabled ?: false
        rigctlService.sendCurrentFreq()
        rigctlService.sendState()
        return Mono.just(AdminRequest("ok"))
    }


}
