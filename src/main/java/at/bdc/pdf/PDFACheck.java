package at.bdc.pdf;

import at.obviTor.secsign.pdf.ReadAndParsePDF;
import at.obviTor.util.Log;

/**
 * entscheidet anhand der XMP-Metadaten eines PDF-Dokuments (PdfReader.getMetadata), ob es ein
 * PDF/A-Dokument ist; die Auswertung macht ReadAndParsePDF
 */
public class PDFACheck {

  /**
   * Fehlende oder nicht lesbare Metadaten gelten als "kein PDF/A".
   */
  public static PDFAInfo isPDFA(byte[] xmpMetadata) {
    try {
      return new PDFAInfo(xmpMetadata != null && new ReadAndParsePDF().parsePDFMetadata(xmpMetadata));
    } catch (Exception e) {
      Log.getInstance().write("class PDFACheck: isPDFA: Exception:" + e.getMessage(), 0);
      return new PDFAInfo(false);
    }
  }
}
