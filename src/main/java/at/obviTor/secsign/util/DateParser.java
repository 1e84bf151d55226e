package at.obviTor.secsign.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;

/**
 * liest und schreibt Zeitangaben im Format xs:dateTime (ohne Millisekunden)
 */
public class DateParser {

  /**
   * Ohne Zeitzone gilt die lokale Zeit; ungültige Angaben werfen eine Exception.
   */
  public static Date parse(String sDateTime) throws Exception {
    return DatatypeFactory.newInstance().newXMLGregorianCalendar(sDateTime.trim())
        .toGregorianCalendar().getTime();
  }

  /**
   * Lokale Zeit mit Zeitzone, z.B. "2005-12-31T14:30:05+01:00".
   */
  public static String getIsoDate_without_millis(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(date);
  }

  /**
   * UTC mit "Z", z.B. "2005-12-31T13:30:05Z".
   */
  public static String getIsoDate_without_millis1(Date date) {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    return df.format(date);
  }
}
