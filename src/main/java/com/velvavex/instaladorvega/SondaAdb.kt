package com.velvavex.instaladorvega

import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File

// Sondeo ADB de una IP: ¿es un Fire TV con Vega OS, otro aparato, o uno que aún no aceptó la llave?
object SondaAdb {
    enum class Tipo { VEGA, OTRO, SIN_CONFIRMAR }

    data class Clase(val tipo: Tipo, val modelo: String?)

    private fun Dadb.salida(orden: String) = open("shell:$orden").use { it.source.readUtf8().trim() }

    fun clasificar(ip: String, puerto: Int, llavePriv: File): Clase {
        val llave = AdbKeyPair.read(llavePriv, File(llavePriv.path + ".pub"))
        return Dadb.create(ip, puerto, llave, 2000, 3000).use {
            try { it.salida("echo ok") } catch (e: Exception) {   // handshake
                return Clase(Tipo.SIN_CONFIRMAR, null)   // sin respuesta o sin autorizar a tiempo
            }
            val modelo = runCatching { it.salida("getprop ro.product.model") }.getOrNull()?.ifEmpty { null }
            val vpm = runCatching { it.salida("command -v vpm") }.getOrDefault("")
            Clase(if (vpm.isNotEmpty()) Tipo.VEGA else Tipo.OTRO, modelo)
        }
    }
}
