/*
 * Decides whether the app may be used, from a trial period, a locally checked master key, or a
 * server activation whose reply must carry a valid RSA signature. All state lives in the "lizenz"
 * SharedPreferences (token, aktiv, master, nutzlast, signatur, geprueftAm, email, inhaber,
 * abgelehnt, testBeginn), plus a copy of the trial start in a file on external storage. aktivieren
 * and nachpruefen send requests through anfrage and write that state. art reads it back and
 * re-verifies the stored signed payload against this device on every call, and darf and text build
 * on art. The network methods block for up to the connect and read timeouts.
 */
package de.velvitia.explorer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lizenzpruefung von GLX Explorer TV.
 *
 * Testzeit, Master-Schluessel und Aktivierung gegen den Lizenzserver. Antworten
 * des Servers gelten nur mit gueltiger RSA-Unterschrift, geprueft mit dem hier
 * eingebauten oeffentlichen Schluessel.
 */
final class Lizenz {

    /**
     * Base address for every anfrage path; it can be overridden through the system property
     * "glx.lizenzserver".
     */
    static final String SERVER = System.getProperty("glx.lizenzserver", "https://lizenzen.example");

    static final int KARENZ = 14;

    /** Produktname beim Lizenzserver. */
    static final String PRODUKT = "glx-explorer-tv";

    /** SHA-256 des Master-Schluessels. */
    static final String MASTER_HASH =
        "291920c7a2a3d153a60dec8bd14a5fddd3a34f8824de5b4b59dcd9bc3f4d1ca4";

    /** Oeffentlicher RSA-Schluessel (X.509, Base64) zur Pruefung der Server-Unterschrift. */
    static final String SCHLUESSEL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzWaCDPOVv866BzQNHDbOGahx1TBNb5w62mkbuWKedw7M5JfKOFwmO2otydehKQm71+mjmvng3JXjxICDmmNw6gHkPxe7dzFtFadekJK1ISGmfD1fLefKig1H2KLr6nfB7T1uyBPJLUJa1B37fbP+RsHLcAVlqj2FScPjTlFE2+yYflxgVtZoSaFK2yxEG1MPuSqT/ikj+WXcPNZ5BKWBlmDXSJMo5KO/mNR0OOyjgbHun3J23v4Brjb2IOoqIoQDJjt/lNJfNRUUTFKGkHA0qpPdNI7fCDjQ8Gg+lt1RYu64Tr7Umy5y4uT/LmXps4ZGXpiGB6aT7/jSNKk8dpsTdQIDAQAB";

    /** Laenge der Probezeit in Tagen. */
    static final int TESTTAGE = 14;

    final Context ctx;
    /**
     * Holds every licence key listed in the overview; all Lizenz objects built on the same context
     * read and write the same values.
     */
    final SharedPreferences sp;

