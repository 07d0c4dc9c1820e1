/*
 * Routes every write to a mining machine through one object: AxeOS HTTP patches, cgminer socket
 * commands on port 4028, or Braiins calls when Coffre.lire returns a value for the address. Each
 * write first checks the persisted real/dry flag in the shared preferences file. In dry mode it
 * returns a Resultat carrying the payload it would have sent. Settings changes are recorded in a
 * capped, newest-first journal in the same preferences. They can also arm a time-limited rollback
 * record that verifierRetourAuto later compares against fresh readings, and annulerDernier reads
 * the journal back to replay a previous state.
 */
package com.zenvatia.widgetmineurs

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Toutes les écritures vers les machines.
 *
 * Un commutateur protège ces écritures :
 *   - « à blanc » (défaut) : les commandes sont construites mais jamais envoyées,
 *     pour répéter en sécurité.
 *   - « RÉEL » : les écritures partent réellement.
 */
object Controles {

    private const val PREFS = "widget_mineurs"
    private const val CLE_MODE = "mode_reel"
    private const val CLE_RETOUR = "retour_auto"
    private const val CLE_JOURNAL = "journal"
    /**
     * Maximum number of journal entries kept: journaliser writes the new entry and then copies at
     * most 119 older ones, giving 120 in total.
     */
    private const val TAILLE_JOURNAL = 120
    private const val AIDE_ANTMINER = "ce firmware n'accepte pas d'écriture sur le port 4028 — passe par son interface web (Braiins : Miner → Restart ; Vnish : Mining → Restart)"

    /**
     * Rollback thresholds used by verifierRetourAuto: a temperature of 80 °C or more, or a rate
     * below 70 % of the expected one, within 600 seconds of arming.
     */
    const val TEMP_RETOUR_C = 80.0
    const val DEBIT_MIN_RETOUR = 0.70
    const val FENETRE_RETOUR_S = 600L

    /**
     * Defaults to false, so a fresh install stays in dry mode until setModeReel(ctx, true) is
     * called.
     */
    fun modeReel(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CLE_MODE, false)

    fun setModeReel(ctx: Context, actif: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(CLE_MODE, actif).apply()
        // The mode switch is itself journaled with empty before and after values, so the log shows
        // which mode later entries ran under.
        journaliser(ctx, if (actif) "MODE RÉEL ACTIVÉ" else "MODE À BLANC ACTIVÉ", "", "")
    }

    /** Résultat d'une écriture : succès, message, et charge construite le cas échéant. */
    data class Resultat(val ok: Boolean, val message: String, val envoyé: String? = null)

    // ----------------------------------------------------------------------
    //  AxeOS
    // ----------------------------------------------------------------------

    /** Écrit des champs AxeOS. Mode à blanc = construire seulement. */
    fun ecrireAxeos(ctx: Context, ip: String, champs: JSONObject): Resultat {
        val charge = champs.toString()
        /**
         * In dry mode the result is still ok=true with the built JSON in envoyé, so callers handle
         * a rehearsal the same way as a success.
         */
        if (!modeReel(ctx)) return Resultat(true, "à blanc — rien n'a été envoyé", charge)
        /**
         * A null reply from Http.envoyer is reported as unreachable; any reply, including error
         * codes, is judged by its status code below.
         */
        val rep = Http.envoyer(ip, "PATCH", "/api/system", charge)
            ?: return Resultat(false, "injoignable ($ip)")
        /**
         * Only 2xx counts as applied; on refusal, the first 120 characters of the body are
         * appended to the message.
         */
        return if (rep.code in 200..299) Resultat(true, "appliqué (HTTP ${rep.code})", charge)
        else Resultat(false, "refusé (HTTP ${rep.code}) ${rep.corps.take(120)}", charge)
    }

    fun redemarrerAxeos(ctx: Context, ip: String): Resultat {
        // In dry mode envoyé holds a description of the request rather than a JSON body.
        if (!modeReel(ctx)) return Resultat(true, "à blanc — redémarrage non envoyé", "POST /api/system/restart")
        val rep = Http.envoyer(ip, "POST", "/api/system/restart", "{}")
            ?: return Resultat(false, "injoignable ($ip)")
        return if (rep.code in 200..299) Resultat(true, "redémarrage lancé")
        else Resultat(false, "refusé (HTTP ${rep.code})")
    }

    // ----------------------------------------------------------------------
    //  cgminer (port 4028)
    // ----------------------------------------------------------------------

