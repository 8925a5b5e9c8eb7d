/*
 * Lists the meter kinds, each bound through IndexedEnum to a fixed integer from 0 to 7.
 */
package com.example.ctrl891.model

enum class METER_TYPE(override val value: Int) : IndexedEnum {
    FP0(0),
    S(1),
    FP2(2),
    COMP(3),
    ALC(4),
    PO(5),
    SWR(6),
    ID(7);
}
