/*
 * Records one trade as plain values: time, symbol, type, entry and exit ticks as strings, stake,
 * result and a win flag. The dia field defaults to null and minutos defaults to 1.
 */
package com.velvania.maximaminima.logic

data class TradeResult(
    val id: String,
    val hora: String,
    val dia: String? = null, // Campo 'dia' opcional
    val simbolo: String,
    val tipo: String,
    val tickEntrada: String,
    val tickSaida: String,
    val stake: Double,
    val resultado: Double,
    val isWin: Boolean,
    val minutos: Int = 1
)
