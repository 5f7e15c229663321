/*
 * Builds a toggle handler that sets the sound flag in UI state and in the engine, then persists
 * the engine through salvar.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.TradingEngine

internal fun SonsLigadosChanged(
    engine: TradingEngine,
    sons: MutableState<Boolean>,
    context: Context
): (Boolean) -> Unit = { valor ->
    sons.value = valor
    engine.sonsLigados = valor
    salvar(engine, context)
}
