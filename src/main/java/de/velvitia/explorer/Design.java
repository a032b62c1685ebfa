package de.velvitia.explorer;

/**
 * Feste Design-Paletten fuer <strong>GLX Explorer TV</strong>: jede hat einen
 * Hintergrund, zwei Flaechenstufen, Text in zwei Staerken, eine Akzentfarbe mit
 * eigener Beschriftungsfarbe <code>akzentText</code>, eine Linienfarbe, eine
 * <code>auswahl</code>-Farbe und eine Warnfarbe.
 *
 * <p><strong>Hoher Kontrast</strong> ist die barrierearme Variante: reine
 * Flaechen, kraeftiger Text, satte Akzente.
 */
final class Design {

    /**
     * id is what finde matches exactly and case-sensitively; name is the German label and nameEn
     * the English one.
     */
    final String id, name, nameEn;
    /** Hintergrund (hinter allem). */
    final int hg;
    /** Flaechen in zwei Stufen. */
    final int flaeche, flaeche2;
    /** Text in zwei Staerken. */
    final int text, text2;
    /** Akzent (fuellt Flaechen) + seine Beschriftung. */
    final int akzent, akzentText;
    /** Linie / Auswahl. */
    final int linie, auswahl;
    /** Warnfarbe. */
    final int gefahr;
    /** Leuchteffekt an/aus. */
    final boolean leuchten;
    /** true = helles Design. */
    final boolean hell;

    /**
     * Parameters come in the same order as the columns in ALLE, so moving one here silently swaps
     * colours in every palette.
     */
    Design(String id, String name, String nameEn, int hg, int flaeche, int flaeche2,
           int text, int text2, int akzent, int akzentText, int linie, int auswahl, int gefahr,
           boolean leuchten, boolean hell) {
        this.id = id; this.name = name; this.nameEn = nameEn; this.hg = hg; this.flaeche = flaeche; this.flaeche2 = flaeche2;
        this.text = text; this.text2 = text2; this.akzent = akzent; this.akzentText = akzentText;
        this.linie = linie; this.auswahl = auswahl; this.gefahr = gefahr;
        this.leuchten = leuchten; this.hell = hell;
    }

    /** Sucht ein Design nach Id; unbekannt -> erstes (GLX Neon). */
    static Design finde(String id) {
        // A null or unknown id matches nothing, because equals(null) is false, so the loop falls
        // through.
        for (Design d : ALLE) if (d.id.equals(id)) return d;
        // Index 0 is the fallback, so reordering ALLE changes which palette unknown ids get.
        return ALLE[0];
    }
    
    /** Farben als ARGB-Ganzzahlen. */
    static final Design[] ALLE = new Design[]{
        new Design("glx", "GLX Neon", "GLX Neon",
            -16315114, -15985116, -15589318,
            -1641473, -7362622, -15152897, -16510436, -14996153, -15780524, -41620,
            true, false),
        new Design("dunkel", "Dunkel", "Dark",
            -15395304, -14868702, -14276307,
            -1250068, -6644059, -10835457, -16248290, -13618118, -13944241, -38037,
            false, false),
        new Design("hell", "Hell", "Light",
            -1117449, -1, -788742,
            -15327188, -10654852, -16092458, -1, -2235414, -2298885, -2872773,
            false, true),
        new Design("oled", "Schwarz", "Black",
            -16777216, -16777216, -15921907,
            -855310, -7697782, -15152897, -16777216, -14935012, -16046797, -41620,
            false, false),
        new Design("ozean", "Ozean", "Ocean",
            -16377571, -16112598, -15781575,
            -2230540, -7949392, -13639484, -16572389, -15318711, -15775157, -34197,
            true, false),
        new Design("wald", "Wald", "Forest",
            -15919856, -15524073, -15062497,
            -1707546, -7099497, -9446275, -16048882, -14337749, -14597590, -33941,
            false, false),
        new Design("abend", "Abendrot", "Sunset",
            -15266020, -14609110, -13886409,
            -595470, -5006416, -30147, -14807806, -12966073, -12179382, -42118,
            true, false),
        new Design("rubin", "Rubin", "Ruby",
            -15463923, -14807276, -14019300,
            -530454, -4680549, -45715, -14548214, -12968666, -11920857, -20421,
            false, false),
        new Design("sand", "Sand", "Sand",
            -791070, -264208, -923172,
            -13949926, -8754347, -4889315, -1, -1911101, -992064, -4179669,
            false, true),
        new Design("lavendel", "Lavendel", "Lavender",
            -921863, -1, -592899,
            -14475981, -9673593, -8695840, -1, -1843725, -1515780, -2872741,
            false, true),
        new Design("silbermuschel", "Silbermuschel", "Silver Shell",
            -1648204, -462369, -1055804,
            -14729942, -10589620, -13673158, -462369, -3890609, -1386336, -5754323,
            false, true),
        new Design("kontrast", "Hoher Kontrast", "High contrast",
            -16777216, -16777216, -15658735,
            -1, -6912, -6912, -16777216, -1, -13421773, -49088,
            false, false)
    };
}
