/*
 * Builds a remembered lambda that passes a chosen Fire TV, together with the shared screen, list,
 * choice and counter states, to elegirTv.
 */
package com.velvavex.instaladorvega

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Recomposition returns the same lambda until one of the six keys changes, so a TV list can keep
 * one stable callback.
 */
@Composable
private fun TvSelectedCallback(
    scope: CoroutineScope,
    pantalla: MutableState<Pantalla>,
    otros: MutableIntState,
    tvs: MutableState<List<VegaInstaller.FireTv>>,
    elegido: MutableState<VegaInstaller.FireTv?>,
    installer: VegaInstaller,
) = remember(scope, pantalla, otros, tvs, elegido, installer) {
    { tv: VegaInstaller.FireTv -> elegirTv(scope, pantalla, otros, tvs, elegido, installer, tv) }
}
