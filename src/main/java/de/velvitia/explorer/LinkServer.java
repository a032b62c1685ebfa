/*
 * Serves files over a small hand-written HTTP/1.1 server on the local network. It has three
 * request families: time-limited download links under /d/<code>, a password-protected browser area
 * under /pc for listing, uploading, zipping and deleting files below a root folder, and a
 * /lizenz/<code> page that passes a typed key to a callback. starten binds the first free port
 * from 8765 to 8789 and runs an accept thread that gives each socket its own daemon thread in
 * bedienen, which parses the request and dispatches. Shares, the PC password and session, and the
 * licence code are instance state written by synchronized methods and read under the same lock by
 * request threads. Every response sends Connection: close, so each socket carries one request.
 */
package de.velvitia.explorer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Mini-HTTP-Server für "Link freigeben" und "Daten drahtlos vom PC holen".
 *
 * Läuft auf irgendeinem freien Port (8765..8789)
 * im lokalen WLAN. Jede Freigabe ist ein kurzer Zufalls-Code unter /d/<code> mit Ablaufzeit.
 * Download unterstützt Range-Anfragen (Fortsetzen).
 */
final class LinkServer {

    /**
     * Volatile so a value set from another thread is seen by request threads; adresse returns it
     * before scanning any interface, and alleAdressen lists it first.
     */
    static volatile String bevorzugt; // bevorzugte Adresse für Links, sonst automatisch ermittelt

    /**
     * One share. The creating methods set either datei (local file) or server plus netz (network
     * entry), and bedienen tests datei != null to choose the source. bis is an absolute deadline
     * in epoch milliseconds, checked by finde and anzahl.
     */
    static final class Freigabe {
        File datei;       // Dateisystem-Freigabe …
        Netz.Server server; // … oder Netzwerk-Freigabe
        Netz.Eintrag netz;
        long bis;
        String passwort;  // null = ohne Passwort
        boolean inline;   // true: direkt abspielen statt als Download
    }

    /**
     * Keyed by the random share code; neu keeps keys unique. Every access shown goes through a
     * synchronized method (neu, anzahl, finde, stoppen), so this map is guarded by the instance
     * lock.
     */
    final Map<String, Freigabe> freigaben = new HashMap<String, Freigabe>();
    /**
     * Null or closed means not running; port is only meaningful after starten succeeded and is
     * used in every URL built here.
     */
    ServerSocket server;
    int port;
    /**
     * Shared source for PC passwords, session tokens, licence codes and share codes; each use sits
     * inside a synchronized method.
     */
    final SecureRandom zufall = new SecureRandom();

