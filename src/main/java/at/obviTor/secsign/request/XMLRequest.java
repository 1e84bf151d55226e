/*
 * Turns an incoming request, either a byte stream read with TCPIPParser or an HTTP request string,
 * into a concrete XMLRequest subclass that later has validate and process called on it. Both
 * getInstance overloads parse the request to a DOM and derive a protocol type from the root
 * element's namespace URI or Version attribute. They then check the request against the matching
 * XSD, skipping two commands, and dispatch on the root's local name to processRequest,
 * processRequestSL11 or processRequestSL12. The derived type is stored on the result. Parse,
 * validation and unknown-command failures raise SigClientException with a localized message.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.exceptions.StreamingException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.HTTPSContext;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.MyErrorHandler;
import at.obviTor.secsign.util.Parser;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.secsign.util.TCPIPParser;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Represents an command from the server or client application. Differents subclasses implementing specialized commands. 
 * The nature of the command is calculated internally and the correct command object is
 * delivered to the instance which created it.
 */
public abstract class XMLRequest {

  
  /** Path of the schema file SL.xsd. */
  private static final String XMLSIGNATURE_SCHEMA 		 = "/SL.xsd";
  /**
   * Schema paths per protocol type: SL11 for most type 2 requests, SL10 for the type 2 commands
   * routed to it in getInstance, and SL12 for types 3 and 4. Each schemaValidate method turns its
   * path into a file URI.
   */
  private static final String XMLSIGNATURE_SCHEMA_11     = "/SL11.xsd";
  private static final String XMLSIGNATURE_SCHEMA_10     = "/SL10.xsd";
  private static final String XMLSIGNATURE_SCHEMA_RACLIENT     = "/RA10.xsd";
  private static final String XMLSIGNATURE_SCHEMA_12     = "/SL12.xsd";
	/**
	 * CTOR
	 */
	public XMLRequest() {} 

  /**
   * Protocol type derived in getInstance: 1 for a root with no namespace and Version "HS_1.0", 2
   * for other requests, 3 for the 1.2 namespace and 4 for the raclient namespace. It stays 0 until
   * setRequestType runs, which happens only after the subclass constructor has returned.
   */
  private int iRequestType;
	/**
	 * validate the command 
   *
   * @exception SigClientException if the validation fails
	 */
	public abstract void validate() throws SigClientException;
	
	/**
	 * process the command 
	 * @exception SigClientException if the processing fails
	 */
	public abstract Response process() throws SigClientException;
  
	/**
	 * true if this is an RA request (class name contains "RA_")
	 */
	public boolean isRARequest() {
	  // Matches "RA_" anywhere in the fully qualified class name, package included. A subclass
	  // named SL_CXSR therefore returns false, and any class whose name contains RA_ returns true.
	  if(this.getClass().getName().indexOf("RA_") >= 0)
	    return true;
	  return false;
	}

  /**
   * Both getInstance overloads call this on the finished object, so a subclass constructor cannot
   * read the type through getProtocolVersion; those that need it receive iType as a constructor
   * argument instead.
   */
  protected void setRequestType(int iType) {	
    this.iRequestType = iType;	
  }

  /**
   * Both contexts start null and change only through the public setters, which getInstance never
   * calls, so subclass code reading them through the protected getters may see null.
   */
  private HTTPSContext httpsContextSource = null;
  private HTTPSContext httpsContextDest = null;
  /**
   * Sets the HTTPS context of the source this request was received from.
   */
  public void setHttpsContextSource(HTTPSContext ctx)
  {
    httpsContextSource = ctx;
  }

  protected HTTPSContext getHttpsContextSource()
  {
    return httpsContextSource;
  }
  public void setHttpsContextDest(HTTPSContext ctx)
  {
    httpsContextDest = ctx;
  }
  protected HTTPSContext getHttpsContextDest()
  {
    return httpsContextDest;
  }

