/*
 * Turns one market's price ticks into Máxima & Mínima entry signals. Ticks are grouped into
 * candles of segundosVela seconds, and a tick from a later bucket moves the running candle into
 * the closed queue. The period lines are the highest high and the lowest low of the last periodo
 * closed candles. Breaking the top gives DESCE and breaking the bottom gives SOBE.
 * carregarHistorico must run before novoPreco does anything, and esperarHistorico blocks it again
 * until the next load.
 */
package com.velvania.maximaminima.logic

import kotlin.math.pow

/**
 * Estratégia Máxima & Mínima de um mercado.
 *
 * Mantém uma fila das velas **fechadas** (as N mais recentes compõem o
 * período), mais a vela **em curso** (a que recebe os ticks). Consome
 * ticks via [novoPreco] e devolve um [Sinal] quando a condição fecha.
 */
class EstrategiaMercado(
    val segundosVela: Int,
    val periodo: Int,
    val modo: ModoEntrada,
    val regra: RegraGatilho,
    casasDecimais: Int,
) {
    /** Velas FECHADAS, da mais antiga para a mais recente. */
    val fechadas: ArrayDeque<Vela> = ArrayDeque()

    /** Vela em curso (a que está recebendo ticks), ou null. */
    var atual: Vela? = null
        private set

    /**
     * false até o histórico inicial ser carregado e processado.
     * Enquanto false, [novoPreco] ignora tudo — nenhum sinal pode ser
     * gerado.
     */
    var pronto: Boolean = false
        private set

    /** Modo TOQUE: um lado só gera sinal se o preço esteve antes
     *  aquém da linha desse lado. */
    private var armadoTopo = false
    /**
     * Both flags are cleared by carregarHistorico and by a tick on both lines. Any tick that does
     * not pass a side's line arms that side again.
     */
    private var armadoFundo = false

    /** Escala para comparar preços na precisão de casas decimais do mercado. */
    private val fator = 10.0.pow(casasDecimais)

    /**
     * Rounds to whole steps of the market's precision so passou compares exact integers. With 3
     * decimals, 1.2341 and 1.23409 both become 1234.
     */
    private fun q(v: Double): Long = Math.round(fator * v)

    // ---------------- histórico inicial ----------------

    /**
     * Carrega o histórico (velas).
     * @param epochAgora epoch atual do servidor; se a última vela do
     *   histórico começa antes da vela atual, todas viram fechadas.
     *   Caso contrário (ou se null), a última é considerada a vela em curso.
     */
    fun carregarHistorico(velas: List<Vela>, epochAgora: Long? = null) {
        fechadas.clear()
        atual = null
        val ord = velas.sortedBy { it.inicio }
        if (ord.isEmpty()) return
        val agoraInicioVela = epochAgora?.let {
            // Start of the bucket that holds now. With 60s candles, epoch 1000 gives 960. floorMod
            // keeps this correct for negative epochs too.
            it - Math.floorMod(it, segundosVela.toLong())
        }
        val ultima = ord.last()
        // With now at bucket 960, a last candle starting at 960 becomes atual. One starting at 900
        // is stored as closed.
        val ultimaAberta = agoraInicioVela == null || ultima.inicio >= agoraInicioVela
        if (ultimaAberta) {
            // Copies keep later tick updates on atual from changing the caller's Vela objects.
            ord.dropLast(1).forEach { fechadas.addLast(it.copy()) }
            atual = ultima.copy()
        } else {
            ord.forEach { fechadas.addLast(it.copy()) }
        }
        aparar()
        armadoTopo = false
        armadoFundo = false
        // Estado limpo: o histórico já chegou e os ticks seguintes já podem gerar sinal.
        pronto = true
    }

    /**
     * Sinaliza que o histórico inicial ainda não foi carregado, bloqueando
     * a geração de sinais até o próximo [carregarHistorico].
     */
    fun esperarHistorico() {
        pronto = false
    }

    private fun aparar() {
        // Keeps at most periodo + 5 closed candles, dropping the oldest. With periodo 20 it keeps
        // 25, and the window functions read only the last 20.
        while (fechadas.size > periodo + 5) fechadas.removeFirst()
    }

    // ---------------- ingestão de ticks ----------------

    /**
     * Processa um tick.
     * @param ocupado true quando já há trade aberto no mercado; a
     *   detecção segue, mas o sinal não é emitido (entrada bloqueada).
     */
    fun novoPreco(epoch: Long, preco: Double, ocupado: Boolean): Sinal? {
        // Antes do histórico carregar, os ticks são ignorados.
        if (!pronto) return null

        // Same bucket rule as carregarHistorico, so ticks and history line up on the same candle
        // starts.
        val inicioVela = epoch - Math.floorMod(epoch, segundosVela.toLong())
        val a = atual

        var sinal: Sinal? = null
        // A tick whose bucket is not later than atual either extends atual or, if it is older, is
        // dropped.
        if (a != null && inicioVela <= a.inicio) {
            // Tick atrasado de uma vela que já fechou: ignora (não pode
            // reabrir o passado nem virar sinal tardio).
            if (inicioVela != a.inicio) return null
            if (preco > a.maxima) a.maxima = preco
            if (preco < a.minima) a.minima = preco
            a.fechamento = preco
        } else {
            if (a != null) {
                // A vela anterior acabou de fechar.
                if (modo == ModoEntrada.FECHAMENTO) {
                    // The closed candle is judged before it is appended, so it is compared with
                    // the periodo candles that came before it. The signal carries the epoch and
                    // price of the tick that opened the new bucket.
                    sinal = avaliarFechamento(a, epoch, preco)
                }
                fechadas.addLast(a)
                aparar()
            }
            // Buckets with no ticks never become candles, so a gap in ticks leaves no empty candle
            // in the queue.
            atual = Vela(inicioVela, preco, preco, preco, preco)
        }

        if (modo == ModoEntrada.TOQUE) {
            // Runs on every tick, including one that opens a new candle. It compares against
            // closed candles only, never against atual.
            sinal = avaliarToque(epoch, preco, ocupado)
        }
        return sinal
    }

    // ---------------- detecção ----------------

    /** Na regra "só romper" o preço tocar a linha NÃO vale. */
    private fun passou(valor: Double, extremo: Double, paraCima: Boolean): Boolean {
        val v = q(valor)
        val e = q(extremo)
        return if (paraCima) {
            // With a line of 1.234, a price of 1.234 passes under TOCAR_OU_ROMPER but not under
            // SO_ROMPER.
            if (regra == RegraGatilho.TOCAR_OU_ROMPER) v >= e else v > e
        } else {
            if (regra == RegraGatilho.TOCAR_OU_ROMPER) v <= e else v < e
        }
    }

    private fun avaliarToque(epoch: Long, preco: Double, ocupado: Boolean): Sinal? {
        val maxN = maximaJanela() ?: return null
        val minN = minimaJanela() ?: return null
        val noTopo = passou(preco, maxN, true)
        val noFundo = passou(preco, minN, false)
        // A side fires at most once per approach. With a top of 1.250, ticks of 1.249, 1.251,
        // 1.252 and 1.249 arm the top, fire DESCE, stay silent, and then arm it again.
        if (!noTopo) armadoTopo = true
        if (!noFundo) armadoFundo = true

        // Preço na linha de cima e na de baixo ao mesmo tempo: sem sinal,
        // e os dois lados são desarmados.
        if (noTopo && noFundo) {
            // This needs the window's max and min to be equal at market precision.
            armadoTopo = false
            armadoFundo = false
            return null
        }
        return when {
            noTopo && armadoTopo -> {
                // The side is disarmed even when ocupado, so a blocked touch is used up and cannot
                // fire late for the same approach.
                armadoTopo = false
                if (ocupado) null else Sinal(Direcao.DESCE, epoch, preco, maxN, false)
            }
            noFundo && armadoFundo -> {
                armadoFundo = false
                if (ocupado) null else Sinal(Direcao.SOBE, epoch, preco, minN, false)
            }
            else -> null
        }
    }

    private fun avaliarFechamento(vela: Vela, epoch: Long, preco: Double): Sinal? {
        // Needs periodo closed candles before the one just closed, or no signal is given.
        if (fechadas.size < periodo) return null
        val ult = fechadas.takeLast(periodo)
        val maxAnt = ult.maxOf { it.maxima }
        val minAnt = ult.minOf { it.minima }
        val rompeuTopo = passou(vela.maxima, maxAnt, true)
        val rompeuFundo = passou(vela.minima, minAnt, false)
        // Alta rompida -> leva para baixo; baixa rompida -> leva para cima.
        // Se a vela rompeu os dois lados, não há sinal.
        return when {
            rompeuTopo && rompeuFundo -> null
            rompeuTopo -> Sinal(Direcao.DESCE, epoch, preco, maxAnt, true)
            rompeuFundo -> Sinal(Direcao.SOBE, epoch, preco, minAnt, true)
            else -> null
        }
    }

    /** Máxima das N velas mais recentes (null se ainda não há N). */
    fun maximaJanela(): Double? {
        if (fechadas.size < periodo) return null
        // The window ignores atual and returns null until there are periodo closed candles.
        return fechadas.takeLast(periodo).maxOf { it.maxima }
    }

    /** Mínima das N velas mais recentes (null se ainda não há N). */
    fun minimaJanela(): Double? {
        if (fechadas.size < periodo) return null
        return fechadas.takeLast(periodo).minOf { it.minima }
    }

    companion object {
        /**
         * Progressão de entrada: a entrada anterior mais o multiplicador
         * sobre o prejuízo total do ciclo, arredondada a centavos.
         *
         * @param entradaAnterior entrada anterior
         * @param totalPerdidoCiclo prejuízo acumulado do ciclo atual
         * @param multiplicador fator aplicado sobre o prejuízo
         */
        fun proximaEntrada(
            entradaAnterior: Double,
            totalPerdidoCiclo: Double,
            multiplicador: Double,
        ): Double = Math.round((multiplicador * totalPerdidoCiclo + entradaAnterior) * 100.0) / 100.0

        /** Durações de vela, em minutos. */
        val MINUTOS_VELA = listOf(1, 2, 3, 5, 10, 15)
    }
}
