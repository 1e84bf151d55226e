/*
 * Holds a script reset step: whether it is cold, fixed at construction, and the ATR bytes stored
 * later through setATR.
 */
package at.obviTor.secsign.request;

public class ResetCommand extends ScriptCommand
{
  private boolean bCold;
  private byte[] btATR;

  public ResetCommand(boolean cold)
  {
    bCold = cold;
  }

  public boolean getCold()
  {
    return bCold;
  }

  public void setATR(byte[] atr)
  {
    btATR = atr;
  }

  public byte[] getATR()
  {
    return btATR;
  }
}
