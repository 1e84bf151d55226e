package at.obviTor.infobox;

import at.obviTor.util.Log;
import at.obviTor.util.jni.Application;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * This class is a simple cache for XSL declarations, kept in the file
 * config/settings/xsl.dat of the install directory.
 *
 */
public class XSLCache {
  /**
   * Maps a URI string to its XSL document bytes; the whole table is stored as one serialized
   * Hashtable.
   */
  private Hashtable data = new Hashtable();
  private String path = null;
  private Log log = null;

  /**
   * Default constructor.
   */
  public XSLCache() {
    log = Log.getInstance();
    log.write("class XSLCache: constructor: start", 2);
    FileInputStream fis = null;
    // A missing, unreadable or corrupt file leaves the cache empty instead of failing
    // construction.
    try {
      // If this line throws, path stays null, and every later putXSL write fails and is only
      // logged.
      path = (new Application()).getInstallDir()+"/config/settings/xsl.dat";
      fis = new FileInputStream(path);
      ObjectInputStream ois = new ObjectInputStream(fis);
      data = (Hashtable) ois.readObject();
      fis.close();
    }
    catch (Exception e) {
      log.write("class XSLCache: constructor: Error at loading XSL.dat from disk. Hashtable reset and empty. "+
                "Error: "+e.getMessage(), 2);
      data = new Hashtable();
    }
    finally {
      if (fis != null) {
        try { fis.close(); } catch (Exception ce) {}
      }
    }
  }

  /**
   * Returns the value of a relationship.<br>
   * <br>
   * In this case the return value is a byte array containing an XML document
   * with the XSL declaration of the given uri.
   *
   * @param uri the uri of the resource
   * @return Object
   */
  public Object getXSL(String uri) {
    log.write("class XSLCache: getXSL: start", 2);
    // Unknown URIs return null.
    return data.get(uri);
  }

  /**
   * Adds a new uri-xsl-relationship.<br>
   * <br>
   * In this case the value is a byte array containing an XML document
   * with the XSL declaration of the given uri.
   *
   * @param uri the uri of the resource
   * @param r the xsl-document as byte-array
   * @return Object
   */
  public Object putXSL(String uri, byte[] r) {
    log.write("class XSLCache: putXSL: start; uri="+uri, 2);
    Object o = null;
    FileOutputStream fos = null;
    try {
      // Returns the previous bytes for the URI, or null. The whole table is rewritten on every
      // put. A failed write is only logged, and the new entry stays in memory.
      o = data.put(uri, r);
      fos = new FileOutputStream(path);
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(data);
      fos.close();
    }
    catch (Exception e) {
      log.write("class XSLCache: putXSL. Could not write XSL.dat", 0);
    }
    finally {
      if (fos != null) {
        try { fos.close(); } catch (Exception ce) {}
      }
    }
    log.write("class XSLCache: putXSL: end", 2);
    return o;
  }

}
