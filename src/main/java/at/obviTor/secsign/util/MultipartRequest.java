/*
 * Splits a multipart/form-data body that is held wholly in memory. The constructor checks the
 * declared length, takes the boundary from the content type, reads the stream to its end and then
 * walks from one delimiter to the next. A part with a name and no filename attribute goes into the
 * parameter map as a decoded string. A part with a filename goes into the file map as its
 * filename, Content-Type and a stream over its bytes. The getters only read those two maps after
 * construction, and the shared static encoding applies to every instance built after setEncoding.
 */
package at.obviTor.secsign.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * zerlegt einen Request mit Content-Type multipart/form-data (RFC 1867) im Speicher in
 * Formularfelder und Dateifelder
 */
public class MultipartRequest {

  private static String sEncoding = "UTF-8";

  private final Map<String, String> htParameters = new LinkedHashMap<>();
  // je Dateifeld: { Dateiname, Content-Type, Inhalt }
  private final Map<String, Object[]> htFiles = new LinkedHashMap<>();

  /**
   * Zeichensatz der Feldwerte und Kopfzeilen
   */
  public static void setEncoding(String sEnc) {
    sEncoding = sEnc;
  }

  /**
   * @param debug wird nicht verwendet (die Aufrufer geben null)
   * @param iMaxReadBytes größere Requests werden abgelehnt
   */
  public MultipartRequest(PrintWriter debug, String sContentType, int iContentLength, InputStream in,
      int iMaxReadBytes) throws IOException {
    // The request is rejected on its declared length alone, before any byte is read.
    if (iContentLength > iMaxReadBytes)
      throw new IOException("Posted content length of " + iContentLength + " exceeds limit of " + iMaxReadBytes);
    int pos = sContentType.indexOf("boundary=");
    if (pos < 0)
      throw new IOException("Separation boundary was not specified");
    // Takes the text after boundary= up to the next semicolon, trimmed and without quotes; for
    // example, boundary="AaB03x"; charset=x gives AaB03x.
    String sBoundary = sContentType.substring(pos + 9).split(";")[0].trim().replace("\"", "");

    byte[] body = in.readAllBytes();
    String sStart = new String(body, 0, Math.min(body.length, sBoundary.length() + 2), "ISO-8859-1");
    // Gibt ein Aufrufer die ganze Trennzeile als boundary an, wird sie so verwendet.
    if (!sStart.startsWith("--" + sBoundary) && sStart.startsWith(sBoundary))
      sBoundary = sBoundary.substring(2);
    // Prefixing CRLF lets the first delimiter, which opens the body without a line break before
    // it, match the same "\r\n--boundary" pattern as every later one, so one search serves all
    // parts.
    byte[] data = new byte[body.length + 2];
    data[0] = '\r';
    data[1] = '\n';
    System.arraycopy(body, 0, data, 2, body.length);
    byte[] delimiter = ("\r\n--" + sBoundary).getBytes("ISO-8859-1");
    byte[] crlf2 = { '\r', '\n', '\r', '\n' };

    int start = indexOf(data, delimiter, 0);
    if (start < 0)
      throw new IOException("Separation boundary not found");
    while (true) {
      start += delimiter.length;
      // Two dashes right after a delimiter mark the closing delimiter; running out of data also
      // ends the loop.
      if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-'))
        break;
      // If no line break follows the delimiter, indexOf gives -1 and headerStart becomes 1, which
      // the check below rejects.
      int headerStart = indexOf(data, new byte[] { '\r', '\n' }, start) + 2;
      // Searching from headerStart-2 lets a part with no header lines match the CRLF CRLF that
      // follows the delimiter directly; headerEnd is then headerStart-2 and the header text is
      // empty.
      int headerEnd = indexOf(data, crlf2, headerStart - 2);
      int end = indexOf(data, delimiter, headerEnd + 4);
      if (headerStart < 2 || headerEnd < 0 || end < 0)
        throw new IOException("Corrupt form data: premature ending");
      String sHeaders = headerEnd < headerStart ? "" : new String(data, headerStart, headerEnd - headerStart, sEncoding);
      String sName = null, sFileName = null, sPartType = null;
      for (String sLine : sHeaders.split("\r\n")) {
        String sLower = sLine.toLowerCase();
        if (sLower.startsWith("content-disposition:")) {
          sName = attribute(sLine, "name");
          sFileName = attribute(sLine, "filename");
        } else if (sLower.startsWith("content-type:")) {
          sPartType = sLine.substring(13).trim();
        }
      }
      // The content runs from after the blank line to the next delimiter, whose leading CRLF is
      // left out; for example, "\r\n\r\nhi\r\n--AB" gives len 2.
      int len = end - (headerEnd + 4);
      // Parts without a name are dropped, and a repeated name replaces the earlier entry. An empty
      // filename="" still makes the part a file.
      if (sName != null && sFileName == null)
        htParameters.put(sName, new String(data, headerEnd + 4, len, sEncoding));
      else if (sName != null)
        htFiles.put(sName, new Object[] { sFileName, sPartType, new ByteArrayInputStream(data, headerEnd + 4, len) });
      // end points at the next delimiter, and the loop head adds the delimiter length to step past
      // it.
      start = end;
    }
  }

  /**
   * Matches the attribute name without regard to case against each trimmed segment separated by
   * semicolons, so "name=" does not match a "filename=" segment; returns null if the attribute is
   * absent.
   */
  private static String attribute(String sLine, String sAttr) {
    for (String sPart : sLine.split(";")) {
      String s = sPart.trim();
      if (s.toLowerCase().startsWith(sAttr + "=")) {
        return s.substring(sAttr.length() + 1).trim().replace("\"", "");
      }
    }
    return null;
  }

  /**
   * Plain byte-by-byte search; a negative start counts as 0, and -1 comes back if the pattern is
   * not found or is longer than the rest of the data.
   */
  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++)
        if (data[i + j] != pattern[j])
          continue outer;
      return i;
    }
    return -1;
  }

  public Enumeration getParameterNames() {
    return Collections.enumeration(htParameters.keySet());
  }

  public String getURLParameter(String sName) {
    return htParameters.get(sName);
  }

  public Enumeration getFileParameterNames() {
    return Collections.enumeration(htFiles.keySet());
  }

  /**
   * An unknown field name makes the map lookup return null and indexing it throws
   * NullPointerException; the same holds for the two getters below.
   */
  public String getFileSystemName(String sName) {
    return (String) htFiles.get(sName)[0];
  }

  public String getContentType(String sName) {
    return (String) htFiles.get(sName)[1];
  }

  public InputStream getFileContents(String sName) {
    return (InputStream) htFiles.get(sName)[2];
  }
}
