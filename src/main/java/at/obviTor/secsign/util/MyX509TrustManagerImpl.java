/*
 * Decides whether a signature certificate can be trusted and reports the outcome as a
 * CertStatusResp code with a message. Callers supply state first: isTrusted records the signature
 * certificate, putCertificates and putCRL collect candidate chain certificates and CRLs, and
 * setVerificationDate and setValidationMode set the check date and date model. getCertStatus then
 * keeps only CRLs signed by a trusted, date-valid chain, builds and checks the signature
 * certificate's chain, and looks for revocation in a CRL from the certificate's issuer. If no such
 * CRL is held it asks OCSP, and only when OCSP gives no response does it fetch a CRL from the
 * certificate's distribution point and retry the lookup.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.CertStatusResp;
import at.obviTor.util.CertificateChainBuilder;
import at.obviTor.util.Log;
import at.obviTor.util.OCSPReq;
import at.obviTor.util.OCSPResp;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.ReasonCode;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class MyX509TrustManagerImpl implements X509TrustManagerInterface {

	/**
	 * CRLs gathered by putCRL and fetchCRL; validateCRLs replaces the whole vector with the
	 * accepted subset, so an index into it holds only until the next validation.
	 */
	private Vector vCRLs = null;
	/**
	 * Pool of candidate chain certificates; getCertStatus overwrites it with the constructed
	 * chain, so later CRL validation and OCSP work on the chain rather than the original pool.
	 */
	private X509Certificate[] x509Certs = null;
        
	/**
	 * Must be set through isTrusted before getCertStatus runs, because the chain builder,
	 * isCRLAvailable and isRevoked all read it.
	 */
	private X509Certificate x509SignatureCert = null;
	private boolean bCRLsValidated = false;
	/**
	 * Internal results of isRevoked and getRevocationReason; getCertStatus maps ACTIVE to the
	 * passing response, REVOKED to 4, ONHOLD to 5 and CRLREQUEST_FAILED to 3.
	 */
	private static final int CERTIFICATE_ACTIVE = 0;
	private static final int CERTIFICATE_REVOKED = 1;
	private static final int CERTIFICATE_ONHOLD = 2;
	private static final int CERTIFICATE_CRLREQUEST_FAILED = 3;
	/**
	 * May stay null; isRevoked then sets it to the current time when it meets a listed
	 * certificate, and that value persists for later calls on this object.
	 */
	private Date dtVerifyDate;
        private Log log;
        public static final int KETTEN_MODELL = 1;
        public static final int SCHALEN_MODELL = 2;
        private int iValidationMode = KETTEN_MODELL; // default
	
	public MyX509TrustManagerImpl() {
            log = Log.getInstance();
            vCRLs = new Vector();
		
	}
        
        /**
         * Chooses the model for the chain date check in getCertStatus only; CRL validation always
         * uses KETTEN_MODELL.
         */
        public void setValidationMode(int iValidationMode){
            this.iValidationMode = iValidationMode;
        }
	
	/**
	 * Returns 1 when the chain cannot be built or is not trusted, 2 when a chain certificate's
	 * dates fail for dtVerifyDate under the chosen model, 3 when no revocation status can be
	 * obtained, 4 when revoked, 5 when on hold, any OCSP status other than 3 as given, and 0
	 * otherwise; checks run in that order and the first failure returns.
	 */
	public CertStatusResp getCertStatus(){

		// Filtering CRLs first means the issuer lookup below can only pick a CRL whose signer
		// chain has been checked.
		if (!this.bCRLsValidated){
			this.validateCRLs();
		}
				
                CertificateChainBuilder certChain = 
                        new CertificateChainBuilder(x509SignatureCert);
		// The builder chooses from the pool collected by putCertificates.
		certChain.setAvailableCertificates(x509Certs);
		
		try{
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: before constructCertificateChain\n" ,2);
                    // The constructed chain replaces the pool and is what the OCSP request later
                    // receives.
                    x509Certs = certChain.constructCertificateChain();
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: after constructCertificateChain\n" ,2);
		}
		catch( Exception e ){
                    log.write( "class MyX509TrustManagerImpl: constructCertificateChain, Error:" + e.getMessage() + "\n",0);
			return new CertStatusResp( 1, "class MyX509TrustManagerImpl: getCertStatus Error: " + e.getMessage());
		}
		
		try{
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: before isCertificateTrusted\n" ,2);
			if( !certChain.isCertificateTrusted() ){
                            log.write( "class MyX509TrustManagerImpl: getCertStatus: isCertificateTrusted: not trusted\n" ,2);
				return new CertStatusResp(1, "No trusted certificate in certificate chain");
			}
		}
		catch(Exception e){
                        log.write( "class MyX509TrustManagerImpl: getCertStatus: isCertificateTrusted, error:" + e.getMessage() + "\n",0);
			return new CertStatusResp( 1, e.getMessage() );
		}
		
		try{
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: before isCertificateChainDateValid\n" ,2);
			if( ! certChain.isCertificateChainDateValid(this.dtVerifyDate, this.iValidationMode)){
                            log.write( "class MyX509TrustManagerImpl: getCertStatus: at least one of the certificates in certificate chain has invalid date \n" ,2);
                            return new CertStatusResp(2, "At least one of the certificates in certificate chain has invalid date ");
			}
		}
		catch(Exception e){
                    log.write("class MyX509TrustManagerImpl: getCertStatus: isCertificateChainDateValid, error:" + e.getMessage() + "\n",0);
                    // An exception during the date check is reported with the same code 2 as a
                    // failed check, carrying the exception message.
                    return new CertStatusResp( 2, e.getMessage() );
		}
		
                log.write( "class MyX509TrustManagerImpl: getCertStatus: before isCRLAvailable\n" ,2);
		// A result of -1 means no held CRL names the signature certificate's issuer; only then is
		// OCSP tried, so a matching CRL takes precedence over OCSP.
		int iCRLIndex = this.isCRLAvailable();
                log.write( "class MyX509TrustManagerImpl: getCertStatus: after isCRLAvailable\n" ,2);
		if( iCRLIndex>=0 ){
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: CRL available for certificate\n" ,2);
                    int iCrlStatus = this.isRevoked(iCRLIndex);
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: after isRevoked\n" ,2);
                    // An active result falls through to the passing response at the end.
                    if ( iCrlStatus != CERTIFICATE_ACTIVE ){
			log.write( "class MyX509TrustManagerImpl: getCertStatus: certificate revoked or error\n" ,2);
			switch( iCrlStatus ){
			case CERTIFICATE_REVOKED:
                            log.write( "class MyX509TrustManagerImpl: getCertStatus: certificate revoked\n" ,2);
                            return new CertStatusResp(4, "Certificate has been revoked");
                        case CERTIFICATE_ONHOLD:
                            log.write( "class MyX509TrustManagerImpl: getCertStatus: certificate onhold\n" ,2);
                            return new CertStatusResp(5, "Certificate OnHold");
                        case CERTIFICATE_CRLREQUEST_FAILED:
                            log.write( "class MyX509TrustManagerImpl: getCertStatus: crl exception\n" ,2);
                            return new CertStatusResp(3, "CRL-Request failed for any reason. Certificate status not available.");
			default: break;
                    }
                }
		}else{
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: create OCSP-request" ,2);
                    // OCSP is asked about the signature certificate as of dtVerifyDate, with the
                    // constructed chain attached below.
                    OCSPReq oReq = new OCSPReq(x509SignatureCert, dtVerifyDate);
                    //get OCSP-status infos
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: getOcspStatusInfo" ,2);
                    oReq.setCertificateChain(x509Certs);
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: after setCertificateChain" ,2);
                    OCSPResp oResp = oReq.getOcspStatus();
                    // 3 ... no OCSP response
                    if ( oResp.iOCSPStatus != 3 ){
			// Any OCSP answer other than 3 is returned as the final result, whether it reports
			// good or bad status.
			return new CertStatusResp(oResp.iOCSPStatus, oResp.sMessage);
                    }
                    // OCSP nicht erfolgreich versucht CRL-fetch
                    try{
			// fetchCRL appends the downloaded CRL unchecked, and validateCRLs then drops it unless
			// a trusted, date-valid chain signed it; if nothing usable remains, the lookup below
			// yields status 3.
			fetchCRL(x509SignatureCert);
			validateCRLs();
                    }
                    catch(Exception e){
			log.write( "class MyX509TrustManagerImpl: error fetching CRL:" + e.getMessage(),0);
                        // A fetch or validation exception ends the check with status 3.
                        return new CertStatusResp(3,"CRL-Request failed for any reason. Certificate status not available.");
                    }
                    //nochmal versuchen
                    iCRLIndex = this.isCRLAvailable();
                    log.write( "class MyX509TrustManagerImpl: getCertStatus: after isCRLAvailable 1\n" ,2);
                    int iCrlStatus = -1;
                    if( iCRLIndex>=0 ){
                        log.write( "class MyX509TrustManagerImpl: getCertStatus: CRL available for certificate 1\n" ,2);
                        iCrlStatus = this.isRevoked(iCRLIndex);
                        log.write( "class MyX509TrustManagerImpl: getCertStatus: after isRevoked 1\n" ,2);
                        if ( iCrlStatus != CERTIFICATE_ACTIVE ){
                            log.write( "class MyX509TrustManagerImpl: getCertStatus: certificate revoked or error\n" ,2);
                            switch( iCrlStatus ){
                                case CERTIFICATE_REVOKED:
                                    log.write( "class MyX509TrustManagerImpl: getCertStatus: certificate revoked\n" ,2);
                                    return new CertStatusResp(4, "Certificate has been revoked");
                                case CERTIFICATE_ONHOLD:
                                    log.write( "class MyX509TrustManagerImpl: getCertStatus: certificate onhold\n" ,2);
                                    return new CertStatusResp(5, "Certificate OnHold");
                                case CERTIFICATE_CRLREQUEST_FAILED:
                                    log.write( "class MyX509TrustManagerImpl: getCertStatus: crl exception\n" ,2);
                                    return new CertStatusResp(3, "CRL-Request failed for any reason. Certificate status not available.");
                                default: break;
                            }
                        }// if1
                    }else{
                        log.write( "class MyX509TrustManagerImpl: getCertStatus: no valid CRL available for certificate\n" ,2);
                        // Neither OCSP nor a fetched CRL produced a status, so the certificate
                        // cannot be judged.
                        return new CertStatusResp(3, "CRL-Request failed for any reason. Certificate status not available.");
                    }// if2
                }//else
		return new CertStatusResp(0, "Certificate Chain check passed");
	}
	
	
	
	/**
	 * Reads the CRL distribution points extension, uses only its first distribution point and the
	 * first URI-type name within it, URL-decodes that URI and downloads the CRL into vCRLs without
	 * validating it; exceptions from the download propagate to the caller.
	 */
	public void fetchCRL( X509Certificate x509Cert ) throws Exception{
		String sCrlURL = null;
		
		Vector vAltSubjectNames = new Vector();
		Enumeration enAltSubNames = vAltSubjectNames.elements();
		
		// Any exception while reading the extension ends the method quietly, with no fetch and no
		// CRL added.
		try{
			CRLDistributionPoints crlDP = (CRLDistributionPoints)x509Cert.getExtension(
					new ObjectID("2.5.29.31"));
			enAltSubNames = crlDP.getDistributionPoints();
		}
		catch(Exception e){
                        return;
			}
			if( enAltSubNames.hasMoreElements() ){
				DistributionPoint dp = (DistributionPoint) enAltSubNames.nextElement();
				
				Enumeration eDistNames = ((GeneralNames)dp.
						getDistributionPointName()).getNames();
				
				while (eDistNames.hasMoreElements()) {
					GeneralName gn = (GeneralName)eDistNames.nextElement();
					// type 6 ... URI
					if (gn.getType() == 6) {
						String sURI = (String)gn.getName();
						// Percent escapes in the URI are decoded before the fetch, so %20 becomes
						// a space.
						sCrlURL = URLDecoder.decode(sURI);
						break;
					}
				}
			}
		
			X509CRL x509CRL = null;
			if( sCrlURL != null ){
				CRLFetcher crl = new CRLFetcher(sCrlURL);
				x509CRL = crl.loadCRL();
				vCRLs.addElement(x509CRL);
			}	
	}

	
	/**
	 * Lookups by issuer and serial, by key identifier and by subject are not served here; each
	 * returns null.
	 */
	public java.security.cert.X509Certificate getCertificate(
		Principal p,
		BigInteger serialNumber) {
		
		return null;
	}

	
	public java.security.cert.X509Certificate getCertificate(byte[] keyID) {
		return null;
	}

	
	public java.security.cert.X509Certificate[] getCertificates(Principal p) {
		return null;
	}

	
	public X509Certificate getSignatureCertificate() {
		return this.x509SignatureCert;
	}

	
	/**
	 * Stores a re-encoded IAIK copy as the signature certificate and returns true for every input;
	 * the real judgement is made later by getCertStatus. If re-encoding fails, the previously
	 * stored certificate is kept.
	 */
	public boolean isTrusted(java.security.cert.X509Certificate x509Cert) {
		// remember the certificate as signature certificate
                log.write( "class MyX509TrustManagerImpl: isTrusted" ,2);
		try{
			x509SignatureCert = new X509Certificate(x509Cert.getEncoded());
		}
		catch( Exception e ){ }
		return true;
	}

	/**
	 * Add a new certificate revocation list to the Trust Manager.
	 *
	 * @param	crl	The certificate revocation list to be added to this Trust Manager
	 */
	
	public void putCRL(X509CRL crl) {
            log.write( "class MyX509TrustManagerImpl: putCRL" ,2);
		vCRLs.addElement(crl);
	}

	
	/**
	 * Appends to the pool rather than replacing it: with 2 certificates held and 3 given, the
	 * array grows to 5 and the new ones occupy indexes 2 to 4. A certificate that fails to
	 * re-encode leaves a null slot at its index.
	 */
	public void putCertificates(java.security.cert.X509Certificate[] certs) {
		// add certificate chain to trust manager
            log.write( "class MyX509TrustManagerImpl: putCertificates" ,2);
		X509Certificate oldCerts[] = null;
		int iCount = 0;
		if( x509Certs != null ){
			iCount = x509Certs.length;
			oldCerts = new X509Certificate[iCount];
			System.arraycopy(x509Certs, 0, oldCerts, 0, iCount);
		}
		x509Certs = new X509Certificate[iCount + certs.length];
		if (oldCerts!=null) {
			System.arraycopy(oldCerts, 0, x509Certs, 0, oldCerts.length);
		}
		for( int i = 0; i<certs.length; i++ ){
			try{
				x509Certs[ iCount + i ] = new X509Certificate( certs[i].getEncoded() );
			}
			catch( Exception e ){ }
		}
	}
	
	/**
	 * Sets the date for which the signature is to be validated.
	 *
	 * @param	verifyDate	The date to be used for expiration/revocation checks.
	 */
	public void setVerificationDate(Date verifyDate) {
		this.dtVerifyDate = verifyDate;
	}
	
	/** 
	 * Returns the reason code of a certificate revocation list entry
	 *
	 * @param crlEntry the CRL entry from which the reason code must be retrieved.
	 *		
	 * @return the reason code of a certificate revocation list
	 */
	private int getRevocationReason (X509CRLEntry crlEntry) {

		// Without a reason code extension, the entry counts as a plain revocation.
		byte[] revReason = crlEntry.getExtensionValue("2.5.29.21");
		
		int intReturn = CERTIFICATE_REVOKED;
		
		if (revReason != null) {
			try {
				// getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so
				// decoding happens twice: first to unwrap the octet string, then to reach the
				// reason code itself.
				ASN1Object junk1 = DerCoder.decode(revReason);
				ASN1Object j2 = DerCoder.decode((byte[])junk1.getValue());
				ReasonCode reason = new ReasonCode();
				reason.init(j2);
				// 6 ... certificateHold
				if (reason.getReasonCode() == 6) {
					return CERTIFICATE_ONHOLD;
				}
			} catch (Exception e) {}
		}
		return intReturn;
	}
		
	/**
	 * Returns the index of the first CRL whose issuer name string equals the signature
	 * certificate's issuer name, or -1 when none matches; only names are compared, not keys.
	 */
	private int isCRLAvailable(){
		int iRet = -1;
		String xSigIssuerDN = x509SignatureCert.getIssuerDN().getName();

		for( int i = 0; i<vCRLs.size(); i++ ){
			X509CRL crl = (X509CRL)vCRLs.elementAt(i);
			if( xSigIssuerDN.equals(crl.getIssuerDN().getName()) ){
				iRet = i;
				break;
			}
		}
		return iRet;
	}

	/**
	 * Looks up the signature certificate's serial number in the CRL at that index. A listed
	 * certificate counts only if its revocation date is not after dtVerifyDate: revoked on day 10
	 * and checked for day 9 gives ACTIVE, while a check for day 10 or later gives the entry's
	 * reason.
	 */
	private int isRevoked( int iCertIndex ){
                int iRet = CERTIFICATE_ACTIVE;
                X509CRL crl = (X509CRL)vCRLs.elementAt(iCertIndex);
                X509CRLEntry crlEntry = 
                crl.getRevokedCertificate(x509SignatureCert.getSerialNumber());
                
                if (crlEntry != null) {
                    Date revocationDate = crlEntry.getRevocationDate();
                    if (dtVerifyDate == null) {
                        dtVerifyDate = new Date();
                    }
                    if (!revocationDate.after(dtVerifyDate)){
                        iRet = getRevocationReason(crlEntry);
                    }
                }
                return iRet;
	}
        
	/**
	 * Accepts the CRL at that index when its signature verifies with some pool certificate's
	 * public key and that certificate's chain is trusted and date-valid at the CRL's thisUpdate.
	 * Certificates are tried in order: a failed verify moves on, and so does an exception during
	 * the chain checks, but once the chain checks complete for a certificate the search ends
	 * whether they passed or not.
	 */
	private boolean validateCRL( int iCertIndex ){
                log.write( "class MyX509TrustManagerImpl: validateCRL start", 2);
		boolean bRet = false;
		X509CRL x509Crl = (X509CRL)vCRLs.elementAt( iCertIndex );
		if( x509Certs != null ){
			for( int i = 0; i<x509Certs.length; i++ ){
				boolean bCRLBrokenOrInvalid = false;
				try{
                                        log.write( "class MyX509TrustManagerImpl: validateCRL before verify, cert:" + x509Certs[i].getSubjectDN().getName() ,2);
					x509Crl.verify( x509Certs[i].getPublicKey());
                                        log.write( "class MyX509TrustManagerImpl: validateCRL after verify", 2);
					bCRLBrokenOrInvalid = false;
				}
				catch( Exception e ){
                                    log.write( "class MyX509TrustManagerImpl: validateCRL verify error", 2);
                                    bCRLBrokenOrInvalid = true;
				}
				if( !bCRLBrokenOrInvalid ){
                                    try{
                                        log.write( "class MyX509TrustManagerImpl: validateCRL before chain of trust validation", 2);
                                        // The builder receives no pool here, unlike in
                                        // getCertStatus, so the chain is built from this
                                        // certificate alone.
                                        CertificateChainBuilder certChain = new CertificateChainBuilder(x509Certs[i]);
                                        certChain.constructCertificateChain();
                                        log.write( "class MyX509TrustManagerImpl: validateCRL after chain of trust", 2);
                                        Date dtCRLDate = x509Crl.getThisUpdate();
                                        boolean bCertChainTrusted = certChain.isCertificateTrusted() && 
                                            certChain.isCertificateChainDateValid(dtCRLDate,KETTEN_MODELL);
                                            if( bCertChainTrusted ){
						bRet = true;
                                                log.write( "class MyX509TrustManagerImpl: validateCRL CRL trusted", 2);
                                            }
                                            break;
					}
					catch( Exception e ){
                                            log.write( "class MyX509TrustManagerImpl: validateCRL error:" + e.getMessage(), 2);
                                        }
                                    }
                        }
                }
                log.write( "class MyX509TrustManagerImpl: validateCRL end. Result:"+bRet, 2);
                return bRet;
	}
	
	/**
	 * Erstelle Vector mit gültigen CRLs.
	 */
	private void validateCRLs(){
                log.write( "MyX509TrustManagerImpl: validateCRLs start", 2);
                Vector vValidCRLs = new Vector();
                if( vCRLs.size()>0 ){
                    log.write( "MyX509TrustManagerImpl: validateCRLs, crls available", 2);
                    for( int i = 0; i<vCRLs.size(); i++ ){
			if( validateCRL( i ) ){
                            log.write( "MyX509TrustManagerImpl: validateCRLs, crl correct", 2);
                            vValidCRLs.addElement( vCRLs.elementAt(i) );
                        }
                    }
                }
		// Indexes from isCRLAvailable refer to this filtered vector.
		vCRLs = vValidCRLs;
	}
}
