/*
 * Tests cloud mode against a NuvemFalsa server that Nuvem.base points at, with preferences seeding
 * a logged-in CR1 and R_10. It covers linking through the UI and a start refused for lack of a
 * subscription. It also covers a rejected session key being dropped from memory and storage. With
 * a paid subscription it checks start and stop mirroring, and trade events pushed by the server
 * updating one row in place and firing TradingEngine.aoResultado.
 */
package com.velvania.maximaminima

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonParser
import com.velvania.maximaminima.logic.Nuvem
import com.velvania.maximaminima.logic.TradingEngine
import com.velvania.maximaminima.stubs.NuvemFalsa
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NuvemTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var nuvem: NuvemFalsa? = null

    @After fun fim() { zerarApp(); nuvem?.parar() }

    /** Conta CR1 logada, R_10 marcado, o app apontado para o servidor dado. */
    private fun preparar(servidor: NuvemFalsa, extra: (android.content.SharedPreferences.Editor) -> Unit = {}) {
        // extra edits the same Editor before the single commit, so a test can add keys such as
        // NUVEM_MODO or NUVEM_SESSAO. Both carregar calls come after the commit so that they read
        // those keys.
        nuvem = servidor
        Nuvem.base = servidor.iniciar()
        val e = prefs().edit().putString("USER_TOKEN", "t1").putString("CONTA", "CR1").putStringSet("MERCADOS", setOf("R_10"))
        extra(e)
        e.commit()
        TradingEngine.carregar(contexto())
        Nuvem.carregar(contexto())
    }

    @Test
    fun ligarNaNuvemMostraOCanalEIniciarMostraARecusa() {
        preparar(NuvemFalsa())
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Configuração").performClick()
            // Cloud mode is switched on first, and only then is the link made.
            rule.onNodeWithText("Robô na nuvem").performScrollTo().performClick()
            rule.onNodeWithText("Ligar na nuvem").performScrollTo().performClick()
            rule.esperarTexto("Nuvem ligada ✅")
            rule.onNodeWithText("Operações").performClick()
            rule.esperarTexto("Robô parado")
            rule.onNodeWithText("Iniciar").performClick()
            // The default NuvemFalsa has no active subscription, so starting is refused with this
            // text.
            rule.esperarTexto("Sem assinatura ativa")
        }
    }

    @Test
    fun chaveRecusadaEEsquecida() {
        // A stored session key the server does not accept, with cloud mode already on, so iniciar
        // can be called without the UI.
        preparar(NuvemFalsa()) { it.putBoolean("NUVEM_MODO", true).putString("NUVEM_SESSAO", "vencida") }
        // The refusal must also clear the key both in memory and in the preferences.
        assertEquals("Sessão vencida. Ligue na nuvem de novo.", runBlocking { Nuvem.iniciar() })
        assertEquals("", Nuvem.sessao.value)
        assertFalse(prefs().contains("NUVEM_SESSAO"))
    }

    @Test
    fun assinaturaPagaLigaEParaORoboEOperacaoAtualizaNoLugar() {
        // Só aqui, no teste, a assinatura conta como paga.
        preparar(object : NuvemFalsa() { override fun assinaturaAtiva(chave: String) = true }) { it.putBoolean("NUVEM_MODO", true) }
        val resultados = mutableListOf<Boolean>()
        // Collects the win flag of every result the engine reports.
        TradingEngine.aoResultado = { resultados += it }
        assertEquals("Nuvem ligada ✅", runBlocking { Nuvem.ligarNaNuvem(contexto()) })
        // Linking must finish, leaving situacao empty, before iniciar is called.
        esperar { Nuvem.situacao.value.isEmpty() }
        assertEquals("", runBlocking { Nuvem.iniciar() })
        esperar { Nuvem.resumo.value.rodando && Nuvem.resumo.value.mercados.map { it.simbolo } == listOf("R_10") }
        assertEquals("", runBlocking { Nuvem.parar() })
        esperar { !Nuvem.resumo.value.rodando }

        // The same fields, id "7" included, go into both events, so the result event must update
        // the row made by the entrada event instead of adding one. single() then fails on a second
        // row.
        val op = """"id":"7","hora":"10:00:00","mercado":"R_10","tipo":"CALL","entrada":"1.000","valor":1.0"""
        nuvem!!.transmitir("CR1", JsonParser.parseString("""{"tipo":"operacao","fase":"entrada","operacao":{$op}}""").asJsonObject)
        esperar { Nuvem.operacoes.value.size == 1 }
        nuvem!!.transmitir("CR1", JsonParser.parseString(
            """{"tipo":"operacao","fase":"resultado","operacao":{$op,"saida":"1.010","lucro":0.95,"ganhou":true}}""").asJsonObject)
        esperar { Nuvem.operacoes.value.single().tickSaida == "1.010" }
        // The callback fired exactly once, with true, because the result event had ganhou true.
        assertEquals(listOf(true), resultados)
    }
}
