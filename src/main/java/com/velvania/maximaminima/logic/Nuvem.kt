/*
 * Drives a trading robot that runs on a remote server. It trades the Deriv token for a session
 * key, sends start, stop and clear commands over HTTP, and mirrors the server's live state through
 * a WebSocket into StateFlows that the screen observes. carregar must run first to restore the
 * saved mode and key; escolherModo and ligarNaNuvem then call conectarSeDer, which opens the
 * channel only when mode, key and selected account are all present. Every HTTP call sends the key
 * as a bearer header, and a 401 reply or a 4401 close wipes the key and drops the channel. The
 * counter geracao binds each channel and its retries to one connection attempt, so callbacks from
 * a replaced channel change nothing.
 */
package com.velvania.maximaminima.logic

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Liga com o motor que fica rodando no servidor,
 * para o robô operar mesmo com o celular desligado.
 *
 * O token da Deriv é mandado pra lá só para LIGAR. Daí em diante vai
 * a chave de sessão. Se a internet cair depois, nada para:
 * o servidor continua, e este app só mostra o que está rolando.
 */
object Nuvem {

    /** Endereço do servidor. */
    var base = "https://nuvem.example"

    // ---- Estado (a tela observa e mostra) ----
    private val _modoNuvem = MutableStateFlow(false)
    /**
     * True when the app drives the server robot instead of TradingEngine on the phone; persisted
     * under NUVEM_MODO.
     */
    val modoNuvem: StateFlow<Boolean> = _modoNuvem.asStateFlow()

    private val _sessao = MutableStateFlow("")
    /**
     * Session key returned by /api/sessao. Empty means not linked: iniciar and atualizarAssinatura
     * then return early, and no channel opens.
     */
    val sessao: StateFlow<String> = _sessao.asStateFlow()

    /**
     * Subscription status as built by lerAssinatura; missing fields fall back to inactive, 30 days
     * and price 9.9.
     */
    data class Assinatura(
        val ativa: Boolean, val texto: String, val preco: Double,
        val dias: Int, val diasRestantes: Int, val pagamentoDisponivel: Boolean
    )
    /**
     * Null until the first successful reply from /api/sessao or /api/assinatura; pagar's polling
     * loop keeps running while this is null or not active.
     */
    private val _assinatura = MutableStateFlow<Assinatura?>(null)
    val assinatura: StateFlow<Assinatura?> = _assinatura.asStateFlow()

    /** Erro devolvido pelo servidor, com o código HTTP. */
    private class ErroServidor(val codigo: Int, mensagem: String) : Exception(mensagem)

    /**
     * Snapshot of the server robot. The defaults describe a stopped robot with no markets, which
     * is also what lerResumo returns when dados is missing.
     */
    data class Resumo(
        val rodando: Boolean = false, val finalizando: Boolean = false,
        val mensagem: String = "", val lucro: Double = 0.0,
        val ganhos: Int = 0, val perdas: Int = 0, val maiorSeq: Int = 0,
        val saldo: Double = 0.0, val mercados: List<MercadoNuvem> = emptyList()
    )

    /** Um mercado, como o servidor está vendo agora. */
    data class MercadoNuvem(
        val simbolo: String, val nome: String, val preco: String,
        val direcao: Int, val maxima: String, val minima: String,
        val velasOk: Boolean, val status: String, val operando: Boolean,
        val tipo: String, val entrada: Double, val perdasSeguidas: Int,
        val ultimoSinal: String
    )

    /**
     * A resumo event replaces this whole, but an estado event overwrites only rodando, finalizando
     * and mensagem and keeps the counts and markets.
     */
    private val _resumo = MutableStateFlow(Resumo())
    val resumo: StateFlow<Resumo> = _resumo.asStateFlow()

    /**
     * Trade list with the newest first, capped at 200 entries by tratar; an operacoes event
     * replaces it entirely.
     */
    private val _operacoes = MutableStateFlow<List<TradeResult>>(emptyList())
    val operacoes: StateFlow<List<TradeResult>> = _operacoes.asStateFlow()

    /** Texto da situação da conexão com a nuvem ("" quando não há nada a avisar). */
    private val _situacao = MutableStateFlow("")
    /**
     * Set to a connecting text by abrirCanal, cleared when the current channel opens, and
     * overwritten by caiu and esquecerSessao.
     */
    val situacao: StateFlow<String> = _situacao.asStateFlow()

