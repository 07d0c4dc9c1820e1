/*
 * Holds the three alert thresholds that Dialogue's diagnostics use, in the private preferences
 * file "widget_mineurs": the alert temperature in °C, the minimum share of the expected hashrate
 * and the largest tolerated share of rejected shares. Unset values read as Dialogue's defaults.
 */
package com.zenvatia.widgetmineurs

import android.content.Context

/**
 * Seuils d'alerte choisis par l'utilisateur.
 */
object Reglages {

    private const val PREFS = "widget_mineurs"
    private const val CLE_TEMP = "seuil_temp"
    private const val CLE_DEBIT = "seuil_debit"
    private const val CLE_REJET = "seuil_rejet"

    fun tempAlerte(ctx: Context): Double = lire(ctx, CLE_TEMP, 75.0)
    fun debitMin(ctx: Context): Double = lire(ctx, CLE_DEBIT, 0.5)
    fun rejetMax(ctx: Context): Double = lire(ctx, CLE_REJET, 0.02)

    /** debit et rejet sont des fractions (0,5 = 50 %). */
    fun enregistrer(ctx: Context, temp: Double, debit: Double, rejet: Double) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(CLE_TEMP, temp.toString())
            .putString(CLE_DEBIT, debit.toString())
            .putString(CLE_REJET, rejet.toString())
            .apply()
    }

    private fun lire(ctx: Context, cle: String, defaut: Double): Double =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(cle, null)?.toDoubleOrNull() ?: defaut
}
