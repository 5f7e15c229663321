/*
 * O robô do celular. Guarda as configurações (gravadas por ui/salvar e lidas por carregar), entra
 * na conta da Deriv pelo link de retorno do login e opera pelo WebSocket da corretora: os ticks de
 * cada mercado vão para a sua EstrategiaMercado, cada Sinal compra um contrato com a entrada do gale
 * do mercado, e o resultado chega por proposal_open_contract quando o horário do servidor passa do
 * vencimento. O relógio é sempre o da corretora (os epochs das mensagens), nunca o do celular.
 */
package com.velvania.maximaminima.logic

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One shared instance holds the settings, the chosen account and the live bot state. The UI reads
 * the private state through read-only StateFlows, while plain vars and the maps below are changed
 * both by UI calls and by the WebSocket listener callbacks.
 */
object TradingEngine {

    // ---- Endereços (configuráveis, como Nuvem.base) ----
    /** WebSocket da corretora. */
    var corretora = "wss://ws.derivws.com/websockets/v3"
    /** Id do app na Deriv (o login devolve para o esquema maximaminima://login). */
    var appId = "1089"
    /** Página de login (OAuth) da Deriv. */
    var paginaLogin = "https://oauth.deriv.com/oauth2/authorize"

    /** Mercados oferecidos: símbolo -> (nome, casas decimais). */
    private val MERCADOS = linkedMapOf(
        "R_10" to ("Volatilidade 10" to 3),
        "R_25" to ("Volatilidade 25" to 3),
        "R_50" to ("Volatilidade 50" to 4),
        "R_75" to ("Volatilidade 75" to 4),
        "R_100" to ("Volatilidade 100" to 2),
    )
    /**
     * The order comes from linkedMapOf, so the configuration screen lists the markets in the same
     * order as MERCADOS.
     */
    val mercados: List<String> get() = MERCADOS.keys.toList()
    /**
     * A symbol missing from MERCADOS is shown as the symbol itself.
     */
    fun getDisplayName(symbol: String): String = MERCADOS[symbol]?.first ?: symbol

    // ---- Configurações ----
    var stakeInicial = 0.35
    /**
     * After each loss, aoContrato passes this to EstrategiaMercado.proximaEntrada together with
     * the current stake and the loss total of the sequence.
     */
    var multiplicadorGale = 1.0
    /**
     * Zero turns the cap off, because aoContrato checks it only when it is greater than 0.
     */
    var maxLosses = 0
    /**
     * Zero turns this off. Otherwise it is compared with the negated session profit, so a value of
     * 5 stops the bot once lucro reaches -5 or lower.
     */
    var limitePerda = 0.0
    /**
     * Zero turns this off. Otherwise the bot stops once the rounded session profit reaches this
     * value.
     */
    var meta = 0.0
    /**
     * Passed as the second argument of each EstrategiaMercado built in iniciar, so a change takes
     * effect only on the next start.
     */
    var periodo = 20
    /**
     * iniciar turns this into candle seconds (minutes × 60), and aoTick divides them back by 60
     * for the buy duration. A value of 5 gives 300-second candles and 5-minute contracts.
     */
    var minutosVela = 1
    var modoEntrada = ModoEntrada.TOQUE
    var regraGatilho = RegraGatilho.TOCAR_OU_ROMPER
    var sonsLigados = true
    /**
     * Exposed as a mutable flow because ConfigScreen writes the new set straight into it before
     * calling salvar.
     */
    val mercadosSelecionados = MutableStateFlow<Set<String>>(emptySet())
    private val _temaEscuro = MutableStateFlow(true)
    val temaEscuro: StateFlow<Boolean> = _temaEscuro.asStateFlow()

    // ---- Conta ----
    var token = ""
        /**
         * Only carregar and a successful authorize during a login change the token. An empty token
         * means no account, and iniciar refuses to start without one.
         */
        private set
    var contaSelecionada = ""
        private set
    /**
     * Built from one acct/token/cur group of the login return link. The currency falls back to an
     * empty string.
     */
    data class Conta(val conta: String, val token: String, val moeda: String)
    /**
     * Filled from the authorize reply. Later balance messages replace only saldo through copy.
     */
    data class Usuario(val loginid: String, val moeda: String, val saldo: Double)
    /** Contas do último link de retorno do login, para o usuário escolher. */
    private val _contas = MutableStateFlow<List<Conta>>(emptyList())
    val contas: StateFlow<List<Conta>> = _contas.asStateFlow()
    private val _usuario = MutableStateFlow<Usuario?>(null)
    val usuario: StateFlow<Usuario?> = _usuario.asStateFlow()
    private val _erroLogin = MutableStateFlow<String?>(null)
    val erroLogin: StateFlow<String?> = _erroLogin.asStateFlow()
    /** Conta escolhida que espera a resposta do authorize. */
    private var pendente: Conta? = null
    /**
     * The application context is kept so autorizado can write the account to preferences from a
     * listener callback.
     */
    private var appContext: Context? = null

