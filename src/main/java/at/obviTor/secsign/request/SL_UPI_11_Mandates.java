/*
 * Handles an InfoboxUpdate request that writes one mandate into the Mandates infobox. validate()
 * pulls the mandate key and content out of the request DOM and stores them in fields. process()
 * then asks the user for permission, and on consent createResponse() writes the mandate and builds
 * an empty InfoboxUpdateResponse. validate() must run before process(), because the write uses the
 * fields that validate() fills. Every failure reaches the caller as a SigClientException carrying
 * an error code and German user text.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.infobox.Mandates;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.InfoDialog;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.JUtil;

import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.DOMUtilsImpl;

import java.io.ByteArrayOutputStream;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles an InfoboxUpdate request that writes a mandate
 * into the Mandates infobox.
 */
public class SL_UPI_11_Mandates extends XMLRequest {
  public static final String SL_REQUEST = "SL_UPI_11_Mandates"; 
  
  private final int UPDATE_VALUE = 1;
  /**
   * Mandate bytes set by validate(): either the UTF-8 encoding of XMLContent's character data or
   * the serialized form of its first child element.
   */
  private byte[] btContent;
  /**
   * Taken from the Key attribute of the UpdateValue element; standard DOM getAttribute yields an
   * empty string, not null, when the attribute is absent.
   */
  private String sKey;
 
  private Log log = null; 
  private Document request = null;
  private Splash splashWindow = null;
  
  /** 
   * Creates the request handler.
   * @throws SigClientException
   */
  public SL_UPI_11_Mandates(Document request, Splash splashWindow) throws SigClientException {
    log = Log.getInstance();
    log.write("class SL_UPI_11_Mandates: constructor: start", 2);
    
    this.request = request;
    this.splashWindow = splashWindow;
    
    log.write("class SL_UPI_11_Mandates: constructor: end", 2);
  }

