/*
 * Parses a HashInfo request element into plain fields. The constructor checks the RespondHashData
 * flag, copies the element into a standalone DOM document carrying its inherited namespace
 * declarations, then looks up HashAlgorithm, FriendlyName and HashData in that copy. A bad flag, a
 * missing or unsupported algorithm, or missing HashData stops construction with an exception. The
 * digest is not read from the XML; callers store it later with setHash and read it back
 * Base64-encoded through getHash_b64.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HashInfo_12 
{

	/*
	 * XML data
	 */

	public boolean bRespondHashData = true;
	public String sHashAlgorithm = "";
	public String sFriendlyName = "";
	
	public Element eHashAlgorithm = null;
	public Element eFriendlyName = null;
	public Element eHashData = null;
	public HashData_12 hashData = null;
	
  /*
   * configuration options
   */
  public String sSupportedAlgo = "http://www.w3.org/2000/09/xmldsig#sha1";
  
  /*
   * other
   */
  private byte[] btDigest = null;

  /*
   * modules
   */
  private Log log = Log.getInstance();

  /**
     * constructor
     *
     * @param p_elemHashInfo  the HashInfo element of the request
   */
  public HashInfo_12(Element p_elemHashInfo) throws UnsupportedContentTypeException, UnsupportedTransformException,
                                        Base64InvalidException,  Exception
  {
    log.write("class HashInfo_12: constructor: start",2);

	//get RespondHash attribute
    String sRespondHashData = p_elemHashInfo.getAttribute("RespondHashData");	
    // Compared ignoring case, so "TRUE" is accepted; under DOM an absent attribute reads as an
    // empty string and falls through to the exception, so the attribute is effectively mandatory.
    if (sRespondHashData.equalsIgnoreCase("true"))
	{
		bRespondHashData = true;
    }
    else if (sRespondHashData.equalsIgnoreCase("false"))
    {
    	bRespondHashData = false;
    }
    else
    {
    	throw new Exception("No valid RespondHashData-Attribute set");
    }    
    
    /*
	 * fetch namespaces from enclosing document and add them to the root-node
	 */

	Document document = new DocumentImpl();
	// A deep import copies the element but not the namespace declarations made on its ancestors in
	// the original request; the loop below re-adds them on the new root so prefixed names in the
	// copy stay bound.
	Element eRoot = (Element)document.importNode(p_elemHashInfo, true);
	
	document.appendChild(eRoot);
	
	NamespaceDeclarations[] decls = XMLUtils.getNamespaceOfElement(p_elemHashInfo);
	
	eRoot = document.getDocumentElement();
	for (int i=0; i<decls.length; i++)
	{
	  Attr newAttr = document.createAttributeNS("http://www.w3.org/2000/xmlns/", decls[i].sPrefix);
	  newAttr.setNodeValue(decls[i].sNamespace);
	  eRoot.setAttributeNode(newAttr);
	}  
	
	//get HashAlgorithm
	eHashAlgorithm = XMLUtils.getElement("//", "HashAlgorithm", document, "sl12");

	if (eHashAlgorithm != null) 
	{
		sHashAlgorithm = DOMUtils.getCharacterData(eHashAlgorithm);
        // Checked against sSupportedAlgo as it stands while the constructor runs, which is its
        // initializer value, since assigning the public field afterwards cannot affect a check
        // that has already finished.
        if (!sHashAlgorithm.equalsIgnoreCase(sSupportedAlgo))
        {
            throw new Exception("HashAlgorithm not supported!");
        }			
	}
	else
	{
		throw new Exception("No HashAlgorithm set!");
	}	

	//get FriendlyName
	eFriendlyName = XMLUtils.getElement("//", "FriendlyName", document, "sl12");

	// FriendlyName is optional; without it sFriendlyName keeps its initial value.
	if (eFriendlyName != null) 
	{
		sFriendlyName = DOMUtils.getCharacterData(eFriendlyName);		
	}
	
	//get HashData
	eHashData = XMLUtils.getElement("//", "HashData", document, "sl12");

	if (eHashData != null) 
	{
		hashData = new HashData_12(eHashData);
	}
	else
	{
		throw new Exception("No HashData set!");
	}	
	
    log.write("class HashInfo_12: constructor: end",2);
  }

  public void setHash(byte[] btDigest)
  {
  	this.btDigest = btDigest;
  }

  public String getHash_b64()
  {
  	String strDigest = null;
  	try
  	{
	  	// Any encoding failure is logged at level 0 and becomes a null result, so callers must
	  	// handle null.
	  	strDigest = new String(Utils.base64Encode(btDigest));
  	}
  	catch(Exception ex)
  	{
  		log.write("class HashInfo_12: Error Encoding btDigest: "+ex.getMessage(),0);
  	}
  	return strDigest;
  }
}
