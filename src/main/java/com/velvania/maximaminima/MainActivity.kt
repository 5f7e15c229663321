/*
 * Builds the app's main Compose screen. It shows three tabs over a shared TradingEngine and the
 * dialogs for engine stop warnings, post-update release notes and available updates, and it
 * provides a helper that plays a win or loss tone. MainScreen reads the engine's state flows and
 * the login-return link to pick the tab. It composes AvisosDeVersao ahead of its Scaffold.
 * AvisosDeVersao records the last seen version in shared preferences, polls for updates in a
 * coroutine tied to its composition, and runs a download whose progress and error live in local
 * state.
 */
package com.velvania.maximaminima

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvania.maximaminima.logic.Nuvem
import com.velvania.maximaminima.logic.TradingEngine
import com.velvania.maximaminima.ui.ConfigScreen
import com.velvania.maximaminima.ui.ControlButtons
import com.velvania.maximaminima.ui.LoginScreen
import com.velvania.maximaminima.ui.OperationsScreen
import com.velvania.maximaminima.ui.RetornoLogin
import com.velvania.maximaminima.ui.theme.TemaRobo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TradingEngine.carregar(this)
        Nuvem.carregar(this)
        TradingEngine.aoResultado = ::tocarSom
        intent?.data?.let { RetornoLogin.uri.value = it }
        setContent {
            val escuro by TradingEngine.temaEscuro.collectAsState()
            TemaRobo(escuro = escuro) { MainScreen(TradingEngine) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let { RetornoLogin.uri.value = it }
    }
}

/**
 * Plays a tone only when the engine's sound flag is on: an acknowledgment tone for 250 ms on a
 * win, or an error tone for 400 ms otherwise, at volume 80 of 100 on the notification stream. Any
 * exception from creating or starting the generator is swallowed, so the caller never sees an
 * audio failure.
 */
fun tocarSom(ganhou: Boolean) {
    if (!TradingEngine.sonsLigados) return
    try {
        val tom = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        tom.startTone(if (ganhou) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_SUP_ERROR, if (ganhou) 250 else 400)
        // The generator is released on a separate thread after 600 ms, which is longer than either
        // tone, so the caller is not blocked and the tone is not cut short.
        Thread { Thread.sleep(600); tom.release() }.start()
    } catch (_: Exception) { }
}

/**
 * Hosts the three tabs and the engine's control buttons. selectedTabIndex indexes both the tabs
 * list and the when below, so the two must stay in the same order.
 */
@Composable
fun MainScreen(engine: TradingEngine) {
    var selectedTabIndex by remember { mutableStateOf(0) }
    val tabs = listOf("Usuário", "Configuração", "Operações")

    // The warning dialog stays up as long as stopMessage is non-null, so it closes only when
    // limparAviso changes that flow.
    val stopMsg by engine.stopMessage.collectAsState()

    // Ao voltar do login por link, abre direto na aba "Usuário".
    val retornoLoginUri by RetornoLogin.uri.collectAsState()
    // Keyed on the URI, so it runs again each time a new login-return link arrives and jumps to
    // tab 0. When the value returns to null, the tab is left as it is.
    LaunchedEffect(retornoLoginUri) {
        if (retornoLoginUri != null) selectedTabIndex = 0
    }

    if (stopMsg != null) {
        AlertDialog(
            onDismissRequest = { engine.limparAviso() },
            confirmButton = { Button(onClick = { engine.limparAviso() }) { Text("OK") } },
            title = { Text("Aviso") },
            text = { Text(stopMsg ?: "") }
        )
    }

    AvisosDeVersao(engine)

    Scaffold(
        topBar = {
            TabRow(selectedTabIndex = selectedTabIndex) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTabIndex == index,
                        onClick = { selectedTabIndex = index },
                        text = { Text(title) }
                    )
                }
            }
        },
        bottomBar = { ControlButtons(engine) }
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues)) {
            // An index outside 0..2 leaves the body empty.
            when (selectedTabIndex) {
                0 -> LoginScreen(engine)
                1 -> ConfigScreen(engine)
                2 -> OperationsScreen(engine)
            }
        }
    }
}

/**
 * Shows at most one dialog at a time: either the release notes for the installed version or an
 * update offer, with the update taking priority.
 */
