/*
 * Platzhalter (stubs/libvlc) fuer org.videolan.libvlc.Media: merkt sich nur die Quelle und die
 * Optionen; es wird nichts dekodiert. Nur die Teile, die VlcMotor ruft.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final String quelle;
    final List<String> optionen = new ArrayList<>();

    public Media(LibVLC vlc, String pfad) { quelle = pfad; }

    public Media(LibVLC vlc, Uri uri) { quelle = uri.toString(); }

    public void setHWDecoderEnabled(boolean an, boolean erzwingen) { }

    public void addOption(String option) { optionen.add(option); }

    public void release() { }
}
