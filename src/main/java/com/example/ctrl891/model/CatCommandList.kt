/*
 * Catalogues each CAT command the app knows as an enum entry. Each entry pairs a command code with
 * a ValueType and the data needed to read or write its value: a digit count, min and max bounds,
 * label or integer lookup maps, and optional parse and format lambdas. CUSTOM entries may supply a
 * handler that turns a raw reply string into a CatCommand. A few also supply handler2, which turns
 * a CatCommand back into the digit string sent after the code. Entries of other types keep the
 * default handler, and their type, digits and maps are left for the code reading them.
 */
package com.example.ctrl891.model

import com.example.ctrl891.util.ParseUtils

/**
 * Any parameter an entry omits falls back to a default: digits 1, min and max 0, no maps,
 * emptyHandler and no handler2. So an entry with zero bounds may simply have passed none.
 */
enum class CatCommandList(
    val code: String,
    val type: ValueType,
    val digits: Int = 1,
    val min: Int = 0,
    val max: Int = 0,
    val map: Map<Int, String>? = null,
    val mapInt: Map<Int, Int>? = null,
    val handler: (String) -> CatCommand = emptyHandler,
    val handler2: ((CatCommand) -> String)? = null,
    val skipRefresh: Boolean = false
) {

    /**
     * CAT_STATE and CAT_TIME are CUSTOM but pass no handler, so parsing them goes through
     * emptyHandler.
     */
    CAT_STATE("CAT_STATE", ValueType.CUSTOM, skipRefresh = true),

    CAT_TIME("CAT_TIME", ValueType.CUSTOM, skipRefresh = true),

    /**
     * A reply is parsed only when it is exactly 27 characters long. Any other length is kept whole
     * in UnknownCatCmd, because the fields below are read from fixed positions.
     */
    INFORMATION(
        "IF",
        ValueType.CUSTOM,
        handler = { cmd ->
            if (cmd.length != 27) UnknownCatCmd(value = cmd) else {
                // Passes, under the label "INFORMATION", four fields read at the positions
                // ParseUtils is given: positions 6 to 14 as a number, position 22 as text,
                // position 20 as a flag that is true only when it reads 1, and positions 15 to 19
                // as a number.
                IF(
                    "INFORMATION",
                    ParseUtils.substringNumber(cmd, 6, 14),
                    ParseUtils.substring(cmd, 22, 22),
                    ParseUtils.substringNumber(cmd, 20, 20) == 1,
                    ParseUtils.substringNumber(cmd, 15, 19)
                )
            }
        }
    ),

    /**
     * Uses the same length check and field positions as INFORMATION and differs only in code and
     * label, so a layout change must be made in both.
     */
    INFORMATION2(
        "OI",
        ValueType.CUSTOM,
        handler = { cmd ->
            if (cmd.length != 27) UnknownCatCmd(value = cmd) else {
                IF(
                    "INFORMATION2",
                    ParseUtils.substringNumber(cmd, 6, 14),
                    ParseUtils.substring(cmd, 22, 22),
                    ParseUtils.substringNumber(cmd, 20, 20) == 1,
                    ParseUtils.substringNumber(cmd, 15, 19)
                )
            }
        }
    ),

    /**
     * For INT_MAPPED entries the map turns a reply number into a label, with -1 shown as "-". The
     * CW and SSB tables add 2 for "AUTO", which the DATA and RTTY tables lack.
     */
    BFO_SIDE_CW(
        "EX0707",
        ValueType.INT_MAPPED,
        map = mapOf(
            -1 to "-",
            0 to "USB",
            1 to "LSB",
            2 to "AUTO"
        )
    ),

    BFO_SIDE_DATA(
        "EX0812",
        ValueType.INT_MAPPED,
        map = mapOf(
            -1 to "-",
            0 to "USB",
            1 to "LSB"
        )
    ),

    BFO_SIDE_RTTY(
        "EX1011",
        ValueType.INT_MAPPED,
        map = mapOf(
            -1 to "-",
            0 to "USB",
            1 to "LSB"
        )
    ),

    BFO_SIDE_SSB(
        "EX1107",
        ValueType.INT_MAPPED,
        map = mapOf(
            -1 to "-",
            0 to "USB",
            1 to "LSB",
            2 to "AUTO"
        )
    ),

    /**
     * Declared BOOL_INVERSE where the other on/off entries use BOOL. How the inversion is applied
     * rests with the code that handles that type.
     */
    IPO(
        "PA0",
        ValueType.BOOL_INVERSE
    ),

    /**
     * Builds WIDTH from two fields: a flag read at position 4 and a number read from positions 5
     * to 6.
     */
    WIDTH(
        "SH0",
        ValueType.CUSTOM,
        handler = { cmd ->
            WIDTH(
                enabled = ParseUtils.substringBoolean(cmd, 4),
                value = ParseUtils.substringNumber(cmd, 5, 6)
            )
        }
    ),

    NARROW("NA0", ValueType.BOOL),

    ATTENUATOR("RA0", ValueType.BOOL),

    MODE("MD0", ValueType.STRING),

    MENU_OPEN("RS", ValueType.BOOL),

    /**
     * A three-digit level bounded from 3 to 100, the only power entry here that gives bounds.
     */
    POWER_CONTROL(
        "PC",
        ValueType.INT,
        digits = 3,
        min = 3,
        max = 100
    ),

    GAIN_AF(
        "AG0",
        ValueType.INT,
        digits = 3
    ),

    GAIN_RF(
        "RG0",
        ValueType.INT,
        digits = 3
    ),

    FAST_STEP("FS", ValueType.BOOL),

    CLAR(
        "CF0",
        ValueType.INT,
        digits = 2
    ),

    /**
     * CUSTOM with no handler, so it parses through emptyHandler like CAT_STATE.
     */
    CLAR_CLEAR("RC", ValueType.CUSTOM, skipRefresh = true),

    /**
     * CLAR_DOWN and CLAR_UP both carry a four-digit amount and set skipRefresh.
     */
    CLAR_DOWN(
        "RD",
        ValueType.INT,
        digits = 4,
        skipRefresh = true
    ),

    CLAR_UP(
        "RU",
        ValueType.INT,
        digits = 4,
        skipRefresh = true
    ),

    /**
     * NONE entries carry no value, only their code and skipRefresh.
     */
    QMB_STORE("QI", ValueType.NONE, skipRefresh = true),

    QMB_RECALL("QR", ValueType.NONE, skipRefresh = true),

    /**
     * SPLIT and SCAN are INT with the default single digit.
     */
    SPLIT("ST", ValueType.INT),

    QUICK_SPLIT("QS", ValueType.NONE, skipRefresh = true),

    TXW("TS", ValueType.BOOL),

    VOX_STATUS("VX", ValueType.BOOL),

    VOX_DELAY(
        "VD",
        ValueType.INT,
        digits = 4
    ),

    VOX_GAIN(
        "VG",
        ValueType.INT,
        digits = 3
    ),

    MIC_GAIN(
        "MG",
        ValueType.INT,
        digits = 3,
        min = 0,
        max = 100,
    ),

    SPEECH_PROCESSOR(
        "PR0",
        ValueType.BOOL
    ),

    MIC_EQUALIZER(
        "PR1",
        ValueType.BOOL
    ),

    SPEECH_PROCESSOR_LEVEL(
        "PL",
        ValueType.INT,
        digits = 3,
        min = 0,
        max = 100,
    ),

    /**
     * Typed BOOL yet given three digits, so any reader using digits for BOOL entries sees 3 here.
     */
    MONITOR_ENABLED(
        "ML0",
        ValueType.BOOL,
        digits = 3
    ),

    MONITOR_LEVEL(
        "ML1",
        ValueType.INT,
        digits = 3,
        min = 0,
        max = 100
    ),

    NOISE_BLANKER_STATUS(
        "NB0",
        ValueType.BOOL
    ),

    /**
     * A three-digit level bounded from 0 to 10.
     */
    NOISE_BLANKER_LEVEL(
        "NL0",
        ValueType.INT,
        digits = 3,
        min = 0,
        max = 10
    ),

    NOISE_REDUCTION("NR0", ValueType.BOOL),

    /**
     * Two digits bounded from 1 to 15; the lower bound is 1, not 0.
     */
    NOISE_REDUCTION_LEVEL(
        "RL0",
        ValueType.INT,
        digits = 2,
        min = 1,
        max = 15
    ),

    CONTOUR(
        "CO00",
        ValueType.INT,
        digits = 4
    ),

    CONTOUR_FREQUENCY(
        "CO01",
        ValueType.INT,
        digits = 4
    ),

    /**
     * Negative lower bounds, as here with -40 and on the EQ gain entries with -20, fit in the same
     * three-digit field.
     */
    CONTOUR_LEVEL(
        "EX1202",
        ValueType.INT,
        digits = 3,
        min = -40,
        max = 20
    ),


    CONTOUR_WIDTH(
        "EX1203",
        ValueType.INT,
        digits = 2,
        min = 1,
        max = 11
    ),

    NOTCH_AUTO("BC0", ValueType.BOOL),

    NOTCH_ENABLED(
        "BP00",
        ValueType.BOOL,
        digits = 3
    ),

    /**
     * Three digits bounded from 0 to 320.
     */
    NOTCH_FREQ(
        "BP01",
        ValueType.INT,
        digits = 3,
        min = 0,
        max = 320
    ),

    SCAN("SC", ValueType.INT),

    BUSY_RX("BY", ValueType.BOOL),

    MOX_SET("MX", ValueType.BOOL),

    /**
     * Reads a type number at position 3 and finds the METER_TYPE entry with that value. When none
     * matches, t is null and METER is built with a null type. The reading comes from positions 4
     * to 6.
     */
    METER(
        "RM",
        ValueType.CUSTOM,
        handler = {
            val v = ParseUtils.substringNumber(it, 3, 3)
            val t = METER_TYPE.entries.find { e -> e.value == v }
            val i = ParseUtils.substringNumber(it, 4, 6)
            METER(type = t, value = i)
        },
        skipRefresh = true
    ),

    AUTO_INFORMATION("AI", ValueType.INT, digits = 1, skipRefresh = true),

    /**
     * A STRING entry with four digits, one of several that set skipRefresh.
     */
    IDENTIFICATION("ID", ValueType.STRING, digits = 4, skipRefresh = true),

    AGC("GT0", ValueType.INT),

    RADIO_INFO_HI_SWR("RI0", ValueType.BOOL),

    RADIO_INFO_REC("RI3", ValueType.BOOL),

    RADIO_INFO_PLAY("RI4", ValueType.BOOL),

    RADIO_INFO_LED_TX("RIA", ValueType.BOOL),

    RADIO_INFO_LED_RX("RIB", ValueType.BOOL),

    TX_SET("TX", ValueType.INT),

    /**
     * INT_MAPPED_INT entries map a two-digit index to a frequency. For example, index 3 gives 300,
     * while index 0 gives 0, which lies outside the min of 100 and max of 700.
     */
    EQ1_FREQ(
        "EX1501",
        ValueType.INT_MAPPED_INT,
        digits = 2,
        min = 100,
        max = 700,
        mapInt = mapOf(
            0 to 0,
            1 to 100,
            2 to 200,
            3 to 300,
            4 to 400,
            5 to 500,
            6 to 600,
            7 to 700
        )
    ),

    EQ1_GAIN(
        "EX1502",
        ValueType.INT,
        digits = 3,
        min = -20,
        max = 10,
    ),

    EQ1_BW(
        "EX1503",
        ValueType.INT,
        digits = 2,
        min = 1,
        max = 10
    ),

    /**
     * Indices 1 to 9 step from 700 to 1500 in hundreds, for example 4 gives 1000; index 0 again
     * gives 0.
     */
    EQ2_FREQ(
        "EX1504",
        ValueType.INT_MAPPED_INT,
        digits = 2,
        min = 700,
        max = 1500,
        mapInt = mapOf(
            0 to 0,
            1 to 700,
            2 to 800,
            3 to 900,
            4 to 1000,
            5 to 1100,
            6 to 1200,
            7 to 1300,
            8 to 1400,
            9 to 1500
        )
    ),

    EQ2_GAIN(
        "EX1505",
        ValueType.INT,
        digits = 3,
        min = -20,
        max = 10
    ),

    EQ2_BW(
        "EX1506",
        ValueType.INT,
        digits = 2,
        min = 1,
        max = 10
    ),

    /**
     * Indices 1 to 18 step from 1500 to 3200 in hundreds, for example 10 gives 2400, so this map
     * needs both of its two digits.
     */
    EQ3_FREQ(
        "EX1507",
        ValueType.INT_MAPPED_INT,
        digits = 2,
        min = 1500,
        max = 3200,
        mapInt = mapOf(
            0 to 0,
            1 to 1500,
            2 to 1600,
            3 to 1700,
            4 to 1800,
            5 to 1900,
            6 to 2000,
            7 to 2100,
            8 to 2200,
            9 to 2300,
            10 to 2400,
            11 to 2500,
            12 to 2600,
            13 to 2700,
            14 to 2800,
            15 to 2900,
            16 to 3000,
            17 to 3100,
            18 to 3200
        )
    ),

    EQ3_GAIN(
        "EX1508",
        ValueType.INT,
        digits = 3,
        min = -20,
        max = 10
    ),

    EQ3_BW(
        "EX1509",
        ValueType.INT,
        digits = 2,
        min = 1,
        max = 10
    ),

    /**
     * The P_EQ entries repeat the EQ tables and bounds under codes EX1510 to EX1518, so edits to
     * one set should be mirrored in the other.
     */
    P_EQ1_FREQ(
        "EX1510",
        ValueType.INT_MAPPED_INT,
        digits = 2,
        min = 100,
        max = 700,
        mapInt = mapOf(
            0 to 0,
            1 to 100,
            2 to 200,
            3 to 300,
            4 to 400,
            5 to 500,
            6 to 600,
            7 to 700
        )
    ),

    P_EQ1_GAIN(
        "EX1511",
        ValueType.INT,
        digits = 3,
        min = -20,
        max = 10,
    ),

    P_EQ1_BW(
        "EX1512",
        ValueType.INT,
        digits = 2,
        min = 1,
        max = 10
    ),

    P_EQ2_FREQ(
        "EX1513",
        ValueType.INT_MAPPED_INT,
        digits = 2,
        min = 700,
        max = 1500,
        mapInt = mapOf(
            0 to 0,
            1 to 700,
            2 to 800,
            3 to 900,
            4 to 1000,
            5 to 1100,
            6 to 1200,
            7 to 1300,
            8 to 1400,
            9 to 1500
        )
    ),

    P_EQ2_GAIN(
        "EX1514",
        ValueType.INT,
        digits = 3,
        min = -20,
        max = 10
    ),

    P_EQ2_BW(
        "EX1515",
        ValueType.INT,
        digits = 2,
        min = 1,
        max = 10
    ),

    P_EQ3_FREQ(
        "EX1516",
        ValueType.INT_MAPPED_INT,
        digits = 2,
        min = 1500,
        max = 3200,
        mapInt = mapOf(
            0 to 0,
            1 to 1500,
            2 to 1600,
            3 to 1700,
            4 to 1800,
            5 to 1900,
            6 to 2000,
            7 to 2100,
            8 to 2200,
            9 to 2300,
            10 to 2400,
            11 to 2500,
            12 to 2600,
            13 to 2700,
            14 to 2800,
            15 to 2900,
            16 to 3000,
            17 to 3100,
            18 to 3200
        )
    ),

    P_EQ3_GAIN(
        "EX1517",
        ValueType.INT,
        digits = 3,
        min = -20,
        max = 10
    ),

    P_EQ3_BW(
        "EX1518",
        ValueType.INT,
        digits = 2,
        min = 1,
        max = 10
    ),

    /**
     * The six PWR entries give three digits and no bounds, so min and max stay 0.
     */
    PWR_SSB_HF(
        "EX1601",
        ValueType.INT,
        digits = 3
    ),

    PWR_AM_HF(
        "EX1602",
        ValueType.INT,
        digits = 3
    ),

    PWR_HF(
        "EX1603",
        ValueType.INT,
        digits = 3
    ),

    PWR_SSB_50M(
        "EX1604",
        ValueType.INT,
        digits = 3
    ),

    PWR_AM_50M(
        "EX1605",
        ValueType.INT,
        digits = 3
    ),

    PWR_50M(
        "EX1606",
        ValueType.INT,
        digits = 3
    ),

    METER_SW(
        "MS",
        ValueType.INT
    ),

    S_METER_READING(
        "SM0",
        ValueType.INT,
        digits = 3
    ),

    SQUELCH_LEVEL(
        "SQ0",
        ValueType.INT,
        digits = 3
    ),

    /**
     * Two digits with skipRefresh, like SWAP_VFO below, which keeps one digit.
     */
    BAND_SELECT("BS", ValueType.INT, digits = 2, skipRefresh = true),

    SWAP_VFO("SV", ValueType.INT, skipRefresh = true),

    /**
     * DVS_PLAYBACK and DVS_RECORD each take one digit and set skipRefresh.
     */
    DVS_PLAYBACK(
        "PB0",
        ValueType.INT,
        skipRefresh = true,
        digits = 1
    ),

    DVS_RECORD(
        "LM0",
        ValueType.INT,
        digits = 1,
        skipRefresh = true
    ),

    DVS_RX_OUT_LVL(
        "EX0301",
        ValueType.INT,
        digits = 3,
        min = 0,
        max = 100
    ),

    DVS_TX_OUT_LVL(
        "EX0302",
        ValueType.INT,
        digits = 3,
        min = 0,
        max = 100
    ),

    /**
     * One digit bounded from 0 to 4.
     */
    SSB_TX_BW(
        "EX1109",
        ValueType.INT,
        digits = 1,
        min = 0,
        max = 4
    ),

    LOCK("LK", ValueType.BOOL),

    /**
     * Builds IF_SHIFT from a flag at position 4 and a number from positions 5 to 9, a wider field
     * than WIDTH's 5 to 6.
     */
    IF_SHIFT(
        "IS0",
        ValueType.CUSTOM,
        handler = { cmd ->
            IF_SHIFT(
                enabled = ParseUtils.substringBoolean(cmd, 4),
                value = ParseUtils.substringNumber(cmd, 5, 9)
            )
        }
    ),

    /**
     * Four digits bounded from 30 to 3000.
     */
    CW_BREAK_TIME(
        "SD",
        ValueType.INT,
        digits = 4,
        min = 30,
        max = 3000,
    ),

    CW_KEYER("KR", ValueType.BOOL),

    CW_BK_IN("BI", ValueType.BOOL),

    CW_KEY_SPEED(
        "KS",
        ValueType.INT,
        digits = 3,
    ),

    CW_APF(
        "CO02",
        ValueType.INT,
        digits = 4
    ),

    /**
     * Reads positions 5 to 8 as f and stores -250 + f × 10. For example, "0025" gives 0, "0000"
     * gives -250 and "0050" gives 250.
     */
    CW_APF_FREQUENCY(
        "CO03",
        ValueType.CUSTOM,
        handler = {
            val f = ParseUtils.substringNumber(it, 5, 8)
            IntValue("CW_APF_FREQUENCY", -250 + (f * 10))
        },
        handler2 = { cat ->
            if (cat is IntValue) {
                // Reverses the parse: 0 becomes (0 + 250) / 10 = 25, padded to "0025". Integer
                // division drops any remainder, so 123 becomes 37 and parses back as 120. Any
                // CatCommand that is not an IntValue formats as "".
                val x = ((cat.value + 250) / 10).toString().padStart(4, '0')
                x
            } else ""
        }
    ),

    /**
     * The parse reads positions 3 to 4 as f and stores 300 + f × 10, so 30 gives 600. The
     * formatter reverses this, turning (600 - 300) / 10 = 30 into "30" and anything not an
     * IntValue into "".
     */
    CW_KEY_PITCH(
        "KP",
        ValueType.CUSTOM,
        handler = {
            val f = ParseUtils.substringNumber(it, 3, 4)
            IntValue("CW_KEY_PITCH", 300 + (f * 10))
        },
        handler2 = { cat ->
            if (cat is IntValue) {
                ((cat.value - 300) / 10).toString().padStart(2, '0')
            } else ""
        }
    ),

    CW_ZERO_IN("ZI", ValueType.NONE, skipRefresh = true),

    /**
     * The only entry with digits 0. Its bare "EX" code is the prefix that the menu entries above
     * extend with four more digits.
     */
    MENU_SETTING("EX", ValueType.MENU, digits = 0, skipRefresh = true),

}