  /**
   * Returns the numeric request type stored by setRequestType (1 to 4 after getInstance), not a
   * version string; 0 on an instance that never went through getInstance.
   */
  public int getProtocolVersion() {
    return this.iRequestType; 
  }
  
  
	/**
	 * Instantiates an appropriate XMLRequest for an byte - stream. 
	 */
	public static XMLRequest getInstance(InputStream inputstream, Splash splash) 
     throws SigClientException, StreamingException 
	{
    // Stream path: read the bytes and build a DOM, derive the type, check the schema, build the
    // subclass, then store the type on it.
    Log log = Log.getInstance();
    log.write("class XMLRequest: getInstance: start (Socket)", 2);
			//localisation support
			ResourceBundle rb = LangRes.getInstance().getBundle();
			
			// extract XMLRequest  
			Document doc = new DocumentImpl();
      
      // tc is declared outside the try so the catch block can hand the bytes read so far to the
      // StreamingException.
      TCPIPParser tc = null;
      try
      {
        tc = new TCPIPParser();
        tc.parse(inputstream);
      }
      catch(Exception e)
      {
			  // An exception whose message is exactly "Finished" counts as a normal end of input,
			  // and processing continues with the document collected so far; any other message
			  // becomes a StreamingException instead of a SigClientException.
			  if("Finished".equals(e.getMessage()))
			  {
			    log.write("class XMLRequest: getInstance: XML-stream finished", 2);
			  }
        else 
        {
			    log.write("class XMLRequest: getInstance: Exception:"+e.getMessage(), 2);
          throw new StreamingException(tc.getByteContent());
        }
      }
      try
      {
        // Building the DOM can fail even after a normal end of stream; that case is reported with
        // SLMsg_610, the same message the HTTP path uses for parse errors.
        doc = tc.getDocument();
      }catch (Exception e)
		  {
			  log.write("class XMLRequest: getInstance: parse Exception:"+e.getMessage(), 0);
			  throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(3),
                      "an error occured during parsing of the HTTP - request, error:"+e.getMessage(),
                      rb.getString("SLMsg_610"));
		  }

			Element XMLRequest = doc.getDocumentElement();
      // Type 2 is the default. For example, a root in the 1.2 namespace gives 3, the raclient
      // namespace gives 4, any other namespace gives 2, and a root with no namespace gives 1 only
      // if its Version attribute equals "HS_1.0". DOM returns an empty string for an absent
      // attribute, so that case stays 2.
      int iType = 2;
      String sNS = XMLRequest.getNamespaceURI();
      if(sNS != null)
      {
        if(sNS.equals("http://www.a-trust.at/namespaces/raclient/20030122#"))
          iType = 4;
        else
        {
          if(sNS.equals("http://www.buergerkarte.at/namespaces/securitylayer/1.2#")) // 1.2 kompatibel
            iType = 3;
          else
            iType = 2; // 1.1 kompatible
        }
      }
      else
      {
        String sVersion = XMLRequest.getAttribute("Version");
        if(sVersion != null && sVersion.equals("HS_1.0"))
          iType = 1; // old obviTor style
      }
      // The local name ignores any prefix, so "sl:CreateXMLSignatureRequest" yields
      // "CreateXMLSignatureRequest"; this one string selects both the schema variant and the
      // subclass.
      String strCommand = XMLRequest.getLocalName();
      
