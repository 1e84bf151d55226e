package at.bdc.pdf;

/**
 * Ergebnis von PDFACheck: ob das Dokument in seinen XMP-Metadaten PDF/A-1 (Konformität A oder B)
 * angibt
 */
public class PDFAInfo {

  private final boolean bPDFA;

  PDFAInfo(boolean bPDFA) {
    this.bPDFA = bPDFA;
  }

  public boolean isPfdA() {
    return bPDFA;
  }
}
