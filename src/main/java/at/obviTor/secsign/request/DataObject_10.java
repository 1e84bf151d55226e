/*
 * Holds one DataObject's content, taken either inline from the element or fetched later through a
 * reference resolver. Inline content can be Base64Content, or XMLContent holding either character
 * data or an element. The element constructor fills btContent, eXMLContent and the two reference
 * strings. The read methods (getByteContent, getStringContent, createDocument, createElement)
 * fetch from sReference_physical on first use if btContent is still null and cache the bytes, so
 * setRefResolver must come before them when content is only referenced. setCharset affects only
 * getStringContent, and has no effect after embedded character data has fixed the charset to
 * UTF-8.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.Parser;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds information of one DataObject.
 * Publishes suitable read methods.
 * 
 */
public class DataObject_10 
{
	/**
	 * The Reference attribute as given; getReference turns null into "", and setReference can
	 * overwrite it.
	 */
	private String sReference_logical = null;
	/**
	 * The location actually fetched. It is set to the logical reference when the content element
	 * is empty or missing, or to the text of a LocRefContent element; otherwise it stays null.
	 */
	private String sReference_physical = null;
	/**
	 * Parsed XML content, set from an XMLContent child element or later by createElement.
	 */
	private Element eXMLContent = null;
	/**
	 * Raw content bytes; null until decoded, serialized or fetched, and then reused by every read
	 * method.
	 */
	private byte[] btContent;
	
	/**
	 * Set when XMLContent held character data; from then on setCharset leaves the UTF-8 charset
	 * untouched.
	 */
	private boolean bIgnoreMetaDataCharset = false;
	private String sCharset; // charsetname Java - style
	
	private Element dataObject;
	private Log log;
	// ResourceBundle
	private ResourceBundle rb;
	/**
	 * Used by every lazy fetch; if it is still null, the resulting NullPointerException is caught
	 * and reported like any failed fetch.
	 */
	private ExternalReferenceResolverInterface refResolver;
	
	/**
	 * Set only after a successful base64 decode in the element constructor; getStringContent then
	 * returns base64 text instead of decoded characters.
	 */
	private boolean bContainsB64Content = false;//decoded base64 content ?
	
	/**
	 * Wraps bytes directly, with no reference, charset or resolver, so getStringContent decodes
	 * them as ISO-8859-1 unless setCharset is called first.
	 */
	public DataObject_10(byte[] bt)
	{
		log = Log.getInstance();
		log.write("class DataObject_10: byte-constructor:", 2);
		btContent = bt;		
		// LangRes
		rb = LangRes.getInstance().getBundle();
	}
	
