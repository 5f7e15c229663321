/*
 * Builds a handler that writes the stake unchanged to UI state and the engine, then saves; no
 * validation is applied here.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.TradingEngine

internal fun StakeInicialChanged(
    engine: TradingEngine,
    entrada: MutableState<Double>,
    context: Context
): (Double) -> Unit = { valor ->
    entrada.value = valor
    engine.stakeInicial = valor
    salvar(engine, context)
}
