/*
 * Runs a full-screen player overlay over a list of local files or network entries. Video plays
 * through a VideoView or, when needed, through VlcMotor, and music plays through a MediaPlayer of
 * its own. zeigen builds the views and calls laden. ladenOhneMerken picks the engine and registers
 * callbacks that lead into vorbereitet, fertig or fehler, which start playback, step along
 * reihenfolge, or retry once before offering another app. A repeating tick refreshes time and
 * progress and hides the control bar, while taste and the bar's buttons drive pause, seeking and
 * file changes. Resume positions and markers are kept under keys built by schluessel and marke,
 * and ende saves the position before releasing the engines.
 */
package de.velvitia.explorer;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * GLX Player — Vollbild-Wiedergabe von Video und Musik mit Steuerleiste.
 *
 * Bedienung:
 *   OK / Pause      Pause ⇄ Weiter
 *   ◀  ▶            spulen (gehalten schneller)
 *   ▲ ▼             Knöpfe-Reihe öffnen
 *   Kanal +/−       vorherige / nächste Datei
 *   Menü / Info     Optionen
 *
 * Lange Dateien merken ihre Position; Marker bleiben dauerhaft gespeichert.
 */
final class Abspieler {

    final Haupt h;
    /**
     * Own copy of the caller's list, so later changes by the caller cannot shift idx; each element
     * is either a File or a Haupt.Eintrag, and name, schluessel and quelle branch on that.
     */
    final List<Object> liste;           // File oder Haupt.Eintrag
    /**
     * Index into liste of the current file, not a place in reihenfolge; moving to another file
     * goes through reihenfolge.indexOf(idx).
     */
    int idx;
    /**
     * Fixed for the player's life: it chooses between VideoView and the cover surface in zeigen,
     * and it gates VLC use, the subtitle menu, the marker entries and auto-hiding of the bar.
     */
    final boolean video;

    FrameLayout ov;
    VideoView vv;
    MediaPlayer mp;                     // nur Musik
    /**
     * Set only when the VideoView reports onPrepared on the Android path; spieler() returns it for
     * track selection, and freigeben and aufVlc reset it to null.
     */
    MediaPlayer vmp;                    // MediaPlayer des Videos (für Tonspuren)
    VlcMotor vm;                        // VLC-Motor für Formate, die Android nicht abspielt
    /**
     * Decides for pos, dauer, laeuft, starten, pause and springen whether to talk to vm instead of
     * the VideoView; ladenOhneMerken clears it before each load and aufVlc sets it.
     */
    boolean vlcAktiv;                   // läuft diese Datei aktuell über VLC?

    View leiste;
    /**
     * Clock time in milliseconds until which the bar stays visible; leisteZeigen and every key
     * event on a bar button push it 5 s ahead, and aktualisieren compares it with the current
     * time.
     */
    long leisteBis;
    TextView zeit, titel, nummer, coverText, hinweis, unter, knopfPause, knopfZufall, knopfWdh;
    LinearLayout knopfReihe;
    ProgressBar balken;
    ImageView cover;
    boolean wiederholen;
    boolean zufall;                         // zufällige Reihenfolge
    /**
     * Play order as indices into liste. It starts as 0..n-1 and only zufallUmschalten reorders it,
     * so fertig and weiter step through this list rather than through liste itself.
     */
    final List<Integer> reihenfolge = new ArrayList<>();
    /**
     * laden resets it to 0 for each newly chosen file. fehler raises it to 1, so a second failure
     * opens the dialog, and vorbereitet skips the resume offers while it is above 0.
     */
    int versuch = 0;                        // 0 = normaler Start, 1 = Neuladen nach Fehler
    /**
     * Set only in ende; callbacks and posted runnables check it, so late engine events after
     * closing do nothing.
     */
    boolean beendet;
    /**
     * Guards the engine calls: while it is false, pos and dauer return 0, laeuft returns false,
     * and starten, pause and springen do nothing. This covers the time between a load and its
     * prepared callback.
     */
    boolean bereit;                         // PREPARED bereits ausgeliefert?
    boolean fortgesetzt;                    // Position wurde vom Nutzer übernommen
    long meldungBis;
    TextView meldung, untertitel;
    /**
     * Keyed by folder path for local files, or by server id plus folder for network entries. A
     * null value is stored too, so a folder without a picture is not scanned again.
     */
    final HashMap<String, Bitmap> coverCache = new HashMap<>();

    Abspieler(Haupt h, List<?> liste, int start, boolean video) {
        this.h = h;
        this.liste = new ArrayList<>(liste);
        // Clamps start into the list: with 5 entries, start 7 gives 4 and start -2 gives 0.
        this.idx = Math.max(0, Math.min(start, liste.size() - 1));
        this.video = video;
        // Repeat is restored from key spielerWdh, which wdhUmschalten writes; shuffle is not
        // stored and starts off for every new player.
        wiederholen = h.ep.getBoolean("spielerWdh", false);
        // Identity order 0 to n-1 until shuffle is switched on.
        for (int i = 0; i < liste.size(); i++) reihenfolge.add(i);
    }

    /** Abspielmotor: "auto" | "vlc" | "geraet" */
    String motor() { return h.ep.getString("playerMotor", "auto"); }

    /**
     * Both conditions are needed. vm can exist while Android plays the file, because freigeben and
     * ladenOhneMerken only stop the engine, and vlcAktiv can still be true after ende has dropped
     * vm.
     */
    boolean vlc() { return vlcAktiv && vm != null; }

    /** Tonspuren, die viele Android-Geräte nicht entschlüsseln können */
    static boolean tonProblem(String mime) {
        if (mime == null) return false;
        // Matching is by substring on the lower-cased MIME type, so audio/vnd.dts or audio/eac3
        // count as problem formats; a null type never does.
        mime = mime.toLowerCase(Locale.ROOT);
        return mime.contains("ac3") || mime.contains("eac3") || mime.contains("dts")
                || mime.contains("truehd") || mime.contains("mlp") || mime.contains("true-hd");
    }

    /** Braucht die Datei den VLC-Motor? (problematisches Tonformat oder gar keine Tonspur erkannt) */
    boolean brauchtVlc(MediaPlayer mp) {
        // Any exception while reading the track info yields false, so the file stays on the
        // Android engine.
        try {
            boolean hatTon = false;
            // Returns true at the first audio track whose format carries a problem MIME type.
            // Audio tracks without a format or without KEY_MIME count as sound but are not judged.
            for (MediaPlayer.TrackInfo t : mp.getTrackInfo()) {
                if (t.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    hatTon = true;
                    MediaFormat f = t.getFormat();
                    if (f != null && f.containsKey(MediaFormat.KEY_MIME)
                            && tonProblem(f.getString(MediaFormat.KEY_MIME)))
                        return true;
                }
            }
            return !hatTon;        // gar keine Tonspur erkannt → vorsichtshalber VLC
        } catch (Throwable t) { return false; }
    }

    /** Datei komplett über den VLC-Motor abspielen */
    boolean aufVlc(Object o, String quelle) {
        // Freigegebenen Motor neu aufsetzen
        try {
            // A new VlcMotor is made only when none exists or the old one reports frei. If the
            // constructor throws, vm is cleared and false tells the caller to stay on the Android
            // path.
            if (vm == null || vm.frei)
                vm = new VlcMotor(h, ov);
        } catch (Throwable t) { vm = null; return false; }
        try { vv.stopPlayback(); } catch (Exception e) { /* */ }   // Android-Wiedergabe abstellen
        vv.setVisibility(View.GONE);
        vmp = null;
        vlcAktiv = true;
        // bereit stays false until the engine's bereit callback reaches vorbereitet, so the
        // controls ignore input while VLC loads. vlcAktiv is set first so that vlc() routes those
        // later calls to vm.
        bereit = false;
        if (untertitel != null) untertitel.setVisibility(View.GONE);
        // The callbacks reuse the same vorbereitet, fertig and fehler path as the Android engine,
        // so resume offers, list advance and the single retry behave alike on both.
        vm.laden(quelle, new VlcMotor.Rueckmeldung() {
            public void bereit() { vorbereitet(o); }
            public void ende() { fertig(); }
            // Fehler nur melden, solange die Datei noch nicht bereit ist
            public void fehler() { if (!bereit) Abspieler.this.fehler(null); }
        });
        return true;
    }

    String name(Object o) {
        return o instanceof File ? ((File) o).getName() : ((Haupt.Eintrag) o).netz.name;
    }

    /**
     * Keys are "pos:" plus the absolute path for files, or "pos:" plus server id, "|" and remote
     * path for network entries. marke depends on this four-character prefix.
     */
    String schluessel(Object o) {
        return o instanceof File
                ? "pos:" + ((File) o).getAbsolutePath()
                : "pos:" + ((Haupt.Eintrag) o).server.id + "|" + ((Haupt.Eintrag) o).netz.pfad;
    }

