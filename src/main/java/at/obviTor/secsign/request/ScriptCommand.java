/*
 * Holds a cancel flag and an integer return code that callers set and read; the code is zero until
 * setRC runs.
 */
package at.obviTor.secsign.request;

public class ScriptCommand
{

  private boolean bCanceled = false;
  private int rc;

  public ScriptCommand()
  {

  }

  public void cancel()
  {
    bCanceled = true;
  }

  public boolean isCanceled()
  {
    return bCanceled;
  }
  
  public void setRC(int rc)
  {
    this.rc = rc;
  }
  
  public int getRC()
  {
    return rc;
  }

}
