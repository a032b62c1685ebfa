package de.velvitia.explorer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reicht lokale Dateien weiter: content://<AUTORITAET>/<absoluter Pfad>.
 */
public class DateiAnbieter extends ContentProvider {

    /**
     * Authority put into every URI that uri builds; datei ignores it and reads only the path
     * segments.
     */
    static final String AUTORITAET = "de.velvitia.explorer.tv.datei";

    /** MIME-Typ nach der Endung, sonst application/octet-stream. */
    static String mime(String name) {
        // Symbol.endung supplies the extension that is looked up in the platform MimeTypeMap; an
        // unknown or missing extension yields null there and so gets the generic binary type.
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Symbol.endung(name));
        return m == null ? "application/octet-stream" : m;
    }

    /** content://-URI fuer eine lokale Datei. */
    static Uri uri(File datei) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority(AUTORITAET);
        // Splitting the absolute path on "/" yields an empty first segment, and more empty ones
        // for doubled slashes; skipping them keeps the URI path equal to the file path, e.g.
        // /storage/a b.txt gives the segments storage and "a b.txt", which appendPath encodes.
        for (String seg : datei.getAbsolutePath().split("/")) if (seg.length() > 0) b.appendPath(seg);
        return b.build();
    }

    static File datei(Uri uri) {
        // Reverses uri: the decoded segments are joined with "/" and a leading slash is added, so
        // the segments storage and x.mp4 give /storage/x.mp4.
        return new File("/" + android.text.TextUtils.join("/", uri.getPathSegments()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modus) throws FileNotFoundException {
        // A null mode is treated as read-only "r"; a file that cannot be opened surfaces as the
        // FileNotFoundException thrown by open.
        return ParcelFileDescriptor.open(datei(uri), ParcelFileDescriptor.parseMode(modus == null ? "r" : modus));
    }

    @Override
    public Cursor query(Uri uri, String[] projektion, String auswahl, String[] auswahlArgs, String sortierung) {
        // Without a requested projection the cursor offers display name and size, the only two
        // columns the loop below can fill.
        if (projektion == null) projektion = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projektion, 1);
        Object[] zeile = new Object[projektion.length];
        File f = datei(uri);
        // Any other requested column stays null in the single row.
        for (int i = 0; i < projektion.length; i++) {
            if (MediaStore.MediaColumns.DISPLAY_NAME.equals(projektion[i])) zeile[i] = f.getName();
            else if (MediaStore.MediaColumns.SIZE.equals(projektion[i])) zeile[i] = f.length();
        }
        cursor.addRow(zeile);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return mime(datei(uri).getName());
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
