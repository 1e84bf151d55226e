package at.obviTor.secsign.util;

/**
 * A wrapper class for the byte - array.
 * This class implements a simple wrapper representing a byte-array.
 *
 */
public class BinaryData
{
	private byte[] bdata;

	/**
	 * Constructor
	 * 
	 * @param bdata byte-array-wrapper to create
	 */
	public BinaryData(byte[] bdata)
	{
		super();
		
		// With a null argument bdata stays null and getBytes returns null. A non-null array is
		// kept by reference, not copied.
		if( bdata != null )
		{
			this.bdata = bdata;
		}
	}

	/**
	 * Get the contence as byte-array
	 * 
	 * @return byte-array	returns the contence as byte-array
	 */
	public byte[] getBytes()
	{
		return bdata;
	}
}
