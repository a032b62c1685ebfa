/*
 * Keeps the list of saved servers as JSON text and opens file connections to them over SMB, FTP or
 * FTPS, SFTP and WebDAV, all behind the abstract Verbindung with the same listing, lookup, stream,
 * create, delete and rename calls. oeffnen picks the subclass from the server's art; the FTP, SFTP
 * and WebDAV constructors already talk to the server, so a returned connection has been reached
 * once, and callers end it with schliessen. Paths travel as slash-separated strings built by
 * verbinden, eltern and name, and library exceptions are turned into IOException by io. Further
 * static helpers drive the Nextcloud login flow over plain HTTP and look up device names and open
 * ports on the local network.
 */
package de.velvitia.explorer;

import android.util.Base64;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Netzwerk-Kern.
 *
 * Eine Verbindungs-Schnittstelle Verbindung – Implementierungen: SMB (jcifs-ng),
 * FTP / FTPS (commons-net), SFTP (JSch) und WebDAV / WebDAVS (HttpURLConnection plus
 * java.net.Socket, weil HttpURLConnection die Methoden PROPFIND, MKCOL und MOVE
 * nicht beherrscht).
 */
final class Netz {

    // -------- Server-Konfiguration --------

    static final String[] ARTEN = {"nc", "smb", "ftp", "ftps", "sftp", "dav", "davs"};

    /** Standard-Port pro Art (0 bei der Nextcloud-Anmeldung, die ueber die Adresse fuehrt). */
    static int standardPort(String art) {
        // "nc" has no fixed port because its host field holds a whole address, from which Dav and
        // erreichbar take scheme and port. Any art not matched above, "davs" and unknown values
        // included, falls through to 443.
        if (art.equals("nc")) return 0;
        if (art.equals("smb")) return 445;
        if (art.equals("ftp") || art.equals("ftps")) return 21;
        if (art.equals("sftp")) return 22;
        if (art.equals("dav")) return 80;
        return 443; // davs
    }

    /** Eine gespeicherte Verbindung. Das Passwort wird in der Konfiguration verschleiert
        (Base64) abgelegt. */
    static final class Server {
        /**
         * The no-argument constructor gives every string a non-empty or empty default, never null,
         * so json and the connection classes call methods on them directly. For "nc", Dav puts
         * domaene into the files path when it is not empty and benutzer otherwise, and parses host
         * as an address.
         */
        String id, art, name, host, benutzer, passwort, domaene, pfad;
        /**
         * 0 means "use standardPort(art)"; portOder applies that rule.
         */
        int port;
        /**
         * When true, SMB logs in as guest, FTP as anonymous and WebDAV sends no Authorization
         * header, whatever benutzer holds; SFTP does not read it.
         */
        boolean gast;

        Server() {
            // The id joins the current time in hex with a random hex number from 0 to 4094, e.g.
            // 255 ms and a random 10 give "ffa". Ids made in the same millisecond differ only by
            // the random part.
            id = Long.toHexString(System.currentTimeMillis())
                    + Integer.toHexString((int) (Math.random() * 4095));
            art = "smb";
            name = host = benutzer = passwort = domaene = "";
            pfad = "/";
        }

        JSONObject json() {
            // Every field is written under its own name; the password goes in as Base64 of its
            // UTF-8 bytes without line breaks, which aus reverses. A failing put ends the block,
            // so the keys after it would be missing from the object.
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("art", art);
                o.put("name", name);
                o.put("host", host);
                o.put("port", port);
                o.put("benutzer", benutzer);
                o.put("passwort", Base64.encodeToString(passwort.getBytes("UTF-8"), Base64.NO_WRAP));
                o.put("domaene", domaene);
                o.put("pfad", pfad);
                o.put("gast", gast);
            } catch (Exception e) { /* nie bei Strings */ }
            return o;
        }

        static Server aus(JSONObject o) {
            // Missing keys fall back to the same defaults the constructor uses, and a missing id
            // keeps the freshly generated one. A password that cannot be decoded becomes empty
            // instead of failing the whole load.
            Server s = new Server();
            s.id = o.optString("id", s.id);
            s.art = o.optString("art", "smb");
            s.name = o.optString("name", "");
            s.host = o.optString("host", "");
            s.port = o.optInt("port", 0);
            s.benutzer = o.optString("benutzer", "");
            s.domaene = o.optString("domaene", "");
            s.pfad = o.optString("pfad", "/");
            s.gast = o.optBoolean("gast", false);
            try {
                s.passwort = new String(Base64.decode(o.optString("passwort", ""), Base64.NO_WRAP), "UTF-8");
            } catch (Exception e) { s.passwort = ""; }
            return s;
        }

        /**
         * Example: art "sftp" with port 0 gives 22, with port 2222 gives 2222; a negative port is
         * treated like 0.
         */
        int portOder() {
            return port > 0 ? port : standardPort(art);
        }

        String titel() {
            // An empty display name falls back to the host.
            return name.length() > 0 ? name : host;
        }

