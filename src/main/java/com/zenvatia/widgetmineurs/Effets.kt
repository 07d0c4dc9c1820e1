/*
 * Renders three small ARGB_8888 bitmaps on a Canvas: a line chart with a gradient fill and a
 * glowing end dot, a round status light, and a rounded progress bar. Each function sizes itself
 * from the screen density, clamps to a minimum pixel size and returns a new bitmap without keeping
 * any state.
 */
package com.zenvatia.widgetmineurs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

/**
 * Bitmaps dessinés à la main : courbe de hashrate, voyant et barre de progression.
 */
object Effets {

    private const val ORANGE = 0xFFFF6A00.toInt()
    private const val ORANGE_CLAIR = 0xFFFFB27A.toInt()

    /**
     * Draws back to front. First the grid lines, then either a dashed flat line or the fill, the
     * layered line and the end dot. The dashed line is used when the chart is off or has fewer
     * than two points, because the x step divides by size minus one.
     */
    fun courbe(ctx: Context, serie: List<Double>, allumee: Boolean, accent: Int = ORANGE): Bitmap {
        val d = ctx.resources.displayMetrics.density
        // At density 2, the 224 by 52 result is raised to the 240 by 64 minimum.
        val l = (112 * d).toInt().coerceAtLeast(240)
        val h = (26 * d).toInt().coerceAtLeast(64)
        val bmp = Bitmap.createBitmap(l, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val grille = Paint().apply { color = 0x14FFFFFF; strokeWidth = 1f; isAntiAlias = true }
        c.drawLine(0f, h * 0.34f, l.toFloat(), h * 0.34f, grille)
        c.drawLine(0f, h * 0.68f, l.toFloat(), h * 0.68f, grille)
        if (!allumee || serie.size < 2) {
            c.drawLine(0f, h / 2f, l.toFloat(), h / 2f, Paint().apply {
                color = 0x3A5C6875; strokeWidth = 3f; style = Paint.Style.STROKE
                pathEffect = DashPathEffect(floatArrayOf(14f, 12f), 0f); isAntiAlias = true
            })
            return bmp
        }
        var min = Double.MAX_VALUE; var max = -Double.MAX_VALUE
        for (v in serie) { if (v < min) min = v; if (v > max) max = v }
        // A spread of 0.05 or less is replaced by 1.0, so a nearly flat series lies near the
        // bottom instead of filling the height.
        val range = if (max - min > 0.05) max - min else 1.0
        val marge = h * 0.16f
        // x runs from 2 to l minus 14: with l 240 and five points it steps by 56 up to 226. y maps
        // min to h minus marge and max to marge, which at h 64 gives 53.76 and 10.24.
        val pts = serie.mapIndexed { i, v ->
            val x = 2f + i * (l - 16f) / (serie.size - 1)
            val y = h - marge - ((v - min) / range * (h - 2 * marge)).toFloat()
            x to y
        }
        // Closed from the bottom edge through every point and back down, so the gradient fills the
        // area under the curve.
        val remplissage = Path().apply {
            moveTo(pts.first().first, h.toFloat())
            pts.forEach { lineTo(it.first, it.second) }
            lineTo(pts.last().first, h.toFloat()); close()
        }
        c.drawPath(remplissage, Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
                intArrayOf((accent and 0x00FFFFFF) or 0x66000000, 0), null, Shader.TileMode.CLAMP)
            isAntiAlias = true
        })
        val ligne = Path().apply {
            moveTo(pts.first().first, pts.first().second); pts.drop(1).forEach { lineTo(it.first, it.second) }
        }
        // The same path is stroked three times, widest and faintest first, to form a glow around a
        // 2.2 pixel core.
        listOf(10f to (accent and 0x00FFFFFF or 0x22000000), 5f to (accent and 0x00FFFFFF or 0x55000000), 2.2f to accent)
            .forEach { (w, couleur) ->
                c.drawPath(ligne, Paint().apply {
                    color = couleur; strokeWidth = w; style = Paint.Style.STROKE
                    strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND; isAntiAlias = true
                })
            }
        val (fx, fy) = pts.last()
        c.drawCircle(fx, fy, d * 9f, Paint().apply {
            shader = RadialGradient(fx, fy, d * 9f,
                intArrayOf((accent and 0x00FFFFFF) or (0xBB shl 24), 0), null, Shader.TileMode.CLAMP)
            isAntiAlias = true
        })
        c.drawCircle(fx, fy, d * 2.1f, Paint().apply { color = ORANGE_CLAIR; isAntiAlias = true })
        return bmp
    }

    fun voyant(ctx: Context, teinte: Int): Bitmap {
        // The side is 14 dp with a 28 pixel minimum. The core radius is 22% of it, which is 6.16
        // at 28.
        val t = (ctx.resources.displayMetrics.density * 14).toInt().coerceAtLeast(28)
        val bmp = Bitmap.createBitmap(t, t, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val centre = t / 2f
        val r = t * 0.22f
        // Halo uniquement quand le voyant a une teinte
        if (teinte != 0) {
            c.drawCircle(centre, centre, centre, Paint().apply {
                shader = RadialGradient(centre, centre, centre,
                    intArrayOf((teinte and 0x00FFFFFF) or 0x99000000.toInt(), 0), null, Shader.TileMode.CLAMP)
                isAntiAlias = true
            })
        }
        c.drawCircle(centre, centre, r, Paint().apply {
            color = if (teinte == 0) 0xFF3A4550.toInt() else teinte; isAntiAlias = true
        })
        // Petit reflet en haut à gauche
        c.drawCircle(centre - 0.3f * r, centre - 0.35f * r, r * 0.34f, Paint().apply {
            color = 0x66FFFFFF; isAntiAlias = true
        })
        return bmp
    }

    fun barreParc(ctx: Context, ratio: Double): Bitmap {
        val d = ctx.resources.displayMetrics.density
        // The height is at least 14 px, and a radius of half the height makes both ends fully
        // round.
        val l = (300 * d).toInt().coerceAtLeast(300)
        val h = (7 * d).toInt().coerceAtLeast(14)
        val bmp = Bitmap.createBitmap(l, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val rayon = h / 2f
        c.drawRoundRect(RectF(0f, 0f, l.toFloat(), h.toFloat()), rayon, rayon, Paint().apply {
            color = 0x1AFFFFFF; isAntiAlias = true
        })
        // The ratio is clamped to 0..1, and at or below 0.001 only the empty track is returned.
        val part = ratio.coerceIn(0.0, 1.0).toFloat()
        if (part <= 0.001f) return bmp
        // The fill is never shorter than the height, so its rounded ends stay whole. At density 3
        // (900 by 21), 0.5 gives 450, but 0.01 gives 9, which is raised to 21.
        val fin = (l * part).coerceAtLeast(h.toFloat())
        val plein = RectF(0f, 0f, fin, h.toFloat())
        // Lueur floue sous la partie remplie
        c.drawRoundRect(plein, rayon, rayon, Paint().apply {
            color = 0x33FF6A00; maskFilter = BlurMaskFilter(d * 3f, BlurMaskFilter.Blur.NORMAL); isAntiAlias = true
        })
        c.drawRoundRect(plein, rayon, rayon, Paint().apply {
            shader = LinearGradient(0f, 0f, fin, 0f, intArrayOf(ORANGE, ORANGE_CLAIR), null, Shader.TileMode.CLAMP)
            isAntiAlias = true
        })
        return bmp
    }
}
