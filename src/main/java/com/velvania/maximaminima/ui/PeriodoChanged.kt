/*
 * Builds a handler that stores a period in UI state and the engine, then saves; toInt truncates,
 * so 7.9 becomes 7.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.TradingEngine

internal fun PeriodoChanged(
    engine: TradingEngine,
    periodo: MutableState<Int>,
    context: Context
): (Double) -> Unit = { valor ->
    periodo.value = valor.toInt()
    engine.periodo = periodo.value
    salvar(engine, context)
}
