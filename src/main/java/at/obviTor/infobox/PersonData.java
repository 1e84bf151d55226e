/*
 * Holds an identity-link owner's register number, given name, family name and date of birth, and
 * converts between those fields and a DOM element. The element constructor reads the four values
 * from child elements in the person-data namespace, and toElement builds a PersonData element with
 * the same structure plus an empty Type element, laid out with whitespace text nodes. Namespace
 * lookups go through a Namespaces instance and prefix lookups through a Prefixes instance. Both
 * are held in static fields that each constructor replaces, so all instances share the most
 * recently created pair.
 */
package at.obviTor.infobox;

import at.obviTor.util.Log;

import org.w3c.dom.Element;

/**
 * Class <class>PersonData</class> represents the personal data of the owner
 * of the ID-Link: XML data structure.
 *
 */
public class PersonData {
  /**
   * These are keys, not URIs: they are resolved through Namespaces.getNamespace or
   * Prefixes.getPrefix, or passed as they stand to Intermediate.createElement.
   */
  public static final                   String PROP_NAMESPACE_IL_                       = "namespace.identityLink";
  public static final                   String PROP_NAMESPACE_PD_                       = "namespace.personData";
  public static final                   String PROP_NAMESPACE_XSI_                      = "namespace.xsi";
  public static final                   String PROP_NS_PREFIX_IL_                       = "namespacePrefix.identityLink";
  public static final                   String PROP_NS_PREFIX_PD_                       = "namespacePrefix.personData";
  public static final                   String PROP_NS_PREFIX_XSI_                      = "namespacePrefix.xsi";

  /**
   * Public and unvalidated; toElement writes each value as element text, and any field the element
   * constructor did not reach before an exception stays null.
   */
  public String                            registerNumber_;  
  public String                            givenName_;
  public String                            familyName_;
  public String                            dateOfBirth_;
  //
  private static                      Namespaces namespaces                    = null;
  private static                        Prefixes prefixes                      = null;

  /**
   * Static and reassigned by every constructor, so all instances share the last Log obtained.
   */
  private static Log log;                          // Log

  /**
   * Constructs the XML data structure PersonData.
   *
   */
  public PersonData() {
    log = Log.getInstance();

    // logging
    log.write("class PersonData: Constructor: start", 2);
    //
    namespaces = new Namespaces();
    prefixes = new Prefixes();
  }

  /**
   * Constructs the XML data structure PersonData from an XML element that
   * conforms to the data model of a PersonData.
   *
   * @param identityLink The XML element containing the person data.
   */
  public PersonData(Element identityLink) {
    log = Log.getInstance();

    // Any failure is caught and logged at level 0, so the object is still built, with only the
    // fields read before the failure set.
    try {
      // logging
      log.write("class PersonData: Constructor(Element): start", 2);
      //
      namespaces = new Namespaces();
      prefixes = new Prefixes();
      //
      Element identification = Intermediate.getChildElement(identityLink,
        namespaces.getNamespace(PersonData.PROP_NAMESPACE_PD_),"Identification",1);
      // Value is read under Identification, GivenName and FamilyName under Name, and DateOfBirth
      // directly under identityLink.
      registerNumber_ = Intermediate.getChildElementText(identification,
        namespaces.getNamespace(PersonData.PROP_NAMESPACE_PD_),"Value",1);
      //
      Element name = Intermediate.getChildElement(identityLink,
        namespaces.getNamespace(PersonData.PROP_NAMESPACE_PD_),"Name",1);
      givenName_ = Intermediate.getChildElementText(name,
        namespaces.getNamespace(PersonData.PROP_NAMESPACE_PD_),"GivenName",1);
      familyName_ = Intermediate.getChildElementText(name,
        namespaces.getNamespace(PersonData.PROP_NAMESPACE_PD_),"FamilyName",1);
      // 
      dateOfBirth_ = Intermediate.getChildElementText(identityLink,
        namespaces.getNamespace(PersonData.PROP_NAMESPACE_PD_),"DateOfBirth",1);
      
      // logging
      log.write("class PersonData: Constructor(Element): end", 2);
    }
    catch (Exception ex) {
      // logging
      log.write("class PersonData: Constructor: Error at PersonData",  0);
    }
  }

