package at.obviTor.secsign.viewer;

import at.obviTor.secsign.util.BinaryData;

import java.util.Vector;

 /** 
  * Container for the MIME objects found in &lt;obviTor:AdditionalScript&gt; 
  * elements. 
  * 
  *
  */
 public class HashDataContainer {
 
 //Vector of BinaryData, contains Mime objects
	private Vector vData;
	/**
	 * Entry i of vData, vMimeType, vCharSet and vHashAttr describes one object; addHashData is the
	 * only writer and appends to all four.
	 */
	private Vector vMimeType;
	private Vector vCharSet;
	private Vector vHashAttr;
  
  
  /** 
   * Constructor.
   */
   public HashDataContainer() {
	vData = new Vector();
	vMimeType = new Vector();
	vCharSet = new Vector();
	vHashAttr = new Vector();
   }
  
  /**
   * Add the delivered parameters to the internal data structure.
   * @param data a byte[] containing decoded binary data.
   * @param mimeType a String with the MIME type information for
   * the binary data (if any).
   * @param charset a String with the character set information 
   * for the binary data (if any).
   * @param hashAttributes a Vector with the hash attributes of the data.
   */
   public void addHashData(byte[] data, String mimeType, String charset,
   	Vector hashAttributes) {
		// mimeType and charset are stored as given, so a null comes back unchanged from the
		// getters.
		BinaryData binData = new BinaryData(data);
		this.vData.addElement(binData);
		this.vMimeType.addElement(mimeType);
		this.vCharSet.addElement(charset);
		// The Vector itself is stored, so later changes by the caller show through
		// getHashAttribute.
		this.vHashAttr.addElement(hashAttributes);
   }

  
  /**
   * Returns a String with the MIME type for
   * the indexed object contained in the object
   * container.
   * @param i index of the MIME object in the object container.
   * @return a String with the MIME type of the requested
   * object.
   */
   public String getMimeType(int i) {
   return (String)vMimeType.elementAt(i);
   }
   
   
   /**
	 * Returns a byte[] containing the raw data for the
	 * indexed object contained in the object container.
	 * @param i index of the MIME object in the object container.
	 * @return a byte[] containing the raw data of the requested
	 * object.
	 */
	 public byte[] getContent(int i) {
	 // i must be below size(), else ArrayIndexOutOfBoundsException.
	 return ((BinaryData)this.vData.elementAt(i)).getBytes();
	 }

   
   /**
    * Returns a String containing the character set of
    * the indexed object contained in the object container.
	  * @param i index of the MIME object in the object container.
    * @return a String with the character set information
    * of the requested object.
    */
	 public String getCharSet(int i) {
   return (String)vCharSet.elementAt(i);
   }

   public Vector getHashAttribute(int i) {
   return (Vector)vHashAttr.elementAt(i);
   }
   
   
	 /**
    * Get the total amount of elements stored in this object container.
	  * @return a int with the number of items in this object container.
    */
   public int size() {
   // Counted from vData; all four lists always have the same length.
   return this.vData.size();
   }
   
 
}
