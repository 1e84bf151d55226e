/*
 * Ties an AID and a set of alias strings to the CardObject that holds an infobox, and reports the
 * PIN guarding it through that object's Protection.
 */
package at.obviTor.card.config;

public class InfoboxIdentifier {
  
  private String[] sAliases;
  private String sAID;
  
  private CardObject infobox;
  
  public InfoboxIdentifier(String sAID) {
  
    this.sAID = sAID;
  }
  
  public void setAliases(String[] sAliases) {
  
    this.sAliases = sAliases;
  }
  
  public String[] getAliases() {
  
    return sAliases;
  }
  
  public void setInfobox(CardObject infobox) {
          
    this.infobox = infobox;
  }
  
  /**
   * This method and isProtected both need setInfobox called first; a null Protection means no PIN,
   * which gives null here and false from isProtected.
   */
  public String getPINName() {
          
    Protection protection = infobox.getProtection();
    
    if(protection != null)
      return protection.getName();
      
    return null;
  }
  
  public boolean isProtected() {
          
    if(infobox.getProtection() != null)
      return true;
    else
      return false;
  }
  
  public CardObject getCardObject() {
          
    return infobox;
  }
  
  public String getAID() {
  
    return sAID;
  }
}
