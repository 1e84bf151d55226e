// Stand-in for the input stream of IAIK's DefaultCanonicalizer: the body part that starts
// at the stream's position, up to the next multipart boundary line, with CRLF line ends.
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class BodyPartInputStream extends InputStream {

  private final LineInputStream in;
  private final String boundaryLine;
  private byte[] line = new byte[0];
  private int pos;
  private boolean first = true;
  private boolean end;

  BodyPartInputStream(LineInputStream in, String boundary) {
    this.in = in;
    boundaryLine = "--" + BoundaryUtil.removeTrailingSpaces(boundary);
  }

  public int read() throws IOException {
    while (pos >= line.length) {
      String l = end ? null : in.readLine();
      if (l == null || BoundaryUtil.removeTrailingSpaces(l).startsWith(boundaryLine)) {
        end = true;
        return -1;
      }
      line = ((first ? "" : "\r\n") + l).getBytes(StandardCharsets.ISO_8859_1);
      first = false;
      pos = 0;
    }
    return line[pos++] & 0xff;
  }
}
