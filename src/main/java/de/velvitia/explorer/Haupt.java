package de.velvitia.explorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.ViewGroup;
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
    Netz.Server server;
    Netz.Eintrag netz;
  }

  /** Ein Link-Server pro Prozess. */
  static final LinkServer links = new LinkServer();

  SharedPreferences ep;
  Design d;
  boolean de;
  final Handler ui = new Handler(Looper.getMainLooper());
  /** Hintergrundarbeit: Listen, Server, Lizenz. */
  final Executor lesen = Executors.newCachedThreadPool();
  Lizenz lizenz;
  Kauf kauf;
  Abspieler spieler;
  /** 0 = blaettern, 1 = Datei waehlen, 2 = speichern (von Waehlen gesetzt). */
  int waehlModus;
  String speicherName;

  FrameLayout wurzel;
  LinearLayout liste;
  TextView kopf, unterKopf, pfadText;
  View overlay;
  Dialog offen;
  /** Aktueller lokaler Ordner, null ausserhalb. */
  File ordner;
  final HashMap<String, Netz.Verbindung> verbindungen = new HashMap<>();

  /** Fokus-Look fuer die Fernbedienung: der gewaehlte Knopf waechst leicht. */
  final View.OnFocusChangeListener fokus = new View.OnFocusChangeListener() {
    @Override public void onFocusChange(View v, boolean hat) {
      v.setScaleX(hat ? 1.04f : 1f);
      v.setScaleY(hat ? 1.04f : 1f);
    }
  };

  @Override protected void onCreate(Bundle gespeichert) {
    super.onCreate(gespeichert);
    de = getResources().getConfiguration().getLocales().get(0).getLanguage().equals("de");
    ep = getSharedPreferences("einstellungen", 0);
    d = Design.finde(ep.getString("design", null));
    Symbol.STIL = ep.getInt("symbolStil", 0);
    Symbol.GRUND = d.flaeche;
    Symbol.AKZENT = d.akzent;
    Symbol.AM = getAssets();
    LinkServer.bevorzugt = ep.getString("adresse", null);
    lizenz = new Lizenz(this);
    kauf = Kauf.Laden.neu();
    if (kauf != null) kauf.start(this, lizenz, new Kauf.Rueck() {
      @Override public void stand(boolean gekauft) { lizenz.playGekauft(gekauft); }
      @Override public void meldung(String text) { meldung(text); }
    });
    if (speicherName == null) speicherName = t("Neue Datei", "New file");
    aufbauen();
    folgen();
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
    if (lizenz.darf()) zeigeOrte(); else zeigeLizenz();
  }

  void aufbauen() {
    wurzel = new FrameLayout(this);
    wurzel.setBackgroundColor(d.hg);
    LinearLayout seite = new LinearLayout(this);
    seite.setOrientation(LinearLayout.VERTICAL);
    seite.setPadding(dp(32), dp(20), dp(32), dp(12));
    kopf = text(String.valueOf(getApplicationInfo().loadLabel(getPackageManager())), 26, d.akzent);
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
    seite.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
    wurzel.addView(seite, new FrameLayout.LayoutParams(-1, -1));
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

  int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }

  String t(String deutsch, String englisch) { return de ? deutsch : englisch; }

  int mix(int farbe1, int farbe2, float anteil) { return Symbol.mischen(farbe1, farbe2, anteil); }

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
    s.addState(new int[]{android.R.attr.state_focused}, form(d.auswahl, d.akzent));
    s.addState(new int[]{android.R.attr.state_pressed}, form(d.auswahl, d.akzent));
    s.addState(new int[0], form(an ? d.flaeche2 : d.flaeche, an ? d.akzent : d.linie));
    return s;
  }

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
    TextView z = knopf(titel, klick);
    symbol.setBounds(0, 0, dp(40), dp(40));
    z.setCompoundDrawables(symbol, null, null, null);
    z.setCompoundDrawablePadding(dp(16));
    z.setGravity(Gravity.CENTER_VERTICAL);
    z.setTag(menue);
    if (menue != null) z.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) { menue.run(); return true; }
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.setMargins(0, dp(3), 0, dp(3));
    liste.addView(z, lp);
    return z;
  }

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
    return popup(titel, inhalt, knoepfe, aktionen, knoepfe.length > 3);
  }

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
      final Runnable a = i < aktionen.length ? aktionen[i] : null;
      TextView k = knopf(knoepfe[i], new Runnable() { @Override public void run() {
        dlg.dismiss();
        if (a != null) a.run();
      } });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(senkrecht ? -1 : -2, -2);
      lp.setMargins(0, dp(4), dp(8), dp(4));
      reihe.addView(k, lp);
    }
    if (senkrecht && knoepfe.length > 8) {
      ScrollView sv = new ScrollView(this);
      sv.addView(reihe);
      box.addView(sv, new LinearLayout.LayoutParams(-1, dp(420)));
    } else {
      box.addView(reihe);
    }
    dlg.setContentView(box);
    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    dlg.show();
    offen = dlg;
    if (reihe.getChildCount() > 0) reihe.getChildAt(0).requestFocus();
    return dlg;
  }

  void menuePopup(String titel, List<String> labels, List<Runnable> aktionen) {
    popup(titel, null, labels.toArray(new String[0]), aktionen.toArray(new Runnable[0]), true);
  }

  /** Popup mit QR-Code, dem Link als Text und einer Zeile darunter. */
  Dialog qrPopup(String titel, String url, String zusatz, String[] knoepfe, Runnable[] aktionen) {
    LinearLayout inhalt = new LinearLayout(this);
    inhalt.setOrientation(LinearLayout.VERTICAL);
    inhalt.setGravity(Gravity.CENTER_HORIZONTAL);
    ImageView bild = new ImageView(this);
    bild.setImageBitmap(qr(url, dp(220)));
    inhalt.addView(bild, new LinearLayout.LayoutParams(dp(220), dp(220)));
    inhalt.addView(text(url, 18, d.text));
    if (zusatz != null) inhalt.addView(text(zusatz, 18, d.akzent));
    return popup(titel, inhalt, knoepfe, aktionen);
  }

  /** QR-Code als Bild: dunkle Punkte auf weissem Grund. */
  static Bitmap qr(String text, int groesse) {
    try {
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
    if (overlay != null) overlaySchliessen();
    overlay = v;
    wurzel.addView(v, new FrameLayout.LayoutParams(-1, -1));
  }

  void overlaySchliessen() {
    if (spieler != null) spieler.ende();
    if (overlay != null) wurzel.removeView(overlay);
    overlay = null;
    if (liste.getChildCount() > 0) liste.getChildAt(0).requestFocus();
  }

  // ---------- Orte und lokale Ordner ----------

  File intern() { return Environment.getExternalStorageDirectory(); }

  void zeigeOrte() {
    ordner = null;
    leeren(t("Orte", "Places"));
    liste.setTag("orte");
    zeile(new Symbol("💾", Symbol.SPEICHER, null), t("Interner Speicher", "Internal storage"),
        new Runnable() { @Override public void run() { zeigeOrdner(intern()); } }, null);
    zeile(new Symbol("🔑", Symbol.LIZENZ, null), t("Lizenz", "Licence") + ": " + lizenz.text(de),
        new Runnable() { @Override public void run() { zeigeLizenz(); } }, null);
    liste.getChildAt(0).requestFocus();
  }

  void zeigeOrdner(final File f) {
    ordner = f;
    leeren(f.getAbsolutePath());
    final File[] inhalt = LinkServer.sortiert(f);
    if (inhalt.length == 0) liste.addView(text(t("Leerer Ordner", "Empty folder"), 18, d.text2));
    for (final File k : inhalt) {
      zeile(Symbol.fuerDatei(k.getName(), k.isDirectory()), k.getName(), new Runnable() {
        @Override public void run() {
          if (k.isDirectory()) zeigeOrdner(k); else dateiOeffnen(k);
        }
      }, k.isDirectory() ? null : new Runnable() { @Override public void run() { dateiMenue(k); } });
    }
    if (liste.getChildCount() > 0) liste.getChildAt(0).requestFocus();
  }

  /** Video und Musik im Spieler (mit den Dateien gleicher Art im Ordner), sonst eine andere App. */
  void dateiOeffnen(File f) {
    String art = Symbol.art(f.getName());
    if (!art.equals("video") && !art.equals("musik")) { extern(f, false); return; }
    List<File> gleiche = new ArrayList<>();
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
    menuePopup(f.getName(), l, r);
  }

  /** Mit einer anderen App ansehen; auswahl = immer ueber die App-Auswahl. */
  void extern(File f, boolean auswahl) {
    ansehen(DateiAnbieter.uri(f), DateiAnbieter.mime(f.getName()), auswahl);
  }

  void ansehen(Uri uri, String mime, boolean auswahl) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(uri, mime);
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (i.resolveActivity(getPackageManager()) == null) {
      meldung(t("Keine App kann diese Datei öffnen", "No app can open this file"));
      return;
    }
    startActivity(auswahl ? Intent.createChooser(i, t("Öffnen mit", "Open with")) : i);
  }

  /** Bild verkleinert laden (laengste Seite hoechstens etwa 1024 Pixel). */
  Bitmap bildLaden(File f) {
    BitmapFactory.Options o = new BitmapFactory.Options();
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
    synchronized (verbindungen) {
      Netz.Verbindung v = verbindungen.get(s.id);
      if (v == null) {
        v = Netz.oeffnen(s);
        verbindungen.put(s.id, v);
      }
      return v;
    }
  }

  void verbindungWeg(Netz.Server s) {
    Netz.Verbindung v;
    synchronized (verbindungen) { v = verbindungen.remove(s.id); }
    if (v != null) v.schliessen();
  }

  /** Bild vom Server, verkleinert; eine eigene Verbindung, wenn die offene nur einen Vorgang kann. */
  Bitmap netzBild(Eintrag e) throws IOException {
    Netz.Verbindung v = verbindung(e.server);
    boolean eigene = v.eineUebertragung();
    if (eigene) v = Netz.oeffnen(e.server);
    try {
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
    String url = links.streamFreigeben(s, e);
    if (url == null) { meldung(t("Der Link-Server konnte nicht starten", "The link server could not start")); return; }
    ansehen(Uri.parse(url), DateiAnbieter.mime(e.name), auswahl);
  }

  // ---------- Lizenz ----------

  void zeigeLizenz() {
    ordner = null;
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
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
    lp.setMargins(0, dp(6), 0, dp(6));
    liste.addView(knopf(label, aktion), lp);
  }

  /** Der Fernseher zeigt einen QR-Code; der Schluessel wird am Handy eingetippt. */
  void perHandy() {
    final Dialog[] dlg = new Dialog[1];
    String url = links.lizenzStarten(new LinkServer.LizenzEmpfang() {
      @Override public String eintragen(String schluessel) {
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
    dlg[0].setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
      @Override public void onDismiss(android.content.DialogInterface x) { links.lizenzStoppen(); }
    });
  }

  // ---------- Tasten und Lebenszyklus ----------

  @Override public boolean onKeyDown(int taste, KeyEvent e) {
    if (taste == KeyEvent.KEYCODE_MENU && overlay == null) {
      View f = getCurrentFocus();
      if (f != null && f.getTag() instanceof Runnable) { ((Runnable) f.getTag()).run(); return true; }
    }
    return super.onKeyDown(taste, e);
  }

  @Override public void onBackPressed() {
    if (offen != null && offen.isShowing()) { offen.dismiss(); return; }
    if (overlay != null) { overlaySchliessen(); return; }
    if (ordner != null) {
      File p = ordner.getParentFile();
      if (ordner.equals(intern()) || p == null) zeigeOrte(); else zeigeOrdner(p);
      return;
    }
    if (!"orte".equals(liste.getTag()) && lizenz.darf()) { zeigeOrte(); return; }
    super.onBackPressed();
  }

  @Override protected void onPause() {
    super.onPause();
    if (spieler != null) spieler.pause();
    VlcMotor.allePause();
  }

  @Override protected void onDestroy() {
    VlcMotor.alleStoppen();
    links.stoppen();
    super.onDestroy();
  }
}
