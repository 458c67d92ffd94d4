/*
 * Tests the search through the UI against fake ADB devices on 10.99.0.x: the Vega TV at .20 from
 * Ui.vega, an Android phone, and a device that never accepts the key. Each test opens
 * MainActivity, taps texts and waits for screens. The tests check how devices are listed and
 * counted and what the IP field answers.
 */
package com.velvavex.instaladorvega

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FireTvFalso
import stubs.FireTvFalso.Clase

// Buscar el Fire TV en la /24 y conectar por IP, en la red propia de las pruebas.
@RunWith(RobolectricTestRunner::class)
class BusquedaTest {
    @Test
    fun buscaClasificaYReusaLaLlave() {
        // The Pixel at .21 is classed as another device and only counted. The unaccepted one at
        // .22 gives no model, so it is listed as plain "Fire TV".
        Ui.vega().use { FireTvFalso("10.99.0.21", Clase.ANDROID, "Pixel").use {
        FireTvFalso("10.99.0.22", Clase.SIN_ACEPTAR, "Fire TV Cube").use {
            val ui = Ui.abrir()
            ui.tocar("Buscar mi Fire TV")
            ui.esperar("Elige tu Fire TV")
            val lista = ui.textos().filter { "10.99.0." in it }
            assertEquals(listOf("✓ Fire TV Vega 4K · 10.99.0.20", "Fire TV · 10.99.0.22 (sin confirmar: acepta la depuración en el TV)"), lista)
            assertTrue("Otros aparatos en la red: 1" in ui.textos())
            // The key file is read after the first search and compared after the second, which
            // checks that a new search reuses the stored key instead of writing a new one.
            val llave = File(ui.actividad.filesDir, "adbkey").readBytes()
            ui.tocar("Buscar de nuevo")
            ui.esperar("Elige tu Fire TV")
            assertArrayEquals(llave, File(ui.actividad.filesDir, "adbkey").readBytes())
        } } }
    }

    @Test
    fun sinTvNoEncontradoYBuscarDeNuevo() {
        val ui = Ui.abrir()
        ui.tocar("Buscar mi Fire TV")
        ui.esperar("Ningún aparato respondió en la red.")
        // The Vega device exists only inside this block, so the first search finds nothing and the
        // retry finds it.
        Ui.vega().use {
            ui.tocar("Buscar de nuevo")
            ui.esperar("✓ Fire TV Vega 4K · 10.99.0.20")
        }
    }

    @Test
    fun conectarPorIp() {
        FireTvFalso("10.99.0.21", Clase.ANDROID, "Pixel").use {
            val ui = Ui.abrir()
            ui.tocar("Buscar mi Fire TV")
            ui.esperar("Aparatos que respondieron en la red: 1.")
            // Cada caso cambia el mensaje del anterior: vacío, un Android, una IP donde nadie responde
            for ((ip, error) in listOf("" to "No responde en esa IP.", "10.99.0.21" to "Ese aparato no es un Fire TV con Vega OS.",
                "10.99.0.30" to "No responde en esa IP.")) {
                ui.escribir(ip)
                ui.tocar("Conectar por IP")
                ui.esperar(error)
            }
            Ui.vega().use {
                // The spaces around the address must not stop the connection.
                ui.escribir(" 10.99.0.20 ")
                ui.tocar("Conectar por IP")
                ui.esperar("Elige tu Fire TV")
                assertEquals(listOf("✓ Fire TV Vega 4K · 10.99.0.20"), ui.textos().filter { "10.99.0." in it })
            }
        }
    }
}
