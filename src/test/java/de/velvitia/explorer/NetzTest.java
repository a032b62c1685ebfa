package de.velvitia.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J7/J8/J9: jede Art ueber Netz.oeffnen gegen einen echten Server auf 127.0.0.1 (siehe Dienste). */
@RunWith(RobolectricTestRunner.class)
public class NetzTest {

    /**
     * One test per kind, so a failure names the protocol.
     */
    @Test public void smb() throws Exception { runde("smb"); }

    @Test public void ftp() throws Exception { runde("ftp"); }

    @Test public void ftps() throws Exception { runde("ftps"); }

    @Test public void sftp() throws Exception { runde("sftp"); }

    @Test public void dav() throws Exception { runde("dav"); }

    @Test public void davs() throws Exception { runde("davs"); }

    @Test public void nextcloud() throws Exception { runde("nc"); }

    /** Ordner anlegen, schreiben, auflisten, ab einer Stelle lesen, umbenennen, info, rekursiv loeschen. */
    static void runde(String art) throws Exception {
        Netz.Server s = Dienste.server(art);
        // The same test folder as seen on local disk, to check the server's real files.
        File platte = new File(Dienste.ordner(art), "netztest");
        // Opened before the try, so a failed open never reaches schliessen.
        Netz.Verbindung v = Netz.oeffnen(s);
        try {
            // Every path is built with Netz.verbinden, starting from the server's base path.
            String o = Netz.verbinden(s.pfad, "netztest"), a = Netz.verbinden(o, "a.txt");
            v.ordnerAnlegen(o);
            v.ordnerAnlegen(Netz.verbinden(o, "unter"));
            // Passes the known size 10, while the next write uses -1 for an unknown size.
            schreiben(v, a, "0123456789", 10);
            schreiben(v, Netz.verbinden(o, "unter/b.txt"), "b", -1); // Groesse unbekannt wie in NetzAnbieter

            // A TreeMap sorts names, so the key list prints stably as "[a.txt, unter]".
            TreeMap<String, Netz.Eintrag> l = liste(v, o);
            // The kind is the assertion message, so failures in the shared steps name the
            // protocol.
            assertEquals(art, "[a.txt, unter]", l.keySet().toString());
            assertEquals(art, 10, l.get("a.txt").groesse);
            assertFalse(art, l.get("a.txt").ordner);
            assertTrue(art, l.get("unter").ordner);
            assertEquals(art, "b", Files.readString(new File(platte, "unter/b.txt").toPath()));
            // The listed path must equal the path used for writing.
            assertEquals(art, a, l.get("a.txt").pfad);

            // Reading "0123456789" from offset 4 must return "456789".
            try (InputStream in = v.lesen(a, 4)) {
                assertEquals(art, "456789", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            // A space, a plus sign and an umlaut test how each protocol encodes names, where a
            // plus and a space can get mixed up.
            String neu = Netz.verbinden(o, "c d+\u00e4.txt");
            v.umbenennen(a, neu);
            assertEquals(art, "[c d+\u00e4.txt, unter]", liste(v, o).keySet().toString());
            assertEquals(art, "0123456789", Files.readString(new File(platte, "c d+\u00e4.txt").toPath()));

            Netz.Eintrag i = v.info(neu);
            assertEquals(art, "c d+\u00e4.txt", i.name);
            assertEquals(art, 10, i.groesse);
            assertFalse(art, i.ordner);
            // The modification time must be filled in.
            assertTrue(art, i.zeit > 0);
            Netz.Eintrag ordner = v.info(o);
            assertTrue(art, ordner.ordner);

            // Deletes a folder holding a file and a subfolder; info then returns null for the
            // missing path.
            v.loeschenRekursiv(ordner);
            assertNull(art, v.info(o));
            assertFalse(art, platte.exists());
        } finally {
            // Closes the connection even after a failed assertion.
            v.schliessen();
        }
    }

    static void schreiben(Netz.Verbindung v, String pfad, String text, long groesse) throws IOException {
        // try-with-resources closes the stream before the caller lists or reads the result.
        try (OutputStream o = v.schreiben(pfad, groesse)) { o.write(text.getBytes(StandardCharsets.UTF_8)); }
    }

    static TreeMap<String, Netz.Eintrag> liste(Netz.Verbindung v, String pfad) throws IOException {
        TreeMap<String, Netz.Eintrag> m = new TreeMap<>();
        // Keyed by name; a duplicate name would overwrite the earlier entry.
        for (Netz.Eintrag e : v.liste(pfad)) m.put(e.name, e);
        return m;
    }

    /** SFTP merkt sich den Hostschluessel; meldet sich unter der Adresse spaeter ein anderer, wird abgelehnt. */
    @Test public void sftpLehntGeaendertenHostschluesselAb() throws Exception {
        Robolectric.setupContentProvider(NetzAnbieter.class); // wie beim Start des App-Prozesses
        Netz.Server s = Dienste.server("sftp");
        Netz.oeffnen(s).schliessen();
        // The first connection records the host key; the second must accept the recorded one.
        Netz.oeffnen(s).schliessen(); // der gemerkte Schluessel passt
        File sitz = new File(Dienste.basis.toFile(), "sftp2");
        // A second SFTP server in its own directory, with its own host key, on the returned port.
        int anderer = Dienste.sftp(sitz, new File(sitz, "daten"));
        Path bekannt = new File(Netz.bekannteHosts).toPath();
        // Moves the known-hosts entry "]:port " to the new port, so the first server's key now
        // stands for the second, whose different key must be refused.
        Files.writeString(bekannt, Files.readString(bekannt).replace("]:" + s.port + " ", "]:" + anderer + " "));
        s.port = anderer;
        try {
            Netz.oeffnen(s).schliessen();
            fail("anderer Hostschluessel angenommen");
        } catch (IOException e) {
            // The refusal message must contain "changed".
            assertTrue(e.getMessage(), e.getMessage().contains("changed"));
        }
    }

    @Test public void falschesPasswortGibtEineMeldung() throws Exception {
        // Every kind must fail with an IOException whose message is longer than five characters.
        for (String art : Netz.ARTEN) {
            Netz.Server s = Dienste.server(art);
            s.passwort = "falsch";
            Netz.Verbindung v = null;
            try {
                v = Netz.oeffnen(s); // smb meldet sich erst beim ersten Zugriff an
                v.liste(s.pfad);
                fail(art + ": angemeldet mit falschem Passwort");
            } catch (IOException e) {
                assertTrue(art + ": " + e.getMessage(), e.getMessage() != null && e.getMessage().length() > 5);
            } finally {
                // v stays null when oeffnen itself throws.
                if (v != null) v.schliessen();
            }
        }
    }

    @Test public void smbListetDieFreigabenAlsGast() throws Exception {
        Netz.Server s = Dienste.server("smb");
        // As guest at the root, the listing must show the shares as folders.
        s.gast = true;
        s.pfad = "/";
        Netz.Verbindung v = Netz.oeffnen(s);
        try {
            TreeMap<String, Netz.Eintrag> l = liste(v, "/");
            assertEquals("[freigabe]", l.keySet().toString()); // IPC$ ist ausgeblendet
            assertTrue(l.get("freigabe").ordner);
            assertEquals("/freigabe", l.get("freigabe").pfad);
        } finally {
            v.schliessen();
        }
    }

    /** J9: Adresse finden, QR-Anmeldung (der Test spielt den Browser), Benutzer-ID, dann der Zugriff. */
    @Test public void nextcloudAnmeldungPerQr() throws Exception {
        String adresse = Dienste.nextcloud();
        String basis = Netz.ncFinden(adresse.replace("https://", "") + "/index.php/login");
        assertEquals(adresse, basis);

        // start[0] is the login page under the base address; start[1] and start[2] are passed to
        // the polling call.
        String[] start = Netz.ncAnmeldungStarten(basis);
        assertTrue(start[0].startsWith(basis + "/"));
        // Before the login, polling returns null.
        assertNull(Netz.ncAnmeldungAbfragen(start[1], start[2]));

        Netz.Http seite = Netz.http(start[0], "GET", null, null, false);
        // Takes the form's action attribute and posts it relative to the base address, as a
        // browser would.
        Matcher m = Pattern.compile("action=\"([^\"]+)\"").matcher(seite.text);
        assertTrue(seite.text, m.find());
        assertEquals(200, Netz.http(basis + m.group(1), "POST", "user=Anna&password=" + Dienste.PASSWORT,
                null, false).status);

        // k holds base address, login name and password, in that order.
        String[] k = Netz.ncAnmeldungAbfragen(start[1], start[2]);
        assertNotNull(k);
        assertEquals(basis, k[0]);
        assertEquals("Anna", k[1]);
        String id = Netz.ncBenutzerId(k[0], k[1], k[2]);
        // The user id "anna" differs from the login name "Anna", which is why it is stored
        // separately in domaene.
        assertEquals("anna", id);
        try {
            // A wrong password must give an IOException saying "Passwort falsch".
            Netz.ncBenutzerId(basis, k[1], "falsch");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("Passwort falsch"));
        }

        // So legt der Dialog den Server ab (J9).
        Netz.Server s = new Netz.Server();
        s.art = "nc";
        s.host = k[0];
        s.benutzer = k[1];
        s.passwort = k[2];
        s.domaene = id;
        File qr = new File(Dienste.ordner("nc"), "qr.txt");
        // Written straight into the server's disk folder, so it must show up at the root of the
        // listing.
        Files.writeString(qr.toPath(), "qr");
        Netz.Verbindung v = Netz.oeffnen(s);
        try {
            List<Netz.Eintrag> l = v.liste("/");
            assertTrue(l.stream().anyMatch(e -> e.name.equals("qr.txt") && e.pfad.equals("/qr.txt")));
        } finally {
            v.schliessen();
            // Deleted afterwards, so other tests see an unchanged folder.
            qr.delete();
        }
    }
}
