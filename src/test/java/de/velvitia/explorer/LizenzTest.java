/*
 * Robolectric tests for the licence flow: trial expiry, key activation, verification at start,
 * removal of an invalid stored activation and entering the key from a phone through a local link.
 * A stub licence server runs as a separate java process on port 8799 for the whole class, and the
 * tests expect it to reject the keys they send. Each test plants values in the "lizenz"
 * preferences, starts a fresh activity and reads the outcome from screen texts, preferences and
 * h.lizenz.
 */
package de.velvitia.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

/** J2: Testzeit, Schluessel, per Handy, Nachpruefen, Entfernen, gegen den ablehnenden Platzhalter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class LizenzTest {

    /**
     * Shared by the class; the invalid-activation test stops it and starts it again.
     */
    static Process server;

    /** Startet stubs/lizenzserver auf dem Port, auf den pom.xml glx.lizenzserver zeigt. */
    @BeforeClass public static void serverStarten() throws Exception {
        // Runs the single-file source with the java launcher; inheritIO sends the stub's output to
        // the test console.
        server = new ProcessBuilder("java", "stubs/lizenzserver/Lizenzserver.java", "8799").inheritIO().start();
        // Polls a connection every 100 ms for up to 30 s; after the deadline the last connect
        // error is rethrown.
        long bis = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", 8799)) { break; } catch (Exception e) {
                if (System.currentTimeMillis() > bis) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Ends the stub process after all tests.
     */
    @AfterClass public static void serverStoppen() { server.destroy(); }

    SharedPreferences sp;

    @Before public void vorbereiten() {
        Context c = RuntimeEnvironment.getApplication();
        // Licence state lives in the "lizenz" preferences, separate from the settings.
        sp = c.getSharedPreferences("lizenz", 0);
        c.getSharedPreferences("einstellungen", 0).edit().putString("adresse", "127.0.0.1").commit();
    }

    Haupt starten() { return Robolectric.buildActivity(Haupt.class).setup().get(); }

    @Test public void nachDerTestzeitNurDieLizenzseite() throws Exception {
        // 15 days back, at 86 400 000 ms per day.
        long beginn = System.currentTimeMillis() - 15L * 86400000L;
        sp.edit().putLong("testBeginn", beginn).commit();
        File merk = new File(Environment.getExternalStorageDirectory(), ".glx/explorer-tv.dat");
        merk.getParentFile().mkdirs();
        // The same start time goes into the preference and into this file, so both stores agree
        // the trial began 15 days ago.
        Files.write(merk.toPath(), Long.toString(beginn).getBytes());
        Haupt h = starten();
        assertNotNull(Hilfe.finde(h, "Testzeit abgelaufen"));
        assertNotNull(Hilfe.finde(h, "Aktivieren"));
        // With the trial over, the file browser entries must not be shown at all.
        assertNull(Hilfe.finde(h, "Interner Speicher"));
        h.onBackPressed();
        // Back on the licence page closes the activity instead of reaching the browser.
        assertTrue(h.isFinishing());
    }

    @Test public void leererUndAbgelehnterSchluesselMeldenUndAendernNichts() {
        Haupt h = starten();
        Hilfe.klick(h, "Einstellungen");
        Hilfe.klick(h, "Lizenz: Testversion");
        Hilfe.klick(h, "Aktivieren");
        // Activating with an empty field gives a message instead of contacting anything.
        Hilfe.warteAufText(h, "Kein Lizenzschlüssel eingegeben.");
        // Takes the second child of the list as the key field; this cast depends on the licence
        // page's row order.
        EditText feld = (EditText) h.liste.getChildAt(1);
        feld.setText("glx-1234-abcd");
        Hilfe.klick(h, "Aktivieren");
        Hilfe.warteAufText(h, "Dieser Lizenzschlüssel ist nicht bekannt.");
        // A rejected key stores neither token nor activation, and the trial still allows use.
        assertFalse(sp.contains("token"));
        assertFalse(sp.contains("aktiv"));
        assertTrue(h.lizenz.darf());
        assertNull(Hilfe.finde(h, "Lizenz entfernen"));
    }

    @Test public void freischaltungOhneGueltigeUnterschriftSperrtBisZumEntfernen() throws Exception {
        // ohne Server laesst das Nachpruefen beim Start den Stand, wie er ist
        serverStoppen();
        // Waits for the process to end, so the port is really closed before the app starts.
        server.waitFor();
        // The finally block restarts the stub, so tests after this one still find it.
        try { ungueltig(); } finally { serverStarten(); }
    }

    void ungueltig() {
        // Plants an activation whose signature does not verify, marked as checked just now.
        sp.edit().putBoolean("aktiv", true).putString("token", "GLX-1111")
            .putString("nutzlast", "{\"token\":\"GLX-1111\"}").putString("signatur", "AAAA")
            .putLong("geprueftAm", System.currentTimeMillis()).commit();
        Haupt h = starten();
        // art reports "ungueltig" for this state, and the browser stays locked.
        assertEquals("ungueltig", h.lizenz.art());
        assertNotNull(Hilfe.finde(h, "Gespeicherte Freischaltung ungültig"));
        assertNull(Hilfe.finde(h, "Interner Speicher"));
        // Removing the licence clears the token and unlocks the browser again.
        Hilfe.klick(h, "Lizenz entfernen");
        assertFalse(sp.contains("token"));
        assertNotNull(Hilfe.finde(h, "Interner Speicher"));
    }

    @Test public void nachpruefenBeimStartMerktDieAblehnung() {
        // A token without an activation makes the start verify it against the server in the
        // background.
        sp.edit().putString("token", "GLX-2222").commit();
        Haupt h = starten();
        // The rejection text is stored under "abgelehnt" once the background check finishes.
        Hilfe.warte(() -> sp.contains("abgelehnt"));
        assertEquals("Dieser Lizenzschlüssel ist nicht bekannt.", sp.getString("abgelehnt", ""));
        Hilfe.warteAufText(h, "Lizenz vom Server abgelehnt: Dieser Lizenzschlüssel ist nicht bekannt.");
        // A rejection at start does not end the trial's permission.
        assertTrue(h.lizenz.darf());
    }

    /**
     * Returns the status and appends the body, read as UTF-8 from the error stream for status 400
     * and above.
     */
    static int get(String url, StringBuilder text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int status = c.getResponseCode();
        text.append(new String(Lizenz.lesen(status >= 400 ? c.getErrorStream() : c.getInputStream()), "UTF-8"));
        return status;
    }

    @Test public void perHandyGehtDerSchluesselAnAktivierenUndDieAblehnungZurueck() throws Exception {
        Haupt h = starten();
        Hilfe.klick(h, "Einstellungen");
        Hilfe.klick(h, "Lizenz: Testversion");
        Hilfe.klick(h, "Per Handy eingeben");
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        String url = Hilfe.finde(h, "http://127.0.0.1:").getText().toString();
        // The link must be loopback, a port, and /lizenz/ followed by eight lowercase letters or
        // digits.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/lizenz/[a-z0-9]{8}"));
        StringBuilder seite = new StringBuilder();
        // The key travels as parameter k; the phone page reports the rejection and nothing is
        // stored.
        assertEquals(200, get(url + "?k=glx-3333", seite));
        assertTrue(seite.toString(), seite.toString().contains("Dieser Lizenzschlüssel ist nicht bekannt."));
        assertFalse(sp.contains("token"));
        // A path id other than the shown one must answer 404.
        assertEquals(404, get(url.replaceAll("/lizenz/.*", "/lizenz/unbekannt") + "?k=glx-3333", new StringBuilder()));
        Hilfe.klick(h, "Schließen");
        // Closing the dialog must end the phone entry, so the old link then answers 404.
        assertFalse(h.links.lizenzAktiv());
        assertEquals(404, get(url + "?k=glx-3333", new StringBuilder()));
    }
}
