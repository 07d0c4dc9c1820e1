/*
 * Builds the fleet status JSON that the widget bar renders. It first asks MinersApi and, only when
 * that returns nothing, falls back to a saved or freshly scanned miner list and queries each miner
 * directly. cgminer miners are read over a raw socket (summary, then stats, then pools), with
 * Braiins measurements merged in when credentials exist; every other type is read from the AxeOS
 * HTTP endpoint. Each direct run reads and rewrites two SharedPreferences entries: the last seen
 * state per miner id, which fills in offline entries, and a bounded hashrate history. All queries
 * are blocking network I/O.
 */
package com.zenvatia.widgetmineurs

import android.content.Context
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collecte directe par le widget : interroge chaque mineur (cgminer, complété par l'API
 * Braiins, sinon AxeOS en HTTP) et fabrique la structure JSON attendue par le rendu de la barre.
 *
 * État & historique persistés dans SharedPreferences (clés "etat_direct", "hist_direct").
 */
object Collecte {

    private const val PREFS = "widget_mineurs"
    private const val CLE_ETAT = "etat_direct"
    private const val CLE_HIST = "hist_direct"
    /**
     * Each miner's history keeps only the latest 90 ths readings, and older ones are dropped on
     * every write.
     */
    private const val TAILLE_HIST = 90

    /**
     * Source de données :
     *   1) MinersApi.
     *   2) Secours : Decouverte + interrogation directe, uniquement si l'API ne renvoie rien.
     */
    fun obtenir(ctx: Context, forcerBalayage: Boolean = false, permettreBalayage: Boolean = true): JSONObject? {
        // Any non-null API result is returned as is, so the scan, the direct queries and the saved
        // state and history only come into play when it yields null.
        MinersApi.fetch(ctx, 3500)?.let { return it }

        // Secours direct : découverte + interrogation
        var parc = Decouverte.charger(ctx)
        // A scan runs only when it is allowed and either no fleet is saved or a rescan is forced;
        // an empty scan result leaves the saved list in place.
        if (permettreBalayage && (parc.isEmpty() || forcerBalayage)) {
            val p = Decouverte.scanner()
            if (p.isNotEmpty()) { Decouverte.enregistrer(ctx, p); parc = p }
        }
        // null means there is no data at all: the API gave nothing and no miner is known.
        return if (parc.isNotEmpty()) interroger(ctx, parc) else null
    }

