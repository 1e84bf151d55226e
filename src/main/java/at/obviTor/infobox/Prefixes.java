package at.obviTor.infobox;

import at.obviTor.util.Log;

/**
 * Class <class>Prefixes</class> contains the used namespace prefixes.
 *
 */
class Prefixes {
  private Log log = Log.getInstance();

  /**
   * Fetches the log instance and logs the start.
   */
  public void Prefixes() {

    log = Log.getInstance();

    // logging
    log.write("class Prefixes: Constructor started", 2);

  }

  /**
   * Returns the prefix configured for the given prefix key.
   * 
   * @param prefix the prefix key
   * @return String the associated prefix
   */
  public String getPrefix(String prefix) {

    // The identity-link key maps to null. The unknown-key case instead logs at level 0 and returns
    // an empty string.
    if(prefix.equals(PersonData.PROP_NS_PREFIX_IL_))
      return null;
    if(prefix.equals(PersonData.PROP_NS_PREFIX_PD_))
      return new String("pd");
    if(prefix.equals("namespacePrefix.xmldsig"))
      return new String("dsig");
    if(prefix.equals("namespacePrefix.ecdsa"))
      return new String("ecdsa");
    if(prefix.equals(PersonData.PROP_NS_PREFIX_XSI_))
      return new String("xsi");
    
    log.write("class Prefixes: getPrefix: Unknown Prefix: " + prefix, 
              0); 
    
    return new String("");
  }
}
