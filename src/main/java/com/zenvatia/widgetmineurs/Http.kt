/*
 * Sends one HTTP/1.1 request to a machine's web API on port 80 over a plain socket and hands back
 * the status code and the body text, error bodies included. A socket is used rather than
 * HttpURLConnection because the latter refuses PATCH, the method AxeOS takes its settings with.
 * Each exchange asks the machine to close the connection, so the body ends at Content-Length, at
 * the last chunk of a chunked reply, or when the machine closes. Any failure gives null.
 */
package com.zenvatia.widgetmineurs

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Échanges HTTP avec les machines (AxeOS, API REST Braiins OS).
 */
object Http {

    /** Réponse de la machine : statut HTTP et corps en texte. */
    class Reponse(val code: Int, val corps: String)

    /**
     * null when the machine can't be reached, the time limit passes or the reply is not HTTP. A
     * body, when given, goes out as JSON.
     */
    fun envoyer(ip: String, methode: String, chemin: String, corps: String? = null,
                delaiMs: Int = 5000, entetes: Map<String, String> = emptyMap()): Reponse? {
        val s = Socket()
        return try {
            s.connect(InetSocketAddress(ip, 80), delaiMs)
            s.soTimeout = delaiMs
            val octets = corps?.toByteArray() ?: ByteArray(0)
            val requete = StringBuilder("$methode $chemin HTTP/1.1\r\nHost: $ip\r\nConnection: close\r\n")
            if (corps != null) requete.append("Content-Type: application/json\r\n")
            for ((k, v) in entetes) requete.append("$k: $v\r\n")
            requete.append("Content-Length: ${octets.size}\r\n\r\n")
            s.getOutputStream().apply { write(requete.toString().toByteArray()); write(octets); flush() }

            val entree = s.getInputStream().buffered()
            // "HTTP/1.1 200 OK" → 200
            val code = ligne(entree).split(" ")[1].toInt()
            val champs = HashMap<String, String>()
            while (true) {
                val l = ligne(entree)
                if (l.isEmpty()) break
                champs[l.substringBefore(':').trim().lowercase()] = l.substringAfter(':').trim()
            }
            val brut = when {
                champs["transfer-encoding"]?.contains("chunked", true) == true -> {
                    val tout = ByteArrayOutputStream()
                    while (true) {
                        val taille = ligne(entree).substringBefore(';').trim().toInt(16)
                        if (taille == 0) break
                        tout.write(exactement(entree, taille)); ligne(entree)
                    }
                    tout.toByteArray()
                }
                champs["content-length"] != null -> exactement(entree, champs["content-length"]!!.toInt())
                else -> entree.readBytes()
            }
            Reponse(code, String(brut))
        } catch (_: Exception) {
            null
        } finally {
            try { s.close() } catch (_: Exception) {}
        }
    }

    /** Une ligne terminée par CRLF (ou LF), sans son terminateur. */
    private fun ligne(e: InputStream): String {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = e.read()
            if (c < 0) { if (b.size() == 0) throw EOFException(); break }
            if (c == '\n'.code) break
            b.write(c)
        }
        return String(b.toByteArray()).trimEnd('\r')
    }

    private fun exactement(e: InputStream, n: Int): ByteArray {
        val b = ByteArray(n)
        var lu = 0
        while (lu < n) {
            val k = e.read(b, lu, n - lu)
            if (k < 0) throw EOFException()
            lu += k
        }
        return b
    }
}
