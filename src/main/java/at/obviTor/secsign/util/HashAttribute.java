package at.obviTor.secsign.util;

/**
 * A named attribute whose type is one of the ATTR_ constants below.
 */
public class HashAttribute {

	//USE HASHTYPE CONSTANTS BELOW
	// type = one of the ATTR_ constants
	// name = attribute name
	// content = hash content or friendly name info
	private int iType;
	private String sContent;
	private String sDetails;
	private String sName;

	/**
	 * Values 1 to 4 are what getType returns, so callers compare against these.
	 */
	public static final int ATTR_ALGORITHMUS = 1;
	public static final int ATTR_HASH = 2;
	public static final int ATTR_FRIENDLYNAME = 3;
	public static final int ATTR_HASH_REFERENCE = 4;

	/**
	 * The type is not checked, so any int is stored as given.
	 */
	public HashAttribute(int type, String name, String content) {
		iType = type;
		sName = name;
		sContent = content;
	}

	public String getContent() {
		return sContent;
	}
	public String getName() {
		return sName;
	}
	public int getType() {
		return iType;
	}
	public void setContent(String content) {
		sContent = content;
	}
	public void setName(String name) {
		sName = name;
	}
	public void setType(int type) {
		iType = type;
	}

}
