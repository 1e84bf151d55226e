/*
 * Base class for card applications holding a name and an AID; the one-argument constructor, which
 * InfoboxApplication uses, leaves the AID null.
 */
package at.obviTor.card.config;

public class TokenApplication {
    
  protected String sName;
  private String AID;
  
  public TokenApplication(String sName, String AID) {
  
    this.sName = sName;
    this.AID = AID;
  }
  
  public TokenApplication(String sName) {
  
    this.sName = sName;
  }

  public String getAID() {
  
    return AID;
  }
  
  public String getName() {
  
    return sName;
  }
}
