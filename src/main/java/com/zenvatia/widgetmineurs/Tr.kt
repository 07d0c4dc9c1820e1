/*
 * Translates French interface text into English at display time and leaves it untouched when the
 * display language is French. t() is the single entry point: it asks anglais(), then hands the
 * string to brut(). brut() tries a whole-string match in exact, then a case-insensitive match
 * through exactMinuscule, then splits multi-sentence text and translates each sentence, and
 * finally rewrites known fragments in place through remplacer() and calquerCasse(). arbre() and
 * texteTr() apply t() to a view tree and to RemoteViews. The only mutable state is forcer, read on
 * every call; the tables never change after initialization.
 */
package com.zenvatia.widgetmineurs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RemoteViews
import android.widget.TextView
import java.util.Locale

/**
 * Les chaines sont ecrites en francais dans le code Kt/XML. En anglais, t()
 * traduit le texte a l'affichage.
 *
 * Une table exacte couvre les chaines connues ; le repli decoupe aux ponctuations
 * fortes (. ? !), puis remplace les fragments connus a l'interieur du texte.
 */
object Tr {

    // Langue d'affichage forcee par l'app ; a defaut, langue systeme.
    // Tout ce qui n'est pas "fr" s'affiche en anglais.
    @Volatile
    var forcer: String? = null
    /**
     * Evaluated on every call rather than cached, so a new value of forcer, or a system language
     * change while forcer is null, applies from the next t() or arbre() call. Text already put on
     * screen is not reverted. Only the language part of the locale counts, so fr_CA and fr_BE both
     * give French, and every other language gives English.
     */
    fun anglais(): Boolean = (forcer ?: Locale.getDefault().language) != "fr"

    /**
     * Locale numerique alignee sur la langue d'AFFICHAGE de l'app : FR-virgule ou
     * US-point selon anglais(), pas la locale du telephone.
     */
    fun locale(): Locale = if (anglais()) Locale.US else Locale.FRANCE

    /**
     * Always returns a plain String. Even in French the source goes through toString(), so a
     * styled CharSequence comes back without its spans.
     */
    fun t(source: CharSequence?): String {
        // Null becomes an empty string rather than null, so the result can go straight to a text
        // setter.
        val fr = source?.toString() ?: return ""
        // Empty text skips every table and the regex below. In French the text is returned exactly
        // as written.
        if (fr.isEmpty() || !anglais()) return fr
        // The final regex removes the space between a digit and a percent sign, English style, and
        // runs on the whole result whichever route produced it. For example, the exact entry
        // containing "below 70 % of expected" comes out as "below 70% of expected". Only one
        // ordinary space directly after a digit is removed.
        return brut(fr).replace(Regex("(\\d) %"), "$1%")
    }

    /**
     * Tries the strategies from the most to the least specific and returns at the first hit. Text
     * that no table covers comes back as it went in; text only partly covered comes back mixed,
     * with just the known fragments in English.
     */
    private fun brut(fr: String): String {
        // An exact hit returns the table value as stored, with no case copying. When it misses,
        // the next line retries with the lowercased text, so "PARC DE MINEURS" finds "Mining
        // fleet" and comes out as "MINING FLEET".
        exact[fr]?.let { return it }
        // Recherche insensible a la casse, la casse d'origine est recopiee sur la traduction.
        exactMinuscule[fr.lowercase()]?.let { return calquerCasse(fr, it) }
        // Plusieurs phrases : chacune est traduite a part.
        val phrases = fr.split(Regex("(?<=[.?!])\\s+"))
        // Splitting happens only after both whole-string lookups fail, so a known multi-sentence
        // entry stays one unit. The split point is whitespace after . ? or !, and the punctuation
        // stays with its sentence. For example, "Aucune machine connue. Lance une recherche depuis
        // le tableau de bord." gives two exact hits, "No known machine." and "Start a scan from
        // the dashboard.". Pieces are rejoined with one space, so a newline between sentences
        // becomes a space. Each piece recurses only once, since it holds no further split point.
        if (phrases.size > 1) return phrases.joinToString(" ") { brut(it) }
        // Les fragments sont tries du plus long au plus court : le plus long l'emporte
        // ("pool principal injoignable, aucun secours" avant "pool principal injoignable").
        // Les fragments de moins de 3 caracteres sont ignores, sauf " j".
        var r = fr
        // Each fragment is tried in turn on the text as rewritten so far. Once a longer fragment
        // is in English, the shorter French fragments it contained no longer match there. Entries
        // of equal length keep their list order, because the sort is stable.
        for ((a, b) in fragments) {
            // " j" passes despite its length because remplacer bounds it on both sides. "3 j"
            // becomes "3 d", while the " j" inside "3 jours" stays, since a letter follows it.
            if (a.length < 3 && a != " j") continue
            // remplacer hands back the same string when the fragment does not occur, so a pass
            // with no match costs one search.
            r = remplacer(r, a, b)
        }
        // Text that contains no known sentence or fragment reaches this point unchanged.
        return r
    }

