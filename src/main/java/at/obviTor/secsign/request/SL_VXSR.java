/*
 * Verifies an XML signature request and reports three results: the signature itself, any manifest
 * references, and the signing certificate's status via OCSP. validate() must run before process(),
 * because it reads the request's check time and its optional DataObjects into fields that
 * process() then uses. process() serialises the request and hands it to an ixsil Verifier, with
 * external references resolved through a RefResolver over those DataObjects. It then checks each
 * manifest digest and queries OCSP for the first embedded certificate. createResponse() turns the
 * three result/info pairs into a serialised VerifyXMLSignatureResponse.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.secsign.util.DateParser;
import at.obviTor.secsign.util.RefResolver;
import at.obviTor.secsign.util.Response;
import at.obviTor.util.Log;
import at.obviTor.util.OCSPReq;
import at.obviTor.util.OCSPResp;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.core.Verifier;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.XPathUtilsInterface;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/******************************************************************************
 * 
 * Processes a VerifyXMLSignatureRequest using an ixsil verifier.
 * The response reports three results:
 * 
 *  1) the verification of the signature itself,
 *  2) the verification of the manifest references, if any,
 *  3) the status of the signing certificate, determined via OCSP.
 *****************************************************************************/
public class SL_VXSR extends XMLRequest
{
  /**
   * Constants.
   */
  public static final  String      SL_REQUEST    = "SL_VXSR"; 
  /**
   * These strings are written verbatim as the text of the Result elements in the response.
   */
  private static final String      RESULT_OK = "ok";
  private static final String      RESULT_FAILURE = "failure";
  private static final String      RESULT_INDETERMINATE = "indeterminate";
  private static final String      RESULT_NOT_SPECIFIED = "not specified";

    
  /**
   * Variables.
   */
  private Document                 request;
  /**
   * Set by validate() to the first dsig:Signature found anywhere below the request root.
   */
  private Element                  sig_data_elem = null;
  private Element                  datetime_elem = null;
  /**
   * Time at which the certificate status is asked for in the OCSP request; taken from the DateTime
   * text, or the current time when DateTime is empty.
   */
  private Date                     dtDateTime = null;
  private Element                  dataObjects_elem = null;
  /**
   * Stays null when the request has no DataObjects element; it is passed as it stands to the
   * RefResolver in process().
   */
  private DataObjects              dataObjects = null;
  private Log                      log = Log.getInstance();

  /**
   * Only stores the document; nothing is parsed until validate() runs.
   */
  public SL_VXSR(Document request)
  {
    log.write("class SL_VXSR: constructor:",2);
    this.request = request;
  }

