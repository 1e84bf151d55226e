package at.obviTor.util.jni;

/**
 * Unlike the other card types, unblockPIN here takes only the PUK and no new PIN.
 */
public class BankCard extends SCard
{
  protected BankCard() {}
  /**
   * 
   * @param pin : PIN's index
   * @return      status code
   */
  public native int unblockPIN(int pin, byte [] puk);
  public native boolean isACOS04();
}
