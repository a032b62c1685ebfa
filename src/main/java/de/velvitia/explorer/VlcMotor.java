/*
 * Wraps a libVLC MediaPlayer that draws video and subtitles into two SurfaceViews stacked inside a
 * given FrameLayout tile. Two static fields are shared: a lazily created LibVLC instance and the
 * list of players not yet released. Building a new player releases all earlier ones first, so only
 * one is listed afterwards. Player events are posted to the UI handler, where they update the
 * playing flag and fire the callback set by laden. Once freigeben has run, frei turns playback
 * calls into no-ops.
 */
package de.velvitia.explorer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * VLC-Videomotor auf einem Haupt-Fenster.
 */
final class VlcMotor {
  interface Rueckmeldung {
    void bereit();
    void ende();
    void fehler();
  }

  final SurfaceView bild;
  final SurfaceView schrift;
  final MediaPlayer mp;
  final Handler ui;
  Rueckmeldung rm;
  boolean spielt, gestartet, frei;

  /**
   * Players not yet released; each one removes itself in freigeben.
   */
  static final ArrayList<VlcMotor> alle = new ArrayList<>();
  static LibVLC vlc;

  static void alleStoppen() {
    // Iterates over a copy because freigeben removes entries from alle, which would break
    // iteration over the list itself.
    for (VlcMotor m : new ArrayList<>(alle))  m.freigeben();
    alle.clear();
  }
  static void allePause() { for (VlcMotor m : alle) m.pause(); }

  static LibVLC vlc(Context ctx) {
    // Created once with the application context and shared by every player, so the options apply
    // only at first creation.
    if (vlc != null) return vlc;
    final ArrayList<String> opt = new ArrayList<>();
    opt.add("--network-caching=2000");
    opt.add("--http-reconnect");
    opt.add("--audio-time-stretch");
    opt.add("--avcodec-skiploopfilter=1");
    opt.add("--subsdec-encoding=Windows-1252");
    opt.add("-v");
    vlc = new LibVLC(ctx.getApplicationContext(), opt);
    return vlc;
  }

