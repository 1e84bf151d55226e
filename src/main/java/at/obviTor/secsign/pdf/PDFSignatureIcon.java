package at.obviTor.secsign.pdf;

/**
 * Defines a graphical PDF Signature Icon which then can be placed on the PDF as a visual signature.
 * <p>
 * The location and the size of the signature icon are expressed in millimetres.
 * Negative X or Y values are measured from the right or bottom edge of the page.
 *
 * <br/>The default icon has the following attributes:
 *  <ul>
 *  <li>pdf_x = 20</li>
 *  <li>pdf_y = 30</li>
 *  <li>pdf_length = 50</li>
 *  <li>pdf_height = 20</li>
 *  <li>pdf_path = "" --> no icon file loaded, signature text is rendered instead</li>
 *  </ul>
 *
 */
public class PDFSignatureIcon {
  /**
   * Position and size in whole millimetres. A negative X or Y is measured from the right or bottom
   * page edge to the field's right or bottom edge.
   */
  private int iPDF_X=20; // Position from the left margin in millimetres
  private int iPDF_Y=30; // Location in millimetres from the top
  private int iPDF_length=50;  // Width of Signature in millimetres
  private int iPDF_high=20;   // Height of Signature in millimetres
  /**
   * A null or empty path means the signature text is rendered instead of an image.
   */
  private String sPDF_Path = "";  // Path to PDF Signature Icon, may be empty or NULL --> then signature text is rendered
  public PDFSignatureIcon() {
  }

  /**
   * The constructor stores absolute values for length and height; the setters store values
   * unchanged, including negative ones.
   */
  public PDFSignatureIcon(int x, int y, int length, int high, String path) {
    setPDF_X(x);
    setPDF_Y(y);
    // For example, a length of -50 is stored as 50. Only X and Y keep their sign, since it selects
    // the reference edge.
    if (length<0)
      length *=-1;
    if (high<0)
      high *=-1;
    setPDF_length(length);
    setPDF_high(high);
    setPDF_Path(path);
  }

  /**
   * Returns location of the signature icon or text in millimetres from the left margin.
   *
   * @return int distance from the upper left (from the left margin) in millimetres
   */
  public int getPDF_X() {
    // A negative value means the right edge of the field is that many millimetres from the right
    // page edge.
    return iPDF_X;
  }

  /**
   * Sets the location of the signature icon or text in millimetres from the left margin.
   *
   * @param iPDF_X distance from the upper left (from the left margin) in millimetres
   */
  public void setPDF_X(int iPDF_X) {
    this.iPDF_X = iPDF_X;
  }

  /**
   * Returns the location of the signature icon or text in millimetres from the top.
   *
   * @return int distance from the upper left (from the top) in millimetres
   */
  public int getPDF_Y() {
    return iPDF_Y;
  }

  /**
   * Sets the location of the signature icon or text in millimetres from the top.
   *
   * @param iPDF_Y distance from the upper left (from the top) in millimetres
   */
  public void setPDF_Y(int iPDF_Y) {
    this.iPDF_Y = iPDF_Y;
  }

  /**
   * Returns signature icon or text length in millimetres
   * @return signature field length in millimetres
   */
  public int getPDF_length() {
    return iPDF_length;
  }

  /**
   * Sets sig_text length in millimetres
   * @param iPDF_length sig_text field length in millimetres
   */
  public void setPDF_length(int iPDF_length) {
    this.iPDF_length = iPDF_length;
  }

  /**
   * Returns signature icon or text height in millimetres
   * @return sig_text field height in millimetres
   */
  public int getPDF_high() {
    return iPDF_high;
  }

  /**
   * Set the signature icon or text height in millimetres
   * @param iPDF_high signature field height in millimetres
   */
  public void setPDF_high(int iPDF_high) {
    this.iPDF_high = iPDF_high;
  }

  public void setPDF_Path(String path) {
    this.sPDF_Path = path;
  }

  /**
   * Returns the absolute path to the signature icon image file
   * @return path to the signature icon image file
   */
  public String getPDF_Path() {
    return sPDF_Path;
  }

}
