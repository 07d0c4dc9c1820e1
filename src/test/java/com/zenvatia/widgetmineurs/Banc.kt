/*
 * Test bench shared by the tests: starts the stand-ins of stubs/ on fresh loopback addresses,
 * points the app's public-API and release settings at them, installs the Keystore stand-in, and
 * runs the main looper one frame at a time while the app's worker threads do their work.
 */
package com.zenvatia.widgetmineurs

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvatia.widgetmineurs.stubs.Agregateur
import com.zenvatia.widgetmineurs.stubs.ApiBitcoin
import com.zenvatia.widgetmineurs.stubs.MagasinAndroid
import com.zenvatia.widgetmineurs.stubs.MineurFactice
import com.zenvatia.widgetmineurs.stubs.Releases
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

abstract class Banc {

    protected val ctx: Application get() = RuntimeEnvironment.getApplication()
    private val arrets = mutableListOf<() -> Unit>()
    protected lateinit var api: ApiBitcoin
    protected lateinit var depot: Releases

    @Before
    fun monter() {
        MagasinAndroid.installer()
        // Frames only as the clock moves: the horizon's endless animation would keep idle() busy.
        ShadowChoreographer.setPaused(true)
        Tr.forcer = null
        api = ApiBitcoin(adresse(), 8080, 1e14, 100_000.0).also { arrets += it::arreter }
        depot = Releases(adresse(), 8080, "v5.0", null).also { arrets += it::arreter }
        System.setProperty("widgetmineurs.reseau", api.adresse)
        System.setProperty("widgetmineurs.depot", depot.adresse)
    }

    /** Le travail lancé par l'app s'achève dans ce test-ci, pas au début du suivant. */
    @After
    fun demonter() {
        val fin = System.currentTimeMillis() + 30_000
        while (Thread.getAllStackTraces().any { (t, pile) ->
                t !== Thread.currentThread() && pile.any { it.className.startsWith("com.zenvatia.widgetmineurs.") && ".stubs." !in it.className }
            }) {
            check(System.currentTimeMillis() < fin) { "un fil de l'app ne finit pas" }
            Thread.sleep(20)
        }
        arrets.forEach { it() }
    }

    protected fun mineur(f: MineurFactice.Firmware, ip: String = adresse()) =
        MineurFactice(ip, f).also { arrets += it::arreter }

    protected fun agregateur(vararg m: MineurFactice) = Agregateur(adresse(), 8792, m.toList()).also { arrets += it::arreter }

    /** Le parc tel qu'un balayage l'aurait enregistré. */
    protected fun parc(vararg m: MineurFactice) = Decouverte.enregistrer(ctx, m.map { it.commeDecouvert() })

    /** Le lanceur place le widget : il le lie puis diffuse APPWIDGET_UPDATE. */
    protected fun poserWidget(id: Int = 7): Int {
        val composant = ComponentName(ctx, MinersWidget::class.java)
        val mgr = shadowOf(AppWidgetManager.getInstance(ctx))
        mgr.bindAppWidgetId(id, composant)
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(composant)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        attendre { mgr.getViewFor(id) != null }
        return id
    }

    protected fun texteWidget(id: Int, vue: Int) =
        shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id).findViewById<TextView>(vue).text.toString()

    /** Fait tourner le fil principal, une image à la fois, jusqu'à ce que la condition tienne. */
    protected fun attendre(delaiMs: Long = 20_000, condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + delaiMs
        while (!condition()) {
            check(System.currentTimeMillis() < fin) { "délai dépassé" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
    }

    /** Avance l'horloge (rafraîchissements périodiques) puis laisse tourner. */
    protected fun avancer(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun textes(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Les vues de cette classe, dans l'ordre de l'écran. */
    protected fun <T> vues(v: View, classe: Class<T>): List<T> = when {
        classe.isInstance(v) -> listOf(classe.cast(v))
        v is ViewGroup -> (0 until v.childCount).flatMap { vues(v.getChildAt(it), classe) }
        else -> emptyList()
    }

    protected fun toast(): String = ShadowToast.getTextOfLatestToast()?.toString() ?: ""

    protected fun ecran(a: Activity) = textes(a.window.decorView).joinToString("\n")

    /** La vue dont le texte est exactement celui-ci, un bouton de préférence. */
    protected fun vue(a: Activity, texte: String): View = trouver(a.window.decorView, texte).let { l ->
        l.firstOrNull { it.isClickable } ?: l.firstOrNull() ?: error("« $texte » absent de l'écran")
    }

    private fun trouver(v: View, texte: String): List<View> = when {
        v is TextView && v.text.toString() == texte -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { trouver(v.getChildAt(it), texte) }
        else -> emptyList()
    }

    companion object {
        private val suivant = AtomicInteger(0)
        /** Une adresse de bouclage neuve à chaque appel (127.0.1.2, 127.0.1.3…). */
        fun adresse(): String = suivant.incrementAndGet().let { "127.0.${it / 200 + 1}.${it % 200 + 2}" }
    }
}
