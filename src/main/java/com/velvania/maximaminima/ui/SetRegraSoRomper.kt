/*
 * Builds a click handler that sets the SO_ROMPER trigger rule in UI state and in the engine, then
 * persists the engine through salvar.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.RegraGatilho
import com.velvania.maximaminima.logic.TradingEngine

internal fun SetRegraSoRomper(
    engine: TradingEngine,
    regra: MutableState<RegraGatilho>,
    context: Context
): () -> Unit = {
    regra.value = RegraGatilho.SO_ROMPER
    engine.regraGatilho = regra.value
    salvar(engine, context)
}
