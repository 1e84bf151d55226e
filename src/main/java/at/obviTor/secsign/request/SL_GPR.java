/*
 * Answers a GetProperties request with a fixed, unnamespaced GetPropertiesResponse document and
 * ignores the request's content. validate does nothing, so process can be called directly. process
 * serializes the document built by createResponse into a Response with an empty message and wraps
 * any exception in an unknown-error SigClientException.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.secsign.util.Response;
import at.obviTor.util.Log;

import iaik.ixsil.util.DOMUtilsImpl;

import java.io.ByteArrayOutputStream;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface for the SL request  using XML-request Document-object.
 */
public class SL_GPR extends XMLRequest {
	
	// this SL request as string (SL_GPR)
	public static final String SL_REQUEST = "SL_GPR";
	
	/**
	 * The Request-XML as Document-Object.
	 */
	private Document request;
	
	/**
	 * Log instance for debug and error messages.
	 */
	private Log log;
	
	/**
	 * Creates a SLXMLRequestInterface using the given request.
	 * 
	 * @param request Request-XML as Document-Object.
	 */
	public SL_GPR (Document request) {
		this.log = Log.getInstance();
		this.log.write("class SL_GPR: constructor:", 2);
		this.request = request;
	}

	
	/**
	 * Nothing to validate.
	 * 
	 * @exception SigClientException will never occur.
	 */
	public void validate() throws SigClientException {

	}

	
	/**
	 * Returns the GetProperties-Response.
	 * 
	 * @return Response containing the GetProperties-Response-XML.
	 */
	public Response process() throws SigClientException {
		
		Response response = null;
		
		this.log.write("class SL_GPR: process: start", 2);
		
		try {
			response = new Response();
			response.setResponse(createResponse());
			response.setMessage("");
			this.log.write("class SL_GPR: process: end", 2);
			return response;
		}
		catch (Exception e) {
			this.log.write("class SL_GPR: process: Exception:" + e.getMessage(), 0);
			// The message is built by string concatenation, so an exception with no message adds
			// the word null to both the log text and the user text.
			throw new SigClientException(
				ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(1),
				"unexpected error:" + e.getMessage(),
				"Ein unerwarteter Fehler ist aufgetreten. Die Verarbeitung wurde abgebrochen. Fehler:" +
				e.getMessage());
		}
	}

	
	/**
	 * Creates the GetProperties-Response.
	 * 
	 * @return Byte-Array containing the GetProperties-Response.
	 */
	private byte[] createResponse() {
		
		this.log.write("class SL_GPR: createResponse: start", 2);
		
		Document doc = new DocumentImpl();
		// All elements are created first and then appended in the final output order: three viewer
		// media types, the signature transform, two keybox identifiers, the binding and the
		// version.
		Element elemGetPropertiesResponse = doc.createElement("GetPropertiesResponse");
		Element elemViewerMediaTypeText = doc.createElement("ViewerMediaType");
		Element elemViewerMediaTypeXML = doc.createElement("ViewerMediaType");
		Element elemViewerMediaTypeHTML = doc.createElement("ViewerMediaType");
		Element elemXMLSignatureTransform = doc.createElement("XMLSignatureTransform");
		Element elemKeyboxIdentifierSafe = doc.createElement("KeyboxIdentifier");
		Element elemKeyboxIdentifierNormal = doc.createElement("KeyboxIdentifier");
		Element elemBinding = doc.createElement("Binding");
		Element elemVersion = doc.createElement("Version");
		
		doc.appendChild(elemGetPropertiesResponse);
		elemGetPropertiesResponse.appendChild(elemViewerMediaTypeText);
		elemGetPropertiesResponse.appendChild(elemViewerMediaTypeXML);
		elemGetPropertiesResponse.appendChild(elemViewerMediaTypeHTML);
		elemGetPropertiesResponse.appendChild(elemXMLSignatureTransform);
		elemGetPropertiesResponse.appendChild(elemKeyboxIdentifierSafe);
		elemGetPropertiesResponse.appendChild(elemKeyboxIdentifierNormal);
		elemGetPropertiesResponse.appendChild(elemBinding);
		elemGetPropertiesResponse.appendChild(elemVersion);
		
		// Appending a node that is already a child moves it to the end; the second pass repeats
		// the first pass's order, so the children keep that order and only gain their content
		// here.
		elemGetPropertiesResponse.appendChild(elemViewerMediaTypeText);
		elemViewerMediaTypeText.appendChild(doc.createTextNode("text/plain"));
		
		elemGetPropertiesResponse.appendChild(elemViewerMediaTypeXML);
		elemViewerMediaTypeXML.appendChild(doc.createTextNode("text/xml"));
		
		elemGetPropertiesResponse.appendChild(elemViewerMediaTypeHTML);
		elemViewerMediaTypeHTML.appendChild(doc.createTextNode("text/html"));
		
		elemGetPropertiesResponse.appendChild(elemXMLSignatureTransform);
		elemXMLSignatureTransform.appendChild(doc.createTextNode("http://www.w3.org/TR/1999/REC-xslt-19991116"));
		
		elemGetPropertiesResponse.appendChild(elemKeyboxIdentifierSafe);
		elemKeyboxIdentifierSafe.appendChild(doc.createTextNode("safe"));
		
		elemGetPropertiesResponse.appendChild(elemKeyboxIdentifierNormal);
		elemKeyboxIdentifierNormal.appendChild(doc.createTextNode("normal"));
		
		// The binding carries its values as the Identifier and Port attributes rather than as text
		// content.
		elemGetPropertiesResponse.appendChild(elemBinding);
		elemBinding.setAttribute("Identifier", "HTTP");
		elemBinding.setAttribute("Port", "20000");
		
		elemGetPropertiesResponse.appendChild(elemVersion);
		elemVersion.appendChild(doc.createTextNode("1.0"));
		
		
		// Serialization writes into memory, and the resulting byte array becomes the body of the
		// Response set in process.
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		
		try{
			DOMUtilsImpl dutils = new DOMUtilsImpl();
			DOMUtilsImpl.serializeDocument(doc, bas);
		}
		catch (Exception e) {
		}
		this.log.write("class SL_GPR: createResponse: end", 2);
		return bas.toByteArray();
	}
}
