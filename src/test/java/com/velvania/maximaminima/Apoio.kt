/*
 * Shared helpers for the Robolectric tests: the app context and its MaxMinPrefs preferences, two
 * kinds of wait, and a reset of the app's singleton objects between tests.
 */
package com.velvania.maximaminima

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.velvania.maximaminima.logic.Nuvem
import com.velvania.maximaminima.logic.TradingEngine
import org.robolectric.Shadows.shadowOf

fun contexto(): Context = ApplicationProvider.getApplicationContext()

fun prefs() = contexto().getSharedPreferences("MaxMinPrefs", Context.MODE_PRIVATE)

/** Espera a condição, rodando a fila da thread principal. */
fun esperar(condicao: () -> Boolean) {
    // Polls every 20 ms for at most 30 s, idling the main looper each round, because Robolectric
    // runs posted main-thread work only when the looper is idled. On timeout, check throws
    // IllegalStateException.
    val fim = System.currentTimeMillis() + 30_000
    while (!condicao()) {
        check(System.currentTimeMillis() < fim) { "tempo esgotado" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Waits up to 30 s for any node whose text contains texto.
 */
fun ComposeTestRule.esperarTexto(texto: String) =
    waitUntil(30_000) { onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Os objetos do app vivem entre um teste e outro: cada teste começa limpo. */
fun zerarApp() {
    TradingEngine.parar()
    TradingEngine.limparAviso()
    TradingEngine.limparOperacoes()
    Nuvem.desconectarCanal()
    Atualizacao.disponivel.value = null
}