    /** Interroge la flotte et fabrique la structure attendue par le renderer de la barre. */
    private fun interroger(ctx: Context, parc: List<Decouverte.Mineur>): JSONObject {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing or unparsable stored JSON becomes an empty object, so a first run starts with no
        // previous state and an empty history.
        val etatPrec = try { JSONObject(prefs.getString(CLE_ETAT, "{}") ?: "{}") }
            catch (_: Exception) { JSONObject() }
        val hist = try { JSONObject(prefs.getString(CLE_HIST, "{}") ?: "{}") }
            catch (_: Exception) { JSONObject() }

        val listeOut = JSONArray()
        val etatNouveau = JSONObject()
        // Unix seconds, written as vu_a into the saved state of each miner online now, and into
        // the output as genere.
        val maintenant = System.currentTimeMillis() / 1000

        var enLigne = 0
        var totalThs = 0.0
        var totalWatts = 0.0

        for (m in parc) {
            val t = if (m.type == "cgminer") {
                val base = cgminer(m)
                // The Braiins extras are fetched only when the summary reported MHS 5s, which is
                // how cgminer sets this firmware label, and only when Coffre returns credentials
                // for this IP; extra keys overwrite base keys of the same name.
                if (base != null && base.optString("firmware") == "Braiins OS") {
                    val creds = Coffre.lire(ctx, m.ip)
                    if (creds != null) {
                        val extra = Braiins.mesures(m.ip, creds)
                        val keys = extra.keys()
                        while (keys.hasNext()) { val k = keys.next(); base.put(k, extra.get(k)) }
                    }
                }
                base
            } else {
                axeos(m)
            }

            val o = JSONObject()
            o.put("id", m.id); o.put("nom", m.nom); o.put("ip", m.ip); o.put("type", m.type)
            if (t != null) {
                o.put("online", true)
                val keys = t.keys(); while (keys.hasNext()) { val k = keys.next(); o.put(k, t.get(k)) }
                o.put("vu_s", 0)
                totalThs += t.optDouble("ths", 0.0)
                totalWatts += t.optDouble("watts", 0.0)
                enLigne++
                // Historique du hashrate (borné)
                val h = hist.optJSONArray(m.id) ?: JSONArray()
                h.put(t.optDouble("ths", 0.0))
                val debut = (h.length() - TAILLE_HIST).coerceAtLeast(0)
                val hc = JSONArray(); for (i in debut until h.length()) hc.put(h.optDouble(i))
                hist.put(m.id, hc)
            } else {
                // Hors ligne : on repart du dernier relevé connu
                val prec = etatPrec.optJSONObject(m.id)
                o.put("online", false)
                if (prec != null) {
                    for (k in listOf("ths", "temp_c", "watts", "acc", "rej",
                                     "best_session", "best_all")) {
                        if (prec.has(k)) o.put(k, prec.get(k))
                    }
                    // An offline entry keeps the vu_a of the last run that saw the miner online,
                    // so this counts seconds since then; a missing vu_a gives 0.
                    o.put("vu_s", (maintenant - prec.optLong("vu_a", maintenant)).toInt())
                } else {
                    o.put("vu_s", 0)
                }
            }
            // Mémorise l'état "vu" (avec vu_a) pour un éventuel futur relevé hors ligne ; hors
            // ligne, vu_a reste l'heure du dernier relevé en ligne (maintenant - vu_s).
            val vu = JSONObject(o.toString()); vu.put("vu_a", maintenant - o.optLong("vu_s"))
            etatNouveau.put(m.id, vu)
            listeOut.put(o)
        }

        // apply() writes in the background. The state is rebuilt from the current fleet only, so
        // miners that drop out of parc lose their saved state, while history keeps the ids it
        // already had.
        prefs.edit()
            .putString(CLE_ETAT, etatNouveau.toString())
            .putString(CLE_HIST, hist.toString())
            .apply()

        val out = JSONObject()
        out.put("genere", maintenant)
        out.put("source", "direct")
        // Rounded to two decimals, for example 12.3456 becomes 12.35.
        out.put("total_ths", Math.round(totalThs * 100.0) / 100.0)
        // A total of zero, meaning no miner reported watts, is emitted as JSON null rather than 0.
        out.put("total_watts", if (totalWatts > 0) Math.round(totalWatts) else JSONObject.NULL)
        out.put("en_ligne", enLigne)
        out.put("parc", parc.size)
        out.put("mineurs", listeOut)
        out.put("historique", hist)
        return out
    }

    // ---------------- cgminer ----------------

