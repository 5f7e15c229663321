/*
 * Builds a click handler that selects TOQUE entry mode. It sets the UI state first, copies that
 * value into the engine, then calls salvar.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.logic.ModoEntrada
import com.velvania.maximaminima.logic.TradingEngine

internal fun SetModoToque(
    engine: TradingEngine,
    modo: MutableState<ModoEntrada>,
    context: Context
): () -> Unit = {
    modo.value = ModoEntrada.TOQUE
    engine.modoEntrada = modo.value
    salvar(engine, context)
}
