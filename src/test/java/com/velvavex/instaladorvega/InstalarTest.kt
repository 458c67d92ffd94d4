/*
 * Tests installation end to end with a fake Vega TV and a fake HTTPS server that serves the
 * package from Ui.paquete. One test drives the UI through install, retry and returning home. The
 * other calls VegaInstaller.instalar directly to check the order and values of the progress
 * reports and the error for each failure.
 */
package com.velvavex.instaladorvega

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FireTvFalso
import stubs.ServidorDescargas

// Instalar y abrir ALFA TV en el Fire TV elegido, con el servidor de descargas falso.
@RunWith(RobolectricTestRunner::class)
class InstalarTest {
    /**
     * Matches the first line that Ui.paquete writes, which the fake TV reads as the package id.
     */
    private val id = "com.velvavex.smarters.main"

    @Test
    fun instalaAbreReintentaYVuelve() {
        val ui = Ui.abrir()
        Ui.vega().use { tv -> ServidorDescargas(Ui.paquete()).use {
            ui.tocar("Buscar mi Fire TV")
            ui.tocar("✓ Fire TV Vega 4K · 10.99.0.20")
            ui.tocar("Instalar ALFA TV")
            assertTrue("Instalando ALFA TV" in ui.textos())
            ui.esperar("ALFA TV quedó instalada")
            assertTrue("Ya se abrió en tu Fire TV." in ui.textos())
            assertEquals(setOf(id), tv.instalados)
            assertTrue(tv.archivos.isEmpty())   // /tmp del TV limpio
            assertEquals(listOf(id), tv.abiertos)
            ui.tocar("Reintentar")
            ui.esperar("Instalando ALFA TV")
            ui.esperar("ALFA TV quedó instalada")
            // The retry installs and opens again, so abiertos holds the id twice while instalados,
            // a set, still holds it once.
            assertEquals(listOf(id, id), tv.abiertos)
            ui.tocar("Volver al inicio")
            ui.esperar("Buscar mi Fire TV")
        } }
    }

    @Test
    fun pasosEnOrdenYErrores() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        val installer = VegaInstaller(ctx)
        val vega = VegaInstaller.FireTv("10.99.0.20", SondaAdb.Tipo.VEGA)
        Ui.vega().use { FireTvFalso("10.99.0.21", FireTvFalso.Clase.ANDROID, "Pixel").use {
            ServidorDescargas(Ui.paquete()).use {
                val pasos = mutableListOf<Pair<String, Int>>()
                // Ok(true) means the app was installed and also opened.
                assertEquals(VegaInstaller.Resultado.Ok(true), installer.instalar(vega) { m, p -> pasos += m to p })
                assertEquals(listOf("Descargando", "Conectando", "Enviando", "Instalando…", "Abriendo", "Listo"),
                    pasos.map { it.first.substringBefore(' ') }.distinct())
                // Progress must never go down: the list must equal its own sorted copy.
                assertEquals(pasos.map { it.second }.sorted(), pasos.map { it.second })
                assertEquals(100, pasos.last().second)

                // Nothing listens at .23, so the connection itself fails.
                assertEquals("El Fire TV no aceptó la conexión",
                    (installer.instalar(VegaInstaller.FireTv("10.99.0.23")) { _, _ -> } as VegaInstaller.Resultado.Error).mensaje)
                // .21 is the Android fake, whose shell answers "sh: vpm: not found" to the install
                // command.
                val r = installer.instalar(VegaInstaller.FireTv("10.99.0.21")) { _, _ -> } as VegaInstaller.Resultado.Error
                assertEquals("El Fire TV rechazó la instalación", r.mensaje)
                assertTrue(r.detalle, "vpm: not found" in r.detalle)
            }
            // A missing file makes the fake server answer 404, so the download step fails.
            ServidorDescargas(ctx.getFileStreamPath("no-existe")).use {
                assertEquals("No se pudo descargar la app",
                    (installer.instalar(vega) { _, _ -> } as VegaInstaller.Resultado.Error).mensaje)
            }
        } }
    }
}
