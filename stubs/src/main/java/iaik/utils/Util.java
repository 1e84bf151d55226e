// Stand-in for IAIK's iaik.utils.Util: Base64 (java.util.Base64, MIME lines), hex and array helpers.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Base64;
import java.util.Vector;

public class Util {

  /** Base64 in lines of 76 characters ended by CRLF. */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getMimeEncoder().encode(data);
  }

  /** Base64 decoding that skips line ends and other characters outside the alphabet. */
  public static byte[] Base64Decode(byte[] data) {
    return Base64.getMimeDecoder().decode(data);
  }

  /** Reads exactly array.length bytes into array. */
  public static void fillArray(byte[] array, InputStream in) throws IOException {
    if (in.readNBytes(array, 0, array.length) < array.length) {
      throw new java.io.EOFException();
    }
  }

  /** The elements in an array whose component type is the closest common class of the elements. */
  public static Object toArray(Vector<?> v) {
    Class<?> type = v.isEmpty() ? Object.class : v.get(0).getClass();
    for (Object o : v) {
      while (!type.isInstance(o)) {
        type = type.getSuperclass();
      }
    }
    return v.toArray((Object[]) Array.newInstance(type, v.size()));
  }

  /** The bytes of the hex digit pairs in s; other characters (separators) are skipped. */
  public static byte[] toByteArray(String s) {
    StringBuilder hex = new StringBuilder();
    for (char c : s.toCharArray()) {
      if (Character.digit(c, 16) >= 0) {
        hex.append(c);
      }
    }
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  /** len bytes of b from off as colon-separated hex. */
  public static String toString(byte[] b, int off, int len) {
    StringBuilder s = new StringBuilder();
    for (int i = off; i < off + len && i < b.length; i++) {
      s.append(i > off ? ":" : "").append(String.format("%02X", b[i] & 0xff));
    }
    return s.toString();
  }
}
