/*
 * Paints the explorer's file and folder icons as a Drawable, either as a bitmap from an asset pack
 * under sym/<set>/<key>.webp or drawn by code as a tile with a glyph or text and an optional short
 * label. draw() resolves the style through st(), builds the asset key with schluessel(), and loads
 * the bitmap through bild(), which stores hits and misses in the static CACHE. When no bitmap is
 * found, it draws the code-built glass style instead. The static STIL, the colours and AM are
 * shared by every instance. Each instance reuses one Paint p across all its drawing steps, so
 * every step resets the paint state it depends on. fuerDatei() maps a file name to an icon via
 * endung() and art().
 */
package de.velvitia.explorer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Zeichnet die Symbole des Explorers: entweder als Bild aus einem
 * Symbolpack (Assets "sym/<Set>/<Schluessel>.webp") oder per Code als
 * Glas-Kachel mit Zeichen und optionaler Marke.
 */
final class Symbol extends Drawable {

  /**
   * The emoji is used twice: as the source of the asset key in schluessel() and as the glyph or
   * text drawn by code.
   */
  final String zeichen;  // Emoji im Kern
  final int farbe;       // Hauptfarbe
  /**
   * A null label means no label is drawn. fuerDatei() cuts file-type labels to at most four
   * characters.
   */
  final String marke;    // optionale Kurzmarke (APK, PDF, ZIP ...)
  /**
   * This paint is shared by every drawing method and holds the alpha and colour filter set through
   * the Drawable API. Methods that change its shader, shadow, style or bold flag must reset them,
   * or the next step inherits them.
   */
  final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

  Symbol(String zeichen, int farbe, String marke) {
    this.zeichen = zeichen;
    this.farbe = farbe;
    this.marke = marke;
  }

  /** Unterordner der Symbolpacks je Stil (Index = Stil, 0 = kein Pack). */
  static final String[] SET = {
      null, "f3d", "ffl", "fc", "ms", "ph", "tb", "phl", "ms", "ms",
      "3dt", "3df", "3dv", "3dp"};

  /**
   * Keys are "set/name" for images and "set/name#glow" for glow masks. Every access is
   * synchronized on the map itself. Nothing here removes entries.
   */
  static final HashMap<String, Bitmap> CACHE =
      new HashMap<String, Bitmap>();  // null = "hat kein Bild"

  /** Gewaehlter Stil: 0 = Glas-Kachel mit Zeichen, 1..13 = Symbolpack. */
  static int STIL = 0;
  /**
   * GRUND serves as the glyph's second colour and as the label text colour on recoloured packs.
   * ORDNER colours folders. AKZENT is the label background in style 8.
   */
  static int GRUND = 0xFF0C1624;
  static int ORDNER = 0xFFFFA726;
  static int AKZENT = 0xFF18C8FF;

  /** Eigener Stil des Symbols, sonst der allgemein gewaehlte. */
  int st() { return stil >= 0 ? stil : STIL; }
  /**
   * -1 follows the global STIL. draw() briefly sets this to 0 to force the glass tile.
   */
  int stil = -1;

  /** Ob der gewaehlte Stil die eigenen Farben der Symbole zeigt. */
  static boolean eigeneFarben() {
    // True for style 0, style 9, and the packs listed in farbSet(), which are styles 1–3 and
    // 10–13.
    return STIL == 0 || STIL == 9 || farbSet(STIL);
  }

  /** Anzeigenamen der Stile. */
  static final String[] STIL_DE = {"GLX Glas", "Fluent 3D",
      "Fluent Flach", "Flat Color", "Material", "Phosphor Duo", "Tabler Linie",
      "Neon", "Metall", "Bunt", "3D Ton", "3D Farbe", "3D Verlauf",
      "3D Premium"};
  /**
   * SET, STIL_DE and STIL_EN each have 14 entries indexed by style number. Styles 4, 8 and 9 all
   * read the "ms" image set and differ only in how they are tinted and tiled.
   */
  static final String[] STIL_EN = {"GLX Glass", "Fluent 3D",
      "Fluent Flat", "Flat Color", "Material", "Phosphor Duo", "Tabler Line",
      "Neon", "Metal", "Colourful", "3D Clay", "3D Colour", "3D Gradient",
      "3D Premium"};
  static final int[] ALT = {0, 7, 6, 8, 9, 4};