    Lizenz(Context c) {
        ctx = c;
        sp = c.getSharedPreferences("lizenz", Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------
    // Fingerabdruck + Kryptoprimitive
    // ------------------------------------------------------------------

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // x & 0xFF turns a negative byte such as -1 into 255, printed as "ff", so each byte yields
        // exactly two characters, and a SHA-256 digest yields 64.
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xFF));
        return s.toString();
    }

    static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Returns 64 lowercase hex characters of the UTF-8 bytes, or "" if any step throws.
            return hex(md.digest(s.getBytes("UTF-8")));
        } catch (Exception e) { return ""; }
    }

    /** 32 Hex-Zeichen aus Android-Id, Hersteller und Modell. */
    String rechnerId() {
        String an = "";
        // If the lookup throws, the id falls back to "", and the device id then depends only on
        // manufacturer and model.
        try { an = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Exception ignored) {}
        // Keeps the first 32 of the 64 hex characters; this value is sent as "rechner" and must
        // equal the "rechner" field of every signed payload.
        return sha256(an + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|glx-explorer-tv")
            .substring(0, 32);
    }

    /** Erkennt die Art aus dem Praefix des Schluessels. */
    static String tokenArt(String t) {
        // Trimming and upper-casing first makes " glxe-abc" count as "entwickler"; a null token,
        // or one without a known prefix, gives "".
        String s = (t == null ? "" : t.trim().toUpperCase(Locale.ROOT));
        if (s.startsWith("GLXM-")) return "master";
        if (s.startsWith("GLXE-")) return "entwickler";
        if (s.startsWith("GLX-"))  return "standard";
        return "";
    }

    /**
     * Zweiter Speicherort des Testbeginns im externen Speicher, ausserhalb der
     * SharedPreferences.
     */
    File merkDatei() {
        // The file holds the trial start as decimal milliseconds in UTF-8 and sits in a hidden
        // ".glx" folder at the external storage root.
        return new File(android.os.Environment.getExternalStorageDirectory(), ".glx/explorer-tv.dat");
    }

    /**
     * Beginn der Testzeit: der frueheste gespeicherte Wert, nie in der Zukunft.
     * Beide Speicherorte werden auf diesen Wert gebracht.
     */
    long testBeginn() {
        long spWert = sp.getLong("testBeginn", 0);
        long dateiWert = 0;
        try {
            File f = merkDatei();
            // A missing, unreadable or non-numeric file leaves dateiWert at 0, which counts as
            // "not stored".
            if (f.isFile()) dateiWert = Long.parseLong(new String(lesen(new java.io.FileInputStream(f)), "UTF-8").trim());
        } catch (Exception ignored) {}
        long jetzt = System.currentTimeMillis();
        // Takes the earlier of the two positive values, or the only positive one, or now if
        // neither is stored, so the first call fixes the trial start. Example: prefs 5000 and file
        // 3000 give 3000.
        long beginn = spWert > 0 && dateiWert > 0 ? Math.min(spWert, dateiWert) :
            spWert > 0 ? spWert : dateiWert > 0 ? dateiWert : jetzt;
        // A stored start later than the current clock is pulled back to now, so the remaining days
        // can never exceed TESTTAGE.
        if (beginn > jetzt) beginn = jetzt;
        // Each copy is rewritten only when it differs, so in the example above the prefs get 3000
        // and the file stays as it is.
        if (spWert != beginn) sp.edit().putLong("testBeginn", beginn).apply();
        if (dateiWert != beginn) {
            try {
                File f = merkDatei();
                // Creates the ".glx" folder if needed; any write failure is ignored, and the value
                // then survives only in the prefs.
                f.getParentFile().mkdirs();
                java.io.OutputStream os = new java.io.FileOutputStream(f);
                os.write(Long.toString(beginn).getBytes("UTF-8"));
                os.close();
            } catch (Exception ignored) {}
        }
        return beginn;
    }

    /** Verbleibende Testtage. */
    int testRest() {
        long ablauf = testBeginn() + TESTTAGE * 86400000L;
        long rest = ablauf - System.currentTimeMillis();
        // Rounds the remaining time up to whole days and clamps it to 0..TESTTAGE. Example: 13.2
        // days left gives 14, 0.1 days gives 1, and any negative remainder gives 0.
        return (int) Math.max(0, Math.min(TESTTAGE, Math.ceil(rest / 86400000.0)));
    }

    // ------------------------------------------------------------------
    // Lizenzstand
    // ------------------------------------------------------------------

    /** Ergebnis der Lizenzpruefung:
     * "master" = Master-Lizenz ·
     * "lizenziert" = gueltige Server-Lizenz · "pruefung" = Internet noetig ·
     * "ungueltig" = gespeicherte Freischaltung hat keine gueltige Unterschrift ·
     * "test" = Testversion · "abgelaufen" = Testzeit vorbei */
    String art() {
        // The master flag wins without any signature check, because the master key is verified
        // only once, in aktivieren.
        if (sp.getBoolean("master", false)) return "master";
        if (sp.getBoolean("aktiv", false)) {
            // The stored payload is verified again on every call (signature, token, device id,
            // expiry, product), so altered prefs or a copy moved to another device give
            // "ungueltig".
            JSONObject geprueft = unterschriftGueltig(sp.getString("token", ""),
                sp.getString("nutzlast", null), sp.getString("signatur", null));
            if (geprueft == null) return "ungueltig";
            long gecachtMs = System.currentTimeMillis() - sp.getLong("geprueftAm", 0);
            // A check is trusted for 14 days from geprueftAm. Example: last confirmed 15 days ago
            // gives "pruefung" until nachpruefen refreshes geprueftAm.
            return gecachtMs <= 14L * 86400000L ? "lizenziert" : "pruefung";
        }
        return testRest() > 0 ? "test" : "abgelaufen";
    }

    /** Merkt, ob die Vollversion gekauft wurde. */
    void playGekauft(boolean gekauft) {
        sp.edit().putBoolean("playGekauft", gekauft).apply();
    }

    /** Darf die App benutzt werden? Testversion und aktive Lizenz: ja. */
    boolean darf() {
        String a = art();
        // "pruefung", "ungueltig" and "abgelaufen" all deny use, so a licence that has not been
        // re-checked for more than 14 days blocks the app.
        return a.equals("play") || a.equals("master") || a.equals("lizenziert") || a.equals("test");
    }

    /** Klartextzeile fuer die Oberflaeche. */
    String text(boolean de) {
        String a = art();
        if (a.equals("play"))  return de ? "Vollversion" : "Full version";
        if (a.equals("master")) return de ? "Master-Lizenz" : "Master licence";
        if (a.equals("lizenziert")) {
            String inhaber = sp.getString("inhaber", "");
            String email = sp.getString("email", "");
            // The owner name is preferred; the email is used only when no name is stored, and the
            // suffix is left out if both are empty.
            String who = inhaber.length() > 0 ? inhaber : email;
            return (de ? "Lizenziert" : "Licensed")
                + (who.length() > 0 ? (de ? " für " : " to ") + who : "");
        }
        if (a.equals("pruefung")) return de ? "Lizenz muss neu gepr\u00fcft werden (Internet n\u00f6tig)"
            : "Licence needs to be re-checked (internet needed)";
        if (a.equals("ungueltig")) return de ? "Gespeicherte Freischaltung ung\u00fcltig" : "Stored activation invalid";
        // A server rejection is shown only in the trial or expired states, and only while a token
        // is still stored; entfernen clears both.
        String abgelehnt = sp.getString("abgelehnt", "");
        if (!token().isEmpty() && !abgelehnt.isEmpty()) {
            return (de ? "Lizenz vom Server abgelehnt: " : "Licence rejected by the server: ") + abgelehnt;
        }
        int rest = testRest();
        // Uses the singular only when exactly one day remains.
        return a.equals("test")
            ? (de ? "Testversion: noch " + rest + (rest == 1 ? " Tag" : " Tage")
                  : "Trial: " + rest + (rest == 1 ? " day" : " days") + " left")
            : (de ? "Testzeit abgelaufen" : "Trial expired");
    }

    static boolean signaturPruefen(String nutzlast, String signaturBase64) {
        // A null signature, a null payload or an empty payload is rejected before any crypto work
        // is done.
        if (nutzlast == null || signaturBase64 == null || nutzlast.length() == 0) return false;
        try {
            X509EncodedKeySpec spc = new X509EncodedKeySpec(Base64.decode(SCHLUESSEL, Base64.DEFAULT));
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(spc);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(pk);
            // The signature covers the exact UTF-8 bytes of the payload string, so the payload
            // must be stored and verified as the unchanged string the server sent, not as
            // re-serialised JSON.
            sig.update(nutzlast.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signaturBase64, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad Base64, a broken key or an unavailable algorithm all count as an invalid
            // signature.
            return false;
        }
    }

    /** Liest ein ISO-Datum (mit oder ohne Uhrzeit) als UTC; 0 wenn unlesbar. */
    static long zeit(String iso) {
        if (iso == null || iso.length() < 10) return 0;
        try {
            // Inputs of 19 or more characters are read as date plus time; any trailing fraction or
            // zone suffix is cut off and treated as UTC. Inputs of 10 to 18 characters use only
            // the date, at midnight UTC.
            boolean mitZeit = iso.length() >= 19;
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                mitZeit ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Replacing a space with 'T' also accepts the form with a space between date and time.
            java.util.Date d = f.parse(mitZeit ? iso.substring(0, 19).replace(' ', 'T') : iso.substring(0, 10));
            return d == null ? 0 : d.getTime();
        } catch (Exception e) {
            // A result of 0 means "no expiry" to unterschriftGueltig, so an unreadable "ablauf"
            // does not expire a licence.
            return 0;
        }
    }

    JSONObject unterschriftGueltig(String token, String nutzlast, String signatur) {
        if (!signaturPruefen(nutzlast, signatur)) return null;
        try {
            JSONObject nutz = new JSONObject(nutzlast);
            // The token is compared trimmed and upper-cased on both sides, so letter case in the
            // payload does not matter, but an empty expected token always fails.
            String erwartet = (token == null ? "" : token.trim().toUpperCase(Locale.ROOT));
            if (erwartet.length() == 0
                || !nutz.optString("token", "").trim().toUpperCase(Locale.ROOT).equals(erwartet)) {
                return null;
            }
            if (!rechnerId().equals(nutz.optString("rechner", ""))) return null;
            long ablauf = zeit(nutz.optString("ablauf", null));
            // Only a readable expiry time that lies in the past rejects the payload.
            if (ablauf > 0 && ablauf < System.currentTimeMillis()) return null;
            String produkt = nutz.optString("produkt", "");
            // An empty "produkt" is accepted. Any other product name is accepted only if PRODUKT
            // also appears in the "produkte" array.
            if (!produkt.isEmpty() && !produkt.equals(PRODUKT)) {
                JSONArray errechtigt = nutz.optJSONArray("produkte");
                boolean ok = false;
                if (errechtigt != null) {
                    for (int i = 0; i < errechtigt.length(); i++) {
                        if (PRODUKT.equals(errechtigt.optString(i))) ok = true;
                    }
                }
                if (!ok) return null;
            }
            // Returns the parsed payload, so callers can read signed fields such as "email".
            return nutz;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] lesen(InputStream is) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = is.read(b)) > 0) bo.write(b, 0, n);
        is.close();
        return bo.toByteArray();
    }

    static JSONObject anfrage(String pfad, JSONObject daten) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + pfad).openConnection();
        // Connect and read each time out after 12 seconds; a timeout reaches the caller as an
        // exception.
        c.setConnectTimeout(12000);
        c.setReadTimeout(12000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        java.io.OutputStream os = c.getOutputStream();
        os.write(daten.toString().getBytes("UTF-8"));
        os.close();
        int status = c.getResponseCode();
        // For status 400 and above the body comes from the error stream, so the server's "grund"
        // can still be read from a rejection.
        InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = is == null ? "" : new String(lesen(is), "UTF-8");
        JSONObject out;
        // A body that is empty or not JSON becomes an empty object instead of an error.
        try { out = new JSONObject(text); } catch (Exception e) { out = new JSONObject(); }
        // Callers check the HTTP status through "_status", because the body alone does not tell
        // success from failure.
        out.put("_status", status);
        return out;
    }

    /** Aktiviert einen Schluessel. null = ok, sonst Fehlertext. */
    String aktivieren(String token, boolean de) {
        String t = (token == null ? "" : token.trim().toUpperCase(Locale.ROOT));
        if (t.length() == 0) return de ? "Kein Lizenzschlüssel eingegeben." : "No licence key entered.";
        // The master key is checked only locally, by comparing the hash of the normalised key; no
        // request is sent and no signature is stored.
        if (sha256(t).equals(MASTER_HASH)) {
            sp.edit().putString("token", t).putBoolean("master", true)
                .putBoolean("aktiv", true).putLong("geprueftAm", System.currentTimeMillis()).apply();
            return null;
        }
        try {
            JSONObject daten = new JSONObject();
            daten.put("token", t);
            daten.put("rechner", rechnerId());
            daten.put("produkt", PRODUKT);
            JSONObject antwort = anfrage("/wp-json/glx/v1/aktivieren", daten);
            // Both status 200 and "gueltig" true are needed; otherwise the server's "grund" text
            // is returned and nothing is stored.
            if (antwort.optInt("_status") != 200 || !antwort.optBoolean("gueltig", false)) {
                String g = antwort.optString("grund", "");
                return g.length() > 0 ? g : (de ? "Der Lizenzschlüssel ist nicht gültig." : "The licence key is not valid.");
            }
            JSONObject nutz = unterschriftGueltig(t, antwort.optString("nutzlast", null),
                antwort.optString("signatur", null));
            // The signature is checked before anything is written, so a reply without a valid
            // signature leaves the stored state unchanged.
            if (nutz == null) {
                return de ? "Die Antwort des Servers trägt keine gültige Unterschrift. Bitte melde dich unter info@lizenzen.example."
                    : "The server reply has no valid signature. Please contact info@lizenzen.example.";
            }
            // The raw payload and signature strings are stored so that art can verify them again
            // later. The email from the signed payload is preferred over the unsigned field in the
            // reply.
            SharedPreferences.Editor e = sp.edit().remove("abgelehnt")
                .putString("token", t).putBoolean("aktiv", true).putBoolean("master", false)
                .putString("nutzlast", antwort.optString("nutzlast"))
                .putString("signatur", antwort.optString("signatur"))
                .putLong("geprueftAm", System.currentTimeMillis())
                .putString("email", nutz.optString("email", antwort.optString("email", "")));
            JSONObject inhaber = antwort.optJSONObject("inhaber");
            if (inhaber != null) {
                String n = inhaber.optString("name", "").trim();
                // Without a "name", the owner is built from "vorname" and "nachname"; the result
                // is trimmed and cut to 120 characters.
                if (n.length() == 0) n = (inhaber.optString("vorname", "") + " " + inhaber.optString("nachname", "")).trim();
                e.putString("inhaber", n.length() > 120 ? n.substring(0, 120) : n);
            }
            e.apply();
            return null;
        } catch (Exception e) {
            // The German text begins with "Keine Verbindung", and nachpruefen relies on that
            // prefix to tell network failures from rejections.
            return de ? "Keine Verbindung zum Lizenzserver: " + e.getMessage()
                : "No connection to the licence server: " + e.getMessage();
        }
    }

    /** Prueft eine gespeicherte Lizenz erneut beim Server. */
    void nachpruefen() {
        // A master licence is never checked with the server.
        if (sp.getBoolean("master", false)) return;
        String t = sp.getString("token", "");
        if (!sp.getBoolean("aktiv", false)) {
            if (t.length() > 0) {
                // An inactive stored token gets a full new activation in German, so that the
                // "Keine Verbindung" prefix check works. A network failure leaves the state
                // unchanged; any other error is stored as "abgelehnt".
                String r = aktivieren(t, true);
                if (r == null) sp.edit().remove("abgelehnt").apply();
                else if (!r.startsWith("Keine Verbindung")) sp.edit().putString("abgelehnt", r).apply();
            }
            return;
        }
        try {
            JSONObject daten = new JSONObject();
            daten.put("token", t);
            daten.put("rechner", rechnerId());
            daten.put("produkt", PRODUKT);
            JSONObject antwort = anfrage("/wp-json/glx/v1/pruefen", daten);
            // Only a status 200 reply changes anything; other statuses and network errors keep the
            // stored state and its 14-day window.
            if (antwort.optInt("_status") == 200) {
                if (!antwort.optBoolean("gueltig", false)) {
                    // When the server reports the licence invalid, one new activation is tried. If
                    // that fails for a reason other than the network, aktiv is cleared and the
                    // server's reason, or else the activation error, is stored.
                    String r = aktivieren(t, true);
                    if (r == null) sp.edit().remove("abgelehnt").apply();
                    else if (!r.startsWith("Keine Verbindung")) sp.edit().putBoolean("aktiv", false)
                        .putString("abgelehnt", antwort.optString("grund", "").length() > 0 ? antwort.optString("grund", "") : r).apply();
                } else if (unterschriftGueltig(t, antwort.optString("nutzlast", null), antwort.optString("signatur", null)) != null) {
                    // A valid, correctly signed reply replaces the stored payload and restarts the
                    // 14-day window. A valid reply with a bad signature changes nothing, so the
                    // window is not renewed.
                    sp.edit().putString("nutzlast", antwort.optString("nutzlast"))
                        .putString("signatur", antwort.optString("signatur"))
                        .putLong("geprueftAm", System.currentTimeMillis()).apply();
                }
            }
        } catch (Exception ignored) {
            // Ohne Verbindung bleibt der gespeicherte Stand unveraendert.
        }
    }

    /** Gespeicherte Freischaltung entfernen. */
    void entfernen() {
        // testBeginn is not removed, so removing an activation never restarts the trial.
        sp.edit().remove("token").remove("aktiv").remove("master")
          .remove("nutzlast").remove("signatur")
          .remove("geprueftAm").remove("email").remove("inhaber").remove("abgelehnt").apply();
    }

    /**
     * Returns the stored normalised key, or "" if none is stored.
     */
    String token() { return sp.getString("token", ""); }
}
