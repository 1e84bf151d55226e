package at.obviTor.exceptions;

/**
 * This exception is thrown if the signature client reports an error.
 */
public class SigClientException extends Exception
{   
  // MBS error code
  private int iErrorCode;
  
  // MBS error description
  private String sErrorDesc;
   
  //-------------------------------------------------------------------------
  /**
   * Constructor for a SigClientException.
   */
  public SigClientException()
  {
    // Leaves the error code at 0 and the description null.
    super();
  } 

  //-------------------------------------------------------------------------
  /**
   * Constructor for a SigClientException.
   * @param iErrorCode  MBS error code
   * @param sMsg        Exception message
   * @param sErrorDesc  MBS error description
   */
  public SigClientException(int iErrorCode, String sMsg, String sErrorDesc)
  {
    // The message goes to Exception; the code and description are kept separately and only read
    // through the getters.
    super(sMsg);
    this.iErrorCode = iErrorCode;
    this.sErrorDesc = sErrorDesc;
  } 

  //-------------------------------------------------------------------------
  /**
   * Retrieves the MBS error code.
   * @return  MBS error code
   */
  public int getErrorCode()
  {
    // Returns 0 when the no-argument constructor was used.
    return this.iErrorCode;
  }
  
  //-------------------------------------------------------------------------
  /**
   * Retrieves the MBS error description.
   * @return  MBS error description
   */
  public String getErrorDesc()
  {
    // May be null, either when passed as null or when the no-argument constructor was used.
    return this.sErrorDesc;
  }
} // class SigClientException
