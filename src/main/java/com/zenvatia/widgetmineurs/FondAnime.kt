/*
 * A live wallpaper draws a ray-traced black hole with an accretion disk through an AGSL
 * RuntimeShader. Its speed and brightness follow mining-fleet figures read from a cached JSON.
 * While the wallpaper is visible, each engine runs a main-thread task that reposts itself every 50
 * ms. Each frame refreshes the fleet figures at most once every 30 s, pushes time and fleet
 * uniforms into the shader, and records one full-rect draw into a half-size RenderNode scaled by
 * two onto the hardware canvas. When the shader cannot be built, frames are a flat dark fill
 * instead.
 */
package com.zenvatia.widgetmineurs

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import kotlin.math.sin

/**
 * Fond d'écran animé qui reflète l'état du parc (RuntimeShader AGSL, Android 13+).
 * Rendu à demi-résolution via un RenderNode étiré, une image toutes les 50 ms.
 * L'horloge (temps) est poussée par l'app (Main thread), jamais par clock() du shader.
 */
class FondAnime : WallpaperService() {
    /**
     * Every call builds a fresh engine, so each preview or home-screen instance has its own clock,
     * render node and fleet values.
     */
    override fun onCreateEngine(): Engine = Moteur()

    /**
     * Inner so that lireParc can pass the enclosing service as the context for the cache read.
     */
    inner class Moteur : Engine() {
        // Frames are scheduled on the main looper, so rendering and every field update happen on
        // that one thread.
        val main = Handler(Looper.getMainLooper())
        // Written by the visibility and surface callbacks; the frame task reads it to stop
        // reposting itself.
        private var visible = false
        // Created on the first shader frame and reused by every later frame.
        private var noeud: RenderNode? = null
        // Shader AGSL du trou noir et de son disque d'accrétion (Android 13+).
        private val shader: RuntimeShader? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) try { RuntimeShader("""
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
""") } catch (e: Throwable) { null } else null   // AGSL indispo sur ce device → couleur pleine
        // One paint reused every frame; its shader is assigned again before each draw.
        private val peinture = Paint()
        // Shader time counts from engine creation, so t starts near zero for each engine.
        private val debut = SystemClock.elapsedRealtime()   // horloge locale du moteur
        // Defaults used until the first successful cache read; after that they keep the last
        // values read.
        private var vitesse = 0.6f
        private var eclat = 1.0f
        // Boucle de rendu : une image toutes les 50 ms tant que le fond est visible.
        private val image = object : Runnable {
            // Returns once hidden, otherwise draws and reposts itself, so the chain ends on the
            // first run after visible turns false.
            override fun run() { if (!visible) return; dessiner(); main.postDelayed(this, 50) }
        }
        // Removing pending callbacks before posting keeps a single frame chain even if the
        // callback reports true twice in a row.
        override fun onVisibilityChanged(visible: Boolean) { this.visible = visible; main.removeCallbacks(image); if (visible) main.post(image) }
        // Stops the chain before the surface goes away, so no queued frame tries to lock it
        // afterwards.
        override fun onSurfaceDestroyed(holder: SurfaceHolder) { visible = false; main.removeCallbacks(image); super.onSurfaceDestroyed(holder) }

        // Zero means never read; the throttle check lets the first call through on that basis.
        private var derniereLecture = 0L
        // Paramètres du parc lus du CACHE (MinersApi.cached), à fréquence basse (30 s). Jamais de lecture réseau ici.
        private fun lireParc() {
            val maintenant = SystemClock.elapsedRealtime()
            // Returns unless 30000 ms have passed since the last attempt, except on the very first
            // call.
            if (maintenant - derniereLecture < 30000 && derniereLecture > 0) return
            // Stamped before the cache lookup, so an empty cache is also retried only 30 s later,
            // and vitesse and eclat keep their previous values meanwhile.
            derniereLecture = maintenant
            val json = MinersApi.cached(this@FondAnime) ?: return
            // Missing keys default to zero, and en_ligne = 0 selects the slow idle speed.
            val th = json.optDouble("total_ths", 0.0); val parc = json.optInt("parc", 0); val enl = json.optInt("en_ligne", 0)
            // With miners online the speed rises with total_ths toward 1.25: 0 TH/s gives 0.35, 20
            // TH/s gives 0.35 + 0.5 × 0.9 = 0.8, and 180 TH/s gives 1.16.
            vitesse = if (enl == 0) 0.08f else (0.35 + (th / (20 + th)) * 0.9).toFloat()
            // The result of chargeParc is clamped to 0.15..1.0. The shader scales disk intensity
            // by 0.35 + 0.85 × eclat, which gives a range of about 0.48 to 1.2.
            eclat = MinersApi
                .chargeParc(json.optJSONArray("mineurs"), parc, enl)
                .coerceIn(0.15, 1.0).toFloat()
        }

