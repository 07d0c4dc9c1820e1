/*
 * Gives feedback for a found block: a vibration pattern that can be recognised by feel, and a
 * full-screen overlay added directly onto an activity's decor view. bloc builds the overlay, fades
 * and scales it in, triggers four delayed waves on its HorizonView and starts a long vibration. A
 * tap fades the overlay out and removes it. Outside preview it appears at most once every seven
 * days, tracked by a timestamp in private preferences.
 */
package com.zenvatia.widgetmineurs

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Vibration et pop-up plein écran de bloc trouvé.
 */
object Evenement {

    private const val PREFS = "widget_mineurs"

    /** Vibre avec un motif long ou court, reconnaissable sans devoir regarder l'écran. */
    fun vibrer(ctx: Context, longue: Boolean) {
        // From API 31 the vibrator is obtained through VibratorManager, while earlier versions
        // request it directly.
        val vib: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        if (vib == null || !vib.hasVibrator()) return
        // Timings in ms alternate off and on, starting with a zero delay, and each amplitude pairs
        // with one timing, 0 meaning silent. The long pattern gives three pulses, the last 400 ms;
        // the short one gives two light taps. A repeat index of -1 plays the pattern once.
        val motif = if (longue) longArrayOf(0, 90, 60, 90, 60, 400) else longArrayOf(0, 35, 50, 35)
        val amp = if (longue) intArrayOf(0, 255, 0, 255, 0, 200) else intArrayOf(0, 160, 0, 120)
        // Any exception from the vibrator is ignored, so the caller carries on without vibration.
        try { vib.vibrate(VibrationEffect.createWaveform(motif, amp, -1)) } catch (_: Exception) {}
    }

    fun bloc(activite: Activity, apercu: Boolean) {
        if (!apercu) {
            val p = activite.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val dernier = p.getLong("bloc_annonce", 0L)
            if (System.currentTimeMillis() - dernier < 7L * 86_400_000L) return // 1 fois par semaine
            // The timestamp is saved before the overlay is attached, so the seven-day wait starts
            // even when the decor view check below returns early.
            p.edit().putLong("bloc_annonce", System.currentTimeMillis()).apply()
        }
        val root = activite.window.decorView as? ViewGroup ?: return
        val dp = { x: Float -> Ui.dp(activite, x) }

        // Fond opaque cliquable = verrou.
        val verrou = FrameLayout(activite).apply {
            // It starts transparent and fades in. Being clickable, it takes every touch while
            // shown, so nothing beneath it reacts.
            setBackgroundColor(0xF2000000.toInt()); alpha = 0f; isClickable = true
        }
        val horizon = HorizonView(activite).apply { centreY = 0.42f }
        verrou.addView(horizon, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val colonne = Ui.colonne(activite).apply { gravity = Gravity.CENTER_HORIZONTAL }
        if (apercu) colonne.addView(
            Ui.pilule(activite, Tr.t("aperçu — aucun bloc trouvé"), Ui.AMBRE).apply { textSize = 12f },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(18f) }
        )
        colonne.addView(Ui.valeur(activite, "⚡", 64f, Ui.ORANGE).apply { gravity = Gravity.CENTER })
        colonne.addView(Ui.valeur(activite, Tr.t("BLOC TROUVÉ"), 34f, 0xFFFFF4E0.toInt(), false).apply {
            gravity = Gravity.CENTER; letterSpacing = 0.12f
        })
        colonne.addView(
            Ui.texte(activite, "${MinersApi.recompense()} BTC ${Tr.t("+ frais · en solo, tout est à toi")}", 13f, Ui.TEXTE_2)
                .apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10f) }
        )
        colonne.addView(
            Ui.texte(activite, Tr.t("Touchez pour fermer"), 12f, Ui.TEXTE_2).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(28f) }
        )
        verrou.addView(colonne, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
            .apply { bottomMargin = dp(120f) })

        verrou.setOnClickListener {
            // The view is removed only once the 350 ms fade-out ends.
            verrou.animate().alpha(0f).setDuration(350).withEndAction { root.removeView(verrou) }.start()
        }
        root.addView(verrou, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        verrou.animate().alpha(1f).setDuration(500).setInterpolator(DecelerateInterpolator()).start()
        // The column starts at 85% scale and grows to full size after a 250 ms delay, overlapping
        // the backdrop fade.
        colonne.scaleX = 0.85f; colonne.scaleY = 0.85f
        colonne.animate().scaleX(1f).scaleY(1f).setStartDelay(250).setDuration(900)
            .setInterpolator(DecelerateInterpolator(2f)).start()
        horizon.alimenter(200.0, 1.0, 40, 0, 2.5f)
        // quatre ondes espacées
        repeat(4) { i -> verrou.postDelayed({ horizon.onde(Color.WHITE) }, 300L + i * 1300L) }
        vibrer(verrou.context, true)
        Tr.arbre(verrou)
    }
}
