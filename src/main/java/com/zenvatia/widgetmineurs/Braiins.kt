/*
 * Drives the Braiins OS REST API of one miner through Http.envoyer. Every operation except tester
 * first logs in with the given credentials to get a token, then sends that token as-is in the
 * Authorization header for reads (cooling, stats, configuration, errors) or writes (restart, pool
 * group update). Nothing is kept between calls, so each public function pays for its own login.
 * Failures never escape as exceptions: they become a Resultat with ok=false, an empty object or
 * list, or null, depending on the function.
 */
package com.zenvatia.widgetmineurs

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

// API Braiins OS : authentification par jeton, lecture, redémarrage.
object Braiins {

    /**
     * Returns null when the host is unreachable, the status is not 200, the body is not JSON, or
     * the token is missing or blank, because optString yields an empty string that ifBlank turns
     * into null.
     */
    private fun jeton(ip: String, id: Coffre.Identifiants): String? {
        val corps = JSONObject().put("username", id.utilisateur).put("password", id.motDePasse).toString()
        val rep = Http.envoyer(ip, "POST", "/api/v1/auth/login", corps, delaiMs = 6000) ?: return null
        if (rep.code != 200) return null
        return try {
            JSONObject(rep.corps).optString("token").ifBlank { null }
        } catch (e: Exception) { null }
    }

    // Test d'identifiants : on juge au statut HTTP du login.
    fun tester(ip: String, id: Coffre.Identifiants): Resultat {
        // This repeats the login request rather than calling jeton, so that it can tell refused
        // credentials (401/403) apart from a missing API (404).
        val corps = JSONObject().put("username", id.utilisateur).put("password", id.motDePasse).toString()
        val rep = Http.envoyer(ip, "POST", "/api/v1/auth/login", corps, delaiMs = 6000)
            ?: return Resultat(false, "machine injoignable")
        return when (rep.code) {
            200 -> Resultat(true, "identifiants acceptés")
            401, 403 -> Resultat(false, "identifiants refusés")
            404 -> Resultat(false, "API REST absente (Braiins OS trop ancien ?)")
            else -> Resultat(false, "réponse HTTP ${rep.code}")
        }
    }

    // Relance le minage (PUT /api/v1/actions/restart).
    fun redemarrer(ip: String, id: Coffre.Identifiants): Resultat {
        val jeton = jeton(ip, id) ?: return Resultat(false, "connexion refusée (identifiants ?)")
        // The restart request has an empty body and gets a longer 15 s timeout than the 6 s reads.
        val rep = Http.envoyer(ip, "PUT", "/api/v1/actions/restart", "", delaiMs = 15000,
            entetes = mapOf("Authorization" to jeton))
            ?: return Resultat(false, "machine injoignable")
        return if (rep.code == 200) Resultat(true, "minage relancé")
        else Resultat(false, "refusé (HTTP ${rep.code})")
    }

    // Mesures complémentaires — toujours un objet (éventuellement vide), jamais null :
    //  - temp_c         : température la plus haute ;
    //  - fan_rpm        : RPM max des ventilos mesurables ;
    //  - watts          : consommation estimée, marquée par watts_estime ;
    //  - attendu_ths    : hashrate nominal de la config.
    // 1 login + jusqu'à 2 GET, jamais de PUT ici.
    fun mesures(ip: String, id: Coffre.Identifiants): JSONObject {
        val out = JSONObject()
        val jeton = jeton(ip, id) ?: return out  // injoignable : aucune mesure (pas de zéro)
        // Each endpoint is read independently, so a failed cooling read still lets the stats fill
        // their keys.
        mesuresLire(ip, jeton, "/api/v1/cooling/state")?.let { cooling ->
            cooling.optJSONObject("highest_temperature")
                ?.optJSONObject("temperature")?.optDouble("degree_c", 0.0)
                ?.takeIf { it > 0 }?.let { out.put("temp_c", it) }
            // A fan without an object or an rpm counts as 0. For example, [0, 4200, 12000] keeps
            // only 4200, [0, 0] reports 0, and [12000] alone leaves fan_rpm unset.
            cooling.optJSONArray("fans")?.let { fans ->
                val rpms = (0 until fans.length()).map { fans.optJSONObject(it)?.optInt("rpm") ?: 0 }
                val mesurables = rpms.filter { it in 1..10_000 }
                if (mesurables.isNotEmpty()) out.put("fan_rpm", mesurables.max())
                else if (rpms.isNotEmpty() && rpms.all { it == 0 }) out.put("fan_rpm", 0)  // tous à l'arrêt
            }
        }
        mesuresLire(ip, jeton, "/api/v1/miner/stats")?.let { stats ->
            // Consommation estimée (approximated_consumption), signalée par watts_estime.
            stats.optJSONObject("power_stats")
                ?.optJSONObject("approximated_consumption")
                ?.optDouble("watt", 0.0)?.takeIf { it > 0 }
                ?.let { out.put("watts", it); out.put("watts_estime", true) }
            // Gigahash per second becomes terahash rounded to two decimals, so 104567 → 10456.7 →
            // 10457 → 104.57.
            stats.optJSONObject("miner_stats")
                ?.optJSONObject("nominal_hashrate")
                ?.optDouble("gigahash_per_second", 0.0)?.takeIf { it > 0 }
                ?.let { out.put("attendu_ths", Math.round(it / 10.0) / 100.0) }
        }
        return out
    }

