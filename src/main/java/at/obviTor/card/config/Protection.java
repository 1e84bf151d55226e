/*
 * Describes one PIN or access condition: an ID, German and English names, type, PID, format, an
 * allowed length range from minLen to maxLen, an AID, and an optional Unblocking. Token indexes
 * instances by getID, and a CardObject points to one to mark what guards it.
 */
package at.obviTor.card.config;

import at.obviTor.locale.LangRes;

public class Protection {
  
  public final static int PIN_TYPE_NULLPIN       =  1;
  public final static int PIN_TYPE_INITIALPIN    =  2;
  
  private int ID;
  private String sName_de;
  private String sName_en;
  private int Type;
  private int PID;
  private int format;
  private int minLen;
  private int maxLen;
  private String sAID;
  
  private Unblocking unblocking;
  
  public Protection( int ID,
                     String sName_de,
                     String sName_en,
                     int Type,
                     int PID,
                     int format,
                     int minLen,
                     int maxLen,
                     String sAID ) {
  
    this.ID = ID;
    this.sName_de = sName_de;
    this.sName_en = sName_en;
    this.Type = Type;
    this.PID = PID;
    this.format = format;
    this.minLen = minLen;
    this.maxLen = maxLen;
    this.sAID = sAID;
  }
  
  public int getID() {
    return ID;
  }
  
  /**
   * Picks the name by the current LangRes language code: only "de" gives the German name, and any
   * other code, for example "fr", gives the English one.
   */
  public String getName() {
          
    if(LangRes.getInstance().getLanguageCode().equals("de"))
      return sName_de;
    else //defaults to english
      return sName_en;
  }
  
  public int getType() {
    return Type;
  }
  
  public int getPID() {
    return PID;
  }
  
  public int getFormat() {
    return format;
  }
  
  public int getMinLen() {
    return minLen;
  }
  
  public int getMaxLen() {
    return maxLen;
  }
  
  public String getAID() {
          
    return sAID;
  }
  
  /**
   * Stays null until set; Token keeps Unblocking objects in a table of their own, so the caller
   * has to link them here.
   */
  public void setUnblocking(Unblocking unblocking) {
          
    this.unblocking = unblocking;
  }
  
  public Unblocking getUnblocking() {
  
    return unblocking;
  }
}
