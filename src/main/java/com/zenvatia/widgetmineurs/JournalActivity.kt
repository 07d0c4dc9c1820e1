/*
 * Shows a live event log fetched from the aggregator, with three main-thread loops that onResume
 * starts and onPause stops: a five-second poll, a 16 ms typing tick and a 530 ms cursor blink.
 * Each poll runs its HTTP request on a background thread and posts the parsed JSON back to the
 * handler, where recevoir turns every event into colored text segments. The first batch goes
 * straight into contenu, while later batches wait in aEcrire until ecrireUnPeu appends them a few
 * characters per tick. afficher redraws contenu plus the cursor and keeps the view scrolled down,
 * and notable events make the header glitch briefly.
 */
package com.zenvatia.widgetmineurs

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

/**
 * Journal en direct des événements de l'agrégateur, façon terminal : les
 * lignes reçues de /evenements.json s'écrivent quelques caractères à la fois
 * sous un curseur clignotant, et le titre se brouille un court instant quand
 * un événement notable arrive.
 */
class JournalActivity : Activity() {

    /**
     * The polls, the worker's result, the ticks and the glitch frames are all posted to this
     * main-looper handler, so contenu, aEcrire and the views are changed on the main thread only.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var texte: TextView
    private lateinit var defile: ScrollView
    private lateinit var etat: TextView
    private lateinit var entete: TextView
    private var vivant = false
    private val contenu = SpannableStringBuilder()
    /**
     * Largest event timestamp seen so far, in seconds, sent as the depuis query parameter; while
     * it stays 0.0 the next batch counts as the first, even if an earlier poll returned no events.
     */
    private var depuis = 0.0
    private var curseur = true
    // L'écriture en direct : la file d'attente des lignes reçues, et celle qui
    // s'imprime en ce moment, caractère après caractère.
    private val aEcrire = ArrayDeque<Pair<String, Int>>()
    /**
     * The segment being typed, as text and color; position is the index of its next character to
     * append.
     */
    private var enCours: Pair<String, Int>? = null
    private var position = 0

    private val heure = SimpleDateFormat("HH:mm:ss", Tr.locale())