    /** Envoie une commande JSON à l'API cgminer de la machine (port 4028). */
    fun cgminer(ip: String, commande: String, arguments: Map<String, Any> = emptyMap()): JSONObject? {
        // Arguments are merged as top-level keys beside "command"; for example, switchpool with
        // parameter "1" gives {"command":"switchpool","parameter":"1"}.
        val o = JSONObject().put("command", commande)
        for ((k, v) in arguments) o.put(k, v)
        // A null return here is what refusCgminer reports as unreachable.
        return Dialogue.socketCgminer(ip, 4028, o.toString())
    }

    /** null si la machine a accepté, sinon le motif du refus. */
    private fun refusCgminer(d: JSONObject?): String? {
        if (d == null) return "injoignable"
        // Reads the first entry of the STATUS array; a missing array or entry yields a refusal
        // rather than a success.
        val statut = d.optJSONArray("STATUS")?.optJSONObject(0) ?: return "réponse illisible"
        // Only the code "S" counts as accepted; any other code returns Msg, or "refusé" when Msg
        // is absent.
        return if (statut.optString("STATUS") == "S") null
        else statut.optString("Msg", "refusé")
    }

    fun redemarrerCgminer(ctx: Context, ip: String): Resultat {
        // Identifiants présents dans le coffre : on passe par l'API REST Braiins.
        val identifiants = Coffre.lire(ctx, ip)
        // When Coffre.lire returns a value for this address, only the Braiins path is used and the
        // cgminer socket is never tried, even if the Braiins call fails.
        if (identifiants != null) {
            if (!modeReel(ctx)) return Resultat(true, "à blanc — PUT /api/v1/actions/restart non envoyé")
            val res = Braiins.redemarrer(ip, identifiants)
            return Resultat(res.ok, res.message)
        }
        if (!modeReel(ctx)) return Resultat(true, "à blanc — restart non envoyé", "{\"command\":\"restart\"}")
        val r = cgminer(ip, "restart")
        val refus = refusCgminer(r)
        return when {
            refus == null -> Resultat(true, "redémarrage accepté par la machine")
            // An "Invalid command" refusal is replaced by the fixed help text that points the user
            // to the machine's web interface.
            refus.contains("Invalid command", ignoreCase = true) -> Resultat(
                false,
                "non pris en charge : $AIDE_ANTMINER"
            )
            else -> Resultat(false, "refusé : $refus")
        }
    }

    /** Passe sur le pool de secours (AxeOS : inverse pool principal et pool de secours). */
    fun basculerPool(ctx: Context, machine: JSONObject, ip: String, type: String, action: String = "basculer"): Resultat {
        // Same order as for a restart: a stored value for the address wins first, and only then is
        // the machine type considered.
        val identifiants = Coffre.lire(ctx, ip)
        if (identifiants != null) {
            if (!modeReel(ctx)) return Resultat(true, "à blanc — PUT /api/v1/pools non envoyé")
            val res = Braiins.modifierPools(ip, identifiants, action)
            return Resultat(res.ok, res.message)
        }
        if (type == "axeos") {
            // Current pool settings are read first because the patch must carry both the primary
            // and the fallback values, swapped.
            val info = Http.envoyer(ip, "GET", "/api/system/info")?.corps
                ?: return Resultat(false, "lecture impossible")
            val j = try { JSONObject(info) } catch (e: Exception) { return Resultat(false, "réponse illisible") }
            // Absent fields fall back to port 3333 and password "x".
            val url = j.optString("stratumURL", ""); val port = j.optInt("stratumPort", 3333)
            val user = j.optString("stratumUser", ""); val pass = j.optString("stratumPassword", "x")
            val furl = j.optString("fallbackStratumURL", ""); val fport = j.optInt("fallbackStratumPort", 3333)
            val fuser = j.optString("fallbackStratumUser", "")
            // Without a fallback URL there is nothing to swap to, so no write is attempted.
            if (furl.isBlank()) return Resultat(false, "aucun pool de secours configuré")
            val inverse = JSONObject()
                .put("stratumURL", furl).put("stratumPort", fport).put("stratumUser", fuser).put("stratumPassword", pass)
                .put("fallbackStratumURL", url).put("fallbackStratumPort", port).put("fallbackStratumUser", user)
            val res = ecrireAxeos(ctx, ip, inverse)
            // Records the old and new primary as url:port pairs; this entry is written after
            // ecrireAxeos whatever its result.
            journaliser(ctx, "POOL BASCULÉ ${machine.optString("nom")}", "$url:$port", "$furl:$fport")
            return res
        }
        if (!modeReel(ctx))
            return Resultat(true, "à blanc — switchpool non envoyé", "{\"command\":\"switchpool\",\"parameter\":\"1\"}")
        // The parameter "1" selects pool index 1, which is logged below as the move from pool 0 to
        // pool 1.
        val r = cgminer(ip, "switchpool", mapOf("parameter" to "1"))
        val refus = refusCgminer(r)
        return when {
            refus == null -> {
                journaliser(ctx, "POOL BASCULÉ ${machine.optString("nom")}", "pool 0", "pool 1")
                Resultat(true, "pool de secours activé")
            }
            refus.contains("Invalid command", ignoreCase = true) -> Resultat(
                false,
                "non pris en charge : $AIDE_ANTMINER"
            )
            else -> Resultat(false, "refusé : $refus")
        }
    }

