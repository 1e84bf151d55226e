package at.obviTor.secsign.request;

/**
 * Interface for meta information of the data of a request:
 * mime type and charset.
 */
public interface IDataMetaInfo
{
	String getMimeType();
	String getCharset();
	/**
	 * Replaces the charset that getCharset reports later.
	 */
	void setCharset(String charset);
}