      // TODO - SL11 InfoboxUpdateRequest Schemavalidation 
      if(!strCommand.equals("InfoboxUpdateRequest") && !strCommand.equals("VerifyXMLSignatureRequest"))
      {
        try
        {
          // Types 3 and 4 both fall through to the final else and are checked against SL12.xsd.
          if(iType == 1)
          {
            log.write("class XMLRequest: getInstance: before schemaValidateXML", 2);
            schemaValidateXML(doc);
          }
          else if(iType == 2)  // normale SL --> Schemavalidierung
          {
            log.write("class XMLRequest: getInstance: before schemaValidateXML_SL11", 2);
            // Type 2 commands listed here are checked against the older SL10.xsd instead of
            // SL11.xsd, as on the HTTP path.
            boolean doValidate = true;
            if(strCommand.equals("CreateCMSSignatureRequest")) doValidate = false;
            if(strCommand.equals("GetPropertiesRequest")) doValidate = false;
            if(strCommand.equals("GetStatusRequest")) doValidate = false;
            if(strCommand.equals("InfoboxReadRequest")) doValidate = false;
            if(strCommand.equals("InfoboxAvailableRequest")) doValidate = false;
            if(strCommand.equals("InfoboxUpdateRequest")) doValidate = false;
            if(strCommand.equals("NullOperationRequest")) doValidate = false;
            if(doValidate)
              schemaValidateXML_SL11(doc);
            else
              schemaValidateXML_SL10(doc);
          }
          else
          {
            log.write("class XMLRequest: getInstance: before schemaValidateXML_SL12", 2);
            schemaValidateXML_SL12(doc);
          }
        }
        catch (Exception e) {
          log.write("class XMLRequest: getInstance: schema validation exception:"+e.getMessage(), 0);
          throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(3),
                      "an error occured during validation of the HTTP - request, error:"+e.getMessage(),
                      rb.getString("SLMsg_620"));
        }
      }
      XMLRequest xmlRequest = null;
      // Type 4 reaches processRequestSL12 just like type 3. The stream path passes null as the
      // header table, so signature classes built here see no HTTP headers.
      if(iType == 1)
      {
        log.write("class XMLRequest: getInstance: before process old SL-obvitor Kommando", 2);
        xmlRequest = processRequest(strCommand, doc, splash);
      }
      else  if(iType == 2) 
      {
        log.write("class XMLRequest: getInstance: before process SL 1.1 Kommando", 2);
        
        xmlRequest = processRequestSL11(strCommand, doc, splash, null, iType);
      }
      else 
      {
        log.write("class XMLRequest: getInstance: before process SL 1.2 Kommando", 2);
        xmlRequest = processRequestSL12(strCommand, doc, splash, null, iType);
      }
      // Assigned after construction, so the stored type also holds for subclasses that were not
      // given iType.
      xmlRequest.setRequestType(iType);

			return xmlRequest;
	}
	
	/**
	 * Instantiates an appropriate XMLRequest for an HTTP request. 
	 */
	public static XMLRequest getInstance(String sRequest, Splash splash) 
     throws SigClientException 
	{
	  // Delegates with a null header table, so the created command sees the same missing headers
	  // as a request read from a socket.
	  return getInstance(sRequest, splash, null);
	}

	/**
	 * Instantiates an appropriate XMLRequest for an HTTP request. 
	 * @param headerEntries is the Hashtable with the needed params
	 */
	public static XMLRequest getInstance(String sRequest, Splash splash, Hashtable headerEntries) 
     throws SigClientException 
	{
    Log log = Log.getInstance();
    log.write("class XMLRequest: getInstance: start (HTTP)", 2);
    log.write("class XMLRequest: getInstance: Request:"+sRequest, 2);

		 //localisation support
		ResourceBundle rb = LangRes.getInstance().getBundle();
			
		// extract XMLRequest    
		Document doc = new DocumentImpl();
    
    log.write("class XMLRequest: getInstance: create parser", 2);
	  // The DummyEntityResolver is attached before parse so that it governs external entity
	  // lookups for this request; the schema check later uses a separate parser with MyResolver.
	  Parser parser = new Parser(false, null);
    parser.setExternalResolver(new DummyEntityResolver());
		
		try
		{
      log.write("class XMLRequest: getInstance: parse request", 2);
			// On a parse error no partial document is used; the exception text is copied into the
			// SigClientException together with SLMsg_610.
			parser.parse(sRequest);
		}
		catch (Exception e)
		{
			log.write("class XMLRequest: getInstance: parse Exception:"+e.getMessage(), 0);
			throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(3),
                "an error occured during parsing of the HTTP - request, error:"+e.getMessage(),
                rb.getString("SLMsg_610"));
		}
		doc = parser.getDocument();

  Element XMLRequest = doc.getDocumentElement();
  // Version nach Namespace bzw. Version-Attribut bestimmen
  int iType = 2;
  String sNS = XMLRequest.getNamespaceURI();
  if(sNS != null)
  {
    if(sNS.equals("http://www.a-trust.at/namespaces/raclient/20030122#"))
      iType = 4;
    else
    {
      if(sNS.equals("http://www.buergerkarte.at/namespaces/securitylayer/1.2#")) // 1.2 kompatibel
        iType = 3;
      else
        iType = 2; // 1.1 kompatible
    }
  }
  else
  {
    String sVersion = XMLRequest.getAttribute("Version");
    if(sVersion != null && sVersion.equals("HS_1.0"))
      iType = 1; // old obviTor style
  }
    
  String strCommand = XMLRequest.getLocalName();
  // TODO - SL11 InfoboxUpdateRequest Schemavalidation 
  if(!strCommand.equals("InfoboxUpdateRequest") && !strCommand.equals("VerifyXMLSignatureRequest"))
  {
  		try
  		{
          if(iType == 1)
          {
            log.write("class XMLRequest: getInstance: before schemaValidateXML", 2);
            schemaValidateXML(doc);
          }
          else if(iType == 2)  // normale SL --> Schemavalidierung
          {
            log.write("class XMLRequest: getInstance: before schemaValidateXML_SL11", 2);
            // A false doValidate does not switch checking off; it replaces SL11.xsd with SL10.xsd
            // for these command names.
            boolean doValidate = true;
            if(strCommand.equals("CreateCMSSignatureRequest")) doValidate = false;
            if(strCommand.equals("GetPropertiesRequest")) doValidate = false;
            if(strCommand.equals("GetStatusRequest")) doValidate = false;
            if(strCommand.equals("InfoboxReadRequest")) doValidate = false;
            if(strCommand.equals("InfoboxAvailableRequest")) doValidate = false;
            if(strCommand.equals("InfoboxUpdateRequest")) doValidate = false;
            if(strCommand.equals("NullOperationRequest")) doValidate = false;
            if(doValidate)
              schemaValidateXML_SL11(doc);
            else
              schemaValidateXML_SL10(doc);
          }
          else
          {
            log.write("class XMLRequest: getInstance: before schemaValidateXML_SL12", 2);
            schemaValidateXML_SL12(doc);
          }
          // Logged only when the chosen validator returned without throwing.
          log.write("class XMLRequest: getInstance: after schema validation", 2);
  		}
  		catch (Exception e) {
          log.write("class XMLRequest: getInstance: schema validation exception:"+e.getMessage(), 0);
  			throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(3),
                          "an error occured during validation of the HTTP - request, error:"+e.getMessage(),
                          rb.getString("SLMsg_620"));
  		}
  }
  XMLRequest xmlRequest = null;
  if(iType == 1)
  {
    log.write("class XMLRequest: getInstance: before process old SL-obvitor Kommando", 2);
    xmlRequest = processRequest(strCommand, doc, splash);
  }
  else if(iType == 2)
  {
    log.write("class XMLRequest: getInstance: before process SL 1.1 Kommando", 2);
    // Only the HTTP path forwards headerEntries; processRequestSL11 passes them only to the XML
    // signature create and verify classes.
    xmlRequest = processRequestSL11(strCommand, doc, splash, headerEntries, iType);
  }
  else
  {
    log.write("class XMLRequest: getInstance: before process SL 1.2 Kommando", 2);
    xmlRequest = processRequestSL12(strCommand, doc, splash, headerEntries, iType);
  }
  // Stored after construction, so getProtocolVersion on the returned object gives 1 to 4.
  xmlRequest.setRequestType(iType);
  
	return xmlRequest;
}
	