    /**
     * Remplacement BORNE au mot : un fragment court n'est remplace que s'il n'est
     * colle a aucune lettre ; au-dela de 4 caracteres, il est toujours remplace.
     */
    private fun remplacer(texte: String, fr: String, en: String): String {
        // A match starts on a boundary when it sits at the start of the text or follows a
        // non-letter. Digits, spaces and punctuation all count as boundaries.
        val avant = { i: Int ->
            i == 0 || !texte[i - 1].isLetter()
        }
        // An index equal to texte.length counts as a boundary, so a fragment that ends the text
        // can still be replaced.
        val apres = { i: Int ->
            i >= texte.length || !texte[i].isLetter()
        }
        // The search ignores case, so the key "en ligne" also finds "EN LIGNE". The case of the
        // replacement is then taken from the matched slice.
        var i = texte.indexOf(fr, 0, ignoreCase = true)
        // With no occurrence, the input itself is returned without building a copy.
        if (i < 0) return texte
        // out collects the result; everything appended to it is final.
        val out = StringBuilder()
        // pos is the end of what has been copied from texte so far.
        var pos = 0
        // Matches never overlap, because each search resumes at the end of the previous match,
        // whether that match was replaced or kept.
        while (i >= 0) {
            // fin is one past the match, the exclusive end used by append and substring.
            val fin = i + fr.length
            // Copies the untouched stretch between the previous match and this one.
            out.append(texte, pos, i)
            // && binds tighter than ||, so a fragment longer than 4 characters is replaced
            // anywhere, even inside a word. A fragment of 4 characters or fewer needs a non-letter
            // on both sides: "ans" is replaced in "2 ans" but not inside "dans".
            if (avant(i) && apres(fin) || fr.length > 4) {
                // The matched slice, not the fragment key, decides the case. "EN LIGNE" matched by
                // the key "en ligne" yields "ONLINE".
                out.append(calquerCasse(texte.substring(i, fin), en))
            } else {
                // A match that fails the boundary test is copied in its original case.
                out.append(texte, i, fin)
            }
            // Advancing past the whole match, not one character, is what keeps matches from
            // overlapping.
            pos = fin
            // Searching from pos, never from an earlier index, ensures the loop ends once the text
            // is exhausted.
            i = texte.indexOf(fr, pos, ignoreCase = true)
        }
        // Copies the tail after the last match; without this step, everything after that match
        // would be lost.
        out.append(texte, pos, texte.length)
        return out.toString()
    }

    /** "EN LIGNE" devient "ONLINE" ; "pool\u2026" reste minuscule. */
    private fun calquerCasse(origine: String, cible: String): String {
        // Only letters are weighed, so digits, spaces and symbols neither force nor prevent upper
        // case. "0 TH/S — POOL ?" has the letters "THSPOOL", all capitals, so its target is
        // uppercased.
        val lettres = origine.filter { it.isLetter() }
        // More than one letter is required. A source with one letter or none, such as "%", returns
        // the target as stored. When the rule does not apply, the target is returned unchanged and
        // never lowercased, so a capitalised table value stays capitalised. Kotlin's uppercase()
        // ignores the device locale, so the result is the same on every phone.
        return if (lettres.length > 1 && lettres.all { it.isUpperCase() }) cible.uppercase() else cible
    }

    /**
     * Lazy, so it is built on first use, after the object is fully initialized. exact is declared
     * further down, and an eager initializer here would read it before its own initializer had
     * run.
     */
    private val exactMinuscule: Map<String, String> by lazy {
        // Keys that collide once lowercased keep the value of the later entry in exact. Kotlin's
        // lowercase() ignores the device locale, which matches the lookup in brut.
        exact.entries.associate { it.key.lowercase() to it.value }
    }

