/*
 * The start command (see README): starts the app here as a phone's launcher would. Under
 * Robolectric, with the stand-ins of this folder running (three miners on 127.0.0.2 to .4, the
 * public Bitcoin API and the release server on 127.0.0.5 and .6, the Keystore provider), it saves
 * the fleet as a scan would have, launches the manifest's launcher activity, lets it load once
 * and prints the texts on the screen. Not a test: surefire runs it only when named (-Dtest=Demarrage).
 */
package com.zenvatia.widgetmineurs.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import com.zenvatia.widgetmineurs.Decouverte
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class Demarrage {

    @Test
    fun demarrer() {
        MagasinAndroid.installer()
        // Frames only as the clock moves: the horizon's endless animation would keep idle() busy.
        ShadowChoreographer.setPaused(true)
        val parc = listOf(
            MineurFactice("127.0.0.2", MineurFactice.Firmware.AXEOS).apply { partager(412, 3, 2.1e6) },
            MineurFactice("127.0.0.3", MineurFactice.Firmware.BRAIINS).apply { partager(1840, 12, 4.6e9) },
            MineurFactice("127.0.0.4", MineurFactice.Firmware.VNISH).apply { partager(1523, 9, 8.8e8) })
        val api = ApiBitcoin("127.0.0.5", 8080, 1.09e14, 98_500.0)
        val depot = Releases("127.0.0.6", 8080, "v5.0", null)
        System.setProperty("widgetmineurs.reseau", api.adresse)
        System.setProperty("widgetmineurs.depot", depot.adresse)
        try {
            val ctx = RuntimeEnvironment.getApplication()
            Decouverte.enregistrer(ctx, parc.map { it.commeDecouvert() })
            val lanceur = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val classe = Class.forName(lanceur.component!!.className) as Class<Activity>
            val activite = Robolectric.buildActivity(classe, lanceur).setup().get()
            // One load: until the fleet's cards are on screen.
            val fin = System.currentTimeMillis() + 20_000
            while (textes(activite.window.decorView).none { it.startsWith("1 BLOC") } && System.currentTimeMillis() < fin) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(10)
            }
            println(textes(activite.window.decorView).joinToString("\n"))
        } finally {
            parc.forEach { it.arreter() }; api.arreter(); depot.arreter()
        }
    }

    private fun textes(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }
}
