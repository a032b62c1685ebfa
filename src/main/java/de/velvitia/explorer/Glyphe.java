/*
 * Draws simple vector icons for emoji-style symbols onto an Android Canvas, inside the largest
 * square centred in the given bounds. The static zeichne creates a one-shot Glyphe, which resets
 * the caller's Paint, and then calls bauen. bauen compares the symbol against a chain of equality
 * checks and builds Paths in relative 0..1 coordinates. It hands each Path to form, detail or
 * strich, which set colour, stroke width and style and then draw it. The static breite scales
 * every stroke width, and an unmatched symbol draws nothing and returns false.
 */
package de.velvitia.explorer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Each instance holds the canvas, colours and square geometry for a single symbol, and the
 * caller's Paint is changed in place and left with the last settings used.
 */
final class Glyphe {
    /**
     * Shared multiplier for all stroke widths, read on every draw call, so changing it affects
     * every glyph drawn afterwards; for example, 2 doubles all line thicknesses.
     */
    static float breite = 1f;
    /**
     * Only GEFUELLT is tested anywhere, so any other modus value draws exactly like LINIE.
     */
    static final int LINIE = 0, GEFUELLT = 1;

    /**
     * farbe is the main colour; kontrast is used only by detail in GEFUELLT mode, where marks must
     * stand out against a filled shape.
     */
    final Canvas canvas; final RectF bounds; final int farbe, modus, kontrast;
    /**
     * size is the side of the drawing square, and x0/y0 are its top-left corner in canvas pixels.
     */
    final Paint paint; final float size, x0, y0;

    static boolean zeichne(Canvas canvas, String z, RectF bounds, int farbe, int modus, int kontrast, Paint paint) {
        return new Glyphe(canvas, bounds, farbe, modus, kontrast, paint).bauen(z);
    }

    Glyphe(Canvas canvas, RectF bounds, int farbe, int modus, int kontrast, Paint paint) {
        this.canvas = canvas; this.bounds = bounds; this.farbe = farbe; this.modus = modus; this.kontrast = kontrast; this.paint = paint;
        // For example, bounds (0,0,100,60) give size 60, x0 = 50-30 = 20 and y0 = 30-30 = 0, so
        // the glyph is centred horizontally within the wider box.
        size = Math.min(bounds.width(), bounds.height());
        x0 = bounds.centerX() - size / 2f;
        y0 = bounds.centerY() - size / 2f;
        // The Paint may arrive with leftover shader or shadow settings. Round caps also turn the
        // tiny segments used as dots (such as .5,.71 to .5,.72) into visible round points.
        paint.setShader(null); paint.clearShadowLayer(); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
    }

    // Map a relative coordinate (0..1) into the centered square drawing area
    float scaleX(float v) { return x0 + size * v; }
    /**
     * Continuing the example above, scaleY(.5) = 0 + 60*.5 = 30, the vertical centre.
     */
    float scaleY(float v) { return y0 + size * v; }

