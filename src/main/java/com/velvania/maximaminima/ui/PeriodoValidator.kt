/*
 * Rejects periods below 2 or above 50; null means valid.
 */
package com.velvania.maximaminima.ui

internal val PeriodoValidator: (Double) -> String? = { valor ->
    when {
        valor < 2.0 -> "Mínimo 2"
        valor > 50.0 -> "Máximo 50"
        else -> null
    }
}
