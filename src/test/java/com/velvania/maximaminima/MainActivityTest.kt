/*
 * Smoke test that each bottom tab shows its screen, recognised by one text each: the login button,
 * the Entrada inicial field and the Limpar operações button. Going back to Usuário must bring the
 * login button back.
 */
package com.velvania.maximaminima

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun fim() = zerarApp()

    @Test
    fun cadaAbaAbreSuaTela() {
        rule.onNodeWithText("Entrar com a Deriv").assertIsDisplayed()
        rule.onNodeWithText("Configuração").performClick()
        rule.onNodeWithText("Entrada inicial").assertIsDisplayed()
        rule.onNodeWithText("Operações").performClick()
        rule.onNodeWithText("Limpar operações").assertIsDisplayed()
        rule.onNodeWithText("Usuário").performClick()
        rule.onNodeWithText("Entrar com a Deriv").assertIsDisplayed()
    }
}
