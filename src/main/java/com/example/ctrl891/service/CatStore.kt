/*
 * Answers questions about the radio's state from the latest message of each cmd in
 * MessageRepository.data. determineModeWithSideband takes the mode code from whichever of MODE and
 * INFORMATION arrived later, then expands it through the modes table into labels and sidebands.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.MODE_EX
import com.example.ctrl891.model.StringValue
import org.springframework.stereotype.Service

/**
 * The radio's state as last read: the latest message of each cmd in MessageRepository.
 */
@Service
class CatStore(val messageRepository: MessageRepository) {

    // The radio's mode codes: label, label without sideband, flrig label, sideband, BFO side setting
    val modes = mapOf(
        "1" to listOf("LSB", "SSB", "LSB", "LSB", "BFO_SIDE_SSB"),
        "2" to listOf("USB", "SSB", "USB", "USB", "BFO_SIDE_SSB"),
        "3" to listOf("CW-U", "CW", "CW", "USB", "BFO_SIDE_CW"),
        "4" to listOf("FM", "FM", "FM", "FM", ""),
        "5" to listOf("AM", "AM", "AM", "AM", ""),
        "6" to listOf("RTTY-LSB", "RTTY", "RTTY-L", "LSB", "BFO_SIDE_RTTY"),
        "7" to listOf("CW-L", "CW", "CW-R", "LSB", "BFO_SIDE_CW"),
        "8" to listOf("DATA-LSB", "DATA", "PKT-L", "LSB", "BFO_SIDE_DATA"),
        "9" to listOf("RTTY-USB", "RTTY", "RTTY-U", "USB", "BFO_SIDE_RTTY"),
        "A" to listOf("DATA-FM", "DATA-FM", "PKT-FM", "FM", "BFO_SIDE_DATA"),
        "B" to listOf("FM-N", "FM-N", "FM-N", "FM", ""),
        "C" to listOf("DATA-USB", "DATA", "PKT-U", "USB", "BFO_SIDE_DATA"),
        "D" to listOf("AM-N", "AM-N", "AM-N", "AM", "")
    )

    /**
     * Null while no message of that cmd has arrived.
     */
    fun get(cmd: String): CatCommand? = messageRepository.data[cmd]?.cat

    fun getFreq(): Int? = (get("INFORMATION") as? IF)?.freq

    /**
     * The mode of the newer of MODE and INFORMATION; USB while the radio has told neither.
     */
    fun determineModeWithSideband(): MODE_EX {
        // Example: a MODE of "7" stored after an INFORMATION with mode "2" gives "7", so CW-L with
        // sideband LSB.
        val latest = listOfNotNull(messageRepository.data["MODE"], messageRepository.data["INFORMATION"])
            .maxByOrNull { it.timestamp }?.cat
        // A value that is not a key of modes falls back to "2", just like having no message at
        // all.
        val modeId = when (latest) {
            is StringValue -> latest.value
            is IF -> latest.mode
            else -> null
        }?.takeIf { modes.containsKey(it) } ?: "2"
        val (label, labelNoSideband, labelFlrig, sideband, bfoSide) = modes.getValue(modeId)
        // A StringValue stored under the row's BFO side command overrides the table's sideband;
        // otherwise the table's value is used.
        val sidebandWithAuto = (get(bfoSide) as? StringValue)?.value ?: sideband
        return MODE_EX(
            modeId = modeId,
            label = label,
            labelNoSideband = labelNoSideband,
            labelFlrig = labelFlrig,
            sideband = sideband,
            sidebandWithAuto = sidebandWithAuto
        )
    }
}