  /**
   * Creates an XML Element containing the PersonData.
   * <br>
   * @param doc an XML-tree
   * @return Element, represents the XML Element containing the PersonData
   */
  public org.w3c.dom.Element toElement(org.w3c.dom.Document doc) {
    // logging
    log.write("class PersonData: toElement: start", 2);
    //
    org.w3c.dom.Element personData = Intermediate.createElement(doc, PersonData.PROP_NAMESPACE_IL_,
                                                                PersonData.PROP_NS_PREFIX_IL_,
                                                                "PersonData");
    // Sets xsi:type to pd:PhysicalPersonType; the attribute name joins the prefix from Prefixes,
    // which is "xsi" for this key, with ":type", while the "pd" in the value is written literally
    // and matches the prefix Prefixes returns for the person-data key.
    personData.setAttributeNS(namespaces.getNamespace(PersonData.PROP_NAMESPACE_XSI_),
      prefixes.getPrefix(PersonData.PROP_NS_PREFIX_XSI_)+":type","pd:PhysicalPersonType"); 
      // Whitespace text nodes lay out the output: children of PersonData are preceded by a newline
      // and four spaces, grandchildren by six, and the last node before the closing tag uses two,
      // which places PersonData itself at an indent of two.
      personData.appendChild(doc.createTextNode("\n    "));  
    org.w3c.dom.Element identification = 
      Intermediate.createElement(doc, PersonData.PROP_NAMESPACE_PD_,
                                 PersonData.PROP_NS_PREFIX_PD_,
                                 "Identification");
    personData.appendChild(identification); 
      identification.appendChild(doc.createTextNode("\n      "));  
    org.w3c.dom.Element valueE = 
      Intermediate.createElementWithText(doc,
                                         PersonData.PROP_NAMESPACE_PD_,
                                         PersonData.PROP_NS_PREFIX_PD_,
                                         "Value",
                                         registerNumber_);
    identification.appendChild(valueE);
      identification.appendChild(doc.createTextNode("\n      "));  
    // Type is emitted as an empty element, since no field supplies its content.
    org.w3c.dom.Element typeE = 
      Intermediate.createElement(doc, PersonData.PROP_NAMESPACE_PD_,
                                 PersonData.PROP_NS_PREFIX_PD_,
                                 "Type");
    identification.appendChild(typeE);
      identification.appendChild(doc.createTextNode("\n    "));  
      personData.appendChild(doc.createTextNode("\n    "));  
    org.w3c.dom.Element nameE = 
      Intermediate.createElement(doc, PersonData.PROP_NAMESPACE_PD_,
                                 PersonData.PROP_NS_PREFIX_PD_,
                                 "Name");
    personData.appendChild(nameE);
      nameE.appendChild(doc.createTextNode("\n      "));  
    org.w3c.dom.Element givenNameE = 
      Intermediate.createElementWithText(doc,
                                         PersonData.PROP_NAMESPACE_PD_,
                                         PersonData.PROP_NS_PREFIX_PD_,
                                         "GivenName",
                                         givenName_);
    nameE.appendChild(givenNameE);
      nameE.appendChild(doc.createTextNode("\n      "));  
    org.w3c.dom.Element familyNameE = 
      Intermediate.createElementWithText(doc,
                                         PersonData.PROP_NAMESPACE_PD_,
                                         PersonData.PROP_NS_PREFIX_PD_,
                                         "FamilyName",
                                         familyName_);
    nameE.appendChild(familyNameE);
      nameE.appendChild(doc.createTextNode("\n    "));  
      personData.appendChild(doc.createTextNode("\n    "));  
    // DateOfBirth is the last child, so the child order is Identification, Name, DateOfBirth, the
    // same order in which the element constructor reads them.
    org.w3c.dom.Element dateOfBirthE = 
      Intermediate.createElementWithText(doc,
                                         PersonData.PROP_NAMESPACE_PD_,
                                         PersonData.PROP_NS_PREFIX_PD_,
                                         "DateOfBirth", 
                                         dateOfBirth_);
    personData.appendChild(dateOfBirthE);
      personData.appendChild(doc.createTextNode("\n  "));  
    
    // logging
    log.write("class PersonData: toElement: end", 2);
    //
    return personData;
  }

}