  static final int PAPIERKORB = 0xFF8E8E8E, SPEICHER = 0xFF18A0D8,
      STERN = 0xFFFBC02D, CLOUD = 0xFF42A5F5,
      UNBEKANNT = 0xFF607D8B, TEXT = 0xFF78909C, HILFE = 0xFF26A69A,
      USB = 0xFF00897B, NETZ = 0xFF1E88E5;
  // Farben der Dateitypen
  static final int BILD = 0xFF26C281, VIDEO = 0xFFE74C3C, MUSIK = 0xFFAB47BC, PDF = 0xFFE53935,
      DOK = 0xFF3D8BFD, ARCHIV = 0xFF8D6E63, APK = 0xFF7CB342, LIZENZ = 0xFFFFB300,
      WERKZEUG = 0xFF5C6BC0;

  /**
   * Interpolates each RGB channel linearly and returns an opaque colour; anteil 0 gives farbe1 and
   * 1 gives farbe2. Example: mischen(0xFF000000, 0xFFFFFFFF, 0.3f) gives 255*0.3 = 76.5, truncated
   * to 76 per channel, which is 0xFF4C4C4C.
   */
  static int mischen(int farbe1, int farbe2, float anteil) {
    return Color.rgb(
        (int) (Color.red(farbe1) + (Color.red(farbe2) - Color.red(farbe1)) * anteil),
        (int) (Color.green(farbe1) + (Color.green(farbe2) - Color.green(farbe1)) * anteil),
        (int) (Color.blue(farbe1) + (Color.blue(farbe2) - Color.blue(farbe1)) * anteil));
  }

  @Override
  public void draw(Canvas canvas) {
    int st = st();
    // Pack images need a style above 0 and an AssetManager assigned to AM. Otherwise only the
    // code-drawn tile is used.
    if (st > 0 && AM != null) {
      String key = schluessel(zeichen, marke);
      Bitmap b = bild(SET[st], key);
      // fehlt das Bild in den 3D-Sets, auf "Fluent 3D" zurueckfallen
      if (b == null && st >= 10) b = bild(SET[1], key);
      // On a hit, packZeichnen() draws everything and returns.
      if (b != null) { packZeichnen(canvas, st, key, b); return; }
    }
    // glasZeichnen() reads the style through st(), so forcing stil to 0 makes a failed pack lookup
    // fall back to the glass look. The finally block restores the instance override even if
    // drawing throws.
    int stil = this.stil;  // kein Bild vorhanden: Glas-Kachel zeichnen
    this.stil = 0;
    try { glasZeichnen(canvas); } finally { this.stil = stil; }
  }

