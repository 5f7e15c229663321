/*
 * The Configuração tab: one numeric field per validated setting, the entry mode and trigger rule,
 * sounds and theme, candle minutes, markets, the update check and the cloud section. salvar writes
 * every setting to "MaxMinPrefs"; TradingEngine.carregar reads them back.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvania.maximaminima.logic.EstrategiaMercado
import com.velvania.maximaminima.logic.ModoEntrada
import com.velvania.maximaminima.logic.Nuvem
import com.velvania.maximaminima.logic.RegraGatilho
import com.velvania.maximaminima.logic.TradingEngine
import kotlinx.coroutines.launch

/** Grava todas as configurações do robô. */
internal fun salvar(engine: TradingEngine, context: Context) {
    // Writes the whole set of settings each time, storing doubles as strings for carregar's
    // parser. The token and account keys are not touched, so apply leaves them as they are.
    context.getSharedPreferences("MaxMinPrefs", Context.MODE_PRIVATE).edit()
        .putString("STAKE", engine.stakeInicial.toString())
        .putString("MULT_GALE", engine.multiplicadorGale.toString())
        .putInt("MAX_PERDAS", engine.maxLosses)
        .putString("LIMITE_PERDA", engine.limitePerda.toString())
        .putString("META", engine.meta.toString())
        .putInt("PERIODO", engine.periodo)
        .putInt("MINUTOS_VELA", engine.minutosVela)
        .putString("MODO_ENTRADA", engine.modoEntrada.name)
        .putString("REGRA", engine.regraGatilho.name)
        .putBoolean("SONS", engine.sonsLigados)
        .putStringSet("MERCADOS", engine.mercadosSelecionados.value)
        .putBoolean("TEMA_ESCURO", engine.temaEscuro.value)
        .apply()
}

/**
 * Every change is applied to the engine and saved at once. iniciar builds the strategies from
 * minutosVela, periodo, modoEntrada, regraGatilho and the markets, so changes made while the bot
 * runs take effect only on the next start.
 */
@Composable
fun ConfigScreen(engine: TradingEngine) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    // These hold the engine values read at the first composition only. A later change made
    // elsewhere is not picked up while this screen stays composed.
    val entrada = remember { mutableStateOf(engine.stakeInicial) }
    val mult = remember { mutableStateOf(engine.multiplicadorGale) }
    val maxPerdas = remember { mutableStateOf(engine.maxLosses) }
    val stopLoss = remember { mutableStateOf(engine.limitePerda) }
    val periodo = remember { mutableStateOf(engine.periodo) }
    val modo = remember { mutableStateOf(engine.modoEntrada) }
    val regra = remember { mutableStateOf(engine.regraGatilho) }
    val sons = remember { mutableStateOf(engine.sonsLigados) }
    var minutos by remember { mutableStateOf(engine.minutosVela) }
    // Theme and markets are collected from the engine's flows, so changes made elsewhere show up
    // here.
    val escuro by engine.temaEscuro.collectAsState()
    val selecionados by engine.mercadosSelecionados.collectAsState()
    val avisoVersao = remember { mutableStateOf("") }

    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Titulo("Entradas")
        // CampoNumero calls the Changed handler only with a number that its validator accepts, so
        // invalid text never reaches the engine.
        CampoNumero("Entrada inicial", entrada.value.toString(), StakeInicialValidator, StakeInicialChanged(engine, entrada, context))
        CampoNumero("Multiplicador do gale", mult.value.toString(), MultiplicadorGaleValidator, MultiplicadorGaleChanged(engine, mult, context))
        CampoNumero("Máximo de perdas seguidas (0 = sem limite)", maxPerdas.value.toString(), MaxPerdasValidator, MaxPerdasChanged(engine, maxPerdas, context))
        CampoNumero("Limite de perda (0 = sem limite)", stopLoss.value.toString(), LimitePerdaValidator, LimitePerdaChanged(engine, stopLoss, context))
        // Reads engine.meta directly instead of remembered state. The text field keeps its own
        // text after the first composition either way.
        CampoNumero("Meta de lucro (0 = sem meta)", engine.meta.toString(), MetaValidator, MetaChanged(engine, context))
        CampoNumero("Período (velas)", periodo.value.toString(), PeriodoValidator, PeriodoChanged(engine, periodo, context))

        Titulo("Quando entrar")
        // The two choices behave as a radio pair, because each one is shown selected by comparing
        // with the same state.
        Escolha("No toque da linha", modo.value == ModoEntrada.TOQUE, SetModoToque(engine, modo, context))
        Escolha("No fechamento da vela", modo.value == ModoEntrada.FECHAMENTO, SetModoFechamento(engine, modo, context))
        Titulo("Gatilho")
        Escolha("Tocar ou romper", regra.value == RegraGatilho.TOCAR_OU_ROMPER, SetRegraTocarOuRomper(engine, regra, context))
        Escolha("Só romper", regra.value == RegraGatilho.SO_ROMPER, SetRegraSoRomper(engine, regra, context))

        Titulo("Vela")
        // Only the minute values listed by EstrategiaMercado are offered.
        EstrategiaMercado.MINUTOS_VELA.forEach { m ->
            Escolha("$m min", minutos == m) {
                // The local state, the engine and the saved preferences are updated together, so a
                // restart keeps the choice.
                minutos = m
                engine.minutosVela = m
                salvar(engine, context)
            }
        }

        Titulo("Mercados")
        engine.mercados.forEach { s ->
            Marcar(engine.getDisplayName(s), s in selecionados) { marcado ->
                engine.mercadosSelecionados.value = if (marcado) selecionados + s else selecionados - s
                // Saved right away, because carregar restores the markets from the MERCADOS key.
                salvar(engine, context)
            }
        }

        Titulo("App")
        // Passing true shows a Switch instead of a Checkbox.
        Marcar("Sons", sons.value, true, SonsLigadosChanged(engine, sons, context))
        Marcar("Tema escuro", escuro, true, TemaAlternado(engine, context))
        // The result of the check is shown through avisoVersao, and the text below stays hidden
        // while it is empty.
        Button(onClick = BuscarAtualizacao(escopo, avisoVersao, context), modifier = Modifier.padding(top = 8.dp)) {
            Text("Procurar atualização")
        }
        if (avisoVersao.value.isNotEmpty()) Text(avisoVersao.value)

        SecaoNuvem()
    }
}

