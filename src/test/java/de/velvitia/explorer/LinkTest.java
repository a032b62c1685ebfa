/*
 * Robolectric tests for the app's built-in HTTP server: sharing one file through a timed link,
 * with or without a password, and a PC access mode with login, session cookie, listing, upload,
 * download, zip, folder creation and deletion. Each test writes a 1000-byte file and a small text
 * file into emulated external storage, starts the activity and then sends real HttpURLConnection
 * requests to 127.0.0.1. The server sits in the static Haupt.links, so it is stopped after every
 * test.
 */
package de.velvitia.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

/** J11 Links, J13 Zugriff vom PC; alle Adressen bleiben auf 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class LinkTest {

    Haupt h;
    File intern;
    /**
     * Byte i holds (byte) i, so a slice starting below offset 128 begins with its own offset, e.g.
     * offset 100 gives 100.
     */
    byte[] inhalt = new byte[1000];

    @Before public void starten() throws Exception {
        // Pins the link address to loopback, so every URL the app shows points to 127.0.0.1.
        RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", 0).edit().putString("adresse", "127.0.0.1").commit();
        intern = Environment.getExternalStorageDirectory();
        for (int i = 0; i < inhalt.length; i++) inhalt[i] = (byte) i;
        Files.write(new File(intern, "bild.jpg").toPath(), inhalt);
        Files.write(new File(intern, "a.txt").toPath(), "aaa".getBytes());
        h = Robolectric.buildActivity(Haupt.class).setup().get();
    }

    /**
     * Haupt.links is static and would otherwise keep serving into the next test.
     */
    @After public void stoppen() { Haupt.links.stoppen(); }

    /** Antwort: Status, Kopfzeilen und Rumpf. */
    static final class Antwort { int status; String cookie; byte[] rumpf; String text() { return new String(rumpf); } }

    static Antwort http(String methode, String url, String kopf, String wert, byte[] rumpf) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects must not be followed, so the login's 303 and its cookie stay visible.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(methode);
        if (kopf != null) c.setRequestProperty(kopf, wert);
        if (rumpf != null) {
            c.setDoOutput(true);
            // A fixed length makes the request send a Content-Length header instead of chunked
            // encoding.
            c.setFixedLengthStreamingMode(rumpf.length);
            try (OutputStream o = c.getOutputStream()) { o.write(rumpf); }
        }
        Antwort a = new Antwort();
        a.status = c.getResponseCode();
        a.cookie = c.getHeaderField("Set-Cookie");
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // come from getErrorStream, which is null when there is no body.
        InputStream in = a.status >= 400 ? c.getErrorStream() : c.getInputStream();
        a.rumpf = in == null ? new byte[0] : Lizenz.lesen(in);
        return a;
    }

    /**
     * Opens internal storage, long-presses bild.jpg, chooses link sharing, optionally types a
     * password into the first EditText of the dialog, picks one hour and returns the URL shown on
     * screen.
     */
    String linkMachen(String passwort) {
        Hilfe.klick(h, "Interner Speicher");
        Hilfe.finde(h, "bild.jpg").performLongClick();
        Hilfe.klick(h, "Link freigeben");
        if (passwort != null) ((EditText) Hilfe.texte(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
            .filter(t -> t instanceof EditText).findFirst().get()).setText(passwort);
        Hilfe.klick(h, "1 Stunde");
        return Hilfe.finde(h, "http://127.0.0.1:").getText().toString();
    }

    @Test public void linkLaedtDieDateiMitRangeUndLaeuftAb() throws Exception {
        String url = linkMachen(null);
        Antwort a = http("GET", url, null, null, null);
        assertEquals(200, a.status);
        assertArrayEquals(inhalt, a.rumpf);
        // The range 100-199 is inclusive: 100 bytes starting with the byte of value 100.
        a = http("GET", url, "Range", "bytes=100-199", null);
        assertEquals(206, a.status);
        assertEquals(100, a.rumpf.length);
        assertEquals((byte) 100, a.rumpf[0]);
        // Two back presses leave the folder, so the places screen shows the count of active links.
        h.onBackPressed();
        h.onBackPressed();
        assertNotNull(Hilfe.finde(h, "Aktive Links: 1"));
        // Moves every expiry into the past instead of waiting an hour; the next request must
        // answer 404 and the share must be gone.
        for (LinkServer.Freigabe f : Haupt.links.freigaben.values()) f.bis = System.currentTimeMillis() - 1;
        assertEquals(404, http("GET", url, null, null, null).status);
        assertEquals(0, Haupt.links.anzahl());
    }

    @Test public void linkMitPasswortZeigtSonstDasFormular() throws Exception {
        String url = linkMachen("geheim");
        assertNotNull(Hilfe.finde(h, "Passwort: geheim"));
        Antwort a = http("GET", url + "?pw=falsch", null, null, null);
        // A wrong password returns the password form instead of the file.
        assertTrue(a.text().contains("type=password"));
        assertArrayEquals(inhalt, http("GET", url + "?pw=geheim", null, null, null).rumpf);
    }

    @Test public void zugriffVomPc() throws Exception {
        Hilfe.klick(h, "Zugriff vom PC");
        String url = Hilfe.finde(h, "http://127.0.0.1:").getText().toString();
        // The password is read off the screen text after its "Passwort: " prefix.
        String pw = Hilfe.finde(h, "Passwort: ").getText().toString().substring("Passwort: ".length());
        // Cuts the last three characters of the shown address; the calls below append /pc/... to
        // this root and /login to the full address.
        String basis = url.substring(0, url.length() - 3);
        // Without a session cookie the API answers 401.
        assertEquals(401, http("GET", basis + "/pc/api/liste", null, null, null).status);
        long t0 = System.currentTimeMillis();
        Antwort falsch = http("POST", url + "/login", null, null, "pw=falsch".getBytes());
        // A wrong password is answered only after at least 1.4 s, with status 200 and the form
        // again.
        assertTrue(System.currentTimeMillis() - t0 >= 1400);
        assertEquals(200, falsch.status);
        Antwort login = http("POST", url + "/login", null, null, ("pw=" + pw).getBytes());
        assertEquals(303, login.status);
        // Only the name=value part before the first semicolon is sent back as the Cookie header.
        String keks = login.cookie.split(";")[0];

        h.onBackPressed();
        // Opens internal storage in the app, so the uploaded file can be seen appearing in the
        // open folder list.
        Hilfe.klick(h, "Interner Speicher");
        Antwort liste = http("GET", basis + "/pc/api/liste", "Cookie", keks, null);
        // The listing is JSON with n for the name and g for the size, here 1000.
        assertTrue(liste.text(), liste.text().contains("{\"n\":\"bild.jpg\",\"g\":1000"));
        // An empty p means the storage root; n names the new file.
        assertEquals(200, http("PUT", basis + "/pc/up?p=&n=neu.txt", "Cookie", keks, "vom PC".getBytes()).status);
        // The upload reaches the list only after background work, so the test waits for it.
        Hilfe.warte(() -> Hilfe.finde(h, "neu.txt") != null);
        assertEquals("Empfangen: neu.txt", ShadowToast.getTextOfLatestToast());
        assertEquals("vom PC", http("GET", basis + "/pc/dl?p=neu.txt", "Cookie", keks, null).text());
        // A relative path climbing above storage must be answered with 404.
        assertEquals(404, http("GET", basis + "/pc/dl?p=../../etc/passwd", "Cookie", keks, null).status);

        // The form field w holds names separated by a URL-encoded newline; the ZIP must contain
        // both files.
        Antwort zip = http("POST", basis + "/pc/zip?p=", "Cookie", keks, "w=a.txt%0Aneu.txt".getBytes());
        int eintraege = 0;
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip.rumpf))) { while (z.getNextEntry() != null) eintraege++; }
        assertEquals(2, eintraege);
        assertEquals(200, http("POST", basis + "/pc/mk?p=&n=Neu", "Cookie", keks, new byte[0]).status);
        assertTrue(new File(intern, "Neu").isDirectory());
        assertEquals(200, http("POST", basis + "/pc/del?p=", "Cookie", keks, "w=neu.txt".getBytes()).status);
        assertFalse(new File(intern, "neu.txt").exists());

        // Reopening the PC access dialog and ending it must clear the password and invalidate the
        // old cookie.
        h.pcZugriff();
        Hilfe.klick(h, "Beenden");
        assertNull(Haupt.links.pcPasswort);
        assertEquals(404, http("GET", basis + "/pc/api/liste", "Cookie", keks, null).status);
    }
}
