/*
 * Converts a DER-encoded ASN.1 structure into XML text held in memory. Callers construct it with a
 * root element name and attribute set, call startConvertion with the bytes, then read getXMLData.
 * startConvertion opens a Xerces serializer and walks the parsed tree depth-first, so that
 * primitive values become named elements holding their text, then closes the document. An ObjectID
 * instead opens an Attribute element that stays open, through the shared closeAttribute flag,
 * until its enclosing constructed object has been walked. Most errors inside the walk are logged
 * rather than thrown.
 */
package at.obviTor.util;

import at.obviTor.secsign.util.DateParser;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.NumericString;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.ChoiceOfTime;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.AttributesImpl;

public class ConvertAsn1XML {

	private ContentHandler hd = null;
	private byte[] data = null;
	private ByteArrayOutputStream fos = null;
	private AttributesImpl atts = null;
	private boolean closeAttribute = false;
	private String rootElement = null;
	private Log log;
	
	/**
	 * Registered once at class load so that parsing maps this tag to MyASN1DateType, which
	 * readBasicTypes writes as a Date element.
	 */
	public static ASN private_type = new ASN(1, "Date", 64);
	
	static {
		ASN.register(private_type, MyASN1DateType.class);
		}

	public ConvertAsn1XML(String rootElement, AttributesImpl atts) {
		this.rootElement = rootElement;
		this.atts = atts;
		log=Log.getInstance();
		log.write("class ConvertAsn1XML: constructor: start",2);
	}

