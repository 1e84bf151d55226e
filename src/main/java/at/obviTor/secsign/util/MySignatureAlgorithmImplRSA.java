package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MySignatureAlgorithmImplRSA extends SignatureAlgorithm {

	/**
	 * The URI of the Algorithm supported by this implementation.
	 */
	protected static final String ALGORITHM_URI_SHA1 =	"http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	protected static final String ALGORITHM_URI_SHA256 =	"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	protected static final String ALGORITHM_URI_RIPEMD160 =	"http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160";
	
	/**
	 * The name of the algorithm as used in JCA.
	 */
	protected static final String RSA_JCA_ALGID_ = "SHA/RSA";

	/**
	 * The key used for signature generation.
	 */
	protected RSAPrivateKey privateKey_;

	/**
	 * The key used for verification.
	 */
	protected RSAPublicKey publicKey_;

	private Log log = Log.getInstance();
	/**
	 * Creates a new object of this class.
	 * 
	 */
	public MySignatureAlgorithmImplRSA() {
		log.write("class MySignatureAlgorithmImplRSA: constructor",2);
		try {
			setURI(new URI(ALGORITHM_URI_SHA1));
		} catch (URIException ue) {
			log.write("class MySignatureAlgorithmImplRSA: URIException:"+ue.getMessage(),0);
			throw new IXSILRuntimeException("IXSILRuntime.01", ue);
		}
	}
	
	/**
	 * Creates a new object of this class.
	 * 
	 * @param hash
	 *            2 selects SHA-256, 3 selects RIPEMD-160, anything else SHA-1.
	 */
	public MySignatureAlgorithmImplRSA(int hash) {
		log.write("class MySignatureAlgorithmImplRSA: constructor: Hash",2);
		try {
			if( hash == 3 ) setURI(new URI(ALGORITHM_URI_RIPEMD160));
			else if( hash == 2 ) setURI(new URI(ALGORITHM_URI_SHA256));
			else setURI(new URI(ALGORITHM_URI_SHA1));
		} catch (URIException ue) {
			log.write("class MySignatureAlgorithmImplRSA: URIException:"+ue.getMessage(),0);
			throw new IXSILRuntimeException("IXSILRuntime.01", ue);
		}
	}
 
	public byte[] getSignedInfo() throws Exception{
		log.write("class MySignatureAlgorithmImplRSA: getSignedInfo:",2);
		return Utils.readFromInputStream( super.input_ );
	}
	
	/**
	 * Accepts the RSA signer key. The key is not kept; this implementation
	 * does not compute signatures itself.
	 * 
	 * @param signerKey
	 *            The key offered for signature generation.
	 */
	public void setSignerKey(RSAPrivateKey signerKey) {
		log.write("class MySignatureAlgorithmImplRSA: setSignerKey:",2);
		privateKey_ = null;
	}

	/**
	 * Sets the key to be used for verification.
	 * 
	 * @param verifierKey
	 *            The key used for verification.
	 */
	public void setVerifierKey(Key verifierKey) throws AlgorithmException {
		log.write("class MySignatureAlgorithmImplRSA: setVerifierKey:",2);
		Utils.checkArgForNull(verifierKey, "verifierKey");

		if (!(verifierKey instanceof RSAPublicKey)) {
			throw new AlgorithmException("Algorithm.35");
		}

		publicKey_ = (RSAPublicKey) verifierKey;
	}

	/**
	 * Checks that data has been input and returns an empty stream; no
	 * signature value is computed here.
	 * 
	 * @exception AlgorithmException
	 *                if no data has been input.
	 * 
	 * @return An empty <code>InputStream</code>.
	 */
	public InputStream sign() throws AlgorithmException {
		log.write("class MySignatureAlgorithmImplRSA: sign: start",2);
		if (super.input_ == null) {
			throw new AlgorithmException("Algorithm.16");
		}

		try {
			InputStream signOutLocal = new ByteArrayInputStream("".getBytes());
			
			log.write("class MySignatureAlgorithmImplRSA: sign: end",2);
			return signOutLocal;
		} catch (Exception e) {
			log.write("class MySignatureAlgorithmImplRSA: sign: Exception:"+e.getMessage(),0);
			throw new AlgorithmException("Algorithm.17", e);
		}
	}

	/**
	 * Creates an Element containing the parameters necessary to reconstruct
	 * this algorithm if needed for the signature.
	 * 
	 * @param signatureDOMDoc
	 *            The parent document of the current signature. The newly
	 *            created element shall be a part of this document.
	 * 
	 * @return An element to be part of the signature, containing the parameters
	 *         of the algorithm.
	 */
	public Element toElement(Document signatureDOMDoc)
			throws AlgorithmException {
		log.write("class MySignatureAlgorithmImplRSA: toElement: start",2);
		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

		if (super.uri_ == null) {
			throw new AlgorithmException("Algorithm.20");
		}

		Element newElement = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"dsig:SignatureMethod");
		log.write("class MySignatureAlgorithmImplRSA: toElement: after createElementNS",2);

		newElement.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Algorithm", super.uri_
						.toString());
		log.write("class MySignatureAlgorithmImplRSA: toElement: end",2);
		return newElement;
	}

	/**
	 * Returns true if no verifier key is known yet by this algorithm. In that
	 * case it is assumed that a verifier key will be set manually with
	 * &quot;setVerifierKey&quot;.
	 * 
	 * @return True if no verifier key is known.
	 */
	public boolean verifierKeyUnknown() {
		return (publicKey_ == null);
	}

	/**
	 * Verifies a signature on data.
	 * 
	 * @param signature
	 *            An <code>InputStream</code> containing the signature to be
	 *            verified.
	 * 
	 * @exception AlgorithmException
	 *                if the signature could not be verified.
	 * 
	 * @return True, if the signature is valid.
	 */
	public boolean verify(InputStream signature) throws AlgorithmException {
		log.write("class MySignatureAlgorithmImplRSA: verify: start",2);
		Utils.checkArgForNull(signature, "signature");

		if (publicKey_ == null) {
			throw new AlgorithmException("Algorithm.18");
		}
		if (super.input_ == null) {
			throw new AlgorithmException("Algorithm.11");
		}

		try {
			log.write("class MySignatureAlgorithmImplRSA: verify: before getInstance",2);
			String uriAlgoID = getURI().toString();
			String jca = "SHA1withRSA";
			if( uriAlgoID.equals(ALGORITHM_URI_SHA256))	jca = "SHA256withRSA";
			else if( uriAlgoID.equals(ALGORITHM_URI_RIPEMD160))	jca = "RIPEMD-160/RSA";
			Signature signEngine = Signature.getInstance(jca);
			signEngine.initVerify(publicKey_);
			signEngine.update(Utils.readFromInputStream(super.input_));
			log.write("class MySignatureAlgorithmImplRSA: verify: signature update",2);
			byte[] sig = Utils.readFromInputStream(signature);
			
			log.write("class MySignatureAlgorithmImplRSA: verify: before verify",2);
			boolean bVerified = signEngine.verify(sig);
			log.write("class MySignatureAlgorithmImplRSA: verify: after verify",2);
			return bVerified;
		} catch (Exception e) {
			log.write("class MySignatureAlgorithmImplRSA: verify: Exception:"+e.getMessage(),0);
			if (e instanceof AlgorithmException)
				throw (AlgorithmException) e;
			else throw new AlgorithmException("Algorithm.19", e);
		}
	}
}