  /** Zeichnet das Bild eines Symbolpacks, bei Neon/Metall/Bunt auf einer
      Kachel, dazu die Marke als Etikett unten rechts. */
  void packZeichnen(Canvas canvas, int stil, String key, Bitmap b) {
    Rect r = getBounds();
    float w = r.width(), h = r.height();
    // Corner radius is 24% of the shorter side; 100x100 bounds give 24 px.
    float radius = Math.min(w, h) * 0.24f;
    // Neon, Metall und Bunt bekommen eine Kachel hinter das Bild
    boolean kachelRund = stil >= 7 && stil <= 9;
    RectF kachel;
    // The rounded tile leaves 10% at the bottom for the shadow that kachel() offsets by 6% of the
    // height. Pack images without a tile use a 3% margin all round.
    if (kachelRund)
      kachel = new RectF(r.left + w * 0.06f, r.top + h * 0.04f,
          r.right - w * 0.06f, r.bottom - h * 0.1f);
    else
      kachel = new RectF(r.left + w * 0.03f, r.top + h * 0.03f,
          r.right - w * 0.03f, r.bottom - h * 0.03f);
    if (kachelRund) kachel(canvas, kachel, w, h, radius);
    // With 100 px bounds and a tile, the tile is 88 px wide and the 20% inset leaves a 52.8 px
    // wide image zone.
    float innenRand = kachelRund ? 0.2f : 0f;
    RectF zone = new RectF(kachel.left + kachel.width() * innenRand,
        kachel.top + kachel.height() * innenRand,
        kachel.right - kachel.width() * innenRand,
        kachel.bottom - kachel.height() * innenRand);
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    // The pack image gets its own paint, so only the drawable's alpha is copied over. A colour
    // filter set on p does not reach it.
    paint.setAlpha(p.getAlpha());
    if (!farbSet(stil)) {  // einfarbige Sets werden eingefaerbt
      int farbe;
      if (stil == 8) farbe = 0xFF2B3138;        // Metall
      else if (stil == 9) farbe = 0xFFFFFFFF;   // Bunt: Weiss
      else if (stil == 7) farbe = mischen(this.farbe, 0xFFFFFFFF, 0.3f);  // Neon: aufgehellt
      else farbe = this.farbe;
      if (stil == 7) {
        // The glow is cached under the same "set/key" key plus the "#glow" suffix.
        Bitmap g = leuchten(SET[stil] + "/" + key, b);  // das weiche Leuchten
        if (g != null) {
          Paint gp = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
          // SRC_IN fills the blurred alpha mask with the symbol colour at alpha 0xCC, about 80%
          // opacity.
          gp.setColorFilter(new PorterDuffColorFilter(0xCC000000 | (this.farbe & 0xFFFFFF),
              PorterDuff.Mode.SRC_IN));
          // leuchten() adds a margin of a quarter of the image width on each side, making the mask
          // 1.5 times as wide. Widening the zone by 25% per side scales it to 1.5 times, so the
          // image part lines up with the zone when image and zone are square.
          float ue = zone.width() * 0.25f;  // das Leuchten greift ueber die Zone hinaus
          canvas.drawBitmap(g, null, new RectF(zone.left - ue, zone.top - ue,
              zone.right + ue, zone.bottom + ue), gp);
        }
      }
      // SRC_IN replaces the colour of every visible pixel with one tint while keeping its alpha.
      paint.setColorFilter(new PorterDuffColorFilter(farbe, PorterDuff.Mode.SRC_IN));
    }
    canvas.drawBitmap(b, null, zone, paint);
    // schluessel() returns "pdf" only for a document emoji labelled "PDF", and that key never
    // receives a label.
    if (marke != null && !key.equals("pdf")) {
      // Marke als abgerundetes Etikett unten rechts
      p.setShader(null);
      p.clearShadowLayer();
      p.setStyle(Paint.Style.FILL);
      p.setFakeBoldText(true);
      p.setTextSize(h * 0.2f);
      float breite = p.measureText(marke);
      float hoehe = h * 0.26f;
      RectF mark = new RectF(r.right - breite - w * 0.12f, r.bottom - hoehe,
          r.right, r.bottom);
      if (mark.left < r.left) mark.left = r.left;
      // The local tint ended with its block, so farbe here is the field. Own-colour sets and style
      // 9 get the symbol colour darkened by 15%, style 8 gets AKZENT, and the rest get the plain
      // symbol colour.
      p.setColor(farbSet(stil) || stil == 9 ? mischen(farbe, 0xFF000000, 0.15f)
        : stil == 8 ? AKZENT : farbe);
      canvas.drawRoundRect(mark, hoehe / 2, hoehe / 2, p);
      p.setColor(farbSet(stil) || stil == 9 || stil == 8 ? 0xFFFFFFFF : GRUND);
      p.setTextAlign(Paint.Align.CENTER);
      // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
      // vertically on the label.
      canvas.drawText(marke, mark.centerX(), mark.centerY() - (p.descent() + p.ascent()) / 2, p);
      p.setFakeBoldText(false);
    }
  }

  /** Sets mit eigenen Farben, die nicht eingefaerbt werden:
      Fluent 3D (1), Fluent Flach (2), Flat Color (3) und die 3D-Sets
      (10 = Ton, 11 = Farbe, 12 = Verlauf, 13 = Premium). */
  static boolean farbSet(int stil) {
    return (stil >= 1 && stil <= 3) || stil >= 10;
  }

