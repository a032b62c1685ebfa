/*
 * A Drawable for on-screen playback buttons. It draws one of fourteen symbol kinds in a given
 * colour. When Symbol.STIL is 4 to 9 and a bitmap for the kind's Unicode character is available
 * from Symbol, that bitmap is tinted and drawn. Otherwise the symbol is built from paths, lines
 * and arcs on the shared Paint p, with every coordinate a fraction of the shorter side of the
 * bounds. The helpers voll, strich, dreieck and spitze switch p between fill and stroke, so the
 * order of calls in each case decides how the following shapes look.
 */
package de.velvitia.explorer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Symbole fuer die OSD-Tasten: als Bild aus dem Symbolsatz oder als Pfad gezeichnet.
 */
final class OsdSymbol extends Drawable {
    static final int ZURUECK = 0;
    static final int SPULEN_Z = 1;
    static final int PLAY = 2;
    static final int PAUSE = 3;
    static final int SPULEN_V = 4;
    static final int WEITER = 5;
    static final int TON = 6;
    static final int UNTERTITEL = 7;
    static final int AUSGABE = 8;
    static final int ZUFALL = 9;
    static final int WDH = 10;
    static final int APP = 11;
    static final int ENDE = 12;
    static final int MENUE = 13;

    /**
     * Index into ZEICHEN and selector of the drawing case. Values outside 0..13 draw nothing.
     */
    int art;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    int farbe;
    /** Deckkraft von setAlpha (0..255), wirkt bei jedem Zeichnen auf die Farbe. */
    int alpha = 255;

    /** Unicode-Zeichen pro Tasten-Art. Bei STIL 4..9 als Bild aus dem Symbolsatz (7: phl, ab 8: ms); sonst Pfad-Zeichnung. */
    static final String[] ZEICHEN = {"⏮", "⏪", "▶", "⏸",
            "⏩", "⏭", "🔊", "💬", "🎧", "🔀", "🔁", "📤", "✖", "☰"};

    OsdSymbol(int art, int farbe) {
        this.art = art;
        this.farbe = farbe;
    }

    /**
     * Lets one instance be reused for another button kind or colour, and triggers a redraw.
     */
    void setze(int art, int farbe) {
        this.art = art;
        this.farbe = farbe;
        invalidateSelf();
    }

