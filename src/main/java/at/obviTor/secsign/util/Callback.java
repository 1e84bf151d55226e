package at.obviTor.secsign.util;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.SignatureApplication;
import at.obviTor.exceptions.ViewerValidationException;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.util.Log;
import at.obviTor.util.jni.CardAdminException;

import iaik.x509.X509Certificate;

import java.awt.Window;

/**
 * Callback - data handler wrapping the obviTor used callback-data according
 * to the specification of the obviTor SecureSigner - application:
 * It wraps the data to be signed and the resulting signature, as well as the
 * eventually display-name and other callback-values.
 *
 */
public class Callback
{
	private CertificateWorker cWorker = null;
	private Thread threadCWorker = null;
	private boolean bIncludeCACertificates = false;

	/**
	 * btSignature stays null until a sign call succeeds. iResult is written only from a
	 * CardAdminException and otherwise keeps its previous value, 0 initially.
	 */
	public byte[] btSignature;
	public byte[] btToSign;
	public int iResult;

	private SignatureApplication sigapp;
	private Card card;
	private Window window;
	private Log log;
	private int hashToUse = 1;

	/**
	 * Constructor.
	 * @param wc web client used to obtain the card
	 *
	 * @throws CardAdminException signals inability to access card
	 */
	public Callback(WebClient wc)
			throws CardAdminException
	{
		log = Log.getInstance();
		log.write("class Callback: constructor:", 2);

		btToSign = null;

		try
		{
			// The exception is logged and rethrown, so no Callback is created without a card.
			card = Card.getInstance(wc);
		}
		catch ( CardAdminException cae )
		{
			log.write("class: Callback: constructor: got CardAdminException from Card Object.", 0);
			throw cae;
		}
	}

	public Callback(Card card)
	{
		log = Log.getInstance();
		log.write("class Callback: constructor:", 2);

		btToSign = null;

		this.card = card;
	}

	/**
	 * Set the hash algorithm.
	 * @param h hash algorithm identifier
	*/
	public void setHashAlg(int h)
	{
		this.hashToUse = h;
	}

	/**
	 * Gets the complete CA-certificates-chain.
	 * @return chain of CACertificates
	*/
	public X509Certificate[] getCACertificates()
	{
		// Null until readCACertificates has run, and also while or after the worker has produced
		// no chain.
		if( cWorker != null )
			return cWorker.getCACertificates();

		return null;
	}

	/**
	 * Gets the SecureSignature
	 * @return boolean   is secure signature
	*/
	public boolean isSecureSignature()
	{
		// sigapp is set only by setData(byte[], SignatureApplication). After the String overload
		// this returns false and getPINName returns "PIN".
		if( sigapp != null )
			return sigapp.getSecureSignature();

		return false;
	}

	/**
	 * Gets the PIN name
	 * @return String   The PIN name
	*/
	public String getPINName()
	{
		if( sigapp != null )
			return sigapp.getPINName();

		return "PIN";
	}

	/**
	 * Switch for including the CA-certificates in the response.  
	 * 
	 * If set to true, the optional CA-certifcates of the selected key
	 * for signature creation will be determined and transmitted to the 
	 * calling client. 
	 * If no CA-certificates are available, no error is raised.
	 * 
	 * @param bIncludeCACertificates add CACertificates
	 */
	public void includeCACertificates(boolean bIncludeCACertificates)
	{
		this.bIncludeCACertificates = bIncludeCACertificates;
	}

	/**
	 * Processes signature creation on the card and stores the 
	 * createad signature for later transmission to the calling 
	 * Applet. 
	 * This method is used for callbacks containing an already opened secure 
	 * viewer window.
	 */
	public void process()
	{
		String pw[] = new String[1];

		log.write("class Callback: process: validate sToSign", 2);
		// Without data nothing is signed, and btSignature keeps any earlier value.
		if (btToSign != null)
		{
			log.write("class Callback: process: before card.sign", 2);
			try
			{
				waitForCACertificates(); // no-op if no CA certs in CardApp
				// Waiting first means any running CertificateWorker has finished its card reads
				// before the card is used for signing.
				btSignature = card.sign(window, btToSign, sigapp, hashToUse);
			}
			catch (CardAdminException e)
			{
				iResult = e.getErrorCode();
			}
			log.write("class Callback: process: after card.sign", 2);
		}
	}

