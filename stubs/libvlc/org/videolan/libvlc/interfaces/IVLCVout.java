/*
 * Platzhalter (stubs/libvlc) fuer org.videolan.libvlc.interfaces.IVLCVout: die Videoausgabe
 * zeichnet nichts. Nur die Teile, die VlcMotor ruft.
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView v);
    void setSubtitlesView(SurfaceView v);
    void attachViews();
    void detachViews();
    void setWindowSize(int breite, int hoehe);
}
