/*
 * Fetches the fleet's hashrate history from an aggregator and draws it as curves. onCreate builds
 * a scrolling column with a period selector, then charger derives a historique.json address from
 * the configured miners.json address. It downloads that address on a worker thread and posts the
 * parsed JSON back to the main thread. afficher turns the "total" array and each entry of "series"
 * into nullable value lists through serie. It writes summary figures into the subtitle and adds
 * one card per curve, each drawn by the nested Graphe view.
 */
package com.zenvatia.widgetmineurs

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

// Historique du parc, tiré de l'agrégateur : on demande, on dessine.
class HistoriqueActivity : Activity() {

    private lateinit var sousTitre: TextView
    private lateinit var corps: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Period code sent as the query parameter; the buttons only ever set 6h, 24h or 7j.
     */
    private var periode = "24h"

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // Reading the extra here is what keeps the selection after recreerAvecPeriode; with no
        // extra the period falls back to 24h.
        periode = intent.getStringExtra("periode") ?: "24h"

        val racine = Ui.colonne(this).apply {
            setBackgroundColor(Ui.FOND)
            setPadding(
                Ui.dp(context, 18f), Ui.dp(context, 32f), Ui.dp(context, 18f), Ui.dp(context, 24f),
            )
        }
        racine.addView(Ui.etiquette(this, "Historique"))
        racine.addView(Ui.valeur(this, "Débit du parc", 24f, Ui.TEXTE, false))
        sousTitre = Ui.texte(this, "…", 11f, Ui.TEXTE_3)
        racine.addView(sousTitre)

