/*
 * The Operações tab and the bottom bar. The tab shows a card per market, the session totals and
 * the trades (rows from PainelOperacoesItemContent), from the phone robot or, in cloud mode, from
 * what Nuvem mirrors. ControlButtons starts and stops whichever robot the mode picks.
 */
package com.velvania.maximaminima.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvania.maximaminima.logic.Nuvem
import com.velvania.maximaminima.logic.TradeResult
import com.velvania.maximaminima.logic.TradingEngine
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * These colours are shared, and VermelhoPerda also paints the Parar button of ControlButtons while
 * a robot runs.
 */
val VerdeGanho = Color(0xFF2E9E44)
val VermelhoPerda = Color(0xFFD32F2F)

/** Dinheiro com duas casas. */
fun Double.dinheiro(): String = String.format(Locale.US, "%.2f", this)

/** Uma bolinha cheia. */
@Composable
fun Bolinha(cor: Color, tamanho: Dp) {
    // The Row has no children, so the dot is only its size and a circular background, and tamanho
    // sets both width and height.
    Row(Modifier.size(tamanho).background(cor, CircleShape)) {}
}

/**
 * One button drives either robot, chosen at each click by Nuvem.modoNuvem. In cloud mode the
 * running state comes from Nuvem.resumo, which counts finalizando as running, so the button keeps
 * saying Parar until the cloud robot has fully stopped. In phone mode it follows
 * engine.botRodando.
 */
@Composable
fun ControlButtons(engine: TradingEngine) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    val modoNuvem by Nuvem.modoNuvem.collectAsState()
    val resumo by Nuvem.resumo.collectAsState()
    val ocupado by Nuvem.ocupado.collectAsState()
    val botRodando by engine.botRodando.collectAsState()
    // This remembered state holds the text returned by the last cloud call. It is cleared at the
    // start of every click and lost when the bar leaves composition.
    var aviso by remember { mutableStateOf("") }
    val rodando = if (modoNuvem) resumo.rodando || resumo.finalizando else botRodando
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        if (aviso.isNotEmpty()) Text(aviso, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        // The button is disabled only in cloud mode while Nuvem.ocupado is true; in phone mode
        // ocupado is ignored.
        Button(
            enabled = !(modoNuvem && ocupado),
            colors = if (rodando) ButtonDefaults.buttonColors(containerColor = VermelhoPerda, contentColor = Color.White)
            else ButtonDefaults.buttonColors(),
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                aviso = ""
                when {
                    // The suspend cloud calls run in the bar's coroutine scope, and their returned
                    // text becomes aviso, so an empty reply shows nothing. rodando holds the value
                    // from the last composition, so with resumo.finalizando true a click calls
                    // Nuvem.parar again rather than iniciar.
                    modoNuvem -> escopo.launch { aviso = if (rodando) Nuvem.parar() else Nuvem.iniciar() }
                    // Phone robot calls return nothing here. Any refusal, such as starting while a
                    // contract is still open, reaches the user through the engine's own state, not
                    // through aviso.
                    rodando -> engine.parar()
                    else -> engine.iniciar(context)
                }
            }
        ) { Text(if (rodando) "Parar" else "Iniciar") }
    }
}

/**
 * Both branches reduce their source to the same Painel arguments, so Painel never knows the mode.
 * Cloud mode reads every value from Nuvem's flows. Phone mode rebuilds each engine market state as
 * a Nuvem.MercadoNuvem and computes the session totals itself.
 */
