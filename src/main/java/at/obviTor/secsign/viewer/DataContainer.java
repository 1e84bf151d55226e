package at.obviTor.secsign.viewer;

import at.obviTor.secsign.util.BinaryData;

import java.util.Vector;

import org.w3c.dom.Element;

/** 
 *  Container for the binary data found in &lt;obviTor:EnhancedSignatureData&gt; 
 * elements. 
 * 
 *
 */
 public class DataContainer {
	
	/**
	 * Entry i of vData, vMimeType, vID, vCharset and vDataDOM describes the same item, and every
	 * add method appends to all five together.
	 */
	private Vector vCharset;    // charset (if available)
	private Vector vData;		// decoded binary data
	private Vector vID;			// ID of example attribute value pair from manual
	
	//binary content of file in combination with ALL enhanced fetaures (WYSIWYS, AppendDocument, AppendAttribute)
	private Vector vExternalData;	
	/**
	 * Only the four-argument addDisplayData appends to vExternalData and vFileName; the other
	 * overloads leave both lists unchanged.
	 */
	private Vector vFileName;		// filename of extracted content
	private Vector vMimeType;	// mimetype of data
	private Vector vDataDOM;

 /** 
  * Constructor.
  */
	public DataContainer() {
		this.vData = new Vector();
		this.vMimeType = new Vector();
		this.vCharset = new Vector();
		this.vID = new Vector(); 
		this.vExternalData = new Vector();
		this.vFileName = new Vector();
		this.vDataDOM = new Vector();
	}

	/**
	 * add the delivered parameters to the internal data structure.
	 * @param inData a byte[] containing decoded binary data.
	 * @param mimeType a String containing the MIME type
	 * of the data which is stored in the byte[] property
	 */
	public void addDisplayData(byte[] inData, String mimeType) {
		// Delegates with an empty ID.
		addDisplayData(inData, mimeType, "");
	}

	/**
	 * add the delivered parameters to the internal data structure.
	 * @param inData a byte[] containing decoded binary data.
	 * @param mimeType a String containing the MIME type
	 * of the data which is stored in the byte[] property
	 * @param strID a String containing the ID used in the manual
	 * to refer to this example.
	 */
	public void addDisplayData(byte[] inData, String mimeType, String strID) {
		// The array is wrapped in BinaryData, and getContent returns it through getBytes.
		BinaryData binData = new BinaryData(inData);
		this.vData.addElement(binData);		
		this.vMimeType.addElement(mimeType);
		this.vID.addElement(strID);		
		// The charset starts empty and the DOM entry starts null; setCharset and setContentDOM
		// replace them by index.
		this.vCharset.addElement("");
		this.vDataDOM.addElement(null);
	}

	/**
	 * add the delivered parameters to the internal data structure. For special &lt;obviTor:EnhancedSignatureData&gt; element. 
	 * @param inData a byte[] containing decoded binary data.
	 * @param mimeType a String containing the MIME type
	 * of the data which is stored in the byte[] property
	 * @param externalData a byte[] containing content for additional info
	 * @param fileName a String containing the file name
	 */
	public void addDisplayData(byte[] inData, String mimeType, byte[] externalData, String fileName) {
		BinaryData binData = new BinaryData(inData);
		this.vData.addElement(binData);		
		this.vMimeType.addElement(mimeType);
		
		BinaryData extData = new BinaryData(externalData);
		this.vExternalData.addElement(extData);
		// Empty ID and charset are appended so that vID and vCharset stay as long as vData.
		this.vID.addElement("");		
		this.vCharset.addElement("");
		this.vFileName.addElement(fileName);
		this.vDataDOM.addElement(null);

	}

	/**
	 * returns a String containing the charset
	 * for the indexed object contained in the object container.
	 * @param i index of the MIME object in the object container.
	 * @return a String with the charset information of the requested
	 * object.
	 */
    public String getCharset(int i) {
	// Throws ArrayIndexOutOfBoundsException unless i is below size().
	return (String)vCharset.elementAt(i);
    } 
	
	/**
     * returns a byte[] containing the raw data for the
     * indexed object contained in the object container.
	 * @param i index of the MIME object in the object container.
     * @return a byte[] containing the raw data for the
     * indexed object.
     */
    public byte[] getContent(int i) { 		
		return ((BinaryData)this.vData.elementAt(i)).getBytes();
    }     
	
	 public String getFileName(int i) {
		// Indexes vFileName, which only the four-argument addDisplayData fills, so i counts only
		// those entries.
		return (String)this.vFileName.elementAt(i);

	 }

	/**
	 * returns a String containing the example ID
	 * for the indexed object contained in the object container.
	 * If no ID was specified an empty String is returned.
	 * @param i index of the MIME object in the object container.
	 * @return a String with the ID of the exmaple for the indexed
	 * object, or an empty String if no ID was specified.
	 */
	public String getID(int i) {
		return (String)this.vID.elementAt(i);
	}
	
	/**
	 * gets the index of the object with the specified ID
	 * @param strID a String with the ID of the object to look for.
	 * @return a int with the index of the object with the specified ID,
	 * or -1 if the ID does not match any object
	 */
	 public int getID(String strID) {
		// This is a linear search that returns the first match, so a duplicate ID yields the
		// lowest index.
		int iIndex = -1;
		for (int i = 0; i < this.vID.size(); i++) {
			String strTmp = (String)this.vID.elementAt(i);
			if (strTmp.equals(strID)) {
				iIndex = i;
				break;
			}
		}	 
		return iIndex;
	 }
	
     /**
     * returns a String containing the MIME type
     * of the indexed object contained in the object container.
	 * @param i index of the MIME object in the object container.
     * @return a String with the MIME type of the requested
     * object.
     */
     public String getMimeType(int i) {
	 return (String)this.vMimeType.elementAt(i);
     }
     
    /**
     * Sets the charset for the indexed object.
	 * @param i index of the MIME object in the object container.
     * @param s String with the charset.
     */
    public void setCharset(int i, String s) {
		// A null charset is stored as an empty String, the same value add gives by default.
		if (s == null) {
		    s = "";
		}
		// Replaces an existing entry only, so i must already be below size().
		vCharset.setElementAt(s, i);
    }

	/**
	 * sets the data for the indexed object contained
	 * in this object container.
	 * @param i index of the MIME object in the object container.
	 * @param data a byte[] containing the raw data for
	 * the requested object.
	 */
	public void setContent(int i, byte[] data) {
		// Only vData changes; the MIME type, charset and ID at i stay as they were.
		BinaryData binData = new BinaryData(data);
		this.vData.setElementAt(binData,i);		
	}
     
    /**
     * Sets the mime-type for the indexed object.
	 * @param i index of the MIME object in the object container.
     * @param s a String with the mime-type of the indexed object.
     */
    public void setMimeType(int i, String s) {
		if (s == null) {
	    	s = "";
		}
		vMimeType.setElementAt(s, i);
    }
	
    
	/**
	 * Get the total amount of elements stored in this object container.
	 * @return a int with the number of items in this object container.
	 */
	public int size() {
		// Counted from vData, which every add method extends.
		return this.vData.size();		
	}

	public byte[] getExternalData(int i) {
		// Like getFileName, this indexes a list that only the four-argument addDisplayData fills.
		return ((BinaryData)this.vExternalData.elementAt(i)).getBytes();
	}

	public Element getContentDOM(int i) {
		return (Element)this.vDataDOM.elementAt(i);
	}

	public void setContentDOM(int i, Element DOMData) {
		// Any Element is stored at i, and null restores the initial state.
		this.vDataDOM.setElementAt(DOMData, i);
	}
}