    // ---- Robô ----
    private val _botRodando = MutableStateFlow(false)
    /**
     * Set to true only by iniciar, before the connection opens. parar sets it to false.
     */
    val botRodando: StateFlow<Boolean> = _botRodando.asStateFlow()
    private val _stopMessage = MutableStateFlow<String?>(null)
    val stopMessage: StateFlow<String?> = _stopMessage.asStateFlow()
    /** Chamado com "ganhou" a cada resultado (do celular ou da nuvem). */
    var aoResultado: ((Boolean) -> Unit)? = null
    /** Cópias dos estados dos mercados, para a tela. */
    private val _mercadosAtivos = MutableStateFlow<List<SymbolState>>(emptyList())
    /**
     * Replaced as a whole by publicar, so the UI never holds the SymbolState objects that the
     * engine keeps changing.
     */
    val mercadosAtivos: StateFlow<List<SymbolState>> = _mercadosAtivos.asStateFlow()
    private val _operacoes = MutableStateFlow<List<TradeResult>>(emptyList())
    /**
     * Newest operation first. Rows wait with tickSaida "..." until the result arrives.
     */
    val operacoes: StateFlow<List<TradeResult>> = _operacoes.asStateFlow()
    /**
     * Session profit, rounded to cents after each result and reset to 0 by iniciar.
     */
    private val _lucro = MutableStateFlow(0.0)
    val lucro: StateFlow<Double> = _lucro.asStateFlow()

    /**
     * Rebuilt by iniciar in sorted symbol order, and the LinkedHashMap keeps that order for
     * publicar. estrategias uses the same keys.
     */
    private val estados = LinkedHashMap<String, SymbolState>()
    private val estrategias = HashMap<String, EstrategiaMercado>()
    /**
     * The current socket. caiu compares callbacks against it by identity, so events from a socket
     * that was already replaced are ignored.
     */
    private var ws: WebSocket? = null
    /** Último epoch visto nas mensagens da corretora. */
    private var epochServidor = 0L
    private val gson = Gson()
    /**
     * A read timeout of 0 means no read timeout, so a market with few ticks does not drop the
     * stream. The 20-second ping keeps the connection checked.
     */
    private val cliente = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * The same preferences file that salvar writes in ConfigScreen.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("MaxMinPrefs", Context.MODE_PRIVATE)

    /** Lê as configurações e a conta gravadas; chave que falta fica no padrão. */
    fun carregar(ctx: Context) {
        // Stored so a later authorize can save the account even if only carregar was called.
        appContext = ctx.applicationContext
        val p = prefs(ctx)
        // salvar stores doubles as strings through toString, so they are parsed back here. A
        // missing or unparsable value gives the default.
        fun d(chave: String, padrao: Double) = p.getString(chave, null)?.toDoubleOrNull() ?: padrao
        stakeInicial = d("STAKE", 0.35)
        multiplicadorGale = d("MULT_GALE", 1.0)
        maxLosses = p.getInt("MAX_PERDAS", 0)
        limitePerda = d("LIMITE_PERDA", 0.0)
        meta = d("META", 0.0)
        periodo = p.getInt("PERIODO", 20)
        minutosVela = p.getInt("MINUTOS_VELA", 1)
        // The stored text must be the name of a ModoEntrada constant, because valueOf throws for
        // any other text. The same holds for REGRA below.
        modoEntrada = ModoEntrada.valueOf(p.getString("MODO_ENTRADA", null) ?: "TOQUE")
        regraGatilho = RegraGatilho.valueOf(p.getString("REGRA", null) ?: "TOCAR_OU_ROMPER")
        sonsLigados = p.getBoolean("SONS", true)
        mercadosSelecionados.value = p.getStringSet("MERCADOS", null)?.toSet() ?: emptySet()
        _temaEscuro.value = p.getBoolean("TEMA_ESCURO", true)
        // USER_TOKEN and CONTA are written only by autorizado, and salvar does not touch them.
        token = p.getString("USER_TOKEN", "") ?: ""
        contaSelecionada = p.getString("CONTA", "") ?: ""
    }

