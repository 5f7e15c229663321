/*
 * Builds a handler that copies the loss limit into UI state and engine.limitePerda, then saves the
 * engine via salvar.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.TradingEngine

internal fun LimitePerdaChanged(
    engine: TradingEngine,
    stopLoss: MutableState<Double>,
    context: Context
): (Double) -> Unit = { valor ->
    stopLoss.value = valor
    engine.limitePerda = valor
    salvar(engine, context)
}
