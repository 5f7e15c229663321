/*
 * Flags stakes below 0.35 with a message; 0.35 itself passes.
 */
package com.velvania.maximaminima.ui

internal val StakeInicialValidator: (Double) -> String? = { valor ->
    if (valor < 0.35) "A Deriv aceita no mínimo 0,35" else null
}
