/*
 * Draws a circular progress ring: a faint full circle, an orange arc starting at twelve o'clock
 * whose sweep follows ratio, and an optional centred monospace label. Setting ratio clamps it and
 * triggers a redraw, but assigning libelle does not, so a new label appears only on the next draw.
 * onDraw recomputes the stroke widths and the text size from the display density every time.
 */
package com.zenvatia.widgetmineurs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

// Anneau de charge du refresh : fond discret + arc lumineux qui se
// remplit dans le sens horaire ; libellé au centre. 100 % = cycle complet.
class AnneauCharge(ctx: Context) : View(ctx) {

    var ratio = 0.0
        set(valeur) {
            // Clamping keeps the sweep between 0 and 360 degrees, so 1.4 draws a full circle and
            // -0.2 draws nothing.
            field = valeur.coerceIn(0.0, 1.0)
            invalidate()
        }
    /**
     * Changing this alone does not redraw; it is read on the next onDraw.
     */
    var libelle = ""

    private val fond = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x1FFFFFFF
    }
    private val avant = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Ui.ORANGE
    }
    private val peintureTexte = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.TEXTE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
    }

    override fun onDraw(canvas: Canvas) {
        val densite = resources.displayMetrics.density
        val epaisseur = 4f * densite
        fond.strokeWidth = epaisseur
        avant.strokeWidth = epaisseur

        // With width 120, height 100 and density 1, the stroke is 4 px, the diameter is 96 and the
        // rect spans (2,2) to (98,98), anchored at the top-left: half a stroke in from each edge,
        // so the stroke stays inside the view.
        val diametre = minOf(width, height) - epaisseur
        val rect = RectF(epaisseur / 2, epaisseur / 2, epaisseur / 2 + diametre, epaisseur / 2 + diametre)
        canvas.drawArc(rect, 0f, 360f, false, fond)
        // At zero only the background circle is drawn.
        if (ratio > 0) {
            // Départ à -90° (midi), puis angle positif : sens horaire.
            canvas.drawArc(rect, -90f, (ratio * 360.0).toFloat(), false, avant)
        }
        if (libelle.isNotEmpty()) {
            peintureTexte.textSize = 10f * densite
            // The baseline sits 3.5 dp below the centre so the 10 dp text looks vertically
            // centred.
            canvas.drawText(libelle, width / 2f, height / 2f + 3.5f * densite, peintureTexte)
        }
    }
}