/**
* processes the request. 
* @param cmd is the command indicating the nature of the XMLRequest
* @param XMLRequest is the DOM representation of the entire request
*/

private static XMLRequest processRequest(String cmd, Document XMLRequest, Splash splash) throws SigClientException 
{
  // Type 1 dispatch recognises five command names by exact, case-sensitive comparison. Any other
  // name, GetStatusRequest included, ends in the unknown-command exception with SLMsg_630.
  Log log = Log.getInstance();
  log.write("class XMLRequest: processRequest: start", 2);
  //localisation support
  ResourceBundle rb = LangRes.getInstance().getBundle();
  if (cmd.equals("CreateXMLSignatureRequest")) {
    log.write("class XMLRequest: processRequest: CreateXMLSignatureRequest", 2);
    return new SL_CXSR(XMLRequest, splash);
  } else if (cmd.equals("CreateCMSSignatureRequest")) {
    log.write("class XMLRequest: processRequest: CreateCMSSignatureRequest", 2);
    return new SL_CCSR(XMLRequest, splash);
  } else if (cmd.equals("VerifyXMLSignatureRequest")) {
    log.write("class XMLRequest: processRequest: VerifyXMLSignatureRequest", 2);
    return new SL_VXSR(XMLRequest);
  } else if (cmd.equals("VerifyCMSSignatureRequest")) {
    log.write("class XMLRequest: processRequest: VerifyCMSSignatureRequest", 2);
    return new SL_VCSR(XMLRequest);
  } else if (cmd.equals("GetPropertiesRequest")) {
    log.write("class XMLRequest: processRequest: GetPropertiesRequest", 2);
    return new SL_GPR(XMLRequest);
  }
  // if this is reached, there is an unknown command
  log.write("class XMLRequest: processRequest: unknown xml request:"+cmd, 0);
  // Reached only when no branch above returned, so an unknown name never produces a partially
  // built object.
  throw new SigClientException(ErrorCodes.get_ERR_CORE_COMMAND_UNKNOWN(3),
                "unknown command:"+cmd,
                rb.getString("SLMsg_630"));
}

