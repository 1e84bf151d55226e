package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * The class <B>MyDigestAlgorithmImpleSHA512</B> implements the IAIK-specific
 * 512 Bit SHA512 digest.
 */
public class MyDigestAlgorithmImplSHA512
         extends MyDigestAlgorithmImpl
{

  /**
   * The algorithm URI for this implementation: SHA512.
   */
  protected static final String ALGORITHM_URI_SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512";
  // klassenlevel-log
  private Log log = Log.getInstance();

  /**
   * Constructor.
   * @exception IXSILRuntimeException
   *   (never)
   */
  public MyDigestAlgorithmImplSHA512() {
    // Id 4 is the only id that digest computes in software with MessageDigest instead of on the
    // card.
    super(4);
    log.write("class MyDigestAlgorithmImplSHA512: constructor:",2);
    try {
      // The URI becomes the Algorithm attribute of DigestMethod. Because it is a constant literal,
      // the catch only covers a parse failure.
      setURI(new URI(ALGORITHM_URI_SHA512));
    }
    catch (URIException urie) {
    	log.write("class MyDigestAlgorithmImplSHA512: URIException:" + 
        		urie.getMessage(),0);
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }
  
}
