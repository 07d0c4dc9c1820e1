/*
 * Checks the home-screen widget under Robolectric: a first draw from cached figures and then from
 * live readings, redraws from the refresh button and the five-minute alarm, where tile and header
 * taps lead, the silence counter, the background fetch of network figures, and the error layout
 * after a refused draw. The Dessins shadow replaces AppWidgetManager and appends the total_ths
 * text after each accepted update to a shared list. Tests wait on the length of that list, and
 * poser clears it first.
 */
package com.zenvatia.widgetmineurs

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.widget.RemoteViews
import android.widget.TextView
import com.zenvatia.widgetmineurs.stubs.MineurFactice.Firmware
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetTest.Dessins::class])
class WidgetTest : Banc() {

    /** Note le total affiché après chaque mise à jour du widget ; peut refuser la première. */
    @Implements(AppWidgetManager::class)
    class Dessins : ShadowAppWidgetManager() {
        /**
         * Companion state is shared by every shadow instance and every test. Only poser clears
         * totaux, and refuser resets only when it throws.
         */
        companion object { val totaux = mutableListOf<String>(); var refuser = false }
        @Implementation
        override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
            // Only the next update fails; the flag clears itself before the throw.
            if (refuser) { refuser = false; throw IllegalArgumentException("RemoteViews trop lourdes") }
            super.updateAppWidget(appWidgetId, views)
            // Appended under the list's lock, which is the same lock the last test takes to read
            // it.
            synchronized(totaux) { totaux += getViewFor(appWidgetId).findViewById<TextView>(R.id.total_ths).text.toString() }
        }
    }

    private val mgr get() = AppWidgetManager.getInstance(ctx)

    /**
     * Clearing first makes the list's indices count only this widget's draws.
     */
    private fun poser(): Int { Dessins.totaux.clear(); return poserWidget() }

    private fun texte(id: Int, vue: Int) = texteWidget(id, vue)

    @Test
    fun posé_il_dessine_le_cache_puis_les_mesures_et_recommence_au_bouton_et_au_réveil() {
        // Gives 12 accepted shares and a best share of 2.5e9, shown as "◆ 2,50 G".
        val bitaxe = mineur(Firmware.AXEOS).apply { partager(12, 0, 2.5e9) }
        val antminer = mineur(Firmware.VNISH)
        parc(bitaxe, antminer)
        // The cached total 42.0 is what the first draw shows, before any miner has been read.
        MinersApi.cache(ctx, JSONObject().put("genere", 0).put("total_ths", 42.0).put("parc", 1)
            .put("en_ligne", 1).put("mineurs", JSONArray()))
        val id = poser()

        attendre { Dessins.totaux.size >= 2 }
        // The first draw comes from the cache (42,00), the second from live readings (0.98 + 95 =
        // 95,98).
        assertEquals(listOf("42,00", "95,98"), Dessins.totaux.take(2))
        assertEquals("2/2 en ligne", texte(id, R.id.online_txt))
        assertEquals("BITAXE 601", texte(id, R.id.t1_name))
        assertEquals("12 acc · 0 rej · 58 °C · 12 W", texte(id, R.id.t1_meta))
        assertEquals("◆ 2.50 G".replace('.', ','), texte(id, R.id.t1_best))
        assertEquals("ANTMINER · VNISH", texte(id, R.id.t2_name))
        // There are only two miners, so the third tile is shown as free.
        assertEquals("libre", texte(id, R.id.t3_meta))
        // 3 242 W is the Bitaxe's 12 W plus the Antminer's 95 × 34 = 3 230 W.
        assertEquals("◆ best session 2,50 G · 3 242 W", texte(id, R.id.foot_txt))

        // Le bouton d'actualisation relance une collecte.
        bitaxe.partager(5)
        shadowOf(mgr).getViewFor(id).findViewById<TextView>(R.id.btn_refresh).performClick()
        // 12 earlier shares plus 5 new ones give 17.
        attendre { texte(id, R.id.t1_meta).startsWith("17 acc") }

        // Le réveil de 5 minutes aussi.
        bitaxe.partager(3)
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val reveil = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == MinersWidget.ACTION_REFRESH }
        am.fireAlarm(reveil)
        // 17 plus 3 more shares give 20.
        attendre { texte(id, R.id.t1_meta).startsWith("20 acc") }

        // Les tuiles ouvrent le pilotage de leur machine, l'en-tête le tableau de bord.
        shadowOf(mgr).getViewFor(id).findViewById<TextView>(R.id.t2_name).performClick()
        // nextStartedActivity consumes the intent, so the header check below reads the next
        // launch.
        val pilotage = shadowOf(ctx).nextStartedActivity
        assertEquals(PilotageActivity::class.java.name, pilotage.component!!.className)
        assertEquals(antminer.id, pilotage.getStringExtra("machine"))
        shadowOf(mgr).getViewFor(id).findViewById<TextView>(R.id.total_ths).performClick()
        assertEquals(DetailActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }

    @Test
    fun un_mineur_muet_compte_depuis_son_dernier_relevé_en_ligne() {
        val bitaxe = mineur(Firmware.AXEOS)
        parc(bitaxe)
        // Vu en ligne il y a dix minutes par une collecte précédente, muet depuis.
        ctx.getSharedPreferences("widget_mineurs", 0).edit().putString("etat_direct", JSONObject()
            .put(bitaxe.id, bitaxe.releve().put("vu_a", System.currentTimeMillis() / 1000 - 600)).toString()).apply()
        // The miner stops before the widget is placed, so the very first collection already finds
        // it silent.
        bitaxe.arreter()
        val id = poser()
        attendre { Dessins.totaux.size >= 2 }
        assertEquals("muet depuis 10 min", texte(id, R.id.t1_meta))
        // La collecte suivante compte toujours depuis ce relevé-là.
        shadowOf(mgr).getViewFor(id).findViewById<TextView>(R.id.btn_refresh).performClick()
        attendre { Dessins.totaux.size >= 3 }
        // The counter stays anchored to the seeded reading instead of restarting from the latest
        // collection.
        assertEquals("muet depuis 10 min", texte(id, R.id.t1_meta))
    }

    @Test
    fun seul_le_widget_va_chercher_la_difficulté_et_le_prix_de_sa_loterie() {
        parc(mineur(Firmware.AXEOS), mineur(Firmware.VNISH).apply { partager(10, 0, 5e12) })
        val id = poser()
        // Les chiffres arrivent en fond, pour le dessin suivant.
        attendre { ctx.getSharedPreferences("widget_mineurs", 0).contains("reseau_difficulte") }
        shadowOf(mgr).getViewFor(id).findViewById<TextView>(R.id.btn_refresh).performClick()
        attendre { texte(id, R.id.loterie1).startsWith("1 BLOC") }
        assertEquals("1 BLOC / 142 ans · 0,70 %/AN · ≈6 034 SATS/J", texte(id, R.id.loterie1))
        assertEquals("JACKPOT 3,125 BTC ≈ 312 500 $ · BEST = 1/20 DE LA DIFF", texte(id, R.id.loterie2))
    }

    @Test
    fun un_dessin_refusé_laisse_la_mise_en_page_d_erreur() {
        parc(mineur(Firmware.AXEOS))
        // The first update, made when the widget is placed, throws.
        Dessins.refuser = true
        val id = poser()
        // When the draw fails, the error layout shows a fixed message and the exception's class
        // name in the footer.
        assertEquals("erreur d'affichage", texte(id, R.id.online_txt))
        assertEquals("IllegalArgumentException", texte(id, R.id.foot_txt))
        // The collection that follows draws normally.
        attendre { synchronized(Dessins.totaux) { "0,98" in Dessins.totaux } }
        assertEquals("1/1 en ligne", texte(id, R.id.online_txt))
    }
}