@Composable
fun AvisosDeVersao(engine: TradingEngine) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("MaxMinPrefs", Context.MODE_PRIVATE) }
    // Only the first element of the installed-version pair is used, and it is read once for the
    // life of this composition.
    val versaoAtual = remember { Atualizacao.versaoInstalada(context).first }
    val botRodando by engine.botRodando.collectAsState()

    // --- Lista de novidades: mostra 1x ao atualizar. ---
    // Só mostra algo na primeira abertura de uma versão nova se veio de uma
    // atualização: na instalação nova (sem prefs nenhuma) ninguém precisa ver
    // uma lista de novidades de uma versão que acabou de sair.
    var novidades by remember {
        val vista = prefs.getString("VERSAO_VISTA", null)
        // A user counts as returning if an earlier version was recorded or a login token or market
        // prefs exist. This way a fresh install with empty prefs never sees release notes.
        val usuarioAntigo = vista != null || prefs.contains("USER_TOKEN") || prefs.contains("MERCADOS")
        // The current version is stored before the dialog appears, so the notes show only once
        // even if the app closes without dismissing them.
        prefs.edit().putString("VERSAO_VISTA", versaoAtual).apply()
        // If the stored version differs from the current one and the user is returning, the
        // current version is looked up in NOVIDADES. A version with no entry yields null, and no
        // dialog is shown.
        mutableStateOf(if (vista != versaoAtual && usuarioAntigo) Atualizacao.NOVIDADES[versaoAtual] else null)
    }

    // --- Atualização: reconsulta a cada 6h. ---
    LaunchedEffect(Unit) {
        // Waits 6 s after first composition, then checks every 21,600,000 ms (6 h) until the
        // composable leaves composition. Failed checks are swallowed so polling continues.
        delay(6000)
        while (true) {
            try {
                val achou = Atualizacao.procurar(context)
                // A null result keeps any update found earlier instead of clearing it.
                if (achou != null) Atualizacao.disponivel.value = achou
            } catch (_: Exception) { }
            delay(21_600_000L)
        }
    }
    val atualizacao by Atualizacao.disponivel.collectAsState()
    val baixando = remember { mutableStateOf<Int?>(null) }
    val erroDownload = remember { mutableStateOf<String?>(null) }

    // Lista de novidades (primeiro uso após atualizar)
    val novidadesVersao = novidades
    // The notes wait while an update offer is pending and appear once that offer is cleared.
    if (novidadesVersao != null && atualizacao == null) {
        AlertDialog(
            onDismissRequest = { novidades = null },
            confirmButton = { Button(onClick = { novidades = null }) { Text("OK") } },
            title = { Text("📰 Novidades da versão $versaoAtual") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    novidadesVersao.forEach {
                        Text("• $it", modifier = Modifier.padding(bottom = 6.dp), fontSize = 14.sp)
                    }
                }
            }
        )
    }

    // Aviso de atualização disponível
    val info = atualizacao ?: return
    // Tapping outside closes the dialog only for an optional update with no download running.
    AlertDialog(
        onDismissRequest = {
            if (!info.obrigatoria && baixando.value == null) Atualizacao.disponivel.value = null
        },
        confirmButton = {
            Button(
                enabled = baixando.value == null && !botRodando,
                onClick = {
                    erroDownload.value = null
                    baixando.value = 0
                    scope.launch {
                        // The callback writes the percent into baixando. A null result means
                        // success and clears the offer, while any other string is kept as the
                        // error message.
                        val resultado = Atualizacao.baixarEInstalar(context, info) { baixando.value = it }
                        // Reset before the result is checked, so the button is enabled again after
                        // a failure.
                        baixando.value = null
                        if (resultado == null) Atualizacao.disponivel.value = null
                        else erroDownload.value = resultado
                    }
                }
            ) { Text("Atualizar") }
        },
        dismissButton = {
            when {
                // After a failed download, the site link is offered even for a mandatory update.
                // "Depois" appears only when the update is optional and idle, so a mandatory
                // update shows no dismiss button while downloading.
                erroDownload.value != null -> {
                    TextButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MEU_SITE)))
                    }) { Text("Abrir o site") }
                }
                !info.obrigatoria && baixando.value == null -> {
                    TextButton(onClick = { Atualizacao.disponivel.value = null }) { Text("Depois") }
                }
            }
        },
        title = { Text("📲 Versão nova do PicoX: ${info.versao}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (info.novidades.isNotEmpty()) {
                    Text("O que mudou:", fontWeight = FontWeight.Bold)
                    info.novidades.forEach {
                        Text("• $it", modifier = Modifier.padding(top = 4.dp), fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                }
                when {
                    baixando.value != null -> {
                        // The percent maps to the bar's 0–1 range, so 45 becomes 0.45.
                        val pct = baixando.value!!
                        Text("Baixando... $pct%")
                        LinearProgressIndicator(
                            progress = pct / 100f,
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                        )
                    }
                    erroDownload.value != null -> {
                        Text(
                            "Não deu para atualizar: ${erroDownload.value}.\n" +
                                    "Tente de novo ou baixe pelo site."
                        )
                    }
                    // Matches the disabled Atualizar button while the bot runs, telling the user
                    // why they cannot update.
                    botRodando -> {
                        Text("Pare o robô antes de atualizar.", fontWeight = FontWeight.Bold)
                    }
                    else -> {
                        Text(
                            "Suas configurações e o login continuam depois de atualizar. " +
                                    "Quando abrir a tela do Android, toque em \"Atualizar\" " +
                                    "(em alguns celulares, \"Instalar\")."
                        )
                    }
                }
            }
        }
    )
}
