/*
 * Platzhalter (stubs/libvlc) fuer org.videolan.libvlc.LibVLC: die echte Bibliothek
 * (org.videolan.android:libvlc-all:3.6.0) gibt es nur als AAR mit nativen Android-Bibliotheken,
 * auf der JVM beendet LibVLC.loadLibraries() den ganzen Prozess. Nur die Teile, die VlcMotor ruft.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> optionen) { }
}
