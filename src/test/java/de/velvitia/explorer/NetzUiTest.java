package de.velvitia.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** J6-J10 ueber die Oberflaeche von Haupt, J15 NetzAnbieter, J14 und J11 fuer Server-Dateien. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class NetzUiTest {

    SharedPreferences ep;
    Haupt h;

    @Before public void vorbereiten() {
        ep = RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", 0);
        ep.edit().putString("adresse", "127.0.0.1").commit();
    }

    @After public void aufraeumen() { Haupt.links.stoppen(); }

    Haupt starten() { return h = Robolectric.buildActivity(Haupt.class).setup().get(); }

    /** Haupt mit einem gespeicherten Server der Art. */
    Netz.Server mitServer(String art) throws Exception {
        Netz.Server s = Dienste.server(art);
        ep.edit().putString("server", Netz.speichern(List.of(s))).commit();
        starten();
        return s;
    }

    static void feld(String hinweis, String wert) {
        for (TextView t : Hilfe.texte(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (t instanceof EditText && hinweis.equals(String.valueOf(t.getHint()))) { t.setText(wert); return; }
        throw new AssertionError("kein Feld " + hinweis);
    }

    void artWaehlen(String name) {
        for (int i = 0; i < Netz.ARTEN.length && Hilfe.finde(h, "Art: " + name) == null; i++) Hilfe.klick(h, "Art: ");
        assertNotNull(Hilfe.finde(h, "Art: " + name));
    }

    static String datei(File ordner, String name, String inhalt) throws Exception {
        Files.write(new File(ordner, name).toPath(), inhalt.getBytes());
        return inhalt;
    }

    @Test public void serverAnlegenPruefenBearbeitenEntfernenUndUeberNetzAnbieterLesenUndSchreiben() throws Exception {
        Netz.Server vorlage = Dienste.server("ftp");
        File wurzel = Dienste.ordner("ftp");
        datei(wurzel, "hallo.txt", "Hallo FTP");
        starten();
        Hilfe.klick(h, "Server hinzufügen");
        artWaehlen("FTP");
        feld("Name", "Mein FTP");
        feld("Host oder Adresse", "127.0.0.1");
        feld("Port (leer = Standard)", "" + vorlage.port);
        feld("Benutzer", Dienste.BENUTZER);
        feld("Passwort", Dienste.PASSWORT);
        Hilfe.klick(h, "Speichern");
        assertNotNull(Hilfe.finde(h, "Mein FTP  ·  FTP"));
        Netz.Server s = Netz.laden(ep.getString("server", "[]")).get(0);
        assertEquals(vorlage.port, s.port);

        Uri uri = NetzAnbieter.uri(s.id, "/hallo.txt");
        assertEquals("Hallo FTP", Hilfe.lesen(h.getContentResolver().openInputStream(uri), 9));
        assertEquals("text/plain", h.getContentResolver().getType(uri));
        try (OutputStream o = h.getContentResolver().openOutputStream(NetzAnbieter.uri(s.id, "/neu.txt"), "w")) { o.write("hoch".getBytes()); }
        File neu = new File(wurzel, "neu.txt");
        Hilfe.warte(() -> neu.isFile() && neu.length() == 4);

        Hilfe.finde(h, "Mein FTP").performLongClick();
        Hilfe.klick(h, "Verbindung prüfen");
        Hilfe.warteAufText(h, "127.0.0.1:" + vorlage.port + " antwortet");
        Hilfe.klick(h, "OK");
        Hilfe.finde(h, "Mein FTP").performLongClick();
        Hilfe.klick(h, "Bearbeiten");
        feld("Name", "Anders");
        Hilfe.klick(h, "Speichern");
        assertNotNull(Hilfe.finde(h, "Anders  ·  FTP"));
        assertEquals(1, Netz.laden(ep.getString("server", "[]")).size());
        Hilfe.finde(h, "Anders").performLongClick();
        Hilfe.klick(h, "Entfernen");
        assertNull(Hilfe.finde(h, "Anders"));
        assertEquals("[]", ep.getString("server", null));
    }

    @Test public void ordnerAufDemServerBlaetternUndBearbeiten() throws Exception {
        Netz.Server s = mitServer("dav");
        File wurzel = Dienste.ordner("dav");
        new File(wurzel, "Ordner/Tief").mkdirs();
        datei(wurzel, "Ordner/c.txt", "12345");
        datei(wurzel, "b.txt", "b");
        Hilfe.klick(h, "Test dav");
        Hilfe.warteAufText(h, "Ordner");
        Hilfe.klick(h, "Ordner");
        Hilfe.warteAufText(h, "c.txt");
        assertEquals("Tief", ((TextView) h.liste.getChildAt(0)).getText().toString());
        Hilfe.finde(h, "c.txt").performLongClick();
        Hilfe.klick(h, "Info");
        Hilfe.warteAufText(h, "5 B");
        Hilfe.klick(h, "OK");
        Hilfe.finde(h, "c.txt").performLongClick();
        Hilfe.klick(h, "Umbenennen");
        feldImPopup("d.txt");
        Hilfe.klick(h, "OK");
        Hilfe.warteAufText(h, "d.txt");
        assertTrue(new File(wurzel, "Ordner/d.txt").isFile());
        h.liste.getChildAt(0).requestFocus();
        h.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Hilfe.klick(h, "Neuer Ordner");
        feldImPopup("Neu");
        Hilfe.klick(h, "OK");
        Hilfe.warte(() -> new File(wurzel, "Ordner/Neu").isDirectory());
        h.onBackPressed();
        Hilfe.warteAufText(h, "b.txt");
        Hilfe.finde(h, "Ordner").performLongClick();
        Hilfe.klick(h, "Löschen");
        Hilfe.klick(h, "Löschen");
        Hilfe.warte(() -> !new File(wurzel, "Ordner").exists());
        h.onBackPressed();
        assertNotNull(Hilfe.finde(h, "Server hinzufügen"));
    }

    static void feldImPopup(String wert) {
        for (TextView t : Hilfe.texte(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (t instanceof EditText) { t.setText(wert); return; }
    }

    @Test public void musikVomServerSpieltUeberDenStreamUndAndereDateienGehenAnEineApp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        mitServer("sftp");
        File wurzel = Dienste.ordner("sftp");
        String lied = datei(wurzel, "lied.mp3", "ID3-Musikdaten");
        datei(wurzel, "text.txt", "t");
        Hilfe.klick(h, "Test sftp");
        Hilfe.warteAufText(h, "lied.mp3");
        Hilfe.klick(h, "lied.mp3");
        ShadowLooper.idleMainLooper();
        assertNotNull(h.spieler);
        assertTrue(h.spieler.bereit);
        Haupt.Eintrag e = (Haupt.Eintrag) h.spieler.liste.get(0);
        String url = h.spieler.quelle(e);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertEquals(lied, new String(Lizenz.lesen(new URL(url).openStream())));
        h.onBackPressed();
        Hilfe.klick(h, "text.txt");
        assertEquals("Keine App kann diese Datei öffnen", ShadowToast.getTextOfLatestToast());
    }

    @Test public void linkAufEineServerDateiStreamtVomServer() throws Exception {
        mitServer("ftps");
        datei(Dienste.ordner("ftps"), "geteilt.txt", "geteilt");
        Hilfe.klick(h, "Test ftps");
        Hilfe.warteAufText(h, "geteilt.txt");
        Hilfe.finde(h, "geteilt.txt").performLongClick();
        Hilfe.klick(h, "Link freigeben");
        Hilfe.klick(h, "1 Tag");
        String url = Hilfe.finde(h, "http://127.0.0.1:").getText().toString();
        assertEquals("geteilt", new String(Lizenz.lesen(new URL(url).openStream())));
    }

    @Test public void nextcloudAnmeldungPerQrCodeSpeichertDenServer() throws Exception {
        String nc = Dienste.nextcloud();
        datei(Dienste.ordner("nc"), "wolke.txt", "w");
        starten();
        Hilfe.klick(h, "Server hinzufügen");
        artWaehlen("Nextcloud");
        feld("Host oder Adresse", nc);
        feld("Benutzer", Dienste.BENUTZER);
        feld("Passwort", "falsch");
        Hilfe.klick(h, "Speichern");
        Hilfe.warteAufText(h, "Benutzer oder Passwort falsch");
        Hilfe.klick(h, "OK");
        Hilfe.klick(h, "Server hinzufügen");
        artWaehlen("Nextcloud");
        feld("Name", "Wolke");
        feld("Host oder Adresse", nc);
        Hilfe.klick(h, "Anmelden per QR-Code");
        Hilfe.warteAufText(h, nc + "/index.php/login/v2/flow/");
        String login = Hilfe.finde(h, nc + "/index.php/login/v2/flow/").getText().toString();
        assertEquals(200, Netz.http(login, "POST", "user=anna&password=geheim", null, false).status);
        Hilfe.warteAufText(h, "Wolke  ·  Nextcloud");
        Netz.Server s = Netz.laden(ep.getString("server", "[]")).get(0);
        assertEquals("nc", s.art);
        assertEquals(nc, s.host);
        assertEquals(Dienste.BENUTZER, s.benutzer);
        assertEquals("anna", s.domaene);
        assertFalse(s.passwort.isEmpty() || s.passwort.equals(Dienste.PASSWORT));
        Hilfe.klick(h, "Wolke");
        Hilfe.warteAufText(h, "wolke.txt");
    }

    @Test public void netzsucheFindetDenSmbServerUndFuelltDenDialog() throws Exception {
        Dienste.server("smb");
        starten();
        Hilfe.klick(h, "Im Netz suchen");
        Hilfe.warteAufText(h, "(127.0.0.1)  ·  SMB");
        Hilfe.klick(h, "(127.0.0.1)  ·  SMB");
        assertNotNull(Hilfe.finde(h, "Art: SMB"));
        for (TextView t : Hilfe.texte(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if ("Host oder Adresse".equals(String.valueOf(t.getHint()))) assertEquals("127.0.0.1", t.getText().toString());
    }

    @Test public void waehlenUndSpeichernAufDemServer() throws Exception {
        Netz.Server s = Dienste.server("ftp");
        ep.edit().putString("server", Netz.speichern(List.of(s))).commit();
        File wurzel = Dienste.ordner("ftp");
        datei(wurzel, "wahl.txt", "gewaehlt");
        Waehlen w = Robolectric.buildActivity(Waehlen.class, new Intent(Intent.ACTION_OPEN_DOCUMENT)).setup().get();
        h = w;
        Hilfe.klick(w, "Test ftp");
        Hilfe.warteAufText(w, "wahl.txt");
        Hilfe.klick(w, "wahl.txt");
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        assertEquals("gewaehlt", Hilfe.lesen(w.getContentResolver().openInputStream(shadowOf(w).getResultIntent().getData()), 8));

        Intent neu = new Intent(Intent.ACTION_CREATE_DOCUMENT).putExtra(Intent.EXTRA_TITLE, "ab.txt");
        w = Robolectric.buildActivity(Waehlen.class, neu).setup().get();
        h = w;
        Hilfe.klick(w, "Test ftp");
        Hilfe.warteAufText(w, "Hier speichern");
        Hilfe.klick(w, "Hier speichern");
        Uri ziel = shadowOf(w).getResultIntent().getData();
        assertEquals(NetzAnbieter.uri(s.id, "/ab.txt"), ziel);
        try (OutputStream o = w.getContentResolver().openOutputStream(ziel, "w")) { o.write("gespeichert".getBytes()); }
        Hilfe.warte(() -> new File(wurzel, "ab.txt").length() == 11);
    }
}
