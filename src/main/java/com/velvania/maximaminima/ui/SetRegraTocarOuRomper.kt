/*
 * Builds a click handler that selects the TOCAR_OU_ROMPER trigger rule; the UI state is written
 * first, and the engine reads it back before salvar runs.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.RegraGatilho
import com.velvania.maximaminima.logic.TradingEngine

internal fun SetRegraTocarOuRomper(
    engine: TradingEngine,
    regra: MutableState<RegraGatilho>,
    context: Context
): () -> Unit = {
    regra.value = RegraGatilho.TOCAR_OU_ROMPER
    engine.regraGatilho = regra.value
    salvar(engine, context)
}