/**
* processes the request. 
* @param cmd is the command indicating the nature of the XMLRequest
* @param XMLRequest is the DOM representation of the entire request
*/
private static XMLRequest processRequestSL11(String cmd, Document XMLRequest, Splash splash, Hashtable ht, int iType) throws SigClientException 
{
  // Type 2 dispatch over ten command names. The header table goes only to the XML signature create
  // and verify classes, and iType only to CMS creation, infobox update and infobox read.
  Log log = Log.getInstance();
  log.write("class XMLRequest: processRequest: start", 2);
  //localisation support
  ResourceBundle rb = LangRes.getInstance().getBundle();
  if (cmd.equals("CreateXMLSignatureRequest")) {
    log.write("class XMLRequest: processRequest: CreateXMLSignatureRequest", 2);
    return new SL_CXSR_11(XMLRequest, splash, ht);
  } else if (cmd.equals("VerifyXMLSignatureRequest")) {
    log.write("class XMLRequest: processRequest: VerifyXMLSignatureRequest", 2);
    return new SL_VXSR_11(XMLRequest, ht);
  } else if (cmd.equals("CreateCMSSignatureRequest")) {
    log.write("class XMLRequest: processRequest: CreateCMSSignatureRequest", 2);
    return new SL_CCSR_11(XMLRequest, splash, iType);
  } else if (cmd.equals("VerifyCMSSignatureRequest")) {
    log.write("class XMLRequest: processRequest: VerifyCMSSignatureRequest", 2);
    return new SL_VCSR_11(XMLRequest);
  } else if (cmd.equals("GetPropertiesRequest")) {
    log.write("class XMLRequest: processRequest: GetPropertiesRequest", 2);
    return new SL_GPR_11(XMLRequest);
  } else if (cmd.equals("InfoboxUpdateRequest")) {
    log.write("class XMLRequest: processRequest: InfoboxUpdateRequest", 2);
    return new SL_UPI_11(XMLRequest, splash, iType);
  } else if (cmd.equals("GetStatusRequest")) {
    log.write("class XMLRequest: processRequest: GetStatusRequest", 2);
    return new SL_GSR_11(XMLRequest, splash);
  } else if (cmd.equals("InfoboxReadRequest")) {
    log.write("class XMLRequest: processRequest: InfoboxReadRequest", 2);
    return new SL_IRR_11(XMLRequest, splash, iType);
  } else if (cmd.equals("InfoboxAvailableRequest")) {
    log.write("class XMLRequest: processRequest: InfoboxAvailableRequest", 2);
    return new SL_IAR_11(XMLRequest, splash);
  } else if (cmd.equals("NullOperationRequest")) {
    log.write("class XMLRequest: processRequest: NullOperationRequest", 2);
    return new SL_NULLOP(XMLRequest);
  }
  // if this is reached, there is an unknown command
  log.write("class XMLRequest: processRequest: unknown xml request:"+cmd, 0);
  // Unknown names here include VerifyPDFSignatureRequest, which only the SL12 dispatch accepts.
  throw new SigClientException(ErrorCodes.get_ERR_CORE_COMMAND_UNKNOWN(3),
                "unknown command:"+cmd,
                rb.getString("SLMsg_630"));
}

