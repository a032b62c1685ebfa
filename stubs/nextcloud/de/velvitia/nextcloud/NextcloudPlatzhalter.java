/*
 * PLATZHALTER (stand-in) fuer einen Nextcloud-Server – nur fuer Tests und Versuche von Hand,
 * kein Code von Nextcloud. Ein JDK-HttpServer (oder HttpsServer) auf 127.0.0.1 beantwortet nur,
 * was Netz.java aufruft: status.php, den Login-Flow v2 (index.php/login/v2, die Anmeldeseite,
 * den Poll-Endpunkt), ocs/v2.php/cloud/user?format=json und reicht
 * /remote.php/dav/files/<id>/... an ein "rclone serve webdav" weiter (selbst gestartet oder
 * gegeben). Ein Konto: Benutzer-ID "anna" (Login ohne Ruecksicht auf Gross-/Kleinschreibung),
 * Passwort "geheim"; der Login-Flow vergibt App-Passwoerter.
 *
 * Von Hand (nur JDK 17 und rclone noetig):
 *   java stubs/nextcloud/de/velvitia/nextcloud/NextcloudPlatzhalter.java [port] [ordner] [http]
 */
package de.velvitia.nextcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NextcloudPlatzhalter {

    public static final String ID = "anna", PASSWORT = "geheim", SCHLUESSEL_PW = "geheim";
    static final String DAV = "/remote.php/dav/files/" + ID;
    static final Set<String> NICHT_WEITER = Set.of("host", "connection", "content-length",
            "authorization", "expect", "upgrade", "transfer-encoding", "keep-alive");

    final HttpServer server;
    final String adresse, davZiel;
    final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER).build();
    /** Flow-Token -> Poll-Token; Poll-Token -> [Server, Login, App-Passwort] nach der Freigabe. */
    final Map<String, String> fluesse = new ConcurrentHashMap<>();
    final Map<String, String[]> freigaben = new ConcurrentHashMap<>();
    final Set<String> appPasswoerter = ConcurrentHashMap.newKeySet();
    Process rclone;

    /**
     * davZiel: Adresse eines WebDAV-Servers ohne Anmeldung, der unter /remote.php/dav/files/anna/
     * antwortet (z. B. rclone mit --baseurl). ssl null = http.
     */
    public NextcloudPlatzhalter(int port, SSLContext ssl, String davZiel) throws IOException {
        InetSocketAddress a = new InetSocketAddress("127.0.0.1", port);
        if (ssl != null) {
            HttpsServer h = HttpsServer.create(a, 50);
            h.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = h;
        } else {
            server = HttpServer.create(a, 50);
        }
        this.davZiel = davZiel.replaceAll("/+$", "");
        server.createContext("/", this::antworten);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nextcloud-platzhalter");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        adresse = (ssl != null ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Startet rclone fuer den Ordner und den Platzhalter davor; stoppen() beendet beide. */
    public static NextcloudPlatzhalter mitOrdner(int port, File ordner, SSLContext ssl) throws IOException {
        int p = freierPort();
        Process r = rclone(ordner, p, "--baseurl", DAV);
        NextcloudPlatzhalter n = new NextcloudPlatzhalter(port, ssl, "http://127.0.0.1:" + p);
        n.rclone = r;
        return n;
    }

    public String adresse() { return adresse; }

    public void stoppen() {
        server.stop(0);
        if (rclone != null) rclone.destroy();
    }

    // -------- Anfragen --------

    void antworten(HttpExchange x) throws IOException {
        try {
            String pfad = x.getRequestURI().getPath(), m = x.getRequestMethod();
            if (pfad.startsWith("/remote.php/dav/")) {
                if (angemeldet(x)) weiterreichen(x);
                else senden(x, 401, "text/plain", "Unauthorized");
            } else if (pfad.equals("/status.php")) {
                senden(x, 200, "application/json", "{\"installed\":true,\"maintenance\":false,"
                        + "\"needsDbUpgrade\":false,\"version\":\"29.0.0.19\",\"versionstring\":"
                        + "\"29.0.0\",\"edition\":\"\",\"productname\":\"Nextcloud\",\"extendedSupport\":false}");
            } else if (pfad.equals("/index.php/login/v2") && m.equals("POST")) {
                String poll = zufall(), fluss = zufall();
                fluesse.put(fluss, poll);
                senden(x, 200, "application/json", "{\"poll\":{\"token\":\"" + poll + "\",\"endpoint\":\""
                        + adresse + "/index.php/login/v2/poll\"},\"login\":\"" + adresse
                        + "/index.php/login/v2/flow/" + fluss + "\"}");
            } else if (pfad.equals("/index.php/login/v2/poll") && m.equals("POST")) {
                String[] f = freigaben.remove(String.valueOf(formular(x).get("token")));
                if (f == null) senden(x, 404, "application/json", "[]");
                else senden(x, 200, "application/json", "{\"server\":\"" + f[0] + "\",\"loginName\":\""
                        + json(f[1]) + "\",\"appPassword\":\"" + f[2] + "\"}");
            } else if (pfad.startsWith("/index.php/login/v2/flow/")) {
                anmeldeseite(x, pfad.substring(pfad.lastIndexOf('/') + 1));
            } else if (pfad.equals("/ocs/v2.php/cloud/user")) {
                boolean ok = angemeldet(x) && "true".equals(x.getRequestHeaders().getFirst("OCS-APIRequest"));
                senden(x, ok ? 200 : 401, "application/json", "{\"ocs\":{\"meta\":{\"status\":\""
                        + (ok ? "ok\",\"statuscode\":200,\"message\":\"OK\"},\"data\":{\"id\":\"" + ID
                        + "\",\"display-name\":\"Anna\"}}}" : "failure\",\"statuscode\":997,\"message\":"
                        + "\"Current user is not logged in\"},\"data\":[]}}"));
            } else {
                senden(x, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            try { senden(x, 500, "text/plain", String.valueOf(e)); } catch (Exception egal) { /* zu */ }
        } finally {
            x.close();
        }
    }

    /** Die Seite, die der Nutzer (im Test: der Test) oeffnet: ein Formular, das die Anmeldung freigibt. */
    void anmeldeseite(HttpExchange x, String fluss) throws IOException {
        String poll = fluesse.get(fluss);
        if (poll == null) { senden(x, 404, "text/html", "<html><body>Unbekannt</body></html>"); return; }
        String fehler = "";
        if (x.getRequestMethod().equals("POST")) {
            Map<String, String> f = formular(x);
            String login = f.getOrDefault("user", "");
            if (login.equalsIgnoreCase(ID) && PASSWORT.equals(f.get("password"))) {
                String app = zufall();
                appPasswoerter.add(app);
                fluesse.remove(fluss);
                freigaben.put(poll, new String[] {adresse, login, app});
                senden(x, 200, "text/html", "<html><body><p>Konto verbunden</p></body></html>");
                return;
            }
            fehler = "<p>Falscher Benutzername oder Passwort.</p>";
        }
        senden(x, fehler.isEmpty() ? 200 : 403, "text/html", "<html><body><h1>Nextcloud</h1>" + fehler
                + "<form method=\"post\" action=\"/index.php/login/v2/flow/" + fluss + "\">"
                + "<input name=\"user\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Anmelden</button></form></body></html>");
    }

    /** Basic-Anmeldung: Login "anna" (beliebige Schreibweise) mit Passwort oder App-Passwort. */
    boolean angemeldet(HttpExchange x) {
        String a = x.getRequestHeaders().getFirst("Authorization");
        if (a == null || !a.startsWith("Basic ")) return false;
        String[] bp = new String(Base64.getDecoder().decode(a.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        return bp.length == 2 && bp[0].equalsIgnoreCase(ID)
                && (bp[1].equals(PASSWORT) || appPasswoerter.contains(bp[1]));
    }

    /** Reicht eine WebDAV-Anfrage unveraendert an davZiel weiter (Destination umgeschrieben). */
    void weiterreichen(HttpExchange x) throws Exception {
        byte[] rumpf = x.getRequestBody().readAllBytes();
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(davZiel + x.getRequestURI().getRawPath()))
                .method(x.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(rumpf));
        for (Map.Entry<String, List<String>> k : x.getRequestHeaders().entrySet()) {
            if (NICHT_WEITER.contains(k.getKey().toLowerCase())) continue;
            for (String v : k.getValue()) {
                b.header(k.getKey(), k.getKey().equalsIgnoreCase("Destination") ? v.replace(adresse, davZiel) : v);
            }
        }
        HttpResponse<InputStream> r = client.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
        r.headers().map().forEach((k, v) -> {
            if (!NICHT_WEITER.contains(k.toLowerCase()) && !k.startsWith(":")) x.getResponseHeaders().put(k, v);
        });
        long laenge = r.headers().firstValueAsLong("Content-Length").orElse(-1);
        boolean leer = x.getRequestMethod().equals("HEAD") || r.statusCode() == 204
                || r.statusCode() == 304 || laenge == 0;
        x.sendResponseHeaders(r.statusCode(), leer ? -1 : Math.max(laenge, 0));
        try (InputStream in = r.body(); OutputStream o = x.getResponseBody()) {
            if (!leer) in.transferTo(o);
        }
    }

    // -------- Hilfen --------

    static void senden(HttpExchange x, int status, String typ, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", typ + "; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static Map<String, String> formular(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String teil : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = teil.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(teil.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(teil.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    static String json(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    static String zufall() {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    public static int freierPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** Startet "rclone serve webdav" fuer den Ordner auf 127.0.0.1:port und wartet, bis er antwortet. */
    public static Process rclone(File ordner, int port, String... mehr) throws IOException {
        File log = File.createTempFile("rclone-", ".log");
        log.deleteOnExit();
        List<String> befehl = new java.util.ArrayList<>(List.of("rclone", "serve", "webdav",
                ordner.getAbsolutePath(), "--addr", "127.0.0.1:" + port, "--dir-cache-time", "0s"));
        befehl.addAll(List.of(mehr));
        ProcessBuilder pb = new ProcessBuilder(befehl).redirectErrorStream(true)
                .redirectOutput(log);
        pb.environment().put("RCLONE_CONFIG", log.getPath() + ".conf");
        Process p = pb.start();
        warten(p, port, log);
        return p;
    }

    /** Wartet bis zu 10 s, bis der Port antwortet; sonst Ausnahme mit dem Protokoll. */
    public static void warten(Process p, int port, File log) throws IOException {
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!p.isAlive()) break;
                try { Thread.sleep(50); } catch (InterruptedException u) { break; }
            }
        }
        p.destroy();
        throw new IOException("rclone antwortet nicht: " + Files.readString(log.toPath()));
    }

    /**
     * Legt im Ordner ein selbst signiertes Zertifikat fuer 127.0.0.1 an (keytool des JDK):
     * schluessel.p12 (Passwort SCHLUESSEL_PW) sowie zertifikat.pem und schluessel.pem fuer rclone.
     */
    public static SSLContext zertifikat(File ordner) throws Exception {
        File p12 = new File(ordner, "schluessel.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = SCHLUESSEL_PW.toCharArray();
        if (!p12.exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "glx", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-validity", "30", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                    "-storepass", SCHLUESSEL_PW, "-keypass", SCHLUESSEL_PW).redirectErrorStream(true).start();
            String aus = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool: " + aus);
            try (InputStream in = new FileInputStream(p12)) { ks.load(in, pw); }
            Base64.Encoder b64 = Base64.getMimeEncoder(64, "\n".getBytes());
            Files.writeString(new File(ordner, "zertifikat.pem").toPath(), "-----BEGIN CERTIFICATE-----\n"
                    + b64.encodeToString(ks.getCertificate("glx").getEncoded()) + "\n-----END CERTIFICATE-----\n");
            Files.writeString(new File(ordner, "schluessel.pem").toPath(), "-----BEGIN PRIVATE KEY-----\n"
                    + b64.encodeToString(ks.getKey("glx", pw).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        } else {
            try (InputStream in = new FileInputStream(p12)) { ks.load(in, pw); }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Von Hand: [port (8080)] [ordner (neuer Temp-Ordner)] [http = ohne TLS]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File ordner = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("nextcloud").toFile();
        ordner.mkdirs();
        boolean http = args.length > 2 && args[2].equals("http");
        File sitz = Files.createTempDirectory("nextcloud-schluessel").toFile();
        NextcloudPlatzhalter n = mitOrdner(port, ordner, http ? null : zertifikat(sitz));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            n.stoppen();
            for (File f : sitz.listFiles()) f.delete();
            sitz.delete();
        }));
        System.out.println("Nextcloud-Platzhalter: " + n.adresse() + "  Ordner: " + ordner
                + "  Benutzer: " + ID + " / " + PASSWORT + "  (Strg+C beendet)");
        Thread.currentThread().join();
    }
}
