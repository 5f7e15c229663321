/*
 * Asks for ticks_history at the given granularity, by default 60 entries ending at "latest" in
 * "candles" style.
 */
package com.velvania.maximaminima.logic

data class VelasRequest(
    val ticks_history: String,
    val granularity : Int,
    val count: Int = 60,
    val end: String = "latest",
    val style: String = "candles")
