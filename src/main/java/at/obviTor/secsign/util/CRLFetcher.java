/*
 * Loads a certificate revocation list from a distribution point string over LDAP or HTTP and
 * parses the raw bytes with the IAIK X509CRL class. loadCRL picks the transport from the start of
 * the string and hands the network call to a helper Runnable on its own thread. It then polls that
 * helper every 100 ms for up to 20 seconds before reading its result. run calls loadCRL, sets
 * bRunning around the call and only logs failures, while direct callers of loadCRL get the CRL or
 * an exception.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import java.net.URLDecoder;
import java.security.cert.X509CRL;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * CRLFetcher is a helper class that loads a CRL from an ldap - or
 * http - distribution point.
 *
 */

class CRLFetcher
{

	/**
	 * The raw, possibly URL-encoded address; each load makes a decoded copy.
	 */
	private String sDistributionPoint = "";
	/**
	 * True only between the start and end of run, whether loadCRL succeeds or fails.
	 */
	private boolean bRunning;
	private Log log;

	/**
	 * Constructor.
	 * A string describing a distribution point (eg. in X.509 certs).
	 * The Distribution Point Name extension identifies the distribution point(s),
	 * and if necessary, the DP reason code(s) and the corresponding CRL issuer(s).
	 *
	 * @param sDP The distribution point.
	 */
	public CRLFetcher(String sDP)
	{
		sDistributionPoint = sDP;
		log = Log.getInstance();
	}

	/**
	 * Loads the CRL and keeps track of the running state.
	 */
	public void run()
	{
		bRunning = true;

		try
		{
			loadCRL();
		}

		catch( Exception e )
		{
			// The failure is logged at level 0 and not rethrown, so callers of run see it only in
			// the log.
			log.write( "CRLFetcher: run: Exception:" + e.getMessage(), 0 );
		}

		bRunning = false;
	}

	/**
	 * Check, if this worker is running.
	 *
	 * @return boolean	true: loading is still in progress
	 *					  false: loading has finished (or has not been started at all)
	 */
	public boolean isRunning()
	{
		return bRunning;
	}