/** Liga o modo nuvem, troca o token pela chave, mostra a situação e a assinatura. */
@Composable
private fun SecaoNuvem() {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    val modoNuvem by Nuvem.modoNuvem.collectAsState()
    val sessao by Nuvem.sessao.collectAsState()
    val situacao by Nuvem.situacao.collectAsState()
    val assinatura by Nuvem.assinatura.collectAsState()
    val ocupado by Nuvem.ocupado.collectAsState()
    var mensagem by remember { mutableStateOf("") }
    // Runs again whenever the cloud mode or the session changes.
    LaunchedEffect(modoNuvem, sessao) { Nuvem.conectarSeDer(context) }

    Titulo("Nuvem")
    // A null result from escolherModo clears the message.
    Marcar("Robô na nuvem", modoNuvem, true) { mensagem = Nuvem.escolherModo(context, it) ?: "" }
    if (modoNuvem) {
        // Both cloud actions are disabled while Nuvem reports that it is busy.
        Button(enabled = !ocupado, onClick = { escopo.launch { mensagem = Nuvem.ligarNaNuvem(context) } }) {
            Text("Ligar na nuvem")
        }
        if (situacao.isNotEmpty()) Text(situacao)
        // The subscription details appear only when Nuvem has a subscription loaded.
        assinatura?.let { a ->
            Text(a.texto)
            Text("Dias restantes: ${a.diasRestantes}")
            Text("Preço: ${a.preco.dinheiro()} por ${a.dias} dias")
            // The pay button is shown only when payment is available.
            if (a.pagamentoDisponivel) {
                Button(enabled = !ocupado, onClick = { escopo.launch { mensagem = Nuvem.pagar(context) } }) {
                    Text("Assinar")
                }
            }
        }
    }
    if (mensagem.isNotEmpty()) Text(mensagem)
}

@Composable
private fun Titulo(texto: String) {
    Text(texto, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

/** Campo numérico: mostra a mensagem do validador e só chama aoMudar com um valor válido. */
@Composable
private fun CampoNumero(rotulo: String, inicial: String, validar: (Double) -> String?, aoMudar: (Double) -> Unit) {
    // The text is taken from inicial only once, so later changes to inicial do not reset what the
    // user typed.
    var texto by remember { mutableStateOf(inicial) }
    // A comma is accepted as the decimal mark, so "0,5" gives 0.5.
    val valor = texto.replace(',', '.').toDoubleOrNull()
    // Text that is not a number shows "Digite um número". Otherwise the validator's message is
    // shown, and null means no error.
    val erro = if (valor == null) "Digite um número" else validar(valor)
    OutlinedTextField(
        value = texto,
        onValueChange = { novo ->
            texto = novo
            novo.replace(',', '.').toDoubleOrNull()?.let { v -> if (validar(v) == null) aoMudar(v) }
        },
        label = { Text(rotulo) },
        isError = erro != null,
        supportingText = erro?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun Escolha(texto: String, selecionado: Boolean, aoEscolher: () -> Unit) {
    // The whole row handles the click. The RadioButton has no handler of its own, so one tap is
    // never counted twice.
    Row(Modifier.fillMaxWidth().selectable(selecionado, onClick = aoEscolher), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selecionado, onClick = null)
        Text(texto, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun Marcar(texto: String, marcado: Boolean, chave: Boolean = false, aoMudar: (Boolean) -> Unit) {
    // The row toggles and passes the new value to aoMudar. The Switch or Checkbox inside only
    // shows the state.
    Row(Modifier.fillMaxWidth().toggleable(marcado, onValueChange = aoMudar).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (chave) Switch(checked = marcado, onCheckedChange = null) else Checkbox(checked = marcado, onCheckedChange = null)
        Text(texto, modifier = Modifier.padding(start = 8.dp))
    }
}
