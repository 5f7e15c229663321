/*
 * Chooses whether a signal fires on the touching tick or at candle close.
 */
package com.velvania.maximaminima.logic

/** Quando o sinal é gerado, por mercado. */
enum class ModoEntrada {
    TOQUE,        // no tick que alcança a linha do período
    FECHAMENTO;   // rompimento da vela fechada
}
