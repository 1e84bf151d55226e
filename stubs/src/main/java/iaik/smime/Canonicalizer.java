// Stand-in for IAIK's iaik.smime.Canonicalizer: brings S/MIME content into canonical form (as DefaultCanonicalizer does).
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

public interface Canonicalizer {

  OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String contentTransferEncoding);

  InputStream canonicalizeInputStream(LineInputStream in, String boundary);
}
