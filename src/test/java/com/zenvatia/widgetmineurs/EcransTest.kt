/*
 * Drives the settings, history and live-log screens under Robolectric against fake miners and a
 * fake aggregator supplied by Banc. Each test seeds state first: saved thresholds, recorded
 * aggregator samples, the aggregator URL through MinersApi.setUrl, or a cached fleet. It then
 * builds the activity and polls its rendered text with attendre until the expected string appears.
 * Threshold edits are checked both in Reglages and on the dashboard they feed.
 */
package com.zenvatia.widgetmineurs

import android.widget.EditText
import com.zenvatia.widgetmineurs.stubs.MineurFactice.Firmware
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EcransTest : Banc() {

    @Test
    fun les_seuils_d_alerte_sont_gardés_et_suivis_par_les_diagnostics() {
        val a = Robolectric.buildActivity(ReglagesActivity::class.java).setup().get()
        val (temp, debit, rejet) = vues(a.window.decorView, EditText::class.java)
        // The three fields are, in order, temperature, minimum hash rate and maximum reject rate,
        // with defaults 75, 50 and 2.
        assertEquals(listOf("75", "50", "2"), listOf(temp, debit, rejet).map { it.text.toString() })

        temp.setText("65"); debit.setText("60"); rejet.setText("5")
        vue(a, "Enregistrer").performClick()
        assertEquals("Seuils enregistrés", toast())
        // The two percentage fields are stored as fractions: 60 becomes 0.6 and 5 becomes 0.05,
        // while the temperature stays at 65.0.
        assertEquals(listOf(65.0, 0.6, 0.05), listOf(Reglages.tempAlerte(a), Reglages.debitMin(a), Reglages.rejetMax(a)))

        temp.setText("60"); debit.setText("beaucoup")
        vue(a, "Enregistrer").performClick()
        assertEquals("Un nombre est attendu dans chaque champ", toast())
        // One bad field rejects the whole save, so the valid 60 typed into the temperature field
        // is not kept either.
        assertEquals(65.0, Reglages.tempAlerte(a), 0.0)

        // At 70 °C the miner is above the new 65 threshold but below the default 75, so the
        // warning shows that the saved value is the one in use.
        parc(mineur(Firmware.AXEOS).apply { temperature = 70.0 })
        val tableau = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        attendre { "⚠ CHAUD 70 °C" in ecran(tableau) }
    }

    @Test
    fun l_historique_trace_le_parc_et_chaque_mineur_sur_la_période_choisie() {
        val agr = agregateur()
        val maintenant = System.currentTimeMillis() / 1000
        // 3 h of readings, one in the middle of each 10-min bucket: the Bitaxe at 1 TH/s, the Antminer at 90, silent for the last hour.
        for (k in 18 downTo 0) agr.enregistrer(maintenant - k * 600L - 300, listOf(
            JSONObject().put("id", "ax_1").put("nom", "Bitaxe").put("online", true).put("ths", 1.0),
            JSONObject().put("id", "cg_2").put("nom", "Antminer").put("online", k > 6).put("ths", 90.0)))
        MinersApi.setUrl(ctx, agr.adresse)
        // The cached fleet only renames cg_2, so ax_1 is later shown by its id.
        MinersApi.cache(ctx, JSONObject().put("mineurs", JSONArray().put(JSONObject().put("id", "cg_2").put("nom", "S19 du garage"))))

        val a = Robolectric.buildActivity(HistoriqueActivity::class.java).setup().get()
        attendre { "moyenne" in ecran(a) }
        val e = ecran(a)
        // There are 19 buckets: 12 with both machines (91 TH/s) and 7 with only the Bitaxe (1
        // TH/s), so the mean is (12 × 91 + 7) / 19 = 57,84.
        assertTrue(e, "moyenne 57,84 TH/s · min 1,00 · max 91,00 · couverture 100 %" in e)
        assertTrue(e, "S19 DU GARAGE\n90,00 TH/S" in e && "AX_1\n1,00 TH/S" in e)
        // The Antminer is silent in 7 of the 19 buckets, which is shown as 36 %.
        assertTrue(e, "silences : 36 % de la période" in e)

        vue(a, "6 h").performClick()
        // The period button records its choice in the intent extra periode, in the compact form
        // 6h.
        assertEquals("6h", a.intent.getStringExtra("periode"))
    }

    @Test
    fun l_historique_sans_agrégateur_ou_injoignable_le_dit() {
        val sans = Robolectric.buildActivity(HistoriqueActivity::class.java).setup().get()
        assertTrue("aucun agrégateur déclaré" in ecran(sans))
        // Nothing listens on port 8792 at this address, so the request fails and the screen
        // reports it.
        MinersApi.setUrl(ctx, "http://${adresse()}:8792/miners.json")
        val mort = Robolectric.buildActivity(HistoriqueActivity::class.java).setup().get()
        attendre { "agrégateur injoignable" in ecran(mort) }
    }

    @Test
    fun le_journal_écrit_les_événements_de_l_agrégateur_en_direct() {
        val bitaxe = mineur(Firmware.AXEOS)
        val agr = agregateur(bitaxe)
        // Two samples 10 s apart, with 7 accepted and 2 rejected shares in between, give the log a
        // delta line.
        agr.echantillonner(System.currentTimeMillis() / 1000 - 20)
        bitaxe.partager(7, 2)
        agr.echantillonner(System.currentTimeMillis() / 1000 - 10)
        MinersApi.setUrl(ctx, agr.adresse)

        val a = Robolectric.buildActivity(JournalActivity::class.java).setup().get()
        // The delta line shows +7 accepted, ✕2 rejected and the current hash rate; a separate line
        // spells out the rejects.
        attendre { "BITAXE 601       +  7  ✕2    0,98 TH/s" in ecran(a) }
        assertTrue(ecran(a), "BITAXE 601       2 share(s) rejetée(s)" in ecran(a))

        bitaxe.arreter()
        agr.echantillonner()
        // After the stop and a new sample, 5 s of scheduler time lets the live log poll again and
        // see the machine offline.
        avancer(5_000)
        attendre { "BITAXE 601       ne répond plus" in ecran(a) }
    }

    @Test
    fun le_journal_en_direct_garde_ses_300_dernières_lignes() {
        val agr = agregateur()
        val t = System.currentTimeMillis() / 1000
        val un = JSONObject().put("id", "m0").put("nom", "M0")
        // A copy is recorded here because the next line mutates un itself to mark it offline.
        agr.enregistrer(t - 30, listOf(JSONObject(un.toString()).put("online", true)))
        agr.enregistrer(t - 20, listOf(un.put("online", false)))
        MinersApi.setUrl(ctx, agr.adresse)
        val a = Robolectric.buildActivity(JournalActivity::class.java).setup().get()
        attendre { "M0               ne répond plus" in ecran(a) }

        // Une seconde fournée de 310 lignes, écrite en direct.
        val parc = (1..310).map { JSONObject().put("id", "m$it").put("nom", "M$it") }
        // The same copy pattern applies: the online batch gets copies, and the offline batch
        // reuses and mutates the originals, which yields 310 new offline events.
        agr.enregistrer(t - 10, parc.map { JSONObject(it.toString()).put("online", true) })
        agr.enregistrer(t, parc.map { it.put("online", false) })
        avancer(5_000)
        attendre { "M1 " in ecran(a) }
        // Fifteen hundred steps of 16 ms, 24 s in all, let the log write its queued lines.
        repeat(1500) { avancer(16) }
        assertTrue("M310             ne répond plus" in ecran(a))
        val journal = textes(a.window.decorView).first { "M310" in it }
        // More than 300 events were logged, yet the text view holds at most 300 lines, with M310,
        // the newest, still present.
        assertTrue(journal.count { it == '\n' } <= 300)
    }
}