  /**
   * Checks the protocol version and fills the fields that process() later reads: the check time,
   * the signature element and the optional DataObjects. Any failure leaves the request
   * unprocessable.
   */
  public void validate() throws SigClientException
  {
    log.write("class SL_VXSR: validate:",2); 
    XPathUtilsInterface  xpath = null;

    try
      { 
        log.write("class SL_VXSR: validate: get VerifyXMLSignatureRequest",2);
        // starting element must be "VerifyXMLSignatureRequest"
        Element sl = XMLUtils.searchElement("/VerifyXMLSignatureRequest",
                                            request);

        // determine version
        log.write("class SL_VXSR: validate: get Version",2);
        // DOM getAttribute returns an empty string for a missing attribute, so a request without
        // Version also fails the exact "HS_1.0" comparison below.
        String version = sl.getAttribute("Version");
        if (!version.equals("HS_1.0"))
        {
          throw new SigClientException(
              ErrorCodes.get_ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION(1),
              "protocol version not supported, version:" + version,
              "Die Anfrage entspricht nicht dem erwarteten Format. " +
              "Die Verarbeitung wurde abgebrochen.");
        }
        
        // determine DateTime
        log.write("class SL_VXSR: validate: get DateTime",2);
        datetime_elem = XMLUtils.searchElement("//DateTime", request);

        if (datetime_elem.hasChildNodes())
        {
          // DateTime specified
          log.write("class SL_VXSR: validate: dateTime specified",2);

          // Only the first child node's value is parsed, so the date must be the element's leading
          // text node.
          dtDateTime = DateParser.parse(
                          datetime_elem.getFirstChild().getNodeValue());
        } 
        else
        {
          // DateTime not specified, so use current time instead!
          log.write("class SL_VXSR: validate: no dateTime specified",2);
          // Example: <DateTime/> has no children, so the OCSP check runs against the moment
          // validate() was called.
          dtDateTime = new Date();
        }

        xpath = XPathUtilsInterface.getInstance();

        // The dsig prefix is bound to the XML-DSig namespace, so a Signature element is matched by
        // namespace and may sit at any depth.
        xpath.setupContext("//dsig:Signature", 
            request.getDocumentElement(),
            "dsig http://www.w3.org/2000/09/xmldsig#",
            null);
        
        // get the signature element
        sig_data_elem = xpath.selectElement(request.getDocumentElement());

        // The DataObjects are optional
        // get DataObjects
        log.write("class SL_VXSR: validate: get DataObjects",2);
        // Unlike the mandatory elements above, a null result here is expected and simply leaves
        // dataObjects null.
        dataObjects_elem = XMLUtils.searchElement("//DataObjects", request);

        // are there any DataObjects?
        if (dataObjects_elem != null)
        {
          // DataObjects specified
          log.write("class SL_VXSR: validate: DataObjects specified",2);
          dataObjects = new DataObjects(dataObjects_elem);
        }
      }
    catch (SigClientException sce)
      {
        log.write("class SL_VXSR: validate: SigClientException:"+sce.getMessage(),0);
        // Rethrown unchanged so that the specific error code, such as the version error, reaches
        // the caller instead of the generic validation code.
        throw(sce);
      }
    catch (Exception ex)
      {
        log.write("class SL_VXSR: validate: Exception:"+ex.getMessage(),0);
        // Any other failure while reading parameters, including a date that does not parse, is
        // reported under the request-validation error code.
        throw new SigClientException(
            ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(1),
            "an error occured during reading the request parameters, " +
            "error:" + ex.getMessage(),
            "W\u00e4hrend der Pr\u00fcfung der Anfrage ist ein Fehler aufgetreten. " +
            "Die Vearbeitung wurde abgebrochen. " + 
            "Fehler:" + ex.getMessage()); 
      }  
  }

