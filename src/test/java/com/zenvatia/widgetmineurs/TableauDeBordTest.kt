/*
 * Covers the dashboard, DetailActivity, and what it feeds: the home-screen widget, the live
 * wallpaper, update downloads and the English text. Each test seeds fake miners, and sometimes an
 * aggregator, a release repository or a cached fleet. It then opens the activity and waits on its
 * rendered text while advancing the scheduler so the 10 s refresh runs. Results are checked on
 * screen, in started intents, toasts and the vibrator pattern, and in the widget text read by id
 * after poserWidget. Private state of JaugeLoterie and FondAnime.Moteur is read through
 * reflection.
 */
package com.zenvatia.widgetmineurs

import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.zenvatia.widgetmineurs.stubs.MineurFactice
import com.zenvatia.widgetmineurs.stubs.MineurFactice.Firmware
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TableauDeBordTest : Banc() {

    private fun ouvrir() = Robolectric.buildActivity(DetailActivity::class.java).setup().get()

    @Test
    fun le_tableau_de_bord_montre_le_parc_toutes_les_10_s_et_ouvre_le_pilotage_d_une_carte() {
        val bitaxe = mineur(Firmware.AXEOS)
        val antminer = mineur(Firmware.VNISH).apply { temperature = 80.0 }
        parc(bitaxe, antminer)
        val a = ouvrir()
        // 95,98 is the fleet sum: 0,98 TH/s from the AxeOS miner and 95 from the VNISH one.
        attendre { "95,98 TH/s" in ecran(a) }
        val e = ecran(a)
        assertTrue(e, "2/2 en ligne" in e && "· découverte directe" in e)
        // At 80 °C, above the default 75 threshold, the card is marked À VOIR with a heat warning.
        assertTrue(e, "BITAXE 601\nOK" in e && "ANTMINER · VNISH\nÀ VOIR" in e && "⚠ CHAUD 80 °C" in e)

        bitaxe.partager(7)
        // New shares appear after 10 s, the dashboard's refresh period.
        avancer(10_000)
        attendre { "ACCEPTÉES\n7" in ecran(a) }

        (vue(a, "BITAXE 601").parent.parent as View).performClick()
        val suite = shadowOf(a).nextStartedActivity
        assertEquals(PilotageActivity::class.java.name, suite.component!!.className)
        assertEquals(bitaxe.id, suite.getStringExtra("machine"))
    }

    @Test
    fun la_loterie_vient_de_la_difficulté_et_du_prix_puis_passe_au_widget() {
        val antminer = mineur(Firmware.VNISH).apply { partager(10, 0, 5e12) }
        parc(mineur(Firmware.AXEOS), antminer)
        val a = ouvrir()
        // With difficulty 1e14 and 95,98 TH/s, 4.475e9 s per block is about 141.8 years, shown as
        // 142. That gives 1 − e^(−1/141.8) ≈ 0,70 % a year and 86 400 / 4.475e9 × 3.125e8 ≈ 6 034
        // sats a day.
        attendre { "1 BLOC / 142 ans" in ecran(a) }
        val e = ecran(a)
        assertTrue(e, "0,70 % de chance par an · ≈6 034 sats/jour attendus" in e)
        // The jackpot is 3,125 BTC at the 100 000 price, and a best share of 5e12 is 1/20 of the
        // difficulty.
        assertTrue(e, "JACKPOT 3,125 BTC ≈ 312 500 $  ·  meilleure share = 1/20 de la difficulté" in e)
        val jauge = vues(a.window.decorView, JaugeLoterie::class.java).single()
        val fraction = JaugeLoterie::class.java.getDeclaredField("fraction").apply { isAccessible = true }.get(jauge) as Double
        // The gauge places the best share on a 12-decade log scale: (log10(0.05) + 12) / 12 ≈
        // 0,892.
        assertEquals((Math.log10(5e12 / 1e14) + 12) / 12, fraction, 1e-9)

        val id = poserWidget()
        // The widget shows the same lottery figures, uppercased and condensed.
        assertEquals("1 BLOC / 142 ans · 0,70 %/AN · ≈6 034 SATS/J", texteWidget(id, R.id.loterie1))
        assertEquals("JACKPOT 3,125 BTC ≈ 312 500 $ · BEST = 1/20 DE LA DIFF", texteWidget(id, R.id.loterie2))
    }

    @Test
    fun un_record_fait_vibrer_court_et_une_share_au_niveau_du_réseau_montre_le_bloc_une_fois() {
        val bitaxe = mineur(Firmware.AXEOS).apply { partager(1, 0, 1e6) }
        parc(bitaxe)
        val a = ouvrir()
        attendre { "MAX 1,00 M" in ecran(a) }
        bitaxe.partager(1, 0, 2e6)
        releveSuivant()
        attendre { "MAX 2,00 M" in ecran(a) }
        // A new best share gives a short double pulse.
        assertArrayEquals(longArrayOf(0, 35, 50, 35), vibreur(a).pattern)

        // Long-press on the hero: the preview, which does not count as the week's block.
        (vue(a, "PARC DE MINEURS").parent.parent.parent as FrameLayout).performLongClick()
        assertTrue("APERÇU — AUCUN BLOC TROUVÉ" in ecran(a))
        fermerBloc(a)

        // A share at the network difficulty (1e14) is a block.
        bitaxe.partager(1, 0, 2e14)
        releveSuivant()
        attendre { "BLOC TROUVÉ" in ecran(a) }
        assertFalse("APERÇU — AUCUN BLOC TROUVÉ" in ecran(a))
        // A real block uses a longer pattern that ends in a 400 ms buzz.
        assertArrayEquals(longArrayOf(0, 90, 60, 90, 60, 400), vibreur(a).pattern)
        fermerBloc(a)
        bitaxe.partager(1, 0, 3e14)
        releveSuivant()
        attendre { "MAX 300 T" in ecran(a) }
        // A second block-level share in the same week raises the max but shows no new overlay.
        assertFalse("au plus une fois par semaine", "BLOC TROUVÉ" in ecran(a))
    }

    /** Le relevé suivant, 10 s plus tard : son horodatage (à la seconde) doit changer. */
    private fun releveSuivant() {
        Thread.sleep(1_100)
        avancer(10_000)
    }

    private fun vibreur(a: DetailActivity) = shadowOf(a.getSystemService(Vibrator::class.java))

    /** Un tap ferme le voile du bloc, retiré à la fin de son fondu. */
    private fun fermerBloc(a: DetailActivity) {
        (vue(a, "BLOC TROUVÉ").parent.parent as View).performClick()
        // Twenty 50 ms steps, one second in all, cover the fade before the overlay is removed.
        repeat(20) { avancer(50) }
        assertFalse("BLOC TROUVÉ" in ecran(a))
    }

    @Test
    fun l_adresse_saisie_est_gardée_relance_le_widget_et_l_agrégateur_passe_en_premier() {
        val bitaxe = mineur(Firmware.AXEOS)
        parc(mineur(Firmware.VNISH))
        // The aggregator sees only the Bitaxe, while direct discovery finds only the VNISH miner,
        // so the totals show which source is in use.
        val agr = agregateur(bitaxe).apply { echantillonner() }
        val a = ouvrir()
        attendre { "95,00 TH/s" in ecran(a) }
        val id = poserWidget()
        attendre { texteWidget(id, R.id.total_ths) == "95,00" }

        vues(a.window.decorView, EditText::class.java).single().setText(agr.adresse)
        vue(a, "OK").performClick()
        assertEquals("Adresse enregistrée", toast())
        assertEquals(agr.adresse, MinersApi.url(a))
        // Once the address is saved the aggregator takes precedence: the total drops from 95,00 to
        // 0,98 and the source label changes.
        attendre { "0,98 TH/s" in ecran(a) && "· agrégateur" in ecran(a) }
        // The widget is refreshed from the new source as well.
        attendre { texteWidget(id, R.id.total_ths) == "0,98" }
    }

    @Test
    fun rechercher_balaye_le_sous_réseau_privé_et_garde_le_parc() {
        parc(mineur(Firmware.AXEOS))
        val trouves = listOf(mineur(Firmware.AXEOS, "192.168.77.10"), mineur(Firmware.BRAIINS, "192.168.77.11"),
            mineur(Firmware.VNISH, "192.168.77.12"))
        val a = ouvrir()
        attendre { "0,98 TH/s" in ecran(a) }
        vue(a, "Rechercher").performClick()
        assertEquals("Recherche sur le réseau local…", toast())
        // The subnet scan gets a longer wait than the default.
        attendre(60_000) { toast() == "3 mineur(s) trouvé(s)" }
        // The list saved by Decouverte matches the three fakes on 192.168.77.x.
        assertEquals(trouves.map { it.commeDecouvert() }, Decouverte.charger(a))
        attendre { "190,98 TH/s" in ecran(a) }
    }

    @Test
    fun ajouter_le_widget_demande_l_épinglage_ou_explique_le_geste() {
        parc(mineur(Firmware.AXEOS))
        val a = ouvrir()
        vue(a, "Ajouter le widget").performClick()
        // Without pinning support the toast explains the manual gesture; with support the app asks
        // the launcher to pin the widget.
        assertEquals("Appui long sur le bureau → Widgets → Mineurs", toast())
        shadowOf(AppWidgetManager.getInstance(a)).setRequestPinAppWidgetSupported(true)
        vue(a, "Ajouter le widget").performClick()
        assertEquals("Confirme l'ajout sur l'écran d'accueil", toast())
    }

    @Test
    fun mettre_à_jour_télécharge_et_installe_une_version_plus_récente() {
        parc(mineur(Firmware.AXEOS))
        depot.tag = "v5.1"; depot.apk = byteArrayOf(1, 2, 3, 4)
        // The silent check on resume finds it, downloads it, and asks for the install permission.
        val a = ouvrir()
        // Opening the screen runs a silent update check. It finds v5.1, downloads it and, lacking
        // install permission, sends the user to the unknown-sources setting.
        attendre { toast() == "Autorise « installer des applis inconnues » pour Mineurs, puis relance" }
        assertTrue(ShadowToast.showedToast("Version v5.1 disponible"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)

        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        vue(a, "Mettre à jour").performClick()
        attendre { toast() == "Confirme l'installation de la v5.1" }
        // The APK is saved under the tag's name, and one installer session is opened.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), File(a.filesDir, "mineurs-v5.1.apk").readBytes())
        assertEquals(1, a.packageManager.packageInstaller.allSessions.size)

        // A newer tag with no APK ends in a download failure.
        depot.tag = "v5.2"; depot.apk = null
        vue(a, "Mettre à jour").performClick()
        attendre { toast() == "Téléchargement impossible — ouvre la release sur GitHub" }
        // A tag equal to the current 5.0 reports that the app is up to date.
        depot.tag = "v5.0"
        vue(a, "Mettre à jour").performClick()
        attendre { toast() == "Tu es déjà sur la dernière version (5.0)" }
    }

    @Test
    fun le_fond_animé_s_ouvre_dans_le_sélecteur_et_suit_le_parc_en_cache() {
        parc(mineur(Firmware.AXEOS))
        val a = ouvrir()
        attendre { "0,98 TH/s" in ecran(a) }
        vue(a, "Fond d'écran animé").performClick()
        val choix = shadowOf(a).nextStartedActivity
        // The button opens the system live-wallpaper chooser, preselected on FondAnime.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, choix.action)
        @Suppress("DEPRECATION")
        assertEquals(ComponentName(a, FondAnime::class.java),
            choix.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))

        // The wallpaper reads the cached fleet, here 20 TH/s with 1 of 2 miners online.
        MinersApi.cache(a, JSONObject().put("total_ths", 20.0).put("parc", 2).put("en_ligne", 1))
        val moteur = Robolectric.setupService(FondAnime::class.java).onCreateEngine()
        moteur.onVisibilityChanged(true)
        avancer(100)
        // lireParc is private, so it is invoked through reflection to apply the cached figures at
        // once.
        FondAnime.Moteur::class.java.getDeclaredMethod("lireParc").apply { isAccessible = true }.invoke(moteur)
        val vitesse = FondAnime.Moteur::class.java.getDeclaredField("vitesse").apply { isAccessible = true }.get(moteur)
        val eclat = FondAnime.Moteur::class.java.getDeclaredField("eclat").apply { isAccessible = true }.get(moteur)
        assertEquals(0.8f, vitesse as Float, 1e-6f)
        assertEquals(0.5f, eclat as Float, 1e-6f)
        moteur.onVisibilityChanged(false)
    }

    @Test
    fun en_anglais_le_tableau_de_bord_est_traduit() {
        // Forcing English also switches the decimal comma to a point.
        Tr.forcer = "en"
        parc(mineur(Firmware.AXEOS).apply { partager(20, 5) })
        val a = ouvrir()
        attendre { "0.98 TH/s" in ecran(a) }
        avancer(100)
        val e = ecran(a)
        for (t in listOf("MINING FLEET", "1/1 online", "Scan", "Update", "Add the widget", "Alert thresholds", "Live log", "⚠ 5 REJECTED"))
            assertTrue("$t\n$e", t in e)
        // Enabling the watch is what adds ⚡watch to the widget footer.
        Surveillance.basculer(a, true)
        val id = poserWidget()
        assertEquals("1/1 online", texteWidget(id, R.id.online_txt))
        assertEquals("free", texteWidget(id, R.id.t2_meta))
        assertTrue(texteWidget(id, R.id.foot_txt).endsWith(" W · ⚡watch"))
    }
}
