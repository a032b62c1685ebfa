/*
 * Runs the app's single window. onCreate loads the stored settings into the static fields of
 * Symbol and LinkServer, builds a fixed page of header, subheader, path line and scrolling list,
 * and then calls folgen, which shows either the places list or the licence page. Each screen
 * (places, local folder, server folder, licence) clears the list with leeren and refills it with
 * focusable rows, while ordner, netzServer and netzPfad record which screen is showing, so that
 * the back key, the MENU key and neuZeichnen can return to it. Network and licence work runs on
 * the lesen pool and reaches the views again only through the ui handler; server connections are
 * cached per server id in verbindungen. Popups remember themselves in offen, and the player sits
 * above the page as an overlay.
 */
package de.velvitia.explorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Hauptfenster von GLX Explorer TV: Orte, Ordner, Server, Popups und der Spieler als Overlay.
 */
public class Haupt extends Activity {

  /** Ein Eintrag auf einem Server, wie ihn der Spieler und die Freigaben brauchen. */
  static final class Eintrag {
    /**
     * Server the entry belongs to; netzBild opens or reuses connections through it.
     */
    Netz.Server server;
    Netz.Eintrag netz;
  }

  /** Ein Link-Server pro Prozess. */
  static final LinkServer links = new LinkServer();

  /**
   * Settings store holding the design id, the symbol style, the preferred link address and the
   * serialized server list under "server".
   */
  SharedPreferences ep;
  /**
   * Current colour design; designWaehlen replaces it, and neuZeichnen then rebuilds every view
   * with the new colours.
   */
  Design d;
  /**
   * True when the device language is German; t chooses between the German and the English text by
   * it.
   */
  boolean de;
  /**
   * Handler on the main thread; background tasks post every view change and toast through it.
   */
  final Handler ui = new Handler(Looper.getMainLooper());
  /** Hintergrundarbeit: Listen, Server, Lizenz. */
  final Executor lesen = Executors.newCachedThreadPool();
  /**
   * Licence state; folgen decides between browser and licence page by lizenz.darf.
   */
  Lizenz lizenz;
  /**
   * May be null when Kauf.Laden.neu supplies none; every use below checks for null first.
   */
  Kauf kauf;
  /**
   * Set outside this class; overlaySchliessen and onPause act on it only when it is not null.
   */
  Abspieler spieler;
  /** 0 = blaettern, 1 = Datei waehlen, 2 = speichern (von Waehlen gesetzt). */
  int waehlModus;
  /**
   * File name that the save-here rows create or hand back; it also appears in the save-mode
   * header.
   */
  String speicherName;

  /**
   * Root frame: the page is its first child and an overlay is stacked above it.
   */
  FrameLayout wurzel;
  /**
   * Rows of the current screen; its tag is "orte" only on the places screen, which onBackPressed
   * checks.
   */
  LinearLayout liste;
  /**
   * kopf shows the app name and mode, unterKopf the licence text, pfadText the current location.
   */
  TextView kopf, unterKopf, pfadText;
  View overlay;
  /**
   * Last popup shown; onBackPressed dismisses it first while it is still showing.
   */
  Dialog offen;
  /** Aktueller lokaler Ordner, null ausserhalb. */
  File ordner;
  /** Aktueller Server und Ordner darauf, null ausserhalb. */
  Netz.Server netzServer;
  /**
   * Path shown on netzServer; the background result of zeigeNetz compares against it to drop stale
   * listings.
   */
  String netzPfad;
  /**
   * Cached connections keyed by server id; every access synchronizes on the map itself because
   * pool threads read and change it.
   */
  final HashMap<String, Netz.Verbindung> verbindungen = new HashMap<>();

  /** Fokus-Look fuer die Fernbedienung: der gewaehlte Knopf waechst leicht. */
  final View.OnFocusChangeListener fokus = new View.OnFocusChangeListener() {
    @Override public void onFocusChange(View v, boolean hat) {
      // Scales the focused control by 4 % so the remote's current position stands out; losing
      // focus restores size 1.
      v.setScaleX(hat ? 1.04f : 1f);
      v.setScaleY(hat ? 1.04f : 1f);
    }
  };

  @Override protected void onCreate(Bundle gespeichert) {
    super.onCreate(gespeichert);
    // Only the language code "de" switches every t text to German; all other languages get
    // English.
    de = getResources().getConfiguration().locale.getLanguage().equals("de");
    ep = getSharedPreferences("einstellungen", MODE_PRIVATE);
    // Design.finde receives null when no design was stored yet.
    d = Design.finde(ep.getString("design", null));
    // Symbol keeps its style, colours and asset manager in static fields, so they are set here
    // before aufbauen or any screen creates symbols.
    Symbol.STIL = ep.getInt("symbolStil", 0);
    Symbol.GRUND = d.flaeche;
    Symbol.AKZENT = d.akzent;
    Symbol.AM = getAssets();
    // A stored link address becomes the preference; null leaves the choice automatic, as
    // adresseWaehlen labels it.
    LinkServer.bevorzugt = ep.getString("adresse", null);
    lizenz = new Lizenz(this);
    kauf = Kauf.Laden.neu();
    // The purchase callback updates the licence directly but posts its messages to the main thread
    // before showing them as a toast.
    if (kauf != null) kauf.start(this, lizenz, new Kauf.Rueck() {
      @Override public void stand(boolean gekauft) { lizenz.playGekauft(gekauft); }
      @Override public void meldung(final String text) {
        ui.post(new Runnable() { @Override public void run() { Haupt.this.meldung(text); } });
      }
    });
    // Falls back to a translated default name before aufbauen puts speicherName into the save-mode
    // header.
    if (speicherName == null) speicherName = t("Neue Datei", "New file");
    aufbauen();
    folgen();
    // Captured before nachpruefen runs on the pool, because folgen below has already shown the
    // screen for this state.
    final boolean vorher = lizenz.darf();
    lesen.execute(new Runnable() { @Override public void run() {
      lizenz.nachpruefen();
      ui.post(new Runnable() { @Override public void run() {
        // Nur bei geaendertem Stand umschalten: sonst bleibt der Nutzer, wo er ist.
        if (lizenz.darf() != vorher) folgen(); else unterKopf.setText(lizenz.text(de));
      } });
    } });
  }

  /** Browser oder Lizenzseite, je nach Lizenzstand. */
  void folgen() {
    // Allowed use shows the places list; otherwise the licence page with its activation fields.
    if (lizenz.darf()) zeigeOrte(); else zeigeLizenz();
  }

  void aufbauen() {
    wurzel = new FrameLayout(this);
    wurzel.setBackgroundColor(d.hg);
    LinearLayout seite = new LinearLayout(this);
    seite.setOrientation(LinearLayout.VERTICAL);
    seite.setPadding(dp(32), dp(20), dp(32), dp(12));
    // The header depends on waehlModus and speicherName, so both must be set before aufbauen runs:
    // mode 1 appends the choose-file hint, mode 2 the save-as name, mode 0 nothing.
    kopf = text(getApplicationInfo().loadLabel(getPackageManager())
        + (waehlModus == 1 ? "  ·  " + t("Datei wählen", "Choose a file")
        : waehlModus == 2 ? "  ·  " + t("Speichern unter: ", "Save as: ") + speicherName : ""), 26, d.akzent);
    unterKopf = text("", 14, d.text2);
    pfadText = text("", 16, d.text);
    pfadText.setPadding(0, dp(8), 0, dp(8));
    seite.addView(kopf);
    seite.addView(unterKopf);
    seite.addView(pfadText);
    ScrollView sv = new ScrollView(this);
    liste = new LinearLayout(this);
    liste.setOrientation(LinearLayout.VERTICAL);
    sv.addView(liste);
    // Height 0 with weight 1 gives the scroll view all the space left under the three text lines.
    seite.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    wurzel.addView(seite, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(wurzel);
  }

  // ---------- Hilfen fuer Ansichten ----------

  TextView text(String s, int sp, int farbe) {
    TextView v = new TextView(this);
    v.setText(s);
    v.setTextSize(sp);
    v.setTextColor(farbe);
    return v;
  }

  /**
   * Converts dp to pixels with rounding, e.g. 32 dp at density 1.5 gives 48 px.
   */
  int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }

