/*
 * Builds the app's screens in code from one colour palette, density-scaled sizes and drawn
 * backgrounds. The colour constants feed the shape builders (forme, carte, surfaceCliquable), and
 * these give backgrounds to the text atoms, buttons and containers built further down. Every size
 * is given in dp and converted by dp(). Displayed strings go through Tr.t before any uppercasing.
 * No state is kept: each call returns a new view or drawable, and bordABord only adds an insets
 * listener to the view it is given.
 */
package com.zenvatia.widgetmineurs

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * Bibliothèque d'interface : palette, polices, fonds dessinés et vues
 * construites en code pour les écrans de l'application.
 */
object Ui {

    // ---------------------------------------------------------------- palette
    const val FOND        = 0xFF06080B.toInt()
    const val SURFACE     = 0xFF0E1319.toInt()
    const val SURFACE_HAUT= 0xFF151C25.toInt()
    const val BORDURE     = 0xFF1E2631.toInt()
    const val TEXTE       = 0xFFE9EFF5.toInt()
    const val TEXTE_2     = 0xFF93A1B0.toInt()
    const val TEXTE_3     = 0xFF8290A0.toInt()
    const val AMBRE       = 0xFFF59E0B.toInt()
    const val VERT        = 0xFF22C55E.toInt()
    const val ORANGE      = 0xFFFF6A00.toInt()
    const val ROUGE       = 0xFFEF4444.toInt()
    const val ORANGE_PALE = 0xFFFFB27A.toInt()

    // ----------------------------------------------------------- géométrie
    private fun d(ctx: Context) = ctx.resources.displayMetrics.density
    /**
     * Multiplies by the screen density and truncates toward zero. At density 2.75, 1f gives 2 px
     * and 8f gives 22 px. Any value under 1/density gives 0.
     */
    fun dp(ctx: Context, v: Float): Int = (v * d(ctx)).toInt()

    // ---------------------------------------------------------------- polices
    /** Monospace, en gras si demandé. */
    fun mono(ctx: Context, gras: Boolean = false): Typeface =
        if (gras) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        else Typeface.MONOSPACE

    /** Sans-serif ordinaire, ou medium pour un poids intermédiaire. */
    fun sans(ctx: Context, moyen: Boolean = false): Typeface =
        Typeface.create(if (moyen) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)

    // ----------------------------------------------------------- formes (fond)
    /** Cadre arrondi simple, plein ou à bord. */
    fun forme(ctx: Context, rayon: Float, fond: Int, bordure: Int? = null, bordureDp: Float = 1f): GradientDrawable =
        GradientDrawable().apply {
            // The radius is converted from dp to px. A very large value such as 999f rounds the
            // short sides fully, which gives a pill.
            cornerRadius = dp(ctx, rayon).toFloat()
            setColor(fond)
            // A stroke is drawn only when a border colour is passed. Its width defaults to 1dp.
            if (bordure != null) setStroke(dp(ctx, bordureDp), bordure)
        }

