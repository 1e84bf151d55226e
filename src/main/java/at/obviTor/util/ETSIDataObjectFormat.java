package at.obviTor.util;

/**
 * ein etsi:DataObjectFormat: Verweis auf die dsig:Reference ("#Id") und deren Mime-Type; ein
 * angehängtes ";charset=..." wird als Zeichensatz abgetrennt
 */
public class ETSIDataObjectFormat {

  private final String sReference;
  private String sMimeType;
  private String sCharset;

  ETSIDataObjectFormat(String sReference, String sMimeTypeValue) {
    this.sReference = sReference;
    this.sMimeType = sMimeTypeValue;
    int pos = sMimeTypeValue == null ? -1 : sMimeTypeValue.toLowerCase().indexOf(";charset=");
    if (pos >= 0) {
      this.sMimeType = sMimeTypeValue.substring(0, pos).trim();
      this.sCharset = sMimeTypeValue.substring(pos + 9).trim();
    }
  }

  public String getReference() {
    return sReference;
  }

  public String getMimeType() {
    return sMimeType;
  }

  public String getCharset() {
    return sCharset;
  }
}
