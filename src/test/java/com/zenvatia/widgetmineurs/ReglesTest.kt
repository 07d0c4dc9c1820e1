/*
 * Checks the rules behind the screens by calling each object directly, with fake miners and
 * services from Banc. They cover lottery arithmetic in Reseau, network-figure caching, the raw
 * Http client, the Coffre credential store, version comparison and install callbacks in MiseAJour,
 * cgminer and Braiins writes in Controles, fleet collection, automatic rollback and the
 * Surveillance alarm. Most tests call a function, then change the fake (stop it, lower its yield,
 * change its API answer) and call again to see the new result. Several tests rely on the dry-run
 * default of Controles, which setModeReel switches off.
 */
package com.zenvatia.widgetmineurs

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Base64
import com.zenvatia.widgetmineurs.stubs.MineurFactice.Firmware
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Les règles sur lesquelles reposent les écrans : calculs, échanges, coffre, écritures, collecte. */
@RunWith(RobolectricTestRunner::class)
class ReglesTest : Banc() {

    @Test
    fun la_loterie_compte_en_secondes_par_bloc_et_en_loi_de_poisson() {
        // Seconds per block is difficulty × 2^32 / hash rate: 1e14 × 4 294 967 296 / 95.98e12 ≈
        // 4.475e9 s.
        assertEquals(4.47485652e9, Reseau.secondesParBloc(1e14, 95.98), 1e2)
        // The yearly chance is 1 − e^(−year / seconds per block) with a 31 557 600 s year, so one
        // expected block a year gives about 63.2 %.
        assertEquals(100 * (1 - Math.exp(-1.0)), Reseau.chanceParAn(31_557_600.0), 1e-9)
        // At one block every 600 s there are 144 blocks a day, each worth 3.125e8 sats.
        assertEquals(144 * 3.125e8, Reseau.satsParJour(600.0), 1e-3)
        // Durations are shown in minutes, hours, days or years depending on size. A zero hash rate
        // makes seconds per block infinite, shown as ∞ with zero chance.
        assertEquals(listOf("30 min", "2 h", "3 j", "3 ans", "13 600 ans", "∞"), listOf(1800.0, 7200.0, 3 * 86_400.0,
            3 * 31_557_600.0, 13_600 * 31_557_600.0, Reseau.secondesParBloc(1e14, 0.0)).map { Reseau.duree(it) })
        assertEquals(0.0, Reseau.chanceParAn(Reseau.secondesParBloc(1e14, 0.0)), 0.0)
        // The factor is difficulty divided by best share, and a zero share gives 0 rather than
        // infinity.
        assertEquals(100.0, Reseau.facteur(1e14, 1e12), 0.0)
        assertEquals(0.0, Reseau.facteur(1e14, 0.0), 0.0)
    }

    @Test
    fun les_chiffres_du_réseau_sont_gardés_réutilisés_et_survivent_à_une_panne() {
        // The first call returns null at once while the fetch runs in the background.
        assertNull("le widget n'attend pas le réseau", Reseau.obtenir(ctx))
        attendre { Reseau.obtenir(ctx) != null }
        assertEquals(Reseau.Chiffres(1e14, 100_000.0), Reseau.obtenir(ctx, true))
        api.difficulte = 2e14
        // A changed API value is ignored while the cached figures are younger than 10 minutes.
        assertEquals("réutilisés pendant 10 min", 1e14, Reseau.obtenir(ctx, true)!!.difficulte, 0.0)
        assertEquals(1e14, Reseau.obtenir(ctx)!!.difficulte, 0.0)

        val prefs = ctx.getSharedPreferences("widget_mineurs", 0)
        // Zeroing reseau_maj makes the cache look stale, so the next call fetches again.
        prefs.edit().putLong("reseau_maj", 0).apply()
        assertEquals(2e14, Reseau.obtenir(ctx, true)!!.difficulte, 0.0)
        prefs.edit().putLong("reseau_maj", 0).apply()
        api.arreter()
        // With the API down, a stale cache still returns its last figures instead of null.
        assertEquals(Reseau.Chiffres(2e14, 100_000.0), Reseau.obtenir(ctx, true))
    }

