package at.obviTor.util;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.RevokedInfo;
import iaik.x509.ocsp.SingleResponse;

import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

/** Description OCSPReq Class encapsulates all the functionalities for checking the status of
  *               an X509Certificate using OCSP-Protokoll. A simple check for CA-Certificates
  *               is included. Certificates have to be directly signed by CA-Certificates,otherwise
  *               it is not possible to build a certificate chain out of them, which can be 
  *               verified by OCSPChecks.
  */
public class OCSPReq
{
	// internal codes
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAILURE = 1;
	public static final int STATUS_INDETERMINATE = 2;


	// OCSP-codes
	private static final int CERTIFICATE_ACTIVE = 0;	
	private static final int CERTIFICATE_REVOKED = 1;
	private static final int CERTIFICATE_ONHOLD = 2;
	public static final int CERTIFICATE_OCSPREQUEST_FAILED = 3;

	// stores the certificate to be checked
	private X509Certificate x509TheTargetCert = null;

	// here the target certificate and the certification chain is stored
	private X509Certificate[] x509TargetCerts = null;

	// Checkdate for validity of certificate
	private Date dtStatusDate;



	private Log log;

	
	/// only for testing
	public static void main(String[] args)
	{
	
		try
		{
			IAIK.addAsProvider(false);
			SetProxy.set();

			X509Certificate x509Cert = loadCertfromDisk("testcert.der");
			
			Date date = new Date();

			OCSPReq ocspreq = new OCSPReq(x509Cert,date);

			OCSPResp ocsprsp = ocspreq.getOcspStatusInfo();

			String sMessage = ocsprsp.sMessage;

			// Codes 0 to 5 as returned by getOcspStatusInfo.
			switch (ocsprsp.iOCSPStatus)
			{
				case 0:
					System.out.println("certificate ok");
					break;

				case 1:
					System.out.println("certificate chain not complete");
					break;
				
				case 2:
					System.out.println("certificate date-invalid");
					break;
				
				case 3:
					System.out.println("certificate ocsp-status unknown");
					break;
				
				case 4:
					System.out.println("certificate revoked");
					break;
				
				case 5:
					System.out.println("certificate on hold");
					break;
				
			}

		}
		catch (Exception ex)
		{
			System.out.println("Fehler:" + ex.getMessage());

		}
	}



	/**
	 * Only stores its inputs. The chain is built later by getOcspStatusInfo.
	 */
	public OCSPReq(X509Certificate x509Cert, Date dtCheckDate)
	{
		this.x509TheTargetCert = x509Cert;

		this.dtStatusDate = dtCheckDate;

		this.log = Log.getInstance();

		log.write("class OCSPReq:OCSPReq: Checkdate for certificatecheck: " + dtCheckDate,2);
	} 



	/**
	 * Skips chain building and the trust and date checks. x509TargetCerts must already be set
	 * through setCertificateChain. If it is still null, the NullPointerException in
	 * queryOCSPStatus is caught there and becomes CERTIFICATE_OCSPREQUEST_FAILED.
	 */
	public OCSPResp getOcspStatus()
	{
		int queryOCSPStatusState = 0;

		try
		{
			queryOCSPStatusState = this.queryOCSPStatus();

		}
		catch (Exception ex)
		{
			log.write("class OCSPReq: getOcspStatus: OCSPcheck failed:" + ex.getMessage() + "\n",0);
			return new OCSPResp(CERTIFICATE_OCSPREQUEST_FAILED, ex.getMessage());
		}

		// no error at ocspcheck, now check the returned status-code
		// (result codes: 4 = revoked, 5 = on hold)
			
		switch (queryOCSPStatusState)
		{
			// Internal codes 0 to 2 overlap the STATUS_* values, so every case must translate its
			// code. Only CERTIFICATE_OCSPREQUEST_FAILED (3) passes through unchanged, and 4 and 5
			// are used only in these returns.
			case CERTIFICATE_ACTIVE:
				return new OCSPResp(STATUS_OK,"Certificate Chain check passed");

			case CERTIFICATE_ONHOLD:
				return new OCSPResp(5,"Certificate OnHold");

			case CERTIFICATE_REVOKED:
				return new OCSPResp(4,"Certificate has been revoked");

			case CERTIFICATE_OCSPREQUEST_FAILED:
				return new OCSPResp(CERTIFICATE_OCSPREQUEST_FAILED,"OCSP-Request failed for any reason. Certificate status not available.");
		}

		return new OCSPResp(STATUS_OK,"Certificate Chain check passed");
	}	





