/*
 * Turns a machine's JSON status into a short alert label and a color, and runs one-shot cgminer
 * socket requests. diagnostic runs its checks in a fixed order (offline, temperature, dead pool,
 * zero hashrate, low hashrate ratio, reject ratio, stopped fan) and returns the first one that
 * fires. The thresholds are shared object state that charger overwrites from Reglages, so the
 * defaults apply until charger has been called. teinte derives its color from diagnostic.
 */
package com.zenvatia.widgetmineurs

import android.content.Context

import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

/**
 * Outils de dialogue avec les mineurs : socket cgminer, diagnostic
 * et traducteur de silence.
 */
object Dialogue {
    // Seuils d'alerte, chargés depuis les réglages par charger()
    private var tempMax = 75.0
    private var debitMin = 0.5
    private var rejetMax = 0.02

    fun charger(ctx: Context) {
        tempMax = Reglages.tempAlerte(ctx)
        debitMin = Reglages.debitMin(ctx)
        rejetMax = Reglages.rejetMax(ctx)
    }

    /** Durée de silence -> phrase humaine, sans artifice. */
    fun silence(secondes: Int): String = when {
        // Integer division truncates: 89 gives "89 s", 5399 gives "89 min", 172799 gives "47 h",
        // and 172800 gives "2 j".
        secondes < 90 -> "muet depuis $secondes s"
        secondes < 5400 -> "muet depuis ${secondes / 60} min"
        secondes < 172800 -> "muet depuis ${secondes / 3600} h"
        else -> "muet depuis ${secondes / 86400} j"
    }

    /** Diagnostic d'une machine. null = en bonne santé. */
    fun diagnostic(m: JSONObject): String? {
        if (!m.optBoolean("online", false)) {
            val vu = m.optInt("vu_s", 0)
            // A missing or zero vu_s means no last-seen time, so the label is "injoignable".
            return if (vu > 0) silence(vu) else "injoignable"
        }
        val temp = m.optDouble("temp_c", 0.0)
        if (temp >= tempMax) return "CHAUD ${MinersApi.entier(temp)} °C"
        if (m.optString("pool_etat") == "mort") {
            return when (m.optString("secours")) {
                "désactivé" -> "POOL MORT · SECOURS OFF"
                "absent" -> "POOL MORT · SANS SECOURS"
                else -> "POOL MORT"
            }
        }
        val ths = m.optDouble("ths", 0.0)
        if (ths <= 0.0) return "0 TH/S — POOL ?"
        val attendu = m.optDouble("attendu_ths", 0.0)
        // With attendu 10 and debitMin 0.5, a hashrate of 4 gives "40 % DU DÉBIT ATTENDU", while 5
        // passes; a zero expected rate skips this check.
        if (attendu > 0.0 && ths < attendu * debitMin)
            return "${(ths / attendu * 100).toInt()} % DU DÉBIT ATTENDU"
        val acc = m.optInt("acc", 0)
        val rej = m.optInt("rej", 0)
        val total = acc + rej
        // Applies only above 20 shares: acc 95 and rej 5 gives 0.05 > 0.02, so the label is "5
        // REJETÉES".
        if (total > 20 && rej.toDouble() / total > rejetMax) return "$rej REJETÉES"
        // A status without fan_rpm never raises this alarm.
        if (m.has("fan_rpm") && m.optInt("fan_rpm", 0) == 0) return "VENTILO À L'ARRÊT"
        return null
    }

    /**
     * Couleur d'une machine : orange si hors ligne ou en alarme, vert sinon.
     */
    fun teinte(m: JSONObject): Int {
        if (!m.optBoolean("online", false)) return Ui.AMBRE
        // Offline machines and machines with any diagnostic get the same color.
        return if (diagnostic(m) != null) Ui.AMBRE else Ui.VERT
    }

    /** Une transaction cgminer sur un socket frais, robuste aux réponses partielles. */
    fun socketCgminer(ip: String, port: Int, payload: String, timeoutMs: Int = 2500): JSONObject? {
        var s: Socket? = null
        return try {
            // The same timeout bounds both the connect and each read.
            s = Socket().apply { connect(InetSocketAddress(ip, port), timeoutMs); soTimeout = timeoutMs }
            s.getOutputStream().write(payload.toByteArray())
            val raw = s.getInputStream().bufferedReader().readText()
            val i = raw.lastIndexOf('}')
            // As in the discovery probe, text after the last closing brace is discarded, and a
            // reply with no brace yields null.
            if (i < 0) null else JSONObject(raw.substring(0, i + 1))
        } catch (_: Exception) {
            null
        } finally {
            try { s?.close() } catch (_: Exception) {}
        }
    }
}
