package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A useful implementation of the {@link 
 * iaik.ixsil.keyinfo.KeyProviderInterface} interface.
 * Public (verifier) keys can be set directly (no construction of
 * KeyInfo subelements).
 */
public class KeyProviderImplKeyValue 
       implements KeyProviderInterface
{
  /** The JCA identity for DSA. */
  protected static final String DSA_JCA_ALGID_ = "DSA";
  
  /** The JCA identity for RSA. */
  protected static final String RSA_JCA_ALGID_ = "RSA";
  
  /** The public key. */
  protected Key verifierKey_;
  
  
  /**
   * The document of the Signature element where the KeyInfo element is contained in.
   */
  protected Document signatureDOMDoc_; 
  
  
  /**
   * Construct the KeyProviderImplKeyValue.
   */
  public KeyProviderImplKeyValue()
  {
  }

  
  /**
   * Construct the KeyProviderImplKeyValue.
   * @param signatureDOMDoc The Document for which KeyInfo subelements should be generated.
   */
  public KeyProviderImplKeyValue(Document signatureDOMDoc)
  {
    // The Document is needed only by getKeyInfoSubelements. setKeyInfoSubelements and
    // getVerifierKey also work after the no-argument constructor.
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    
    signatureDOMDoc_ = signatureDOMDoc;
  }

  
  /**
   * Return public key to verify the signature.
   * @throws KeyProviderException Thrown if no key has been set.
   */
  public Key getVerifierKey() throws KeyProviderException
  {  
    // The key is set by setVerifierKey or by a successful setKeyInfoSubelements.
    if (verifierKey_ == null)
      throw new KeyProviderException("KeyProvider.01"); 
      
    return verifierKey_;
  } 


  /**
   * Set the specific data for later URI resolving with the parameters.
   * <p>
   * Note: This is not implemented for this implementation 
   * since there are no URIs in a KeyValue.
   *</p>
   * @param uRIResolverParameters The URIResolverParameters.
   */
  public void setURIResolverParameters(URIResolverParameters uRIResolverParameters)
  {
    // Nothing to do (no URIs in KeyValues ...)
  }
  
  
  /**
   * Create the KeyProvider subelements for use in KeyInfo element.
   * @return The generated KeyProvider-subelements or an empty array.
   * @throws KeyProviderException Thrown if the signature document has not been set for this provider.
   */
  public Element[] getKeyInfoSubelements() throws KeyProviderException
  {
    // Without a Document, KeyProvider.12 is thrown even if a key is set.
    if (signatureDOMDoc_ == null)
      throw new KeyProviderException("KeyProvider.12");
      
    Element[] keyInfoSubElemsArr = null;
    // With no key set, the result is an empty array, not null. KeyManagerImpl then treats this
    // provider as adding nothing.
    if (verifierKey_ != null)
    {
      // Create the RSA/DSA keyValue element itself     
      Element keyValueElem = 
        signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                         IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                         "KeyValue");

      // Now set specific key data
      if (verifierKey_ instanceof java.security.interfaces.RSAPublicKey)
      {      
        // XML Signature requires Modulus before Exponent inside RSAKeyValue, so the children are
        // appended in that order.
        BigInteger exponent = ((java.security.interfaces.RSAPublicKey)verifierKey_).
                              getPublicExponent();
        BigInteger modulus  = ((java.security.interfaces.RSAPublicKey)verifierKey_).
                              getModulus();
        Node rsaKeyValue = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                                            IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                                            "RSAKeyValue");
           
        Node rsaKeyValueModulus = 
          signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                           IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                           "Modulus");
        // The Base64 output is ASCII, so turning the bytes into a String with the platform charset
        // does not change it.
        rsaKeyValueModulus.appendChild(signatureDOMDoc_.createTextNode(
                                         new String(bigInteger2Base64(modulus))));
        rsaKeyValue.appendChild(rsaKeyValueModulus);
        
        Node rsaKeyValueExponent = 
          signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                           IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                           "Exponent");
        rsaKeyValueExponent.appendChild(signatureDOMDoc_.createTextNode(
                                          new String(bigInteger2Base64(exponent))));
        rsaKeyValue.appendChild(rsaKeyValueExponent);
        keyValueElem.appendChild(rsaKeyValue);
      }
      else if (verifierKey_ instanceof java.security.interfaces.DSAPublicKey)
      {
        // P, Q, G and Y are appended in the order the XML Signature DSAKeyValue element requires.
        BigInteger p = ((java.security.interfaces.DSAPublicKey)verifierKey_).
                                  getParams().getP();
        BigInteger q = ((java.security.interfaces.DSAPublicKey)verifierKey_).
                                  getParams().getQ();
        BigInteger g = ((java.security.interfaces.DSAPublicKey)verifierKey_).
                                  getParams().getG();
        BigInteger y = ((java.security.interfaces.DSAPublicKey)verifierKey_).getY();

        Node dsaKeyValue = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                                            IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                                            "DSAKeyValue");

        Node dsaKeyValueP = 
          signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                           IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                           "P");
        dsaKeyValueP.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(p))));
        dsaKeyValue.appendChild(dsaKeyValueP);
        
        Node dsaKeyValueQ = 
          signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                           IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                           "Q");
        dsaKeyValueQ.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(q))));
        dsaKeyValue.appendChild(dsaKeyValueQ);
        
        Node dsaKeyValueG = 
          signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                           IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                           "G");
        dsaKeyValueG.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(g))));
        dsaKeyValue.appendChild(dsaKeyValueG);
        
        Node dsaKeyValueY = 
          signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                           IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                           "Y");
        dsaKeyValueY.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(y))));
        dsaKeyValue.appendChild(dsaKeyValueY);
        
        keyValueElem.appendChild(dsaKeyValue);
      }
      else 
        throw new IXSILRuntimeException("IXSILRuntime.01");
        
      // A single KeyValue element is returned, holding either RSAKeyValue or DSAKeyValue.
      keyInfoSubElemsArr    = new Element[1];
      keyInfoSubElemsArr[0] = keyValueElem;
    }
    else
    {
      // no keys set ...
      keyInfoSubElemsArr = new Element[0];
    }
    return keyInfoSubElemsArr;
  }
  
  
  /**
   * Set the KeyValue element from keyInfo.
   * @param keyValueSubelements The array containing the keyValue subelements for this KeyProvider.
   * @throws KeyProviderException Thrown if the keyValueSubelement could not be resolved or is not supported by this implementation.
   */
  public void setKeyInfoSubelements(Element[] keyValueSubelements)
                   throws KeyProviderException
  {
    // Only the first element is read; any further KeyValue elements in the array are ignored.
    Utils.checkArgForNull(keyValueSubelements, "keyValueSubelements");
    Utils.checkArgForCondition("keyValueSubelements",
                               keyValueSubelements.length < 1);
    
    // Get RSA data
    Element rsaKeyValueNode = 
      DOMUtils.getChildElementByTagNameNS(keyValueSubelements[0], 
        "http://www.w3.org/2000/09/xmldsig#", "RSAKeyValue", 
        1);   
    // RSAKeyValue takes precedence. DSAKeyValue is looked for only when no RSAKeyValue child
    // exists.
    if (rsaKeyValueNode != null)
    {
      byte[] exponentBytes = getBase64DecodedText(
              getChildElement(rsaKeyValueNode, "Exponent"));
      // Signum 1 reads the bytes as an unsigned magnitude. For example, {0xFF} gives 255, not -1.
      BigInteger exponent = new BigInteger(1, exponentBytes);
      
      byte[] modulusBytes = getBase64DecodedText(
              getChildElement(rsaKeyValueNode, "Modulus"));
      BigInteger modulus = new BigInteger(1, modulusBytes);
      
      try
      {
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA_JCA_ALGID_);
        
        verifierKey_ = keyFactory.generatePublic(rsaPublicKeySpec);
      }
      catch (Exception e)
      {
        throw new KeyProviderException("KeyProvider.16", e);
      }
    }
    else
    {
      // Get DSA data
      Element dsaKeyValueNode = 
        DOMUtils.getChildElementByTagNameNS(keyValueSubelements[0], 
          "http://www.w3.org/2000/09/xmldsig#", "DSAKeyValue", 
          1);   
      // If neither child is present, nothing is thrown and verifierKey_ keeps its previous value,
      // which may be null.
      if (dsaKeyValueNode != null)
      {
          byte[] pBytes = getBase64DecodedText(
                  getChildElement(dsaKeyValueNode, "P"));
          BigInteger p = new BigInteger(1, pBytes);
      
          byte[] qBytes = getBase64DecodedText(
                  getChildElement(dsaKeyValueNode, "Q"));
          BigInteger q = new BigInteger(1, qBytes);
      
          byte[] gBytes = getBase64DecodedText(
                  getChildElement(dsaKeyValueNode, "G"));
          BigInteger g = new BigInteger(1, gBytes);
      
          byte[] yBytes = getBase64DecodedText(
                  getChildElement(dsaKeyValueNode, "Y"));
          BigInteger y = new BigInteger(1, yBytes);
      
          try
          {
            // The constructor argument order is y, p, q, g, which differs from the order the
            // elements are read in.
            DSAPublicKeySpec dsaPublicKeySpec = new DSAPublicKeySpec(y, p, q, g);
            KeyFactory keyFactory = KeyFactory.getInstance(DSA_JCA_ALGID_);
            
            verifierKey_ = keyFactory.generatePublic(dsaPublicKeySpec);
          }
          catch (Exception e)
          {
            throw new KeyProviderException("KeyProvider.16", e);
          }
      }
    }
  }
  
  
  /**
   * Set the verifier key for the KeyProvider.
   * @param verifierKey The verifier key.
   * @exception IllegalArgumentException Thrown if verifierKey is not an RSA- or DSA-key.
   */
  public void setVerifierKey(Key verifierKey)
  {
    // Plausibility check
    Utils.checkArgForCondition("verifierKey", 
                               !((verifierKey instanceof RSAPublicKey) || 
                                 (verifierKey instanceof DSAPublicKey)));
      
    // The check above limits the key to RSA or DSA public keys, so getKeyInfoSubelements never
    // reaches its unsupported-key branch for keys set here.
    verifierKey_ = verifierKey;
  }
  
  
  /**
   * Encodes a positive BigInteger according to XMLSignature.
   * @param bigInt The Big integer to be encoded
   */
  protected byte[] bigInteger2Base64(BigInteger bigInt)
  {
    // Zero and negative values are rejected. Zero would encode as {0x00}, which the stripping
    // below would turn into an empty array.
    Utils.checkArgForCondition("bigPositiveInt", bigInt.signum() != 1);

    // toByteArray is big-endian two's complement. It adds a leading 0x00 when the top bit is set,
    // so the value still reads as positive.
    byte[] encodedInt = bigInt.toByteArray();
    // Remove high byte if it is 0
    if (encodedInt[0] == (byte)0)
    {
      // XML Signature expects the unsigned form. For example, 255 is encoded as {0x00, 0xFF} and
      // becomes {0xFF}, while 127 stays {0x7F}.
      byte[] tmpInt = new byte[encodedInt.length - 1];
      System.arraycopy(encodedInt, 1, tmpInt, 0, encodedInt.length - 1);
      encodedInt    = tmpInt; 
    }
    try
    {
      return Utils.base64Encode(encodedInt);  
    } 
    catch (Exception e)
    {
      // The cause of the encoding failure is not attached to this exception.
      throw new IXSILRuntimeException("IXSILRuntime.01");
    }
  }
  
  
  /**
   * Returns the first namespace child element with name <code>tagname</code> of element <code>base</code>.
   *<p>
   * @param base The base element.
   * @param tagname The tagname.
   * @return The child Element.
   * @throws KeyProviderException Thrown if the child element could not be found.
   */
  protected Element getChildElement(Element base, String tagname)
                   throws KeyProviderException
  {
    // The child is looked up by namespace and name, not by position. Element order in the input
    // therefore does not matter here.
    Element child = DOMUtils.getChildElementByTagNameNS(base, 
                                 "http://www.w3.org/2000/09/xmldsig#",
                                 tagname, 1);
    if (child == null)
      throw new KeyProviderException("KeyProvider.02", new Object[]{tagname, base.getNodeName()});
      
    return child;
   }

    
  /** 
   * Base 64 decode the text of the element <code>base</code> and return the
   * decoded data.
   *
   *<p> 
   * @param base The base element.
   * @return The decoded data.
   */
  protected byte[] getBase64DecodedText(Element base)
                   throws KeyProviderException
  {
    // Only the first child is read. It must be a single text node: a leading comment, a CDATA
    // section or split text is rejected.
    Node textNode = base.getFirstChild();
    if ((textNode == null) || (textNode.getNodeType() != Node.TEXT_NODE))
      throw new KeyProviderException("KeyProvider.03", new Object[]{base.getNodeName()});
    
    try
    {
      // The text is turned into bytes with the platform default charset. A decode failure is
      // reported as KeyProvider.04 without its cause.
      return Utils.base64Decode(textNode.getNodeValue().getBytes());
    }
    catch (Exception e)
    {
      throw new KeyProviderException("KeyProvider.04", new Object[]{base.getNodeName()});
    } 
  }
}
