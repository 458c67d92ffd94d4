package com.velvavex.instaladorvega

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServidorDescargas

// El arranque de la app (README): MainActivity con un Fire TV Vega falso y el servidor de descargas.
// Con -Dtoques="texto;texto…" toca esos textos en orden e imprime cada pantalla que aparece.
@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun muestraInicio() {
        val ui = Ui.abrir()
        Ui.vega().use { ServidorDescargas(Ui.paquete()).use {
            assertEquals(
                listOf(
                    "Instalar ALFA TV en tu Fire TV",
                    "Conecta este celular a la misma red WiFi que tu Fire TV con Vega OS y búscalo.",
                    "Buscar mi Fire TV",
                    "Primero activa el modo para desarrolladores",
                ),
                ui.textos(),
            )
            println("Pantalla: ${ui.textos()}")
            System.getProperty("toques", "").split(';').filter { it.isNotBlank() }.forEach {
                ui.tocar(it)
                var antes = ui.textos()
                repeat(50) { ui.avanzar(300); Thread.sleep(200); if (ui.textos() != antes) { antes = ui.textos(); println("Pantalla: $antes") } }
            }
        } }
    }
}
