/*
 * Helpers for line-based multipart parsing: one skips a stream past a boundary delimiter line, the
 * other strips trailing spaces and tabs so padded lines still match.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.utils.LineInputStream;

import java.io.IOException;

class BoundaryUtil {

   private static boolean debug = DebugCMS.getDebugMode() && BoundaryUtil.debug;

   public static void skipToNextBoundary(LineInputStream lineinputstream, String string)
         throws IOException {
      // The matching line is consumed, so reading resumes just after it; e.g. boundary "b1"
      // matches a read line "--b1 \t".
      String boundaryLine = "--" + removeTrailingSpaces(string);
      for (;;) {
         String line = lineinputstream.readLine();
         if (line == null)
            throw new IOException("End of stream before boundary " + boundaryLine + " was found.");
         line = removeTrailingSpaces(line);
         if (line.equals(boundaryLine))
            break;
      }
   }

   public static String removeTrailingSpaces(String string) {
      if (string == null)
         return null;
      for (;;) {
         int i = string.length();
         if (i == 0)
            break;
         char c = string.charAt(i - 1);
         if (c == ' ' || c == '\t')
            string = string.substring(0, i - 1);
         else
            break;
      }
      return string;
   }
}
