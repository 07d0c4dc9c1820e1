/*
 * Lists the known machines as cards, each showing live measurements and offering restart, pool
 * switch and, depending on the detected firmware, fine tuning or stored Braiins credentials. A
 * main-thread Handler re-runs charger every 10 seconds while the activity is resumed. charger
 * collects fleet data on a worker thread, caches it, runs the automatic rollback check, then posts
 * afficher, which rebuilds every card from scratch. Each write action runs on its own thread and
 * posts a toast plus a fresh charger back through the handler, so the cards and the write journal
 * follow the latest attempt. The dry-run/real mode is stored by Controles and re-read by majMode
 * on create, on resume and on every toggle.
 */
package com.zenvatia.widgetmineurs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/**
 * Pilotage : commandes et réglages des machines.
 *
 * Selon le firmware repéré :
 * - AxeOS : redémarrage, bascule de pool et réglages fins (fréquence, tension, ventilation).
 * - cgminer : redémarrage et bascule de pool.
 * - Braiins OS : identifiants enregistrés sur le téléphone pour redémarrer et lire les erreurs.
 *
 * Le mode à blanc ou réel se choisit ici ; le retour arrière automatique est
 * vérifié à chaque rafraîchissement.
 */
class PilotageActivity : Activity() {

    /**
     * Bound to the main looper: every UI update from worker threads goes through it, and it also
     * drives the periodic refresh.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only between onResume and onPause; rafraichisseur checks it so that a run already
     * queued when the activity pauses neither loads nor reschedules itself.
     */
    private var vivant = false
    /**
     * Holds the machine cards and the journal card; afficher empties and refills it on every
     * refresh, so views placed here by other code would be wiped.
     */
    private lateinit var corps: LinearLayout
    /**
     * Both labels hold the placeholder "…" until majMode, the only method that sets their text,
     * runs at the end of onCreate.
     */
    private lateinit var piluleMode: TextView
    private lateinit var boutonMode: TextView

    // Si un id ou une ip est passé en extra, on ne montre que cette machine
    private var filtre: String? = null
    /**
     * Self-rescheduling refresh: each run calls charger and queues the next run 10 seconds later,
     * so one chain exists as long as onResume posts it once and onPause removes it.
     */
    private val rafraichisseur = object : Runnable {
        override fun run() {
            if (!vivant) return
            charger()
            // charger only starts a thread and returns, so the 10 seconds count from the launch of
            // the fetch, not from when its data arrives.
            handler.postDelayed(this, 10_000)
        }
    }

