/*
 * STAND-IN for the app's cloud server, which can't be had here. A MockWebServer on 127.0.0.1 that
 * answers what logic/Nuvem.kt calls: POST /api/sessao (token -> a new key and the subscription),
 * GET /api/assinatura, POST /api/assinatura/pagar, POST /api/robo/{conta}/iniciar|parar|zerar and
 * the live WebSocket /api/ao-vivo?conta= (on open: estado, resumo and operacoes). Every call but
 * /api/sessao needs a known Bearer key: otherwise 401 with {"mensagem": ...}, or a 4401 close.
 * Its billing answers unpaid: assinaturaAtiva is always false, so iniciar is refused. It runs no
 * trades: transmitir sends an event to the channels of an account.
 */
package com.velvania.maximaminima.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Each request goes through responder: POST /api/sessao stores a random UUID key against the token
 * in chaves, and the other paths look up the Bearer key there before answering. A robot call first
 * creates that account's Robo on demand; iniciar and parar change it and then push fresh estado
 * and resumo to the account's open channels in canais, while zerar answers ok without changing or
 * pushing anything. A subclass can override assinaturaAtiva to make billing answer paid and let
 * iniciar through.
 */
open class NuvemFalsa {
    private class Robo(var rodando: Boolean = false, var mercados: List<String> = emptyList())

    private val servidor = MockWebServer()
    /** chave de sessão -> token da Deriv. */
    private val chaves = ConcurrentHashMap<String, String>()
    private val robos = ConcurrentHashMap<String, Robo>()
    /** Canais ao vivo abertos: (conta, socket). */
    private val canais = CopyOnWriteArrayList<Pair<String, WebSocket>>()

    /** A cobrança não existe aqui: nenhuma assinatura fica ativa. */
    protected open fun assinaturaAtiva(chave: String): Boolean = false

    /** Sobe o servidor e devolve o endereço base. */
    fun iniciar(): String {
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = responder(request)
        }
        servidor.start(InetAddress.getByName("127.0.0.1"), 0)
        return servidor.url("/").toString().trimEnd('/')
    }

    fun parar() {
        canais.forEach { it.second.close(1001, null) }
        servidor.shutdown()
    }

    /** Manda um evento aos canais abertos da conta. */
    fun transmitir(conta: String, evento: JsonObject) =
        canais.filter { it.first == conta }.forEach { it.second.send(evento.toString()) }

    private fun json(corpo: JsonObject, codigo: Int = 200) =
        MockResponse().setResponseCode(codigo).setHeader("Content-Type", "application/json").setBody(corpo.toString())

    private fun assinatura(chave: String) = JsonObject().apply {
        val ativa = assinaturaAtiva(chave)
        addProperty("ativa", ativa)
        addProperty("texto", if (ativa) "Assinatura ativa" else "Sem assinatura ativa")
        addProperty("preco", 9.9)
        addProperty("dias", 30)
        addProperty("dias_restantes", if (ativa) 30 else 0)
        addProperty("pagamento_disponivel", !ativa)
    }

    private fun estado(conta: String) = JsonObject().apply {
        val r = robos[conta] ?: Robo()
        addProperty("tipo", "estado")
        addProperty("rodando", r.rodando)
        addProperty("finalizando", false)
        addProperty("mensagem", if (r.rodando) "Robô ligado na nuvem" else "Robô parado")
    }

    private fun resumo(conta: String) = JsonObject().apply {
        val r = robos[conta] ?: Robo()
        addProperty("tipo", "resumo")
        add("dados", JsonObject().apply {
            addProperty("rodando", r.rodando)
            addProperty("mensagem", if (r.rodando) "Robô ligado na nuvem" else "Robô parado")
            val lista = JsonArray()
            if (r.rodando) r.mercados.forEach { s ->
                lista.add(JsonObject().apply { addProperty("simbolo", s); addProperty("nome", s); addProperty("status", "Aguardando sinal") })
            }
            add("mercados", lista)
        })
    }

    private fun responder(pedido: RecordedRequest): MockResponse {
        val url = pedido.requestUrl ?: return MockResponse().setResponseCode(400)
        val caminho = url.encodedPath
        val corpo = pedido.body.readUtf8().takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it).asJsonObject }
        if (caminho == "/api/sessao" && pedido.method == "POST") {
            val token = corpo?.get("token")?.asString.orEmpty()
            if (token.isEmpty()) return json(JsonObject().apply { addProperty("mensagem", "Falta o token.") }, 400)
            val chave = UUID.randomUUID().toString()
            chaves[chave] = token
            return json(JsonObject().apply { addProperty("sessao", chave); add("assinatura", assinatura(chave)) })
        }
        val chave = pedido.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty()
        val valida = chaves.containsKey(chave)
        if (caminho == "/api/ao-vivo") {
            val conta = url.queryParameter("conta").orEmpty()
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (!valida) { webSocket.close(4401, "sessao invalida"); return }
                    canais.add(conta to webSocket)
                    webSocket.send(estado(conta).toString())
                    webSocket.send(resumo(conta).toString())
                    webSocket.send(JsonObject().apply { addProperty("tipo", "operacoes"); add("lista", JsonArray()) }.toString())
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    canais.removeIf { it.second === webSocket }
                    webSocket.close(1000, null)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    canais.removeIf { it.second === webSocket }
                }
            })
        }
        if (!valida) return json(JsonObject().apply { addProperty("mensagem", "Sessão vencida. Ligue na nuvem de novo.") }, 401)
        if (caminho == "/api/assinatura") return json(assinatura(chave))
        if (caminho == "/api/assinatura/pagar")
            return json(JsonObject().apply { addProperty("endereco", servidor.url("/pagamento?sessao=$chave").toString()) })
        val partes = caminho.removePrefix("/api/robo/").split("/")
        if (!caminho.startsWith("/api/robo/") || partes.size != 2) return MockResponse().setResponseCode(404)
        val conta = partes[0]
        val robo = robos.getOrPut(conta) { Robo() }
        val ok = JsonObject().apply { addProperty("ok", true) }
        when (partes[1]) {
            "iniciar" -> {
                if (!assinaturaAtiva(chave)) return json(JsonObject().apply {
                    addProperty("ok", false)
                    addProperty("mensagem", "Sem assinatura ativa. Assine para ligar o robô na nuvem.")
                })
                robo.rodando = true
                robo.mercados = corpo?.getAsJsonObject("config")?.getAsJsonArray("mercados")?.map { it.asString } ?: emptyList()
            }
            "parar" -> robo.rodando = false
            "zerar" -> return json(ok)
            else -> return MockResponse().setResponseCode(404)
        }
        transmitir(conta, estado(conta))
        transmitir(conta, resumo(conta))
        return json(ok)
    }
}
