/*
 * Checks, under Robolectric, the watch mode started from the detail screen: the button that turns
 * it on, the alarm-driven reading that reschedules itself, one notification per heat crossing or
 * dropout, and turning it off again. The helper sonner fires the scheduled Releve alarm and
 * returns once a different alarm object has been scheduled, which is how the test knows a reading
 * has finished before it checks notifications.
 */
package com.zenvatia.widgetmineurs

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import com.zenvatia.widgetmineurs.stubs.MineurFactice.Firmware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class VeilleTest : Banc() {

    private val alarmes get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * Returns null both when no alarm targets Surveillance.Releve and when more than one does,
     * because singleOrNull returns null in either case.
     */
    private fun releve(am: ShadowAlarmManager) =
        am.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.component?.className == Surveillance.Releve::class.java.name }

    /** Le réveil sonne ; le relevé fini, la veille se réarme. */
    private fun sonner() {
        val am = alarmes
        val avant = releve(am)!!
        am.fireAlarm(avant)
        // The new alarm is compared by identity, so the wait ends only once the finished reading
        // has scheduled a fresh alarm, not while the fired one is still listed.
        attendre { releve(am).let { it != null && it !== avant } }
    }

    @Test
    fun la_veille_alerte_une_fois_quand_un_mineur_passe_un_seuil_ou_décroche_et_s_éteint() {
        val bitaxe = mineur(Firmware.AXEOS)
        val antminer = mineur(Firmware.VNISH)
        parc(bitaxe, antminer)
        Reglages.enregistrer(ctx, 68.0, 0.5, 0.02)
        val a = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        // The total is 0.98 TH/s from the Bitaxe (490 MHz × 2 / 1000) plus the Antminer's nominal
        // 95, giving 95,98 with a French decimal comma.
        attendre { "95,98 TH/s" in ecran(a) }

        vue(a, "Activer la veille").performClick()
        assertEquals("Veille activée — alerte si un mineur décroche", toast())
        assertTrue(Surveillance.actif(a))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        val id = poserWidget()
        assertTrue(texteWidget(id, R.id.foot_txt).endsWith(" · ⚡veille"))

        sonner()
        // The first reading with every machine normal must post nothing.
        assertTrue(notifications.allNotifications.isEmpty())
        antminer.temperature = 71.0
        sonner()
        assertEquals("Antminer · Vnish — CHAUD 71 °C", shadowOf(notifications.allNotifications.single()).contentText)
        // Notifications are cleared so the next reading is judged only on what it posts itself.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        sonner()
        assertTrue("une seule alerte tant qu'il reste chaud", notifications.allNotifications.isEmpty())
        bitaxe.arreter()
        sonner()
        val alerte = notifications.allNotifications.single()
        assertEquals("Bitaxe 601 ne répond plus", shadowOf(alerte).contentText)
        assertEquals(R.drawable.ic_notif, alerte.smallIcon.resId)
        assertEquals("Alertes du parc", ctx.getSystemService(NotificationManager::class.java).getNotificationChannel(alerte.channelId).name)
        assertEquals(DetailActivity::class.java.name,
            shadowOf(alerte.contentIntent).savedIntent.component!!.className)
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        sonner()
        assertTrue("une seule alerte par décrochage", notifications.allNotifications.isEmpty())

        vue(a, "⚡ Veille active").performClick()
        assertEquals("Veille désactivée", toast())
        assertFalse(Surveillance.actif(a))
        // After the watch is turned off, no Releve alarm should remain scheduled.
        assertEquals(null, releve(alarmes))
    }
}
