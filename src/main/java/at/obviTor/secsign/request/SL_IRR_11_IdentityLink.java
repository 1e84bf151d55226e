/*
 * Reads the identity-link infobox from a smart card and returns it as an infobox-read response
 * document. validate() runs first: it reads the requested infobox type, the content-format flag
 * and an optional domain identifier from the request. When no domain identifier is given, or the
 * compressed form is requested, it also requires the caller's HTTPS server certificate to be
 * trusted and to carry a government marker. process() looks up the card's configuration by its
 * ATR, asks the user to confirm, then calls createResponse(). createResponse() reads the card
 * file, unwraps or decrypts container formats, strips the data to its encoded length and turns the
 * ASN.1 structure into XML through an issuer stylesheet. State passes between these steps only
 * through instance fields, so createResponse() depends on values set by both validate() and
 * process().
 */
package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.CardObject;
import at.obviTor.card.config.DecryptionApplication;
import at.obviTor.card.config.InfoboxApplication;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.infobox.ASN1Coder;
import at.obviTor.infobox.Intermediate;
import at.obviTor.infobox.PublicKeyResolverImpl;
import at.obviTor.infobox.XSLCache;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.responder.HTTPSContext;
import at.obviTor.secsign.responder.MySSLSession;
import at.obviTor.secsign.responder.MySessionManager;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.MyX509TrustManagerImpl;
import at.obviTor.secsign.util.Parser;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.secsign.util.StyleTransform;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.CertStatusResp;
import at.obviTor.util.InfoDialog;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.JUtil;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.security.cipher.SecretKey;
import iaik.x509.extensions.SubjectAltName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Base64;

public class SL_IRR_11_IdentityLink extends XMLRequest {

	public static final String SL_REQUEST = "SL_IRR_11_IdentityLink";

	private Card card = null;
	/**
	 * Requested infobox type, set in validate(); createResponse() appends content only when it is
	 * "IdentityLink" or "CompressedIdentityLink", so with the initial empty value the
	 * BinaryFileData element stays empty.
	 */
	private String sInfoboxIdentifier = "";
	/**
	 * Stays null unless the request carries IdentityLinkDomainIdentifier; when set it replaces the
	 * register number with a hash and overwrites the Type element of the output.
	 */
	private String sDomainIdentifier = null;
	/**
	 * True only for the plain IdentityLink when the request asks for XML content; selects
	 * XMLContent over Base64Content in createResponse().
	 */
	private boolean bContentIsXMLEntity = false;
	private Log log;
	/**
	 * Infobox configuration for this card, resolved in process() and used by createResponse() for
	 * the AID, protection flag and file id.
	 */
	private InfoboxApplication infoboxApp = null;
	/**
	 * Card-type flags set in process(); any of them makes createResponse() parse the read bytes as
	 * a tagged container, and the ACOS04 flags also suppress PIN prompting.
	 */
	boolean bIsECardG3_comp_ACOS04 = false;
	boolean bIsACOS04 = false;
	boolean bIsASignPCS = false;
	
	private Document request;
	private Splash splashWindow;
	private ResourceBundle rb;
	/**
	 * Configuration entry matched by ATR in process(); createResponse() later takes the decryption
	 * applications from it.
	 */
	private Token token;

	/**
	 * Constructor
	 */
	 public SL_IRR_11_IdentityLink(Document request, Splash splashWindow) throws SigClientException {
		 super();
		 log = Log.getInstance();
		 log.write( "class SL_IRR_11_IdentityLink: constructor: start", 2);
		 rb = LangRes.getInstance().getBundle();
		 this.request = request;
		 this.splashWindow = splashWindow;
		 // initialization of the instance variable card
		 try {
			 // The card handle is acquired here, so a card access failure rejects the request
			 // before validate() runs; the CardAdminException is rethrown as a SigClientException
			 // carrying a localized message.
			 this.card = Card.getInstance( GlobalContext.getInstance().getParentWindow());		    	
		 }
		 catch ( CardAdminException e){
			 log.write( "class SL_IRR_11_IdentityLink: constructor: Card.getInstance, Exception: " + 
					 e.getErrorCode(), 2);
			 throw new SigClientException( ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR( getProtocolVersion()),
					 "an error occured during card.getInstance, Exception:" + e.getMessage(), 
					 rb.getString( "SLMsg_130"));
		 }
		 log.write( "class SL_IRR_11_IdentityLink: constructor: end", 2);
	}



