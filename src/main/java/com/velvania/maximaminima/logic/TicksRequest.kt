/*
 * Requests ticks for the symbol in ticks; subscribe defaults to 1 unless the caller passes another
 * value.
 */
package com.velvania.maximaminima.logic

data class TicksRequest(
    val ticks: String,
    val subscribe: Int = 1
)