  /**
   * Builds the response from three independent checks; a SigClientException is thrown only when
   * something fails outside the signature and manifest handling, and in that case no response is
   * produced.
   */
  public Response process() throws SigClientException
  {
    log.write("class SL_VXSR: process: start",2);

    // signatureStatus starts as indeterminate and becomes ok once verify() completes; a
    // SignatureException sets it to failure. Manifest and
    // certificate results stay empty strings unless set below, which gives empty Result and Info
    // elements.
    String signatureStatus = RESULT_INDETERMINATE;
    String signatureInfo = "";
    String manifestStatus = "";
    String manifestInfo = "";
    String certificateStatus = "";
    String certificateInfo = "";
    String ocspResponse = "";
    
    try
    {
      log.write("class SL_VXSR: process: get byte - data",2);
      
      // get byte data
      byte[] input = XMLUtils.docToByteArray(request, false);

      // create a byte array stream
      ByteArrayInputStream is = new ByteArrayInputStream(input);
      
      // The verifier needs a base URI, so a fixed placeholder base is supplied.
      URI baseURI =  new URI("http://base");
      
      // This path accepts only a Signature that is a direct child of the root, whereas validate()
      // accepts one at any depth. The same path is also reused below to locate the certificate.
      String dsigContext = "/VerifyXMLSignatureRequest/dsig:Signature";
      // create the verifier
      log.write("class SL_VXSR: process: create verifier object",2);
      Verifier verifier = new Verifier(is, baseURI, dsigContext,
                                  "dsig http://www.w3.org/2000/09/xmldsig#");
                                  
      
      log.write("class SL_VXSR: process: verifier created",2);
 
      // References that the verifier cannot resolve itself are served from the DataObjects read in
      // validate().
      verifier.setExternalRefResolver(new RefResolver(dataObjects));

      log.write("class SL_VXSR: process: get signature",2);
      // create the signature
      VerifierSignature signature = verifier.getSignature();
      try 
      {
          log.write("class SL_VXSR: process: verify signature",2);
          // verify the signature
          signature.verify();
          log.write("class SL_VXSR: process: signature verified",2);
          signatureStatus = RESULT_OK;
          
          
          log.write("class SL_VXSR: process: get references",2);
          // Each reference in SignedInfo is scanned for a manifest; ordinary references have
          // already been checked by verify().
          VerifierReference[] verifierRefs = signature.getVerifierSignedInfo()
                                               .getVerifierReferences();
          for (int i = 0; i < verifierRefs.length; i++)
          {
            // A reference counts as a manifest either when ixsil flags it as one or when its URI
            // is exactly "#Manifest".
            if ( (verifierRefs[i].refersToManifest()) ||
                 (isClientManifest(verifierRefs[i])))
            {
              log.write("class SL_VXSR: process: detected manifest reference",2);
              // Set optimistically before the digests are checked. Example: a manifest with three
              // references whose second digest is wrong ends with failure for both manifest and
              // signature, the signature info holding the exception message, and no certificate
              // check.
              manifestStatus = RESULT_OK;
              manifestInfo = "Manifest\u00fcberpr\u00fcfung erfolgreich";
              
              VerifierReference manifestRefs [] = 
                                verifierRefs[i].dereferenceManifest()
                                               .getVerifierReferences();
              for (int j = 0; j < manifestRefs.length; j++)
              {
                log.write("class SL_VXSR: process: verify manifest reference",2);

                if (!manifestRefs[j].verifyDigest())
                {
                  log.write("class SL_VXSR: process: digest of manifest reference invalid",0);
                  manifestStatus = RESULT_FAILURE;
                  manifestInfo = "Manifest\u00fcberpr\u00fcfung fehlgeschlagen";
                  // Throwing here jumps to the SignatureException handler, so the remaining
                  // manifest references and the certificate check are skipped.
                  throw new SignatureException(
                    "Digest value for manifest-reference invalid. "
                    + "Manifest:" + manifestRefs[j].getURI());
                }
              }
            }
          }
          
          log.write("class SL_VXSR: process: get certificate",2);
          XPathUtilsInterface xpath = XPathUtilsInterface.getInstance();
          // Only the first X509Certificate inside the signature's KeyInfo/X509Data is used as the
          // signer certificate.
          xpath.setupContext(
            dsigContext+"/dsig:KeyInfo/dsig:X509Data/dsig:X509Certificate[1]",
                             request.getDocumentElement(),
                             "dsig http://www.w3.org/2000/09/xmldsig#",
                             null);
          // get the Certificate
          String signer_certificate =
          xpath.selectElement(request.getDocumentElement())
               .getFirstChild().getNodeValue();

          X509Certificate xCert = null;
          // The element's text bytes go straight into the IAIK constructor; if they cannot be
          // parsed, the exception reaches the outer catch and no response is built.
          xCert = new X509Certificate(signer_certificate.getBytes());
          
          log.write("class SL_VXSR: process: create OCSP-request",2);
          // check if certificate has been revoked
          OCSPReq ocspReq = new OCSPReq(xCert, dtDateTime);
          
          log.write("class SL_VXSR: process: getOcspStatusInfo",2);
          OCSPResp ocspResp = ocspReq.getOcspStatusInfo();
          
          // The OCSP message becomes the certificate Info for every status, even one that the
          // switch below does not map.
          certificateInfo = ocspResp.sMessage;
          // Codes 0 map to ok, 1 and 3 to indeterminate, and 2, 4 and 5 to failure; any other code
          // leaves the Result text empty.
          switch (ocspResp.iOCSPStatus)
          {
            case 0:
              certificateStatus = RESULT_OK;
              break;
            case 1:
              certificateStatus = RESULT_INDETERMINATE;
              break;
            case 2:
              certificateStatus = RESULT_FAILURE;
              break;
            case 3:
              certificateStatus = RESULT_INDETERMINATE;
              break;
            case 4:
              certificateStatus = RESULT_FAILURE;
              break;
            case 5:
              certificateStatus = RESULT_FAILURE;
              break;
            default:
              break;
          }
      } 
      catch (SignatureException se)
      {
          log.write("class SL_VXSR: process: SignatureException:"+se.getMessage(),2);
          // Reached both from verify() and from a bad manifest digest, so a manifest failure is
          // also reported as a signature failure.
          signatureStatus = RESULT_FAILURE;
          signatureInfo = se.getMessage();
      } 
      catch (ReferenceException re)
      {
          log.write("class SL_VXSR: process: ReferenceException:"+re.getMessage(),2);
          // signatureStatus stays indeterminate if verify() did not complete, and the certificate
          // check is skipped.
          manifestStatus = RESULT_INDETERMINATE;
          manifestInfo = "Aufl\u00f6sung einer Manifestreferenz fehlgeschlagen; Fehler: " 
                       + re.getMessage();
      }

      // Reached after any of the three paths above, so every combination of partial results is
      // still reported.
      Response response = new Response();
      response.setResponse(createResponse(signatureStatus, signatureInfo,
                                           manifestStatus, manifestInfo,
                                           certificateStatus, certificateInfo));
      log.write("class SL_VXSR: process: end",2);
      return response;
    }
    catch (SigClientException sce)
    {
      log.write("class SL_VXSR: process: SigClientException:"+sce.getMessage(), 0);
      throw(sce);
    }
    catch (Exception ex)
    {
      log.write("class SL_VXSR: process: Exception:"+ex.getMessage(), 0);
      // Exceptions outside the two inner handlers, such as request serialisation, verifier setup
      // or certificate parsing, are reported under the core unknown-error code.
      throw new SigClientException(
                 ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(1),
                 "unexpected error:" + ex.getMessage(),
                 "Bei der Signatur - Verifikation ist ein Fehler aufgetreten. " +
                 "Die Verarbeitung wurde abgebrochen. " +
                 "Fehler:" + ex.getMessage());
    }
  }

