/*
 * Shows a text button saying the TV has now turned on, and a click starts a fresh search through
 * buscar with the scope, installer and shared state holders the class was given.
 */
package com.velvavex.instaladorvega

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class ScanRetryButton(
    private val scope: CoroutineScope,
    private val installer: VegaInstaller,
    private val pantalla: MutableState<Pantalla>,
    private val otros: MutableIntState,
    private val tvs: MutableState<List<VegaInstaller.FireTv>>,
    private val elegido: MutableState<VegaInstaller.FireTv?>,
) {
    @Composable
    fun Content() {
        // Only scope and installer are keys, so the remembered lambda keeps the state holders this
        // instance had at first composition.
        val onClick = remember(scope, installer) {
            {
                buscar(
                    scope = scope,
                    pantalla = pantalla,
                    installer = installer,
                    otros = otros,
                    tvs = tvs,
                    elegido = elegido,
                )
            }
        }

        BotonTexto("Ya encendió, buscarlo ahora", onClick)
    }
}