    // ----------------------------------------------------------------------
    //  Bornes d'overclock
    // ----------------------------------------------------------------------

    data class Bornes(val freqMin: Int, val freqMax: Int, val mvMin: Int, val mvMax: Int)

    /**
     * Plafonds lus dans ce que le mineur déclare (maxFrequency / maxCoreVoltage) ;
     * planchers fixes. Quand la machine omet un champ ou déclare une valeur
     * aberrante, on retombe sur des valeurs par défaut.
     */
    fun bornes(info: JSONObject): Bornes {
        /**
         * A declared value outside 500..1200, or an absent one (read as 0), falls back to 800; for
         * example, 1500 gives 800, while 625 stays 625.
         */
        val freqMax = info.optInt("maxFrequency", 0).let { if (it in 500..1200) it else 800 }
        /**
         * Voltage follows the same rule: a value outside 900..1600, or an absent one, gives 1400.
         */
        val vmax = info.optInt("maxCoreVoltage", 0).let { if (it in 900..1600) it else 1400 }
        val freqMin = 400   // fréquence minimale fixe (MHz)
        val vmin = minOf(1000, vmax)     // tension minimale fixe (mV), jamais au-dessus du plafond
        return Bornes(freqMin, freqMax, vmin, vmax)
    }

    // ----------------------------------------------------------------------
    //  Journal + retour arrière automatique en cas d'érosion silencieuse
    // ----------------------------------------------------------------------

    /** Applique un réglage, journalise, arme le retour auto. */
    fun appliquerReglages(ctx: Context, ip: String, nom: String, champs: JSONObject,
                          avant: JSONObject, armerRetour: Boolean): Resultat {
        // An empty change set returns before any write or journal entry.
        if (champs.length() == 0) return Resultat(false, "rien à changer")
        val res = ecrireAxeos(ctx, ip, champs)
        // The entry is written whatever the write's outcome. annulerDernier later finds it by the
        // "RÉGLAGES " prefix and parses its avant text, which it expects to hold an ip key.
        journaliser(ctx, "RÉGLAGES $nom", avant.toString(), champs.toString())
        // Rollback is armed only after a successful real write; a dry-mode success never arms it.
        if (res.ok && armerRetour && modeReel(ctx)) armerRetourAuto(ctx, ip, nom, avant)
        return res
    }

    private fun armerRetourAuto(ctx: Context, ip: String, nom: String, avant: JSONObject) {
        // Expiry is in epoch seconds; for example, a current time of 1,000,000 gives 1,000,600.
        val fin = System.currentTimeMillis() / 1000 + FENETRE_RETOUR_S
        val o = JSONObject().put("ip", ip).put("nom", nom).put("avant", avant).put("expire", fin)
        // Only one rollback record is kept, so arming again overwrites the previous one, whichever
        // machine it concerned.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CLE_RETOUR, o.toString()).apply()
    }

