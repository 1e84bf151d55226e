/*
 * Builds an X.509 certificate chain from a target certificate up to a self-issued root, then
 * checks the chain's validity dates and whether any member appears in a locally configured trust
 * list. The constructor derives two XML config paths from the install directory, and
 * constructCertificateChain walks issuer by issuer. For each step it tries caller-supplied
 * certificates, then the XML certificate pool, then the issuer URL in the certificate, then an
 * LDAP directory chosen from the CA config. The finished chain is stored in a field that
 * isCertificateChainDateValid and isCertificateTrusted read. Those two checks only return true
 * after a successful build, and setAvailableCertificates must be called before building for its
 * certificates to be searched.
 */
package at.obviTor.util;

import at.obviTor.util.jni.Application;

import iaik.asn1.structures.AccessDescription;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CertificateChainBuilder {

    /**
     * Filled by the constructor. CA_PATH holds the CA elements with LDAP access data that
     * getLdapUrl reads. CERTS_PATH holds base64 Zertifikat entries, which serve both as the issuer
     * pool and as the trust list.
     */
    private String CA_PATH = "", CERTS_PATH = "";
    private X509Certificate cert;
    /**
     * Set only when constructCertificateChain succeeds, ordered from the target at index 0 towards
     * the root. The date and trust checks return false while it is null.
     */
    private X509Certificate[] x509CertChain;

    /**
     * Optional candidates searched before any file or network source. They are only consulted if
     * set before constructCertificateChain runs.
     */
    private X509Certificate[] x509AvailableCerts;

    private Log log = Log.getInstance();

    /**
     * Only keeps the reference; constructCertificateChain later re-parses the certificate from its
     * encoding and works on that copy.
     */
    public CertificateChainBuilder(X509Certificate cert) {
        this.cert = null;
        this.x509CertChain = null;
        this.x509AvailableCerts = null;

        this.cert = cert;

        // Both config paths depend on the install directory, so each installation reads its own
        // ca.xml and certs.xml.
        Application app = new Application();

        CA_PATH = app.getInstallDir() + "/config/settings/ca.xml";
        CERTS_PATH = app.getInstallDir() + "/config/settings/certs.xml";

    }

    /**
     * Runs the XPath query through XPathHelper relative to the given node and logs each call;
     * checkTrustOfCert uses it for subject lookups.
     */
    private static NodeList searchElements(String query, Node contextNode) throws javax.xml.transform.TransformerException {

        Log my_log = Log.getInstance();
        my_log.write("class XMLUtils: searchElement", 2);

        XPathHelper xh = new XPathHelper();
        return xh.processXPath(query, contextNode);
    }

    /*
     * Quotes a value as an XPath string literal, using concat() if it contains both quote characters
     */
    private static String xpathLiteral(String s) {
        // Chooses a quoting style the value cannot break. A value without an apostrophe gets
        // single quotes, and a value like O'Brien gets double quotes.
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        // Both quote kinds present: the value is split at each apostrophe, so a'b"c becomes
        // concat('a', "'", 'b"c') and no character can end a literal early.
        StringBuffer sb = new StringBuffer("concat('");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                sb.append("', \"'\", '");
            } else {
                sb.append(c);
            }
        }
        sb.append("')");
        return sb.toString();
    }

    /*
     * Escapes the characters of an LDAP search filter that would change its structure
     */
    private static String escapeFilterChars(String s) {
        // Replaces filter metacharacters with backslash-hex escapes, so CN=A*B becomes CN=A\2aB
        // and the asterisk is matched literally instead of as a wildcard. The equals sign is left
        // alone, so the token stays an equality assertion.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\5c");
            } else if (c == '*') {
                sb.append("\\2a");
            } else if (c == '(') {
                sb.append("\\28");
            } else if (c == ')') {
                sb.append("\\29");
            } else if (c == '\0') {
                sb.append("\\00");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /*
     * Builds a Chain of Certificates for a given certificate by following the AuthorityKeyIdentifier from a Certificate to it's superordinated authority
     */
    public X509Certificate[] constructCertificateChain() throws java.lang.Exception {

        log.write("class CertificateChainBuilder: constructCertificateChain: starting constructCertificateChain", 2);

        // foundCert is the child whose issuer is being sought, and x509Cert is the current
        // certificate. After each search x509Cert becomes that issuer.
        X509Certificate foundCert = null;
        X509Certificate x509Cert = null;

        x509Cert = new X509Certificate(this.cert.getEncoded());
        if (x509Cert == null) {
            log.write("class CertificateChainBuilder: constructCertificateChain: x509Cert = null", 0);
            throw new Exception("constructCertificateChain: no target - certificate specified.");
        }

        Vector x509Certs = new Vector();

        // The target is element 0, and each issuer found is appended, so the vector runs from leaf
        // to root.
        x509Certs.addElement(x509Cert);

        byte[] sKeyID = null;
        int error = 0;             // 0 - no error; 1 - error
        String strErrMsg = null;
        int pos = 0;
        int no = 1;

        // Left by break on reaching the root or on most failures, or through the loop condition
        // when a search below sets error without breaking.
        while (error == 0) {

            log.write("class CertificateChainBuilder: constructCertificateChain: checking certificate number " + no++ + " in certificate chain \n", 2);

            log.write("class CertificateChainBuilder: constructCertificateChain: check signature of certificate", 2);

            //check the signature of the issuer
            try {
                //verify the signature of the previous certificate with the public key of its issuer
                if (foundCert != null) {
                    // Verifies the previous child's signature with the key of the issuer just
                    // found; on the first pass there is no child yet. This is the step that
                    // rejects a wrongly chosen issuer, including one fetched over HTTP without any
                    // key identifier match.
                    foundCert.verify(x509Cert.getPublicKey());
                }

            } catch (Exception ex) {
                log.write("class CertificateChainBuilder: constructCertificateChain: signature of certificate invalid, Exception:" + ex.getMessage(), 0);

                strErrMsg = "constructCertificateChain:" + ex.getMessage();
                error = 1;
                break;
            }

            log.write("class CertificateChainBuilder: constructCertificateChain: signature of certificate OK", 2);

            // Root status rests on equal issuer and subject DN strings, ignoring case. Its
            // signature is only checked in the else branch.
            if (this.isRootCertificate(x509Cert) == false) {

                //parse the authorityKeyIdentifier from the Certificate
                log.write("class CertificateChainBuilder: constructCertificateChain: get authorityKeyIdentifier", 2);
                AuthorityKeyIdentifier authKeyID = null;

                try {
                    // Any exception here, including the one from a certificate lacking this
                    // extension, ends the walk with an error. The key id is passed to the LDAP
                    // lookup, while the local searches read it again themselves.
                    authKeyID = (AuthorityKeyIdentifier) x509Cert.getExtension(AuthorityKeyIdentifier.oid);
                    sKeyID = authKeyID.getKeyIdentifier();
                } catch (Exception ex) {
                    log.write("class CertificateChainBuilder: constructCertificateChain: authorityKeyIdentifier, Exception:" + ex.getMessage(), 0);

                    error = 1;
                    strErrMsg = "constructCertificateChain:" + ex.getMessage();
                    break;
                }

                log.write("class CertificateChainBuilder: constructCertificateChain: reading authorityKeyIdentifier ok", 2);

                //get the IssuerDN of the Certificate
                log.write("class CertificateChainBuilder: constructCertificateChain: get IssuerDN", 2);
                // Used as the LDAP search target; getSearchCriteria turns it into a filter.
                String sDN = x509Cert.getIssuerDN().getName();

                //search the next certificate in the available certificates, the CertPool, the certificate's url and the ldap
                try {
                    //store current certificate
                    foundCert = x509Cert;
                    //search for the next certificate
                    log.write("class CertificateChainBuilder: constructCertificateChain: before searching for the next certificate", 2);

                    // Sources are tried in fixed order, each only when the previous one returned
                    // null: available array, XML pool, HTTP issuer URL, LDAP. Exceptions from any
                    // of them reach the catch below.
                    if ((x509Cert = this.getCertFromAvailable(foundCert)) == null) {
                        if ((x509Cert = this.getCertFromPool(foundCert)) == null) {
                            // if not found try to load from http url included in certificate
                            if ((x509Cert = this.getCertFromHttpUrl(foundCert)) == null) {

                                LDAP_Credentials ldapCrd = null;

                                //search the ldap url by issuer DN
                                ldapCrd = this.getLdapUrl(foundCert);

                                if (ldapCrd == null) {
                                    error = 1;
                                    strErrMsg = "No superordinated certificate could be found!";
                                } else {
                                    //loads the certificate from the ldap
                                    log.write("class CertificateChainBuilder: constructCertificateChain: try to get Certificate from LDAP", 2);
                                    x509Cert = this.loadCertFromLDAP(foundCert, sDN, sKeyID, ldapCrd.sLDAP_URL, ldapCrd.sUsername, ldapCrd.sPW);
                                    // Here error is set without break; the while condition ends
                                    // the loop, and the throw after it fires before the vector is
                                    // turned into a chain.
                                    if (x509Cert == null) {
                                        error = 1;
                                        strErrMsg = "No superordinate certificate could be found!";
                                    }
                                }
                            } else {
                                log.write("class CertificateChainBuilder: constructCertificateChain: Certificate found cia HttpUrl", 2);
                            }
                        } else {
                            log.write("class CertificateChainBuilder: constructCertificateChain: Certificate found in Certpool", 2);
                        }
                    } else {
                        log.write("class CertificateChainBuilder: constructCertificateChain: Certificate found in available Certificates", 2);
                    }

                } catch (Exception ex) {
                    log.write("class CertificateChainBuilder: constructCertificateChain: LDAP - Exception:" + ex.getMessage(), 0);

                    error = 1;
                    strErrMsg = "constructCertificateChain:" + ex.getMessage();

                    break;
                }
                // The next pass verifies foundCert's signature against this newly added issuer.
                x509Certs.addElement(x509Cert);
            } else {
                //this is the root certificate
                log.write("class CertificateChainBuilder: constructCertificateChain: root certificate reached", 2);

                try {
                    // The root has no parent, so its self-signature is checked with its own public
                    // key.
                    x509Cert.verify();
                } catch (Exception ex) {
                    log.write("class CertificateChainBuilder: constructCertificateChain: signature of root - certificate invalid", 0);
                    error = 1;
                    strErrMsg = "constructCertificateChain:" + ex.getMessage();
                    break;
                }
                log.write("class CertificateChainBuilder: constructCertificateChain: signature of root - certificate OK", 2);

                break;
            }
        }

        // Every failure surfaces as one exception carrying the collected message. The chain field
        // then keeps whatever value it had before this call.
        if (error == 1) {
            log.write("class CertificateChainBuilder: constructCertificateChain: Error: " + strErrMsg, 0);
            throw new Exception(strErrMsg);
        }

        //save the certificatechain
        this.x509CertChain = new X509Certificate[x509Certs.size()];
        for (int i = 0; i < x509Certs.size(); i++) {
            this.x509CertChain[i] = (X509Certificate) x509Certs.elementAt(i);
        }

        return (this.x509CertChain);
    }

    /**
     * Returns false until a chain has been built. VeriSigPolicy 1 checks each CA at its child's
     * notBefore date; any other value checks every CA at the same date as the end certificate.
     */
    public boolean isCertificateChainDateValid(java.util.Date ValidateBeforeValidation, int VeriSigPolicy) throws Exception {

        if (x509CertChain == null) {
            return false;
        }
        log.write("class CertificateChainBuilder: isCertificateChainDateValid: checking certificate chain with length " + this.x509CertChain.length + " , validation-mode:" + VeriSigPolicy, 2);

        java.util.Date valDateBeforeVal = null;
        // Null means the end certificate, and for other policies every CA, is checked at the
        // current time.
        if (ValidateBeforeValidation == null) {
            valDateBeforeVal = new java.util.Date();
        } else {
            valDateBeforeVal = ValidateBeforeValidation;
        }

        X509Certificate x509Cert = x509CertChain[0];
        int i = 1;
        try {
            // The end certificate is always checked at the given date, whatever the policy.
            SCUtils.checkCertValidity(x509Cert, valDateBeforeVal);
        } catch (Exception ex) {
            // end-cert not valid
            log.write("class CertificateChainBuilder: isCertificateChainDateValid: signature certificate expired:" + x509Cert.getSubjectDN().getName(), 0);
            return false;
        }

        for (; i < x509CertChain.length; i++) {

            try {
                // mode 1: check each CA certificate at the notBefore-Date of its child certificate
                if (VeriSigPolicy == 1) {
                    // Example with chain [leaf, sub CA, root]: the leaf is checked at the given
                    // date, the sub CA at the leaf's notBefore, and the root at the sub CA's
                    // notBefore. A CA that has since expired therefore still passes if it was
                    // valid when its child was issued.
                    valDateBeforeVal = (this.x509CertChain[i - 1]).getNotBefore();
                }
                log.write("child-cert: notBefore:" + this.x509CertChain[i - 1].getNotBefore(), 2);
                log.write("child-cert: notAfter:" + this.x509CertChain[i - 1].getNotAfter(), 2);
                log.write("ca-cert: notBefore:" + this.x509CertChain[i].getNotBefore(), 2);
                log.write("ca-cert: notAfter:" + this.x509CertChain[i].getNotAfter(), 2);

                // The first CA found outside its validity period makes the whole result false.
                SCUtils.checkCertValidity(this.x509CertChain[i], valDateBeforeVal);

            } catch (Exception ex) {
                log.write("class CertificateChainBuilder: isCertificateChainDateValid: CA certificate expired", 0);
                return false;
            }//end catch
        }//end for
        return true;
    }

    /**
     * True as soon as any chain member, the leaf at index 0 included, is found in CERTS_PATH.
     * False when no chain has been built. Exceptions from checkTrustOfCert, such as an unparsable
     * CERTS_PATH, propagate to the caller.
     */
    public boolean isCertificateTrusted() throws Exception {
        boolean bTrusted = false;
        if (this.x509CertChain != null) {
            log.write("class CertificateChainBuilder: isCertificateTrusted: checking certificate chain with length " + this.x509CertChain.length, 2);
            for (int i = 0; i < this.x509CertChain.length; i++) {
                try {
                    // Is this certificate trusted?
                    bTrusted = this.checkTrustOfCert(x509CertChain[i]);

                    if (bTrusted == true) {
                        // Ok. We found a trusted CA-cert in the chain
                        return bTrusted;
                    }
                } catch (Exception ex) {
                    throw ex;
                }//end catch
            }//end for
        }
        return bTrusted;
    }

    /**
     * Stores the array reference itself, so the next chain build searches the array's contents as
     * they are at that time.
     */
    public void setAvailableCertificates(X509Certificate[] x509CertsAvailable) {
        this.x509AvailableCerts = x509CertsAvailable;
    }

    /**
     * Re-reads and parses CERTS_PATH on every call, so each chain member costs one parse of the
     * file.
     */
    private boolean checkTrustOfCert(X509Certificate x509Cert) throws Exception {

        log.write("class CertificateChainBuilder: checkTrustOfCert: start checkTrustOfCert", 2);
        //init a base64 decoder
        java.util.Base64.Decoder decodeBase64 = java.util.Base64.getMimeDecoder();

        if (x509Cert == null) {
            log.write("class CertificateChainBuilder: checkTrustOfCert: parameter x509Cert is null", 0);
            return false;
        }

        //init a documentparser for reading the XML-Configurationfiles
        DOMParser xmlParser = new DOMParser();

        //parse the xml certs document
        try {
            // Unlike getCertFromPool, a parse failure is rethrown here, so isCertificateTrusted
            // fails with an exception instead of returning false.
            xmlParser.parse(new InputSource(new FileInputStream(CERTS_PATH)));
        } catch (Exception ex) {
            log.write("class CertificateChainBuilder: checkTrustOfCert: CERTS_PATH could not be parsed", 0);
            throw ex;
        }

        //get the document
        Document xmlDocument = xmlParser.getDocument();

        // Lese Subject-DN und Serialnumber aus dem Zertifikat aus
        String sSubjectDN = x509Cert.getSubjectDN().getName();
        String sSerial = x509Cert.getSerialNumber().toString();

        log.write("class CertificateChainBuilder: checkTrustOfCert: trustchecking serialnumber " + sSerial, 2);

        // Das Dokument konnte nicht gelesen werden
        if (xmlDocument == null) {
            log.write("class CertificateChainBuilder: checkTrustOfCert: CERTS_PATH could not be read", 0);
        }

        //defines if the certificate is trusted
        X509Certificate foundCert = null;

        try {
            //load all children of subDN=sSubjectDN from xml
            log.write("class CertificateChainBuilder: checkTrustOfCert: Searching in CERTS_PATH for Subject='" + sSubjectDN + "' Serial='" + sSerial + "'", 2);

            // The subject DN is quoted with xpathLiteral so quotes in the DN cannot alter the
            // query. Several entries may share one subject, and all are examined.
            NodeList foundCertList = searchElements("//Zertifikat[@Subject=" + xpathLiteral(sSubjectDN) + "]", xmlDocument);

            for (int i = 0; i < foundCertList.getLength(); i++) {
                // The base64 text is taken from the element's first child node.
                String s = ((Element) foundCertList.item(i)).getFirstChild().getNodeValue();
                try {
                    X509Certificate trustedCert = new X509Certificate(decodeBase64.decode(s));
                    // Trust is decided by equal encoded public keys of same-subject entries, not
                    // by serial number or the full certificate. A re-issued certificate with the
                    // same subject and key therefore also counts as trusted.
                    if (iaik.utils.CryptoUtils.equalsBlock(trustedCert.getPublicKey().getEncoded(), x509Cert.getPublicKey().getEncoded()) == true) {
                        //trusted certificate found
                        foundCert = trustedCert;

                        //exits the loop
                        break;
                    }
                } catch (Exception Some_E) {
                    log.write("class CertificateChainBuilder: getCertFromPool: Certificate could not be transformed into x509Certificate", 0);
                    // One undecodable matching entry ends the check with false, even if a later
                    // entry would have matched.
                    return false;
                }
            }


        } catch (Exception e) {
            log.write("class CertificateChainBuilder: checkTrustOfCert: error in searching in CERTS_PATH", 0);
            return false;
        }

        if (foundCert == null) {
            log.write("class CertificateChainBuilder: checkTrustOfCert: Searched Element coult not be found", 2);
        } else {
            log.write("class CertificateChainBuilder: checkTrustOfCert: Certificate Trusted", 2);
        }

        return (foundCert != null);

    }

    /**
     * Both arrays must be non-null. Arrays of different length are unequal, so {1,2} against
     * {1,2,3} gives false without comparing bytes.
     */
    private boolean compare_byte_arrays(byte[] b1, byte[] b2) {
        boolean bOK = true;
        if (b1.length == b2.length) {
            // compare the arrays
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    bOK = false;
                    break;
                }
            }
        } else {
            bOK = false;
        }

        return bOK;
    }

    private X509Certificate getCertFromAvailable(X509Certificate x509A) throws Exception {

        log.write("class CertificateChainBuilder: getCertFromAvailable: Starting getCertFromAvailable", 2);

        if (this.x509AvailableCerts == null) {
            return null;
        }

        // The child's notBefore is the date at which a candidate issuer must be valid, matching
        // the per-child dating of policy 1.
        java.util.Date notBefore = x509A.getNotBefore();

        X509Certificate foundCert = null;

        //get the issuer-DN
        String sDN = x509A.getIssuerDN().getName();
        byte[] sKeyIDAuth = null, sKeyIDSub = null;
        AuthorityKeyIdentifier authKeyID = null;


        try {
            authKeyID = (AuthorityKeyIdentifier) x509A.getExtension(AuthorityKeyIdentifier.oid);
            sKeyIDAuth = authKeyID.getKeyIdentifier();
        } catch (Exception ex) {
            log.write("class CertificateChainBuilder: getCertFromAvailable: KeyIdentifier could not be derived", 0);
            return null;
        }

        for (int i = 0; i < this.x509AvailableCerts.length; i++) {
            // The DN strings are compared exactly, with case, unlike the case-insensitive
            // comparison in isRootCertificate.
            if (sDN.equals(this.x509AvailableCerts[i].getSubjectDN().getName())) {

                SubjectKeyIdentifier subjectKeyID = null;

                try {
                    // A DN-matching candidate whose SubjectKeyIdentifier cannot be read ends the
                    // whole search with null, so later candidates are never examined.
                    subjectKeyID = (SubjectKeyIdentifier) this.x509AvailableCerts[i].getExtension(SubjectKeyIdentifier.oid);

                    sKeyIDSub = subjectKeyID.get();
                } catch (Exception ext) {
                    return null;
                }

                log.write("class CertificateChainBuilder: getCertFromAvailable: compare keyIdentifier", 2);

                // Candidates with the right key id but not valid at the child's notBefore are
                // skipped. foundCert is never assigned, so the result is null if none of them is
                // valid.
                if (iaik.utils.CryptoUtils.equalsBlock(sKeyIDAuth, sKeyIDSub)) {
                    try {
                        SCUtils.checkCertValidity(this.x509AvailableCerts[i], notBefore);
                        return this.x509AvailableCerts[i];
                    } catch (Exception ex) {
                        // not valid at the notBefore-Date of the child certificate, keep searching
                    }
                }

            }
        }

        return foundCert;
    }// end getCertFromAvailable


    /**
     * Fetches the issuer from the caIssuers location in the AuthorityInfoAccess extension. Returns
     * null on any problem, so the caller falls through to LDAP.
     */
    private X509Certificate getCertFromHttpUrl(X509Certificate x509A) {
        if (x509A == null) {
            log.write("class CertificateChainBuilder: getCertFromHttpUrl: parameter x509Cert is null", 2);
            return null;
        }

        log.write("class CertificateChainBuilder: getCertFromHttpUrl: Checking HttpUrl from Certificate with Serialnumber: " + x509A.getSerialNumber().toString(), 2);

        log.write("class CertificateChainBuilder: getCertFromHttpUrl: Starting getCertFromHttpUrl", 2);

        String strHttpURL = null;

        AuthorityInfoAccess v3Ext = null;
        Enumeration accessDescripts;

        try {
            v3Ext = (AuthorityInfoAccess) (x509A.getExtension(AuthorityInfoAccess.oid));
            if (v3Ext == null) {
                log.write("class CertificateChainBuilder: getCertFromHttpUrl: v3Ext is null", 2);
                return null;
            }
        } catch (Exception ex) {
            log.write("class CertificateChainBuilder: getCertFromHttpUrl: error at reading the AuthorityInfoAccess.oid", 0);
            return null;
        }


        try {
            accessDescripts = v3Ext.getAccessDescriptions();
        } catch (Exception ex) {
            log.write("class CertificateChainBuilder: getCertFromHttpUrl: error at reading AccessDescriptions; error: " + ex.getMessage(), 0);
            return null;
        }
        if (accessDescripts == null) {
            return null;
        }

        try {
            // Each caIssuers entry overwrites strHttpURL, so the last one listed is the one
            // fetched.
            while (accessDescripts.hasMoreElements()) {
                AccessDescription a;


                a = (AccessDescription) accessDescripts.nextElement();
                if (a.getAccessMethod().getID().equals("1.3.6.1.5.5.7.48.2")) {	// id-ad-caIssuers
                    strHttpURL = a.getAccessLocation().getName().toString();

                    log.write("class CertificateChainBuilder: getCertFromHttpUrl: strHttpURL: " + strHttpURL, 2);
                }
            }
        } catch (Exception ex) {
            log.write("class CertificateChainBuilder: getCertFromHttpUrl: error at reading AccessLocations", 0);
            return null;
        }


        if (strHttpURL == null) {
            log.write("class CertificateChainBuilder: getCertFromHttpUrl: strHttpUrl is null", 0);
            return null;
        }

        InputStream is = null;
        X509Certificate temp = null;

        try {
            // The resolver is given an empty base URI, so the location is used exactly as stated
            // in the certificate.
            BDCExternalReferenceResolverImpl ext_ref = new BDCExternalReferenceResolverImpl(new iaik.ixsil.util.URI("", null, "", null, null));

            iaik.ixsil.util.URI iaik_URI = new iaik.ixsil.util.URI(strHttpURL);

            is = ext_ref.resolve(iaik_URI);

            // read to the end: available() of a network stream may be 0 before the data arrives
            byte[] buffer = is.readAllBytes();

            is.close();

            // The fetched certificate is not matched by key id or date here. Its fit is only
            // tested by the signature check in the next pass of the chain loop.
            temp = new X509Certificate(buffer);
        } catch (Exception ex) {
            log.write("class CertificateChainBuilder: getCertFromHttpUrl: error at reading new Certificate from server", 0);
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            return null;
        }

        log.write("class CertificateChainBuilder: getCertFromHttpUrl: certificate found via certificate-url; Serialnumber: " + temp.getSerialNumber().toString(), 2);

        return temp;

    }

    private X509Certificate getCertFromPool(X509Certificate x509A) throws Exception {

        log.write("class CertificateChainBuilder: getCertFromPool: Starting getCertFromPool", 2);

        java.util.Date notBefore = x509A.getNotBefore();

        //init a base64 decoder
        java.util.Base64.Decoder decodeBase64 = java.util.Base64.getMimeDecoder();

        //init a documentparser for reading the certificate pool
        DOMParser xmlParser = new DOMParser();

        //parse the xml document
        try {
            // Unlike checkTrustOfCert, an unreadable file yields null so the chain search can move
            // on to HTTP and LDAP.
            xmlParser.parse(new InputSource(new FileInputStream(CERTS_PATH)));
        } catch (Exception ex) {

            log.write("class CertificateChainBuilder: getCertFromPool: File CERTS_PATH could not be opened", 0);
            return null;
        }

        //get the document
        Document xmlDocument = xmlParser.getDocument();

        X509Certificate foundCert = null;
        String sCert;
        NodeList certList = null;

        try {

            // Every Zertifikat entry is a candidate, whatever its subject; the DN and key
            // filtering happens below.
            certList = XPathAPI.selectNodeList(xmlDocument, "//Zertifikat");

        } catch (Exception ex) {
            return null;
        }

        X509Certificate[] x509CACerts = new X509Certificate[certList.getLength()];

        // All entries are decoded before matching. One undecodable entry makes the whole pool
        // lookup return null.
        for (int i = 0; i < certList.getLength(); i++) {
            sCert = ((Element) certList.item(i)).getFirstChild().getNodeValue();
            try {
                x509CACerts[i] = new X509Certificate(decodeBase64.decode(sCert));
            } catch (Exception Some_E) {
                log.write("class CertificateChainBuilder: getCertFromPool: sCert could not be transformed into x509Certificate", 0);
                return null;
            }

        }

        //get the issuer-DN
        String sDN = x509A.getIssuerDN().getName();
        byte[] sKeyIDAuth = null, sKeyIDSub = null;
        AuthorityKeyIdentifier authKeyID = null;

        try {
            authKeyID = (AuthorityKeyIdentifier) x509A.getExtension(AuthorityKeyIdentifier.oid);
            sKeyIDAuth = authKeyID.getKeyIdentifier();
        } catch (Exception ex) {
            log.write("class CertificateChainBuilder: getCertFromPool: KeyIdentifier could not be derived", 0);
            return null;
        }

        for (int i = 0; i < certList.getLength(); i++) {
            if (sDN.equals(x509CACerts[i].getSubjectDN().getName())) {

                SubjectKeyIdentifier subjectKeyID = null;

                try {
                    subjectKeyID = (SubjectKeyIdentifier) x509CACerts[i].getExtension(SubjectKeyIdentifier.oid);

                    sKeyIDSub = subjectKeyID.get();
                } catch (Exception e) {
                    return null;
                }

                log.write("class CertificateChainBuilder: getCertFromPool: compare keyIdentifier", 2);

                // A candidate valid at the child's notBefore is returned at once. Otherwise the
                // last key-matching candidate is kept and returned, so an out-of-date issuer can
                // still join the chain and is judged later by isCertificateChainDateValid.
                if (iaik.utils.CryptoUtils.equalsBlock(sKeyIDAuth, sKeyIDSub)) {
                    try {
                        SCUtils.checkCertValidity(x509CACerts[i], notBefore);
                        return x509CACerts[i];
                    } catch (Exception ex) {
                        foundCert = x509CACerts[i];
                    }
                }
            }
        }

        return foundCert;
    }// end getCertFromPool

    /**
     * Each attribute value is parsed as a certificate encoding. With a null key id the first value
     * is returned unchecked. Otherwise it prefers a key-matching value valid at the target's
     * notBefore and falls back to the last key-matching one. Unparsable values or a missing
     * SubjectKeyIdentifier raise exceptions that reach constructCertificateChain.
     */
    private X509Certificate getCertOfMultiValuedField(X509Certificate targetC, String DN, Attribute certAttr, byte[] sKeyIDCACert) throws Exception {

        // searching the x509Cert
        byte[] sKeyIDSubSrchd;
        X509Certificate x509CertFound = null;
        byte[] cert;

        try {
            for (Enumeration certAttrEnum = certAttr.getAll(); certAttrEnum.hasMoreElements();) {
                // get the cert
                cert = (byte[]) certAttrEnum.nextElement();
                X509Certificate x509Cert = new X509Certificate(cert);
                if (sKeyIDCACert == null) {
                    return x509Cert;
                } else {
                    SubjectKeyIdentifier subjectKeyID = (SubjectKeyIdentifier) x509Cert.getExtension(SubjectKeyIdentifier.oid);
                    sKeyIDSubSrchd = subjectKeyID.get();
                    log.write("class CertificateChainBuilder: getCertOfMultiValuedField: compare keyIdentifier", 0);

                    if (compare_byte_arrays(sKeyIDCACert, sKeyIDSubSrchd)) {
                        // get the notBefore-Date of the target certificate

                        java.util.Date notBefore = targetC.getNotBefore();
                        try {
                            SCUtils.checkCertValidity(x509Cert, notBefore);
                            return x509Cert;
                        } catch (Exception ex) {
                            x509CertFound = x509Cert;
                        }
                    }
                }
            }
        } catch (Exception Ex) {
            throw Ex;
        }

        return x509CertFound;

    }

    private LDAP_Credentials getLdapUrl(X509Certificate x509Cert) {
        /*
         * Looks up the LDAP credentials configured in CA_PATH for the issuer of the given certificate
         */

        if (x509Cert == null) {
            log.write("class CertificateChainBuilder: getLdapUrl: paramter x509Cert is null", 0);
            return null;
        }

        //LDAP-Credentials will be returned
        LDAP_Credentials sLDAPCrd = null;

        log.write("class CertificateChainBuilder: getLdapUrl: start", 2);

        //init the Document-Parser
        DOMParser xmlParser = new DOMParser();
        Document xmlDoc = null;

        String sCNName = "";
        //get the issuerDN of the certificate
        try {
            // The full issuer DN string is what the CA ID attributes are matched against below.
            sCNName = x509Cert.getIssuerDN().getName();
        } catch (Exception ex) {
            log.write("class CertificateChainBuilder: getLdapUrl: error at reading country or organization", 0);
            return null;
        }

        //parse the XML-File
        try {
            // CA_PATH is parsed again on every lookup; parse failures give null, which the chain
            // builder reports as no issuer found.
            xmlParser.parse(new InputSource(new FileInputStream(CA_PATH)));
        } catch (Exception exd) {
            log.write("class CertificateChainBuilder: getLdapUrl: Exception:" + exd.getMessage(), 0);
            return null;
        }

        //get the document in the Variable xmlDoc
        xmlDoc = xmlParser.getDocument();
        XPathHelper xph = new XPathHelper();
        NodeList trustedCAsList = null;

        //process the Xpath-query
        try {
            trustedCAsList = xph.processXPath("//CA", xmlDoc);
        } catch (Exception javx) {
            log.write("class CertificateChainBuilder: getLdapUrl: error at creating nodelist", 2);
            return null;
        }

        Element caNode = null;
        String sNodeID = "";

        log.write("class CertificateChainBuilder: loadchainoftrust: search LDAP for sCANode '" + sCNName + "'", 2);
        int iLen = 0;

        // An empty CA list means no LDAP source exists, so the chain search fails here.
        if (trustedCAsList.getLength() == 0) {
            log.write("class CertificateChainBuilder: getLdapUrl: no trusted certificates in CA_PATH", 2);
            return null;
        } else {
            log.write("class CertificateChainBuilder: getLdapUrl: nodelist available", 2);
            // exact match, otherwise the ID found earliest in the issuer DN


            int iCurUndercoverItem = Integer.MAX_VALUE;

            for (int k = 0; k < trustedCAsList.getLength(); k++) {
                //read the ID-attribute of the CA-Element
                sNodeID = ((Element) trustedCAsList.item(k)).getAttribute("ID");

                log.write("class CertificateChainBuilder: getLdapUrl: sNodeID:" + sNodeID, 2);

                // get the first Item which is equal to sNodeID
                if (sCNName.equalsIgnoreCase(sNodeID)) {

                    caNode = (Element) trustedCAsList.item(k);

                    break;
                } else {
                    // Otherwise the ID counts if it occurs in the DN, case-sensitive, and the
                    // earliest occurrence wins. For issuer "CN=Sub CA, O=Org, C=AT", IDs "O=Org"
                    // at 11 and "C=AT" at 18 give "O=Org". Ties keep the element first in document
                    // order because of the strict less-than.
                    int iStartIndex = sCNName.indexOf(sNodeID);
                    if (iStartIndex != -1) {
                        log.write("class CertificateChainBuilder: getLdapUrl: found ldap-url, sNodeID:" + sNodeID, 2);
                        if (iStartIndex < iCurUndercoverItem) {

                            iCurUndercoverItem = iStartIndex;
                            caNode = (Element) trustedCAsList.item(k);
                        }
                    }
                }
            }
        }

        if (caNode != null) {
            log.write("class CertificateChainBuilder: getLdapUrl: founde node", 2);
            sLDAPCrd = new LDAP_Credentials();
            // A missing attribute yields an empty string; loadCertFromLDAP then leaves out the
            // principal or credentials.
            sLDAPCrd.sLDAP_URL = caNode.getAttribute("Ldap");
            sLDAPCrd.sUsername = caNode.getAttribute("User");
            sLDAPCrd.sPW = caNode.getAttribute("Pwd");
        } else {
            log.write("class CertificateChainBuilder: getLdapUrl: no certificate in CERTS_PATH found", 2);
        }

        return sLDAPCrd;
    }

    /**
     * Builds the LDAP filter from the first comma-separated DN token containing CN=, ignoring
     * case. "CN=Test CA,O=Org,C=AT" gives "(CN=Test CA)". With no CN token, the whole escaped DN
     * is wrapped in parentheses.
     */
    private String getSearchCriteria(String sDN) {
        String sCrit = "";
        String sToken = "";
        StringTokenizer strTok = new StringTokenizer(sDN, ",");
        int iPos = 0;
        while (strTok.hasMoreTokens()) {
            sToken = strTok.nextToken();
            iPos = sToken.toUpperCase().indexOf("CN=");
            if (iPos >= 0) {
                sCrit = "(" + escapeFilterChars(sToken) + ")";
                break;
            }
        }
        if (sCrit.length() <= 0) {
            sCrit = "(" + escapeFilterChars(sDN) + ")";
        }

        return sCrit;
    }

    private boolean isRootCertificate(X509Certificate x509Cert) {
        // Compares only DN strings, ignoring case; signatures play no part in this decision.
        if (x509Cert.getIssuerDN().getName().equalsIgnoreCase(x509Cert.getSubjectDN().getName())) {
            return true;
        }

        return false;
    }

    private X509Certificate loadCertFromLDAP(X509Certificate targetCert, String DN, byte[] sKeyIDCACert, String sLdapUrl, String sUsername, String sPW) throws Exception {

        //This will be returned
        X509Certificate x509CACert = null;

        String sServer = "", sBase = "";

        log.write("class CertificateChainBuilder: loadCertFromLDAP: Searching on LDAP for: sDN: " + DN + " sLdapUrl: " + sLdapUrl + " sUsername: " + sUsername, 2);

        int iPos = sLdapUrl.lastIndexOf("/");

        if (iPos > 0) {
            if (sLdapUrl.toLowerCase().startsWith("ldap://")) {
                if (iPos > "ldap://".length()) {
                    sBase = sLdapUrl.substring(iPos + "/".length());
                    sServer = sLdapUrl.substring(0, iPos);
                } else {
                    sServer = sLdapUrl;
                }
            } else {
                sBase = sLdapUrl.substring(iPos + "/".length());
                sServer = sLdapUrl.substring(0, iPos);
            }
        } else {
            sServer = sLdapUrl;
        }


        DirContext ctx = null;
        NamingEnumeration results = null;
        try {
            // set up the environment that should be used when creating the initial context
            Properties env = new Properties();
            // Standard JNDI keys selecting the LDAP provider with simple authentication.
            env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
            env.put("java.naming.provider.url", sServer);
            env.put("java.naming.security.authentication", "simple");
            // Empty user or password values from CA_PATH are left out of the environment.
            if (sUsername.length() > 0) {
                env.put("java.naming.security.principal", sUsername);
            } // configured user
            if (sPW.length() > 0) {
                env.put("java.naming.security.credentials", sPW);
            } // configured pw

            ctx = new InitialDirContext(env);

            // search the certificate attributes in the whole subtree
            String[] ctls = new String[]{"usercertificate;binary", "cacertificate;binary"};
            SearchControls searchCtls = new SearchControls();
            searchCtls.setReturningAttributes(ctls);
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // The base is relative to the context named by the server URL, so an empty base
            // searches from that context.
            results = ctx.search(sBase, getSearchCriteria(DN), searchCtls);

            Attribute curCert;

            // check if we found a result
            if (results.hasMore()) {
                // only the first returned attribute is examined
                NamingEnumeration certAttrEnum = ((SearchResult) results.next()).getAttributes().getAll();
                if (certAttrEnum.hasMoreElements()) {
                    curCert = (Attribute) certAttrEnum.next();
                    x509CACert = this.getCertOfMultiValuedField(targetCert, DN, curCert, sKeyIDCACert);
                }

                if (x509CACert == null) {
                    log.write("class CertificateChainBuilder: loadCertFromLDAP: Certificate *NOT found* on LDAP", 2);
                    return null;
                } else {
                    log.write("class CertificateChainBuilder: loadCertFromLDAP: Certificate found on LDAP", 2);
                }

            } else {
                // no CA-Certificate found in Directory
                ctx.close();
                log.write("class CertificateChainBuilder: loadCertFromLDAP: Cert not found on LDAP", 2);
                return null;
            }
        } catch (Exception ex) {
            log.write("class CertificateChainBuilder: loadCertFromLDAP: Error: " + ex.getMessage(), 0);
            throw ex;
        } finally {
            // Results and context are closed on every path. Exceptions while closing are ignored
            // so they cannot hide the outcome.
            if (results != null) {
                try {
                    results.close();
                } catch (Exception e) {
                }
            }
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception e) {
                }
            }
        }

        return x509CACert;
    }// end loadCertFromLDAP
}