    /**
     * Writes only the theme key, without the full save that salvar does.
     */
    fun toggleTheme(context: Context, escuro: Boolean) {
        _temaEscuro.value = escuro
        prefs(context).edit().putBoolean("TEMA_ESCURO", escuro).apply()
    }

    fun limparAviso() { _stopMessage.value = null }

    /**
     * Clears the history only. lucro and the per-market counters stay as they are.
     */
    fun limparOperacoes() { _operacoes.value = emptyList() }

    // ---------------- login ----------------

    fun urlLogin(): String = "$paginaLogin?app_id=$appId"

    /** Lê as contas do link de retorno (acct1, token1, cur1, acct2, ...). */
    fun lerRetorno(uri: Uri) {
        // Reads acct1/token1/cur1, acct2/token2/cur2 and so on, stopping at the first index that
        // lacks acct or token. For example, acct1, token1 and acct2 without token2 give one
        // account. A missing cur becomes "".
        _contas.value = generateSequence(1) { it + 1 }
            .map { i -> Triple(uri.getQueryParameter("acct$i"), uri.getQueryParameter("token$i"), uri.getQueryParameter("cur$i")) }
            .takeWhile { it.first != null && it.second != null }
            .map { Conta(it.first!!, it.second!!, it.third ?: "") }
            .toList()
    }

    /** Autoriza a conta escolhida; só fica logado se a corretora aceitar o token. */
    fun entrar(ctx: Context, conta: Conta) {
        appContext = ctx.applicationContext
        _erroLogin.value = null
        // Set before abrir so that the authorize reply knows a login is in progress.
        pendente = conta
        // abrir closes any existing socket first, so logging in while the bot runs ends the bot's
        // connection.
        abrir(conta.token)
    }

    // ---------------- robô ----------------

    fun iniciar(ctx: Context) {
        appContext = ctx.applicationContext
        // A second start while running does nothing and shows no message.
        if (_botRodando.value) return
        val falta = when {
            token.isEmpty() -> "Entre na sua conta da Deriv primeiro (aba Usuário)."
            mercadosSelecionados.value.isEmpty() -> "Marque pelo menos um mercado na aba Configuração."
            // A trade left open from the previous run blocks the restart, because the clear below
            // would drop the only record of its contract.
            estados.values.any { it.isTradeInProgress } -> "Espere o resultado da operação aberta e inicie de novo."
            else -> null
        }
        // The reason is shown through stopMessage, and nothing is reset.
        if (falta != null) { _stopMessage.value = falta; return }
        // Clearing both maps resets the gale stake and counters of every market to stakeInicial
        // and zero.
        estados.clear()
        estrategias.clear()
        mercadosSelecionados.value.sorted().forEach { s ->
            estados[s] = SymbolState(s, getDisplayName(s), currentStake = stakeInicial)
            // The decimals fall back to 2 for a symbol missing from MERCADOS, matching formatar.
            estrategias[s] = EstrategiaMercado(minutosVela * 60, periodo, modoEntrada, regraGatilho, MERCADOS[s]?.second ?: 2)
        }
        // Without this, a login still waiting could make the bot's authorize reply overwrite the
        // saved account.
        pendente = null
        _lucro.value = 0.0
        // Must be true before abrir, because autorizado closes the connection instead of
        // subscribing when the bot is not running.
        _botRodando.value = true
        publicar()
        // Uses the saved token. A failed authorize then stops the bot through pararCom with the
        // broker's message.
        abrir(token)
    }

    /** Para as entradas novas; a conexão fecha quando não sobra operação aberta esperando o resultado. */
    fun parar() {
        _botRodando.value = false
        // With a trade still open, the socket stays up, and each later result calls parar again
        // until none is left.
        if (estados.values.none { it.isTradeInProgress }) fechar()
    }

    private fun pararCom(mensagem: String) {
        // parar runs first, so the message is set after any closing it does.
        parar()
        _stopMessage.value = mensagem
    }

    private fun fechar() {
        val antigo = ws
        // ws is cleared before close, so the closing callbacks of the old socket fail the identity
        // check in caiu.
        ws = null
        antigo?.close(1000, null)
        // Sem conexão, o resultado das operações abertas não vem mais: ficam "?" e o mercado fica livre.
        val abertos = estados.values.filter { it.isTradeInProgress }
        if (abertos.isEmpty()) return
        // Only rows still marked "..." whose id belongs to an open trade are changed to "?".
        // Finished rows keep their result.
        val ids = abertos.map { it.activeTradeId }
        _operacoes.value = _operacoes.value.map { if (it.tickSaida == "..." && it.id in ids) it.copy(tickSaida = "?") else it }
        // Frees the market without touching its stake or win/loss counters, because no result
        // arrived.
        abertos.forEach { liberar(it) }
        publicar()
    }