	/**
	 * Process the given request.
	 */
	@Override
	public Response process() throws SigClientException {
		log.write( "class SL_IRR_11_IdentityLink: process: start", 2);
		try {
			GlobalContext gContext = GlobalContext.getInstance();
			// Title of the confirmation dialog with the buttons 'OK' and 'cancel'
			String sTitle = rb.getString( "SLMsg_340");
			try {
				log.write( "class SL_IRR_11_IdentityLink: process: before getATR", 2);
				byte[] atr = card.getATR();
				log.write( "class SL_IRR_11_IdentityLink: process: ATR:"+SCUtils.toHex( atr, false), 2);
				Tokens tokens = Tokens.getInstance();
				log.write( "class SL_IRR_11_IdentityLink: process: configuration created", 2);
				// The hex form of the ATR is the lookup key into the token configuration; an
				// unknown card raises the same code that the catch below maps to a specific
				// message.
				token = tokens.getToken( SCUtils.toHex( atr, false)); 
				if (token==null){
					log.write( "class SL_IRR_11_IdentityLink: process: Token not found in configuration", 2);
					throw new CardAdminException( -2147483640, 
							"Card with ATR:"+SCUtils.toHex( atr, false)+" not found in configuration");
				}
				log.write( "class SL_IRR_11_IdentityLink: process: Token found in configuration", 2);
				String sInfoboxID = "IdentityLink";
				// ACOS04-compatible cards use a separate infobox entry; the flag also changes PIN
				// handling and container parsing later on.
				if (card.isECardng_ACOS04()) {
					sInfoboxID = "IdentityLink_ACOS04";
					bIsECardG3_comp_ACOS04 = true;
				}
				infoboxApp = token.getInfoboxApplication( sInfoboxID);
				if (infoboxApp==null){
					log.write( "class SL_IRR_11_IdentityLink: process: IdentityLink not found in configuration", 2);
					throw new CardAdminException( -2147090430, "Card does not support "+"IdentityLink");
				}
				bIsACOS04 = card.isACOS04();
				bIsASignPCS = card.isASignPCS();
				log.write( "class SL_IRR_11_IdentityLink: process: IdentityLink found in configuration", 2);
			}
			catch (CardAdminException e){
				// The instance is released before the error is mapped, and the finally block below
				// still calls logoutCard().
				card.releaseInstance();
				int error = e.getErrorCode();
				log.write( "class SL_IRR_11_IdentityLink: createResponse: process, error:"+error, 0);
				String details = "";
					// `& ~0` keeps every bit, so these branches compare the full error code; codes
					// that match none of them get the generic message.
					if( (error & ~0) == -2147483644 )
						details = rb.getString( "SCardMSG_120");
					else if( (error & ~0) == -2147483640 )
						details = rb.getString( "SCardMSG_100");
					else if( (error & ~0) == -2147483642 )
						details = rb.getString( "SCardMSG_80");
					else if( (error & ~0) == -2147090430 )
						details = rb.getString( "SCardMSG_230");
					else 
						details = rb.getString( "SCardMSG_250");				
				throw new SigClientException( ErrorCodes.getCardErrorCode( error, getProtocolVersion()), 
						ErrorCodes.getCardErrorMsg( error), details);
			}
			
			// The message asks for the PIN if the infobox is protected (not for ACOS04 cards)
			String sMsg; 
			sMsg = rb.getString( "SLMsg_350");
			// The PIN name is shown only under the same condition that makes createResponse()
			// verify a PIN, so the prompt tells the truth about what will be asked.
			if( infoboxApp.getIdentifier().isProtected() && !bIsACOS04&& !bIsECardG3_comp_ACOS04)
				sMsg = rb.getString( "SLMsg_360")+infoboxApp.getIdentifier().getPINName()+rb.getString( "SLMsg_370");
			InfoDialog infoDialog = new InfoDialog( gContext.getParentWindow(), sTitle, sMsg, 11);
			infoDialog.show();
			// The native window handle is looked up by dialog title; a zero handle skips the
			// always-on-top call but the wait still continues.
			int hwnd = JUtil.getHwnd( sTitle);
			// Busy-waits in 10 ms steps until either button is pressed, re-asserting top-most each
			// pass; exceptions inside the loop are swallowed so the wait cannot end early.
			while( !infoDialog.okPressed() && !infoDialog.cancelPressed()){
				try{
					if( hwnd != 0 ) JUtil.setWindowAlwaysOnTop( hwnd, true);
					Thread.sleep( 10);
				}
				catch( Exception e ){}
			}
			infoDialog.dispose();
			// User has pressed cancel
			if( infoDialog.cancelPressed() ){
				throw new SigClientException( ErrorCodes.get_ERR_USER_COMMAND_CANCEL( getProtocolVersion()),
						"identity-link read operation canceled by user", 
						rb.getString("SLMsg_380") );
			}
			
			Response response = new Response();
			// Card reading and XML building happen only after the user confirms; the serialized
			// response bytes become the response body.
			response.setResponse( createResponse());
			response.setMessage( "");
			log.write( "class SL_IRR_11_IdentityLink: process: end", 2);
			return response;
		}	
		catch( SigClientException e){
			// SigClientExceptions pass through unchanged so their specific codes survive; every
			// other exception becomes an unknown-error code.
			throw e;
		}	
		catch( Exception e ){
			log.write( "class SL_IRR_11_IdentityLink: process: Exception:" + e.getMessage(), 0);
			throw new SigClientException( ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR( getProtocolVersion()), 
					"unexpected error:" + e.getMessage(),
					rb.getString("SLMsg_10")+e.getMessage() );
		}
		finally{
			// Runs on success and on every failure path, including user cancel, so the card
			// session is always logged out.
			card.logoutCard();
		}
	}



