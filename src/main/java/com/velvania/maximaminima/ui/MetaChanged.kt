/*
 * Sets engine.meta and saves; unlike its siblings, it holds no UI state.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import com.velvania.maximaminima.logic.TradingEngine

internal fun MetaChanged(engine: TradingEngine, context: Context): (Double) -> Unit = { valor ->
    engine.meta = valor
    salvar(engine, context)
}