    /**
     * Idempotent: an open socket returns true at once. Otherwise the ports are tried in order and
     * the first that binds wins; false means none of the 25 could be bound.
     */
    synchronized boolean starten() {
        if (server != null && !server.isClosed()) return true;
        for (int p = 8765; p < 8790; p++) {
            try {
                server = new ServerSocket(p);
                port = p;
                break;
            } catch (Exception ex) {
                // If an earlier, closed socket was still referenced, a failed constructor would
                // leave it in the field; clearing it makes the null check after the loop reliable.
                server = null;
            }
        }
        if (server == null) return false;
        // The loop works on this local copy, so later changes to the field do not affect it;
        // closing this socket is what ends the loop.
        final ServerSocket s = server;
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!s.isClosed()) {
                    try {
                        // Once stoppen closes the socket, accept throws and the loop condition
                        // sees isClosed and exits; other accept errors just go round again.
                        final Socket sock = s.accept();
                        // One new thread per connection with no pool or limit, so uploads,
                        // downloads and page requests run in parallel.
                        Thread w = new Thread(new Runnable() { public void run() { bedienen(sock); } });
                        w.setDaemon(true);
                        w.start();
                    } catch (Exception ex) { /* Server beendet */ }
                }
            }
        });
        // Daemon threads do not keep the JVM alive on their own.
        t.setDaemon(true);
        t.start();
        return true;
    }

    /**
     * Drops every share and the PC session, so links and existing login cookies stop working;
     * connections already being served keep their own sockets and finish.
     */
    synchronized void stoppen() {
        freigaben.clear();
        // Auch der PC-Zugriff ist dann aus — neue Sitzung beim nächsten Start
        pcPasswort = null;
        pcSitzung = null;
        // Closing makes the accept thread's pending accept throw, which ends its loop.
        try { if (server != null) server.close(); } catch (Exception ex) { /* ok */ }
        server = null;
    }

    /** Sitzung: einmal pro Server-Start ein Passwort, gemerkt per HTTP-Cookie */
    String pcPasswort;
    /**
     * Value of the glxpc cookie; pcBedienen treats a request as logged in when the Cookie header
     * contains glxpc=<this value>.
     */
    String pcSitzung;
    /**
     * Root for all /pc paths; pcDatei and rel resolve against its canonical form.
     */
    java.io.File pcWurzel;
    /** Callback: eine fertig empfangene Datei (läuft im Server-Thread) */
    interface Empfang { void empfangen(java.io.File datei); }
    /**
     * Called after each completed upload, after the 200 reply has gone out, on that connection's
     * thread.
     */
    Empfang pcEmpfang;

    /** Zugriff vom PC ansteuern: Passwort merken, Hochladen in 'wurzel' */
    synchronized String pcStarten(java.io.File wurzel, Empfang emp) {
        // Returns null when no port can be bound. Root and callback are replaced on every call,
        // but password and session are only made when none exists, so a repeat call keeps the
        // shown password and current logins valid.
        if (!starten()) return null;
        pcWurzel = wurzel;
        pcEmpfang = emp;
        if (pcPasswort == null) {
            StringBuilder sb = new StringBuilder();
            String zeichen = "abcdefghijkmnpqrstuvwxyz23456789";
            // Six symbols from a 32-symbol alphabet give 32^6 = 2^30, about 1.07 billion, possible
            // passwords; the check in pcBedienen ignores case.
            for (int i = 0; i < 6; i++) sb.append(zeichen.charAt(zufall.nextInt(zeichen.length())));
            pcPasswort = sb.toString();
            StringBuilder sitzung = new StringBuilder();
            // 32 characters from the same alphabet give 160 bits.
            for (int i = 0; i < 32; i++) sitzung.append(zeichen.charAt(zufall.nextInt(zeichen.length())));
            pcSitzung = sitzung.toString();
        }
        return "http://" + adresse() + ":" + port + "/pc";
    }

    /**
     * The server keeps running for shares; pcBedienen then answers 404 because the password is
     * null, and old cookies no longer match a session.
     */
    synchronized void pcStoppen() {
        pcPasswort = null;
        pcSitzung = null;
    }

    // Lizenz-Empfang: der Fernseher zeigt einen QR-Code, der/die Nutzer(in)
    // trägt mit dem Handy den Lizenzschlüssel ein — gilt 10 Minuten.
    interface LizenzEmpfang {
        /** Gibt null zurück bei Erfolg, sonst eine Fehlermeldung — im Server-Thread */
        String eintragen(String schluessel);
    }

    /**
     * Absolute deadline for the licence page; a null lizCode means no page is open.
     */
    long lizBis;
    String lizCode;
    LizenzEmpfang lizEmpfang;
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    static final long LIZ_GUELTIG = 10L * 60L * 1000L;

    /**
     * Each call draws a fresh 8-symbol code (32^8 = 2^40 choices), replacing the previous one, so
     * an older QR link stops working at once, and restarts the ten-minute window.
     */
    synchronized String lizenzStarten(LizenzEmpfang emp) {
        if (!starten()) return null;
        StringBuilder sb = new StringBuilder();
        String zeichen = "abcdefghijkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 8; i++) sb.append(zeichen.charAt(zufall.nextInt(zeichen.length())));
        lizCode = sb.toString();
        lizBis = System.currentTimeMillis() + LIZ_GUELTIG;
        lizEmpfang = emp;
        return "http://" + adresse() + ":" + port + "/lizenz/" + lizCode;
    }

    /**
     * Called after a successful entry, so the same link cannot deliver a second key.
     */
    synchronized void lizenzStoppen() { lizCode = null; lizEmpfang = null; }

    /**
     * Expiry does not clear the fields; it is only judged here and in lizenzBedienen by comparing
     * against lizBis.
     */
    synchronized boolean lizenzAktiv() {
        return lizCode != null && System.currentTimeMillis() < lizBis;
    }

    /**
     * Viewport meta and styles prepended to the PC login page built by pcLogin.
     */
    static final String CSS =
            "<meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<style>*{box-sizing:border-box}body{background:#070d16;color:#e6f3ff;"
            + "font-family:Segoe UI,Roboto,sans-serif;margin:0;padding:32px 20px}"
            + ".box{max-width:460px;margin:8vh auto 0}"
            + "h1{color:#18c8ff;font-size:24px;margin:0 0 4px}.pfad{color:#8fb3cc;margin:0 0 22px}"
            + "form{display:flex;gap:10px}input,button{height:48px;font:inherit;font-size:17px;"
            + "border-radius:8px}input{flex:1;min-width:0;padding:0 12px;border:1px solid #2b4a66;"
            + "background:#0d1c2c;color:#e6f3ff}input:focus{outline:none;border-color:#18c8ff}"
            + "button{background:#18c8ff;color:#04121c;border:0;padding:0 20px;font-weight:600;"
            + "cursor:pointer;white-space:nowrap}button:focus{outline:3px solid #e6f3ff}</style>";

    /** HTML-Seite für Lizenz-Links */
    static String lizSeite(String inhalt) {
        // Inserts inhalt as raw HTML; the callers shown pass fixed text or lizForm output, which
        // escapes the only variable part.
        return "<!doctype html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>GLX Lizenz</title><style>body{font-family:system-ui,sans-serif;background:#10151c;color:#e8edf3;margin:0;padding:24px 16px}.k{max-width:480px;margin:0 auto;background:#1b232e;border-radius:16px;padding:22px}h1{font-size:22px;margin:0 0 6px}p{color:#9fb0c2;line-height:1.45;margin:8px 0}input{box-sizing:border-box;width:100%;font-size:20px;padding:14px;border-radius:10px;border:2px solid #3d8bfd;background:#0f141a;color:#fff;text-transform:uppercase;margin:12px 0}button{width:100%;font-size:19px;padding:14px;border:0;border-radius:10px;background:#3d8bfd;color:#fff;font-weight:600}.ok{color:#4cd07d;font-size:20px;font-weight:600}.f{color:#ff7a7a}</style></head><body><div class=k>" + inhalt + "</div></body></html>";
    }
    /**
     * The form has method=get and no action, so submitting reloads the same /lizenz/<code> URL
     * with ?k=…, which lizenzBedienen reads; the error text goes through esc.
     */
    static String lizForm(String fehler) {
        return "<h1>GLX Explorer TV</h1><p>Lizenzschlüssel aus der Mail einfügen und an den Fernseher senden.<br><small>Paste the licence key from your email and send it to the TV.</small></p>"
                + (fehler == null ? "" : "<p class=f>⚠ " + esc(fehler) + "</p>")
                + "<form method=get><input name=k placeholder='GLX-…' autocomplete=off autocapitalize=characters autofocus required>"
                + "<button>An Fernseher senden / Send to TV</button></form>";
    }

    /**
     * Order: validate code and deadline, show the empty form when no key is given, otherwise hand
     * the normalised key to the callback. A non-null result redisplays the form with that message;
     * null ends the licence session and shows the success page.
     */
    void lizenzBedienen(OutputStream aus, String code, String query) throws Exception {
        final LizenzEmpfang emp;
        synchronized (this) {
            // The callback is copied under the lock so a concurrent lizenzStoppen cannot null it
            // between check and use; the call itself runs outside the lock, so a slow eintragen
            // does not block other synchronized methods.
            emp = (code != null && code.equals(lizCode) && System.currentTimeMillis() < lizBis) ? lizEmpfang : null;
        }
        if (emp == null) {
            // Unknown, wrong and expired codes all get this same 404 page.
            senden(aus, 404, "text/html; charset=utf-8", null, lizSeite("<h1>GLX Lizenz</h1><p class=f>Dieser QR-Code ist abgelaufen. Am Fernseher neu öffnen.<br><small>This QR code has expired. Open it again on the TV.</small></p>").getBytes("UTF-8"));
            return;
        }
        String schluessel = param(query, "k");
        // A first visit has no k, and a blank key is treated the same, both showing the form.
        if (schluessel == null || schluessel.trim().length() == 0) {
            senden(aus, 200, "text/html; charset=utf-8", null, lizSeite(lizForm(null)).getBytes("UTF-8"));
            return;
        }
        // Trimmed and upper-cased with Locale.ROOT, so " ab-12 " becomes "AB-12" regardless of the
        // device language.
        String fehler = emp.eintragen(schluessel.trim().toUpperCase(java.util.Locale.ROOT));
        if (fehler != null) {
            senden(aus, 200, "text/html; charset=utf-8", null, lizSeite(lizForm(fehler)).getBytes("UTF-8"));
            return;
        }
        // Cleared before the success page is sent, so reloading that page finds no code and shows
        // the expired message.
        lizenzStoppen();
        senden(aus, 200, "text/html; charset=utf-8", null,
                lizSeite("<h1>GLX Explorer TV</h1><p class=ok>✔ Lizenz ist am Fernseher eingetragen.</p><p><small>Licence added on the TV. You can close this page.</small></p>").getBytes("UTF-8"));
    }

    /**
     * Both conditions are needed; stoppen clears both, pcStoppen only the password.
     */
    synchronized boolean pcAktiv() { return pcPasswort != null && server != null; }

    /**
     * The ampersand is replaced first so the entities produced by later replacements are not
     * escaped again; "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    /**
     * Returns the value of the first pair whose text starts with name=, URL-decoded as UTF-8;
     * param("p=x&n=a+b", "n") gives "a b". A missing key gives null, an empty value gives "", and
     * a pair that fails to decode is skipped. query must not be null; callers pass "" when there
     * is none.
     */
    static String param(String query, String name) {
        for (String p : query.split("&"))
            if (p.startsWith(name + "=")) {
                try { return java.net.URLDecoder.decode(p.substring(name.length() + 1), "UTF-8"); }
                catch (Exception ex) { /* */ }
            }
        return null;
    }
    /**
     * Binary steps with German decimal commas; KB is truncated to a whole number. 1536 gives "1
     * KB", 5,242,880 gives "5,0 MB".
     */
    static String groesse(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        if (b < 1024L * 1024 * 1024) return String.format(java.util.Locale.GERMANY, "%.1f MB", b / (1024.0 * 1024));
        return String.format(java.util.Locale.GERMANY, "%.2f GB", b / (1024.0 * 1024 * 1024));
    }

    /** Sicherer Pfad unterhalb der Freigabe-Wurzel — null wenn außerhalb (Pfad-Schutz) */
    java.io.File pcDatei(String rel) throws Exception {
        // Both root and target are canonicalised, which resolves ".." and links. With root
        // /sdcard/Filme, rel "../Musik" becomes /sdcard/Musik, which neither equals the root nor
        // starts with "/sdcard/Filme/", so null is returned. The added "/" keeps a sibling such as
        // /sdcard/Filme2 from passing. Assumes "/" as the separator.
        java.io.File w = pcWurzel.getCanonicalFile();
        java.io.File d = (rel == null || rel.length() == 0) ? w : new java.io.File(w, rel).getCanonicalFile();
        return (d.getPath().equals(w.getPath()) || d.getPath().startsWith(w.getPath() + "/")) ? d : null;
    }
    String rel(java.io.File d) throws Exception {
        String w = pcWurzel.getCanonicalPath();
        String f = d.getCanonicalPath();
        // Strips the root and its separator: root /a/b and file /a/b/c/d.txt give "c/d.txt"; the
        // root itself gives "".
        return (f.length() <= w.length()) ? "" : f.substring(w.length() + 1);
    }

    /**
     * Reason text is only specific for 200 and 303; any other code gets the same generic word, and
     * clients go by the number. extra is inserted verbatim before Connection, so each header in it
     * must end with CRLF. daten must not be null; the redirect passes an empty array.
     */
    void senden(OutputStream aus, int code, String typ, String extra, byte[] daten) throws Exception {
        aus.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 303 ? " See Other" : " Fehler")
                + "\r\nContent-Type: " + typ + "\r\nContent-Length: " + daten.length
                + "\r\nCache-Control: no-store\r\n" + (extra == null ? "" : extra)
                + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        aus.write(daten);
        aus.flush();
    }

    /**
     * Always status 200; the form posts field pw to /pc/login, where pcBedienen reads it, and
     * falsch adds the wrong-password notice.
     */
    void pcLogin(OutputStream aus, boolean falsch) throws Exception {
        senden(aus, 200, "text/html; charset=utf-8", null,
                ("<!doctype html><meta charset=utf-8><title>GLX Explorer TV</title>"
                        + CSS
                        + "<body><div class=box><h1>GLX Explorer TV</h1><p class=pfad>Zugriff vom PC · Access from PC</p>"
                        + (falsch ? "<p style='color:#ff6b6b'>Passwort falsch · Wrong password</p>" : "")
                        + "<p>Passwort vom Fernseher · Password shown on the TV</p>"
                        + "<form method=post action='/pc/login'><input name=pw autofocus autocomplete=off autocapitalize=off>"
                        + "<button>Anmelden</button></form></div>").getBytes("UTF-8"));
    }

    /** Text als JSON-String (mit Anführungszeichen, Steuerzeichen maskiert) */
    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Einträge sortiert: Ordner zuerst, dann alphabetisch (ohne Groß/Klein) */
    static java.io.File[] sortiert(java.io.File dir) {
        // listFiles returns null for non-directories or unreadable folders; an empty array lets
        // callers loop without a check.
        java.io.File[] roh = dir.listFiles();
        if (roh == null) return new java.io.File[0];
        // Folders before files, then names ignoring case: [b.txt, Docs, a.txt] becomes [Docs,
        // a.txt, b.txt].
        java.util.Arrays.sort(roh, new java.util.Comparator<java.io.File>() {
            public int compare(java.io.File a, java.io.File b) {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return roh;
    }

    /** Ordnerinhalt als JSON — die Browser-Seite baut ihre Liste und die Breadcrumb daraus */
    void pcListe(OutputStream aus, java.io.File dir) throws Exception {
        // Sends {"p": relative path, "o": folder names, "oz": folder times, "d": [{n: name, g:
        // size, z: time}]}. o and oz are parallel arrays, so oz[i] belongs to o[i]. Names starting
        // with "." are left out, which also hides the .glxteil files of running uploads.
        StringBuilder ord = new StringBuilder();
        StringBuilder ordZeit = new StringBuilder();
        StringBuilder dat = new StringBuilder();
        for (java.io.File f : sortiert(dir)) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                // Both builders get a comma at the same time, so the two arrays stay the same
                // length.
                if (ord.length() > 0) { ord.append(','); ordZeit.append(','); }
                ord.append(json(f.getName()));
                ordZeit.append(f.lastModified());
            } else {
                if (dat.length() > 0) dat.append(',');
                dat.append("{\"n\":").append(json(f.getName()))
                        .append(",\"g\":").append(f.length())
                        .append(",\"z\":").append(f.lastModified()).append('}');
            }
        }
        senden(aus, 200, "application/json; charset=utf-8", null,
                ("{\"p\":" + json(rel(dir)) + ",\"o\":[" + ord + "],\"oz\":[" + ordZeit + "],\"d\":[" + dat + "]}").getBytes("UTF-8"));
    }

    /** Ausgewählte Namen (Zeilen) unterhalb des Ordners — nur Dateinamen, kein Pfad-Trick */
    java.util.List<java.io.File> auswahl(java.io.File dir, String namen) {
        // namen holds one entry per line; each is cut to its last path segment by name(), so
        // "sub/../x" is looked up as "x" in dir. Missing files and repeats are dropped, so the
        // list only holds existing direct children of dir. Null input gives an empty list.
        java.util.List<java.io.File> out = new java.util.ArrayList<java.io.File>();
        if (namen == null) return out;
        for (String n : namen.split("\n")) {
            String sicher = name(n.replace("\r", ""));
            if (sicher == null) continue;
            java.io.File f = new java.io.File(dir, sicher);
            if (f.exists() && !out.contains(f)) out.add(f);
        }
        return out;
    }

    /** Request-Body als Text lesen (URL-kodierte Formulare, kleine Mengen) */
    static String body(java.io.InputStream in, long laenge) throws Exception {
        // Nothing is read when the length is absent (-1), zero, or over 4 MiB (4,194,304 bytes);
        // those give "". Otherwise reads until the buffer is full or the stream ends and decodes
        // only the bytes received.
        if (laenge <= 0 || laenge > 4L * 1024 * 1024) return "";
        byte[] puffer = new byte[(int) laenge];
        int off = 0;
        while (off < puffer.length) {
            int n = in.read(puffer, off, puffer.length - off);
            if (n <= 0) break;
            off += n;
        }
        return new String(puffer, 0, off, "UTF-8");
    }

    /** Einen Datei-/Ordner-Eintrag (samt Unterverzeichnissen) in den ZIP-Strom schreiben */
    void zipEintrag(java.util.zip.ZipOutputStream zip, java.io.File f, String pfad, byte[] puffer) throws Exception {
        // A folder becomes an entry ending in "/" followed by its contents, so folder Fotos with
        // a.jpg yields "Fotos/" and "Fotos/a.jpg". The buffer is shared across recursion, which
        // works because each file is copied completely before the next begins. Entries that are
        // neither file nor folder are skipped.
        if (f.isDirectory()) {
            zip.putNextEntry(new java.util.zip.ZipEntry(pfad + "/"));
            zip.closeEntry();
            java.io.File[] kinder = f.listFiles();
            if (kinder != null) for (java.io.File k : kinder) zipEintrag(zip, k, pfad + "/" + k.getName(), puffer);
        } else if (f.isFile()) {
            java.util.zip.ZipEntry e = new java.util.zip.ZipEntry(pfad);
            e.setTime(f.lastModified());
            zip.putNextEntry(e);
            java.io.FileInputStream ein = new java.io.FileInputStream(f);
            try {
                int n;
                while ((n = ein.read(puffer)) > 0) zip.write(puffer, 0, n);
            } finally { ein.close(); }
            zip.closeEntry();
        }
    }

    /** Datei/Ordner mitsamt Inhalt löschen — in verlinkte Ordner wird nicht hineingegangen */
    static boolean loeschen(java.io.File f) {
        // When f is a link, its canonical path points at the target and differs from the canonical
        // parent joined with the name; then its contents are not walked and only f itself is
        // deleted. Any error in this test leaves symlink false.
        boolean symlink = false;
        try {
            symlink = !f.getCanonicalFile().equals(new java.io.File(f.getParentFile().getCanonicalFile(), f.getName()));
        } catch (Exception ex) { /* dann wie ein normaler Ordner behandeln */ }
        if (f.isDirectory() && !symlink) {
            java.io.File[] kinder = f.listFiles();
            if (kinder != null) for (java.io.File k : kinder) loeschen(k);
        }
        // An entry that is already gone counts as success too.
        return f.delete() || !f.exists();
    }

    /** Die Browser-Seite für den Zugriff vom PC */
    void pcSeite(OutputStream aus) throws Exception {
        // Fallback for every /pc path and method not handled elsewhere in pcBedienen.
        senden(aus, 200, "text/html; charset=utf-8", null, PcSeite.HTML.getBytes("UTF-8"));
    }

    /** Nur der reine Dateiname — blockiert Pfadtricks wie "../geheim.txt" */
    static String name(String r) {
        // Backslashes are turned into slashes first, so "C:\x\y.txt" and "../geheim.txt" reduce to
        // "y.txt" and "geheim.txt". Empty, "." and ".." give null.
        if (r == null) return null;
        String s = r.replace("\\", "/");
        s = s.substring(s.lastIndexOf('/') + 1).trim();
        return (s.length() == 0 || s.equals(".") || s.equals("..")) ? null : s;
    }

    /**
     * Order matters: snapshot state, handle a login attempt, reject requests without a session,
     * and only then route by path and method. Everything after the login check assumes a valid
     * cookie.
     */
    void pcBedienen(OutputStream aus, java.io.InputStream ein, String methode, String pfad, String query,
                    String cookie, long laenge) throws Exception {
        final String pw, sess;
        final java.io.File wurzel;
        // Taken together under the lock so the three values belong to one session even if
        // pcStarten or pcStoppen runs meanwhile.
        synchronized (this) { pw = pcPasswort; sess = pcSitzung; wurzel = pcWurzel; }
        if (pw == null || wurzel == null) {
            antwort(aus, 404, "Zugriff vom PC ist am Fernseher ausgeschaltet. / Access from PC is switched off on the TV.");
            return;
        }
        // A substring test over the whole Cookie header.
        boolean eingeloggt = cookie != null && cookie.contains("glxpc=" + sess);
        // Anmeldung per POST (Formular) oder GET (/pc?pw=…) oder Cookie
        String eingabe = null;
        // A form login is only read when the body is under 4096 bytes; reading consumes it from
        // the stream.
        if (pfad.equals("/pc/login") && methode.equals("POST") && laenge > 0 && laenge < 4096) {
            eingabe = param(body(ein, laenge), "pw");
        } else if (!eingeloggt && methode.equals("GET")) {
            eingabe = param(query, "pw");
        }
        if (eingabe != null) {
            // Compared trimmed and ignoring case. Success redirects to /pc with a cookie limited
            // to paths under /pc, hidden from scripts and not sent on cross-site requests.
            if (eingabe.trim().equalsIgnoreCase(pw)) {
                senden(aus, 303, "text/plain", "Set-Cookie: glxpc=" + sess + "; Path=/pc; HttpOnly; SameSite=Strict\r\nLocation: /pc\r\n", new byte[0]);
            } else {
                // Delays only this connection's thread; other connections are served meanwhile.
                Thread.sleep(1500); // Brute-Force im WLAN bremsen
                pcLogin(aus, true);
            }
            return;
        }
        if (!eingeloggt) {
            // API-Aufrufe ohne Anmeldung bekommen 401 statt der Anmeldeseite
            if (pfad.startsWith("/pc/api/")) senden(aus, 401, "text/plain", null, "login".getBytes("UTF-8"));
            else pcLogin(aus, false);
            return;
        }
        // The folder relative to the root; every route below resolves it with pcDatei.
        String pRel = param(query, "p");
        // PUT /pc/up?p=<folder>&n=<name> with the raw file bytes as body; a missing Content-Length
        // leaves laenge at -1 and is refused, while a zero length is accepted and yields an empty
        // file.
        if (pfad.equals("/pc/up") && methode.equals("PUT")) {
            java.io.File dir = pcDatei(pRel);
            String dateiName = name(param(query, "n"));
            if (dir == null || !dir.isDirectory() || dateiName == null || laenge < 0) {
                senden(aus, 400, "text/plain; charset=utf-8", null, "Ungültig".getBytes("UTF-8"));
                return;
            }
            java.io.File ziel = new java.io.File(dir, dateiName);
            // Gibt es den Namen schon, bekommt die neue Datei statt "überschreiben" einfach einen freien Namen
            String stamm = dateiName; String endung = "";
            int punkt = dateiName.lastIndexOf('.');
            // punkt > 0 keeps a leading-dot name like ".profil" whole as the stem. With "foto.jpg"
            // taken, candidates are "foto (2).jpg", then "foto (3).jpg".
            if (punkt > 0) { stamm = dateiName.substring(0, punkt); endung = dateiName.substring(punkt); }
            int nummer = 2;
            // Die versteckte Teil-Datei wird mit createNewFile belegt: ein gleichzeitiger Upload
            // gleichen Namens findet sie vor und nimmt den naechsten freien Namen.
            while (ziel.exists() || !new java.io.File(dir, "." + ziel.getName() + ".glxteil").createNewFile()) {
                // Next numbered candidate; the counter keeps rising across both failure reasons.
                ziel = new java.io.File(dir, stamm + " (" + nummer + ")" + endung); nummer++;
            }
            // Erst in eine versteckte .glxteil-Datei schreiben, erst am Ende zur richtigen Datei umbenennen —
            // so liegt unter dem richtigen Namen nie eine halbfertige Datei.
            java.io.File teil = new java.io.File(dir, "." + ziel.getName() + ".glxteil");
            long rest = laenge;
            java.io.FileOutputStream teilAus = new java.io.FileOutputStream(teil);
            // Each read asks for at most the remaining length, so no bytes beyond the body are
            // consumed; the cast is bounded by the 65,536-byte buffer. A short body leaves rest
            // above zero and the part file is removed.
            try {
                byte[] puffer = new byte[65536];
                while (rest > 0) {
                    int n = ein.read(puffer, 0, (int) Math.min(puffer.length, rest));
                    if (n <= 0) break;
                    teilAus.write(puffer, 0, n);
                    rest -= n;
                }
            } finally { teilAus.close(); if (rest > 0) teil.delete(); }
            // rest > 0 means the client stopped early or the connection broke off. Both and a
            // failed rename delete the partial file.
            if (rest > 0 || !teil.renameTo(ziel)) {
                // The response reports the failure; nothing is renamed and the callback is not
                // called.
                teil.delete();
                senden(aus, 500, "text/plain; charset=utf-8", null, "Abgebrochen · Aborted".getBytes("UTF-8"));
                return;
            }
            // The reply goes out before the callback, so a slow callback does not delay the
            // browser's answer.
            senden(aus, 200, "text/plain; charset=utf-8", null, "OK".getBytes("UTF-8"));
            // Read into a local so a concurrent change of the field cannot swap it between check
            // and call.
            Empfang e = pcEmpfang;
            if (e != null) e.empfangen(ziel);
        } else if (pfad.equals("/pc/mk") && methode.equals("POST")) {
            java.io.File dir = pcDatei(pRel);
            String dateiName = name(param(query, "n"));
            // name() strips all slashes, so only one folder level is created; an existing folder
            // makes mkdirs return false and the reply 400.
            boolean ok = dir != null && dateiName != null && new java.io.File(dir, dateiName).mkdirs();
            senden(aus, ok ? 200 : 400, "text/plain", null, (ok ? "OK" : "Fehler").getBytes("UTF-8"));
        } else if (pfad.equals("/pc/dl")) {
            // Download einer Datei auf den PC
            java.io.File d = pcDatei(pRel);
            // Only regular files under the root; a folder path gets 404.
            if (d == null || !d.isFile()) { antwort(aus, 404, "Datei nicht gefunden. / File not found."); return; }
            // The plain filename has quotes removed; filename* carries the percent-encoded UTF-8
            // form, so "Bär.txt" is sent as B%C3%A4r.txt.
            aus.write(("HTTP/1.1 200 OK\r\nContent-Type: " + DateiAnbieter.mime(d.getName())
                    + "\r\nContent-Length: " + d.length()
                    + "\r\nContent-Disposition: attachment; filename=\"" + d.getName().replace("\"", "")
                    + "\"; filename*=UTF-8''" + kodiert(d.getName())
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            // HEAD gets the headers only; any other method receives the body.
            if (!methode.equals("HEAD")) {
                java.io.FileInputStream fin = new java.io.FileInputStream(d);
                try {
                    byte[] puffer = new byte[65536];
                    int n;
                    while ((n = fin.read(puffer)) > 0) aus.write(puffer, 0, n);
                } finally { fin.close(); }
            }
            aus.flush();
        } else if (pfad.equals("/pc/api/liste")) {
            // A missing or invalid p falls back to the root, so the page always gets a listing.
            java.io.File dir = pcDatei(pRel == null ? "" : pRel);
            if (dir == null || !dir.isDirectory()) dir = pcDatei("");
            pcListe(aus, dir);
        } else if (pfad.equals("/pc/zip") && methode.equals("POST")) {
            // Mehrfachauswahl als ZIP zurückschicken
            java.io.File dir = pcDatei(pRel == null ? "" : pRel);
            // The selection comes from form field w of the body, one name per line.
            java.util.List<java.io.File> sel = (dir == null || !dir.isDirectory())
                    ? new java.util.ArrayList<java.io.File>()
                    : auswahl(dir, param(body(ein, laenge), "w"));
            if (sel.isEmpty()) {
                antwort(aus, 400, "Nichts ausgewählt. / Nothing selected.");
            } else {
                // One item gives "<name>.zip"; several items in a subfolder use the folder name;
                // several at the root use the fixed fallback name.
                String zipName = (sel.size() == 1 ? sel.get(0).getName()
                        : (dir.getParentFile() != null && rel(dir).length() != 0 ? dir.getName() : "GLX-Explorer")) + ".zip";
                // Content-Length unbekannt → Verbindung danach schließen, fertig
                aus.write(("HTTP/1.1 200 OK\r\nContent-Type: application/zip"
                        + "\r\nContent-Disposition: attachment; filename=\"" + zipName.replace("\"", "")
                        + "\"; filename*=UTF-8''" + kodiert(zipName)
                        + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                // Wraps the socket stream in a 64 KiB buffer; BEST_SPEED trades size for less CPU
                // while streaming.
                java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
                        new java.io.BufferedOutputStream(aus, 65536));
                zip.setLevel(java.util.zip.Deflater.BEST_SPEED);
                byte[] puffer = new byte[65536];
                for (java.io.File f : sel) zipEintrag(zip, f, f.getName(), puffer);
                // finish writes the ZIP directory and flush pushes the buffer; the socket is
                // closed by bedienen afterwards.
                zip.finish();
                zip.flush();
            }
        } else if (pfad.equals("/pc/del") && methode.equals("POST")) {
            // Mehrfachauswahl löschen (nur direkte Kinder des geprüften Ordners)
            java.io.File dir = pcDatei(pRel == null ? "" : pRel);
            java.util.List<java.io.File> sel = (dir == null || !dir.isDirectory())
                    ? new java.util.ArrayList<java.io.File>()
                    : auswahl(dir, param(body(ein, laenge), "w"));
            // Each failed loeschen counts once; the reply is 200 only when something was selected
            // and all of it was removed, otherwise 500 with a message such as "2 nicht gelöscht".
            int fehler = 0;
            for (java.io.File f : sel) if (!loeschen(f)) fehler++;
            senden(aus, fehler == 0 && !sel.isEmpty() ? 200 : 500, "text/plain; charset=utf-8", null,
                    (sel.isEmpty() ? "Nichts ausgewählt" : (fehler == 0 ? "OK" : fehler + " nicht gelöscht")).getBytes("UTF-8"));
        } else {
            pcSeite(aus);
        }
    }

    /** Eine CRLF-Zeile direkt aus dem Stream lesen (Request-Kopf) */
    static String zeileLesen(java.io.InputStream in) throws Exception {
        // Reads byte by byte so nothing after the headers is pulled out of the shared stream. CR
        // bytes are dropped, and a line stops growing once it passes 16,384 bytes; the rest comes
        // back on the next call.
        java.io.ByteArrayOutputStream zeile = new java.io.ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') zeile.write(c);
            if (zeile.size() > 16384) break;
        }
        // Null only when the stream ended before any byte; a last line without LF is still
        // returned.
        if (c < 0 && zeile.size() == 0) return null;
        return new String(zeile.toByteArray(), "UTF-8");
    }

    /**
     * Freigabe anlegen. passwort: null/leer = ohne Passwort.
     * Liefert die Download-URL. null, wenn der Server nicht starten konnte.
     */
    synchronized String freigeben(File datei, long dauerMs, String passwort) {
        if (!starten()) return null;
        Freigabe f = new Freigabe();
        f.datei = datei;
        f.bis = System.currentTimeMillis() + dauerMs;
        f.passwort = (passwort == null || passwort.length() == 0) ? null : passwort;
        return "http://" + adresse() + ":" + port + "/d/" + neu(f);
    }

    /** Freigabe unter frischem Code registrieren */
    synchronized String neu(Freigabe f) {
        // Draws 8-symbol codes (32^8, about 1.1 trillion) until one is not already in the map,
        // then stores the share under it.
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            String zeichen = "abcdefghijkmnpqrstuvwxyz23456789";
            for (int i = 0; i < 8; i++) sb.append(zeichen.charAt(zufall.nextInt(zeichen.length())));
            code = sb.toString();
        } while (freigaben.containsKey(code));
        freigaben.put(code, f);
        return code;
    }

    /**
     * URLEncoder writes spaces as +, which the replace turns into %20; a literal plus was already
     * encoded as %2B, so only spaces change. "Mein Film.mkv" becomes "Mein%20Film.mkv".
     */
    static String kodiert(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception ex) { return "datei"; }
    }

    /**
     * Netzlaufwerk-Stream als lokale URL freigeben.
     * Range-Anfragen der Player werden als Startposition an den Server weitergegeben, inline statt Download.
     */
    synchronized String streamFreigeben(Netz.Server s, Netz.Eintrag e) {
        if (!starten()) return null;
        Freigabe f = new Freigabe();
        f.server = s;
        f.netz = e;
        f.bis = System.currentTimeMillis() + 12L * 60 * 60 * 1000;
        f.inline = true;
        return "http://127.0.0.1:" + port + "/d/" + neu(f) + "/" + kodiert(e.name);
    }

    /**
     * Same as freigeben for a network entry, without password and sent as a download.
     */
    synchronized String netzFreigeben(Netz.Server s, Netz.Eintrag e, long dauerMs) {
        if (!starten()) return null;
        Freigabe f = new Freigabe();
        f.server = s;
        f.netz = e;
        f.bis = System.currentTimeMillis() + dauerMs;
        return "http://" + adresse() + ":" + port + "/d/" + neu(f);
    }

    /**
     * Removes expired shares through the iterator, which allows removal during the walk, and
     * counts the rest.
     */
    synchronized int anzahl() {
        long jetzt = System.currentTimeMillis();
        java.util.Iterator<Map.Entry<String, Freigabe>> it = freigaben.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue().bis < jetzt) it.remove();
        return freigaben.size();
    }

    /**
     * Expired shares are removed when looked up; a share is still valid at exactly its bis
     * millisecond.
     */
    synchronized Freigabe finde(String code) {
        Freigabe f = freigaben.get(code);
        if (f != null && f.bis < System.currentTimeMillis()) {
            freigaben.remove(code);
            f = null;
        }
        return f;
    }

    /** Alle erreichbaren Adressen — für die QR-Auswahl bei mehreren Netzen */
    static java.util.List<String> alleAdressen() {
        // Preferred address first, then site-local IPv4 addresses (10.x, 172.16–31.x, 192.168.x)
        // of interfaces that are up and not loopback, skipping interfaces named p2p… or dummy… and
        // the 192.168.49.x range; duplicates are dropped. An exception ends the scan with whatever
        // was collected.
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (bevorzugt != null) out.add(bevorzugt);
        try {
            java.util.Enumeration<java.net.NetworkInterface> nis = java.net.NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                java.net.NetworkInterface ni = nis.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                if (ni.getName().startsWith("p2p") || ni.getName().startsWith("dummy")) continue;
                java.util.Enumeration<java.net.InetAddress> as = ni.getInetAddresses();
                while (as.hasMoreElements()) {
                    java.net.InetAddress a = as.nextElement();
                    String ip = a.getHostAddress();
                    if (a instanceof java.net.Inet4Address && !a.isLoopbackAddress()
                            && a.isSiteLocalAddress() && !ip.startsWith("192.168.49.")
                            && !out.contains(ip)) out.add(ip);
                }
            }
        } catch (Exception ignored) { }
        return out;
    }

    /** Primäre WLAN-Adresse für QR-Links ins lokale Netz */
    static String adresse() {
        if (bevorzugt != null) return bevorzugt;
        java.util.List<String> adressen = alleAdressen();
        if (!adressen.isEmpty()) return adressen.get(0);
        try {
            String fallback = null;
            java.util.Enumeration<java.net.NetworkInterface> nis = java.net.NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                java.net.NetworkInterface ni = nis.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                java.util.Enumeration<java.net.InetAddress> as = ni.getInetAddresses();
                while (as.hasMoreElements()) {
                    java.net.InetAddress a = as.nextElement();
                    if (a instanceof java.net.Inet4Address && !a.isLoopbackAddress()) {
                        // LAN bevorzugen (192.168/172/10), sonst irgendeine
                        if (a.isSiteLocalAddress()) return a.getHostAddress();
                        if (fallback == null) fallback = a.getHostAddress();
                    }
                }
            }
            if (fallback != null) return fallback;
        } catch (Exception ex) { /* */ }
        return "127.0.0.1";
    }

    /**
     * text is inserted as HTML without escaping; the callers shown pass fixed strings. The reason
     * phrase is always OK, whatever the code.
     */
    void antwort(OutputStream aus, int code, String text) throws Exception {
        byte[] body = ("<!doctype html><meta charset=utf-8><body style='background:#070d16;color:#e6f3ff;"
                + "font-family:sans-serif;padding:40px'><h2 style='color:#18c8ff'>GLX Explorer</h2><p>"
                + text + "</p>").getBytes("UTF-8");
        aus.write(("HTTP/1.1 " + code + " OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        aus.write(body);
    }

    /**
     * Reads the request line and headers, normalises /pc spellings, then routes to the licence
     * page, the PC area, or the share download. Every branch ends by closing the socket.
     */
    void bedienen(Socket sock) {
        try {
            // A silent client frees the thread after 60 seconds.
            sock.setSoTimeout(60000);
            // This buffered stream is also handed to pcBedienen, so body bytes already buffered
            // while reading the headers are not lost.
            BufferedInputStream in = new BufferedInputStream(sock.getInputStream(), 65536);
            String zeile = zeileLesen(in);
            String range = null, cookie = null;
            long laenge = -1;
            String k;
            // Headers run to the first empty line. Only Range, Cookie and Content-Length are kept,
            // matched ignoring case; a repeated header keeps its last value, and an unparsable
            // length stays -1.
            while ((k = zeileLesen(in)) != null && k.length() > 0) {
                String kl = k.toLowerCase();
                if (kl.startsWith("range:")) range = k.substring(6).trim();
                else if (kl.startsWith("cookie:")) cookie = k.substring(7).trim();
                else if (kl.startsWith("content-length:")) {
                    try { laenge = Long.parseLong(k.substring(15).trim()); } catch (Exception ignored) { }
                }
            }
            OutputStream aus = sock.getOutputStream();
            if (zeile != null && zeile.split(" ").length >= 2) {
                // /PC, /Pc … auf /pc vereinheitlichen
                String[] p = zeile.split(" ");
                String pr = p[1];
                String kl = pr.toLowerCase(java.util.Locale.ROOT);
                // Only the first three characters are rewritten: "/PC/api/liste?p=X" becomes
                // "/pc/api/liste?p=X".
                if (kl.equals("/pc") || kl.startsWith("/pc/") || kl.startsWith("/pc?")) {
                    pr = "/pc" + pr.substring(3);
                } else if (kl.equals("/") && pcPasswort != null) {
                    // Bei aktivem PC-Zugriff führt die reine Adresse zur PC-Seite
                    pr = "/pc";
                }
                // The request line is rebuilt only when the path changed, joining the parts with
                // single spaces.
                if (!pr.equals(p[1])) {
                    p[1] = pr;
                    StringBuilder zb = new StringBuilder();
                    for (int i = 0; i < p.length; i++) { if (i > 0) zb.append(' '); zb.append(p[i]); }
                    zeile = zb.toString();
                }
            }
            // Only GET reaches the licence handler; the /lizenz/ prefix is matched
            // case-sensitively.
            if (zeile != null && zeile.startsWith("GET ") && zeile.split(" ").length >= 2
                    && zeile.split(" ")[1].startsWith("/lizenz/")) {
                sock.setSoTimeout(60000);
                String pfad = zeile.split(" ")[1];
                String query = "";
                int q = pfad.indexOf('?');
                if (q >= 0) { query = pfad.substring(q + 1); pfad = pfad.substring(0, q); }
                lizenzBedienen(aus, pfad.substring("/lizenz/".length()), query);
                sock.close();
                return;
            }
            // Every method reaches pcBedienen, which decides per route.
            if (zeile != null && zeile.split(" ").length >= 2
                    && (zeile.split(" ")[1].equals("/pc") || zeile.split(" ")[1].startsWith("/pc/")
                        || zeile.split(" ")[1].startsWith("/pc?"))) {
                sock.setSoTimeout(120000); // längeres Timeout für den PC-Zugriff (Uploads)
                String pfad = zeile.split(" ")[1];
                String query = "";
                int q = pfad.indexOf('?');
                if (q >= 0) { query = pfad.substring(q + 1); pfad = pfad.substring(0, q); }
                // The first token of the request line is the method, passed on unchanged.
                pcBedienen(aus, in, zeile.split(" ")[0], pfad, query, cookie, laenge);
                sock.close();
                return;
            }
            // Shares answer only GET and HEAD; everything else gets 400.
            boolean nurKopf = zeile != null && zeile.startsWith("HEAD ");
            if (zeile == null || (!zeile.startsWith("GET ") && !nurKopf)) {
                antwort(aus, 400, "?");
                sock.close();
                return;
            }
            String pfad = zeile.split(" ")[1];
            String query = "";
            int q = pfad.indexOf('?');
            if (q >= 0) {
                query = pfad.substring(q + 1);
                pfad = pfad.substring(0, q);
            }
            // /d/<code> oder /d/<code>/<name>
            String[] teile = pfad.split("/");
            Freigabe f = null;
            if (teile.length >= 3 && teile[1].equals("d")) f = finde(teile[2]);
            // A file share also gives 404 once its file is gone or no longer a regular file.
            if (f == null || (f.datei != null && !f.datei.isFile())) {
                antwort(aus, 404, "Link abgelaufen oder ungültig. / Link expired or invalid.");
                sock.close();
                return;
            }
            // The last pw= in the query must match exactly, case included. Otherwise a form is
            // returned; it has no action, so submitting repeats the same path with ?pw=….
            if (f.passwort != null) {
                String eingabe = "";
                for (String p : query.split("&")) if (p.startsWith("pw=")) {
                    eingabe = java.net.URLDecoder.decode(p.substring(3), "UTF-8");
                }
                if (!eingabe.equals(f.passwort)) {
                    antwort(aus, 200, "Passwort / Password:<form><input name=pw type=password autofocus"
                            + " style='font-size:20px'> <button style='font-size:20px'>Download</button></form>");
                    sock.close();
                    return;
                }
            }
            // Name and size come from the local file or the network entry, whichever the share
            // holds.
            String name = f.datei != null ? f.datei.getName() : f.netz.name;
            long groesse = f.datei != null ? f.datei.length() : f.netz.groesse;
            long start = 0, ende = groesse - 1;
            boolean teilweise = false;
            // Only the first range is used. For a 1000-byte file, "bytes=900-" gives 900–999,
            // "bytes=-100" gives the last 100 bytes, and "bytes=0-99" gives the first 100. A parse
            // error falls back to the whole file with 200, because teilweise stays false. A size
            // of 0 or less skips range handling.
            if (range != null && range.startsWith("bytes=") && groesse > 0) {
                String[] r = range.substring(6).split(",")[0].split("-", -1);
                try {
                    if (r[0].trim().length() == 0) start = Math.max(0, groesse - Long.parseLong(r[1].trim()));
                    else {
                        start = Long.parseLong(r[0].trim());
                        if (r.length > 1 && r[1].trim().length() > 0) ende = Math.min(groesse - 1, Long.parseLong(r[1].trim()));
                    }
                    teilweise = true;
                } catch (Exception e2) { start = 0; ende = groesse - 1; }
                // A start at or past the end gets 416 with the total size.
                if (start >= groesse) {
                    aus.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + groesse
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    sock.close();
                    return;
                }
            }
            // For size 1000 and start 900, rest is 100. An unknown size gives -1, so no
            // Content-Length is sent and the body runs until the source ends.
            long rest = groesse > 0 ? ende - start + 1 : -1;
            StringBuilder kopf = new StringBuilder();
            kopf.append(teilweise ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            kopf.append("Content-Type: ").append(DateiAnbieter.mime(name)).append("\r\n");
            kopf.append("Accept-Ranges: bytes\r\n");
            if (rest >= 0) kopf.append("Content-Length: ").append(rest).append("\r\n");
            if (teilweise) kopf.append("Content-Range: bytes ").append(start).append("-").append(ende)
                    .append("/").append(groesse).append("\r\n");
            // Inline shares omit Content-Disposition so a player can stream them; all others are
            // sent as downloads.
            if (!f.inline) kopf.append("Content-Disposition: attachment; filename=\"")
                    .append(name.replace("\"", "")).append("\"; filename*=UTF-8''")
                    .append(kodiert(name)).append("\r\n");
            kopf.append("Connection: close\r\n\r\n");
            aus.write(kopf.toString().getBytes("UTF-8"));
            // HEAD stops after the headers.
            if (nurKopf) { aus.flush(); sock.close(); return; }
            InputStream datei = null;
            Netz.Verbindung verb = null;
            try {
                if (f.datei != null) {
                    datei = new java.io.FileInputStream(f.datei);
                    // Positioning the file channel skips to the start without reading the bytes
                    // before it.
                    if (start > 0) ((java.io.FileInputStream) datei).getChannel().position(start);
                } else {
                    // Eigene Verbindung pro Download
                    verb = Netz.oeffnen(f.server);
                    // The network reader is asked to begin at the range start.
                    datei = verb.lesen(f.netz.pfad, start);
                }
                byte[] puffer = new byte[65536];
                // Unknown length means read until the source reports its end.
                long zuLesen = rest < 0 ? Long.MAX_VALUE : rest;
                int n;
                // Each read is capped at the remaining count, so a range sends exactly its bytes
                // even when the source holds more.
                while (zuLesen > 0 && (n = datei.read(puffer, 0, (int) Math.min(puffer.length, zuLesen))) > 0) {
                    aus.write(puffer, 0, n);
                    zuLesen -= n;
                }
                aus.flush();
            } catch (Exception fehler) {
                // Übertragung abgebrochen — die Verbindung wird nur noch geschlossen
            } finally {
                // Reader and network connection are released however the copy ended.
                if (datei != null) try { datei.close(); } catch (Exception ignored) { }
                if (verb != null) try { verb.schliessen(); } catch (Exception ignored) { }
            }
            sock.close();
        } catch (Exception weg) {
            // fehlerhafte oder abgebrochene Anfrage
        } finally {
            // Covers every early return and error path; an extra close on an already closed socket
            // has no effect.
            try { sock.close(); } catch (Exception ign) { }
        }
    }
}