/**
* processes the request. 
* @param cmd is the command indicating the nature of the XMLRequest
* @param XMLRequest is the DOM representation of the entire request
*/
private static XMLRequest processRequestSL12(String cmd, Document XMLRequest, Splash splash, Hashtable ht, int iType) throws SigClientException 
{
  // Builds the same classes as processRequestSL11 for the same names, plus
  // VerifyPDFSignatureRequest. Requests of types 3 and 4 both arrive here, and iType tells the
  // subclasses which one.
  Log log = Log.getInstance();
  log.write("class XMLRequest: processRequest12: start", 2);
  //localisation support
  ResourceBundle rb = LangRes.getInstance().getBundle();
  if (cmd.equals("CreateXMLSignatureRequest")) {
    log.write("class XMLRequest: processRequest12: CreateXMLSignatureRequest", 2);
    return new SL_CXSR_11(XMLRequest, splash, ht);
  } else if (cmd.equals("VerifyXMLSignatureRequest")) {
    log.write("class XMLRequest: processRequest12: VerifyXMLSignatureRequest", 2);
    return new SL_VXSR_11(XMLRequest, ht);
  } else if (cmd.equals("CreateCMSSignatureRequest")) {
    log.write("class XMLRequest: processRequest12: CreateCMSSignatureRequest", 2);
    return new SL_CCSR_11(XMLRequest, splash, iType);
  } else if (cmd.equals("VerifyCMSSignatureRequest")) {
    log.write("class XMLRequest: processRequest12: VerifyCMSSignatureRequest", 2);
    return new SL_VCSR_11(XMLRequest);
  } else if (cmd.equals("GetPropertiesRequest")) {
    log.write("class XMLRequest: processRequest12: GetPropertiesRequest", 2);
    return new SL_GPR_11(XMLRequest);
  } else if (cmd.equals("InfoboxUpdateRequest")) {
    log.write("class XMLRequest: processRequest12: InfoboxUpdateRequest", 2);
    return new SL_UPI_11(XMLRequest, splash, iType);
  } else if (cmd.equals("GetStatusRequest")) {
    log.write("class XMLRequest: processRequest12: GetStatusRequest", 2);
    return new SL_GSR_11(XMLRequest, splash);
  } else if (cmd.equals("InfoboxReadRequest")) {
    log.write("class XMLRequest: processRequest12: InfoboxReadRequest", 2);
    return new SL_IRR_11(XMLRequest, splash, iType);
  } else if (cmd.equals("InfoboxAvailableRequest")) {
    log.write("class XMLRequest: processRequest12: InfoboxAvailableRequest", 2);
    return new SL_IAR_11(XMLRequest, splash);
  } else if (cmd.equals("NullOperationRequest")) {
    log.write("class XMLRequest: processRequest12: NullOperationRequest", 2);
    return new SL_NULLOP(XMLRequest);
  } else if (cmd.equals("VerifyPDFSignatureRequest")) {
    log.write("class XMLRequest: processRequest12: VerifyPDFSignatureRequest", 2);
    return new SL_VPSR_11(XMLRequest);
  }
  // if this is reached, there is an unknown command
  log.write("class XMLRequest: processRequest12: unknown xml request:"+cmd, 0);
  // Same error code and message as the other dispatchers, so callers cannot tell from the
  // exception which protocol type was tried.
  throw new SigClientException(ErrorCodes.get_ERR_CORE_COMMAND_UNKNOWN(3),
                "unknown command:"+cmd,
                rb.getString("SLMsg_630"));
}

/**
 * Checks a type 1 request. The caller's document is never modified: its root is deep-imported into
 * a new document, and every change happens on that copy.
 */
