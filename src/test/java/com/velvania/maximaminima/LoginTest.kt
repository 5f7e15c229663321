package com.velvania.maximaminima

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.velvania.maximaminima.logic.TradingEngine
import com.velvania.maximaminima.stubs.CorretoraFalsa
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val corretora = CorretoraFalsa(mapOf(
        "t1" to CorretoraFalsa.Conta("CR1", "USD", 250.0),
        "t2" to CorretoraFalsa.Conta("VRTC2", "USD", 10000.0),
    ))

    /**
     * The engine's broker address is set before each test launches the activity.
     */
    @Before fun subir() { TradingEngine.corretora = corretora.iniciar() }

    @After fun fim() { zerarApp(); corretora.parar() }

    /**
     * The intent targets MainActivity explicitly, so the link arrives as the launching intent of
     * the activity.
     */
    private fun voltarDoLogin(consulta: String) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse("maximaminima://login?$consulta"), contexto(), MainActivity::class.java)
    )

    @Test
    fun contaEscolhidaNoLinkMostraOSaldo() {
        // Two accounts give two buttons. Choosing VRTC2 authorizes with t2, its balance of 10000.0
        // shows as "10000.00", and t2 is stored under USER_TOKEN.
        voltarDoLogin("acct1=CR1&token1=t1&cur1=USD&acct2=VRTC2&token2=t2&cur2=USD").use {
            rule.onNodeWithText("CR1 (USD)").assertExists()
            rule.onNodeWithText("VRTC2 (USD)").performClick()
            rule.esperarTexto("Saldo: 10000.00")
            assertEquals("VRTC2", TradingEngine.contaSelecionada)
            assertEquals("t2", prefs().getString("USER_TOKEN", null))
        }
    }

    @Test
    fun tokenRecusadoMostraAMensagemENaoEntra() {
        // Token "falso" is not known to the server, so authorization fails with InvalidToken and
        // the engine keeps both token and account empty.
        voltarDoLogin("acct1=CR9&token1=falso&cur1=USD").use {
            rule.onNodeWithText("CR9 (USD)").performClick()
            rule.esperarTexto("The token is invalid.")
            assertEquals("", TradingEngine.token)
            assertEquals("", TradingEngine.contaSelecionada)
        }
    }
}
