/*
 * Draws the lottery gauge of the dashboard: a thin rounded track and, over it, an orange filled
 * part whose length follows a fraction clamped to 0..1. Setting the fraction redraws the view.
 */
package com.zenvatia.widgetmineurs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// Jauge de la loterie : piste discrète + partie remplie, bouts arrondis.
class JaugeLoterie(ctx: Context) : View(ctx) {

    private var fraction = 0.0

    private val piste = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1FFFFFFF }
    private val rempli = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.ORANGE }

    fun setFraction(valeur: Double) {
        fraction = valeur.coerceIn(0.0, 1.0)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val rayon = h / 2f
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), h), rayon, rayon, piste)
        // The filled part is never shorter than the height, so both rounded ends stay whole.
        if (fraction > 0) {
            val fin = (width * fraction).toFloat().coerceAtLeast(h)
            canvas.drawRoundRect(RectF(0f, 0f, fin, h), rayon, rayon, rempli)
        }
    }
}
