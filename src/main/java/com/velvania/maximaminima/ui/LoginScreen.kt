/*
 * The Usuário tab: opens the broker's login page, reads the accounts of the return link that
 * MainActivity hands to RetornoLogin, lets the user pick one and shows the authorized account.
 */
package com.velvania.maximaminima.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvania.maximaminima.logic.TradingEngine

@Composable
fun LoginScreen(engine: TradingEngine) {
    val context = LocalContext.current
    val retorno by RetornoLogin.uri.collectAsState()
    // O link de retorno é lido uma vez e volta a null.
    LaunchedEffect(retorno) {
        // Keyed on retorno, the effect runs again for every new value. Writing null triggers one
        // more run that does nothing, and it lets a later link equal to this one count as a change
        // for the flow.
        retorno?.let { engine.lerRetorno(it); RetornoLogin.uri.value = null }
    }
    val contas by engine.contas.collectAsState()
    val usuario by engine.usuario.collectAsState()
    val erro by engine.erroLogin.collectAsState()

    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Conta da Deriv", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // The value is copied to a local because a delegated property cannot be smart-cast to
        // non-null inside the when.
        val u = usuario
        when {
            u != null -> {
                Text("Conta: ${u.loginid}")
                Text("Moeda: ${u.moeda}")
                Text("Saldo: ${u.saldo.dinheiro()}")
            }
            // When no usuario has loaded yet but an account was chosen, only its login id shows.
            // It is read straight from engine.contaSelecionada, not collected from a flow here.
            engine.contaSelecionada.isNotEmpty() -> Text("Conta: ${engine.contaSelecionada}")
            else -> Text("Você ainda não entrou.")
        }
        // Opens engine.urlLogin() in another app through ACTION_VIEW. The result comes back only
        // through the return link that fills RetornoLogin.uri.
        Button(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(engine.urlLogin()))) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        ) { Text("Entrar com a Deriv") }
        // One button per account parsed from the link. Tapping one calls engine.entrar, and
        // usuario or erroLogin then changes what this screen shows.
        if (contas.isNotEmpty()) {
            Text("Escolha a conta:", modifier = Modifier.padding(top = 12.dp))
            contas.forEach { c ->
                OutlinedButton(onClick = { engine.entrar(context, c) }, modifier = Modifier.fillMaxWidth()) {
                    Text("${c.conta} (${c.moeda})")
                }
            }
        }
        // Shows the broker's refusal text, for example "The token is invalid." for an unknown
        // token.
        erro?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
    }
}
