/*
 * A TokenApplication that also carries an MSE string and a decryption key CardObject, with the PIN
 * name taken from the key's Protection.
 */
package at.obviTor.card.config;

public class DecryptionApplication extends TokenApplication {
  
  private String sMSE;
  private CardObject key;
  
  public DecryptionApplication(String sName, String sAID) {
  
    super(sName, sAID);
  }
  
  public void setMSE(String sMSE) {
          
    this.sMSE = sMSE;
  }
  
  public String getMSE() {
          
    return sMSE;
  }
  
  public void setDecryptionKey(CardObject key) {
          
    this.key = key;
  }
  
  public CardObject getDecryptionKey() {
          
    return key;
  }
  
  /**
   * Returns the language-dependent name of the key's Protection, or null when the key has none;
   * setDecryptionKey must be called first, since key is dereferenced here.
   */
  public String getPINName() {
          
    Protection protection = key.getProtection();
    
    if(protection != null)
      return protection.getName();
      
    return null;
  }
  
  public String getAID() {
          
    return super.getAID();
  }
}
