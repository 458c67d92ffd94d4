/*
 * Wraps a call to buscar in a remembered no-argument lambda keyed on the scope, installer and
 * state holders, so a scan trigger keeps the same instance across recompositions.
 */
package com.velvavex.instaladorvega

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ScanCallback(
    scope: CoroutineScope,
    pantalla: MutableState<Pantalla>,
    installer: VegaInstaller,
    otros: MutableIntState,
    tvs: MutableState<List<VegaInstaller.FireTv>>,
    elegido: MutableState<VegaInstaller.FireTv?>,
) = remember(scope, pantalla, installer, otros, tvs, elegido) {
    { buscar(scope, pantalla, installer, otros, tvs, elegido) }
}
