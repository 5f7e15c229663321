/*
 * One app-wide MutableStateFlow lets any collector observe and react once the login return
 * arrives.
 */
package com.velvania.maximaminima.ui

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Guarda a Uri recebida no retorno do login; comeca vazia (null).
 */
object RetornoLogin {
    val uri = MutableStateFlow<Uri?>(null)
}