	/**
	 * The order matters. Chain building fills x509TargetCerts, which queryOCSPStatus reads. Trust
	 * and date checks run first, so the responder is only contacted for a trusted chain that is
	 * valid on dtStatusDate.
	 */
	public OCSPResp getOcspStatusInfo()
	{
		// Set only by queryOCSPStatus, and every path reaching the switch assigns it.
		int queryOCSPStatusState = -1;
		
		CertificateChainBuilder certChainBuilder =	new CertificateChainBuilder(x509TheTargetCert);
	
		try
		{
			log.write("class OCSPReq: getOcspStatusInfo: before loadChainOfTrust\n",2);
			x509TargetCerts =	certChainBuilder.constructCertificateChain();
			log.write("class OCSPReq: getOcspStatusInfo: after loadChainOfTrust\n",2);
		}
		catch (Exception ex)
		{
			log.write("class OCSPReq:loadChainOfTrust, Error:" + ex.getMessage() + "\n",0);
			return new OCSPResp(STATUS_FAILURE, "class OCSPReq:getOcspStatusInfo Error: " + ex.getMessage());
		}

		try
		{
			if (!certChainBuilder.isCertificateTrusted())
			{
				log.write("class OCSPReq: getOcspStatusInfo: isCertificateTrusted: not trusted\n",2);
	
				// no trusted certificate in certificate-chain
				return new OCSPResp(STATUS_FAILURE, "No trusted certificate in certificate chain");
			}
		}
		catch (Exception ex)
		{
			log.write("class OCSPReq: getOcspStatusInfo: isCertificateTrusted, error:" + ex.getMessage() + "\n",0);
			return new OCSPResp(STATUS_FAILURE, ex.getMessage());
		}

		try
		{
			// default is only check the date-validity and not created-date
			if (!certChainBuilder.isCertificateChainDateValid(this.dtStatusDate,1))
			{
				log.write("class OCSPReq: getOcspStatusInfo: at least one of the certificates in certificate chain has invalid date \n",2);
				
				// certificate not in valid period 
				return new OCSPResp(STATUS_INDETERMINATE, "At least one of the certificates in certificate chain has invalid date ");
			}
		}
		catch (Exception ex)
		{
			log.write("class OCSPReq:getOcspStatusInfo: isCertificateChainDateValid, error:" + ex.getMessage() + "\n",0);
			return new OCSPResp(STATUS_INDETERMINATE, ex.getMessage());
		}


		try
		{
			queryOCSPStatusState = this.queryOCSPStatus();

		}
		catch (Exception ex)
		{
			log.write("class OCSPReq: getOcspStatusInfo: OCSPcheck failed:" + ex.getMessage() + "\n",0);
			return new OCSPResp(CERTIFICATE_OCSPREQUEST_FAILED, ex.getMessage());
		
		}

		// no error at ocspcheck, now check the returned status-code
		// (result codes: 4 = revoked, 5 = on hold)
			
		switch (queryOCSPStatusState)
		{
			case CERTIFICATE_ACTIVE:
				return new OCSPResp(STATUS_OK,"Certificate Chain check passed");

			case CERTIFICATE_ONHOLD:
				return new OCSPResp(5,"Certificate OnHold");

			case CERTIFICATE_REVOKED:
				return new OCSPResp(4,"Certificate has been revoked");

			case CERTIFICATE_OCSPREQUEST_FAILED:
				return new OCSPResp(CERTIFICATE_OCSPREQUEST_FAILED,"OCSP-Request failed for any reason. Certificate status not available.");
		}

		return new OCSPResp(STATUS_OK,"Certificate Chain check passed");
	}	


	
	/**
	 * Index 0 must be the target certificate and index 1 its issuer. This is required before
	 * getOcspStatus.
	 */
	public void setCertificateChain(X509Certificate[] x509TargetCerts) 
	{
		this.x509TargetCerts = x509TargetCerts;
	} 
	

	
	/**
	 * 	Check OCSP extensions of the responder certificate:
	 *	The certificate must include an extended key usage
	 *	extension with the object identifier value id-kp-OCSPSigning.
	 */
	private boolean checkOCSPExtensions(X509Certificate responder)
	{				
		ObjectID oidExtOcspSigning = null;
		boolean bIsOCSPSigner = false;
		ExtendedKeyUsage ext_OcspId = null;
		Object ext_OCSP = null;				
		oidExtOcspSigning = new ObjectID("1.3.6.1.5.5.7.3.9",
													                   "ocspSigning", "oS");

		ext_OCSP = null;
		try
		{

			// A missing extension gives null and so false. Any exception from reading or casting
			// it also gives false.
			ext_OCSP = responder.getExtension(ExtendedKeyUsage.oid);
			ext_OcspId =  (ExtendedKeyUsage) ext_OCSP;
		}
		catch(Exception ex)
		{
			return bIsOCSPSigner;
		}												   
		if(ext_OcspId != null)
		{
			ObjectID[] oids = ext_OcspId.getKeyPurposeIDs();

			for (int i = 0; i < oids.length; i++)
			{
				if(oids[i].equals(oidExtOcspSigning))
					return true;
			}		
		}

		// The certificate is not issued for OCSP signing
		return bIsOCSPSigner;
	}


