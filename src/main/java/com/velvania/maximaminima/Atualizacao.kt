/*
 * Procura uma versão nova do app no site e a instala: lê a descrição da versão mais nova (JSON),
 * compara o versionCode com o instalado, baixa o APK com progresso e o entrega ao instalador de
 * pacotes do Android.
 */
package com.velvania.maximaminima

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** O site do app. */
const val MEU_SITE = "https://maximaminima.example"

object Atualizacao {

    /** Endereço onde a descrição da versão (versao.json) é procurada. */
    var site = MEU_SITE

    /** Novidades de cada versão, mostradas uma vez depois de atualizar. */
    val NOVIDADES: Map<String, List<String>> = mapOf(
        "1.1" to listOf(
            "Robô na nuvem: ele opera mesmo com o celular desligado.",
            "Escolha a duração das velas e os mercados na aba Configuração.",
            "O app avisa e instala as versões novas sozinho.",
        )
    )

    /** Uma versão nova oferecida pelo site. */
    data class Oferta(
        val versao: String, val codigo: Long, val obrigatoria: Boolean,
        val novidades: List<String>, val apk: String
    )

    /** A oferta pendente, ou null. */
    val disponivel = MutableStateFlow<Oferta?>(null)

    private val http = OkHttpClient.Builder().callTimeout(5, TimeUnit.MINUTES).build()

    /** (versionName, versionCode) instalados. */
    fun versaoInstalada(context: Context): Pair<String, Long> {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return (info.versionName ?: "") to PackageInfoCompat.getLongVersionCode(info)
    }

    /** A oferta, se o site tiver uma versão mais nova; lança exceção se o site não responder. */
    suspend fun procurar(context: Context): Oferta? = withContext(Dispatchers.IO) {
        val pedido = Request.Builder().url("$site/versao.json").build()
        val j = http.newCall(pedido).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
        }
        val codigo = j.get("versionCode").asLong
        if (codigo <= versaoInstalada(context).second) return@withContext null
        Oferta(
            versao = j.get("versionName").asString, codigo = codigo,
            obrigatoria = j.get("obrigatoria")?.asBoolean ?: false,
            novidades = j.getAsJsonArray("novidades")?.map { it.asString } ?: emptyList(),
            apk = j.get("apk").asString
        )
    }

    /** Baixa o APK e o entrega ao instalador; devolve null se deu certo, ou o motivo. */
    suspend fun baixarEInstalar(context: Context, oferta: Oferta, progresso: (Int) -> Unit): String? =
        withContext(Dispatchers.IO) {
            val arquivo = File(context.cacheDir, "atualizacao.apk")
            try {
                http.newCall(Request.Builder().url(oferta.apk).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext "o site respondeu com erro ${resp.code}"
                    val corpo = resp.body ?: return@withContext "o arquivo veio vazio"
                    val total = corpo.contentLength()
                    var lidos = 0L
                    corpo.byteStream().use { entrada ->
                        arquivo.outputStream().use { saida ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = entrada.read(buf)
                                if (n < 0) break
                                saida.write(buf, 0, n)
                                lidos += n
                                if (total > 0) progresso((lidos * 100 / total).toInt())
                            }
                        }
                    }
                    if (lidos == 0L || (total > 0 && lidos < total)) return@withContext "o arquivo veio incompleto"
                }
            } catch (_: IOException) {
                return@withContext "sem conexão com o site"
            }
            progresso(100)
            instalar(context, arquivo)
            null
        }

    /** Entrega o APK ao instalador de pacotes do Android. */
    private fun instalar(context: Context, arquivo: File) {
        val instalador = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val id = instalador.createSession(params)
        instalador.openSession(id).use { sessao ->
            sessao.openWrite("app.apk", 0, arquivo.length()).use { saida ->
                arquivo.inputStream().use { it.copyTo(saida) }
                sessao.fsync(saida)
            }
            val aviso = PendingIntent.getBroadcast(
                context, id, Intent("${context.packageName}.INSTALADO").setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE
            )
            sessao.commit(aviso.intentSender)
        }
    }
}
