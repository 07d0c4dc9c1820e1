/*
 * Stand-in helper: a small HTTP server (the JDK's com.sun.net.httpserver) on one address and port,
 * for the stand-ins of this folder. Each request is handed to `repondre`, whose answer is sent
 * back with its status; an exception in it answers 500. Any method goes through, PATCH included.
 */
package com.zenvatia.widgetmineurs.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class ServeurHttp(ip: String, port: Int, private val repondre: (Requete) -> Reponse) {

    class Requete(val methode: String, val chemin: String, val params: Map<String, String>,
                  val corps: String, val autorisation: String?)

    class Reponse(val code: Int, val corps: ByteArray = ByteArray(0)) {
        constructor(code: Int, texte: String) : this(code, texte.toByteArray())
    }

    private val serveur = HttpServer.create(InetSocketAddress(ip, port), 0).apply {
        createContext("/") { ech ->
            val params = (ech.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val rep = try {
                repondre(Requete(ech.requestMethod, ech.requestURI.path, params,
                    ech.requestBody.bufferedReader().readText(), ech.requestHeaders.getFirst("Authorization")))
            } catch (e: Exception) { Reponse(500, e.toString()) }
            ech.sendResponseHeaders(rep.code, if (rep.corps.isEmpty()) -1 else rep.corps.size.toLong())
            ech.responseBody.use { it.write(rep.corps) }
        }
        start()
    }

    fun arreter() = serveur.stop(0)
}