    /** Liga/desliga o loading botões. */
    private val _ocupado = MutableStateFlow(false)
    /**
     * Raised for the length of ligarNaNuvem, iniciar, parar and pagar and reset in their finally
     * blocks, so it drops even when the call throws.
     */
    val ocupado: StateFlow<Boolean> = _ocupado.asStateFlow()

    // ---- Controle interno ----
    private val escopo = CoroutineScope(Dispatchers.IO)
    /**
     * Content type for every request body, including the empty {} sent with POSTs that carry no
     * body.
     */
    private val json = "application/json".toMediaType()
    /** Chamadas normais (ligar/parar/...) — cada uma tem teto de tempo. */
    private val http = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
    /** O canal ao vivo não tem limite total; um ping mantém vivo. */
    private val cliente = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Current live socket, or null when none is open or when caiu has dropped it while waiting to
     * retry.
     */
    private var ws: WebSocket? = null
    /**
     * Account the open channel belongs to. conectarSeDer skips reopening while it still matches,
     * and ligarNaNuvem clears it to force a fresh channel with the new key.
     */
    private var contaConectada = ""
    /** Cada nova ligação ganha um número; só o canal do número atual
     *  reconecta e mexe no estado. */
    private var geracao = 0
    /**
     * Polling job started by pagar; it is cancelled and replaced on each new payment, so only one
     * loop runs.
     */
    private var vigiaPagamento: Job? = null
    /**
     * Kept so that esquecerSessao can remove the saved key when it is reached from socket
     * callbacks, which get no Context.
     */
    private var appContext: Context? = null

    /**
     * Mode and session key share this private preferences file.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("MaxMinPrefs", Context.MODE_PRIVATE)

    // ----------------------------------------------------------------
    //  Carregar o estado gravado (modo ligado/desligado + a chave)
    // ----------------------------------------------------------------
    fun carregar(ctx: Context) {
        // Stores the application context rather than the caller's, so holding it in this object
        // does not keep an activity alive.
        appContext = ctx.applicationContext
        val p = prefs(ctx)
        // Only restores state; the channel waits for conectarSeDer.
        _modoNuvem.value = p.getBoolean("NUVEM_MODO", false)
        _sessao.value = p.getString("NUVEM_SESSAO", "") ?: ""
    }

    /** Troca o modo. Só troca se NENHUM lado estiver rodando. */
    fun escolherModo(ctx: Context, nuvem: Boolean): String? {
        // Picking the current mode is a no-op and returns null, the same result as a successful
        // switch.
        if (nuvem == _modoNuvem.value) return null
        // Returns a message instead of switching while either robot is active, so the phone and
        // the server never run at once; null means the switch happened.
        if (TradingEngine.botRodando.value)
            return "Pare o robô do celular antes de trocar para a nuvem."
        // finalizando counts as running, so a server robot that is still closing trades also
        // blocks the switch.
        if (_resumo.value.rodando || _resumo.value.finalizando)
            return "Pare o robô da nuvem antes de voltar para o celular."
        _modoNuvem.value = nuvem
        prefs(ctx).edit().putBoolean("NUVEM_MODO", nuvem).apply()
        // Turning cloud mode on tries to open the channel at once; turning it off only closes the
        // channel and sends nothing to the server robot.
        if (nuvem) conectarSeDer(ctx) else desconectarCanal()
        return null
    }

    // ----------------------------------------------------------------
    //  Chamadas ao servidor
    // ----------------------------------------------------------------

