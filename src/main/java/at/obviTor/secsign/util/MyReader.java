package at.obviTor.secsign.util;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Die Klasse MyReader.
 * Wird fuer die Initialisierung des Tabellenlesers benoetigt. 
 */
class MyReader extends InputStreamReader 
{
  /**
   * MyReader.
   * Umgehung, damit read-def. zugriffsrecht erhaelt.
   */
  public MyReader( InputStream inStream )
  {
    // close() does nothing, so closing this reader leaves inStream open for whoever supplied it.
    super(inStream);
  }
  
  /**
   * close.
   * Schliesst den Stream bewusst nicht.
   */
  public void close()
  {}
}
