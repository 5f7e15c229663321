/*
 * STAND-IN for the broker's WebSocket API (Deriv), which can't be reached here. A MockWebServer on
 * 127.0.0.1 that knows the accounts it is given (token -> login id, currency, balance) and answers
 * authorize, balance, ticks (a random walk per market with its pip size), ticks_history with
 * style candles (built from its own past ticks), buy (the stake comes out of the balance) and
 * proposal_open_contract (settled at expiry from its own ticks: CALL wins when the exit tick is
 * above the entry tick, PUT when below; the payout is stake * (1 + retorno)). Its clock moves one
 * second every msPorSegundo milliseconds, so a run can see a one-minute trade close in seconds.
 */
package com.velvania.maximaminima.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CorretoraFalsa(
    private val contas: Map<String, Conta>,
    private val msPorSegundo: Long = 1000,
    private val retorno: Double = 0.95,
) {
    class Conta(val loginid: String, val moeda: String, var saldo: Double)

    private class Sessao(val ws: WebSocket) {
        var conta: Conta? = null
        var saldoAssinado = false
        val ticks = mutableSetOf<String>()
    }

    private class Contrato(
        val id: Long, val conta: Conta, val tipo: String, val simbolo: String,
        val stake: Double, val inicio: Long, val fim: Long, val entrada: Double,
    ) { var saida: Double? = null }

    /** Casas decimais de cada mercado. */
    private val casas = mapOf("R_10" to 3, "R_25" to 3, "R_50" to 4, "R_75" to 4, "R_100" to 2)
    private val servidor = MockWebServer()
    private val relogio = Executors.newSingleThreadScheduledExecutor()
    private val aleatorio = Random()
    private val sessoes = CopyOnWriteArrayList<Sessao>()
    /** Ticks de cada mercado, um por segundo: epoch -> preço. */
    private val series = HashMap<String, java.util.TreeMap<Long, Double>>()
    private val contratos = HashMap<Long, Contrato>()
    private var proximoId = 1000L
    /** O relógio do servidor (epoch). */
    var agora = System.currentTimeMillis() / 1000
        private set

    /** Sobe o servidor e devolve o endereço do WebSocket. */
    fun iniciar(): String {
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(ouvinte)
        }
        servidor.start(InetAddress.getByName("127.0.0.1"), 0)
        relogio.scheduleAtFixedRate({ passo() }, msPorSegundo, msPorSegundo, TimeUnit.MILLISECONDS)
        return servidor.url("/websockets/v3").toString().replaceFirst("http", "ws")
    }

    fun parar() {
        relogio.shutdownNow()
        sessoes.forEach { it.ws.close(1001, null) }
        servidor.shutdown()
    }

    private val ouvinte = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sessoes.add(Sessao(webSocket)) }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val s = sessoes.firstOrNull { it.ws === webSocket } ?: return
            val pedido = JsonParser.parseString(text).asJsonObject
            webSocket.send(synchronized(this@CorretoraFalsa) { responder(s, pedido) }.toString())
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sessoes.removeIf { it.ws === webSocket }
            webSocket.close(1000, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sessoes.removeIf { it.ws === webSocket }
        }
    }

    private fun serie(simbolo: String): java.util.TreeMap<Long, Double> = series.getOrPut(simbolo) {
        // Duas horas de passado, para o histórico de velas.
        val m = java.util.TreeMap<Long, Double>()
        var preco = 1000.0
        for (e in agora - 7200..agora) { preco = andar(simbolo, preco); m[e] = preco }
        m
    }

    private fun andar(simbolo: String, preco: Double): Double {
        val fator = Math.pow(10.0, casas.getValue(simbolo).toDouble())
        return Math.round((preco + aleatorio.nextGaussian() * preco * 0.0004) * fator) / fator
    }

    /** Um segundo do servidor: um tick novo em cada mercado, mandado a quem assinou. */
    private fun passo() = synchronized(this) {
        agora++
        series.forEach { (s, m) -> m[agora] = andar(s, m.lastEntry().value) }
        sessoes.forEach { sessao -> sessao.ticks.forEach { s -> sessao.ws.send(tick(s, JsonObject()).toString()) } }
    }

    private fun tick(simbolo: String, pedido: JsonObject) = JsonObject().apply {
        add("tick", JsonObject().apply {
            addProperty("epoch", agora)
            addProperty("quote", serie(simbolo).getValue(agora))
            addProperty("symbol", simbolo)
            addProperty("pip_size", casas.getValue(simbolo))
        })
        addProperty("msg_type", "tick")
        add("echo_req", pedido)
    }

    private fun erro(tipo: String, pedido: JsonObject, codigo: String, mensagem: String) = JsonObject().apply {
        add("error", JsonObject().apply { addProperty("code", codigo); addProperty("message", mensagem) })
        addProperty("msg_type", tipo)
        add("echo_req", pedido)
    }

    private fun resposta(tipo: String, pedido: JsonObject, corpo: JsonObject) = JsonObject().apply {
        add(tipo, corpo)
        addProperty("msg_type", tipo)
        add("echo_req", pedido)
    }

    private fun saldo(c: Conta) = JsonObject().apply {
        addProperty("balance", centavos(c.saldo))
        addProperty("currency", c.moeda)
        addProperty("loginid", c.loginid)
    }

    private fun avisarSaldo(c: Conta) = sessoes.filter { it.conta === c && it.saldoAssinado }
        .forEach { it.ws.send(resposta("balance", JsonObject(), saldo(c)).toString()) }

    private fun responder(s: Sessao, p: JsonObject): JsonObject {
        p.get("authorize")?.let { t ->
            val c = contas[t.asString]
                ?: return erro("authorize", p, "InvalidToken", "The token is invalid.")
            s.conta = c
            return resposta("authorize", p, saldo(c).apply { addProperty("loginid", c.loginid) })
        }
        p.get("ticks")?.let { t ->
            val simbolo = t.asString
            if (simbolo !in casas) return erro("tick", p, "InvalidSymbol", "Symbol $simbolo is invalid.")
            // A subscribed tick stream here carries no subscription id in its messages, unlike
            // Deriv, which returns a subscription object whose id is used to forget the stream.
            if (p.get("subscribe")?.asInt == 1) s.ticks.add(simbolo)
            return tick(simbolo, p)
        }
        p.get("ticks_history")?.let { t ->
            val simbolo = t.asString
            if (simbolo !in casas) return erro("candles", p, "InvalidSymbol", "Symbol $simbolo is invalid.")
            val g = p.get("granularity")?.asLong ?: 60
            // Candles are returned whatever style, start or end the request gives, while Deriv
            // answers ticks_history without style candles with a tick history instead.
            val velas = serie(simbolo).entries.groupBy { it.key - Math.floorMod(it.key, g) }.entries
                .sortedBy { it.key }.takeLast(p.get("count")?.asInt ?: 60)
            val lista = JsonArray()
            velas.forEach { (inicio, ticks) ->
                lista.add(JsonObject().apply {
                    addProperty("epoch", inicio)
                    addProperty("open", ticks.first().value)
                    addProperty("high", ticks.maxOf { it.value })
                    addProperty("low", ticks.minOf { it.value })
                    addProperty("close", ticks.last().value)
                })
            }
            return JsonObject().apply {
                add("candles", lista); addProperty("msg_type", "candles"); add("echo_req", p)
                addProperty("pip_size", casas.getValue(simbolo))
            }
        }
        val conta = s.conta ?: return erro(p.keySet().firstOrNull() ?: "error", p, "AuthorizationRequired", "Please log in.")
        if (p.has("balance")) {
            if (p.get("subscribe")?.asInt == 1) s.saldoAssinado = true
            return resposta("balance", p, saldo(conta))
        }
        if (p.has("buy")) {
            val q = p.getAsJsonObject("parameters")
            // The buy's own value, which Deriv treats as the maximum price, is ignored here. Only
            // parameters.amount is charged, as a stake, and basis and currency are not checked.
            val stake = q.get("amount").asDouble
            val simbolo = q.get("symbol").asString
            val tipo = q.get("contract_type").asString
            if (simbolo !in casas || tipo !in setOf("CALL", "PUT"))
                return erro("buy", p, "InvalidContractProposal", "Invalid contract: $tipo on $simbolo.")
            if (stake < 0.35) return erro("buy", p, "ContractBuyValidationError", "Stake must be at least 0.35.")
            if (stake > conta.saldo) return erro("buy", p, "InsufficientBalance", "Your account balance is insufficient to buy this contract.")
            val duracao = q.get("duration").asLong * (if (q.get("duration_unit")?.asString == "m") 60 else 1)
            val c = Contrato(proximoId++, conta, tipo, simbolo, stake, agora, agora + duracao, serie(simbolo).getValue(agora))
            contratos[c.id] = c
            conta.saldo -= stake
            avisarSaldo(conta)
            return resposta("buy", p, JsonObject().apply {
                addProperty("contract_id", c.id)
                addProperty("longcode", "$tipo $simbolo, $duracao s")
                addProperty("start_time", c.inicio)
                addProperty("buy_price", stake)
                addProperty("payout", pagamento(stake))
                addProperty("balance_after", centavos(conta.saldo))
            })
        }
        // Each request gets one reply even with subscribe set, and a contract is settled only when
        // someone asks after expiry. Deriv streams updates to subscribers and settles contracts on
        // its own.
        if (p.has("proposal_open_contract")) {
            val c = contratos[p.get("contract_id")?.asLong]?.takeIf { it.conta === conta }
                ?: return erro("proposal_open_contract", p, "ContractNotFound", "Contract not found.")
            val payout = pagamento(c.stake)
            if (agora >= c.fim && c.saida == null) {
                c.saida = serie(c.simbolo).getValue(c.fim)
                if (ganhou(c)) { conta.saldo += payout; avisarSaldo(conta) }
            }
            val saida = c.saida
            return resposta("proposal_open_contract", p, JsonObject().apply {
                addProperty("contract_id", c.id)
                addProperty("buy_price", c.stake)
                addProperty("entry_tick", c.entrada)
                addProperty("is_sold", if (saida != null) 1 else 0)
                if (saida != null) {
                    addProperty("status", if (ganhou(c)) "won" else "lost")
                    addProperty("profit", if (ganhou(c)) centavos(payout - c.stake) else -c.stake)
                    addProperty("exit_tick", saida)
                    addProperty("exit_tick_display_value", String.format(java.util.Locale.US, "%.${casas.getValue(c.simbolo)}f", saida))
                } else addProperty("status", "open")
            })
        }
        // Calls such as forget or forget_all end here with UnrecognisedRequest, whereas Deriv
        // accepts them.
        return erro(p.keySet().firstOrNull() ?: "error", p, "UnrecognisedRequest", "Unrecognised request.")
    }

    private fun centavos(v: Double) = Math.round(v * 100) / 100.0

    /** O que um contrato ganho paga: a entrada mais o retorno. */
    private fun pagamento(stake: Double) = centavos(stake * (1 + retorno))

    private fun ganhou(c: Contrato): Boolean {
        val saida = c.saida ?: return false
        return if (c.tipo == "CALL") saida > c.entrada else saida < c.entrada
    }
}
