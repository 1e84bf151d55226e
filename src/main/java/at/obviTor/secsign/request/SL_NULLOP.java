/*
 * Answers a null operation with an empty NullOperationResponse document in the security layer 1.2
 * namespace. The constructor only loads the resource bundle used for error texts, validate accepts
 * every request, and process builds and serializes the response without reading the request.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.util.Response;
import at.obviTor.util.Log;

import iaik.ixsil.util.DOMUtilsImpl;

import java.io.ByteArrayOutputStream;
import java.util.ResourceBundle;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SL_NULLOP extends XMLRequest{
  public final static String SL_REQUEST = "SL_NULLOP";

  private Document request = null;
  private Log log = Log.getInstance();
  private ResourceBundle rb = null;

  /**
  * 
  * loads the resource bundle; the request itself is not needed
  * 
  * @param doc - request
  */
  public SL_NULLOP(Document doc) throws SigClientException {
    // The passed document is not stored, so the request field stays null.
    log.write("class SL_NULLOP: constructor:", 2);
    rb = LangRes.getInstance().getBundle();
  }

  /**
   * A null operation has nothing to validate.
   * 
   * @throws SigClientException
   */
  public void validate() throws SigClientException {
  } // end validate

  /**
   * Creates the NullOperationResponse document.
   * 
   * @return Response
   * @throws SigClientException
   */
  public Response process() throws SigClientException {
    log.write("class SL_NULLOP: process: start", 2);
    try{
      Document doc = new org.apache.xerces.dom.DocumentImpl();
      // Namespace and sl12 prefix are fixed, whatever the protocol version.
      String nsURI = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
      
      Element el0 = doc.createElementNS(nsURI, "sl12:NullOperationResponse"); // root element
      // The explicit xmlns attribute makes the serializer write the namespace declaration on the
      // root element.
      Attr attr = doc.createAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:sl12"); 
      attr.setNodeValue(nsURI);
      el0.setAttributeNode(attr);
      doc.appendChild(el0);
    
      ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
      // Serialization exceptions are ignored, so the response carries whatever bytes were written,
      // possibly none.
      try{
        DOMUtilsImpl du = new DOMUtilsImpl();
        du.serializeDocument(doc, streamOut);
      }catch(Exception e){};
      
      Response response = new Response();
      response.setResponse(streamOut.toByteArray());
      response.setMessage("");
      log.write("class SL_NULLOP: process: end", 2);
      return response;
    }catch(Exception e){
      log.write("class SL_NULLOP: process: Exception:" + e.getMessage(), 0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(this.getProtocolVersion()), "unexpected error:" + e.getMessage(),rb.getString("SLMsg_10") + e.getMessage());
    }
  }

}// end class SL_NULLOP
