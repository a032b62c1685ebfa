/*
 * Starts local test servers on demand, one per kind and JVM, and hands out Netz.Server settings
 * for them. starten does the work: it returns the "port|folder" string cached in a JVM-wide system
 * property if one exists. Otherwise it creates the shared temp base once, gives the kind its own
 * folder with a "daten" root, calls the matching start method and caches the result. Every start
 * method registers a closer in LAUFEND. stoppen runs these closers in reverse, clears the
 * properties and deletes the base. server, ordner and stoppen are synchronized on the class;
 * starten is not and is reached through them.
 */
package de.velvitia.explorer;

import de.velvitia.nextcloud.NextcloudPlatzhalter;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Testserver fuer jede Art auf 127.0.0.1, je JVM einmal gestartet und beim Ende der JVM (oder mit
 * stoppen()) beendet: smb = Debians smbd auf Port 445 mit eigener smb.conf (als root), ftp/ftps =
 * Apache MINA FtpServer (ftps mit explizitem TLS), sftp = Apache MINA SSHD, dav/davs = Debians
 * "rclone serve webdav", nc = der Nextcloud-Platzhalter aus stubs/nextcloud. Jede Art hat ihren
 * eigenen Temp-Ordner als Wurzel; ueberall gilt Benutzer "anna", Passwort "geheim".
 */
final class Dienste {

    /**
     * The same login is accepted by every kind of server.
     */
    static final String BENUTZER = "anna", PASSWORT = "geheim";
    /** Laufende Server auch ueber Robolectric-Sandboxen hinweg: Systemeigenschaft glx.dienst.ART = "port|ordner". */
    static final String EIGENSCHAFT = "glx.dienst.";
    /**
     * Closers in start order, and the kinds whose property this class set. Both are statics of
     * this class, while the properties they mirror are JVM-wide.
     */
    static final List<AutoCloseable> LAUFEND = new ArrayList<>();
    static final List<String> GESTARTET = new ArrayList<>();
    /**
     * Null until the first start and again after stoppen.
     */
    static Path basis;

    private Dienste() { }

    /** Startet den Server der Art (falls noch nicht geschehen) und liefert eine frische Konfiguration dafuer. */
    static synchronized Netz.Server server(String art) throws Exception {
        // The limit of 2 keeps a folder path containing '|' whole: d[0] is the port and d[1] the
        // folder.
        String[] d = starten(art).split("\\|", 2);
        Netz.Server s = new Netz.Server();
        s.art = art;
        s.name = "Test " + art;
        s.host = "127.0.0.1";
        s.port = Integer.parseInt(d[0]);
        s.benutzer = BENUTZER;
        s.passwort = PASSWORT;
        // For smb the path is the share name that matches the [freigabe] section written into
        // smb.conf; other kinds start at the server root.
        s.pfad = art.equals("smb") ? "/freigabe" : "/";
        if (art.equals("nc")) {
            s.host = "https://127.0.0.1:" + s.port;
            s.port = 0;
            s.domaene = NextcloudPlatzhalter.ID;
        }
        return s;
    }

    /** Der Ordner auf der Platte, den der Server der Art zeigt (bei smb die Freigabe "freigabe"). */
    static synchronized File ordner(String art) throws Exception {
        // Like server, this starts the server first if needed.
        return new File(starten(art).split("\\|", 2)[1]);
    }

    /** Adresse des Nextcloud-Platzhalters, z. B. https://127.0.0.1:40000. */
    static String nextcloud() throws Exception {
        return server("nc").host;
    }

    /** Beendet alle hier gestarteten Server und loescht ihre Ordner. */
    static synchronized void stoppen() {
        // Closes in reverse start order, so a process started later, such as smbd after
        // samba-dcerpcd, ends first. A failing closer does not stop the rest.
        for (int i = LAUFEND.size() - 1; i >= 0; i--) {
            try { LAUFEND.get(i).close(); } catch (Exception e) { /* weiter */ }
        }
        LAUFEND.clear();
        // Without these properties, the next starten starts fresh servers instead of returning
        // stale ports.
        for (String art : GESTARTET) System.clearProperty(EIGENSCHAFT + art);
        GESTARTET.clear();
        if (basis != null) {
            try (Stream<Path> alle = Files.walk(basis)) {
                // In reverse order a path like base/a/b comes before base/a, so files and
                // subfolders are deleted before the folder that holds them. Failed deletes are
                // ignored.
                alle.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) { /* egal */ }
            basis = null;
        }
    }

    // -------- Start je Art --------

