/*
 * Builds and caches a lookup table of supported smart-card tokens, keyed by ATR string, from
 * config/profile.xml under the install directory. getInstance creates the single instance; its
 * constructor runs init and so initFromXML, which walks each Card element, splits its ATR
 * attribute on ';' and calls the section parsers in document order. Each parser gets the list
 * built by the section before it, so IDs resolve to objects: unblockings feed protections,
 * protections feed card objects, and card objects feed the three application parsers. Each
 * finished Token goes into htTokens, which getToken and getTokenByName search. initECard and
 * initOCard build tokens in code with the same object wiring.
 */
package at.obviTor.card.config;

import at.obviTor.util.jni.Application;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Datenobjekt das alle unterstützten Karten enthält.
 */
public class Tokens {

	/** IDs in der Konfiguration beginnen bei 1, Listenindizes bei 0 */
	private static final int INDEX_OFS = 1;

	/** Singleton instance */
	private static Tokens tokens;

	/** Tokens, nach ATR */
	private Hashtable htTokens = new Hashtable();

	/**
	 * Liefert eine Instanz der Tokenliste zurück oder erzeuge eine neue Instanz.
	 * @return Instanz der Tokenliste
	 */
	public static Tokens getInstance() {
		// The first call reads and parses profile.xml. Every later call returns the same instance
		// without reading the file again, unless no token could be read from it: then the next
		// call reads it again. If the constructor throws, tokens stays null and the next call
		// tries again.
		if (tokens == null || tokens.htTokens.isEmpty()) {
			tokens = new Tokens();
		}
		return tokens;
	}

	private Tokens() {
		// The table is filled before the constructor returns. Checked exceptions are handled
		// inside initFromXML, but runtime exceptions from malformed content leave the constructor
		// from here.
		init();
	}

	/**
	 * Liefert ein Token anhand des Namens.
	 * @param name Name des Tokens
	 * @return Token oder null
	 */
	public Token getTokenByName(String name) {
		// Returns null when no token has this name.
		Token token = null;

		// Linear scan in the table's enumeration order; returns the first token whose name equals
		// the argument exactly, with case counting. All ATRs of one Card element get tokens with
		// the same name, so which of them comes back depends on Hashtable order.
		for (Enumeration e = htTokens.elements(); e.hasMoreElements();) {
			Token t = (Token) e.nextElement();
			if (t.getName().equals(name)) {
				token = t;
				break;
			}
		}

		return token;
	}

	/**
	 * Liefert ein Token anhand seines ATR. Wird kein exakter Eintrag gefunden,
	 * werden die ATRs der Tokens als reguläre Ausdrücke verglichen.
	 * @param atr ATR der Karte
	 * @return Token oder null
	 */
	public Token getToken(String atr) {
		Token token = null;

		// Exact key lookup first. A null atr makes Hashtable.get throw NullPointerException.
		token = (Token) htTokens.get(atr);
		if (token == null) {
			// Fallback: each stored ATR is used as a regular expression that must match the whole
			// atr string, because String.matches anchors both ends. Example: a stored key "3BAA.*"
			// matches "3BAA01" but not "013BAA". When several patterns match, the one met first in
			// Hashtable order wins, and that order is not defined. A stored key that is not a
			// valid pattern throws PatternSyntaxException.
			for (Enumeration e = htTokens.elements(); e.hasMoreElements();) {
				Token t = (Token) e.nextElement();
				if (atr.matches(t.getATR())) {
					token = t;
					break;
				}
			}
		}

		return token;
	}

