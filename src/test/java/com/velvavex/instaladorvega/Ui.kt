package com.velvavex.instaladorvega

import android.os.Looper.getMainLooper
import android.view.Choreographer
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import stubs.FireTvFalso

// Abre MainActivity y la usa como una persona: lee textos, toca, escribe y espera.
class Ui private constructor(val actividad: MainActivity) {
    companion object {
        fun abrir(): Ui {
            ShadowChoreographer.setPaused(true)   // el indicador de progreso anima sin fin
            // Compose guarda el Choreographer de la primera prueba; Robolectric pone uno nuevo en cada una.
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            ReflectionHelpers.setField(d, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(d, "scheduledFrameDispatch", false)
            ReflectionHelpers.setField(d, "scheduledTrampolineDispatch", false)
            return Ui(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { avanzar() }
        }

        // Un .vpkg de prueba: el id del paquete en la primera línea y relleno hasta 200 kB.
        fun paquete() = File.createTempFile("alfa", ".vpkg").apply { deleteOnExit(); writeBytes("com.velvavex.smarters.main\n".toByteArray() + ByteArray(210_000)) }

        fun vega() = FireTvFalso("10.99.0.20", FireTvFalso.Clase.VEGA, "Fire TV Vega 4K")
    }

    private fun nodos(n: SemanticsNode = ((actividad.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(n) + n.children.flatMap { nodos(it) }

    private fun texto(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    fun textos() = nodos().map(::texto).filter { it.isNotEmpty() }

    fun avanzar(ms: Long = 100) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(10)   // lo que corre en Dispatchers.IO avanza en tiempo real
    }

    fun esperar(t: String) {
        val fin = System.currentTimeMillis() + 40_000
        while (textos().none { t in it }) {
            check(System.currentTimeMillis() < fin) { "No apareció «$t»: ${textos()}" }
            avanzar()
        }
        avanzar(1000)   // termina la animación entre pantallas
    }

    fun tocar(t: String) {
        esperar(t)
        var n: SemanticsNode? = nodos().last { texto(it) == t }
        while (n!!.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n.config[SemanticsActions.OnClick].action!!()
        avanzar()
    }

    fun escribir(t: String) {
        nodos().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString(t))
        avanzar()
    }
}