    private fun liberar(st: SymbolState) {
        // pendingPurchaseEpoch, expiraEm and activeTradeId are left as they are. contractId set to
        // null is what stops further result queries for this market.
        st.contractId = null
        st.isTradeInProgress = false
        st.activeTradeType = ""
        st.statusCard = "Aguardando sinal"
    }

    /** Abre a conexão com a corretora e, ao abrir, manda o authorize com o token. */
    private fun abrir(tokenAutorizar: String) {
        // Always starts from a fresh socket. Freeing any open trades happens inside fechar.
        fechar()
        val pedido = Request.Builder().url("$corretora?app_id=$appId").build()
        ws = cliente.newWebSocket(pedido, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // authorize is the first and only message sent on open. The subscriptions follow
                // only after its reply.
                webSocket.send(gson.toJson(mapOf("authorize" to tokenAutorizar)))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    // Any exception from parsing or from tratar is swallowed, so one bad message
                    // does not end the connection.
                    tratar(JsonParser.parseString(text).asJsonObject)
                } catch (_: Exception) { /* mensagem estranha: ignora */ }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close and then treats it like a failure.
                webSocket.close(1000, null)
                caiu(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                caiu(webSocket)
            }
        })
    }

    private fun caiu(webSocket: WebSocket) {
        // Events from a socket that fechar already replaced or closed are ignored.
        if (webSocket !== ws) return
        fechar()
        // A drop while the bot runs stops it with a message. A drop during login ends the login
        // with an error. Otherwise nothing is reported.
        if (_botRodando.value) pararCom("A conexão com a Deriv caiu. Robô parado.")
        else if (pendente != null) { pendente = null; _erroLogin.value = "Sem conexão com a Deriv." }
    }

    private fun enviar(obj: Any) {
        // With no socket open, the message is silently dropped.
        ws?.send(gson.toJson(obj))
    }

    /** Trata uma mensagem da corretora, pelo msg_type. */
    internal fun tratar(msg: JsonObject) {
        // The error text is read once. Each branch decides whether an error matters: only
        // authorize and buy handle it, and the other types are skipped on error.
        val erro = msg.getAsJsonObject("error")?.get("message")?.asString
        when (msg.get("msg_type")?.asString) {
            "authorize" -> autorizado(msg, erro)
            "balance" -> if (erro == null) _usuario.value =
                _usuario.value?.copy(saldo = msg.getAsJsonObject("balance").get("balance").asDouble)
            "tick" -> if (erro == null) aoTick(gson.fromJson(msg, TickResponse::class.java).tick)
            "candles" -> if (erro == null) aoHistorico(msg)
            "buy" -> aoComprar(msg, erro)
            "proposal_open_contract" -> if (erro == null) aoContrato(msg.getAsJsonObject("proposal_open_contract"))
        }
    }

    private fun autorizado(msg: JsonObject, erro: String?) {
        if (erro != null) {
            // While the bot runs, a refused token stops it. During a login, the choice is dropped
            // and the socket is closed.
            if (_botRodando.value) pararCom(erro) else { pendente = null; _erroLogin.value = erro; fechar() }
            return
        }
        val a = msg.getAsJsonObject("authorize")
        _usuario.value = Usuario(a.get("loginid").asString, a.get("currency").asString, a.get("balance").asDouble)
        // Only the login path, with pendente set, saves the token and account and clears the list
        // of accounts to choose from.
        pendente?.let { c ->
            token = c.token
            contaSelecionada = c.conta
            appContext?.let { prefs(it).edit().putString("USER_TOKEN", c.token).putString("CONTA", c.conta).apply() }
            _contas.value = emptyList()
        }
        pendente = null
        // A connection opened only for login is closed here. The bot's connection goes on to
        // subscribe.
        if (!_botRodando.value) { fechar(); return }
        enviar(mapOf("balance" to 1, "subscribe" to 1))
        // Each market gets a live tick subscription and a candle history request sized to its
        // strategy's candle seconds.
        estrategias.forEach { (s, e) ->
            enviar(TicksRequest(s))
            enviar(VelasRequest(s, e.segundosVela))
        }
    }

    private fun aoHistorico(msg: JsonObject) {
        // The market is taken from the echoed request, and a reply for a symbol without a strategy
        // is ignored.
        val s = msg.getAsJsonObject("echo_req")?.get("ticks_history")?.asString
        val e = estrategias[s] ?: return
        val velas = msg.getAsJsonArray("candles").map { el ->
            val c = el.asJsonObject
            Vela(c.get("epoch").asLong, c.get("open").asDouble, c.get("high").asDouble, c.get("low").asDouble, c.get("close").asDouble)
        }
        // The server epoch is passed only after some tick has set it. Before that, the strategy
        // gets null.
        e.carregarHistorico(velas, epochServidor.takeIf { it > 0 })
        estados[s]?.velasCarregadas = true
        publicar()
    }

    private fun formatar(s: String, v: Double?): String =
        v?.let { String.format(Locale.US, "%.${MERCADOS[s]?.second ?: 2}f", it) } ?: "—"

    private fun aoTick(t: TickData) {
        // maxOf keeps the server clock from moving backward if a tick of an older epoch arrives.
        epochServidor = maxOf(epochServidor, t.epoch)
        val st = estados[t.symbol] ?: return
        val e = estrategias[t.symbol] ?: return
        // The result is -1, 0 or 1 against the previous quote. The first tick of a market gives 0.
        st.tickDirection = st.previousQuote?.let { t.quote.compareTo(it) } ?: 0
        st.previousQuote = t.quote
        st.lastTick = formatar(t.symbol, t.quote)
        // Passing the busy flag lets the strategy keep its window updated without giving a signal
        // for a market that is already trading.
        val sinal = e.novoPreco(t.epoch, t.quote, ocupado = st.isTradeInProgress)
        st.maximaJanela = formatar(t.symbol, e.maximaJanela())
        st.minimaJanela = formatar(t.symbol, e.minimaJanela())
        st.velasCarregadas = e.pronto
        st.statusCard = when {
            st.isTradeInProgress -> "Operando"
            !e.pronto -> "Carregando velas"
            else -> "Aguardando sinal"
        }
        // A signal is bought only while running, so after parar the open trades are still followed
        // but nothing new is bought. The duration is candle seconds / 60, for example 300 / 60 = 5
        // minutes.
        if (sinal != null && _botRodando.value) comprar(st, sinal, e.segundosVela / 60)
        // Vencido pelo relógio da corretora: pergunta o resultado (uma vez por tick).
        if (st.contractId != null && t.epoch >= st.expiraEm && t.epoch > st.ultimaConsulta) {
            // Records the epoch so a query is sent at most once per tick epoch. Later ticks repeat
            // it until the contract is sold.
            st.ultimaConsulta = t.epoch
            enviar(mapOf("proposal_open_contract" to 1, "contract_id" to st.contractId))
        }
        publicar()
    }

    private fun comprar(st: SymbolState, sinal: Sinal, minutos: Int) {
        // Marked busy before the reply, so the next tick passes ocupado = true and cannot give a
        // second buy for this market.
        st.isTradeInProgress = true
        st.pendingPurchaseEpoch = sinal.epoch
        st.ultimoSinal = "${sinal.direcao.bola} ${sinal.direcao.texto}"
        st.statusCard = "Comprando"
        // price equals the stake and is sent as the buy price limit. The currency falls back to
        // "USD" when no user is loaded, and duration_unit "m" makes duration count minutes.
        enviar(mapOf(
            "buy" to 1, "price" to st.currentStake,
            "parameters" to mapOf(
                "amount" to st.currentStake, "basis" to "stake",
                "contract_type" to sinal.direcao.contrato,
                "currency" to (_usuario.value?.moeda ?: "USD"),
                "duration" to minutos, "duration_unit" to "m", "symbol" to st.symbol
            )
        ))
    }

    private fun aoComprar(msg: JsonObject, erro: String?) {
        val echo = gson.fromJson(msg.getAsJsonObject("echo_req"), EchoReqBuy::class.java)
        // Several markets may buy at once, so the echoed parameters tell which market this reply
        // belongs to.
        val st = estados[echo.parameters.symbol] ?: return
        if (erro != null) {
            // A refused buy frees the market but keeps its stake, so the next signal uses the same
            // amount.
            liberar(st)
            st.ultimoSinal = "Compra recusada: $erro"
            publicar()
            // When already stopped, this lets the connection close once no other trade is open.
            if (!_botRodando.value) parar()
            return
        }
        val b = gson.fromJson(msg.getAsJsonObject("buy"), BuyTransactionData::class.java)
        epochServidor = maxOf(epochServidor, b.start_time)
        st.contractId = b.contract_id
        // The expiry is set on the broker's clock. For example, a start_time of 1000 with 5
        // minutes gives 1300, and queries begin on the first tick with epoch ≥ 1300.
        st.expiraEm = b.start_time + echo.parameters.duration * 60L
        st.ultimaConsulta = 0
        st.activeTradeType = echo.parameters.contract_type
        // This string id links the history row to the result in aoContrato and to fechar.
        st.activeTradeId = b.contract_id.toString()
        st.lastTickEntrada = st.lastTick
        // Seconds are turned into milliseconds. The formatters below use the device's default time
        // zone.
        val quando = Date(b.start_time * 1000)
        _operacoes.value = listOf(
            TradeResult(
                id = st.activeTradeId, hora = SimpleDateFormat("HH:mm:ss", Locale.US).format(quando),
                dia = SimpleDateFormat("dd/MM", Locale.US).format(quando), simbolo = st.symbol,
                tipo = st.activeTradeType, tickEntrada = st.lastTickEntrada, tickSaida = "...",
                stake = b.buy_price, resultado = 0.0, isWin = false, minutos = echo.parameters.duration
            )
        ) + _operacoes.value
        publicar()
    }

    private fun aoContrato(poc: JsonObject) {
        // Replies before the contract is sold are ignored, and aoTick asks again on a later tick.
        if (poc.get("is_sold")?.asInt != 1) return
        val id = poc.get("contract_id").asLong
        // If fechar already freed the market, no state holds this id and the late result is
        // dropped.
        val st = estados.values.firstOrNull { it.contractId == id } ?: return
        val lucroOp = poc.get("profit").asDouble
        // A profit of exactly 0 counts as a loss.
        val ganhou = lucroOp > 0
        val saida = poc.get("exit_tick_display_value")?.asString ?: "?"
        _operacoes.value = _operacoes.value.map {
            if (it.id == st.activeTradeId) it.copy(tickSaida = saida, resultado = lucroOp, isWin = ganhou) else it
        }
        // The market is freed before the stake changes, so the next signal uses the new stake.
        liberar(st)
        if (ganhou) {
            st.totalWins++
            st.consecutiveLossCount = 0
            st.currentStake = stakeInicial
            st.totalLossesInSequence = 0.0
        } else {
            st.totalLosses++
            st.consecutiveLossCount++
            st.maxConsecutiveLosses = maxOf(st.maxConsecutiveLosses, st.consecutiveLossCount)
            // profit is negative on a loss, so this adds the amount lost to the sequence total.
            st.totalLossesInSequence += -lucroOp
            // With maxLosses 3, the third loss in a row resets the stake and totals instead of
            // raising the stake again.
            if (maxLosses > 0 && st.consecutiveLossCount >= maxLosses) {
                // Chegou no máximo de perdas seguidas: o ciclo recomeça.
                st.consecutiveLossCount = 0
                st.currentStake = stakeInicial
                st.totalLossesInSequence = 0.0
            } else {
                // The next stake depends on the current stake, the losses of the sequence and the
                // gale multiplier.
                st.currentStake = EstrategiaMercado.proximaEntrada(st.currentStake, st.totalLossesInSequence, multiplicadorGale)
            }
        }
        // Rounds to cents so float noise does not pile up. For example, 0.1 + 0.2 is stored as
        // 0.3.
        _lucro.value = Math.round((_lucro.value + lucroOp) * 100.0) / 100.0
        publicar()
        aoResultado?.invoke(ganhou)
        val l = _lucro.value
        when {
            // Já parado: só faltava o resultado desta; fecha quando não sobra nenhuma aberta.
            !_botRodando.value -> parar()
            // The goal is checked before the loss limit. Each stop goes through pararCom, which
            // keeps the socket open while other markets still have trades open.
            meta > 0 && l >= meta -> pararCom("Meta atingida: lucro de %.2f. Robô parado.".format(Locale.US, l))
            limitePerda > 0 && -l >= limitePerda -> pararCom("Limite de perda atingido: %.2f. Robô parado.".format(Locale.US, l))
        }
    }

    private fun publicar() {
        // copy makes new objects, so the UI gets snapshots instead of the objects this engine
        // keeps changing.
        _mercadosAtivos.value = estados.values.map { it.copy() }
    }
}
