/*
 * Bundles a Vector of script commands with two counters, the last sequence number and the total
 * amount, which callers can both read and overwrite.
 */
package at.obviTor.secsign.request;

import java.util.Vector;

public class ScriptContext
{
  
  private Vector vScriptCommands;
  private int iWholeCommands;
  private int iLastSequence;
  

  /**
   * The second argument is the last sequence and the third is the total amount, which is the
   * reverse of the field order.
   */
  public ScriptContext(Vector vScriptCommands, int iLastSequence, int iWholeCommands)
  {
    this.vScriptCommands = vScriptCommands;
    this.iWholeCommands = iWholeCommands;
    this.iLastSequence = iLastSequence;
  }

  /**
   * @return Returns the vScriptCommands.
   */
  public Vector getScriptCommands() 
  {
    return vScriptCommands;
  }

  public int getLastSequence()
  {
    return iLastSequence;
  }

  public void setLastSequence(int iLastSequence)
  {
    this.iLastSequence = iLastSequence;
  } 
  
  public int getAmount()
  {
    return iWholeCommands;
  }

  public void setAmount(int iWholeCommands)
  {
    this.iWholeCommands = iWholeCommands;
  }

  public void clearScriptCommands()
  {
    // After this call getScriptCommands() returns null, while both counters remain unchanged.
    this.vScriptCommands = null;
  }
}
