package at.obviTor.util;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds its content as raw bytes and reports it through getValue as a hyphenated date string.
 */
public class MyASN1DateType extends ASN1Object {

	protected byte[] value;

	public MyASN1DateType () {
		asnType = ConvertAsn1XML.private_type;
	} 
	
	public MyASN1DateType (byte value[])
	{
		this();
		// Copies the array, so later changes to the caller's array do not alter this object.
		this.value = new byte[value.length];
		System.arraycopy(value, 0, this.value, 0, value.length);
	}


	/**
	 * Encodes this date value and writes its encoding to the specified ouput
	 * stream.
	 *
	 * @param out The outputstream to which the encoding should be written to.
	 * 
	 * @exception IOException If an error occurred while writing to the output stream.
	 */
	protected void encode (OutputStream out) throws IOException
	{
		out.write(value);
	}
  
	protected void decode (int length, InputStream in) throws IOException
	{
		value = new byte[length];
		// Reads exactly length bytes from the stream into the new array.
		Util.fillArray(value, in);
	}
  
	public Object getValue()
	{
		String sAux = SCUtils.bcdToString(value);
		String retValue = "";
		// Hyphens go after the fourth and sixth characters, so "20051231" becomes "2005-12-31".
		if (sAux.length()>0) {
			retValue = sAux.substring(0, 4);
		}
		if (sAux.length()>4) {
			retValue += "-"+sAux.substring(4, 6);
		}
		if (sAux.length()>6) {
			retValue += "-"+sAux.substring(6, 8);
		}
		return retValue;
	}
  
	public void setValue (Object value)
	{
		// Stores the given array itself without copying it.
		this.value = (byte[])value;
	}
	

  public static void start () {
	try {

	  // create an ASN.1 type
	  byte[] bytes = {
            (byte)0x20, (byte)0x05, (byte)0x12, (byte)0x31
		};
	  MyASN1DateType myAsn = new MyASN1DateType(bytes);

	  // embed it in a sequence
	  SEQUENCE seq = new SEQUENCE();
	  seq.addComponent(myAsn);
	  byte[] res = DerCoder.encode(seq);
	  for ( int i=0; i<res.length; i++ ) {
		System.out.println(i + ":" + Integer.toHexString(res[i]));
	  }
      
      ASN1 test = new ASN1(res);

	} catch (Exception e) {
	  e.printStackTrace();
	}
  }


  public static void main(String[] args) throws IOException {
    start();
    System.out.println("private ASN.1 type o.k.!");
  }

}