    @Test
    fun http_rend_statut_et_corps_y_compris_en_erreur_et_morceaux_sinon_null() {
        val bitaxe = mineur(Firmware.AXEOS)
        val refus = Http.envoyer(bitaxe.ip, "DELETE", "/api/system")!!
        // Error statuses still come back with their body rather than null.
        assertEquals(404 to "Not found", refus.code to refus.corps)
        assertEquals(200, Http.envoyer(bitaxe.ip, "PATCH", "/api/system", """{"fanspeed":75}""")!!.code)
        assertEquals(75, bitaxe.reglages.getInt("fanspeed"))

        val ip = adresse()
        ServerSocket(80, 1, InetAddress.getByName(ip)).use { s ->
            val machine = Thread {
                s.accept().use { c ->
                    c.getInputStream().bufferedReader().let { r -> while (r.readLine().isNotEmpty()) {} }
                    // The body arrives as two chunks, {"a" and :1}, which the client must join.
                    c.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" +
                        "4\r\n{\"a\"\r\n3\r\n:1}\r\n0\r\n\r\n").toByteArray())
                }
            }.apply { start() }
            assertEquals("{\"a\":1}", Http.envoyer(ip, "GET", "/api/system/info")!!.corps)
            machine.join()
        }
        // Null means no connection at all, as distinct from an HTTP error.
        assertNull("rien n'écoute", Http.envoyer(ip, "GET", "/api/system/info", delaiMs = 500))
    }

    @Test
    fun le_coffre_ne_rend_que_ce_qu_il_a_chiffré_pour_cette_adresse() {
        Coffre.enregistrer(ctx, "10.0.0.5", Coffre.Identifiants("root", "secret"))
        assertTrue(Coffre.present(ctx, "10.0.0.5"))
        // Entries are keyed by address, so another address reads nothing.
        assertNull(Coffre.lire(ctx, "10.0.0.6"))
        val prefs = ctx.getSharedPreferences("widget_mineurs", 0)
        // Stored values have the form iv:ciphertext, both parts in Base64; flipping one ciphertext
        // byte must make lire return null.
        val (iv, chiffre) = prefs.getString("coffre_10.0.0.5", null)!!.split(':')
        val altere = Base64.decode(chiffre, Base64.NO_WRAP).also { it[0] = (it[0] + 1).toByte() }
        prefs.edit().putString("coffre_10.0.0.5", iv + ":" + Base64.encodeToString(altere, Base64.NO_WRAP)).apply()
        assertNull("un chiffré altéré ne se déchiffre pas", Coffre.lire(ctx, "10.0.0.5"))
        Coffre.oublier(ctx, "10.0.0.5")
        assertFalse(prefs.contains("coffre_10.0.0.5"))
    }

    @Test
    fun une_version_est_plus_récente_nombre_par_nombre() {
        // Versions compare number by number, with an optional v: v10.0 is newer while v4.10 is
        // not, and neither v5.0 nor 5 is newer.
        assertEquals(listOf(true, false, true, false, true, false),
            listOf("v5.1", "v5.0", "5.0.1", "v4.10", "v10.0", "5").map { MiseAJour.plusRécente(it) })
    }

    @Test
    fun l_installateur_n_ouvre_la_confirmation_que_s_il_la_demande() {
        val confirmer = Intent("android.content.pm.action.CONFIRM_INSTALL")
        MiseAJour.Etat().onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(Intent.EXTRA_INTENT, confirmer))
        // A success status starts nothing; only STATUS_PENDING_USER_ACTION launches the embedded
        // confirmation intent.
        assertNull(shadowOf(ctx).nextStartedActivity)
        MiseAJour.Etat().onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmer))
        assertEquals(confirmer.action, shadowOf(ctx).nextStartedActivity.action)
    }

    @Test
    fun cgminer_accepte_ou_refuse_les_écritures_comme_le_firmware_et_braiins_passe_par_son_api() {
        val vnish = mineur(Firmware.VNISH).apply { partager(30) }
        val braiins = mineur(Firmware.BRAIINS).apply { partager(40) }
        val machine = JSONObject().put("nom", "S19")
        // In dry-run mode the call returns the command that would go out, and the share counter
        // stays at 30.
        assertEquals("{\"command\":\"restart\"}", Controles.redemarrerCgminer(ctx, vnish.ip).envoyé)
        assertEquals(30, vnish.acceptees)

        Controles.setModeReel(ctx, true)
        assertEquals("redémarrage accepté par la machine", Controles.redemarrerCgminer(ctx, vnish.ip).message)
        assertEquals(0, vnish.acceptees)
        assertEquals("pool de secours activé", Controles.basculerPool(ctx, machine, vnish.ip, "cgminer").message)
        assertEquals("stratum+tcp://backup.pool.lan:4333", vnish.pools[0].url)

        // Braiins refuses writes on port 4028; once credentials are stored, the restart goes
        // through its own API.
        val refus = Controles.redemarrerCgminer(ctx, braiins.ip)
        assertFalse(refus.ok)
        assertTrue(refus.message.startsWith("non pris en charge : ce firmware n'accepte pas d'écriture sur le port 4028"))
        assertEquals(40, braiins.acceptees)
        Coffre.enregistrer(ctx, braiins.ip, Coffre.Identifiants("root", "secret"))
        assertEquals("minage relancé", Controles.redemarrerCgminer(ctx, braiins.ip).message)
        assertEquals(0, braiins.acceptees)
    }

    @Test
    fun la_collecte_complète_braiins_et_garde_le_dernier_relevé_d_un_mineur_muet() {
        val braiins = mineur(Firmware.BRAIINS).apply { partager(40, 1, 3e9) }
        val bitaxe = mineur(Firmware.AXEOS).apply { partager(12) }
        parc(braiins, bitaxe)
        Coffre.enregistrer(ctx, braiins.ip, Coffre.Identifiants("root", "secret"))
        val avant = Collecte.obtenir(ctx)!!.getJSONArray("mineurs")
        // The Braiins reading is completed with estimated watts, flagged by watts_estime, and an
        // expected rate of 95.
        assertEquals(3230.0, avant.getJSONObject(0).getDouble("watts"), 0.0)
        assertTrue(avant.getJSONObject(0).getBoolean("watts_estime"))
        assertEquals(95.0, avant.getJSONObject(0).getDouble("attendu_ths"), 0.0)

        bitaxe.arreter()
        // The pause lets vu_s, counted in whole seconds, reach at least 1.
        Thread.sleep(1_100)
        // The silent Bitaxe keeps its last counters, with online false and the age of the reading.
        val muet = Collecte.obtenir(ctx)!!.getJSONArray("mineurs").getJSONObject(1)
        assertFalse(muet.getBoolean("online"))
        assertEquals(12, muet.getInt("acc"))
        assertTrue(muet.getInt("vu_s") >= 1)
        assertEquals("muet depuis ${muet.getInt("vu_s")} s", Dialogue.diagnostic(muet))
    }

    @Test
    fun le_retour_auto_suit_aussi_un_débit_effondré() {
        val bitaxe = mineur(Firmware.AXEOS)
        Controles.setModeReel(ctx, true)
        Controles.appliquerReglages(ctx, bitaxe.ip, bitaxe.nom, JSONObject().put("coreVoltage", 1200),
            JSONObject().put("coreVoltage", 1150), true)
        // Builds a fresh one-miner snapshot on each call, so changes to the fake show up.
        val releve = { JSONObject().put("mineurs", org.json.JSONArray().put(JSONObject().put("ip", bitaxe.ip)
            .put("temp_c", bitaxe.temperature).put("ths", bitaxe.ths()).put("attendu_ths", bitaxe.attenduThs()))) }
        assertNull(Controles.verifierRetourAuto(ctx, releve()))
        // At a yield of 0.6 the rate falls below 70 % of the expected rate, which triggers the
        // rollback.
        bitaxe.rendement = 0.6
        assertEquals("Retour arrière appliqué sur Bitaxe 601 (débit sous 70 %)", Controles.verifierRetourAuto(ctx, releve()))
        assertEquals(1150, bitaxe.reglages.getInt("coreVoltage"))
        assertNull("une seule fois par réglage", Controles.verifierRetourAuto(ctx, releve()))
    }

    @Test
    fun la_veille_ne_s_arme_qu_active_et_une_seule_fois() {
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        Surveillance.planifier(ctx)
        // Nothing is scheduled while the watch is off; once it is enabled, planifier sets exactly
        // one alarm.
        assertTrue(am.scheduledAlarms.isEmpty())
        Surveillance.basculer(ctx, true)
        Surveillance.planifier(ctx)
        assertEquals(1, am.scheduledAlarms.size)
    }
}