	/**
	 * @return The loaded Certificate - revocation list.
	 */
	public X509CRL loadCRL() throws Exception
	{
		String sAttribute = "";
		byte[] btCRL = null;

		String sDecodedDP	= "";
		String sBase		= "";
		String sAttrib		= "";
		String sScope		= "";
		String sFilter		= "";
		int iIndex 		= -1;
		int iIndex2 		= -1;

		sDecodedDP = URLDecoder.decode( sDistributionPoint );

		// The scheme test uses the raw string: the LDAP path needs it to start with "ldap" and
		// contain "http" nowhere.
		if ( sDistributionPoint.indexOf("ldap") == 0 && sDistributionPoint.indexOf("http") == -1 )
		{
			// ldap URL layout: base?attribute?scope?filter
			iIndex = sDecodedDP.indexOf("?");
			// Splits base?attribute?scope?filter at successive '?' marks. For example,
			// "B?certificaterevocationlist?sub?(cn=CA)" gives base "B", attribute
			// "certificaterevocationlist", scope "sub" and filter "(cn=CA)". Anything after a
			// fifth '?' is dropped.
			if ( iIndex >= 0 )
			{
				sBase = sDecodedDP.substring(0, iIndex);
				iIndex2 = sDecodedDP.indexOf("?", iIndex+1);
				if ( iIndex2 >= 0 )
				{
					sAttrib = sDecodedDP.substring(iIndex+1, iIndex2);
					iIndex = sDecodedDP.indexOf("?", iIndex2+1);
					if ( iIndex >= 0 )
					{
						sScope = sDecodedDP.substring(iIndex2+1, iIndex);
						iIndex2 = sDecodedDP.indexOf("?", iIndex+1);
						if (iIndex2 >= 0)
							sFilter = sDecodedDP.substring(iIndex+1, iIndex2);
						else
							sFilter = sDecodedDP.substring(iIndex+1, sDecodedDP.length());
					}
					else
					{
						sScope = sDecodedDP.substring(iIndex2+1, sDecodedDP.length());
					}
				}
				else
				{
					sAttrib = sDecodedDP.substring(iIndex+1, sDecodedDP.length());
				}
			}
			else
			{
				// With no '?', the whole string is the provider URL and the attribute stays empty,
				// so the default attribute below applies.
				sBase = sDecodedDP;
			}
			// Normalised before attributeFilter is built, so the search and the lookup use the
			// same ";binary" name.
			if ( (sAttrib.length() <= 0)
					|| (sAttrib.equals("certificaterevocationlist")) )
				sAttrib = "certificaterevocationlist;binary";
			// A filter selects a directory search; without one, the worker reads the attributes of
			// a single node instead.
			boolean bNoFilter = true;
			SearchControls ctls = null;
			if (sFilter.length() > 0)
			{
				bNoFilter = false;
				String[] attributeFilter = { sAttrib };
				ctls = new SearchControls();
				ctls.setReturningAttributes(attributeFilter);
				// Scope is matched case-insensitively; any other value keeps the SearchControls
				// default, which is one-level scope.
				if ( sScope.equalsIgnoreCase("base") )
					ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
				else
					if ( sScope.equalsIgnoreCase("one") )
					ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
				else
					if ( sScope.equalsIgnoreCase("sub") )
					ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			}
			Properties env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY
					,"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, sBase);
			Thread t = Thread.currentThread();
			boolean error = false;
			String msg = "";
			MyLDAPConnector worker = new MyLDAPConnector(env, t);
			Thread workThread = null;
			NamingEnumeration myList = null;
			boolean timeOut = false;
			if ( !bNoFilter )
			{
				worker.setSearchString(sFilter, ctls);
			}
			else
			{
				worker.setLDAPNode("");
			}

			workThread = new Thread(worker);
			workThread.setPriority(Thread.MIN_PRIORITY);
			workThread.start();
			try
			{
				int t1 = 0;
				// Polls every 100 ms, so at most 200 waits (about 20 seconds) before the loop
				// stops.
				while ( t1 < 20000 && !worker.isFinished())
				{
					Thread.sleep(100);
					t1 += 100;
				}
				if (t1 >= 20000)
					timeOut = true;
			}
			catch (Exception ex3)
			{
			}
			myList = null;
			error = worker.isError();
			msg = worker.getMessage();
			if ( !bNoFilter )
			{
				myList = worker.getSearchAnswer();
				SearchResult sr = null;
				// A worker error or null answer is reported as a time-out if the wait hit the
				// limit, otherwise with the worker's message.
				if (error || (myList == null))
				{
					if (timeOut == true)
						throw new Exception("CRLFetcher: timeout during CRL - operation, URL:" + sBase);
					else
						throw new Exception("CRLFetcher: could not access ldap, error:" + msg);
				}
				boolean noBlob = false;
				// Only the first search result and the first value of its attribute are used. A
				// missing result, attribute or value all end in the same exception.
				if (myList.hasMore())
				{
					sr = (SearchResult)myList.next();
					Attributes atts = sr.getAttributes();
					Attribute att = atts.get(sAttrib);
					if (att != null)
					{
						Enumeration vals = att.getAll();
						if (vals.hasMoreElements())
							btCRL = (byte[])vals.nextElement();
						else
							noBlob = true;
					}
					else
					{
						noBlob = true;
					}
				}
				else
				{
					noBlob = true;
				}
				myList.close();
				if( noBlob )
					throw new Exception("CRLFetcher: could not locate crl - point");
			}
			else
			{
				Attributes myAtts = worker.getNodeAttributes();
				Attribute myAtt = null;
				if (error || (myAtts == null))
				{
					if (timeOut == true)
						throw new Exception("CRLFetcher: timeout during CRL - operation, URL:" + sBase);
					else
						throw new Exception("CRLFetcher: could not access ldap, error:" + msg);
				}

				boolean noBlob = false;
				// Looked up by the normalised name, so a default request reads the ";binary"
				// variant.
				myAtt = myAtts.get(sAttrib);
				if( myAtt != null )
				{
					Enumeration vals = myAtt.getAll();
					if (vals.hasMoreElements())
						btCRL = (byte[])vals.nextElement();
					else
						noBlob = true;
				}
				else
				{
					noBlob = true;
				}
				if( noBlob )
					throw new Exception("CRLFetcher: could not locate crl - point");
			}
		}
		else if ( sDistributionPoint.indexOf("ldap") == -1
				&& sDistributionPoint.indexOf("http") == 0 )
		{
			// The HTTP path needs the raw string to start with "http" and contain "ldap" nowhere.
			HTTPCrlConnector connector = new HTTPCrlConnector( sDistributionPoint );
			Thread t = new Thread( connector );
			t.setPriority( Thread.NORM_PRIORITY );
			t.start();

			int t1 = 0;
			// Same 100 ms polling with a 20 second cap; an interrupted sleep still counts its 100
			// ms.
			while ( t1 < 20000 && !connector.isFinished() )
			{
				try
				{
					Thread.sleep( 100 );
				}
				catch ( Exception ex2 ) {}
				t1 += 100;
			}

			// Decided by isFinished rather than the counter, so a helper that completes during the
			// last wait is still accepted.
			if (connector.isFinished())
			{
				btCRL = connector.getBtCRL();
				if (btCRL == null)
				{
					throw new Exception("Error loading CRL: "+connector.getError());
				}
			}
			else
			{
				throw new Exception("CRLFetcher: timeout during CRL - operation, URL:" + sDistributionPoint);
			}
		}
		else
		{
			// Any other string ends here, such as one starting with neither scheme or containing
			// both.
			throw new Exception("Error loading CRL: " + sAttribute);
		}
		iaik.x509.X509CRL issuerCRL = null;
		// Both transports leave btCRL non-null when they reach this point; the IAIK constructor
		// parses the bytes as a CRL.
		issuerCRL = new iaik.x509.X509CRL(btCRL);
		return issuerCRL;
	}

}
