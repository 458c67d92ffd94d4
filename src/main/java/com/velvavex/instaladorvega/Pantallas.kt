/*
 * Draws each screen of the app as a composable that shows text and buttons and reports taps
 * through the lambdas it receives, leaving navigation to the caller. Titulo and Parrafo give the
 * shared centered text styles. PantallaNoEncontrado is the only screen that keeps its own state:
 * the typed IP, an error message and a busy flag. It runs the IP check in its own coroutine scope.
 */
package com.velvavex.instaladorvega

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun Titulo(texto: String) =
    Text(texto, Modifier.padding(vertical = 12.dp), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)

@Composable
private fun Parrafo(texto: String) = Text(texto, Modifier.padding(vertical = 8.dp), textAlign = TextAlign.Center)

@Composable
fun BotonTexto(texto: String, onClick: () -> Unit) = TextButton(onClick) { Text(texto) }

@Composable
fun PantallaInicio(onBuscar: () -> Unit, onGuia: () -> Unit) {
    Titulo("Instalar ALFA TV en tu Fire TV")
    Parrafo("Conecta este celular a la misma red WiFi que tu Fire TV con Vega OS y búscalo.")
    Button(onBuscar) { Text("Buscar mi Fire TV") }
    BotonTexto("Primero activa el modo para desarrolladores", onGuia)
}

@Composable
fun PantallaEspera(titulo: String, texto: String, contenido: @Composable () -> Unit = {}) {
    Titulo(titulo)
    CircularProgressIndicator(Modifier.padding(16.dp))
    Parrafo(texto)
    contenido()
}

@Composable
fun PantallaNoEncontrado(otros: Int, onGuia: () -> Unit, onBuscar: () -> Unit, onIp: suspend (String) -> String?) {
    // This state is local to the screen, so the typed IP and any error are lost once the screen is
    // left.
    val ip = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val probando = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Titulo("No encontramos tu Fire TV")
    // otros counts only devices that answered but were classed OTRO, so 0 means nothing usable
    // answered.
    Parrafo(
        if (otros > 0) "Aparatos que respondieron en la red: $otros. Ninguno es un Fire TV con Vega OS."
        else "Ningún aparato respondió en la red."
    )
    Button(onGuia) { Text("Activar el modo para desarrolladores") }
    BotonTexto("Buscar de nuevo", onBuscar)
    OutlinedTextField(ip.value, { ip.value = it }, label = { Text("IP del Fire TV") }, singleLine = true)
    error.value?.let { Text(it, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error) }
    Button({
        // Set on the UI thread before the coroutine starts, so the button turns disabled and its
        // label changes from the next frame.
        probando.value = true
        scope.launch { probarIp(onIp, ip, error, probando) }
    }, enabled = !probando.value) { Text(if (probando.value) "Probando…" else "Conectar por IP") }
}

/**
 * PantallaPreparar indexes this list by pagina, so pagina must stay within 0 to 3 or the lookup
 * throws.
 */
private val pasosGuia = listOf(
    "En tu Fire TV abre Configuración → Mi Fire TV → Opciones para desarrolladores.",
    "Activa el modo para desarrolladores. Debe decir «Modo para desarrolladores: Activado».",
    "En «Modo de conexión» elige TCP/IP. Debe decir «Modo de conexión: TCP/IP».",
    "Al cambiar el modo, el Fire TV se reinicia. Déjalo encendido en la misma red WiFi que este celular.",
)

@Composable
fun PantallaPreparar(pagina: Int, onSiguiente: () -> Unit, onAtras: () -> Unit, onListo: () -> Unit) {
    // Shown one-based: pagina 0 reads "Paso 1 de 4".
    Titulo("Paso ${pagina + 1} de ${pasosGuia.size}")
    Parrafo(pasosGuia[pagina])
    // Only the last page, index 3, swaps Siguiente for the button that confirms the reboot.
    if (pagina < pasosGuia.lastIndex) Button(onSiguiente) { Text("Siguiente") }
    else Button(onListo) { Text("Listo, ya se está reiniciando") }
    BotonTexto("Atrás", onAtras)
}

@Composable
fun PantallaElegir(
    tvs: List<VegaInstaller.FireTv>,
    otros: Int,
    elegido: VegaInstaller.FireTv?,
    onElegir: (VegaInstaller.FireTv) -> Unit,
    onInstalar: (VegaInstaller.FireTv) -> Unit,
    onBuscar: () -> Unit,
) {
    Titulo("Elige tu Fire TV")
    tvs.forEach { tv ->
        val nombre = "${tv.modelo ?: "Fire TV"} · ${tv.ip}" +
            if (tv.esVega) "" else " (sin confirmar: acepta la depuración en el TV)"
        if (tv == elegido) Button({ onElegir(tv) }) { Text("✓ $nombre") }
        else OutlinedButton({ onElegir(tv) }) { Text(nombre) }
    }
    if (otros > 0) Parrafo("Otros aparatos en la red: $otros")
    // Disabled while nothing is chosen, and the let also skips the call if elegido is null.
    Button({ elegido?.let(onInstalar) }, enabled = elegido != null) { Text("Instalar ALFA TV") }
    BotonTexto("Buscar de nuevo", onBuscar)
}

@Composable
fun PantallaInstalando(paso: String, pct: Int) {
    Titulo("Instalando ALFA TV")
    // Progress is a fraction, so pct 45 gives 0.45; the lambda form reads pct when the bar is
    // drawn.
    LinearProgressIndicator({ pct / 100f }, Modifier.padding(16.dp))
    Parrafo(paso)
    Parrafo("$pct%")
}

@Composable
fun PantallaResultado(r: VegaInstaller.Resultado, onReintentar: () -> Unit, onInicio: () -> Unit) {
    // Both kinds of Resultado end with the same two buttons, so Reintentar is also offered after a
    // success.
    when (r) {
        is VegaInstaller.Resultado.Ok -> {
            Titulo("ALFA TV quedó instalada")
            Parrafo(if (r.abierta) "Ya se abrió en tu Fire TV." else "Ábrela desde las apps de tu Fire TV.")
        }
        is VegaInstaller.Resultado.Error -> {
            Titulo(r.mensaje)
            Parrafo(r.detalle)
        }
    }
    Button(onReintentar) { Text("Reintentar") }
    BotonTexto("Volver al inicio", onInicio)
}
