/*
 * Stand-in for the public Bitcoin API that Reseau reads (outside this machine): GET /q/getdifficulty
 * answers the network difficulty as text and GET /ticker the BTC price, {"USD": {"last": …}}. Both
 * figures are the ones its runner gives it, and may change while it runs.
 */
package com.zenvatia.widgetmineurs.stubs

import com.zenvatia.widgetmineurs.stubs.ServeurHttp.Reponse
import org.json.JSONObject

class ApiBitcoin(ip: String, port: Int, @Volatile var difficulte: Double, @Volatile var prixUsd: Double) {

    val adresse = "http://$ip:$port"

    private val serveur = ServeurHttp(ip, port) { r ->
        when (r.chemin) {
            "/q/getdifficulty" -> Reponse(200, difficulte.toString())
            "/ticker" -> Reponse(200, JSONObject().put("USD", JSONObject().put("last", prixUsd).put("symbol", "$")).toString())
            else -> Reponse(404, "Not found")
        }
    }

    fun arreter() = serveur.arreter()
}
