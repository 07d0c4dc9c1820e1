/*
 * Stores a source URL and the last received JSON in the private preferences file "widget_mineurs",
 * fetches that JSON over HTTP, and turns miner figures into display strings. setUrl must run
 * before fetch returns anything; fetch yields a parsed object or null, and cached returns whatever
 * cache last stored. Every number format follows the locale from Tr.
 */
package com.zenvatia.widgetmineurs

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Accès aux données des mineurs : URL de la source, cache du dernier JSON
 * reçu, récupération et formats d'affichage.
 */
object MinersApi {

    private const val PREFS = "widget_mineurs"
    private const val CLE_URL = "url"
    private const val CLE_CACHE = "cache"

    /** Exemple typique, à titre d'aide à la saisie. */
    const val EXEMPLE_URL = "http://192.168.1.10:8792/miners.json"

    /** Seuil « silence », en secondes. */
    const val SILENCE_S = 90L

    /**
     * Gives an empty string when nothing is stored, never null, so urlDefinie and fetch only need
     * a blank test.
     */
    fun url(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLE_URL, "") ?: ""

    fun urlDefinie(ctx: Context): Boolean = url(ctx).isNotBlank()

    /**
     * Trims before saving, so input made only of spaces is stored blank and counts as undefined.
     */
    fun setUrl(ctx: Context, u: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(CLE_URL, u.trim()).apply()
    }

    /** Cache : la dernière réponse reçue. */
    fun cache(ctx: Context, json: JSONObject) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(CLE_CACHE, json.toString()).apply()
    }

    /**
     * Null when nothing is stored, the text is blank, or it fails to parse as a JSON object.
     */
    fun cached(ctx: Context): JSONObject? {
        return try {
            val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(CLE_CACHE, null)
            if (s.isNullOrBlank()) null else JSONObject(s)
        } catch (e: Exception) { null }
    }

    /** Récupère le JSON. Retourne null sans URL ou en cas d'échec. */
    fun fetch(ctx: Context, timeoutMs: Int = 5000): JSONObject? {
        val u = url(ctx)
        if (u.isBlank()) return null
        // Any exception becomes null: a malformed URL, a timeout, an HTTP error status or a body
        // that is not a JSON object.
        return try {
            val conn = URL(u).openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.requestMethod = "GET"
            // The whole body is read into memory before parsing, and use closes the reader.
            val txt = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            JSONObject(txt)
        } catch (e: Exception) { null }
    }

    // Les formats suivent la locale de Tr.
    fun deux(v: Double): String = String.format(Tr.locale(), "%.2f", v)
    /**
     * Grouped thousands with no decimals; non-breaking and narrow spaces become plain spaces, so a
     * French locale gives "1 234 567".
     */
    fun entier(v: Double): String =
        String.format(Tr.locale(), "%,.0f", v).replace('\u00A0', ' ').replace('\u202F', ' ')

    // Difficulté lisible, avec suffixe T/G/M/k et moins de décimales
    // à mesure que le nombre grandit.
    fun diff(v: Double): String {
        // Zero or negative difficulty shows a dash.
        if (v <= 0) return "—"
        // Scales are tried largest first and the first match returns. With a dot-decimal locale,
        // 345e12 gives "345 T", 15.3e6 gives "15.3 M", and 2.5e9 gives "2.50 G".
        for ((échelle, lettre) in listOf(
            1e12 to "T", 1e9 to "G", 1e6 to "M", 1e3 to "k"
        )) {
            if (v >= échelle) {
                val n = v / échelle
                val corps = when {
                    n >= 100 -> String.format(Tr.locale(), "%.0f", n)
                    n >= 10  -> String.format(Tr.locale(), "%.1f", n)
                    else     -> String.format(Tr.locale(), "%.2f", n)
                }
                return "$corps $lettre"
            }
        }
        // Values below 1000 get no suffix.
        return entier(v)
    }

    /** Charge du parc : hashrate en ligne rapporté au hashrate attendu, sinon part des mineurs en ligne. */
    fun chargeParc(arr: JSONArray?, parc: Int, enLigne: Int): Double {
        // A missing "online" counts as online. Expected 100 and 50 TH/s with only the first online
        // at 90 gives 90/150 = 0.6. If total expected capacity is 0.1 or less, the result is
        // enLigne/parc, or 0 when parc is 0.
        var chargeN = 0.0; var capaT = 0.0
        if (arr != null) for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val cap = m.optDouble("attendu_ths", 0.0)
            if (cap > 0) { capaT += cap; if (m.optBoolean("online", true)) chargeN += m.optDouble("ths", 0.0) }
        }
        return if (capaT > 0.1) chargeN / capaT else if (parc > 0) enLigne.toDouble() / parc else 0.0
    }

    /** Puissance totale des mineurs en ligne en W ; « ≈ » si l'une est estimée. */
    fun wattsParc(arr: JSONArray?): String? {
        // Only online miners are counted. Three online with two reporting 1200 and 1300 gives "2
        // 500 W (2/3)" in a French locale, prefixed "≈" if either is estimated.
        var w = 0.0; var n = 0; var estim = false; var enLigne = 0
        if (arr != null) for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            if (!m.optBoolean("online", true)) continue
            enLigne++
            val ww = m.optDouble("watts", 0.0)
            if (ww > 0) { w += ww; n++; if (m.optBoolean("watts_estime")) estim = true }
        }
        // Null when no online miner reports a positive power.
        if (n == 0) return null
        val pref = if (estim) "≈" else ""
        val note = if (n < enLigne) " ($n/$enLigne)" else ""
        return "$pref${entier(w)} W$note"
    }

    /** Récompense de bloc, en dur. */
    fun recompense(): String = String.format(Tr.locale(), "%.3f", 3.125)

    /** Puissance d'un mineur en W ; « ≈ » si estimée. */
    fun watts(m: JSONObject): String =
        (if (m.optBoolean("watts_estime")) "\u2248" else "") +
        entier(m.optDouble("watts", 0.0)) + " W"

    /**
     * Integer division truncates. 5400 s is not below 90 minutes, so it shows "1 h ago".
     */
    fun age(secondes: Long): String {
        return if (secondes < 90) {
            if (Tr.anglais()) "${secondes}s ago" else "il y a ${secondes}s"
        } else if (secondes < 90 * 60) {
            if (Tr.anglais()) "${secondes / 60} min ago" else "il y a ${secondes / 60} min"
        } else if (secondes < 48 * 3600) {
            if (Tr.anglais()) "${secondes / 3600} h ago" else "il y a ${secondes / 3600} h"
        } else {
            if (Tr.anglais()) "${secondes / 86400} d ago" else "il y a ${secondes / 86400} j"
        }
    }
}
