/*
 * Stores the text of a signature's Description element and returns it through getDescription.
 */
package at.obviTor.secsign.request;

import at.obviTor.util.Log;

import org.w3c.dom.Element;

/**
 * Speichert die Description der Signatur
 *
 */
public class Description 
{
	private Element description;
	private String sDescription;
	
	private Log log = null;
		
  public Description(Element description) throws Exception
  {
		this.log = Log.getInstance();
		this.log.write("class Description: constructor: start", 2);
		
    this.description = description;

		sDescription = null;
		// An empty element leaves sDescription null.
		if (this.description.hasChildNodes())
		{
			this.log.write("class Description: constructor: hasChildNodes", 2);
			// Only the first child's value is taken; if that child is an element, the value is
			// null, and text split across several nodes keeps only its first part.
			sDescription = this.description.getFirstChild().getNodeValue();
		}
		
		this.log.write("class Description: constructor: end", 2);
	}
	
	public String getDescription()
	{
		this.log.write("class Description: getDescription:", 2);
		return(sDescription);
	}
}
