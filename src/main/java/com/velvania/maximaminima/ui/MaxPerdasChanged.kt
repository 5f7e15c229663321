/*
 * Builds a handler that truncates the value to Int, so 3.6 becomes 3, then sets UI state and
 * engine.maxLosses and saves.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.TradingEngine

internal fun MaxPerdasChanged(
    engine: TradingEngine,
    maxPerdas: MutableState<Int>,
    context: Context
): (Double) -> Unit = { valor ->
    maxPerdas.value = valor.toInt()
    engine.maxLosses = maxPerdas.value
    salvar(engine, context)
}
