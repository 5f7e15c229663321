/*
 * Checks that the Configuração fields write straight into TradingEngine and are kept. Valid values
 * reach the engine and survive an activity recreation even after the engine's fields are
 * overwritten. Rejected input shows its message and leaves the engine at its defaults.
 */
package com.velvania.maximaminima

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.velvania.maximaminima.logic.TradingEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This runs after the rule has launched MainActivity, so every test starts on the Configuração
     * tab.
     */
    @Before fun abrir() { rule.onNodeWithText("Configuração").performClick() }

    @After fun fim() = zerarApp()

    @Test
    fun valorDigitadoFicaNoMotorEVoltaAoReabrir() {
        rule.onNodeWithText("Entrada inicial").performTextReplacement("1.5")
        rule.onNodeWithText("Período (velas)").performTextReplacement("7")
        rule.onNodeWithText("Volatilidade 25").performScrollTo().performClick()
        assertEquals(1.5, TradingEngine.stakeInicial, 0.0)
        assertEquals(setOf("R_25"), TradingEngine.mercadosSelecionados.value)

        // Overwriting the engine's fields before recreating proves the values come back from what
        // was stored, not from memory.
        TradingEngine.stakeInicial = 9.0
        TradingEngine.periodo = 3
        TradingEngine.mercadosSelecionados.value = emptySet()
        rule.activityRule.scenario.recreate()
        assertEquals(1.5, TradingEngine.stakeInicial, 0.0)
        assertEquals(7, TradingEngine.periodo)
        assertEquals(setOf("R_25"), TradingEngine.mercadosSelecionados.value)
    }

    @Test
    fun valorRecusadoMostraAMensagemENaoMudaOMotor() {
        // 0.2, "abc" and 51 are each refused, so the defaults 0.35 and 20 must still hold at the
        // end.
        rule.onNodeWithText("Entrada inicial").performTextReplacement("0.2")
        rule.onNodeWithText("A Deriv aceita no mínimo 0,35").assertExists()
        rule.onNodeWithText("Período (velas)").performTextReplacement("abc")
        rule.onNodeWithText("Digite um número").assertExists()
        rule.onNodeWithText("Período (velas)").performTextReplacement("51")
        rule.onNodeWithText("Máximo 50").assertExists()
        assertEquals(0.35, TradingEngine.stakeInicial, 0.0)
        assertEquals(20, TradingEngine.periodo)
    }
}