        val ligne = Ui.ligne(this).apply { setPadding(0, Ui.dp(context, 14f), 0, Ui.dp(context, 14f)) }
        // A button shows as selected when its code equals the current period. A tap stores the
        // code and rebuilds the whole activity, so the fetch runs again with the new period.
        for ((code, libelle) in listOf("6h" to "6 h", "24h" to "24 h", "7j" to "7 jours")) {
            val bouton = Ui.bouton(this, libelle, code == periode) {
                periode = code
                recreerAvecPeriode()
            }
            // Zero width with weight 1 splits the row evenly between the three buttons.
            ligne.addView(bouton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = Ui.dp(this@HistoriqueActivity, 6f)
            })
        }
        racine.addView(ligne)

        corps = Ui.colonne(this)
        racine.addView(corps)

        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.FOND)
            addView(racine)
        })
        Ui.bordABord(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        window.decorView.post { Tr.arbre(window.decorView) }
        // Called last because it writes to sousTitre and corps, which must already be initialised.
        charger()
    }

    // La période choisie survit à la recréation via l'intent.
    private fun recreerAvecPeriode() {
        // The extra must be written before recreate, since the new onCreate reads it.
        intent.putExtra("periode", periode)
        recreate()
    }

    private fun charger() {
        val adresse = MinersApi.url(this)
        // With no address, an explanation card is shown and no network request is made.
        if (adresse.isBlank()) {
            corps.addView(Ui.carteBoite(this, contenu = Ui.colonne(this).apply {
                addView(Ui.texte(context, "L'historique long vient de l'agrégateur.", 13f, Ui.TEXTE))
                addView(Ui.texte(
                    context,
                    "En découverte directe, le téléphone ne garde que ce qu'il a vu (30 dernières mesures). Déclare l'adresse d'un agrégateur sur le tableau de bord pour 7 jours d'historique.",
                    11.5f, Ui.TEXTE_3,
                ))
            }))
            sousTitre.text = Tr.t("aucun agrégateur déclaré")
            return
        }
        // …/miners.json → …/historique.json sur le même hôte.
        val url = adresse.substringBefore("/miners.json").trimEnd('/') +
            "/historique.json?periode=$periode&points=144"

        Thread {
            // Any failure yields null, which afficher reports as an unreachable aggregator. That
            // includes a malformed address, a timeout, an HTTP error status (the input stream
            // throws) or invalid JSON.
            val data = try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 8000
                }
                try { JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) }
                finally { conn.disconnect() }
            } catch (_: Exception) {
                null
            }
            // Results go back through the main-looper handler because views may only be changed on
            // that thread.
            handler.post { afficher(data) }
        }.start()
    }

    private fun afficher(data: JSONObject?) {
        window.decorView.post { Tr.arbre(window.decorView) }
        // Clears earlier cards so that a later call does not stack them.
        corps.removeAllViews()
        if (data == null) {
            sousTitre.text = Tr.t("agrégateur injoignable")
            return
        }

        val total = serie(data.optJSONArray("total"))
        val mesures = total.filterNotNull()
        if (mesures.isNotEmpty()) {
            // Coverage counts only from the first reading. With 144 points, the first non-null at
            // index 44 and 90 measurements, that gives 90*100/(144-44) = 90 %, using integer
            // division.
            sousTitre.text = Tr.t("moyenne") + " ${MinersApi.deux(mesures.average())} TH/s · " +
                Tr.t("min") + " ${MinersApi.deux(mesures.min())} · " + Tr.t("max") +
                " ${MinersApi.deux(mesures.max())} · " + Tr.t("couverture") +
                " ${mesures.size * 100 / (total.size - total.indexOfFirst { it != null }.coerceAtLeast(0)).coerceAtLeast(1)} %" +
                (data.optJSONArray("total")?.let { pts ->
                    val depuis = total.indexOfFirst { it != null }
                    // A positive index means the period starts before any data. The time of the
                    // first reading is then shown, converting its timestamp from seconds to
                    // milliseconds.
                    if (depuis > 0)
                        " · " + Tr.t("historique depuis") + " " + SimpleDateFormat("HH:mm", Tr.locale()).format(Date(pts.optJSONArray(depuis).optLong(0) * 1000))
                    else ""
                } ?: "")
        } else {
            sousTitre.text = Tr.t("pas encore de mesures sur cette période")
        }

        // Courbe totale en tête.
        corps.addView(Ui.carteBoite(this, contenu = Ui.colonne(this).apply {
            addView(Ui.etiquette(context, "Total du parc"))
            addView(Graphe(this@HistoriqueActivity, total, Ui.ORANGE).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@HistoriqueActivity, 150f)).apply {
                    topMargin = Ui.dp(this@HistoriqueActivity, 10f)
                }
            })
        }))

        // Noms pour les courbes : le cache du dernier état connu.
        val noms = HashMap<String, String>()
        // Display names come from the cached state. An id without a name falls back to the id
        // itself.
        MinersApi.cached(this)?.optJSONArray("mineurs")?.let { arr ->
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                noms[m.optString("id")] = m.optString("nom").ifEmpty { m.optString("id") }
            }
        }

        // Without "series", only the total card is shown.
        val series = data.optJSONObject("series") ?: return
        for (id in series.keys()) {
            val s = serie(series.optJSONArray(id))
            val mes = s.filterNotNull()
            val depuis = s.indexOfFirst { it != null }
            // Gaps are counted only after the first reading. With 144 points, the first reading at
            // index 4 and 7 later nulls, the text says 7*100/140 = 5 %.
            val trous = if (depuis < 0) 0 else s.drop(depuis).count { it == null }
            val duree = if (depuis < 0) 0 else s.size - depuis
            corps.addView(Ui.carteBoite(this, contenu = Ui.colonne(this).apply {
                val ligne = Ui.ligne(context)
                ligne.addView(
                    Ui.valeur(context, (noms[id] ?: id).uppercase(), 12.5f, Ui.TEXTE, false),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                ligne.addView(Ui.pilule(
                    context,
                    if (mes.isEmpty()) "—" else "${MinersApi.deux(mes.average())} TH/s", Ui.TEXTE_2,
                ))
                addView(ligne)
                // Part de la période sans mesure, comptée depuis la première lecture.
                if (trous > 0 && mes.isNotEmpty())
                    addView(Ui.texte(
                        context,
                        "${Tr.t("silences")}${if (Tr.anglais()) ": " else " : "}${trous * 100 / duree.coerceAtLeast(1)} % ${Tr.t("de la période")}",
                        10.5f, Ui.AMBRE))
                addView(Graphe(this@HistoriqueActivity, s, Ui.ORANGE_PALE).apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@HistoriqueActivity, 70f)).apply {
                        topMargin = Ui.dp(this@HistoriqueActivity, 8f)
                    }
                })
            }))
        }
    }

    // Points [horodatage, valeur] ; une valeur absente devient null.
    private fun serie(arr: JSONArray?): List<Double?> {
        // A missing array gives an empty list, which Graphe draws as a flat midline.
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val pt = arr.optJSONArray(i)
            // Each point is an array whose index 1 holds the value; a missing point or a JSON null
            // at that index becomes null.
            if (pt == null || pt.isNull(1)) null else pt.optDouble(1)
        }
    }

    /** Mini-graphe maison : courbe par segments, coupée aux mesures manquantes. */
    private class Graphe(ctx: Context, val serie: List<Double?>, val teinte: Int) : View(ctx) {
        /**
         * The stroke is 2 dp wide, converted to pixels with the screen density.
         */
        private val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * resources.displayMetrics.density
            strokeJoin = Paint.Join.ROUND
            color = teinte
        }
        /**
         * Nearly transparent white dashes for the background grid.
         */
        private val grille = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x14FFFFFF
            strokeWidth = 1f
            pathEffect = DashPathEffect(floatArrayOf(6f, 8f), 0f)
        }
        private val texte = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Ui.TEXTE_3
            typeface = Typeface.MONOSPACE
            textSize = 9f * resources.displayMetrics.density
        }

        override fun onDraw(c: Canvas) {
            val mes = serie.filterNotNull()
            // An empty series draws only a midline. So does a single point, which also avoids
            // dividing by zero when computing x.
            if (mes.isEmpty() || serie.size < 2) {
                c.drawLine(0f, height / 2f, width.toFloat(), height / 2f, grille)
                return
            }
            // The peak is raised 8 % so the curve stays below the top edge: a maximum of 100 gives
            // a scale of 108, printed top left. An all-zero series takes a scale of 1 and lies on
            // the bottom edge.
            val max = ((mes.maxOrNull() ?: 1.0) * 1.08).takeIf { it > 0 } ?: 1.0
            val h = height.toFloat()
            val w = width.toFloat()
            // Three dashed lines at a quarter, half and three quarters of the height.
            for (i in 1..3) grille.let { val y = h * i / 4; c.drawLine(0f, y, w, y, it) }
            c.drawText(MinersApi.deux(max), 4f, texte.textSize + 2f, texte)

            var chemin = Path()
            var ouvert = false
            var xDebut = 0f
            var xFin = 0f
            // Strokes the open segment, then closes a copy down to the bottom edge to fill the
            // area beneath it, and finally resets the path for the next segment.
            fun fermer() {
                if (ouvert) {
                    c.drawPath(chemin, trait)
                    // remplissage dégradé sous la ligne
                    val zone = Path(chemin).apply {
                        lineTo(xFin, h); lineTo(xDebut, h); close()
                    }
                    c.drawPath(zone, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // The gradient keeps the tint's RGB with alpha 0x55 and fades to fully
                        // transparent at the bottom.
                        shader = LinearGradient(0f, 0f, 0f, h, (teinte and 0x00FFFFFF) or 0x55000000, 0, Shader.TileMode.CLAMP)
                    })
                    chemin = Path(); ouvert = false
                }
            }
            for ((i, v) in serie.withIndex()) {
                // Points are spread evenly from 0 to w. With 144 points and w = 1430, they are 10
                // px apart.
                val x = w * i / (serie.size - 1)
                // A null ends the current segment, so missing readings show as breaks in the line.
                if (v == null) { fermer(); continue }
                // The y axis is inverted: a value equal to the scale sits at the top. With v = 54,
                // a scale of 108 and h = 150, y is 75.
                val y = h - (h * (v / max)).toFloat()
                if (!ouvert) { chemin.moveTo(x, y); xDebut = x; ouvert = true }
                else chemin.lineTo(x, y)
                xFin = x
            }
            // Flushes the last segment, which no null has closed.
            fermer()
        }
    }
}