	/**
	 * Only the first child element of the DataObject decides what kind of content it holds.
	 */
	public DataObject_10(Element obj)
		throws
			Base64InvalidException,
			Exception
	{
		log = Log.getInstance();
		log.write("class DataObject_10: constructor: start", 2);
		
		// LangRes
		rb = LangRes.getInstance().getBundle();
		
		dataObject = obj;

		// references
		if (dataObject.hasAttribute("Reference"))
			sReference_logical = dataObject.getAttribute("Reference");

		// A DataObject with no child element falls through to the final else and is later fetched
		// from its Reference.
		Element e = (Element)XMLUtils.getFirstElementNode(dataObject);
		if (e != null)
		{
			log.write("class DataObject_10: constructor: found element:"
				+ e.getTagName(), 2);
			if (e.getLocalName().equals("Base64Content"))
			{
				log.write(
					"class DataObject_10: constructor: Base64Content", 2);			
				if (e.hasChildNodes())
				{
					log.write("class DataObject_10: constructor:"
						+ " hasChildNodes", 2);
					// trim strips all whitespace so that wrapped base64 decodes; for example,
					// "QUJD\n  REVG" becomes "QUJDREVG".
					String sB64 = trim(e.getFirstChild().getNodeValue());
					
					try
					{
						// Any decode failure is rethrown as Base64InvalidException, and the flag
						// stays false.
						btContent = Utils.base64Decode(sB64.getBytes());
						bContainsB64Content = true;
					}
					catch (Exception be)
					{
						log.write(
							"class DataObject_10: constructor: base64"
							+ " - format Exception:"+be.getMessage(), 0);
						throw new Base64InvalidException(
							"base64 - format of DataObject invalid, exception:"
							+ be.getMessage());
					}
				}
				else
				{
					// use reference instead 
					sReference_physical = sReference_logical;
				}
			}
			else if (e.getLocalName().equals("XMLContent"))
			{
				log.write(
					"class DataObject_10: constructor: XMLContent", 2);			
				if (e.hasChildNodes())
				{
					log.write("class DataObject_10: constructor:"
						+ " hasChildNodes", 2);
					if (XMLUtils.hasCharacterData(e))
					{
						// XMLContent contains characterData
						log.write("class DataObject_10: constructor:"
							+ " XMLContent contains character-data"
							, 2);

						// Character data is stored as UTF-8 bytes, so the charset is fixed to
						// match, whatever the MetaData says.
						btContent = DOMUtils.getCharacterData(e).getBytes("UTF-8");
						sCharset = "UTF-8";
						// ignore MetaData mimeType=xml charset=...
						// because of embedded character-data
						bIgnoreMetaDataCharset = true;
						
						log.write("class DataObject_10: constructor:"
							+ " XMLContent after character-data"
							, 2);
					}
					else
					{
						log.write("class DataObject_10: constructor:"
							+ " XMLContent contains xml-data"
							, 2);
						
						// Only the first child element is serialized; any sibling elements inside
						// XMLContent are ignored.
						eXMLContent = (Element) XMLUtils.getFirstElementNode(e);
						btContent = XMLUtils.serializeXMLContent(eXMLContent);
                        System.out.println("content:" + new String(btContent));
						
						log.write("class DataObject_10: constructor:"
							+ " after readFromInputStream"
							, 2);						
					}
				}
				else
				{
					// use reference instead 
					sReference_physical = sReference_logical;
				}				
			}
			else if (e.getLocalName().equals("LocRefContent"))
			{
				log.write(
					"class DataObject_10: constructor: LocRefContent"
					, 2);
				if (e.hasChildNodes())
				{
					log.write("class DataObject_10: constructor:"
						+ " hasChildNodes", 2);
					// LocRefContent text becomes the fetch location, while the Reference attribute
					// stays as it was. A first child with any other local name leaves both the
					// content and the physical reference null.
					sReference_physical = DOMUtils.getCharacterData(e);
				}
			}
		}
		else
			// use reference instead 
			sReference_physical = sReference_logical;

		log.write("class DataObject_10: constructor: end", 2);
	}

	public boolean hasContent()
	{
		log.write("class DataObject_10: hasContent:"
			, 2);
	
		// Returns false for referenced content that has not been fetched yet, such as
		// LocRefContent before a read method is called.
		boolean bHasContent = (btContent != null || eXMLContent != null);
		
		log.write("class DataObject_10: hasContent:" + bHasContent
			, 2);
			
		return(bHasContent);
	}

	public boolean hasReferenceAttribute()
	{
		log.write("class DataObject_10: hasReferenceAttribute:"
			, 2);
		
		return(sReference_logical != null);
	}

	public boolean hasEmptyReference()
	{
		log.write("class DataObject_10: hasEmptyReference:"
			, 2);
			
		boolean hasIt = false;		
		// True only for an attribute that is present but empty, as in Reference="".
		if (sReference_logical != null && getReference().length() == 0)
			hasIt = true;
		return(hasIt);	
	}

	public void setReference(String s)
	{
		log.write("class DataObject_10: setReference:"
			, 2);
		
		sReference_logical = s;
	}

