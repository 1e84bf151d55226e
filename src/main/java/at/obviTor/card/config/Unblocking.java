/*
 * Immutable description of an unblocking method: an ID, a numeric type, a PID and an allowed
 * length range. Token stores instances by ID, and a Protection may refer to one through
 * setUnblocking.
 */
package at.obviTor.card.config;

public class Unblocking {

  private int ID;
  private int Type;
  private int PID;
  private int minLen;
  private int maxLen;
  
  public Unblocking( int ID,
                     int Type,
                     int PID,
                     int minLen,
                     int maxLen ) {
  
    this.ID = ID;
    this.Type = Type;
    this.PID = PID;
    this.minLen = minLen;
    this.maxLen = maxLen;
  }

  public int getID() {
    return ID;
  }
  
  public int getType() {
    return Type;
  }
  
  public int getPID() {
    return PID;
  }
  
  public int getMinLen() {
    return minLen;
  }
  
  public int getMaxLen() {
    return maxLen;
  }
}
