// Stand-in for IAIK's iaik.smime.d (name left by an obfuscator in DefaultCanonicalizer): writes line ends as CRLF.
package iaik.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class d extends FilterOutputStream {

  private int last;

  d(OutputStream out) {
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