    /**
     * Parcourt l'arbre et traduit chaque texte, hint compris pour les EditText.
     */
    fun arbre(v: View?) {
        // Returns at once in French, so no view is touched and no setter runs.
        if (v == null || !anglais()) return
        // Branch order matters: EditText extends TextView, so it must be tested first, or its hint
        // would be skipped and its text translated instead. In an EditText only the hint is
        // translated, never the typed content. Views of other types are left alone, and recursion
        // descends only through ViewGroup.
        when (v) {
            is EditText -> v.hint?.let { v.hint = t(it) }
            is TextView -> {
                // The text is read once and compared as a String below.
                val txt = v.text
                // Null or empty text is left as it is, with no lookup.
                if (!txt.isNullOrEmpty()) {
                    // Nothing marks a view as done, so each call runs t() again on the current,
                    // possibly already English, text.
                    val en = t(txt)
                    // Assigning only when the translation differs avoids replacing text that t()
                    // left as it was. Otherwise styled text would be swapped for a plain String
                    // and text listeners would fire for nothing.
                    if (en != txt.toString()) v.text = en
                }
            }
            is ViewGroup -> for (i in 0 until v.childCount) arbre(v.getChildAt(i))
        }
    }

    /** Texte d'un RemoteViews, passe par t(). */
    fun texteTr(views: RemoteViews, id: Int, s: CharSequence?) = views.setTextViewText(id, t(s))