    private fun requeteCgminer(m: Decouverte.Mineur, commande: String, multi: Boolean): JSONObject? {
        val s = Socket()
        return try {
            // The timeouts are 900 ms to connect and 1200 ms per read. readText waits until the
            // miner closes the socket, so a miner that keeps the connection open times out, and
            // that exception becomes null.
            s.connect(InetSocketAddress(m.ip, m.port), 900)
            s.soTimeout = 1200
            s.getOutputStream().write("""{"command":"$commande"}""".toByteArray())
            val rep = s.getInputStream().bufferedReader().readText()
            // on coupe la réponse au dernier }
            val fin = rep.lastIndexOf('}')
            if (fin < 0) return null
            val j = JSONObject(rep.substring(0, fin + 1))
            // The first section found among SUMMARY, STATS and POOLS is used; a reply with none of
            // them yields null.
            val cle = listOf("SUMMARY", "STATS", "POOLS").firstOrNull { j.has(it) } ?: return null
            val arr = j.optJSONArray(cle) ?: return null
            // Entries are merged in array order, so a later entry overwrites duplicate keys from
            // an earlier one.
            if (multi) {
                // pour STATS : on fusionne les entrées (temp_chip1, fan1..., chain_consumption*)
                val out = JSONObject()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val keys = o.keys(); while (keys.hasNext()) { val k = keys.next(); out.put(k, o.get(k)) }
                }
                out
            } else arr.optJSONObject(0)
        } catch (_: Exception) {
            null
        } finally {
            // The socket is closed on every path, early returns included.
            try { s.close() } catch (_: Exception) {}
        }
    }

    private fun cgminer(m: Decouverte.Mineur): JSONObject? {
        val sum = requeteCgminer(m, "summary", false) ?: return null
        // Both branches convert to TH/s: an MHS 5s of 14000000 gives 14.0, and a GHS 5s of 95000
        // gives 95.0. A summary with neither key gives 0.0, yet the miner still counts as online.
        val ths: Double = when {
            sum.has("MHS 5s") -> sum.optDouble("MHS 5s") / 1e6   // Braiins
            sum.has("GHS 5s") -> sum.optDouble("GHS 5s") / 1e3   // Vnish
            else              -> 0.0
        }
        val out = JSONObject()
        out.put("ths", Math.round(ths * 100.0) / 100.0)
        out.put("acc", sum.optInt("Accepted"))
        out.put("rej", sum.optInt("Rejected"))
        out.put("hw", sum.optInt("Hardware Errors"))
        out.put("best_session", sum.optDouble("Best Share", 0.0))
        out.put("uptime_s", sum.optLong("Elapsed"))
        // The label depends only on which hashrate key is present, and interroger uses it to
        // decide on the Braiins merge.
        out.put("firmware", if (sum.has("MHS 5s")) "Braiins OS" else "Vnish")

        val st = requeteCgminer(m, "stats", true)
        if (st != null) {
            // Température la plus haute (chaînes "66-70-69-69" → max)
            val tc = st.optString("temp_chip1", "")
            // "66-70-69-69" gives 70.0. A blank value or "-" falls back to temp1, but only when
            // temp1 is positive.
            if (tc.isNotBlank() && tc != "-") {
                tc.split("-").mapNotNull { it.toDoubleOrNull() }.maxOrNull()?.let {
                    if (it > 0) out.put("temp_c", Math.round(it * 10.0) / 10.0)
                }
            } else if (st.optDouble("temp1", 0.0) > 0) {
                out.put("temp_c", st.optDouble("temp1"))
            }
            val fans = listOf("fan1", "fan2", "fan3", "fan4")
                .map { st.optDouble(it, 0.0) }.filter { it > 0 }
            // The fan speed is the highest positive value among fan1 to fan4; zero readings are
            // treated as absent.
            if (fans.isNotEmpty()) out.put("fan_rpm", fans.maxOrNull()!!.toInt())
            // Watts = somme des consommations par chaîne (clés chain_consumption1..3)
            var w = 0.0
            for (i in 1..3) w += st.optDouble("chain_consumption$i", 0.0)
            // Chains at 1100, 1098 and 1102 give 3300.0; absent chains count as 0, and a total of
            // zero leaves watts unset.
            if (w > 0) out.put("watts", Math.round(w * 10.0) / 10.0)
            val url = st.optString("URL", "")
            // This URL is replaced below whenever the pools reply lists a non-devfee entry.
            if (url.isNotBlank()) out.put("pool", url)
        }

        // Pools (hors devfee) : le pool principal = le premier de la liste ; le secours = les
        // autres pools → « disponible » si l'un d'eux est vivant, sinon « désactivé ».
        val pools = Dialogue.socketCgminer(m.ip, m.port, """{"command":"pools"}""")
        // Pools come from a separate connection, and any devfee URL is filtered out,
        // case-insensitively, before the principal is picked.
        if (pools != null) pools.optJSONArray("POOLS")?.let { arr ->
            val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filterNot { it.optString("URL").contains("devfee", true) }
            if (list.isNotEmpty()) {
                val principal = list.first()
                out.put("pool", principal.optString("URL")
                    .removePrefix("stratum+tcp://").removePrefix("stratum+ssl://"))
                // The pool counts as alive if any listed pool is Alive with Stratum Active, or if
                // the principal alone is Alive, even without an active stratum.
                val vivant = list.any { it.optString("Status") == "Alive" && it.optBoolean("Stratum Active") }
                    || principal.optString("Status") == "Alive"
                out.put("pool_etat", if (vivant) "vivant" else "mort")
                val autres = list.drop(1)
                // A single pool gives "absent"; a principal plus one Dead backup gives
                // "désactivé".
                out.put("secours", when {
                    autres.isEmpty() -> "absent"
                    autres.any { it.optString("Status") == "Alive" } -> "disponible"
                    else -> "désactivé"
                })
            }
        }
        return out
    }

    // ---------------- AxeOS (HTTP 80) ----------------

    private fun axeos(m: Decouverte.Mineur): JSONObject? {
        var c: HttpURLConnection? = null
        return try {
            val conn = URL("http://${m.ip}/api/system/info").openConnection() as HttpURLConnection
            c = conn
            conn.connectTimeout = 900; conn.readTimeout = 1200; conn.requestMethod = "GET"
            // Any status other than 200 returns null, so the miner is reported offline.
            if (conn.responseCode != 200) return null
            val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val out = JSONObject()
            // hashRate is divided by 1000 and rounded to two decimals, so 1200 becomes 1.2.
            out.put("ths", Math.round((j.optDouble("hashRate", 0.0) / 1000.0) * 100.0) / 100.0)
            out.put("temp_c", Math.round(j.optDouble("temp", 0.0) * 10.0) / 10.0)
            out.put("watts", Math.round(j.optDouble("power", 0.0) * 10.0) / 10.0)
            out.put("acc", j.optInt("sharesAccepted"))
            out.put("rej", j.optInt("sharesRejected"))
            out.put("best_session", nombre(j.opt("bestSessionDiff")))
            out.put("best_all", nombre(j.opt("bestDiff")))
            out.put("attendu_ths", Math.round((j.optDouble("expectedHashrate", 0.0) / 1000.0) * 100.0) / 100.0)
            out.put("uptime_s", j.optLong("uptimeSeconds"))
            // The version string is cut to its first 18 characters.
            out.put("firmware", j.optString("version", "").take(18))
            out.put("pool", j.optString("stratumURL", ""))
            out
        } catch (_: Exception) {
            null
        } finally {
            // disconnect runs on every path, and c stays null if the connection was never opened.
            try { c?.disconnect() } catch (_: Exception) {}
        }
    }

    /** Convertit "123k" / "1.2M" / "3G" / "2T" en nombre (champs AxeOS fournis en chaîne). */
    private fun nombre(v: Any?): Double {
        if (v is Number) return v.toDouble()
        if (v is String) {
            val s = v.trim()
            // Only k is accepted in both cases; a lowercase m, g or t is not a multiplier, so
            // "1.2m" parses to 0.0.
            val mult = when (s.lastOrNull()) {
                'k', 'K' -> 1e3; 'M' -> 1e6; 'G' -> 1e9; 'T' -> 1e12; else -> 1.0
            }
            // "1.2M" gives 1.2 × 1e6 = 1200000.0, and "abcK" gives 0.0 because its prefix does not
            // parse.
            return if (mult != 1.0) (s.dropLast(1).toDoubleOrNull() ?: 0.0) * mult
            else s.toDoubleOrNull() ?: 0.0
        }
        // null and any other type give 0.0.
        return 0.0
    }
}
