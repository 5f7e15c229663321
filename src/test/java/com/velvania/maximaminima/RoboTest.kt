/*
 * Exercises the phone robot against CorretoraFalsa with account CR1 and R_100 selected. Through
 * the UI a start buys and shows the result. Stopping with a contract open still settles it, while
 * a dropped connection leaves the row without a result. A refused buy frees the market. The gale
 * and session-limit rules are driven by feeding broker-shaped JSON straight to
 * TradingEngine.tratar, with a server clock so slow that it never settles anything itself.
 */
package com.velvania.maximaminima

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonParser
import com.velvania.maximaminima.logic.TradingEngine
import com.velvania.maximaminima.stubs.CorretoraFalsa
import com.velvania.maximaminima.ui.dinheiro
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoboTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var corretora: CorretoraFalsa? = null

    /**
     * Order matters: the engine is stopped and reset first, then the server goes down, then the
     * wait lets any trade still open end before the next test.
     */
    @After fun fim() {
        zerarApp()
        corretora?.parar()
        // Uma operação que ficou aberta termina "sem resultado" quando a corretora cai.
        esperar { TradingEngine.mercadosAtivos.value.none { it.isTradeInProgress } }
    }

    /** Conta t1 com o saldo dado, R_100 marcado; o relógio da corretora anda msPorSegundo. */
    private fun preparar(saldo: Double, msPorSegundo: Long) {
        // The server clock moves one second per msPorSegundo ms, so with 20 its seconds pass 50
        // times faster than real ones.
        val c = CorretoraFalsa(mapOf("t1" to CorretoraFalsa.Conta("CR1", "USD", saldo)), msPorSegundo)
        corretora = c
        TradingEngine.corretora = c.iniciar()
        prefs().edit().putString("USER_TOKEN", "t1").putString("CONTA", "CR1")
            .putStringSet("MERCADOS", setOf("R_100")).putInt("PERIODO", 2).commit()
        TradingEngine.carregar(contexto())
    }

    /**
     * single() throws if more than one market is active; only R_100 is selected here.
     */
    private fun mercado() = TradingEngine.mercadosAtivos.value.single()

    @Test
    fun iniciarCompraEMostraOResultado() {
        preparar(1000.0, 20)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Operações").performClick()
            rule.onNodeWithText("Iniciar").performClick()
            rule.esperarTexto("operando...")
            rule.onNodeWithText("Entrada 0.35").assertExists()
            // "..." marks a row still waiting for its exit tick, and "?" marks a row closed
            // without a result.
            esperar { TradingEngine.operacoes.value.last().tickSaida != "..." }
            val op = TradingEngine.operacoes.value.last()
            rule.esperarTexto(op.resultado.dinheiro())
            assertEquals(op.isWin, op.resultado > 0)
        }
    }

    @Test
    fun pararComContratoAbertoAindaTrazOResultado() {
        preparar(1000.0, 20)
        TradingEngine.iniciar(contexto())
        esperar { mercado().contractId != null }
        // Starting again right after stopping is refused while the contract is open, and
        // stopMessage says to wait for the result.
        TradingEngine.parar()
        TradingEngine.iniciar(contexto())
        assertFalse(TradingEngine.botRodando.value)
        assertTrue(TradingEngine.stopMessage.value!!.startsWith("Espere o resultado"))
        esperar { !mercado().isTradeInProgress }
        val op = TradingEngine.operacoes.value.single()
        assertTrue(op.tickSaida != "..." && op.tickSaida != "?")
        assertEquals(op.resultado, TradingEngine.lucro.value, 1e-9)
        // The stake leaves the balance at the buy and the payout returns on a win. For example,
        // with a 0.35 stake a win pays 0.68 for a profit of 0.33, giving 1000 − 0.35 + 0.68 =
        // 1000.33, while a loss gives 999.65.
        assertEquals(1000.0 + op.resultado, TradingEngine.usuario.value!!.saldo, 1e-6)
        assertEquals(1, mercado().totalWins + mercado().totalLosses)
        assertEquals("Aguardando sinal", mercado().statusCard)
        // Sem nada aberto, a conexão fecha: não chegam mais ticks.
        Thread.sleep(200)
        val tick = mercado().lastTick
        Thread.sleep(300)
        assertEquals(tick, mercado().lastTick)

        // A conexão cai com uma operação aberta: a linha fica "sem resultado" e o mercado, livre.
        TradingEngine.iniciar(contexto())
        esperar { mercado().contractId != null }
        // The server shuts down while the contract is open.
        corretora!!.parar()
        esperar { !mercado().isTradeInProgress }
        assertEquals("?", TradingEngine.operacoes.value.first().tickSaida)
        assertTrue(TradingEngine.stopMessage.value!!.startsWith("A conexão com a Deriv caiu"))
    }

    @Test
    fun compraRecusadaLiberaOMercado() {
        // A balance of 0.1 is below the 0.35 stake, so the server refuses the buy with
        // InsufficientBalance and the market must be freed.
        preparar(0.1, 20)
        TradingEngine.iniciar(contexto())
        esperar { mercado().ultimoSinal.startsWith("Compra recusada: Your account balance is insufficient") }
        assertFalse(mercado().isTradeInProgress)
    }

    // ---- regras do gale e da sessão, com as respostas da corretora ----

    private fun operar(id: Int, lucro: Double) {
        // Builds the server's buy reply for R_100 CALL at the current stake, then a sold contract
        // with the given profit for the same id, and passes both to tratar without going through
        // the server.
        TradingEngine.tratar(JsonParser.parseString("""{"msg_type":"buy","echo_req":{"buy":1,"parameters":
            {"symbol":"R_100","contract_type":"CALL","duration":1}},"buy":{"contract_id":$id,"start_time":1000,
            "payout":2,"buy_price":${mercado().currentStake}}}""").asJsonObject)
        TradingEngine.tratar(JsonParser.parseString("""{"msg_type":"proposal_open_contract","proposal_open_contract":
            {"contract_id":$id,"is_sold":1,"profit":$lucro,"exit_tick_display_value":"1.00"}}""").asJsonObject)
    }

    /**
     * The robot is stopped first so that the adjustments apply to the next start, which then waits
     * until the engine has a usuario.
     */
    private fun iniciarRegras(ajustar: () -> Unit) {
        TradingEngine.parar()
        ajustar()
        TradingEngine.iniciar(contexto())
        esperar { TradingEngine.usuario.value != null }
    }

    @Test
    fun perdaSobeAEntradaGanhoVoltaEMaximoDePerdasRecomeca() {
        // At 3,600,000 ms per server second the server clock is effectively frozen, so no ticks or
        // settlements interfere with operar.
        preparar(1000.0, 3_600_000)
        iniciarRegras { TradingEngine.stakeInicial = 1.0; TradingEngine.multiplicadorGale = 1.0 }
        // With stakeInicial 1 and multiplicadorGale 1, losing 1 raises the stake to 2. Losing 2
        // more (3 in the sequence) raises it to 5, and a win of 4.75 resets both the stake and the
        // sequence sum while the longest streak stays 2.
        operar(1, -1.0)
        assertEquals(2.0, mercado().currentStake, 1e-9)
        operar(2, -2.0)
        assertEquals(5.0, mercado().currentStake, 1e-9)
        assertEquals(3.0, mercado().totalLossesInSequence, 1e-9)
        operar(3, 4.75)
        assertEquals(1.0, mercado().currentStake, 1e-9)
        assertEquals(0.0, mercado().totalLossesInSequence, 1e-9)
        assertEquals(2, mercado().maxConsecutiveLosses)

        // With maxLosses 2, the second loss brings the stake back to 1 instead of raising it.
        // totalLosses is 2, not 4, so the market counters start over with each start.
        iniciarRegras { TradingEngine.maxLosses = 2 }
        operar(4, -1.0)
        operar(5, -2.0)
        assertEquals(1.0, mercado().currentStake, 1e-9)
        assertEquals(2, mercado().totalLosses)
    }

    @Test
    fun limiteDePerdaEMetaParamORobo() {
        preparar(1000.0, 3_600_000)
        // A profit of −1 keeps the robot running, and −3 after the second loss passes the 2.0
        // limit and stops it.
        iniciarRegras { TradingEngine.stakeInicial = 1.0; TradingEngine.limitePerda = 2.0 }
        operar(1, -1.0)
        assertTrue(TradingEngine.botRodando.value)
        operar(2, -2.0)
        assertFalse(TradingEngine.botRodando.value)
        assertTrue(TradingEngine.stopMessage.value!!.startsWith("Limite de perda"))

        // The goal of 1.5 is reached at 0.95 + 0.95 = 1.90 only because session profit restarts
        // from zero. The earlier session had ended at −3.
        iniciarRegras { TradingEngine.limitePerda = 0.0; TradingEngine.meta = 1.5 }
        operar(3, 0.95)
        assertTrue(TradingEngine.botRodando.value)
        operar(4, 0.95)
        assertFalse(TradingEngine.botRodando.value)
        assertTrue(TradingEngine.stopMessage.value!!.startsWith("Meta atingida"))
    }
}
