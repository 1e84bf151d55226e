package at.obviTor.secsign.request;

/**
 * This class represents an APDU for the verifyXXX command 
 *
 * used to create a secsign request. 
 *
 */
public class VerifyAPDU extends CommandAPDU
{
	private String sMessage;
	private int iFormat;
	private int iOffset;
	private int iTimeout;

	/**
	 * sMessage, iFormat, iOffset and iTimeout are stored as given without range or null checks.
	 * The remaining arguments go to CommandAPDU.
	 */
	public VerifyAPDU( int iCla, int iIns, String sData,  String sMessage, int iFormat, int iOffset, int iTimeout, String sDescr )
	{
		super( iCla, iIns, sData, sDescr );
		this.sMessage = sMessage;
		this.iFormat = iFormat;
		this.iOffset = iOffset;
		this.iTimeout = iTimeout;
	}

	public String getMessage( )
	{
		return sMessage;
	}

	public int getFormat()
	{
		return iFormat;
	}
	public int getOffset()
	{
		return iOffset;
	}
	public int getTimeout()
	{
		return iTimeout;
	}
}
