/*
 * Exercises the control screen, PilotageActivity, opened either for the whole fleet or, with
 * machine and ip extras, for one miner. Writes go through Controles, which stays in dry-run mode
 * until real mode is switched on, either through the confirmed button or directly with modeReel.
 * Each test clicks an action, confirms the AlertDialog it opens and waits for the toast that
 * reports the outcome. Effects are checked on the fake miner itself (share counters, settings,
 * pool order), in the Controles journal, whose first entry is the newest, and in the
 * widget_mineurs preferences. There, the retour_auto key marks an armed rollback and Coffre keeps
 * the credentials encrypted.
 */
package com.zenvatia.widgetmineurs

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.SeekBar
import com.zenvatia.widgetmineurs.stubs.MineurFactice
import com.zenvatia.widgetmineurs.stubs.MineurFactice.Firmware
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PilotageTest : Banc() {

    /** Le pilotage d'une machine, comme un tap sur sa carte l'ouvre, ou de tout le parc. */
    private fun ouvrir(m: MineurFactice? = null): PilotageActivity {
        // Without a miner the activity gets no extras and shows the fleet; with one it gets the
        // same machine extra a dashboard card tap sends.
        val intention = Intent(ctx, PilotageActivity::class.java)
        if (m != null) intention.putExtra("machine", m.id).putExtra("ip", m.ip)
        return Robolectric.buildActivity(PilotageActivity::class.java, intention).setup().get()
    }

    /**
     * A Kotlin cast of null to AlertDialog throws, so callers must have opened a dialog first.
     */
    private fun dialogue(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Le dialogue qu'ouvre ce bouton après une lecture en tâche de fond. */
    private fun dialogueApres(a: PilotageActivity, bouton: String): AlertDialog {
        // The previous dialog is remembered so that a stale one is not mistaken for the new one,
        // which appears only after the background read ends.
        val avant = ShadowAlertDialog.getLatestAlertDialog()
        vue(a, bouton).performClick()
        attendre { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== avant } }
        return dialogue()
    }

    /** Confirme le dialogue ouvert par ce bouton et attend le message de l'écriture. */
    private fun confirmer(a: PilotageActivity, bouton: String, message: String) {
        vue(a, bouton).performClick()
        // This assumes the click opens its confirmation dialog at once, unlike the case handled by
        // dialogueApres.
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        attendre { toast() == message }
    }

    /**
     * Switches Controles out of dry-run mode directly, without the confirmation dialog the button
     * shows.
     */
    private fun modeReel() = Controles.setModeReel(ctx, true)

    @Test
    fun le_pilotage_montre_le_parc_ou_une_machine_et_demande_avant_le_mode_réel() {
        val bitaxe = mineur(Firmware.AXEOS)
        val antminer = mineur(Firmware.VNISH)
        parc(bitaxe, antminer)
        val a = ouvrir()
        attendre { "JOURNAL DES ÉCRITURES" in ecran(a) }
        // Each card shows the name, then the firmware line; the VNISH machine reports CGMINER.
        assertTrue(ecran(a), "BITAXE 601\nAXEOS" in ecran(a) && "ANTMINER · VNISH\nCGMINER" in ecran(a))
        assertTrue("À BLANC" in ecran(a))

        vue(a, "Passer en mode réel").performClick()
        // The button only opens a confirmation, and real mode stays off until its positive button
        // is pressed.
        assertFalse("confirmation d'abord", Controles.modeReel(a))
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        attendre { Controles.modeReel(a) }
        assertTrue("RÉEL\n" in ecran(a) && "Repasser en mode à blanc" in ecran(a))
        // Leaving real mode needs no confirmation: the flag drops at once and a toast reports it.
        vue(a, "Repasser en mode à blanc").performClick()
        assertFalse(Controles.modeReel(a))
        assertEquals("Retour au mode à blanc", toast())

        // Opened for one machine, the screen lists only that miner.
        val seule = ouvrir(antminer)
        attendre { "JOURNAL DES ÉCRITURES" in ecran(seule) }
        assertTrue("ANTMINER · VNISH" in ecran(seule))
        assertFalse("BITAXE 601" in ecran(seule))
    }

    @Test
    fun redémarrer_répète_à_blanc_puis_relance_la_machine_en_réel() {
        val bitaxe = mineur(Firmware.AXEOS).apply { partager(12) }
        parc(bitaxe)
        val a = ouvrir(bitaxe)
        attendre { "Redémarrer" in ecran(a) }
        // In dry-run mode the restart is confirmed but not sent, so the 12 accepted shares
        // survive; in real mode the counter drops to 0.
        confirmer(a, "Redémarrer", "à blanc — redémarrage non envoyé")
        assertEquals(12, bitaxe.acceptees)
        modeReel()
        confirmer(a, "Redémarrer", "redémarrage lancé")
        assertEquals(0, bitaxe.acceptees)
        // The journal's first entry is the latest write, labelled with the action and the machine
        // name.
        assertEquals("REDÉMARRAGE Bitaxe 601", Controles.journal(a).first().optString("action"))
    }

    @Test
    fun basculer_de_pool_échange_principal_et_secours() {
        val bitaxe = mineur(Firmware.AXEOS)
        val braiins = mineur(Firmware.BRAIINS)
        parc(bitaxe, braiins)
        modeReel()
        val a = ouvrir(bitaxe)
        attendre { "Basculer de pool" in ecran(a) }
        // For AxeOS the switch swaps the primary and fallback stratum URLs in the miner's
        // settings.
        confirmer(a, "Basculer de pool", "appliqué (HTTP 200)")
        assertEquals("backup.pool.lan", bitaxe.reglages.getString("stratumURL"))
        assertEquals("solo.pool.lan", bitaxe.reglages.getString("fallbackStratumURL"))

        // Braiins OS with stored credentials: its pool group is read, shown, then reordered.
        Coffre.enregistrer(ctx, braiins.ip, Coffre.Identifiants("root", "secret"))
        val b = ouvrir(braiins)
        attendre { "Basculer de pool" in ecran(b) }
        // Braiins OS needs the stored credentials to read its pool group before the dialog can
        // show it, hence dialogueApres.
        val d = dialogueApres(b, "Basculer de pool")
        // The dialog lists the current order and marks the disabled backup pool.
        assertTrue(shadowOf(d).message.toString().contains("Ordre actuel :\n1. solo.pool.lan:3333\n2. backup.pool.lan:4333  (désactivé)"))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        attendre { toast() == "pool basculé" }
        // After confirmation the backup comes first and both pools are enabled.
        assertEquals(listOf("stratum+tcp://backup.pool.lan:4333" to true, "stratum+tcp://solo.pool.lan:3333" to true),
            braiins.pools.map { it.url to it.enabled })
    }

    @Test
    fun affiner_écrit_les_réglages_changés_les_journalise_et_arme_le_retour() {
        val bitaxe = mineur(Firmware.AXEOS)
        parc(bitaxe)
        modeReel()
        val a = ouvrir(bitaxe)
        attendre { "Affiner : fréquence · tension · ventilation" in ecran(a) }
        val d = dialogueApres(a, "Affiner : fréquence · tension · ventilation")
        // The dialog holds three sliders: frequency, voltage and fan, in that order.
        val (frequence, tension, ventilo) = vues(d.window!!.decorView, SeekBar::class.java)
        assertEquals(listOf(90, 150, 60), listOf(frequence.progress, tension.progress, ventilo.progress))
        assertEquals(400, frequence.max)
        // Progress 150 is written as frequency 550, an offset of 400; the toast echoes a body
        // holding only the changed key.
        frequence.progress = 150
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        attendre { toast() == "appliqué (HTTP 200)\n{\"frequency\":550}" }
        assertEquals(550, bitaxe.reglages.getInt("frequency"))
        assertEquals("RÉGLAGES Bitaxe 601", Controles.journal(a).first().optString("action"))
        // Applying settings arms the automatic rollback, stored under retour_auto.
        assertTrue(a.getSharedPreferences("widget_mineurs", 0).contains("retour_auto"))
    }

    @Test
    fun une_machine_réglée_qui_surchauffe_revient_d_elle_même_à_l_état_précédent() {
        val bitaxe = mineur(Firmware.AXEOS)
        parc(bitaxe)
        modeReel()
        // Applies 575 with 490 as the state to return to, and the final true arms the rollback.
        Controles.appliquerReglages(ctx, bitaxe.ip, bitaxe.nom, JSONObject().put("frequency", 575),
            JSONObject().put("frequency", 490), true)
        // At 85 °C the armed rollback fires as soon as the control screen opens, restoring 490.
        bitaxe.temperature = 85.0
        ouvrir()
        attendre { toast() == "Retour arrière appliqué sur Bitaxe 601 (température 85 °C)" }
        assertEquals(490, bitaxe.reglages.getInt("frequency"))
    }

    @Test
    fun un_retour_arrière_qui_n_atteint_pas_la_machine_le_dit_et_reste_armé() {
        val bitaxe = mineur(Firmware.AXEOS)
        val agr = agregateur(bitaxe)
        parc(bitaxe)
        modeReel()
        Controles.appliquerReglages(ctx, bitaxe.ip, bitaxe.nom, JSONObject().put("frequency", 575),
            JSONObject().put("frequency", 490), true)
        // L'agrégateur l'a vue à 85 °C, puis elle s'est tue.
        bitaxe.temperature = 85.0
        // The aggregator records the hot reading, then the miner stops answering, so the rollback
        // is triggered but its write cannot reach the machine.
        agr.echantillonner()
        bitaxe.arreter()
        MinersApi.setUrl(ctx, agr.adresse)
        ouvrir()
        attendre { toast().startsWith("Retour arrière") }
        assertEquals("Retour arrière impossible sur Bitaxe 601 (température 85 °C) — injoignable (${bitaxe.ip})", toast())
        // The retour_auto key is kept after the failed attempt.
        assertTrue(ctx.getSharedPreferences("widget_mineurs", 0).contains("retour_auto"))
    }

    @Test
    fun annuler_rejoue_l_état_d_avant_le_dernier_réglage() {
        val bitaxe = mineur(Firmware.AXEOS)
        parc(bitaxe)
        modeReel()
        // The second object, which carries ip and nom as well as the old fan speed, is what the
        // undo button replays.
        Controles.appliquerReglages(ctx, bitaxe.ip, bitaxe.nom, JSONObject().put("fanspeed", 90),
            JSONObject().put("ip", bitaxe.ip).put("nom", bitaxe.nom).put("fanspeed", 60), false)
        assertEquals(90, bitaxe.reglages.getInt("fanspeed"))
        val a = ouvrir()
        attendre { "↩  Annuler la dernière modification" in ecran(a) }
        vue(a, "↩  Annuler la dernière modification").performClick()
        attendre { toast() == "appliqué (HTTP 200)" }
        assertEquals(60, bitaxe.reglages.getInt("fanspeed"))
        // The undo is journaled as its own ANNULATION entry, placed first.
        assertEquals("ANNULATION Bitaxe 601", Controles.journal(a).first().optString("action"))
    }

    @Test
    fun les_identifiants_braiins_sont_testés_gardés_chiffrés_puis_oubliés() {
        val braiins = mineur(Firmware.BRAIINS).apply { signaler("Ventilateur 2 bloqué") }
        parc(braiins)
        val a = ouvrir(braiins)
        attendre { "Identifiants Braiins" in ecran(a) }
        vue(a, "Identifiants Braiins").performClick()
        // Fifty milliseconds of scheduler time let the credentials dialog appear before it is
        // fetched.
        avancer(50)
        val d = dialogue()
        val (utilisateur, motDePasse) = vues(d.window!!.decorView, EditText::class.java)
        // The user field comes prefilled with root.
        assertEquals("root", utilisateur.text.toString())
        motDePasse.setText("faux")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        attendre { toast() == "identifiants refusés" }
        // A refused login keeps the dialog open and stores nothing.
        assertTrue(d.isShowing)
        assertEquals(null, Coffre.lire(a, braiins.ip))
        motDePasse.setText("secret")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        attendre { toast() == "Accepté par la machine — enregistré" }
        assertEquals(Coffre.Identifiants("root", "secret"), Coffre.lire(a, braiins.ip))
        // Only ciphertext reaches the shared preferences, and the plain password appears in none
        // of their values.
        assertFalse("secret" in a.getSharedPreferences("widget_mineurs", 0).all.values.joinToString())

        attendre { "Pourquoi il s'arrête ?" in ecran(a) }
        // With credentials stored, the diagnosis dialog ends with the fault the miner reported,
        // after a · separator.
        assertTrue(shadowOf(dialogueApres(a, "Pourquoi il s'arrête ?")).message.toString().endsWith(" · Ventilateur 2 bloqué"))

        // Once credentials are saved the button reads Identifiants ✓, and its dialog's neutral
        // button deletes them.
        vue(a, "Identifiants ✓").performClick()
        dialogue().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        attendre { toast() == "Identifiants supprimés" }
        assertEquals(null, Coffre.lire(a, braiins.ip))
    }
}
