package de.velvitia.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** J14 und J15 (DateiAnbieter): eine Datei fuer eine andere App waehlen oder speichern. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class WaehlenTest {

    static Waehlen starten(String aktion, String titel) {
        Intent i = new Intent(aktion);
        if (titel != null) i.putExtra(Intent.EXTRA_TITLE, titel);
        return Robolectric.buildActivity(Waehlen.class, i).setup().get();
    }

    @Test public void getContentGibtDieDateiZurueck() throws Exception {
        File intern = Environment.getExternalStorageDirectory();
        Files.write(new File(intern, "brief.txt").toPath(), "Hallo".getBytes());
        Waehlen w = starten(Intent.ACTION_GET_CONTENT, null);
        assertTrue(Hilfe.finde(w, "Datei wählen") != null);
        Hilfe.klick(w, "Interner Speicher");
        Hilfe.klick(w, "brief.txt");
        ShadowActivity sa = shadowOf(w);
        assertTrue(w.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Intent r = sa.getResultIntent();
        assertTrue((r.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver cr = w.getContentResolver();
        assertEquals("Hallo", new String(Lizenz.lesen(cr.openInputStream(r.getData()))));
        assertEquals("text/plain", cr.getType(r.getData()));
    }

    @Test public void createDocumentLegtDieDateiAnUndDerAufrufSchreibtHinein() throws Exception {
        Waehlen w = starten(Intent.ACTION_CREATE_DOCUMENT, "bericht.txt");
        assertTrue(Hilfe.finde(w, "Speichern unter: bericht.txt") != null);
        Hilfe.klick(w, "Interner Speicher");
        Hilfe.klick(w, "Hier speichern");
        File neu = new File(Environment.getExternalStorageDirectory(), "bericht.txt");
        assertTrue(neu.isFile());
        Intent r = shadowOf(w).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        assertTrue((r.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        try (OutputStream o = w.getContentResolver().openOutputStream(r.getData(), "w")) { o.write("Inhalt".getBytes()); }
        assertEquals("Inhalt", new String(Files.readAllBytes(neu.toPath())));
    }

    @Test public void zurueckInDenOrtenBrichtAb() {
        Waehlen w = starten(Intent.ACTION_OPEN_DOCUMENT, null);
        w.onBackPressed();
        assertTrue(w.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(w).getResultCode());
    }
}
