package de.velvitia.explorer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Reicht Dateien vom Netz weiter: content://<AUTORITAET>/<Server-ID>/<Pfad unter Server>.
 */
public class NetzAnbieter extends ContentProvider {

    static final String AUTORITAET = "de.velvitia.explorer.tv.netz";

    /** content://-URI fuer die Datei $pfad auf dem Server $id. */
    static Uri uri(String id, String pfad) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority(AUTORITAET).appendPath(id);
        for (String seg : pfad.split("/")) if (seg.length() > 0) b.appendPath(seg);
        return b.build();
    }

    /**
     * Resolves the first path segment against the server list stored in preferences (default
     * "[]"). A URI with only the id, and no file segment, is rejected. So is an id not found in
     * the list.
     */
    Netz.Server server(Uri uri) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 2) throw new FileNotFoundException(String.valueOf(uri));
        for (Netz.Server s : Netz.laden(getContext().getSharedPreferences("einstellungen", Context.MODE_PRIVATE).getString("server", "[]"))) {
            if (s.id.equals(seg.get(0))) return s;
        }
        throw new FileNotFoundException("Server");
    }

    /**
     * Rejoins the segments after the server id with leading slashes: .../s1/a/b gives "/a/b". If
     * there is no segment after the id, the result is "/".
     */
    static String pfad(Uri uri) {
        List<String> seg = uri.getPathSegments();
        StringBuilder p = new StringBuilder();
        for (int i = 1; i < seg.size(); i++) p.append('/').append(seg.get(i));
        return p.length() == 0 ? "/" : p.toString();
    }

    @Override
    public boolean onCreate() {
        // Sets the static known-hosts file location on Netz once, when the provider is created.
        // This happens before any openFile call can open a connection.
        Netz.bekannteHosts = new java.io.File(getContext().getFilesDir(), "bekannte_hosts").getPath();
        return true;
    }

    /** Datei vom Server ueber eine Pipe liefern - schreibend: Upload auf den Server. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modus) throws FileNotFoundException {
        Netz.Server server = server(uri);
        final String pfad = pfad(uri);
        // Any mode containing "w" ("w", "rw", "wt") is treated as an upload. Every other mode,
        // including null, is a download.
        final boolean w = modus != null && modus.contains("w");
        final ParcelFileDescriptor[] rohr;
        try {
            // A reliable pipe lets closeWithError on one end reach the other end, so errors from
            // the worker can reach the caller, and the caller's errors can reach the worker.
            rohr = ParcelFileDescriptor.createReliablePipe();
        } catch (Exception e) {
            throw new FileNotFoundException(e.getMessage());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Netz.Verbindung v = null;
                OutputStream out = null;
                InputStream in = null;
                try {
                    // The connection is opened on the worker thread, not on the caller's thread. A
                    // failure here only closes the pipe with an error message.
                    v = Netz.oeffnen(server);
                    if (w) {
                        in = new ParcelFileDescriptor.AutoCloseInputStream(rohr[0]);
                        out = v.schreiben(pfad, -1);
                    } else {
                        in = v.lesen(pfad, 0);
                        out = new ParcelFileDescriptor.AutoCloseOutputStream(rohr[1]);
                    }
                    // Copies in 64 KiB blocks until read returns 0 or -1.
                    byte[] puffer = new byte[65536];
                    int n;
                    while ((n = in.read(puffer)) > 0) out.write(puffer, 0, n);
                    // Beim Hochladen: hat die schreibende App mit Fehler geschlossen oder ist sie
                    // abgestuerzt, wirft checkError; der angefangene Upload wird dann wieder
                    // geloescht, statt als vollstaendige Datei auf dem Server zu bleiben.
                    if (w) try { rohr[0].checkError(); } catch (IOException e) {
                        // The server stream is closed first so the partial upload is finished
                        // before it is deleted. The exception is rethrown so the catch below also
                        // closes the pipe end with an error.
                        out.close(); out = null; v.loeschen(pfad, false); throw e;
                    }
                    out.close();
                    out = null;
                    in.close();
                    in = null;
                } catch (Exception e) {
                    // Only the end owned by the worker gets the error: rohr[0] when uploading,
                    // rohr[1] when downloading. A null exception message falls back to toString.
                    try {
                        (w ? rohr[0] : rohr[1]).closeWithError(e.getMessage() == null ? e.toString() : e.getMessage());
                    } catch (Exception x) {
                        // ignorieren
                    }
                } finally {
                    if (out != null) try { out.close(); } catch (Exception e) { // ignorieren
                    }
                    if (in != null) try { in.close(); } catch (Exception e) { // ignorieren
                    }
                    if (v != null) v.schliessen();
                }
            }
        }, "NetzAnbieter").start();
        // The caller gets the opposite end from the worker: the write end for an upload and the
        // read end for a download.
        return w ? rohr[1] : rohr[0];
    }

    @Override
    public Cursor query(Uri uri, String[] projektion, String auswahl, String[] auswahlArgs, String sortierung) {
        // Without a projection, display name and size are returned. Only DISPLAY_NAME is filled
        // from the path, so every other requested column stays null in the single row.
        if (projektion == null) projektion = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projektion, 1);
        Object[] zeile = new Object[projektion.length];
        String pfad = pfad(uri);
        for (int i = 0; i < projektion.length; i++) {
            if (MediaStore.MediaColumns.DISPLAY_NAME.equals(projektion[i])) zeile[i] = Netz.name(pfad);
        }
        cursor.addRow(zeile);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return DateiAnbieter.mime(pfad(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues werte) {
        return null;
    }

    @Override
    public int delete(Uri uri, String auswahl, String[] auswahlArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues werte, String auswahl, String[] auswahlArgs) {
        return 0;
    }
}
