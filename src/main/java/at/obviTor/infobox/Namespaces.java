/*
 * Maps fixed lookup keys such as "namespace.xmldsig" to namespace URI strings for the infobox XML
 * code; PersonData resolves its namespace keys through getNamespace.
 */
package at.obviTor.infobox;

import at.obviTor.util.Log;

/**
 * Class <class>Namespaces</class> contains the used namespaces.
 *
 */
class Namespaces {
  private Log log = Log.getInstance();

  /**
   * Fetches the log instance and logs the start.
   */
  public void Namespaces() {

    log = Log.getInstance();

    // logging
    log.write("class Namespaces: Constructor started", 2);

  }

  /**
   * Compares the key against five known keys in turn; an unknown key is logged at level 0 and
   * yields an empty string, and a null key throws NullPointerException at the first equals.
   */
  public String getNamespace(String namespace) {

    if(namespace.equals("namespace.identityLink"))
      return new String("http://www.buergerkarte.at/namespaces/personenbindung/20020506#");
    if(namespace.equals("namespace.personData"))
      return new String("http://reference.e-government.gv.at/namespace/persondata/20020228#");
    if(namespace.equals("namespace.xmldsig"))
      return new String("http://www.w3.org/2000/09/xmldsig#");
    if(namespace.equals("namespace.ecdsa"))
      return new String("http://www.w3.org/2001/04/xmldsig-more#");
    if(namespace.equals("namespace.xsi"))
      return new String("http://www.w3.org/2001/XMLSchema-instance");
    
    log.write("class Namespaces: getPrefix: Unknown getNamespace: " + namespace, 
              0); 
    
    return new String("");
  }

}
