/*
 * Renders the body of each Pantalla value inside a full-width centered column, mapping every
 * screen to its composable and wiring its callbacks. All state lives in the MutableState holders
 * given to the constructor, so callbacks change screens only by writing pantallaState, whose value
 * the caller's AnimatedContent passes back as the next target. Searching, connecting by IP,
 * searching after a restart and installing are handed to buscar, conectarPorIp, BuscarTrasReinicio
 * and instalar, which all receive the same shared holders. guiaDesdeInicioState records where the
 * Preparar guide was opened, so its back button on page 0 knows where to return.
 */
package com.velvavex.instaladorvega

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Contenido de cada pantalla dentro del AnimatedContent de App.
internal class AppPantallaContent(
    private val scope: CoroutineScope,
    private val installer: VegaInstaller,
    private val pantallaState: MutableState<Pantalla>,
    private val otrosState: MutableIntState,
    private val tvsState: MutableState<List<VegaInstaller.FireTv>>,
    private val elegidoState: MutableState<VegaInstaller.FireTv?>,
    private val guiaDesdeInicioState: MutableState<Boolean>,
    private val pctState: MutableIntState,
    private val pasoTxtState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        target: Pantalla,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The when covers every Pantalla case. Object screens match by equality, while
            // Preparar and Resultado match by type so their pagina and r fields can be read.
            when (target) {
                Pantalla.Inicio -> {
                    PantallaInicio(
                        { buscar(scope, pantallaState, installer, otrosState, tvsState, elegidoState) },
                        {
                            // La guía se abrió desde Inicio: al volver atrás se regresa a Inicio
                            guiaDesdeInicioState.value = true
                            pantallaState.value = Pantalla.Preparar(0)
                        },
                    )
                }
                Pantalla.Buscando -> {
                    PantallaEspera(
                        "Buscando tu Fire TV…",
                        "Asegúrate de que este celular y el Fire TV estén en la misma red WiFi.",
                    )
                }
                Pantalla.NoEncontrado -> {
                    PantallaNoEncontrado(
                        otrosState.intValue,
                        {
                            // The guide is opened from NoEncontrado here, so going back from page
                            // 0 returns to NoEncontrado instead of Inicio.
                            guiaDesdeInicioState.value = false
                            pantallaState.value = Pantalla.Preparar(0)
                        },
                        { buscar(scope, pantallaState, installer, otrosState, tvsState, elegidoState) },
                        { ip: String ->
                            conectarPorIp(installer, ip, tvsState, elegidoState, otrosState, pantallaState)
                        },
                    )
                }
                is Pantalla.Preparar -> {
                    // Forward adds one to the page, so Preparar(2) leads to Preparar(3). The last
                    // callback leaves the guide for EsperandoReinicio.
                    PantallaPreparar(
                        target.pagina,
                        { pantallaState.value = Pantalla.Preparar(target.pagina + 1) },
                        {
                            // En la primera página se vuelve a la pantalla desde la que se abrió la guía
                            pantallaState.value = if (target.pagina > 0) {
                                // For example, going back from Preparar(2) gives Preparar(1). The
                                // flag only decides between Inicio and NoEncontrado at page 0.
                                Pantalla.Preparar(target.pagina - 1)
                            } else if (guiaDesdeInicioState.value) {
                                Pantalla.Inicio
                            } else {
                                Pantalla.NoEncontrado
                            }
                        },
                        { pantallaState.value = Pantalla.EsperandoReinicio },
                    )
                }
                Pantalla.EsperandoReinicio -> {
                    PantallaEspera(
                        "Tu Fire TV se está reiniciando",
                        "Tarda 1 o 2 minutos. No hagas nada: cuando vuelva a encender, lo encontramos solos.",
                    ) {
                        // The trailing content lambda runs BuscarTrasReinicio while the waiting
                        // text is shown, passing the same shared states that buscar receives.
                        BuscarTrasReinicio(scope, installer, pantallaState, otrosState, tvsState, elegidoState)
                    }
                }
                Pantalla.Elegir -> {
                    // Tapping a device only records it in elegidoState. Installation starts from
                    // the second callback with the device that callback passes, and the third
                    // callback repeats the search.
                    PantallaElegir(
                        tvsState.value,
                        otrosState.intValue,
                        elegidoState.value,
                        { f: VegaInstaller.FireTv -> elegidoState.value = f },
                        { f: VegaInstaller.FireTv ->
                            instalar(scope, elegidoState, pctState, pasoTxtState, pantallaState, installer, f)
                        },
                        { buscar(scope, pantallaState, installer, otrosState, tvsState, elegidoState) },
                    )
                }
                Pantalla.Instalando -> {
                    // The step text and percentage are read from state on each recomposition, so
                    // values written by instalar refresh this screen.
                    PantallaInstalando(pasoTxtState.value, pctState.intValue)
                }
                is Pantalla.Resultado -> {
                    PantallaResultado(
                        target.r,
                        {
                            // Reintenta con el Fire TV elegido; si no hay ninguno, vuelve a buscar
                            val tv = elegidoState.value
                            if (tv != null) {
                                instalar(scope, elegidoState, pctState, pasoTxtState, pantallaState, installer, tv)
                            } else {
                                buscar(scope, pantallaState, installer, otrosState, tvsState, elegidoState)
                            }
                        },
                        { pantallaState.value = Pantalla.Inicio },
                    )
                }
            }
        }
    }
}
