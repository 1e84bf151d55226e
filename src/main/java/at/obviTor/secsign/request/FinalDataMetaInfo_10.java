/*
 * Reads a FinalDataMetaInfo element by parsing the whole element as a MetaInfo_11. Each
 * IDataMetaInfo method only logs and delegates to that object, so mime type and charset come from
 * MetaInfo_11 unchanged.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.util.Log;

import org.w3c.dom.Element;

/**
 * Speichert die FinalDataMetaInfo vom SigElement.
 *
 */
public class FinalDataMetaInfo_10 implements IDataMetaInfo
{
	private Element finalDataMetaInfo;
	private MetaInfo_11 metaInfo;
	
	private Log log = null;
		
  public FinalDataMetaInfo_10(Element finalDataMetaInfo)
		throws
			UnsupportedContentTypeException,
			Exception
	{
		this.log = Log.getInstance();
		this.log.write("class FinalDataMetaInfo_10: constructor: start", 2);
		
    // The element itself, not a child of it, is handed to MetaInfo_11.
    metaInfo = new MetaInfo_11(finalDataMetaInfo);
		
		this.log.write("class FinalDataMetaInfo_10: constructor: end", 2);
	}
	
	@Override
	public String getMimeType()
	{
		this.log.write("class FinalDataMetaInfo_10: getMimeType:", 2);
		return(metaInfo.getMimeType());
	}
	
	@Override
	public String getCharset()
	{
  		this.log.write("class FinalDataMetaInfo_10: getCharset:", 2);
  		return(metaInfo.getCharset());
	}

	@Override
	public void setCharset(String s)
	{
		this.log.write("class FinalDataMetaInfo_10: setCharset:", 2);
		metaInfo.setCharset(s);
	}
}
