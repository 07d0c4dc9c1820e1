/*
 * The background watch ("veille"). While it is on, a one-shot alarm every ten minutes, re-armed
 * after each check as the widget does with its own, wakes the Releve receiver. Each check runs off
 * the main thread: it collects the fleet without scanning the network, caches the result as the
 * widget does, and judges each miner as the dashboard does, with the saved alert thresholds: a
 * miner online at the previous check and gone now has dropped, one online with a diagnostic is in
 * alarm. Each miner that enters an alarm is named with it in a notification on the "Alertes du
 * parc" channel, and is told again only once it has come back to health.
 */
package com.zenvatia.widgetmineurs

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject

/**
 * Veille : relevés périodiques en arrière-plan, alerte si un mineur décroche ou passe un seuil.
 */
object Surveillance {

    private const val PREFS = "widget_mineurs"
    private const val CLE_ACTIF = "veille_active"
    /** Mineurs en ligne au relevé précédent : { id: nom }. */
    private const val CLE_EN_LIGNE = "veille_en_ligne"
    /** Mineurs dont l'alarme a été dite, jusqu'à leur retour en bonne santé : { id: true }. */
    private const val CLE_DITES = "veille_alarmes_dites"
    private const val CANAL = "alertes_parc"
    private const val PERIODE_MS = 600_000L

    fun actif(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CLE_ACTIF, false)

    /** Allume ou éteint la veille ; un nouveau départ oublie les mineurs du relevé précédent. */
    fun basculer(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(CLE_ACTIF, on).remove(CLE_EN_LIGNE).remove(CLE_DITES).apply()
        if (on) planifier(ctx)
        else (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(reveil(ctx))
    }

    /** Arme le prochain relevé si la veille est active ; rappelée, elle remplace le réveil en place. */
    fun planifier(ctx: Context) {
        if (!actif(ctx)) return
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + PERIODE_MS, reveil(ctx))
        } catch (_: Exception) { /* alarme refusée : ignorée */ }
    }

    private fun reveil(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 9, Intent(ctx, Releve::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun notificationsAutorisees(ctx: Context): Boolean {
        if (!(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /** Un relevé, sur un fil de travail. */
    private fun verifier(ctx: Context) {
        val json = Collecte.obtenir(ctx, permettreBalayage = false) ?: return
        MinersApi.cache(ctx, json)
        Dialogue.charger(ctx)
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val avant = try { JSONObject(prefs.getString(CLE_EN_LIGNE, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        val dites = try { JSONObject(prefs.getString(CLE_DITES, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        val enLigne = JSONObject()
        // { id: "nom — alarme" } de chaque mineur en alarme à ce relevé.
        val alarmes = JSONObject()
        json.optJSONArray("mineurs")?.let { arr ->
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                if (!m.optBoolean("online", false)) continue
                val nom = m.optString("nom", m.optString("id"))
                enLigne.put(m.optString("id"), nom)
                Dialogue.diagnostic(m)?.let { alarmes.put(m.optString("id"), "$nom — $it") }
            }
        }
        // Only the miners online now are kept, so a miner that stays down has not dropped again.
        avant.keys().forEach { if (!enLigne.has(it)) alarmes.put(it, "${avant.optString(it)} ne répond plus") }
        val neuves = alarmes.keys().asSequence().filterNot { dites.has(it) }.map { alarmes.getString(it) }.toList()
        // A miner online with no alarm is healthy again; one still down stays told.
        enLigne.keys().forEach { if (!alarmes.has(it)) dites.remove(it) }
        alarmes.keys().forEach { dites.put(it, true) }
        prefs.edit().putString(CLE_EN_LIGNE, enLigne.toString()).putString(CLE_DITES, dites.toString()).apply()
        if (neuves.isNotEmpty()) alerter(ctx, neuves)
    }

    private fun alerter(ctx: Context, alertes: List<String>) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CANAL, Tr.t("Alertes du parc"), NotificationManager.IMPORTANCE_HIGH))
        val ouvrir = PendingIntent.getActivity(ctx, 0, Intent(ctx, DetailActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(Tr.t("Alertes du parc"))
            .setContentText(Tr.t(alertes.joinToString(" · ")))
            .setContentIntent(ouvrir)
            .setAutoCancel(true)
            .build()
        nm.notify(1, n)
    }

    /** Reçoit le réveil : relevé hors du fil principal, puis réarme. */
    class Releve : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val app = ctx.applicationContext
            if (!actif(app)) return
            val fin = goAsync()
            Thread {
                try { verifier(app) } finally { planifier(app); fin.finish() }
            }.start()
        }
    }
}
