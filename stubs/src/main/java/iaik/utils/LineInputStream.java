// Stand-in for IAIK's iaik.utils.LineInputStream: an input stream that can also be read line by line.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

public class LineInputStream extends FilterInputStream {

  public LineInputStream(InputStream in) {
    super(new PushbackInputStream(in));
  }

  /** The next line without its CR, LF or CRLF end (ISO-8859-1), or null at the end of the stream. */
  public String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1 && b != '\n') {
      if (b == '\r') {
        int next = in.read();
        if (next != '\n' && next != -1) {
          ((PushbackInputStream) in).unread(next);
        }
        break;
      }
      line.write(b);
    }
    return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
  }
}