    /**
     * Main body of a glyph: it is filled and stroked in GEFUELLT mode, so the stroke widens the
     * filled area, and only outlined otherwise. The width is 7.5% of size times breite, so size 60
     * gives 4.5 px.
     */
    void form(Path p) {
        paint.setColor(farbe); paint.setStrokeWidth(size * 0.075f * breite);
        paint.setStyle(modus == GEFUELLT ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawPath(p, paint);
    }

    /**
     * Inner marks drawn on top of a form. In GEFUELLT mode they use kontrast and a thinner 6.5%
     * stroke so they stay visible on the fill; in line mode they match the outline exactly.
     */
    void detail(Path p) {
        paint.setColor(modus == GEFUELLT ? kontrast : farbe); paint.setStrokeWidth(size * (modus == GEFUELLT ? 0.065f : 0.075f) * breite);
        paint.setStyle(Paint.Style.STROKE); canvas.drawPath(p, paint);
    }

    /**
     * Always a plain stroke in the main colour regardless of modus, for parts such as handles,
     * stems and arrows that must never be filled.
     */
    void strich(Path p) {
        paint.setColor(farbe); paint.setStrokeWidth(size * 0.075f * breite); paint.setStyle(Paint.Style.STROKE); canvas.drawPath(p, paint);
    }

    /**
     * (a,b) is the top-left and (c,d) the bottom-right corner, both relative; the corner radius r
     * is also a fraction of size.
     */
    Path roundRect(float a,float b,float c,float d,float r) {
        Path p=new Path(); p.addRoundRect(new RectF(scaleX(a),scaleY(b),scaleX(c),scaleY(d)), size*r,size*r,Path.Direction.CW); return p;
    }

    /**
     * Centre and radius are relative; the radius scales with size.
     */
    Path kreis(float x,float y,float r) { Path p=new Path(); p.addCircle(scaleX(x),scaleY(y),size*r,Path.Direction.CW); return p; }

    /**
     * Takes x,y pairs: the first pair starts the open polyline and each later pair adds a segment.
     * A trailing odd value is ignored by the i+1 bound, and fewer than two values throw
     * ArrayIndexOutOfBoundsException.
     */
    Path linie(float... p) {
        Path q=new Path(); q.moveTo(scaleX(p[0]),scaleY(p[1])); for(int i=2;i+1<p.length;i+=2) q.lineTo(scaleX(p[i]),scaleY(p[i+1])); return q;
    }

    /**
     * Same as linie but closes back to the first point, giving a polygon that form can fill.
     */
    Path zu(float... p) { Path q=linie(p); q.close(); return q; }

    // Draws the glyph for the given symbol; returns false if the symbol is unknown
    boolean bauen(String z) {
        // 📄 draws only the page; 📝 and 📃 add three text lines through detail, so in filled mode
        // the lines appear in the contrast colour.
        if(z.equals("📄")||z.equals("📝")||z.equals("📃")){seite();if(!z.equals("📄"))detail(linie(.34f,.5f,.66f,.5f,.66f,.5f));if(!z.equals("📄")){detail(linie(.34f,.64f,.66f,.64f));detail(linie(.34f,.36f,.5f,.36f));}return true;}
        if(z.equals("🖼")){form(roundRect(.12f,.2f,.88f,.8f,.08f));detail(linie(.22f,.7f,.42f,.46f,.56f,.6f,.66f,.5f,.8f,.7f));detail(kreis(.66f,.36f,.05f));return true;}
        if(z.equals("🎬")){form(roundRect(.1f,.22f,.9f,.78f,.1f));detail(zu(.42f,.38f,.62f,.5f,.42f,.62f));return true;}
        // The note heads go through form and can be filled, while the stems and beam use strich so
        // they stay lines in both modes.
        if(z.equals("🎵")){form(kreis(.32f,.72f,.11f));form(kreis(.7f,.64f,.11f));strich(linie(.43f,.72f,.43f,.22f,.81f,.14f,.81f,.64f));strich(linie(.43f,.34f,.81f,.26f));return true;}
        if(z.equals("🗜")){form(roundRect(.18f,.14f,.82f,.86f,.08f));detail(linie(.5f,.14f,.5f,.2f,.44f,.26f,.56f,.32f,.44f,.38f,.56f,.44f,.5f,.5f));detail(roundRect(.42f,.52f,.58f,.66f,.03f));return true;}
        if(z.equals("📦")){form(zu(.5f,.12f,.86f,.3f,.86f,.7f,.5f,.88f,.14f,.7f,.14f,.3f));detail(linie(.14f,.3f,.5f,.48f,.86f,.3f));detail(linie(.5f,.48f,.5f,.88f));return true;}
        if(z.equals("📱")){form(roundRect(.28f,.1f,.72f,.9f,.1f));detail(linie(.44f,.8f,.56f,.8f));return true;}
        if(z.equals("💾")){form(zu(.24f,.12f,.64f,.12f,.78f,.26f,.78f,.88f,.24f,.88f));detail(linie(.36f,.12f,.36f,.3f));detail(linie(.48f,.12f,.48f,.3f));detail(linie(.6f,.12f,.6f,.3f));return true;}
        if(z.equals("🔌")){form(roundRect(.32f,.38f,.68f,.72f,.06f));strich(linie(.42f,.38f,.42f,.16f));strich(linie(.58f,.38f,.58f,.16f));strich(linie(.5f,.72f,.5f,.9f));return true;}
        // The vertical oval drawn over the circle acts as a meridian.
        if(z.equals("🌐")){form(kreis(.5f,.5f,.38f));detail(linie(.14f,.5f,.86f,.5f));Path p=new Path();p.addOval(new RectF(scaleX(.34f),scaleY(.12f),scaleX(.66f),scaleY(.88f)),Path.Direction.CW);detail(p);return true;}
        if(z.equals("🖥")){form(roundRect(.1f,.16f,.9f,.68f,.07f));strich(linie(.5f,.68f,.5f,.82f));strich(linie(.32f,.84f,.68f,.84f));return true;}
        if(z.equals("🗄")){form(roundRect(.18f,.12f,.82f,.88f,.08f));detail(linie(.18f,.37f,.82f,.37f));detail(linie(.18f,.62f,.82f,.62f));detail(linie(.44f,.25f,.56f,.25f));detail(linie(.44f,.5f,.56f,.5f));detail(linie(.44f,.75f,.56f,.75f));return true;}
        // Four cubic curves form the bulges of the cloud, and closing the path lets it be filled.
        if(z.equals("☁")){Path p=new Path();p.moveTo(scaleX(.26f),scaleY(.74f));p.cubicTo(scaleX(.08f),scaleY(.74f),scaleX(.08f),scaleY(.48f),scaleX(.26f),scaleY(.48f));p.cubicTo(scaleX(.26f),scaleY(.26f),scaleX(.56f),scaleY(.2f),scaleX(.62f),scaleY(.4f));p.cubicTo(scaleX(.78f),scaleY(.32f),scaleX(.92f),scaleY(.46f),scaleX(.86f),scaleY(.6f));p.cubicTo(scaleX(.94f),scaleY(.7f),scaleX(.86f),scaleY(.76f),scaleX(.78f),scaleY(.74f));p.close();form(p);return true;}
        // Ten vertices alternate between radius .4 (tips) and .17 (inner corners), with the angle
        // stepping by π/5 from -π/2. For example, i=0 gives the top tip at (.5, .54-.4 = .14).
        if(z.equals("⭐")){Path p=new Path();for(int i=0;i<10;i++){double a=-Math.PI/2+i*Math.PI/5;float r=i%2==0?.4f:.17f;float x=scaleX(.5f+(float)Math.cos(a)*r),y=scaleY(.54f+r*(float)Math.sin(a));if(i==0)p.moveTo(x,y);else p.lineTo(x,y);}p.close();form(p);return true;}
        if(z.equals("🗑")){form(zu(.24f,.28f,.76f,.28f,.7f,.88f,.3f,.88f));strich(linie(.16f,.24f,.84f,.24f));strich(linie(.4f,.24f,.42f,.13f,.58f,.13f,.6f,.24f));detail(linie(.42f,.42f,.43f,.74f));detail(linie(.58f,.42f,.57f,.74f));return true;}
        if(z.equals("⚙")){zahnrad();return true;}
        // The question-mark hook is one open Bezier path. The dot below it is a 0.01-long segment
        // that the round cap renders as a point.
        if(z.equals("❓")){form(kreis(.5f,.5f,.38f));Path p=new Path();p.moveTo(scaleX(.38f),scaleY(.4f));p.cubicTo(scaleX(.38f),scaleY(.24f),scaleX(.64f),scaleY(.24f),scaleX(.63f),scaleY(.4f));p.cubicTo(scaleX(.62f),scaleY(.5f),scaleX(.5f),scaleY(.5f),scaleX(.5f),scaleY(.6f));detail(p);detail(linie(.5f,.71f,.5f,.72f));return true;}
        if(z.equals("🔑")){form(kreis(.32f,.4f,.18f));strich(linie(.44f,.52f,.84f,.88f));strich(linie(.7f,.76f,.78f,.68f));strich(linie(.78f,.84f,.86f,.76f));detail(kreis(.3f,.38f,.05f));return true;}
        if(z.equals("🏠")){form(zu(.5f,.14f,.88f,.46f,.78f,.46f,.78f,.86f,.22f,.86f,.22f,.46f,.12f,.46f));detail(roundRect(.42f,.6f,.58f,.86f,.03f));return true;}
        if(z.equals("⬇")){strich(linie(.5f,.12f,.5f,.62f));strich(linie(.3f,.44f,.5f,.64f,.7f,.44f));strich(linie(.16f,.66f,.16f,.86f,.84f,.86f,.84f,.66f));return true;}
        if(z.equals("⬆")){strich(linie(.5f,.86f,.5f,.16f));strich(linie(.24f,.42f,.5f,.16f,.76f,.42f));return true;}
        if(z.equals("📊")){form(roundRect(.14f,.5f,.32f,.86f,.03f));form(roundRect(.41f,.22f,.59f,.86f,.03f));form(roundRect(.68f,.38f,.86f,.86f,.03f));return true;}
        // The inner ring is drawn only in GEFUELLT mode, where the lens would otherwise be a solid
        // disc.
        if(z.equals("🔍")){form(kreis(.42f,.42f,.25f));if(modus==GEFUELLT)detail(kreis(.42f,.42f,.13f));strich(linie(.6f,.6f,.86f,.86f));return true;}
        // The arc starts at -60° and sweeps 290° clockwise, leaving a 70° gap near the upper right
        // where the arrowhead polyline sits.
        if(z.equals("🔄")||z.equals("♻")){Path p=new Path();p.addArc(new RectF(scaleX(.18f),scaleY(.18f),scaleX(.82f),scaleY(.82f)),-60f,290f);strich(p);strich(linie(.68f,.1f,.68f,.26f,.84f,.28f));return true;}
        if(z.equals("➕")){strich(linie(.5f,.16f,.5f,.84f));strich(linie(.16f,.5f,.84f,.5f));return true;}
        if(z.equals("☑")){form(roundRect(.14f,.14f,.86f,.86f,.14f));detail(linie(.3f,.52f,.44f,.66f,.72f,.36f));return true;}
        if(z.equals("☰")){strich(linie(.18f,.28f,.82f,.28f));strich(linie(.18f,.5f,.82f,.5f));strich(linie(.18f,.72f,.82f,.72f));return true;}
        if(z.equals("▦")){form(roundRect(.14f,.14f,.46f,.46f,.06f));form(roundRect(.54f,.14f,.86f,.46f,.06f));form(roundRect(.14f,.54f,.46f,.86f,.06f));form(roundRect(.54f,.54f,.86f,.86f,.06f));return true;}
        // These dots bypass form and are always filled in farbe at x = .24, .50 and .76 with
        // radius .08 of size, whatever modus is.
        if(z.equals("⋯")){paint.setStyle(Paint.Style.FILL);paint.setColor(farbe);for(int i=0;i<3;i++)canvas.drawCircle(scaleX(.24f+i*.26f),scaleY(.5f),size*.08f,paint);return true;}
        // Aliases recurse once into bauen with another symbol. The result depends on that target
        // being matched further down the chain, which holds for every alias here.
        if(z.equals("🔎")){return bauen("🔍");}
        if(z.equals("📑")){return bauen("📝");}
        if(z.equals("❔")){return bauen("❓");}
        if(z.equals("⟳")){return bauen("🔄");}
        if(z.equals("📂")){return bauen("📁");}
        if(z.equals("🎞")){return bauen("🎬");}
        if(z.equals("★")){return bauen("⭐");}
        if(z.equals("🔐")){return bauen("🔒");}
        if(z.equals("⏳")){return bauen("⏱");}
        if(z.equals("⚠")){form(zu(.5f,.12f,.9f,.84f,.1f,.84f));detail(linie(.5f,.38f,.5f,.6f));detail(linie(.5f,.72f,.5f,.73f));return true;}
        if(z.equals("📋")){form(roundRect(.2f,.16f,.8f,.9f,.08f));strich(roundRect(.36f,.08f,.64f,.22f,.04f));detail(linie(.32f,.42f,.68f,.42f));detail(linie(.32f,.58f,.68f,.58f));detail(linie(.32f,.74f,.54f,.74f));return true;}
        if(z.equals("🏁")){strich(linie(.22f,.9f,.22f,.12f));form(zu(.22f,.14f,.82f,.14f,.72f,.34f,.82f,.54f,.22f,.54f));return true;}
        if(z.equals("✖")){strich(linie(.22f,.22f,.78f,.78f));strich(linie(.78f,.22f,.22f,.78f));return true;}
        if(z.equals("✔")||z.equals("✓")){strich(linie(.16f,.52f,.4f,.76f,.86f,.26f));return true;}
        if(z.equals("✏")){form(zu(.68f,.12f,.88f,.32f,.36f,.84f,.12f,.88f,.16f,.64f));detail(linie(.58f,.22f,.78f,.42f));return true;}
        if(z.equals("▶")){form(zu(.28f,.16f,.82f,.5f,.28f,.84f));return true;}
        if(z.equals("📤")){strich(linie(.5f,.62f,.5f,.12f));strich(linie(.3f,.32f,.5f,.12f,.7f,.32f));strich(linie(.16f,.6f,.16f,.86f,.84f,.86f,.84f,.6f));return true;}
        // The inbox symbol reuses the download arrow with its tray.
        if(z.equals("📥")){return bauen("⬇");}
        if(z.equals("✂")){form(kreis(.28f,.72f,.13f));form(kreis(.72f,.72f,.13f));strich(linie(.36f,.62f,.78f,.12f));strich(linie(.64f,.62f,.22f,.12f));return true;}
        if(z.equals("🔗")){strich(roundRect(.1f,.38f,.56f,.62f,.12f));strich(roundRect(.44f,.38f,.9f,.62f,.12f));return true;}
        // The body is a filled rounded rectangle. The shackle is a separate open path (two
        // straight legs joined by a curve) drawn with strich, so it is never filled.
        if(z.equals("🔒")){form(roundRect(.2f,.44f,.8f,.88f,.08f));Path p=new Path();p.moveTo(scaleX(.32f),scaleY(.44f));p.lineTo(scaleX(.32f),scaleY(.32f));p.cubicTo(scaleX(.32f),scaleY(.08f),scaleX(.68f),scaleY(.08f),scaleX(.68f),scaleY(.32f));p.lineTo(scaleX(.68f),scaleY(.44f));strich(p);detail(linie(.5f,.6f,.5f,.72f));return true;}
        // Four key marks, each 0.02 wide, start at x = .22, .40, .58 and .76 and sit above a
        // space-bar line.
        if(z.equals("⌨")){form(roundRect(.08f,.26f,.92f,.76f,.08f));for(int i=0;i<4;i++)detail(linie(.22f+i*.18f,.42f,.24f+i*.18f,.42f));detail(linie(.3f,.6f,.7f,.6f));return true;}
        if(z.equals("👤")){form(kreis(.5f,.32f,.16f));Path p=new Path();p.moveTo(scaleX(.16f),scaleY(.88f));p.cubicTo(scaleX(.16f),scaleY(.56f),scaleX(.84f),scaleY(.56f),scaleX(.84f),scaleY(.88f));p.close();form(p);return true;}
        // The eye is two quadratic curves meeting at the corners. 🙈 draws the same eye plus a
        // diagonal slash.
        if(z.equals("👁")||z.equals("🙈")){Path p=new Path();p.moveTo(scaleX(.08f),scaleY(.5f));p.quadTo(scaleX(.5f),scaleY(.12f),scaleX(.92f),scaleY(.5f));p.quadTo(scaleX(.5f),scaleY(.88f),scaleX(.08f),scaleY(.5f));p.close();form(p);detail(kreis(.5f,.5f,.12f));if(z.equals("🙈"))strich(linie(.16f,.84f,.84f,.16f));return true;}
        if(z.equals("🧭")){form(kreis(.5f,.5f,.38f));detail(zu(.62f,.38f,.44f,.56f,.38f,.62f,.56f,.44f));return true;}
        if(z.equals("↕")){strich(linie(.5f,.12f,.5f,.88f));strich(linie(.3f,.32f,.5f,.12f,.7f,.32f));strich(linie(.3f,.68f,.5f,.88f,.7f,.68f));return true;}
        // The stopwatch face is centred slightly low, at .56, to leave room for the top button
        // line. The two hands start from the face centre.
        if(z.equals("⏱")){form(kreis(.5f,.56f,.34f));strich(linie(.42f,.1f,.58f,.1f));detail(linie(.5f,.56f,.5f,.36f));detail(linie(.5f,.56f,.64f,.64f));return true;}
        if(z.equals("📌")){form(zu(.34f,.12f,.66f,.12f,.62f,.4f,.76f,.56f,.24f,.56f,.38f,.4f));strich(linie(.5f,.56f,.5f,.9f));return true;}
        if(z.equals("🚫")){strich(kreis(.5f,.5f,.36f));strich(linie(.25f,.75f,.75f,.25f));return true;}
        if(z.equals("🎨")){Path p=new Path();p.addCircle(scaleX(.5f),scaleY(.5f),size*.38f,Path.Direction.CW);form(p);detail(kreis(.34f,.4f,.05f));detail(kreis(.5f,.3f,.05f));detail(kreis(.66f,.4f,.05f));detail(kreis(.6f,.66f,.08f));return true;}
        if(z.equals("🧩")){form(zu(.16f,.3f,.4f,.3f,.4f,.16f,.6f,.16f,.6f,.3f,.84f,.3f,.84f,.84f,.16f,.84f));detail(kreis(.5f,.58f,.08f));return true;}
        if(z.equals("🏷")){form(zu(.12f,.12f,.5f,.12f,.88f,.5f,.5f,.88f,.12f,.5f));detail(kreis(.3f,.3f,.05f));return true;}
        if(z.equals("🔢")){form(roundRect(.1f,.2f,.9f,.8f,.1f));detail(linie(.26f,.38f,.32f,.34f,.32f,.66f));detail(linie(.44f,.38f,.56f,.36f,.56f,.5f,.44f,.64f,.58f,.64f));detail(linie(.66f,.36f,.78f,.36f,.72f,.48f,.78f,.58f,.66f,.64f));return true;}
        // Each loop pass adds a left and a right window at rows y = .26, .44 and .62.
        if(z.equals("🏢")){form(roundRect(.24f,.1f,.76f,.9f,.04f));for(int i=0;i<3;i++){detail(linie(.38f,.26f+i*.18f,.4f,.26f+i*.18f));detail(linie(.6f,.26f+i*.18f,.62f,.26f+i*.18f));}return true;}
        // The arc from 0° sweeping 180° is the lower half of its oval and forms the holder under
        // the capsule.
        if(z.equals("🎤")){form(roundRect(.38f,.1f,.62f,.58f,.12f));Path p=new Path();p.addArc(new RectF(scaleX(.26f),scaleY(.30f),scaleX(.74f),scaleY(.72f)),0,180f);strich(p);strich(linie(.5f,.72f,.5f,.88f));return true;}
        // Fingers sit at x = .32, .44, .56 and .68. The outer two (i = 0 and 3) end lower, at y =
        // .22, than the middle ones at .14.
        if(z.equals("🖐")){form(roundRect(.26f,.42f,.74f,.88f,.16f));for(int i=0;i<4;i++)strich(linie(.32f+i*.12f,.46f,.32f+i*.12f,.14f+(i==0||i==3?.08f:0)));return true;}
        // The arc spans -55° to 235°, leaving a gap centred on 270°, the top in Android's
        // clockwise angles, where the vertical stem passes through.
        if(z.equals("⏻")){Path p=new Path();p.addArc(new RectF(scaleX(.16f),scaleY(.18f),scaleX(.84f),scaleY(.86f)),-55f,290f);strich(p);strich(linie(.5f,.10f,.5f,.46f));return true;}
        // A folder outline with a tab, plus a detail line marking the front flap.
        if(z.equals("📁")){form(zu(.10f,.22f,.40f,.22f,.48f,.32f,.90f,.32f,.90f,.82f,.10f,.82f));detail(linie(.10f,.42f,.90f,.42f));return true;}
        // Reached only when no symbol matched, so nothing has been drawn.
        return false;
    }

    /**
     * A page outline with a cut top-right corner; the fold is drawn through detail so it contrasts
     * in filled mode.
     */
    void seite(){form(zu(.22f,.10f,.60f,.10f,.80f,.30f,.80f,.90f,.22f,.90f));detail(linie(.60f,.10f,.60f,.30f,.80f,.30f));}

    // Gear outline: 16 segments alternating between outer and inner radius
    void zahnrad() { Path p=new Path(); for(int i=0;i<16;i++){double a=i*Math.PI/8,b=(i+1)*Math.PI/8;float r=i%2==0?.4f:.3f;float x=scaleX(.5f+(float)Math.cos(a)*r),y=scaleY(.5f+(float)Math.sin(a)*r);if(i==0)p.moveTo(x,y);else p.lineTo(x,y);p.lineTo(scaleX(.5f+(float)Math.cos(b)*r),scaleY(.5f+r*(float)Math.sin(b)));}p.close();form(p);detail(kreis(.5f,.5f,.12f));}
}
