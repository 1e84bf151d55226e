/*
 * Answers an SL_CHR request by hashing the content of each HashInfo element in the request,
 * showing the results to the user and returning an sl:CreateHashResponse. The caller must run
 * validate first, because it selects the HashInfo elements by XPath and fills the HashInfo_12
 * array that process and createResponse both read. process attaches a reference resolver where
 * content is given only by reference, digests each content with SHA-1 and stores the hash back on
 * its HashInfo_12. It then gathers all entries into one container for the hash viewer, and only if
 * the viewer returns 0 does createResponse build and serialize the response document.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.HashAttribute;
import at.obviTor.secsign.util.RefResolver_11;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.viewer.HashDataContainer;
import at.obviTor.secsign.viewer.HashViewer;
import at.obviTor.util.Log;

import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Interface for the SL request SL_CHR.
 */
public class SL_CHR_12 extends XMLRequest {
	
	// this SL request as string (SL_CHR)
	public static final String SL_REQUEST = "SL_CHR";

	private Log log;
	
	/**
	 * Document-Object of the Request-XMl.
	 */
	private Document request=null;

	/**
	 * NodeList of the request HashInfo-elements.
	 */
	private NodeList nl_hashinfos=null;
	
	/**
	 * array of HashInfo-objects.
	 */
	private HashInfo_12 [] hashinfos_12=null;

	private Vector vHashValues = null;
	
	/**
	 * Locale bundle for the user-facing error messages and the viewer row labels; it is loaded
	 * once in the constructor and used by validate and process.
	 */
	private ResourceBundle rb;
	