    // Traductions exactes : la chaine entiere doit correspondre.
    private val exact: Map<String, String> = mapOf(
        "Parc de mineurs" to "Mining fleet",
        "Alertes du parc" to "Fleet alerts",
        "Activer la veille" to "Enable watch",
        "\u26A1 Veille active" to "\u26A1 Watch on",
        "Veille activ\u00e9e \u2014 alerte si un mineur d\u00e9croche" to "Watch on \u2014 alert if a miner drops",
        "Veille d\u00e9sactiv\u00e9e" to "Watch off",
        "Ajouter le widget" to "Add the widget",
        "Confirme l'ajout sur l'\u00e9cran d'accueil" to "Confirm on the home screen",
        "Appui long sur le bureau \u2192 Widgets \u2192 Mineurs" to "Long-press the home screen \u2192 Widgets \u2192 Miners",
        "Actualis\u00e9" to "Refreshed",
        "\u21BB Actualiser" to "\u21BB Refresh",
        "Adresse enregistr\u00e9e" to "Address saved",
        "Rechercher" to "Scan",
        "Recherche sur le r\u00e9seau local\u2026" to "Scanning the local network\u2026",
        "Aucun mineur trouv\u00e9" to "No miner found",
        "Aucune machine connue." to "No known machine.",
        "Aucune machine pour l'instant." to "No machine yet.",
        "Lance une recherche depuis le tableau de bord." to "Start a scan from the dashboard.",
        "Appuie sur \u00ab Rechercher \u00bb : le t\u00e9l\u00e9phone balaie le r\u00e9seau local et garde la liste." to
            "Tap \u201cScan\u201d: the phone sweeps the local network and keeps the list.",
        "Un agr\u00e9gateur n'est utile que pour l'historique long, il se d\u00e9clare en bas." to
            "An aggregator is only needed for long history; set it at the bottom.",
        "Ouvrir l'app \u2192 Rechercher mes mineurs" to "Open the app \u2192 Scan for my miners",
        "lance une recherche pour trouver ton parc" to "run a scan to find your fleet",
        "aucun mineur" to "no miner",
        "aucun mineur connu" to "no known miner",
        "puissance" to "power",
        "erreurs" to "errors",
        "aucune donn\u00e9e" to "no data",

        "Mineurs" to "Miners",
        "Pilotage" to "Control",
        "Historique" to "History",
        "R\u00e9glages" to "Settings",

        // Termes du header
        "d\u00e9couverte directe" to "direct discovery",
        "agr\u00e9gateur" to "aggregator",

        // Explications du header
        "MAX = meilleure share de la session (k = milliers, M = millions, G = milliards de difficult\u00e9)." to
            "MAX = best share this session (k = thousand, M = million, G = billion difficulty).",
        "La difficult\u00e9 r\u00e9seau, elle, se compte en centaines de milliards de milliards." to
            "Network difficulty is counted in hundreds of billions of billions.",

        // Labels de statistiques (cles)
        "Loterie \u00b7 esp\u00e9rance d'un bloc" to "Lottery \u00b7 expected time to a block",
        "\u00e9chelle log \u00b7 de ta premi\u00e8re share \u00e0 la difficult\u00e9 r\u00e9seau" to "log scale \u00b7 from your first share to network difficulty",
        "loterie indisponible hors ligne" to "lottery unavailable offline",
        "difficult\u00e9 indisponible \u2014 pas de connexion Internet" to "difficulty unavailable \u2014 no Internet connection",
        "Machine muette, surchauffe, d\u00e9bit effondr\u00e9" to "Silent machine, overheating, collapsed hashrate",
        "D\u00e9bit du parc" to "Fleet hashrate",
        "Total du parc" to "Fleet total",
        "accept\u00e9es" to "accepted",
        "rejet\u00e9es" to "rejected",
        "REJET\u00c9ES" to "REJECTED",
        "temp\u00e9rature" to "temperature",
        "temp." to "temp.",
        "d\u00e9bit th/s" to "th/s",
        "ventilo t/min" to "fan rpm",
        "du d\u00e9bit attendu" to "of expected hashrate",
        "meilleure share" to "best share",
        "\u25C6 best session" to "\u25C6 session best",
        "HORS LIGNE" to "OFFLINE",
        "\u00E0 voir" to "check",
        "R\u00C9SEAU INCONNU" to "UNKNOWN NETWORK",

        // Reglages fins
        "R\u00e9glages fins" to "Fine tuning",
        "Affiner : fr\u00e9quence \u00b7 tension \u00b7 ventilation" to "Tune: frequency \u00b7 voltage \u00b7 fan",
        "fr\u00e9quence" to "frequency",
        "tension" to "voltage",
        "Ventilation automatique" to "Automatic fan",
        "Overclock activ\u00e9" to "Overclock enabled",

        // Dialogues
        "Appliquer" to "Apply",
        "Annuler" to "Cancel",
        "Basculer" to "Switch",
        "Basculer de pool" to "Switch pool",
        "Basculer de pool ?" to "Switch pool?",
        "\u00c0 utiliser quand le pool principal ne r\u00e9pond plus." to "Use when the main pool stops responding.",
        "La machine passe sur son pool de secours, et le principal devient le secours." to
            "The machine moves to its backup pool, and the main pool becomes the backup.",
        "Le minage s'arr\u00eate une trentaine de secondes puis reprend. Aucun risque pour le mat\u00e9riel." to
            "Mining stops for about thirty seconds, then resumes. No risk to the hardware.",
        "Passer en mode r\u00e9el" to "Switch to live mode",
        "Passer en mode r\u00e9el ?" to "Switch to live mode?",
        "Oui, mode r\u00e9el" to "Yes, live mode",
        "Mode r\u00e9el activ\u00e9" to "Live mode on",
        "Repasser en mode \u00e0 blanc" to "Back to dry-run mode",
        "Retour au mode \u00e0 blanc" to "Back to dry-run",
        "MODE R\u00C9EL ACTIV\u00C9" to "LIVE MODE ON",
        "MODE \u00C0 BLANC ACTIV\u00C9" to "DRY-RUN MODE ON",
        "R\u00C9EL" to "LIVE",
        "\u00C0 BLANC" to "DRY RUN",
        "R\u00C9GLAGES" to "SETTINGS",
        "\u00c0 partir de maintenant, les r\u00e9glages appliqu\u00e9s seront \u00e9crits sur tes machines." to
            "From now on, applied settings will be written to your machines.",
        "Les garde-fous restent : bornes constructeur, retour arri\u00e8re automatique si" to
            "Safeguards stay on: vendor limits, automatic rollback if",
        "\u00e7a chauffe ou si le d\u00e9bit s'effondre, et journal complet." to "it overheats or hashrate collapses, and a full log.",
        "Bornes constructeur appliqu\u00e9es. Si la temp\u00e9rature atteint 80 \u00b0C ou si le d\u00e9bit passe" to
            "Vendor limits applied. If temperature reaches 80 \u00b0C or hashrate drops",
        "sous 70 % de l'attendu dans les 10 minutes, l'app restaure l'\u00e9tat pr\u00e9c\u00e9dent." to
            "below 70 % of expected within 10 minutes, the app restores the previous state.",
        "R\u00e9glages fins non c\u00e2bl\u00e9s sur ce firmware : fr\u00e9quence et tension passent par" to
            "Fine tuning isn't wired for this firmware: frequency and voltage go through",
        "l'API du constructeur, qui exige un mot de passe ou un jeton." to "the vendor API, which requires a password or token.",
        "Braiins : Miner \u2192 Restart ; Vnish : Mining \u2192 Restart" to "Braiins: Miner \u2192 Restart; Vnish: Mining \u2192 Restart",

        // Journal des ecritures
        "Journal des \u00e9critures" to "Write log",
        "Rien pour l'instant : aucune \u00e9criture n'a \u00e9t\u00e9 tent\u00e9e." to "Nothing yet: no write has been attempted.",
        "\u21a9  Annuler la derni\u00e8re modification" to "\u21a9  Undo last change",
        "aucun r\u00e9glage \u00e0 annuler" to "nothing to undo",
        "Machine introuvable dans le parc actuel." to "Machine not found in the current fleet.",
        "Lecture des r\u00e9glages impossible" to "Could not read settings",
        "Rien n'a chang\u00e9" to "Nothing changed",
        "rien \u00e0 changer" to "nothing to change",

        // Identifiants de session Braiins OS+
        "Identifiants Braiins" to "Braiins credentials",
        "Identifiants \u2713" to "Credentials \u2713",
        "Identifiants supprim\u00e9s" to "Credentials removed",
        "Identifiants Braiins enregistr\u00e9s sur ce t\u00e9l\u00e9phone (chiffr\u00e9s) : red\u00e9marrage et diagnostic actifs." to
            "Braiins credentials stored on this phone (encrypted): restart and diagnostics enabled.",
        "Braiins OS refuse les \u00e9critures sur le port 4028. Enregistre ses identifiants pour red\u00e9marrer le minage et lire la cause d'un arr\u00eat." to
            "Braiins OS refuses writes on port 4028. Save its credentials to restart mining and read why it stopped.",
        "Chiffr\u00e9 par le Keystore du t\u00e9l\u00e9phone, jamais envoy\u00e9 ailleurs qu'\u00e0 la machine." to
            "Encrypted by the phone's Keystore, never sent anywhere but the machine.",
        "Tester et enregistrer" to "Test and save",
        "Oublier" to "Forget",
        "utilisateur" to "username",
        "mot de passe" to "password",
        "Accept\u00e9 par la machine \u2014 enregistr\u00e9" to "Accepted by the machine \u2014 saved",
        "Pourquoi il s'arr\u00eate ?" to "Why did it stop?",
        "Lecture du journal de la machine\u2026" to "Reading the machine log\u2026",
        "Aucune erreur signal\u00e9e par la machine." to "No error reported by the machine.",
        "identifiants accept\u00e9s" to "credentials accepted",
        "identifiants refus\u00e9s" to "credentials rejected",
        "machine injoignable" to "machine unreachable",
        "minage relanc\u00e9" to "mining restarted",
        "red\u00e9marrage lanc\u00e9" to "restart sent",
        "red\u00e9marrage accept\u00e9 par la machine" to "restart accepted by the machine",
        "pool de secours activ\u00e9" to "backup pool enabled",
        "aucun pool de secours configur\u00e9" to "no backup pool configured",
        "\u00e0 blanc \u2014 rien n'a \u00e9t\u00e9 envoy\u00e9" to "dry run \u2014 nothing was sent",
        "\u00e0 blanc \u2014 restart non envoy\u00e9" to "dry run \u2014 restart not sent",
        "\u00e0 blanc \u2014 red\u00e9marrage non envoy\u00e9" to "dry run \u2014 restart not sent",
        "\u00e0 blanc \u2014 switchpool non envoy\u00e9" to "dry run \u2014 switchpool not sent",
        "\u00e0 blanc \u2014 PUT /api/v1/actions/restart non envoy\u00e9" to "dry run \u2014 PUT /api/v1/actions/restart not sent",
        "\u00e0 blanc \u2014 PUT /api/v1/pools non envoy\u00e9" to "dry run \u2014 PUT /api/v1/pools not sent",
        "ce firmware n'accepte pas d'\u00e9criture sur le port 4028 \u2014 passe par son interface web" to
            "this firmware accepts no writes on port 4028 \u2014 use its web interface",
        "API REST absente (Braiins OS trop ancien ?)" to "REST API missing (Braiins OS too old?)",

        // Seuils d'alerte
        "Seuils d'alerte" to "Alert thresholds",
        "Seuils enregistr\u00e9s" to "Thresholds saved",
        "Un nombre est attendu dans chaque champ" to "Each field needs a number",
        "Temp\u00e9rature d'alerte" to "Alert temperature",
        "Machine muette apr\u00e8s" to "Machine silent after",
        "D\u00e9bit minimum" to "Minimum hashrate",
        "Rejets tol\u00e9r\u00e9s" to "Tolerated rejects",
        "Valeurs par d\u00e9faut" to "Defaults",
        "Enregistrer" to "Save",
        "Notifier les nouveaux records de meilleure share" to "Notify new best-share records",
        "Ces seuils colorent les tuiles du widget et d\u00e9clenchent les notifications de veille." to
            "These thresholds color the widget tiles and trigger watch notifications.",
        "Le veilleur c\u00f4t\u00e9 machine (Telegram) garde ses propres valeurs." to "The server-side watcher (Telegram) keeps its own values.",
        "% de l'attendu" to "% of expected",
        "\u00b0C" to "\u00b0C",
        "min" to "min",
        "%" to "%",

        // Historique
        "7 jours" to "7 days",
        "aucun agr\u00e9gateur d\u00e9clar\u00e9" to "no aggregator set",
        "agr\u00e9gateur injoignable" to "aggregator unreachable",
        "pas encore de mesures sur cette p\u00e9riode" to "no data for this period yet",
        "L'historique long vient de l'agr\u00e9gateur." to "Long history comes from the aggregator.",
        "En d\u00e9couverte directe, le t\u00e9l\u00e9phone ne garde que ce qu'il a vu (30 derni\u00e8res mesures). D\u00e9clare l'adresse d'un agr\u00e9gateur sur le tableau de bord pour 7 jours d'historique." to
            "In direct discovery the phone only keeps what it has seen (last 30 readings). Set an aggregator address on the dashboard for 7 days of history.",
        "En d\u00e9couverte directe, le t\u00e9l\u00e9phone ne garde que ce qu'il a vu (30 derni\u00e8res mesures)." to
            "In direct discovery the phone only keeps what it has seen (last 30 readings).",
        "D\u00e9clare l'adresse d'un agr\u00e9gateur sur le tableau de bord pour 7 jours d'historique." to
            "Set an aggregator address on the dashboard for 7 days of history.",
        "moyenne" to "average",
        "couverture" to "coverage",
        "silences" to "silent",
        "de la p\u00e9riode" to "of the period",

        // Phrases completes, aussi connues en deux morceaux
        "Bornes constructeur appliqu\u00e9es." to "Vendor limits applied.",
        "Si la temp\u00e9rature atteint 80 \u00b0C ou si le d\u00e9bit passe sous 70 % de l'attendu dans les 10 minutes, l'app restaure l'\u00e9tat pr\u00e9c\u00e9dent." to
            "If temperature reaches 80 \u00b0C or hashrate drops below 70 % of expected within 10 minutes, the app restores the previous state.",
        "R\u00e9glages fins non c\u00e2bl\u00e9s sur ce firmware : fr\u00e9quence et tension passent par l'API du constructeur, qui exige un mot de passe ou un jeton." to
            "Fine tuning isn't wired for this firmware: frequency and voltage go through the vendor API, which requires a password or token.",
        "Les garde-fous restent : bornes constructeur, retour arri\u00e8re automatique si \u00e7a chauffe ou si le d\u00e9bit s'effondre, et journal complet." to
            "Safeguards stay on: vendor limits, automatic rollback if it overheats or hashrate collapses, and a full log.",
        "historique depuis" to "history since",

        // Mise a jour in-app
        "Mettre \u00e0 jour" to "Update",
        "Recherche d'une nouvelle version\u2026" to "Checking for a new version\u2026",
        "V\u00e9rification impossible \u2014 GitHub injoignable" to "Update check failed \u2014 GitHub unreachable",
        "T\u00e9l\u00e9chargement impossible \u2014 ouvre la release sur GitHub" to "Download failed \u2014 open the release on GitHub",
        "Lanceur d'installation indisponible" to "Installer unavailable",
        "Autorise \u00ab installer des applis inconnues \u00bb pour Mineurs, puis relance" to
            "Allow \u201cinstall unknown apps\u201d for Miners, then retry",

        // Animation de gains
        "\ud83c\udfc6 Nouveau record" to "\ud83c\udfc6 New record",
        "BLOC TROUV\u00c9" to "BLOCK FOUND",
        "+ frais \u00b7 en solo, tout est \u00e0 toi" to "+ fees \u00b7 solo, it's all yours",
        "Touchez pour fermer" to "Tap to close",
    ) + mapOf(
        // Etats courts qui reviennent isoles dans l'interface
        "aper\u00e7u" to "preview",
        "aper\u00e7u \u2014 aucun bloc trouv\u00e9" to "preview \u2014 no block found",
        "erreur d'affichage" to "display error",
        "aucun mineur connu" to "no known miner",
        "puissance" to "power",
        "erreurs" to "errors",
        "HORS LIGNE" to "OFFLINE",
        "Activer la veille" to "Enable watch",
        "libre" to "free",
        "SOURCE" to "SOURCE",
        "OK" to "OK",
    )

