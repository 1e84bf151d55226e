/*
 * Configuration for one card type, identified by an ATR string and a name, that collects card
 * objects, protections, unblockings and applications. Callers register objects with the add
 * methods and then look up applications by alias or name. Card objects, protections and
 * unblockings go into hashtables keyed by their integer ID. Applications go into one list of all
 * of them plus one list per subclass, and addApplication keeps these lists in step.
 */
package at.obviTor.card.config;

import java.util.Hashtable;
import java.util.Vector;

public class Token {

  /**
   * Keyed by Integer ID, so adding a second object with the same ID replaces the first.
   */
  private Hashtable htCardObjects = new Hashtable();
  private Hashtable htUnblockings = new Hashtable();
  private Hashtable htProtections = new Hashtable();

  /**
   * Keeps every application in registration order; the three lists below hold only instances of
   * their own subclass.
   */
  private Vector vApplications = new Vector();
  private Vector vSigApplications = new Vector();
  private Vector vInfoboxApplications = new Vector();
  private Vector vDecryptionApplications = new Vector();
  
  private String sATR;
  private String sName;
  
  public Token(String sATR, String sName) {
  
    this.sATR = sATR;
    this.sName = sName;
  }
  
  public void addUnblocking(Unblocking unblocking) {
  
    htUnblockings.put(new Integer(unblocking.getID()), unblocking);
  }
  
  public void addCardObject(CardObject cardObject) {
  
    htCardObjects.put(new Integer(cardObject.getID()), cardObject);
  }
  
  public void addProtection(Protection protection) {
  
    htProtections.put(new Integer(protection.getID()), protection);
  }
  
  /**
   * The per-type lists are filled only here, so an application added any other way would be missed
   * by the lookups and array getters.
   */
  public void addApplication(TokenApplication application) {
          
    vApplications.addElement(application);
    
    if(application instanceof SignatureApplication)
      vSigApplications.addElement(application);
    
    if(application instanceof InfoboxApplication)
      vInfoboxApplications.addElement(application);
      
    if(application instanceof DecryptionApplication)
      vDecryptionApplications.addElement(application);
  }
  
  public String getName() {
  
    return sName;
  }
  
  /**
   * Returns the first signature application, in registration order, whose aliases include sAlias,
   * or null. The instanceof test always passes because only SignatureApplication instances are
   * added to this list.
   */
  public SignatureApplication getSignatureApplication(String sAlias) {
    
    for(int i=0; i<vSigApplications.size(); i++) {
      
      if(vSigApplications.elementAt(i) instanceof SignatureApplication) {
        
        SignatureApplication signatureApplication = (SignatureApplication)vSigApplications.elementAt(i);
        
        if(signatureApplication.isAlias(sAlias))
          return signatureApplication;
      }
    }
    
    return null;
  }
  
  /**
   * Matches the exact name; with duplicate names the earlier registration wins, and an application
   * whose name is null throws.
   */
  public InfoboxApplication getInfoboxApplication(String sName) {
    
    for(int i=0; i<vInfoboxApplications.size(); i++) {
      
      if(vInfoboxApplications.elementAt(i) instanceof InfoboxApplication) {
        
        InfoboxApplication infoboxApplication = (InfoboxApplication)vInfoboxApplications.elementAt(i);
        
        if(infoboxApplication.getName().equals(sName))
          return infoboxApplication;
      }
    }
    
    return null;
  }
  
  public DecryptionApplication getDecryptionApplication(String sName) {
          
    for(int i=0; i<vDecryptionApplications.size(); i++) {
      
      if(vDecryptionApplications.elementAt(i) instanceof DecryptionApplication) {
        
        DecryptionApplication decryptionApplication = (DecryptionApplication)vDecryptionApplications.elementAt(i);
        
        if(decryptionApplication.getName().equals(sName))
          return decryptionApplication;
      }
    }
    
    return null;
  }
  
  /**
   * Each array getter returns a fresh array in registration order.
   */
  public SignatureApplication[] getSignatureApplications() {
    
    SignatureApplication[] signatureApplications = new SignatureApplication[vSigApplications.size()];
    
    vSigApplications.copyInto(signatureApplications);
    
    return signatureApplications;
  }
  
  public InfoboxApplication[] getInfoboxApplications() {
    
    InfoboxApplication[] infoboxApplications = new InfoboxApplication[vInfoboxApplications.size()];
    
    vInfoboxApplications.copyInto(infoboxApplications);
    
    return infoboxApplications;
  }
  
  public DecryptionApplication[] getDecryptionApplications() {
          
    DecryptionApplication[] decryptionApplications = new DecryptionApplication[vDecryptionApplications.size()];
    
    vDecryptionApplications.copyInto(decryptionApplications);
    
    return decryptionApplications;
  }
  
  /**
   * Order follows Hashtable iteration rather than insertion; the array is sized to match, so
   * toArray fills it in place.
   */
  public Protection[] getProtections() {
          
    Protection[] protections = new Protection[htProtections.size()];
    
    return (Protection[])htProtections.values().toArray(protections);
  }
  
  public String getATR() {
  
    return sATR;
  }
}