    public void draw(Canvas g) {
        Rect r = getBounds();
        int stil = Symbol.STIL;
        if (stil >= 4 && stil <= 9 && Symbol.AM != null && art >= 0 && art < ZEICHEN.length) {
            // Stil 7 uses the "phl" set, and 8 and 9 use "ms". Stil 4 to 6 take their set name
            // from Symbol.SET.
            String f = stil == 7 ? "phl" : stil >= 8 ? "ms" : Symbol.SET[stil];
            Bitmap b = Symbol.bild(f, Symbol.schluessel(ZEICHEN[art], null));
            if (b != null) {
                android.graphics.Paint pp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
                // SRC_IN keeps the bitmap's shape but replaces its colours with farbe, so a
                // monochrome glyph takes on the button colour.
                pp.setColorFilter(new android.graphics.PorterDuffColorFilter(farbe, android.graphics.PorterDuff.Mode.SRC_IN));
                pp.setAlpha(alpha);
                // The bitmap is scaled into a centred square of the shorter side. For 100×60
                // bounds centred at (50,30), s is 60 and the square spans 20..80 by 0..60.
                float s = Math.min(r.width(), r.height());
                g.drawBitmap(b, null, new android.graphics.RectF(r.centerX() - s / 2f, r.centerY() - s / 2f, r.centerX() + s / 2f, r.centerY() + s / 2f), pp);
                return;
            }
        }
        // The fallback drawing also uses a centred square of side z. Its top-left corner is (x,y),
        // and every coordinate below is x or y plus a fraction of z.
        float z = Math.min(r.width(), r.height());
        float x = r.centerX() - z / 2f;
        float y = r.centerY() - z / 2f;
        p.setColor(farbe);
        // setColor has just reset the paint alpha to farbe's own alpha, and this scales it by
        // setAlpha's value. An opaque farbe with alpha 128 gives 128.
        p.setAlpha(p.getAlpha() * alpha / 255);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // Stroke width is reset on every draw, because ENDE and MENUE widen it on the shared
        // paint.
        p.setStrokeWidth(z * 0.09f);
        Path pfad = new Path();
        switch (art) {
            case ZURUECK:
                dreieck(g, x + z * 0.36f, y + z * 0.2f, z * 0.46f, z * 0.6f, false);
                // dreieck already leaves the paint in fill mode. The bar to the left of the
                // triangle is drawn filled.
                voll();
                g.drawRoundRect(new RectF(x + z * 0.2f, y + z * 0.2f, x + z * 0.32f, y + z * 0.8f), z * 0.04f, z * 0.04f, p);
                break;
            case SPULEN_Z:
                dreieck(g, x + z * 0.1f, y + z * 0.24f, z * 0.42f, z * 0.52f, false);
                dreieck(g, x + z * 0.48f, y + z * 0.24f, z * 0.42f, z * 0.52f, false);
                break;
            case PLAY:
                dreieck(g, x + z * 0.28f, y + z * 0.18f, z * 0.5f, z * 0.64f, true);
                break;
            case PAUSE:
                voll();
                g.drawRoundRect(new RectF(x + z * 0.24f, y + z * 0.18f, x + z * 0.42f, y + z * 0.82f), z * 0.05f, z * 0.05f, p);
                g.drawRoundRect(new RectF(x + z * 0.58f, y + z * 0.18f, x + z * 0.76f, y + z * 0.82f), z * 0.05f, z * 0.05f, p);
                break;
            case SPULEN_V:
                dreieck(g, x + z * 0.1f, y + z * 0.24f, z * 0.42f, z * 0.52f, true);
                dreieck(g, x + z * 0.48f, y + z * 0.24f, z * 0.42f, z * 0.52f, true);
                break;
            case WEITER:
                dreieck(g, x + z * 0.18f, y + z * 0.2f, z * 0.46f, z * 0.6f, true);
                voll();
                g.drawRoundRect(new RectF(x + z * 0.68f, y + z * 0.2f, x + z * 0.8f, y + z * 0.8f), z * 0.04f, z * 0.04f, p);
                break;
            case TON:
            case AUSGABE:
                // Lautsprecher; bei AUSGABE ein Rechteck statt des zweiten Bogens
                voll();
                pfad.moveTo(x + z * 0.12f, y + z * 0.38f);
                pfad.lineTo(x + z * 0.3f, y + z * 0.38f);
                pfad.lineTo(x + z * 0.5f, y + z * 0.18f);
                pfad.lineTo(x + z * 0.5f, y + z * 0.82f);
                pfad.lineTo(x + z * 0.3f, y + z * 0.62f);
                pfad.lineTo(x + z * 0.12f, y + z * 0.62f);
                pfad.close();
                g.drawPath(pfad, p);
                strich();
                g.drawArc(new RectF(x + z * 0.44f, y + z * 0.32f, x + z * 0.72f, y + z * 0.68f), -50, 100, false, p);
                // TON gets a second, larger arc. AUSGABE instead gets a small outlined rectangle
                // at the right.
                if (art == TON) g.drawArc(new RectF(x + z * 0.42f, y + z * 0.16f, x + z * 0.9f, y + z * 0.84f), -50, 100, false, p);
                else g.drawRoundRect(new RectF(x + z * 0.78f, y + z * 0.3f, x + z * 0.92f, y + z * 0.7f), z * 0.03f, z * 0.03f, p);
                break;
            case UNTERTITEL:
                strich();
                g.drawRoundRect(new RectF(x + z * 0.1f, y + z * 0.2f, x + z * 0.9f, y + z * 0.8f), z * 0.1f, z * 0.1f, p);
                g.drawLine(x + z * 0.24f, y + z * 0.6f, x + z * 0.5f, y + z * 0.6f, p);
                g.drawLine(x + z * 0.6f, y + z * 0.6f, x + z * 0.76f, y + z * 0.6f, p);
                g.drawLine(x + z * 0.24f, y + z * 0.42f, x + z * 0.36f, y + z * 0.42f, p);
                g.drawLine(x + z * 0.46f, y + z * 0.42f, x + z * 0.76f, y + z * 0.42f, p);
                break;
            case ZUFALL:
                strich();
                pfad.moveTo(x + z * 0.12f, y + z * 0.3f);
                pfad.cubicTo(x + z * 0.45f, y + z * 0.3f, x + z * 0.45f, y + z * 0.7f, x + z * 0.8f, y + z * 0.7f);
                pfad.moveTo(x + z * 0.12f, y + z * 0.7f);
                pfad.cubicTo(x + z * 0.45f, y + z * 0.7f, x + z * 0.45f, y + z * 0.3f, x + z * 0.8f, y + z * 0.3f);
                g.drawPath(pfad, p);
                // Arrowheads sit at the right ends of both crossing curves. spitze returns the
                // paint to stroke mode afterwards.
                spitze(g, x + z * 0.88f, y + z * 0.3f, z);
                spitze(g, x + z * 0.88f, y + z * 0.7f, z);
                break;
            case WDH: {
                strich();
                pfad.moveTo(x + z * 0.2f, y + z * 0.55f);
                pfad.lineTo(x + z * 0.2f, y + z * 0.4f);
                pfad.quadTo(x + z * 0.2f, y + z * 0.28f, x + z * 0.34f, y + z * 0.28f);
                pfad.lineTo(x + z * 0.78f, y + z * 0.28f);
                pfad.moveTo(x + z * 0.8f, y + z * 0.45f);
                pfad.lineTo(x + z * 0.8f, y + z * 0.6f);
                pfad.quadTo(x + z * 0.8f, y + z * 0.72f, x + z * 0.66f, y + z * 0.72f);
                pfad.lineTo(x + z * 0.22f, y + z * 0.72f);
                g.drawPath(pfad, p);
                spitze(g, x + z * 0.86f, y + z * 0.28f, z);
                g.save();
                // Rotating 180 degrees around the tip point makes the right-pointing arrowhead
                // point left, at the start of the lower line.
                g.rotate(180f, x + z * 0.15f, y + z * 0.72f);
                spitze(g, x + z * 0.15f, y + z * 0.72f, z);
                g.restore();
                break;
            }
            case APP:
                strich();
                g.drawRoundRect(new RectF(x + z * 0.14f, y + z * 0.26f, x + z * 0.7f, y + z * 0.86f), z * 0.08f, z * 0.08f, p);
                g.drawLine(x + z * 0.48f, y + z * 0.52f, x + z * 0.86f, y + z * 0.14f, p);
                g.drawLine(x + z * 0.62f, y + z * 0.14f, x + z * 0.86f, y + z * 0.14f, p);
                g.drawLine(x + z * 0.86f, y + z * 0.14f, x + z * 0.86f, y + z * 0.38f, p);
                break;
            case ENDE:
                strich();
                p.setStrokeWidth(z * 0.11f);
                g.drawLine(x + z * 0.24f, y + z * 0.24f, x + z * 0.76f, y + z * 0.76f, p);
                g.drawLine(x + z * 0.76f, y + z * 0.24f, x + z * 0.24f, y + z * 0.76f, p);
                break;
            case MENUE:
                strich();
                p.setStrokeWidth(z * 0.1f);
                for (int i = 0; i < 3; i++) {
                    // Three lines at 0.28, 0.50 and 0.72 of z, spaced 0.22 apart.
                    float lz = y + z * (0.28f + i * 0.22f);
                    g.drawLine(x + z * 0.2f, lz, x + z * 0.8f, lz, p);
                }
                break;
        }
    }

