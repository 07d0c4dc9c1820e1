/*
 * Gives the Bitcoin network figures that the lottery needs (difficulty and BTC price in US
 * dollars) and the sums built on them. The figures come from a public Bitcoin API over HTTP and are
 * kept in the private preferences, so recent ones are reused for ten minutes and the last known
 * ones outlive a failed fetch; a caller that can't wait gets the stored ones while older ones are
 * fetched in the background. The sums turn a difficulty and a hashrate into the expected time
 * between blocks, the yearly chance, the sats a day and a duration in words.
 */
package com.zenvatia.widgetmineurs

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.exp
import org.json.JSONObject

/**
 * Chiffres du réseau Bitcoin et calculs de la loterie solo.
 */
object Reseau {

    private const val PREFS = "widget_mineurs"
    private const val CLE_DIFF = "reseau_difficulte"
    private const val CLE_PRIX = "reseau_prix_usd"
    private const val CLE_MAJ = "reseau_maj"

    /**
     * API publique : /q/getdifficulty (nombre en texte) et /ticker (USD.last). La propriété
     * système "widgetmineurs.reseau" la remplace (serveur local de test).
     */
    private const val API = "https://blockchain.info"

    /** Les chiffres gardés 10 min avant d'être redemandés. */
    private const val FRAICHEUR_S = 600L

    /** Secondes dans une année moyenne. */
    private const val AN = 31_557_600.0

    private val enFond = AtomicBoolean(false)

    data class Chiffres(val difficulte: Double, val prixUsd: Double)

    /**
     * Les derniers chiffres connus, null si aucun. `reseau` dit si l'appelant peut attendre le
     * réseau : le tableau de bord le demande depuis son fil de travail, alors que le widget dessine
     * aussi sur le fil principal et reçoit les chiffres déjà gardés ; trop vieux, ils sont alors
     * redemandés en fond pour son dessin suivant.
     */
    fun obtenir(ctx: Context, reseau: Boolean = false): Chiffres? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val maintenant = System.currentTimeMillis() / 1000
        val vieux = maintenant - p.getLong(CLE_MAJ, 0) > FRAICHEUR_S
        // One background fetch at a time, however many widgets draw meanwhile.
        if (!reseau && vieux && enFond.compareAndSet(false, true))
            Thread { try { obtenir(ctx, true) } finally { enFond.set(false) } }.start()
        if (reseau && vieux) {
            val base = System.getProperty("widgetmineurs.reseau") ?: API
            lire("$base/q/getdifficulty")?.trim()?.toDoubleOrNull()?.takeIf { it > 0 }?.let { d ->
                val e = p.edit().putString(CLE_DIFF, d.toString()).putLong(CLE_MAJ, maintenant)
                // A missing price keeps the previous one.
                lire("$base/ticker")?.let { runCatching { JSONObject(it).getJSONObject("USD").getDouble("last") }.getOrNull() }
                    ?.let { e.putString(CLE_PRIX, it.toString()) }
                e.apply()
            }
        }
        val d = p.getString(CLE_DIFF, null)?.toDoubleOrNull() ?: return null
        return Chiffres(d, p.getString(CLE_PRIX, null)?.toDoubleOrNull() ?: 0.0)
    }

    private fun lire(adresse: String): String? = try {
        val c = URL(adresse).openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 5000
        c.inputStream.bufferedReader().use { it.readText() }.also { c.disconnect() }
    } catch (_: Exception) { null }

    /** Temps moyen entre deux blocs à `ths` TH/s : difficulté × 2^32 hachages par bloc. */
    fun secondesParBloc(difficulte: Double, ths: Double): Double = difficulte * 4_294_967_296.0 / (ths * 1e12)

    /** Chance, en %, d'au moins un bloc dans l'année (loi de Poisson). */
    fun chanceParAn(secondes: Double): Double = (1 - exp(-AN / secondes)) * 100

    /** Satoshis attendus par jour à la récompense de 3,125 BTC. */
    fun satsParJour(secondes: Double): Double = 86_400 / secondes * 3.125e8

    /** Durée en mots : min, h, j ou ans ; un parc à 0 TH/s attend sans fin. */
    fun duree(secondes: Double): String = when {
        secondes.isNaN() || secondes.isInfinite() -> "∞"
        secondes < 90 * 60 -> "${MinersApi.entier(secondes / 60)} min"
        secondes < 48 * 3600 -> "${MinersApi.entier(secondes / 3600)} h"
        secondes < 2 * AN -> "${MinersApi.entier(secondes / 86_400)} j"
        else -> "${MinersApi.entier(secondes / AN)} ans"
    }

    /** Combien de fois la difficulté dépasse la meilleure share ; 0 sans share. */
    fun facteur(difficulte: Double, best: Double): Double = if (best > 0) difficulte / best else 0.0
}
