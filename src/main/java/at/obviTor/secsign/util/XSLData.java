/*
 * Pairs a stylesheet URI with its content bytes, matched by exact sURI.
 */
package at.obviTor.secsign.util;

public class XSLData {
	public String sURI;
	public byte[] btContent;

	public XSLData(String sURI, byte[] btContent) {
		this.sURI = sURI;
		this.btContent = btContent;
	}
}
