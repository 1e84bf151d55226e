package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.KeyManagerException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.text.DecimalFormat;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default implementation for key managers.
 */
public class KeyManagerImpl 
       implements VerifierKeyManager, SignerKeyManager
{
  /**
   * The KeyProviders for this KeyManager.
   */
  protected Vector keyProviders_ = new Vector();
  
  /**
   * The document of the Signature element where the KeyInfo element is contained in.
   */
  protected Document signatureDOMDoc_;
  
  /**
   * The parameters for URIResolvers in order to resolve URIs with a 
   * custom logic (e.g. redirect all KeyInfo URIs to one central host).
   */
  protected URIResolverParameters uRIResolverParameters_;
  
  /**
   * The id of the keyInfo element.
   */
  protected String id_;
  
  
  /**
   * Construct the KeyManagerImpl.
   */
  public KeyManagerImpl()
  {
    
  }
  
  
  /**
   * Construct the KeyManagerImpl.
   * @param signatureDOMDoc The Document for which KeyInfo/KeyReferences are expanded.
   */
  public KeyManagerImpl(Document signatureDOMDoc)
  {
    // The Document must not be null. getKeyInfo creates the KeyInfo element in it, so it needs
    // this constructor.
    this();
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    
    signatureDOMDoc_ = signatureDOMDoc;
  }
  
  
  /**
   * Set id attribute of the KeyInfo.
   *    
   * @param id The id attribute value.
   */
  public void setId(String id)
  {
    id_ = id;
  }
  
  
  /**
   * Return the id attribute of the KeyInfo.
   */
  public String getId()
  {
    return id_;
  }


  /**
   * Return public key to verify the signature.
   * @throws KeyManagerException Thrown if no key can be found.
   */
  public Key getVerifierKey() throws KeyManagerException
  {
    // An empty chain (KeyManager.03) is reported separately from a chain in which every provider
    // failed (KeyManager.04).
    if (keyProviders_.size() == 0)
      throw new KeyManagerException("KeyManager.03");
    
    // Providers are tried in insertion order, and the first one that returns without throwing
    // wins. A null it returns is passed through as the key.
    for (int i = 0; i < keyProviders_.size(); i++)
    {
      try
      {
        // Each provider's exception is swallowed so the next one can be tried. The stack trace is
        // printed only when the debug log is switched on.
        return ((KeyProviderInterface)keyProviders_.get(i)).getVerifierKey();
      }
      catch (Exception e)
      {
        // Try the next key provider
        if (IXSILInit.getPrintDebugLog())
          e.printStackTrace();
      }
    }
    
    throw new KeyManagerException("KeyManager.04");
  }
  
  
  /**
   * Return the KeyInfo element for the current keyInfo-sub-element configuration.
   * @return The KeyInfo element or <code>null</code> if no keyInfo-sub-element has been created.
   * @throws KeyManagerException Thrown if the KeyInfo subelement generation failed
   */
  public Element getKeyInfo() throws KeyManagerException
  {
      // i is declared outside the try, so the catch block can report which provider failed.
      Element keyInfoElem;
      int     i = 0;
    
      try
      {
        // Create the keyProvider element itself    
        keyInfoElem = 
          signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                           IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                           "KeyInfo");
        
        // Attributes are not DOM child nodes, so the Id alone does not stop the null return at the
        // end.
        if (id_ != null)
          keyInfoElem.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                                     "Id", 
                                     id_);
      
        // Subelements are appended in provider order, and within a provider in array order.
        for (i = 0; i < keyProviders_.size(); i++)
        {
          // Call keyProvider to create subelements
          Element[] keyInfoSubElems = 
          ((KeyProviderInterface)keyProviders_.get(i)).getKeyInfoSubelements();
      
          // Insert the subelements 
          for (int j = 0; j < keyInfoSubElems.length; j++)
            keyInfoElem.appendChild(keyInfoSubElems[j]);
        }
      }
      catch (KeyProviderException e)
      {
        // The provider number in the message is one-based: the first provider is reported as 1.
        throw new KeyManagerException("KeyManager.05", new Object[]{new Integer(i+1)}, e);
      }
      
      // Return the keyInfo element only if we have created 
      // any subelements ...
      if (keyInfoElem.getChildNodes().getLength() == 0)
        return null;
      else  
        return keyInfoElem;
  }


  /**
   * Set the KeyInfo element.
   * @param keyInfo The DOM element to be verified.
   * @throws KeyManagerException Thrown if the KeyInfo subelement generation failed
   */
  public void setKeyInfo(Element keyInfo)
                   throws KeyManagerException
  {
    try
    {
      // Get Id attribute
      id_ = keyInfo.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, 
                                   "Id");
      // getAttributeNS returns "" when the attribute is absent, so "" is mapped to null to match
      // getId's contract.
      if ("".equals(id_))
        id_ = null;
      
      int i = 1;
      // Names are read as Subelement.01, Subelement.02 and so on until the first absent key. A gap
      // in the numbering hides every entry after it.
      String subelementName = getSubelementName(i);
        
      while (subelementName != null)
      {
        // Each property value has the form namespaceURI:localName. The split is at the last colon,
        // because the namespace URI itself contains colons. A value with no colon makes substring
        // throw, and that is reported as KeyManager.02.
        String nsUri   = subelementName.substring(0, subelementName.lastIndexOf(':'));
        String tagname = subelementName.substring(subelementName.lastIndexOf(':') + 1);
        
        Element subelement = DOMUtils.getChildElementByTagNameNS(keyInfo, nsUri, 
                                                                 tagname, 1);
        if (subelement != null)
        {
          // The subelement's name is used again as a key, this time mapping it to a provider class
          // name.
          String keyProviderClass = IXSILInit.getKeyManagerProperty(subelementName);
          
          if (keyProviderClass == null)
            throw new KeyManagerException("KeyManager.01", 
                                          new Object[]{subelementName});
            
          // Now create a keyProvider object for each new subelement 
          // and set the data
          Vector keyInfoSubelements = new Vector();
          
          // Look for multiple subelements 
          int k = 2;
          // Collects every KeyInfo child with this name, at positions 1, 2, 3 and so on. All of
          // them go to a single provider.
          do
          {
            keyInfoSubelements.add(subelement);
            subelement = DOMUtils.getChildElementByTagNameNS(keyInfo, nsUri, 
                                  tagname, k);
            k++;
          } while (subelement != null);
          
          // The provider class needs a public no-argument constructor. Reflection failures are
          // reported as KeyManager.02.
          KeyProviderInterface keyProvider = 
          (KeyProviderInterface)Class.forName(keyProviderClass).newInstance();
            
          Element[] keyInfoSubElements = new Element[keyInfoSubelements.size()];
          for (int j = 0; j < keyInfoSubelements.size(); j++)
            keyInfoSubElements[j] = (Element)keyInfoSubelements.get(j);
          
          keyProvider.setKeyInfoSubelements(keyInfoSubElements); 
          // Providers are appended to the existing chain. Calling setKeyInfo twice adds a second
          // set.
          keyProviders_.add(keyProvider);
        }
        i++;
        subelementName = getSubelementName(i);
      }
    }
    catch (Exception e)
    {
      // KeyManagerException is rethrown as is, so KeyManager.01 is not wrapped a second time.
      if (e instanceof KeyManagerException)
        throw (KeyManagerException)e;
      else
        throw new KeyManagerException("KeyManager.02", e);
    }
  }


  /**
   * Add a key provider to the keyProvider chain.
   * @param keyProvider The key provider to be added.
   * @exception NullPointerException Thrown if <code>keyProvider</code> is <code>null</code>.
   */
  public void addKeyProvider(KeyProviderInterface keyProvider)
  {
    Utils.checkArgForNull(keyProvider, "keyProvider");
    
    keyProviders_.add(keyProvider);
  }
  
  
  /**
   * Remove a key provider from the keyProvider chain.
   * The <code>keyProvider</code> must already be in the chain.
   * @param keyProvider The key provider to be removed.
   * @exception NullPointerException Thrown if <code>keyProvider</code> is <code>null</code>.
   */
  public void removeKeyProvider(KeyProviderInterface keyProvider)
  {
    Utils.checkArgForNull(keyProvider, "keyProvider");

    // This removes the first equal entry only. A provider that is not in the chain is ignored
    // silently.
    keyProviders_.remove(keyProvider);    
  }


  /**
   * Return all contained {@link iaik.ixsil.keyinfo.KeyProviderInterface KeyProviders}.
   * @return All contained KeyProviders or <code>null</code> if none is contained.
   */
  public KeyProviderInterface[] getKeyProviders() 
  {
    // An empty chain gives null, not an empty array. Otherwise the result is a fresh array filled
    // from the chain.
    if (keyProviders_.size() == 0)
      return null;
      
    KeyProviderInterface[] keyProviders = new KeyProviderInterface[keyProviders_.size()]; 
      
    for (int i = 0; i < keyProviders_.size(); i++)
      keyProviders[i] = (KeyProviderInterface)keyProviders_.get(i);
      
    return keyProviders;
  }


  /**
   * Set the specific data for the URIResolvers these
   * KeyProviders use when resolving KeyInfo/RetrievalMethod/@URI.
   * <p>
   * Usage: Redirect all <i>KeyInfo</i> <code>URI</code>s to one central host:
   *  <code><pre>
   * ...
   * URI uri = new URI("http://central.example/default/");
   * // Redirect all URIs to &quot;http://central.example/default/&quot;
   * URIResolverParameters parameters = new URIResolverParameters(uri);
   * keyManager.setURIResolverParameters(parameters);
   * ...</pre></code>
   *</p>
   * @param uRIResolverParameters The URIResolverParameters.
   */
  public void setURIResolverParameters(URIResolverParameters uRIResolverParameters)
  {
    // A null argument is replaced by a placeholder built from file:dummy, so the field never holds
    // null after this call.
    if (uRIResolverParameters == null)
    {
      try
      {
        // Set dummy data
        uRIResolverParameters_ = new URIResolverParameters(new URI("file:dummy"));
      }
      catch (URIException e)
      {
        throw new IXSILRuntimeException("IXSILRuntime.01", e);
      }
    }
    else
      uRIResolverParameters_ = uRIResolverParameters;
  }
  
  
  /**
   * Get the name of the ix2n-th subelement the KeyProvider implemetation supports.
   * @param ix2n The number of the subelement which is needed.
   * @return The name of the subelement or <code>null</code> if there is no such subelement property.
   */
  protected String getSubelementName(int ix2n)
                   throws InitException
  {
    // The format pads to two digits. For example, 1 gives Subelement.01, 10 gives Subelement.10
    // and 100 gives Subelement.100.
    DecimalFormat formater = new DecimalFormat("00");
    String subelementName  = "Subelement." + formater.format(ix2n);
    
    return IXSILInit.getKeyManagerProperty(subelementName);
  }
}
