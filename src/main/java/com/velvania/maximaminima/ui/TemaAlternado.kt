/*
 * Forwards the switch value and context to engine.toggleTheme, without calling salvar directly.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import com.velvania.maximaminima.logic.TradingEngine

internal fun TemaAlternado(engine: TradingEngine, context: Context): (Boolean) -> Unit = { valor ->
    engine.toggleTheme(context, valor)
}
