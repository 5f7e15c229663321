/*
 * Builds a handler that stores the multiplier as-is in UI state and in engine.multiplicadorGale,
 * then persists the settings via salvar.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.TradingEngine

internal fun MultiplicadorGaleChanged(
    engine: TradingEngine,
    mult: MutableState<Double>,
    context: Context
): (Double) -> Unit = { valor ->
    mult.value = valor
    engine.multiplicadorGale = valor
    salvar(engine, context)
}