	/**
	 * Initialisierung aller Tokens und Karten-Funktionen aus XML
	 */
	private void initFromXML() {
		String cardName = "";
		ArrayList cardObjects;
		ArrayList applications;
		ArrayList protections;
		ArrayList unblockings;
		
		// Config Dir - Profile XML
		String installDir = (new Application()).getInstallDir();
		// The path is fixed relative to the install directory that Application reports. A missing
		// file raises FileNotFoundException, which the IOException branch below handles.
		String filename = installDir + "/config/profile.xml";

		// Document Builder liest XML
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// keine externen Entitäten oder DTDs laden
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Each setFeature throws ParserConfigurationException if the parser does not support
			// the feature. That reaches the catch below before any file is opened, so no tokens
			// are loaded.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inputSource = new InputSource();
			// The stream is opened here and closed in the finally below, so it is released whether
			// parse succeeds or throws.
			inputSource.setByteStream(new FileInputStream(filename));
			Document doc;
			try {
				doc = builder.parse(inputSource);
			}
			finally {
				inputSource.getByteStream().close();
			}

			// Kindknoten des Wurzelelements
			NodeList cards = doc.getDocumentElement().getChildNodes();
			// Only element children of the root named Card are used. Whitespace text nodes and
			// other elements are skipped.
			for (int c = 0; c < cards.getLength(); c++) {
				Node node = cards.item(c);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					if (node.getNodeName().equals("Card")) {
						// Listen mit Werten
						cardObjects = new ArrayList();
						// The lists are fresh for each Card element, so one card's sections never
						// reach the next card. A section that is absent leaves its list empty.
						applications = new ArrayList();

						protections = new ArrayList();
						unblockings = new ArrayList();

						// Karten ATRs, durch ';' getrennt
						String atr;
						// The ATR attribute is required: without it getNamedItem returns null and
						// the next call throws NullPointerException. StringTokenizer drops empty
						// pieces, so "A;;B" yields A and B, while " ;B" yields " " and B. The
						// blank piece is then filtered by the trim check below.
						StringTokenizer stAtr = new StringTokenizer(node.getAttributes().getNamedItem("ATR").getNodeValue(),";");
						
						while (stAtr.hasMoreTokens()) {
							atr = stAtr.nextToken();

							// Sections are read in document order, and each parser gets the list
							// the earlier ones built. So within a Card the order must be
							// Unblockings, Protections, CardObjects, then the application
							// sections. A reference to a section not yet read looks up an empty
							// list and throws IndexOutOfBoundsException.
							NodeList nodes = node.getChildNodes();
							for (int k = 0; k < nodes.getLength(); k++) {
								node = nodes.item(k);
								if (node.getNodeType() == Node.ELEMENT_NODE) {
									if (node.getNodeName().equals("Name")) {
										cardName = node.getFirstChild().getNodeValue();
									}
					
									else if (node.getNodeName().equals("Unblockings")) {
										unblockings = UnblockingsFromXML(node);
									}
					
									else if (node.getNodeName().equals("Protections")) {
										protections = ProtectionsFromXML(node, unblockings);
									}
					
									else if (node.getNodeName().equals("CardObjects")) {
										cardObjects = CardObjectsFromXML(node, protections);
									}
					
									else if (node.getNodeName().equals("SignatureApplications")) {		
										// Applications are added with addAll, so a card may hold
										// several application sections of any kind, all in one
										// list in document order.
										applications.addAll(SignatureApplicationsFromXML(node, cardObjects));								
									}
					
									else if (node.getNodeName().equals("DecryptionApplications")) {
										applications.addAll(DecryptionApplicationsFromXML(node, cardObjects));
									}
					
									else if (node.getNodeName().equals("InfoboxApplications")) {
										applications.addAll(InfoboxApplicationsFromXML(node, cardObjects));									
									}
								}
							}
							// Only non-blank ATRs produce a token. The ATR is used as written,
							// without trimming, both in the Token and as the map key.
							if (atr.trim().length()>0)			    
							{
								// Token mit allen Attributen
								Token card = new Token(atr, cardName);
								for (int i = 0; i < protections.size(); i++) {
									if (protections.get(i) != null)
										card.addProtection((Protection) protections.get(i));
								}
								for (int i = 0; i < unblockings.size(); i++) {
									if (unblockings.get(i) != null)
										card.addUnblocking((Unblocking) unblockings.get(i));
								}
								for (int i = 0; i < cardObjects.size(); i++) {
									card.addCardObject((CardObject) cardObjects.get(i));
								}
								for (int i = 0; i < applications.size(); i++) {
									card.addApplication((TokenApplication) applications.get(i));
								}
								// put overwrites an existing key, so a later ATR with the same
								// string replaces the earlier token.
								htTokens.put(atr, card);
							}
						}
					}
				}
			}
		}
		catch (SAXException e) {
			Exception ex = e;
			if (e.getException() != null) {
				ex = e.getException();
			}
			// A SAXException may wrap the exception that caused it. The wrapped one is printed
			// when present, so the trace shows the underlying cause.
			ex.printStackTrace();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			// These three checked exceptions all arise before the Card loop: while configuring,
			// opening, parsing or closing. Each is only printed, the map stays empty, and
			// getInstance builds a new instance on its next call.
			e.printStackTrace();
		}
	}

	/**
	 * Liest Unblocking Daten aus der Konfigurationsdatei.
	 * @param nlUnblockings XML node
	 * @return Liste mit Objekten vom Typ Unblocking
	 */
	private ArrayList UnblockingsFromXML(Node nlUnblockings) {
		// Builds a list where the Unblocking with ID n sits at index n-1, so callers resolve
		// references with get(id - INDEX_OFS).
		ArrayList unblockings = new ArrayList();

		String name = "";

		if (nlUnblockings.hasChildNodes()) {

			// unblocking node list
			NodeList nlUnblocking = nlUnblockings.getChildNodes();
			for (int u = 0; u < nlUnblocking.getLength(); u++) {

				Node nUnblocking = nlUnblocking.item(u);
				// Matching on the node name alone skips whitespace, because text nodes report the
				// name #text.
				if (nUnblocking.getNodeName().equals("Unblocking")) {
					if (nUnblocking.hasChildNodes()) {

						int id = 0;
						int type = 0;
						// Fields missing from the XML keep these defaults. ID is still required:
						// with the default 0 the add below uses index -1 and throws
						// IndexOutOfBoundsException.
						int pid = 0x00;
						int minLen = 0;
						int maxLen = 0;

						NodeList nlValues = nUnblocking.getChildNodes();
						for (int v = 0; v < nlValues.getLength(); v++) {
							name = nlValues.item(v).getNodeName();
							if (name.equals("ID")) {
								// Each value is read from the element's first child. An empty
								// element such as <ID/> has none and throws NullPointerException.
								// Whitespace around a number reaches parseInt and throws
								// NumberFormatException.
								id = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (name.equals("Type")) {
								type = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (name.equals("PID")) {
								// PID goes through Integer.decode, so hex, octal and decimal forms
								// are accepted: "0x81" and "129" both give 129, while a leading
								// zero as in "010" means octal 8. The other numbers use parseInt
								// and must be plain decimal.
								pid = Integer.decode(nlValues.item(v)
										.getFirstChild().getNodeValue())
										.intValue();
							}
							else if (name.equals("MinLength")) {
								minLen = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (name.equals("MaxLength")) {
								maxLen = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
						}
						// ensureCapacity only reserves space and leaves size unchanged, and
						// add(index, e) needs index <= size. So IDs must run 1, 2, 3 in document
						// order. Example: IDs 1 then 2 go to indices 0 and 1, but a first entry
						// with ID 2 calls add(1, …) on an empty list and throws
						// IndexOutOfBoundsException. A repeated or smaller ID is inserted at that
						// index and shifts later entries right.
						unblockings.ensureCapacity(id);
						unblockings.add(id - INDEX_OFS,
								new Unblocking(id, type, pid,
										minLen, maxLen));
					}
				}
			}
		}
		return unblockings;
	}

	/**
	 * Liest Protection Daten aus der Konfigurationsdatei.
	 * @param nlProtections XML node
	 * @param unblockings Unblockings der Karte
	 * @return Liste mit Objekten vom Typ Protection
	 */
	private ArrayList ProtectionsFromXML(
			Node nlProtections, ArrayList unblockings) {
		// Same layout and ID rule as the unblocking list: the Protection with ID n sits at index
		// n-1.
		ArrayList protections = new ArrayList();

		String name = "";

		if (nlProtections.hasChildNodes()) {

			// protection node list
			NodeList nlProtection = nlProtections.getChildNodes();
			for (int p = 0; p < nlProtection.getLength(); p++) {

				Node nProtection = nlProtection.item(p);
				if (nProtection.getNodeName().equals("Protection")) {
					if (nProtection.hasChildNodes()) {

						int id = 0;
						String nameDE = "";
						String nameEN = "";
						int type = 0;
						int pid = 0x00;
						int format = 0;
						int minLen = 0;
						int maxLen = 0;
						String aid = "";
						int unblocking = 0;

						NodeList nlValues = nProtection.getChildNodes();
						for (int v = 0; v < nlValues.getLength(); v++) {
							name = nlValues.item(v).getNodeName();
							if (name.equals("ID")) {
								id = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (name.equals("Name_de")) {
								nameDE = nlValues.item(v).getFirstChild()
										.getNodeValue();
							}
							else if (name.equals("Name_en")) {
								nameEN = nlValues.item(v).getFirstChild()
										.getNodeValue();
							}
							else if (name.equals("Type")) {
								type = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (name.equals("PID")) {
								pid = Integer.decode(nlValues.item(v)
										.getFirstChild().getNodeValue())
										.intValue();
							}
							else if (name.equals("Format")) {
								format = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (name.equals("MinLength")) {
								minLen = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (name.equals("MaxLength")) {
								maxLen = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (name.equals("AID")) {
								aid = nlValues.item(v).getFirstChild()
										.getNodeValue();
							}
							else if (name.equals("Unblocking")) {
								// The Unblocking child holds the referenced unblocking ID in its
								// id attribute, not as text. Without that attribute, getNamedItem
								// returns null and NullPointerException follows.
								unblocking = Integer.parseInt(nlValues.item(v)
										.getAttributes().getNamedItem("id").getNodeValue());
							}
						}
						protections.ensureCapacity(id);
						Protection p1 = new Protection(id, nameDE,
								nameEN, type, pid,
								format, minLen, maxLen, aid);
						// 0, the default when no Unblocking child is present, means no unblocking.
						// ID k resolves to unblockings.get(k-1); for example, id 1 gives the first
						// entry that UnblockingsFromXML returned.
						if (unblocking > 0)
						p1.setUnblocking((Unblocking) unblockings.get(unblocking-INDEX_OFS));
						protections.add(id - INDEX_OFS, p1);
					}
				}
			}
		}
		return protections;
	}

	/**
	 * Liest CardObjects Daten aus der Konfigurationsdatei.
	 * @param nlCOs XML node
	 * @param protections Protections der Karte
	 * @return Liste mit Objekten vom Typ CardObject
	 */
	private ArrayList CardObjectsFromXML(Node nlCOs, ArrayList protections) {
		// The card object with ID n sits at index n-1, under the same ordering rule as the other
		// ID lists.
		ArrayList cardObjects = new ArrayList();

		if (nlCOs.hasChildNodes()) {

			// card object node list
			NodeList nlCardObject = nlCOs.getChildNodes();
			for (int co = 0; co < nlCardObject.getLength(); co++) {

				Node nCardObject = nlCardObject.item(co);
				if (nCardObject.getNodeName().equals("CardObject")) {
					if (nCardObject.hasChildNodes()) {

						int id = 0;
						String name = "";
						int type = 0;
						String fid_kid = "";
						int protection = 0;
						int usage = 0;

						NodeList nlValues = nCardObject.getChildNodes();
						for (int v = 0; v < nlValues.getLength(); v++) {

							if (nlValues.item(v).getNodeName().equals("ID")) {
								id = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (nlValues.item(v).getNodeName().equals("Name")) {
								name = nlValues.item(v).getFirstChild()
										.getNodeValue();
							}
							else if (nlValues.item(v).getNodeName().equals("Type")) {
								type = Integer.parseInt(nlValues.item(v)
										.getFirstChild().getNodeValue());
							}
							else if (nlValues.item(v).getNodeName()
									.equals("FID_KID")) {
								fid_kid = nlValues.item(v).getFirstChild()
										.getNodeValue();
							}
							else if (nlValues.item(v).getNodeName().equals("Protection")) {
								// One Protection child gives both the protection ID and its usage
								// value. When the element is present, both attributes are
								// required.
								protection = Integer.parseInt(nlValues.item(v).getAttributes().getNamedItem("id").getNodeValue());
								usage= Integer.parseInt(nlValues.item(v).getAttributes().getNamedItem("usage").getNodeValue());
							}
						}

						CardObject co1 = new CardObject(id, name,
								type, fid_kid);

						// protection 0 leaves the object without a protection. ID k is looked up
						// as protections.get(k-1), so k must not exceed the number of protections
						// read.
						if (protection>0 && protections.get(protection-INDEX_OFS) != null) {
							co1.setProtection((Protection)protections.get(protection-INDEX_OFS), usage);
						}

						cardObjects.ensureCapacity(id);
						cardObjects.add(id - INDEX_OFS, co1);
					}
				}
			}
		}
		return cardObjects;
	}

	/**
	 * Liest Signatur Anwendungsdaten aus der Konfigurationsdatei.
	 * @param nlSigApps XML node
	 * @param cardObjects CardObjects 
	 * @return Liste mit Objekten vom Typ SignatureApplication
	 */
	private ArrayList SignatureApplicationsFromXML(
			Node nlSigApps, ArrayList cardObjects) {
		// Unlike the ID lists, applications are appended in document order, and nothing here
		// indexes them.
		ArrayList signatureApps = new ArrayList();

		if (nlSigApps.hasChildNodes()) {

			// signature application node list
			NodeList nlSigApp = nlSigApps.getChildNodes();
			for (int a = 0; a < nlSigApp.getLength(); a++) {

				Node nSigApp = nlSigApp.item(a);
				if (nSigApp.getNodeName().equals("SignatureApplication")) {

					if (nSigApp.hasChildNodes()) {

						String mse = "";
						String aid = "";
						String name = "";
						String alg = "";
						boolean secViewer=false;
						boolean secPrint=false;

						int sigcert = 0;
						int key = 0;
						int usage = 0;
						ArrayList aliases = new ArrayList();
						CardObject[] caCerts = new CardObject[0];
						boolean hasGenSig=false;
						
						NodeList nlValues = nSigApp.getChildNodes();
						for (int v = 0; v < nlValues.getLength(); v++) {
							String nodeName = nlValues.item(v).getNodeName();
							Node valueNode = nlValues.item(v);
							if (nodeName.equals("Name")) {
								// The Name element must carry all three attributes useComputSig,
								// secureViewer and secureSignature. A missing one leaves node null
								// and throws NullPointerException. Each flag is true only for the
								// exact lowercase string "true".
								Node node = valueNode.getAttributes().getNamedItem("useComputSig");
								hasGenSig=node.getNodeValue().equals("true");
								node = valueNode.getAttributes().getNamedItem("secureViewer");
								secViewer=node.getNodeValue().equals("true");
								node = valueNode.getAttributes().getNamedItem("secureSignature");
								secPrint=node.getNodeValue().equals("true");
								name = valueNode.getFirstChild().getNodeValue();
							}
							else if (nodeName.equals("Aliases") && valueNode.hasChildNodes()) {
								// Only Alias children count, each adding its name attribute, in
								// document order.
								for(int cc=0;cc<valueNode.getChildNodes().getLength();cc++)
								{
									if (valueNode.getChildNodes().item(cc).getNodeName().equals("Alias"))
									aliases.add(valueNode.getChildNodes().item(cc).getAttributes().getNamedItem("name").getNodeValue());
								}							
							}
							else if (nodeName.equals("AID")) {
								aid = valueNode.getFirstChild().getNodeValue();
							}
							else if (nodeName.equals("Algorithm")) {
								alg = valueNode.getFirstChild().getNodeValue();
							}
							else if (nodeName.equals("MSE")) {
								mse = valueNode.getFirstChild().getNodeValue();
							}
							else if (nodeName.equals("KeyUsage")) {
								usage = Integer.parseInt(valueNode.getFirstChild().getNodeValue());
							}
							else if (nodeName.equals("Key")) {
								// Key and SignatureCertificate give card object IDs in an id
								// attribute, not as element text.
								key = Integer.parseInt(valueNode.getAttributes().getNamedItem("id").getNodeValue());
							}
							else if (nodeName.equals("SignatureCertificate")) {
								sigcert = Integer.parseInt(valueNode.getAttributes().getNamedItem("id").getNodeValue());
							}
							else if (nodeName.equals("CACertificates")&& valueNode.hasChildNodes()) {
								// The array is sized by all child nodes, text nodes included.
								// Example: a newline, one certificate element and a newline give
								// length 3, with only index 1 filled. Element children need an id
								// attribute, which is resolved like the other card object
								// references.
								caCerts = new CardObject[valueNode.getChildNodes().getLength()];
								for(int cc=0;cc<caCerts.length;cc++)
								{
									// Textknoten haben keine Attribute und bleiben leer
									if (valueNode.getChildNodes().item(cc).getAttributes()!=null)
									caCerts[cc]=(CardObject)cardObjects.get(Integer.parseInt(valueNode.getChildNodes().item(cc).getAttributes().getNamedItem("id").getNodeValue())-INDEX_OFS);
								}							
							}
						}
						SignatureApplication sigApp = new SignatureApplication(name, aid, hasGenSig);
						// setAliases is only called when at least one alias was read.
						if (aliases.size()>0)
						sigApp.setAliases((String[])aliases.toArray(new String[0]));
						sigApp.setAlgorithm(alg);
						sigApp.setMSE(mse);
						sigApp.setKeyUsage(usage);
						// Key and SignatureCertificate are required: with the default 0 the lookup
						// is get(-1) and throws IndexOutOfBoundsException. Example: Key id 4
						// resolves to cardObjects.get(3), the card object with ID 4.
						sigApp.setSignatureKey((CardObject) cardObjects.get(key - INDEX_OFS));
						sigApp.setSignatureCertificate((CardObject) cardObjects.get(sigcert - INDEX_OFS));
						// Without a CACertificates element the chain is the zero-length array set
						// at the start.
						sigApp.setCACertificateChain(caCerts);
						sigApp.setSecureViewer(secViewer);
						sigApp.setSecureSignature(secPrint);						
						signatureApps.add(sigApp);
					}
				}
			}
		}
		return signatureApps;
	}

	/**
	 * Liest Entschlüsselung Anwendungsdaten aus der Konfigurationsdatei.
	 * @param nlDecrApps XML node
	 * @param cardObjects Carte Objekte
	 * @return Liste mit Objekten vom Typ DecryptionApplication
	 */
	private ArrayList DecryptionApplicationsFromXML(
			Node nlDecrApps, ArrayList cardObjects) {
		// Appended in document order. Each entry needs a Name, an AID, an MSE and a Key element.
		ArrayList decryptionApps = new ArrayList();

		if (nlDecrApps.hasChildNodes()) {

			// decryption application node list
			NodeList nlDecrApp = nlDecrApps.getChildNodes();
			for (int a = 0; a < nlDecrApp.getLength(); a++) {

				Node nDecrApp = nlDecrApp.item(a);
				if (nDecrApp.getNodeName().equals("DecryptionApplication")) {

					if (nDecrApp.hasChildNodes()) {

						String mse = "";
						String aid = "";
						String name = "";
						int key = 0;
						
						NodeList nlValues = nDecrApp.getChildNodes();
						for (int v = 0; v < nlValues.getLength(); v++) {
							String nodeName = nlValues.item(v).getNodeName();
							Node valueNode = nlValues.item(v);
							if (nodeName.equals("Name")) {
								name = valueNode.getFirstChild().getNodeValue();
							}
							else if (nodeName.equals("AID")) {
								aid = valueNode.getFirstChild().getNodeValue();
							}
							else if (nodeName.equals("MSE")) {
								mse = valueNode.getFirstChild().getNodeValue();
							}
							else if (nodeName.equals("Key")) {
								// Without a Key element, key stays 0 and the lookup below uses
								// index -1.
								key = Integer.parseInt(valueNode.getAttributes().getNamedItem("id").getNodeValue());
							}
						}
						DecryptionApplication decrApp = new DecryptionApplication(name, aid);
						decrApp.setMSE(mse);
						// id k maps to cardObjects.get(k-1), the card object with ID k.
						decrApp.setDecryptionKey((CardObject) cardObjects.get(key - INDEX_OFS));
						decryptionApps.add(decrApp);
					}
				}
			}
		}
		return decryptionApps;
	}

	/**
	 * Liest Infobox-Anwendungsdaten aus der Konfigurationsdatei.
	 * @param nlInfoboxApps XML node
	 * @param cardObjects Carte Objekte
	 * @return Liste mit Objekten vom Typ InfoboxApplication
	 */
	private ArrayList InfoboxApplicationsFromXML(
			Node nlInfoboxApps, ArrayList cardObjects) {
		ArrayList infoboxApps = new ArrayList();
		ArrayList dataObjects;
		
		dataObjects = new ArrayList();

		if (nlInfoboxApps.hasChildNodes()) {

			// infobox application node list
			NodeList nlInfoboxApp = nlInfoboxApps.getChildNodes();
			for (int a = 0; a < nlInfoboxApp.getLength(); a++) {
				// A new list for each child node keeps the identifiers of one InfoboxApplication
				// out of the next.
				dataObjects = new ArrayList();
				if (nlInfoboxApp.item(a).getNodeName().equals("InfoboxApplication")) {

					if (nlInfoboxApp.item(a).hasChildNodes()) {

						String name = "";
						// Type defaults to 1 when no Type element is present.
						int appType=1;

						NodeList nlValues = nlInfoboxApp.item(a)
								.getChildNodes();
						for (int v = 0; v < nlValues.getLength(); v++) {

							if (nlValues.item(v).getNodeName().equals("Name")) {
								name = nlValues.item(v).getFirstChild()
										.getNodeValue();
							}
							else if (nlValues.item(v).getNodeName()
									.equals("Type")) {
								appType = Integer.parseInt(nlValues.item(v).getFirstChild().
									getNodeValue());
							}

							else if (nlValues.item(v).getNodeName().equals("DataObjects")) {
								
								if (nlValues.item(v).hasChildNodes()) {
									NodeList nDataObjects = nlValues.item(v).getChildNodes();
									
									for (int cd = 0; cd < nDataObjects.getLength(); cd++) {
										if( nDataObjects.item(cd).getNodeName().equals("DataObject")){
											String infAid = "";
											ArrayList als = new ArrayList();
											
											int applcert=0;
											NodeList dataAppValues = nDataObjects.item(cd).getChildNodes();
											// Reference is a required attribute of DataObject and
											// holds a card object ID. It is read before the
											// children, so a missing attribute throws even when
											// the children are valid.
											applcert = Integer.parseInt(nDataObjects.item(cd).getAttributes().getNamedItem("Reference").getNodeValue());
											for(int as=0;as<dataAppValues.getLength();as++)
											{
												// If several AID children exist the last one wins.
												// With none, infAid keeps its initial value.
												if (dataAppValues.item(as).getNodeName().equals("AID"))            
													infAid=dataAppValues.item(as).getFirstChild().getNodeValue();
												if (dataAppValues.item(as).getNodeName().equals("Aliases") && dataAppValues.item(as).hasChildNodes())                             
												{
													for(int cba=0;cba<dataAppValues.item(as).getChildNodes().getLength();cba++)
													{
														if (dataAppValues.item(as).getChildNodes().item(cba).getNodeName().equals("Alias"))
															als.add(dataAppValues.item(as).getChildNodes().item(cba).getAttributes().getNamedItem("name").getNodeValue());
													}                            			
												}
											}
											InfoboxIdentifier dobj= new InfoboxIdentifier(infAid);
																						
											// Unlike the signature parser, aliases are always set
											// here, as a zero-length array when none were read.
											dobj.setAliases((String[])als.toArray(new String[0]));
											// Reference k resolves to cardObjects.get(k-1), the
											// card object with ID k.
											dobj.setInfobox((CardObject)cardObjects.get(applcert-INDEX_OFS));
											dataObjects.add(dobj);																							
										}
									}
								}
							}
						}
						// Typ 1: Infobox mit mehreren Identifiern, Typ 2: Infobox mit einem Identifier
						if (appType==1)
						{
						// Type 1 collects every DataObject of this application, in document order.
						InfoboxApplication infoboxApp = new InfoboxApplication(name);
						for(int l=0;l<dataObjects.size();l++)
						infoboxApp.addInfoboxIdentifier((InfoboxIdentifier)dataObjects.get(l));
						infoboxApps.add(infoboxApp);
						}
						else
						if(appType==2)
						{
							// Type 2 uses only the first DataObject and ignores the rest. With no
							// DataObject, get(0) throws IndexOutOfBoundsException. Any Type other
							// than 1 or 2 adds no application at all.
							infoboxApps.add(new InfoboxApplication(name,(InfoboxIdentifier)dataObjects.get(0)));
						}
						
					}
				}
			}
		}
		return infoboxApps;
	}

	/**
	 * eCard
	 *
	 */
	private void initECard() {
		// Builds one token entirely in code, with the same wiring the XML parsers produce:
		// protections attach to card objects, and card objects to signature applications and
		// infobox identifiers. The token is stored under the ATR it was created with.
		Protection p1, p2;
		CardObject co1, co2, co3, co4, co5, co6, co7,co8, co9, co10, co11, co12, co13;
		SignatureApplication sigApp1, sigApp2, sigApp3;
		InfoboxApplication infoboxApp1, infoboxApp3;
		InfoboxIdentifier ii1, ii2, ii3;

		// Card

		Token card = new Token(
				"3BBD18008131FE45805102670414B10101020081053D",
				"eCard");

		// Carte Protections
		p1 = new Protection(1, "Signatur-PIN", "Signature-PIN",
				1, 0x81, 2, 6, 12, "D040000017001201");
		// IDs here are passed to the constructors explicitly rather than taken from list positions
		// as in the XML parsers.
		card.addProtection(p1);

		p2 = new Protection(2, "Karten-PIN", "Card-PIN",
			1, 0x01, 2, 4, 12, "D040000017001301");
		card.addProtection(p2);

		// Carte Objects

		co1 = new CardObject(1, "Sicherer Signaturschlüssel",
			2, "82");
		// Usage 1 is passed with the protection, like the usage attribute in the XML. Objects
		// without a setProtection call are created without a protection reference.
		co1.setProtection(p1, 1);
		card.addCardObject(co1);

		co2 = new CardObject(2, "Qualifiziertes-Zertifikat",
				0, "C000");
		card.addCardObject(co2);

		co3 = new CardObject(3, "CA-SSig-Zertifikat",
				1, "C608");
		card.addCardObject(co3);

		co4 = new CardObject(4, "Gewöhnlicher-Signaturschlüssel",
				2, "02");
		co4.setProtection(p2, 1);
		card.addCardObject(co4);

		co5 = new CardObject(5, "Gewöhnliches-Zertifikat",
				0, "2F01");
		card.addCardObject(co5);

		co6 = new CardObject(6, "CA-GSig-Zertifikat",
				1, "2F02");
		card.addCardObject(co6);

		co7 = new CardObject(7, "SV-Signaturschlüssel",
				2, "02");
		card.addCardObject(co7);

		co8 = new CardObject(8, "SV-Signaturzertifikat",
				0, "2F01");
		card.addCardObject(co8);

		co9 = new CardObject(9, "CA-SVSig-Zertifikat",
				1, "2F02");
		card.addCardObject(co9);

		co10 = new CardObject(10, "IdentityLink (Personenbindung)",
				3, "EF01");
		co10.setProtection(p2, 1);
		card.addCardObject(co10);

		co11 = new CardObject(11, "SV-Personendaten Grunddaten",
				3, "EF01");
		card.addCardObject(co11);

		co12 = new CardObject(12, "EHIC",
				3, "EF02");
		card.addCardObject(co12);

		co13 = new CardObject(13, "Status",
				3, "EF04");
		card.addCardObject(co13);

		// Signature Application

		sigApp1 = new SignatureApplication("Sichere Signatur",
				"D040000017001201",true);
		sigApp1.setAliases(new String [] {"SecureSignatureKeypair","Sicherer-Signaturschlüssel","Verwaltungssignatur-Schlüssel"});
		sigApp1.setMSE("800114840182");
		sigApp1.setAlgorithm("ECDSA");
		sigApp1.setSignatureKey(co1);
		sigApp1.setSignatureCertificate(co2);
		// Each chain in this method holds exactly one CA certificate object.
		sigApp1.setCACertificateChain( new CardObject[] { co3 });
		sigApp1.setKeyUsage(1);
		sigApp1.setSecureViewer(true);
		card.addApplication(sigApp1);

		sigApp2 = new SignatureApplication(
				"Gewöhnliche Signatur", "D040000017001301", true);
		sigApp2.setAliases(new String [] {"CertifiedKeypair","Gewöhnlicher-Signaturschlüssel"});
		sigApp2.setMSE("84038002008903133510");
		sigApp2.setAlgorithm("ECDSA");
		sigApp2.setSignatureKey(co4);
		sigApp2.setSignatureCertificate(co5);
		sigApp2.setCACertificateChain( new CardObject[] { co6 });
		sigApp2.setKeyUsage(3);
		sigApp2.setSecureViewer(true);
		card.addApplication(sigApp2);

		sigApp3 = new SignatureApplication("SV Signatur",
				"D040000017001001", true);
		sigApp3.setAliases(new String [] {"SV-Signaturschlüssel"});
		sigApp3.setMSE("84038002008903133510");
		sigApp3.setAlgorithm("ECDSA");
		sigApp3.setSignatureKey(co7);
		sigApp3.setSignatureCertificate(co8);
		sigApp3.setCACertificateChain( new CardObject[] { co9 });
		sigApp3.setKeyUsage(1);
		sigApp3.setSecureViewer(false);
		card.addApplication(sigApp3);

		// Infobox Application

		infoboxApp1=new InfoboxApplication("Certificates");
		// Several InfoboxIdentifier objects in one application share an identifier string. They
		// differ in their aliases and in the card object set on each.
		ii1=new InfoboxIdentifier("D040000017001001");
		ii1.setAliases(new String [] {"SV-Signaturzertifikat","SV-Signaturschlüssel"});
		ii1.setInfobox(co8);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001201");
		ii1.setAliases(new String [] {"Qualifiziertes-Zertifikat","Verwaltungssignatur-Zertifikat","SecureSignatureKeypair"});
		ii1.setInfobox(co2);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001301");
		ii1.setAliases(new String [] {"Gewöhnliches-Zertifikat","CertifiedKeypair"});
		ii1.setInfobox(co5);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001001");
		ii1.setAliases(new String [] {"CA-SVSig-Zertifikat"});
		ii1.setInfobox(co9);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001201");
		ii1.setAliases(new String [] {"CA-SSig-Zertifikat"});
		ii1.setInfobox(co3);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001301");
		ii1.setAliases(new String [] {"CA-GSig-Zertifikat"});
		ii1.setInfobox(co6);
		infoboxApp1.addInfoboxIdentifier(ii1);
		card.addApplication(infoboxApp1);

		ii2 = new InfoboxIdentifier("D040000017001801");
		ii2.setInfobox(co10);
		// Uses the two-argument constructor with a single identifier, the form the XML parser
		// builds for Type 2.
		card.addApplication(new InfoboxApplication(
				"IdentityLink", ii2));

		infoboxApp3=new InfoboxApplication("SV-Personendaten");
		ii3=new InfoboxIdentifier("D040000017010101");
		ii3.setAliases(new String [] {"Grunddaten"});
		ii3.setInfobox(co11);
		infoboxApp3.addInfoboxIdentifier(ii3);
		ii3=new InfoboxIdentifier("D040000017010101");
		ii3.setAliases(new String [] {"EHIC"});
		ii3.setInfobox(co12);
		infoboxApp3.addInfoboxIdentifier(ii3);
		ii3=new InfoboxIdentifier("D040000017010101");
		ii3.setAliases(new String [] {"Status"});
		ii3.setInfobox(co13);
		infoboxApp3.addInfoboxIdentifier(ii3);
		card.addApplication(infoboxApp3);

		// The key is the same string passed to the Token constructor, so an exact getToken lookup
		// finds it.
		htTokens.put("3BBD18008131FE45805102670414B10101020081053D", card);

	}

	/**
	 * oCard
	 *
	 */
	private void initOCard() {
		// Same structure as initECard, plus one Unblocking attached to protection 3 and a fourth
		// signature application with its own key, certificate and CA certificate.
		Protection p1, p2, p3;
		CardObject co1, co2, co3, co4, co5, co6, co7, co8, co9, co10, co11, co12,
				co13, co14;
		SignatureApplication sigApp1, sigApp2, sigApp3, sigApp4;
		InfoboxApplication infoboxApp1, infoboxApp3;
		InfoboxIdentifier ii1, ii2, ii3;

		// Card

		Token card = new Token(
				"3BBD18008131FE45805101670518B102020200810533",
				"oCard");

		// Carte Unblockings	
		Unblocking u1 = new Unblocking(1, 1,0x81,8,12);
		card.addUnblocking(u1);
		
		// Carte Protections
		p1 = new Protection(1, "Signatur-PIN", "Signature-PIN",
				1, 0x81, 2, 6, 12, "D040000017001201");
		card.addProtection(p1);

		p2 = new Protection(2, "Karten-PIN", "Card-PIN",
			1, 0x01, 2, 4, 12, "D040000017001301");
		card.addProtection(p2);
		p3 = new Protection(3, "Vertragspartner-PIN", "Vertragspartner-PIN",
				1, 0x81, 2, 4, 12, "D040000017021101");
		// u1 is both added to the token and attached to p3. In the XML the same link comes from an
		// Unblocking child with id 1 inside the Protection.
		p3.setUnblocking(u1);
		card.addProtection(p3);

		// Carte Objects

		co1 = new CardObject(1, "Sicherer Signaturschlüssel",
				2, "82");
		co1.setProtection(p1, 1);
		card.addCardObject(co1);

		co2 = new CardObject(2, "Qualifiziertes-Zertifikat",
				0, "C000");
		card.addCardObject(co2);

		co3 = new CardObject(3, "CA-SSig-Zertifikat",
				1, "C608");
		card.addCardObject(co3);

		co4 = new CardObject(4, "Gewöhnlicher-Signaturschlüssel",
				2, "02");
		co4.setProtection(p2, 1);
		card.addCardObject(co4);

		co5 = new CardObject(5, "Gewöhnliches-Zertifikat",
			0, "2F01");
		card.addCardObject(co5);

		co6 = new CardObject(6, "CA-GSig-Zertifikat",
				1, "2F02");
		card.addCardObject(co6);

		co7 = new CardObject(7, "SV-Signaturschlüssel",
				2, "02");
		card.addCardObject(co7);

		co8 = new CardObject(8, "SV-Signaturzertifikat",
				0, "2F01");
		card.addCardObject(co8);

		co9 = new CardObject(9, "CA-SVSig-Zertifikat",
				1, "2F02");
		card.addCardObject(co9);

		co10 = new CardObject(10, "Vertragspartner-Signaturschlüssel",
			2, "02");
		// This key is the one guarded by p3, the protection that carries the unblocking.
		co10.setProtection(p3, 1);
		card.addCardObject(co10);

		co11 = new CardObject(11, "Vertragspartner-Signaturzertifikat",
				0, "2F01");
		card.addCardObject(co11);

		co12 = new CardObject(12, "CA-VPSig-Zertifikat",
				1, "2F02");
		card.addCardObject(co12);

		co13 = new CardObject(13, "IdentityLink (Personenbindung)",
				3, "EF01");
		co13.setProtection(p2, 1);
		card.addCardObject(co13);

		co14 = new CardObject(14, "Vertragspartnerdaten Grunddaten",
				3, "EF01");
		card.addCardObject(co14);

		// Signature Application

		sigApp1 = new SignatureApplication("Sichere Signatur",
				"D040000017001201",true);
		sigApp1.setAliases(new String [] {"SecureSignatureKeypair","Sicherer-Signaturschlüssel","Verwaltungssignatur-Schlüssel"});
		sigApp1.setMSE("800114840182");
		sigApp1.setAlgorithm("ECDSA");
		sigApp1.setSignatureKey(co1);
		sigApp1.setSignatureCertificate(co2);
		sigApp1.setCACertificateChain( new CardObject[] { co3 });
		sigApp1.setKeyUsage(1);
		sigApp1.setSecureViewer(true);
		card.addApplication(sigApp1);

		sigApp2 = new SignatureApplication(
				"Gewöhnliche Signatur", "D040000017001301", true);
		sigApp2.setAliases(new String [] {"CertifiedKeypair","Gewöhnlicher-Signaturschlüssel"});
		sigApp2.setMSE("84038002008903133510");
		sigApp2.setAlgorithm("ECDSA");
		sigApp2.setSignatureKey(co4);
		sigApp2.setSignatureCertificate(co5);
		sigApp2.setCACertificateChain( new CardObject[] { co6 });
		sigApp2.setKeyUsage(3);
		sigApp2.setSecureViewer(true);
		card.addApplication(sigApp2);

		sigApp3 = new SignatureApplication("SV Signatur",
				"D040000017001001", true);
		sigApp3.setAliases(new String [] {"SV-Signaturschlüssel"});
		sigApp3.setMSE("84038002008903133510");
		sigApp3.setAlgorithm("ECDSA");
		sigApp3.setSignatureKey(co7);
		sigApp3.setSignatureCertificate(co8);
		sigApp3.setCACertificateChain( new CardObject[] { co9 });
		sigApp3.setKeyUsage(1);
		sigApp3.setSecureViewer(false);
		card.addApplication(sigApp3);

		sigApp4 = new SignatureApplication("Vertragspartner Signatur",
				"D040000017021101", true);
			sigApp4.setAliases(new String [] {"Vertragspartner-Signaturschlüssel"});
			sigApp4.setMSE("84038002008903133510");
			sigApp4.setAlgorithm("ECDSA");
			// The fourth signature application uses co10, co11 and co12, all created only in this
			// method.
			sigApp4.setSignatureKey(co10);
			sigApp4.setSignatureCertificate(co11);
			sigApp4.setCACertificateChain( new CardObject[] { co12 });
			sigApp4.setKeyUsage(3);
			sigApp4.setSecureViewer(true);
			card.addApplication(sigApp4);

		// Infobox Application

		infoboxApp1=new InfoboxApplication("Certificates");
		ii1=new InfoboxIdentifier("D040000017001001");
		ii1.setAliases(new String [] {"SV-Signaturzertifikat","SV-Signaturschlüssel"});
		ii1.setInfobox(co8);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001201");
		ii1.setAliases(new String [] {"Qualifiziertes-Zertifikat","Verwaltungssignatur-Zertifikat","SecureSignatureKeypair"});
		ii1.setInfobox(co2);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001301");
		ii1.setAliases(new String [] {"Gewöhnliches-Zertifikat","CertifiedKeypair"});
		ii1.setInfobox(co5);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017021101");
		ii1.setAliases(new String [] {"Vertragspartner-Signaturzertifikat","Vertragspartner-Signaturschlüssel"});
		ii1.setInfobox(co11);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001001");
		ii1.setAliases(new String [] {"CA-SVSig-Zertifikat"});
		ii1.setInfobox(co9);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001201");
		ii1.setAliases(new String [] {"CA-SSig-Zertifikat"});
		ii1.setInfobox(co3);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017001301");
		ii1.setAliases(new String [] {"CA-GSig-Zertifikat"});
		ii1.setInfobox(co6);
		infoboxApp1.addInfoboxIdentifier(ii1);
		ii1=new InfoboxIdentifier("D040000017021101");
		ii1.setAliases(new String [] {"CA-VPSig-Zertifikat"});
		ii1.setInfobox(co12);
		infoboxApp1.addInfoboxIdentifier(ii1);
		card.addApplication(infoboxApp1);

		ii2 = new InfoboxIdentifier("D040000017001801");
		ii2.setInfobox(co13);
		card.addApplication(new InfoboxApplication(
				"IdentityLink", ii2));

		// This application gets one identifier through addInfoboxIdentifier, not through the
		// single-identifier constructor used for IdentityLink.
		infoboxApp3=new InfoboxApplication("Vertragspartnerdaten");
		ii3=new InfoboxIdentifier("D040000017020101");
		ii3.setAliases(new String [] {"Grunddaten"});
		ii3.setInfobox(co14);
		infoboxApp3.addInfoboxIdentifier(ii3);
		card.addApplication(infoboxApp3);

		// As in initECard, the key matches the ATR given to the Token constructor.
		htTokens.put("3BBD18008131FE45805101670518B102020200810533", card);
	}

	/**
	 * Kartenkonfigurationen aus der XML Datei im Config Verzeichnis laden.
	 */
	private void init() {
		// Loading happens once per instance. A later change to profile.xml is seen only when
		// getInstance builds a new instance, which it does after a load that left the table empty.
		initFromXML();
	}

}
