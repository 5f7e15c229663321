/*
 * These are fixed ARGB palette constants, written as 0xAARRGGBB with full opacity, that the dark
 * and light Material color schemes draw from.
 */
package com.velvania.maximaminima.ui.theme

import androidx.compose.ui.graphics.Color

val AzulFundo = Color(0xFF0B1622)
val AzulCartao = Color(0xFF14263A)
val AzulBorda = Color(0xFF22405E)
val Verde = Color(0xFF6BDC45)
val VerdeEscuro = Color(0xFF3E8F26)
val TextoClaro = Color(0xFFE8F0F5)
val TextoApagado = Color(0xFF9FB3C2)
val BolaAzul = Color(0xFF2F80ED)
val BolaVermelha = Color(0xFFE53935)