    void voll() {
        p.setStyle(Paint.Style.FILL);
    }

    void strich() {
        p.setStyle(Paint.Style.STROKE);
    }

    /**
     * Filled isosceles triangle in the box (x,y,w,h). With rechts set, the tip is at the middle of
     * the right edge. Otherwise the tip is at the middle of the left edge. The paint is left in
     * fill mode.
     */
    void dreieck(Canvas g, float x, float y, float w, float h, boolean rechts) {
        voll();
        Path pf = new Path();
        if (rechts) {
            pf.moveTo(x, y);
            pf.lineTo(x + w, y + h / 2);
            pf.lineTo(x, y + h);
        } else {
            pf.moveTo(x + w, y);
            pf.lineTo(x, y + h / 2);
            pf.lineTo(x + w, y + h);
        }
        pf.close();
        g.drawPath(pf, p);
    }

    /**
     * Filled right-pointing arrowhead whose tip lies 0.04·z right of (x,y) and whose base is
     * 0.12·z to the left, 0.22·z tall. The paint is set back to stroke mode so the caller's next
     * lines stay outlined.
     */
    void spitze(Canvas g, float x, float y, float z) {
        voll();
        Path pf = new Path();
        pf.moveTo(x + z * 0.04f, y);
        pf.lineTo(x - z * 0.12f, y - z * 0.11f);
        pf.lineTo(x - z * 0.12f, y + z * 0.11f);
        pf.close();
        g.drawPath(pf, p);
        strich();
    }

    /**
     * Only stored here. It is applied on the next draw, to both the bitmap paint and the path
     * paint.
     */
    public void setAlpha(int a) {
        alpha = a;
        invalidateSelf();
    }

    public void setColorFilter(ColorFilter c) {
        // Sets the filter only on the path paint p. The bitmap branch builds its own paint with
        // its own tint filter, so this filter does not affect bitmap symbols.
        p.setColorFilter(c);
    }

    public int getOpacity() {
        // Anti-aliased edges and variable alpha mean the drawable is never fully opaque.
        return PixelFormat.TRANSLUCENT;
    }


}
