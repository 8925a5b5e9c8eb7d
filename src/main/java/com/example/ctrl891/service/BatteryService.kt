/*
 * Estimates battery charge from connected time and transmit time, saves it to a JSON file and
 * publishes it as a CAT message. When the battery feature is on, start loads the saved state and
 * runs a daemon loop. Every ten seconds the loop adds elapsed time to uptime, recomputes receive
 * usage and remaining percentage, writes the file and sends the state. processEvent takes radio
 * events: TX LED on and off mark a transmit interval whose extra cost is added on stop, CAT_STATE
 * sets the connection, and POWER_CONTROL sets the power used in the transmit rate.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.CAT_BATTERY_INFO
import com.example.ctrl891.model.CAT_STATE
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IntValue
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import java.io.File

@Service
class BatteryService (val messageService: MessageService) {
    private val logger = KotlinLogging.logger {}

    var upStartTime: Long = 0
    var txEnabled: Boolean = false

    var txStartTime: Long = 0 // system ms btw
    val capacityTotalDefault: Int = 6000 // 100% battery remaining
    val path = "battery-info.json"
    val rxConsumption: Int = 1000 // mah / hour
    val txConsumption: Int = 4200 // mah / hour
    val txConsumption_10: Int = 4700 // mah / hour
    val txConsumption_60: Int = 6000 // mah / hour
    val txConsumption_100: Int = 8000 // mah / hour
    /**
     * Transmit draw in mah per hour rises with power; for example, power 5 gives 4000 + 200 =
     * 4200.
     */
    fun txConsumptionSsb(): Int {
        return 4000 + 40 * power
    }
    var batteryInfo: BatteryInfo = initBattery(capacityTotalDefault)
    var txState : Boolean = false
    val hourInMs: Float = 1000 * 3600f
    var connected : Boolean = false
    var power : Int = 5
    val sleepTime : Long = 10000 // 10s
    @Value("\${feature.battery:false}")
    private val feature_battery : Boolean? = false

    fun initBattery(capacityTotal : Int): BatteryInfo
    {
        // Starts with no capacity used, uptimes of 1 ms and the current time as timestamp.
        return BatteryInfo(System.currentTimeMillis(), capacityTotal,0,0,1,1)
    }

    fun start() {

        // A null or false property turns tracking off, so no file is read and no loop runs.
        if (feature_battery != true ) {
            return
        }

        loadState()
        thread(start = true, isDaemon = true, name = BatteryService::class.simpleName) {
            while(true) {
                val time: Long = System.currentTimeMillis()
                var diff = time - batteryInfo.timestamp
                // While disconnected the timestamp still moves forward, so that gap is never
                // counted later.
                if (!connected) {
                    diff = 0
                }
                batteryInfo.uptime += diff

                batteryInfo.timestamp = time
                // Receive usage is recomputed from total uptime, not added up; for example, 2
                // hours (7,200,000 ms) gives 2000 mah.
                batteryInfo.capacityUsed = ((batteryInfo.uptime / hourInMs) * rxConsumption).toInt()
                batteryInfo.uptimeString = formatTime(batteryInfo.uptime / 1000)
                batteryInfo.uptimeTxString = formatTime(batteryInfo.uptimeTx / 1000)
                val used = batteryInfo.capacityUsed.toFloat() + batteryInfo.capacityUsedTx
                // For example, 2000 receive plus 400 transmit out of 6000 gives 100 - 40 = 60
                // percent; this goes negative once usage is more than the total.
                val percentage = (100 - used / batteryInfo.capacityTotal * 100).toInt()

                batteryInfo.percentageRemaining = percentage
                writeState()
                sendState()

                Thread.sleep(sleepTime)
            }
        }
    }

    // uptime in sec, formatted as hours:minutes
    fun formatTime(s : Long): String {
        // Leftover seconds are dropped; for example, 3725 s gives 1:02.
        return String.format("%d:%02d",
            s / 3600,
            s % 3600 / 60
        )
    }

    fun processEvent(cat: CatCommand)
    {
        if (cat.cmd == "RADIO_INFO_LED_TX") {
            if (cat is BooleanValue) {
                if (cat.enabled == true) {
                    txStarted()
                }

                else {
                    // An off event with no recorded start is ignored, so no time is charged from
                    // zero.
                    if (txStartTime == 0L) {
                        return
                    }
                    txStopped()
                }
            }
        }
        if (cat.cmd == "CAT_STATE") {
            if (cat is CAT_STATE) {
                // Connection follows identification, and transmit is marked off, but txStartTime
                // stays as it is.
                connected = cat.identified
                txState = false
            }
        }

        if (cat.cmd == "POWER_CONTROL"){
            if (cat is IntValue){
                power = cat.value
            }
        }

    }

    fun txStarted() {
        txStartTime = System.currentTimeMillis()
        txState = true
    }

    // compute extra consumption while transmitting
    fun txStopped() {
        // Only the surplus over the receive rate is added, because uptime already charges receive
        // draw for connected time; for example, 60 s at power 5 adds 60000 / 3600000 * 3200 = 53
        // mah.
        val diff = System.currentTimeMillis() - txStartTime
        batteryInfo.uptimeTx += diff
        val txAdjusted  = txConsumptionSsb() - rxConsumption
        batteryInfo.capacityUsedTx += ((diff / hourInMs) * txAdjusted).toInt()
        // Zero means no transmit is in progress, which processEvent checks on an off event.
        txStartTime = 0
        txState = false
        sendState()
    }

    fun writeState() {
        // Overwrites the whole file at a path relative to the working directory.
        val json = Json { prettyPrint = true}.encodeToString(BatteryInfo.serializer(), batteryInfo)
        val file = File(path)
        file.writeText(json)
    }

    fun loadState() {

        try {
            val file = File(path)
            // A missing file is first written from the current default state, so the read below
            // finds it.
            if (!file.exists()) writeState()
            logger.info("read battery json " + file.absolutePath)
            val json = file.readText()
            batteryInfo = Json.decodeFromString(BatteryInfo.serializer(), json)
        }
        catch ( ex: Exception) {
            // On any read or parse failure the default state in memory stays in use.
            logger.warn("battery json load error")
        }

    }

    fun reset(capacityTotal: Int = capacityTotalDefault) : BatteryInfo {
        // Only the state in memory is replaced; the file is rewritten on the loop's next pass.
        batteryInfo = initBattery(capacityTotal)
        sendState()
        return batteryInfo
    }

    fun sendState() {
        val b = batteryInfo
        messageService.addCatMessage(CAT_BATTERY_INFO(
            timestamp = b.timestamp,
            capacityTotal = b.capacityTotal,
            capacityUsed = b.capacityUsed,
            capacityUsedTx = b.capacityUsedTx,
            uptime = b.uptime,
            uptimeTx = b.uptimeTx,
            percentageRemaining = b.percentageRemaining,
            uptimeString = b.uptimeString,
            uptimeTxString = b.uptimeTxString
        ))
    }
}
