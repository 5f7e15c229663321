/*
 * Builds a handler that checks for an app update in a coroutine. It shows "Procurando..." at once,
 * then replaces that text with the outcome.
 */
package com.velvania.maximaminima.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvania.maximaminima.Atualizacao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun BuscarAtualizacao(
    escopo: CoroutineScope,
    avisoVersao: MutableState<String>,
    context: Context
): () -> Unit = {
    avisoVersao.value = "Procurando..."
    escopo.launch {
        // Every branch yields status text, so an exception from procurar still replaces the
        // "Procurando..." message.
        avisoVersao.value = try {
            val nova = Atualizacao.procurar(context)
            if (nova != null) {
                Atualizacao.disponivel.value = nova
                // The update notice itself is shown elsewhere; clear the status text
                ""
            } else {
                "Você já tem a versão mais nova ✅"
            }
        } catch (e: Exception) {
            "Sem internet ou o site não respondeu."
        }
    }
}
