/*
 * Sends the trimmed IP to onIp, stores the message it returns in error, then clears probando after
 * the call finishes.
 */
package com.velvavex.instaladorvega

import androidx.compose.runtime.MutableState

// Prueba la IP escrita y muestra el error que devuelva onIp (null si no hubo error).
suspend fun probarIp(
    onIp: suspend (String) -> String?,
    ip: MutableState<String>,
    error: MutableState<String?>,
    probando: MutableState<Boolean>,
) {
    error.value = onIp(ip.value.trim())
    probando.value = false
}
