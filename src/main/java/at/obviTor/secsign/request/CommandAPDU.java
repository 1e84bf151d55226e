/*
 * Carries one command for script execution: the index, amount, expected value and command string
 * are fixed at construction, while the result code and output bytes start unset (0 and null) and
 * are filled in through their setters afterwards.
 */
package at.obviTor.secsign.request;

public class CommandAPDU extends ScriptCommand {
  private int iIndex;
  private int iAmount;
  private String sExpected;
  private String sCommand;
  private int iResult;
  private byte[] btOutput;

  public CommandAPDU(int i, int amount, String expected, String command) {
    iIndex = i;
    iAmount = amount;
    sExpected = expected;
    sCommand = command;
  }
  
  public int getIndex() {
    return iIndex;
  }

  public int getAmount() {
    return iAmount;
  }

  public String getExpected() {
    return sExpected;
  }

  public String getCommand() {
    return sCommand;
  }

  public void setResult(int res) {
    iResult = res;
  }
  
  public int getResult() {
    return iResult;
  }
  
  public void setOutput(byte[] output) {
    btOutput = output;
  }
  
  public byte[] getOutput() {
    return btOutput;
  }
}