	/**
	 * Initializes the SL_CHR_Interface with the given Request-XML.
	 * 
	 * @param request Document-Object of the Request-XML.
	 * @exception SigClientException initialization failed.
	 */
	public SL_CHR_12 (Document request) throws SigClientException {

		log = Log.getInstance();
		log.write("class SL_CHR_12: constructor: start", 2);

		// The document is only stored here, so a malformed request fails in validate rather than
		// at construction.
		this.request = request;

		rb = LangRes.getInstance().getBundle();

		log.write("class SL_CHR_12: constructor: end", 2);
	}
	
	
	/**
	 * Validates the request.
	 * 
	 * @exception SigClientException an error occured during reading the request-parameters.
	 */
	public void validate() throws SigClientException {
		
		log.write("class SL_CHR_12: validate: start", 2);
		
		try {
			log.write("class SL_CHR_12: validate: get HashInfo", 2);
			// get HashInfo-Nodes using XPath
			XPathUtilsInterface xpath=XPathUtilsInterface.getInstance();
			// The prefix xyz is bound to the SL 1.2 namespace only for this query, so HashInfo
			// elements match by namespace whatever prefix the request itself uses; the // axis
			// finds them at any depth.
			xpath.setupContext("//xyz:HashInfo",
							   this.request.getDocumentElement(),
							   "xyz http://www.buergerkarte.at/namespaces/securitylayer/1.2#",
							   null);
			this.nl_hashinfos=xpath.selectNodeSet(this.request.getDocumentElement());
			if (this.nl_hashinfos==null) {
				log.write("class SL_CXSR_11: validate: HashInfo missing", 2);
				throw new Exception("HashInfo missing");
			}
			// An empty node set gives a zero-length array, so process then shows an empty viewer
			// and returns a response with no HashInfo.
			this.hashinfos_12 = getHashInfos(this.nl_hashinfos);
		}
		catch (SigClientException sce) {
			// Rethrown unchanged so that codes raised while building the HashInfo_12 objects are
			// not replaced by the generic validation code below.
			throw sce;
		}		
		catch (Exception e) {
			// The message is built by string concatenation, so an exception with no message adds
			// the word null to the log, the error text and the user text.
			log.write("class SL_CHR_12: validate: Exception:" + e.getMessage(), 0);
			throw new SigClientException(
				ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(3),
				"an error occured during reading the request parameters, error:" + e.getMessage(),
				rb.getString("SLMsg_120") + e.getMessage());
		}
}
	
	
	/**
	 * Calculates the hashvalue of each HashInfo, shows them in the hash viewer
	 * and creates the response.
	 * 
	 * @return Response containing the CreateHashResponse
	 * @throws SigClientException user has canceled viewer or an error occured
	 */
	public Response process() throws SigClientException {
		
		Response response=null;
		
		log.write("class SL_CHR_12: process: start", 2);
		
		// extract HashData and HashInfo, calculate hash-values
		log.write("class SL_CHR_12: process: calculate " + this.hashinfos_12.length + " HashInfos",
						2);
		
		
//		 add each hashinfo
		HashDataContainer hashdatacontainer = new HashDataContainer();

		for (int i=0;i<hashinfos_12.length;i++) {
		
			log.write("class SL_CHR_12: process: before calculate Hash: " + this.hashinfos_12[i].sFriendlyName, 2);
			
			/*
			 * If no content available, set a resolver so the referenced
			 * content can be resolved
			 */
			
			try {
				// A failure in this check or while creating the resolver is only logged;
				// processing moves on to the hash step, whose handler turns any exception from
				// reading the content into an unknown-error SigClientException that stops the
				// whole request.
				if ( !this.hashinfos_12[i].hashData.content.hasContent() ) {
					/* try to resolve */
					if ( this.hashinfos_12[i].hashData.content.hasReferenceAttribute() ) {
						log.write("class SL_CHR_12: process: Content Attribute available - set Resolver", 2);

						RefResolver_11 resolver = new RefResolver_11();
						this.hashinfos_12[i].hashData.content.setRefResolver(resolver);
					} else {
						log.write("class SL_CHR_12: process: No Content or Reference available!", 0);
					}
				} else {
					log.write("class SL_CHR_12: process: Content available", 0);
				}
			}
			catch (Exception e) {
				log.write("class SL_CHR_12: process: Error by Resolving: " + e.getMessage(), 0);
			}
				
			
			try {
				// calculate hash
				MessageDigest sha1=java.security.MessageDigest.getInstance("SHA-1");
				sha1.update(this.hashinfos_12[i].hashData.content.getByteContent());
				byte [] hash=sha1.digest();
				this.hashinfos_12[i].setHash(hash);
			}
			catch (Exception nsae) {
				log.write("class SL_CHR_12: process: error calculate Hash: " + nsae.getMessage(), 0);
				throw new SigClientException(
					ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(3),
					"unexpected error:" + nsae.getMessage(),
					rb.getString("SLMsg_10") +
					nsae.getMessage());
			}
			
			log.write("class SL_CHR_12: process: after calculate Hash", 2);
			
			log.write("class SL_CHR_12: process: before get HashViewerData", 2);			
			
			// Builds three labelled rows for this entry in the viewer: the algorithm named in the
			// request, the base64 hash just computed and the friendly name.
			Vector vHash = new Vector();
			vHash.addElement( new HashAttribute(
								1 , 
								rb.getString("SLMsg_150"),
								this.hashinfos_12[i].sSupportedAlgo));
			vHash.addElement( new HashAttribute(
								2 , 
								rb.getString("SLMsg_160"),
								this.hashinfos_12[i].getHash_b64()));
			vHash.addElement( new HashAttribute(
								3 , 
								rb.getString("SLMsg_170"),
								this.hashinfos_12[i].sFriendlyName));
			
			
			// The content is read again with getByteContent and handed to the viewer together with
			// the request's MIME type and the rows built above.
			hashdatacontainer.addHashData(
				this.hashinfos_12[i].hashData.content.getByteContent(),
				this.hashinfos_12[i].hashData.sMimeType,
				"",
				vHash);	
			log.write("class SL_CHR_12: process: after get HashViewerData", 2);			
		}
		
		GlobalContext gc = GlobalContext.getInstance();
		HashViewer hv = new HashViewer(gc.getParentWindow());
		int display_res = 0;
		
		try {
			
			// Any nonzero result is treated as cancellation and raises the viewer-canceled error,
			// so no response is built in that case.
			display_res = hv.display(hashdatacontainer);
			
			if (display_res != 0) {
				log.write("class SL_CHR_12: process: Hash-Viewer canceled by user", 2);
				throw new SigClientException(
						ErrorCodes.get_ERR_USER_VIEWER_CANCELED(3),
						"hash viewer canceled by user",
						rb.getString("SLMsg_180"));
			}
						
			
			response = new Response();
			response.setResponse(createResponse());
			response.setMessage("");
			
			log.write("class SL_CHR_12: process: end", 2);
			
			return response;

		}
		catch (SigClientException se) {
			// Rethrown as is so the cancel code is not replaced by the generic unknown-error code
			// below.
			throw se;
		}
		catch (Exception e) {
			log.write("class SL_CHR_12: process: Exception:" + e.getMessage(), 0);
			throw new SigClientException(
				ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(3),
				"unexpected error:" + e.getMessage(),
				rb.getString("SLMsg_10") +
				e.getMessage());
		}
	}
	
	
	/**
	 * Builds one sl:HashInfo per entry, in request order, holding an optional copy of HashData,
	 * the HashAlgorithm, an optional FriendlyName and the base64 HashValue.
	 */
	private byte[] createResponse() throws SigClientException {
		log.write("class SL_CHR_12: createResponse: start", 2);

		Document doc = new DocumentImpl();
		Element elemCreateHashResponse=doc.createElementNS("http://www.buergerkarte.at/namespaces/securitylayer/1.2#",
														   "sl:CreateHashResponse");
		// The xmlns:sl declaration is set explicitly on the root so the serialized output binds
		// the sl prefix used by every element created below.
		Attr xmlns=doc.createAttributeNS("http://www.w3.org/2000/xmlns/",
									  "xmlns:sl");
		xmlns.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/1.2#");
		elemCreateHashResponse.setAttributeNode(xmlns);

		doc.appendChild(elemCreateHashResponse);
		for (int i=0;i<this.hashinfos_12.length;i++) {
			Element elemHashInfo=doc.createElementNS("http://www.buergerkarte.at/namespaces/securitylayer/1.2#",
													 "sl:HashInfo");
			elemCreateHashResponse.appendChild(elemHashInfo);

			if (this.hashinfos_12[i].bRespondHashData) {
				// importNode makes a deep copy owned by the response document; the request's own
				// node belongs to another document and cannot be appended directly.
				Element hashData=(Element)doc.importNode(this.hashinfos_12[i].eHashData, true);
				String prefix=hashData.getPrefix();
				// The test ignores case, so a prefix written as SL or Sl also skips the extra
				// declaration.
				if (prefix == null || !prefix.equalsIgnoreCase("sl")) {
					// check out if prefix is correct or if namespace must be defined
					Attr xmlns_hashdata=doc.createAttributeNS("http://www.w3.org/2000/xmlns/",
																prefix == null ? "xmlns" : "xmlns:" + prefix);
					// Any prefix other than sl, or the default namespace, is declared on the copied
					// element and bound to the SL 1.2 namespace.
					xmlns_hashdata.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/1.2#");
					hashData.setAttributeNode(xmlns_hashdata);
				}
				elemHashInfo.appendChild(hashData);
			}

			Element elemHashAlgorithm=this.hashinfos_12[i].eHashAlgorithm;
			// The prefix is changed on the request's own element before it is copied, so the
			// request document is altered as well as the response.
			elemHashAlgorithm.setPrefix("sl");
			elemHashInfo.appendChild((Element)doc.importNode(elemHashAlgorithm, true));
			
			// FriendlyName appears only when the request had that element, and its text comes from
			// sFriendlyName rather than from a copy of the element.
			if (this.hashinfos_12[i].eFriendlyName != null) {
				Element elem_friendlyname=doc.createElementNS("http://www.buergerkarte.at/namespaces/securitylayer/1.2#",
										  "sl:FriendlyName");
				elem_friendlyname.appendChild(doc.createTextNode(this.hashinfos_12[i].sFriendlyName));
				elemHashInfo.appendChild(elem_friendlyname);
			}
			
			Element elemHashValue=doc.createElementNS("http://www.buergerkarte.at/namespaces/securitylayer/1.2#",
													  "sl:HashValue");
			// This is the same base64 value that was shown to the user in the viewer.
			elemHashValue.appendChild(doc.createTextNode(this.hashinfos_12[i].getHash_b64()));
			elemHashInfo.appendChild(elemHashValue);
		}
		ByteArrayOutputStream bas=new ByteArrayOutputStream();
		try {
			DOMUtilsImpl dutils=new DOMUtilsImpl();
			DOMUtilsImpl.serializeDocument(doc, bas);
		}
		catch (Exception e) {}
		log.write("class SL_CHR_12: createResponse: end", 2);
		return bas.toByteArray();
	}
	
	/**
	 * Wraps each selected node, in document order, as a HashInfo_12; any exception from that
	 * constructor propagates to the handlers in validate.
	 */
	private HashInfo_12 [] getHashInfos(NodeList nl_hashinfos) throws Exception {
		log.write("class SL_CHR_12: getHashInfos: start", 2);
		HashInfo_12 [] hashinfos_s=new HashInfo_12[nl_hashinfos.getLength()];
		for (int i=0;i<nl_hashinfos.getLength();i++)
			hashinfos_s[i]=new HashInfo_12((Element)nl_hashinfos.item(i));
		log.write("class SL_CHR_12: getHashInfos: end", 2);
		return hashinfos_s;
	}
}
