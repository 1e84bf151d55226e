/*
 * Fetches the bytes at one URL on a separate thread through the external reference resolver. It
 * stores either the bytes or the exception message in volatile fields, which a caller polls
 * through isFinished and then reads.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.BDCExternalReferenceResolverImpl;

import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

class HTTPCrlConnector implements Runnable {
	private String sHttpURL;
	private volatile byte[] btCrl = null;
	private volatile boolean bFinished = false;
	private volatile String errString = null;

	public HTTPCrlConnector(String sURL) {
		sHttpURL= sURL;
	}

	public void run() {
		try {
			BDCExternalReferenceResolverImpl extResRes = new BDCExternalReferenceResolverImpl(new URI("", null, "", null, null));
			InputStream is=  extResRes.resolve(new URI(sHttpURL));
			try {
				btCrl = Utils.readFromInputStream(is);
			} finally {
				is.close();
			}

		}catch (Exception e) {
			errString = e.getMessage();
			// The flag is written after the error, as on the success path below, so a caller that
			// reads it as true also sees the stored result.
			bFinished = true;
			return;
		}

		bFinished = true;
	}

	public boolean isFinished() {
		return bFinished;
	}

	public byte[] getBtCRL() {
		return btCrl;
	}

	public String getError() {
		return errString;
	}

}
