/*
 * A TokenApplication built without an AID that groups InfoboxIdentifier entries, which are found
 * by alias. The identifier passed to the two-argument constructor is kept apart from the list
 * filled by addInfoboxIdentifier, so getIdentifier() and getIdentifier(String) can return
 * different objects.
 */
package at.obviTor.card.config;

import java.util.Vector;

public class InfoboxApplication extends TokenApplication {
  
  private Vector vInfoboxIdentifier;
  private InfoboxIdentifier identifier;
  
  public InfoboxApplication(String sName) {
  
    super(sName);
    
    vInfoboxIdentifier = new Vector();
  }
  
  public InfoboxApplication(String sName,
                            InfoboxIdentifier identifier) {
    
    super(sName);
    
    this.identifier = identifier;
    
    vInfoboxIdentifier = new Vector();
  }
  
  public void addInfoboxIdentifier(InfoboxIdentifier identifier) {
  
    vInfoboxIdentifier.addElement(identifier);
  }
  
  public InfoboxIdentifier getIdentifier() {
  
    return identifier;
  }
  
  /**
   * Scans identifiers in insertion order and returns the first whose aliases contain sAlias, so a
   * duplicated alias resolves to the earlier entry; returns null if none match. Every listed
   * identifier must have had setAliases called.
   */
  public InfoboxIdentifier getIdentifier(String sAlias) {
  
    for(int i=0; i<vInfoboxIdentifier.size(); i++) {
    
      InfoboxIdentifier identifier = (InfoboxIdentifier)vInfoboxIdentifier.elementAt(i);
      
      String[] sAliases = identifier.getAliases();
      
      for(int j=0; j<sAliases.length; j++)
        if(sAlias.equals(sAliases[j]))
          return identifier;
    }   
    return null;
  }
  
  /**
   * Returns a new array in insertion order, so changing it leaves the stored list untouched.
   */
  public InfoboxIdentifier[] getIdentifiers() {
  
    InfoboxIdentifier[] infoboxIdentifiers = new InfoboxIdentifier[vInfoboxIdentifier.size()];
    
    vInfoboxIdentifier.copyInto(infoboxIdentifiers);
    
    return infoboxIdentifiers;
  }
}
