/*
 * Rejects a negative target; zero and positive values return null.
 */
package com.velvania.maximaminima.ui

internal val MetaValidator: (Double) -> String? = { valor ->
    when {
        valor < 0 -> "Não pode ser negativo"
        else -> null
    }
}
