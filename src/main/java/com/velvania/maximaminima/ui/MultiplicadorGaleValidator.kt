/*
 * Accepts multipliers from 0 to 10 inclusive; any other value returns a message.
 */
package com.velvania.maximaminima.ui

internal val MultiplicadorGaleValidator: (Double) -> String? = { valor ->
    when {
        valor < 0 -> "Não pode ser negativo"
        valor > 10.0 -> "Máximo 10"
        else -> null
    }
}