    /**
     * Gives null on a transport failure, a non-200 status or a body that is not JSON, and the
     * callers then skip that group of measures.
     */
    private fun mesuresLire(ip: String, jeton: String, chemin: String): JSONObject? {
        val rep = Http.envoyer(ip, "GET", chemin, null, delaiMs = 6000,
            entetes = mapOf("Authorization" to jeton)) ?: return null
        if (rep.code != 200) return null
        return try { JSONObject(rep.corps) } catch (e: Exception) { null }
    }

    data class Pool(val url: String, val actif: Boolean)

    // Liste des pools configurés du premier groupe ; liste vide si aucun pool.
    // Retourne null si la lecture est impossible (injoignable, refus, JSON cassé).
    fun pools(ip: String, id: Coffre.Identifiants): List<Pool>? {
        val jeton = jeton(ip, id) ?: return null
        val rep = Http.envoyer(ip, "GET", "/api/v1/configuration/miner", null, delaiMs = 8000,
            entetes = mapOf("Authorization" to jeton)) ?: return null
        if (rep.code != 200) return null
        return try {
            // A missing pool_groups or pools array gives an empty list rather than null, and null
            // entries are dropped. Other URL schemes are kept unchanged.
            val poolsJson = JSONObject(rep.corps).optJSONArray("pool_groups")
                ?.optJSONObject(0)?.optJSONArray("pools") ?: return emptyList()
            (0 until poolsJson.length()).map { poolsJson.optJSONObject(it) }.mapNotNull { p ->
                p?.let { Pool(it.optString("url").removePrefix("stratum+tcp://"), it.optBoolean("enabled")) }
            }
        } catch (e: Exception) { null }
    }

    // Bascule de pool. action = "basculer" (pool actuel → secours)
    // ou "secours" (active tous les pools). GET → réordonner/activer → PUT.
    // Le corps reprend uid, name et la stratégie éventuelle + les pools dans le nouvel ordre.
    fun modifierPools(ip: String, id: Coffre.Identifiants, action: String): Resultat {
        val jeton = jeton(ip, id) ?: return Resultat(false, "connexion refusée (identifiants ?)")
        val lecture = Http.envoyer(ip, "GET", "/api/v1/configuration/miner", null, delaiMs = 8000,
            entetes = mapOf("Authorization" to jeton)) ?: return Resultat(false, "machine injoignable")
        // Both a parse exception and a missing first group lead to the same message.
        val groupe = try { JSONObject(lecture.corps).optJSONArray("pool_groups")?.optJSONObject(0) }
            catch (e: Exception) { null } ?: return Resultat(false, "aucun groupe de pools")
        val pools = groupe.optJSONArray("pools") ?: return Resultat(false, "aucun pool")
        if (pools.length() < 2) return Resultat(false, "aucun pool de secours configuré")
        // The objects are mutated in place and then serialised in the new order.
        val liste = (0 until pools.length()).map { pools.getJSONObject(it) }.toMutableList()
        when (action) {
            "basculer" -> { liste.add(liste.removeAt(0)); liste[0].put("enabled", true) }
            "secours" -> liste.forEach { it.put("enabled", true) }
            else -> return Resultat(false, "action inconnue")
        }
        // uid becomes an empty string if absent, and name falls back to "Default".
        val corps = JSONObject().put("uid", groupe.optString("uid"))
            .put("name", groupe.optString("name", "Default"))
            .put("pools", JSONArray(liste))
        // isNull is true both for an absent key and for JSON null, so the strategy is copied only
        // when it has a value.
        if (!groupe.isNull("load_balance_strategy"))
            corps.put("load_balance_strategy", groupe.get("load_balance_strategy"))
        val rep = Http.envoyer(ip, "PUT", "/api/v1/pools/${groupe.optString("uid")}",
            corps.toString(), delaiMs = 15000, entetes = mapOf("Authorization" to jeton))
            ?: return Resultat(false, "machine injoignable")
        return if (rep.code == 200)
            Resultat(true, if (action == "basculer") "pool basculé" else "secours activé")
        else Resultat(false, "refusé (HTTP ${rep.code})")
    }

    // Horodatage ISO de l'API (UTC) rendu en heure locale du téléphone.
    private fun heureLocale(iso: String): String = try {
        // Only the first 19 characters are parsed, which drops fractional seconds and zone
        // suffixes. The output formatter uses the device's default time zone.
        val entree = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        SimpleDateFormat("dd/MM HH:mm", Locale.US).format(entree.parse(iso.take(19))!!)
    } catch (e: Exception) { iso.take(16).replace('T', ' ') }

    // `combien` dernières erreurs, les plus récentes en tête, formatées « dd/MM HH:mm · message ».
    fun erreurs(ip: String, id: Coffre.Identifiants, combien: Int = 3): List<String> {
        val jeton = jeton(ip, id) ?: return emptyList()
        val rep = Http.envoyer(ip, "GET", "/api/v1/miner/errors", null, delaiMs = 8000,
            entetes = mapOf("Authorization" to jeton)) ?: return emptyList()
        return try {
            val table = JSONObject(rep.corps).optJSONArray("errors") ?: return emptyList()
            val liste = (0 until table.length()).mapNotNull { table.optJSONObject(it) }
            // The timestamps are sorted as strings, which matches chronological order for ISO
            // values in the same format.
            liste.sortedByDescending { it.optString("timestamp") }.take(combien).map {
                val quand = heureLocale(it.optString("timestamp"))
                var msg = it.optString("message")
                // Messages longer than 180 characters are cut to 177 characters plus an ellipsis.
                if (msg.length > 180) msg = msg.take(177) + "…"
                "$quand · $msg"
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * ok tells whether the operation succeeded, and message is the text shown to the user in
     * either case.
     */
    data class Resultat(val ok: Boolean, val message: String)
}