    /**
     * Si un réglage a été appliqué récemment et que la machine surchauffe ou
     * chute nettement, revient aux réglages précédents et renvoie un message
     * d'alerte (null sinon).
     */
    fun verifierRetourAuto(ctx: Context, json: JSONObject): String? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // No armed record, or an unparsable one, means there is nothing to check.
        val brut = sp.getString(CLE_RETOUR, null) ?: return null
        val arme = try { JSONObject(brut) } catch (e: Exception) { return null }
        val ip = arme.optString("ip")
        // A missing expire reads as 0, so such a record is treated as expired and removed.
        if (System.currentTimeMillis() / 1000 > arme.optLong("expire", 0)) {
            sp.edit().remove(CLE_RETOUR).apply() // fenêtre écoulée
            return null
        }
        val mineurs = json.optJSONArray("mineurs") ?: return null
        var machine: JSONObject? = null
        // Takes the first entry in mineurs whose ip matches the armed one; if the machine is
        // absent from this reading, the record stays armed.
        for (i in 0 until mineurs.length()) {
            val m = mineurs.optJSONObject(i)
            if (m != null && m.optString("ip") == ip) {
                machine = m
                break
            }
        }
        if (machine == null) return null
        val temp = machine.optDouble("temp_c", 0.0)
        val ths = machine.optDouble("ths", 0.0); val attendu = machine.optDouble("attendu_ths", 0.0)
        val chaud = temp >= TEMP_RETOUR_C
        // Erosion requires a positive expected rate; for example, an expected rate of 10 with a
        // measured 6.5 gives 6.5 < 7.0 and a rollback, while 7.2 does not.
        val erosion = attendu > 0 && ths < attendu * DEBIT_MIN_RETOUR
        if (!chaud && !erosion) return null

        // When both conditions hold, the temperature is the reason given in the message.
        val motif = if (chaud) "température ${MinersApi.entier(temp)} °C" else "débit sous 70 %"
        val avant = arme.optJSONObject("avant") ?: JSONObject()
        // The saved avant object is written back as it is; if it is absent, an empty patch is
        // sent.
        val res = ecrireAxeos(ctx, ip, avant)
        // A write that fails leaves the record armed, so the next reading tries again until the
        // window ends; once it succeeds the record is cleared, so it fires once per arming.
        if (!res.ok) return "Retour arrière impossible sur ${arme.optString("nom")} ($motif) — ${res.message}"
        sp.edit().remove(CLE_RETOUR).apply()
        journaliser(ctx, "RETOUR AUTOMATIQUE ${arme.optString("nom")}", motif, res.message)
        return "Retour arrière appliqué sur ${arme.optString("nom")} ($motif)"
    }

    fun journaliser(ctx: Context, action: String, avant: String, apres: String) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or corrupt stored journal restarts from an empty array instead of failing.
        val tableau = try { JSONArray(sp.getString(CLE_JOURNAL, "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        val entree = JSONObject()
            .put("t", System.currentTimeMillis() / 1000)
            .put("action", action).put("avant", avant).put("apres", apres)
        // The newest entry goes first, followed by at most TAILLE_JOURNAL − 1 older ones, so the
        // oldest entries drop off the end.
        val neuf = JSONArray().put(entree)
        for (i in 0 until minOf(tableau.length(), TAILLE_JOURNAL - 1)) neuf.put(tableau.optJSONObject(i))
        sp.edit().putString(CLE_JOURNAL, neuf.toString()).apply()
    }

    fun journal(ctx: Context): List<JSONObject> {
        val tableau = try { JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLE_JOURNAL, "[]") ?: "[]") }
                      catch (e: Exception) { JSONArray() }
        // Elements that are not objects are skipped; the order stays newest first, as journaliser
        // writes it.
        return (0 until tableau.length()).mapNotNull { tableau.optJSONObject(it) }
    }

    /** Annule le dernier réglage appliqué (rejoue l'état précédent). */
    fun annulerDernier(ctx: Context): Resultat {
        // Because the journal is newest first, this picks the most recent RÉGLAGES entry;
        // ANNULATION entries never match, so repeated calls replay that same entry.
        val derniere = journal(ctx).firstOrNull { it.optString("action").startsWith("RÉGLAGES ") }
            ?: return Resultat(false, "aucun réglage à annuler")
        val avant = derniere.optString("avant")
        if (avant.isBlank()) return Resultat(false, "entrée sans état précédent")
        val champs = try { JSONObject(avant) } catch (e: Exception) { return Resultat(false, "état précédent illisible") }
        val ip = champs.optString("ip", "")
        if (ip.isBlank()) return Resultat(false, "adresse absente de l'entrée")
        val sans = JSONObject()
        // The ip and nom bookkeeping keys are stripped, so only the remaining keys of the saved
        // state are sent as the patch.
        for (k in champs.keys()) if (k != "ip" && k != "nom") sans.put(k, champs.get(k))
        val res = ecrireAxeos(ctx, ip, sans)
        // Logged as ANNULATION rather than RÉGLAGES, so this entry is never itself picked as the
        // one to undo.
        journaliser(ctx, "ANNULATION ${champs.optString("nom")}", "", sans.toString())
        return res
    }
}
