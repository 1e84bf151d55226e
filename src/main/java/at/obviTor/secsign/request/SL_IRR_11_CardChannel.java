/*
 * Serves a CardChannel infobox read by reporting the script commands held in the global
 * ScriptContext, together with their results, as XML. validate() requires an HTTPS source context
 * and checks the server certificate status when no recent session exists for its URL. It then
 * records or refreshes that session in the shared session manager, restricts the certificate
 * issuer to a fixed set of distinguished-name patterns, and requires BinaryFileParameters with
 * ContentIsXMLEntity set to true or 1. process() writes one ATR or ResponseAPDU element per
 * command under BinaryFileData/XMLContent/Result.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.responder.HTTPSContext;
import at.obviTor.secsign.responder.MySSLSession;
import at.obviTor.secsign.responder.MySessionManager;
import at.obviTor.secsign.util.MyX509TrustManagerImpl;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.CertStatusResp;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.util.DOMUtilsImpl;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SL_IRR_11_CardChannel extends XMLRequest {

  public static final String SL_REQUEST = "SL_IRR_11_CardChannel";

  private Document request;
  private Log log = Log.getInstance();
  private Splash splashWindow;
  private ResourceBundle rb;



  public SL_IRR_11_CardChannel(Document request, Splash splashWindow) throws SigClientException  {
    log.write("class SL_IRR_11_CardChannel: constructor: start",2);
    rb = LangRes.getInstance().getBundle();

    this.request = request;
    this.splashWindow = splashWindow;

    log.write("class SL_IRR_11_CardChannel: constructor: end",2);
  }


  /**
   * Every error thrown in this method uses protocol version 3 for its error code, not
   * getProtocolVersion().
   */
  public void validate() throws SigClientException {
    log.write("class SL_IRR_11_CardChannel: validate: start",2);
    HTTPSContext httpsContext = this.getHttpsContextSource();
    if (httpsContext == null) {
      log.write("class SL_IRR_11_CardChannel: validate: httpsContext missing",0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(3), "class SL_IRR_11_CardChannel: validate: Missing SSL Server authentication", rb.getString("SLMsg_250"));
    }
    MySessionManager sessionManager = GlobalContext.getInstance().getSessionManager();
    MySSLSession session = sessionManager.getSSLSession(httpsContext.getURL());
    // A stored session counts as fresh for 20 minutes after its date. Example: a session stored at
    // minute 0 skips the status check for a request at minute 15 and repeats it at minute 21. With
    // no session, the session == null test decides instead.
    Calendar now = GregorianCalendar.getInstance();
    Calendar oldDate = GregorianCalendar.getInstance();
    if (session != null) {
      oldDate.setTime(session.getDate());
      oldDate.add(GregorianCalendar.MINUTE, 20);
    }
    // The status check uses validation mode 2 and the current date. Only status code 0 is
    // accepted; any other value rejects the request with SLMsg_260.
    if ((session == null) || now.after(oldDate)) {
      MyX509TrustManagerImpl certValidation = new MyX509TrustManagerImpl();
      certValidation.setVerificationDate(new Date());
      certValidation.setValidationMode(2);
      certValidation.isTrusted(httpsContext.getSSLCertificate());
      certValidation.putCertificates(httpsContext.getSSLCACertificates());
      log.write("class SL_IRR_11_CardChannel: validate: before getCertStatus",2);
      CertStatusResp statusResp = certValidation.getCertStatus();
      log.write("class SL_IRR_11_CardChannel: validate: after getCertStatus",2);
      switch (statusResp.iCertStatus) {
        case 0:
          log.write("class SL_IRR_11_CardChannel: validate: CERTIFICATE_CHECK_CODE_OK",2);
          break;
        default:
          log.write("class SL_IRR_11_CardChannel: validate: getCertStatus, failure:" + statusResp.iCertStatus,0);
          throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(3), "class SL_UPI_11_CardChannel: validate: SSL Server certificate untrused", rb.getString("SLMsg_260"));
      }
    }

    // SSL-Session speichern
    if (session == null) {
      session = new MySSLSession(httpsContext.getURL(), new Date());
      sessionManager.setSSLSession(httpsContext.getURL(), session);
    } else if (now.after(oldDate)) {
        session.setDate(new Date());
    }



    // The issuer check below runs on every request, even within a fresh session.
    X509Certificate sslCert = httpsContext.getSSLCertificate();

    // Check allowed Issuers
    String regex1 = "CN=System CA.*,O=Hauptverband österr. Sozialvers.,C=AT";
    String regex2 = "C=AT,O=Hauptverband österr. Sozialvers.,CN=System CA.*";
    String regex3 = "CN=System CA.*,O=TEST - Hauptverband österr. Sozialvers.,C=AT";
    String regex4 = "C=AT,O=TEST - Hauptverband österr. Sozialvers.,CN=System CA.*";

    // matches() requires the whole issuer DN string to fit one pattern. The first four patterns
    // accept any suffix after "System CA" and cover both the CN-first and C-first orderings, for a
    // regular and a TEST organization name. The fifth pattern is a fixed name.
    String regex7 = "CN=a-sign-SSL-03,OU=a-sign-SSL-03,O=A-Trust Ges. f. Sicherheitssysteme im elektr. Datenverkehr GmbH,C=AT";
    Pattern pattern7 = Pattern.compile(regex7);
    Matcher matcher7 = pattern7.matcher(sslCert.getIssuerDN().getName());

    Pattern pattern1 = Pattern.compile(regex1);
    Matcher matcher1 = pattern1.matcher(sslCert.getIssuerDN().getName());
    Pattern pattern2 = Pattern.compile(regex2);
    Matcher matcher2 = pattern2.matcher(sslCert.getIssuerDN().getName());
    Pattern pattern3 = Pattern.compile(regex3);
    Matcher matcher3 = pattern3.matcher(sslCert.getIssuerDN().getName());
    Pattern pattern4 = Pattern.compile(regex4);
    Matcher matcher4 = pattern4.matcher(sslCert.getIssuerDN().getName());

    // If no pattern matches, the serial number and issuer are logged and the request is rejected
    // with SLMsg_270.
    if (!(matcher1.matches() || matcher2.matches()
          || matcher3.matches() || matcher4.matches()
          || matcher7.matches())) {
      log.write("class SL_IRR_11_CardChannel: validate: SSL Certificate not valid, serial:"+ sslCert.getSerialNumber() + ",issuer:" + sslCert.getIssuerDN(),0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(3), "class SL_IRR_11_CardChannel: validate: SSL Certificate not valid", rb.getString("SLMsg_270"));

    }


    // Parameter prüfen

    try {
      log.write("class SL_IRR_11_CardChannel: validate: get BinaryFileParameters",2);
      // A missing element is rejected with SLMsg_120. The attribute must be exactly "true" or "1",
      // so an absent attribute or any other value is rejected with SLMsg_280.
      Element bin = XMLUtils.getElement("//", "BinaryFileParameters", request, getProtocolVersion() == 2 ? "sl10" : "sl12");
      if (bin == null) {
        log.write("class SL_IRR_11_CardChannel: validate: no BinaryFileParameters specified",0);
        throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_INFOBOX_TYPE(3), "Reading CardChannel but no BinaryFileParameters specified.", rb.getString("SLMsg_120"));
      } else if (!bin.getAttribute("ContentIsXMLEntity").equals("true") && !bin.getAttribute("ContentIsXMLEntity").equals("1")) {
        log.write("class SL_IRR_11_CardChannel: validate: CardChannel only supports ContentIsXMLEntity=true", 0);
        throw new SigClientException(ErrorCodes.get_ERR_CORE_INFOBOX_PARAMETER_INVALID(3), "CardChannel only supports ContentIsXMLEntity=true", rb.getString("SLMsg_280"));
      }

    } catch (SigClientException e) {
      throw e;
    }
    log.write("class SL_IRR_11_CardChannel: validate: end",2);
  }



  public Response process() throws SigClientException {
      log.write("class SL_IRR_11_CardChannel: process: start",2);

      // The script context is shared global state. When it is null, the response still contains an
      // empty Result element.
      ScriptContext context = GlobalContext.getInstance().getScriptContext();

      String namespaceName = getProtocolVersion() == 2 ? "http://www.buergerkarte.at/namespaces/securitylayer/20020225#" : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";



      Document doc = new DocumentImpl();

      // Namespace hinzufügen
      String node = getProtocolVersion() == 2 ? "sl10" : "sl12";


      Element root = doc.createElementNS(namespaceName, node + ":InfoboxReadResponse");
      Attr namespace = doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + node);
      namespace.setNodeValue(namespaceName);
      root.setAttributeNode(namespace);
      doc.appendChild(root);

      Element bDataTag = doc.createElement(node + ":BinaryFileData");
      Element xDataTag = doc.createElement(node + ":XMLContent");

      bDataTag.appendChild(xDataTag);
      root.appendChild(bDataTag);

      // Result is created without a prefix or namespace, unlike its sl parents, and the same holds
      // for its ATR and ResponseAPDU children.
      Element resultNode = doc.createElement("Result");
      xDataTag.appendChild(resultNode);

      if (context != null) {
        Vector commands = context.getScriptCommands();

        for (int i=0; i < commands.size(); i++) {
          ScriptCommand command = (ScriptCommand)commands.elementAt(i);

          // Commands other than ResetCommand must be CommandAPDU instances, because they are cast
          // without a check.
          if (command instanceof ResetCommand) {
            Element commandNode = doc.createElement("ATR");

            Attr rc = doc.createAttribute("rc");
            rc.setNodeValue(command.getRC() + "");
            commandNode.setAttributeNode(rc);

            commandNode.appendChild(doc.createTextNode(SCUtils.toHex(((ResetCommand)command).getATR(),false)));

            resultNode.appendChild(commandNode);
          } else {
            Element commandNode = doc.createElement("ResponseAPDU");

            Attr sequence = doc.createAttribute("sequence");
            sequence.setNodeValue(((CommandAPDU)command).getIndex() + "");
            commandNode.setAttributeNode(sequence);

            Attr rc = doc.createAttribute("rc");
            rc.setNodeValue(command.getRC() + "");
            commandNode.setAttributeNode(rc);

            // SW is written only for a nonzero result, as lowercase hex without leading zeros via
            // Integer.toHexString. For example, 0x9000 gives "9000" and 0x6A82 gives "6a82".
            if (((CommandAPDU)command).getResult() != 0) {
              Attr sw = doc.createAttribute("SW");
              sw.setNodeValue(Integer.toHexString(((CommandAPDU)command).getResult()));
              commandNode.setAttributeNode(sw);
            }

            byte[] output = ((CommandAPDU)command).getOutput();
            // A null output leaves the element with attributes only.
            if (output != null) {
              commandNode.appendChild(doc.createTextNode(SCUtils.toHex(output,false)));
            }

            resultNode.appendChild(commandNode);
          }

          // The cancel check comes after the element is appended, so the canceled command itself
          // is reported and no later command is.
          if (command.isCanceled()) break;

        }
      }


      ByteArrayOutputStream bao = new ByteArrayOutputStream();

      try {
        DOMUtilsImpl du = new DOMUtilsImpl();
        du.serializeDocument(doc, bao);
      } catch (Exception e) {
      }

      // The response is built only from the script context; the request document is not read here.
      Response response = new Response();
      response.setResponse(bao.toByteArray());
      response.setMessage("");

      log.write("class SL_IRR_11_CardChannel: process: end",2);
      return response;
    }

}
