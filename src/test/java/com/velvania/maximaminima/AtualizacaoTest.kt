/*
 * Tests the update check of the Configuração tab against a local SiteFalso that offers version 1.2
 * with one news line. A newer version code must download the APK and open a package-installer
 * session. An equal code reports the app as current, and a newer code with no APK shows the 404
 * error and a link to the site. The last test checks that the version-news card appears once after
 * an upgrade and never on a fresh install.
 */
package com.velvania.maximaminima

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.velvania.maximaminima.stubs.SiteFalso
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AtualizacaoTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var site: SiteFalso? = null

    @After fun fim() { zerarApp(); site?.parar() }

    /** O site oferece a versão dada; o app (1.1, código 2) procura pela aba Configuração. */
    private fun procurar(codigo: Long, apk: ByteArray?) {
        // Each call starts a new site and points Atualizacao.site at its address, so a test that
        // calls this twice stops the first site before the second call.
        site = SiteFalso("1.2", codigo, apk, listOf("Velas mais rápidas")).also { Atualizacao.site = it.iniciar() }
        rule.onNodeWithText("Configuração").performClick()
        rule.onNodeWithText("Procurar atualização").performScrollTo().performClick()
    }

    @Test
    fun versaoNovaBaixaEVaiParaOInstalador() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Code 3 is above the app's code 2, so the update is offered, with 300,000 generated
            // bytes as the APK.
            procurar(3, ByteArray(300_000) { it.toByte() })
            rule.esperarTexto("Velas mais rápidas")
            rule.onNodeWithText("Atualizar").performClick()
            // Atualizacao.disponivel going back to null marks the end of the download, after which
            // an installer session must exist.
            esperar { Atualizacao.disponivel.value == null }
            assertTrue(contexto().packageManager.packageInstaller.allSessions.isNotEmpty())
        }
    }

    @Test
    fun mesmaVersaoEApkQueFalta() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Code 2 equals the app's own code, so nothing is offered.
            procurar(2, null)
            rule.esperarTexto("Você já tem a versão mais nova ✅")
            site?.parar()
            // With no APK the site answers the download with 404, which the screen must report
            // together with the link to the site.
            procurar(3, null)
            rule.onNodeWithText("Atualizar").performClick()
            rule.esperarTexto("Não deu para atualizar: o site respondeu com erro 404")
            rule.onNodeWithText("Abrir o site").assertExists()
        }
    }

    @Test
    fun novidadesAparecemUmaVezDepoisDeAtualizarENuncaNaInstalacaoNova() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Entrar com a Deriv").assertExists()
            rule.onNodeWithText("📰 Novidades da versão 1.1").assertDoesNotExist()
        }
        // Recording 1.0 as the last version seen makes the next launch look like an upgrade to
        // 1.1. That launch must show the news, and the launch after it must not.
        prefs().edit().putString("VERSAO_VISTA", "1.0").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("📰 Novidades da versão 1.1").assertExists()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("📰 Novidades da versão 1.1").assertDoesNotExist()
        }
    }
}