@Composable
fun OperationsScreen(engine: TradingEngine) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    val modoNuvem by Nuvem.modoNuvem.collectAsState()
    if (modoNuvem) {
        val sessao by Nuvem.sessao.collectAsState()
        // Because the effect is keyed on sessao, Nuvem.conectarSeDer runs on entering cloud mode
        // and again each time the session key changes.
        LaunchedEffect(sessao) { Nuvem.conectarSeDer(context) }
        val r by Nuvem.resumo.collectAsState()
        val lista by Nuvem.operacoes.collectAsState()
        val situacao by Nuvem.situacao.collectAsState()
        // The notices are the status line, the server message and the balance, and Painel drops
        // the empty ones. Clearing in cloud mode launches Nuvem.zerar instead of touching the
        // engine.
        Painel(
            listOf(situacao, r.mensagem, "Saldo: ${r.saldo.dinheiro()}"),
            r.lucro, r.ganhos, r.perdas, r.maiorSeq, r.mercados, lista, engine
        ) { escopo.launch { Nuvem.zerar() } }
    } else {
        val estados by engine.mercadosAtivos.collectAsState()
        val lista by engine.operacoes.collectAsState()
        val lucro by engine.lucro.collectAsState()
        val usuario by engine.usuario.collectAsState()
        // Arguments go to MercadoNuvem by position. Reordering its constructor would silently swap
        // same-typed values here, such as maximaJanela and minimaJanela.
        val mercados = estados.map { s ->
            Nuvem.MercadoNuvem(
                s.symbol, s.displayName, s.lastTick, s.tickDirection, s.maximaJanela, s.minimaJanela,
                s.velasCarregadas, s.statusCard, s.isTradeInProgress, s.activeTradeType, s.currentStake,
                s.consecutiveLossCount, s.ultimoSinal
            )
        }
        // Wins and losses are summed over markets, but maiorSeq is the largest single-market
        // streak, not a sum: streaks of 2 and 3 give 3, and no markets give 0. Without a usuario
        // the balance notice is empty and gets filtered out.
        Painel(
            listOf(usuario?.let { "Saldo: ${it.saldo.dinheiro()}" } ?: ""),
            lucro, estados.sumOf { it.totalWins }, estados.sumOf { it.totalLosses },
            estados.maxOfOrNull { it.maxConsecutiveLosses } ?: 0, mercados, lista, engine,
            engine::limparOperacoes
        )
    }
}

/**
 * Everything sits in one LazyColumn. The first item holds the notices, the totals line, every
 * market card and the clear button, all composed together. After it comes one lazy row per trade,
 * drawn by LinhaOperacao from the list and the row's index.
 */
@Composable
private fun Painel(
    avisos: List<String>, lucro: Double, ganhos: Int, perdas: Int, maiorSeq: Int,
    mercados: List<Nuvem.MercadoNuvem>, lista: List<TradeResult>, engine: TradingEngine, limpar: () -> Unit
) {
    LazyColumn(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            avisos.filter { it.isNotEmpty() }.forEach { Text(it, fontSize = 13.sp) }
            Text(
                "Lucro: ${lucro.dinheiro()} · Ganhos: $ganhos · Perdas: $perdas · Maior sequência: $maiorSeq",
                fontWeight = FontWeight.Bold, fontSize = 13.sp
            )
            mercados.forEach { m ->
                Column(
                    Modifier.fillMaxWidth().padding(top = 6.dp)
                        .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(6.dp)).padding(8.dp)
                ) {
                    // Only the sign of direcao matters: positive gives an up arrow, negative a
                    // down arrow and zero none.
                    val seta = when { m.direcao > 0 -> " ▲"; m.direcao < 0 -> " ▼"; else -> "" }
                    Text("${m.nome}: ${m.preco}$seta", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text("Máx ${m.maxima} · Mín ${m.minima} · ${if (m.velasOk) "velas ok" else "sem velas"}", fontSize = 12.sp)
                    // The non-empty parts are joined with dots, and the trade type shows only
                    // while operando is true. For example, status "operando...", operando true,
                    // tipo CALL and an empty ultimoSinal give "operando... · CALL".
                    Text(listOf(m.status, m.tipo.takeIf { m.operando } ?: "", m.ultimoSinal).filter { it.isNotEmpty() }.joinToString(" · "), fontSize = 12.sp)
                    Text("Entrada ${m.entrada.dinheiro()} · perdas seguidas ${m.perdasSeguidas}", fontSize = 12.sp)
                }
            }
            OutlinedButton(onClick = limpar, modifier = Modifier.padding(vertical = 6.dp)) { Text("Limpar operações") }
        }
        // Rows are addressed by position in lista with no key, so a row's identity is its index.
        // The whole list goes to LinhaOperacao together with that index.
        items(lista.size, contentType = PainelOperacoesItemType({ "operacao" }, lista)) { LinhaOperacao(lista, engine, it) }
    }
}