	/**
	 * Reads the whole file in 1024-byte chunks and also keeps the result in the data field; on any
	 * failure the stack trace is printed and null is returned.
	 */
	private byte[] readByteFromFile(String filename) {
		InputStream in = null;
		try {
			byte[] buffer = new byte[1024];
			int n = 0;
			in = new FileInputStream(filename);
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	private void initXML() {
		log.write("class ConvertAsn1XML: initXML: start",2);
		try {
			fos = new ByteArrayOutputStream();
			// Indented UTF-8 output without an XML declaration, so the buffer starts directly with
			// the first element.
			OutputFormat of = new OutputFormat("XML", "UTF-8", true);
			of.setOmitXMLDeclaration(true);
			XMLSerializer serial = new XMLSerializer(fos, of);
			hd = serial.asContentHandler();
			hd.startDocument();
			// An empty rootElement writes no wrapper, so several top-level elements can result, as
			// in main.
			if(rootElement.length()>0)
				hd.startElement("", "", rootElement, atts);
			log.write("class ConvertAsn1XML: initXML: ende",2);
		} catch (Exception e) {
			log.write("class ConvertAsn1XML: initXML: exception: " +e.getMessage(),0);
		}
	}

	public void startConvertion(byte[] data) {
		log.write("class ConvertAsn1XML: startConvertion: start",2);
		try {
			initXML();
			log.write("class ConvertAsn1XML: startConvertion: before creating ASN object",2);
			// Parsing happens here; together with toASN1Object it is the main source of exceptions
			// reaching the catch below, since the helpers log and swallow their own.
			ASN1 responseTree = new ASN1(data);
			log.write("class ConvertAsn1XML: startConvertion: after creating ASN object",2);
			readASN1(responseTree.toASN1Object(), 1);
			log.write("class ConvertAsn1XML: startConvertion: after readASN1",2);
			endXML();
			log.write("class ConvertAsn1XML: startConvertion: ende",2);
		} catch (Exception e) {
			log.write("class ConvertAsn1XML: startConvertion: exception: "+e.getMessage(),0);
			throw new RuntimeException("ASN.1 to XML conversion failed", e);
		}
	}

	private void readASN1(ASN1Object obj, int depth) {
		log.write("class ConvertAsn1XML: readASN1: start",2);
		try {
			// Primitive objects are written directly; constructed ones recurse into each component
			// in order.
			if (!obj.isConstructed()) {
				log.write("class ConvertAsn1XML: readASN1: before readBasicTypes",2);
				readBasicTypes(obj, depth);
			} else {
				log.write("class ConvertAsn1XML: readASN1: components:"+obj.countComponents(),2);
				for (int i = 0; i < obj.countComponents(); i++) {
					ASN1Object comp = obj.getComponentAt(i);
					log.write("class ConvertAsn1XML: readASN1: recursive call of component:"+i,2);
					readASN1(comp, depth++);
				}
				log.write("class ConvertAsn1XML: readASN1: nach Schleife",2);
				// Closes the Attribute opened by an ObjectID among this object's components. For
				// SEQUENCE { OID 1.2.3, UTF8String "x" } the output is <Attribute
				// oid="urn:oid:1.2.3"><UTF8String>x</UTF8String></Attribute>.
				if (closeAttribute) {
					log.write("class ConvertAsn1XML: readASN1: close",2);
					hd.endElement("", "", "Attribute");
					closeAttribute = false;
				}
			}
			log.write("class ConvertAsn1XML: readASN1: ende",2);
		} catch (Exception e) {
			log.write("class ConvertAsn1XML: readASN1: exception: "+e.getMessage(),0);
		}
	}

	private void readBasicTypes(ASN1Object comp, int depth) {
		log.write("class ConvertAsn1XML: readBasicTypes: start",2);
		try {
			if (comp instanceof NumericString) {
				log.write("class ConvertAsn1XML: readBasicTypes: NumericString",2);
				Object str = ((NumericString) comp).getValue();
				writeXMLElement("NumericString", str, depth);
			} else if (comp instanceof INTEGER) {
				log.write("class ConvertAsn1XML: readBasicTypes: Integer",2);
				Object i = ((INTEGER) comp).getValue();
				writeXMLElement("Integer", i, depth);
			} else if (comp instanceof UTF8String) {
				log.write("class ConvertAsn1XML: readBasicTypes: UTF8String",2);
				Object str = ((UTF8String) comp).getValue();
				writeXMLElement("UTF8String", str, depth);
			} else if (comp instanceof OCTET_STRING) {
				log.write("class ConvertAsn1XML: readBasicTypes: OctetString",2);
				OCTET_STRING octet = (OCTET_STRING) comp;
				byte[] b = octet.getWholeValue();
				// ISO-8859-1 maps each byte to exactly one character, so arbitrary bytes convert
				// without loss into the Latin1String text.
				String str = new String(b, "ISO-8859-1");
				writeXMLElement("Latin1String", str, depth);
			} else if (comp instanceof GeneralizedTime) {
				log.write("class ConvertAsn1XML: readBasicTypes: GeneralizedTime",2);
				GeneralizedTime gt = (GeneralizedTime) comp;
				// The GeneralizedTime text is parsed into a Date and reformatted as an ISO date
				// without milliseconds.
				Date d = new ChoiceOfTime((String) gt.getValue(),ASN.GeneralizedTime).getDate();
				String str = DateParser.getIsoDate_without_millis1(d);
				writeXMLElement("GeneralizedTime", str, depth);
			} else if (comp instanceof PrintableString) {
				log.write("class ConvertAsn1XML: readBasicTypes: PrintableString",2);
				Object str = ((PrintableString) comp).getValue();
				writeXMLElement("PrintableString", str, depth);
			}else if (comp instanceof MyASN1DateType) {
				log.write("class ConvertAsn1XML: readBasicTypes: MyASN1DateType",2);
				Object str = ((MyASN1DateType) comp).getValue();
				writeXMLElement("Date", str, depth);
			} else if (comp instanceof ObjectID) {
				log.write("class ConvertAsn1XML: readBasicTypes: ObjectID",2);
				Object str = ((ObjectID) comp).getValue();
				writeXMLElement("ObjectID", str, depth);
			} else {
				// Other primitive types, such as BOOLEAN or NULL, are only logged and produce no
				// XML.
				log.write("class ConvertAsn1XML: readBasicTypes: Ung\u00fcltiger ASN.1-Standardtyp",0);
			}
		} catch (Exception e) {
			log.write("class ConvertAsn1XML: readBasicTypes: exception: "+e.getMessage(),0);
		}
	}

	private void writeXMLElement(String tag, Object data, int depth) {
		log.write("class ConvertAsn1XML: writeXMLElement: start",2);
		try {
			if (tag.equals("ObjectID")) {
				log.write("class ConvertAsn1XML: writeXMLElement: ObjectID",2);
				// atts is the caller's AttributesImpl, also used for the root element; it is
				// cleared and refilled here, so its earlier contents are lost after the first OID.
				atts.clear();
				atts.addAttribute("", "", "oid", "CDATA", "urn:oid:"+ data.toString());
				hd.startElement("", "", "Attribute", atts);
				// Left open until readASN1 finishes the constructed object that holds this OID.
				closeAttribute = true;
			} else {
				log.write("class ConvertAsn1XML: writeXMLElement: Element",2);
				hd.startElement("", "", tag, null);
				hd.characters(data.toString().toCharArray(), 0, data.toString().length());
				hd.endElement("", "", tag);
			}
		} catch (Exception e) {
			log.write("class ConvertAsn1XML: writeXMLElement: exception: "+e.getMessage(),0);
		}
	}

	private void endXML() {
		log.write("class ConvertAsn1XML: endXML: start",2);
		try {
			if(rootElement.length()>0)
				hd.endElement("", "", rootElement);
			hd.endDocument();
			// Closing a ByteArrayOutputStream has no effect, so getXMLData can still read the
			// buffer.
			fos.close();
			log.write("class ConvertAsn1XML: endXML: ende",2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Valid only after startConvertion, since fos is null until initXML runs.
	 */
	public byte[] getXMLData() {
		return fos.toByteArray();
	}

	/**
	 * Converts a binary file from the working directory with no root element, writes the XML to a
	 * second file, and prints it using the platform charset.
	 */
	public static void main(String[] args) throws Exception {
		
		AttributesImpl atts = new AttributesImpl();
		ConvertAsn1XML asn = new ConvertAsn1XML("", atts);
		byte[] d = asn.readByteFromFile("ef_grunddaten.bin");
		asn.startConvertion(d);
		FileOutputStream fos = new FileOutputStream("ef_grundaten.xml");
		fos.write(asn.getXMLData());
		fos.close();
		System.out.println("Daten:" + new String(asn.getXMLData()));
	}
}
