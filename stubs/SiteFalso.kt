/*
 * STAND-IN for the app's update site, which can't be had here. A MockWebServer on 127.0.0.1 that
 * serves /versao.json, the description of the version it is given (versionName, versionCode,
 * obrigatoria, novidades and the APK's address), and /app.apk, the bytes it is given (404 when it
 * has none).
 */
package com.velvania.maximaminima.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class SiteFalso(
    private val versionName: String,
    private val versionCode: Long,
    private val apk: ByteArray?,
    private val novidades: List<String> = emptyList(),
    private val obrigatoria: Boolean = false,
) {
    private val servidor = MockWebServer()

    /** Sobe o servidor e devolve o endereço do site. */
    fun iniciar(): String {
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                "/versao.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                    JsonObject().apply {
                        addProperty("versionName", versionName)
                        addProperty("versionCode", versionCode)
                        addProperty("obrigatoria", obrigatoria)
                        add("novidades", JsonArray().apply { novidades.forEach { add(it) } })
                        addProperty("apk", servidor.url("/app.apk").toString())
                    }.toString()
                )
                "/app.apk" -> apk?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
                else -> MockResponse().setResponseCode(404)
            }
        }
        servidor.start(InetAddress.getByName("127.0.0.1"), 0)
        return servidor.url("/").toString().trimEnd('/')
    }

    fun parar() = servidor.shutdown()
}
