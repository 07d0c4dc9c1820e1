/*
 * Finds mining devices on the phone's private IPv4 /24 and keeps the list in shared preferences.
 * scanner takes the prefix from sousReseau and probes hosts .1 to .254 on 48 threads. Each host is
 * first tried with a cgminer JSON request on port 4028, and only if that fails with an HTTP GET of
 * /api/system/info on port 80. Hits are collected in a synchronized list and sorted by last octet.
 * enregistrer stores Mineur records as a JSON array under one key, and charger reads them back.
 */
package com.zenvatia.widgetmineurs

import android.content.Context

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Scanner LAN multi-firmware : pour chaque adresse du /24 local, on tente
 * cgminer (port 4028, couvre BOSer + Vnish + Braiins pour Antminer) puis
 * AxeOS (HTTP :80/api/system/info, couvre Bitaxe + NerdQAxe).
 */
object Decouverte {
    private const val PREFS = "widget_mineurs"
    private const val CLE_PARC = "parc_decouvert"

    /**
     * id is the probe prefix plus the IP, so the same host found by each probe yields distinct
     * ids; port records which probe answered.
     */
    data class Mineur(val id: String, val nom: String, val type: String, val ip: String, val port: Int)

    /** Sous-réseau local privé "x.y.z" du téléphone, sinon null. */
    fun sousReseau(): String? {
        return try {
            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in Collections.list(iface.inetAddresses)) {
                    if (addr !is Inet4Address || addr.isLoopbackAddress) continue
                    val ip = addr.hostAddress ?: continue
                    val priv = ip.startsWith("192.168.") || ip.startsWith("10.") ||
                        ip.matches(Regex("172\\.(1[6-9]|2\\d|3[01])\\..*"))
                    if (!priv) continue
                    val parts = ip.split(".")
                    if (parts.size == 4) return parts.take(3).joinToString(".")
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun suffixe(ip: String) = " ." + ip.substringAfterLast('.')

    private fun sondeCgminer(ip: String): Mineur? {
        var s: Socket? = null
        return try {
            // Short timeouts (420 ms connect, 700 ms read) keep each of the 254 probes brief; a
            // silent host throws and ends as null.
            s = Socket().apply { connect(InetSocketAddress(ip, 4028), 420); soTimeout = 700 }
            s.getOutputStream().write("""{"command":"summary"}""".toByteArray())
            val raw = s.getInputStream().bufferedReader().readText()
            // Everything after the final closing brace is dropped before parsing, and a reply with
            // no brace is rejected.
            val end = raw.lastIndexOf('}')
            if (end < 0) return null
            val arr = JSONObject(raw.substring(0, end + 1)).optJSONArray("SUMMARY") ?: return null
            val o = arr.optJSONObject(0) ?: return null
            val desc = o.optString("Description", "")
            // Matching is case-insensitive; otherwise the first 22 characters of Description are
            // used, and only a blank description falls back to the generic label plus suffix.
            val nom = when {
                desc.contains("BOSer", true) || desc.contains("braiins", true) -> "Antminer · Braiins"
                desc.contains("Vnish", true) -> "Antminer · Vnish"
                desc.isNotBlank() -> desc.take(22)
                else -> "Antminer" + suffixe(ip)
            }
            Mineur("cg_$ip", nom, "cgminer", ip, 4028)
        } catch (_: Exception) {
            null
        } finally {
            try { s?.close() } catch (_: Exception) {}
        }
    }

    private fun sondeAxeos(ip: String): Mineur? {
        var c: HttpURLConnection? = null
        return try {
            c = (URL("http://$ip/api/system/info").openConnection() as HttpURLConnection).apply {
                connectTimeout = 420; readTimeout = 700; requestMethod = "GET"
            }
            // A non-200 status returns null; the finally block still disconnects.
            if (c.responseCode != 200) return null
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            val board = j.optString("boardVersion", "")
            val version = j.optString("version", "")
            val nom = when {
                // NerdQAxe : « nerd » dans le nom de carte ou champ hashRate_10m présent
                board.contains("nerd", true) || j.has("hashRate_10m") -> "NerdQAxe"
                board.isNotBlank() -> "Bitaxe $board"
                else -> "AxeOS" + suffixe(ip)
            }
            // Names are capped at 22 characters, the same as in the cgminer probe.
            Mineur("ax_$ip", nom.take(22), "axeos", ip, 80)
        } catch (_: Exception) {
            null
        } finally {
            try { c?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Parcourt le /24 en parallèle. Retourne la liste des mineurs trouvés.
     * `progression` est appelée toutes les 16 adresses avec le nombre d'hôtes testés.
     */
    fun scanner(progression: ((Int) -> Unit)? = null): List<Mineur> {
        // With no private address, the scan returns empty before any thread pool is created.
        val base = sousReseau() ?: return emptyList()
        val resultats = Collections.synchronizedList(mutableListOf<Mineur>())
        val pool = Executors.newFixedThreadPool(48)
        val compteur = AtomicInteger(0)
        val taches = (1..254).map { i ->
            Callable {
                val ip = "$base.$i"
                try {
                    (sondeCgminer(ip) ?: sondeAxeos(ip))?.let { resultats.add(it) }
                } finally {
                    // Counting sits in finally so every host is counted even if a probe throws;
                    // the callback runs on worker threads at 16, 32 … 240, never at 254.
                    val n = compteur.incrementAndGet()
                    if (n % 16 == 0) progression?.invoke(n)
                }
            }
        }
        try {
            // invokeAll blocks until all 254 tasks finish; an interruption is swallowed and the
            // partial results are returned.
            pool.invokeAll(taches)
        } catch (_: Exception) {
        } finally {
            pool.shutdownNow()
        }
        // The sort is numeric, so .9 comes before .10; a non-numeric suffix sorts last as 999.
        return resultats.sortedBy { it.ip.substringAfterLast('.').toIntOrNull() ?: 999 }
    }

    fun charger(ctx: Context): List<Mineur> {
        // A missing key or unparsable JSON yields an empty list.
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLE_PARC, null) ?: return emptyList()
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).mapNotNull { k ->
                arr.optJSONObject(k)?.let {
                    // Missing fields become "" or port 0 rather than failing the entry; non-object
                    // entries are skipped.
                    Mineur(it.optString("id"), it.optString("nom"), it.optString("type"),
                        it.optString("ip"), it.optInt("port"))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    fun enregistrer(ctx: Context, parc: List<Mineur>) {
        val arr = JSONArray()
        parc.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("nom", it.nom); put("type", it.type)
                put("ip", it.ip); put("port", it.port)
            })
        }
        // apply() writes asynchronously; parc_maj stores the save time in epoch seconds.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(CLE_PARC, arr.toString())
            .putLong("parc_maj", System.currentTimeMillis() / 1000)
            .apply()
    }
}