  /**
   * This method processes the request. Errors are indicated through an
   * SigClientException.
   * @return Response the response-document.
   * @exception SigClientException if the user cancels or processing fails.
   */
  public Response process() throws SigClientException {
    log.write("class SL_UPI_11_Mandates: process: start", 2);
    // 1. ask the user whether mandates may be written
    GlobalContext context = GlobalContext.getInstance();
    // The native window handle is looked up by this exact title further down, so the dialog title
    // and the lookup must stay identical.
    String sWindowTitle = "Vollmachten schreiben";
    String sDecissionWindowText = "";
    
    sDecissionWindowText = 
      "<html><center>" +
      "Eine Anwendung versucht Vollmachten zu schreiben." + "</center>" + 
      "<center>" + "Soll dieser Vorgang erlaubt werden?" + "</center></html>";
    
    InfoDialog waitingForAnswerDialog = new InfoDialog(context.getParentWindow(), 
        sWindowTitle, 
        sDecissionWindowText, 
        11);
    
    // The loop below polls the dialog's button state, so the answer is read there rather than from
    // this call.
    waitingForAnswerDialog.show();
    
    // A handle of 0 means no native window matched the title; the loop then just waits without
    // forcing the window on top.
    int hWnd = JUtil.getHwnd(sWindowTitle);
    // Busy-waits in 10 ms steps until either button is pressed, re-applying always-on-top on each
    // pass so the prompt stays visible; any exception in a pass is ignored and polling continues.
    while (!waitingForAnswerDialog.okPressed() && !waitingForAnswerDialog.cancelPressed()){
    	try{
 	        // set this Window allways on Top
 	        if (hWnd != 0){
 	          JUtil.setWindowAlwaysOnTop(hWnd, true);
 	        }
 	        Thread.currentThread().sleep(10);
 	      } catch (Exception e) {}
    }
    
    waitingForAnswerDialog.dispose();
    
    // Cancel aborts with a user-cancel error before anything is written; otherwise OK was pressed
    // and the mandate is written.
    if (waitingForAnswerDialog.cancelPressed()) {
        throw new SigClientException(ErrorCodes.get_ERR_USER_COMMAND_CANCEL(getProtocolVersion()),
          "mandates update operation canceled by user", 
          "Das Schreiben von Vollmachten wurde vom Benutzer abgelehnt.");
    }
  
    // A SigClientException from createResponse is rethrown unchanged so its specific code
    // survives; any other exception becomes an unknown core error.
    try {
      Response response = new Response();
      response.setResponse(createResponse());
      response.setMessage("");
      
      log.write("class SL_UPI_11_Mandates: process: end", 2);
      return response;
    } catch (SigClientException sce) {
      throw sce;
    } catch (Exception e) {
      log.write("class SL_UPI_11_Mandates: process: Exception:" + e.getMessage(), 0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()), 
          "unexpected error:" + e.getMessage(), 
          "Ein unerwarteter Fehler ist aufgetreten. Die Verarbeitung wurde abgebrochen. Fehler:" + e.getMessage());
    }
  }

  /**
   * Validates the request parameters and reads the key and
   * content of the mandate to be written.
   * @throws SigClientException if the request is invalid.
   */
  public void validate() throws SigClientException {
    log.write("class SL_UPI_11_Mandates: validate: start", 2);
    
    Element element = null;
    String sProtocolVersion = "";
    String sValue = "";
    Element xmlContentElement = null;
    
    try {
      // Protocol version 2 maps to the sl10 prefix, any other version to sl12; createResponse uses
      // the same mapping for the response namespace.
      sProtocolVersion = (getProtocolVersion() == 2) ? "sl10" : "sl12";
      // get 'file'-identifier
      element = XMLUtils.getElement("//", 
                                    "InfoboxIdentifier", 
                                    this.request, 
                                    sProtocolVersion);
      // A missing InfoboxIdentifier gives a null element here; the resulting exception is caught
      // below and reported as a request validation error.
      sValue = element.getFirstChild().getNodeValue();
      // infobox type is implicit here
      
      element = XMLUtils.getElement("//", 
      																"BinaryFileParameters", 
            														this.request, 
            														sProtocolVersion);
      // The infobox must be an associative array, so the presence of binary-file parameters is
      // rejected as an unknown infobox type.
      if (element != null) {
      	log.write("class SL_UPI_11_Mandates: validate: wrong Parameter (BinaryFileParameter) found.", 0);
        throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_INFOBOX_TYPE(getProtocolVersion()), 
          "an error occured during reading Mandates - BinaryFileParameter found.", 
          "Während der Prüfung der Anfrage ist ein Fehler aufgetreten. Die Vearbeitung wurde abgebrochen.");      	
      }
      
      element = XMLUtils.getElement("//", 
          																		"AssocArrayParameters", 
          																		this.request, 
          																		sProtocolVersion);
      if (element == null) {
        log.write("class SL_UPI_11_Mandates: validate: no AssocArrayParameter found.", 0);
        throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()), 
          "an error occured during reading AssocArrayParameter-Element.", 
          "Während der Prüfung der Anfrage ist ein Fehler aufgetreten. Die Vearbeitung wurde abgebrochen.");      		
      }
      // Only the first child element of AssocArrayParameters decides the operation; any later
      // siblings are not examined.
      Element childElement = (Element)XMLUtils.getFirstElementNode(element);
      boolean bUpdateKey = false;
      // Traced cases: UpdateValue is accepted; UpdateKey or DeletePair give a not-supported error;
      // any other element, or none at all, gives a validation error.
      if (childElement == null || !childElement.getLocalName().equals("UpdateValue")) {
        if (childElement == null || (!childElement.getLocalName().equals("UpdateKey") && 
                      									!childElement.getLocalName().equals("DeletePair"))){
          log.write("class SL_UPI_11_Mandates: validate: no valid Update-operation found.", 0);
          throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()), 
            "an error occured during reading Update-operation.", 
            "Während der Prüfung der Anfrage ist ein Fehler aufgetreten. Die Vearbeitung wurde abgebrochen.");      	
          
        } else {
          // UpdateKey and DeletePair are not supported for Mandate infoboxes
          log.write("class SL_UPI_11_Mandates: validate: no valid AssocArrayParameter found.", 0);
          throw new SigClientException(ErrorCodes.get_ERR_REQUEST_NOT_SUPPORTED(getProtocolVersion()), 
            "an error occured during reading AssocArrayParameters. An UpdateValue element is required.", 
            "Während der Prüfung der Anfrage ist ein Fehler aufgetreten. Die Vearbeitung wurde abgebrochen.");      	
        }
      } else {
        bUpdateKey = true;
      }
      
      // Reached only when the first child is UpdateValue, so the key always comes from that
      // element.
      sKey = childElement.getAttribute("Key");

      // read XMLContent content
      xmlContentElement = XMLUtils.getElement("////", "XMLContent ", request, 
                                                        sProtocolVersion);
      // Without XMLContent there is no mandate to write, so the request fails validation.
      if (xmlContentElement == null) {
      	log.write("class SL_UPI_11_Mandates: validate: no XMLContent found.", 0);
        throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()), 
          "an error occured during reading XMLContent.", 
          "Während der Prüfung der Anfrage ist ein Fehler aufgetreten. Die Vearbeitung wurde abgebrochen.");      	
      }
      
      // Text content is stored as its UTF-8 bytes; otherwise the first child element is
      // serialized. For example, an XMLContent holding only text is stored as that text's bytes.
      if (XMLUtils.hasCharacterData(xmlContentElement)) {
        this.btContent = DOMUtils.getCharacterData(xmlContentElement).getBytes("UTF-8");
      } else {
        this.btContent = 
          XMLUtils.serializeXMLContent((Element)XMLUtils.getFirstElementNode(xmlContentElement));
      }
    } catch (SigClientException sce) {
      throw sce;
    } catch (Exception e) {
      log.write("class SL_UPI_11_Mandates: validate: Exception:" + e.getMessage(), 0);
      throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()), 
          "an error occured during reading the request parameters, error:" + e.getMessage(), 
          "Während der Prüfung der Anfrage ist ein Fehler aufgetreten. Die Vearbeitung wurde abgebrochen. Fehler:" + e.getMessage());
    }
  }
  
  /**
   * create XML Response for InfoboxUpdate Request
   * @return XML Response which should be sent to requesting client
   */
  private byte[] createResponse() throws SigClientException {
    log.write("class SL_UPI_11_Mandates: createResponse: start", 2);
    Document response = new DocumentImpl();
    ByteArrayOutputStream baos = null;
    String sProtocolVersion = "";
    
    // The mandate is written before the response is built, so a failure here stops processing
    // before any response document exists.
    try {
      // #1 put mandate into infobox
      new Mandates().putMandate(sKey, btContent);
    } catch (Exception e){
      log.write("class SL_IRR_11_Certificates: createResponse: error:" + e.getMessage(), 0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()), 
        "unexpected error:" + e.getMessage(), 
        "Ein unerwarteter Fehler ist aufgetreten. Die Verarbeitung wurde abgebrochen. Fehler:" + e.getMessage());
    }
    // #2 create the xml-document
    String sNamespace = "http://www.buergerkarte.at/namespaces/securitylayer/";
    // Version 2 appends the sl10 namespace suffix and uses the sl10 prefix; any other version
    // appends the 1.2 suffix and uses sl12.
    if (getProtocolVersion() == 2) {
      sNamespace += "20020225#";
      sProtocolVersion = "sl10";
    } else {
      sNamespace += "1.2#";
      sProtocolVersion = "sl12";
    }
    // root-element
    Element resultElement = response.createElementNS(sNamespace, sProtocolVersion + ":InfoboxUpdateResponse");
    
    // appending namespaces to root-element
    Attr nsSL = response.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + sProtocolVersion);
    nsSL.setNodeValue(sNamespace);
    resultElement.setAttributeNode(nsSL);
    
    response.appendChild(resultElement);

    // #3 serialize the xml-document to a byte-array
    baos = new ByteArrayOutputStream();
    
    // If serialization throws, the exception is discarded and whatever bytes were already written
    // to the stream are returned.
    try {
      DOMUtilsImpl domUtils = new DOMUtilsImpl();
      domUtils.serializeDocument(response, baos);
    } catch (Exception e) {}
    log.write("class SL_UPI_11_Mandates: createResponse: end", 2);
    return baos.toByteArray();
  }
}
