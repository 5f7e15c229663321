/*
 * Rejects negative loss limits; zero and any positive value pass.
 */
package com.velvania.maximaminima.ui

internal val LimitePerdaValidator: (Double) -> String? = { valor ->
    when {
        valor < 0 -> "Não pode ser negativo"
        else -> null
    }
}