    /** Faz a chamada em segundo plano e devolve o corpo (ou lança [ErroServidor]). */
    private suspend fun chamar(
        metodo: String, caminho: String, corpo: JsonObject? = null
    ): JsonObject = withContext(Dispatchers.IO) {
        // POST sem corpo ainda precisa mandar um JSON vazio
        val envio = corpo?.toString()?.toRequestBody(json)
            ?: if (metodo == "GET") null else "{}".toRequestBody(json)
        // The key is read when the request is built, so a key replaced by ligarNaNuvem applies
        // from the next call on.
        val pedido = Request.Builder().url(base + caminho)
            .addHeader("Authorization", "Bearer ${_sessao.value}")
            .method(metodo, envio)
            .build()
        // execute blocks, which is why the whole body runs on Dispatchers.IO; use closes the
        // response even when parsing throws.
        http.newCall(pedido).execute().use { resp ->
            val texto = resp.body?.string().orEmpty()
            // On a non-2xx code the body is parsed for its mensagem field, and the generic text is
            // used when the body is not JSON or lacks the field. Example: a 401 with
            // {"mensagem":"x"} throws ErroServidor(401, "x").
            if (!resp.isSuccessful) {
                val msg = runCatching {
                    JsonParser.parseString(texto).asJsonObject.get("mensagem")?.asString
                }.getOrNull()
                throw ErroServidor(resp.code, msg ?: "O servidor recusou.")
            }
            // A 2xx body that is not a JSON object throws an exception other than ErroServidor, so
            // callers land in their generic catch.
            JsonParser.parseString(texto).asJsonObject
        }
    }

    /**
     * Null input gives null, which leaves the screen with no subscription data.
     */
    private fun lerAssinatura(j: JsonObject?): Assinatura? {
        j ?: return null
        return Assinatura(
            ativa = j.get("ativa")?.asBoolean ?: false,
            texto = j.get("texto")?.asString ?: "",
            preco = j.get("preco")?.asDouble ?: 9.9,
            dias = j.get("dias")?.asInt ?: 30,
            diasRestantes = j.get("dias_restantes")?.asInt ?: 0,
            pagamentoDisponivel = j.get("pagamento_disponivel")?.asBoolean ?: false
        )
    }

