package iaik.ixsil.util;

import iaik.asn1.UTF8String;
import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.UtilsException;
import iaik.ixsil.init.IXSILConstants;
import iaik.utils.Base64InputStream;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;

/**
 * Class helper methods frequently used throughout the IXSIL Server, but not necessarily related to interface implementations and handlers.
 */
public class Utils
{
  // public class methods ----------------------------------------------------
  
  /**
   * Helper method to encode a byte array according to BASE64 using the methods implemented within the toolkit.
   *
   * @param plainData the unencoded input data
   * @return input data encoded in BASE64
   * @exception UtilsException is thrown if encoding fails.
   */
  public static byte [] base64Encode ( byte [] plainData ) throws UtilsException
  {
    Utils.checkArgForNull (plainData, "plainData");
    
    String base64String = null;
    try {
      // do BASE64 encoding
      base64String = new String (Util.Base64Encode (plainData));
      // remove all carriage return characters
      StringBuffer filteredBase64 = new StringBuffer (base64String.length());
      for (int i=0; i < base64String.length(); ++i) {
        if (base64String.charAt (i) != '\r')
          filteredBase64.append (base64String.charAt (i));
      }
      // return result as byte array
      return filteredBase64.toString().getBytes();
    }
    catch (Exception ex) {
      throw new UtilsException ("Utils.01", ex);
    }
  }

  public static Name xMLSignatureDNameString2Name(String dName) throws RFC2253NameParserException
  {
  	// Surrounding whitespace is removed before the RFC 2253 parse. A null name fails with
  	// NullPointerException.
  	dName = dName.trim();
  	return new RFC2253NameParser(dName).parse();
  }
  
  /**
   * Gets an XMLSignature conform string representation corresponding to the specified Name object.
   *
   * @param name a Name object
   * @return an XMLSignature conform string representation of the specified Name object
   * @exception IXSILRuntimeException if the string representation cannot be created
   */
  public static String name2XMLSignatureDNameString(Name name)
  {
  	try
  	{
  		String result = name.getRFC2253String();  	  	
  		StringBuffer nameString = new StringBuffer(result.length());
  		for (int i=0; i<result.length(); i++)
  		{
  			// A backslash followed by a letter or digit starts a hex escape "\xy". Other backslash
  			// escapes are copied unchanged by the else branch.
  			if ((result.charAt(i) == '\\') && (Character.isLetterOrDigit(result.charAt(i+1))))
  			{
  				// Escapes starting with 0, 1 or 2 stand for bytes below 0x30. They stay escaped
  				// exactly as written.
  				if ((result.charAt(i+1) == '0') || (result.charAt(i+1) == '1') || (result.charAt(i+1) == '2'))
  				{
  					// we can just have quoted " or +
  					nameString.append(result.substring(i, i+3));
  					i+=2;
  				}
  				else
  				{
  					// collect the escaped UTF-8 byte sequence and decode it
  					StringBuffer tmp = new StringBuffer();
  					// Consecutive "\xy" groups are collected so that a multi-byte UTF-8 character
  					// is decoded as a whole, e.g. "\C3\A9".
  					while ((result.charAt(i) == '\\') && (Character.isLetterOrDigit(result.charAt(i+1))))
  					{
  						if ((result.charAt(i+1) == '0') || (result.charAt(i+1) == '1') || (result.charAt(i+1) == '2'))
  						{
  							// we can just have quoted " or +
  							break;
  						}	
  						tmp.append(result.substring(i, i+3));
  						i+=3;  	
  						if (i>=result.length()) break;  					
  					}
  					// The inner loop leaves i on the first unconsumed character. Stepping back
  					// compensates for the outer loop's i++.
  					i--;
  					nameString.append(UTF8String.getStringFromUTF8Encoding(Util.toByteArray(tmp.toString())));  					
  				}
  			}
  			else
  			{
  				nameString.append(result.charAt(i));
  			}
  		}
  		String returnString = nameString.toString();
  		// A trailing escaped space is written in hex form. Example: "CN=a\ " becomes "CN=a\20".
  		if (returnString.endsWith("\\ "))
  		{
  			returnString = returnString.substring(0, returnString.length()-2) + "\\20";
  		}
  		return returnString;
  	}
  	catch (Exception ex)
  	{
  		// Every failure is wrapped, including an index past the end after a trailing backslash.
  		throw new IXSILRuntimeException("IXSILRuntime.01", ex);
  	}
  }   

  /**
   * Helper method to decode a BASE64 data using the methods implemented within the toolkit.
   *
   * @param encodedData BASE64 encoded data
   * @return the decoded BASE64 data
   * @exception UtilsException is thrown if encoding fails.
   */
  public static byte [] base64Decode ( byte [] encodedData ) throws UtilsException
  {
    byte [] plainData = null;
    
    try {
      // There is no null check here. A null array fails inside the try and surfaces as
      // UtilsException.
      Base64InputStream base64IS
        = new Base64InputStream (new ByteArrayInputStream (encodedData), true);
    
      ByteArrayOutputStream plainDataOS 
        = new ByteArrayOutputStream ();
        
      byte [] nextData = new byte [1024];
      int dataSize = 1;
      // Reading stops when read returns 0 or -1.
      while ((dataSize = base64IS.read (nextData)) > 0) {
        plainDataOS.write (nextData, 0, dataSize);
      }
      
      plainData = plainDataOS.toByteArray();
    }
    catch (Exception ex) {
      throw new UtilsException ("Utils.02", ex);
    }
    
    return plainData;
  }
  
