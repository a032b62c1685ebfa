/*
 * Robolectric tests that drive the Haupt activity, in the German locale so the German labels
 * match, over a fixed tree of files in the emulated external storage. Before each test, anlegen
 * writes the files and builds the activity. The tests then click rows through Hilfe, read the
 * visible rows with zeilen and check h's fields (ordner, spieler, overlay, the preferences ep).
 * They cover listing order and back navigation, the player's playlist and both playback engines,
 * saved resume positions, and handing other files to another app through intents.
 */
package de.velvitia.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J3 lokale Ordner, J4 Dateien oeffnen, J5 Spieler. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class BrowserTest {

    /**
     * Set again by anlegen before every test, so no test sees another test's activity.
     */
    File intern, filme;
    ActivityController<Haupt> ctl;
    Haupt h;

    /**
     * Creates missing parent folders, then writes the file with its own name as content, so every
     * file is non-empty. The file is returned so callers can build paths or preference keys from
     * it.
     */
    static File datei(File ordner, String name) throws Exception {
        ordner.mkdirs();
        File f = new File(ordner, name);
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    /**
     * The files are written before the activity is built, so they already exist when it first
     * lists folders. Filme holds two videos, one text file and the subfolder Serien; Musik holds
     * two audio files.
     */
    @Before public void anlegen() throws Exception {
        intern = Environment.getExternalStorageDirectory();
        filme = new File(intern, "Filme");
        datei(filme, "b.mp4");
        datei(filme, "A.mp4");
        datei(filme, "notiz.txt");
        datei(new File(filme, "Serien"), "s1.mkv");
        datei(new File(intern, "Musik"), "lied.mp3");
        datei(new File(intern, "Musik"), "zwei.flac");
        ctl = Robolectric.buildActivity(Haupt.class).setup();
        h = ctl.get();
    }

    /**
     * Returns the text of each child of h.liste in display order, and fails with a
     * ClassCastException if a child is not a TextView.
     */
    List<String> zeilen() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < h.liste.getChildCount(); i++) l.add(((TextView) h.liste.getChildAt(i)).getText().toString());
        return l;
    }

    /**
     * Expected order: the folder Serien first, then the files ascending by name. Each back press
     * goes up one step, from Filme to intern and then to the start list with "Interner Speicher".
     * Only the third press finishes the activity.
     */
    @Test public void ordnerZuerstDannNachNameUndZurueckNachOben() {
        Hilfe.klick(h, "Interner Speicher");
        Hilfe.klick(h, "Filme");
        assertEquals(List.of("Serien", "A.mp4", "b.mp4", "notiz.txt"), zeilen());
        assertEquals(filme.getAbsolutePath(), h.pfadText.getText().toString());
        h.onBackPressed();
        assertEquals(intern, h.ordner);
        h.onBackPressed();
        assertNotNull(Hilfe.finde(h, "Interner Speicher"));
        assertFalse(h.isFinishing());
        h.onBackPressed();
        assertTrue(h.isFinishing());
    }

    @Test public void videoOeffnetDenSpielerMitDenVideosDesOrdners() {
        // Setting playerMotor to "geraet" makes the player use its VideoView vv, which the later
        // checks inspect.
        h.ep.edit().putString("playerMotor", "geraet").apply();
        Hilfe.klick(h, "Interner Speicher");
        Hilfe.klick(h, "Filme");
        Hilfe.klick(h, "b.mp4");
        assertNotNull(h.spieler);
        assertTrue(h.spieler.video);
        // The playlist holds only the two videos of Filme (not notiz.txt, not Serien). b.mp4 has
        // index 1 because A.mp4 sorts before it.
        assertEquals(2, h.spieler.liste.size());
        assertEquals(1, h.spieler.idx);
        assertEquals("b.mp4", h.spieler.titel.getText().toString());
        // das VideoView meldet "bereit", wenn der Host es sagt
        MediaPlayer mp = new MediaPlayer();
        shadowOf(h.spieler.vv).getOnPreparedListener().onPrepared(mp);
        assertTrue(h.spieler.bereit);
        // START shows that the player started the view itself once it was prepared.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(h.spieler.vv).getCurrentVideoState());
        // Zurueck schliesst den Spieler, die Liste bleibt
        h.onBackPressed();
        assertNull(h.spieler);
        assertNull(h.overlay);
        assertEquals(filme, h.ordner);
    }

    /**
     * Without the preference, s1.mkv goes to the VLC engine. idleMainLooper runs the tasks the
     * player posted. Pausing the activity stops playback. After resume, umschalten starts it
     * again. Destroying the activity must leave no VlcMotor registered in VlcMotor.alle.
     */
    @Test public void mkvLaeuftUeberDenVlcMotorUndPausiertMitDerApp() {
        Hilfe.klick(h, "Interner Speicher");
        Hilfe.klick(h, "Filme");
        Hilfe.klick(h, "Serien");
        Hilfe.klick(h, "s1.mkv");
        ShadowLooper.idleMainLooper();
        assertTrue(h.spieler.vlc());
        assertTrue(h.spieler.bereit);
        assertTrue(h.spieler.laeuft());
        ctl.pause();
        assertFalse(h.spieler.laeuft());
        ctl.resume();
        h.spieler.umschalten();
        ShadowLooper.idleMainLooper();
        assertTrue(h.spieler.laeuft());
        ctl.pause().stop().destroy();
        assertTrue(VlcMotor.alle.isEmpty());
    }

    @Test public void musikSpieltUndDieMenuetasteOeffnetDasEintragsMenue() {
        // Every data source reports a duration of 200000 ms, so the ShadowMediaPlayer can prepare
        // instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        Hilfe.klick(h, "Interner Speicher");
        Hilfe.klick(h, "Musik");
        TextView lied = Hilfe.finde(h, "lied.mp3");
        lied.performLongClick();
        Hilfe.klick(h, "Öffnen");
        ShadowLooper.idleMainLooper();
        assertFalse(h.spieler.video);
        assertEquals(2, h.spieler.liste.size());
        assertTrue(h.spieler.bereit);
        assertTrue(h.spieler.laeuft());
        // The title is the file name without its extension. The channel-down key then moves to the
        // next track, zwei.flac, shown as "zwei".
        assertEquals("lied", h.spieler.titel.getText().toString());
        h.spieler.taste(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        ShadowLooper.idleMainLooper();
        assertEquals("zwei", h.spieler.titel.getText().toString());
        h.overlaySchliessen();
        assertNull(h.spieler);
    }

    /**
     * Each track lasts 1500000 ms, which is 25 minutes. Positions are stored under "pos:" plus the
     * absolute path. After 65 s in kapitel1, channel-down moves on: kapitel1's position must be
     * between 65000 and 65999 ms, kapitel2 has none yet, and no resume offer appears. After 20 s
     * in kapitel2, back saves more than 15000 ms. Resuming kapitel1 at 1:05 and idling 1500 s
     * passes its end, because 1435 s remain. The player then moves to kapitel2, drops k1 and
     * offers kapitel2's saved position.
     */
    @Test public void dieWeiterPositionGehoertZurGespieltenDateiUndUeberlebtDasEndeDerVorigen() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500000, 0));
        File hoerbuch = new File(intern, "Hoerbuch");
        String k1 = "pos:" + datei(hoerbuch, "kapitel1.ogg").getAbsolutePath();
        String k2 = "pos:" + datei(hoerbuch, "kapitel2.ogg").getAbsolutePath();
        Hilfe.klick(h, "Interner Speicher");
        Hilfe.klick(h, "Hoerbuch");
        Hilfe.klick(h, "kapitel1.ogg");
        ShadowLooper.idleMainLooper(65, java.util.concurrent.TimeUnit.SECONDS);
        h.spieler.taste(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("kapitel2", h.spieler.titel.getText().toString());
        int erste = h.ep.getInt(k1, 0);
        // The first argument is the failure message, so a failure shows the stored value.
        assertTrue(String.valueOf(erste), erste >= 65000 && erste < 66000);
        assertFalse(h.ep.contains(k2));
        assertNull(Hilfe.finde(h, "Weiter ab"));

        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        h.onBackPressed();
        int zweite = h.ep.getInt(k2, 0);
        assertTrue(String.valueOf(zweite), zweite > 15000);
        // das erste Kapitel ab 1:05 bis zum Ende: der Spieler geht weiter und bietet die Stelle des zweiten an
        Hilfe.klick(h, "kapitel1.ogg");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Hilfe.klick(h, "Weiter ab " + Abspieler.uhr(erste));
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("kapitel2", h.spieler.titel.getText().toString());
        assertFalse(h.ep.contains(k1));
        assertNotNull(Hilfe.finde(h, "Weiter ab " + Abspieler.uhr(zweite)));
    }

    /**
     * No activity handles text/plain yet, so the click only shows the toast. A fake activity is
     * then registered with a VIEW filter for content URIs of type text/plain in the DEFAULT
     * category. The same click must now start a VIEW intent carrying DateiAnbieter's URI and the
     * MIME type. "Mit anderer App" in the entry menu wraps that same URI in a chooser.
     */
    @Test public void andereDateienGehenAnEineAndereAppOderMeldenDassKeineDa() {
        Hilfe.klick(h, "Interner Speicher");
        Hilfe.klick(h, "Filme");
        Hilfe.klick(h, "notiz.txt");
        assertEquals("Keine App kann diese Datei öffnen", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(h).getNextStartedActivity());

        ComponentName leser = new ComponentName("de.beispiel", "de.beispiel.Leser");
        shadowOf(h.getPackageManager()).addActivityIfNotPresent(leser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        // addDataType throws a checked MalformedMimeTypeException, which is wrapped here.
        try { filter.addDataType("text/plain"); } catch (Exception e) { throw new RuntimeException(e); }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(h.getPackageManager()).addIntentFilterForActivity(leser, filter);

        Hilfe.klick(h, "notiz.txt");
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("text/plain", i.getType());
        assertEquals(DateiAnbieter.uri(new File(filme, "notiz.txt")), i.getData());

        h.dateiMenue(new File(filme, "notiz.txt"));
        Hilfe.klick(h, "Mit anderer App");
        Intent wahl = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, wahl.getAction());
        assertEquals(i.getData(), ((Intent) wahl.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }
}