    /**
     * For network entries the address comes from h.links.streamFreigeben; a null result is treated
     * by ladenOhneMerken as a failed start.
     */
    String quelle(Object o) {
        return o instanceof File ? ((File) o).getAbsolutePath()
                : h.links.streamFreigeben(((Haupt.Eintrag) o).server, ((Haupt.Eintrag) o).netz);
    }

    // ---------- Aufbau ----------

    void zeigen() {
        // The order of addView calls matters. The video or music surface is child 0, so
        // untertitelAn can insert subtitles at index 1 between it and the bar, and the message
        // box, added last, draws on top.
        ov = new FrameLayout(h);
        ov.setBackgroundColor(video ? 0xff000000 : h.d.hg);
        // The overlay itself takes key focus, so taste receives remote keys whenever no bar button
        // holds focus.
        ov.setFocusable(true);
        ov.setFocusableInTouchMode(true);
        ov.setKeepScreenOn(true);

        if (video) {
            vv = new VideoView(h);
            ov.addView(vv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            vv.setFocusable(false);
        } else {
            ov.addView(musikFlaeche(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // leisteBauen must run before laden, because ladenOhneMerken writes into zeit and balken,
        // and for video into titel, which are all created there.
        leiste = leisteBauen();
        // Oben oder unten, je nach Einstellung
        ov.addView(leiste, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, osdOben() ? Gravity.TOP : Gravity.BOTTOM));

        // Meldung (Pause, Spulen, Fehler …)
        meldung = h.text("", 20, h.d.text);
        meldung.setPadding(h.dp(22), h.dp(12), h.dp(22), h.dp(12));
        android.graphics.drawable.GradientDrawable mh =
                new android.graphics.drawable.GradientDrawable();
        // Keeps the theme surface colour but forces its alpha to 0xee, so the message box is
        // nearly opaque whatever alpha the theme colour has.
        mh.setColor(0xee000000 | (h.d.flaeche & 0xffffff));
        mh.setCornerRadius(h.dp(14));
        mh.setStroke(h.dp(2), h.d.akzent);
        meldung.setBackground(mh);
        meldung.setVisibility(View.GONE);
        FrameLayout.LayoutParams ml = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ml.setMargins(0, h.dp(30), 0, 0);
        ov.addView(meldung, ml);

        ov.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int key, KeyEvent e) { return taste(key, e); }
        });
        ov.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // Tippen auf Video schaltet nur um, wenn die Leiste schon sichtbar ist
                    if (video && leiste.getVisibility() == View.VISIBLE) umschalten();
                    leisteZeigen();
                }
                // Returning true consumes the whole gesture, so ACTION_UP reaches this listener;
                // for music a tap only shows the bar.
                return true;
            }
        });
        h.overlayZeigen(ov);
        // Registered before laden, so other code can find this player while the first file loads;
        // ende clears it again only if it still points here.
        h.spieler = this;
        ov.requestFocus();
        laden();
        // Starts the 500 ms refresh loop. tick stops itself once beendet is set, and ende also
        // removes it.
        h.ui.post(tick);
    }

    // ---------- Cover für Musik ----------

    View musikFlaeche() {
        LinearLayout zeile = new LinearLayout(h);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        // Unten Platz lassen für die Steuerleiste
        zeile.setPadding(h.dp(60), h.dp(40), h.dp(60), h.dp(150));

        FrameLayout coverBox = new FrameLayout(h);
        android.graphics.drawable.GradientDrawable cb =
                new android.graphics.drawable.GradientDrawable();
        cb.setColor(h.d.flaeche);
        cb.setCornerRadius(h.dp(16));
        cb.setStroke(h.dp(2), h.d.akzent);
        coverBox.setBackground(cb);
        // The note glyph is the fallback shown until infosLesen finds an embedded or folder
        // picture; cover sits above it in the same box.
        coverText = h.text("🎵", 120, h.d.akzent);
        coverText.setGravity(Gravity.CENTER);
        coverBox.addView(coverText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cover = new ImageView(h);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setVisibility(View.GONE);
        coverBox.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(h.dp(300), h.dp(300));
        cl.setMargins(0, 0, h.dp(40), 0);
        zeile.addView(coverBox, cl);

        LinearLayout texte = new LinearLayout(h);
        texte.setOrientation(LinearLayout.VERTICAL);
        nummer = h.text("", 16, h.d.text2);
        texte.addView(nummer);
        // For music the title sits here and not in the bar, which is why leisteNeu restores the
        // text only for video.
        titel = h.text("", 32, h.d.text);
        titel.setTypeface(Typeface.DEFAULT_BOLD);
        titel.setMaxLines(2);
        titel.setEllipsize(TextUtils.TruncateAt.END);
        titel.setPadding(0, h.dp(8), 0, h.dp(6));
        texte.addView(titel);
        unter = h.text("", 20, h.d.akzent);
        unter.setMaxLines(2);
        texte.addView(unter);
        zeile.addView(texte, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return zeile;
    }

    // ---------- Steuerleiste ----------

    /** OSD oben statt unten? (Einstellung) */
    boolean osdOben() { return h.ep.getBoolean("osdOben", false); }

    View leisteBauen() {
        // Read once, so padding, gradient direction and placement all agree; after a change in
        // osdMenue the bar is rebuilt through leisteNeu.
        final boolean oben = osdOben();
        LinearLayout v = new LinearLayout(h);
        v.setOrientation(LinearLayout.VERTICAL);
        // Padding is larger on the side facing the screen middle: 30 dp above the panel when the
        // bar is at the bottom, and 30 dp below it when the bar is at the top.
        v.setPadding(h.dp(40), oben ? h.dp(16) : h.dp(30), h.dp(40), oben ? h.dp(30) : h.dp(16));
        // Bei Video ein weich auslaufender dunkler Verlauf
        if (video) v.setBackground(new android.graphics.drawable.GradientDrawable(
                oben ? android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM
                     : android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x99000000, 0x44000000, 0x00000000}));

        LinearLayout panel = new LinearLayout(h);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(h.dp(18), h.dp(8), h.dp(18), h.dp(6));
        boolean hell = h.d.hell;
        int base = h.d.flaeche2;
        int akz = h.d.akzent;
        // The top colour blends the second surface colour toward the accent, 4 % for light themes
        // and 10 % otherwise, then forces alpha 0xf0. p2 uses the main surface with the same
        // alpha, and the gradient runs between the two.
        int p1 = (h.mix(base, akz, hell ? 0.04f : 0.10f) & 0xffffff) | 0xf0000000;
        int p2 = (h.d.flaeche & 0xffffff) | 0xf0000000;
        android.graphics.drawable.GradientDrawable pg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[]{p1, p2});
        pg.setCornerRadius(h.dp(16));
        // Design "silbermuschel" hat eine eigene Randfarbe
        int rand = h.d.id.equals("silbermuschel")
                ? 0xffc4a24f
                : (h.d.leuchten ? akz : h.mix(akz, h.d.flaeche, .5f));
        // Glowing themes get a 2 dp accent border. Other themes get a 1 dp border halfway between
        // accent and surface, except the named theme with its fixed colour.
        pg.setStroke(h.dp(h.d.leuchten ? 2 : 1), rand);
        panel.setBackground(pg);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) panel.setElevation(h.dp(10));
        v.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Titelzeile: Dateiname + Zeit rechts
        LinearLayout inf = new LinearLayout(h);
        inf.setOrientation(LinearLayout.HORIZONTAL);
        inf.setGravity(Gravity.CENTER_VERTICAL);
        if (video) {
            titel = h.text("", 16, h.d.text);
            titel.setTypeface(Typeface.DEFAULT_BOLD);
            titel.setSingleLine(true);
            titel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            inf.addView(titel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        } else {
            // For music an empty weighted spacer takes the title's place, so zeit stays
            // right-aligned.
            inf.addView(new View(h), new LinearLayout.LayoutParams(0, 1, 1f));
        }
        zeit = h.text("", 14, h.d.text2);
        zeit.setPadding(h.dp(14), 0, 0, 0);
        inf.addView(zeit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(inf, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Fortschrittsleiste, per Tippen springbar
        balken = new ProgressBar(h, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in thousandths of the duration; aktualisieren fills it with p * 1000 /
        // d.
        balken.setMax(1000);
        balken.setProgressTintList(ColorStateList.valueOf(h.d.akzent));
        balken.setProgressBackgroundTintList(ColorStateList.valueOf(h.d.linie));
        balken.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View sv, MotionEvent e) {
                // A tap maps its x position linearly onto the duration: with a 600000 ms file and
                // a 1200 px bar, a tap at x = 300 jumps to 150000 ms. The product is computed in
                // long so that large durations times pixels stay in range. Taps before bereit, or
                // on a bar of zero width, are ignored.
                if (e.getAction() == MotionEvent.ACTION_UP && bereit && sv.getWidth() > 0)
                    springen((int) (dauer() * (long) e.getX() / sv.getWidth()));
                return true;
            }
        });
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h.dp(6));
        bl.setMargins(0, h.dp(5), 0, h.dp(5));
        panel.addView(balken, bl);

        knopfReihe = new LinearLayout(h);
        knopfReihe.setOrientation(LinearLayout.HORIZONTAL);
        knopfReihe.setGravity(Gravity.CENTER);
        knopfReihe.addView(osdKnopf(OsdSymbol.ZURUECK, h.t("Vorher", "Previous"), new Runnable() { public void run() { weiter(-1); } }));
        knopfReihe.addView(osdKnopf(OsdSymbol.SPULEN_Z, "30 s", new Runnable() { public void run() { spulen(-30000); } }));
        knopfPause = osdKnopf(OsdSymbol.PAUSE, "Pause", new Runnable() { public void run() { umschalten(); } });
        knopfReihe.addView(knopfPause);
        knopfReihe.addView(osdKnopf(OsdSymbol.SPULEN_V, "30 s", new Runnable() { public void run() { spulen(30000); } }));
        knopfReihe.addView(osdKnopf(OsdSymbol.WEITER, h.t("Nächste", "Next"), new Runnable() { public void run() { weiter(1); } }));
        knopfReihe.addView(trenner());

        knopfZufall = osdKnopf(OsdSymbol.ZUFALL, h.t("Zufall", "Shuffle"), new Runnable() { public void run() { zufallUmschalten(); } });
        knopfWdh = osdKnopf(OsdSymbol.WDH, h.t("Wdh.", "Repeat"), new Runnable() { public void run() { wdhUmschalten(); } });
        // knopfZufall is created either way, so knoepfeFaerben can colour it even when a
        // single-file list leaves it out of the row.
        if (liste.size() > 1) knopfReihe.addView(knopfZufall);
        knopfReihe.addView(knopfWdh);

        knopfReihe.addView(trenner());
        knopfReihe.addView(osdKnopf(OsdSymbol.MENUE, h.t("Menü", "Menu"), new Runnable() { public void run() { osdMenue(); } }));
        knopfReihe.addView(osdKnopf(OsdSymbol.ENDE, h.t("Ende", "Close"), new Runnable() { public void run() { h.overlaySchliessen(); } }));

        // Alle Knöpfe gleich breit
        for (int i = 0; i < knopfReihe.getChildCount(); i++) {
            View k = knopfReihe.getChildAt(i);
            if (k instanceof TextView) {
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                kp.setMargins(h.dp(3), 0, h.dp(3), 0);
                k.setLayoutParams(kp);
            }
        }
        LinearLayout.LayoutParams hrp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hrp.setMargins(0, h.dp(4), 0, h.dp(4));
        panel.addView(knopfReihe, hrp);

        // Kurze Tastenhilfe unten in der Leiste
        hinweis = h.text(h.t(
                "OK Pause · ◀ ▶ spulen · ▼ Knöpfe · Kanal +/− nächste/vorherige · Zurück: Ende",
                "OK pause · ◀ ▶ seek · ▼ buttons · Channel +/− next/previous · Back: close"), 12, h.d.text2);
        hinweis.setGravity(Gravity.CENTER);
        hinweis.setSingleLine(true);
        panel.addView(hinweis, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Applies the current shuffle and repeat states to the fresh buttons, which matters when
        // leisteNeu rebuilds the bar mid-playback.
        knoepfeFaerben();
        return v;
    }

    /** Player-Menü: Tonspur, Untertitel, Ausgabe, andere App, Abspielmotor, Marker, Lage der Leiste */
    void osdMenue() {
        // Labels and actions are built as parallel lists, and every l.add is paired with exactly
        // one r.add, so menuePopup can match an entry to its action by position.
        final List<String> l = new ArrayList<>();
        final List<Runnable> r = new ArrayList<>();
        l.add("🔊 " + h.t("Tonspur", "Audio track"));
        r.add(new Runnable() { public void run() { tonspurWahl(); } });
        if (video) {
            l.add("💬 " + h.t("Untertitel", "Subtitles"));
            r.add(new Runnable() { public void run() { untertitelWahl(); } });
        }
        l.add("🔈 " + h.t("Ausgabe", "Output"));
        r.add(new Runnable() { public void run() { ausgabeWahl(); } });
        l.add("🧭 " + h.t("Andere App", "Other app"));
        r.add(new Runnable() { public void run() {
            // The entry is taken before h.overlaySchliessen runs and is then handed to andereApp.
            Object o = liste.get(idx);
            h.overlaySchliessen();
            andereApp(o);
        } });
        if (video) {
            String m = motor();
            l.add("⚙ " + h.t("Abspielmotor: ", "Playback engine: ")
                    + (m.equals("vlc") ? "VLC" : m.equals("geraet") ? h.t("Gerät", "Device")
                    : h.t("Automatisch", "Automatic")));
            r.add(new Runnable() { public void run() {
                // Cycles auto → vlc → geraet → auto, starting from the value read when the menu
                // was built. The new value is read only at the next load, as the message says.
                String neu = m.equals("auto") ? "vlc" : m.equals("vlc") ? "geraet" : "auto";
                h.ep.edit().putString("playerMotor", neu).apply();
                zeigeMeldung("✔ " + h.t("Abspielmotor: ", "Engine: ")
                        + (neu.equals("vlc") ? "VLC" : neu.equals("geraet") ? h.t("Gerät", "Device")
                        : h.t("Automatisch", "Automatic"))
                        + h.t(" (ab nächstem Video)", " (from next video)"));
            } });
        }
        // Marker nur bei Videos oder langen Dateien (über 10 min)
        if (video || dauer() > 600000) {
            final Object lz = liste.get(idx);
            // Read when the menu opens. A marker value of 0 means none, which is why setting a
            // marker stores at least 1.
            final int vorhanden = h.ep.getInt(marke(lz), 0);
            l.add("📌 " + h.t("Marker setzen (", "Set marker (") + uhr(pos()) + ")");
            r.add(new Runnable() { public void run() {
                int jetzt = pos();
                h.ep.edit().putInt(marke(lz), Math.max(1, jetzt)).apply();
                zeigeMeldung("📌 " + h.t("Marker gesetzt bei ", "Marker set at ") + uhr(jetzt));
            } });
            if (vorhanden > 0) {
                l.add("⏩ " + h.t("Zum Marker (", "Go to marker (") + uhr(vorhanden) + ")");
                // Seeks and then starts, so choosing the marker also resumes playback if it was
                // paused.
                r.add(new Runnable() { public void run() { springen(vorhanden); starten(); } });
                l.add("✖ " + h.t("Marker löschen", "Delete marker"));
                r.add(new Runnable() { public void run() {
                    h.ep.edit().remove(marke(lz)).apply();
                    zeigeMeldung("✔ " + h.t("Marker gelöscht", "Marker deleted"));
                } });
            }
        }
        final boolean oben = osdOben();
        l.add((oben ? "⬇ " : "⬆ ") + h.t(oben ? "Bedienfeld unten" : "Bedienfeld oben",
                oben ? "Controls at bottom" : "Controls at top"));
        r.add(new Runnable() { public void run() {
            // Flips the stored side and rebuilds the bar at once; zeigeMeldung reads osdOben on
            // every call, so messages move to the opposite side.
            h.ep.edit().putBoolean("osdOben", !oben).apply();
            leisteNeu();
        } });
        h.menuePopup(h.t("Player-Menü", "Player menu"), l, r);
    }

    /** OSD nach Positionswechsel neu bauen (oben ↔ unten), Zustand bleibt. */
    void leisteNeu() {
        if (ov == null || leiste == null) return;
        // Reinserts the new bar at the old child index, so the stacking order, including a
        // subtitle view at index 1, stays the same.
        int i = ov.indexOfChild(leiste);
        ov.removeView(leiste);
        leiste = leisteBauen();
        ov.addView(leiste, i, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                osdOben() ? Gravity.TOP : Gravity.BOTTOM));
        // All bar widgets are new objects, so the pause icon, button colours, time and progress
        // are copied over from the current playback state.
        pauseKnopf(laeuft());
        knoepfeFaerben();
        aktualisieren();
        // Bei Video steht der Dateiname in der Leiste: die neue bekommt ihn wieder.
        if (video) titel.setText(name(liste.get(idx)));
        leisteZeigen();
    }

    View trenner() {
        View v = new View(h);
        v.setBackgroundColor(h.d.linie);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(h.dp(2), h.dp(26));
        lp.setMargins(h.dp(5), 0, h.dp(5), 0);
        v.setLayoutParams(lp);
        return v;
    }

    /** OSD-Knopf mit gezeichnetem Symbol und Beschriftung */
    TextView osdKnopf(int art, String label, final Runnable aktion) {
        // Starts from tipKnopf, so click and key handling are shared; only text size, padding and
        // the drawn symbol at the left change.
        TextView b = tipKnopf(label, aktion);
        b.setTextSize(13);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setPadding(h.dp(8), h.dp(4), h.dp(8), h.dp(4));
        OsdSymbol s = new OsdSymbol(art, h.d.text);
        s.setBounds(0, 0, h.dp(20), h.dp(20));
        b.setCompoundDrawables(s, null, null, null);
        b.setCompoundDrawablePadding(h.dp(6));
        return b;
    }

    /**
     * The label names what a press does next: "Pause" while playing, "Play" while paused. The
     * symbol is switched only if the left drawable is an OsdSymbol, as osdKnopf sets it.
     */
    void pauseKnopf(boolean spielt) {
        if (knopfPause == null) return;
        knopfPause.setText(spielt ? "Pause" : "Play");
        Drawable[] d = knopfPause.getCompoundDrawables();
        if (d[0] instanceof OsdSymbol)
            ((OsdSymbol) d[0]).setze(spielt ? OsdSymbol.PAUSE : OsdSymbol.PLAY, h.d.text);
    }

    /** Knopf im Leistenstil (Rand + Text) */
    TextView tipKnopf(String label, final Runnable aktion) {
        // Labels of two characters or fewer get the larger 21 size; longer labels get 15.
        TextView v = h.text(label, label.length() <= 2 ? 21 : 15, h.d.text);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setPadding(h.dp(14), h.dp(6), h.dp(14), h.dp(6));
        v.setMinWidth(h.dp(52));
        v.setFocusable(true);
        v.setClickable(true);
        v.setBackground(h.knopfHg(false));
        v.setOnFocusChangeListener(h.fokus);
        v.setOnClickListener(new View.OnClickListener() {
            // Every click also restarts the 5 s bar timeout, so the bar stays up while the user
            // works through the buttons.
            public void onClick(View x) { aktion.run(); leisteZeigen(); }
        });
        // Navigation innerhalb der Knopf-Reihe mit den Pfeiltasten
        v.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View x, int key, KeyEvent e) {
                // Runs before the action check, so key-up events also extend the timeout.
                leisteBis = System.currentTimeMillis() + 5000;
                if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
                leisteZeigen();
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    osdSchritt(x, key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    return true;
                }
                // Up or down leaves the row: focus goes back to the overlay, where taste handles
                // the keys again.
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    osdZu();
                    return true;
                }
                // Other keys, such as OK, fall through to the normal click handling of the focused
                // button.
                return false;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(h.dp(3), 0, h.dp(3), 0);
        v.setLayoutParams(lp);
        return v;
    }

    /** Ein Knopf links/rechts innerhalb der Vollbild-Leiste */
    void osdSchritt(View aktuell, int richtung) {
        java.util.List<View> knoepfe = new java.util.ArrayList<>();
        for (int i = 0; i < knopfReihe.getChildCount(); i++) {
            View k = knopfReihe.getChildAt(i);
            if (k.isFocusable() && k.getVisibility() == View.VISIBLE) knoepfe.add(k);
        }
        if (knoepfe.isEmpty()) return;
        int gefunden = knoepfe.indexOf(aktuell);
        // Steps with wrap-around among focusable, visible children only. With 9 such buttons,
        // moving right from index 8 gives (8 + 1 + 9) % 9 = 0, and moving left from 0 gives 8. A
        // view not found in the list falls back to the first button.
        int neu = gefunden < 0 ? 0 : (gefunden + richtung + knoepfe.size()) % knoepfe.size();
        knoepfe.get(neu).requestFocus();
    }

    boolean osdOffen() {
        // The row counts as open while any of its children holds focus; aktualisieren uses this to
        // keep the bar visible.
        return knopfReihe != null && knopfReihe.findFocus() != null;
    }

    /** Fokus in die Knopf-Reihe (auf Pause) */
    void osdAuf() {
        leisteZeigen();
        // Focus starts on the pause button, whatever was focused last.
        knopfPause.requestFocus();
    }

    /** Fokus von den Knöpfen zurück auf das Vollbild */
    void osdZu() {
        ov.requestFocus();
        leisteZeigen();
    }

    // ---------- Tonspur / Untertitel ----------

    MediaPlayer spieler() { return video ? vmp : mp; }

    void tonspurWahl() { spurWahl(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO); }
    void untertitelWahl() { spurWahl(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT); }

    void spurWahl(final int art) {
        // While VLC plays, the Android track API does not apply; the VLC path receives only
        // whether audio or subtitles were asked for.
        if (vlc()) { vlcSpurWahl(art == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO); return; }
        final MediaPlayer mp = spieler();
        final boolean ton = art == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
        final List<String> labels = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        MediaPlayer.TrackInfo[] spuren = null;
        if (mp != null) {
            // Spuren erst nach onPrepared abfragen
            try { if (bereit) spuren = mp.getTrackInfo(); } catch (Exception e) { /* */ }
        }
        // gewaehlt is an index into the full track array, like i below, so the "●" mark lines up
        // with the track the player reports as selected. Below API 21 it stays -1 and nothing is
        // marked.
        int gewaehlt = -1;
        if (mp != null) {
            try { if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) gewaehlt = mp.getSelectedTrack(art); } catch (Exception e) { /* */ }
        }
        int nr = 0;
        if (spuren != null) for (int i = 0; i < spuren.length; i++) {
            int typ = spuren[i].getTrackType();
            // The audio menu lists tracks of the audio type; the subtitle menu accepts both
            // SUBTITLE and TIMEDTEXT tracks.
            if (ton ? typ == art
                    : typ == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                      || typ == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                // nr numbers only the shown tracks (Audio 1, Audio 2 …), while index keeps the
                // position in the full array that selectTrack needs.
                nr++;
                String lang = spuren[i].getLanguage();
                String codec = "";
                try {
                    MediaFormat f = spuren[i].getFormat();
                    if (f != null && f.containsKey(MediaFormat.KEY_MIME))
                        codec = f.getString(MediaFormat.KEY_MIME)
                                .replace("audio/", "").replace("text/", "").replace("application/", "");
                } catch (Exception e) { /* */ }
                labels.add((i == gewaehlt ? "● " : "○ ")
                        + (ton ? h.t("Ton ", "Audio ") : h.t("Untertitel ", "Subtitle ")) + nr
                        + (lang != null && !lang.equals("und") ? " · " + lang : "")
                        + (codec.length() > 0 ? " · " + codec : ""));
                final int index = i;
                aktionen.add(new Runnable() { public void run() {
                    try {
                        mp.selectTrack(index);
                        if (!ton) {
                            untertitelAn(mp);    // Untertitel per Listener als Text einblenden
                        } else {
                            // nach dem Tonspurwechsel kurz (0,5 s) zurückspringen
                            try { mp.seekTo(Math.max(0, mp.getCurrentPosition() - 500)); }
                            catch (Exception e) { /* */ }
                        }
                        zeigeMeldung("✔ " + h.t("Spur gewählt", "Track selected"));
                    } catch (Exception e) {
                        zeigeMeldung("⚠ " + h.t("Diese Spur geht hier nicht", "This track does not work here"));
                    }
                } });
            }
        }
        if (!ton) {
            // Off is marked when no subtitle track is selected. Its action deselects the track
            // that was selected when the menu was built and hides the text view.
            labels.add((gewaehlt < 0 ? "● " : "○ ") + h.t("Aus", "Off"));
            final int aus = gewaehlt;
            aktionen.add(new Runnable() { public void run() {
                try { if (aus >= 0) mp.deselectTrack(aus); } catch (Exception e) { /* */ }
                if (untertitel != null) untertitel.setVisibility(View.GONE);
            } });
        }
        if (labels.isEmpty()) {
            labels.add(h.t("Keine Spuren gefunden", "No tracks found"));
            // A placeholder entry with a null action keeps labels and actions the same length.
            aktionen.add(null);
        }
        labels.add("🧭 " + h.t("Mit anderer App (z. B. VLC)", "With another app (e.g. VLC)"));
        aktionen.add(new Runnable() { public void run() {
            Object o = liste.get(idx);
            h.overlaySchliessen();
            andereApp(o);
        } });
        h.menuePopup(ton
                        ? h.t("Tonspur  ·  ohne Ton? Format dts/eac3 kann das Gerät evtl. nicht", "Audio track  ·  no sound? The device may not support dts/eac3")
                        : h.t("Untertitel", "Subtitles"),
                labels, aktionen);
    }

    /** Tonspur/Untertitel über den VLC-Motor wählen */
    void vlcSpurWahl(final boolean ton) {
        List<String> labels = new ArrayList<>();
        List<Runnable> aktionen = new ArrayList<>();
        final org.videolan.libvlc.MediaPlayer.TrackDescription[] td = ton
                ? vm.tonspuren() : vm.untertitel();
        // The engine's current id for the chosen kind; the entry with that id gets "●".
        int gewaehlt = ton ? vm.ton() : vm.schrift();
        if (td != null) for (final org.videolan.libvlc.MediaPlayer.TrackDescription x : td) {
            String name = x.name == null ? "" : x.name;
            // Entries with a negative id, or named "Disable" in any letter case, are shown as Off.
            if (x.id < 0) name = h.t("Aus", "Off");
            else if (name.equalsIgnoreCase("Disable")) name = h.t("Aus", "Off");
            labels.add((x.id == gewaehlt ? "● " : "○ ") + name);
            aktionen.add(new Runnable() { public void run() {
                // The setter's boolean result picks the confirmation or the warning message.
                boolean ok = ton ? vm.tonSetzen(x.id) : vm.schriftSetzen(x.id);
                zeigeMeldung(ok ? "✔ " + h.t("Spur gewählt", "Track selected")
                        : "⚠ " + h.t("Diese Spur geht hier nicht", "This track does not work here"));
            } });
        }
        if (labels.isEmpty()) { labels.add(h.t("Keine Spuren gefunden", "No tracks found")); aktionen.add(null); }
        h.menuePopup(ton ? h.t("Tonspur", "Audio track") : h.t("Untertitel", "Subtitles"), labels, aktionen);
    }

    // ---------- Untertitel einblenden (Timed-Text-Listener) ----------

    void untertitelAn(MediaPlayer mp) {
        // The view is created once per player and reused; later calls only show it again and
        // register a fresh listener on the given MediaPlayer.
        if (untertitel == null) {
            untertitel = h.text("", 26, 0xffffffff);
            untertitel.setGravity(Gravity.CENTER);
            untertitel.setShadowLayer(6, 0, 0, 0xff000000);
            untertitel.setPadding(h.dp(40), 0, h.dp(40), h.dp(60));
            // zwischen Video und Steuerleiste einfügen
            ov.addView(untertitel, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        untertitel.setVisibility(View.VISIBLE);
        // Each timed text replaces the shown line, and a null TimedText clears it. The view change
        // runs in a posted Runnable and is skipped if the view is gone.
        mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            public void onTimedText(MediaPlayer m, final android.media.TimedText tt) {
                h.ui.post(new Runnable() { public void run() {
                    if (untertitel != null) untertitel.setText(tt == null ? "" : tt.getText());
                } });
            }
        });
    }

    // ---------- Ton-Ausgabe: aktuelle Geräte anzeigen, Systemeinstellungen öffnen ----------

    void ausgabeWahl() {
        // Collects a short description of the output devices, such as "HDMI: name", for the popup
        // title; device types not handled below are skipped.
        StringBuilder aktiv = new StringBuilder();
        try {
            android.media.AudioManager am = (android.media.AudioManager) h.getSystemService(android.content.Context.AUDIO_SERVICE);
            for (android.media.AudioDeviceInfo d : am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)) {
                String name = String.valueOf(d.getProductName());
                String typ = null;
                int t = d.getType();
                if (t == android.media.AudioDeviceInfo.TYPE_HDMI || t == android.media.AudioDeviceInfo.TYPE_HDMI_ARC)
                    typ = "HDMI";
                else if (t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                    typ = "Bluetooth";
                else if (t == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    typ = h.t("Lautsprecher", "Speaker");
                else if (t == android.media.AudioDeviceInfo.TYPE_USB_DEVICE || t == android.media.AudioDeviceInfo.TYPE_USB_HEADSET)
                    typ = "USB";
                // Avoids repeating the same type and name pair when several devices report both;
                // entries are joined by commas.
                if (typ != null && aktiv.indexOf(typ + ": " + name) < 0)
                    aktiv.append(aktiv.length() > 0 ? ", " : "").append(typ).append(": ").append(name);
            }
        } catch (Throwable ignored) { /* */ }
        List<String> labels = new ArrayList<>();
        List<Runnable> aktionen = new ArrayList<>();
        labels.add("🔈 " + h.t("Ton-Einstellungen", "Sound settings"));
        aktionen.add(new Runnable() { public void run() { einstellung(android.provider.Settings.ACTION_SOUND_SETTINGS); } });
        labels.add("🎧 " + h.t("Bluetooth", "Bluetooth"));
        aktionen.add(new Runnable() { public void run() { einstellung(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS); } });
        labels.add("⚙ " + h.t("Alle Einstellungen", "All settings"));
        aktionen.add(new Runnable() { public void run() { einstellung(android.provider.Settings.ACTION_SETTINGS); } });
        h.menuePopup(h.t("Ausgabe", "Output") + (aktiv.length() > 0 ? "  ·  " + aktiv : ""), labels, aktionen);
    }

    void einstellung(String aktion) {
        try {
            h.startActivity(new android.content.Intent(aktion));
        } catch (Exception e) {
            // If the specific settings screen cannot be started, the general settings screen is
            // tried; a message appears only if that fails too.
            try { h.startActivity(new android.content.Intent(android.provider.Settings.ACTION_SETTINGS)); }
            catch (Exception e2) {
                zeigeMeldung("⚠ " + h.t("Einstellungen lassen sich hier nicht öffnen", "Settings cannot be opened here"));
            }
        }
    }

    /**
     * Accent colour marks an active toggle and secondary text colour an inactive one; the drawn
     * symbol keeps its kind and only changes colour.
     */
    void an(TextView b, boolean an) {
        if (b == null) return;
        b.setTextColor(an ? h.d.akzent : h.d.text2);
        Drawable[] d = b.getCompoundDrawables();
        if (d[0] instanceof OsdSymbol)
            ((OsdSymbol) d[0]).setze(((OsdSymbol) d[0]).art, an ? h.d.akzent : h.d.text2);
    }

    void knoepfeFaerben() {
        an(knopfZufall, zufall);
        an(knopfWdh, wiederholen);
    }

    // ---------- Laden / Merken / Alternativ-Dialog ----------

    /** Neu laden (Dateiwechsel — die Position der alten Datei merkt der Aufrufer VORHER) */
    void laden() {
        // A deliberate file change gets a fresh retry, unlike ladenOhneMerken called from fehler,
        // which keeps versuch at 1.
        versuch = 0;
        ladenOhneMerken();
    }

    /** Lädt die Datei, ohne vorher die Position zu merken (z. B. Neuladen nach Fehler). */
    void ladenOhneMerken() {
        // First releases the previous music player and stops the VideoView and the VLC engine,
        // which also clears bereit.
        freigeben();
        bereit = false;
        Object o = liste.get(idx);
        String name = name(o);
        // Video shows the full file name in the bar. Music strips the extension, and infosLesen
        // may later replace the text with the embedded title.
        titel.setText(video ? name : ohneEndung(name));
        // Numbering follows the place in reihenfolge, not the index in liste.
        if (nummer != null)
            nummer.setText((reihenfolge.indexOf(idx) + 1) + " / " + liste.size()
                    + (zufall ? "  ·  🔀" : ""));
        if (unter != null) unter.setText("");
        zeit.setText("…");
        balken.setProgress(0);
        leisteZeigen();

        String quelle = quelle(o);
        // A null source means no address could be prepared for a network entry; fehler then runs
        // its normal retry path with this reason.
        if (quelle == null) {
            fehler(h.t("Der Abspiel-Dienst konnte nicht starten.", "The playback service could not start."));
            return;
        }
        // Every load starts on the Android path with the engine stopped; aufVlc, either below or
        // from the prepared callback, may switch over.
        vlcAktiv = false;
        if (vm != null) vm.stopp();
        // Diese Endungen gehen im Auto-Modus gleich an den VLC-Motor
        String endung = Symbol.endung(name);
        // Video goes straight to VLC when the engine is set to vlc. With the engine set to auto,
        // it does so when the ending equals one of the listed ones, because String.matches
        // requires the whole string to match.
        boolean brauchtVlc = video
                && (motor().equals("vlc") || (motor().equals("auto") && endung.matches(
                    "mkv|mka|ts|m2ts|mts|vob|iso|webm|flv|wmv|divx|ogm|rmvb|rm")));
        // If the engine cannot be created, aufVlc returns false and loading falls through to the
        // VideoView.
        if (brauchtVlc && aufVlc(o, quelle)) return;

        if (video) {
            vv.setVisibility(View.VISIBLE);
            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // Ignores a prepared event that arrives after ende.
                    if (beendet) return;
                    // Automatik: Android schafft den Ton nicht (dts/eac3/ac3/mlp …) → VLC-Motor
                    if (motor().equals("auto") && brauchtVlc(mp) && aufVlc(o, quelle)) {
                        zeigeMeldung("✔ " + h.t("Ton über GLX-VLC-Motor", "Sound via GLX VLC engine"));
                        return;
                    }
                    // Kept for spurWahl and untertitelAn, which need the MediaPlayer behind the
                    // VideoView.
                    vmp = mp;
                    if (untertitel != null) untertitel.setVisibility(View.GONE);
                    vorbereitet(o);
                }
            });
            vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { fertig(); }
            });
            vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    fehler(null);   // erst Neuladen, danach Dialog mit anderer App
                    // Returning true marks the error as handled, so the VideoView neither shows
                    // its own error dialog nor calls onCompletion.
                    return true;
                }
            });
            vv.setVideoPath(quelle);
        } else {
            // Music uses a new MediaPlayer for each file; freigeben has already released the
            // previous one.
            mp = new MediaPlayer();
            try {
                mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mp.setDataSource(quelle);
                final MediaPlayer player = mp;
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // The p == mp checks compare with the field at callback time, so events from a
                    // player that has since been replaced are ignored.
                    public void onPrepared(MediaPlayer p) { if (p == mp) vorbereitet(o); }
                });
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer p) { if (p == mp) fertig(); }
                });
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer p, int what, int extra) {
                        if (p == player) fehler(null);
                        return true;
                    }
                });
                // Prepares asynchronously, and onPrepared then calls vorbereitet. A failure in the
                // setup above goes to fehler with the exception's message.
                mp.prepareAsync();
            } catch (Exception e) { fehler(e.getMessage()); }
            // Metadata and cover are read only for music, and the read starts even when the setup
            // above threw.
            infosLesen(o, quelle);
        }
    }

    /** Lesezeichen dieser Datei (Schlüssel wie der Merkwert, aber dauerhaft) */
    String marke(Object o) { return "mark:" + schluessel(o).substring(4); }   // ohne "pos:"

    // ---------- Start, Ende & Fehler ----------

    void vorbereitet(final Object o) {
        if (beendet) return;
        bereit = true;
        final boolean neustart = versuch > 0;
        // After a retry (versuch > 0), both the stored position and the marker are ignored, and
        // the file simply starts from the beginning.
        int pos = neustart ? 0 : h.ep.getInt(schluessel(o), 0);
        int mark = neustart ? 0 : h.ep.getInt(marke(o), 0);
        starten();
        // Resume is offered only past 15 s and more than 20 s before the end. With a 3600000 ms
        // file, 3590000 lies past 3580000 and is not offered, while 900000 is. An unknown duration
        // (0 or less) accepts any position over 15 s.
        final boolean fort = pos > 15000 && (dauer() <= 0 || pos < dauer() - 20000);
        // Playback has already started. After 800 ms it is paused and the choice dialog is shown,
        // unless the player has ended, lost bereit, or moved to another file meanwhile, which is
        // checked by identity.
        if (fort || mark > 0) {
            h.ui.postDelayed(new Runnable() { public void run() {
                if (beendet || !bereit || liste.get(idx) != o) return;
                pause();
                // A one-element array lets the entry actions tell the dismiss listener that a
                // choice was made.
                final boolean[] getroffen = new boolean[1];
                final List<String> l = new ArrayList<>();
                final List<Runnable> r = new ArrayList<>();
                if (fort) {
                    l.add("⏯ " + h.t("Weiter ab ", "Resume at ") + uhr(pos));
                    r.add(new Runnable() { public void run() {
                        getroffen[0] = true; fortgesetzt = true; springen(pos); starten();
                    } });
                }
                if (mark > 0) {
                    l.add("📌 " + h.t("Ab Marker ", "From marker ") + uhr(mark));
                    r.add(new Runnable() { public void run() {
                        getroffen[0] = true; fortgesetzt = true; springen(mark); starten();
                    } });
                }
                l.add("⏮ " + h.t("Von Anfang", "From start"));
                r.add(new Runnable() { public void run() {
                    getroffen[0] = true; springen(0); starten();
                } });
                h.popup(name(o),
                        h.text(h.t("Wo möchtest du weiterschauen?", "Where do you want to continue?"), 18, h.d.text),
                        l.toArray(new String[0]), r.toArray(new Runnable[0]))
                        .setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    public void onDismiss(android.content.DialogInterface d) {
                        if (!getroffen[0] && !beendet) starten();   // Abbruch → normal weiter
                    }
                });
            } }, 800);
        }
    }

    void fertig() {
        if (beendet) return;
        h.ep.edit().remove(schluessel(liste.get(idx))).apply();   // am Ende: kein Resume
        // Advances along reihenfolge: with 4 entries and the current file at place 2, the next is
        // place 3. At the last place, repeat wraps to place 0, video closes the overlay, and music
        // stays stopped with a message.
        int platz = reihenfolge.indexOf(idx);
        if (platz < liste.size() - 1) {
            idx = reihenfolge.get(platz + 1);
            laden();
        } else if (wiederholen) {
            idx = reihenfolge.get(0);
            laden();
        } else if (video) {
            h.overlaySchliessen();
        } else {
            pauseKnopf(false);
            zeigeMeldung("✔ " + h.t("Ende der Liste", "End of list"));
        }
    }

    void fehler(String grund) {
        if (beendet) return;
        // Clearing bereit keeps the controls and the tick from querying the failed player.
        bereit = false;
        final Object o = liste.get(idx);
        // The first failure of a file removes its stored position and reloads after 600 ms,
        // without resetting versuch. The second failure shows the dialog offering another app or
        // the next file.
        if (versuch == 0) {
            versuch = 1;
            h.ep.edit().remove(schluessel(o)).apply();   // kein Resume-Loop
            fortgesetzt = false;
            zeigeMeldung("↻ " + h.t("Lade neu …", "Reloading …"));
            h.ui.postDelayed(new Runnable() { public void run() {
                if (beendet) return; bereit = false; ladenOhneMerken();
            } }, 600);
        } else {
            h.popup("⚠ " + name(o),
                    h.text(h.t("Diese Datei kann der GLX Player auf diesem Gerät nicht abspielen",
                            "The GLX Player cannot play this file on this device") + (grund != null && grund.length() > 0 ? " (" + grund + ")" : "")
                            + h.t(".\nEine andere App kann es meist (z. B. VLC).", ".\nAnother app usually can (e.g. VLC)."), 17, h.d.text),
                    new String[]{"🧭 " + h.t("Mit anderer App", "With another app"),
                            liste.size() > 1 ? "⏭ " + h.t("Nächste Datei", "Next file") : h.t("Schließen", "Close")},
                    new Runnable[]{ new Runnable() { public void run() { h.overlaySchliessen(); andereApp(o); } },
                            new Runnable() { public void run() {
                                // With a single file there is no next one, so the second entry
                                // closes the overlay instead.
                                if (liste.size() > 1) weiter(1); else h.overlaySchliessen();
                            } } });
        }
    }

    /** Datei mit einer anderen App öffnen */
    void andereApp(Object o) {
        if (o instanceof File) h.extern((File) o, true);
        else { Haupt.Eintrag e = (Haupt.Eintrag) o; h.netzStreamen(e.server, e.netz, true); }
    }

    // ---------- Name + Cover aus den eingebauten Dateiinfos ----------

    void infosLesen(final Object o, final String quelle) {
        // Shows the note glyph again before reading, so the previous file's cover does not stay up
        // while the next one is read.
        if (cover != null) { cover.setVisibility(View.GONE); cover.setImageBitmap(null); coverText.setVisibility(View.VISIBLE); }
        // Reading runs inside the Runnable handed to h.lesen; the results reach the views through
        // a second, posted Runnable.
        h.lesen.execute(new Runnable() { public void run() {
            android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
            Bitmap b = null; String t = null, artist = null, alb = null;
            try {
                if (o instanceof File) mmr.setDataSource(quelle);
                else mmr.setDataSource(quelle, new java.util.HashMap<String, String>());
                t = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE);
                artist = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST);
                alb = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM);
                byte[] bild = mmr.getEmbeddedPicture();
                if (bild != null) b = BitmapFactory.decodeByteArray(bild, 0, bild.length);
            } catch (Throwable ignored) { /* */ }
            // The retriever is released in every case, also after an exception above.
            try { mmr.release(); } catch (Throwable ignored) { /* */ }
            // Kein eingebettetes Bild → Cover-/Albumbild im Ordner (cover.jpg, front.png …)
            if (b == null) b = ordnerCover(o);
            final String ft = t, fa = artist, fl = alb;
            final Bitmap fb = b;
            h.ui.post(new Runnable() { public void run() {
                // Drops the result if the player has ended or the user has moved to another file
                // while reading.
                if (beendet || liste.get(idx) != o) return;
                // Titel aus den Metadaten, darunter Interpret und Album
                if (ft != null && ft.trim().length() > 0) titel.setText(ft.trim());
                StringBuilder sub = new StringBuilder();
                if (fa != null && fa.trim().length() > 0) sub.append(fa.trim());
                // Artist and album go on separate lines and blank values are skipped; with neither
                // present the line becomes empty.
                if (fl != null && fl.trim().length() > 0) sub.append(sub.length() > 0 ? "\n" : "").append(fl.trim());
                unter.setText(sub.toString());
                if (fb != null) {
                    cover.setImageBitmap(fb);
                    cover.setVisibility(View.VISIBLE);
                    coverText.setVisibility(View.GONE);
                }
            } });
        } });
    }

    /** Cover-Rang eines Dateinamens (höher = besser, -1 = kein Bild) */
    static int coverRang(String name) {
        // Only image endings count. Among them, names starting with cover or folder rank 4, front
        // or album 3, others containing cover or front 2, and names containing back, cd or inlay
        // 0; any other picture ranks 1. So "Folder.JPG" gives 4, "back.png" gives 0 and
        // "notes.txt" gives -1.
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.matches(".*\\.(jpe?g|png|webp|bmp|gif|tiff?)$")) return -1;
        if (lower.startsWith("cover") || lower.startsWith("folder")) return 4;
        if (lower.startsWith("front") || lower.startsWith("album")) return 3;
        if (lower.contains("cover") || lower.contains("front")) return 2;
        if (lower.contains("back") || lower.contains("cd") || lower.contains("inlay")) return 0;
        return 1;   // irgendein Bild
    }

    /** Bestes Cover-/Albumbild im Ordner der Datei — lokal oder über das Netz */
    Bitmap ordnerCover(Object o) {
        try {
            if (o instanceof File) {
                File ordner = ((File) o).getParentFile();
                if (ordner == null) return null;
                String key = ordner.getAbsolutePath();
                // A cached result, null included, is returned without reading the folder again.
                if (coverCache.containsKey(key)) return coverCache.get(key);
                File best = null; int gut = -1;
                File[] dateien = ordner.listFiles();
                if (dateien != null) for (File f : dateien) {
                    if (!f.isFile()) continue;
                    int r = coverRang(f.getName());
                    // Strictly greater keeps the first file of a rank in listing order; since gut
                    // starts at -1, any image of rank 0 or more beats having no picture.
                    if (r > gut) { gut = r; best = f; }
                }
                Bitmap b = best == null ? null : h.bildLaden(best);
                coverCache.put(key, b);
                return b;
            } else {
                Haupt.Eintrag e = (Haupt.Eintrag) o;
                String ordner = Netz.eltern(e.netz.pfad);
                // The key joins server id and parent path, in the same style as schluessel uses
                // for network entries.
                String key = e.server.id + "|" + ordner;
                if (coverCache.containsKey(key)) return coverCache.get(key);
                Netz.Eintrag best = null; int gut = -1;
                for (Netz.Eintrag ne : h.verbindung(e.server).liste(ordner)) {
                    if (ne.ordner) continue;
                    int r = coverRang(ne.name);
                    if (r > gut) { gut = r; best = ne; }
                }
                Bitmap b = null;
                if (best != null) {
                    // A temporary Haupt.Eintrag wraps the chosen listing entry with the same
                    // server, so h.netzBild can load it.
                    Haupt.Eintrag be = new Haupt.Eintrag();
                    be.netz = best; be.server = e.server;
                    b = h.netzBild(be);
                }
                coverCache.put(key, b);
                return b;
            }
        } catch (Throwable t) { return null; }
    }

    // ---------- Position / Zustand ----------

    int pos() {
        // Returns 0 before bereit and on any engine exception, so callers can use the value
        // without checks; the engine is tried in the order VLC, VideoView, music player.
        try { return bereit ? (vlc() ? vm.pos() : video ? vv.getCurrentPosition() : mp.getCurrentPosition()) : 0; }
        catch (Exception e) { return 0; }
    }
    int dauer() {
        // 0 means unknown; springen, aktualisieren, vorbereitet and positionMerken all treat it
        // that way.
        try { return bereit ? (vlc() ? vm.dauer() : video ? vv.getDuration() : mp.getDuration()) : 0; }
        catch (Exception e) { return 0; }
    }
    boolean laeuft() {
        try { return bereit && (vlc() ? vm.laeuft() : video ? vv.isPlaying() : mp.isPlaying()); }
        catch (Exception e) { return false; }
    }

    void starten() {
        if (!bereit) return;
        if (vlc()) vm.spielen(); else if (video) vv.start(); else mp.start();
        pauseKnopf(true);
    }
    void pause() {
        if (!bereit) return;
        try {
            if (vlc()) vm.pause(); else if (video) vv.pause(); else mp.pause();
        } catch (Exception e) { /* */ }
        pauseKnopf(false);
        // Each pause also saves the position through positionMerken.
        positionMerken();
    }

    /** Pause/Play wechseln */
    void umschalten() {
        if (!bereit) return;
        if (laeuft()) { pause(); zeigeMeldung("⏸ " + h.t("Pause", "Paused")); }
        else { starten(); meldung.setVisibility(View.GONE); }
        leisteZeigen();
    }

    void springen(int ms) {
        if (!bereit) return;
        int d = dauer();
        // Seeks stop 1 s before the end and never go below 0. With a 200000 ms file, 250000
        // becomes 199000 and -5000 becomes 0; with an unknown duration only the lower bound
        // applies.
        if (d > 0) ms = Math.min(ms, d - 1000);
        ms = Math.max(0, ms);
        try {
            if (vlc()) vm.springen(ms);
            else if (video) vv.seekTo(ms); else mp.seekTo(ms);
        } catch (Exception e) { /* */ }
        aktualisieren();
    }

    void spulen(int ms) {
        springen(pos() + ms);
        // The message reads the position after the seek, so it shows the target and not the old
        // time.
        zeigeMeldung((ms < 0 ? "⏪ " : "⏩ ") + uhr(pos()) + " / " + uhr(dauer()));
        leisteZeigen();
    }

    /** richtung: +1 nächste, -1 vorherige (nach mehr als 5 s erst zum Anfang) */
    void weiter(int richtung) {
        // With a single file, previous restarts it and next does nothing.
        if (liste.size() <= 1) { if (richtung < 0) springen(0); return; }
        // Previous after more than 5 s of playback restarts the current file instead of changing
        // files.
        if (richtung < 0 && pos() > 5000) { springen(0); return; }
        int p = reihenfolge.indexOf(idx) + richtung;
        // Wraps at both ends of reihenfolge, independent of the repeat setting.
        if (p < 0) p = liste.size() - 1;
        if (p >= liste.size()) p = 0;
        // Must run while idx still names the old file, because positionMerken builds its key from
        // liste.get(idx).
        positionMerken();
        idx = reihenfolge.get(p);
        laden();
    }

    /** Zufall umschalten (neue Reihenfolge, aktuelle Datei bleibt) */
    void zufallUmschalten() {
        zufall = !zufall;
        reihenfolge.clear();
        for (int i = 0; i < liste.size(); i++) reihenfolge.add(i);
        if (zufall) {
            // Removes the current index by value through the Integer cast, not by position, then
            // shuffles the rest and puts the current file first so it keeps playing. Switching
            // shuffle off restores 0..n-1, and the current file returns to its original place.
            reihenfolge.remove((Integer) idx);
            Collections.shuffle(reihenfolge, new Random());
            reihenfolge.add(0, idx);
        }
        knoepfeFaerben();
        // Right after shuffle is switched on, the current file shows as place 1 of n.
        if (nummer != null) nummer.setText((reihenfolge.indexOf(idx) + 1) + " / " + liste.size()
                + (zufall ? "  ·  🔀" : ""));
        zeigeMeldung(zufall ? "🔀 " + h.t("Zufall an", "Shuffle on") : "🔀 " + h.t("Zufall aus", "Shuffle off"));
    }

    void wdhUmschalten() {
        wiederholen = !wiederholen;
        h.ep.edit().putBoolean("spielerWdh", wiederholen).apply();
        knoepfeFaerben();
        zeigeMeldung(wiederholen ? "🔁 " + h.t("Liste wiederholen an", "Repeat list on") : "🔁 " + h.t("Wiederholen aus", "Repeat off"));
    }

    /** Optionen-Knopf */
    void optionen() {
        // Reached through the MENU, Y and INFO keys. List navigation appears only with more than
        // one file, and the menu has no engine or marker entries, which only osdMenue offers.
        final Object o = liste.get(idx);
        List<String> l = new ArrayList<>();
        List<Runnable> r = new ArrayList<>();
        l.add(laeuft() ? "⏸ " + h.t("Pause", "Pause") : "▶ " + h.t("Abspielen", "Play"));
        r.add(new Runnable() { public void run() { umschalten(); } });
        if (liste.size() > 1) {
            l.add("⏭ " + h.t("Nächste Datei", "Next file")); r.add(new Runnable() { public void run() { weiter(1); } });
            l.add("⏮ " + h.t("Vorherige", "Previous")); r.add(new Runnable() { public void run() { weiter(-1); } });
            l.add("🔀 " + h.t("Zufall: ", "Shuffle: ") + (zufall ? h.t("an", "on") : h.t("aus", "off")));
            r.add(new Runnable() { public void run() { zufallUmschalten(); } });
        }
        l.add("🔁 " + h.t("Wiederholen: ", "Repeat: ") + (wiederholen ? h.t("an", "on") : h.t("aus", "off")));
        r.add(new Runnable() { public void run() { wdhUmschalten(); } });
        l.add("🔊 " + h.t("Tonspur", "Audio track")); r.add(new Runnable() { public void run() { tonspurWahl(); } });
        if (video) { l.add("💬 " + h.t("Untertitel", "Subtitles")); r.add(new Runnable() { public void run() { untertitelWahl(); } }); }
        l.add("🔈 " + h.t("Ausgabe", "Output")); r.add(new Runnable() { public void run() { ausgabeWahl(); } });
        l.add("⏮ " + h.t("Von vorn", "From start")); r.add(new Runnable() { public void run() { springen(0); } });
        l.add("🧭 " + h.t("Mit anderer App", "With another app")); r.add(new Runnable() { public void run() { h.overlaySchliessen(); andereApp(o); } });
        l.add("✖ " + h.t("Beenden", "Close")); r.add(new Runnable() { public void run() { h.overlaySchliessen(); } });
        h.menuePopup(name(o), l, r);
    }

    // ---------- Fernbedienung / Pad ----------

    boolean taste(int keyCode, KeyEvent e) {
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        int rep = e.getRepeatCount();
        // Held keys speed up: the first press jumps 10 s, repeats 1 to 9 jump 30 s, and from the
        // 10th repeat on each step is 60 s.
        int sprung = rep == 0 ? 10000 : rep < 10 ? 30000 : 60000;   // Haltetaste beschleunigt
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Ignoring repeats keeps a held up or down key from acting again once the row is
                // open.
                if (rep == 0) osdAuf();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // lange gehalten und nah am Anfang: ganz an den Anfang
                if (rep >= 15 && pos() < 60000) { springen(0); return true; }
                spulen(-sprung); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: spulen(sprung); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Only the first press toggles, so a held OK does not flip play and pause over and
                // over.
                if (rep == 0) umschalten();
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_INFO:
                if (rep == 0) optionen();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP: h.overlaySchliessen(); return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: if (rep == 0) weiter(1); return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP: if (rep == 0) weiter(-1); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND: spulen(-30000); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: spulen(30000); return true;
            // The dedicated play and pause keys act only when they would change the state.
            case KeyEvent.KEYCODE_MEDIA_PLAY: if (!laeuft()) umschalten(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: if (laeuft()) umschalten(); return true;
            default:
                // Unhandled keys return false so that other handlers can still process them.
                return false;
        }
    }

    // ---------- Leiste / Anzeige ----------

    /** Leiste zeigen und Ausblendzeit neu beginnen */
    void leisteZeigen() {
        leiste.setVisibility(View.VISIBLE);
        leisteBis = System.currentTimeMillis() + 5000;
    }

    /**
     * Reposts itself every 500 ms until beendet is set; ende also removes pending posts, so no
     * refresh runs afterwards.
     */
    final Runnable tick = new Runnable() { public void run() {
        if (beendet) return;
        aktualisieren();
        h.ui.postDelayed(this, 500);
    } };

    void aktualisieren() {
        int p = pos(), d = dauer();
        if (bereit) {
            // At 90000 of 360000 ms the text reads "1:30 / 6:00" and the bar shows 250 of 1000.
            // The long cast keeps p * 1000 in range for long files.
            zeit.setText(uhr(p) + " / " + (d > 0 ? uhr(d) : "--:--"));
            balken.setProgress(d > 0 ? (int) ((long) p * 1000 / d) : 0);
        }
        // Nach Ablauf der Leistenzeit den Fokus von den Knöpfen zurück auf das Vollbild
        if (video && laeuft() && osdOffen() && System.currentTimeMillis() > leisteBis + 500) ov.requestFocus();
        // Auto-hide applies only to playing video; the music bar and a paused video keep the bar
        // visible.
        if (video && laeuft() && System.currentTimeMillis() > leisteBis) {
            if (!osdOffen()) leiste.setVisibility(View.GONE);  // nicht ausblenden, solange ein Knopf den Fokus hat
        }
        // Messages stay while paused and disappear only once playback runs past meldungBis, so the
        // pause notice remains on screen.
        if (meldung.getVisibility() == View.VISIBLE && System.currentTimeMillis() > meldungBis && laeuft())
            meldung.setVisibility(View.GONE);
    }

    /** Kurze Mitteilung auf dem Vollbild (Pause, Sprung …) */
    void zeigeMeldung(String t) {
        // Führendes Symbolzeichen aus dem Text ziehen und als gezeichnetes Symbol davorsetzen
        String[] symZ = {"⏸ ", "⏯ ", "⏪ ", "⏩ ", "✔ ", "↻ ", "⚠ ", "▶ "};
        // artZ runs parallel to symZ. An entry of -1 strips the prefix but draws no symbol, and
        // texts with any other leading symbol keep it as plain text.
        int[] artZ = {OsdSymbol.PAUSE, OsdSymbol.PLAY, OsdSymbol.SPULEN_Z, OsdSymbol.SPULEN_V, -1, -1, -1, OsdSymbol.PLAY};
        int art = -1;
        for (int i = 0; i < symZ.length; i++)
            if (t.startsWith(symZ[i])) { art = artZ[i]; t = t.substring(symZ[i].length()); break; }
        if (art >= 0) {
            OsdSymbol s = new OsdSymbol(art, h.d.akzent);
            s.setBounds(0, 0, h.dp(22), h.dp(22));
            meldung.setCompoundDrawables(s, null, null, null);
            meldung.setCompoundDrawablePadding(h.dp(10));
        } else meldung.setCompoundDrawables(null, null, null, null);
        meldung.setGravity(Gravity.CENTER_VERTICAL);
        // Position gegenüber der Leiste
        if (meldung.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams ml = (FrameLayout.LayoutParams) meldung.getLayoutParams();
            boolean oben = osdOben();
            // The message goes to the side opposite the bar; the setting is read on each call.
            ml.gravity = (oben ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
            ml.setMargins(0, oben ? 0 : h.dp(30), 0, oben ? h.dp(40) : 0);
            meldung.setLayoutParams(ml);
        }
        meldung.setText(t);
        meldung.setVisibility(View.VISIBLE);
        // 2200 ms display time, checked against the clock in aktualisieren.
        meldungBis = System.currentTimeMillis() + 2200;
    }

    static String uhr(int ms) {
        // Negative input becomes 0, and hours appear only from one hour up: 3725000 ms gives
        // "1:02:05" and 65000 ms gives "1:05".
        int s = Math.max(0, ms / 1000);
        int h = s / 3600, m = (s / 60) % 60, se = s % 60;
        return h > 0
                ? h + ":" + (m < 10 ? "0" : "") + m + ":" + (se < 10 ? "0" : "") + se
                : m + ":" + (se < 10 ? "0" : "") + se;
    }

    static String ohneEndung(String n) {
        int p = n.lastIndexOf('.');
        // p > 0 keeps a name whose only dot is its first character whole, so ".mp3" stays ".mp3",
        // while "song.mp3" becomes "song".
        return p > 0 ? n.substring(0, p) : n;
    }

    // ---------- Position merken / Freigeben / Beenden ----------

    void positionMerken() {
        if (!bereit) return;
        int p = pos(), d = dauer();
        String k = schluessel(liste.get(idx));
        // Nur lange Dateien (> 10 min) und nicht ganz am Anfang oder Ende
        if (d > 600000 && p > 15000 && p < d - 20000) h.ep.edit().putInt(k, p).apply();
        else if (d > 0) h.ep.edit().remove(k).apply();            // sonst gemerkte Position löschen
    }

    void freigeben() {
        bereit = false;
        if (mp != null) { try { mp.release(); } catch (Exception e) { /* */ } mp = null; }
        if (vv != null) { try { vv.stopPlayback(); } catch (Exception e) { /* */ } }
        // Only stops the VLC engine. vm stays for reuse by aufVlc, and only ende releases it.
        if (vm != null) vm.stopp();
        vmp = null;
    }

    void ende() {
        if (beendet) return;
        // Must run before freigeben, which clears bereit and would make positionMerken return
        // early.
        positionMerken();
        beendet = true;
        h.ui.removeCallbacks(tick);
        freigeben();
        if (vm != null) { vm.freigeben(); vm = null; }
        // Cleared only if no other player has replaced this one.
        if (h.spieler == this) h.spieler = null;
    }
}
