/*
 * Pairs one received TickData with the msg_type string that came with it.
 */
package com.velvania.maximaminima.logic

data class TickResponse(
    val tick: TickData,
    val msg_type: String
)
