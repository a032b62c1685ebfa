package de.velvitia.explorer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * Laedt die Dateisystem-Anbieter der JVM (darunter den SFTP-Anbieter von sshd-sftp) einmal vor allen
 * Tests, ausserhalb von Robolectrics Sandbox. Sonst laedt sie erst Robolectric, wenn es beim ersten Lauf
 * auf einem Rechner seine Schriften auspackt, und in der Sandbox scheitert der sshd-Anbieter daran.
 * In pom.xml als Listener von Surefire eingetragen.
 */
public class AnbieterVorladen extends RunListener {

    @Override public void testRunStarted(Description beschreibung) {
        FileSystemProvider.installedProviders();
    }
}
