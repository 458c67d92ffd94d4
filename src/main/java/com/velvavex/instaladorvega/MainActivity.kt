/*
 * Starts the app. The activity builds one VegaInstaller bound to itself and hands it to App. App
 * keeps every piece of screen state in remembered holders and shares them with a single
 * AppPantallaContent, which draws whichever Pantalla is current.
 */
package com.velvavex.instaladorvega

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val installer = VegaInstaller(this)
        setContent { App(installer) }
    }
}

// Guarda el estado de toda la app y muestra la pantalla actual.
@Composable
fun App(installer: VegaInstaller) {
    // These use plain remember, not rememberSaveable, so all of this state starts over if the
    // activity is recreated.
    val pantalla = remember { mutableStateOf<Pantalla>(Pantalla.Inicio) }
    val otros = remember { mutableIntStateOf(0) }
    val tvs = remember { mutableStateOf(emptyList<VegaInstaller.FireTv>()) }
    val elegido = remember { mutableStateOf<VegaInstaller.FireTv?>(null) }
    val guiaDesdeInicio = remember { mutableStateOf(true) }
    val pct = remember { mutableIntStateOf(0) }
    val pasoTxt = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Remembered once, so it keeps the first scope and holders; this holds because the holders are
    // themselves remembered and never replaced.
    val contenido = remember {
        AppPantallaContent(scope, installer, pantalla, otros, tvs, elegido, guiaDesdeInicio, pct, pasoTxt)
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Keyed on pantalla.value: each change animates to a new screen and calls contenido
            // with the animation scope and the target Pantalla.
            AnimatedContent(pantalla.value, Modifier.padding(24.dp)) { contenido(this, it) }
        }
    }
}
