/*
 * Stand-in for a mining machine on the home LAN (a device: not rebuilt, only answered for). It
 * listens on one address and keeps its own state, answering what the app sends in the shapes the
 * app parses:
 * - AXEOS (a Bitaxe under AxeOS): HTTP on port 80, GET /api/system/info, PATCH /api/system (the
 *   fields sent are applied, so the next read shows them), POST /api/system/restart.
 * - BRAIINS and VNISH (an Antminer): the cgminer JSON API on TCP 4028, one command per
 *   connection, the reply, then close. Braiins OS refuses writes there ("Invalid command") and
 *   serves its REST API on port 80 (login with the credentials given here, cooling, stats,
 *   configuration, pools, restart, errors); Vnish applies restart and switchpool.
 * Its hashrate follows the frequency (AxeOS) or the nominal rate, times `rendement`; shares, the
 * temperature and the errors are handed to it by whoever runs it (tests, the start command).
 */
package com.zenvatia.widgetmineurs.stubs

import com.zenvatia.widgetmineurs.Decouverte
import com.zenvatia.widgetmineurs.stubs.ServeurHttp.Reponse
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MineurFactice(
    val ip: String,
    val firmware: Firmware,
    /** Débit nominal des Antminer, en TH/s. */
    private val nominalThs: Double = 95.0,
    private val utilisateur: String = "root",
    private val motDePasse: String = "secret",
) {
    enum class Firmware { AXEOS, BRAIINS, VNISH }

    class Pool(var url: String, val user: String, var enabled: Boolean = true, var vivant: Boolean = true)

    // ------------------------------------------------------------ état
    private var debut = System.currentTimeMillis()
    var acceptees = 0; private set
    var rejetees = 0; private set
    private var meilleureSession = 0.0
    private var meilleure = 0.0
    /** Part du débit attendu réellement produite. */
    @Volatile var rendement = 1.0
    @Volatile var temperature = 58.0
    @Volatile var ventiloRpm = 4200
    /** Réglages AxeOS, tels que PATCH /api/system les change. */
    val reglages = JSONObject()
        .put("frequency", 490).put("coreVoltage", 1150).put("fanspeed", 60).put("autofanspeed", 1)
        .put("overclockEnabled", 0).put("hostname", "bitaxe")
        .put("stratumURL", "solo.pool.lan").put("stratumPort", 3333).put("stratumUser", "bc1q.bitaxe")
        .put("stratumPassword", "x")
        .put("fallbackStratumURL", "backup.pool.lan").put("fallbackStratumPort", 4333)
        .put("fallbackStratumUser", "bc1q.bitaxe")
    /** Pools des Antminer, le premier activé et vivant étant celui qui mine. */
    val pools = mutableListOf(
        Pool("stratum+tcp://solo.pool.lan:3333", "bc1q.antminer"),
        Pool("stratum+tcp://backup.pool.lan:4333", "bc1q.antminer", enabled = false))
    private val erreurs = mutableListOf<Pair<Long, String>>()
    private val jetons = mutableSetOf<String>()

    val id = if (firmware == Firmware.AXEOS) "ax_$ip" else "cg_$ip"
    val type = if (firmware == Firmware.AXEOS) "axeos" else "cgminer"
    /** Le port que la découverte sonde avec succès : HTTP pour AxeOS, cgminer sinon. */
    val port = if (firmware == Firmware.AXEOS) 80 else 4028
    val nom = when (firmware) {
        Firmware.AXEOS -> "Bitaxe 601"; Firmware.BRAIINS -> "Antminer · Braiins"; Firmware.VNISH -> "Antminer · Vnish"
    }

    // ------------------------------------------------------------ serveurs
    private val http: ServeurHttp? = when (firmware) {
        Firmware.AXEOS -> ServeurHttp(ip, 80) { axeos(it) }
        Firmware.BRAIINS -> ServeurHttp(ip, 80) { rest(it) }
        Firmware.VNISH -> null
    }
    private val cgminer: ServerSocket? = if (firmware == Firmware.AXEOS) null else
        ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(ip, 4028)) }.also { s ->
            Thread {
                while (!s.isClosed) try { s.accept().use { c ->
                    c.soTimeout = 2000
                    val lu = StringBuilder()
                    val entree = c.getInputStream().bufferedReader()
                    // One JSON command, read until its braces close.
                    while (lu.count { it == '{' } == 0 || lu.count { it == '{' } > lu.count { it == '}' }) {
                        val ch = entree.read(); if (ch < 0) break; lu.append(ch.toChar())
                    }
                    c.getOutputStream().write((commande(JSONObject(lu.toString())).toString() + "\u0000").toByteArray())
                } } catch (_: Exception) {}
            }.apply { isDaemon = true }.start()
        }

    /** La machine se tait : plus rien n'écoute. */
    fun arreter() {
        http?.arreter(); cgminer?.close()
    }

    // ------------------------------------------------------------ leviers
    /** Des shares arrivent, la meilleure de difficulté `meilleurePart`. */
    @Synchronized fun partager(acc: Int, rej: Int = 0, meilleurePart: Double = 0.0) {
        acceptees += acc; rejetees += rej
        meilleureSession = maxOf(meilleureSession, meilleurePart); meilleure = maxOf(meilleure, meilleurePart)
    }

    /** Une erreur inscrite au journal de la machine (Braiins OS). */
    @Synchronized fun signaler(message: String) { erreurs += System.currentTimeMillis() to message }

    @Synchronized fun redemarrer() {
        debut = System.currentTimeMillis(); acceptees = 0; rejetees = 0; meilleureSession = 0.0
    }

    fun uptime() = (System.currentTimeMillis() - debut) / 1000

    /** Débit attendu en TH/s : la fréquence AxeOS × 2 GH/s par MHz, ou le nominal. */
    fun attenduThs() = if (firmware == Firmware.AXEOS) reglages.getInt("frequency") * 2.0 / 1000 else nominalThs
    fun ths() = attenduThs() * rendement
    fun watts() = if (firmware == Firmware.AXEOS)
        12.0 * reglages.getInt("frequency") / 490 * reglages.getInt("coreVoltage") / 1150 else nominalThs * 34.0

    /** Ce que la découverte aurait enregistré pour cette machine. */
    fun commeDecouvert() = Decouverte.Mineur(id, nom, type, ip, port)

    /** Relevé pour un agrégateur qui suit la machine. */
    @Synchronized fun releve(): JSONObject = JSONObject().put("id", id).put("nom", nom).put("ip", ip)
        .put("type", type).put("online", true)
        .put("ths", Math.round(ths() * 100) / 100.0).put("attendu_ths", attenduThs()).put("temp_c", temperature)
        .put("watts", Math.round(watts() * 10) / 10.0).put("acc", acceptees).put("rej", rejetees)
        .put("best_session", meilleureSession).put("best_all", meilleure).put("uptime_s", uptime())

    // ------------------------------------------------------------ AxeOS
    @Synchronized private fun axeos(r: ServeurHttp.Requete): Reponse = when {
        r.methode == "GET" && r.chemin == "/api/system/info" -> {
            val info = JSONObject(reglages.toString())
                .put("hashRate", ths() * 1000).put("expectedHashrate", attenduThs() * 1000)
                .put("temp", temperature).put("power", watts()).put("fanrpm", ventiloRpm)
                .put("sharesAccepted", acceptees).put("sharesRejected", rejetees)
                .put("bestSessionDiff", suffixe(meilleureSession)).put("bestDiff", suffixe(meilleure))
                .put("uptimeSeconds", uptime()).put("version", "v2.4.2").put("boardVersion", "601")
            Reponse(200, info.toString())
        }
        r.methode == "PATCH" && r.chemin == "/api/system" -> {
            val champs = JSONObject(r.corps)
            for (k in champs.keys()) reglages.put(k, champs.get(k))
            Reponse(200)
        }
        r.methode == "POST" && r.chemin == "/api/system/restart" -> { redemarrer(); Reponse(200, "System will restart shortly.") }
        else -> Reponse(404, "Not found")
    }

    /** 1.2e6 → "1.20M", comme AxeOS écrit ses records. */
    private fun suffixe(d: Double): String {
        for ((e, l) in listOf(1e12 to "T", 1e9 to "G", 1e6 to "M", 1e3 to "k"))
            if (d >= e) return String.format(Locale.US, "%.2f%s", d / e, l)
        return String.format(Locale.US, "%.0f", d)
    }

    // ------------------------------------------------------------ cgminer
    @Synchronized private fun commande(c: JSONObject): JSONObject {
        fun statut(ok: Boolean, msg: String) = JSONArray().put(JSONObject().put("STATUS", if (ok) "S" else "E").put("Msg", msg))
        val braiins = firmware == Firmware.BRAIINS
        return when (c.optString("command")) {
            "summary" -> JSONObject().put("STATUS", statut(true, "Summary")).put("SUMMARY", JSONArray().put(JSONObject()
                .put(if (braiins) "MHS 5s" else "GHS 5s", if (braiins) ths() * 1e6 else ths() * 1e3)
                .put("Accepted", acceptees).put("Rejected", rejetees).put("Hardware Errors", 0)
                .put("Best Share", meilleureSession).put("Elapsed", uptime())
                .put("Description", if (braiins) "BOSer 1.2.0" else "Vnish 1.2.6")))
            "stats" -> {
                val mesures = JSONObject().put("fan1", ventiloRpm).put("fan2", ventiloRpm).put("fan3", 0).put("fan4", 0)
                val t = temperature.toInt()
                if (braiins) mesures.put("temp1", temperature)
                else mesures.put("temp_chip1", "${t - 4}-$t-${t - 1}-${t - 2}")
                    .put("chain_consumption1", watts() / 3).put("chain_consumption2", watts() / 3)
                    .put("chain_consumption3", watts() / 3)
                JSONObject().put("STATUS", statut(true, "Stats"))
                    .put("STATS", JSONArray().put(JSONObject().put("Type", "Antminer S19j Pro")).put(mesures))
            }
            "pools" -> {
                val actif = pools.indexOfFirst { it.enabled && it.vivant }
                val liste = JSONArray()
                pools.forEachIndexed { i, p ->
                    liste.put(JSONObject().put("POOL", i).put("URL", p.url).put("User", p.user).put("Priority", i)
                        .put("Status", if (!p.enabled) "Disabled" else if (p.vivant) "Alive" else "Dead")
                        .put("Stratum Active", i == actif))
                }
                if (!braiins) liste.put(JSONObject().put("POOL", pools.size).put("URL", "stratum+tcp://devfee.vnish.lan:3333")
                    .put("Status", "Alive").put("Stratum Active", false))
                JSONObject().put("STATUS", statut(true, "${pools.size} Pool(s)")).put("POOLS", liste)
            }
            "restart" -> if (braiins) JSONObject().put("STATUS", statut(false, "Invalid command"))
                else { redemarrer(); JSONObject().put("STATUS", statut(true, "RESTART")) }
            "switchpool" -> {
                val n = c.optString("parameter").toIntOrNull() ?: -1
                if (braiins) JSONObject().put("STATUS", statut(false, "Invalid command"))
                else if (n !in pools.indices) JSONObject().put("STATUS", statut(false, "Invalid pool id $n"))
                else { pools.add(0, pools.removeAt(n).apply { enabled = true })
                    JSONObject().put("STATUS", statut(true, "Switching to pool $n")) }
            }
            else -> JSONObject().put("STATUS", statut(false, "Invalid command"))
        }
    }

    // ------------------------------------------------------------ REST Braiins OS
    @Synchronized private fun rest(r: ServeurHttp.Requete): Reponse {
        if (r.methode == "POST" && r.chemin == "/api/v1/auth/login") {
            val j = JSONObject(r.corps)
            if (j.optString("username") != utilisateur || j.optString("password") != motDePasse)
                return Reponse(401, JSONObject().put("message", "Invalid credentials").toString())
            val jeton = UUID.randomUUID().toString().also { jetons += it }
            return Reponse(200, JSONObject().put("token", jeton).put("timeout_s", 3600).toString())
        }
        if (!r.chemin.startsWith("/api/v1/")) return Reponse(404, "Not found")
        if (r.autorisation !in jetons) return Reponse(401, JSONObject().put("message", "Unauthorized").toString())
        return when {
            r.methode == "GET" && r.chemin == "/api/v1/cooling/state" -> Reponse(200, JSONObject()
                .put("fans", JSONArray().put(JSONObject().put("position", 0).put("rpm", ventiloRpm))
                    .put(JSONObject().put("position", 1).put("rpm", ventiloRpm)))
                .put("highest_temperature", JSONObject().put("location", "SENSOR_LOCATION_CHIP")
                    .put("temperature", JSONObject().put("degree_c", temperature))).toString())
            r.methode == "GET" && r.chemin == "/api/v1/miner/stats" -> Reponse(200, JSONObject()
                .put("miner_stats", JSONObject()
                    .put("nominal_hashrate", JSONObject().put("gigahash_per_second", nominalThs * 1000))
                    .put("real_hashrate", JSONObject().put("gigahash_per_second", ths() * 1000)))
                .put("power_stats", JSONObject().put("approximated_consumption", JSONObject().put("watt", watts())))
                .toString())
            r.methode == "GET" && r.chemin == "/api/v1/configuration/miner" -> Reponse(200, JSONObject()
                .put("pool_groups", JSONArray().put(groupe())).toString())
            r.methode == "PUT" && r.chemin == "/api/v1/pools/grp0" -> {
                val nouveaux = JSONObject(r.corps).getJSONArray("pools")
                pools.clear()
                for (i in 0 until nouveaux.length()) nouveaux.getJSONObject(i).let {
                    pools += Pool(it.getString("url"), it.optString("user"), it.optBoolean("enabled", true))
                }
                Reponse(200, groupe().toString())
            }
            r.methode == "PUT" && r.chemin == "/api/v1/actions/restart" -> { redemarrer(); Reponse(200, "{}") }
            r.methode == "GET" && r.chemin == "/api/v1/miner/errors" -> {
                val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                Reponse(200, JSONObject().put("errors", JSONArray().apply {
                    erreurs.forEach { (t, m) -> put(JSONObject().put("timestamp", iso.format(Date(t))).put("message", m)) }
                }).toString())
            }
            else -> Reponse(404, "Not found")
        }
    }

    private fun groupe() = JSONObject().put("uid", "grp0").put("name", "Default").put("pools", JSONArray().apply {
        pools.forEach { put(JSONObject().put("url", it.url).put("user", it.user).put("enabled", it.enabled)) }
    })
}