private static void schemaValidateXML(Document XMLdoc) throws Exception
{
  Document document = new DocumentImpl();
  document.appendChild((Element)document.importNode(XMLdoc.getDocumentElement(),true));
  // Builds a file URI from the schema path; it is used only as the location half of
  // xsi:schemaLocation below.
  URI fileSchema = new URI("file",null,XMLSIGNATURE_SCHEMA,null,null);
  Element orgElement 	 = document.getDocumentElement();
  Element replaceNode	 = document.createElementNS("namespace","name");
  // replaceChild puts a placeholder in as the new document's root and returns the imported root,
  // now detached. That element receives the declarations and is serialized on its own.
  Element correctName		 = (Element) orgElement.getParentNode().replaceChild(replaceNode,orgElement);
  /** Namespace Definition */
  Attr nsDSig	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns");
  // Sets the default namespace that the serialized root declares to the type 1 security-layer
  // namespace.
  nsDSig.setNodeValue("http://www.buergerkarte.at/specifications/security-layer/current#");
     
  Attr nsDsigHS	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns:dsig");
  // The dsig and xsi prefixes are declared on the root so that signature elements and the
  // schemaLocation attribute resolve when the text is read again.
  nsDsigHS.setNodeValue("http://www.w3.org/2000/09/xmldsig#");
      
  Attr nsXsi	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns:xsi");
  nsXsi.setNodeValue("http://www.w3.org/2001/XMLSchema-instance");
  
  Attr xsiLoc	 = document.createAttributeNS ("http://www.w3.org/2001/XMLSchema-instance","xsi:schemaLocation");
  // xsi:schemaLocation takes pairs separated by whitespace; this single pair maps the default
  // namespace to the schema file URI.
  xsiLoc.setNodeValue("http://www.buergerkarte.at/specifications/security-layer/current# "+fileSchema.toString());
  
  correctName.setAttributeNode(nsDSig);
  correctName.setAttributeNode(nsDsigHS);
  correctName.setAttributeNode(nsXsi);
  correctName.setAttributeNode(xsiLoc);
  
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  // The text written here, including the added declarations, is the only input the checking parser
  // sees.
  XMLUtils.serializeElement(correctName,bos,false);
  
  DOMParser dp = new DOMParser(); 
  // Validation plus schema validation makes Xerces check the text against the XSD named in
  // schemaLocation. Because continue-after-fatal-error is on, whether a failure stops the call
  // depends on MyErrorHandler and on what the parse throws.
  dp.setFeature("http://xml.org/sax/features/validation", true); 
  dp.setFeature("http://apache.org/xml/features/validation/schema", true); 
  dp.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
  dp.setFeature("http://xml.org/sax/features/namespaces", true);
  dp.setErrorHandler(new MyErrorHandler());
  dp.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true); 
  // MyResolver serves the external lookups made during this parse, which includes the schema file
  // named in schemaLocation.
  dp.setEntityResolver(new MyResolver());
  dp.parse(new InputSource(new ByteArrayInputStream(bos.toByteArray())));
  // The parsed result is discarded; only an exception thrown during parse reaches getInstance,
  // which turns it into SLMsg_620.
  dp.getDocument();
}

/**
 * Checks most type 2 requests. The steps match schemaValidateXML; only the default namespace and
 * the SL11.xsd path differ.
 */
private static void schemaValidateXML_SL11(Document XMLdoc) throws Exception
{
  Document document = new DocumentImpl();
  document.appendChild((Element)document.importNode(XMLdoc.getDocumentElement(),true));
  URI fileSchema = new URI("file",null,XMLSIGNATURE_SCHEMA_11,null,null);
  Element orgElement 	 = document.getDocumentElement();
  Element replaceNode	 = document.createElementNS("namespace","name");
  Element correctName		 = (Element) orgElement.getParentNode().replaceChild(replaceNode,orgElement);
  /** Namespace Definition */
  Attr nsDSig	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns");
  // Sets the 20020831 security-layer namespace as the default, and it must equal the namespace
  // half of schemaLocation below.
  nsDSig.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/20020831#");
     
  Attr nsDsigHS	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns:dsig");
  nsDsigHS.setNodeValue("http://www.w3.org/2000/09/xmldsig#");
      
  Attr nsXsi	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns:xsi");
  nsXsi.setNodeValue("http://www.w3.org/2001/XMLSchema-instance");
  
  Attr xsiLoc	 = document.createAttributeNS ("http://www.w3.org/2001/XMLSchema-instance","xsi:schemaLocation");
  // Pairs the same namespace string as the default declaration with the SL11.xsd file URI.
  xsiLoc.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/20020831# "+fileSchema.toString());
  
  correctName.setAttributeNode(nsDSig);
  correctName.setAttributeNode(nsDsigHS);
  correctName.setAttributeNode(nsXsi);
  correctName.setAttributeNode(xsiLoc);
  
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  XMLUtils.serializeElement(correctName,bos,false);
  
  DOMParser dp = new DOMParser(); 
  dp.setFeature("http://xml.org/sax/features/validation", true); 
  dp.setFeature("http://apache.org/xml/features/validation/schema", true); 
  dp.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
  dp.setFeature("http://xml.org/sax/features/namespaces", true);
  dp.setErrorHandler(new MyErrorHandler());
  dp.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true); 
  dp.setEntityResolver(new MyResolver());
  dp.parse(new InputSource(new ByteArrayInputStream(bos.toByteArray())));
  dp.getDocument();
}

/**
 * Checks the type 2 commands listed in getInstance, against SL10.xsd with the 20020225 namespace
 * as default; the other steps match schemaValidateXML.
 */
