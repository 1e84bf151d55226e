// Stand-in for the output stream of IAIK's DefaultCanonicalizer: writes line ends as CRLF.
package iaik.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CRLFOutputStream extends FilterOutputStream {

  private int last;

  CRLFOutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b) throws IOException {
    if (last == '\r' && b != '\n') {
      out.write('\n');
    }
    if (b == '\n' && last != '\r') {
      out.write('\r');
    }
    out.write(b);
    last = b;
  }
}
