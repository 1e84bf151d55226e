package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * The class <B>MyDigestAlgorithmImpleSHA256</B> implements the IAIK-specific
 * 256 Bit SHA256 digest.
 */
public class MyDigestAlgorithmImplSHA256
         extends MyDigestAlgorithmImpl
{

  /**
   * The algorithm URI for this implementation: SHA256.
   */
  protected static final String ALGORITHM_URI_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
  // klassenlevel-log
  private Log log = Log.getInstance();

  /**
   * Constructor.
   * @exception IXSILRuntimeException
   *   (never)
   */
  public MyDigestAlgorithmImplSHA256() {
    // Id 2 must match getInstance and the SHA256 branch of the ECDSA constructor. digest passes it
    // to the card hash.
    super(2);
    log.write("class MyDigestAlgorithmImplSHA256: constructor:",2);
    try {
      // The URI becomes the Algorithm attribute of DigestMethod. Because it is a constant literal,
      // the catch only covers a parse failure.
      setURI(new URI(ALGORITHM_URI_SHA256));
    }
    catch (URIException urie) {
    	log.write("class MyDigestAlgorithmImplSHA256: URIException:" + 
        		urie.getMessage(),0);
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }
  
}
