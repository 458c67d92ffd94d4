/*
 * Checks a typed IP address and, when a Vega OS Fire TV answers there, makes it the only listed
 * and chosen TV and moves to the Elegir screen.
 */
package com.velvavex.instaladorvega

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun TvLookup(
    installer: VegaInstaller,
    tvs: MutableState<List<VegaInstaller.FireTv>>,
    elegido: MutableState<VegaInstaller.FireTv?>,
    otros: MutableIntState,
    pantalla: MutableState<Pantalla>,
) = remember<suspend (String) -> String?>(installer, tvs, elegido, otros, pantalla) {
    { ip -> conectarPorIp(installer, ip, tvs, elegido, otros, pantalla) }
}

// Devuelve el texto del error, o null si el Fire TV quedó elegido.
suspend fun conectarPorIp(
    installer: VegaInstaller,
    ip: String,
    tvs: MutableState<List<VegaInstaller.FireTv>>,
    elegido: MutableState<VegaInstaller.FireTv?>,
    otros: MutableIntState,
    pantalla: MutableState<Pantalla>,
): String? {
    val tv = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, and identificar is reached only after responde succeeds,
        // so a silent address yields null.
        if (installer.responde(ip)) installer.identificar(ip) else null
    }
    return when {
        tv == null -> "No responde en esa IP. Revisa que el Modo para desarrolladores diga Activado."
        tv.tipo == SondaAdb.Tipo.OTRO ->
            "Ese aparato no es un Fire TV con Vega OS. Este instalador es solo para Vega OS."
        else -> {
            tvs.value = listOf(tv)
            elegido.value = tv
            // otros is cleared to 0 along with the list being replaced.
            otros.intValue = 0
            pantalla.value = Pantalla.Elegir
            null
        }
    }
}
