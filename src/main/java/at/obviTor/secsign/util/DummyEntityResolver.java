/*
 * Answers each external entity request from a SAX parser with an empty input source after logging
 * its system identifier, so entity references expand to nothing.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DummyEntityResolver implements EntityResolver  {
	Log log = Log.getInstance();
	public DummyEntityResolver() {
	}


	public InputSource resolveEntity(String publicId, String systemID) {
		log.write("class DummyEntityResolver: resolveEntity: start, systemID: " + systemID, 2);
		
		InputSource s = new InputSource(new StringReader(new String("")));

		return s;
	}
}
