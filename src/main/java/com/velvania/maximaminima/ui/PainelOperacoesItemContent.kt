/*
 * Draws one row of a lazy list of TradeResult entries. It shows a colored dot by trade direction,
 * a left column with the symbol, direction and minutes above the date, time and entry/exit ticks,
 * and a right column with stake and result. The exit tick doubles as a status flag that decides
 * whether the result amount is shown at all.
 */
package com.velvania.maximaminima.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvania.maximaminima.logic.TradeResult
import com.velvania.maximaminima.logic.TradingEngine
import com.velvania.maximaminima.ui.theme.BolaAzul
import com.velvania.maximaminima.ui.theme.BolaVermelha

/** Linha de um resultado de operação: bolinha cor-por-modalidade + Horário/Valor. */
@Composable
internal fun LazyItemScope.LinhaOperacao(items: List<TradeResult>, engine: TradingEngine, index: Int) {
                    val t = items[index]
                    // A trade is undetermined while its exit tick is "..." (still running) or "?"
                    // (no result), so resultado is never displayed in either case.
                    val indef = t.tickSaida == "..." || t.tickSaida == "?"
                    // Only the exact string "PUT" gives the blue dot and DESCE; any other tipo,
                    // unexpected ones included, falls to red and SOBE.
                    val isPut = t.tipo == "PUT"
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Bolinha(if (isPut) BolaAzul else BolaVermelha, 12.dp)
                        // Weights 1.6 to 1 split the space left after the dot roughly 62% to the
                        // description and 38% to the amounts.
                        Column(modifier = Modifier
                            .weight(1.6f)
                            .padding(start = 8.dp)) {
                            // Shortens display names, so "Volatilidade X" becomes "Vol. X".
                            Text(
                                text = "${engine.getDisplayName(t.simbolo).replace("Volatilidade ", "Vol. ")}" +
                                    " · ${if (isPut) "DESCE" else "SOBE"} ${t.minutos} min",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // A null dia prints as an empty string, leaving a leading space before
                            // hora.
                            Text(
                                text = "${t.dia ?: ""} ${t.hora} · ${t.tickEntrada} → ${t.tickSaida}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp
                            )
                        }
                        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                            Text("Entrada ${t.stake.dinheiro()}", fontSize = 11.sp)
                            Text(
                                text = when {
                                    indef -> if (t.tickSaida == "?") "sem resultado" else "operando..."
                                    else -> t.resultado.dinheiro()
                                },
                                color = when {
                                    // indef is tested before isWin, so a pending trade is always
                                    // gray, never green or red.
                                    indef -> Color.Gray
                                    t.isWin -> VerdeGanho
                                    else -> VermelhoPerda
                                },
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
}
