/*
 * Platzhalter fuer den Lizenzserver (stubs/lizenzserver): der echte Server ist nicht zu haben.
 * Dieser lehnt jeden Schluessel ab ({"gueltig":false,"grund":"…"}) und unterschreibt nichts.
 * Nur HTTP auf 127.0.0.1. Start:  java stubs/lizenzserver/Lizenzserver.java 8799
 * und die App mit -Dglx.lizenzserver=http://127.0.0.1:8799 auf ihn zeigen lassen.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Lizenzserver {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8799;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        antwort(s, "/wp-json/glx/v1/aktivieren", "Dieser Lizenzschlüssel ist nicht bekannt.");
        antwort(s, "/wp-json/glx/v1/pruefen", "Diese Lizenz ist nicht mehr gültig.");
        s.start();
        System.out.println("Lizenzserver (Platzhalter) auf http://127.0.0.1:" + port);
    }

    static void antwort(HttpServer s, String pfad, String grund) {
        s.createContext(pfad, x -> {
            x.getRequestBody().readAllBytes();
            boolean post = x.getRequestMethod().equals("POST");
            byte[] b = (post ? "{\"gueltig\":false,\"grund\":\"" + grund + "\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(post ? 200 : 405, b.length);
            try (OutputStream os = x.getResponseBody()) { os.write(b); }
        });
    }
}
