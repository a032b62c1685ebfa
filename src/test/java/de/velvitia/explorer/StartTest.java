package de.velvitia.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J1: der Start wie vom Launcher; druckt die Texte und speichert target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-w960dp-h540dp-land")
public class StartTest {

    @Test public void startZeigtDenBrowserMitDerTestzeit() throws Exception {
        Haupt h = Robolectric.buildActivity(Haupt.class).setup().get();
        assertNotNull(Hilfe.finde(h, "GLX Explorer TV"));
        assertNotNull(Hilfe.finde(h, "Testversion: noch 14 Tage"));
        TextView intern = Hilfe.finde(h, "Interner Speicher");
        assertNotNull(intern);
        Hilfe.bild(h, "target/start.png");
        System.out.println("== Bildschirm (target/start.png):\n" + Hilfe.alles(h));
    }
}
