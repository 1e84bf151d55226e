// Stand-in for IAIK's iaik.utils.StreamCopier: copies a stream to another, handed to InputStream.transferTo.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {

  private final InputStream in;
  private final OutputStream out;
  private boolean closeIn;

  public StreamCopier(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  public void setCloseIn(boolean closeIn) {
    this.closeIn = closeIn;
  }

  public void copyStream() throws IOException {
    in.transferTo(out);
    out.flush();
    if (closeIn) {
      in.close();
    }
  }
}
