package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * The class <B>MyDigestAlgorithmImplRipeMD160</B> implements the IAIK-specific
 * 160 Bit RIPEMD160 digest.
 */
public class MyDigestAlgorithmImplRipeMD160
         extends MyDigestAlgorithmImpl
{

  /**
   * The algorithm URI for this implementation: RIPEMD160.
   */
  protected static final String ALGORITHM_URI_RIPEMD160 = "http://www.w3.org/2001/04/xmlenc#ripemd160";
  // klassenlevel-log
  private Log log = Log.getInstance();

  /**
   * Constructor
   * @exception IXSILRuntimeException
   *   (never)
   */
  public MyDigestAlgorithmImplRipeMD160()
  {
    // Id 3 must match the id getInstance maps to this class. The base class passes it to the card
    // hash.
    super(3);
    log.write("class MyDigestAlgorithmImplRipeMD160: constructor:",2);
    try {
		// The URI becomes the Algorithm attribute of DigestMethod. Because it is a constant
		// literal, the catch only covers a parse failure.
		setURI(new URI(ALGORITHM_URI_RIPEMD160));
	}
	catch (URIException urie) {
		log.write("class MyDigestAlgorithmImplRipeMD160: URIException:" + 
		        		urie.getMessage(),0);
		throw new IXSILRuntimeException("IXSILRuntime.01", urie);
	}
  }

  }
