package at.obviTor.secsign.util;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.CardObject;
import at.obviTor.card.config.SignatureApplication;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.jni.CardAdminException;

import iaik.x509.X509Certificate;

import java.util.Vector;

/**
 * CertificateWorker is a worker which reads all CA certificates of the
 * signature application from the card and builds the certificate chain.
 *
 */
public class CertificateWorker implements Runnable
{
	/**
	 * Stays null unless at least one certificate was read successfully.
	 */
	private X509Certificate[] chain = null;
	private Vector vChain = null;
	private SignatureApplication sigapp;
	private Card card;
	private Log log = Log.getInstance();

	/**
	 * Constructor.
	 */
	public CertificateWorker( Card card, SignatureApplication sigapp)
	{
		log.write("class CertificateWorker: constructor:", 2);

		this.card = card;
		this.sigapp = sigapp;
		this.vChain = new Vector();
	}

	/**
	 * Gets all CA certificates.
	 * @return the CA certificate chain, or null if none was read
	 */
	public X509Certificate[] getCACertificates()
	{
		log.write( "class CertificateWorker: getCACertificates", 2 );
		return this.chain;
	}

	//###################################
	//# implementing abstract methods
	//###################################       

	/**
	 * This method reads all CA certificates from the card.
	 */
	public void run()
	{
		log.write("class CertificateWorker: readCACertificates: begin", 2);

		// sigapp must not be null here; a null chain or an empty chain reads nothing.
		CardObject[] coca = sigapp.getCACertificateChain();
		if( coca != null && coca.length > 0 )
		{
				// One failed read ends the whole loop; chain then stays null even if earlier
				// certificates were read.
				try
				{
					for( int i=0;i<coca.length;i++ )
					{
						CardObject co = coca[i];
						log.write("class CertificateWorker: readCACertificates: before read ca-certificate", 2);
						byte[] bt = this.card.readCardFile(SCUtils.fromHex( co.getFID_KID() ), 2000).getBytes();
						log.write("class CertificateWorker: readCACertificates: after read ca-certificate", 2);
						X509Certificate cert = new X509Certificate( bt );
						if ( cert != null )
						{
							log.write("class CertificateWorker: readCACertificates: after certificate creation", 2);
							this.vChain.addElement(cert);
						}
					}
					if (vChain.size() > 0)
					{
						// The chain is published only after every read is done, in the order
						// returned by getCACertificateChain.
						this.chain = new X509Certificate[vChain.size()];
						vChain.copyInto(chain);
					}
				}
				catch (CardAdminException e)
				{
					int errCode = e.getErrorCode();
					log.write("class CertificateWorker: readCACertificates: CardAdminException:" + errCode, 0);
				}
				catch( Exception e )
				{
					log.write("class CertificateWorker: readCACertificates: Exception:" + e.getMessage(), 0);
				}
		}
		log.write("class CertificateWorker: readCACertificates: end", 2);
	} // public void run()
}
