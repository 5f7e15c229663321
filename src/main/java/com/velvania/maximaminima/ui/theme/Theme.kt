/*
 * Builds the app's Material 3 theme from two fixed color schemes, chosen by a flag that defaults
 * to dark. TemaRobo recolors the status bar in a SideEffect after each successful composition. It
 * then lets MaterialTheme pass the chosen scheme and the shared Typography down to the content.
 */
package com.velvania.maximaminima.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * The dark scheme puts the green primary on the dark blue background; slots not listed keep the
 * darkColorScheme defaults.
 */
private val Escuro = darkColorScheme(
    primary = Verde, onPrimary = AzulFundo,
    secondary = Color(0xFF4FA3E0), onSecondary = Color.White,
    secondaryContainer = AzulCartao, onSecondaryContainer = TextoClaro,
    background = AzulFundo, onBackground = TextoClaro,
    surface = AzulFundo, onSurface = TextoClaro,
    surfaceVariant = AzulCartao, onSurfaceVariant = TextoApagado,
    error = Color(0xFFFF6B6B),
    outline = AzulBorda,
)

/**
 * The light scheme sets no error or outline, so those come from the lightColorScheme defaults.
 */
private val Claro = lightColorScheme(
    primary = VerdeEscuro, onPrimary = Color.White,
    secondary = Color(0xFF1F6FB2), onSecondary = Color.White,
    secondaryContainer = Color(0xFFE1EAF1), onSecondaryContainer = AzulFundo,
    background = Color(0xFFF3F7FA), onBackground = AzulFundo,
    surface = Color(0xFFF3F7FA), onSurface = AzulFundo,
    surfaceVariant = Color(0xFFE1EAF1), onSurfaceVariant = Color(0xFF4A6072),
)

@Composable
fun TemaRobo(escuro: Boolean = true, content: @Composable () -> Unit) {
    val esquema = if (escuro) Escuro else Claro
    val view = LocalView.current
    // Previews run in edit mode without a real window, so the status bar update is skipped there.
    if (!view.isInEditMode) {
        // A barra de status segue o fundo da tela.
        SideEffect {
            // The cast throws unless the view's context is an Activity.
            val janela = (view.context as Activity).window
            // Escuro's background is AzulFundo, so both branches give the bar the screen
            // background color.
            janela.statusBarColor = (if (escuro) AzulFundo else esquema.background).toArgb()
            // Dark status bar icons are requested only in light mode, so they stay readable on the
            // lighter bar.
            WindowCompat.getInsetsController(janela, view).isAppearanceLightStatusBars = !escuro
        }
    }
    MaterialTheme(
        colorScheme = esquema,
        typography = Typography,
        content = content,
    )
}
