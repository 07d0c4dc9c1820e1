/*
 * Stand-in for the aggregator server (outside this project) whose address the dashboard's Source
 * field names. It follows a fleet over time: each echantillonner reads the stand-in miners it was
 * given (a stopped one counts as silent), or a test hands it readings with enregistrer. From the
 * samples it keeps, it serves over HTTP:
 * - /miners.json: the latest fleet, its totals and each miner's recent TH/s;
 * - /historique.json?periode=6h|24h|7j&points=N: the fleet total and each miner's TH/s averaged in
 *   N buckets over the period, null where no sample fell;
 * - /evenements.json?depuis=S: the events after S, derived from the changes between samples
 *   (shares, rejects, records, restarts, a miner falling silent or coming back).
 */
package com.zenvatia.widgetmineurs.stubs

import com.zenvatia.widgetmineurs.stubs.ServeurHttp.Reponse
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Agregateur(ip: String, port: Int, private val mineurs: List<MineurFactice> = emptyList()) {

    val adresse = "http://$ip:$port/miners.json"

    /** (horodatage en s, relevés de ce passage). */
    private val echantillons = mutableListOf<Pair<Long, List<JSONObject>>>()
    private val evenements = mutableListOf<JSONObject>()
    /** Dernier relevé en ligne de chaque machine, et son heure. */
    private val vus = HashMap<String, Pair<Long, JSONObject>>()

    private val serveur = ServeurHttp(ip, port) { r ->
        when (r.chemin) {
            "/miners.json" -> Reponse(200, parc().toString())
            "/historique.json" -> Reponse(200, historique(r.params["periode"] ?: "24h", r.params["points"]?.toIntOrNull() ?: 144).toString())
            "/evenements.json" -> Reponse(200, JSONObject().put("evenements", JSONArray().apply {
                val depuis = r.params["depuis"]?.toDoubleOrNull() ?: 0.0
                synchronized(this@Agregateur) { evenements.filter { it.getDouble("ts") > depuis }.forEach { put(it) } }
            }).toString())
            else -> Reponse(404, "Not found")
        }
    }

    fun arreter() = serveur.arreter()

    /** Un passage sur les machines suivies. */
    fun echantillonner(ts: Long = System.currentTimeMillis() / 1000) = enregistrer(ts, mineurs.map {
        if (enLigne(it)) it.releve()
        else JSONObject().put("id", it.id).put("nom", it.nom).put("ip", it.ip).put("online", false)
    })

    /** Joignable = son port répond. */
    private fun enLigne(m: MineurFactice) = try {
        java.net.Socket().use { it.connect(java.net.InetSocketAddress(m.ip, m.port), 500) }
        true
    } catch (_: Exception) { false }

    /** Des relevés au format de miners.json (id, nom, online, ths, acc, rej, best_session…). */
    @Synchronized fun enregistrer(ts: Long, releves: List<JSONObject>) {
        for (m in releves) {
            val id = m.getString("id")
            val avant = echantillons.lastOrNull()?.second?.firstOrNull { it.getString("id") == id }
            val evt = { type: String -> JSONObject().put("ts", ts.toDouble()).put("nom", m.optString("nom", id)).put("type", type) }
            if (avant != null) when {
                avant.optBoolean("online") && !m.optBoolean("online") -> evenements += evt("silence").put("texte", "ne répond plus")
                !avant.optBoolean("online") && m.optBoolean("online") -> evenements += evt("retour").put("texte", "répond de nouveau")
                m.optBoolean("online") -> {
                    if (m.optLong("uptime_s") < avant.optLong("uptime_s"))
                        evenements += evt("redemarrage").put("texte", "minage redémarré (en marche depuis ${m.optLong("uptime_s")} s)")
                    val acc = m.optInt("acc") - avant.optInt("acc"); val rej = m.optInt("rej") - avant.optInt("rej")
                    if (acc > 0 || rej > 0) evenements += evt("shares").put("acc", maxOf(acc, 0)).put("rej", maxOf(rej, 0)).put("ths", m.optDouble("ths"))
                    if (rej > 0) evenements += evt("rejet").put("texte", "$rej share(s) rejetée(s)")
                    if (m.optDouble("best_session") > avant.optDouble("best_session") && avant.optDouble("best_session") > 0)
                        evenements += evt("record").put("texte", "NOUVEAU RECORD · meilleure share " +
                            String.format(Locale.US, "%.3g", m.optDouble("best_session")))
                }
            }
            if (m.optBoolean("online")) vus[id] = ts to m
        }
        echantillons += ts to releves
    }

    @Synchronized private fun parc(): JSONObject {
        val (ts, releves) = echantillons.lastOrNull() ?: (System.currentTimeMillis() / 1000 to emptyList())
        val liste = JSONArray(); var total = 0.0; var watts = 0.0; var enLigne = 0
        val historique = JSONObject()
        for (m in releves) {
            val id = m.getString("id")
            val o = JSONObject(m.toString())
            if (m.optBoolean("online")) {
                enLigne++; total += m.optDouble("ths"); watts += m.optDouble("watts"); o.put("vu_s", 0)
            } else vus[id]?.let { (vu, dernier) ->
                // Silent: its last known figures, and since when.
                for (k in listOf("ths", "temp_c", "watts", "acc", "rej", "best_session", "best_all")) if (dernier.has(k)) o.put(k, dernier.get(k))
                o.put("vu_s", ts - vu)
            }
            liste.put(o)
            historique.put(id, JSONArray(echantillons.takeLast(90).mapNotNull { (_, r) ->
                r.firstOrNull { it.getString("id") == id && it.optBoolean("online") }?.optDouble("ths") }))
        }
        return JSONObject().put("genere", ts).put("source", "agregateur").put("total_ths", Math.round(total * 100) / 100.0)
            .put("total_watts", Math.round(watts)).put("parc", releves.size).put("en_ligne", enLigne)
            .put("mineurs", liste).put("historique", historique)
    }

    @Synchronized private fun historique(periode: String, points: Int): JSONObject {
        val duree = when (periode) { "6h" -> 6 * 3600L; "7j" -> 7 * 86400L; else -> 86400L }
        val fin = System.currentTimeMillis() / 1000
        val debut = fin - duree
        val pas = duree.toDouble() / points
        // Averages of the values that fell in each bucket; null where none did.
        fun courbe(valeur: (List<JSONObject>) -> Double?) = JSONArray().apply {
            val seaux = Array(points) { mutableListOf<Double>() }
            for ((ts, r) in echantillons) {
                val i = ((ts - debut) / pas).toInt()
                if (ts in debut..fin) valeur(r)?.let { seaux[i.coerceAtMost(points - 1)] += it }
            }
            seaux.forEachIndexed { i, s ->
                put(JSONArray().put(debut + (i * pas).toLong()).put(if (s.isEmpty()) JSONObject.NULL else s.average()))
            }
        }
        val ids = echantillons.flatMap { (_, r) -> r.map { it.getString("id") } }.distinct()
        return JSONObject()
            .put("total", courbe { r -> r.filter { it.optBoolean("online") }.takeIf { it.isNotEmpty() }?.sumOf { it.optDouble("ths") } })
            .put("series", JSONObject().apply {
                ids.forEach { id -> put(id, courbe { r -> r.firstOrNull { it.getString("id") == id && it.optBoolean("online") }?.optDouble("ths") }) }
            })
    }
}
