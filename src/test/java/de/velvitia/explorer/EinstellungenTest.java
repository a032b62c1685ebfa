/*
 * Robolectric tests that drive the main activity through its settings by clicking visible German
 * labels, then check both the value stored in the "einstellungen" preferences and its live effect:
 * background colour, icon style and the preferred link address. Each call to starten builds a
 * fresh activity, so a second call shows what survives a restart because it was read back from
 * preferences.
 */
package de.velvitia.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J16: Design, Symbolstil, Adresse fuer Links (J12). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class EinstellungenTest {

    /**
     * The same preferences file the activity reads, so a test can inspect stored values or plant
     * them directly.
     */
    SharedPreferences ep;

    @Before public void vorbereiten() {
        ep = RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", 0);
        // Pins the link address to loopback before each start; the last test expects this value to
        // be shown and then removed.
        ep.edit().putString("adresse", "127.0.0.1").commit();
    }

    /**
     * Creates, starts and resumes a new activity; calling it again stands in for an app restart
     * that must reload settings.
     */
    Haupt starten() { return Robolectric.buildActivity(Haupt.class).setup().get(); }

    /**
     * The cast assumes the design is applied to the root view as a plain colour drawable.
     */
    static int hg(Haupt h) { return ((ColorDrawable) h.wurzel.getBackground()).getColor(); }

    @Test public void designWirdGespeichertUndSofortAngewandt() {
        Haupt h = starten();
        // Opens a folder first, so the test can check later that changing the design leaves the
        // current folder alone.
        Hilfe.klick(h, "Interner Speicher");
        // die Einstellungen gibt es in den Orten; der offene Ordner bleibt, wie er ist
        h.einstellungen();
        // The setting's label carries the current design name, so before the change it reads
        // "Design: GLX Neon".
        Hilfe.klick(h, "Design: GLX Neon");
        Hilfe.klick(h, "Ozean");
        Design ozean = Design.finde("ozean");
        assertEquals("ozean", ep.getString("design", null));
        assertEquals(ozean.hg, hg(h));
        // Symbol.AKZENT is static, so this proves the accent reaches the icon code at once,
        // without a restart.
        assertEquals(ozean.akzent, Symbol.AKZENT);
        assertEquals(h.intern(), h.ordner);
        assertEquals(ozean.hg, hg(starten()));
        // An unknown stored name must fall back to the first entry of Design.ALLE instead of
        // failing the start.
        ep.edit().putString("design", "gibtsnicht").commit();
        assertEquals(Design.ALLE[0].hg, hg(starten()));
    }

    @Test public void symbolstilBleibtNachNeustart() {
        Haupt h = starten();
        Hilfe.klick(h, "Einstellungen");
        Hilfe.klick(h, "Symbole: GLX Glas");
        Hilfe.klick(h, "Neon");
        assertEquals(7, Symbol.STIL);
        // Resets the static style, so the next check can only pass if the restarted activity reads
        // 7 back from preferences.
        Symbol.STIL = 0;
        starten();
        assertEquals(7, Symbol.STIL);
    }

    @Test public void automatischLoeschtDieBevorzugteAdresse() {
        Haupt h = starten();
        assertEquals("127.0.0.1", LinkServer.bevorzugt);
        Hilfe.klick(h, "Einstellungen");
        Hilfe.klick(h, "Adresse für Links: 127.0.0.1");
        Hilfe.klick(h, "Automatisch");
        // Automatic must clear both the in-memory address and the stored key, not just store an
        // empty value.
        assertNull(LinkServer.bevorzugt);
        assertFalse(ep.contains("adresse"));
    }
}
