/*
 * Stand-in for the GitHub releases API and its downloads (outside this machine). GET
 * …/releases/latest answers the release its runner gives (tag_name and one .apk asset whose
 * browser_download_url points back here); GET /telechargement/<name> answers the asset's bytes,
 * or 404 while it has none, which is how a failed download is played.
 */
package com.zenvatia.widgetmineurs.stubs

import com.zenvatia.widgetmineurs.stubs.ServeurHttp.Reponse
import org.json.JSONArray
import org.json.JSONObject

class Releases(ip: String, port: Int, @Volatile var tag: String, @Volatile var apk: ByteArray?) {

    private val base = "http://$ip:$port"
    val adresse = "$base/repos/zenvatia/widgetmineurs/releases/latest"

    private val serveur = ServeurHttp(ip, port) { r ->
        val nom = "mineurs-$tag.apk"
        when {
            r.chemin.endsWith("/releases/latest") -> Reponse(200, JSONObject().put("tag_name", tag)
                .put("assets", JSONArray().put(JSONObject().put("name", nom)
                    .put("browser_download_url", "$base/telechargement/$nom"))).toString())
            r.chemin == "/telechargement/$nom" && apk != null -> Reponse(200, apk!!)
            else -> Reponse(404, "Not found")
        }
    }

    fun arreter() = serveur.arreter()
}