  /**
   * Helper method to read from an input stream.
   *
   * @param inputStream the input stream to read from
   * @return the data read from the input stream
   * @exception UtilsException is thrown if encoding fails.
   */
  public static byte [] readFromInputStream ( InputStream inputStream ) throws UtilsException
  {
    Utils.checkArgForNull (inputStream, "inputStream");
    
    // The stream is read until -1 and is not closed here; the caller keeps ownership.
    byte [] data = new byte [500];
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    
    int dataLength = 0;
    
    try {
      do {
        // A zero-length read does not end the loop; only -1 does.
        if ((dataLength = inputStream.read (data)) > 0)
          baos.write (data, 0, dataLength);
      } while (dataLength != -1);
      
      return baos.toByteArray();
    }
    catch (Exception ex) { // should not occur
      throw new UtilsException ("Utils.03", ex);
    }
  }
    
  /**
   * Helper method to read from a reader.
   *
   * @param reader the reader to read from
   * @return the char array read from the reader
   * @exception UtilsException is thrown if encoding fails.
   */
  public static char [] readFromReader ( Reader reader ) throws UtilsException
  {
    Utils.checkArgForNull (reader, "reader");
    
    // The reader is read until -1 and is not closed here.
    char [] data = new char [500];
    CharArrayWriter writer = new CharArrayWriter();

    int dataLength = 0;
    
    try {
      do {
        if ((dataLength = reader.read (data)) != -1)
          writer.write (data, 0, dataLength);
      } while (dataLength != -1);
      
      return writer.toCharArray();
    }
    catch (Exception ex) { // should not occur
      throw new UtilsException ("Utils.04", ex);
    }
  }
  
  /**
   * Method that returns a string with all occurrences of the passed pattern string replaced by the passed replacement string.
   *
   * @param candidateStr the string where replacements should occur
   * @param searchStr the string to search for and replace
   * @param replaceStr the string to replace searchStr by
   * @return the string with repacements
   */
  public static String searchReplace ( String candidateStr, String searchStr, String replaceStr )
  {
    Utils.checkArgForNull (candidateStr, "candidateStr");
    Utils.checkArgForNull (searchStr, "searchStr");
    Utils.checkArgForNull (replaceStr, "replaceStr");
  
    StringBuffer buffer = new StringBuffer (candidateStr);
    
    boolean match = true;
    int index = 0;
    do {
      index = buffer.toString().indexOf (searchStr, index);
      if (index != -1) {
        buffer.replace (index, index + searchStr.length(), replaceStr);
        // Scanning resumes after the inserted text, so a replacement containing the search string
        // is not replaced again. Example: replacing "a" with "aa" in "aa" gives "aaaa".
        index = index + replaceStr.length();
      }
      else
        match = false;
    } while (match);
    
    return buffer.toString();
  }
   