    override fun onCreate(etatSauve: Bundle?) {
        super.onCreate(etatSauve)
        val ecran = Ui.colonne(this).apply {
            setBackgroundColor(Color.BLACK)
            setPadding(
                Ui.dp(this@JournalActivity, 16f), Ui.dp(this@JournalActivity, 18f),
                Ui.dp(this@JournalActivity, 16f), Ui.dp(this@JournalActivity, 12f)
            )
        }
        entete = TextView(this).apply {
            text = Tr.t("JOURNAL · EN DIRECT")
            typeface = Typeface.MONOSPACE; textSize = 13f; letterSpacing = 0.18f
            setTextColor(Ui.ORANGE)
        }
        ecran.addView(entete)
        etat = TextView(this).apply {
            typeface = Typeface.MONOSPACE; textSize = 10.5f
            setTextColor(Ui.TEXTE_3); text = Tr.t("connexion à l'agrégateur…")
        }
        ecran.addView(etat, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = Ui.dp(this@JournalActivity, 4f); bottomMargin = Ui.dp(this@JournalActivity, 12f)
        })
        // En-tête de colonnes, aligné sur les lignes du journal.
        ecran.addView(TextView(this).apply {
            typeface = Typeface.MONOSPACE; textSize = 9.5f; letterSpacing = 0.04f
            setTextColor(Ui.TEXTE_3)
            // The widths match the rows built in recevoir: "HH:mm:ss" plus two spaces is 10
            // characters, the padded name plus one space is 17, and "+" plus three digits is 4.
            text = Tr.t("HEURE").padEnd(10) + Tr.t("MACHINE").padEnd(17) +
                Tr.t("SHARES").padStart(4) + "      " + Tr.t("DÉBIT")
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = Ui.dp(this@JournalActivity, 6f) })
        texte = TextView(this).apply {
            typeface = Typeface.MONOSPACE; textSize = 11f
            setLineSpacing(0f, 1.3f)
            setPadding(0, 0, 0, Ui.dp(this@JournalActivity, 24f))
            setTextColor(Ui.TEXTE_2)
            // Le journal reste sélectionnable pour pouvoir le relire ou le copier.
            setTextIsSelectable(true)
        }
        defile = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false; addView(texte)
        }
        // Zero height with weight 1 lets the scroll view take all the height left below the
        // headers.
        ecran.addView(defile, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(ecran)
        Ui.bordABord(ecran); window.statusBarColor = Color.BLACK
    }

    override fun onResume() {
        super.onResume()
        // The flag must be set before posting, because each loop returns at once while it is
        // false.
        vivant = true
        // Relevé toutes les cinq secondes. Les nouvelles lignes S'ÉCRIVENT une
        // à une dans la boucle d'écriture ci-dessous.
        handler.post(releve)
        // L'écriture en direct : quelques caractères à chaque image.
        handler.post(frappe)
        // Le curseur clignote sous la dernière ligne.
        handler.post(clignote)
    }

    override fun onPause() {
        vivant = false
        handler.removeCallbacks(releve)
        handler.removeCallbacks(frappe)
        handler.removeCallbacks(clignote)
        super.onPause()
    }

    // Le relevé réseau : lance une requête en tâche de fond vers l'agrégateur,
    // puis se replanifie cinq secondes plus tard.
    private val releve = object : Runnable {
        override fun run() {
            if (!vivant) return
            charger()
            // The next poll is scheduled without waiting for the background request to finish.
            handler.postDelayed(this, 5_000)
        }
    }

    // La frappe : chaque battement écrit un peu de la ligne en cours.
    private val frappe = object : Runnable {
        override fun run() {
            if (!vivant) return
            // A 16 ms step is about one frame at 60 Hz.
            ecrireUnPeu(); handler.postDelayed(this, 16)
        }
    }

    // Le curseur clignote toutes les 530 ms.
    private val clignote = object : Runnable {
        override fun run() {
            if (!vivant) return
            // Each blink rebuilds and redraws the whole log text, even when nothing new arrived.
            curseur = !curseur; afficher(); handler.postDelayed(this, 530)
        }
    }

    private fun charger() {
        val urlAgr = MinersApi.url(this)
        if (urlAgr.isBlank()) {
            etat.text = Tr.t("le journal vient de l'agrégateur — aucun agrégateur déclaré")
            return
        }
        // Whatever follows /miners.json and any trailing slashes are cut off before the events
        // path is appended, with depuis written as a Double such as 0.0.
        val cible = urlAgr.substringBefore("/miners.json").trimEnd('/') + "/evenements.json?depuis=$depuis"
        Thread {
            // A connection error, a timeout, an error status raised by inputStream or invalid JSON
            // all turn into null, which recevoir reports as unreachable.
            val racine: JSONObject? = try {
                val c = URL(cible).openConnection() as HttpURLConnection
                c.connectTimeout = 4000; c.readTimeout = 6000
                val txt = try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
                JSONObject(txt)
            } catch (e: Exception) { null }
            handler.post { recevoir(racine) }
        }.start()
    }

    // On ENRICHIT la file d'attente (le battement s'occupe de leur écriture) —
    // et au tout premier relevé, on les affiche d'un bloc (rien à « écrire » à froid).
    private fun recevoir(d: JSONObject?) {
        if (d == null) { etat.text = Tr.t("agrégateur injoignable"); return }
        etat.text = Tr.t("relevé toutes les 20 s · ") + heure.format(Date())
        val arr = d.optJSONArray("evenements") ?: return
        // Read before the loop, because depuis is raised while the events are processed.
        val premier = depuis == 0.0
        // Two polls in flight ask with the same depuis: events the first answer already gave are
        // skipped in the second.
        val seuil = depuis
        var notable = false
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            if (e.optDouble("ts") <= seuil) continue
            depuis = maxOf(depuis, e.optDouble("ts"))
            val type = e.optString("type")
            val couleur = when (type) {
                "record" -> Ui.ORANGE
                "rejet" -> 0xFFFF453A.toInt()
                "retour" -> Ui.VERT   // hashrate revenu : vert
                "shares" -> Ui.TEXTE_2
                else -> Ui.AMBRE
            }
            // Record, rejet and any unknown type set the flag for the glitch, while routine shares
            // and retour events don't.
            if (type != "shares" && type != "retour") notable = true
            // Timestamps are in seconds, so 1.5 becomes Date(1500).
            val quand = heure.format(Date((e.optDouble("ts") * 1000).toLong()))
            // The name is always exactly 16 characters, cut or padded, so the columns stay
            // aligned.
            val nom = e.optString("nom").uppercase().take(16).padEnd(16)
            // A shares event with acc gets a five-segment row: acc 7, rej 2 and ths 95.4 give "+
            // 7", "  ✕2" and "  " plus " 95.40" plus " TH/s"; a rej of 0 becomes four spaces so
            // the width stays the same.
            val lignes = if (type == "shares" && e.has("acc")) {
                val acc = "+" + e.optInt("acc").toString().padStart(3)
                val rej = e.optInt("rej")
                val ths = String.format(Tr.locale(), "%6.2f", e.optDouble("ths"))
                listOf(
                    "$quand  " to Ui.TEXTE_3,
                    "$nom " to Ui.TEXTE_2,
                    acc to Ui.VERT,
                    (if (rej > 0) "  ✕$rej" else "    ") to 0xFFFF453A.toInt(),
                    "  $ths TH/s\n" to Ui.TEXTE_3,
                )
            } else {
                listOf(
                    "$quand  " to Ui.TEXTE_3,
                    "$nom " to Ui.TEXTE_2,
                    (Tr.t(e.optString("texte")) + "\n") to couleur,
                )
            }
            // Each event adds three or five segments, so aEcrire holds segments rather than rows,
            // and the catch-up threshold in ecrireUnPeu counts those.
            if (premier) for ((txt, cl) in lignes) ajouter(txt, cl)
            else lignes.forEach { aEcrire.addLast(it) }   // la frappe s'en chargera
        }
        // The first batch is drawn once at the end; later batches are drawn by the typing tick as
        // they are written.
        if (premier) afficher()
        // Un événement autre que shares/retour → glitch de l'en-tête
        // (jamais au premier relevé).
        if (notable && !premier) glitch()
    }

    // Ajoute un texte coloré (une ligne entière au premier relevé, un morceau en frappe).
    // Borne le journal aux 300 dernières lignes : écarte les plus anciennes.
    private fun ajouter(ligne: String, couleur: Int) {
        val debut = contenu.length
        contenu.append(ligne)
        // An exclusive-exclusive span colors only this segment, so text appended after it does not
        // take on its color.
        contenu.setSpan(ForegroundColorSpan(couleur), debut, contenu.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The newlines are counted over the whole text on each call, and the oldest line is
        // removed up to and including its newline until at most 300 remain.
        while (contenu.count { it == '\n' } > 300) {
            val fin = contenu.indexOf('\n'); contenu.delete(0, fin + 1)
        }
    }

    // Un battement de la frappe : avance la ligne en cours de trois caractères.
    // Si la file dépasse six lignes, la ligne en cours s'écrit d'un coup pour
    // rattraper le retard.
    private fun ecrireUnPeu() {
        // The current segment is kept, or else the next one is taken with position reset to 0; the
        // tick does nothing when the queue is empty.
        val ligne = enCours ?: aEcrire.removeFirstOrNull()?.also { enCours = it; position = 0 } ?: return
        // With seven segments still queued, a 17-character name segment is written in one tick;
        // with six or fewer queued it takes six ticks of three characters.
        val pas = if (aEcrire.size > 6) ligne.first.length else 3   // rattrapage = ligne entière ; sinon typewriter
        val stop = minOf(ligne.first.length, position + pas)
        // Through ajouter, so typed text is bounded to 300 lines like the first batch.
        ajouter(ligne.first.substring(position, stop), ligne.second)
        position = stop
        // Clearing enCours makes the next tick take a new segment.
        if (position >= ligne.first.length) enCours = null
        afficher()
    }

    // Redessine le journal sous le curseur, et cale le défilement au dernier
    // message.
    private fun afficher() {
        val s = SpannableStringBuilder(contenu)
        // Keeps the cursor on its own line while a segment is half-typed.
        if (s.isNotEmpty() && s[s.length - 1] != '\n') s.append("\n")
        val pos = s.length; s.append("› ${if (curseur) "█" else " "}")
        s.setSpan(ForegroundColorSpan(Ui.ORANGE), pos, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Se cale en bas si on y était déjà avant de redessiner, ou si des
        // lignes attendent encore d'être écrites.
        val englue = !defile.canScrollVertically(1)
        texte.text = s
        if (!englue && aEcrire.isEmpty()) return
        // The 30 ms delay lets the new text be laid out first, so the scroll reaches the real end.
        defile.postDelayed({ defile.fullScroll(ScrollView.FOCUS_DOWN) }, 30)
    }

    // LE GLITCH — huit images rapides : l'en-tête brouille ses caractères, se
    // décale, alterne rouge et orange, puis revient à la normale après 420 ms,
    // avec une vibration légère.
    private fun glitch() {
        val propre = Tr.t("JOURNAL · EN DIRECT")
        val bruit = "▓▒░#%&@$01"
        // Frames run at 0, 50 and so on up to 350 ms, and the reset at 420 ms comes after the last
        // one.
        repeat(8) { i ->
            handler.postDelayed({
                // i % 3 - 1 cycles through -1, 0 and 1, moving the header left, to center, then
                // right by 2 dp.
                entete.translationX = (i % 3 - 1).toFloat() * Ui.dp(this, 2f)
                // Each character has a one-in-four chance of being replaced by a random character
                // from bruit.
                entete.text = propre.map { c ->
                    if (Math.random() < 0.25) bruit.random() else c
                }.joinToString("")
                entete.setTextColor(if (i % 2 == 0) 0xFFFF453A.toInt() else Ui.ORANGE)
            }, i * 50L)
        }
        handler.postDelayed({
            entete.translationX = 0f; entete.text = propre; entete.setTextColor(Ui.ORANGE)
        }, 420)
        Evenement.vibrer(this, false)
    }
}