    /** Liga a nuvem: troca o token pela chave de acesso e conecta o canal. */
    suspend fun ligarNaNuvem(ctx: Context): String {
        // Needs both the Deriv token, which goes to the server, and a selected account, which
        // conectarSeDer needs to open the channel.
        if (TradingEngine.token.isEmpty() || TradingEngine.contaSelecionada.isEmpty()) {
            return "Entre na sua conta da Deriv primeiro (aba Usuário)."
        }
        _ocupado.value = true
        return try {
            val corpo = JsonObject().apply {
                addProperty("token", TradingEngine.token)
            }
            // Built here instead of through chamar because no session key exists yet; the token
            // goes in the body, not in a header.
            val r = withContext(Dispatchers.IO) {
                val pedido = Request.Builder().url("$base/api/sessao")
                    .post(corpo.toString().toRequestBody(json))
                    .build()
                http.newCall(pedido).execute().use { resp ->
                    val texto = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        val msg = runCatching {
                            JsonParser.parseString(texto).asJsonObject.get("mensagem")?.asString
                        }.getOrNull()
                        throw ErroServidor(resp.code, msg ?: "Não deu para ligar na nuvem.")
                    }
                    JsonParser.parseString(texto).asJsonObject
                }
            }
            // A 2xx reply without sessao is turned into ErroServidor with code 0, so the user sees
            // this message.
            val s = r.get("sessao")?.asString
                ?: throw ErroServidor(0, "O servidor não respondeu certo.")
            _sessao.value = s
            // Saved so that carregar can restore the link after a restart without sending the
            // token again.
            prefs(ctx).edit().putString("NUVEM_SESSAO", s).apply()
            _assinatura.value = lerAssinatura(r.getAsJsonObject("assinatura"))
            // Clearing the account makes conectarSeDer replace any open channel, which was opened
            // with the old key.
            contaConectada = ""
            conectarSeDer(ctx)
            "Nuvem ligada ✅"
        } catch (e: ErroServidor) {
            e.message ?: "Não deu para ligar na nuvem."
        } catch (_: Exception) {
            "Sem internet ou o servidor não respondeu. Tente de novo."
        } finally {
            _ocupado.value = false
        }
    }

    /** Confere com o servidor se a assinatura continua ativa. */
    suspend fun atualizarAssinatura() {
        // Without a key there is nothing to ask.
        if (_sessao.value.isEmpty()) return
        try {
            val j = chamar("GET", "/api/assinatura")
            _assinatura.value = lerAssinatura(j)
        } catch (e: ErroServidor) {
            // A 401 means the key is no longer accepted, so it is dropped; other server errors and
            // network failures leave the last known status in place.
            if (e.codigo == 401) esquecerSessao()
        } catch (_: Exception) { /* sem internet: deixa como está */ }
    }

    /**
     * Builds the config for iniciar from TradingEngine's current settings. Markets are sorted, so
     * the same selection always gives the same array order, and enums are sent by name.
     */
    private fun configAtual(): JsonObject = JsonObject().apply {
        val lista = JsonArray()
        TradingEngine.mercadosSelecionados.value.sorted().forEach { lista.add(it) }
        add("mercados", lista)
        addProperty("minutos", TradingEngine.minutosVela)
        addProperty("periodo", TradingEngine.periodo)
        addProperty("modo", TradingEngine.modoEntrada.name)
        addProperty("regra", TradingEngine.regraGatilho.name)
        addProperty("entrada", TradingEngine.stakeInicial)
        addProperty("multiplicador", TradingEngine.multiplicadorGale)
        addProperty("max_perdas", TradingEngine.maxLosses)
        addProperty("stop_loss", TradingEngine.limitePerda)
        addProperty("meta", TradingEngine.meta)
    }

    /** Manda ligar o robô lá. Devolve "" se deu certo, ou a mensagem. */
    suspend fun iniciar(): String {
        // The phone's selected account goes into the path, so it decides which server robot
        // starts.
        val conta = TradingEngine.contaSelecionada
        if (_sessao.value.isEmpty())
            return "Toque em \"Ligar na nuvem\" primeiro (aba Configuração)."
        if (TradingEngine.mercadosSelecionados.value.isEmpty())
            return "Marque pelo menos um mercado na aba Configuração."
        _ocupado.value = true
        return try {
            val corpo = JsonObject().apply { add("config", configAtual()) }
            val r = chamar("POST", "/api/robo/$conta/iniciar", corpo)
            // A 2xx reply still counts as refused unless it carries ok true, and then the server's
            // mensagem or a generic text is returned. Example: {"ok":false,"mensagem":"m"} returns
            // "m".
            if (r.get("ok")?.asBoolean == true) ""
            else r.get("mensagem")?.asString ?: "O servidor recusou."
        } catch (e: ErroServidor) {
            if (e.codigo == 401) esquecerSessao()
            e.message ?: "O servidor recusou."
        } catch (_: Exception) {
            "Sem internet ou o servidor não respondeu. Tente de novo."
        } finally {
            _ocupado.value = false
        }
    }

    /** Manda parar o robô lá. Devolve "" se deu certo, ou a mensagem. */
    suspend fun parar(): String {
        // Server and network failures are folded into one message that includes the exception
        // text.
        _ocupado.value = true
        return try {
            chamar("POST", "/api/robo/${TradingEngine.contaSelecionada}/parar")
            ""
        } catch (e: Exception) {
            "Não deu para parar agora: ${e.message}. Tente de novo."
        } finally {
            _ocupado.value = false
        }
    }

    /** Apaga as operações do painel do servidor. */
    suspend fun zerar(): String {
        return try {
            val r = chamar("POST", "/api/robo/${TradingEngine.contaSelecionada}/zerar")
            // The local list is cleared only when the reply has ok true; otherwise the server's
            // mensagem is returned, or "" when there is none.
            if (r.get("ok")?.asBoolean == true) { _operacoes.value = emptyList(); "" }
            else r.get("mensagem")?.asString ?: ""
        } catch (_: Exception) {
            "Não deu para limpar agora."
        }
    }

    /** Pede o pagamento, abre o endereço dele e liga o vigia da assinatura. */
    suspend fun pagar(ctx: Context): String {
        _ocupado.value = true
        return try {
            val r = chamar("POST", "/api/assinatura/pagar")
            // A reply without endereco returns early from pagar; finally still resets ocupado.
            val endereco = r.get("endereco")?.asString
                ?: return "O pagamento não abriu. Tente de novo."
            // ABRIR URL precisa estar na Thread Principal do Android
            withContext(Dispatchers.Main) {
                // The NEW_TASK flag lets the view intent start from a context that is not an
                // activity.
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(endereco))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            // Confere a assinatura de tempos em tempos até ela ficar ativa.
            vigiaPagamento?.cancel()
            // Polls every 5 seconds until the subscription is active or the key is gone; a 401
            // inside atualizarAssinatura empties the key and so ends the loop. The wait comes
            // before each check, so the first check runs 5 seconds after the page opens.
            vigiaPagamento = escopo.launch {
                while (_sessao.value.isNotEmpty() && _assinatura.value?.ativa != true) {
                    delay(5_000)
                    atualizarAssinatura()
                }
            }
            ""
        } catch (e: ErroServidor) {
            e.message ?: "O pagamento não abriu."
        } catch (_: Exception) {
            "Sem internet ou o servidor não respondeu."
        } finally {
            _ocupado.value = false
        }
    }

    /**
     * Reached on a 401 reply or a 4401 close. modoNuvem is left as it is, so the mode stays on
     * while conectarSeDer does nothing until a new key arrives.
     */
    private fun esquecerSessao() {
        _sessao.value = ""
        appContext?.let { prefs(it).edit().remove("NUVEM_SESSAO").apply() }
        desconectarCanal()
        _situacao.value = "A sessão da nuvem venceu. Toque em \"Ligar na nuvem\" de novo."
    }

    // ----------------------------------------------------------------
    //  Canal ao vivo (WebSocket)
    // ----------------------------------------------------------------

    /** Liga o canal se o modo nuvem estiver ativo e houver sessão e conta. */
    fun conectarSeDer(ctx: Context) {
        appContext = ctx.applicationContext
        val conta = TradingEngine.contaSelecionada
        // Does nothing unless all three hold; for example, cloud mode on with no selected account
        // opens no channel.
        if (!_modoNuvem.value || _sessao.value.isEmpty() || conta.isEmpty()) return
        // A live channel for the same account is kept, so repeated calls from the screen do not
        // reconnect.
        if (ws != null && contaConectada == conta) return
        desconectarCanal()
        contaConectada = conta
        // The subscription refresh runs alongside opening the channel, not before it.
        escopo.launch { atualizarAssinatura() }
        // The incremented number is the one this channel and all its retries are bound to.
        abrirCanal(conta, ++geracao)
    }

    fun desconectarCanal() {
        geracao++          // o canal antigo, ao fechar, vê que não é mais o deste número
        ws?.close(1000, null)
        ws = null
        contaConectada = ""
    }

    private fun abrirCanal(conta: String, minha: Int) {
        val url = base.replace("https://", "wss://").replace("http://", "ws://") +
                "/api/ao-vivo?conta=" + conta
        // The key is read each time a channel opens, so a retry uses whatever key is current then.
        val pedido = Request.Builder().url(url)
            .addHeader("Authorization", "Bearer ${_sessao.value}").build()
        _situacao.value = "Conectando à nuvem..."
        // Listener callbacks run on OkHttp's threads, not the main thread; each one compares minha
        // with geracao before touching state.
        ws = cliente.newWebSocket(pedido, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (minha == geracao) _situacao.value = ""
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Messages from a replaced channel are dropped.
                if (minha != geracao) return
                try {
                    tratar(JsonParser.parseString(text).asJsonObject)
                } catch (_: Exception) { /* mensagem que não é JSON: ignora */ }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal close, so the socket finishes closing
                // and onClosed fires.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A 4401 close from the current channel drops the key; caiu then skips the
                // reconnect for this code.
                if (code == 4401 && minha == geracao) esquecerSessao()
                caiu(minha, conta, code)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Network failures pass code 0, which caiu always treats as retryable.
                caiu(minha, conta, 0)
            }
        })
    }

    /** Caiu o canal: tenta de novo, menos quando o servidor recusou (4401/4403).
     *  Só reconecta se for o canal do NÚMERO atual — assim não briga com
     *  canal de outra conta. O robô continua operando no servidor o tempo todo. */
    private fun caiu(minha: Int, conta: String, codigo: Int) {
        // Returns with no retry for a stale channel or a 4401 or 4403 close. Example: a network
        // failure (code 0) on number 5 while geracao is 5 schedules a retry.
        if (minha != geracao || codigo == 4401 || codigo == 4403) return
        ws = null
        _situacao.value = "Sem conexão com a nuvem. Tentando de novo... " +
                "(o robô continua operando lá)"
        // Waits 3 seconds, then checks mode, key and number again, since the user may have
        // switched mode, lost the key or reconnected in the meantime; the retry keeps the same
        // number, so it stays current.
        escopo.launch {
            delay(3_000L)
            if (!_modoNuvem.value || _sessao.value.isEmpty() || minha != geracao) return@launch
            abrirCanal(conta, minha)
        }
    }

    private fun tratar(ev: JsonObject) {
        // Events with no tipo, or with a tipo not listed here, are ignored.
        when (ev.get("tipo")?.asString ?: return) {
            "estado" -> _resumo.value = _resumo.value.copy(
                rodando = ev.get("rodando")?.asBoolean ?: false,
                finalizando = ev.get("finalizando")?.asBoolean ?: false,
                mensagem = ev.get("mensagem")?.asString ?: ""
            )
            "resumo" -> _resumo.value = lerResumo(ev.getAsJsonObject("dados"))
            "operacao" -> {
                // Trades are matched by id, so the entry event and the later result event for one
                // trade share a single row.
                val op = lerOperacao(ev.getAsJsonObject("operacao"))
                // Atualiza no mesmo lugar (entrada -> resultado), MAIS RECENTE NO TOPO.
                val lista = _operacoes.value.toMutableList()
                val i = lista.indexOfFirst { it.id == op.id }
                // Example: [B, A] plus a new C gives [C, B, A]; a result for A then replaces A
                // where it stands.
                if (i >= 0) lista[i] = op else lista.add(0, op)
                _operacoes.value = lista.take(200)   // limite do painel
                // avisa quem acompanha o resultado da operação
                if (ev.get("fase")?.asString == "resultado")
                    // Runs only for the result phase and passes the win flag; nothing happens when
                    // no callback is set.
                    TradingEngine.aoResultado?.invoke(op.isWin)
            }
            "assinatura" -> escopo.launch { atualizarAssinatura() }
            "operacoes" -> _operacoes.value = ev.getAsJsonArray("lista")?.map { el ->
                lerOperacao(el.asJsonObject)
            } ?: emptyList()
        }
    }

    // ---- lê o JSON pro formato do app ----
    private fun texto(j: JsonObject, campo: String, padrao: String = ""): String =
        j.get(campo)?.let { if (it.isJsonNull) padrao else it.asString } ?: padrao

    /**
     * Missing fields get display defaults, such as "..." for price, "—" for high and low and
     * "Aguardando" for status; through texto, JSON null strings get the same defaults.
     */
    private fun lerResumo(d: JsonObject?): Resumo {
        d ?: return Resumo()
        val mercados = d.getAsJsonArray("mercados")?.map { el ->
            val m = el.asJsonObject
            MercadoNuvem(
                texto(m, "simbolo"), texto(m, "nome"), texto(m, "preco", "..."),
                m.get("direcao")?.asInt ?: 0, texto(m, "maxima", "—"),
                texto(m, "minima", "—"), m.get("velas_ok")?.asBoolean ?: false,
                texto(m, "status", "Aguardando"), m.get("operando")?.asBoolean ?: false,
                texto(m, "tipo"), m.get("entrada")?.asDouble ?: 0.0,
                m.get("perdas_seguidas")?.asInt ?: 0, texto(m, "ultimo_sinal")
            )
        } ?: emptyList()
        return Resumo(
            rodando = d.get("rodando")?.asBoolean ?: false,
            finalizando = d.get("finalizando")?.asBoolean ?: false,
            mensagem = texto(d, "mensagem"),
            lucro = d.get("lucro")?.asDouble ?: 0.0,
            ganhos = d.get("ganhos")?.asInt ?: 0,
            perdas = d.get("perdas")?.asInt ?: 0,
            maiorSeq = d.get("maior_seq")?.asInt ?: 0,
            saldo = d.get("saldo")?.asDouble ?: 0.0,
            mercados = mercados
        )
    }

    /**
     * Maps the server's field names onto TradeResult; a trade without an exit yet shows "...", and
     * a missing minutos defaults to 1.
     */
    private fun lerOperacao(o: JsonObject): TradeResult {
        val saida = texto(o, "saida", "...")
        return TradeResult(
            id = texto(o, "id"), hora = texto(o, "hora"),
            dia = texto(o, "dia"), simbolo = texto(o, "mercado"),
            tipo = texto(o, "tipo"), tickEntrada = texto(o, "entrada"),
            tickSaida = saida, stake = o.get("valor")?.asDouble ?: 0.0,
            resultado = o.get("lucro")?.asDouble ?: 0.0,
            isWin = o.get("ganhou")?.asBoolean ?: false,
            minutos = o.get("minutos")?.asInt ?: 1
        )
    }
}
