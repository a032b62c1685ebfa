package de.velvitia.explorer;

import android.app.Activity;

/**
 * Der Kaufweg als Schnittstelle. In diesem Quelltext gibt {@link Laden#neu()}
 * immer {@code null} zurueck: es gibt keinen Kaufweg.
 */
interface Kauf {

    /** Produktkennung der Vollversion. */
    String PRODUKT = "vollversion";

    /**
     * Callbacks from start: stand reports the purchase state and meldung passes a message for
     * display.
     */
    interface Rueck {
        void stand(boolean gekauft);
        void meldung(String text);
    }

    /** Verbindet und fragt den Kaufstand ab. */
    void start(Activity a, Lizenz lizenz, Rueck rueck);

    void kaufen();
    void wiederherstellen();
    String preis();

    /**
     * Callers must handle null from neu().
     */
    final class Laden {
        /** Kein Kaufweg vorhanden. */
        static Kauf neu() {
            return null;
        }
    }
}
