package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * The class <B>MyDigestAlgorithmImpleSHA1</B> implements the IAIK-specific
 * 160 Bit SHA1 digest.
 */
public class MyDigestAlgorithmImplSHA1
         extends MyDigestAlgorithmImpl
{

  /**
   * The algorithm URI for this implementation: SHA1
   */
  protected static final String ALGORITHM_URI_SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

  // klassenlevel-log
  private Log log = Log.getInstance();
  
  /**
   * Constructor
   * @exception IXSILRuntimeException
   *   (never)
   */
  public MyDigestAlgorithmImplSHA1() {
	  // Id 1 is the one this instance hands to the card hash. getInstance also lands here for any
	  // id other than 2, 3 or 4.
	  super(1);
    log.write("class MyDigestAlgorithmImplSHA1: constructor:",2);
    try {
      // The URI becomes the Algorithm attribute of DigestMethod. Because it is a constant literal,
      // the catch only covers a parse failure.
      setURI(new URI(ALGORITHM_URI_SHA1));
    }
    catch (URIException urie) {
    	log.write("class MyDigestAlgorithmImplSHA1: URIException:" + 
        		urie.getMessage(),0);
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

}
