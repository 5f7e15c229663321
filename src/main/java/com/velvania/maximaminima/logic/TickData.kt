/*
 * Holds one price tick: epoch time, quote, symbol and an optional pip size that defaults to null.
 */
package com.velvania.maximaminima.logic

data class TickData(
    val epoch : Long,
    val quote : Double,
    val symbol: String,
    val pip_size: Double? = null
)