        String artName() {
            // Anything not matched below, "davs" included, gets the https WebDAV label.
            if (art.equals("smb")) return "SMB";
            if (art.equals("ftp")) return "FTP";
            if (art.equals("ftps")) return "FTPS";
            if (art.equals("sftp")) return "SFTP";
            if (art.equals("dav")) return "WebDAV";
            if (art.equals("nc")) return "Nextcloud";
            return "WebDAV (https)";
        }
    }

    /** Liest die gespeicherte Serverliste (JSON-Text) in eine Liste. */
    static List<Server> laden(String json) {
        // Text that is not a JSON array gives an empty list. If one element is not an object, the
        // exception ends the loop, so the servers read before it are kept and the rest are
        // dropped.
        List<Server> liste = new ArrayList<Server>();
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) liste.add(Server.aus(a.getJSONObject(i)));
        } catch (Exception e) { /* leere Liste */ }
        return liste;
    }

    /** Wandelt die Liste in JSON-Text zur Ablage. */
    static String speichern(List<Server> liste) {
        // Inverse of laden: each server's json() in list order, so the order survives a save and a
        // later load.
        JSONArray a = new JSONArray();
        for (Server s : liste) a.put(s.json());
        return a.toString();
    }

    // -------- Eintraege --------

    static final class Eintrag {
        /**
         * name is the last path segment; pfad is the full path to pass back to the same
         * connection. groesse stays 0 for SMB folders and whenever no size is known; zeit is in
         * milliseconds since the epoch, 0 when unknown.
         */
        String name;
        String pfad;
        boolean ordner;
        long groesse, zeit;
    }

    // -------- Verbindung (gemeinsame Schnittstelle) --------

    abstract static class Verbindung {
        /**
         * The server this connection was opened for; implementations read host, port and
         * credentials from it, and Sftp's password prompt reads it again during login.
         */
        final Server s;

        Verbindung(Server s) { this.s = s; }

        /** true, wenn die Verbindung nur einen Vorgang zur Zeit erlaubt. */
        boolean eineUebertragung() { return false; }

        /** Schliesst die Verbindung. */
        void schliessen() { }

        /**
         * Returns the direct children of the folder, each with pfad built from the listed folder;
         * Ftp, Sftp and Dav explicitly drop "." and "..", or the folder's own entry.
         */
        abstract List<Eintrag> liste(String pfad) throws IOException;

        /**
         * Each implementation here returns null for a path that does not exist and throws for
         * other failures.
         */
        abstract Eintrag info(String pfad) throws IOException;

        /** Oeffnet einen Lesestrom ab der angegebenen Byteposition (Resume). */
        abstract InputStream lesen(String pfad, long ab) throws IOException;

        /** Oeffnet einen Schreibstrom; der Strom muss geschlossen werden. */
        abstract OutputStream schreiben(String pfad, long groesse) throws IOException;

        abstract void ordnerAnlegen(String pfad) throws IOException;

        abstract void loeschen(String pfad, boolean ordner) throws IOException;

        /** Loescht auch nicht-leere Ordner (jeden Inhalt einzeln). */
        void loeschenRekursiv(Eintrag e) throws IOException {
            // Depth first: every child is removed, recursing into subfolders, before loeschen runs
            // on the folder itself, so the folder is empty when it is deleted. Each level costs
            // one listing call; Dav replaces this with a single request.
            if (e.ordner) {
                for (Eintrag k : liste(e.pfad)) loeschenRekursiv(k);
            }
            loeschen(e.pfad, e.ordner);
        }

        abstract void umbenennen(String von, String nach) throws IOException;
    }

    // -------- Pfad-Hilfen --------

    static String verbinden(String ordner, String name) {
        // A slash is added only when missing: ("/a", "b") gives "/a/b", ("/", "b") gives "/b".
        return (ordner.endsWith("/") ? ordner : ordner + "/") + name;
    }

    static String eltern(String pfad) {
        // A trailing slash is cut first so "/a/b/" and "/a/b" share the parent "/a". With the last
        // slash at index 0 ("/a") or absent ("a") the parent is "/", and "/" itself also gives
        // "/".
        String p = pfad;
        if (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        int s = p.lastIndexOf('/');
        return s <= 0 ? "/" : p.substring(0, s);
    }

    static String name(String pfad) {
        // Last segment after the final slash, ignoring one trailing slash: "/a/b/" gives "b". The
        // root "/" gives an empty string, which is why Ftp.info answers "/" with its own entry.
        String p = pfad;
        if (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** Oeffnet die zur Art passende Verbindung. */
    static Verbindung oeffnen(Server s) throws IOException {
        // Smb's constructor only builds the client context; Ftp and Sftp log in and Dav sends a
        // PROPFIND, so for them this call blocks and throws when the server cannot be reached.
        // Every art not listed, "nc" included, becomes a Dav.
        if (s.art.equals("smb")) return new Smb(s);
        if (s.art.equals("ftp") || s.art.equals("ftps")) return new Ftp(s);
        if (s.art.equals("sftp")) return new Sftp(s);
        return new Dav(s); // dav / davs / nc
    }

    // -------- SMB (jcifs-ng), bei Bedarf mit SMB1 --------

    static final class Smb extends Verbindung {
        /**
         * Replaced once by liste when the server turns out to need SMB1; every SmbFile is built
         * from the current value, so all later calls use the new context.
         */
        CIFSContext ctx;
        /**
         * Set together with the SMB1 context so the fallback is tried at most once per connection.
         */
        boolean alt; // auf SMB1 zurueckgefallen

        Smb(Server s) throws IOException {
            super(s);
            ctx = kontext(s, false);
        }

        /**
         * Builds the client settings: alt makes SMB1 the lowest dialect, otherwise SMB 2.0.2 with
         * SMB2-style negotiation, and SMB 3.1.1 is the highest either way. Timeouts are in
         * milliseconds: 15 s for a response, 20 s on the socket, 6 s to connect.
         */
        static CIFSContext kontext(Server s, boolean alt) throws IOException {
            try {
                Properties p = new Properties();
                p.setProperty("jcifs.smb.client.minVersion", alt ? "SMB1" : "SMB202");
                if (!alt) p.setProperty("jcifs.smb.client.useSMB2Negotiation", "true");
                p.setProperty("jcifs.smb.client.maxVersion", "SMB311");
                p.setProperty("jcifs.smb.client.responseTimeout", "15000");
                p.setProperty("jcifs.smb.client.soTimeout", "20000");
                p.setProperty("jcifs.smb.client.connTimeout", "6000");
                // IPC-Signierung nicht erzwingen.
                p.setProperty("jcifs.smb.client.ipcSigningEnforced", "false");
                // Reine IP-Adressen nur per DNS aufloesen, Namen auch per Broadcast.
                p.setProperty("jcifs.resolveOrder",
                        s.host.matches("[0-9.]+") ? "DNS" : "DNS,BCAST");
                // DFS abschalten.
                p.setProperty("jcifs.smb.client.dfs.disabled", "true");
                p.setProperty("jcifs.netbios.cachePolicy", "600");
                CIFSContext c = new BaseContext(new PropertyConfiguration(p));
                // Credentials are used only when gast is off and a user name is present; an empty
                // user name falls back to guest access just like gast.
                if (!s.gast && s.benutzer.length() != 0) {
                    return c.withCredentials(
                            new NtlmPasswordAuthenticator(s.domaene, s.benutzer, s.passwort));
                }
                return c.withGuestCrendentials();
            } catch (Exception e) { throw io(e); }
        }

        String url(String pfad, boolean ordner) {
            String basis = s.host + (s.portOder() == 445 ? "" : ":" + s.portOder());
            String p = pfad.startsWith("/") ? pfad : "/" + pfad;
            if (ordner && !p.endsWith("/")) p = p + "/";
            return "smb://" + basis + p;
        }

        SmbFile datei(String pfad, boolean ordner) throws IOException {
            // Any library failure while building the SmbFile, such as a malformed URL, is rethrown
            // as IOException through io.
            try { return new SmbFile(url(pfad, ordner), ctx); }
            catch (Exception e) { throw io(e); }
        }

        Eintrag eintrag(SmbFile d, String pfad) throws IOException {
            // Folders are recognised by the trailing "/" of getName, which is stripped from the
            // shown name. Size is read only for files, so folders keep 0, and a failing
            // lastModified leaves zeit at 0 without failing the listing.
            Eintrag e = new Eintrag();
            String n = d.getName();
            e.ordner = n.endsWith("/");
            e.name = e.ordner ? n.substring(0, n.length() - 1) : n;
            e.pfad = pfad;
            if (!e.ordner) {
                e.groesse = d.length();
            }
            try { e.zeit = d.lastModified(); } catch (Exception x) { /* egal */ }
            return e;
        }

        @Override List<Eintrag> liste(String pfad) throws IOException {
            // Only a failing listing can switch dialects. When alt is still false and the
            // lowercase message mentions negotiation, dialect, protocol, a failed connect or
            // something unsupported, the SMB1 context replaces ctx and the same listing runs once
            // more; if that fails too, its exception propagates.
            try {
                return liste1(pfad);
            } catch (IOException e) {
                // Geraete, die nur SMB1 koennen, scheitern an der Mindestversion
                // SMB202 → einmal mit SMB1 neu versuchen.
                String m = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
                // String.valueOf turns a missing message into "null", which matches none of the
                // keywords, so such errors are rethrown unchanged.
                if (!alt && (m.contains("negotiat") || m.contains("dialect")
                        || m.contains("protocol") || m.contains("failed to connect")
                        || m.contains("unsupported"))) {
                    alt = true;
                    ctx = kontext(s, true);
                    return liste1(pfad);
                }
                throw e;
            }
        }

        List<Eintrag> liste1(String pfad) throws IOException {
            try {
                // pfad "/" or "" lists the server's shares rather than a folder.
                SmbFile[] eintraege = datei(pfad, true).listFiles();
                List<Eintrag> liste = new ArrayList<Eintrag>();
                // Admin-Freigaben (Endung $) blenden wir nur beim Durchsuchen des
                // ganzen Servers aus.
                boolean serverWurzel = pfad.equals("/") || pfad.length() == 0;

                for (SmbFile d : eintraege) {
                    String n = d.getName(); // Ordner enden mit "/", Admin-Freigaben mit "$"
                    // Names ending in "$" are skipped only at the server root, with or without the
                    // folder slash, e.g. "IPC$/" or "C$"; inside a share such names are listed
                    // normally.
                    if (serverWurzel && (n.endsWith("$/") || n.endsWith("$"))) continue;
                    if (n.endsWith("/")) n = n.substring(0, n.length() - 1);
                    // The child path is built from the requested pfad, not from the SmbFile URL,
                    // so it keeps the slash form the caller used.
                    liste.add(eintrag(d, verbinden(pfad, n)));
                }
                return liste;
            } catch (Exception e) {
                // At the root the message gets a hint to enter a share name as the path, and the
                // original exception is kept as cause; elsewhere io passes IOExceptions through
                // unchanged and wraps others.
                if (pfad.equals("/") || pfad.length() == 0) {
                    // Ohne Freigabe-Liste lassen sich die Freigaben noch direkt ueber
                    // ihren Namen oeffnen – das sagt die Meldung.
                    throw new IOException(io(e).getMessage() +
                            "\n\nDie Freigaben lie\u00dfen sich nicht auflisten. Trag in der "
                            + "Verbindung bei \u201ePfad\u201c den Freigabe-Namen ein, z. B. "
                            + "/Medien.\nShares could not be listed. Enter the share "
                            + "name as \u201ePath\u201c, e.g. /Media.", e);
                }
                throw io(e);
            }
        }

        @Override Eintrag info(String pfad) throws IOException {
            try {
                // Existence is checked on the URL without a slash, so a missing path returns null;
                // for a folder the SmbFile is built again with the slash before eintrag reads it.
                SmbFile d = datei(pfad, false);
                if (!d.exists()) return null;
                if (d.isDirectory()) d = datei(pfad, true); // smb:// braucht "/" am Ende
                Eintrag e = eintrag(d, pfad);
                // ordner comes from isDirectory and name from the requested path, so the result
                // does not depend on how getName formats this URL.
                e.ordner = d.isDirectory();
                e.name = name(pfad);
                return e;
            } catch (Exception e) { throw io(e); }
        }

        @Override InputStream lesen(String pfad, long ab) throws IOException {
            try {
                // The random-access file lets a resumed read start at byte ab via seek instead of
                // reading and discarding the beginning; the wrapper keeps it open until close.
                final SmbRandomAccessFile r = new SmbRandomAccessFile(datei(pfad, false), "r");
                if (ab > 0) r.seek(ab);
                return new InputStream() {
                    @Override public int read() throws IOException {
                        byte[] b = new byte[1];
                        // Single-byte reads go through the array read; a result of 0 or less is
                        // reported as end of stream (-1), otherwise the byte is returned as 0 to
                        // 255.
                        int n = read(b, 0, 1);
                        return n <= 0 ? -1 : b[0] & 255;
                    }

                    @Override public int read(byte[] puffer, int ofs, int laenge)
                            throws IOException {
                        // Each array read is passed straight to the random-access file and returns
                        // its count; non-IO failures are wrapped by io.
                        try { return r.read(puffer, ofs, laenge); }
                        catch (Exception e) { throw io(e); }
                    }

                    @Override public void close() throws IOException {
                        try { r.close(); } catch (Exception e) { throw io(e); }
                    }
                };
            } catch (Exception e) { throw io(e); }
        }

        @Override OutputStream schreiben(String pfad, long groesse) throws IOException {
            // groesse is not needed here; the caller must close the returned stream.
            try { return datei(pfad, false).openOutputStream(); }
            catch (Exception e) { throw io(e); }
        }

        @Override void ordnerAnlegen(String pfad) throws IOException {
            // The folder URL gets its trailing slash before mkdir.
            try { datei(pfad, true).mkdir(); }
            catch (Exception e) { throw io(e); }
        }

        @Override void loeschen(String pfad, boolean ordner) throws IOException {
            // ordner picks the URL form with or without the trailing slash to match the entry
            // type.
            try { datei(pfad, ordner).delete(); }
            catch (Exception e) { throw io(e); }
        }

        @Override void umbenennen(String von, String nach) throws IOException {
            try {
                // The source's type is looked up first so source and target URLs get the same
                // slash form, and a folder is renamed with folder URLs on both sides.
                boolean ordner = datei(von, false).isDirectory();
                datei(von, ordner).renameTo(datei(nach, ordner));
            } catch (Exception e) { throw io(e); }
        }

        @Override void schliessen() {
            // Errors from closing the context are ignored, so schliessen never throws.
            try { ctx.close(); } catch (Exception e) { /* egal */ }
        }
    }

    // -------- FTP / FTPS (commons-net) --------

    static final class Ftp extends Verbindung {
        /**
         * One control connection shared by all calls; the synchronized methods keep commands from
         * different threads from interleaving on it.
         */
        final FTPClient c;

        Ftp(Server s) throws IOException {
            super(s);
            // FTPSClient(false) uses explicit TLS on the normal port (21 by default) rather than
            // implicit TLS.
            c = s.art.equals("ftps") ? new FTPSClient(false) : new FTPClient();
            c.setControlEncoding("UTF-8");
            // Connect timeout 12 s and default socket timeout 30 s are set before connecting; the
            // socket timeout is set again after connect because setSoTimeout only works on an open
            // socket.
            c.setConnectTimeout(12000);
            c.setDefaultTimeout(30000);
            try {
                c.connect(s.host, s.portOder());
                // A greeting that is not a positive completion reply aborts with the server's
                // reply text.
                if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
                    throw new IOException("FTP: " + c.getReplyString());
                }
                c.setSoTimeout(30000);
                // Anonymous login is used when gast is set or no user is stored, with a
                // placeholder mail address as password; otherwise the stored user and password are
                // sent.
                String benutzer = s.gast || s.benutzer.length() == 0 ? "anonymous" : s.benutzer;
                String passwort = s.gast || s.benutzer.length() == 0 ? "user@mail.example" : s.passwort;
                // For FTPS, buffer size 0 and protection level "P" are set before login so data
                // connections are encrypted as well.
                if (c instanceof FTPSClient) {
                    ((FTPSClient) c).execPBSZ(0);
                    ((FTPSClient) c).execPROT("P"); // private Datenkanaele
                }
                // login returns false on rejection; the trimmed reply text is added to the
                // message.
                if (!c.login(benutzer, passwort)) {
                    throw new IOException("Anmeldung abgelehnt / login rejected: "
                            + c.getReplyString().trim());
                }
                // Passive mode, binary type and UTF-8 names are set after login; the reply to OPTS
                // UTF8 is not checked, so servers that reject it keep working with the control
                // encoding set above.
                c.enterLocalPassiveMode(); // NAT-/Router-freundlich
                c.setFileType(FTP.BINARY_FILE_TYPE);
                c.sendCommand("OPTS UTF8 ON");
            } catch (IOException e) { schliessen(); throw e; }
        }

        /** FTP erlaubt nur einen Datenkanal je Verbindung. */
        @Override boolean eineUebertragung() { return true; }

        /**
         * The size comes as reported by the LIST parser, and a missing timestamp leaves zeit at 0.
         */
        Eintrag eintrag(FTPFile f, String pfad) {
            Eintrag e = new Eintrag();
            e.name = f.getName();
            e.pfad = pfad;
            e.ordner = f.isDirectory();
            e.groesse = f.getSize();
            if (f.getTimestamp() != null) e.zeit = f.getTimestamp().getTimeInMillis();
            return e;
        }

        @Override synchronized List<Eintrag> liste(String pfad) throws IOException {
            // listFiles parses the server's LIST output; a null result gives an empty list, and
            // null entries are skipped.
            FTPFile[] r = c.listFiles(pfad);
            List<Eintrag> liste = new ArrayList<Eintrag>();
            if (r != null) {
                for (FTPFile f : r) {
                    if (f == null || f.getName().equals(".") || f.getName().equals("..")) continue;
                    String n = f.getName();
                    // Manche Server liefern absolute Pfade im LIST-Text.
                    if (n.contains("/")) n = name(n);
                    // The shortened name is written back into the FTPFile so eintrag reads the
                    // same name that went into the path: a LIST name "/pub/x.txt" listed under
                    // "/pub" becomes "x.txt" with path "/pub/x.txt".
                    f.setName(n);
                    liste.add(eintrag(f, verbinden(pfad, n)));
                }
            }
            return liste;
        }

        @Override synchronized Eintrag info(String pfad) throws IOException {
            // Den Eintrag in der Liste des Eltern-Ordners suchen.
            String eltern = eltern(pfad);
            // There is no single-file lookup here, so the entry is found by listing the parent and
            // comparing names: "/pub/x.txt" looks for "x.txt" in "/pub". A name missing from the
            // listing gives null, and each call costs a full listing.
            String n = name(pfad);
            if (pfad.equals("/")) {
                // The root has no parent entry to look up, so a folder entry is built for it.
                Eintrag e = new Eintrag();
                e.name = "/";
                e.pfad = "/";
                e.ordner = true;
                return e;
            }
            for (Eintrag e : liste(eltern)) if (e.name.equals(n)) return e;
            return null;
        }

        @Override synchronized InputStream lesen(String pfad, long ab) throws IOException {
            // setRestartOffset makes the next transfer start at byte ab; it is set only for
            // resumed reads.
            if (ab > 0) c.setRestartOffset(ab);
            InputStream in = c.retrieveFileStream(pfad);
            // A null stream means the server refused the transfer; its reply text becomes the
            // message.
            if (in == null) throw new IOException("FTP: " + c.getReplyString().trim());
            return new FilterInputStream(in) {
                // The transfer is only finished once completePendingCommand has read the server's
                // final reply; until the caller closes this stream no other command may run on the
                // control connection, which is why eineUebertragung returns true. fertig makes a
                // second close a no-op, so the reply is read only once.
                boolean fertig;

                @Override public void close() throws IOException {
                    if (fertig) return;
                    fertig = true;
                    // Errors closing the data stream are ignored so that the final reply is still
                    // read and checked.
                    try { super.close(); } catch (IOException ignore) { }
                    if (!c.completePendingCommand()) {
                        throw new IOException("FTP: " + c.getReplyString().trim());
                    }
                }
            };
        }

        @Override synchronized OutputStream schreiben(final String pfad, long groesse) throws IOException {
            // Same pattern as lesen: the upload counts as complete only after close has read the
            // server's reply, and a negative reply surfaces there as an exception, so the caller
            // must close and handle it. groesse is not used.
            final OutputStream o = c.storeFileStream(pfad);
            if (o == null) throw new IOException("FTP: " + c.getReplyString().trim());
            return new FilterOutputStream(o) {
                boolean fertig;

                // Array writes go straight to the data stream; FilterOutputStream's own array
                // write would split them into single-byte writes.
                @Override public void write(byte[] puffer, int ofs, int laenge) throws IOException {
                    o.write(puffer, ofs, laenge);
                }

                @Override public void close() throws IOException {
                    if (fertig) return;
                    fertig = true;
                    // The data stream is closed first; only then does the server send the final
                    // reply that completePendingCommand reads.
                    super.close();
                    if (!c.completePendingCommand()) {
                        throw new IOException("FTP: " + c.getReplyString().trim());
                    }
                }
            };
        }

        @Override synchronized void ordnerAnlegen(String pfad) throws IOException {
            // makeDirectory, removeDirectory, deleteFile and rename report failure as false, which
            // each method turns into an IOException with the reply text.
            if (!c.makeDirectory(pfad)) throw new IOException("FTP: " + c.getReplyString().trim());
        }

        @Override synchronized void loeschen(String pfad, boolean ordner) throws IOException {
            // ordner selects removeDirectory for folders and deleteFile for files.
            boolean ok = ordner ? c.removeDirectory(pfad) : c.deleteFile(pfad);
            if (!ok) throw new IOException("FTP: " + c.getReplyString().trim());
        }

        @Override synchronized void umbenennen(String von, String nach) throws IOException {
            if (!c.rename(von, nach)) throw new IOException("FTP: " + c.getReplyString().trim());
        }

        @Override void schliessen() {
            // Logout is tried before disconnect and failures of either are ignored, so this also
            // serves as cleanup after a failed constructor.
            try { c.logout(); } catch (Exception e) { /* egal */ }
            try { c.disconnect(); } catch (Exception e) { /* egal */ }
        }
    }

    // -------- SFTP (JSch) --------

    /** Datei der bekannten SFTP-Hostschluessel; NetzAnbieter legt sie in den App-Ordner. */
    static String bekannteHosts;

    static final class Sftp extends Verbindung {
        /**
         * ses is the SSH session; kanal is the SFTP channel for listings and file operations, used
         * only inside synchronized methods. Transfers open their own channels on the same session.
         */
        final Session ses;
        final ChannelSftp kanal;

        Sftp(Server s) throws IOException {
            super(s);
            try {
                JSch jsch = new JSch();
                // Der Hostschluessel wird beim ersten Mal gemerkt; ein geaenderter wird abgelehnt.
                if (bekannteHosts != null) jsch.setKnownHosts(bekannteHosts);
                // User name, host and port come from the server entry; the password is given both
                // directly and through the UserInfo below.
                ses = jsch.getSession(s.benutzer, s.host, s.portOder());
                ses.setPassword(s.passwort);
                // With StrictHostKeyChecking "ask", host key questions go to promptYesNo of the
                // UserInfo, whose answer decides whether the connection continues.
                Properties p = new Properties();
                // Erst Passwort, dann Keyboard-interactive.
                p.put("StrictHostKeyChecking", "ask");
                p.put("PreferredAuthentications", "password,keyboard-interactive");
                ses.setConfig(p);
                ses.setUserInfo(new UserInfo() {
                    @Override public String getPassphrase() { return null; }

                    // Keyboard-interactive login answers with the stored password, read from the
                    // server entry.
                    @Override public String getPassword() { return Sftp.this.s.passwort; }

                    // Returning true lets the password from getPassword be used; passphrase
                    // prompts are refused since no key file is set.
                    @Override public boolean promptPassword(String m) { return true; }

                    @Override public boolean promptPassphrase(String m) { return false; }

                    // Neuen Host (und die Datei dafuer) annehmen, geaenderten Hostschluessel nicht.
                    @Override public boolean promptYesNo(String m) { return !m.contains("HAS CHANGED"); }

                    @Override public void showMessage(String m) { }
                });
                // Verbindungsaufbau zeitlich begrenzen.
                ses.connect(15000);
                // The shared channel is opened only after the session is connected; both connects
                // wait at most 15 s.
                kanal = (ChannelSftp) ses.openChannel("sftp");
                kanal.connect(15000);
            } catch (Exception e) { schliessen(); throw io(e); }
        }

        Eintrag eintrag(String name, SftpATTRS a, String pfad) {
            Eintrag e = new Eintrag();
            e.name = name;
            e.pfad = pfad;
            e.ordner = a.isDir();
            e.groesse = a.getSize();
            // getMTime is in seconds; multiplying by 1000L converts to milliseconds in long
            // arithmetic, e.g. 2,000,000,000 s becomes 2,000,000,000,000 ms, which would overflow
            // an int.
            e.zeit = a.getMTime() * 1000L;
            return e;
        }

        @SuppressWarnings("unchecked")
        @Override synchronized List<Eintrag> liste(String pfad) throws IOException {
            try {
                // ls returns a Vector of entries; "." and ".." are skipped below.
                Vector<ChannelSftp.LsEntry> r = kanal.ls(pfad);
                List<Eintrag> liste = new ArrayList<Eintrag>();
                for (ChannelSftp.LsEntry e : r) {
                    String n = e.getFilename();
                    if (n.equals(".") || n.equals("..")) continue;
                    SftpATTRS a = e.getAttrs();
                    // For a symbolic link, stat follows it so a link to a folder is listed as a
                    // folder with the target's size; if the target cannot be read the link's own
                    // attributes stay.
                    if (a.isLink()) { // Links wie ihr Ziel anzeigen
                        try { a = kanal.stat(verbinden(pfad, n)); }
                        catch (Exception ignore) { /* Link ins Leere – bleibt Link */ }
                    }
                    liste.add(eintrag(n, a, verbinden(pfad, n)));
                }
                return liste;
            } catch (Exception e) { throw io(e); }
        }

        @Override synchronized Eintrag info(String pfad) throws IOException {
            // Only SftpException is caught here: its no-such-file status gives null, any other
            // status is wrapped by io.
            try { return eintrag(name(pfad), kanal.stat(pfad), pfad); }
            catch (SftpException e) {
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return null;
                throw io(e);
            }
        }

        @Override InputStream lesen(String pfad, long ab) throws IOException {
            try {
                // Eigener Kanal je Strom.
                final ChannelSftp k = (ChannelSftp) ses.openChannel("sftp");
                k.connect(15000);
                final InputStream in = k.get(pfad, null, ab);
                return new FilterInputStream(in) {
                    @Override public void close() throws IOException {
                        try { super.close(); } finally { k.disconnect(); }
                    }
                };
            } catch (Exception e) { throw io(e); }
        }

        @Override OutputStream schreiben(String pfad, long groesse) throws IOException {
            try {
                final ChannelSftp k = (ChannelSftp) ses.openChannel("sftp");
                k.connect(15000);
                // put writes through its own channel like lesen; groesse is not used, and closing
                // the returned stream disconnects that channel even if the close fails.
                final OutputStream o = k.put(pfad);
                return new FilterOutputStream(o) {
                    // Array writes are forwarded in one piece, as in Ftp.
                    @Override public void write(byte[] puffer, int ofs, int laenge)
                            throws IOException { o.write(puffer, ofs, laenge); }

                    @Override public void close() throws IOException {
                        try { super.close(); } finally { k.disconnect(); }
                    }
                };
            } catch (Exception e) { throw io(e); }
        }

        @Override synchronized void ordnerAnlegen(String pfad) throws IOException {
            try { kanal.mkdir(pfad); } catch (Exception e) { throw io(e); }
        }

        @Override synchronized void loeschen(String pfad, boolean ordner) throws IOException {
            // ordner selects rmdir for folders and rm for files.
            try { if (ordner) kanal.rmdir(pfad); else kanal.rm(pfad); }
            catch (Exception e) { throw io(e); }
        }

        @Override synchronized void umbenennen(String von, String nach) throws IOException {
            try { kanal.rename(von, nach); } catch (Exception e) { throw io(e); }
        }

        @Override void schliessen() {
            // The channel is closed before the session it belongs to. When the constructor fails
            // before a field is set, that field is still null; the resulting exception is caught
            // like any other, so cleanup after a failed connect does not throw.
            try { kanal.disconnect(); } catch (Exception e) { /* egal */ }
            try { ses.disconnect(); } catch (Exception e) { /* egal */ }
        }
    }

    // -------- WebDAV / WebDAVS (HttpURLConnection + java.net.Socket) --------
    // WebDAV braucht die zusaetzlichen Methoden PROPFIND, MKCOL und MOVE, die
    // HttpURLConnection nicht kann. Deshalb schicken wir diese Anfragen roh ueber
    // einen Socket – mit TLS bei davs.

    static final class Dav extends Verbindung {
        /**
         * basis is scheme, host and any non-default port; praefix is the encoded path put in front
         * of every request path, praefixRoh the same path unencoded for comparing decoded hrefs;
         * both are empty unless art is "nc". auth is the ready Basic header or null.
         */
        final String basis, host, auth, praefix, praefixRoh;
        final int port;
        final boolean https;

        Dav(Server s) throws IOException {
            super(s);
            boolean tls;
            String h;
            int p;
            if (s.art.equals("nc")) {
                // Adresse auch ohne Schema und ohne Port
                URL u = new URL(s.host.matches("^https?://.*") ? s.host : "https://" + s.host);
                tls = u.getProtocol().equals("https");
                h = u.getHost();
                p = u.getPort() > 0 ? u.getPort() : (tls ? 443 : 80);
                String unter = u.getPath() == null ? "" : u.getPath().replaceAll("/+$", "");
                // For "nc", domaene, when filled, goes into the files path in place of benutzer.
                String benutzer = s.domaene.length() > 0 ? s.domaene : s.benutzer;
                // Der Pfad geht URL-kodiert auf die Leitung – der Vergleich beim
                // Einsortieren braucht beide Formen.
                praefixRoh = unter + "/remote.php/dav/files/" + benutzer;
                // Leerzeichen als %20 statt "+".
                praefix = unter + "/remote.php/dav/files/"
                        + URLEncoder.encode(benutzer, "UTF-8").replace("+", "%20");
            } else {
                tls = s.art.equals("davs");
                p = s.portOder();
                h = s.host;
                praefix = "";
                praefixRoh = "";
            }
            boolean std = tls ? p == 443 : p == 80;
            basis = (tls ? "https://" : "http://") + h + (std ? "" : ":" + p);
            host = h;
            port = p;
            https = tls;
            // No header is built when gast is set or no user name is stored. The constructor then
            // lists the start folder, so a wrong address or wrong credentials already fail inside
            // oeffnen.
            auth = !s.gast && s.benutzer.length() > 0 ? basic(s.benutzer, s.passwort) : null;
            // Erreichbarkeit pruefen (PROPFIND auf den Start-Ordner)
            liste(s.pfad.length() == 0 ? "/" : s.pfad);
        }

        /** Dateinamen fuer die Leitung kodieren (/ bleibt, Sonderzeichen werden %XX). */
        static String kodieren(String pfad) {
            // Each segment is percent-encoded on its own so slashes stay; URLEncoder writes spaces
            // as "+", replaced by "%20", while a literal "+" is already "%2B". split with -1 keeps
            // empty segments, so a trailing slash survives.
            StringBuilder s = new StringBuilder();
            for (String teil : pfad.split("/", -1)) {
                if (s.length() > 0 || pfad.startsWith("/")) s.append('/');
                try {
                    s.append(URLEncoder.encode(teil, "UTF-8").replace("+", "%20"));
                } catch (Exception e) { s.append(teil); }
            }
            String r = s.toString();
            // The leading empty segment of an absolute path adds one slash and the next segment
            // another, so "/a b/" first becomes "//a%20b/"; dropping one slash gives "/a%20b/".
            // "/" also passes through "//", and an empty path ends up as "/".
            if (r.startsWith("//")) r = r.substring(1);
            return r.length() == 0 ? "/" : r;
        }

        HttpURLConnection verbindung(String pfad, String methode) throws IOException {
            // Used for GET, PUT and DELETE: the URL is basis + praefix + encoded path, with 12 s
            // connect and 60 s read timeouts, redirects followed and the stored Basic header.
            HttpURLConnection c = (HttpURLConnection)
                    new URL(basis + praefix + kodieren(pfad)).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(60000);
            c.setInstanceFollowRedirects(true);
            if (auth != null) c.setRequestProperty("Authorization", auth);
            if (c instanceof HttpsURLConnection) {
                SSLContext ssl = alleZertifikate();
                if (ssl != null) ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
                ((HttpsURLConnection) c).setHostnameVerifier(new HostnameVerifier() {
                    @Override public boolean verify(String h,
                            SSLSession s) { return true; }
                });
            }
            c.setRequestMethod(methode); // nur fuer Standard-Methoden (GET/PUT/DELETE)
            return c;
        }

        /** Antwort einer rohen Anfrage. */
        static final class Antwort {
            /**
             * status and text come from the status line; daten is the whole body, empty when there
             * is none.
             */
            int status;
            String text = "";
            byte[] daten = new byte[0];
        }

        /** Schickt eine rohe WebDAV-Anfrage und liest den Antwort-Rumpf. */
        Antwort roh(String methode, String pfad, String[] kopf, byte[] rumpf)
                throws IOException {
            // Each call uses a new socket for exactly one request, and the full response body is
            // held in memory.
            Socket s;
            if (https) {
                SSLContext ssl = alleZertifikate();
                if (ssl == null) throw new IOException("TLS");
                s = ssl.getSocketFactory().createSocket();
            } else {
                s = new Socket();
            }
            try {
                // Connect waits at most 12 s and reads at most 60 s; for https the handshake is
                // started explicitly, so TLS failures show up here rather than on the first write.
                s.connect(new InetSocketAddress(host, port), 12000);
                s.setSoTimeout(60000);
                if (https) ((SSLSocket) s).startHandshake();

                StringBuilder k = new StringBuilder();
                // The request target is praefix plus the encoded path, the same form as
                // verbindung's URL without scheme and host.
                k.append(methode).append(' ').append(praefix + kodieren(pfad))
                        .append(" HTTP/1.1\r\n");
                boolean std = https ? port == 443 : port == 80;
                // The Host header carries the port only when it is not the default, matching
                // basis.
                k.append("Host: ").append(host).append(std ? "" : ":" + port).append("\r\n");
                if (auth != null) k.append("Authorization: ").append(auth).append("\r\n");
                // "Connection: close" makes the server end the stream after the response, which
                // the body reader relies on when neither a length nor chunking is given.
                k.append("User-Agent: GLX-Explorer\r\nConnection: close\r\n");
                if (kopf != null) {
                    // kopf holds names and values in turn, e.g. {"Depth", "1"}; an unpaired last
                    // element is ignored.
                    for (int i = 0; i + 1 < kopf.length; i += 2) {
                        k.append(kopf[i]).append(": ").append(kopf[i + 1]).append("\r\n");
                    }
                }
                // Content-Length is always sent, 0 without a body, so MKCOL and MOVE carry an
                // explicit empty body.
                k.append("Content-Length: ").append(rumpf == null ? 0 : rumpf.length).append("\r\n\r\n");

                OutputStream aus = s.getOutputStream();
                aus.write(k.toString().getBytes("UTF-8"));
                if (rumpf != null) aus.write(rumpf);
                aus.flush();

                InputStream ein = new BufferedInputStream(s.getInputStream());
                Antwort a = new Antwort();
                String zeile = zeileLesen(ein);
                if (zeile == null) throw new IOException("WebDAV: keine Antwort / no response");
                // The status line is split in at most three parts: "HTTP/1.1 207 Multi-Status"
                // gives status 207 and text "Multi-Status".
                String[] sp = zeile.split(" ", 3);
                a.status = Integer.parseInt(sp[1].trim());
                a.text = sp.length > 2 ? sp[2] : "";
                long laenge = -1;
                boolean chunked = false;
                // Headers are read until the empty line and compared in lower case; only
                // Content-Length and chunked Transfer-Encoding are used. substring(15) skips
                // "content-length:", which is 15 characters long.
                while ((zeile = zeileLesen(ein)) != null && zeile.length() > 0) {
                    String klein = zeile.toLowerCase(Locale.US);
                    if (klein.startsWith("content-length:")) {
                        try { laenge = Long.parseLong(zeile.substring(15).trim()); }
                        catch (Exception e) { /* egal */ }
                    } else if (klein.startsWith("transfer-encoding:") && klein.contains("chunked")) {
                        chunked = true;
                    }
                }
                ByteArrayOutputStream roh = new ByteArrayOutputStream();
                byte[] puffer = new byte[16384];
                // HEAD, 204 and 304 responses carry no body, so reading is skipped for them.
                if (!methode.equals("HEAD") && a.status != 204 && a.status != 304) {
                    if (chunked) {
                        // Chunked body: each size line is hexadecimal with any ";" extension
                        // removed, e.g. "1a;x" means 26 bytes; the empty line after each chunk's
                        // data is skipped, and size 0 ends the body. Trailer lines are not read
                        // because the socket is closed afterwards.
                        while ((zeile = zeileLesen(ein)) != null) {
                            int semikolon = zeile.indexOf(';');
                            if (semikolon >= 0) zeile = zeile.substring(0, semikolon);
                            if (zeile.trim().length() == 0) continue;
                            int gr = Integer.parseInt(zeile.trim(), 16);
                            if (gr == 0) break;
                            // A chunk may arrive in several reads; the loop continues until its
                            // size is used up and stops early if the stream ends.
                            while (gr > 0) {
                                int n = ein.read(puffer, 0, Math.min(puffer.length, gr));
                                if (n <= 0) break;
                                roh.write(puffer, 0, n);
                                gr -= n;
                            }
                        }
                    } else if (laenge >= 0) {
                        // With a Content-Length, that many bytes are read in steps of at most 16
                        // KiB; a stream that ends early leaves fewer bytes.
                        while (laenge > 0) {
                            int n = ein.read(puffer, 0, (int) Math.min(puffer.length, laenge));
                            if (n <= 0) break;
                            roh.write(puffer, 0, n);
                            laenge -= n;
                        }
                    } else {
                        // Without length or chunking, everything up to the end of the stream is
                        // the body.
                        int n;
                        while ((n = ein.read(puffer)) > 0) roh.write(puffer, 0, n);
                    }
                }
                a.daten = roh.toByteArray();
                return a;
            } finally {
                // The socket is closed in every case, also after a failure while reading or
                // parsing.
                try { s.close(); } catch (Exception e) { /* egal */ }
            }
        }

        /** Einzelne Antwort-Zeile lesen (ohne \r und \n); null am Ende des Stroms. */
        static String zeileLesen(InputStream ein) throws IOException {
            // Reads byte by byte, each byte becoming one char, so header text is taken as
            // single-byte characters; CR is dropped and LF ends the line. An empty line returns
            // "", null comes only when the stream ends before any byte, and a last line without LF
            // is still returned.
            StringBuilder z = new StringBuilder();
            int c;
            while ((c = ein.read()) >= 0) {
                if (c == '\n') return z.toString();
                if (c != '\r') z.append((char) c);
            }
            return z.length() == 0 ? null : z.toString();
        }

        static void pruefen(Antwort a, int... ok) throws IOException {
            // A status in ok passes, and so does any status from 200 to 299; anything else raises
            // "WebDAV <status> <text>", with a hint about user and password added for 401.
            for (int o : ok) if (a.status == o) return;
            if (a.status < 200 || a.status >= 300) {
                throw new IOException("WebDAV " + a.status + " " + a.text
                        + (a.status == 401 ? " (Benutzer/Passwort falsch / wrong "
                                + "user or password)" : ""));
            }
        }

        // HTTP-Aufrufe fuer GET/PUT (Uebertragungen)
        static void pruefen(HttpURLConnection c, int... ok) throws IOException {
            // getResponseCode sends the request if that has not happened yet and waits for the
            // status; the same pass rules apply, with the reason text taken from
            // getResponseMessage.
            int a = c.getResponseCode();
            for (int o : ok) if (a == o) return;
            if (a < 200 || a >= 300) {
                throw new IOException("WebDAV " + a + " " + c.getResponseMessage()
                        + (a == 401 ? " (Benutzer/Passwort falsch / wrong "
                                + "user or password)" : ""));
            }
        }

        static long datum(String httpDatum) {
            try {
                if (httpDatum == null) return 0;
                // HTTP dates use English day and month names, hence Locale.US; a new formatter is
                // made per call, as SimpleDateFormat instances are not thread-safe. Null or
                // unparsable text gives 0.
                SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                Date d = f.parse(httpDatum.trim());
                return d == null ? 0 : d.getTime();
            } catch (Exception e) { return 0; }
        }

        /** Fragt PROPFIND und liefert alle response-Elemente bis zur angegebenen Tiefe.
            null, wenn der Pfad nicht existiert (HTTP 404). */
        List<Eintrag> propfind(String pfad, int tiefe) throws IOException {
            // The body asks only for resource type, length and modification time, the three values
            // the parser below reads.
            byte[] rumpf = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<d:propfind xmlns:d=\"DAV:\"><d:prop>"
                    + "<d:resourcetype/><d:getcontentlength/><d:getlastmodified/>"
                    + "</d:prop></d:propfind>").getBytes("UTF-8");
            // Depth 0 returns only the item, depth 1 the item and its direct children.
            Antwort a = roh("PROPFIND", pfad, new String[] {
                    "Depth", Integer.toString(tiefe),
                    "Content-Type", "application/xml; charset=utf-8"}, rumpf);
            // 404 returns null before pruefen so info can report a missing path as absent; any
            // other status outside 2xx throws.
            if (a.status == 404) return null;
            pruefen(a, 207);
            List<Eintrag> liste = new ArrayList<Eintrag>();
            try {
                XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
                // With namespace processing on, getName returns the local name, so "response"
                // matches whatever prefix the server uses for the DAV namespace.
                xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                InputStream ein = new ByteArrayInputStream(a.daten);
                xml.setInput(ein, null);
                // aktuell is the response being filled and feld the name of the last opened
                // element, so text goes to the right property; each closing tag resets feld, so
                // whitespace after it is not taken as a value.
                Eintrag aktuell = null;
                String feld = null;
                int ereignis = xml.getEventType();
                while (ereignis != XmlPullParser.END_DOCUMENT) {
                    if (ereignis == XmlPullParser.START_TAG) {
                        String tag = xml.getName();
                        feld = tag;
                        if (tag.equals("response")) {
                            aktuell = new Eintrag();
                        } else if (tag.equals("collection") && aktuell != null) {
                            // A collection element inside resourcetype marks a folder; without it
                            // the entry stays a file.
                            aktuell.ordner = true;
                        }
                    } else if (ereignis == XmlPullParser.TEXT && aktuell != null && feld != null) {
                        String text = xml.getText();
                        if (feld.equals("href")) {
                            // href text is appended rather than assigned, so text delivered in
                            // more than one event is joined.
                            aktuell.pfad = (aktuell.pfad == null ? "" : aktuell.pfad) + text.trim();
                        } else if (feld.equals("getcontentlength")) {
                            // An unparsable length leaves groesse at 0.
                            try { aktuell.groesse = Long.parseLong(text.trim()); }
                            catch (Exception e) { /* egal */ }
                        } else if (feld.equals("getlastmodified")) {
                            aktuell.zeit = datum(text);
                        }
                    } else if (ereignis == XmlPullParser.END_TAG) {
                        if (xml.getName().equals("response") && aktuell != null && aktuell.pfad != null) {
                            String href = aktuell.pfad;
                            // Absolute hrefs with scheme and host are reduced to their path so
                            // they compare like relative ones.
                            if (href.startsWith("http")) {
                                try { href = new URL(href).getPath(); }
                                catch (Exception e) { /* egal */ }
                            }
                            // Ein "+" in der Leitungsform ist ein echtes "+" und muss
                            // vor dem Dekodieren geschuetzt werden.
                            String dekodiert = URLDecoder.decode(
                                    href.replace("+", "%2B"), "UTF-8");
                            // For "nc" the decoded href starts with praefixRoh, and cutting it
                            // leaves the user's path: "/remote.php/dav/files/a%20b/Docs/" decodes
                            // to "/remote.php/dav/files/a b/Docs/", loses the prefix and then the
                            // trailing slash, giving "/Docs" with name "Docs".
                            if (praefixRoh.length() > 0 && dekodiert.startsWith(praefixRoh))
                                dekodiert = dekodiert.substring(praefixRoh.length());
                            // The user's root comes back as the bare prefix with or without slash,
                            // which ends up as "/" either way.
                            if (dekodiert.length() > 1 && dekodiert.endsWith("/")) dekodiert = dekodiert.substring(0, dekodiert.length() - 1);
                            if (dekodiert.length() == 0) dekodiert = "/";
                            aktuell.pfad = dekodiert;
                            aktuell.name = name(aktuell.pfad);
                            liste.add(aktuell);
                            aktuell = null;
                        }
                        feld = null;
                    }
                    ereignis = xml.next();
                }
                ein.close();
            } catch (IOException e) { throw e; }
            catch (Exception e) { throw io(e); }
            // Parser errors are wrapped by io while IOExceptions pass unchanged; the list keeps
            // the order of the responses in the document.
            return liste;
        }

        static String ohneSchraeg(String p) {
            // "/Docs/" becomes "/Docs", while "/" stays "/".
            return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        }

        @Override List<Eintrag> liste(String pfad) throws IOException {
            // Ordner-Pfade mit "/" am Ende anfragen.
            List<Eintrag> alle = propfind(pfad.endsWith("/") ? pfad : pfad + "/", 1);
            // Unlike info, a missing folder is an error here rather than null.
            if (alle == null) throw new IOException("WebDAV 404: " + pfad);
            // Der Ordner selbst faellt weg – mit oder ohne abschliessenden "/".
            List<Eintrag> liste = new ArrayList<Eintrag>();
            // The requested folder comes back as one of the responses; comparing both sides
            // without a trailing slash drops it, e.g. pfad "/Docs/" and href path "/Docs" both
            // become "/Docs".
            String ich = ohneSchraeg(pfad);
            for (Eintrag e : alle) if (!ohneSchraeg(e.pfad).equals(ich)) liste.add(e);
            return liste;
        }

        @Override Eintrag info(String pfad) throws IOException {
            // Depth 0 yields just the item; a 404 or a response without entries gives null.
            List<Eintrag> alle = propfind(pfad, 0);
            if (alle == null || alle.isEmpty()) return null;
            Eintrag e = alle.get(0);
            // Die Rueckgabe traegt den angefragten Pfad (nicht den Server-href).
            e.pfad = pfad;
            e.name = name(pfad);
            return e;
        }

        @Override InputStream lesen(String pfad, long ab) throws IOException {
            HttpURLConnection c = verbindung(pfad, "GET");
            // Range asks for everything from byte ab on, and 206 means the server sent only that
            // part.
            if (ab > 0) c.setRequestProperty("Range", "bytes=" + ab + "-");
            pruefen(c, 200, 206);
            InputStream in = c.getInputStream();
            // A 200 answer to a ranged request carries the whole file, so the first ab bytes are
            // skipped here; skip may cover fewer bytes than asked, hence the loop, e.g. ab 1000
            // might skip 600 and then 400, and it stops when nothing more is skipped.
            if (ab > 0 && c.getResponseCode() == 200) {
                // Server ignoriert Range → den Anfang selbst ueberspringen.
                long rest = ab;
                while (rest > 0) {
                    long x = in.skip(rest);
                    if (x <= 0) break;
                    rest -= x;
                }
            }
            return in;
        }

        @Override OutputStream schreiben(String pfad, long groesse) throws IOException {
            final HttpURLConnection c = verbindung(pfad, "PUT");
            c.setDoOutput(true);
            // A known size streams with a fixed Content-Length; a negative size means unknown and
            // uses chunked transfer in 256 KiB chunks, so the body need not be buffered in memory.
            if (groesse >= 0) c.setFixedLengthStreamingMode(groesse);
            else c.setChunkedStreamingMode(256 * 1024);
            final OutputStream o = c.getOutputStream();
            return new FilterOutputStream(o) {
                @Override public void write(byte[] puffer, int ofs, int laenge)
                        throws IOException { o.write(puffer, ofs, laenge); }

                @Override public void close() throws IOException {
                    // The upload's outcome is known only when close finishes the body and reads
                    // the status: 200, 201, 204 or any other 2xx passes, anything else throws from
                    // close.
                    super.close();
                    pruefen(c, 200, 201, 204);
                }
            };
        }

        @Override void ordnerAnlegen(String pfad) throws IOException {
            // The folder path always gets a trailing slash; success is 201 or any other 2xx
            // status.
            Antwort a = roh("MKCOL", !pfad.endsWith("/") ? pfad + "/" : pfad, null, null);
            pruefen(a, 201);
        }

        @Override void loeschen(String pfad, boolean ordner) throws IOException {
            // A folder's URL gets a trailing slash; reading the status right away sends the
            // request.
            HttpURLConnection c = verbindung(ordner ? pfad + "/" : pfad, "DELETE");
            pruefen(c, 200, 204);
        }

        @Override void loeschenRekursiv(Eintrag e) throws IOException {
            // DELETE entfernt Ordner samt Inhalt serverseitig.
            loeschen(e.pfad, e.ordner);
        }

        @Override void umbenennen(String von, String nach) throws IOException {
            // Destination holds the target as an absolute URL built like a request URL;
            // "Overwrite: F" asks the server not to replace an existing target, and the resulting
            // status outside 2xx is thrown by pruefen.
            Antwort a = roh("MOVE", von, new String[] {
                    "Destination", basis + praefix + kodieren(nach),
                    "Overwrite", "F"}, null);
            pruefen(a, 201, 204);
        }
    }

    // -------- Hilfen --------

    /** Wandelt jede Ausnahme in eine IOException mit lesbarer Meldung. */
    static IOException io(Exception e) {
        // IOExceptions come back as they are; other exceptions are wrapped with the original as
        // cause and its message, or the class name when the message is empty, e.g. a
        // NullPointerException without message becomes "NullPointerException".
        if (e instanceof IOException) return (IOException) e;
        String m = e.getMessage();
        return new IOException(m == null || m.length() == 0 ? e.getClass().getSimpleName() : m, e);
    }

    /** Nimmt jedes Zertifikat an (auch selbst signierte Zertifikate eigener Server). */
    static SSLContext alleZertifikate() {
        try {
            TrustManager[] tm = {new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] ketten, String typ) { }

                @Override public void checkServerTrusted(X509Certificate[] ketten, String typ) { }

                @Override public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tm, new SecureRandom());
            return ssl;
        } catch (Exception e) {
            return null;
        }
    }

    // -------- HTTP fuer OCS/Login-Flow (java.net) --------

    /** Ergebnis eines HTTP-Aufrufs. */
    static final class Http {
        int status;
        String text = "";
    }

    static Http http(String url, String methode, String rumpf, String auth, boolean ocs)
            throws IOException {
        // Default timeouts: 6 s to connect, 15 s to read.
        return http(url, methode, rumpf, auth, ocs, 6000, 15000);
    }

    /**
     * Ein einfacher HTTP-Aufruf mit eigenen Wartezeiten; der Antworttext wird
     * auf etwa 1 MB begrenzt.
     */
    static Http http(String url, String methode, String rumpf, String auth, boolean ocs,
            int verbindenMs, int lesenMs) throws IOException {
        // Sends one request and returns the status with the body decoded as UTF-8; redirects are
        // followed.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(verbindenMs);
        c.setReadTimeout(lesenMs);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "GLX Explorer TV");
        c.setRequestProperty("Accept", "application/json");
        // Requests to the OCS API add the "OCS-APIRequest: true" header.
        if (ocs) c.setRequestProperty("OCS-APIRequest", "true");
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (c instanceof HttpsURLConnection) {
            SSLContext ssl = alleZertifikate();
            if (ssl != null) ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
            ((HttpsURLConnection) c).setHostnameVerifier(new HostnameVerifier() {
                @Override public boolean verify(String h, SSLSession s) { return true; }
            });
        }
        c.setRequestMethod(methode);
        // Any non-null body, even "", switches to output mode and sends a form-encoded body with a
        // fixed length, so "" gives a request with Content-Length 0.
        if (rumpf != null) {
            byte[] b = rumpf.getBytes("UTF-8");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setFixedLengthStreamingMode(b.length);
            OutputStream o = c.getOutputStream();
            o.write(b);
            o.close();
        }
        Http r = new Http();
        r.status = c.getResponseCode();
        // For status 400 and above the error stream is read; when it is null, text stays "".
        InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            ByteArrayOutputStream ziel = new ByteArrayOutputStream();
            // The size check runs before each write, so text can exceed 1,000,000 bytes by less
            // than one buffer: at 999,999 bytes one more 8192-byte read gives 1,008,191.
            byte[] puffer = new byte[8192];
            int n;
            while ((n = in.read(puffer)) > 0 && ziel.size() < 1000000) ziel.write(puffer, 0, n);
            in.close();
            r.text = ziel.toString("UTF-8");
        }
        c.disconnect();
        return r;
    }

    static String basic(String benutzer, String passwort) {
        try {
            // Returns "Basic " plus Base64 of "user:password" in UTF-8, e.g. user "u" and password
            // "p" encode "u:p"; null only when the encoding step fails.
            return "Basic " + Base64.encodeToString(
                    (benutzer + ":" + passwort).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    // -------- Nextcloud-Anmeldung (Login-Flow v2) --------

    /** Prueft, ob unter dieser Adresse eine Nextcloud laeuft (Status-Seite ohne Anmeldung). */
    static boolean istNextcloud(String adresse) { return istNextcloud(adresse, false); }

    /** schnell=true fuer kurze Wartezeiten. */
    static boolean istNextcloud(String adresse, boolean schnell) {
        try {
            // The quick variant waits 1.5 s to connect and 2.5 s to read. The answer counts only
            // with status 200 and JSON whose "installed" is true and which has a "version" key;
            // any exception, including a body that is not JSON, gives false.
            Http h = schnell
                    ? http(adresse + "/status.php", "GET", null, null, false, 1500, 2500)
                    : http(adresse + "/status.php", "GET", null, null, false);
            if (h.status != 200) return false;
            JSONObject o = new JSONObject(h.text);
            return o.optBoolean("installed", false) && o.has("version");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Findet die Nextcloud-Adresse aus dem, was der Nutzer eingetippt hat – tolerant:
     * fehlendes https://, ein vergessener /nextcloud-Unterordner oder eine eingefuegte
     * Login-Adresse werden erkannt. Liefert: die funktionierende Basis-URL ohne
     * Schraegstrich am Ende.
     */
    static String ncFinden(String eingabe) throws IOException {
        // Trailing slashes go first, then everything from "/index.php" on, then a trailing
        // "/login" or "/apps" path: "cloud.example/index.php/login/v2/" becomes "cloud.example",
        // and "cloud.example/nc/apps/files" becomes "cloud.example/nc".
        String roh = eingabe.trim().replaceAll("/+$", "")
                .replaceAll("/index\\.php.*$", "")
                .replaceAll("/(login|apps)(/.*)?$", "");
        if (roh.length() == 0) {
            throw new IOException("Bitte die Adresse der Nextcloud eintragen. / "
                    + "Please enter the Nextcloud address.");
        }
        // Kandidaten bauen (in Reihenfolge der Wahrscheinlichkeit).
        List<String> kandidaten = new ArrayList<String>();
        // With a scheme only that address is tried; without one, https comes before http.
        if (roh.matches("^https?://.*")) {
            kandidaten.add(roh);
        } else {
            kandidaten.add("https://" + roh);
            kandidaten.add("http://" + roh);
        }
        List<String> mitUnterordner = new ArrayList<String>(kandidaten);
        for (String k : kandidaten) {
            // "/nextcloud" is added only to candidates with nothing after the host, so
            // "cloud.example" tries https, http, https plus "/nextcloud" and http plus
            // "/nextcloud" in that order, each with the normal timeouts; the first that passes
            // istNextcloud is returned.
            if (!k.matches("^https?://[^/]+/.+")) mitUnterordner.add(k + "/nextcloud");
        }
        for (String k : mitUnterordner) {
            if (istNextcloud(k)) return k;
        }
        throw new IOException("Unter \u201e" + eingabe + "\u201c wurde keine Nextcloud gefunden. / "
                + "No Nextcloud found at \u201e" + eingabe + "\u201c.");
    }

    /** Startet den Login-Flow: liefert [login-Adresse, Poll-Endpunkt, Token]. */
    static String[] ncAnmeldungStarten(String basis) throws IOException {
        // POST with an empty body; the result array holds login, poll endpoint and token in that
        // order, and a missing key becomes an IOException through io.
        Http h = http(basis + "/index.php/login/v2", "POST", "", null, false);
        if (h.status != 200) throw new IOException("Nextcloud " + h.status);
        try {
            JSONObject o = new JSONObject(h.text);
            JSONObject poll = o.getJSONObject("poll");
            return new String[] {o.getString("login"),
                    poll.getString("endpoint"), poll.getString("token")};
        } catch (Exception e) { throw io(e); }
    }

    /**
     * Fragt das Anmelde-Ergebnis ab: null = noch offen, sonst [Server, Benutzer,
     * App-Passwort]. Der Poll-Endpunkt nutzt POST mit dem Token als Form-Parameter
     * "token=...".
     */
    static String[] ncAnmeldungAbfragen(String endpunkt, String token) throws IOException {
        // The token is form-encoded; 404 means the login is not finished yet and returns null, so
        // the caller asks again with the same endpoint and token. On 200 the array holds server,
        // login name and app password in that order.
        Http h = http(endpunkt, "POST", "token=" + URLEncoder.encode(token, "UTF-8"), null, false);
        if (h.status == 404) return null; // noch nicht abgeschlossen
        if (h.status != 200) throw new IOException("Nextcloud " + h.status);
        try {
            JSONObject o = new JSONObject(h.text);
            return new String[] {o.getString("server"), o.getString("loginName"),
                    o.getString("appPassword")};
        } catch (Exception e) { throw io(e); }
    }

    /** Holt die Benutzer-ID mit Login/App-Passwort (OCS-API). */
    static String ncBenutzerId(String basis, String benutzer, String passwort) throws IOException {
        // Sends the Basic header with the OCS header and returns ocs.data.id from the JSON answer;
        // 401 gets a hint about app passwords and the QR code login.
        Http h = http(basis + "/ocs/v2.php/cloud/user?format=json", "GET",
                null, basic(benutzer, passwort), true);
        if (h.status == 401) {
            throw new IOException("Benutzer oder Passwort falsch. Mit Zwei-Faktor-"
                    + "Anmeldung ein App-Passwort nehmen oder per QR-Code anmelden. / "
                    + "Wrong user or password. With two-factor login use an app "
                    + "password or sign in via QR code.");
        }
        if (h.status != 200) throw new IOException("Nextcloud " + h.status);
        try {
            return new JSONObject(h.text).getJSONObject("ocs")
                    .getJSONObject("data").getString("id");
        } catch (Exception e) { throw io(e); }
    }

    /** Prueft, ob Host und Port des Servers antworten, und liefert eine lesbare Meldung. */
    static String erreichbar(Server s) {
        // For "nc" host and port are taken from the address the same way Dav does; a malformed
        // address returns an empty string instead of a message.
        String host = s.host;
        int port = s.portOder();
        // Bei Nextcloud steht in host meist eine Adresse → auf Host und Port herunterbrechen.
        if (s.art.equals("nc")) {
            try {
                URL u = new URL(
                        s.host.matches("^https?://.*") ? s.host : "https://" + s.host);
                host = u.getHost();
                port = u.getPort() > 0 ? u.getPort()
                        : (u.getProtocol().equals("https") ? 443 : 80);
            } catch (Exception e) { return ""; }
        }
        // Only a TCP connect within 4 s is tried; the success message shows the elapsed
        // milliseconds, the failure message the exception class and message.
        long start = System.currentTimeMillis();
        Socket probe = new Socket();
        try {
            probe.connect(new InetSocketAddress(host, port), 4000);
            return "\u2714 " + host + ":" + port + " antwortet / answers ("
                    + (System.currentTimeMillis() - start) + " ms)";
        } catch (Exception e) {
            return "\u2716 " + host + ":" + port + " antwortet nicht / does not answer: "
                    + e.getClass().getSimpleName() + (e.getMessage() != null ? " " + e.getMessage() : "");
        } finally {
            try { probe.close(); } catch (Exception ignore) { /* egal */ }
        }
    }

    // -------- Netzwerk-Fund: Rechnername --------

    /** Ein im Netz gefundenes Geraet. */
    static final class Fund {
        /**
         * Fields start as empty strings, port 22 and an empty list, so a Fund can be read before
         * anything fills it in.
         */
        String ip;
        String name = "";
        String nc = "";
        int sftpPort = 22;
        final List<String> arten = new ArrayList<String>();
    }

    /** NetBIOS-Name eines Geraets (NBNS-Statusabfrage, UDP 137); leer, wenn keiner bekannt ist. */
    static String netbiosName(String ip) {
        DatagramSocket s = null;
        try {
            // The 50-byte request is fixed; only the destination changes between calls.
            byte[] anfrage = new byte[50];
            anfrage[0] = 0x47; anfrage[1] = 0x4C;        // Transaktions-ID
            anfrage[5] = 0x01;                            // 1 Frage
            anfrage[12] = 0x20; anfrage[13] = 0x43; anfrage[14] = 0x4B; // Name "*" (kodiert)
            for (int i = 15; i < 45; i++) anfrage[i] = 0x41;
            anfrage[45] = 0x00;                           // Ende des Namens
            anfrage[47] = 0x21;                           // Typ NBSTAT
            anfrage[49] = 0x01;                           // Klasse IN
            s = new DatagramSocket();
            s.setSoTimeout(700);
            InetAddress ziel = InetAddress.getByName(ip);
            byte[] antwort = new byte[1024];
            // Up to two sends with a 700 ms wait each; a timeout moves on to the next send, while
            // any reply received is parsed and ends the method, even if it holds no usable name.
            for (int versuch = 0; versuch < 2; versuch++) {   // UDP kann verlieren
                s.send(new DatagramPacket(anfrage, anfrage.length, ziel, 137));
                DatagramPacket p = new DatagramPacket(antwort, antwort.length);
                try { s.receive(p); } catch (SocketTimeoutException e) { continue; }
                int n = p.getLength();
                // Zum Namensfeld gehen: Kopf (12 Bytes) + erwiderter Name + Typ/Klasse.
                int i = 12;
                // Walks the echoed name from byte 12: each length byte is followed by that many
                // bytes, a zero byte ends the name, and a byte with the top two bits set is a
                // compression pointer, after which the walk stops.
                while (i < n && (antwort[i] & 0xFF) != 0) {
                    if ((antwort[i] & 0xC0) == 0xC0) { i += 1; break; }
                    i += (antwort[i] & 0xFF) + 1;
                }
                i += 1 + 10;                              // Nullbyte + Typ/Klasse/TTL/Laenge
                // A reply too short to reach the name count gives an empty name.
                if (i >= n) return "";
                int anzahl = antwort[i] & 0xFF;
                i += 1;
                // Each name record is 18 bytes: 15 name characters (trim removes the padding), one
                // type byte and flag bytes; records are read only while a whole one fits in the
                // reply.
                for (int k = 0; k < anzahl && i + 18 <= n; k++, i += 18) {
                    String name = new String(antwort, i, 15, "ISO-8859-1").trim();
                    int typ = antwort[i + 15] & 0xFF;
                    boolean istGruppe = (antwort[i + 16] & 0x80) != 0;
                    // The first non-group name of either accepted type is returned; group names
                    // are skipped.
                    if (!istGruppe && (typ == 0x00 || typ == 0x20) && name.length() > 0) {
                        return name;   // eindeutiger Arbeitsstations-/Server-Name
                    }
                }
                return "";  // kein Einzelname bekannt (z. B. nur der Arbeitsgruppen-Name)
            }
            return "";
        } catch (Exception e) {
            return "";
        } finally {
            if (s != null) s.close();
        }
    }

    /** Name eines Geraets per DNS-PTR-Abfrage (Reverse-Lookup) an den Router. */
    static String routerName(String router, String ip) {
        DatagramSocket s = null;
        try {
            // The IPv4 octets are reversed into the reverse-lookup name, e.g. "a.b.c.d" asks for
            // "d.c.b.a.in-addr.arpa". An ip without four dot-separated parts throws and gives "".
            String[] teile = ip.split("\\.");
            String frage = teile[3] + "." + teile[2] + "." + teile[1] + "." + teile[0] + ".in-addr.arpa";
            ByteArrayOutputStream anfrage = new ByteArrayOutputStream();
            anfrage.write(0x12); anfrage.write(0x34);     // Transaktions-ID
            anfrage.write(0x01); anfrage.write(0x00);     // Rekursion erwuenscht
            anfrage.write(0x00); anfrage.write(0x01);     // 1 Frage
            anfrage.write(0x00); anfrage.write(0x00);     // keine Antworten
            anfrage.write(0x00); anfrage.write(0x00);     // keine Autoritaeten
            anfrage.write(0x00); anfrage.write(0x00);     // keine Zusaetze
            // Each label is written as its length byte followed by its ASCII characters, the DNS
            // name encoding.
            for (String teil : frage.split("\\.")) {
                anfrage.write(teil.length());
                anfrage.write(teil.getBytes("US-ASCII"));
            }
            anfrage.write(0);                             // Ende des Namens
            anfrage.write(0x00); anfrage.write(0x0C);     // Typ PTR
            anfrage.write(0x00); anfrage.write(0x01);     // Klasse IN
            byte[] b = anfrage.toByteArray();
            s = new DatagramSocket();
            // One query to port 53 of the router with an 800 ms wait and no retry; a timeout ends
            // in the catch with "".
            s.setSoTimeout(800);
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName(router), 53));
            byte[] antwort = new byte[1024];
            DatagramPacket p = new DatagramPacket(antwort, antwort.length);
            s.receive(p);
            int n = p.getLength();
            // Bytes 6 and 7 of the reply header hold the answer count, high byte first.
            int antworten = (antwort[6] & 0xFF) << 8 | antwort[7] & 0xFF;
            if (antworten == 0) return "";
            // Die Antworten folgen auf die wiederholte Frage.
            int i = b.length;
            // Parsing starts right after the query's length, as the reply repeats the question
            // that was sent. Each answer is a name followed by 2 bytes type, 2 class, 4 TTL and 2
            // data length, so the data starts 10 bytes after the name; answers that are not PTR
            // are skipped by their data length.
            for (int k = 0; k < antworten && i < n; k++) {
                int kopf = dnsNameUeberspringen(antwort, i, n);
                int typ = (antwort[kopf] & 0xFF) << 8 | antwort[kopf + 1] & 0xFF;
                int laenge = (antwort[kopf + 8] & 0xFF) << 8 | antwort[kopf + 9] & 0xFF;
                int daten = kopf + 10;
                // The first PTR answer (type 12) wins; the trailing dot and a common local suffix
                // are removed, e.g. "nas.lan." gives "nas".
                if (typ == 12) {
                    return dnsNameLesen(antwort, daten, n, 0).replaceAll("\\.$", "")
                            .replaceAll("\\.(fritz\\.box|local|lan|home|localdomain)$", "");
                }
                i = daten + laenge;
            }
            return "";
        } catch (Exception e) {
            return "";
        } finally {
            if (s != null) s.close();
        }
    }

    /** Ueberspringt einen DNS-Namen (auch komprimiert) und liefert die Position dahinter. */
    static int dnsNameUeberspringen(byte[] b, int i, int ende) {
        // Bytes 3, 'a', 'b', 'c', 0 starting at i give i + 5; a pointer takes 2 bytes and ends the
        // name; running past ende returns the position reached.
        while (i < ende) {
            int laenge = b[i] & 0xFF;
            if (laenge == 0) {
                i++;
                break;
            }
            if ((laenge & 0xC0) == 0xC0) {
                i += 2;
                break;
            }
            i += laenge + 1;
        }
        return i;
    }

    /** Liest einen DNS-Namen (mit Verweisen, hoechstens 10 Stufen tief). */
    static String dnsNameLesen(byte[] b, int i, int ende, int tiefe) {
        StringBuilder name = new StringBuilder();
        // Labels are joined with a dot after each ("nas.lan."); a pointer's low 14 bits give an
        // offset from the start of the message, e.g. bytes 0xC0, 0x0C point to offset 12, where
        // reading continues recursively.
        while (i < ende && tiefe < 10) {
            int laenge = b[i] & 0xFF;
            if (laenge == 0) break;
            // tiefe counts pointer hops; at 10 the recursion returns nothing more, so a pointer
            // loop ends with the name read so far.
            if ((laenge & 0xC0) == 0xC0) {
                return name.append(dnsNameLesen(b, (laenge & 0x3F) << 8 | b[i + 1] & 0xFF, ende, tiefe + 1))
                        .toString();
            }
            try {
                name.append(new String(b, i + 1, laenge, "UTF-8")).append('.');
            } catch (Exception e) { /* egal */ }
            i += laenge + 1;
        }
        return name.toString();
    }

    /** Name eines Geraets im Netz: NetBIOS, dann DNS ueber den Router, dann Reverse-Lookup. */
    static String geraeteName(String ip, String router) {
        // NetBIOS first, then the router's PTR answer when router is not null, then the system
        // lookup; the first non-empty result wins.
        String n = netbiosName(ip);
        if (n.length() > 0) return n;
        // DNS-PTR-Abfrage ueber den Router.
        if (router != null) {
            n = routerName(router, ip);
            if (n.length() > 0) return n;
        }
        // Java-Reverse-Lookup als letzter Versuch.
        try {
            InetAddress a = InetAddress.getByName(ip);
            String h = a.getCanonicalHostName();
            // getCanonicalHostName returns the IP text itself when no name is found, so an equal
            // result counts as no name and "" is returned.
            if (!h.equals(ip)) return h.replaceAll("\\.(fritz\\.box|local|lan|home|localdomain)$", "");
        } catch (Exception e) { /* egal */ }
        return "";
    }

    // -------- Port-Pruefung --------

    /** Prueft, ob ein Port antwortet. true = Dienst antwortet. */
    static boolean offen(String host, int port) {
        Socket s = new Socket();
        try {
            // Waits at most 350 ms for the connection; a refused, unreachable or timed-out connect
            // returns false, and the socket is closed in every case.
            s.connect(new InetSocketAddress(host, port), 350);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try { s.close(); } catch (Exception e) { /* egal */ }
        }
    }
}
