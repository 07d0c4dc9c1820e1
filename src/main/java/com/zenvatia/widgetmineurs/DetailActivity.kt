/*
 * Builds the miner dashboard in code and keeps references to the views that later readings
 * overwrite. While the screen is resumed, a Runnable on the main-thread Handler calls charger
 * every ten seconds. charger collects fleet data on a worker thread, taking the direct probe first
 * and the cached copy otherwise, fetches network figures, and posts both to afficher. afficher
 * rewrites the header, the lottery card and one card per machine. It also compares each new
 * reading with per-machine counters kept in three maps, which drive the horizon animation and the
 * record and block events. Discovery and update checks also run on worker threads and report back
 * through the same Handler.
 */
package com.zenvatia.widgetmineurs

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.math.log10
import org.json.JSONObject

/**
 * Le tableau de bord : débit global, loterie calculée (exprimée en fréquence
 * de bloc) et une carte par machine avec sa courbe.
 */
class DetailActivity : Activity() {

    /**
     * The lateinit views below are assigned while onCreate builds the sections. Only afficher, the
     * veille button and onResume write to them afterwards, and all of these run after onCreate.
     */
    private lateinit var horizon: HorizonView
    private lateinit var total: TextView
    private lateinit var sousTitre: TextView
    private lateinit var piluleEtat: TextView
    private lateinit var anneau: AnneauCharge
    private lateinit var loterieTitre: TextView
    private lateinit var loterieSous: TextView
    private lateinit var loteriePied: TextView
    private lateinit var jauge: JaugeLoterie
    private lateinit var jaugeLegende: TextView
    private lateinit var boutonVeille: TextView
    /**
     * Holds the machine cards. afficher empties it at the start of every call and refills it, so
     * cards never pile up across refreshes.
     */
    private lateinit var corps: LinearLayout

    /**
     * Main-looper Handler used for two things: the periodic refresh loop, and moving worker-thread
     * results back to the UI thread, the only thread allowed to touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only between onResume and onPause. rafraichisseur checks it, so a run that was already
     * queued neither loads nor reschedules once the screen is paused.
     */
    private var vivant = false
    /**
     * 'genere' stamp of the last reading whose movements were counted. While the same reading is
     * shown again every ten seconds, its deltas are not added twice.
     */
    private var dernierRelevePresente = 0L
    /**
     * Last known counters per machine id; only non-negative values are stored. A machine seen for
     * the first time gives no delta, only a baseline.
     */
    private val accPrecedent = HashMap<String, Int>()
    private val rejPrecedent = HashMap<String, Int>()
    /**
     * Highest session best ever stored per id. Because it is a running maximum, a best that falls
     * back after a reset must climb past the old peak to count as a record.
     */
    private val bestPrecedent = HashMap<String, Double>()
    /**
     * Reschedules itself ten seconds after each call. charger returns as soon as its thread
     * starts, so the spacing counts from one launch to the next, not from the end of a load.
     */
    private val rafraichisseur = object : Runnable {
        override fun run() {
            if (!vivant) return
            charger()
            handler.postDelayed(this, 10_000)
        }
    }

