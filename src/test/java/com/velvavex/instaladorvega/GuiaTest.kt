/*
 * Tests the developer-mode guide. It pages forward and back through the four steps. It then checks
 * the search that follows a reboot, which starts either by itself or from the button.
 */
package com.velvavex.instaladorvega

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// La guía del modo para desarrolladores y la búsqueda tras el reinicio del Fire TV.
@RunWith(RobolectricTestRunner::class)
class GuiaTest {
    /**
     * Starting from page 1, three Siguiente taps reach page 4, and the last tap confirms and leads
     * to the reboot waiting screen.
     */
    private fun Ui.hastaElReinicio() {
        listOf("Siguiente", "Siguiente", "Siguiente", "Listo, ya se está reiniciando").forEach { tocar(it) }
        esperar("Tu Fire TV se está reiniciando")
    }

    @Test
    fun guiaYBusquedaTrasReinicio() {
        val ui = Ui.abrir()
        ui.tocar("Primero activa el modo para desarrolladores")
        ui.esperar("Configuración → Mi Fire TV → Opciones para desarrolladores")
        ui.tocar("Siguiente")
        ui.esperar("Debe decir «Modo para desarrolladores: Activado»")
        ui.tocar("Atrás")
        ui.esperar("Paso 1 de 4")
        ui.tocar("Atrás")
        ui.esperar("Buscar mi Fire TV")
        ui.tocar("Primero activa el modo para desarrolladores")
        ui.hastaElReinicio()
        // Time passes here with no device present, so the polling must keep looping instead of
        // giving up.
        repeat(100) { ui.avanzar() }   // 10 s de reloj sin Fire TV: sigue esperando
        assertTrue("Tu Fire TV se está reiniciando" in ui.textos())
        Ui.vega().use { ui.esperar("✓ Fire TV Vega 4K · 10.99.0.20") }   // lo encuentra sin tocar nada
    }

    @Test
    fun atrasVuelveANoEncontradoYElBotonBuscaAlInstante() {
        val ui = Ui.abrir()
        ui.tocar("Buscar mi Fire TV")
        ui.tocar("Activar el modo para desarrolladores")
        // Here Atrás from the first guide page must return to the not-found screen, not the start,
        // because the guide was opened from there.
        ui.tocar("Atrás")
        ui.tocar("Activar el modo para desarrolladores")
        Ui.vega().use {
            ui.hastaElReinicio()
            ui.tocar("Ya encendió, buscarlo ahora")
            ui.esperar("Buscando tu Fire TV…")
            ui.esperar("✓ Fire TV Vega 4K · 10.99.0.20")
        }
    }
}