    /**
     * Carte : dégradé vertical surface haute → surface + fin bord.
     */
    fun carte(ctx: Context, rayon: Float = 14f): GradientDrawable {
        // Vertical gradient from SURFACE_HAUT at the top to SURFACE at the bottom. Each call
        // returns a new drawable, so cards never share drawable state.
        val d = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(SURFACE_HAUT, SURFACE)
        )
        d.cornerRadius = dp(ctx, rayon).toFloat()
        d.setStroke(dp(ctx, 1f), BORDURE)
        return d
    }

    /**
     * Fond cliquable : couleur selon l'état (normal / pressé) sous un ripple.
     */
    private fun surfaceCliquable(ctx: Context, rayon: Float, fond: Int, bordure: Int?): Drawable {
        val plein = forme(ctx, rayon, fond, bordure)
        // The pressed fill is a darker orange only when the fill is exactly ORANGE. Every other
        // fill gets one fixed dark shade, whatever its colour.
        val presse = forme(ctx,
            rayon,
            if (fond == ORANGE) 0xFFE05F00.toInt() else 0xFF1B232D.toInt(),
            bordure
        )
        // StateListDrawable uses the first state that matches. The empty state matches everything,
        // so it must be added after the pressed state or the pressed fill would never show.
        val etats = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), presse)
            // The ripple that wraps this list has no mask, so it is clipped to these rounded
            // shapes. Its colour 0x33FFFFFF is white at low alpha.
            addState(intArrayOf(), plein)
        }
        // Ripple par-dessus l'état plein/pressé.
        return RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), etats, null)
    }

    // ------------------------------------------------------ atomes textuels
    /** Étiquette en majuscules, 10sp, espacée. */
    fun etiquette(ctx: Context, texte: String, couleur: Int = TEXTE_3): TextView =
        TextView(ctx).apply {
            // The text is translated first and uppercased afterwards, so Tr.t gets the key exactly
            // as written.
            text = Tr.t(texte).uppercase()
            setTextColor(couleur); textSize = 10f
            letterSpacing = 0.12f; typeface = sans(ctx, true)
            includeFontPadding = false
        }

    /** Valeur mono ou sans ; en mono, grasse à partir de 18sp. */
    fun valeur(ctx: Context, texte: String, taille: Float = 15f, couleur: Int = TEXTE, mono: Boolean = true): TextView =
        TextView(ctx).apply {
            text = Tr.t(texte); setTextColor(couleur); textSize = taille
            // In mono the weight depends on size: 15f stays regular and 18f or more turns bold.
            // Sans is always the medium weight.
            typeface = if (mono) mono(ctx, taille >= 18f) else sans(ctx, true)
            includeFontPadding = false
        }

    fun texte(ctx: Context, texte: String, taille: Float = 12f, couleur: Int = TEXTE_2): TextView =
        TextView(ctx).apply {
            text = Tr.t(texte); setTextColor(couleur); textSize = taille
            typeface = sans(ctx)
            // Adds 3dp of extra space between lines, with the multiplier left at 1.
            includeFontPadding = false; setLineSpacing(dp(ctx, 3f).toFloat(), 1f)
        }

    /** Bulle d'état colorée, sur un fond pâle de la même teinte. */
    fun pilule(ctx: Context, texte: String, teinte: Int): TextView =
        TextView(ctx).apply {
            text = Tr.t(texte).uppercase(); setTextColor(teinte); textSize = 10f
            letterSpacing = 0.06f; typeface = mono(ctx, true)
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 9f), dp(ctx, 4f), dp(ctx, 9f), dp(ctx, 4f))
            // Masking with 0xFFFFFF keeps the tint's RGB and drops its alpha, then a lower alpha
            // is set: 0x1F for the fill and 0x66 for the border. For VERT (0xFF22C55E) this gives
            // fill 0x1F22C55E and border 0x6622C55E. The 999dp radius makes both ends round.
            background = forme(ctx, 999f, (teinte and 0xFFFFFF) or 0x1F000000, (teinte and 0xFFFFFF) or 0x66000000)
            includeFontPadding = false
        }

    /** Pastille ronde colorée : 8dp, bord translucide. */
    fun point(ctx: Context, teinte: Int): View =
        View(ctx).apply {
            val sz = dp(ctx, 8f)
            // Fixed 8dp square. The LinearLayout params expect a LinearLayout parent.
            layoutParams = LinearLayout.LayoutParams(sz, sz)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(teinte)
                // Same alpha swap as pilule: the border is the tint at alpha 0x66.
                setStroke(dp(ctx, 1f), (teinte and 0xFFFFFF) or 0x66000000)
            }
        }

    // --------------------------------------------------------- boutons
    /**
     * Bouton "principal" orange OU bouton secondaire (surface + bord).
     */
    fun bouton(ctx: Context, libelle: String, principal: Boolean = false, action: () -> Unit): TextView =
        TextView(ctx).apply {
            text = Tr.t(libelle); textSize = 12.5f; typeface = sans(ctx, true)
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 16f), dp(ctx, 11f), dp(ctx, 16f), dp(ctx, 11f))
            includeFontPadding = false
            // Near-black text on the orange primary fill, and the usual light text on the dark
            // secondary fill.
            setTextColor(if (principal) 0xFF0A0A0A.toInt() else TEXTE)
            // The primary button has no border. The secondary one gets a lighter border, and its
            // pressed shade comes from surfaceCliquable.
            background = surfaceCliquable(ctx,
                10f,
                if (principal) ORANGE else 0xFF1A222C.toInt(),
                if (principal) null else 0xFF2A3542.toInt()
            )
            isClickable = true; isFocusable = true
            // The listener only calls action. Any state change is left to the caller.
            setOnClickListener { action() }
        }

    /** Bouton secondaire : texte orange, fond sombre + bord orange translucide. */
    fun boutonAccent(ctx: Context, libelle: String, action: () -> Unit): TextView =
        bouton(ctx, libelle, action = action).apply {
            setTextColor(ORANGE)
            // This plain shape replaces the ripple background set by bouton, so this button shows
            // no pressed colour or ripple.
            background = forme(ctx, 10f, 0xFF1A1409.toInt(), 0x99FF6A00.toInt())
        }

    /** Bouton pleine largeur. */
    fun boutonPleinLargeur(ctx: Context, libelle: String, principal: Boolean = false, action: () -> Unit): TextView =
        bouton(ctx, libelle, principal, action).apply {
            // Replaces any layout params already set, giving parent width and content height.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    // ------------------------------------------------------- mise en page
    /** Une colonne, avec un espace en haut si demandé. */
    fun colonne(ctx: Context, espace: Float = 0f): LinearLayout =
        LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
            // The top space is padding, not margin, so it sits inside any background later given
            // to the column.
            if (espace > 0f) setPadding(0, dp(ctx, espace), 0, 0) }

    /** Une ligne horizontale, centrée verticalement. */
    fun ligne(ctx: Context, espace: Float = 0f): LinearLayout =
        LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Same top padding as colonne. Children are centred vertically within the row's
            // height.
            if (espace > 0f) setPadding(0, dp(ctx, espace), 0, 0) }

    /** Séparation fine entre sections. */
    fun separateur(ctx: Context): View =
        View(ctx).apply {
            // 1dp high with 12dp margins above and below. The margins apply only inside a
            // LinearLayout.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 1f)
            ).apply { topMargin = dp(ctx, 12f); bottomMargin = dp(ctx, 12f) }
            setBackgroundColor(BORDURE)
        }

    /** Bloc vide de hauteur donnée (séparation verticale explicite). */
    fun espace(ctx: Context, hauteur: Float): View =
        View(ctx).apply {
            // 1 px wide and only as tall as asked, so it adds vertical space without taking width.
            layoutParams = LinearLayout.LayoutParams(1, dp(ctx, hauteur))
        }

    /**
     * Une carte qui enveloppe le contenu : cadre arrondi avec marge en bas.
     */
    fun carteBoite(ctx: Context, espaceBas: Float = 12f, contenu: LinearLayout): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = carte(ctx)
            setPadding(dp(ctx, 16f), dp(ctx, 14f), dp(ctx, 16f), dp(ctx, 14f))
            // The bottom margin separates stacked cards. It applies only when the parent is a
            // LinearLayout.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(ctx, espaceBas) }
            addView(contenu)
        }

    /** Ligne clef/valeur : étiquette à gauche, valeur à droite. */
    fun ligneCleValeur(ctx: Context, cle: String, valeur: String, teinteValeur: Int = TEXTE): LinearLayout =
        ligne(ctx).apply {
            // Width 0 with weight 1 makes the label take all the space left over, which pushes the
            // value to the right edge.
            addView(Ui.etiquette(ctx, cle), LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // At 12.5f the mono value stays regular weight, since bold starts at 18f.
            addView(Ui.valeur(ctx, valeur, 12.5f, teinteValeur))
        }

    // -------------------------------------------------------- divers
    /** TextView sur une ligne, tronquée en fin quand ça manque de place. */
    fun ellipsize(t: TextView): TextView = t.apply { ellipsize = TextUtils.TruncateAt.END; maxLines = 1 }

    /**
     * Installe le padding bord-à-bord : la vue reçoit les marges des barres
     * système ; à partir d'Android 11 (API 30), celles de la découpe d'écran
     * aussi, et le bas tient compte du clavier.
     */
    fun bordABord(v: View) {
        if (v is ViewGroup) {
            // With clipping off, scrolling children can draw into the padded edges under the
            // system bars, while their resting position stays inside the padding.
            v.clipToPadding = false
        }
        v.setOnApplyWindowInsetsListener { vue, ins ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Joins the system bars and the display cutout, so content avoids both.
                val sys = ins.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val ime = ins.getInsets(WindowInsets.Type.ime())
                // The bottom padding takes the larger of the bar inset and the keyboard inset.
                // With a 48 px navigation bar and an 800 px keyboard, it is 800.
                vue.setPadding(sys.left, sys.top, sys.right, max(sys.bottom, ime.bottom))
                // The insets are returned unchanged, so child views still receive them.
                ins
            } else {
                @Suppress("DEPRECATION")
                vue.setPadding(ins.systemWindowInsetLeft, ins.systemWindowInsetTop,
                    ins.systemWindowInsetRight, ins.systemWindowInsetBottom)
                // The insets are not consumed here either.
                ins
            }
        }
        // Asks for a new insets pass, so the padding applies even when the view is already
        // attached and has received insets before.
        v.requestApplyInsets()
    }

}
