package at.obviTor.secsign.util;

import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.Log;

import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * The class StyleSheetResolver This class is needed to resolve import or
 * include - statements within document styles (XSL documents).
 */
public class StyleSheetResolver implements URIResolver {

	private Vector vIncludes = null;

	private Vector vMonitor = null;

	private byte[] btMainStylesheet;

	private int iMode;

	private Log log = Log.getInstance();

	private ExternalReferenceResolverInterface refResolver;

	/**
	 * In mode 0, sources come from the main stylesheet, then the includes, then an external
	 * resolver. Any other mode asks refResolver and records every requested href.
	 */
	public StyleSheetResolver(int iMode) {
		super();
		log.write("class StyleSheetResolver: constructor:", 2);
		this.iMode = iMode;
		vMonitor = new Vector();
	}

	/**
	 * Returns the live vector that monitor mode fills, in request order, with duplicates kept.
	 */
	public Vector getIncludedStylesheets() {
		return vMonitor;
	}

	/**
	 * Failures are logged and give null, which a URIResolver reports as "no source supplied here".
	 */
	public Source resolve(String href, String base) {
		log.write("class StyleSheetResolver: resolve: href:" + href,
				2);
		try {
			Source source = null;
            if (iMode == 0)
				source = getSource(href);
			else {
				// The href is recorded even when getSourceMonitor fails and returns null.
				source = getSourceMonitor(href);
				// remember, which xsl stylesheet was requested
				vMonitor.addElement(href);
			}
			return source;
		} catch (Exception ex) {
			log.write("class StyleSheetResolver: resolve: Exception:"
					+ ex.getMessage(), 0);
			return null;
		}
	}

	public void setIncludes(Vector vData) {
		this.vIncludes = vData;
	}     

	public void setMainStylesheet(byte[] btXSL) {
		this.btMainStylesheet = btXSL;
	}

	public void setRefResolver(ExternalReferenceResolverInterface refResolver) {
		this.refResolver = refResolver;
	}

	/**
	 * This method resolves references to xsl files. An empty url means the
	 * main stylesheet; otherwise it first looks into the vector vIncludes and
	 * after that asks the external resolver for the stylesheet.
	 *
	 * @param url
	 *            the URL of the stylesheet to be loaded
	 */
	protected Source getSource(String url) {
		log.write("class StyleSheetResolver: getSource: url:" + url,
				2);
		Source result = null;
		try {
			// first step: test vector with included stylesheets
			InputStream stream = null;
			boolean bFound = false;
			// A null or empty URL selects the main stylesheet, so setMainStylesheet must be called
			// first.
			if ((url == null) || (url.length() <= 0)) {
				// no url was given, it must be the main stylesheet
				stream = new ByteArrayInputStream(btMainStylesheet);
				bFound = true;
			}

			if ((vIncludes != null) && (bFound == false)) {
				for (int i = 0; i < vIncludes.size(); i++) {
					XSLData data = (XSLData) vIncludes.elementAt(i);
					// Uses an exact string match against sURI, and the first match wins. A
					// relative and an absolute form of the same file do not match.
					if (data.sURI.equals(url)) {
						byte[] btContent = data.btContent;
						stream = new ByteArrayInputStream(btContent);
						bFound = true;
						break;
					}
				}
			}
			// second step: ask external resolver
			if (bFound == false) {
				// The base argument passed to resolve never reaches this lookup; only the fixed
				// base is used.
				BDCExternalReferenceResolverImpl resolver = new BDCExternalReferenceResolverImpl(
						new URI("http://base"));
				stream = resolver.resolve(new URI(url));
			}

			// package input stream into a StreamSource
			result = new StreamSource(stream);
			// The system id lets nested imports and error messages refer to the requested URL.
			result.setSystemId(url);
		} catch (Exception ex) {
			log.write(
					"class StyleSheetResolver: getSource: Exception:"
							+ ex.getMessage(), 0);
			result = null;
		}
		return result;
	}

	protected Source getSourceMonitor(String url) {
		log.write("class StyleSheetResolver: getSourceMonitor: url:" + url,
				2);
		Source result = null;
		try {

			// setRefResolver must be called before monitor mode is used. A null resolver ends in
			// the catch with a null result.
			InputStream stream = refResolver.resolve(new URI(url));

			// package input stream into a StreamSource
			result = new StreamSource(stream);
			result.setSystemId(url);
		} catch (Exception ex) {
			log.write(
					"class StyleSheetResolver: getSource: Exception:"
							+ ex.getMessage(), 0);
			result = null;
		}
		return result;
	}
}
