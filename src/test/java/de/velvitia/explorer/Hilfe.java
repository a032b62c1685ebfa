/*
 * Test helpers that walk view trees to collect every TextView, find one by exact or partial text,
 * click it and then run the pending main-looper work, so the click's effects are visible to the
 * next assertion. warte polls a condition while advancing the Robolectric main looper and sleeping
 * in real time; lesen and warteAufText build on it for results that arrive from background
 * threads. Searches take the latest shown dialog before the activity window, so an entry in a
 * popup wins over the same label behind it.
 */
package de.velvitia.explorer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Hilfen fuer die Tests: Texte finden, klicken, auf Hintergrundarbeit warten. */
final class Hilfe {

    /**
     * Depth-first walk in child order; EditTexts and buttons are TextView subclasses and are
     * collected too, and this order decides which match finde returns first.
     */
    static void texte(View v, List<TextView> aus) {
        if (v instanceof TextView) aus.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texte(((ViewGroup) v).getChildAt(i), aus);
    }

    static List<TextView> texte(View v) {
        List<TextView> l = new ArrayList<>();
        texte(v, l);
        return l;
    }

    /** Alle Texte des Fensters (und des obersten Popups, wenn eines offen ist). */
    static String alles(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Window texts come first, then popup texts, one per line; only used to make failure
        // messages show what was on screen.
        for (TextView t : texte(a.getWindow().getDecorView())) sb.append(t.getText()).append('\n');
        Dialog dlg = ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing()) for (TextView t : texte(dlg.getWindow().getDecorView())) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** Der Text, der genau so lautet, sonst der erste, der das Stueck enthaelt: zuerst im offenen Popup, dann im Fenster. */
    static TextView finde(Activity a, String stueck) {
        List<TextView> l = new ArrayList<>();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // Popup views go into the list before window views, so in both passes below a dialog entry
        // is found before the same text in the window.
        if (dlg != null && dlg.isShowing()) texte(dlg.getWindow().getDecorView(), l);
        texte(a.getWindow().getDecorView(), l);
        // An exact match anywhere beats a partial one: searching "Neon" picks a row reading
        // exactly "Neon" over an earlier "Symbole: GLX Neon".
        for (TextView t : l) if (t.getText().toString().equals(stueck)) return t;
        for (TextView t : l) if (t.getText().toString().contains(stueck)) return t;
        // Returning null lets tests assert that a text is absent.
        return null;
    }

    static void klick(Activity a, String stueck) {
        TextView t = finde(a, stueck);
        // The message lists every text on screen, so a failed click shows what was there instead.
        if (t == null) throw new AssertionError("nicht gefunden: " + stueck + "\n" + alles(a));
        t.performClick();
        // Runs the main-thread work queued by the click, such as closing a dialog or refreshing a
        // list, before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    /** Wartet bis zu 20 s, waehrend der Hauptthread (und seine Uhr) weiterlaeuft. */
    static void warte(BooleanSupplier b) {
        // The deadline is 20 000 ms of real wall-clock time, independent of the looper's simulated
        // clock.
        long bis = System.currentTimeMillis() + 20000;
        while (!b.getAsBoolean()) {
            if (System.currentTimeMillis() > bis) throw new AssertionError("Zeit abgelaufen");
            // Advances the looper by 20 ms of simulated time so delayed posts run, then sleeps 20
            // ms so background threads progress; the condition is therefore checked about every 20
            // ms.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Flushes main-thread work posted just before the condition turned true.
        ShadowLooper.idleMainLooper();
    }

    /** Liest, bis n Bytes da sind: Robolectrics Pipes sind Dateien, der Leser sieht nur schon Geschriebenes. */
    static String lesen(InputStream in, int n) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] puffer = new byte[8192];
        // Each poll appends whatever one read returns; the condition holds once at least n bytes
        // are collected, so a read that overshoots yields more than n.
        warte(() -> {
            try {
                int k = in.read(puffer);
                if (k > 0) b.write(puffer, 0, k);
            } catch (java.io.IOException e) { throw new RuntimeException(e); }
            return b.size() >= n;
        });
        in.close();
        return b.toString("UTF-8");
    }

    static void warteAufText(Activity a, String stueck) {
        try {
            warte(() -> finde(a, stueck) != null);
        } catch (AssertionError e) {
            throw new AssertionError("nicht erschienen: " + stueck + "\n" + alles(a));
        }
    }

    /** Zeichnet das Fenster in eine PNG-Datei. */
    static void bild(Activity a, String datei) throws Exception {
        View v = a.getWindow().getDecorView();
        // Uses the decor view's laid-out size; an unmeasured view has width or height zero, which
        // Bitmap.createBitmap rejects.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // PNG is lossless, so the quality value 100 has no effect.
        try (FileOutputStream os = new FileOutputStream(datei)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
    }
}