  VlcMotor(final Haupt haupt, final FrameLayout kachel) {
    // Earlier players are released before this one registers itself.
    alleStoppen();
    alle.add(this);
    ui = haupt.ui;
    mp = new MediaPlayer(vlc(haupt));
    bild = new SurfaceView(haupt);
    schrift = new SurfaceView(haupt);
    // The subtitle surface sits above the video surface and is transparent, so the video shows
    // through it.
    schrift.setZOrderMediaOverlay(true);
    schrift.getHolder().setFormat(PixelFormat.TRANSPARENT);
    kachel.addView(bild, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    kachel.addView(schrift, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    bild.setFocusable(false);
    schrift.setFocusable(false);
    final IVLCVout vo = mp.getVLCVout();
    vo.setVideoView(bild);
    vo.setSubtitlesView(schrift);
    vo.attachViews();
    mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);   // passt ins Fenster, das die Kachel-Groesse fuellt
    bild.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(View v, int l, int t, int r, int b,
          int ol, int ot, int or, int ob) {
        // Skips empty layouts, such as before the tile is measured; l=0, r=1920, t=0, b=1080
        // passes 1920x1080.
        if (r - l > 0 && b - t > 0) vo.setWindowSize(r - l, b - t);
      }
    });
    mp.setEventListener(new MediaPlayer.EventListener() {
      @Override public void onEvent(final MediaPlayer.Event ev) {
        final int type = ev.type;
        // The type is read before posting, so the flags and callbacks change only on the UI
        // thread.
        ui.post(new Runnable() {
          @Override public void run() {
            if (type == MediaPlayer.Event.Playing) spielt = true;
            else if (type == MediaPlayer.Event.Paused || type == MediaPlayer.Event.Stopped
                || type == MediaPlayer.Event.EndReached || type == MediaPlayer.Event.EncounteredError)
              spielt = false;
            if (rm == null) return;
            // gestartet makes bereit fire only on the first Playing after laden, not on every
            // resume from pause.
            if (type == MediaPlayer.Event.Playing && !gestartet) {
              gestartet = true;
              rm.bereit();
            } else if (type == MediaPlayer.Event.EndReached) {
              rm.ende();
            } else if (type == MediaPlayer.Event.EncounteredError) {
              rm.fehler();
            }
          }
        });
      }
    });
  }

  void laden(String pfad, Rueckmeldung callback) {
    this.rm = callback;
    // Reset so the new media reports bereit again.
    gestartet = false;
    // A leading slash means a local file path; anything else is parsed as a URI.
    Media m = pfad.startsWith("/") ? new Media(vlc, pfad) : new Media(vlc, Uri.parse(pfad));
    m.setHWDecoderEnabled(true, false);
    mp.setMedia(m);
    // The local reference is dropped once the player has been given the media.
    m.release();
    mp.play();
  }

  void ladenSchleife(String pfad) {
    // Without a callback, looped playback reports neither bereit, ende nor fehler.
    this.rm = null;
    Media m = pfad.startsWith("/") ? new Media(vlc, pfad) : new Media(vlc, Uri.parse(pfad));
    m.setHWDecoderEnabled(true, false);
    // Repeats up to 65535 times with audio off.
    m.addOption(":input-repeat=65535");
    m.addOption(":no-audio");
    mp.setMedia(m);
    m.release();
    mp.play();
  }

  /**
   * Returns 0 if the call throws; the long milliseconds are cast to int.
   */
  int pos() { try { return (int) mp.getTime(); } catch (Throwable t) { return 0; } }

  int dauer() { try { return (int) mp.getLength(); } catch (Throwable t) { return 0; } }

  boolean laeuft() {
    if (frei) return false;
    boolean r = false;
    try { r = mp.isPlaying(); } catch (Throwable t) {}
    // Also true when only the event flag is set, which covers the gap between play() and the
    // Playing event.
    return r || spielt;
  }

  void spielen() { try { if (!frei && !laeuft()) mp.play(); } catch (Throwable t) {} }

  void pause() {
    if (frei) return;
    try {
      if (laeuft()) mp.pause();
      // Cleared at once instead of waiting for the Paused event.
      spielt = false;
    } catch (Throwable t) {}
  }

  void springen(int ms) { try { mp.setTime(ms); } catch (Throwable t) {} }

  /**
   * Clearing rm first means event runnables still queued reach no callback.
   */
  void stopp() { rm = null; spielt = false; if (!frei) try { mp.stop(); } catch (Throwable t) {} }

  void freigeben() {
    // Repeated calls do nothing.
    if (frei) return;
    stopp();
    // Set after stopp, because stopp skips mp.stop() once frei is true.
    frei = true;
    alle.remove(this);
    try { mp.setEventListener(null); } catch (Throwable t) {}
    try { mp.getVLCVout().detachViews(); } catch (Throwable t) {}
    try { mp.release(); } catch (Throwable t) {}
  }

  MediaPlayer.TrackDescription[] tonspuren() { try { return mp.getAudioTracks(); } catch (Throwable t) { return null; } }
  MediaPlayer.TrackDescription[] untertitel() { try { return mp.getSpuTracks(); } catch (Throwable t) { return null; } }

  /**
   * -1 when the call throws.
   */
  int ton() { try { return mp.getAudioTrack(); } catch (Throwable t) { return -1; } }

  int schrift() { try { return mp.getSpuTrack(); } catch (Throwable t) { return -1; } }

  boolean tonSetzen(int id) { try { return mp.setAudioTrack(id); } catch (Throwable t) { return false; } }

  boolean schriftSetzen(int id) { try { return mp.setSpuTrack(id); } catch (Throwable t) { return false; } }
}
