/*
 * Shows the three alert thresholds of Reglages in editable fields, the two ratios as percentages,
 * and saves them together. An entry that is not a number is refused with a toast and nothing is
 * saved. The next diagnostic of the dashboard, the widget or Pilotage reads the new values.
 */
package com.zenvatia.widgetmineurs

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import java.util.Locale

// Seuils d'alerte : température, débit minimum, rejets tolérés.
class ReglagesActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        val racine = Ui.colonne(this).apply {
            setBackgroundColor(Ui.FOND)
            setPadding(Ui.dp(context, 18f), Ui.dp(context, 32f), Ui.dp(context, 18f), Ui.dp(context, 24f))
        }
        racine.addView(Ui.etiquette(this, "Réglages"))
        racine.addView(Ui.valeur(this, "Seuils d'alerte", 24f, Ui.TEXTE, false))
        racine.addView(Ui.texte(this,
            "Ces seuils colorent les tuiles du widget et déclenchent les notifications de veille.",
            11f, Ui.TEXTE_3), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = Ui.dp(this@ReglagesActivity, 6f); bottomMargin = Ui.dp(this@ReglagesActivity, 16f) })

        val temp = champ(racine, "Température d'alerte", "°C", Reglages.tempAlerte(this))
        val debit = champ(racine, "Débit minimum", "% de l'attendu", Reglages.debitMin(this) * 100)
        val rejet = champ(racine, "Rejets tolérés", "%", Reglages.rejetMax(this) * 100)

        racine.addView(Ui.boutonPleinLargeur(this, "Enregistrer", true) {
            // Decimal commas are read as points; one field that is not a number saves nothing.
            val valeurs = listOf(temp, debit, rejet).map { it.text.toString().trim().replace(',', '.').toDoubleOrNull() }
            if (valeurs.any { it == null }) {
                toast("Un nombre est attendu dans chaque champ")
            } else {
                Reglages.enregistrer(this, valeurs[0]!!, valeurs[1]!! / 100, valeurs[2]!! / 100)
                toast("Seuils enregistrés")
            }
        })

        val ecran = ScrollView(this).apply {
            setBackgroundColor(Ui.FOND)
            addView(racine)
        }
        setContentView(ecran)
        Ui.bordABord(ecran)
        window.decorView.post { Tr.arbre(window.decorView) }
    }

    /** Une carte : libellé, champ numérique et unité. */
    private fun champ(racine: LinearLayout, libelle: String, unite: String, valeur: Double): EditText {
        val saisie = EditText(this).apply {
            // 75.0 shows as "75", 2.5 as "2.5".
            setText(String.format(Locale.US, "%.2f", valeur).trimEnd('0').trimEnd('.'))
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setTextColor(Ui.TEXTE); textSize = 15f; isSingleLine = true; typeface = Ui.mono(this@ReglagesActivity)
            background = Ui.forme(this@ReglagesActivity, 8f, 0xFF10161D.toInt(), Ui.BORDURE)
            setPadding(Ui.dp(context, 10f), Ui.dp(context, 9f), Ui.dp(context, 10f), Ui.dp(context, 9f))
        }
        racine.addView(Ui.carteBoite(this, contenu = Ui.colonne(this).apply {
            addView(Ui.etiquette(context, libelle))
            addView(Ui.ligne(context, 8f).apply {
                addView(saisie, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(Ui.texte(context, unite, 12f), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    marginStart = Ui.dp(this@ReglagesActivity, 10f) })
            })
        }))
        return saisie
    }

    private fun toast(msg: String) = Toast.makeText(this, Tr.t(msg), Toast.LENGTH_SHORT).show()
}
