package com.velvavex.instaladorvega

// Las pantallas de la app; App muestra la actual con AnimatedContent.
sealed class Pantalla {
    object Inicio : Pantalla()
    object Buscando : Pantalla()
    object NoEncontrado : Pantalla()
    data class Preparar(val pagina: Int) : Pantalla()
    object EsperandoReinicio : Pantalla()
    object Elegir : Pantalla()
    object Instalando : Pantalla()
    data class Resultado(val r: VegaInstaller.Resultado) : Pantalla()
}