	public String getReference()
	{
		log.write("class DataObject_10: getReference:"
			, 2);
		
		String ret = null;
		
		if (sReference_logical != null)
			ret = sReference_logical;
		else
			ret = "";
		
		log.write("class DataObject_10: getReference:" + ret
			, 2);
			
		return(ret);
	}

	public boolean isEmpty()
	{
		log.write("class DataObject_10: isEmpty:"
			, 2);
		
		boolean bEmpty = false;
		try
		{
			if (!hasContent())
			{
				URI ref = new URI(getReference());
				
				if (getReference().length() > 0 && !ref.isReference())
				{
					// don't treat <DataObject Reference="http://..."/>
					// as an empty Reference, since its valid
				}
				else
				{
					bEmpty = true;
				}
			}
		}
		catch(Exception e)
		{
			// wrong uri-format -> return true ...
			bEmpty = true;			
		}

		return(bEmpty);
	}
	
	/**
	 * StringTokenizer splits on its default whitespace delimiters, space, tab, newline, carriage
	 * return and form feed; concatenating the tokens removes every one of them, inner ones
	 * included.
	 */
	private String trim(String s)
	{
		StringTokenizer t = new StringTokenizer(s);
		String sTmp = new String();
		while (t.hasMoreTokens())
			sTmp = sTmp + t.nextToken();
		return(sTmp);
	}
	
	public Document createDocument()
		throws SigClientException
	{
		Document doc = null;
		
		try
		{
			// The fetched bytes are cached in btContent, so later calls do not fetch again.
			if (btContent == null)
			{
				try
				{
					btContent = Utils.readFromInputStream(
						refResolver.resolve(new URI(sReference_physical)));
				}
				catch(Exception e)
				{
					log.write("class DataObject_10: createDocument:"
						+ " read content, Exception:"
						+ e.getMessage()
						, 0);
					throw new SigClientException(
						ErrorCodes.get_ERR_NET_CANNOT_RESOLV(3),
						"cannot resolv data for signature, error:"
						+ e.getMessage(),
						rb.getString("SLMsg_100"));					
				}
			}

			// first try to parse with the schema resolver
			boolean bUTF8Failed = false;
			// Any exception from this first parse, whatever its cause, leads to the second attempt
			// below without the schema resolver.
			try
			{
				Parser p;
				p = new Parser(true, null);
				p.setExternalResolver(
					new SchemaResolver(refResolver));
				p.parse(new ByteArrayInputStream(btContent));
				doc = p.getDocument();
			}
			catch(Exception pe)
			{ 
				// retry below with the dummy entity resolver
				bUTF8Failed = true;
			}
			
			if (bUTF8Failed)
			{
				Parser p;
				// The second attempt uses Parser(false, null) with a DummyEntityResolver; if it
				// fails too, the outer catch reports the content as not well formed.
				p = new Parser(false, null);
				p.setExternalResolver(new DummyEntityResolver());
				p.parse(new ByteArrayInputStream(btContent));
				doc = p.getDocument();
	 		}
		}
		catch(Exception e)
		{
			log.write("class DataObject_10: createDocument:"
				+ " parse Exception:" + e.getMessage(), 2);
			throw new SigClientException(
				ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(3),
				"create Document - object failed, content not well formed"
				+ ", error:" + e.getMessage(),
				rb.getString("SLMsg_110"));
		}
		
		return(doc);
	}
	
