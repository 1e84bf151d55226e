/*
 * Parses a SignatureInfo element into its optional SignatureEnvironment, its optional
 * SignatureLocation and all of its Supplement children. The element is first deep-copied into a
 * new document, and the namespace declarations reported for the original are re-declared on the
 * copy's root so that prefixed lookups still resolve. iRequestType 2 selects the sl11 prefix and
 * the 20020831 namespace; any other value selects sl12 and the 1.2 namespace. Finally the
 * environment receives a RefResolver_11 over this object, which is how the supplements become
 * available to it.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.secsign.util.RefResolver_11;
import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**********************************************************
  Will perform processing a SignatureInfo element.
 **********************************************************/
public class SignatureInfo_11
{
  /**
   * These public fields stay null when the matching element is absent; the object itself is handed
   * to RefResolver_11.
   */
  public SignatureEnvironment_11 signatureEnvironment = null;
  public SignatureLocation_11    signatureLocation = null;
  public Supplement_10[]              supplement = null;
  private Element                   signatureInfo = null;
  private Log                       log = Log.getInstance();
  //request type
  private int                       iRequestType;   

  public SignatureInfo_11(Element signatureInfo, int iRequestType) throws
                    Base64InvalidException, SigClientException, Exception
  {
    log.write("class SignatureInfo_11: constructor: start",2);
    this.iRequestType = iRequestType;
    this.signatureInfo = signatureInfo;
    Document doc = new DocumentImpl();
    // The import is deep, so the whole subtree is copied; only the namespace declarations added in
    // the loop below are put on the new root.
    doc.appendChild((Element)doc.importNode(this.signatureInfo,
                                                      true));

    NamespaceDeclarations[] nSps
          = XMLUtils.getNamespaceOfElement(signatureInfo);
    //add namespace to subtree
    Element docRoot = doc.getDocumentElement();
    Attr nSpAttr;
    for (int i = 0; i < nSps.length; i++)
    {
      // Each declaration is added as an xmlns attribute on the copy's root, with the prefix taken
      // from XMLUtils and the value being its namespace URI.
      nSpAttr = doc.createAttributeNS("http://www.w3.org/2000/xmlns/",
        nSps[i].sPrefix);
      nSpAttr.setNodeValue(nSps[i].sNamespace);
      docRoot.setAttributeNode(nSpAttr);
    }

    //get signatureEnvironment
    
    log.write("class SignatureInfo_11: constructor: before get SignatureEnvironment",2);
    // Example: iRequestType 2 looks up sl11:SignatureEnvironment, while 3 or any other value looks
    // up sl12:SignatureEnvironment.
    Element elem = XMLUtils.getElement("//", "SignatureEnvironment", doc,
                                       (iRequestType==2)?
                                        "sl11":
                                        "sl12");
    
    if (elem != null)
    {
      signatureEnvironment = new SignatureEnvironment_11(elem) ;
    }

    //get signatureLocation
    log.write("class SignatureInfo_11: constructor: before get SignatureLocation",2);
    elem = XMLUtils.getElement("//", "SignatureLocation", doc,
                                       (iRequestType==2)?
                                        "sl11":
                                        "sl12");
    if (elem != null)
    {
        signatureLocation = new SignatureLocation_11(elem);
    }



    
    //get supplement
    log.write("class SignatureInfo_11: constructor: before get Supplements",2);
    // The search runs on the original element by namespace URI, not on the copy, so the prefix the
    // sender chose does not matter.
    supplement = getSupplements(signatureInfo);
    
    //Set RefResolver to dataObject
  	if (supplement != null)
  	{
  		log.write("class SignatureInfo_11: constructor: init RefResolver_11",2);
  		RefResolver_11 refResolver = new RefResolver_11(this);
  		log.write("class SignatureInfo_11: constructor: before setRefResolver",2);
  		signatureEnvironment.setRefResolver(refResolver);
  	}
    
    
    
    log.write("class SignatureInfo_11: constructor: end",2);
  }
  
  /**
   * Collects every descendant Supplement in the request-type namespace in document order, at any
   * depth; a failing Supplement_10 aborts the whole constructor.
   */
  private Supplement_10[] getSupplements(Element signatureInfo) throws Exception
  {
    log.write("class SignatureInfo_11: getSupplements: start",2);
    Supplement_10[]  supplements = null;
    NodeList          results = signatureInfo.getElementsByTagNameNS(
                           (iRequestType==2)?
                            "http://www.buergerkarte.at/namespaces/securitylayer/20020831#":
                            "http://www.buergerkarte.at/namespaces/securitylayer/1.2#", "Supplement");
    supplements = new Supplement_10[results.getLength()];

    Element            supplement;

    for (int i = 0; i < results.getLength(); i++)
    {
      supplement = (Element)results.item(i);
      supplements[i] = new Supplement_10(supplement);
    }  
    log.write("class SignatureInfo_11: getSupplements: end",2);
    return supplements;  
  }
}