    /**
     * The order of addView calls is the on-screen order: hero, lottery card, quick actions,
     * machine cards, footer. Everything sits in one ScrollView.
     */
    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // Side padding of the page. heros reuses this value as a negative margin to reach the
        // screen edges.
        val pad = Ui.dp(this, 18f)
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.FOND)
            setPadding(pad, Ui.dp(context, 32f), pad, Ui.dp(context, 24f))
            // The hero reaches into this padding, up to the screen's top and side edges.
            clipToPadding = false
        }
        racine.addView(heros())
        racine.addView(carteLoterie())
        racine.addView(actionsRapides())
        corps = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        racine.addView(corps)
        racine.addView(piedDePage())
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.FOND)
            addView(racine)
        })
        // The first child of the content frame is the ScrollView set just above.
        Ui.bordABord(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // Posted so that it runs once the freshly set view tree is attached.
        window.decorView.post { Tr.arbre(window.decorView) }
        Surveillance.planifier(this)
    }

    // ── Sections ──────────────────────────────────────────────────────────
    /** Zone du haut : horizon, débit total, anneau de charge. */
    private fun heros(): FrameLayout {
        // FrameLayout that stacks the header text over the horizon, which fills the whole 330dp
        // frame.
        val pad = Ui.dp(this, 18f)
        return FrameLayout(this).apply {
            horizon = HorizonView(context).apply { centreY = 0.61f }
            addView(horizon, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            addView(entete().apply { setPadding(pad, Ui.dp(context, 14f), pad, 0) },
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Returning true consumes the long press, so no normal click follows it.
            setOnLongClickListener { Evenement.bloc(this@DetailActivity, true); true }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 330f)).apply {
                // déborde des marges latérales et du haut de la page
                leftMargin = -pad; rightMargin = -pad; topMargin = -Ui.dp(context, 32f)
                bottomMargin = Ui.dp(context, 14f)
            }
        }
    }

    /**
     * The left column has weight 1 and takes the remaining width. The right column is end-aligned
     * and holds the state pill above the load ring. All texts start as placeholders until the
     * first afficher.
     */
    private fun entete() = Ui.ligne(this).apply {
        addView(Ui.colonne(context).apply {
            addView(Ui.etiquette(context, "Parc de mineurs"))
            total = Ui.valeur(context, "—", 34f, Ui.TEXTE)
            addView(total, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 8f) })
            sousTitre = Ui.texte(context, "…", 11.5f, Ui.TEXTE_2)
            addView(sousTitre, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 4f) })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(Ui.colonne(context).apply { gravity = Gravity.END }.also { col ->
            piluleEtat = Ui.pilule(context, "—/—", Ui.TEXTE_2)
            col.addView(piluleEtat, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.END })
            // A fixed 44dp square, so the ring's size does not depend on its label.
            anneau = AnneauCharge(this@DetailActivity).apply {
                layoutParams = LinearLayout.LayoutParams(Ui.dp(context, 44f), Ui.dp(context, 44f)).apply {
                    gravity = Gravity.END; topMargin = Ui.dp(context, 12f)
                }
            }
            col.addView(anneau)
            col.addView(Ui.texte(context, "du débit attendu", 9.5f, Ui.TEXTE_2),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.END; topMargin = Ui.dp(context, 4f) })
        })
    }

    /** Gain : toujours exprimé en FRÉQUENCE (« 1 bloc / … », puis X % par an). */
    private fun carteLoterie() = Ui.carteBoite(this, contenu = Ui.colonne(this).apply {
        addView(Ui.ligne(context).apply {
            addView(Ui.etiquette(context, "Loterie · espérance d'un bloc"))
            // A zero-width spacer with weight 1 pushes the "solo" pill to the right edge of the
            // row.
            addView(View(this@DetailActivity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(Ui.pilule(context, "solo", Ui.ORANGE))
        })
        loterieTitre = Ui.valeur(context, "—", 20f, Ui.ORANGE)
        addView(loterieTitre, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 10f) })
        loterieSous = Ui.texte(context, "—", 12f, Ui.TEXTE_2)
        addView(loterieSous, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 3f) })
        // A thin bar whose fill is set only by afficher through setFraction.
        jauge = JaugeLoterie(this@DetailActivity).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 9f)).apply { topMargin = Ui.dp(context, 16f) }
        }
        addView(jauge)
        jaugeLegende = Ui.texte(context, "échelle log · de ta première share à la difficulté réseau", 10f,
            Ui.TEXTE_3)
        addView(jaugeLegende, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 6f) })
        loteriePied = Ui.texte(context, "—", 11f, Ui.TEXTE_3)
        addView(loteriePied, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 12f) })
    })

    /**
     * Three equal-weight buttons. The veille label shows the current Surveillance state and is
     * refreshed in onResume and after each toggle.
     */
    private fun actionsRapides() = Ui.ligne(this).apply {
        boutonVeille = Ui.bouton(context, libelleVeille()) { basculerVeille() }
        addView(boutonVeille, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            .apply { marginEnd = Ui.dp(context, 8f) })
        addView(Ui.bouton(context, "Rechercher") { rechercher() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            .apply { marginEnd = Ui.dp(context, 8f) })
        addView(Ui.bouton(context, "Pilotage", true) {
            startActivity(Intent(this@DetailActivity, PilotageActivity::class.java))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        setPadding(0, 0, 0, Ui.dp(context, 18f))
    }

    /**
     * Both labels go through Tr.t, the same path as toast messages.
     */
    private fun libelleVeille() =
        Tr.t(if (Surveillance.actif(this)) "⚡ Veille active" else "Activer la veille")

    private fun piedDePage() = Ui.colonne(this).apply {
        setPadding(0, Ui.dp(context, 6f), 0, 0)
        addView(Ui.separateur(context))
        addView(Ui.ligne(context).apply {
            addView(Ui.etiquette(context, "Source"))
            // Pre-filled with the stored address. OK saves whatever text is in the field,
            // including an empty one.
            val champ = EditText(this@DetailActivity).apply {
                setText(MinersApi.url(this@DetailActivity))
                hint = "facultatif : ${MinersApi.EXEMPLE_URL}"
                setTextColor(Ui.TEXTE); setHintTextColor(Ui.TEXTE_3)
                textSize = 11.5f; isSingleLine = true; typeface = Ui.mono(this@DetailActivity)
                background = Ui.forme(this@DetailActivity, 8f, 0xFF10161D.toInt(), Ui.BORDURE)
                setPadding(Ui.dp(context, 10f), Ui.dp(context, 9f), Ui.dp(context, 10f), Ui.dp(context, 9f))
            }
            addView(champ, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(context, 10f) })
            addView(Ui.bouton(context, "OK") {
                MinersApi.setUrl(this@DetailActivity, champ.text.toString())
                // setUrl comes first so that the widget refresh and the reload below both use the
                // new address.
                relancerWidget(); charger(); toast("Adresse enregistrée")
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = Ui.dp(context, 8f) })
        })
        addView(Ui.texte(context, "MAX = meilleure share de la session (k = milliers, M = millions, " +
            "G = milliards de difficulté). La difficulté réseau, elle, se compte en " +
            "centaines de milliards de milliards.", 10f, Ui.TEXTE_3),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 14f) })
        addView(Ui.ligne(context).apply {
            setPadding(0, Ui.dp(context, 10f), 0, 0)
            addView(Ui.bouton(context, "Ajouter le widget") { demanderAjoutWidget() },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = Ui.dp(context, 8f) })
            addView(Ui.bouton(context, "↻ Actualiser") {
                relancerWidget(); charger(); toast("Actualisé")
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(Ui.bouton(context, "Mettre à jour", true) { verifierMiseAJour(true) },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(context, 8f) })
        })
        addView(Ui.ligne(context).apply {
            setPadding(0, Ui.dp(context, 8f), 0, 0)
            addView(Ui.bouton(context, "Historique") {
                startActivity(Intent(this@DetailActivity, HistoriqueActivity::class.java))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = Ui.dp(context, 8f) })
            addView(Ui.bouton(context, "Seuils d'alerte") {
                startActivity(Intent(this@DetailActivity, ReglagesActivity::class.java))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })
        addView(Ui.bouton(context, "Journal en direct") {
            startActivity(Intent(this@DetailActivity, JournalActivity::class.java))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 8f) })
        addView(Ui.bouton(context, "Fond d'écran animé") {
            // Sélecteur système du fond animé, sinon la liste générale des fonds animés.
            try {
                // If no activity accepts the direct picker for FondAnime, startActivity throws and
                // the catch opens the general live-wallpaper chooser.
                startActivity(Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
                    putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(this@DetailActivity, FondAnime::class.java))
                })
            } catch (e: Exception) {
                startActivity(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 8f) })
    }

    // ── Veille ────────────────────────────────────────────────────────────
    private fun basculerVeille() {
        // actif is the state before the toggle, so !actif is the new state. The toast and the
        // notification request both follow the new state.
        val actif = Surveillance.actif(this)
        Surveillance.basculer(this, !actif)
        boutonVeille.text = libelleVeille()
        toast(if (!actif) "Veille activée — alerte si un mineur décroche"
              else "Veille désactivée")
        // Notification permission is asked only when the watch is switched on.
        if (!actif) demanderNotifications()
    }

    // ── Mise à jour automatique ───────────────────────────────────────────
    private fun verifierMiseAJour(manuel: Boolean) {
        // A manual call reports every outcome. The silent call from onResume stays quiet when
        // there is nothing new and only announces a newer version before downloading it.
        if (manuel) toast("Recherche d'une nouvelle version…")
        Thread {
            val version = MiseAJour.derniere()
            // A null answer means the check failed, which a manual call reports as such.
            if (version == null || !MiseAJour.plusRécente(version.tag)) {
                if (manuel) handler.post {
                    toast(if (version == null) "Vérification impossible — GitHub injoignable"
                          else "Tu es déjà sur la dernière version (${BuildConfig.VERSION_NAME})")
                }
                return@Thread
            }
            if (!manuel) handler.post { toast("Version ${version.tag} disponible") }
            // The download runs on the worker thread. All toasts and install steps are posted back
            // to the main thread.
            val apk = MiseAJour.telecharger(this, version)
            handler.post {
                if (apk == null) {
                    toast("Téléchargement impossible — ouvre la release sur GitHub")
                } else if (!MiseAJour.peutInstaller(this)) {
                    toast("Autorise « installer des applis inconnues » pour Mineurs, puis relance")
                    MiseAJour.demanderPermissionInstallation(this)
                } else {
                    toast(if (MiseAJour.installer(this, apk))
                        "Confirme l'installation de la ${version.tag}"
                    else "Lanceur d'installation indisponible")
                }
            }
        }.start()
    }

    // ── Découverte par scan du réseau local ───────────────────────────────
    private fun rechercher() {
        // The scan runs off the main thread. An empty result is not saved, so the machines already
        // known are kept.
        toast("Recherche sur le réseau local…")
        Thread {
            val machines = Decouverte.scanner()
            if (machines.isNotEmpty()) Decouverte.enregistrer(this, machines)
            handler.post {
                toast(if (machines.isEmpty()) "Aucun mineur trouvé"
                      else "${machines.size} mineur(s) trouvé(s)")
                // Refreshes the widget and the page on the main thread, whatever the scan found.
                relancerWidget(); charger()
            }
        }.start()
    }

    private fun demanderNotifications() {
        // Below API 33 no runtime request is made. Above it, the request is made only while
        // notifications are still not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Surveillance.notificationsAutorisees(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    private fun demanderAjoutWidget() {
        val manager = AppWidgetManager.getInstance(this)
        // Launchers that cannot pin, or that refuse the request, both lead to the manual
        // instructions.
        if (manager.isRequestPinAppWidgetSupported) {
            val ajoute = manager.requestPinAppWidget(
                ComponentName(this, MinersWidget::class.java), null, null)
            toast(if (ajoute) "Confirme l'ajout sur l'écran d'accueil"
                  else "Appui long sur le bureau → Widgets → Mineurs")
        } else {
            toast("Appui long sur le bureau → Widgets → Mineurs")
        }
    }

    // ── Cycle de vie ──────────────────────────────────────────────────────
    override fun onResume() {
        super.onResume()
        // vivant must be true before the post, otherwise rafraichisseur returns at once. The post
        // starts the first load without waiting ten seconds.
        vivant = true
        boutonVeille.text = libelleVeille()
        handler.post(rafraichisseur)
        // Vérification silencieuse de la mise à jour, au plus toutes les 6 h.
        val prefs = getSharedPreferences("widget_mineurs", MODE_PRIVATE)
        // Time is kept in seconds. A missing stamp reads as 0, so the first resume after install
        // always checks.
        val maintenant = System.currentTimeMillis() / 1000
        if (maintenant - prefs.getLong("maj_verifiee", 0) > 21_600) {
            // The stamp is saved before the check starts, so a failed check is not retried until
            // the window has passed again.
            prefs.edit().putLong("maj_verifiee", maintenant).apply()
            verifierMiseAJour(false)
        }
    }

    override fun onPause() {
        // removeCallbacks drops the queued run, and vivant=false stops a run that has already
        // started from rescheduling. Worker threads already launched still post their results.
        vivant = false; handler.removeCallbacks(rafraichisseur); super.onPause()
    }

    // ── Chargement : sonde directe d'abord, cache en filet de sécurité ────
    private fun charger() {
        // Called on the main thread before the worker starts. Everything after it runs on the
        // worker.
        Dialogue.charger(this)
        Thread {
            val directes = Collecte.obtenir(this)
            // Only a successful direct probe refreshes the cache. When the probe fails, the last
            // cached reading is shown instead, or null when there is none.
            if (directes != null) MinersApi.cache(this, directes)
            val affiche = directes ?: MinersApi.cached(this)
            // Contrôle automatique : un message éventuel s'affiche en toast.
            Controles.verifierRetourAuto(this, affiche ?: JSONObject())?.let { msg ->
                handler.post { toast(msg) }
            }
            // Network figures are fetched even when affiche is null, and both are then handed to
            // afficher together on the main thread.
            val reseau = Reseau.obtenir(this, true)
            handler.post { afficher(affiche, reseau) }
        }.start()
    }

    /**
     * Always runs on the main thread. A null parc shows the empty state and returns early. Because
     * corps is cleared first, no stale cards remain, and the movement baselines are left as they
     * were.
     */
    private fun afficher(parc: JSONObject?, reseau: Reseau.Chiffres?) {
        // Retraduit l'arbre une fois les vues de ce relevé posées.
        window.decorView.post { Tr.arbre(window.decorView) }
        corps.removeAllViews()
        if (parc == null) {
            total.text = "—"; sousTitre.text = "aucun mineur connu"
            piluleEtat.text = "HORS LIGNE"; piluleEtat.setTextColor(Ui.AMBRE)
            anneau.ratio = 0.0
            loterieTitre.text = "—"
            loterieSous.text = "lance une recherche pour trouver ton parc"
            loteriePied.text = ""; jauge.setFraction(0.0)
            corps.addView(Ui.carteBoite(this, contenu = Ui.colonne(this).apply {
                addView(Ui.texte(context, "Aucune machine pour l'instant.", 13f, Ui.TEXTE))
                addView(Ui.texte(context, "Appuie sur « Rechercher » : le téléphone balaie le " +
                    "réseau local et garde la liste. Un agrégateur n'est utile que " +
                    "pour l'historique long, il se déclare en bas.", 11.5f, Ui.TEXTE_3),
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 6f) })
            }))
            return
        }
        // opt* readers return 0 for missing keys, so a reading without counts shows 0/0.
        val effectif = parc.optInt("parc")
        val enLigne = parc.optInt("en_ligne")
        val ths = parc.optDouble("total_ths", 0.0)
        // Age in seconds since the reading was generated. A clock behind that stamp gives a
        // negative age, which leaves the age text blank.
        val age = System.currentTimeMillis() / 1000 - parc.optLong("genere")
        val direct = parc.optString("source") == "direct"

        // Only the " TH/s" suffix is shrunk to 42% and greyed. For "12.34 TH/s", fin is 5 and both
        // spans cover characters 5 to 10.
        total.text = SpannableString("${MinersApi.deux(ths)} TH/s").apply {
            val fin = MinersApi.deux(ths).length
            setSpan(RelativeSizeSpan(0.42f), fin, length, 0)
            setSpan(ForegroundColorSpan(Ui.TEXTE_2), fin, length, 0)
        }
        sousTitre.text = "${if (age >= 0) MinersApi.age(age) else ""} " +
            "${if (direct) "· découverte directe" else "· agrégateur"}"
        piluleEtat.text = "$enLigne/$effectif en ligne"
        // Green only when every machine is online and there is at least one. A 0/0 fleet stays
        // amber.
        piluleEtat.setTextColor(if (enLigne == effectif && effectif > 0) Ui.VERT else Ui.AMBRE)

        val machines = parc.optJSONArray("mineurs")
        // meilleure ends as the highest session best across machines, or 0 when there are none.
        var meilleure = 0.0
        if (machines != null) for (i in 0 until machines.length()) {
            val m = machines.optJSONObject(i) ?: continue
            if (m.optDouble("best_session", 0.0) > meilleure) meilleure = m.optDouble("best_session", 0.0)
        }
        anneau.ratio = MinersApi.chargeParc(machines, effectif, enLigne)
        // The label is the ratio in percent. A ratio of 0.87 passes 87.0 to MinersApi.entier.
        anneau.libelle = "${MinersApi.entier(anneau.ratio * 100)}%"

        // Mouvements depuis le dernier relevé : ils alimentent l'horizon et l'onde de record.
        val relevéId = parc.optLong("genere")
        // Movements are counted only once per new reading. A counter that went down, as after a
        // restart, adds nothing and becomes the new baseline. Example: acc 100 then 130 adds 30;
        // acc 130 then 5 adds 0 and stores 5.
        if (relevéId != dernierRelevePresente) {
            var partagees = 0; var rejetees = 0; var nouveauRecord = false
            if (machines != null) for (i in 0 until machines.length()) {
                val m = machines.optJSONObject(i) ?: continue
                val id = m.optString("id")
                // -1 marks a missing counter. It is below any stored baseline, so it adds nothing,
                // and it is never stored.
                val acc = m.optInt("acc", -1); val rej = m.optInt("rej", -1)
                val best = m.optDouble("best_session", 0.0)
                accPrecedent[id]?.let { if (acc >= it) partagees += acc - it }
                rejPrecedent[id]?.let { if (rej >= it) rejetees += rej - it }
                bestPrecedent[id]?.let {
                    // A previous best of 0 does not count, so a machine's first best never
                    // triggers the record wave.
                    if (best > it && it > 0) nouveauRecord = true
                }
                if (acc >= 0) accPrecedent[id] = acc
                if (rej >= 0) rejPrecedent[id] = rej
                if (best > 0) bestPrecedent[id] = maxOf(best, bestPrecedent[id] ?: 0.0)
            }
            horizon.alimenter(ths, anneau.ratio, partagees, rejetees)
            if (nouveauRecord) {
                horizon.onde(Ui.ORANGE)
                Evenement.vibrer(this, false)
            }
            // Une share au niveau de la difficulté réseau : c'est un bloc.
            if (reseau != null && reseau.difficulte > 0 && meilleure >= reseau.difficulte) {
                Evenement.bloc(this, false)
            }
            // Stored last, after every map has been updated from this reading.
            dernierRelevePresente = relevéId
        }

        // ── Loterie calculée ──
        //
        // La chance vient du débit du parc et de la difficulté réseau ; la
        // meilleure share locale n'est qu'un repère sur la jauge.
        if (reseau != null && reseau.difficulte > 0 && ths > 0) {
            // Expected seconds per block come from difficulty and fleet TH/s. The yearly chance
            // and daily sats are both derived from that one figure.
            val secondes = Reseau.secondesParBloc(reseau.difficulte, ths)
            val parAn = Reseau.chanceParAn(secondes)
            loterieTitre.text = "1 BLOC / ${Reseau.duree(secondes)}"
            loterieSous.text = "${String.format(Tr.locale(), "%.2f", parAn)} % de chance par an · " +
                "≈${MinersApi.entier(Reseau.satsParJour(secondes))} sats/jour attendus"
            val jackpot = if (reseau.prixUsd > 0)
                "JACKPOT ${MinersApi.recompense()} BTC ≈ " +
                "${MinersApi.entier(reseau.prixUsd * 3.125)} $" else
                "JACKPOT ${MinersApi.recompense()} BTC"
            // A factor of zero or less shows as "1/—".
            val facteur = Reseau.facteur(reseau.difficulte, meilleure)
            loteriePied.text = "$jackpot  ·  meilleure share = 1/" +
                "${if (facteur > 0) MinersApi.entier(facteur) else "—"} de la difficulté"
            // Échelle logarithmique sur douze décades sous la difficulté réseau.
            jauge.setFraction(when {
                meilleure <= 0 -> 0.0
                else -> ((log10(meilleure / reseau.difficulte) + 12.0) / 12.0)
                    .coerceIn(0.02, 1.0)
            })
        } else {
            // The same branch is used when the fleet's TH/s is 0 with network data present.
            loterieTitre.text = "RÉSEAU INCONNU"
            loterieSous.text = "difficulté indisponible — pas de connexion Internet"
            loteriePied.text = "meilleure share : ${MinersApi.diff(meilleure)}"
            jauge.setFraction(0.0)
        }

        // ── Cartes machines ──
        if (machines != null) for (i in 0 until machines.length()) {
            val m = machines.optJSONObject(i) ?: continue
            corps.addView(carteMachine(m, parc.optJSONObject("historique")))
        }
    }

    /**
     * The status pill is green "ok" when the machine is online with no diagnostic, "muet" when it
     * is offline, and "à voir" when it is online but diagnosed.
     */
    private fun carteMachine(m: JSONObject, histoire: JSONObject?): LinearLayout {
        val enLigne = m.optBoolean("online", false)
        // The display name falls back to the id when 'nom' is missing.
        val nom = m.optString("nom", m.optString("id"))
        val teinte = Dialogue.teinte(m)
        val probleme = Dialogue.diagnostic(m)
        val enTete = Ui.ligne(this).apply {
            addView(Ui.point(context, teinte))
            addView(Ui.valeur(context, nom.uppercase(), 12.5f, Ui.TEXTE, false),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = Ui.dp(context, 8f) })
            addView(View(this@DetailActivity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(Ui.pilule(context,
                if (probleme == null && enLigne) "ok" else if (!enLigne) "muet" else "à voir",
                if (probleme == null && enLigne) Ui.VERT else Ui.AMBRE))
        }
        val carte = Ui.colonne(this).apply {
            addView(enTete)
            addView(Ui.ligne(context).apply {
                setPadding(0, Ui.dp(context, 12f), 0, 0)
                addView(Ui.valeur(context, MinersApi.deux(m.optDouble("ths", 0.0)), 24f,
                    if (enLigne) Ui.TEXTE else Ui.TEXTE_3))
                addView(Ui.texte(context, " TH/s", 11f, Ui.TEXTE_3),
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = Ui.dp(context, 5f) })
                addView(View(this@DetailActivity), LinearLayout.LayoutParams(0, 1, 1f))
                // The pill turns orange once the session best reaches 1e9.
                addView(Ui.pilule(context, "MAX ${MinersApi.diff(m.optDouble("best_session", 0.0))}",
                    if (m.optDouble("best_session", 0.0) >= 1e9) Ui.ORANGE else Ui.TEXTE_2))
            })
            addView(Ui.ligne(context).apply {
                setPadding(0, Ui.dp(context, 14f), 0, 0)
                cellule("acceptées", "${m.optInt("acc")}")
                cellule("rejetées", "${m.optInt("rej")}")
                // Zero or missing temperature shows "—" rather than "0 °C".
                cellule("temp.", MinersApi.entier(m.optDouble("temp_c", 0.0))
                    .let { if (m.optDouble("temp_c", 0.0) > 0) "$it °C" else "—" })
                cellule("puissance", if (m.optDouble("watts", 0.0) > 0)
                    MinersApi.watts(m) else "—")
                // "—" only when the 'hw' key is absent. A present zero shows as 0.
                cellule("erreurs", if (m.has("hw")) "${m.optInt("hw")}" else "—")
            })
            addView(Ui.ligne(context).apply {
                setPadding(0, Ui.dp(context, 10f), 0, 0)
                addView(Ui.etiquette(context, "pool"), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
                // Both a missing pool and a blank one show "—". The pool is truncated to one line
                // with an ellipsis.
                addView(Ui.texte(context, m.optString("pool", "—").ifBlank { "—" }, 11f, Ui.TEXTE_2)
                    .apply { maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(context, 10f) })
            })
            // Courbe de l'historique de la machine.
            val serie = ArrayList<Double>()
            // The series is keyed by machine id. A missing history gives an empty list. The flag
            // passed with it is true only for an online machine with positive TH/s.
            histoire?.optJSONArray(m.optString("id"))?.let { a ->
                for (i in 0 until a.length()) serie.add(a.optDouble(i, 0.0))
            }
            addView(ImageView(this@DetailActivity).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 32f))
                    .apply { topMargin = Ui.dp(context, 14f) }
                scaleType = ImageView.ScaleType.FIT_XY
                setImageBitmap(Effets.courbe(this@DetailActivity, serie,
                    enLigne && m.optDouble("ths", 0.0) > 0))
            })
            // Diagnostic en clair sous la courbe.
            probleme?.let {
                addView(Ui.texte(context, "⚠ $it", 11.5f, Ui.AMBRE),
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 10f) })
            }
        }
        // Chevron en bout d'en-tête ; un tap ouvre le pilotage de cette machine.
        enTete.addView(Ui.valeur(this, "›", 18f, Ui.TEXTE_3),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = Ui.dp(this@DetailActivity, 8f) })
        carte.isClickable = true
        carte.background = RippleDrawable(
            ColorStateList.valueOf(0x1FFFFFFF), null, null)
        // The id and ip are captured for the tap, which opens the control screen for this one
        // machine.
        val machine = m.optString("id")
        carte.setOnClickListener {
            startActivity(Intent(this, PilotageActivity::class.java)
                .putExtra("machine", machine).putExtra("ip", m.optString("ip")))
        }
        // The clickable column is wrapped by carteBoite, so the whole card body is the tap target.
        return Ui.carteBoite(this, contenu = carte)
    }

    /**
     * Extension on the row being built. Each cell has weight 1, so the five cells share the width
     * equally.
     */
    private fun LinearLayout.cellule(label: String, valeurTxt: String) {
        addView(Ui.colonne(context).apply {
            addView(Ui.etiquette(context, label))
            addView(Ui.valeur(context, valeurTxt, 12f, Ui.TEXTE_2),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 4f) })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }

    /**
     * The broadcast is sent only when at least one widget instance is placed. It is an explicit
     * intent to MinersWidget with the refresh action.
     */
    private fun relancerWidget() {
        val manager = AppWidgetManager.getInstance(this)
        if (manager.getAppWidgetIds(ComponentName(this, MinersWidget::class.java)).isNotEmpty()) {
            sendBroadcast(Intent(this, MinersWidget::class.java)
                .setAction(MinersWidget.ACTION_REFRESH))
        }
    }

    /**
     * Every message goes through Tr.t. Worker threads post to handler before calling this, because
     * a Toast needs a Looper thread.
     */
    private fun toast(msg: String) = Toast.makeText(this, Tr.t(msg), Toast.LENGTH_SHORT).show()
}