	public Element createElement()
		throws SigClientException
	{
		log.write("class DataObject_10: createElement: start:"
			, 2);
		// The parsed element is cached, so later calls return the same element without parsing
		// again.
		if (eXMLContent == null)
		{
			if (btContent == null)
			{
				try
				{
					btContent =	Utils.readFromInputStream(
						refResolver.resolve(new URI(sReference_physical)));
				}
				catch(Exception e)
				{
					log.write("class DataObject_10: createElement:"
						+ " read content, Exception:" + e.getMessage()
						, 0);
					throw new SigClientException(
						ErrorCodes.get_ERR_NET_CANNOT_RESOLV(3),
						"cannot resolv data for signature, error:"
						+ e.getMessage(),
						rb.getString("SLMsg_100"));					
				}
			}
			
			try
			{
				// createDocument parses btContent and wraps any failure of its own; this catch
				// wraps it once more with the same code and message.
				eXMLContent = createDocument().getDocumentElement();
			}
			catch(Exception e)
			{
				log.write("class DataObject_10: createElement:"
					+ " parse Exception:" + e.getMessage(), 2);
				throw new SigClientException(
					ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(3),
					"create Document - object failed, content not well formed"
					+ ", error:" + e.getMessage(),
					rb.getString("SLMsg_110"));
			}
		}		
		
		return(eXMLContent);	
	}

	public String getStringContent()
		throws SigClientException
	{
		if (btContent == null)
		{
			try
			{
				btContent = Utils.readFromInputStream(
					refResolver.resolve(new URI(sReference_physical)));
			}
			catch(Exception e)
			{
				log.write("class DataObject_10: getStringContent:"
					+ " read content, Exception:" + e.getMessage(), 0);
				throw new SigClientException(
					ErrorCodes.get_ERR_NET_CANNOT_RESOLV(3),
					"cannot resolv data for signature, error:"
					+ e.getMessage(),
					rb.getString("SLMsg_100"));					
			}
		}

		// XML content always decodes as UTF-8, overriding any charset given through setCharset.
		if (eXMLContent != null)
			// XML content is always read as UTF-8
			sCharset = "UTF-8"; 
	
		String sStr = null;
		// The default is stored in sCharset, so later calls also use ISO-8859-1 until setCharset
		// changes it.
		if (sCharset == null)
			sCharset = "ISO-8859-1"; // default charset
			
		try
		{
			// An unknown charset name raises an exception here, which is reported as an invalid
			// encoding.
			sStr = new String(btContent, sCharset);
		}
		catch(Exception e)
		{
			log.write("class DataObject_10: getStringContent:"
				+ " conversion Exception:" + e.getMessage(), 0);
			throw new SigClientException(
				ErrorCodes.get_ERR_REQUEST_INVALID_ENCODING(3),
				"invalid character - set for text/plain"
				+ ", error:" + e.getMessage(), rb.getString("SLMsg_110"));					
		}

		// base64 content: return the decoded bytes base64 encoded again
		if (bContainsB64Content)
		{
			try
			{
				sStr = new String(Utils.base64Encode(btContent));
			}
			catch(Exception e)
			{
				bContainsB64Content = false;				
			}
		}
		
		return(sStr);
	}

	public byte[] getByteContent()
		throws SigClientException
	{
		log.write("class DataObject_10: getByteContent:"
			, 2);
	
		if (btContent == null)
		{
			try
			{
				// This uses the same lazy fetch and caching as the other read methods.
				btContent = Utils.readFromInputStream(
					refResolver.resolve(new URI(sReference_physical)));
			}
			catch(Exception e)
			{
				log.write("class DataObject_10: getByteContent:"
					+ " read content, Exception:" + e.getMessage(), 0);
				throw new SigClientException(
					ErrorCodes.get_ERR_NET_CANNOT_RESOLV(3),
					"cannot resolv data for signature, error:"
					+ e.getMessage(),
					rb.getString("SLMsg_100"));					
			}			
		}
		
		return(btContent);
	}
	
	public void setRefResolver(ExternalReferenceResolverInterface r)
	{
		refResolver = r;	
	}
	
	public void setCharset(String charset)
	{
		// After embedded character data the charset stays UTF-8, and the call has no effect.
		if (!bIgnoreMetaDataCharset)
			sCharset = charset;
	}

	public boolean containsBase64Content()
	{
		return(bContainsB64Content);
	}
}