private static void schemaValidateXML_SL10(Document XMLdoc) throws Exception
{
  Document document = new DocumentImpl();
  document.appendChild((Element)document.importNode(XMLdoc.getDocumentElement(),true));
  URI fileSchema = new URI("file",null,XMLSIGNATURE_SCHEMA_10,null,null);
  Element orgElement 	 = document.getDocumentElement();
  Element replaceNode	 = document.createElementNS("namespace","name");
  Element correctName		 = (Element) orgElement.getParentNode().replaceChild(replaceNode,orgElement);
  /** Namespace Definition */
  Attr nsDSig	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns");
  // This namespace string must match the one written into schemaLocation below, or the schema is
  // not applied to the root.
  nsDSig.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/20020225#");
     
  Attr nsDsigHS	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns:dsig");
  nsDsigHS.setNodeValue("http://www.w3.org/2000/09/xmldsig#");
      
  Attr nsXsi	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns:xsi");
  nsXsi.setNodeValue("http://www.w3.org/2001/XMLSchema-instance");
  
  Attr xsiLoc	 = document.createAttributeNS ("http://www.w3.org/2001/XMLSchema-instance","xsi:schemaLocation");
  xsiLoc.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/20020225# "+fileSchema.toString());
  
  correctName.setAttributeNode(nsDSig);
  correctName.setAttributeNode(nsDsigHS);
  correctName.setAttributeNode(nsXsi);
  correctName.setAttributeNode(xsiLoc);
  
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  XMLUtils.serializeElement(correctName,bos,false);
  
  DOMParser dp = new DOMParser(); 
  dp.setFeature("http://xml.org/sax/features/validation", true); 
  dp.setFeature("http://apache.org/xml/features/validation/schema", true); 
  dp.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
  dp.setFeature("http://xml.org/sax/features/namespaces", true);
  dp.setErrorHandler(new MyErrorHandler());
  dp.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true); 
  dp.setEntityResolver(new MyResolver());
  dp.parse(new InputSource(new ByteArrayInputStream(bos.toByteArray())));
  dp.getDocument();
}

/**
 * Checks both type 3 and type 4 requests. A raclient request is therefore checked against SL12.xsd
 * with the 1.2 namespace as its default.
 */
private static void schemaValidateXML_SL12(Document XMLdoc) throws Exception
{
  Document document = new DocumentImpl();
  document.appendChild((Element)document.importNode(XMLdoc.getDocumentElement(),true));
  URI fileSchema = new URI("file",null,XMLSIGNATURE_SCHEMA_12,null,null);
  Element orgElement 	 = document.getDocumentElement();
  Element replaceNode	 = document.createElementNS("namespace","name");
  Element correctName		 = (Element) orgElement.getParentNode().replaceChild(replaceNode,orgElement);
  /** Namespace Definition */
  Attr nsDSig	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns");
  // Sets the 1.2 namespace as the default; it is the same URI getInstance uses to detect type 3.
  nsDSig.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/1.2#");
     
  Attr nsDsigHS	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns:dsig");
  nsDsigHS.setNodeValue("http://www.w3.org/2000/09/xmldsig#");
      
  Attr nsXsi	 = document.createAttributeNS ("http://www.w3.org/2000/xmlns/","xmlns:xsi");
  nsXsi.setNodeValue("http://www.w3.org/2001/XMLSchema-instance");
  
  Attr xsiLoc	 = document.createAttributeNS ("http://www.w3.org/2001/XMLSchema-instance","xsi:schemaLocation");
  xsiLoc.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/1.2# "+fileSchema.toString());
  
  correctName.setAttributeNode(nsDSig);
  correctName.setAttributeNode(nsDsigHS);
  correctName.setAttributeNode(nsXsi);
  correctName.setAttributeNode(xsiLoc);
  
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  XMLUtils.serializeElement(correctName,bos,false);
  
  DOMParser dp = new DOMParser(); 
  dp.setFeature("http://xml.org/sax/features/validation", true); 
  dp.setFeature("http://apache.org/xml/features/validation/schema", true); 
  dp.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
  dp.setFeature("http://xml.org/sax/features/namespaces", true);
  dp.setErrorHandler(new MyErrorHandler());
  dp.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true); 
  dp.setEntityResolver(new MyResolver());
  dp.parse(new InputSource(new ByteArrayInputStream(bos.toByteArray())));
  // As in the other variants, the document is unused, and success means only that parse returned
  // without an exception.
  dp.getDocument();
}
}