  String t(String deutsch, String englisch) { return de ? deutsch : englisch; }

  int mix(int farbe1, int farbe2, float anteil) { return Symbol.mischen(farbe1, farbe2, anteil); }

  /**
   * Rounded rectangle with a 10 dp radius and a 2 dp border in rand; button backgrounds and the
   * popup box are built from it.
   */
  GradientDrawable form(int farbe, int rand) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(farbe);
    g.setCornerRadius(dp(10));
    g.setStroke(dp(2), rand);
    return g;
  }

  /** Hintergrund eines Knopfs: mit Fokus in der Akzentfarbe umrandet; an = hervorgehoben. */
  Drawable knopfHg(boolean an) {
    StateListDrawable s = new StateListDrawable();
    // StateListDrawable uses the first state that matches, so focused and pressed come before the
    // empty catch-all state, which has to stay last.
    s.addState(new int[]{android.R.attr.state_focused}, form(d.auswahl, d.akzent));
    s.addState(new int[]{android.R.attr.state_pressed}, form(d.auswahl, d.akzent));
    // an switches the idle look to the second surface colour with an accent border; otherwise the
    // plain surface with the line colour.
    s.addState(new int[0], form(an ? d.flaeche2 : d.flaeche, an ? d.akzent : d.linie));
    return s;
  }

  /**
   * aktion may be null, in which case a click does nothing; the control is focusable so the remote
   * can reach it, and fokus enlarges it.
   */
  TextView knopf(String label, final Runnable aktion) {
    TextView k = text(label, 18, d.text);
    k.setPadding(dp(18), dp(10), dp(18), dp(10));
    k.setBackground(knopfHg(false));
    k.setFocusable(true);
    k.setOnFocusChangeListener(fokus);
    k.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { if (aktion != null) aktion.run(); }
    });
    return k;
  }

  /** Zeile der Liste mit Symbol; menue (lange druecken oder MENU-Taste) darf null sein. */
  TextView zeile(Drawable symbol, String titel, Runnable klick, final Runnable menue) {
    // The row is a knopf, so it shares the focus look and click handling and is appended to liste
    // directly.
    TextView z = knopf(titel, klick);
    // The drawable's bounds must be set before setCompoundDrawables, which draws it at those
    // bounds: a 40 dp square here.
    symbol.setBounds(0, 0, dp(40), dp(40));
    z.setCompoundDrawables(symbol, null, null, null);
    z.setCompoundDrawablePadding(dp(16));
    z.setGravity(Gravity.CENTER_VERTICAL);
    // The menu runnable is kept as the view tag; onKeyDown runs it when MENU is pressed on this
    // row, so the tag must stay a Runnable or null.
    z.setTag(menue);
    if (menue != null) z.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) { menue.run(); return true; }
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(3), 0, dp(3));
    liste.addView(z, lp);
    return z;
  }

  /**
   * Also clears the list tag, so only zeigeOrte, which sets it again afterwards, is seen as the
   * places screen; the subheader is refreshed with the licence text.
   */
  void leeren(String pfad) {
    liste.removeAllViews();
    liste.setTag(null);
    pfadText.setText(pfad);
    unterKopf.setText(lizenz.text(de));
  }

  void meldung(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  // ---------- Popups ----------

  Dialog popup(String titel, View inhalt, String[] knoepfe, Runnable[] aktionen) {
    // More than three buttons are stacked vertically; up to three sit side by side.
    return popup(titel, inhalt, knoepfe, aktionen, knoepfe.length > 3);
  }

  /**
   * Every button first dismisses the dialog and then runs its action; the dialog is shown,
   * remembered in offen and returned.
   */
  Dialog popup(String titel, View inhalt, String[] knoepfe, final Runnable[] aktionen, boolean senkrecht) {
    final Dialog dlg = new Dialog(this);
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(24), dp(18), dp(24), dp(18));
    box.setBackground(form(d.flaeche, d.akzent));
    box.addView(text(titel, 22, d.akzent));
    if (inhalt != null) {
      inhalt.setPadding(0, dp(10), 0, dp(10));
      box.addView(inhalt);
    }
    LinearLayout reihe = new LinearLayout(this);
    reihe.setOrientation(senkrecht ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    for (int i = 0; i < knoepfe.length; i++) {
      // An action array shorter than the labels gives null actions, so those buttons only close
      // the dialog.
      final Runnable a = i < aktionen.length ? aktionen[i] : null;
      TextView k = knopf(knoepfe[i], new Runnable() { @Override public void run() {
        // Dismissing before the action lets an action that opens another popup leave that popup as
        // offen.
        dlg.dismiss();
        if (a != null) a.run();
      } });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(senkrecht ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.setMargins(0, dp(4), dp(8), dp(4));
      reihe.addView(k, lp);
    }
    // Only vertical lists with more than 8 buttons go into a scroll view of fixed 420 dp height;
    // shorter ones take their natural height.
    if (senkrecht && knoepfe.length > 8) {
      ScrollView sv = new ScrollView(this);
      sv.addView(reihe);
      box.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(420)));
    } else {
      box.addView(reihe);
    }
    dlg.setContentView(box);
    // Transparent window background, so only the rounded box drawn by form is visible.
    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dlg.show();
    // Remembered for onBackPressed; each later popup replaces it.
    offen = dlg;
    // The first button takes focus so the remote can act at once.
    if (reihe.getChildCount() > 0) reihe.getChildAt(0).requestFocus();
    return dlg;
  }

  void menuePopup(String titel, List<String> labels, List<Runnable> aktionen) {
    // Menus always stack vertically, whatever their length.
    popup(titel, null, labels.toArray(new String[0]), aktionen.toArray(new Runnable[0]), true);
  }

  /** Popup mit QR-Code, dem Link als Text und einer Zeile darunter; bei mehreren Adressen "Andere Adresse". */
  Dialog qrPopup(String titel, final String url, String zusatz, String[] knoepfe, Runnable[] aktionen) {
    LinearLayout inhalt = new LinearLayout(this);
    inhalt.setOrientation(LinearLayout.VERTICAL);
    inhalt.setGravity(Gravity.CENTER_HORIZONTAL);
    final ImageView bild = new ImageView(this);
    // qr gives null when encoding fails, which leaves the image empty while the link text is still
    // shown.
    bild.setImageBitmap(qr(url, dp(220)));
    inhalt.addView(bild, new LinearLayout.LayoutParams(dp(220), dp(220)));
    final TextView link = text(url, 18, d.text);
    inhalt.addView(link);
    if (zusatz != null) inhalt.addView(text(zusatz, 18, d.akzent));
    // The address switch is offered only when LinkServer reports more than one address.
    if (LinkServer.alleAdressen().size() > 1) inhalt.addView(knopf(t("Andere Adresse", "Other address"), new Runnable() {
      @Override public void run() {
        // Captured before the choice as "//address:", so the replacement swaps only the host part
        // of the shown URL, e.g. //A:port/x becomes //B:port/x.
        final String alt = "//" + LinkServer.adresse() + ":";
        adresseWaehlen(false, new Runnable() { @Override public void run() {
          String jetzt = link.getText().toString();
          // A URL that does not contain the old address keeps its text and QR code.
          if (!jetzt.contains(alt)) return;
          String neu = jetzt.replace(alt, "//" + LinkServer.adresse() + ":");
          link.setText(neu);
          bild.setImageBitmap(qr(neu, dp(220)));
        } });
      }
    }));
    return popup(titel, inhalt, knoepfe, aktionen);
  }

  /** Adresse fuer Links und QR-Codes waehlen (mit "Automatisch" = null); gemerkt in "adresse". */
  void adresseWaehlen(boolean automatisch, final Runnable danach) {
    List<String> l = new ArrayList<>();
    List<Runnable> r = new ArrayList<>();
    List<String> adressen = new ArrayList<>(LinkServer.alleAdressen());
    // Only the settings entry adds null, shown as Automatic; choosing it removes the stored key
    // instead of saving one.
    if (automatisch) adressen.add(null);
    for (final String a : adressen) {
      // Objects.equals marks the current choice with a filled dot, including the null automatic
      // one.
      l.add((java.util.Objects.equals(a, LinkServer.bevorzugt) ? "● " : "○ ")
          + (a == null ? t("Automatisch", "Automatic") : a));
      r.add(new Runnable() { @Override public void run() {
        LinkServer.bevorzugt = a;
        if (a == null) ep.edit().remove("adresse").apply(); else ep.edit().putString("adresse", a).apply();
        if (danach != null) danach.run();
      } });
    }
    menuePopup(t("Adresse für Links", "Address for links"), l, r);
  }

  /** QR-Code als Bild: dunkle Punkte auf weissem Grund. */
  static Bitmap qr(String text, int groesse) {
    // Any exception from encoding or bitmap creation turns into a null bitmap.
    try {
      // QRCodeWriter renders the matrix directly at the requested width and height in pixels.
      BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, groesse, groesse);
      int[] px = new int[groesse * groesse];
      for (int y = 0; y < groesse; y++)
        for (int x = 0; x < groesse; x++) px[y * groesse + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      return Bitmap.createBitmap(px, groesse, groesse, Bitmap.Config.ARGB_8888);
    } catch (Exception e) {
      return null;
    }
  }

  // ---------- Overlay (Spieler) ----------

  void overlayZeigen(View v) {
    // Only one overlay exists at a time; an existing one is closed first, which also ends the
    // player.
    if (overlay != null) overlaySchliessen();
    overlay = v;
    wurzel.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  void overlaySchliessen() {
    // The player is ended before its view is removed; focus then returns to the first list row so
    // the remote keeps a target.
    if (spieler != null) spieler.ende();
    if (overlay != null) wurzel.removeView(overlay);
    overlay = null;
    if (liste.getChildCount() > 0) liste.getChildAt(0).requestFocus();
  }

  // ---------- Orte und lokale Ordner ----------

  File intern() { return Environment.getExternalStorageDirectory(); }

  void zeigeOrte() {
    // Clearing both location fields marks the places screen for onBackPressed and neuZeichnen.
    ordner = null;
    netzServer = null;
    leeren(t("Orte", "Places"));
    // Set after leeren, which clears the tag; onBackPressed treats "orte" as the top level.
    liste.setTag("orte");
    zeile(new Symbol("💾", Symbol.SPEICHER, null), t("Interner Speicher", "Internal storage"),
        new Runnable() { @Override public void run() { zeigeOrdner(intern()); } }, null);
    // One row per saved server: a click opens its start path, long press or MENU opens
    // serverMenue.
    for (final Netz.Server sv : serverListe()) {
      zeile(new Symbol("🖧", Symbol.NETZ, null), sv.titel() + "  ·  " + sv.artName(),
          new Runnable() { @Override public void run() { zeigeNetz(sv, sv.pfad); } },
          new Runnable() { @Override public void run() { serverMenue(sv); } });
    }
    zeile(new Symbol("➕", Symbol.CLOUD, null), t("Server hinzufügen", "Add server"),
        new Runnable() { @Override public void run() { serverDialog(null, null); } }, null);
    zeile(new Symbol("🔎", Symbol.NETZ, null), t("Im Netz suchen", "Search the network"),
        new Runnable() { @Override public void run() { netzSuchen(); } }, null);
    zeile(new Symbol("💻", Symbol.WERKZEUG, null), t("Zugriff vom PC", "Access from a PC"),
        new Runnable() { @Override public void run() { pcZugriff(); } }, null);
    zeile(new Symbol("⚙", Symbol.HILFE, null), t("Einstellungen", "Settings"),
        new Runnable() { @Override public void run() { einstellungen(); } }, null);
    // Count of active links from the shared LinkServer; the line appears only when it is above
    // zero and cannot take focus.
    int n = links.anzahl();
    if (n > 0) liste.addView(text("🔗 " + t("Aktive Links: ", "Active links: ") + n, 16, d.text2));
    // Child 0 is the internal storage row, which is always added above, so focus always has a
    // target here.
    liste.getChildAt(0).requestFocus();
  }

  void zeigeOrdner(final File f) {
    netzServer = null;
    ordner = f;
    leeren(f.getAbsolutePath());
    final File[] inhalt = LinkServer.sortiert(f);
    // In save mode a Save here row comes first: it creates an empty file named speicherName in
    // this folder and returns its content URI with read and write grants.
    if (waehlModus == 2) zeile(new Symbol("💾", Symbol.SPEICHER, null), t("Hier speichern", "Save here"), new Runnable() {
      @Override public void run() {
        File neu = new File(f, speicherName);
        try {
          // An existing file of the same name is kept as it is; only an IOException stops the URI
          // from being returned.
          neu.createNewFile();
        } catch (IOException e) {
          meldung(fehlerText(e));
          return;
        }
        waehlen(DateiAnbieter.uri(neu), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
    }, null);
    if (inhalt.length == 0) liste.addView(text(t("Leerer Ordner", "Empty folder"), 18, d.text2));
    for (final File k : inhalt) {
      // Folders open in place; files are returned in choose mode (1) and opened otherwise; only
      // files get a long-press menu.
      zeile(Symbol.fuerDatei(k.getName(), k.isDirectory()), k.getName(), new Runnable() {
        @Override public void run() {
          if (k.isDirectory()) zeigeOrdner(k);
          else if (waehlModus == 1) waehlen(DateiAnbieter.uri(k), Intent.FLAG_GRANT_READ_URI_PERMISSION);
          else dateiOeffnen(k);
        }
      }, k.isDirectory() ? null : new Runnable() { @Override public void run() { dateiMenue(k); } });
    }
    if (liste.getChildCount() > 0) liste.getChildAt(0).requestFocus();
  }

  /** Video und Musik im Spieler (mit den Dateien gleicher Art im Ordner), sonst eine andere App. */
  void dateiOeffnen(File f) {
    // Only the arts video and musik go to the built-in player; every other file is handed to
    // another app without a chooser.
    String art = Symbol.art(f.getName());
    if (!art.equals("video") && !art.equals("musik")) { extern(f, false); return; }
    List<File> gleiche = new ArrayList<>();
    // The playlist holds only files of the same art from the parent folder in listing order, and
    // indexOf starts the player on the chosen file.
    for (File k : LinkServer.sortiert(f.getParentFile()))
      if (k.isFile() && Symbol.art(k.getName()).equals(art)) gleiche.add(k);
    new Abspieler(this, gleiche, gleiche.indexOf(f), art.equals("video")).zeigen();
  }

  void dateiMenue(final File f) {
    List<String> l = new ArrayList<>();
    List<Runnable> r = new ArrayList<>();
    l.add("▶ " + t("Öffnen", "Open"));
    r.add(new Runnable() { @Override public void run() { dateiOeffnen(f); } });
    l.add("🧭 " + t("Mit anderer App", "With another app"));
    r.add(new Runnable() { @Override public void run() { extern(f, true); } });
    l.add("🔗 " + t("Link freigeben", "Share link"));
    r.add(new Runnable() { @Override public void run() { linkFreigeben(f, null, null); } });
    menuePopup(f.getName(), l, r);
  }

  /** Gibt die gewaehlte Datei an die App zurueck, die Waehlen gestartet hat. */
  void waehlen(Uri uri, int rechte) {
    // Ends this activity with RESULT_OK, the URI and the given grant flags, so the file reaches
    // the app that started this window for a result.
    Intent i = new Intent();
    i.setData(uri);
    i.addFlags(rechte);
    setResult(RESULT_OK, i);
    finish();
  }

  /** Mit einer anderen App ansehen; auswahl = immer ueber die App-Auswahl. */
  void extern(File f, boolean auswahl) {
    // The file goes out as a DateiAnbieter URI with the MIME type of its name, so the receiving
    // app reads it through that provider.
    ansehen(DateiAnbieter.uri(f), DateiAnbieter.mime(f.getName()), auswahl);
  }

  void ansehen(Uri uri, String mime, boolean auswahl) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(uri, mime);
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // resolveActivity returns null when no app handles this URI and type; a toast is shown instead
    // of starting an activity nobody can take.
    if (i.resolveActivity(getPackageManager()) == null) {
      meldung(t("Keine App kann diese Datei öffnen", "No app can open this file"));
      return;
    }
    // auswahl forces the chooser even when a default app exists.
    startActivity(auswahl ? Intent.createChooser(i, t("Öffnen mit", "Open with")) : i);
  }

  /** Bild verkleinert laden (laengste Seite hoechstens etwa 1024 Pixel). */
  Bitmap bildLaden(File f) {
    BitmapFactory.Options o = new BitmapFactory.Options();
    // The first pass reads only the dimensions; the second decodes with the sample factor from
    // probe.
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    o.inSampleSize = probe(o);
    o.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
  }

  static int probe(BitmapFactory.Options o) {
    int s = 1;
    while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= 1024) s *= 2;
    return s;
  }

  // ---------- Server ----------

  /** Offene Verbindung je Server-Id; nach einem Fehler mit verbindungWeg verwerfen. */
  Netz.Verbindung verbindung(Netz.Server s) throws IOException {
    // The lock covers lookup and opening, so two threads asking for the same server share one
    // connection; others wait while Netz.oeffnen runs.
    synchronized (verbindungen) {
      Netz.Verbindung v = verbindungen.get(s.id);
      if (v == null) {
        // An IOException from Netz.oeffnen leaves before put, so a failed open is never cached.
        v = Netz.oeffnen(s);
        verbindungen.put(s.id, v);
      }
      return v;
    }
  }

  /** Verwirft die Verbindung des Servers; geschlossen wird sie im Hintergrund (Netzverkehr). */
  void verbindungWeg(String id) {
    final Netz.Verbindung v;
    // Only the removal needs the lock; an unknown id removes nothing and schedules no close.
    synchronized (verbindungen) { v = verbindungen.remove(id); }
    if (v != null) lesen.execute(new Runnable() { @Override public void run() { v.schliessen(); } });
  }

  /** Bild vom Server, verkleinert; eine eigene Verbindung, wenn die offene nur einen Vorgang kann. */
  Bitmap netzBild(Eintrag e) throws IOException {
    Netz.Verbindung v = verbindung(e.server);
    // When the cached connection handles only one transfer at a time, a separate connection is
    // opened and closed in finally, leaving the cached one free.
    boolean eigene = v.eineUebertragung();
    if (eigene) v = Netz.oeffnen(e.server);
    try {
      // The file is read from offset 0 into a byte array via Lizenz.lesen and then decoded twice
      // from memory with the same sampling as bildLaden.
      byte[] b = Lizenz.lesen(v.lesen(e.netz.pfad, 0));
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(b, 0, b.length, o);
      o.inSampleSize = probe(o);
      o.inJustDecodeBounds = false;
      return BitmapFactory.decodeByteArray(b, 0, b.length, o);
    } finally {
      if (eigene) v.schliessen();
    }
  }

  void netzStreamen(Netz.Server s, Netz.Eintrag e, boolean auswahl) {
    // streamFreigeben returns a URL served by the link server, or null when that server could not
    // start; the URL then goes to another app with the MIME type of the entry's name.
    String url = links.streamFreigeben(s, e);
    if (url == null) { meldung(t("Der Link-Server konnte nicht starten", "The link server could not start")); return; }
    ansehen(Uri.parse(url), DateiAnbieter.mime(e.name), auswahl);
  }

  /**
   * An absent key parses as "[]", the empty list.
   */
  List<Netz.Server> serverListe() { return Netz.laden(ep.getString("server", "[]")); }

  void serverSichern(List<Netz.Server> l) { ep.edit().putString("server", Netz.speichern(l)).apply(); }

  /** Ersetzt den Server gleicher Id oder haengt ihn an; null entfernt id. */
  void serverAendern(String id, Netz.Server neu) {
    // Keeps the order: the removed entry's index i is reused for the replacement, e.g. replacing
    // the second of three servers puts the new one back at index 1; an unknown id leaves i at the
    // size, so the server is appended. The cached connection for id is dropped in every case.
    List<Netz.Server> l = serverListe();
    int i = 0;
    while (i < l.size() && !l.get(i).id.equals(id)) i++;
    if (i < l.size()) l.remove(i);
    if (neu != null) l.add(Math.min(i, l.size()), neu);
    serverSichern(l);
    verbindungWeg(id);
  }

  /** Fehlertext einer Ausnahme, wie er kommt. */
  static String fehlerText(Exception e) { return e.getMessage() != null ? e.getMessage() : e.toString(); }

  void serverMenue(final Netz.Server s) {
    List<String> l = new ArrayList<>();
    List<Runnable> r = new ArrayList<>();
    l.add("✎ " + t("Bearbeiten", "Edit"));
    r.add(new Runnable() { @Override public void run() { serverDialog(s, null); } });
    l.add("⇄ " + t("Verbindung prüfen", "Check connection"));
    r.add(new Runnable() { @Override public void run() {
      lesen.execute(new Runnable() { @Override public void run() {
        // The reachability check runs on the pool; its result text appears in a popup on the main
        // thread.
        final String r = Netz.erreichbar(s);
        ui.post(new Runnable() { @Override public void run() { hinweis(s.titel(), r); } });
      } });
    } });
    l.add("✖ " + t("Entfernen", "Remove"));
    // Removing a server also drops its cached connection and redraws the places list at once.
    r.add(new Runnable() { @Override public void run() { serverAendern(s.id, null); zeigeOrte(); } });
    menuePopup(s.titel() + "  ·  " + s.artName(), l, r);
  }

  Dialog hinweis(String titel, String text) {
    // The single OK button with a null action only closes the popup; the dialog is returned so
    // callers such as netzSuchen can close it themselves.
    return popup(titel, text(text, 18, d.text), new String[]{"OK"}, new Runnable[]{null});
  }

  EditText feld(LinearLayout form, String hinweis, String wert) {
    EditText e = new EditText(this);
    e.setHint(hinweis);
    e.setText(wert);
    e.setSingleLine(true);
    e.setTextColor(d.text);
    e.setHintTextColor(d.text2);
    // Fixed 520 dp width for every form field.
    form.addView(e, new LinearLayout.LayoutParams(dp(520), LinearLayout.LayoutParams.WRAP_CONTENT));
    return e;
  }

  /** Dialog zum Anlegen oder Bearbeiten; vorlage fuellt einen neuen Server vor (Netzsuche). */
  void serverDialog(final Netz.Server alt, Netz.Server vorlage) {
    // Editing changes the stored server object itself; new entries start from the network-search
    // vorlage or from a fresh Netz.Server.
    final Netz.Server s = alt != null ? alt : vorlage != null ? vorlage : new Netz.Server();
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    final TextView artKnopf = knopf("", null);
    artKnopf.setText(t("Art", "Type") + ": " + s.artName());
    artKnopf.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      // Cycles through Netz.ARTEN with a wrapping index; an art not in the list gives -1 and so
      // starts at the first entry.
      int i = java.util.Arrays.asList(Netz.ARTEN).indexOf(s.art);
      s.art = Netz.ARTEN[(i + 1) % Netz.ARTEN.length];
      artKnopf.setText(t("Art", "Type") + ": " + s.artName());
    } });
    form.addView(artKnopf);
    final EditText name = feld(form, t("Name", "Name"), s.name);
    final EditText host = feld(form, t("Host oder Adresse", "Host or address"), s.host);
    // A port of 0 or less shows as empty, meaning the default; saving turns an empty or
    // non-numeric entry back into 0.
    final EditText port = feld(form, t("Port (leer = Standard)", "Port (empty = default)"), s.port > 0 ? "" + s.port : "");
    port.setInputType(InputType.TYPE_CLASS_NUMBER);
    final EditText benutzer = feld(form, t("Benutzer", "User"), s.benutzer);
    final EditText passwort = feld(form, t("Passwort", "Password"), s.passwort);
    passwort.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    final EditText domaene = feld(form, t("Domäne", "Domain"), s.domaene);
    final EditText pfad = feld(form, t("Startpfad", "Start path"), s.pfad);
    final android.widget.CheckBox gast = new android.widget.CheckBox(this);
    gast.setText(t("Gast", "Guest"));
    gast.setTextColor(d.text);
    gast.setChecked(s.gast);
    form.addView(gast);
    final Runnable uebernehmen = new Runnable() { @Override public void run() {
      s.name = name.getText().toString().trim();
      s.host = host.getText().toString().trim();
      try { s.port = Integer.parseInt(port.getText().toString().trim()); } catch (NumberFormatException e) { s.port = 0; }
      s.benutzer = benutzer.getText().toString().trim();
      // The password is kept exactly as typed, while the other text fields are trimmed.
      s.passwort = passwort.getText().toString();
      s.domaene = domaene.getText().toString().trim();
      // An empty start path becomes "/".
      s.pfad = pfad.getText().toString().trim().isEmpty() ? "/" : pfad.getText().toString().trim();
      s.gast = gast.isChecked();
    } };
    final Runnable speichern = new Runnable() { @Override public void run() {
      uebernehmen.run();
      // Only the "nc" art with a user name is checked before saving; every other server is stored
      // and the places list shown at once.
      if (!s.art.equals("nc") || s.benutzer.isEmpty()) { serverAendern(s.id, s); zeigeOrte(); return; }
      // Nextcloud mit Benutzer und Passwort: erst die Anmeldung pruefen
      lesen.execute(new Runnable() { @Override public void run() {
        try {
          // The check runs on the pool: the base address found by ncFinden replaces host and the
          // user id is stored in domaene; any failure shows its text and saves nothing.
          String basis = Netz.ncFinden(s.host);
          String id = Netz.ncBenutzerId(basis, s.benutzer, s.passwort);
          s.host = basis;
          s.domaene = id;
          ui.post(new Runnable() { @Override public void run() { serverAendern(s.id, s); zeigeOrte(); } });
        } catch (final Exception e) {
          ui.post(new Runnable() { @Override public void run() { hinweis("Nextcloud", fehlerText(e)); } });
        }
      } });
    } };
    List<String> k = new ArrayList<>();
    List<Runnable> a = new ArrayList<>();
    k.add(t("Speichern", "Save"));
    a.add(speichern);
    k.add(t("Anmelden per QR-Code", "Sign in via QR code"));
    a.add(new Runnable() { @Override public void run() {
      // The form is applied first so the host typed so far is used; only the "nc" art supports the
      // QR sign-in.
      uebernehmen.run();
      if (s.art.equals("nc")) ncQrAnmelden(s); else hinweis("Nextcloud", t("Nur für Nextcloud", "Only for Nextcloud"));
    } });
    k.add(t("Abbrechen", "Cancel"));
    a.add(null);
    ScrollView sv = new ScrollView(this);
    sv.addView(form);
    popup(t("Server", "Server"), sv, k.toArray(new String[0]), a.toArray(new Runnable[0]), false);
  }

  /** Nextcloud-Anmeldung per QR-Code: Login-Flow v2, alle 2 s abfragen, solange das Popup offen ist. */
  void ncQrAnmelden(final Netz.Server s) {
    // Starts the flow on the pool: flow[0] is shown as QR code, flow[1] and flow[2] are passed to
    // every poll.
    lesen.execute(new Runnable() { @Override public void run() {
      try {
        final String basis = Netz.ncFinden(s.host);
        final String[] flow = Netz.ncAnmeldungStarten(basis);
        ui.post(new Runnable() { @Override public void run() {
          final Dialog dlg = qrPopup("Nextcloud", flow[0],
              t("Mit dem Handy scannen und anmelden", "Scan with your phone and sign in"),
              new String[]{t("Abbrechen", "Cancel")}, new Runnable[]{null});
          // The first poll runs 2 s after the popup opens; each poll first checks that the popup
          // is still showing, so closing it ends the loop.
          ui.postDelayed(new Runnable() { @Override public void run() {
            if (!dlg.isShowing()) return;
            // nochmal is this poll runnable itself, posted again after 2 s as long as
            // ncAnmeldungAbfragen returns null.
            final Runnable nochmal = this;
            lesen.execute(new Runnable() { @Override public void run() {
              try {
                String[] r = Netz.ncAnmeldungAbfragen(flow[1], flow[2]);
                if (r == null) { ui.postDelayed(nochmal, 2000); return; }
                // The user id is fetched before any field of s changes, so a failure leaves the
                // server untouched; r supplies address, user and password in that order.
                s.domaene = Netz.ncBenutzerId(r[0], r[1], r[2]);
                s.art = "nc";
                s.host = r[0];
                s.benutzer = r[1];
                s.passwort = r[2];
                // On the main thread the popup is closed first, then the server saved and the
                // places list shown.
                ui.post(new Runnable() { @Override public void run() {
                  dlg.dismiss();
                  serverAendern(s.id, s);
                  zeigeOrte();
                } });
              } catch (final Exception e) {
                ui.post(new Runnable() { @Override public void run() { dlg.dismiss(); hinweis("Nextcloud", fehlerText(e)); } });
              }
            } });
          } }, 2000);
        } });
      } catch (final Exception e) {
        ui.post(new Runnable() { @Override public void run() { hinweis("Nextcloud", fehlerText(e)); } });
      }
    } });
  }

  /** Ordner auf einem Server: liest im Hintergrund, zeigt das Ergebnis, wenn der Ordner noch gilt. */
  void zeigeNetz(final Netz.Server s, final String pfad) {
    // The location is set before loading so the background result can tell whether it is still
    // wanted.
    ordner = null;
    netzServer = s;
    netzPfad = pfad;
    leeren(s.titel() + ":" + pfad);
    liste.addView(text(t("Lädt …", "Loading …"), 18, d.text2));
    lesen.execute(new Runnable() { @Override public void run() {
      List<Netz.Eintrag> l = null;
      String fehler = null;
      try {
        // The listing is copied so the main thread can sort it.
        l = new ArrayList<>(verbindung(s).liste(pfad));
      } catch (Exception e) {
        // Any failure drops the cached connection so the next attempt opens a new one.
        verbindungWeg(s.id);
        fehler = fehlerText(e);
      }
      final List<Netz.Eintrag> inhalt = l;
      final String f = fehler;
      ui.post(new Runnable() { @Override public void run() {
        // Drops the result when another server or path has been opened meanwhile; the server is
        // compared by identity, so only the very object passed in counts.
        if (netzServer != s || !pfad.equals(netzPfad)) return;
        liste.removeAllViews();
        if (f != null) { liste.addView(text(f, 18, d.gefahr)); return; }
        // Folders come before files, then names are compared ignoring case, e.g. folder Z before
        // file a.txt.
        java.util.Collections.sort(inhalt, new java.util.Comparator<Netz.Eintrag>() {
          @Override public int compare(Netz.Eintrag a, Netz.Eintrag b) {
            if (a.ordner != b.ordner) return a.ordner ? -1 : 1;
            return a.name.compareToIgnoreCase(b.name);
          }
        });
        if (waehlModus == 2) zeile(new Symbol("💾", Symbol.SPEICHER, null), t("Hier speichern", "Save here"), new Runnable() {
          @Override public void run() {
            // Save here on a server returns a NetzAnbieter URI for speicherName in this folder
            // with write permission only; no file is created at this point.
            waehlen(NetzAnbieter.uri(s.id, Netz.verbinden(pfad, speicherName)), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          }
        }, null);
        if (inhalt.isEmpty()) liste.addView(text(t("Leerer Ordner", "Empty folder"), 18, d.text2));
        for (final Netz.Eintrag e : inhalt) {
          zeile(Symbol.fuerDatei(e.name, e.ordner), e.name, new Runnable() { @Override public void run() {
            if (e.ordner) zeigeNetz(s, e.pfad);
            else if (waehlModus == 1) waehlen(NetzAnbieter.uri(s.id, e.pfad), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            else netzOeffnen(s, e, inhalt);
          } }, new Runnable() { @Override public void run() { netzMenue(s, e, inhalt); } });
        }
        if (liste.getChildCount() > 0) liste.getChildAt(0).requestFocus();
      } });
    } });
  }

  /**
   * Mirrors dateiOeffnen for server entries: non-media files are streamed to another app, media
   * builds a playlist from the already sorted listing.
   */
  void netzOeffnen(Netz.Server s, Netz.Eintrag e, List<Netz.Eintrag> ordnerInhalt) {
    String art = Symbol.art(e.name);
    if (!art.equals("video") && !art.equals("musik")) { netzStreamen(s, e, false); return; }
    List<Eintrag> gleiche = new ArrayList<>();
    int start = 0;
    for (Netz.Eintrag k : ordnerInhalt) {
      if (k.ordner || !Symbol.art(k.name).equals(art)) continue;
      // Identity against the tapped entry gives the start in the filtered playlist, e.g. [folder,
      // a.mp4, b.mp3, c.mp4] with c tapped gives [a, c] and start 1.
      if (k == e) start = gleiche.size();
      Eintrag x = new Eintrag();
      x.server = s;
      x.netz = k;
      gleiche.add(x);
    }
    new Abspieler(this, gleiche, start, art.equals("video")).zeigen();
  }

  /** Arbeit an einem Server im Hintergrund; danach wird der Ordner neu gelesen oder der Fehler gezeigt. */
  interface NetzArbeit { String tun(Netz.Verbindung v) throws Exception; }

  /**
   * The work runs on the pool with the cached connection; a non-null text or an error message is
   * shown, failures also drop the connection, and the folder is reloaded if that server is still
   * open.
   */
  void netzTun(final Netz.Server s, final NetzArbeit arbeit) {
    lesen.execute(new Runnable() { @Override public void run() {
      String r;
      boolean ok = true;
      try {
        r = arbeit.tun(verbindung(s));
      } catch (Exception e) {
        verbindungWeg(s.id);
        r = fehlerText(e);
        ok = false;
      }
      final String text = r;
      final boolean gut = ok;
      ui.post(new Runnable() { @Override public void run() {
        // Error results carry a warning sign in the title.
        if (text != null) hinweis(gut ? s.titel() : "⚠ " + s.titel(), text);
        // Reloads netzPfad, the path shown now, which may differ from the folder the work started
        // in.
        if (netzServer == s) zeigeNetz(s, netzPfad);
      } });
    } });
  }

  void netzMenue(final Netz.Server s, final Netz.Eintrag e, final List<Netz.Eintrag> inhalt) {
    List<String> l = new ArrayList<>();
    List<Runnable> r = new ArrayList<>();
    l.add("▶ " + t("Öffnen", "Open"));
    r.add(new Runnable() { @Override public void run() {
      if (e.ordner) zeigeNetz(s, e.pfad); else netzOeffnen(s, e, inhalt);
    } });
    // Folders get open, rename, delete, info and the folder menu; links and other apps apply to
    // files only.
    if (!e.ordner) {
      l.add("🧭 " + t("Mit anderer App", "With another app"));
      r.add(new Runnable() { @Override public void run() { netzStreamen(s, e, true); } });
      l.add("🔗 " + t("Link freigeben", "Share link"));
      r.add(new Runnable() { @Override public void run() { linkFreigeben(null, s, e); } });
    }
    l.add("✎ " + t("Umbenennen", "Rename"));
    r.add(new Runnable() { @Override public void run() {
      final EditText neu = new EditText(Haupt.this);
      neu.setText(e.name);
      neu.setSingleLine(true);
      neu.setTextColor(d.text);
      popup(t("Umbenennen", "Rename"), neu, new String[]{"OK", t("Abbrechen", "Cancel")}, new Runnable[]{
          new Runnable() { @Override public void run() {
            // The new path is the old parent joined with the trimmed name, so renaming never moves
            // the entry into another folder.
            final String nach = Netz.verbinden(Netz.eltern(e.pfad), neu.getText().toString().trim());
            netzTun(s, new NetzArbeit() { @Override public String tun(Netz.Verbindung v) throws Exception {
              v.umbenennen(e.pfad, nach);
              return null;
            } });
          } }, null});
    } });
    l.add("🗑 " + t("Löschen", "Delete"));
    r.add(new Runnable() { @Override public void run() {
      popup(t("Löschen?", "Delete?"), text(e.name, 18, d.text), new String[]{t("Löschen", "Delete"), t("Abbrechen", "Cancel")},
          new Runnable[]{new Runnable() { @Override public void run() {
            netzTun(s, new NetzArbeit() { @Override public String tun(Netz.Verbindung v) throws Exception {
              v.loeschenRekursiv(e);
              return null;
            } });
          } }, null});
    } });
    l.add("ℹ " + t("Info", "Info"));
    r.add(new Runnable() { @Override public void run() {
      netzTun(s, new NetzArbeit() { @Override public String tun(Netz.Verbindung v) throws Exception {
        Netz.Eintrag i = v.info(e.pfad);
        // Info text: the name, then Folder or the formatted size, then date and time only when
        // zeit is positive.
        return i.name + "\n" + (i.ordner ? t("Ordner", "Folder") : LinkServer.groesse(i.groesse)) + "\n"
            + (i.zeit > 0 ? java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(i.zeit)) : "");
      } });
    } });
    // The current folder's entries are appended, so the item menu also offers a new folder.
    ordnerMenue(l, r);
    menuePopup(e.name, l, r);
  }

  /** Eintraege des Ordnermenues (MENU-Taste in einem Server-Ordner). */
  void ordnerMenue(List<String> l, List<Runnable> r) {
    // Server and path are captured when the menu is built, so the new folder goes into the folder
    // shown at that moment.
    final Netz.Server s = netzServer;
    final String pfad = netzPfad;
    l.add("📁 " + t("Neuer Ordner", "New folder"));
    r.add(new Runnable() { @Override public void run() {
      final EditText name = new EditText(Haupt.this);
      name.setSingleLine(true);
      name.setTextColor(d.text);
      name.setHint(t("Name", "Name"));
      popup(t("Neuer Ordner", "New folder"), name, new String[]{"OK", t("Abbrechen", "Cancel")}, new Runnable[]{
          new Runnable() { @Override public void run() {
            final String neu = Netz.verbinden(pfad, name.getText().toString().trim());
            netzTun(s, new NetzArbeit() { @Override public String tun(Netz.Verbindung v) throws Exception {
              v.ordnerAnlegen(neu);
              return null;
            } });
          } }, null});
    } });
  }

  /** Sucht im /24 der eigenen Adresse nach Diensten auf den Standard-Ports. */
  void netzSuchen() {
    // Expects a dotted address: the prefix keeps everything up to the last dot, e.g. A.B.C.D gives
    // A.B.C., and hosts 1 to 254 are probed.
    final String eigene = LinkServer.adresse();
    final String netz = eigene.substring(0, eigene.lastIndexOf('.') + 1);
    final Dialog warten = hinweis(t("Im Netz suchen", "Search the network"), t("Suche in ", "Searching ") + netz + "0/24 …");
    lesen.execute(new Runnable() { @Override public void run() {
      final List<Netz.Fund> funde = new ArrayList<>();
      // 32 threads probe hosts in parallel; the wait is capped at 2 minutes, after which the finds
      // collected so far are sorted and shown.
      java.util.concurrent.ExecutorService pool = Executors.newFixedThreadPool(32);
      for (int i = 1; i < 255; i++) {
        final String ip = netz + i;
        pool.execute(new Runnable() { @Override public void run() {
          // Host 1 of the same network is passed to every probe as the router address.
          Netz.Fund f = fund(ip, netz + "1");
          // The probe threads share funde, so each addition synchronizes on it.
          if (f != null) synchronized (funde) { funde.add(f); }
        } });
      }
      pool.shutdown();
      try { pool.awaitTermination(2, java.util.concurrent.TimeUnit.MINUTES); } catch (InterruptedException e) { /* */ }
      java.util.Collections.sort(funde, new java.util.Comparator<Netz.Fund>() {
        @Override public int compare(Netz.Fund a, Netz.Fund b) {
          // Sorts by the last part as a number, so host 9 comes before host 10.
          return Integer.parseInt(a.ip.substring(netz.length())) - Integer.parseInt(b.ip.substring(netz.length()));
        }
      });
      ui.post(new Runnable() { @Override public void run() { warten.dismiss(); funde(funde); } });
    } });
  }

  /** Prueft die Standard-Ports einer Adresse; null, wenn nichts antwortet. */
  static Netz.Fund fund(String ip, String router) {
    // Ports are checked in the order of arten, index i pairing each port with its art; a host with
    // no open port gives null. HTTPS is checked first, so f.nc holds the https base when both
    // answer.
    String[] arten = {"smb", "ftp", "sftp", "dav", "davs"};
    int[] ports = {445, 21, 22, 80, 443};
    Netz.Fund f = new Netz.Fund();
    f.ip = ip;
    for (int i = 0; i < ports.length; i++) if (Netz.offen(ip, ports[i])) f.arten.add(arten[i]);
    if (f.arten.isEmpty()) return null;
    if (f.arten.contains("davs") && Netz.istNextcloud("https://" + ip, true)) f.nc = "https://" + ip;
    else if (f.arten.contains("dav") && Netz.istNextcloud("http://" + ip, true)) f.nc = "http://" + ip;
    f.name = Netz.geraeteName(ip, router);
    return f;
  }

  void funde(List<Netz.Fund> funde) {
    List<String> l = new ArrayList<>();
    List<Runnable> r = new ArrayList<>();
    for (final Netz.Fund f : funde) {
      // The label starts with Nextcloud when f.nc is set, then lists each open art's display name
      // taken from a throwaway Netz.Server.
      StringBuilder arten = new StringBuilder(f.nc.isEmpty() ? "" : "Nextcloud");
      for (String a : f.arten) {
        Netz.Server x = new Netz.Server();
        x.art = a;
        arten.append(arten.length() > 0 ? ", " : "").append(x.artName());
      }
      l.add((f.name.isEmpty() ? f.ip : f.name + " (" + f.ip + ")") + "  ·  " + arten);
      r.add(new Runnable() { @Override public void run() {
        Netz.Server s = new Netz.Server();
        // Prefills the "nc" art and base URL when one was found, otherwise the first open art and
        // the bare IP; the user completes the rest in serverDialog.
        s.art = f.nc.isEmpty() ? f.arten.get(0) : "nc";
        s.host = f.nc.isEmpty() ? f.ip : f.nc;
        s.name = f.name;
        serverDialog(null, s);
      } });
    }
    // An empty result still shows one entry with a null action, which only closes the menu.
    if (l.isEmpty()) { l.add(t("Nichts gefunden", "Nothing found")); r.add(null); }
    menuePopup(t("Gefunden", "Found"), l, r);
  }

  // ---------- Links und Zugriff vom PC ----------

  /** Link fuer eine lokale Datei (mit optionalem Passwort) oder eine Datei auf einem Server. */
  void linkFreigeben(final File f, final Netz.Server s, final Netz.Eintrag e) {
    final String name = f != null ? f.getName() : e.name;
    final EditText pw = new EditText(this);
    pw.setHint(t("Passwort (optional)", "Password (optional)"));
    pw.setSingleLine(true);
    pw.setTextColor(d.text);
    pw.setHintTextColor(d.text2);
    // Durations in ms: 3,600,000 is 1 hour, 86,400,000 is 1 day, seven times that 7 days; button i
    // uses dauer[i], and the fourth button cancels with a null action.
    final long[] dauer = {3600000L, 86400000L, 7 * 86400000L};
    String[] k = {t("1 Stunde", "1 hour"), t("1 Tag", "1 day"), t("7 Tage", "7 days"), t("Abbrechen", "Cancel")};
    Runnable[] a = new Runnable[4];
    for (int i = 0; i < 3; i++) {
      final long ms = dauer[i];
      a[i] = new Runnable() { @Override public void run() {
        String passwort = pw.getText().toString();
        // The password applies only to local files; server entries are shared through
        // netzFreigeben without one.
        String url = f != null ? links.freigeben(f, ms, passwort) : links.netzFreigeben(s, e, ms);
        if (url == null) { meldung(t("Der Link-Server konnte nicht starten", "The link server could not start")); return; }
        qrPopup(name, url, f != null && !passwort.isEmpty() ? t("Passwort: ", "Password: ") + passwort : null,
            new String[]{"OK"}, new Runnable[]{null});
      } };
    }
    // Local files show the password field, server entries only the question.
    popup(t("Link freigeben: ", "Share link: ") + name, f != null ? pw : text(t("Wie lange?", "How long?"), 18, d.text), k, a, false);
  }

  void pcZugriff() {
    // Starts PC access rooted at internal storage; each received file is reported by posting to
    // the main thread, which refreshes the open local folder and shows a toast.
    String url = links.pcStarten(intern(), new LinkServer.Empfang() {
      @Override public void empfangen(final File datei) {
        ui.post(new Runnable() { @Override public void run() {
          if (ordner != null) zeigeOrdner(ordner);
          meldung(t("Empfangen: ", "Received: ") + datei.getName());
        } });
      }
    });
    if (url == null) { meldung(t("Der Link-Server konnte nicht starten", "The link server could not start")); return; }
    // Stop ends PC access; Close only hides the popup and leaves it running.
    qrPopup(t("Zugriff vom PC", "Access from a PC"), url, t("Passwort: ", "Password: ") + links.pcPasswort,
        new String[]{t("Beenden", "Stop"), t("Schließen", "Close")},
        new Runnable[]{new Runnable() { @Override public void run() { links.pcStoppen(); } }, null});
  }

  // ---------- Einstellungen ----------

  void einstellungen() {
    List<String> l = new ArrayList<>();
    List<Runnable> r = new ArrayList<>();
    l.add("🎨 Design: " + (de ? d.name : d.nameEn));
    r.add(new Runnable() { @Override public void run() { designWaehlen(); } });
    // Symbol.STIL indexes the style name arrays.
    l.add("🖼 " + t("Symbole: ", "Symbols: ") + (de ? Symbol.STIL_DE : Symbol.STIL_EN)[Symbol.STIL]);
    r.add(new Runnable() { @Override public void run() { stilWaehlen(); } });
    l.add("🌐 " + t("Adresse für Links", "Address for links") + ": "
        + (LinkServer.bevorzugt == null ? t("Automatisch", "Automatic") : LinkServer.bevorzugt));
    r.add(new Runnable() { @Override public void run() { adresseWaehlen(true, null); } });
    l.add("🔑 " + t("Lizenz: ", "Licence: ") + lizenz.text(de));
    r.add(new Runnable() { @Override public void run() { zeigeLizenz(); } });
    menuePopup(t("Einstellungen", "Settings"), l, r);
  }

  void designWaehlen() {
    List<String> l = new ArrayList<>();
    List<Runnable> r = new ArrayList<>();
    for (final Design x : Design.ALLE) {
      l.add((x == d ? "● " : "○ ") + (de ? x.name : x.nameEn));
      r.add(new Runnable() { @Override public void run() {
        // Saves the choice, switches the design and updates Symbol's colours before everything is
        // rebuilt.
        ep.edit().putString("design", x.id).apply();
        d = x;
        Symbol.GRUND = d.flaeche;
        Symbol.AKZENT = d.akzent;
        neuZeichnen();
      } });
    }
    menuePopup("Design", l, r);
  }

  void stilWaehlen() {
    List<String> l = new ArrayList<>();
    List<Runnable> r = new ArrayList<>();
    String[] namen = de ? Symbol.STIL_DE : Symbol.STIL_EN;
    for (int i = 0; i < namen.length; i++) {
      final int stil = i;
      l.add((i == Symbol.STIL ? "● " : "○ ") + namen[i]);
      r.add(new Runnable() { @Override public void run() {
        ep.edit().putInt("symbolStil", stil).apply();
        Symbol.STIL = stil;
        neuZeichnen();
      } });
    }
    menuePopup(t("Symbole", "Symbols"), l, r);
  }

  /** Baut das Fenster in den aktuellen Farben neu und zeigt wieder, was gerade offen war. */
  void neuZeichnen() {
    // The location is read first because aufbauen creates new views and the show methods need the
    // folder or server shown before.
    File o = ordner;
    Netz.Server s = netzServer;
    aufbauen();
    if (s != null) zeigeNetz(s, netzPfad);
    else if (o != null) zeigeOrdner(o);
    else folgen();
  }

  // ---------- Lizenz ----------

  void zeigeLizenz() {
    ordner = null;
    netzServer = null;
    leeren(t("Lizenz", "Licence"));
    liste.addView(text(lizenz.text(de), 20, d.text));
    final EditText feld = new EditText(this);
    feld.setHint("GLX-…");
    feld.setSingleLine(true);
    feld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    feld.setTextColor(d.text);
    feld.setHintTextColor(d.text2);
    liste.addView(feld);
    final TextView fehler = text("", 16, d.gefahr);
    // Activation runs on the pool; null from aktivieren means success and switches via folgen,
    // otherwise the returned text appears in red.
    knopfZeile(t("Aktivieren", "Activate"), new Runnable() { @Override public void run() {
      final String schluessel = feld.getText().toString();
      fehler.setText(t("Wird geprüft …", "Checking …"));
      lesen.execute(new Runnable() { @Override public void run() {
        final String r = lizenz.aktivieren(schluessel, de);
        ui.post(new Runnable() { @Override public void run() {
          if (r == null) folgen(); else fehler.setText(r);
        } });
      } });
    } });
    knopfZeile(t("Per Handy eingeben", "Enter by phone"), new Runnable() { @Override public void run() { perHandy(); } });
    // Remove is offered only when a token is stored.
    if (!lizenz.token().isEmpty()) knopfZeile(t("Lizenz entfernen", "Remove licence"), new Runnable() {
      @Override public void run() { lizenz.entfernen(); folgen(); }
    });
    if (kauf != null) knopfZeile(t("Vollversion kaufen", "Buy full version") + " " + kauf.preis(), new Runnable() {
      @Override public void run() { kauf.kaufen(); }
    });
    liste.addView(fehler);
    feld.requestFocus();
  }

  void knopfZeile(String label, Runnable aktion) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(6), 0, dp(6));
    liste.addView(knopf(label, aktion), lp);
  }

  /** Der Fernseher zeigt einen QR-Code; der Schluessel wird am Handy eingetippt. */
  void perHandy() {
    // One-element holder so the callback can reach the dialog, which exists only after the link
    // server has started.
    final Dialog[] dlg = new Dialog[1];
    String url = links.lizenzStarten(new LinkServer.LizenzEmpfang() {
      @Override public String eintragen(String schluessel) {
        // May run before dlg[0] is set, hence the null check; on success the popup closes and
        // folgen switches screens, and the text is returned either way.
        String r = lizenz.aktivieren(schluessel, de);
        if (r == null) ui.post(new Runnable() { @Override public void run() {
          if (dlg[0] != null) dlg[0].dismiss();
          folgen();
        } });
        return r;
      }
    });
    if (url == null) { meldung(t("Der Link-Server konnte nicht starten", "The link server could not start")); return; }
    dlg[0] = qrPopup(t("Lizenz per Handy", "Licence by phone"), url,
        t("Mit dem Handy scannen und den Schlüssel eingeben", "Scan with your phone and enter the key"),
        new String[]{t("Schließen", "Close")}, new Runnable[]{null});
    // Every dismissal, by button, back key or success, stops the licence link server.
    dlg[0].setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
      @Override public void onDismiss(android.content.DialogInterface x) { links.lizenzStoppen(); }
    });
  }

  // ---------- Tasten und Lebenszyklus ----------

  @Override public boolean onKeyDown(int taste, KeyEvent e) {
    // With no overlay, MENU runs the focused row's menu from its tag, or in a server folder opens
    // the folder menu; other keys go to default handling.
    if (taste == KeyEvent.KEYCODE_MENU && overlay == null) {
      View f = getCurrentFocus();
      if (f != null && f.getTag() instanceof Runnable) { ((Runnable) f.getTag()).run(); return true; }
      if (netzServer != null) {
        List<String> l = new ArrayList<>();
        List<Runnable> r = new ArrayList<>();
        ordnerMenue(l, r);
        menuePopup(netzPfad, l, r);
        return true;
      }
    }
    return super.onKeyDown(taste, e);
  }

  @Override public void onBackPressed() {
    // Back closes in order: open popup, overlay, server folder, local folder, another screen, and
    // only then leaves the activity.
    if (offen != null && offen.isShowing()) { offen.dismiss(); return; }
    if (overlay != null) { overlaySchliessen(); return; }
    if (netzServer != null) {
      // At the server's root (empty name) or its start path, back returns to the places; otherwise
      // one level up.
      if (Netz.name(netzPfad).isEmpty() || netzPfad.equals(netzServer.pfad)) zeigeOrte();
      else zeigeNetz(netzServer, Netz.eltern(netzPfad));
      return;
    }
    if (ordner != null) {
      File p = ordner.getParentFile();
      // Internal storage and the file system root count as the top and return to the places.
      if (ordner.equals(intern()) || p == null) zeigeOrte(); else zeigeOrdner(p);
      return;
    }
    // From a screen other than the places with allowed use, back goes to the places; on the
    // licence page without a licence it leaves.
    if (!"orte".equals(liste.getTag()) && lizenz.darf()) { zeigeOrte(); return; }
    super.onBackPressed();
  }

  @Override protected void onPause() {
    super.onPause();
    if (spieler != null) spieler.pause();
    // Pauses every VlcMotor instance, not only the player's.
    VlcMotor.allePause();
  }

  @Override protected void onDestroy() {
    // Stops all VlcMotor playback and the shared link server before the window goes away.
    VlcMotor.alleStoppen();
    links.stoppen();
    super.onDestroy();
  }
}