	/**
	 *	The responder must be the issuing CA of the target certificate itself,
	 *	or a certificate issued directly by that CA for OCSP signing.
	 */
	private boolean isAuthorizedResponder(X509Certificate responder)
	{
		// Index 1 must hold the issuer of the target certificate at index 0. The chain is filled
		// by getOcspStatusInfo or by setCertificateChain, and an array shorter than two entries
		// fails here with an ArrayIndexOutOfBoundsException.
		X509Certificate issuer = x509TargetCerts[1];

		// The issuing CA may sign its own responses and needs no OCSP-signing key usage.
		if (responder.equals(issuer))
			return true;

		if (!checkOCSPExtensions(responder))
			return false;

		try
		{
			// The delegated responder must be signed directly by the issuer. Any verification
			// exception means not authorized.
			responder.verify(issuer.getPublicKey());
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}



	private OCSPRequest createTheOCSPRequest(ReqCert reqcert) throws Exception
	{
		try
		{
			// Exactly one request per OCSP request, so the response is looked up by this single
			// reqCert.
			Request request = new Request(reqcert);

			// create an ocsp request
			OCSPRequest ocspRequest = new OCSPRequest();

			// and add request to the ocsp request
			ocspRequest.setRequestList(new Request[] {request});

			return ocspRequest;
		}
		catch (Exception ex)
		{
			throw ex;
		}

	}


	/** 
	  * Gets the URL for the responder of the given (signed/signer) certificate.
	  *
	  * @param  cert  the (signed) certificate
	  * @return the URL for the responder of the given certificate
	  */

	private String getOcspResponderUrl(X509Certificate cert) throws Exception
	{
		try
		{
			// get the CA-Url out of the AuthorityInfoAccess extension value
			AuthorityInfoAccess ext = (AuthorityInfoAccess)
																cert.getExtension(AuthorityInfoAccess.oid);

			Enumeration enum1 = ext.getAccessDescriptions();

			String ocspUrl = null;

			while (enum1.hasMoreElements())
			{
				AccessDescription accessDescription
				= (AccessDescription)enum1.nextElement();

				// id-ad-ocsp
				if (accessDescription.getAccessMethod().getID().equals(
																		 "1.3.6.1.5.5.7.48.1"))
				{
					// If several OCSP access descriptions exist, the last one wins. Returns null
					// when none has the OCSP access method.
					ocspUrl = accessDescription.getAccessLocation().getName()
							.toString();
				}
			}

			return ocspUrl;
		}
		catch (Exception ex)
		{
			throw ex;
		}

	}


	// only for testing
	private static X509Certificate loadCertfromDisk(String szCertname)
	{
		try
		{
			FileInputStream fis = new FileInputStream("C:/merge/obviTor_101/diverses/"+szCertname);

			try
			{
				X509Certificate x509Cert = new X509Certificate(fis);

				return x509Cert;
			}
			finally
			{
				fis.close();
			}

		}
		catch (Exception e)
		{
			return null;
		}


	}






	/** Parses the OCSP Response
	  *
	  * @return the OCSP status code of the checked certificate
	  */
	private int parseTheOCSPResponse(OCSPResponse ocspresponse,ReqCert reqcert)
	{
		int responseStatus;

		//Try to retrieve the BasicOCSPResponse structure from the
		//OCSPResponse structure received.

		log.write("class OCSPReq: parseTheOCSPResponse: start",2);
		
		responseStatus = ocspresponse.getResponseStatus();

		// 0 = successful
		if (responseStatus != 0)
		{
			log.write("class OCSPReq: parseTheOCSPResponse: responseStatus not successful, status:" + responseStatus,2);
			// OCSP response failed
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		//If the responseStatus was successful, we are going to retrieve
		//the BasicOCSPResponse from the received OCSPResponse structure.
		BasicOCSPResponse basicResponse =
																			 (BasicOCSPResponse)ocspresponse.getResponse();

		//Check first whether the response contains the signer's certificate
		//and then verify the BasicOCSPResponse to make sure that
		//the signature is correct.
		if(!basicResponse.containsCertificates())
		{

			log.write("class OCSPReq: parseTheOCSPResponse: response does not contain certificates",2);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		X509Certificate ocspCert = null;

		try
		{
			log.write("class OCSPReq: parseTheOCSPResponse: verifying the basicOCSPResponse",2);
			// verify the Basic OCSP response
			ocspCert = basicResponse.verify();

		}
		catch(Exception ex)
		{
			log.write("class OCSPReq: parseTheOCSPResponse: verifying the basicOCSPResponse failed with error: " + ex.getMessage(),0);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;

		}

		// The signer gets its own chain, separate from the target chain in x509TargetCerts.
		CertificateChainBuilder certChainBuilder =	new CertificateChainBuilder(ocspCert);
			
		try
		{
			log.write("class OCSPReq: parseTheOCSPResponse: before loadChainOfTrust of ocsp signer-certificate",2);
			certChainBuilder.constructCertificateChain();
			log.write("class OCSPReq: parseTheOCSPResponse: after loadChainOfTrust of ocsp signer-certificate",2);
		}
		catch (Exception ex)
		{
			log.write("class OCSPReq: parseTheOCSPResponse: loadChainOfTrust of ocsp signer-certificate, Error:" + ex.getMessage() + "\n",0);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		try
		{
			if (!certChainBuilder.isCertificateTrusted())
			{
				log.write("class OCSPReq: parseTheOCSPResponse: isCertificateTrusted: ocsp signer-certificate not trusted\n",2);
	
				// no trusted certificate in certificate-chain
				return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
			}
		}
		catch (Exception ex)
		{
			log.write("class OCSPReq: parseTheOCSPResponse: isCertificateTrusted of ocsp signer-certificate, error:" + ex.getMessage() + "\n",0);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		try
		{
			// default is only check the date-validity and not created-date
			if (!certChainBuilder.isCertificateChainDateValid(null,1))
			{
				log.write("class OCSPRes: parseTheOCSPResponse: at least one of the certificates in certificate chain has invalid date \n",2);
				
				// certificate not in valid period
				return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
			}
		}
		catch (Exception ex)
		{
			log.write("class OCSPReq: parseTheOCSPResponse: isCertificateChainDateValid, error:" + ex.getMessage() + "\n",0);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		// Runs after signature verification because ocspCert is the signer that verify() returned.
		// A trusted but unrelated signer is still refused here.
		if (!isAuthorizedResponder(ocspCert))
		{
			log.write("class OCSPReq: parseTheOCSPResponse: ocsp signer-certificate is not authorized to sign responses for the checked certificate\n",2);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}


		SingleResponse singleResponse = null;

		try
		{
			log.write("class OCSPReq: parseTheOCSPResponse: extracting the singleResponse out of basicOCSPResponse",2);
			singleResponse = basicResponse.getSingleResponse(reqcert);

			// A response whose nextUpdate lies in the past is outdated and is not used.
			Date nextUpdate = singleResponse.getNextUpdate();
			if (nextUpdate != null && nextUpdate.before(new Date()))
			{
				log.write("class OCSPReq: parseTheOCSPResponse: singleResponse is outdated, nextUpdate: " + nextUpdate,2);
				return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
			}

		}
		catch (Exception ex)
		{
			log.write("class OCSPReq: parseTheOCSPResponse: Exception:" + ex.getMessage(),0);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		CertStatus certstatus = null;

		try
		{
			//Retrieve the CertStatus object from the SingleResponse
			certstatus = singleResponse.getCertStatus();

		}
		catch (Exception ex)
		{
			log.write("class OCSPReq:parseTheOCSPResponse: Error at reading the CertStatus: " + ex.getMessage(),2);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}


		if (certstatus == null)
		{
			log.write("class OCSPReq:parseTheOCSPResponse: ctStatus is null",2);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}


		//Use the CertStatus object to determine the status of the replied certificate
		//certstatus.getCertStatusName() returns a textual name of the certificate status
		log.write("class OCSPReq:parseTheOCSPResponse: OCSPStatus of checked certificate: "
				 + certstatus.getCertStatusName(),2);

		//If the certificate was revoked (status 1).
		if(certstatus.getCertStatus() == 1)
		{
			// read the RevokedInfo field of the CertStatus object.
			RevokedInfo revokedInfo = certstatus.getRevokedInfo();

			if (revokedInfo == null)
			{
				// Missing revocation details still count as revoked, never as active.
				log.write("class OCSPReq:parseTheOCSPResponse: Altough certificate is revoked revokationinfo could not be read",2);
				return OCSPReq.CERTIFICATE_REVOKED;
			}

			// revocation-date is after check-date, certificate is treated as valid
			if (revokedInfo.getRevocationTime().after(this.dtStatusDate))
			{
				return OCSPReq.CERTIFICATE_ACTIVE;
			}

			// get the reason for the certificate to be revoked.
			ReasonCode reasoncode = revokedInfo.getRevocationReason();

			if (reasoncode == null)
			{
				// A missing reason code is treated as a plain revocation, not as on hold.
				log.write("class OCSPReq:parseTheOCSPResponse: Altough certificate is revoked reasoncode could not be read",2);
				return OCSPReq.CERTIFICATE_REVOKED;
			}

			log.write("class OCSPReq:parseTheOCSPResponse: Certificate revoked: Reasoncode: " + reasoncode.getReasonCodeName(),2);

			// reason-code is OnHold (6)
			if (reasoncode.getReasonCode() == 6)
			{		
				return OCSPReq.CERTIFICATE_ONHOLD;
			}
	
			// certificate was revoked
			return OCSPReq.CERTIFICATE_REVOKED;
		}
		// status 0: good
		else if (certstatus.getCertStatus() == 0)
		{
			log.write("class OCSPReq:parseTheOCSPResponse: Certificate active", 2);
			return OCSPReq.CERTIFICATE_ACTIVE;
		}
		// status 2: unknown
		else if(certstatus.getCertStatus() == 2)
		{
			// Status unknown is reported as a failed request, not as active or revoked.
			log.write("class OCSPReq: parseTheOCSPResponse: OCSP-response failed",2);
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		log.write("class OCSPReq: parseTheOCSPResponse: OCSPresponse failed",2);
		return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
	}


	/** Queries the OCSP-Responder to get the status of the certificate
	  *
	  * @return the OCSP status code, CERTIFICATE_OCSPREQUEST_FAILED if the OCSP-Query failed
	  */
	private int queryOCSPStatus() throws Exception
	{


		ReqCert reqCert = null;
		OCSPRequest ocspRequest = null;

		try
		{
			// create the cert id from issuer (index 1) and target certificate (index 0)
			AlgorithmID alg;
			CertID  certID;
			alg = AlgorithmID.sha1;
			// The issuer's name and key are hashed with SHA-1 together with the target serial
			// number. The same reqCert is handed to parseTheOCSPResponse to select the matching
			// single response, so both steps must use this one object.
			certID = new CertID(alg,x509TargetCerts[1],
			x509TargetCerts[0]);


			reqCert = new ReqCert(0, certID);

			// finaly create ocsprequest
			ocspRequest = this.createTheOCSPRequest(reqCert);
		}
		catch (Exception ex)
		{
			log.write("class OCSPReq: queryOCSPStatus: error at creating an ocsprequest:" + ex.getMessage() + "\n",0);

			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}
		

		String responderUrl = null;

		log.write("class OCSPReq: queryOCSPStatus: Reading responder URL out of the certificate \n",2);

		try
		{
		// The responder URL comes from the target certificate, not from its issuer.
		responderUrl = this.getOcspResponderUrl(x509TargetCerts[0]);
		}
		catch (Exception ex)
		{
			log.write("class OCSPReq: queryOCSPStatus: error in getOcspResponderUrl: " + ex.getMessage(), 2);	
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		if (responderUrl == null)
		{
			log.write("class OCSPReq: queryOCSPStatus: Failed reading responder URL from certificate \n",2);
			
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		log.write("class OCSPReq: queryOCSPStatus: Found Responder-URL: " + responderUrl,2);
		
		URL url = null;
		try
		{
			url = new URL(responderUrl);
			
		}
		catch(MalformedURLException ex)
		{
			log.write("class OCSPReq: queryOCSPStatus: Failed creating URL from responderUrl \n",2);
			
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}

		log.write("class OCSPReq: Responder-URL aus Zertifikat gelesen: Host: " + url.getHost() + " Path: " + url.getPath() , 2);
		
		log.write("class OCSPReq: queryOCSPStatus: Preparing OCSP-Request with responderURL \n",2);

		MyHttpOCSPRequest httpocspRequest = null;

		try
		{
		httpocspRequest = new MyHttpOCSPRequest(url);


		// send OCSP request via HTTP
		int respCode = httpocspRequest.postRequest(ocspRequest);

		// Integer division accepts any 2xx code. 200 and 204 both give 2, while 302 gives 3 and is
		// rejected.
		if(respCode/100 != 2)
		{
			// error occured
			log.write("class OCSPReq: queryOCSPStatus: HTTP-Error at sending OCSP-Request:" + respCode  + "\n",2);
			
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}
		else
		{

			log.write("class OCSPReq: queryOCSPStatus: HTTP-Response Code from OCSP-Request:" + respCode  + "\n",2);
	
		}

		}
		catch (Exception ex)
		{ 
			log.write("class OCSPReq: queryOCSPStatus: error" + ex.getMessage()  + "\n",2);
			
			return OCSPReq.CERTIFICATE_OCSPREQUEST_FAILED;
		}


		// Read only after a 2xx HTTP answer. Earlier failures have already returned.
		OCSPResponse ocspResponse = httpocspRequest.getOCSPResponse();

		String resp = httpocspRequest.getResponseMessage();

		log.write("class OCSPReq:parseTheOCSPResponse: OCSP-Response-Message: " + resp, 2);


		int iResultParse;


		// parse the OCSP response
		log.write("class OCSPReq:parseTheOCSPResponse: before parseTheOCSPResponse",2);

		iResultParse = this.parseTheOCSPResponse(ocspResponse,reqCert);

		// check the parse-result
		if (iResultParse != OCSPReq.CERTIFICATE_ACTIVE)
		{
			return iResultParse;
		}

		// no error at parsing ocsp-response
		
		return OCSPReq.CERTIFICATE_ACTIVE;
	}
}
