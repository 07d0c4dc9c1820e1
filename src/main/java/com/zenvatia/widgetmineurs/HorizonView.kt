/*
 * Renders an animated black hole. An AGSL runtime shader traces photons around the hole to draw
 * the accretion disk, the photon ring and the star field, and Canvas circles drawn on top stand
 * for mining shares. alimenter takes the stats and queues share emissions in enAttente, each with
 * a due time. On every tick the TimeAnimator callback advances temps, calls avancer to release due
 * entries into particules and move them, and invalidates on every second tick. onDraw passes the
 * animated state to the shader, or draws the 2D fallback, and then projects each particle with the
 * same camera the shader uses.
 */
package com.zenvatia.widgetmineurs

import android.animation.TimeAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Horizon d'un trou noir avec son disque d'accrétion.
 *
 * Le disque, le champ d'étoiles et l'anneau de photons sont produits par un shader AGSL qui suit les
 * photons autour du trou (lentille gravitationnelle, ombre). Les parts des mineurs sont dessinées par-dessus
 * sur le Canvas : elles spiralent vers le trou et sont masquées quand elles passent derrière lui.
 * API < 33 ou shader indisponible : repli 2D. L'affichage est rafraîchi une image sur deux.
 */
class HorizonView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    /**
     * One share in flight. r is the radius in disk units and a is the orbital angle in radians.
     * vie only decreases for rejected shares, and taille scales every circle drawn for it.
     */
    private class Particule(var r: Float, var a: Float, val rejet: Boolean, var vie: Float = 1f, val taille: Float)

    private val particules = mutableListOf<Particule>()
    /**
     * Holds emissions that alimenter has scheduled but that are not yet due. avancer moves each
     * entry into particules once temps reaches its time. The Boolean marks a rejected share.
     */
    private val enAttente = mutableListOf<Pair<Float, Boolean>>()   // (temps d'émission, rejet)
    private val peinture = Paint(Paint.ANTI_ALIAS_FLAG)
    private val traine = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    /**
     * Built only on API 33 and later. Any Throwable raised while compiling the AGSL leaves it
     * null, which sends both onDraw and dessinerParticules down the fallback path. It is typed
     * Any? and cast only inside the API check.
     */
    private val shader: Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) try { RuntimeShader(AGSL) } catch (e: Throwable) { null } else null
    private val fond = Paint()   // porte le shader
    /**
     * Created lazily on the first hardware-accelerated shader frame and reused after that. Its
     * position and scale are reset on every frame.
     */
    private var noeud: Any? = null   // RenderNode pour l'accéléré, créé à la première frame accélérée (API 29+)
    private var temps = 0f
    private val animateur = TimeAnimator()
    /**
     * Counts animator ticks so that only even ticks call invalidate.
     */
    private var image = 0

    /**
     * Set by alimenter to between 0.35 and 1.25. It drives both the shader filaments and the
     * Kepler angular speed of the particles.
     */
    private var vitesse = 0.6f        // vitesse des filaments, suit le hashrate
    private var eclat = 1f            // brillance du disque, suit la charge
    private var onde = 0f             // intensité du front d'onde : 1 → 0 sur ~1,8 s
    private var ondeCouleur = Color.WHITE

    /** Position verticale du trou noir (fraction de hauteur). */
    var centreY = 0.6f

    init {
        // temps, in seconds, adds up each tick's step with the same cap as avancer below, so it
        // runs on across a detach and reattach, which restart the animator's total at zero. This
        // is the clock that both the shader and the pending emission times are compared against.
        animateur.setTimeListener { _, _, delta ->
            temps += delta.coerceAtMost(60L) / 1000f
            // Capping the step at 60 ms keeps a stalled or resumed animator from making particles
            // leap or the wave drop in a single step.
            avancer(delta.coerceAtMost(60L) / 1000f)
            if (++image % 2 == 0) invalidate()   // une image sur deux
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); animateur.start() }
    override fun onDetachedFromWindow() { animateur.cancel(); super.onDetachedFromWindow() }
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // start() is only valid for an animator that is not already running, so a visible view
        // that was paused earlier is resumed instead. Hiding the view pauses the animator rather
        // than cancelling it.
        if (isVisible) if (!animateur.isStarted) animateur.start() else animateur.resume() else animateur.pause()
    }

    /** Nourrit l'horizon avec les stats de minage. */
    fun alimenter(ths: Double, charge: Double, acceptees: Int, rejetees: Int, intervalle: Float = 10f) {
        // Saturating curve. ths = 0 gives 0.35, ths = 20 gives 0.5 × 0.9 + 0.35 = 0.8, and a very
        // large ths tends toward 1.25.
        vitesse = (ths / (20.0 + ths) * 0.9 + 0.35).toFloat()          // tourne nettement plus vite quand le hashrate monte
        // Load is clamped to 0.15..1, so the disk never goes fully dark. The fallback ring alpha
        // (200 × eclat) therefore stays between 30 and 200.
        eclat = charge.coerceIn(0.15, 1.0).toFloat()
        // At most 40 accepted and 8 rejected shares are queued per call. This bounds list growth
        // whatever counts are passed in.
        val nA = acceptees.coerceAtMost(40)
        val nR = rejetees.coerceAtMost(8)
        // Each emission gets a random due time in [temps, temps + intervalle), which spreads the
        // burst over the next interval instead of spawning it all at once.
        repeat(nA) { enAttente.add(temps + Random.nextFloat() * intervalle to false) }   // les parts acceptées
        repeat(nR) { enAttente.add(temps + Random.nextFloat() * intervalle to true) }    // les rejets
    }

    /** Front d'onde (annonce d'un bloc). */
    fun onde(couleur: Int = Ui.ORANGE) { onde = 1f; ondeCouleur = couleur }

    private fun avancer(dt: Float) {
        // Decreases by dt / 1.8 per second, so a wave started at 1 reaches 0 after 1.8 s and is
        // then held at 0.
        if (onde > 0f) onde = (onde - dt / 1.8f).coerceAtLeast(0f)
        val it = enAttente.iterator()
        while (it.hasNext()) {
            val (t, rj) = it.next()
            // Due entries are removed through the iterator, which allows them to be dropped while
            // the list is being walked.
            if (t <= temps) {
                it.remove()
                val a = Random.nextFloat() * 2f * PI.toFloat()
                particules.add(
                    if (!rj) Particule(11f + Random.nextFloat() * 3f, a, false, taille = 1.5f + Random.nextFloat() * 0.8f)
                    else Particule(3.5f, a, true, taille = 2f)
                )
            }
        }
        val ip = particules.iterator()
        while (ip.hasNext()) {
            val p = ip.next()
            if (!p.rejet) {
                // Angular speed is vitesse × 6 × 0.7071 / r^1.5. With vitesse = 0.8 that gives
                // about 0.093 rad/s at r = 11 and about 1.2 rad/s at r = 2, so particles speed up
                // as they fall in.
                p.a += vitesse * dt * 6f * 0.7071f / (p.r * sqrt(p.r))   // képlérien (échelle ⇒ M = 0,5)
                // Starting from r = 11..14, a particle takes about 9–12 s to reach r = 3, then
                // about 0.27 s more to fall from 3 to the removal radius of 1.4.
                p.r -= dt * (if (p.r > 3f) 0.9f else 6f)                   // spirale vers le centre, plus vite sous r = 3
                if (p.r < 1.4f) ip.remove()
            } else {
                // r grows by 7 per second while vie falls by 1.1 per second. A rejected share
                // therefore lives about 0.91 s and ends near r ≈ 9.9.
                p.r += dt * 7f; p.a += dt * 0.3f; p.vie -= dt * 1.1f       // rejet : fusée centrifuge
                if (p.vie <= 0f) ip.remove()
            }
        }
    }

    /**
     * Camera elevation in radians. It swings between 0.08 and 0.12 with a period of about 90 s.
     * The same value feeds the shader uniform el and ecran, which keeps the particles aligned with
     * the shaded disk.
     */
    private fun elevation(): Float = 0.1f + sin(temps * 0.07f) * 0.02f

    /** Image d'un point (r, a) du disque dans les pixels de cette View : (x, y, profondeur), null si trop proche. */
    private fun ecran(r: Float, a: Float, w: Float, h: Float): FloatArray? {
        // Rebuilds the shader's camera: it sits at distance dCam at elevation el, looking at the
        // origin.
        val el = elevation()
        val cy = dCam * sin(el); val cz = -dCam * cos(el)
        // caméra en (0, cy, cz) regardant l'origine : droite = (1, 0, 0), haut = (0, fz, -fy)
        val ey = -cy
        // (0, fy, fz) is the unit forward vector (0, −sin el, cos el). The up vector used below is
        // (0, cos el, sin el).
        val fy = ey / dCam; val fz = -cz / dCam
        // Gives the particle's position relative to the camera for a point in the plane y = 0. ey
        // is the same for every disk point.
        val ex = r * cos(a); val ez = r * sin(a) - cz
        val depth = fy * ey + ez * fz
        // Depth is the distance along the forward axis. The disk centre sits at depth dCam. Small
        // or negative depths are rejected before dividing by them.
        if (depth <= 0.5f) return null
        // Inverts the shader's ray setup, in which ray = fwd + K·(uv.x·right + uv.y·up) and uv is
        // in units of view height. Dividing by depth and K and then scaling by h turns the offset
        // into pixels. The sign on y is flipped because the shader negates uv.y.
        return floatArrayOf(w / 2f + ex / depth / K * h, centreY * h - (ey * fz + ez * -fy) / depth / K * h, depth)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // A zero-sized view draws nothing. This also keeps the RenderNode bounds and the
        // resolution uniform from ever being zero.
        if (w <= 0 || h <= 0) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && shader != null) {
            val sh = shader as RuntimeShader
            // Rendu dégradé en accéléré (moitié de résolution, étiré par le GPU) : ~4× moins de pixels.
            // En logiciel, échelle 1.
            val s = if (c.isHardwareAccelerated) ECHELLE else 1f
            val w2 = w / s; val h2 = h / s
            // res must be the size actually shaded, so the shader's uv and cy mapping still span
            // the whole view after the node is stretched.
            sh.setFloatUniform("res", w2, h2)
            sh.setFloatUniform("t", temps)
            sh.setFloatUniform("vitesse", vitesse)
            sh.setFloatUniform("eclat", eclat)
            sh.setFloatUniform("onde", onde)
            sh.setFloatUniform("cy", centreY)
            sh.setFloatUniform("el", elevation())
            // The shader must be attached after the uniforms are set, so that the frame is drawn
            // with this frame's values.
            fond.setShader(sh)
            if (s > 1f) {
                // Accéléré : on trace dans un RenderNode à la demi-résolution, puis on l'étire par l'échelle du nœud.
                val nd = (noeud ?: RenderNode("horizon").also { noeud = it }) as RenderNode
                // The node is sized to the reduced resolution, with each side kept at least 1 px.
                nd.setPosition(0, 0, w2.toInt().coerceAtLeast(1), h2.toInt().coerceAtLeast(1))
                // Scaling about the top-left corner stretches the small drawing so that it exactly
                // covers w × h.
                nd.pivotX = 0f; nd.pivotY = 0f; nd.scaleX = s; nd.scaleY = s
                // Forces the node into its own offscreen layer, so the scale enlarges the
                // low-resolution result rather than the shader running at full size.
                nd.setUseCompositingLayer(true, null)
                // Recording must be closed by endRecording before the node can be drawn into the
                // canvas.
                nd.beginRecording().drawRect(0f, 0f, w2, h2, fond)
                nd.endRecording()
                c.drawRenderNode(nd)
            } else {
                c.drawRect(0f, 0f, w, h, fond)
            }
        } else replis(c, w, h)
        // Particules au-dessus, sauf celles qui passent derrière le trou noir (ombre stylisée).
        dessinerParticules(c, w, h)
    }

    private fun dessinerParticules(c: Canvas, w: Float, h: Float) {
        val cx = w / 2f; val cy = h * centreY
        // Apparent radius of the shadow on screen. 2.6 is the critical impact parameter the shader
        // uses for the shadow edge (2.598 to 2.66). Dividing by dCam and K maps it to pixels,
        // giving about 0.074·h.
        val ombre = (2.6f / dCam) / K * h   // rayon visuel apparent de l'ombre
        for (p in particules) {
            val pt = ecran(p.r, p.a, w, h) ?: continue
            val px = pt[0]; val py = pt[1]
            // A particle is hidden only if it is both farther than the disk centre and inside the
            // shadow circle on screen. Particles in front of the hole are drawn over it.
            if (pt[2] > dCam) { val dx = px - cx; val dy = py - cy; if (dx * dx + dy * dy < ombre * ombre) continue }   // derrière le trou : masquée
            if (!p.rejet) {
                // Blend weight. It is 0 at r ≥ 7 (amber) and 1 at r ≤ 3 (warm white); for example,
                // r = 5 gives 0.5.
                val chaleur = ((7f - p.r) / 4f).coerceIn(0f, 1f)   // ambre → blanc chaud en approchant du centre
                val couleur = melange(GOLD, BLANC_CHAUD, chaleur)
                // The product fades a share in between r = 14 and 12.5 and out between 2.6 and
                // 1.4. For example, r = 13 gives 0.667, so the three layers get alphas 25, 60 and
                // 160.
                val fondu = ((14f - p.r) / 1.5f).coerceIn(0f, 1f) * ((p.r - 1.4f) / 1.2f).coerceIn(0f, 1f)
                peinture.color = couleur
                peinture.alpha = (fondu * 38).toInt(); c.drawCircle(px, py, p.taille * 3.2f, peinture)   // halo doux
                peinture.alpha = (fondu * 90).toInt(); c.drawCircle(px, py, p.taille * 1.5f, peinture)
                peinture.alpha = (fondu * 240).toInt(); c.drawCircle(px, py, p.taille * 0.6f, peinture)
                // The shared paint's alpha is reset after each particle, so later draws such as
                // the black disc in replis start out opaque.
                peinture.alpha = 255
            } else {
                peinture.color = RED
                peinture.alpha = (p.vie * 220).toInt().coerceIn(0, 255)
                // During drawing vie stays in (0, 1], because avancer removes spent rejects first.
                // The radius therefore grows from taille toward 2 × taille as the alpha fades.
                c.drawCircle(px, py, p.taille * (1f - p.vie + 1f), peinture)   // étoile qui gonfle en disparaissant
                peinture.alpha = 255
            }
        }
        // The shader draws its own shock ring from the onde uniform, so this Canvas ring is drawn
        // only when the shader path is unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || shader == null) {
            if (onde > 0f) {   // écho au front d'onde en l'absence du shader
                peinture.style = Paint.Style.STROKE; peinture.strokeWidth = 2f + onde * 8f; peinture.color = ondeCouleur
                peinture.alpha = (onde * 220).toInt()
                // As onde falls from 1 to 0, the ring's half-width grows from 0.15·h to 1.15·h,
                // its stroke thins from 10 to 2 px and it fades out. Its height is 0.15 of its
                // width, which gives a flattened ellipse.
                val rO = (0.15f + (1f - onde) * 1.0f) * h; c.drawOval(cx - rO, cy - rO * 0.15f, cx + rO, cy + rO * 0.15f, peinture)
                peinture.style = Paint.Style.FILL; peinture.alpha = 255
            }
        }
    }

    private fun replis(c: Canvas, w: Float, h: Float) {
        // Repli sans shader : fond sombre, halo en lueur, anneau du disque, petite ombre.
        c.drawColor(0xFF020304.toInt())
        val cx = w / 2f; val cy = h * centreY; val rs = h * 0.085f
        val halo = Paint(Paint.ANTI_ALIAS_FLAG)
        // The gradient is transparent at 0.38 and 1 and orange at 0.46 of 2.4·rs. This makes a
        // glowing band peaking at about 1.1·rs around the black disc.
        halo.shader = RadialGradient(cx, cy, rs * 2.4f, intArrayOf(0x00000000, 0xDDFF9A3C.toInt(), 0x00000000), floatArrayOf(0.38f, 0.46f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, rs * 2.4f, halo)
        val anneau = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = h * 0.03f; color = GOLD; alpha = (200 * eclat).toInt() }
        // The disk is drawn as a thin ellipse 0.84·h wide and 0.07·h tall, centred on the hole.
        c.drawOval(cx - h * 0.42f, cy - h * 0.035f, cx + h * 0.42f, cy + h * 0.035f, anneau)
        // The black disc is drawn last so that it covers the middle of the halo and the ring.
        peinture.color = Color.BLACK; c.drawCircle(cx, cy, rs, peinture)
    }

    /**
     * Interpolates each RGB channel linearly from a (t = 0) to b (t = 1). Color.rgb returns an
     * opaque colour, and the callers set alpha separately.
     */
    private fun melange(a: Int, b: Int, t: Float): Int =
        Color.rgb((Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt())

    companion object {
        const val ECHELLE = 2f    // shader en accéléré à 1/ECHELLE de la résolution
        // Géométrie de la caméra, doit correspondre aux constantes du shader AGSL.
        private const val dCam = 22f
        // dCam and K must equal D = 22.0 and K = 1.6 inside the AGSL main. Otherwise ecran and the
        // shadow radius would no longer line up with the shaded disk.
        private const val K = 1.6f
        private const val GOLD = 0xFFFF6A00.toInt()
        private const val BLANC_CHAUD = 0xFFFFF1DC.toInt()
        private const val RED = 0xFFFF453A.toInt()
        // Shader AGSL. Caméra en (0, D·sin(el), -D·cos(el)) regardant l'origine.
        const val AGSL = """
uniform float2 res;
uniform float t;
uniform float vitesse;
uniform float eclat;
uniform float onde;
uniform float cy;
uniform float el;

float hachage(float2 p) { return fract(sin(dot(p, float2(127.1, 311.7))) * 43758.5453); }
float bruit(float2 p) {
    float2 i = floor(p); float2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    float a = hachage(i), b = hachage(i + float2(1, 0)), c = hachage(i + float2(0, 1)), d = hachage(i + float2(1, 1));
    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);
}
float fbm(float2 p) {
    float v = 0.0; float a = 0.5;
    for (int i = 0; i < 5; i++) { v += a * bruit(p); p = p * 2.02 + float2(1.7, 9.2); a *= 0.5; }
    return v;
}
float fbmOrbite(float2 p) {
    float v = 0.0; float a = 0.5; float2 f = float2(1.0, 1.0);
    for (int i = 0; i < 4; i++) { v += a * bruit(p * f + float2(1.7 * float(i), 9.2)); f *= float2(2.2, 1.08); a *= 0.5; }
    return v;
}
float3 corpsNoir(float x) {
    x = clamp(x, 0.0, 2.0);
    float3 c = float3(1.0, clamp(0.18 + 0.62 * x, 0.0, 1.0), clamp(-0.15 + 0.75 * x * x, 0.0, 1.0));
    return c + float3(-0.12, 0.0, 0.14) * smoothstep(1.25, 1.8, x);   // décalé vers le bleu
}

// matière du disque à (rayon, angle) : filaments le long de l'orbite, doux en rayon, sans couture
float matiere(float rr, float phi) {
    float u0 = (fract(phi / 6.2831853 + 0.5)) * 36.0;
    float2 c1 = float2(u0, rr * 0.32);
    float2 c2 = float2(u0 - 36.0, rr * 0.32);
    float w = smoothstep(32.0, 36.0, u0);
    float fil = mix(fbmOrbite(c1), fbmOrbite(c2), w);
    float grumeaux = mix(bruit(c1 * float2(3.0, 1.0)), bruit(c2 * float2(3.0, 1.0)), w);
    return clamp(0.55 + 1.1 * (fil - 0.47) + 0.18 * (grumeaux - 0.5), 0.25, 1.4);
}

// émission du disque au point q (plan y = 0), photon de direction vn : rgb = couleur, a = opacité
float4 emission(float3 q, float3 vn) {
    float rr = length(q.xz);
    float om = 0.7071 / (rr * sqrt(rr));                       // Ω képlérien, M = 0,5
    // « flow map » : deux couches qui tournent chacune un cycle court puis se réinitialisent en fondu
    // croisé. Sans ça, la rotation différentielle enroule le bruit à l'infini → sillons de vinyle.
    float Tc = 7.0;
    float fa = fract(t / Tc); float fb = fract(t / Tc + 0.5);
    float wa = 1.0 - abs(2.0 * fa - 1.0);
    float phiA = atan(q.z, q.x) - om * fa * Tc * vitesse * 2.2;
    float phiB = atan(q.z, q.x) - om * fb * Tc * vitesse * 2.2 + 2.1;
    float dens = mix(matiere(rr, phiB), matiere(rr, phiA), wa);
    // Shakura-Sunyaev : T ∝ r^-3/4 (1 - √(3/r))^1/4, normalisé à son maximum
    float x = 3.0 / rr;
    float T = pow(x, 0.75) * pow(max(1.0 - sqrt(x), 0.0005), 0.25) / 0.488;
    // Doppler relativiste + rougissement gravitationnel
    float vo = sqrt(0.5 / max(rr - 1.0, 0.2));
    float3 vdir = normalize(float3(-q.z, 0.0, q.x));
    float3 e = -normalize(vn);
    float gam = 1.0 / sqrt(max(1.0 - vo * vo, 0.05));
    float g = sqrt(1.0 - 1.0 / rr) / (gam * (1.0 - vo * dot(vdir, e)));
    float I = pow(T, 2.2) * pow(g, 2.4) * dens * (0.35 + 0.85 * eclat) * 1.6;
    float bord = smoothstep(2.9, 3.25, rr) * (1.0 - smoothstep(10.0, 15.0, rr));
    float alpha = bord * clamp(0.45 + 0.45 * dens, 0.0, 0.95);
    float3 c = corpsNoir(T * g) * I;
    float ro = 3.0 + (1.0 - onde) * 12.0;                       // onde de choc (record / bloc)
    c += float3(1.0, 0.9, 0.7) * onde * 3.0 * exp(-pow((rr - ro) / 0.35, 2.0));
    return float4(c, alpha);
}

half4 main(float2 fc) {
    float2 uv = (fc - float2(0.5 * res.x, cy * res.y)) / res.y;
    uv.y = -uv.y;

    float D = 22.0; float K = 1.6;
    float3 cam = float3(0.0, D * sin(el), -D * cos(el));
    float3 fwd = normalize(-cam);
    float3 droite = normalize(cross(float3(0.0, 1.0, 0.0), fwd));
    float3 haut = cross(fwd, droite);
    float3 v = normalize(fwd + (uv.x * droite + uv.y * haut) * K);
    float3 p = cam;
    float3 hv = cross(p, v);
    float h2 = dot(hv, hv);
    float b = sqrt(h2);                       // paramètre d'impact ; capture si b < 3√3/2 (r_s = 1)

    // 1) suivre le photon ; noter ses trois premières traversées du plan du disque
    float absorbe = 0.0;
    int n = 0;
    float3 q1 = float3(0.0); float3 d1 = float3(0.0);
    float3 q2 = float3(0.0); float3 d2 = float3(0.0);
    float3 q3 = float3(0.0); float3 d3 = float3(0.0);
    for (int i = 0; i < 150; i++) {
        float r = length(p);
        float dt = r < 4.0 ? clamp(0.03 * r * r, 0.01, 0.4) : clamp(0.07 * r, 0.2, 1.3);
        float3 vn = v - 1.5 * h2 * p / (r * r * r * r * r) * dt;
        float3 pn = p + vn * dt;
        if (p.y * pn.y < 0.0) {
            float3 q = mix(p, pn, p.y / (p.y - pn.y));
            float rr = length(q.xz);
            if (rr > 2.9 && rr < 15.0) {
                if (n == 0) { q1 = q; d1 = vn; } else if (n == 1) { q2 = q; d2 = vn; } else if (n == 2) { q3 = q; d3 = vn; }
                n++;
            }
        }
        p = pn; v = vn;
        if (dot(p, p) < 1.0) { break; }
        if (n >= 3) break;
        if (dot(p, p) > 2025.0 && dot(p, v) > 0.0) break;
    }

    // 2) émission des traversées, de la plus proche à la plus lointaine (compositing avant → arrière)
    float3 col = float3(0.0);
    float a = 0.0;
    if (n > 0) { float4 e1 = emission(q1, d1); col += (1.0 - a) * e1.rgb * e1.a; a += (1.0 - a) * e1.a; }
    if (n > 1) { float4 e2 = emission(q2, d2); col += (1.0 - a) * e2.rgb * e2.a; a += (1.0 - a) * e2.a; }
    if (n > 2) { float4 e3 = emission(q3, d3); col += (1.0 - a) * e3.rgb * e3.a; a += (1.0 - a) * e3.a; }

    // bord de l'ombre : critère analytique, net et continu (l'intégration seule hésite pixel à pixel)
    float ciel_vis = smoothstep(2.598, 2.66, b);
    // anneau de photons : lumière qui a frôlé l'orbite photonique (b juste au-dessus du critique)
    float photon = exp(-pow((b - 2.615) / 0.045, 2.0)) * (0.5 + 0.5 * eclat);
    col += (1.0 - a) * float3(1.0, 0.86, 0.66) * photon * 0.9;
    if (ciel_vis > 0.0 && a < 0.97) {
        float3 dirF = normalize(v);
        float2 sp = float2(atan(dirF.z, dirF.x), asin(clamp(dirF.y, -1.0, 1.0))) * 70.0;
        float2 cell = floor(sp);
        float hs = hachage(cell);
        float etoile = step(0.988, hs) * smoothstep(0.30, 0.0, length(fract(sp) - 0.5));
        float3 teinteE = mix(float3(1.0, 0.85, 0.7), float3(0.7, 0.8, 1.0), hachage(cell + 2.3));
        float3 ciel = teinteE * etoile * (0.2 + 0.8 * hachage(cell + 5.1)) * 0.9;
        ciel += float3(0.10, 0.08, 0.12) * pow(fbm(sp * 0.04), 3.0) * 0.6;
        col += (1.0 - a) * ciel * ciel_vis;
    }

    col = 1.0 - exp(-col * 1.15);
    col *= 1.0 - 0.45 * smoothstep(0.45, 1.05, length(uv * float2(0.7, 1.0)));
    col += (hachage(fc + fract(t)) - 0.5) / 255.0;
    return half4(half3(col), 1.0);
}
"""
    }
}