    // Fragments remplaces a l'interieur d'un texte. Tries par longueur decroissante :
    // un fragment peut en contenir un autre ("POOL MORT \u00b7 SECOURS OFF" / "POOL MORT") ;
    // le plus long est essaye le premier.
    private val fragments: List<Pair<String, String>> = listOf(
        "POOL MORT \u00b7 SECOURS OFF" to "POOL DEAD \u00b7 BACKUP OFF",
        "POOL MORT \u00b7 SANS SECOURS" to "POOL DEAD \u00b7 NO BACKUP",
        "pool principal injoignable, secours d\u00e9sactiv\u00e9" to "main pool unreachable, backup disabled",
        "pool principal injoignable, aucun secours" to "main pool unreachable, no backup",
        "pool principal injoignable" to "main pool unreachable",
        "0 TH/s \u2014 pool ou cha\u00eene ?" to "0 TH/s \u2014 pool or hashboard?",
        "0 TH/S \u2014 POOL ?" to "0 TH/S \u2014 POOL?",
        "% DU D\u00c9BIT ATTENDU" to "% OF EXPECTED",
        "% de chance par an \u00b7 \u2248" to "% chance per year \u00b7 \u2248",
        "sats/jour attendus" to "sats/day expected",
        "SATS/J" to "SATS/DAY",
        "%/AN" to "%/YR",
        "NOUVEAU RECORD \u00b7 meilleure share" to "NEW RECORD \u00b7 best share",
        "minage red\u00e9marr\u00e9 (en marche depuis" to "mining restarted (running for",
        "share(s) rejet\u00e9e(s)" to "share(s) rejected",
        "rejet\u00e9e(s)" to "rejected",
        "accept\u00e9es" to "accepted",
        "r\u00e9pond de nouveau" to "responding again",
        "pool vivant" to "pool alive",
        "secours disponible" to "backup available",
        "secours d\u00e9sactiv\u00e9" to "backup disabled",
        "secours absent" to "no backup",
        "JOURNAL \u00b7 EN DIRECT" to "LOG \u00b7 LIVE",
        "HEURE" to "TIME",
        "D\u00c9BIT" to "RATE",
        "connexion \u00e0 l'agr\u00e9gateur\u2026" to "connecting to aggregator\u2026",
        "le journal vient de l'agr\u00e9gateur \u2014 aucun agr\u00e9gateur d\u00e9clar\u00e9" to
            "the log comes from the aggregator \u2014 none set",
        "relev\u00e9 toutes les 20 s \u00b7 " to "polled every 20 s \u00b7 ",
        "Journal en direct" to "Live log",
        // Bascule de groupe de pools
        "Ordre actuel :" to "Current order:",
        "Apr\u00e8s bascule :" to "After switch:",
        "Le minage red\u00e9marre (environ une minute)." to "Mining restarts (about a minute).",
        "d\u00e9sactiv\u00e9" to "disabled",
        "pool bascul\u00e9" to "pool switched",
        "aucun groupe de pools" to "no pool group",
        "aucun pool" to "no pool",
        "\u26a1veille" to "\u26a1watch",
        "Fond d'\u00e9cran anim\u00e9" to "Live wallpaper",
        "Activer le secours" to "Enable backup pool",
        "Le pool de secours est d\u00e9sactiv\u00e9 : la machine s'arr\u00eate si le principal tombe." to
            "Backup pool disabled: the machine stops if the main pool fails.",
        "secours activ\u00e9" to "backup pool enabled",
        "1 BLOC /" to "1 BLOCK /",
        "DE LA DIFF" to "OF DIFF",
        "de la difficult\u00e9" to "of difficulty",
        "meilleure share = 1/" to "best share = 1/",
        "meilleure share :" to "best share:",
        "difficult\u00e9 indisponible (pas de r\u00e9seau) \u00b7 best" to "difficulty unavailable (offline) \u00b7 best",
        "VENTILO \u00c0 L'ARR\u00caT" to "FAN STOPPED",
        "ventilateur \u00e0 0 tr/min" to "fan at 0 rpm",
        "POOL BASCUL\u00c9" to "POOL SWITCHED",
        "R\u00c9GLAGES " to "SETTINGS ",
        "ANNULATION " to "UNDO ",
        "RETOUR AUTOMATIQUE" to "AUTO ROLLBACK",
        "Retour arri\u00e8re appliqu\u00e9 sur" to "Rollback applied on",
        "Retour arri\u00e8re impossible sur" to "Rollback failed on",
        "temp\u00e9rature" to "temperature",
        "RED\u00c9MARRAGE" to "RESTART",
        "pool mort" to "pool dead",
        "POOL MORT" to "POOL DEAD",
        // The lowercase twin comes first: calquerCasse only ever raises the case.
        "muet depuis" to "silent for",
        "MUET DEPUIS" to "SILENT FOR",
        "ne produit plus" to "stopped hashing",
        "ne r\u00e9pond plus" to "not responding",
        "injoignable" to "unreachable",
        // Bounded by its space, so "indisponible" is left to its own entries.
        " disponible" to " available",
        "sous-performe" to "underperforming",
        "d\u00e9bit sous 70 %" to "hashrate below 70 %",
        "sans ventilation" to "no cooling",
        "CHAUD" to "HOT",
        "REJET\u00c9ES" to "REJECTED",
        "Nouveau record" to "New record",
        "mineur(s) trouv\u00e9(s)" to "miner(s) found",
        "alertes sur le parc" to "fleet alerts",
        "Tu es d\u00e9j\u00e0 sur la derni\u00e8re version" to "You already have the latest version",
        "Confirme l'installation de la" to "Confirm installation of",
        "facultatif :" to "optional:",
        "d\u00e9couverte directe" to "direct discovery",
        "agr\u00e9gateur" to "aggregator",
        // Libelles d'erreurs du diagnostic os+
        "plafond annonc\u00e9 par la machine" to "limit reported by the machine",
        "plafond" to "limit",
        "non pris en charge" to "not supported",
        "non pris en charge : ce firmware n'accepte pas d'\u00e9criture sur le port 4028 \u2014 passe par son interface web (Braiins : Miner \u2192 Restart ; Vnish : Mining \u2192 Restart)" to
            "not supported: this firmware accepts no writes on port 4028 \u2014 use its web interface (Braiins: Miner \u2192 Restart; Vnish: Mining \u2192 Restart)",
        "connexion refus\u00e9e (identifiants ?)" to "login refused (credentials?)",
        "refus\u00e9 (HTTP" to "refused (HTTP",
        "refus\u00e9 : refus\u00e9" to "refused: refused",
        "refus\u00e9 : " to "refused: ",
        "appliqu\u00e9 (HTTP" to "applied (HTTP",
        "r\u00e9ponse HTTP" to "HTTP response",
        "r\u00e9ponse illisible" to "unreadable response",
        "lecture impossible" to "read failed",
        "\u00e9tat pr\u00e9c\u00e9dent illisible" to "previous state unreadable",
        "entr\u00e9e sans \u00e9tat pr\u00e9c\u00e9dent" to "entry without previous state",
        "adresse absente de l'entr\u00e9e" to "entry has no address",
        "TH/s pour" to "TH/s for",
        "Affiner" to "Tune",
        "(avant " to "(was ",
        "Red\u00e9marrer " to "Restart ",
        "Identifiants \u00b7" to "Credentials \u00b7",
        // Durees humaines
        "ans" to "yrs",
        "ANS" to "YRS",
        " j" to " d",
        "\u00e0 l'instant" to "just now",
        "Derni\u00e8res erreurs" to "Latest errors",
        "Red\u00e9marrer" to "Restart",
        "en ligne" to "online",
    ).sortedByDescending { it.first.length }
}
