/*
 * Builds a click handler that switches entry mode to FECHAMENTO in UI state, copies it into the
 * engine, then saves the engine settings.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.ModoEntrada
import com.velvania.maximaminima.logic.TradingEngine

internal fun SetModoFechamento(
    engine: TradingEngine,
    modo: MutableState<ModoEntrada>,
    context: Context
): () -> Unit = {
    modo.value = ModoEntrada.FECHAMENTO
    engine.modoEntrada = modo.value
    salvar(engine, context)
}