  /**
   * Compares the reference URI with the literal "#Manifest"; the match is exact and
   * case-sensitive.
   */
  private boolean isClientManifest(VerifierReference ref)
  {
    if (ref.getURI().equals("#Manifest"))
      return true;
    return false;
  }

  /**
   * Builds a VerifyXMLSignatureResponse whose root holds SignatureCheck, ManifestCheck and
   * CertificateCheck in that order. Each of these contains a Result element followed by an Info
   * element, and an empty string yields an element with empty text.
   */
  private byte[] createResponse(String signatureStatus, String signatureInfo,
                                String manifestStatus, String manifestInfo,
                                String certificateStatus, String certificateInfo)
  {
    log.write("class SL_VXSR: createResponse: start",2);
    // create root element
    Document response = new DocumentImpl();
    Element root_elem = response.createElement("VerifyXMLSignatureResponse");
    Element signatureCheck = response.createElement("SignatureCheck");
    Element manifestCheck = response.createElement("ManifestCheck");
    Element certificateCheck = response.createElement("CertificateCheck");

    // build up XML-tree
    response.appendChild(root_elem);
    root_elem.appendChild(signatureCheck);
    root_elem.appendChild(manifestCheck);
    root_elem.appendChild(certificateCheck);
    
    Element sigResult = response.createElement("Result");
    Element sigInfo = response.createElement("Info");
    signatureCheck.appendChild(sigResult);
    signatureCheck.appendChild(sigInfo);
    Text sigResultText = response.createTextNode(signatureStatus);
    Text sigInfoText = response. createTextNode(signatureInfo);
    sigResult.appendChild(sigResultText);
    sigInfo.appendChild(sigInfoText);

    Element manifestResult = response.createElement("Result");
    Element manifestInfoText = response.createElement("Info");
    manifestCheck.appendChild(manifestResult);
    manifestCheck.appendChild(manifestInfoText);
    Text manifestResultText = response.createTextNode(manifestStatus);
    Text manifestInfoTextText =  response. createTextNode(manifestInfo);
    manifestResult.appendChild(manifestResultText); 
    manifestInfoText.appendChild(manifestInfoTextText);
    
    Element certResult = response.createElement("Result");
    Element certInfo = response.createElement("Info");
    certificateCheck.appendChild(certResult);
    certificateCheck.appendChild(certInfo);
    Text certResultText = response.createTextNode(certificateStatus);
    Text certInfoText =  response. createTextNode(certificateInfo);
    certResult.appendChild(certResultText); 
    certInfo.appendChild(certInfoText);

    // serialize
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    try
      {
        new DOMUtilsImpl();
        DOMUtilsImpl.serializeDocument(response, bOut);
      }
    catch (Exception ex)
      {
      }
    log.write("class SL_VXSR: createResponse: end",2);
    // return
    return bOut.toByteArray();
  }
}
