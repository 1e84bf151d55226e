package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * This class implements the <CODE>Canonicalizer</CODE> interface.
 * </p> <p> Data with a binary content transfer encoding passes
 * through unprocessed. </p>
 */

public class DefaultCanonicalizer
  implements Canonicalizer {

  /**
   * <p>Creates a wrapper for the specified output stream containing canonicalized data. </p>
   * @param out the output stream to wrap
   * @param contentType the Mime type of the data that will be written.
   * @param contentTransferEncoding The content transfer encoding Used to determine whether the
   * output stream is binary data or not. May be <code>null</code> if the value is not known.
   * @return the output stream containing canonicalized data.
   */
  public OutputStream canonicalizeOutputStream (OutputStream out, String contentType, String contentTransferEncoding){

    if (contentTransferEncoding == null || contentTransferEncoding.indexOf("binary")==-1) {
      return new CRLFOutputStream(out);
    } else {
      return out;
    }
  }

  /**
   * <p>Creates a wrapper for the specified input stream containing canonicalized data. </p>
   * @param in the input stream to wrap
   * @param boundary the multipart boundary that ends the data in the input stream.
   * @return the input stream containing canonicalized data.
   */
  public InputStream canonicalizeInputStream (LineInputStream in, String boundary){

    return new BodyPartInputStream(in, boundary);

  }

  DefaultCanonicalizer() { }

}
