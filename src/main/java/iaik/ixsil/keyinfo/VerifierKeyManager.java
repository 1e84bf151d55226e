package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.KeyManagerException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * The methods for the key manager for signature
 * verification.
 *<p>Responsibilites: This interface is responsible for 
 * generating the verifier key for verifying a signature.
 * It consits of a sequence of arbitrary {@link iaik.ixsil.keyinfo.KeyProviderInterface KeyProviders}
 * for determining the key to verifier a key.
 * </p>
 * <p>Usage:
 *<br>
 *<ol> <!-- extra line for readable ordered list -->
 *<li>Create KeyManager instance</li> 
 *<li>Set the keyInfo element by calling {@link #setKeyInfo setKeyInfo()}</li>
 *<li>Set URIResolverParameters, if needed, by calling {@link VerifierKeyManager#setURIResolverParameters}</li>
 *<li>Add KeyProvider to the internal KeyProvider chain by calling <code>addKeyProvider()</code></li>
 *<li>Call {@link #getVerifierKey getVerifierKey()} to 
 *obtain the key in order to verify the Signature.</li>
 *</ol>
 *</p>
 */
public interface VerifierKeyManager
{
  /**
   * Set the KeyInfo element which contains the key for 
   * verifying the Signature.
   * 
   * @param keyInfo The DOM element which contains the 
   * key for verifying the signature.
   * @throws KeyManagerException Thrown if the KeyInfo subelement generation failed (i.e. if an subelement is not supported by this implementation).
   */
  public void setKeyInfo(Element keyInfo) 
       throws KeyManagerException;
    
    
  /**
   * This method will return the verificaton key for this
   * signature. If such a key can not be found for this signature
   * then an exception KeyManagerException will be thrown
   *
   * @return The verification key for this signature as 
   * contained in <code>keyInfo</code>.
   *
   * @throws KeyManagerException Thrown if no key can be found.
   */
  public Key getVerifierKey() 
       throws KeyManagerException;


  /**
   * Return id of the keyInfo element.
   * @return The id attribute value or <code>null</code> if the id is not set.
   */
  public String getId();
  

  /**
   * Return all contained {@link iaik.ixsil.keyinfo.KeyProviderInterface KeyProviders}.
   * @return All contained KeyProviders or <code>null</code> if none is contained.
   */
  public KeyProviderInterface[] getKeyProviders(); 


  /**
   * Set the specific data for later URI resolving with the parameters.
   * @param uRIResolverParameters The URIResolverParameters.
   */
  public void setURIResolverParameters(URIResolverParameters uRIResolverParameters);
}
