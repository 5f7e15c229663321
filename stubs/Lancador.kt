/*
 * LAUNCHER: runs the app as its host would, under Robolectric (not a test; surefire picks it up
 * only when named: see the README's start command). It starts the stand-ins of this folder on
 * 127.0.0.1, points the app's address settings at them, launches MainActivity, prints the texts
 * that the screen shows, saves a PNG of the screen to target/tela.png and ends by itself.
 */
package com.velvania.maximaminima.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.velvania.maximaminima.Atualizacao
import com.velvania.maximaminima.MainActivity
import com.velvania.maximaminima.logic.Nuvem
import com.velvania.maximaminima.logic.TradingEngine
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Lancador {
    private fun raiz(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { raiz(g.getChildAt(it)) } }

    private fun textos(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { textos(it) }

    @Test
    fun iniciar() {
        val corretora = CorretoraFalsa(mapOf("demo" to CorretoraFalsa.Conta("VRTC1000", "USD", 10000.0)))
        val nuvem = NuvemFalsa()
        val site = SiteFalso("1.1", 2, null)
        TradingEngine.corretora = corretora.iniciar()
        Nuvem.base = nuvem.iniciar()
        Atualizacao.site = site.iniciar()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val decor = activity.window.decorView
            println("Tela: " + textos(raiz(decor)!!.semanticsOwner.rootSemanticsNode).joinToString(" | "))
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            val png = File("target/tela.png")
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Imagem da tela: ${png.absolutePath}")
        } finally {
            corretora.parar(); nuvem.parar(); site.parar()
        }
    }
}