    static String starten(String art) throws Exception {
        // A cached entry is returned without checking that its server still runs.
        String d = System.getProperty(EIGENSCHAFT + art);
        if (d != null) return d;
        if (basis == null) {
            basis = Files.createTempDirectory("glx-dienste");
            // The hook is added together with a new base, so a JVM that exits without calling
            // stoppen still cleans up.
            Runtime.getRuntime().addShutdownHook(new Thread(Dienste::stoppen));
        }
        // sitz holds the configuration, logs and keys; only wurzel ("daten") is served.
        File sitz = basis.resolve(art).toFile(), wurzel = new File(sitz, "daten");
        wurzel.mkdirs();
        int port;
        switch (art) {
            case "smb": port = smb(sitz, wurzel); break;
            case "ftp": case "ftps": port = ftp(sitz, wurzel, art.equals("ftps")); break;
            case "sftp": port = sftp(sitz, wurzel); break;
            case "dav": case "davs": port = dav(sitz, wurzel, art.equals("davs")); break;
            case "nc": {
                NextcloudPlatzhalter n = NextcloudPlatzhalter.mitOrdner(0, wurzel,
                        NextcloudPlatzhalter.zertifikat(sitz));
                LAUFEND.add(n::stoppen);
                // The port is the text after the last colon of the address, since .* is greedy.
                port = Integer.parseInt(n.adresse().replaceAll(".*:", ""));
                break;
            }
            default: throw new IllegalArgumentException(art);
        }
        // For example "40000|/tmp/glx-dienste…/nc/daten", which server and ordner split again.
        d = port + "|" + wurzel.getAbsolutePath();
        System.setProperty(EIGENSCHAFT + art, d);
        GESTARTET.add(art);
        return d;
    }

    /** smbd als root auf 127.0.0.1:445; Gaeste duerfen schreiben, "anna" ist per username map root. */
    static int smb(File sitz, File wurzel) throws Exception {
        String s = sitz.getAbsolutePath();
        // These are the folders the generated smb.conf points to; they must exist before smbd
        // reads it.
        for (String n : new String[] {"private", "lock", "state", "cache", "pid", "ncalrpc"}) new File(sitz, n).mkdirs();
        // The username map lets the login "anna" act as the Samba user root, whose password is set
        // below.
        Files.writeString(new File(sitz, "benutzer.map").toPath(), "root = " + BENUTZER + "\n");
        File conf = new File(sitz, "smb.conf");
        Files.writeString(conf.toPath(), "[global]\n server role = standalone server\n workgroup = WORKGROUP\n"
                + " netbios name = GLXTEST\n interfaces = 127.0.0.1\n bind interfaces only = yes\n"
                + " smb ports = 445\n disable netbios = yes\n private dir = " + s + "/private\n"
                + " lock directory = " + s + "/lock\n state directory = " + s + "/state\n"
                + " cache directory = " + s + "/cache\n pid directory = " + s + "/pid\n"
                + " ncalrpc dir = " + s + "/ncalrpc\n passdb backend = tdbsam:" + s + "/private/passdb.tdb\n"
                + " log file = " + s + "/smbd.log\n username map = " + s + "/benutzer.map\n"
                + " map to guest = Bad User\n load printers = no\n printcap name = /dev/null\n"
                + " disable spoolss = yes\n server min protocol = SMB2_02\n"
                + " rpc start on demand helpers = no\n"
                + "[freigabe]\n path = " + wurzel.getAbsolutePath() + "\n guest ok = yes\n read only = no\n"
                + " force user = root\n");
        // With -a -s, smbpasswd adds root and reads the new password twice from standard input,
        // which is written next.
        Process pw = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", "root")
                .redirectErrorStream(true).start();
        pw.getOutputStream().write((PASSWORT + "\n" + PASSWORT + "\n").getBytes());
        pw.getOutputStream().close();
        // The output is read to the end before waitFor, so a full pipe cannot block smbpasswd.
        String aus = new String(pw.getInputStream().readAllBytes());
        if (pw.waitFor() != 0) throw new IOException("smbpasswd: " + aus);
        // samba-dcerpcd (Freigabeliste) selbst starten: auf Abruf gestartet liefe es nach dem Ende weiter.
        prozess(new File(sitz, "dcerpcd.log"), "/usr/libexec/samba/samba-dcerpcd", "--libexec-rpcds",
                "--foreground", "-s", conf.getPath());
        File log = new File(sitz, "smbd-aus.log");
        Process p = prozess(log, "smbd", "--foreground", "-s", conf.getPath());
        // Erst die eigene pid-Datei, dann der Port: ein alter smbd auf 445 faellt so auf.
        File pid = new File(sitz, "pid/smbd.pid");
        // Polls every 50 ms, at most 200 times (about 10 s), and stops early if smbd has exited.
        for (int i = 0; i < 200 && p.isAlive() && !pid.exists(); i++) Thread.sleep(50);
        NextcloudPlatzhalter.warten(p, 445, log);
        // After a short pause, a dead smbd means the start failed, and its log goes into the
        // exception.
        Thread.sleep(100);
        if (!p.isAlive()) throw new IOException("smbd: " + Files.readString(log.toPath()));
        return 445;
    }

