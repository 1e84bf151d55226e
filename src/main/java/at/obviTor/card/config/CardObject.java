/*
 * Holds one configured card object as an ID, name, numeric type and FID_KID string, plus a
 * Protection attached afterwards. The application classes and InfoboxIdentifier read that
 * Protection to find a PIN name, and it stays null until setProtection is called.
 */
package at.obviTor.card.config;

public class CardObject {

  private int ID;
  private String sName;
  private int Type;
  private String FID_KID;
  
  private Protection protection;
  private int iUsage;
  
  public CardObject(int ID,
                    String sName,
                    int Type,
                    String FID_KID) {
  
    this.ID = ID;
    this.sName = sName;
    this.Type = Type;
    this.FID_KID = FID_KID;
  }
  
  public int getID() {
    return ID;
  }
  
  public String getName() {
    return sName;
  }
  
  public int getType() {
    return Type;
  }
  
  public String getFID_KID() {
    return FID_KID;
  }
  
  public void setProtection(Protection protection, int iUsage) {
          
    this.protection = protection;
    this.iUsage = iUsage;
  }
  
  public Protection getProtection() {
          
    return protection;
  }
}
