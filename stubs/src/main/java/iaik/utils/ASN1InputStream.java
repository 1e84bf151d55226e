// Stand-in for IAIK's iaik.utils.ASN1InputStream: a stream carrying DER data to the decoder that reads it.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ASN1InputStream extends FilterInputStream {

  public ASN1InputStream(InputStream in) {
    super(in);
  }
}
