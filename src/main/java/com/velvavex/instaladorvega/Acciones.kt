/*
 * Holds the actions the screens trigger, each writing into the MutableState holders that App
 * creates so Compose redraws from them. A search first shows Buscando, then a coroutine on the
 * given scope calls installer.buscar. anotar then splits the results into listed TVs and a count
 * of other devices. After a reboot, a LaunchedEffect repeats the same search until a device
 * reporting esVega answers. Installing resets the progress, shows Instalando and turns the
 * installer's result into a Resultado screen.
 */
package com.velvavex.instaladorvega

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Lista los Fire TV encontrados (los OTRO solo se cuentan) y elige el primero. true si hay alguno.
private fun anotar(
    encontrados: List<VegaInstaller.FireTv>,
    otros: MutableIntState,
    tvs: MutableState<List<VegaInstaller.FireTv>>,
    elegido: MutableState<VegaInstaller.FireTv?>,
): Boolean {
    // Only OTRO entries are dropped, so SIN_CONFIRMAR devices stay listed; for example, 3 found
    // with one OTRO leaves 2 in tvs and sets otros to 1.
    tvs.value = encontrados.filter { it.tipo != SondaAdb.Tipo.OTRO }
    otros.intValue = encontrados.size - tvs.value.size
    // This is null when the list is empty, which keeps the install button of PantallaElegir
    // disabled.
    elegido.value = tvs.value.firstOrNull()
    return tvs.value.isNotEmpty()
}

fun buscar(
    scope: CoroutineScope,
    pantalla: MutableState<Pantalla>,
    installer: VegaInstaller,
    otros: MutableIntState,
    tvs: MutableState<List<VegaInstaller.FireTv>>,
    elegido: MutableState<VegaInstaller.FireTv?>,
) {
    // Set before launching, so the waiting screen appears at once instead of after the search
    // returns.
    pantalla.value = Pantalla.Buscando
    scope.launch {
        pantalla.value = if (anotar(installer.buscar(), otros, tvs, elegido)) Pantalla.Elegir else Pantalla.NoEncontrado
    }
}

// Mientras el Fire TV se reinicia, busca cada pocos segundos hasta que responda uno con Vega OS.
@Composable
fun BuscarTrasReinicio(
    scope: CoroutineScope,
    installer: VegaInstaller,
    pantalla: MutableState<Pantalla>,
    otros: MutableIntState,
    tvs: MutableState<List<VegaInstaller.FireTv>>,
    elegido: MutableState<VegaInstaller.FireTv?>,
) {
    LaunchedEffect(installer) {
        while (true) {
            // The wait comes before each try, so the first search runs 5 s after this screen
            // appears. The loop ends only when a Vega device is found or when the effect is
            // cancelled as the composable leaves composition.
            delay(5_000)
            val encontrados = installer.buscar()
            // Devices found without esVega do not stop the loop, even if they are listed.
            if (encontrados.any { it.esVega }) {
                anotar(encontrados, otros, tvs, elegido)
                pantalla.value = Pantalla.Elegir
                break
            }
        }
    }
    ScanRetryButton(scope, installer, pantalla, otros, tvs, elegido).Content()
}

fun instalar(
    scope: CoroutineScope,
    elegido: MutableState<VegaInstaller.FireTv?>,
    pct: MutableIntState,
    pasoTxt: MutableState<String>,
    pantalla: MutableState<Pantalla>,
    installer: VegaInstaller,
    tv: VegaInstaller.FireTv,
) {
    elegido.value = tv
    // Cleared first so the progress of an earlier run, for example before Reintentar, is not
    // shown.
    pct.intValue = 0
    pasoTxt.value = ""
    pantalla.value = Pantalla.Instalando
    scope.launch {
        val r = installer.instalar(tv) { msg, porc ->
            pasoTxt.value = msg
            pct.intValue = porc
        }
        pantalla.value = Pantalla.Resultado(r)
    }
}

// Tocar un Fire TV de la lista solo lo deja elegido; la instalación se inicia con su botón.
fun elegirTv(
    scope: CoroutineScope,
    pantalla: MutableState<Pantalla>,
    otros: MutableIntState,
    tvs: MutableState<List<VegaInstaller.FireTv>>,
    elegido: MutableState<VegaInstaller.FireTv?>,
    installer: VegaInstaller,
    tv: VegaInstaller.FireTv,
) {
    elegido.value = tv
}