    static int ftp(File sitz, File wurzel, boolean tls) throws Exception {
        FtpServerFactory f = new FtpServerFactory();
        ListenerFactory l = new ListenerFactory();
        l.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; the actual port is read from the listener
        // once the server has started.
        l.setPort(0);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        // Passive data connections are offered on loopback as well, both as the bind address and
        // as the address sent to the client.
        dc.setPassiveAddress("127.0.0.1");
        dc.setPassiveExternalAddress("127.0.0.1");
        // Explicit TLS: the listener starts in plain text (implicit SSL off), and the same SSL
        // configuration also covers the data connections. The PKCS12 keystore in sitz uses
        // SCHLUESSEL_PW for both store and key.
        if (tls) {
            NextcloudPlatzhalter.zertifikat(sitz);
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(new File(sitz, "schluessel.p12"));
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword(NextcloudPlatzhalter.SCHLUESSEL_PW);
            ssl.setKeyPassword(NextcloudPlatzhalter.SCHLUESSEL_PW);
            SslConfiguration sc = ssl.createSslConfiguration();
            l.setSslConfiguration(sc);
            l.setImplicitSsl(false);
            dc.setSslConfiguration(sc);
        }
        l.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        f.addListener("default", l.createListener());
        PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
        // Passwords are stored and compared in clear text. WritePermission lets "anna" change
        // files under her home, wurzel.
        umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager um = umf.createUserManager();
        BaseUser u = new BaseUser();
        u.setName(BENUTZER);
        u.setPassword(PASSWORT);
        u.setHomeDirectory(wurzel.getAbsolutePath());
        u.setAuthorities(List.of(new WritePermission()));
        um.save(u);
        f.setUserManager(um);
        FtpServer s = f.createServer();
        s.start();
        // The stop is registered only after a successful start.
        LAUFEND.add(s::stop);
        return f.getListener("default").getPort();
    }

    static int sftp(File sitz, File wurzel) throws Exception {
        SshServer s = SshServer.setUpDefaultServer();
        s.setHost("127.0.0.1");
        s.setPort(0);
        // The host key is kept in host.ser in this kind's folder.
        s.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(sitz, "host.ser").toPath()));
        s.setPasswordAuthenticator((b, p, sitzung) -> BENUTZER.equals(b) && PASSWORT.equals(p));
        s.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Every session sees wurzel as its file system root, so "/" is the data folder.
        s.setFileSystemFactory(new VirtualFileSystemFactory(wurzel.toPath()));
        s.start();
        LAUFEND.add(s::stop);
        return s.getPort();
    }

    static int dav(File sitz, File wurzel, boolean tls) throws Exception {
        // Unlike the in-process servers, rclone needs its port fixed before it starts, so a free
        // one is chosen first.
        int port = NextcloudPlatzhalter.freierPort();
        List<String> a = new ArrayList<>(List.of("--user", BENUTZER, "--pass", PASSWORT));
        if (tls) {
            NextcloudPlatzhalter.zertifikat(sitz);
            // With TLS, rclone gets the PEM certificate and key from sitz.
            a.addAll(List.of("--cert", new File(sitz, "zertifikat.pem").getPath(),
                    "--key", new File(sitz, "schluessel.pem").getPath()));
        }
        Process p = NextcloudPlatzhalter.rclone(wurzel, port, a.toArray(new String[0]));
        LAUFEND.add(p::destroy);
        return port;
    }

    /** Startet ein Programm (Ausgabe ins Protokoll); stoppen() beendet es samt seinen Kindern. */
    static Process prozess(File log, String... befehl) throws IOException {
        // Output and errors both go to the log file, so no pipe has to be drained.
        Process p = new ProcessBuilder(befehl).redirectErrorStream(true).redirectOutput(log).start();
        LAUFEND.add(() -> {
            // Erst nur der Elternprozess: er beendet und erntet seine Kinder selbst.
            List<ProcessHandle> kinder = p.descendants().collect(Collectors.toList());
            p.destroy();
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
            kinder.forEach(ProcessHandle::destroyForcibly);
        });
        return p;
    }
}