	/**
	 * Processes signature creation on the card and stores
	 * the resulting signature for later transmission to 
	 * the calling Applet.
	 */
	public void process_without_viewer()
	{
		log.write("class Callback: process_without_viewer: validate sToSign", 2);
		if (btToSign != null)
		{
			log.write("class Callback: process_without_viewer: before card.sign", 2);
			try
			{
				waitForCACertificates(); // no-op if no CA certs in CardApp
				btSignature = card.sign(window, btToSign, sigapp, hashToUse);
			}
			catch (CardAdminException e)
			{
				iResult = e.getErrorCode();
			}
			log.write("class Callback: process_without_viewer: after card.sign", 2);
		}
	}

	/**
	 * Reads the CA certificates and puts them in a vector where iAIKProvider.X509Certificate 
	 * objects can retrieved from.
	 */
	public void readCACertificates()
	{
		// sigapp is handed to the worker now, so setData(byte[], SignatureApplication) must be
		// called first. The worker thread is started only if includeCACertificates(true) was
		// called beforehand; otherwise getCACertificates returns null.
		cWorker = new CertificateWorker(card, sigapp);
		if (bIncludeCACertificates == true)
		{
			threadCWorker = new Thread(cWorker);
			threadCWorker.start();
		}
	}

	/**
	 * Sets the document to be signed by sending a byte array.
	 *
	 * @param bt00ToSign byte array to be shown in viewer
	 * @param sCardApp obvitor used for viewer icon (sign)
	 * @throws ViewerValidationException signals that there was no document to sign set
	 */
	public void setData(byte[] bt00ToSign, String sCardApp) throws ViewerValidationException
	{
		log.write("class Callback: setData - btToSign:", 2);
		// Null and zero-length documents are rejected. An accepted array is stored by reference.
		if (bt00ToSign == null)
		{
			log.write("class Callback: setData - btToSign: cannot create signatures over null - documents", 0);
			throw new ViewerValidationException("cannot create signatures over null - documents");
		}
		else
		if (bt00ToSign.length <= 0)
		{
			log.write("class Callback: setData - btToSign: cannot create signatures over empty - documents", 0);
			throw new ViewerValidationException("cannot create signatures over empty - documents");
		}

		this.btToSign = bt00ToSign;
	}

	/**
	 * Sets the document to be signed by sending a byte array.
	 *
	 * @param bt00ToSign byte array to be shown in viewer
	 * @param sigapp obviTor used for viewer icon (sign)
	 * @throws ViewerValidationException signals that there was no document to sign set
	 */
	public void setData(byte[] bt00ToSign, SignatureApplication sigapp) throws ViewerValidationException
	{
		log.write("class Callback: setData - btToSign:", 2);
		if (bt00ToSign == null)
		{
			log.write("class Callback: setData - btToSign: cannot create signatures over null - documents", 0);
			throw new ViewerValidationException("cannot create signatures over null - documents");
		}
		else
		if (bt00ToSign.length <= 0)
		{
			log.write("class Callback: setData - btToSign: cannot create signatures over empty - documents", 0);
			throw new ViewerValidationException("cannot create signatures over empty - documents");
		}

		this.btToSign = bt00ToSign;
		this.sigapp = sigapp;
	}

	/**
	 * Sets the main window or a JFrame used as a parent for a modal PIN dialog.
	 *
	 * @param parent a java.awt Window
	 */
	public void setMainWindow( Window parent)
	{
		window = parent;
	}

	/**
	 * If certificates have to be pulled from directory,
	 * this method waits until all pulling is done. 
	 */
	public void waitForCACertificates()
	{
		// Returns at once if no worker thread was started. Otherwise it polls once a second and
		// ignores interruptions, so it can add up to one second of delay after the worker ends.
		if (threadCWorker != null)
		{
			while (threadCWorker.isAlive())
			{
				try
				{
					Thread.sleep( 1000 );
				}
				catch ( Exception ex )
				{
				}
			}
		}
	}
}
