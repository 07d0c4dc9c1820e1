/*
 * Drives a four-tile home-screen widget for a fleet of miners, fed by a JSON snapshot that is
 * either freshly collected or read back from cache. An update first draws the cached snapshot
 * right away, then starts a background collection that caches any fresh result and redraws every
 * widget. Each refresh ends by re-arming a one-shot five-minute alarm whose broadcast comes back
 * through onReceive, so the refresh cycle keeps itself going. Drawing builds a complete
 * RemoteViews per widget: header totals, a block-odds line, up to four miner tiles, a footer and
 * click targets. If pushing that layout fails, a minimal error layout is pushed instead.
 */
package com.zenvatia.widgetmineurs

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.widget.RemoteViews

import org.json.JSONObject

class MinersWidget : AppWidgetProvider() {

    /**
     * Cached data is drawn before the network refresh starts, so the widget shows something even
     * while collection is slow or fails.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        Surveillance.planifier(ctx)
        programmerReveil(ctx)

        // May be null, which makes dessiner draw the empty "no miner" layout.
        val cache = MinersApi.cached(ctx)
        for (id in ids) {
            dessiner(ctx, mgr, id, cache)
        }

        rafraichir(ctx, ids)
    }

    /**
     * The base class still handles the standard widget broadcasts; only the custom refresh action,
     * sent by both the alarm and the refresh button, triggers a collection for every placed
     * widget.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if (intent.action == ACTION_REFRESH) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, MinersWidget::class.java))
            rafraichir(ctx, ids)
        }
    }

    /**
     * Programme un réveil UNIQUE à 5 min ; il relance la collecte, puis se
     * reprogramme lui-même depuis rafraichir().
     */
    private fun programmerReveil(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 7 keeps this alarm's PendingIntent separate from the refresh button's (code
        // 1), although both carry the same action.
        val pi = PendingIntent.getBroadcast(
            ctx, 7,
            Intent(ctx, MinersWidget::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            // ELAPSED_REALTIME is not a wakeup alarm, so a sleeping device gets the broadcast only
            // once it wakes. Any exception from scheduling is swallowed, and the cycle then stops
            // until the next onUpdate.
            am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + PERIODE_REVEIL_MS, pi)
        } catch (_: Exception) { /* alarme refusée : ignorée */ }
    }

    /** Collecte les données hors du thread principal, puis redessine les widgets. */
    private fun rafraichir(ctx: Context, ids: IntArray) {
        // With no widgets placed, nothing is collected and the alarm is not re-armed, so the cycle
        // stops.
        if (ids.isEmpty()) return
        // goAsync keeps the broadcast alive past onReceive's return until finish() runs on the
        // worker thread.
        val pending = goAsync()
        val mgr = AppWidgetManager.getInstance(ctx)
        Thread {
            try {
                val frais = Collecte.obtenir(ctx)
                if (frais != null) MinersApi.cache(ctx, frais)
                // A failed collection (null) falls back to the last cached snapshot, which may
                // itself be null.
                val affiche = frais ?: MinersApi.cached(ctx)
                for (id in ids) dessiner(ctx, mgr, id, affiche)
            } finally {
                // The finally block re-arms the alarm and releases the broadcast even when
                // collection or drawing throws.
                programmerReveil(ctx) // réarme le réveil
                pending.finish()
            }
        }.start()
    }

    private fun dessiner(
        ctx: Context, mgr: AppWidgetManager, widgetId: Int, json: JSONObject?
    ) {
        // Runs before any Dialogue call below on every draw, including the empty-data branch.
        Dialogue.charger(ctx)
        val views = RemoteViews(ctx.packageName, R.layout.widget_miners)

        // No snapshot at all: every field gets a placeholder and every tile is blanked, but the
        // click handlers further down are still attached.
        if (json == null) {
            Tr.texteTr(views, R.id.total_ths, "—")
            Tr.texteTr(views, R.id.online_txt, "aucun mineur")
            Tr.texteTr(views, R.id.maj_txt, "")
            Tr.texteTr(views, R.id.foot_txt, "Ouvrir l'app → Rechercher mes mineurs")
            views.setImageViewBitmap(R.id.barre_parc, Effets.barreParc(ctx, 0.0))
            Tr.texteTr(views, R.id.loterie1, "RÉSEAU INCONNU")
            Tr.texteTr(views, R.id.loterie2, "loterie indisponible hors ligne")
            for (t in 1..TUILES) {
                Tr.texteTr(views, idNom(t), "—")
                Tr.texteTr(views, idBig(t), "—")
                Tr.texteTr(views, idMeta(t), "")
                Tr.texteTr(views, idBest(t), "—")
                views.setInt(idBest(t), "setBackgroundResource", 0)
                views.setImageViewBitmap(idDot(t), Effets.voyant(ctx, 0))
                views.setImageViewBitmap(idSpark(t), Effets.courbe(ctx, emptyList(), false))
            }
        } else {
        val total = json.optDouble("total_ths", 0.0)
        val parc = json.optInt("parc", 0)
        val enLigne = json.optInt("en_ligne", 0)
        val genere = json.optLong("genere", 0L)
        // Age in seconds of the snapshot's "genere" timestamp. A value in the future gives a
        // negative age, and the age label is then left empty.
        val ageCache = (System.currentTimeMillis() / 1000L) - genere
        // Only the exact source "direct" adds the " · direct" suffix; a missing field compares its
        // "" default and never matches.
        val direct = json.optString("source", "") == "direct"

        Tr.texteTr(views, R.id.total_ths, MinersApi.deux(total))
        Tr.texteTr(views, R.id.online_txt, "$enLigne/$parc en ligne")
        Tr.texteTr(views, R.id.maj_txt,
            buildString {
                append(if (ageCache >= 0) MinersApi.age(ageCache) else "")
                if (direct) append(" · direct")
            }
        )

        // Mineurs dans l'ordre fourni, et record de session de la flotte
        // pour le pied de page.
        val mineurs = ArrayList<JSONObject>()
        val historique = json.optJSONObject("historique")
        val arr = json.optJSONArray("mineurs")
        if (arr != null) {
            // Non-object entries in "mineurs" are skipped, so tile t shows the t-th valid object,
            // not necessarily the t-th array slot.
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                mineurs += m
            }
        }
        // Highest "best_session" across all listed miners, not just the four shown, and used in
        // the footer; it stays 0.0 for an empty list.
        var meilleurParc = 0.0
        for (m in mineurs) {
            val sess = m.optDouble("best_session", 0.0)
            if (sess > meilleurParc) meilleurParc = sess
        }

        // L'emblème défile plus vite quand le parc hashe davantage ; il reste
        // figé si aucun mineur n'est en ligne ou si rien ne hashe.
        val charge = MinersApi.chargeParc(json.optJSONArray("mineurs"), parc, enLigne)
        // The emblem is frozen when nothing is online or the total hashrate is zero or negative.
        val figé = enLigne == 0 || total <= 0.0
        // Ratio falls toward 0 as the total grows. Total 20 gives 20/40 = 0.5 and a period of 1.5;
        // total 180 gives 0.1 and a period of 1.1.
        val ratio = if (figé) 0.0 else 20.0 / (total + 20.0)
        val period = 1.0 + ratio
        // Period 1.5 gives 1.5 × 440 / 1.5 = 440 ms, and period 1.1 gives about 322 ms, so a
        // faster fleet flips faster. The result is then clamped to 220–900 ms.
        val ms = (period * 440.0 / 1.5)
            .toInt().coerceIn(220, 900)
        // A frozen emblem gets a one-hour interval instead of being stopped.
        views.setInt(R.id.embleme, "setFlipInterval", if (figé) 3_600_000 else ms)
        views.setImageViewBitmap(R.id.barre_parc, Effets.barreParc(ctx, charge))

        // Meilleur record de session de la flotte (0 si aucun mineur).
        val recordFlotte = mineurs.maxOfOrNull { it.optDouble("best_session", 0.0) } ?: 0.0

        // Ligne loterie : temps moyen par bloc et chance annuelle estimés depuis
        // la difficulté du réseau et le hashrate, jackpot au prix courant, et
        // record de session comparé à la difficulté.
        val reseau = Reseau.obtenir(ctx)
        // Block odds need a positive network difficulty; otherwise both lottery lines show that
        // the network is unknown, alongside the fleet's best session.
        if (reseau != null && reseau.difficulte > 0.0) {
            val secondes = Reseau.secondesParBloc(reseau.difficulte, total)
            val chance = Reseau.chanceParAn(secondes)
            val sats = Reseau.satsParJour(secondes)
            // Chances of 1 % or more keep one decimal, and smaller ones keep two, so 0.04 does not
            // round down to 0.0.
            val chanceTr = if (chance >= 1) String.format(Tr.locale(), "%.1f", chance)
                           else String.format(Tr.locale(), "%.2f", chance)
            Tr.texteTr(views, R.id.loterie1,
                "1 BLOC / ${Reseau.duree(secondes)} · $chanceTr %/AN · " +
                    "≈${MinersApi.entier(sats)} SATS/J")
            // The dollar amount appears only when a positive price is known; it is the price
            // multiplied by the constant 3.125.
            val jackpot = if (reseau.prixUsd > 0)
                "${MinersApi.recompense()} BTC ≈ ${MinersApi.entier(reseau.prixUsd * 3.125)} $"
            else "${MinersApi.recompense()} BTC"
            val f = Reseau.facteur(reseau.difficulte, recordFlotte)
            // A positive factor prints the best share as a fraction of the difficulty; otherwise
            // the raw best value is printed.
            val meilleure = if (f > 0) "BEST = 1/${MinersApi.entier(f)} DE LA DIFF"
                        else "BEST ${MinersApi.diff(recordFlotte)}"
            Tr.texteTr(views, R.id.loterie2, "JACKPOT $jackpot · $meilleure")
        } else {
            Tr.texteTr(views, R.id.loterie1, "RÉSEAU INCONNU")
            Tr.texteTr(views, R.id.loterie2,
                "difficulté indisponible (pas de réseau) · best " +
                    MinersApi.diff(recordFlotte))
        }

        for (t in 1..TUILES) {
            // Tiles beyond the miner count are blanked.
            val m = mineurs.getOrNull(t - 1)
            if (m == null) {
                Tr.texteTr(views, idNom(t), "—")
                Tr.texteTr(views, idBig(t), "—")
                // Only the first empty tile after at least one miner reads "libre". With two
                // miners, tile 3 shows it and tile 4 stays blank; with none, all four stay blank.
                Tr.texteTr(views, idMeta(t),
                    if (t - 1 == mineurs.size && mineurs.isNotEmpty()) "libre" else "")
                views.setInt(idMeta(t), "setTextColor", Color.parseColor("#5C6875"))
                Tr.texteTr(views, idBest(t), "—")
                views.setInt(idBest(t), "setBackgroundResource", 0)
                views.setImageViewBitmap(idDot(t), Effets.voyant(ctx, 0))
                views.setImageViewBitmap(idSpark(t), Effets.courbe(ctx, emptyList(), false))
                continue
            }
            val id = m.optString("id")
            val online = m.optBoolean("online", false)
            // The display name defaults to the miner id and is shown in upper case.
            val nom = m.optString("nom", id).uppercase()
            val ths = m.optDouble("ths", 0.0)
            val meilleur = m.optDouble("best_session", 0.0)

            Tr.texteTr(views, idNom(t), nom)
            val vuS = m.optInt("vu_s", 0)
            val diag = Dialogue.diagnostic(m) // verdict en clair (priorité), ou null
            // An offline miner with a known last hashrate still shows that figure, in a dimmer
            // colour, under a status line: Dialogue's diagnostic if there is one, else how long it
            // has been silent.
            if (!online && ths > 0) {
                // Muet mais connu : on AFFICHE quand même son dernier hashrate
                // et combien de temps il s'est tu. Si Dialogue a un verdict
                // précis, il prime sur le chrono.
                Tr.texteTr(views, idBig(t), MinersApi.deux(ths))
                views.setInt(idBig(t), "setTextColor", Color.parseColor("#6E7C89"))
                Tr.texteTr(views, idMeta(t),
                    diag ?: Dialogue.silence(vuS))
                views.setInt(idMeta(t), "setTextColor", AMBRE)
            } else {
                // Online miners, and offline ones without a known hashrate, reach this branch; the
                // latter show "—". A diagnostic still overrides the info line.
                Tr.texteTr(views, idBig(t), if (online) MinersApi.deux(ths) else "—")
                views.setInt(idBig(t), "setTextColor", Color.parseColor("#E7EDF3"))
                if (diag != null) {
                    // Le diagnostic de Dialogue prime sur la ligne d'infos.
                    Tr.texteTr(views, idMeta(t), diag)
                    views.setInt(idMeta(t), "setTextColor", AMBRE)
                } else {
                    Tr.texteTr(views, idMeta(t), meta(m, online))
                    views.setInt(idMeta(t), "setTextColor", Color.parseColor("#8A97A6"))
                }
            }
            views.setImageViewBitmap(idDot(t), Effets.voyant(ctx, Dialogue.teinte(m)))

            // Record de session, mis en valeur à partir d'un milliard.
            val aRecord = meilleur > 0
            // Session record shown with a diamond marker, or "—" when none is above zero.
            Tr.texteTr(views, idBest(t), if (aRecord) "◆ ${MinersApi.diff(meilleur)}" else "—")
            // From 1e9 upward the record gets the highlight colour and the pill background; below
            // that the background resource is reset to 0.
            val brillant = meilleur >= 1e9
            views.setInt(idBest(t), "setTextColor",
                Color.parseColor(if (brillant) "#FF6A00" else "#8A97A6"))
            views.setInt(idBest(t), "setBackgroundResource", if (brillant) R.drawable.pill_best else 0)

            // Courbe de l'historique de hashrate du mineur.
            val serie = ArrayList<Double>()
            // History series are keyed by miner id; a missing key leaves the series empty, and
            // non-numeric points become 0.0.
            historique?.optJSONArray(id)?.let { a ->
                for (i in 0 until a.length()) serie.add(a.optDouble(i, 0.0))
            }
            // The last argument is true only for a miner that is online and hashing.
            views.setImageViewBitmap(idSpark(t), Effets.courbe(ctx, serie, online && ths > 0))
        }

        // Pied de page : surplus de mineurs, meilleur record de session de la flotte,
        // consommation et état de la veille.
        val pied = StringBuilder()
        // Miners that do not fit in the four tiles are counted in the footer: six miners give "+2
        // · ".
        if (mineurs.size > TUILES) pied.append("+${mineurs.size - TUILES} · ")
        pied.append("◆ best session ${MinersApi.diff(meilleurParc)}")
        val watts = MinersApi.wattsParc(json.optJSONArray("mineurs"))
        if (watts != null) pied.append(" · $watts")
        if (Surveillance.actif(ctx)) pied.append(" · ⚡veille")
        Tr.texteTr(views, R.id.foot_txt, pied.toString())
        }

        // Taper le widget ouvre l'app ; taper un mineur ouvre son pilotage.
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, DetailActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The header total and online count open the main screen, using request code 0.
        views.setOnClickPendingIntent(R.id.total_ths, open)
        views.setOnClickPendingIntent(R.id.online_txt, open)
        // Request codes 101–104 give each tile its own PendingIntent; a shared code would let
        // FLAG_UPDATE_CURRENT overwrite every tile's machine and ip extras with the last tile's.
        // The tile's target is the t-th object of the array, as drawn above; a tile with no miner
        // is left without a click handler.
        val cibles = json?.optJSONArray("mineurs")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
        if (cibles != null) for (t in 1..TUILES) {
            val m = cibles.getOrNull(t - 1) ?: continue
            val pilotage = PendingIntent.getActivity(
                ctx, 100 + t,
                Intent(ctx, PilotageActivity::class.java)
                    .putExtra("machine", m.optString("id"))
                    .putExtra("ip", m.optString("ip")),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(idNom(t), pilotage)
            views.setOnClickPendingIntent(idBig(t), pilotage)
            views.setOnClickPendingIntent(idDot(t), pilotage)
        }
        // The refresh button sends the same broadcast that onReceive handles, which starts a full
        // collection.
        val refresh = PendingIntent.getBroadcast(
            ctx, 1, Intent(ctx, MinersWidget::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.btn_refresh, refresh)

        // Si le rendu plante malgré tout, on affiche l'erreur AU LIEU de laisser le
        // lanceur écarter le widget en silence.
        try {
            // Any Throwable here is caught, so a failed update does not escape the broadcast.
            mgr.updateAppWidget(widgetId, views)
        } catch (t: Throwable) {
            // Fallback layout built from scratch: it shows the exception's class name in the
            // footer and has no click handlers. If even this fails, the error is dropped.
            val err = RemoteViews(ctx.packageName, R.layout.widget_miners)
            Tr.texteTr(err, R.id.total_ths, "—")
            Tr.texteTr(err, R.id.online_txt, "erreur d'affichage")
            Tr.texteTr(err, R.id.foot_txt, t.javaClass.simpleName)
            try {
                mgr.updateAppWidget(widgetId, err)
            } catch (_: Throwable) { /* échec d'affichage de l'erreur : ignoré */ }
        }
    }

    /** Depuis quand ce mineur s'est tu, en secondes, minutes, heures ou jours. */
    private fun silence(vuS: Int): String = when {
        // Thresholds pick the unit. 75 gives "75s"; 5 000 gives "83 min" because minutes run up to
        // 90 min; 100 000 gives "27 h" because hours run up to 48 h; 200 000 gives "2 j". Division
        // truncates.
        vuS < 90 -> "${vuS}s"
        vuS < 90 * 60 -> "${vuS / 60} min"
        vuS < 48 * 3600 -> "${vuS / 3600} h"
        else -> "${vuS / 86400} j"
    }

    /** Ligne d'infos d'une tuile : accepté/rejeté, température, consommation. */
    private fun meta(m: JSONObject, online: Boolean): String {
        // An unreachable miner shows its IP instead of counters; a missing "ip" leaves the label
        // ending after the separator.
        if (!online) return "injoignable · ${m.optString("ip", "")}"
        val parts = ArrayList<String>()
        parts.add("${m.optInt("acc")} acc")
        val rej = m.optInt("rej", 0)
        parts.add(if (rej == 0) "0 rej" else "$rej rej")
        // Temperature and power are appended only when above zero, so missing fields simply drop
        // out of the line.
        val t = m.optDouble("temp_c", 0.0)
        if (t > 0) parts.add("${MinersApi.entier(t)} °C")
        if (m.optDouble("watts", 0.0) > 0) parts.add(MinersApi.watts(m))
        return parts.joinToString(" · ")
    }

    companion object {
        const val ACTION_REFRESH = "com.zenvatia.widgetmineurs.REFRESH"
        private const val TUILES = 4
        private val VERT = Color.parseColor("#22C55E")
        private val AMBRE = Color.parseColor("#F59E0B")

        /** Délai du réveil unique, réarmé à chaque rafraîchissement (5 min). */
        private const val PERIODE_REVEIL_MS = 300_000L

        /**
         * Each tile-number-to-view-id mapper sends any value other than 1, 2 or 3 to tile 4, so
         * callers must keep t within 1..TUILES.
         */
        private fun idBest(t: Int) = when (t) {
            1 -> R.id.t1_best; 2 -> R.id.t2_best; 3 -> R.id.t3_best; else -> R.id.t4_best
        }
        private fun idSpark(t: Int) = when (t) {
            1 -> R.id.t1_spark; 2 -> R.id.t2_spark; 3 -> R.id.t3_spark; else -> R.id.t4_spark
        }
        private fun idMeta(t: Int) = when (t) {
            1 -> R.id.t1_meta; 2 -> R.id.t2_meta; 3 -> R.id.t3_meta; else -> R.id.t4_meta
        }
        private fun idDot(t: Int) = when (t) {
            1 -> R.id.t1_dot; 2 -> R.id.t2_dot; 3 -> R.id.t3_dot; else -> R.id.t4_dot
        }
        private fun idNom(t: Int) = when (t) {
            1 -> R.id.t1_name; 2 -> R.id.t2_name; 3 -> R.id.t3_name; else -> R.id.t4_name
        }
        private fun idBig(t: Int) = when (t) {
            1 -> R.id.t1_big; 2 -> R.id.t2_big; 3 -> R.id.t3_big; else -> R.id.t4_big
        }
    }
}