	/**
	 * Validates the given request.
	 */
	@Override
	public void validate() throws SigClientException{
		log.write( "class SL_IRR_11_IdentityLink: validate: start", 2);
		try{
			Element elem;
			// read information in request document
			// get InfoboxIdentifier
			log.write( "class SL_IRR_11_IdentityLink: validate: get InfoboxIdentifier", 2);
			// The namespace prefix depends on the protocol version: version 2 uses sl10 and all
			// others use sl12, matching the prefixes createResponse() writes.
			elem = XMLUtils.getElement( "//", "InfoboxIdentifier", request, 
					(getProtocolVersion() == 2)?"sl10":"sl12");
			sInfoboxIdentifier = elem.getFirstChild().getNodeValue();
			// Only the two identity-link variants are accepted; any other infobox name is rejected
			// with the value echoed in the user message.
			if( !sInfoboxIdentifier.equals( "IdentityLink") && !sInfoboxIdentifier.equals( "CompressedIdentityLink") ){
				log.write( "class SL_IRR_11_IdentityLink: validate: no valid InfoboxIdentifier specified", 0);
				throw new SigClientException( ErrorCodes.get_ERR_REQUEST_UNKNOWN_INFOBOX_TYPE( getProtocolVersion()), 
						"No valid InfoboxIdentifier requested.", 
						rb.getString("SLMsg_390") + sInfoboxIdentifier );
			}
			// get BinaryFileParameters
			log.write( "class SL_IRR_11_IdentityLink: validate: get BinaryFileParameters", 2);
			elem = XMLUtils.getElement( "//", "BinaryFileParameters", request, 
					(getProtocolVersion() == 2)?"sl10":"sl12");
			if( elem == null ){
				log.write( "class SL_IRR_11_IdentityLink: validate: no BinaryFileParameters specified", 0);
				throw new SigClientException( ErrorCodes.get_ERR_REQUEST_UNKNOWN_INFOBOX_TYPE( getProtocolVersion()), 
						"Reading IdentityLink but no BinaryFileParameters specified.", 
						rb.getString("SLMsg_120") );
			}
			// Both lexical forms of a true XML boolean are accepted; an absent attribute gives an
			// empty string and leaves the flag false.
			if( elem.getAttribute( "ContentIsXMLEntity").equals( "true") ||
					elem.getAttribute( "ContentIsXMLEntity").equals( "1") ){
				if( sInfoboxIdentifier.equals( "CompressedIdentityLink") ){
					log.write( "class SL_IRR_11_IdentityLink: validate: ContentIsXMLEntity not allowed at Infobox CompressedIdentityLink", 0);
					throw new SigClientException( ErrorCodes.get_ERR_CORE_INFOBOX_PARAMETER_INVALID(  getProtocolVersion()),
							"ContentIsXMLEntity not allowed at Infobox CompressedIdentityLink",
							rb.getString("SLMsg_400"));
				} else {
					bContentIsXMLEntity = true;
				}
			}
			log.write( "class SL_IRR_11_IdentityLink: validate: get BoxSpecificParameters", 2);
			// BoxSpecificParameters is looked up with the sl12 prefix whatever the protocol
			// version.
			elem = XMLUtils.getElement( "//", "BoxSpecificParameters", request, "sl12");
			if( elem != null ){
				log.write( "class SL_IRR_11_IdentityLink: validate: BoxSpecificParameters available", 2);
				elem = XMLUtils.getElement( "//", "IdentityLinkDomainIdentifier", request, "sl12");
				if( elem != null){			
					log.write( "class SL_IRR_11_IdentityLink: validate: IdentityLinkDomainIdentifier available", 2);
					sDomainIdentifier = elem.getFirstChild().getNodeValue();
				}
			}
			// The server certificate is checked only when no domain identifier was given or the
			// compressed form is requested; a plain IdentityLink with a domain identifier skips
			// this whole block.
			if( sDomainIdentifier == null || sInfoboxIdentifier.equals( "CompressedIdentityLink") ){
				// Get the HttpsContext of the service consumer
				log.write( "class SL_IRR_11_IdentityLink: validate: before getHttpsContextDest", 0);
				HTTPSContext httpsContext = getHttpsContextDest();
				log.write( "class SL_IRR_11_IdentityLink: validate: after getHttpsContextDest", 0);
				if (httpsContext == null){
				  log.write( "class SL_IRR_11_IdentityLink: validate: no httpsContext", 0 );
				  log.write( "class SL_IRR_11_IdentityLink: validate: httpsContext missing", 0 );
				  throw new SigClientException( ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR( getProtocolVersion()),
				      "class SL_IRR_11_IdentityLink: validate: Missing SSL Server authentication",
				      rb.getString("SLMsg_250"));
				}
				log.write( "class SL_IRR_11_IdentityLink: validate: httpsContext set", 0 );
				// verify SSL-Certificate
				GlobalContext gContext = GlobalContext.getInstance();
        log.write( "class SL_IRR_11_IdentityLink: validate: after gContext", 0);
				MySessionManager mySManager = gContext.getSessionManager();
				log.write( "class SL_IRR_11_IdentityLink: validate: after getSessionManager", 0);
				MySSLSession mySession = mySManager.getSSLSession( httpsContext.getURL());
        log.write( "class SL_IRR_11_IdentityLink: validate: after getURL", 0);
				// Verification results are cached per URL for 20 minutes. For example, a session
				// stamped 10:00 skips the check at 10:15, while at 10:25 the check runs again and
				// the stamp is reset.
				Calendar actualTime = GregorianCalendar.getInstance();
				Calendar savedTime = GregorianCalendar.getInstance();
				if( mySession != null){
					savedTime.setTime( mySession.getDate());
					savedTime.add( Calendar.MINUTE, 20);
				}
				if( mySession == null || actualTime.after( savedTime) ){
					// build MyX509TrustManagerImpl and check SSL certificate
					MyX509TrustManagerImpl trustManager = new MyX509TrustManagerImpl();
					trustManager.setVerificationDate( new Date());
					// The server certificate and its CA chain are loaded into the trust manager
					// before getCertStatus(); only status 0 passes and any other status rejects
					// the request.
					trustManager.isTrusted( httpsContext.getSSLCertificate());
					trustManager.putCertificates( httpsContext.getSSLCACertificates());
					log.write( "class SL_IRR_11_IdentityLink: validate: before getCertStatus", 2);
					CertStatusResp certStatusResp = trustManager.getCertStatus();
					log.write( "class SL_IRR_11_IdentityLink: validate: after getCertStatus", 2);
					switch( certStatusResp.iCertStatus) {
					case 0:
						log.write( "class SL_IRR_11_IdentityLink: validate: CERTIFICATE_CHECK_CODE_OK", 2);
						break;
					default:
						log.write( "class SL_IRR_11_IdentityLink: validate: getCertStatus, failure:"+
								certStatusResp.iCertStatus, 0);
						throw new SigClientException( ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR( 3),
								"class SL_IRR_11_IdentityLink: validate: SSL Server certificate untrused",
								rb.getString( "SLMsg_260"));				
					}
				}
				// A new session is stored only after the check above passed, so a failed
				// certificate never gets cached.
				if( mySession == null ){
					// create MySSLSession and store result 
					MySSLSession newSession = new MySSLSession( httpsContext.getURL(), new Date());
					mySManager.setSSLSession( httpsContext.getURL(), newSession);
				}
				else if( actualTime.after( savedTime) ){
					// update MySSLSession
					mySession.setDate( new Date());
				}
				// Test Government-Extension
				boolean bGova = false;
				X509Certificate cert = httpsContext.getSSLCertificate();
				// The certificate is re-parsed from its encoding into the IAIK type so its
				// extensions and distinguished name can be read.
				iaik.x509.X509Certificate iaikCert = 
					new iaik.x509.X509Certificate( cert.getEncoded());
				// Check Government-Extension
				if( iaikCert.getExtension( new ObjectID("1.2.40.0.10.1.1.1")) != null ) {
					// Standard-Government-Extension
					log.write( "class SL_IRR_11_IdentityLink: validate: found Government extension", 2);
					bGova = true;
				}
				// Check extension "Dienstleistungseigenschaft"
				if( !bGova ){
					if( iaikCert.getExtension( new ObjectID("1.2.40.0.10.1.1.2")) != null ) {
						log.write( "class SL_IRR_11_IdentityLink: validate: found Dienstleistungseigenschaft", 2);
						bGova = true;
					}					
				}
				// Check whether the common name of the subject ends with .gv.at
				if( !bGova ){
					Name x509Name = (Name) iaikCert.getSubjectDN();
					String s = null;
					if( (s = x509Name.getRDN( ObjectID.commonName)) != null ){
						// The whole common name must match, so any name that has at least one
						// character before ".gv.at" passes, while the bare suffix without a
						// leading label fails.
						Pattern p = Pattern.compile( ".*\\.gv\\.at");
						Matcher m = p.matcher( s);
						if( m.matches() ){
							log.write( "class SL_IRR_11_IdentityLink: validate: SubjectDN = gv.at", 2);
							bGova = true;
						}
					}
				}
				if( !bGova ){
					SubjectAltName subjectAltName = 
						(SubjectAltName) iaikCert.getExtension( SubjectAltName.oid);
					if( subjectAltName != null ){
						// Each subject alternative name is tested in its string form against the
						// same pattern; the loop stops at the first match.
						Enumeration eMulti = subjectAltName.getGeneralNames().getNames();
						while( eMulti.hasMoreElements()) {
							GeneralName generalName = (GeneralName)eMulti.nextElement();
							String s = "" + generalName.getName();
							if( s != null ){
								Pattern p = Pattern.compile( ".*\\.gv\\.at");
								Matcher m = p.matcher( s);
								if( m.matches() ){
									log.write( "class SL_IRR_11_IdentityLink: validate: SubjectAltName = gv.at", 2);
									bGova = true;
									break;
								}		
							}
						}
					}
				}
				if( !bGova ){
					log.write( "class SL_IRR_11_IdentityLink: validate: no government certificate", 0 );
					throw new SigClientException( ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR( 3),
							"class SL_IRR_11_IdentityLink: validate: SSL certificate with government extension expected",
							rb.getString( "SLMsg_410"));			
				}
			}
		}	
		catch( SigClientException e){
			throw e;
		}	
		catch( Exception e1 ){
			log.write( "class SL_IRR_11_IdentityLink: validate: Exception:" + e1.getMessage(), 0 );
			// Any unexpected failure while reading parameters or checking the certificate is
			// reported with the request-validation error code.
			throw new SigClientException( ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION( getProtocolVersion()),
					"an error occured during reading the request parameters, error:" + e1.getMessage(),
					rb.getString("SLMsg_120")+e1.getMessage());
		}
		log.write( "class SL_IRR_11_IdentityLink: validate: end", 2);
	}

	
	/**
	 * Creates the Response with an infobox read response document
	 */
	private byte[] createResponse() throws SigClientException{
		log.write( "class SL_IRR_11_IdentityLink: createResponse: start", 2);
		// Protocol version 2 selects the older namespace and the sl10 prefix; every other version
		// uses the 1.2 namespace with sl12.
		String sSLNameSpace = (getProtocolVersion() == 2)?"http://www.buergerkarte.at/namespaces/securitylayer/20020225#":
			"http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
		Element elem;
		// build response document
		Document response = new DocumentImpl();
		Element infoboxReadResponse = response.createElementNS( sSLNameSpace, 
				((getProtocolVersion() == 2)?"sl10":"sl12")+":InfoboxReadResponse");		
		Attr nssl = response.createAttributeNS( "http://www.w3.org/2000/xmlns/", 
				"xmlns:" + ((getProtocolVersion() == 2)?"sl10":"sl12"));
		nssl.setNodeValue(sSLNameSpace);
		infoboxReadResponse.setAttributeNode(nssl);
		response.appendChild(infoboxReadResponse);
		// Created here but attached to the root only at the end, after one of the content branches
		// has filled it.
		Element binFileData = response.createElement( ((getProtocolVersion() == 2)?"sl10":"sl12")+":BinaryFileData");
		// get data from card
		byte[] b = null;
		CardObject obj = null;
		byte[] fid = null;
		try{
			byte[] aid = null;
			try {
				// An AID that fails hex parsing leaves aid null, and that null is passed on to
				// gotoApplication().
				aid = SCUtils.fromHex( infoboxApp.getIdentifier().getAID());
			}
			catch( Exception e ){
				// aid stays null
			}
			int err = card.gotoApplication( aid);
			if (err!=0) throw new CardAdminException(err, "cannot change to Application.");
			log.write( "class SL_IRR_11_IdentityLink: process: after gotoApplication", 2);
			// Authenticate user for read access to file
			if( infoboxApp.getIdentifier().isProtected() && !bIsACOS04&& !bIsECardG3_comp_ACOS04){
				if( !WebClient.bUseInfoBoxPin ){
					log.write( "class SL_IRR_11_IdentityLink: process: before verifyPIN", 2);
					card.verifyPIN( infoboxApp);
					log.write( "class SL_IRR_11_IdentityLink: process: after verifyPIN", 2);
				} else {
					log.write( "class SL_IRR_11_IdentityLink: process: before verifyPIN_Silent", 2);
					// try the silent PIN first, ask the user if it is incorrect
					try {
						String Pin = "0000";
						card.verifyPIN_Silent( infoboxApp, Pin);
					} catch (CardAdminException e1) {
						if( (e1.getErrorCode() & ~0xff) != -2147352576 )
							throw e1;
						log.write( "class SL_IRR_11_IdentityLink: process: before verifyPIN", 2);
						card.verifyPIN( infoboxApp);
						log.write( "class SL_IRR_11_IdentityLink: process: after verifyPIN", 2);
					}
					log.write( "class SL_IRR_11_IdentityLink: process: after verifyPIN_Silent", 2);
				}
			}
			// get infobox parameter
			obj = infoboxApp.getIdentifier().getCardObject();
			try {
				fid = SCUtils.fromHex( obj.getFID_KID());
      }
			catch( Exception e ){
				// fid stays null
			}
			// read data from card file
			log.write( "class SL_IRR_11_IdentityLink: process: before readCardFile", 2);
			// The full file content is read by file id; a file id that failed to parse stays null
			// and is passed on as null.
			b = (card.readCardFile( fid, 1500)).getBytes();
			log.write( "class SL_IRR_11_IdentityLink: process: after read readCardFile", 2);
		}
		catch (CardAdminException e){
			card.releaseInstance();
			int error = e.getErrorCode();
			log.write( "class SL_IRR_11_IdentityLink: createResponse: createResponse, error:"+error, 0);
			String details = "";
					// `& ~0xff` clears the low byte, so each of these classes matches every code
					// whose upper bits are equal, whatever the status detail in the low byte.
					if ( (error & ~0xff) == -2147352064) 
				details = rb.getString( "SCardMSG_280");
					else if ( (error & ~0xff) == -2147351808) 
				details = rb.getString( "SCardMSG_290");
					else if ( (error & ~0xff) == -2147352576) {
						// The low four bits give the remaining retry count; zero selects the
						// blocked message, and 2, for example, yields the retry message with "2"
						// inserted.
						int iTries = error & 0xf;
						if( iTries == 0 )
							details =rb.getString( "SCardMSG_300");
						else
							details = rb.getString( "SCardMSG_310")+iTries+rb.getString( "SCardMSG_320");
			}
					else if( (error & ~0) == -2147392768 )
				details = rb.getString( "SCardMSG_70");
					else if( (error & ~0) == -2147483644 )
				details = rb.getString( "SCardMSG_120");
					else if( (error & ~0) == -2147483640 )
				details = rb.getString( "SCardMSG_100");
					else if( (error & ~0) == -2147483642 )
				details = rb.getString( "SCardMSG_80");
					else if( (error & ~0) == -2147090430 )
				details = rb.getString( "SCardMSG_230") + e.getMessage();
					else if( (error & ~0) == -2147390846 )
				details = rb.getString( "SCardMSG_340");
					else if( (error & ~0) == -2147391100 )
				details = rb.getString( "SCardMSG_350");
			else 
				details = rb.getString( "SCardMSG_250");				
			throw new SigClientException( ErrorCodes.getCardErrorCode( error, getProtocolVersion()), 
					ErrorCodes.getCardErrorMsg( error), details);
		}
		// these cards store the IdentityLink as an entry of a container with the header "AIK" 0x01
		if( bIsACOS04 || bIsECardG3_comp_ACOS04 || bIsASignPCS) {
			log.write( "class SL_IRR_11_IdentityLink: createResponse: ACOS04 card oder eCardG3_comp_ACOS04 card oder aSignPremium(CardOS)", 2);

			// The first four bytes must be the container header, otherwise the data is rejected as
			// an unknown encoding.
			if (b[0] != 0x41 || b[1] != 0x49 || b[2] != 0x4B || b[3] != 0x01){
				throw new SigClientException( ErrorCodes.get_ERR_CORE_INFOBOX_CODING_INVALID( getProtocolVersion()),
						"error occured during interpreting identity-link data. Unknown encoding.",  
						rb.getString("SCardMSG_360"));
			}
			int i = 4;
			int len = 0;
			int i_first = 0;
			boolean found = false;

			byte encrypted = 0;
			
			log.write( "class SL_IRR_11_IdentityLink: createResponse: valid infobox header", 2);
			
			// Walks the entries: each has a tag byte, a flag byte and a 16-bit length stored low
			// byte first, followed by the payload. The walk stops at tag 0x00, at the end of the
			// data, or at tag 0x01.
			while( !found && i < b.length && b[i] != 0x00){
				int len2 = b[i+2];
				if( len2 < 0 )len2 += 256;
				int len3 = b[i+3];
				if( len3 < 0 )len3 += 256;
				// Length bytes 0x2C and 0x01, for example, give 44 + 1*256 = 300 payload bytes.
				len = len2 + len3 * 256;
				if( b[i] == 0x01){
					encrypted = b[i+1];
					found = true;
					i_first = i+4;
					break;
				}
				// Skips the four-byte entry header plus the payload to reach the next tag; with a
				// length of 300 at i = 4, the next tag is at 308.
				i = i + len +4;
			}
			// If no 0x01 entry is found, b stays the whole file and is passed on as is to
			// stripInfoboxData().
			if( found ) {
				log.write( "class SL_IRR_11_IdentityLink: createResponse: found IdentityLink on card", 2);
				byte[] b_cpy = new byte[len];
				System.arraycopy( b, i_first, b_cpy, 0, len);			
				b = b_cpy;
				if (encrypted==0x01){
					log.write( "class SL_IRR_11_IdentityLink: createResponse: IdentityLink is encrypted", 2);		
					// The decrypted entry starts with a two-byte little-endian length of the
					// wrapped key, followed by that many key bytes.
					int len21 = b[0];
					if( len21 < 0 ) len21 += 256;
					int len31 = b[1];
					if( len31 < 0 ) len31 += 256;
					int len51 = len21 + len31 * 256;
					log.write( "class SL_IRR_11_IdentityLink: createResponse: len encrypted key:" + len51, 2);
					byte[] b_cpy21 = new byte[len51];
					System.arraycopy( b, 2, b_cpy21, 0, len51);			
					byte[] aesKey = null;
					try{
						// read decryption-keys from config
						DecryptionApplication[] decryptions = token.getDecryptionApplications( );
						byte[] aid_dec = null;
						// Encrypted data needs at least one configured decryption application;
						// only the first entry is used.
						if ( decryptions.length == 0) {
							log.write( "class SL_IRR_11_IdentityLink: createResponse: DecryptionApplication not found in configuration", 2);							
							String details = rb.getString( "SCardMSG_230");
							throw new SigClientException( ErrorCodes.getCardErrorCode( -2147090430, getProtocolVersion()), 
									ErrorCodes.getCardErrorMsg( -2147090430), details);
						}
						try {
							aid_dec = SCUtils.fromHex( decryptions[0].getAID());
						}
						catch( Exception e ){
						}    
						// The card must switch to the decryption application before decrypt(),
						// which unwraps the key with the card's private key.
						int errDec = card.gotoApplication( aid_dec);
						if (errDec!=0) throw new CardAdminException(errDec, "cannot change to Decryption Application.");
						log.write( "class SL_IRR_11_IdentityLink: process: after gotoApplication (Decryption)", 2);
						GlobalContext gContext = GlobalContext.getInstance();
						log.write( "class SL_IRR_11_IdentityLink: createResponse: before decrypt", 2);
						aesKey = card.decrypt(gContext.getParentWindow(), b_cpy21, decryptions[0]);
						log.write( "class SL_IRR_11_IdentityLink: createResponse: after decrypt", 2);
					}
					catch (CardAdminException e){
						int error = e.getErrorCode();
						log.write( "class SL_IRR_11_IdentityLink: createResponse: decrypt, error:"+error, 0);
						String details = "";
						if ( (error & ~0xff) == -2147352064) 
							details = rb.getString( "SCardMSG_280");
						else if ( (error & ~0xff) == -2147351808) 
							details = rb.getString( "SCardMSG_290");
						else if ( (error & ~0xff) == -2147352576) {
							int iTries = error & 0xf;
							if( iTries == 0 )
								details =rb.getString( "SCardMSG_300");
							else
								details = rb.getString( "SCardMSG_310")+iTries+rb.getString( "SCardMSG_320");
						}
						else if( (error & ~0) == -2147392768 )
							details = rb.getString( "SCardMSG_70");
						else if( (error & ~0) == -2147483642 )
							details = rb.getString( "SCardMSG_80");
						else 
							details = rb.getString( "SLMsg_60");
						// Decrypt failures map to the same PIN and retry messages as the read
						// step; any other code gets a generic message.
						throw new SigClientException( ErrorCodes.getCardErrorCode( error, getProtocolVersion()), 
								ErrorCodes.getCardErrorMsg( error), details);						
					}

					log.write( "class SL_IRR_11_IdentityLink: createResponse: extract encrypted IdentityLink", 2);		
					// The rest of the payload after the key length and key bytes is the encrypted
					// identity link; a payload of 300 with a 128-byte key leaves 300 - 128 - 2 =
					// 170 bytes.
					int len_rest = len - len51 - 2;
					byte[] b_cpy_rest = new byte[len_rest];
					System.arraycopy( b, len51+2, b_cpy_rest, 0, len_rest);		
					log.write( "class SL_IRR_11_IdentityLink: createResponse: len encrypted IdentityLink:" + len_rest, 2);
					try {
						// The unwrapped key decrypts the rest with triple DES in CBC mode with
						// PKCS5 padding and an all-zero eight-byte IV; any cipher failure is
						// reported as an infobox coding error.
						byte[] iv = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
						SecretKey key = new SecretKey( aesKey, "3DES");
						Cipher cipher = Cipher.getInstance( "3DES/CBC/PKCS5Padding");
						cipher.init( Cipher.DECRYPT_MODE, key, new IvParameterSpec( iv));
						log.write( "class SL_IRR_11_IdentityLink: createResponse: before symmetric decryption", 2);
						b = cipher.doFinal( b_cpy_rest);
						log.write( "class SL_IRR_11_IdentityLink: createResponse: after symmetric decryption", 2);
					} catch (Exception e) {
						throw new SigClientException( ErrorCodes.get_ERR_CORE_INFOBOX_CODING_INVALID( getProtocolVersion()),
								"error occured during decrypting identity-link data. Error:" + e.getMessage(),  
								rb.getString("SCardMSG_360"));
					}
				}

			}
		}
		try {
			log.write( "class SL_IRR_11_IdentityLink: createResponse: before stripInfoboxData.", 2);
			// The data is cut to its encoded length, which drops trailing file bytes beyond the
			// structure.
			byte[] data = stripInfoboxData (b);
			log.write( "class SL_IRR_11_IdentityLink: createResponse: Read "+data.length+" Bytes of Infoboxdata", 2);
			if( sInfoboxIdentifier.equals( "IdentityLink") ){			
				// 0x30 is the DER tag of an ASN.1 SEQUENCE; anything else means the card holds no
				// identity-link structure.
				if( data[0] != 0x30 ){
					throw new SigClientException( ErrorCodes.getCardErrorCode( -2147090430, getProtocolVersion()), 
							ErrorCodes.getCardErrorMsg( -2147090430), 
							rb.getString( "SCardMSG_230"));
				}
				else {
					Intermediate interm = null;
					PublicKeyResolverImpl publicKeyResolverImpl = new PublicKeyResolverImpl();
					String xslURL = null;
					XSLCache xslCache = new XSLCache();
					try {
						// Decodes the ASN.1 structure into an intermediate object from which XML
						// is later built.
						interm = ASN1Coder.asn12Intermediate( data, publicKeyResolverImpl);
						if( sDomainIdentifier != null ){
							// With a domain identifier, the register number becomes the Base64
							// text of the SHA-1 hash over "registerNumber+domain", encoded in
							// ISO-8859-1, so the real number is not returned.
							String sDI = interm.personData_.registerNumber_+"+"+sDomainIdentifier;
							MessageDigest md = MessageDigest.getInstance( "SHA-1");
							md.update( sDI.getBytes( "ISO-8859-1"));
							byte[] md5 = md.digest();
							String s;
							s = Base64.getEncoder().encodeToString(md5);
							interm.personData_.registerNumber_ = s;
						}
					} catch (Exception e) {
						log.write( "class SL_IRR_11_IdentityLink: createResponse: asn12Intermediate, Exception:" + e.getMessage(), 0);
						throw new SigClientException( ErrorCodes.get_ERR_CORE_INFOBOX_CODING_INVALID( getProtocolVersion()),
								"error occured during creating xml-definition from identity-link data. " +
								"Unknown encoding:"+e.getMessage(),  
								rb.getString("SCardMSG_360")+e.getMessage());
					}

					// get xsl-uri
					xslURL = interm.issuerTemplate_;
					log.write( "class SL_IRR_11_IdentityLink: createResponse: detected issuerTemplate: "+xslURL, 2);
					byte[] bXSL = null;
					try {
						BDCExternalReferenceResolverImpl bDCExternalReferenceResolverImpl = 
							new BDCExternalReferenceResolverImpl( new URI( "http://base"));
						InputStream issIn = bDCExternalReferenceResolverImpl.resolve(new URI( xslURL));
						bXSL = Utils.readFromInputStream(issIn);
						xslCache.putXSL(xslURL, bXSL);
					} catch (Exception e1) {
						log.write( "class SL_IRR_11_IdentityLink: createResponse: Could not resolve online-XSL, Exception:" + 
								e1.getMessage(), 2);
						log.write( "class SL_IRR_11_IdentityLink: createResponse: Searching for XSL in Cache", 2);
						bXSL = (byte[])xslCache.getXSL(xslURL);
						if(bXSL == null){
							log.write( "class SL_IRR_11_IdentityLink: createResponse: Error at Searching XSL in Cache", 0);
							throw new SigClientException( ErrorCodes.get_ERR_NET_CANNOT_RESOLV(getProtocolVersion()),
									"error occured during resolving stylesheet for identity link. Could not load from web and cache.",  
									rb.getString("SLMsg_420"));
						
						} else {
							log.write( "class SL_IRR_11_IdentityLink: createResponse: Found XSL in Cache", 2);
						}
					}
					//To element from generated Intermediate
					Element childElement = interm.toElement(DOMUtils.createDocumentFromScratch());		
					// The element is appended as the root of its document so it can be serialized
					// as a whole document.
					childElement.getOwnerDocument().appendChild(childElement);
			
					// transform intermediate to xml
						log.write( "class SL_IRR_11_IdentityLink: createResponse: serialize intermediate to byte-array", 2);
						byte[] byteUtf = XMLUtils.docToByteArray(childElement,false);
						String si_str = (new String(byteUtf,"UTF8"));

					log.write( "class SL_IRR_11_IdentityLink: createResponse: transform identitylink", 2);
					// The intermediate XML is transformed with the issuer stylesheet into the
					// final identity-link XML.
					byteUtf = StyleTransform.doTransform(si_str, new ByteArrayInputStream(bXSL));
					
					if( bContentIsXMLEntity ){
						// parse xml file and create XMLContent
						log.write( "class SL_IRR_11_IdentityLink: createResponse: parse identitylink and return XMLContent", 2);
						Parser parser = new Parser( false, null);
						parser.setExternalResolver( new DummyEntityResolver());
						parser.parse(new ByteArrayInputStream(byteUtf));
						Document document = parser.getDocument();
						// When a domain identifier was given, the text of the Type element in the
						// "pr" namespace is replaced by it, matching the hashed register number.
						elem = XMLUtils.getElement( "//", "Type", document, "pr");
						if( elem != null && sDomainIdentifier != null ) {
							elem.getFirstChild().setNodeValue( sDomainIdentifier);
						}
						elem = response.createElement( ((getProtocolVersion() == 2)?"sl10":"sl12")+":XMLContent");
						binFileData.appendChild( elem);
						// The parsed root is imported into the response document, because nodes
						// from another document cannot be appended directly.
						elem.appendChild( (Element)response.importNode( document.getDocumentElement(), true));
					}
					else{
						// parse xml file and create Base64Content
						log.write( "class SL_IRR_11_IdentityLink: createResponse: parse identitylink and return Base64Content", 2);
						Parser parser = new Parser( false, null);
						parser.setExternalResolver( new DummyEntityResolver());
						parser.parse(new ByteArrayInputStream(byteUtf));
						Document document = parser.getDocument();
						elem = XMLUtils.getElement( "//", "Type", document, "pr");
						if( elem != null && sDomainIdentifier != null ) {
							elem.getFirstChild().setNodeValue( sDomainIdentifier);
						}
						// The transformed document is serialized again and Base64-encoded in
						// 76-character lines separated by LF.
						byte[] byteOfDocument = XMLUtils.docToByteArray(document.getDocumentElement(),false,false);
						elem = response.createElement( ((getProtocolVersion() == 2)?"sl10":"sl12")+":Base64Content");
						binFileData.appendChild( elem);
						elem.appendChild( response.createTextNode(
								Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(byteOfDocument)));
					}
				}
			}
			// The compressed form returns the stripped ASN.1 bytes directly as Base64, with no
			// stylesheet transform and no register-number hashing.
			if( sInfoboxIdentifier.equals( "CompressedIdentityLink") ){
				log.write( "class SL_IRR_11_IdentityLink: createResponse: get base64-format of identitylink", 2);
				elem = response.createElement( ((getProtocolVersion() == 2)?"sl10":"sl12")+":Base64Content");
				binFileData.appendChild( elem);
				elem.appendChild( response.createTextNode(
						Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data)));
			}

		}
		catch( SigClientException e){
			throw e;
		}
		catch( Exception e ){
			log.write( "class SL_IRR_11_IdentityLink: createResponse: Exception: " + e.getMessage(), 0);
			throw new SigClientException( ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR( getProtocolVersion()), 
					"unexpected error:" + e.getMessage(),
					rb.getString("SLMsg_10")+e.getMessage() );
		}

		// BinaryFileData is attached only after content generation succeeds, because any failure
		// above throws before this point.
		infoboxReadResponse.appendChild( binFileData);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			DOMUtilsImpl domUtils = new DOMUtilsImpl();
			domUtils.serializeDocument( response, baos);
		} catch (Exception e3) {
		}
		 
		log.write( "class SL_IRR_11_IdentityLink: createResponse: end", 2);
		return baos.toByteArray();
	}
	
	/**
	 * Cuts the data to the length given in bytes 2 and 3 plus the four leading bytes
	 */	
	private byte[] stripInfoboxData (byte[] input) {
		// The length is a 16-bit value with byte 2 as the high byte and byte 3 as the low byte,
		// plus four header bytes. Byte 2 = 0x01 and byte 3 = 0x2C, for example, give 256 + 44 + 4
		// = 304 bytes kept from the start of the input.
		int len = (input[2] * 256);
		if (len < 0) len = len + 256;
		int len1 = input[3]; 	
		if (len1 < 0) len1 = len1 + 256;  //signbyte -> unsignbyte
		int length = len + len1 + 4;
		byte[] returnbyte = new byte[length];
		System.arraycopy(input, 0, returnbyte, 0, length);
		return returnbyte;
	}


}