  /**
   * Method that "absolutize" a relative pathname with respect to a base pathname. This method must only be called, if candidateString is a relative path with respect to
   * basePath. No additional intelligence is paid into this method.
   *
   * @param basePath base path string to absolutize against
   * @param candidatePath path string to absolutize
   * @param separator  separator that separates the elements of the paths
   * @return the absolute path string relative to basePath
   * @exception UtilsException is thrown if the path strings cannot be absolutized.
   */
  public static String absolutizePath ( String basePath, String candidatePath, char separator ) throws UtilsException
  {
    Utils.checkArgForNull (basePath, "basePath");
    Utils.checkArgForNull (candidatePath, "candidatePath");
    
    // we assume that File.isAbsolute() uses Java-style separators "/"
    if (new File (candidatePath).isAbsolute())
      return candidatePath;
    
    // we must absolutize
    StringBuffer buffer = new StringBuffer();
    // One past the last separator, so the last element of the base is dropped. "/a/b/c" plus "d"
    // gives "/a/b/d".
    int index = basePath.lastIndexOf (separator) + 1; 
    if (index != -1) 
      buffer.append (basePath.substring (0, index)); // copy complete basePath except last element
    buffer.append (candidatePath);
    
    String absolutePath = buffer.toString();

    // buffer and absolutePath must hold the same text. Every deletion goes to buffer first and is
    // then read back.
    String startPattern = "." + new Character (separator).toString();
    
    // we must replace all occurrences of "./" and "../" if preceded by separator
    // 1. we must replace "./" 
    index = 0;
    while ((index = absolutePath.indexOf (startPattern, index)) != -1) {
      // A "./" preceded by '.' belongs to a "../" and is left for step 2.
      if (index != 0 && absolutePath.charAt (index - 1) == '.') // part of "../", handled below
         index = index +startPattern.length();
      else if (index != 0 && absolutePath.charAt (index - 1) != separator) 
        throw new UtilsException ("Utils.05", new Object[] {absolutePath});
      else {
        buffer.delete (index, index + startPattern.length());
        index = index + 0; // should be index + startPattern.length(), but we must not do this in order to replace /./ !
        absolutePath = buffer.toString();
      }
    }

    // 2. we must replace "../" if preceded by separator
    String parentPattern = "." + startPattern;
    index = 0;
    // handle pattern in the middle "aaa/../bbb/../"
    while ((index = absolutePath.indexOf (parentPattern, 0)) != -1) {
      int end = index + parentPattern.length();
      // At least two characters and a separator must precede the pattern, so a leading "../" is
      // rejected.
      if (index < 2 || absolutePath.charAt (index - 1) != separator)
        throw new UtilsException ("Utils.05", new Object[] {absolutePath});
      // we must calculate position of last separator before index - 1
      int i = absolutePath.substring (0, index - 1).lastIndexOf (separator) + 1;
      if (i == -1)
         i = 0;
      buffer.delete (i, end);
      absolutePath = buffer.toString();
    }
    
    // handle pattern at end "aaa/bbb/.."
    String endPattern_ = new Character (separator).toString() + "..";
    // A trailing "/.." removes the last element together with its separator. "/a/b/.." becomes
    // "/a".
    if (absolutePath.endsWith (endPattern_)) {
      int i = absolutePath.length() - 3; // index of last separator
      // "/.." alone has no element to remove and is rejected.
      if (i == 0)
        throw new UtilsException ("Utils.05", new Object[] {absolutePath});
      i = absolutePath.substring (0, i).lastIndexOf (separator);
      if (i == -1)
        i = 0;
      buffer.delete (i, absolutePath.length());
      absolutePath = buffer.toString();
    }
    
    return absolutePath;
  }
  
  /**
   * Method that normalizes a pathname to the Java-conform version with '/' as separator character. This means that the resulting relative or absolute pathname can be passed to
   * File constructors if File.separatorChar is a different character than '/'.
   *
   * @param pathString original pathname with File.separatorChar
   * @return the pathname with '/' as separator char.
   */
  public static String normalizePathSeparator ( String pathString )
  {  
    Utils.checkArgForNull (pathString, "candidatePath");
  
    // On platforms whose separator is already '/', the input is returned unchanged.
    if (File.separatorChar != '/') {
      StringBuffer buffer = new StringBuffer (pathString);
      int startIndex = 0;
      int index = 0;
      
      while ((index = pathString.indexOf (File.separatorChar, startIndex)) != -1) {
        buffer.setCharAt (index, '/');
        startIndex = index + 1;
      }
      
      return buffer.toString();
    }
    else // pathString has Java-conform '/' as separator char
      return pathString;
  }
  
  /**
   * Helper method that converts a byte array into a HEX byte String.
   *
   * @param byteArray the byte array to be converted
   * @return a String that represents the HEX bytes of the input byte array
   */
  public static String byteArrayToString ( byte [] byteArray )
  {
    // A null array yields "" instead of an exception.
    if (byteArray == null)
      return "";
  
    StringBuffer buffer = new StringBuffer ();
    
    for (int i=0; i<byteArray.length; i++) {
      int byteValue = byteArray[i];
      // Signed to unsigned: byte -1 becomes 255 and prints as "0xFF".
      if (byteValue < 0) 
        byteValue += 256;
      buffer.append ("0x");
      buffer.append ("0123456789ABCDEF".charAt (byteValue / 16));
      buffer.append ("0123456789ABCDEF".charAt (byteValue % 16));
      // A line break follows every tenth byte, a space follows the others, and nothing follows the
      // last byte.
      if (i < byteArray.length - 1)
        buffer.append (((i + 1) % 10 == 0) ? IXSILConstants.NL_ : " ");
    }
    
    return buffer.toString();
  }
  
  /**
   * Checks the passed argument value for null. If argument is null, a IXSILIllegalArgumentException is thrown.
   *
   * @param argument an argument to be checked for its non-null value
   * @param argumentName the name of the argument being checked
   */
  public static void checkArgForNull ( Object argument, String argumentName )
  {
    if (argument == null) {
      Object [] messageArgs = new Object [] {argumentName};
      throw new IXSILIllegalArgumentException ("IXSILIllegalArgument.01", messageArgs);
    }  
  }
  
  /**
   * Checks whether the value of the corresponding condition argument is true. If true, a IXSILIllegalArgumentException is thrown and the argument
   * name is output in the error message.
   * @param argumentName the name of the argument that evaluates to the condition
   * @param condition the condition to be checked
   */
  public static void checkArgForCondition ( String argumentName, boolean condition )
  {
    // Pass the failure condition: true means the argument is invalid.
    if (condition) {
      Object [] messageArgs = new Object [] {argumentName};
      throw new IXSILIllegalArgumentException ("IXSILIllegalArgument.02", messageArgs);
    }
  }
  
}
