/*
 * Reads a FinalDataMetaInfo element by walking its direct children. A MimeType child is parsed
 * into a MimeType, and every other child element is collected into the other array. The
 * IDataMetaInfo accessors delegate to that MimeType, so they require a MimeType child to have been
 * found.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Speichert die FinalDataMetaInfo vom SigElement.
 *
 */
public class FinalDataMetaInfo implements IDataMetaInfo
{
	private Element finalDataMetaInfo;
	private MimeType mimeType;
	private int otherCount;
	private Element[] other;
	
	private Log log = null;
		
  public FinalDataMetaInfo(Element finalDataMetaInfo)
		throws
			UnsupportedContentTypeException,
			Exception
	{
		this.log = Log.getInstance();
		this.log.write("class FinalDataMetaInfo: constructor: start", 2);
		
		mimeType = null;
    this.finalDataMetaInfo = finalDataMetaInfo;

		other = null;
		otherCount = 0;
		Node child = finalDataMetaInfo.getFirstChild();
		// Only direct children are visited; text and comment nodes are skipped by the type check.
		while(child != null)
		{
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				// If there are several MimeType children, the last one read replaces the earlier
				// ones.
				if (child.getLocalName().equals("MimeType"))
				{
					this.log.write(
						"class FinalDataMetaInfo: constructor: found MimeType"
						, 2);
					mimeType = new MimeType((Element)child);
				}
				else
				{
					// Others
					this.log.write(
						"class FinalDataMetaInfo: constructor: found Others"
						, 2);
					// The array grows by exactly one element per found element. For example, a
					// third element copies the two existing ones into tmp, allocates length 3,
					// copies them back and stores the new one at index 2.
					Element[] tmp = null;
					if (otherCount > 0)
					{
						tmp = new Element[otherCount];
						System.arraycopy(other, 0, tmp, 0, other.length);
					}
					other = new Element[otherCount+1];
					if (tmp != null)
						System.arraycopy(tmp, 0, other, 0, tmp.length);
					
					other[otherCount] = (Element)child;
					otherCount++;
				}
			}
			child = child.getNextSibling();
		}
		
		this.log.write("class FinalDataMetaInfo: constructor: end", 2);
	}
	
	@Override
	public String getMimeType()
	{
		this.log.write("class FinalDataMetaInfo: getMimeType:", 2);
		// mimeType stays null when no MimeType child was found; the same precondition holds for
		// getCharset and setCharset.
		return(mimeType.getMimeType());
	}
	
	@Override
	public String getCharset()
	{
  		this.log.write("class FinalDataMetaInfo: getCharset:", 2);
  		return(mimeType.getCharset());
	}

	@Override
	public void setCharset(String s)
	{
		this.log.write("class FinalDataMetaInfo: setCharset:", 2);
		mimeType.setCharset(s);
	}
}