        // Called only by the frame task.
        fun dessiner() {
            val h = surfaceHolder
            // If the lock throws or returns null, the frame is skipped; the task still reposts.
            val c = try { h.lockHardwareCanvas() } catch (e: Exception) { null }   // dessin GPU accéléré
            if (c == null) return
            // Once the canvas is locked, the finally posts it back on every path, including
            // exceptions from the cache read or the shader setup.
            try {
                lireParc()
                // Full surface size in pixels; the shader target is half of each dimension.
                val lw = c.width.toFloat(); val lh = c.height.toFloat()
                val s = shader
                // The repeated version check keeps the API-33 calls inside a guard, although
                // shader is already null below 33.
                if (s != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Seconds since engine start; this value drives disk rotation, the crossfading
                    // noise layers and the dither grain.
                    val te = (SystemClock.elapsedRealtime() - debut) / 1000f
                    // The shader divides pixel offsets by res.y, so the view scale is tied to
                    // width. On a 1080-wide screen res is (540, 621), and one uv unit spans 621
                    // half-res pixels.
                    s.setFloatUniform("res", lw / 2f, lw * 1.15f / 2f)   // résolution de la cible demi-taille
                    s.setFloatUniform("t", te); s.setFloatUniform("vitesse", vitesse)
                    s.setFloatUniform("eclat", eclat)
                    // Zero turns off the shock-ring term, which the shader multiplies by onde.
                    s.setFloatUniform("onde", 0f)
                    // The shader centres the hole at cy × res.y, which is 0.46 × lh / (lw × 1.15)
                    // × lw × 1.15 / 2 = 0.23 × lh. That is 46 % down the half-height target, and
                    // horizontally at res.x / 2 = lw / 4, its middle.
                    s.setFloatUniform("cy", 0.46f * lh / (lw * 1.15f))    // position verticale du trou noir
                    // Camera elevation in radians swings between 0.08 and 0.12, with a period of
                    // about 90 s (2π / 0.07).
                    s.setFloatUniform("el", 0.10f + sin(te * 0.07f) * 0.02f)  // légère oscillation de l'élévation
                    peinture.setShader(s)
                    // Clears the whole surface first; when a dimension is odd, the truncated half
                    // size scaled by two leaves a one-pixel strip that stays black.
                    c.drawColor(Color.BLACK)
                    // Rendu à demi-résolution dans un RenderNode, étiré ×2 sur tout l'écran.
                    val displayList = noeud ?: RenderNode("fond").also { noeud = it }
                    // Only a quarter of the screen's pixels run the shader; the scale below
                    // stretches the result.
                    displayList.setPosition(0, 0, (lw / 2f).toInt(), (lh / 2f).toInt())   // render target = fraction de l'écran
                    // With the pivot at the origin, the ×2 scale grows right and down from the
                    // top-left corner instead of around the node's centre.
                    displayList.pivotX = 0f; displayList.pivotY = 0f
                    displayList.scaleX = 2f; displayList.scaleY = 2f    // étire sur tout l'écran
                    displayList.setUseCompositingLayer(true, null)
                    val cRec = displayList.beginRecording()
                    // A single rectangle filled with the shader paint, so main() runs once for
                    // every pixel of the half-size target.
                    cRec.drawRect(0f, 0f, lw / 2f, lh / 2f, peinture)
                    displayList.endRecording()
                    // Replays the recording onto the hardware canvas with the ×2 scale applied.
                    c.drawRenderNode(displayList)
                } else {
                    // Sans AGSL : aplat sombre.
                    c.drawColor(0xFF020304.toInt())
                }
            } finally { h.unlockCanvasAndPost(c) }
        }
    }
}