  /** Dateiname eines Symbols im Pack: einige Emojis werden auf ihre
      Pack-Varianten zurueckgefuehrt, sonst die Codepunkte in Hex, mit "-"
      verbunden, ohne Varianten-Selektor. */
  static String schluessel(String z, String marke) {
    // Checked before the aliases so a PDF document gets its own file instead of the generic page.
    if (z.equals("📄") && "PDF".equals(marke)) return "pdf";
    if (z.equals("🔎")) z = "🔍";
    else if (z.equals("📑")) z = "📝";
    else if (z.equals("❔")) z = "❓";
    else if (z.equals("⟳") || z.equals("↻")) z = "🔄";
    else if (z.equals("🎞")) z = "🎬";
    else if (z.equals("★")) z = "⭐";
    else if (z.equals("🔐")) z = "🔒";
    else if (z.equals("⏳")) z = "⏱";
    else if (z.equals("✓")) z = "✔";
    // Example: "⭐" (U+2B50) gives "2b50". "✔" followed by U+FE0F gives "2714". Hex digits are
    // lowercase and unpadded, and several code points are joined with "-".
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < z.length();) {
      // Walking by code point keeps surrogate pairs together as one value.
      int cp = z.codePointAt(i);
      i += Character.charCount(cp);
      // Dropping the emoji variation selector gives the same file name with or without it.
      if (cp == 0xFE0F) continue;
      if (sb.length() > 0) sb.append('-');
      sb.append(Integer.toHexString(cp));
    }
    return sb.toString();
  }

  /** Assets mit den Symbolpacks ("sym/<Set>/<Name>.webp"). */
  static AssetManager AM;

  /**
   * AM must be non-null; draw() checks this first. Decoding happens while holding the lock, so
   * concurrent lookups wait for it.
   */
  static Bitmap bild(String satz, String name) {
    String key = satz + "/" + name;
    synchronized (CACHE) {
      // containsKey is needed because a stored null means "already looked, no image", not
      // "unknown".
      if (CACHE.containsKey(key)) return CACHE.get(key);
      Bitmap bmp = null;
      // A missing asset or any other throwable leaves bmp null. If decodeStream cannot decode the
      // data, it also returns null, and that null is cached.
      try {
        InputStream in = AM.open("sym/" + key + ".webp");
        // The finally block closes the stream whether or not decoding succeeds.
        try { bmp = BitmapFactory.decodeStream(in); } finally { in.close(); }
      } catch (Throwable t) {
        // kein Bild vorhanden
      }
      CACHE.put(key, bmp);  // auch "null" merken: nicht jedes Mal neu suchen
      return bmp;
    }
  }

  /** Weichgezeichnete Alphamaske des Bildes fuer das Leuchten (Neon), gecacht. */
  static Bitmap leuchten(String key, Bitmap b) {
    String k = key + "#glow";
    synchronized (CACHE) {
      if (CACHE.containsKey(k)) return CACHE.get(k);
      Bitmap g = null;
      try {
        // Example: a 96 px wide image gets a 24 px margin on each side and a blur radius of 96/12
        // = 8 px, so the blur fits inside the enlarged bitmap.
        int rand = b.getWidth() / 4;  // Platz fuer das Leuchten rundum
        Bitmap q = Bitmap.createBitmap(b.getWidth() + 2 * rand,
            b.getHeight() + 2 * rand, Bitmap.Config.ARGB_8888);
        new Canvas(q).drawBitmap(b, rand, rand, null);
        Paint ph = new Paint();
        ph.setMaskFilter(new BlurMaskFilter(
            b.getWidth() / 12f, BlurMaskFilter.Blur.NORMAL));
        g = q.extractAlpha(ph, null);  // nur die Alphamaske; die Farbe kommt beim Zeichnen
        // Only the extracted alpha is kept, so the padded copy is released at once.
        q.recycle();
      } catch (Throwable t) {
      }
      // A failure is cached as null, so the glow is not retried and style 7 then draws without it.
      CACHE.put(k, g);
      return g;
    }
  }

  /** Zeichnet das Symbol per Code: Kachel mit Glyphe oder Zeichen und Marke. */
  void glasZeichnen(Canvas canvas) {
    int st = st();
    Rect r = getBounds();
    float w = r.width(), h = r.height();
    float radius = Math.min(w, h) * 0.24f;

    // ein einzelner Ordner ohne Marke wird eigens gezeichnet
    boolean ordnerAllein = "📁".equals(zeichen) && marke == null;
    // Style 2 is excluded and draws the folder emoji like any other symbol.
    if (ordnerAllein && st != 2) {
      ordnerZeichnen(canvas);
      return;
    }

    // Styles 0, 1, 3 and 4 draw a rounded backing tile through kachel().
    boolean rund = st == 0 || st == 1 || st == 3 || st == 4;
    RectF kachel;
    if (rund) {
      kachel = new RectF(r.left + w * 0.06f, r.top + h * 0.04f,
          r.right - w * 0.06f, r.bottom - h * 0.10f);
    } else {
      kachel = new RectF(r.left + w * 0.04f, r.top + h * 0.04f,
          r.right - w * 0.04f, r.bottom - h * 0.04f);
    }
    if (rund) kachel(canvas, kachel, w, h, radius);
    // Style 0 skips the Glyphe path and goes straight to drawing the emoji as text.
    if (st != 0) {
      float pad = rund ? 0.20f : 0.02f;
      RectF inhalt = new RectF(kachel.left + kachel.width() * pad,
          kachel.top + kachel.height() * pad,
          kachel.right - kachel.width() * pad,
          kachel.bottom - kachel.height() * pad);
      // The glyph is moved up by 8% of the tile height, or 10% without a tile, to leave room for
      // the label underneath.
      if (marke != null) inhalt.offset(0f, (rund ? -0.08f : -0.10f) * kachel.height());
      if (marke != null && !rund)
        inhalt.inset(inhalt.width() * 0.08f, inhalt.height() * 0.08f);
      // Farbe, Modus und Zweitfarbe der Glyphe je Stil
      int stilFarbe, modus = Glyphe.GEFUELLT, farbe2 = GRUND;
      if (st == 1) {
        stilFarbe = mischen(farbe, 0xFFFFFFFF, 0.35f);
        modus = Glyphe.LINIE;
      } else if (st == 2) {
        stilFarbe = farbe;
        modus = Glyphe.LINIE;
      } else if (st == 3) {
        stilFarbe = 0xFF2B3138;
        farbe2 = 0xFFC3C9CF;
      } else if (st == 4) {
        stilFarbe = 0xFFFFFFFF;
        farbe2 = mischen(farbe, 0xFF000000, 0.20f);
      } else {
        stilFarbe = farbe;
      }
      // Stil 1: zuerst ein breiter, durchscheinender Schein hinter der Glyphe
      if (st == 1) {
        // Glyphe.breite is static and shared. It is widened only for this translucent pass, with
        // alpha 0x48 (about 28%), and must be reset to 1.0 before the real glyph is drawn.
        Glyphe.breite = 2.6f;
        Glyphe.zeichne(canvas, zeichen, inhalt, 0x48 << 24 | farbe & 0xFFFFFF, Glyphe.LINIE, GRUND, p);
        Glyphe.breite = 1.0f;
      }
      // Only a true result counts as a drawn glyph. A false result falls through to drawing the
      // emoji as text below.
      if (Glyphe.zeichne(canvas, zeichen, inhalt, stilFarbe, modus, farbe2, p)) {
        p.setStyle(Paint.Style.FILL);
        if (marke != null) {
          p.setColor(rund ? stilFarbe : farbe);
          p.setTextAlign(Paint.Align.CENTER);
          p.setTextSize(kachel.height() * (rund ? 0.20f : 0.24f));
          p.setFakeBoldText(true);
          canvas.drawText(marke, kachel.centerX(),
              kachel.bottom - kachel.height() * (rund ? 0.08f : 0), p);
          p.setFakeBoldText(false);
        }
        return;
      }
    }

    // keine Glyphe: das Zeichen als Text
    p.setStyle(Paint.Style.FILL);
    // Text colour per style: dark grey for 3, a 45% lightened symbol colour for 1, the plain
    // symbol colour for 2 and 5, and white otherwise.
    p.setColor(st == 3 ? 0xFF2B3138
      : st == 1 ? mischen(farbe, 0xFFFFFFFF, 0.45f) : st == 2 || st == 5 ? farbe : 0xFFFFFFFF);
    p.setTextAlign(Paint.Align.CENTER);
    // The emoji fills 56% of the tile height, or 44% when a label needs space below it.
    p.setTextSize(kachel.height() * (marke == null ? 0.56f : 0.44f));
    // The shadow is applied only in styles 0 and 4 and is cleared at the end, because p is reused.
    if (st == 0 || st == 4)
      p.setShadowLayer(0.04f * w, 0, h * 0.02f, 0x99000000);
    float y = kachel.centerY() - (p.descent() + p.ascent()) / 2
        - (marke == null ? 0 : kachel.height() * 0.1f);  // mit Marke etwas hoeher
    canvas.drawText(zeichen, kachel.centerX(), y, p);
    if (marke != null) {
      p.setTextSize(kachel.height() * 0.22f);
      p.setFakeBoldText(true);
      canvas.drawText(marke, kachel.centerX(), kachel.bottom - kachel.height() * 0.10f, p);
      p.setFakeBoldText(false);
    }
    p.clearShadowLayer();
  }

  /** Hintergrundkachel je Stil: Neon-Rahmen, flache Farbflaeche, Metall
      oder Farbverlauf mit Glanzlicht. */
  void kachel(Canvas c, RectF r, float w, float h, float radius) {
    // Resetting shader, style and shadow first keeps leftovers from earlier draws off the tile.
    p.setShader(null);
    p.setStyle(Paint.Style.FILL);
    p.clearShadowLayer();

    // The dark fill is followed by a wide translucent stroke and then a narrower, lighter stroke
    // on top, which together read as a glow. The widths never drop below 2 px and 1.5 px.
    if (st() == 7) {  // Neon: dunkle Flaeche mit leuchtendem Rand
      p.setColor(mischen(GRUND, farbe, 0.12f));
      c.drawRoundRect(r, radius, radius, p);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(Math.max(2, 0.07f * w));
      p.setColor(0x55000000 | (farbe & 0xFFFFFF));
      c.drawRoundRect(r, radius, radius, p);
      p.setStrokeWidth(Math.max(1.5f, 0.035f * w));
      p.setColor(mischen(farbe, 0xFFFFFFFF, 0.25f));
      c.drawRoundRect(r, radius, radius, p);
      return;
    }

    if (st() == 2) {  // flach in der Symbolfarbe
      p.setColor(farbe);
      // The flat tile uses 70% of the normal corner radius.
      c.drawRoundRect(r, radius * 0.7f, radius * 0.7f, p);
      return;
    }

    // Schatten unter der Kachel
    p.setColor(0x66000000);
    RectF s = new RectF(r);
    s.offset(0, h * 0.06f);
    c.drawRoundRect(s, radius, radius, p);
    if (st() == 8) {  // Metall: silberner Verlauf, Farbstreifen unten, dunkler Rand
      p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
          new int[] {0xFFEEF1F4, 0xFFAAB2BB, 0xFFD5DADE, 0xFF7D8690},
          new float[] {0, 0.45f, 0.55f, 1}, Shader.TileMode.CLAMP));
      c.drawRoundRect(r, radius, radius, p);
      p.setShader(null);
      p.setColor(farbe);
      // The colour stripe is inset by 0.6 of the radius from each side and sits between 9% and 3%
      // of the height above the bottom.
      RectF streifen = new RectF(r.left + 0.6f * radius, r.bottom - 0.09f * h,
          r.right - 0.6f * radius, r.bottom - 0.03f * h);
      c.drawRoundRect(streifen, 0.03f * h, 0.03f * h, p);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(Math.max(1, 0.02f * w));
      p.setColor(0xFF5F6770);
      c.drawRoundRect(r, radius, radius, p);
      p.setStyle(Paint.Style.FILL);
      return;
    }
    // Style 9 starts from a colour lightened by 10% and darkens less toward the bottom (25%
    // instead of 45%). Example: black gives a gradient from 0xFF595959 (255*0.35 = 89) down to
    // black.
    int grund = st() == 9 ? mischen(farbe, 0xFFFFFFFF, 0.10f)
     : farbe;
    p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
        mischen(grund, 0xFFFFFFFF, 0.35f), mischen(grund, 0xFF000000, st() == 9 ? 0.25f : 0.45f),
        Shader.TileMode.CLAMP));
    c.drawRoundRect(r, radius, radius, p);

    // das Glanzlicht oben
    RectF glanz = new RectF(r.left + 0.05f * w, r.top + 0.03f * h,
        r.right - 0.05f * w, r.top + r.height() * 0.5f);
    p.setShader(new LinearGradient(0, glanz.top, 0, glanz.bottom,
        0x88FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
    c.drawRoundRect(glanz, radius * 0.8f, radius * 0.8f, p);
    p.setShader(null);

    // feiner heller Rand
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(Math.max(1, 0.02f * w));
    p.setColor(mischen(grund, 0xFFFFFFFF, 0.55f));
    c.drawRoundRect(r, radius, radius, p);
    p.setStyle(Paint.Style.FILL);
  }

  /** Zeichnet einen Ordner per Code: Schatten, Rueckseite mit Reiter,
      ein helles Blatt und die Vorderseite je Stil. */
  void ordnerZeichnen(Canvas canvas) {
    Rect r = getBounds();
    float w = r.width(), h = r.height();
    // Example with 100x100 bounds: radius 8, left 6, right 94, top 14, bottom 88.
    float radius = Math.min(w, h) * 0.08f;
    float l = r.left + 0.06f * w, ri = r.right - 0.06f * w;
    float o = r.top + 0.14f * h, u = r.bottom - 0.12f * h;
    p.setStyle(Paint.Style.FILL);
    p.setShader(null);
    p.setColor(0x55000000);
    p.clearShadowLayer();

    // Styles 1 and 5 draw no drop shadow.
    if (st() != 1 && st() != 5) {  // Schatten
      canvas.drawRoundRect(new RectF(l, o + h * 0.12f, ri, u + h * 0.06f),
          radius, radius, p);
    }
    // Rueckseite mit Reiter
    int rueckFarbe = st() == 1 ? mischen(farbe, GRUND, 0.5f)
        : st() == 3 ? 0xFF8A939C : mischen(farbe, 0xFF000000,
        st() == 5 ? 0.25f : 0.35f);
    // The back colour is a 50% mix toward GRUND for 1, fixed grey for 3, and otherwise the folder
    // colour darkened by 25% (style 5) or 35%.
    p.setColor(rueckFarbe);
    // With 100 px bounds, the tab runs flat from x 6 to 37.68 (36% of 88), slopes down to x 46.48
    // at y 25, then runs to the rounded right corner.
    Path tab = new Path();
    tab.moveTo(l, o + radius);
    tab.quadTo(l, o, l + radius, o);
    tab.lineTo(l + (ri - l) * 0.36f, o);
    tab.lineTo(l + (ri - l) * 0.46f, o + h * 0.11f);
    tab.lineTo(ri - radius, o + h * 0.11f);
    tab.quadTo(ri, o + h * 0.11f, ri, o + h * 0.11f + radius);
    tab.lineTo(ri, u);
    tab.lineTo(l, u);
    tab.close();
    canvas.drawPath(tab, p);
    // helles Blatt im Ordner
    p.setColor(0xEEFFFFFF);
    // The sheet spans from o+17% to u−20% of the height. The front starts at o+25%, so only an 8%
    // strip of the sheet shows above it.
    canvas.drawRect(l + w * 0.08f, o + h * 0.17f, ri - w * 0.08f, u - h * 0.20f,
        p);

    // Vorderseite
    RectF vorderseite = new RectF(l, o + h * 0.25f, ri, u);
    // Style 1 uses the same two-stroke outline as the style 7 tile.
    if (st() == 1) {
      p.setColor(mischen(GRUND, farbe, 0.20f));
      canvas.drawRoundRect(vorderseite, radius, radius, p);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(Math.max(2, 0.08f * w));
      p.setColor(0x55000000 | (farbe & 0xFFFFFF)); canvas.drawRoundRect(vorderseite, radius, radius, p);
      p.setStrokeWidth(Math.max(1.5f, 0.04f * w));
      p.setColor(mischen(farbe, 0xFFFFFFFF, 0.20f)); canvas.drawRoundRect(vorderseite, radius, radius, p);
      p.setStyle(Paint.Style.FILL);
    } else if (st() == 5) {
      p.setColor(farbe);
      canvas.drawRoundRect(vorderseite, radius, radius, p);
    } else if (st() == 3) {  // Metall mit Farbstreifen
      p.setShader(new LinearGradient(0, vorderseite.top, 0, vorderseite.bottom,
          new int[] {0xFFEEF1F4, 0xFFAAB2BB, 0xFFD5DADE, 0xFF7D8690},
          new float[] {0, 0.45f, 0.55f, 1}, Shader.TileMode.CLAMP));
      canvas.drawRoundRect(vorderseite, radius, radius, p);
      p.setShader(null);
      p.setColor(farbe);
      canvas.drawRect(vorderseite.left + 0.12f * w, vorderseite.top + vorderseite.height() * 0.42f,
          vorderseite.right - 0.12f * w, vorderseite.top + vorderseite.height() * 0.56f, p);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(Math.max(1, 0.025f * w));
      p.setColor(0xFF5F6770);
      canvas.drawRoundRect(vorderseite, radius, radius, p);
      p.setStyle(Paint.Style.FILL);
    } else {  // Farbverlauf mit Glanzlicht und hellem Rand
      p.setShader(new LinearGradient(0, vorderseite.top, 0, vorderseite.bottom,
          mischen(farbe, 0xFFFFFFFF, 0.3f), mischen(farbe, 0xFF000000, 0.2f),
          Shader.TileMode.CLAMP));
      canvas.drawRoundRect(vorderseite, radius, radius, p);
      RectF glanz = new RectF(vorderseite.left + 0.04f * w, vorderseite.top + 0.03f * h,
          vorderseite.right - 0.04f * w, vorderseite.top + vorderseite.height() * 0.45f);
      p.setShader(new LinearGradient(0, glanz.top, 0, glanz.bottom,
          0x77FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
      canvas.drawRoundRect(glanz, radius, radius, p);
      p.setShader(null);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(Math.max(1, 0.025f * w));
      p.setColor(mischen(farbe, 0xFFFFFFFF, 0.5f));
      canvas.drawRoundRect(vorderseite, radius, radius, p);
      p.setStyle(Paint.Style.FILL);
    }
  }

  /**
   * The alpha is stored on p; packZeichnen() copies it into its own image paint.
   */
  @Override
  public void setAlpha(int alpha) {
    p.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter filter) {
    p.setColorFilter(filter);
  }

  @Override
  public int getOpacity() {
    // Rounded tiles leave transparent corners, so TRANSLUCENT is always reported.
    return android.graphics.PixelFormat.TRANSLUCENT;
  }

  // ----------------------------------------------------------------------
  // Uebersetzung Dateiname -> Symbol
  // ----------------------------------------------------------------------

  /** Dateiendung in Kleinbuchstaben, leer ohne Punkt. */
  static String endung(String dateiname) {
    // Only the part after the last dot counts: "a.tar.gz" gives "gz", "name." gives "" and
    // ".nomedia" gives "nomedia". Locale.ROOT keeps lowercasing independent of the device
    // language.
    int i = dateiname.lastIndexOf('.');
    return i < 0 ? "" : dateiname.substring(i + 1).toLowerCase(Locale.ROOT);
  }

  /**
   * Tests run in order and the first match wins. Each pattern must match the whole extension, so
   * an empty extension matches none of them and yields "datei".
   */
  static String art(String dateiname) {
    String e = endung(dateiname);
    if (e.matches("jpg|jpeg|png|gif|webp|bmp|heic|heif|tif|tiff")) return "bild";
    if (e.matches("mp4|mkv|avi|mov|wmv|webm|m4v|ts|m2ts|mpg|mpeg|3gp|flv|vob|iso")) return "video";
    if (e.matches("mp3|flac|wav|aac|m4a|ogg|opus|wma|alac|aiff|ape")) return "musik";
    if (e.equals("pdf")) return "pdf";
    if (e.matches("zip|7z|rar|tar|gz|tgz|bz2|xz")) return "archiv";
    if (e.matches("apk|xapk|apks")) return "apk";
    if (e.matches("txt|log|ini|cfg|conf|json|xml|csv|md|srt|sub|nfo|m3u|m3u8|properties|html|htm|js|css|sh|py|java|kt|yml|yaml")) return "text";
    if (e.matches("doc|docx|odt|rtf|xls|xlsx|ods|ppt|pptx|odp|epub")) return "dok";
    return "datei";
  }

  /** Symbol zu einem Dateinamen bzw. Ordner. */
  static Symbol fuerDatei(String dateiname, boolean istOrdner) {
    if (istOrdner) return new Symbol("📁", ORDNER, null);
    String a = art(dateiname);
    // Labels are uppercase and cut to four characters, so "properties" would become "PROP" and
    // "epub" becomes "EPUB".
    String kurz = endung(dateiname).toUpperCase(Locale.ROOT);
    if (kurz.length() > 4) kurz = kurz.substring(0, 4);
    if (a.equals("bild")) return new Symbol("🖼", BILD, null);
    if (a.equals("video")) return new Symbol("🎬", VIDEO, null);
    if (a.equals("musik")) return new Symbol("🎵", MUSIK, null);
    // The fixed label "PDF" makes schluessel() return "pdf", which selects the dedicated pack
    // image and suppresses the pack label.
    if (a.equals("pdf")) return new Symbol("📄", PDF, "PDF");
    if (a.equals("archiv")) return new Symbol("🗜", ARCHIV, kurz);
    if (a.equals("apk")) return new Symbol("📦", APK, "APK");
    if (a.equals("text")) return new Symbol("📝", TEXT, null);
    if (a.equals("dok")) return new Symbol("📃", DOK, kurz);
    // Files without an extension get no label.
    return new Symbol("📄", UNBEKANNT,
        kurz.length() == 0 ? null : kurz);
  }
}