    /**
     * Builds the header, the mode button, the safety text and an empty corps; no data is loaded
     * here, the first charger comes from the post in onResume.
     */
    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // Compared in afficher against both the id and the ip of each machine; null shows the
        // whole fleet.
        filtre = intent.getStringExtra("machine")
        val ctx = this
        val racine = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.FOND)
            setPadding(Ui.dp(ctx, 18f), Ui.dp(ctx, 32f), Ui.dp(ctx, 18f), Ui.dp(ctx, 24f))
        }

        racine.addView(Ui.ligne(ctx).apply {
            addView(Ui.colonne(ctx).apply {
                addView(Ui.etiquette(ctx, "Pilotage"))
                addView(Ui.valeur(ctx, "Réglages fins", 24f, Ui.TEXTE, false))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            piluleMode = Ui.pilule(ctx, "…", Ui.VERT)
            addView(piluleMode)
        })

        boutonMode = Ui.bouton(ctx, "…") { basculerMode() }
        racine.addView(boutonMode, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = Ui.dp(ctx, 14f) })

        // The thresholds in this text are only displayed here; the rollback itself is run through
        // Controles.verifierRetourAuto on each refresh.
        racine.addView(Ui.texte(
            ctx,
            "Bornes constructeur appliquées. Si la température atteint 80 °C ou si " +
                "le débit passe sous 70 % de l'attendu dans les 10 minutes, l'app restaure l'état précédent.",
            11f, Ui.TEXTE_3
        ), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = Ui.dp(ctx, 10f) })

        corps = Ui.colonne(ctx).apply { setPadding(0, Ui.dp(ctx, 18f), 0, 0) }
        racine.addView(corps)

        // The scroll view repeats the root background so the area below short content matches it.
        setContentView(ScrollView(ctx).apply {
            setBackgroundColor(Ui.FOND)
            addView(racine)
        })
        // The first child of the content frame is the ScrollView set just above.
        Ui.bordABord(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // Chaque étiquette passe par les traductions
        window.decorView.post { Tr.arbre(window.decorView) }
        majMode()
    }

    /**
     * Reads the mode from Controles on every call instead of keeping a copy, so the pill and the
     * button cannot drift from the stored setting.
     */
    private fun majMode() {
        val ctx = this
        val reel = Controles.modeReel(ctx)
        piluleMode.text = if (reel) "RÉEL" else "À BLANC"
        piluleMode.setTextColor(if (reel) Ui.ROUGE else Ui.VERT)
        // Both colours come from the text colour: and 0x00FFFFFF clears its alpha byte, then or
        // 0x1F000000 sets alpha 0x1F (31/255, about 12 %) and or 0x66000000 sets alpha 0x66
        // (102/255, 40 %).
        piluleMode.background = Ui.forme(ctx, 999f, (if (reel) Ui.ROUGE else Ui.VERT) and 0x00FFFFFF or 0x1F000000,
            (if (reel) Ui.ROUGE else Ui.VERT) and 0x00FFFFFF or 0x66000000)
        boutonMode.text = if (reel) "Repasser en mode à blanc" else "Passer en mode réel"
    }

    private fun basculerMode() {
        val ctx = this
        // Asymmetric on purpose: entering real mode goes through a confirmation dialog, while
        // leaving it applies at once.
        if (!Controles.modeReel(ctx)) {
            // Passer en mode réel demande une confirmation explicite
            AlertDialog.Builder(ctx)
                .setTitle(Tr.t("Passer en mode réel ?"))
                .setMessage(Tr.t("À partir de maintenant, les réglages appliqués seront écrits sur tes machines. Les garde-fous restent : bornes constructeur, retour arrière automatique si ça chauffe ou si le débit s'effondre, et journal complet."))
                .setPositiveButton(Tr.t("Oui, mode réel")) { _, _ ->
                    Controles.setModeReel(ctx, true)
                    // Runs inside the positive callback because the dialog is asynchronous;
                    // cancelling leaves both the stored mode and the labels untouched.
                    majMode()
                    toast("Mode réel activé")
                }
                .setNegativeButton(Tr.t("Annuler"), null)
                .show()
        } else {
            Controles.setModeReel(ctx, false)
            majMode()
            toast("Retour au mode à blanc")
        }
    }

    override fun onResume() {
        super.onResume()
        vivant = true
        majMode()
        // Posting the runnable itself gives an immediate first load, then the 10-second chain.
        handler.post(rafraichisseur)
    }

    override fun onPause() {
        vivant = false
        // Drops the pending run; together with vivant this stops the chain until the next
        // onResume.
        handler.removeCallbacks(rafraichisseur)
        super.onPause()
    }

    // Relit le parc en tâche de fond, vérifie le retour arrière puis rebâtit les cartes.
    private fun charger() {
        Dialogue.charger(this)
        val ctx = this
        Thread {
            // A null result falls back to the cache, and only non-null data is cached, so a failed
            // fetch never overwrites the last good snapshot.
            val donnees = Collecte.obtenir(ctx)
            if (donnees != null) MinersApi.cache(ctx, donnees)
            val resultat = donnees ?: MinersApi.cached(ctx)
            // The rollback check runs on every refresh, even with no data at all, in which case it
            // gets an empty JSONObject; its warning, if any, becomes a toast.
            val avertissement = Controles.verifierRetourAuto(ctx, resultat ?: JSONObject())
            if (avertissement != null) handler.post { toast(avertissement) }
            // Posted even when resultat is null, so afficher can show the empty-state card.
            handler.post { afficher(resultat) }
        }.start()
    }

    private fun afficher(donnees: JSONObject?) {
        // Les cartes sont rebâties : on repasse la traduction
        window.decorView.post { Tr.arbre(window.decorView) }
        corps.removeAllViews()
        // Null only when both the live collection and the cache gave nothing.
        if (donnees == null) {
            corps.addView(Ui.carteBoite(this, contenu = Ui.colonne(this).apply {
                addView(Ui.texte(this@PilotageActivity, "Aucune machine connue.", 13f, Ui.TEXTE))
                addView(Ui.texte(this@PilotageActivity, "Lance une recherche depuis le tableau de bord.", 11.5f, Ui.TEXTE_3))
            }))
            return
        }
        val machines = donnees.optJSONArray("mineurs")
        // Without a "mineurs" array no machine card and no "not found" message are added; only the
        // journal card follows.
        if (machines != null) for (i in 0 until machines.length()) {
            val m = machines.optJSONObject(i) ?: continue
            // optString returns "" for a missing key, so a machine lacking both id and ip never
            // matches a non-empty filter.
            if (filtre != null && m.optString("id") != filtre && m.optString("ip") != filtre) continue
            corps.addView(carte(m))
        }
        // Checked before the journal card is added, so it fires when the array is empty or the
        // filter matched nothing, e.g. an ip filter that no machine in the fleet carries.
        if (corps.childCount == 0 && machines != null) {
            corps.addView(Ui.texte(this, "Machine introuvable dans le parc actuel.", 12f, Ui.AMBRE))
        }
        corps.addView(carteJournal())
    }

    /**
     * Builds one machine card in order: title row, ip and firmware line, measurement row, tuning
     * button or note, optional Braiins block, then restart and pool buttons, all wrapped by
     * Ui.carteBoite.
     */
    private fun carte(m: JSONObject): LinearLayout {
        val ctx = this
        val carte = Ui.colonne(ctx)
        // Only changes the colour of the hashrate value; a missing "online" key counts as offline.
        val enLigne = m.optBoolean("online", false)
        val axeos = estAxeos(m)

        carte.addView(Ui.ligne(ctx).apply {
            addView(Ui.point(ctx, Dialogue.teinte(m)))
            addView(Ui.valeur(ctx, m.optString("nom").uppercase(), 13f, Ui.TEXTE, false),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginStart = Ui.dp(ctx, 8f) })
            addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
            // The pill follows estAxeos, so a Braiins or Vnish firmware without an explicit type
            // shows "cgminer".
            addView(Ui.pilule(ctx, if (axeos) "axeos" else "cgminer", Ui.TEXTE_2))
        })
        // optString falls back to "?" only when the "firmware" key is missing.
        carte.addView(Ui.texte(ctx, "${m.optString("ip")}  ·  ${m.optString("firmware", "?")}", 11f, Ui.TEXTE_3)
            .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ui.dp(ctx, 6f) })

        // Mesures sur une ligne compacte
        carte.addView(Ui.ligne(ctx).apply {
            setPadding(0, Ui.dp(ctx, 14f), 0, 0)
            carteMesure(ctx, this, "débit th/s", MinersApi.deux(m.optDouble("ths", 0.0)), if (enLigne) Ui.TEXTE else Ui.TEXTE_3)
            // A temperature of 0 or a missing one shows a dash; from 75 upward the alert colour is
            // used, so 74.9 stays normal and 75.0 is flagged.
            val tH = m.optDouble("temp_c", 0.0)
            carteMesure(ctx, this, "temp", if (tH > 0) "${MinersApi.entier(tH)} °C" else "—",
                when { tH >= 75 -> Ui.AMBRE; else -> Ui.TEXTE_2 })
            carteMesure(ctx, this, "puissance", if (m.optDouble("watts", 0.0) > 0) MinersApi.watts(m) else "—")
            // has() is used so an absent rpm shows a dash while a reported 0 still prints "0".
            carteMesure(ctx, this, "ventilo t/min", if (m.has("fan_rpm")) m.optInt("fan_rpm").toString() else "—")
        })

        // Fine tuning reads and writes through the /api/system/info path used in dialogueAffinage,
        // hence it is offered only to machines estAxeos accepts.
        if (axeos) {
            carte.addView(Ui.boutonAccent(ctx, "Affiner : fréquence · tension · ventilation") {
                dialogueAffinage(m)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ui.dp(ctx, 16f) })
        } else {
            carte.addView(Ui.texte(ctx,
                "Réglages fins non câblés sur ce firmware : fréquence et tension passent par " +
                    "l'API du constructeur, qui exige un mot de passe ou un jeton.",
                10.5f, Ui.TEXTE_3),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(ctx, 14f) })
        }

        // Braiins OS : identifiants nécessaires pour redémarrer et lire la cause d'un arrêt.
        if (m.optString("firmware").contains("Braiins", ignoreCase = true)) {
            // Braiins is detected here by a firmware substring, independently of estAxeos.
            val ip = m.optString("ip")
            // Decides both the explanatory text and whether the diagnostic button is added.
            val present = Coffre.present(ctx, ip)
            carte.addView(Ui.texte(ctx, if (present)
                    "Identifiants Braiins enregistrés sur ce téléphone (chiffrés) : redémarrage et diagnostic actifs."
                else
                    "Braiins OS refuse les écritures sur le port 4028. Enregistre ses identifiants pour redémarrer le minage et lire la cause d'un arrêt.",
                10.5f, if (present) Ui.VERT else Ui.TEXTE_3),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(ctx, 14f) })
            carte.addView(Ui.ligne(ctx).apply {
                setPadding(0, Ui.dp(ctx, 10f), 0, 0)
                // The same dialog serves to add credentials and to replace stored ones.
                addView(Ui.boutonAccent(ctx, if (present) "Identifiants ✓" else "Identifiants Braiins") {
                    dialogueIdentifiants(ip, m.optString("nom"))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginEnd = Ui.dp(ctx, 8f) })
                // Offered only with stored credentials, since afficherErreursBraiins returns
                // silently without them.
                if (present) {
                    addView(Ui.bouton(ctx, "Pourquoi il s'arrête ?") {
                        afficherErreursBraiins(ip, m.optString("nom"))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }

        // Restart and pool switch appear on every card; the action methods choose the path per
        // firmware.
        carte.addView(Ui.ligne(ctx).apply {
            setPadding(0, Ui.dp(ctx, 10f), 0, 0)
            addView(Ui.bouton(ctx, "Redémarrer") { confirmerRedemarrage(m) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginEnd = Ui.dp(ctx, 8f) })
            addView(Ui.bouton(ctx, "Basculer de pool") { confirmerBascule(m) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        return Ui.carteBoite(ctx, contenu = carte)
    }

    /**
     * Adds one label-over-value column with weight 1, so the four measurements share the row width
     * equally.
     */
    private fun carteMesure(ctx: Activity, ligne: LinearLayout, label: String, valeur: String, couleur: Int = Ui.TEXTE_2) {
        ligne.addView(Ui.colonne(ctx).apply {
            addView(Ui.etiquette(ctx, label))
            addView(Ui.valeur(ctx, valeur, 12f, couleur),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(ctx, 4f) })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun carteJournal(): LinearLayout {
        val ctx = this
        val carte = Ui.colonne(ctx)
        carte.addView(Ui.etiquette(ctx, "Journal des écritures"))
        // Shows at most the first eight entries, in the order Controles.journal returns them.
        val journal = Controles.journal(ctx).take(8)
        if (journal.isEmpty()) {
            carte.addView(Ui.texte(ctx, "Rien pour l'instant : aucune écriture n'a été tentée.", 11.5f, Ui.TEXTE_3),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(ctx, 8f) })
        } else for (e in journal) {
            // The "t" field is in seconds and DateFormat expects milliseconds, hence the factor
            // 1000; a missing t gives 0, the epoch.
            val quand = DateFormat.format("dd/MM HH:mm", e.optLong("t") * 1000)
            carte.addView(Ui.ligne(ctx).apply {
                setPadding(0, Ui.dp(ctx, 8f), 0, 0)
                addView(Ui.valeur(ctx, quand.toString(), 10.5f, Ui.TEXTE_3))
                addView(Ui.texte(ctx, "  ${e.optString("action")}", 11f, Ui.TEXTE_2),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(ctx, 8f) })
            })
        }
        // Always shown, even with an empty journal; Controles.annulerDernier decides what can be
        // undone, on a worker thread, and its message is toasted before a refresh.
        carte.addView(Ui.bouton(ctx, "↩  Annuler la dernière modification") {
            Thread {
                val r = Controles.annulerDernier(ctx)
                handler.post { toast(r.message); charger() }
            }.start()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = Ui.dp(ctx, 16f) })
        return Ui.carteBoite(ctx, contenu = carte)
    }

    /**
     * An explicit type wins; otherwise any non-empty firmware not mentioning Braiins or Vnish
     * counts as AxeOS. Example: no type and firmware "Braiins OS" gives false; no type and no
     * firmware gives false too.
     */
    private fun estAxeos(m: JSONObject) = when {
        m.optString("type") == "axeos" -> true
        m.optString("type") == "cgminer" -> false
        else -> m.optString("firmware", "").let { it.isNotEmpty() && !it.contains("Braiins", true) && !it.contains("Vnish", true) }
    }

    // ------------------------- actions -------------------------

    private fun confirmerRedemarrage(m: JSONObject) {
        val ip = m.optString("ip")
        // ip and the firmware choice are computed when the dialog opens and captured by the
        // thread.
        val axeos = estAxeos(m)
        val ctx = this
        AlertDialog.Builder(ctx)
            .setTitle(Tr.t("Redémarrer ${m.optString("nom")} ?"))
            .setMessage(Tr.t("Le minage s'arrête une trentaine de secondes puis reprend. Aucun risque pour le matériel."))
            .setPositiveButton(Tr.t("Redémarrer")) { _, _ ->
                Thread {
                    // Every machine not accepted by estAxeos, Braiins included, goes through
                    // redemarrerCgminer.
                    val r = if (axeos) Controles.redemarrerAxeos(ctx, ip) else Controles.redemarrerCgminer(ctx, ip)
                    // Logged after the call with the returned message, whatever the outcome.
                    Controles.journaliser(ctx, "REDÉMARRAGE ${m.optString("nom")}", "", r.message)
                    handler.post { toast(r.message); charger() }
                }.start()
            }
            .setNegativeButton(Tr.t("Annuler"), null).show()
    }

    /**
     * With credentials stored for this ip, the Braiins pool list is read first and shown in a
     * detailed dialog; otherwise a generic confirmation is used.
     */
    private fun confirmerBascule(m: JSONObject) {
        val ip = m.optString("ip")
        val type = if (estAxeos(m)) "axeos" else "cgminer"
        // Braiins : on lit la vraie config avant d'afficher la liste des pools.
        val braiins = Coffre.lire(this, ip)
        if (braiins != null) {
            Thread {
                val pools = Braiins.pools(ip, braiins)
                // pools may be null; confirmerBasculeBraiins turns that into a toast.
                handler.post { confirmerBasculeBraiins(m, ip, pools) }
            }.start()
            return
        }
        val ctx = this
        AlertDialog.Builder(ctx)
            .setTitle(Tr.t("Basculer de pool ?"))
            .setMessage(Tr.t("La machine passe sur son pool de secours, et le principal devient le secours. À utiliser quand le pool principal ne répond plus."))
            .setPositiveButton(Tr.t("Basculer")) { _, _ ->
                Thread {
                    val r = Controles.basculerPool(ctx, m, ip, type)
                    handler.post { toast(r.message); charger() }
                }.start()
            }
            .setNegativeButton(Tr.t("Annuler"), null).show()
    }

    private fun confirmerBasculeBraiins(m: JSONObject, ip: String, pools: List<Braiins.Pool>?) {
        // null means the machine could not be read; fewer than two pools means there is nothing to
        // switch to.
        if (pools == null) return toast("machine injoignable")
        if (pools.size < 2) return toast("aucun pool de secours configuré")
        val actuel = pools.mapIndexed { i, p ->
            "${i + 1}. ${p.url}" + if (p.actif) "" else "  (${Tr.t("désactivé")})"
        }.joinToString("\n")
        // The switch is shown as a rotation: the first pool moves to the end, so [A, B, C] becomes
        // [B, C, A]. The disabled marker is shown only for the current order.
        val apres = (pools.drop(1) + pools.first()).mapIndexed { i, p -> "${i + 1}. ${p.url}" }.joinToString("\n")
        // Si un pool de secours est désactivé, on propose aussi de l'activer
        val aUnSecoursOff = pools.drop(1).any { !it.actif }
        val ctx = this
        // Shared by both buttons: the action string ("basculer" or "secours") is forwarded to
        // Controles.basculerPool with type "cgminer" and also selects the journal label.
        val actionner = { action: String ->
            Thread {
                val r = Controles.basculerPool(ctx, m, ip, "cgminer", action)
                Controles.journaliser(ctx, if (action == "basculer") "POOL BASCULÉ ${m.optString("nom")}" else "SECOURS ACTIVÉ ${m.optString("nom")}", "", r.message)
                handler.post { toast(r.message); charger() }
            }.start()
        }
        val b = AlertDialog.Builder(ctx)
            .setTitle(Tr.t("Basculer de pool ?"))
            .setMessage(Tr.t("Ordre actuel :") + "\n$actuel\n\n" + Tr.t("Après bascule :") + "\n$apres\n\n" + Tr.t("Le minage redémarre (environ une minute)."))
            .setPositiveButton(Tr.t("Basculer")) { _, _ -> actionner("basculer") }
            .setNegativeButton(Tr.t("Annuler"), null)
        // The neutral button exists only when at least one backup is disabled.
        if (aUnSecoursOff) {
            b.setNeutralButton(Tr.t("Activer le secours")) { _, _ -> actionner("secours") }
        }
        b.show()
    }

    /**
     * Reads the current settings over HTTP on a worker thread, then builds the dialog on the main
     * thread; an HTTP failure or an unparsable body both leave infos null and end in a toast.
     */
    private fun dialogueAffinage(m: JSONObject) {
        val ip = m.optString("ip")
        val nom = m.optString("nom")
        val ctx = this
        Thread {
            // On lit les réglages actuels : on part de la réalité de la machine, pas de valeurs inventées.
            val infos = Http.envoyer(ip, "GET", "/api/system/info")
                ?.corps?.let { runCatching { JSONObject(it) }.getOrNull() }
            handler.post {
                if (infos == null) return@post toast("Lecture des réglages impossible")
                // Bounds come from the machine's own info. Missing fields fall back to freqMin,
                // mvMin, 100 % fan, automatic fan on and overclock off.
                val bornes = Controles.bornes(infos)
                val freq0 = infos.optInt("frequency", bornes.freqMin)
                val volt0 = infos.optInt("coreVoltage", bornes.mvMin)
                val vent0 = infos.optInt("fanspeed", 100)
                val autoVent0 = infos.optInt("autofanspeed", 1) == 1
                val overclock0 = infos.optInt("overclockEnabled", 0) == 1

                val corps = Ui.colonne(ctx).apply { setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 14f), Ui.dp(ctx, 20f), Ui.dp(ctx, 4f)) }
                // SeekBar progress starts at 0 here, so each slider covers 0..max-min and min is
                // added back when reading. Example: bounds 400–600 MHz and a current 525 give max
                // 200 and progress 125.
                fun section(label: String, valeur0: Int, min: Int, max: Int, unite: String, margeHaut: Boolean, plafond: String?): SeekBar {
                    val valeur = Ui.valeur(ctx, "$valeur0 $unite", 16f, Ui.ORANGE)
                    if (margeHaut) {
                        corps.addView(Ui.etiquette(ctx, label),
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                .apply { topMargin = Ui.dp(ctx, 12f) })
                    } else {
                        corps.addView(Ui.etiquette(ctx, label))
                    }
                    corps.addView(valeur)
                    val curseur = slider(ctx)
                    curseur.max = max - min
                    // A current value outside the bounds is clamped: 650 with max 600 gives
                    // progress 200, so the target read back on Apply is 600 even though the label
                    // first shows 650.
                    curseur.progress = (valeur0 - min).coerceIn(0, curseur.max)
                    // The listener is set after progress, so the initial assignment does not
                    // rewrite the label; later changes do, whether made by the user or not.
                    curseur.setOnSeekBarChangeListener(ecoute {
                        val v = min + curseur.progress
                        valeur.text = "$v $unite"
                    })
                    corps.addView(curseur)
                    if (plafond != null) corps.addView(Ui.texte(ctx, plafond, 10f, Ui.TEXTE_3))
                    return curseur
                }
                val curseurFreq = section("fréquence", freq0, bornes.freqMin, bornes.freqMax, "MHz", false,
                    "plafond annoncé par la machine : ${bornes.freqMax} MHz")
                val curseurVolt = section("tension", volt0, bornes.mvMin, bornes.mvMax, "mV", true,
                    "plafond : ${bornes.mvMax} mV")
                val curseurVent = section("ventilateur", vent0, 0, 100, "%", true, null)

                val autoVent = CheckBox(ctx).apply { text = "Ventilation automatique"; isChecked = autoVent0; textSize = 12f; setTextColor(Ui.TEXTE_2); buttonTintList = ColorStateList.valueOf(Ui.ORANGE) }
                corps.addView(autoVent)
                val ocCheck = CheckBox(ctx).apply { text = "Overclock activé"; isChecked = overclock0; textSize = 12f; setTextColor(Ui.TEXTE_2); buttonTintList = ColorStateList.valueOf(Ui.ORANGE) }
                corps.addView(ocCheck)

                AlertDialog.Builder(ctx)
                    .setTitle(Tr.t("Affiner $nom"))
                    .setView(ScrollView(ctx).apply { addView(corps) })
                    .setPositiveButton(Tr.t("Appliquer")) { _, _ ->
                        val freqCible = bornes.freqMin + curseurFreq.progress
                        // Same offset as in section: the minimum plus the progress.
                        val voltCible = bornes.mvMin + curseurVolt.progress
                        val ventCible = curseurVent.progress
                        // On n'envoie que ce qui a réellement changé.
                        val reglages = JSONObject()
                        // Snapshot of the values read when the dialog opened, passed to
                        // appliquerReglages alongside the changes.
                        val avant = JSONObject().apply {
                            put("ip", ip); put("nom", nom)
                            put("frequency", freq0); put("coreVoltage", volt0)
                            put("fanspeed", vent0); put("autofanspeed", if (autoVent0) 1 else 0)
                            put("overclockEnabled", if (overclock0) 1 else 0)
                        }
                        // Only differences are sent. Example: frequency moved from 525 to 550 with
                        // all else untouched gives {"frequency":550}.
                        if (freqCible != freq0) reglages.put("frequency", freqCible)
                        if (voltCible != volt0) reglages.put("coreVoltage", voltCible)
                        if (ventCible != vent0) reglages.put("fanspeed", ventCible)
                        if (autoVent0 != autoVent.isChecked) reglages.put("autofanspeed", if (autoVent.isChecked) 1 else 0)
                        if (overclock0 != ocCheck.isChecked) reglages.put("overclockEnabled", if (ocCheck.isChecked) 1 else 0)
                        // Nothing changed: no thread and no request, just a toast.
                        if (reglages.length() == 0) return@setPositiveButton toast("Rien n'a changé")
                        // Changement sensible : fréquence, tension ou overclock touchés
                        val risque = reglages.has("frequency") || reglages.has("coreVoltage") || reglages.has("overclockEnabled")
                        Thread {
                            val r = Controles.appliquerReglages(ctx, ip, nom, reglages, avant, risque)
                            // r.envoyé, when non-null, is appended on its own line of the toast.
                            handler.post { toast(r.message + (r.envoyé?.let { "\n$it" } ?: "")); charger() }
                        }.start()
                    }
                    .setNegativeButton(Tr.t("Annuler"), null).show()
            }
        }.start()
    }

    // ------------------------- identifiants Braiins -------------------------

    private fun dialogueIdentifiants(ip: String, nom: String) {
        val ctx = this
        val corps = Ui.colonne(ctx).apply { setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 12f), Ui.dp(ctx, 20f), 0) }
        fun champ(label: String, mdp: Boolean, defaut: String): EditText = EditText(ctx).apply {
            hint = Tr.t(label); setText(defaut); setSingleLine(true)
            inputType = if (mdp) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        else InputType.TYPE_CLASS_TEXT
        }
        val actuels = Coffre.lire(ctx, ip)
        // The user name is prefilled with the stored value or "root"; the password field always
        // starts empty, so a stored password is never shown.
        val utilisateur = champ("utilisateur", false, actuels?.utilisateur ?: "root")
        val motDePasse = champ("mot de passe", true, "")
        corps.addView(Ui.etiquette(ctx, "utilisateur")); corps.addView(utilisateur)
        corps.addView(Ui.etiquette(ctx, "mot de passe")); corps.addView(motDePasse)
        corps.addView(Ui.texte(ctx, "Chiffré par le Keystore du téléphone, jamais envoyé ailleurs qu'à la machine.", 10f, Ui.TEXTE_3))

        val builder = AlertDialog.Builder(ctx)
            .setTitle(Tr.t("Identifiants · $nom"))
            .setView(corps)
            .setPositiveButton(Tr.t("Tester et enregistrer"), null)
            .setNegativeButton(Tr.t("Annuler"), null)
        if (actuels != null) {
            // Offered only when credentials exist; deletes them and refreshes so the card loses
            // its diagnostic button.
            builder.setNeutralButton(Tr.t("Oublier")) { _, _ ->
                Coffre.oublier(ctx, ip); toast("Identifiants supprimés"); charger()
            }
        }
        val dlg = builder.create()
        // getButton only returns the button once the dialog is shown, hence the show listener.
        dlg.setOnShowListener {
            // Le dialogue reste ouvert tant que la machine n'a pas dit oui :
            // on ne garde pas un mot de passe qui ne marche pas.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The user name is trimmed but the password is taken exactly as typed.
                val test = Coffre.Identifiants(utilisateur.text.toString().trim(), motDePasse.text.toString())
                Thread {
                    // Each tap starts its own test thread; credentials are saved and the dialog
                    // closed only when the machine accepts them, otherwise its message is toasted
                    // and the fields stay for another try.
                    val resultat = Braiins.tester(ip, test)
                    handler.post {
                        if (resultat.ok) {
                            Coffre.enregistrer(ctx, ip, test)
                            toast("Accepté par la machine — enregistré")
                            dlg.dismiss(); charger()
                        } else toast(resultat.message)
                    }
                }.start()
            }
        }
        dlg.show()
    }

    private fun afficherErreursBraiins(ip: String, nom: String) {
        // Without stored credentials nothing happens, not even a toast.
        val id = Coffre.lire(this, ip) ?: return
        val ctx = this
        toast("Lecture du journal de la machine…")
        Thread {
            // An empty list becomes a fixed message; otherwise the entries are joined with blank
            // lines and the whole text goes through Tr.t.
            val erreurs = Braiins.erreurs(ip, id, 5)
            handler.post {
                AlertDialog.Builder(ctx)
                    .setTitle(Tr.t("Dernières erreurs · $nom"))
                    .setMessage(Tr.t(if (erreurs.isEmpty()) "Aucune erreur signalée par la machine."
                    else erreurs.joinToString("\n\n")))
                    .setPositiveButton(Tr.t("OK"), null).show()
            }
        }.start()
    }

    // ------------------------- interface -------------------------

    private fun slider(ctx: Context): SeekBar {
        // Two-layer track: the ids background and progress let SeekBar clip the second layer to
        // the progress fraction, revealed from the left. Example: progress 50 of max 200 shows the
        // left quarter filled.
        val base = Ui.forme(ctx, 4f, 0x1AFFFFFF)
        val rempli = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Ui.ORANGE, Ui.ORANGE_PALE))
            .apply { cornerRadius = Ui.dp(ctx, 4f).toFloat() }
        val piste = LayerDrawable(arrayOf<Drawable>(base, ClipDrawable(rempli, Gravity.LEFT, ClipDrawable.HORIZONTAL)))
        piste.setId(0, android.R.id.background)
        piste.setId(1, android.R.id.progress)
        return SeekBar(ctx).apply {
            progressDrawable = piste
            thumb = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(Ui.ORANGE_PALE)
                setStroke(Ui.dp(ctx, 2f), 0xFF0A0A0A.toInt()); setSize(Ui.dp(ctx, 16f), Ui.dp(ctx, 16f))
            }
            // Keeps the track continuous under the thumb instead of splitting it around it.
            splitTrack = false
        }
    }

    /**
     * Forwards only onProgressChanged, ignoring fromUser, so programmatic changes also refresh the
     * label.
     */
    private fun ecoute(apres: () -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) = apres()
        override fun onStartTrackingTouch(sb: SeekBar?) {}
        override fun onStopTrackingTouch(sb: SeekBar?) {}
    }

    /**
     * Every message goes through Tr.t and shows for the long duration; every call in this class is
     * made on the main thread, through the handler or a UI listener.
     */
    private fun toast(msg: String) = Toast.makeText(this, Tr.t(msg), Toast.LENGTH_LONG).show()
}
