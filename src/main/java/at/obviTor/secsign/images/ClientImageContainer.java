package at.obviTor.secsign.images;

/**
 * Bilder der Oberfläche als Base64-Text (wie ImageConverter.imageToBase64 sie schreibt).
 * Die Originalbilder fehlen; jeder Schlüssel liefert ein leeres, transparentes GIF (16x16).
 */
public class ClientImageContainer {

  private static final String BLANK = "R0lGODlhEAAQAPAAAP///wAAACH5BAEAAAAALAAAAAAQABAAQAIOhI+py+0Po5y02ouzPgUAOw==";

  private static final String[] KEYS = { "cancel", "info_fail", "info_ok", "my_bdc", "my_cancel", "my_sig",
      "my_ver", "schliessen", "sign", "ver_ok", "warn" };

  /**
   * @return das Bild als Base64-Text oder null, wenn es den Schlüssel nicht gibt
   */
  public String getImageValue(String keyID) {
    return java.util.Arrays.asList(KEYS).contains(keyID) ? BLANK : null;
  }
}
