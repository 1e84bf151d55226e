/*
 * Runs a card-channel script request. validate() checks the server's SSL context and certificate
 * issuer, then parses the request's script element into Reset, CommandAPDU and VerifyAPDU objects
 * held in vScriptCommands. process() then runs those commands in order against the card.
 * validate() must run first, because it fills vScriptCommands and iOf, which process() reads.
 * Script progress passes between requests through the ScriptContext in GlobalContext: validate()
 * reads the previous one's last sequence and clears it, and process() stores a new one with the
 * executed commands, the index of the last APDU reached and the of count.
 */
package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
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
import at.obviTor.util.jni.CardAdminException;

import iaik.ixsil.util.DOMUtils;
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
import org.w3c.dom.Node;

/**
 * An XMLRequest whose results are recorded on the command objects themselves and kept in the
 * ScriptContext, not written into the XML response body.
 */
public class SL_UPI_11_CardChannel extends XMLRequest {
	
	public static final String SL_REQUEST = "SL_UPI_11_CardChannel";
	
	/**
	 * Obtained once in the constructor and used by process() for resets, verification and direct
	 * APDU exchange.
	 */
	private Card card = null;
	/**
	 * Filled by validate() in document order and executed by process() in the same order; it is
	 * also handed unchanged to the new ScriptContext.
	 */
	private Vector	vScriptCommands;
	/**
	 * iOf is the of attribute of the first APDU after the last reset; iLastSequence is the index
	 * of the last APDU that process() attempted, including one that failed.
	 */
	private int iOf, iLastSequence;
	private Log log = Log.getInstance();
	private Document request;
	private Splash splashWindow;
	private ResourceBundle rb;
	
	
	/**
	 * Only stores its arguments and acquires the card, wrapping a CardAdminException as
	 * SigClientException with SLMsg_130; no parsing happens until validate().
	 */
	public SL_UPI_11_CardChannel(Document request, Splash splashWindow) throws SigClientException {
		log.write("class SL_UPI_11_CardChannel: constructor: start", 2);
		rb = LangRes.getInstance().getBundle();
		
		this.request = request;
		this.splashWindow = splashWindow;
		vScriptCommands = new Vector();
		
		try {
			card = Card.getInstance(GlobalContext.getInstance().getParentWindow());
		} catch(CardAdminException ex) {
			log.write("class SL_UPI_11_CardChannel: constructor: Card.getInstance, Exception: " + ex.getErrorCode(), 2);
			throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(3), "an error occured during card.getInstance, Exception:" + ex.getMessage(), rb.getString("SLMsg_130"));
		}
		log.write("class SL_UPI_11_CardChannel: constructor: end", 2);
	}
	
	
	/**
	 * Rejects the request with a SigClientException on a missing HTTPS context, an untrusted or
	 * unexpected server certificate, a missing script, an unknown command or a bad number;
	 * otherwise leaves the parsed commands ready for process().
	 */
	public void validate() throws SigClientException {
		log.write("class SL_UPI_11_CardChannel: validate: start", 2);
		
		X509Certificate sslCert;
		HTTPSContext httpsContext = getHttpsContextSource();
		if (httpsContext == null) {
			log.write("class SL_UPI_11_CardChannel: validate: httpsContext missing", 0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(3), "class SL_UPI_11_CardChannel: validate: Missing SSL Server authentication", rb.getString("SLMsg_250"));
		}
		
		GlobalContext globalContext = GlobalContext.getInstance();
		MySessionManager mySessionManager = globalContext.getSessionManager();
		
		// Sessions are kept per URL, so a different URL always starts without a session and gets a
		// full certificate check.
		MySSLSession mySslSession = mySessionManager.getSSLSession(httpsContext.getURL());
		
		// check server certificate if no ssl-session exists or the session has expired
		Calendar actual = GregorianCalendar.getInstance();
		Calendar expire = GregorianCalendar.getInstance();

		// Example: a session stamped 10:00 expires at 10:20; a request at 10:21 triggers a new
		// truststore check, one at 10:15 skips it.
		if (mySslSession != null) {
		expire.setTime(mySslSession.getDate());
		expire.add(Calendar.MINUTE, 20);
		}

		if (    (mySslSession == null) ||
				actual.after(expire)) {

			// check server certificate against truststore
			MyX509TrustManagerImpl trustManager = new MyX509TrustManagerImpl();
				
			trustManager.setVerificationDate(new Date());
			trustManager.setValidationMode(2);
			trustManager.isTrusted(httpsContext.getSSLCertificate());

			// Put the CA Certificates in the container.
			trustManager.putCertificates(httpsContext.getSSLCACertificates());
			log.write("class SL_UPI_11_CardChannel: validate: before getCertStatus", 2);
			   
			// Only status 0 lets validation continue; any other status ends it with SLMsg_260
			// before a session is stored.
			CertStatusResp resp = trustManager.getCertStatus();
			log.write("class SL_UPI_11_CardChannel: validate: after getCertStatus", 2);
				
			switch (resp.iCertStatus) {
			case 0:
				log.write("class SL_UPI_11_CardChannel: validate: CERTIFICATE_CHECK_CODE_OK", 2);
				break;
			default:
				log.write("class SL_UPI_11_CardChannel: validate: getCertStatus, failure:" + resp.iCertStatus, 0);
				throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(3), "class SL_UPI_11_CardChannel: validate: SSL Server certificate untrused", rb.getString("SLMsg_260"));
			}
		}
		
		// put a valid ssl-session in the session-manager
		if (mySslSession == null) {
			// Reached only after a passed check or with a still-fresh session: a new session is
			// stamped now, and an expired one is restamped so the next 20 minutes skip the check.
			mySslSession = new MySSLSession(httpsContext.getURL(), new Date());
			mySessionManager.setSSLSession(httpsContext.getURL(), mySslSession);
		} else if (	actual.after(expire)  ) {
			mySslSession.setDate(new Date());
		}
				
		sslCert = httpsContext.getSSLCertificate();
				
		// check issuer of SSL-Certificate
		Pattern pattern1 = Pattern.compile("CN=System CA.*,O=Hauptverband \u00f6sterr. Sozialvers.,C=AT");
		Pattern pattern2 = Pattern.compile("C=AT,O=Hauptverband \u00f6sterr. Sozialvers.,CN=System CA.*");
		Pattern pattern3 = Pattern.compile("CN=System CA.*,O=TEST - Hauptverband \u00f6sterr. Sozialvers.,C=AT");
		Pattern pattern4 = Pattern.compile("C=AT,O=TEST - Hauptverband \u00f6sterr. Sozialvers.,CN=System CA.*");
		Pattern pattern5 = Pattern.compile("CN=a-sign-SSL-03,OU=a-sign-SSL-03,O=A-Trust Ges. f. Sicherheitssysteme im elektr. Datenverkehr GmbH,C=AT");
		// Each pattern must match the whole issuer DN (matches(), not find()), and component order
		// counts, so both the CN-first and the C-first orders are listed; the trailing .* lets the
		// CN suffix vary. If none of the five match, the request fails with SLMsg_270.
		Matcher matcher1 = pattern5.matcher(sslCert.getIssuerDN().getName());
		Matcher matcher2 = pattern1.matcher(sslCert.getIssuerDN().getName());
		Matcher matcher3 = pattern2.matcher(sslCert.getIssuerDN().getName());
		Matcher matcher4 = pattern3.matcher(sslCert.getIssuerDN().getName());
		Matcher matcher5 = pattern4.matcher(sslCert.getIssuerDN().getName());
				
		if (    (!matcher2.matches() && !matcher3.matches() && !matcher4.matches() && !matcher5.matches()) &&
				!matcher1.matches())
		{
			log.write("class SL_UPI_11_CardChannel: validate: SSL Certificate not valid, serial:" + 
						sslCert.getSerialNumber() + ",issuer:" + sslCert.getIssuerDN(), 0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(3), "class SL_UPI_11_CardChannel: validate: SSL Certificate not valid", rb.getString("SLMsg_270"));
		}
				
		try {
			// parse and validate
			Element elem = XMLUtils.getElement("//","XMLContent", request, (getProtocolVersion() == 2) ? "sl10" : "sl12");
			Element scriptElements = null;
		
			// The lookup prefix is sl10 for protocol version 2 and sl12 otherwise; the script is
			// the first element child of XMLContent, and a missing XMLContent and one without
			// element children both end in SLMsg_510.
			if (elem != null) {
				scriptElements = (Element) XMLUtils.getFirstElementNode(elem); 
			}
			
			if (scriptElements == null) {
				log.write("class SL_UPI_11_CardChannel: validate: Missing script elements", 0);
				throw new SigClientException(ErrorCodes.get_ERR_REQUEST_INVALID(3), "class SL_UPI_11_CardChannel: validate: Missing script elements", rb.getString("SLMsg_510"));
			}
					
			// get all command elements and create command objects from the command elements
			for (Node child = scriptElements.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Only element children count; text and comment nodes between the commands are
				// skipped.
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					String command = ((Element)child).getLocalName();
										
					if (command.equals("Reset")) {
						// getAttribute returns an empty string for an absent attribute, so only
						// cold="false" gives a warm reset; absent or any other value means cold.
						String coldResStr = ((Element)child).getAttribute("cold");
						boolean coldRes = true;
					
						if (coldResStr.equals("false")) {
							coldRes = false;
						}
						
						ResetCommand resetCommand = new ResetCommand(coldRes);
						vScriptCommands.addElement(resetCommand);
						
					} else if (command.equals("CommandAPDU")) {
						String sequence = ((Element)child).getAttribute("sequence");
						String of = ((Element)child).getAttribute("of");
						String expected = ((Element)child).getAttribute("expectedSW");
						String com = DOMUtils.getCharacterData((Element)child);
						// The parsed value is discarded; the call only makes a non-hex expectedSW
						// fail here with NumberFormatException (SLMsg_530) rather than in
						// process(). Missing sequence or of attributes fail the same way, since
						// new Integer("") throws.
						if (expected.length() > 0) Integer.valueOf(expected, 16);
						CommandAPDU commandAPDU = new CommandAPDU(new Integer(sequence), new Integer(of), expected, com);
						vScriptCommands.addElement(commandAPDU);
					} else if (command.equals("VerifyAPDU")) {
						String sequence = ((Element)child).getAttribute("sequence");
						String of = ((Element)child).getAttribute("of");
						String expected = ((Element)child).getAttribute("expectedSW");
						String message = ((Element)child).getAttribute("message");
						String format = ((Element)child).getAttribute("format");
						String offset = ((Element)child).getAttribute("offset");
						String timeout = ((Element)child).getAttribute("timeout");
						if (expected.length() > 0) Integer.valueOf(expected, 16);
						String com = DOMUtils.getCharacterData((Element)child);
						
						// format is read as hex while sequence, of, offset and timeout are
						// decimal; for example format="21" becomes 0x21 = 33.
						VerifyAPDU verifyAPDU = new VerifyAPDU(new Integer(sequence), new Integer(of), expected, 
																	message, Integer.valueOf(format, 16), new Integer(offset), new Integer(timeout), com);
						vScriptCommands.addElement(verifyAPDU);
										
					} else {
						// Any other element name rejects the whole script, even if earlier
						// commands parsed.
						log.write("class SL_UPI_11_CardChannel: validate: unknown command:" + command, 0);
						throw new SigClientException(ErrorCodes.get_ERR_REQUEST_INVALID(3), "class SL_UPI_11_CardChannel: validate: unknown command:" + command, rb.getString("SLMsg_500"));
					}
				}
			}
			log.write("class SL_UPI_11_CardChannel: validate: parsed commands", 2);

			// count sequence numbers, continuing from a previous script context
			int sequence = 0,
				index;
				
			// Counting resumes from the previous request's last sequence, so numbering continues
			// across a script split over several requests.
			iOf = 0;
			boolean reset = false;
			
			ScriptContext scriptContext = globalContext.getScriptContext();
			
			if(scriptContext != null) {
				log.write("class SL_UPI_11_CardChannel: validate: ScriptContext available", 2);
				sequence = scriptContext.getLastSequence();
				
				log.write("class SL_UPI_11_CardChannel: validate: previous Of:" + iOf, 2);
				log.write("class SL_UPI_11_CardChannel: validate: previous Sequence:" + sequence, 2);
			}
						
			for(int i = 0; i < vScriptCommands.size() ; i++) {
				ScriptCommand scriptCommand = (ScriptCommand) vScriptCommands.elementAt(i);
				
				// reset is never set true in this method, so a Reset restarts the count at 0 and
				// clears iOf, and the next APDU's of then sets it again. Example: APDU of=3,
				// Reset, APDU of=5 leaves iOf = 5.
				if(scriptCommand instanceof ResetCommand) {
					iOf = 0;
					sequence = reset?1:0;
				} else {
				
					sequence ++;
					
					if(iOf <= 0) iOf = ((CommandAPDU)scriptCommand).getAmount();
					
					index = ((CommandAPDU)scriptCommand).getIndex();
					
					log.write("class SL_UPI_11_CardChannel: validate: Of:" + iOf, 2);
					log.write("class SL_UPI_11_CardChannel: validate: Sequence:" + sequence, 2);
					log.write("class SL_UPI_11_CardChannel: validate: Index:" + index, 2);
				}
			} 
		   
				
			// clear scriptcommands and lastsequence from globalcontext
			if(scriptContext != null) {
				// The previous context is emptied once its last sequence has been read; process()
				// later installs a new context in its place.
				scriptContext.clearScriptCommands();
				scriptContext.setLastSequence(0);
				scriptContext.setAmount(0);
			}
		} catch (SigClientException ex) {
			// Rethrowing SigClientException first keeps the specific errors raised above, such as
			// SLMsg_510 and SLMsg_500, from being replaced by the generic SLMsg_10 in the last
			// catch.
			throw ex;
		} catch (NumberFormatException ex) {
			log.write("class SL_UPI_11_CardChannel: validate: NumberFormatException:" + ex.getMessage(), 0);
			throw new SigClientException(ErrorCodes.get_ERR_REQUEST_INVALID(3), "class SL_UPI_11_CardChannel: validate: NumberFormatException:" + ex.getMessage(), rb.getString("SLMsg_530"));
		} catch (Exception ex) {
			log.write("class SL_UPI_11_CardChannel: validate: unexpected error:" + ex.getMessage(), 0);
			throw new SigClientException(ErrorCodes.get_ERR_REQUEST_INVALID(3), "class SL_UPI_11_CardChannel: validate: unexpeced error:" + ex.getMessage(), rb.getString("SLMsg_10"));
		}
	}
	
	

	/**
	 * Runs the commands until the first failure or status mismatch, which cancels that command and
	 * stops the loop, then stores the ScriptContext and returns a response with an empty message.
	 */
	public Response process() throws SigClientException {
		log.write("class SL_UPI_11_CardChannel: process: start", 2);
		byte[] atr;
		int progressBarValue = 0;
		
		// The bar's maximum is the script's of count, not the number of entries in
		// vScriptCommands.
		if(splashWindow != null) splashWindow.progressBarSetMax(iOf);
		
		for(int i = 0; i < vScriptCommands.size() ; i++) {
			ScriptCommand scriptCommand = (ScriptCommand) vScriptCommands.elementAt(i);
			
			if(scriptCommand instanceof ResetCommand) {
				log.write("class SL_UPI_11_CardChannel: process: ResetCommand", 2);
				boolean cold = ((ResetCommand)scriptCommand).getCold();
				log.write("class SL_UPI_11_CardChannel: process: cold=" + cold, 2);
				
				try {
					card.reset(cold);
					atr = card.getATR();
					log.write("class SL_UPI_11_CardChannel: process: ATR:" + SCUtils.toHex(atr, false), 2);
					((ResetCommand)scriptCommand).setATR(atr);
				} catch(CardAdminException ex) {
					int error = ex.getErrorCode();
					log.write("class SL_UPI_11_CardChannel: process: getATR, error:" + error, 0);
					// Card error codes map to script return codes: these three give RC -2, the
					// next gives -5, any other gives -1. The break skips all later commands and
					// leaves iLastSequence at the last APDU before this reset.
					if(	error == -2147483642 ||
						error == -2147483640 ||
						error == -2146434967)	{
						
						((ResetCommand)scriptCommand).setRC(-2);
						log.write("class SL_UPI_11_CardChannel: process: RC:-2", 2);
					} else if(	error == -2147483644) {
						
						((ResetCommand)scriptCommand).setRC(-5);
						log.write("class SL_UPI_11_CardChannel: process: RC:-5", 2);
					} else {
						
						((ResetCommand)scriptCommand).setRC(-1);
						log.write("class SL_UPI_11_CardChannel: process: RC:-1", 2);
					}
					log.write("class SL_UPI_11_CardChannel: process: Script canceled", 2);
					scriptCommand.cancel();
					break;
				}
			} else {
				String expected = ((CommandAPDU)scriptCommand).getExpected();
				String com = ((CommandAPDU)scriptCommand).getCommand();
				int index = ((CommandAPDU)scriptCommand).getIndex();
				
				if(scriptCommand instanceof VerifyAPDU) {
					log.write("class SL_UPI_11_CardChannel: process: VerifyAPDU", 2);
					byte[] message = null;
					int offset = 0,
						bLength = 2,
						bPosLen = 6,
						format = 0,
						timeout = 0;
					byte[] command = null;
					int result;
					
					if(((VerifyAPDU)scriptCommand).getMessage() != null) {
						log.write("class SL_UPI_11_CardChannel: process: Message:" + ((VerifyAPDU)scriptCommand).getMessage(), 2);
						
						try {
							// If encoding fails, message stays null and is passed to the card as
							// null.
							message = ((VerifyAPDU)scriptCommand).getMessage().getBytes("ISO-8859-1");
						} catch(Exception ex) {}
					}
									
					log.write("class SL_UPI_11_CardChannel: process: Format:" + ((VerifyAPDU)scriptCommand).getFormat(), 2);
					
					// Example: format 0x21 gives 2 in the upper part and 1 in the lower. The byte
					// cast sign-extends values from 0x80 up, so 0x82 becomes -126, giving -8 and
					// 2.
					int form = ((byte)((VerifyAPDU)scriptCommand).getFormat());
					
					// upper nibble: length, lower nibble: type
					format = form >> 4;
					bPosLen = form & 0xf;
					log.write("class SL_UPI_11_CardChannel: process: length:" + format, 2);
					log.write("class SL_UPI_11_CardChannel: process: type:" + bPosLen, 2);
					
					log.write("class SL_UPI_11_CardChannel: process: Offset:" + ((VerifyAPDU)scriptCommand).getOffset(), 2);
					
					offset = ((VerifyAPDU)scriptCommand).getOffset();
					
					log.write("class SL_UPI_11_CardChannel: process: Timeout:" + ((VerifyAPDU)scriptCommand).getTimeout(), 2);
					
					timeout = ((VerifyAPDU)scriptCommand).getTimeout();
					
					if(com != null) {
						
						log.write("class SL_UPI_11_CardChannel: process: Command:" + com, 2);
						
						try {
							// A failed hex conversion leaves command null, and it is passed to the
							// card as null.
							command = SCUtils.fromHex(com);
						} catch(Exception ex) {}
					} 
					
					try {
						log.write("class SL_UPI_11_CardChannel: process: before performVerification_EXT", 2);
						result = card.performVerification_EXT(0, bPosLen, format, offset, timeout, command, message);
						log.write("class SL_UPI_11_CardChannel: process: after performVerification_EXT:" + Integer.toHexString(result), 2);
						
						// A result whose upper 16 bits are 0x8003 is a card-side failure
						// classified by its low word, so 0x80036401 gives RC -4. Any other result
						// keeps only its low 16 bits as the status word, so 0x00009000 becomes
						// 0x9000.
						if((result & 0xffff0000) == 0x80030000) {
							if((result & 0xffff) == 0x6401) {
								((VerifyAPDU)scriptCommand).setRC(-4);
								log.write("class SL_UPI_11_CardChannel: process: RC:-4", 2);
							} else if((result & 0xffff) == 0x6400) {
								((VerifyAPDU)scriptCommand).setRC(-6);
								log.write("class SL_UPI_11_CardChannel: process: RC:-6", 2);
							} else {
								((VerifyAPDU)scriptCommand).setRC(-1);
								log.write("class SL_UPI_11_CardChannel: process: RC:-1", 2);
							}
							log.write("class SL_UPI_11_CardChannel: process: Script canceled", 2);
							scriptCommand.cancel();
							iLastSequence = index;
							break;
						} else {
							result &= 0xffff;
							
							((VerifyAPDU)scriptCommand).setResult(result);
						}
					} catch(CardAdminException ex) {
						// Any card error during verification is reported as RC -3, whatever its
						// code.
						int error = ex.getErrorCode();
						log.write("class SL_UPI_11_CardChannel: process: performVerification_EXT, error:" + error, 0);
						((VerifyAPDU)scriptCommand).setRC(-3);
						log.write("class SL_UPI_11_CardChannel: process: RC:-3", 2);
						log.write("class SL_UPI_11_CardChannel: process: Script canceled", 2);
						scriptCommand.cancel();
						iLastSequence = index;
						break;
					} catch(Exception ex) {
						// Any other failure gives RC -1, set through the CommandAPDU accessor.
						log.write("class SL_UPI_11_CardChannel: process: performVerification_EXT, exception:" + ex.getMessage(), 0);
						((CommandAPDU)scriptCommand).setRC(-1);
						log.write("class SL_UPI_11_CardChannel: process: RC:-1", 2);
						scriptCommand.cancel();
						iLastSequence = index;
						break;
					}
					
					if(	expected != null &&
						expected.length() > 0) {
						log.write("class SL_UPI_11_CardChannel: process: check expected return value", 2);
						// expectedSW is hex, so "9000" is compared as 0x9000. A mismatch cancels
						// the script without setting an RC. A non-hex value is rejected by
						// validate().
						int c = Integer.valueOf(expected, 16);
						
						log.write("class SL_UPI_11_CardChannel: process: expected:" + Integer.toHexString(c), 2);
						
						if(c != result) {
							log.write("class SL_UPI_11_CardChannel: process: Script canceled:" + Integer.toHexString(c), 2);
							scriptCommand.cancel();
							iLastSequence = index;
							break;
						}
					}
					// Records this APDU's index (its sequence attribute) as the last one reached;
					// each failure path sets it too before breaking.
					iLastSequence  = index;	
					
				} else {
					log.write("class SL_UPI_11_CardChannel: process: CommandAPDU", 2);
					int result = 0;
					byte[] command = null,
							output = null,
							response = null;
					
					try {
						// A failed hex conversion leaves command null, which is then sent to
						// directIO as is.
						command = SCUtils.fromHex(com);
					} catch(Exception ex) {}

					log.write("class SL_UPI_11_CardChannel: process: Command:" + com, 2);
					
					try {
						log.write("class SL_UPI_11_CardChannel: process: before directIO", 2);
						response = card.directIO(command);
						log.write("class SL_UPI_11_CardChannel: process: after directIO", 2);
					} catch(CardAdminException ex) {
						int error = ex.getErrorCode();
						log.write("class SL_UPI_11_CardChannel: process: directIO, error:" + error, 0);
						// Only this one error code gives RC -3 for a direct APDU; every other card
						// error gives RC -1.
						if(	error == -2147090430) {
							((CommandAPDU)scriptCommand).setRC(-3);
							log.write("class SL_UPI_11_CardChannel: process: RC:-3", 2);
						} else {
							((CommandAPDU)scriptCommand).setRC(-1);
							log.write("class SL_UPI_11_CardChannel: process: RC:-1", 2);
						}
						log.write("class SL_UPI_11_CardChannel: process: Script canceled", 2);
						scriptCommand.cancel();
						iLastSequence = index;
						break;
					} catch(Exception ex) {
						log.write("class SL_UPI_11_CardChannel: process: directIO, exception:" + ex.getMessage(), 0);
						((CommandAPDU)scriptCommand).setRC(-1);
						log.write("class SL_UPI_11_CardChannel: process: RC:-1", 2);
						scriptCommand.cancel();
						iLastSequence = index;
						break;
					}
					
					// status word is in the last two bytes of the response
					result = ((response[response.length-2] & 0xff) * 256) + (response[response.length-1] & 0xff);			
					// Example: a response ending in 0x90 0x00 gives 0x90*256 + 0x00 = 0x9000. This
					// step requires directIO to return at least the two status bytes.
					log.write("class SL_UPI_11_CardChannel: process: result:" + Integer.toHexString(result), 2);
					
					((CommandAPDU)scriptCommand).setResult(result);
					
					// Output is set only when data precedes the status word; a two-byte response
					// leaves it unset.
					if(response.length > 2) {
						output = new byte[response.length-2];
						System.arraycopy(response, 0, output, 0, response.length-2);
						((CommandAPDU)scriptCommand).setOutput(output);
					}
					
					if(	expected != null &&
							expected.length() > 0) {
						log.write("class SL_UPI_11_CardChannel: process: check expected return value", 2);
							// Same hex comparison as for VerifyAPDU: a mismatch cancels this
							// command and stops the script without setting an RC.
							int c = Integer.valueOf(expected, 16);
						log.write("class SL_UPI_11_CardChannel: process: expected:" + Integer.toHexString(c), 2);
						if(c != result) {
							log.write("class SL_UPI_11_CardChannel: process: Script canceled:" + Integer.toHexString(c), 2);
							scriptCommand.cancel();
								iLastSequence = index;
							break;
						}
					}
					iLastSequence  = index;
				}
			}
			
			// Reached only by commands that did not break; the value is the zero-based index i, so
			// after the last of n commands it shows n-1.
			if(splashWindow != null) {
				splashWindow.progressBarSetMax(iOf);
				splashWindow.progressBarSetValue(i);
			}
		}
		// Also stored when the script was cancelled, so the next request can resume from
		// iLastSequence.
		ScriptContext scriptContext = new ScriptContext(vScriptCommands, iLastSequence, iOf);
	
		GlobalContext.getInstance().setScriptContext(scriptContext);
	
		
		Response body = new Response();
		body.setResponse(createResponse());
	
		body.setMessage("");
		log.write("class SL_UPI_11_CardChannel: process: end", 2);
	
		return body;
	}
	
	
	/**
	 * Builds only an empty InfoboxUpdateResponse root element; per-command results are not written
	 * into it.
	 */
	private byte[] createResponse() {
		log.write("class SL_UPI_11_CardChannel: createResponse: start", 2);
		
		// compose InfoboxUpdateResponse element
		Document responseDOM = new DocumentImpl();
		
		// The namespace follows the same protocol-version test as the XMLContent lookup in
		// validate(), so the reply uses the request's namespace version.
		String xmlnsSLNS =
			(getProtocolVersion() == 2) ? "http://www.buergerkarte.at/namespaces/securitylayer/20020225#" : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
		Element rootElement =
		responseDOM.createElementNS(
		xmlnsSLNS,
		(getProtocolVersion() == 2) ? "sl10:InfoboxUpdateResponse" : "sl12:InfoboxUpdateResponse");
		
		// The prefix declaration is added as an explicit attribute in the xmlns namespace, so it
		// is present in the DOM itself and not left to the serializer.
		Attr prefix =  responseDOM.createAttributeNS("http://www.w3.org/2000/xmlns/", (getProtocolVersion() == 2) ? "xmlns:sl10" : "xmlns:sl12");
		prefix.setNodeValue(xmlnsSLNS);
		rootElement.setAttributeNode(prefix);
		
		responseDOM.appendChild(rootElement);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
		// serialize InfoboxUpdateResponse into ByteArrayOutputStream
		new DOMUtilsImpl();
		
		// Serialization errors are swallowed, so the caller may receive an empty or partial byte
		// array.
		DOMUtilsImpl.serializeDocument(responseDOM,out);
		} catch (Exception ex) {
		}
		log.write("class SL_UPI_11_CardChannel: createResponse: end", 2);
		
		return out.toByteArray();
	}
}
