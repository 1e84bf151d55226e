// Stand-in for IAIK's iaik.utils.Base64InputStream: decodes Base64 read from the wrapped stream. A
// subclass may mark characters with -3 in the protected decoding table; meeting one calls notify
// with that character (the rest of its line is still in the wrapped stream) and ends the data.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Base64InputStream extends FilterInputStream {

  private static final int SKIP = -1, PAD = -2, NOTIFY = -3, INVALID = -4;

  /** Per character: 0..63 its value, -1 skipped, -2 padding, -3 notify, -4 not Base64. */
  protected int[] decoding = new int[256];

  private final boolean ignoreInvalid;
  private final byte[] out = new byte[3];
  private int outPos, outLen;
  private boolean end;

  /** ignoreInvalid: skip characters outside the alphabet instead of failing. */
  public Base64InputStream(InputStream in, boolean ignoreInvalid) {
    super(in);
    this.ignoreInvalid = ignoreInvalid;
    Arrays.fill(decoding, INVALID);
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < 64; i++) {
      decoding[alphabet.charAt(i)] = i;
    }
    decoding[' '] = decoding['\t'] = decoding['\r'] = decoding['\n'] = SKIP;
    decoding['='] = PAD;
  }

  /** Called when a character marked -3 is met; buffered holds that character. */
  protected void notify(byte[] buffered) throws IOException {
  }

  public int read() throws IOException {
    if (outPos == outLen && !fill()) {
      return -1;
    }
    return out[outPos++] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = 0;
    for (int c; n < len && (c = read()) != -1; n++) {
      b[off + n] = (byte) c;
    }
    return n == 0 && len > 0 ? -1 : n;
  }

  public long skip(long n) throws IOException {
    long i = 0;
    while (i < n && read() != -1) {
      i++;
    }
    return i;
  }

  public boolean markSupported() {
    return false;
  }

  /** Decodes the next group of four characters into out. */
  private boolean fill() throws IOException {
    int[] quad = new int[4];
    int q = 0, pads = 0;
    while (!end && q + pads < 4) {
      int c = in.read();
      if (c == -1) {
        end = true;
        break;
      }
      int v = decoding[c];
      if (v >= 0) {
        quad[q++] = v;
      } else if (v == PAD) {
        pads++;
      } else if (v == NOTIFY) {
        end = true;
        notify(new byte[] {(byte) c});
      } else if (v == INVALID && !ignoreInvalid) {
        throw new IOException("invalid Base64 character " + c);
      }
    }
    end |= pads > 0;
    outPos = 0;
    outLen = q < 2 ? 0 : q - 1;
    int bits = quad[0] << 18 | quad[1] << 12 | quad[2] << 6 | quad[3];
    for (int i = 0; i < outLen; i++) {
      out[i] = (byte) (bits >> (16 - 8 * i));
    }
    return outLen > 0;
  }
}
