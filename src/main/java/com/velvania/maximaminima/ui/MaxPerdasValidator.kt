/*
 * Only negative counts are rejected; there is no upper bound.
 */
package com.velvania.maximaminima.ui

internal val MaxPerdasValidator: (Double) -> String? = { valor ->
    when {
        valor < 0 -> "Não pode ser negativo"
        else -> null
    }
}
