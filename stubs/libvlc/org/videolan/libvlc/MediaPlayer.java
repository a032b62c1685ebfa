/*
 * Platzhalter (stubs/libvlc) fuer org.videolan.libvlc.MediaPlayer: spielt nichts ab, meldet aber
 * die Zustaende wie der echte Spieler an den EventListener (play -> Playing, pause -> Paused,
 * stop -> Stopped) und zaehlt die Zeit, solange er spielt. Keine Spuren.
 * Nur die Teile, die VlcMotor ruft.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {

    public enum ScaleType { SURFACE_BEST_FIT }

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public final int type;

        Event(int type) { this.type = type; }
    }

    public interface EventListener { void onEvent(Event event); }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    Media media;
    EventListener hoerer;
    boolean spielt;
    long zeit, seit;

    final IVLCVout vout = new IVLCVout() {
        public void setVideoView(SurfaceView v) { }
        public void setSubtitlesView(SurfaceView v) { }
        public void attachViews() { }
        public void detachViews() { }
        public void setWindowSize(int breite, int hoehe) { }
    };

    public MediaPlayer(LibVLC vlc) { }

    public IVLCVout getVLCVout() { return vout; }

    public void setVideoScale(ScaleType typ) { }

    public void setEventListener(EventListener l) { hoerer = l; }

    void melden(int typ) { if (hoerer != null) hoerer.onEvent(new Event(typ)); }

    public void setMedia(Media m) { media = m; zeit = 0; spielt = false; }

    public void play() {
        if (media == null) { melden(Event.EncounteredError); return; }
        if (!spielt) { spielt = true; seit = System.currentTimeMillis(); }
        melden(Event.Playing);
    }

    public void pause() {
        zeit = getTime();
        spielt = false;
        melden(Event.Paused);
    }

    public void stop() {
        spielt = false;
        zeit = 0;
        melden(Event.Stopped);
    }

    public boolean isPlaying() { return spielt; }

    public long getTime() { return spielt ? zeit + System.currentTimeMillis() - seit : zeit; }

    public void setTime(long ms) { zeit = ms; seit = System.currentTimeMillis(); }

    public long getLength() { return 0; }

    public TrackDescription[] getAudioTracks() { return null; }

    public TrackDescription[] getSpuTracks() { return null; }

    public int getAudioTrack() { return -1; }

    public int getSpuTrack() { return -1; }

    public boolean setAudioTrack(int id) { return false; }

    public boolean setSpuTrack(int id) { return false; }

    public void release() { hoerer = null; media = null; spielt = false; }
}
