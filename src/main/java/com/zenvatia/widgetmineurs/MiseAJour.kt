/*
 * In-app update from the project's GitHub releases. derniere reads the latest release from the
 * releases API (tag and .apk asset), plusRécente compares its tag number by number with this
 * build's VERSION_NAME, telecharger saves the asset into the app's own files, and installer hands
 * it to the platform's PackageInstaller. The installer answers through the Etat receiver, which
 * opens the system's confirmation screen.
 */
package com.zenvatia.widgetmineurs

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Mise à jour depuis les releases GitHub : recherche, téléchargement, installation.
 */
object MiseAJour {

    /** Dernière release ; la propriété système "widgetmineurs.depot" la remplace (serveur local de test). */
    private const val DEPOT = "https://api.github.com/repos/zenvatia/widgetmineurs/releases/latest"

    /** Une release : son tag et l'adresse de son .apk ("" sans .apk). */
    data class Version(val tag: String, val apk: String)

    /** null si le dépôt ne répond pas ou si la réponse est illisible. */
    fun derniere(): Version? = try {
        val c = URL(System.getProperty("widgetmineurs.depot") ?: DEPOT).openConnection() as HttpURLConnection
        c.connectTimeout = 6000; c.readTimeout = 8000
        c.setRequestProperty("Accept", "application/vnd.github+json")
        val j = JSONObject(try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() })
        val assets = j.optJSONArray("assets")
        val apk = (0 until (assets?.length() ?: 0)).mapNotNull { assets!!.optJSONObject(it) }
            .firstOrNull { it.optString("name").endsWith(".apk") }?.optString("browser_download_url") ?: ""
        Version(j.getString("tag_name"), apk)
    } catch (_: Exception) { null }

    /** "v5.1" contre "5.0" : comparé nombre par nombre, un nombre absent vaut 0. */
    fun plusRécente(tag: String): Boolean {
        val nouveau = nombres(tag)
        val actuel = nombres(BuildConfig.VERSION_NAME)
        for (i in 0 until maxOf(nouveau.size, actuel.size)) {
            val a = nouveau.getOrElse(i) { 0 }; val b = actuel.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    private fun nombres(v: String) = Regex("\\d+").findAll(v).map { it.value.toIntOrNull() ?: 0 }.toList()

    /** Le .apk dans les fichiers de l'app, ou null si le téléchargement échoue. */
    fun telecharger(ctx: Context, version: Version): File? {
        if (version.apk.isBlank()) return null
        val fichier = File(ctx.filesDir, "mineurs-${version.tag}.apk")
        return try {
            val c = URL(version.apk).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 30000
            try {
                if (c.responseCode != 200) return null
                c.inputStream.use { e -> fichier.outputStream().use { e.copyTo(it) } }
            } finally { c.disconnect() }
            fichier
        } catch (_: Exception) {
            fichier.delete(); null
        }
    }

    fun peutInstaller(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /** Ouvre le réglage « installer des applis inconnues » de l'app. */
    fun demanderPermissionInstallation(activite: Activity) {
        activite.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activite.packageName}")))
    }

    /** Confie le .apk à l'installateur du système ; true une fois la session remise. */
    fun installer(ctx: Context, apk: File): Boolean = try {
        val pi = ctx.packageManager.packageInstaller
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        pi.openSession(id).use { session ->
            session.openWrite("mineurs.apk", 0, apk.length()).use { sortie ->
                apk.inputStream().use { it.copyTo(sortie) }
                session.fsync(sortie)
            }
            // Mutable: the installer adds its status to this intent.
            val retour = PendingIntent.getBroadcast(ctx, id, Intent(ctx, Etat::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(retour.intentSender)
        }
        true
    } catch (_: Exception) { false }

    /** Réponse de l'installateur : ouvre l'écran de confirmation quand il le demande. */
    class Etat : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
            @Suppress("DEPRECATION")
            val confirmer = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            ctx.startActivity(confirmer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
