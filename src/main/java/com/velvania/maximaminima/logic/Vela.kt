/*
 * Holds one candle: inicio and abertura are fixed once built, while maxima, minima and fechamento
 * are var and can change after creation.
 */
package com.velvania.maximaminima.logic

data class Vela (
    val inicio : Long,
    val abertura: Double,
    var maxima : Double,
    var minima : Double,
    var fechamento : Double)
