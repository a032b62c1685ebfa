package de.velvitia.explorer;

import android.content.Intent;
import android.os.Bundle;

/** Datei-Dialog fuer externe Apps (Intents): speichert bei CREATE_DOCUMENT, waehlt sonst eine Datei aus. */
public class Waehlen extends Haupt {
  @Override protected void onCreate(Bundle gespeichert) {
    Intent it = getIntent();
    // Mode 2 saves, mode 1 picks an existing file.
    waehlModus = it != null && Intent.ACTION_CREATE_DOCUMENT.equals(it.getAction())
        ? 2 : 1;
    if (it != null) {
      String name = it.getStringExtra(Intent.EXTRA_TITLE);
      if (name != null) speicherName = name;
    }
    // Any exit without a choice reports a cancel to the calling app.
    setResult(RESULT_CANCELED);
    super.onCreate(gespeichert);
  }

  @Override protected void onNewIntent(Intent i) { }
}
