/*
 * Reads every DataObject element below the given element into an array of DataObject, in document
 * order. The lookup matches by tag name at any depth, so nested DataObject elements are included
 * as well.
 */
package at.obviTor.secsign.request;

import at.obviTor.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Liest eine Liste von DataObject ein.
 *
 */
public class DataObjects 
{
  private Element dataObjects = null;
  
	public DataObject dataObject[];
	
	private Log log = null;

  public DataObjects(Element dataObjects) 
          throws Exception
  {
		this.log = Log.getInstance();
		this.log.write("class DataObjects: constructor: start", 2);
		
    this.dataObjects = dataObjects;
		
		this.dataObject = getDataObjects(this.dataObjects);
		
		this.log.write("class DataObjects: constructor: end", 2);
	}
	
	private DataObject[] getDataObjects(Element dataObjects)
		throws Exception
	{
		this.log.write("class DataObjects: getDataObjects: start", 2);
		// getElementsByTagName compares the full tag name, so only elements literally named
		// "DataObject", without a prefix, are matched.
		NodeList child = dataObjects.getElementsByTagName("DataObject");
		// When there are no matches, the result is a zero-length array, not null.
		DataObject[] dataObject = new DataObject[child.getLength()];
		for(int i=0;i<child.getLength();i++)
		{
			Element dataObject_el = (Element)child.item(i);
			dataObject[i] = new DataObject(dataObject_el);
		}
		this.log.write("class DataObjects: getDataObjects: end", 2);
		return dataObject;
	}
}
