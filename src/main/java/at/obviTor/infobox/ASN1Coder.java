/*
 * Converts a compressed identity link between its DER-encoded ASN.1 form, an Intermediate object
 * and a signed XML info box. asn12Intermediate decodes DER bytes into an Intermediate and hands
 * key references to a PublicKeyResolver. intermediate2ans1 builds the same layout from an
 * Intermediate, and element2asn1 builds it directly from the XML. The layout is a SEQUENCE of
 * version, issuer template, assertion ID, issue instant, a [0]-tagged person sequence, a sequence
 * of keys, the signature BIT STRING and up to three optional context-tagged digest BIT STRINGs.
 * All methods are static and share no state.
 */
package at.obviTor.infobox;

import at.obviTor.util.Log;

import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.ixsil.util.XPathUtilsInterface;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.PublicKeyInfo;

import java.math.BigInteger;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ASN1Coder {

    public static final String PROP_ASN1_VERSION_="ASN1Version";

    /**
     * Component 0 (the version) is never read, so version_ keeps its initial -1. Each component is
     * cast to the expected ASN.1 class, so input of a different shape fails with
     * ClassCastException. Integer or string key references are turned into keys by the resolver,
     * while embedded keys are built here.
     */
    public static Intermediate asn12Intermediate(byte[] asn1, PublicKeyResolver resolver) throws Exception {
        Log.getInstance().write("class ASN1Coder: asn12Intermediate: start",2);
        Intermediate i = new Intermediate();
        SEQUENCE seq = (SEQUENCE) DerCoder.decode(asn1);
        i.issuerTemplate_ = (String) ((UTF8String) seq.getComponentAt(1)).getValue();
        i.assertionID_ = (String) ((UTF8String) seq.getComponentAt(2)).getValue();
        i.issueInstant_ = (String) ((UTF8String) seq.getComponentAt(3)).getValue();
        CON_SPEC con = (CON_SPEC) seq.getComponentAt(4);
        // Only person data tagged [0] is handled; any other tag throws below, and nothing after
        // component 4 is read.
        if (con.getAsnType().getTag() == 0) {
            // The person sequence holds four UTF8Strings in a fixed order: register number, given
            // name, family name, date of birth.
            SEQUENCE idData = (SEQUENCE) con.getValue();
            UTF8String tmpS = (UTF8String) idData.getComponentAt(0);
            i.personData_ = new PersonData();
            i.personData_.registerNumber_ =  (String) tmpS.getValue();
            tmpS =(UTF8String) idData.getComponentAt(1);
            i.personData_.givenName_ =  (String) tmpS.getValue();
            tmpS =(UTF8String) idData.getComponentAt(2);
            i.personData_.familyName_ =  (String) tmpS.getValue();
            tmpS =(UTF8String) idData.getComponentAt(3);
            i.personData_.dateOfBirth_ =  (String) tmpS.getValue();
            SEQUENCE seq2 = (SEQUENCE) seq.getComponentAt(5);
            // publicKeys_ gets one entry per key component, in the same order. intermediate2ans1
            // later pairs keys with perKeyAlgorithms by this index.
            for (int k = 0; k < seq2.countComponents(); k++) {
                con = (CON_SPEC) seq2.getComponentAt(k);
                // The BigInteger is narrowed with intValue, so a reference outside the int range
                // wraps around.
                if (con.getAsnType().getTag() == 0) { // number 0..
                    INTEGER tmpInt = (INTEGER) con.getValue();
                    i.publicKeys_.add(resolver.resolve(((BigInteger) tmpInt.getValue()).intValue()));
                } else if (con.getAsnType().getTag() == 1) { // UTF-8 String
                    UTF8String tmpStr = (UTF8String) con.getValue();
                    i.publicKeys_.add(resolver.resolve((String) tmpStr.getValue()));
                } else {
                    // Every tag other than 0 or 1 is read as an embedded key. It is a sequence
                    // whose first component is an algorithm sequence, and that sequence's first
                    // component is the OID. The whole sequence goes to the key constructor.
                    SEQUENCE tmp = (SEQUENCE) (con.getValue());
                    ObjectID algId = (ObjectID) (((SEQUENCE) tmp.getComponentAt(0)).getComponentAt(0));
                    if (ObjectID.getObjectID("1.2.840.113549.1.1.1").equals(algId)) { // rsa
                        PublicKey pk = new PublicKey();
                        pk.publicKey_ = new RSAPublicKey(tmp);
                        i.publicKeys_.add(pk);
                    } else if (ObjectID.getObjectID("1.2.840.10040.4.1").equals(algId)) { // dsa
                        PublicKey pk = new PublicKey();
                        pk.publicKey_ = new DSAPublicKey(tmp);
                        i.publicKeys_.add(pk);
                    } else if (ObjectID.getObjectID("1.2.840.10045.2.1").equals(algId)) { // ec
                        PublicKey pk = new PublicKey();
                        pk.publicKey_ = new ECPublicKey(tmp);
                        i.publicKeys_.add(pk);
                    } else {
                        // An unsupported algorithm is logged at level 0 and thrown, and the partly
                        // filled Intermediate is dropped.
                        Log.getInstance().write("class ASN1Coder: asn12Intermediate: SubjectKeyInfo for "+algId.toString()+" not implemented.", 0);
                        throw new Exception("SubjectKeyInfo for "+algId.toString()+" not implemented.");
                    }
                }
            }
            // Component 6 is required and holds the raw signature bytes.
            BIT_STRING tmpBitStr = (BIT_STRING) seq.getComponentAt(6);
            i.signatureValue_ = (byte[]) tmpBitStr.getValue();
            // Components 7 to 9 are optional digests told apart by their tag. [0] is the reference
            // digest, [1] the reference-manifest digest, and any other tag the manifest-reference
            // digest. For example, ten components tagged [0], [1], [2] fill all three fields,
            // while eight components with component 7 tagged [2] fill only manifestRefDigest_.
            if (seq.countComponents() >= 8) {
                  con = (CON_SPEC) seq.getComponentAt(7);
                  // The value is cast to BIT_STRING before the tag is checked, so every optional
                  // component must wrap a BIT STRING.
                  tmpBitStr = (BIT_STRING) con.getValue();
                  if (con.getAsnType().getTag() == 0) {
                      i.referenceDigest_ = (byte[])tmpBitStr.getValue();
                      // After a [0] digest, component 8 is either [1] or already the
                      // manifest-reference digest.
                      if (seq.countComponents() >= 9){
                          con = (CON_SPEC) seq.getComponentAt(8);
                          tmpBitStr = (BIT_STRING) con.getValue();
                          if (con.getAsnType().getTag() == 1) {
                              i.ref2ManifestDigest_ =(byte[]) tmpBitStr.getValue();
                          }else{
                              i.manifestRefDigest_ = (byte[]) tmpBitStr.getValue();
                          }
                          // A tenth component is taken as the manifest-reference digest whatever
                          // its tag.
                          if (seq.countComponents() >= 10){
                              con = (CON_SPEC) seq.getComponentAt(9);
                              tmpBitStr = (BIT_STRING) con.getValue();
                              i.manifestRefDigest_ = (byte[]) tmpBitStr.getValue();
                          }
                      }
                  } else if (con.getAsnType().getTag() == 1) {
                      // Without a reference digest, component 8 (if present) is taken as the
                      // manifest-reference digest regardless of its tag, and later components are
                      // not read.
                      i.ref2ManifestDigest_ = (byte[])tmpBitStr.getValue();
                      if (seq.countComponents() >= 9){
                          con = (CON_SPEC) seq.getComponentAt(8);
                          tmpBitStr = (BIT_STRING) con.getValue();
                          i.manifestRefDigest_ = (byte[])tmpBitStr.getValue();
                      }
                  } else {
                      i.manifestRefDigest_ = (byte[])tmpBitStr.getValue();
                  }
            }
        } else { // CorporationName_;
            Log.getInstance().write("class ASN1Coder: asn12Intermediate: CorporateBodyData not implemented",0);
            throw new Exception("CorporateBodyData not implemented.");
        }
        return i;
    }

    /**
     * Builds the DER bytes straight from the XML instead of from an Intermediate. The assertion
     * attributes, person data, signature value and three digest values come from the DOM, and the
     * issuer template is a fixed constant. A missing Assertion, SignatureValue or DigestValue
     * element ends in a NullPointerException at the dereferences below.
     */
    public static byte[] element2asn1(Element infoBox, Vector perKeyAlgorithms)
        throws Exception
    {

       Log.getInstance().write("class ASN1Coder: element2asn1: start",2);
       at.obviTor.infobox.Namespaces nss = new at.obviTor.infobox.Namespaces();
       at.obviTor.infobox.Prefixes  prefs = new at.obviTor.infobox.Prefixes();

        int version = -1;
        String issuerTemplate = null;
        String assertionID = null;
        String issueInstant = null;
        PersonData pd = null;
        Vector txtKeys = new Vector();
        byte[] signatureValue = null;
        byte[] referenceDigest = null;
        byte[] ref2ManifestDigest = null;
        byte[] manifestRefDigest = null;

            XPathUtilsInterface xpath = XPathUtilsInterface.getInstance();
            String filter = "//saml:Assertion";
            String ns = "saml urn:oasis:names:tc:SAML:1.0:assertion";
            // The context binds the prefix saml to the SAML 1.0 assertion namespace. selectElement
            // then returns the first Assertion anywhere under infoBox.
            xpath.setupContext(filter, infoBox, ns, null);
            Element el2 = xpath.selectElement(infoBox);
            issuerTemplate = new String("http://www.a-trust.at/zmr/persb100.xsl");
            assertionID = el2.getAttribute("AssertionID");
            issueInstant = el2.getAttribute("IssueInstant");

            // Index 1 selects the first Person in document order among all descendants, not just
            // direct children.
            Element pers = Intermediate.getChildElement(infoBox, nss.getNamespace("namespace.personData"), "Person", 1);
            pd = new PersonData(pers);

            signatureValue = Util.Base64Decode(Intermediate.getChildElementText(infoBox,nss.getNamespace("namespace.xmldsig"), "SignatureValue", 1).getBytes());
            // The lookup uses a literal qualified name, so it only matches elements written with
            // the dsig prefix. The first three matches in document order become the reference,
            // reference-manifest and manifest-reference digests.
            NodeList el = infoBox.getElementsByTagName("dsig:DigestValue");
            referenceDigest = Util.Base64Decode((((Element)el.item(0)).getFirstChild()).getNodeValue().getBytes());
            ref2ManifestDigest = Util.Base64Decode((((Element)el.item(1)).getFirstChild()).getNodeValue().getBytes());
            manifestRefDigest = Util.Base64Decode((((Element)el.item(2)).getFirstChild()).getNodeValue().getBytes());

        // Components are added in the order asn12Intermediate reads them, so the result decodes
        // there.
        SEQUENCE asn1 = new SEQUENCE();
        // Version
        INTEGER v = new INTEGER(1);
        asn1.addComponent(v);
        // IssuerTemplate
        UTF8String uftstr = new UTF8String(issuerTemplate);
        asn1.addComponent(uftstr);
        // AssertionID
        uftstr = new UTF8String(assertionID);
        asn1.addComponent(uftstr);
        // IssueInstant
        uftstr = new UTF8String(issueInstant);
        asn1.addComponent(uftstr);
        //Person
        SEQUENCE persSeq = new SEQUENCE();
        uftstr = new UTF8String(pd.registerNumber_);
        persSeq.addComponent(uftstr);
        uftstr = new UTF8String(pd.givenName_);
        persSeq.addComponent(uftstr);
        uftstr = new UTF8String(pd.familyName_);
        persSeq.addComponent(uftstr);
        uftstr = new UTF8String(pd.dateOfBirth_);
        persSeq.addComponent(uftstr);
        CON_SPEC csp = new CON_SPEC(0, persSeq);
        asn1.addComponent(csp);
        //PublicKey
        // fixed key references 0 and 1
        INTEGER intKey = new INTEGER(0);
        // Both key entries are [0]-tagged integers, which asn12Intermediate hands to
        // resolver.resolve(int) as 0 and 1.
        csp = new CON_SPEC(0, intKey);
        SEQUENCE subSeq = new SEQUENCE();
        subSeq.addComponent(csp);
        intKey = new INTEGER(1);
        subSeq.addComponent(new CON_SPEC(0, intKey));
        asn1.addComponent(subSeq);

        // SignatureValue
        BIT_STRING bitStr = new BIT_STRING(signatureValue);
        asn1.addComponent(bitStr);

        // ReferenceDigest
        if (referenceDigest != null){
          // The tags [0], [1] and [2] let the decoder tell the digests apart when some are absent.
          bitStr = new BIT_STRING(referenceDigest);
          asn1.addComponent(new CON_SPEC(0, bitStr));
        }

        // ReferenceManifestDigest
        if (ref2ManifestDigest != null){
          bitStr = new BIT_STRING(ref2ManifestDigest);
          asn1.addComponent(new CON_SPEC(1, bitStr));
        }

        if (manifestRefDigest != null){
          bitStr = new BIT_STRING(manifestRefDigest);
          asn1.addComponent(new CON_SPEC(2, bitStr));
        }

        return DerCoder.encode(asn1);


    }

    /**
     * perKeyAlgorithms needs at least publicKeys_.size() entries, because entry k decides how key
     * k is written. An Integer becomes a [0] reference, a String becomes a [1] reference, and
     * anything else embeds key k itself with tag [2].
     */
    public static byte[] intermediate2ans1(Intermediate i, Vector perKeyAlgorithms)
            throws Exception {
        Log.getInstance().write("class ASN1Coder: intermediate2asn1: start",2);
        SEQUENCE asn1 = new SEQUENCE();
        // Version
        INTEGER v = new INTEGER(1);
        asn1.addComponent(v);
        // IssuerTemplate
        UTF8String uftstr = new UTF8String(i.issuerTemplate_);
        asn1.addComponent(uftstr);
        // AssertionID
        uftstr = new UTF8String(i.assertionID_);
        asn1.addComponent(uftstr);
        // IssueInstant
        uftstr = new UTF8String(i.issueInstant_);
        asn1.addComponent(uftstr);
        //Person
        SEQUENCE pers = new SEQUENCE();
        uftstr = new UTF8String(i.personData_.registerNumber_);
        pers.addComponent(uftstr);
        uftstr = new UTF8String(i.personData_.givenName_);
        pers.addComponent(uftstr);
        uftstr = new UTF8String(i.personData_.familyName_);
        pers.addComponent(uftstr);
        uftstr = new UTF8String(i.personData_.dateOfBirth_);
        pers.addComponent(uftstr);
        CON_SPEC csp = new CON_SPEC(0, pers);
        asn1.addComponent(csp);
        //PublicKey
        SEQUENCE pks = new SEQUENCE();
        // For reference entries only perKeyAlgorithms is read, so the key object at index k does
        // not affect the output.
        for (int k = 0; k < i.publicKeys_.size(); k++) {
            if (perKeyAlgorithms.get(k) instanceof Integer) {
                INTEGER intKey = new INTEGER(((Integer) perKeyAlgorithms.get(k)).intValue());
                pks.addComponent(new CON_SPEC(0, intKey));
            } else if (perKeyAlgorithms.get(k) instanceof String) {
                UTF8String txtKey = new UTF8String((String) perKeyAlgorithms.get(k));
                 pks.addComponent(new CON_SPEC(1, txtKey));
            } else {
                // An embedded key must be a PublicKeyInfo. Its ASN.1 sequence is what the
                // decoder's branch for tags other than 0 and 1 expects.
                PublicKey pk = (PublicKey) i.publicKeys_.get(k);
                if (pk.publicKey_ instanceof PublicKeyInfo) {
                    SEQUENCE tmp = (SEQUENCE) ((PublicKeyInfo) pk.publicKey_).
                                           toASN1Object();
                    pks.addComponent(new CON_SPEC(2, tmp));
                } else {
                    // Any other key class is logged at level 0 and ends encoding with an
                    // exception.
                    Log.getInstance().write("class ASN1Coder: intermediate2ans1: Key \""+pk.publicKey_.getClass().getName()+"\" not implemented.",0);
                    throw new Exception("Key \"" + pk.publicKey_.getClass().getName() + "\" not implemented.");
                }
            }
        }
        asn1.addComponent(pks);
        // SignatureValue
        BIT_STRING bitStr = new BIT_STRING(i.signatureValue_);
        asn1.addComponent(bitStr);
        // ReferenceDigest
        if (i.referenceDigest_ != null){
           // Each digest is written only when set, using the tag that asn12Intermediate maps back
           // to the same field.
           bitStr = new BIT_STRING(i.referenceDigest_);
           asn1.addComponent(new CON_SPEC(0, bitStr));
        }
        // ReferenceManifestDigest
        if (i.ref2ManifestDigest_ != null){
          bitStr = new BIT_STRING(i.ref2ManifestDigest_);
          asn1.addComponent(new CON_SPEC(1, bitStr));
        }
        // ManifestRefDigest
        if (i.manifestRefDigest_ != null){
          bitStr = new BIT_STRING(i.manifestRefDigest_);
          asn1.addComponent(new CON_SPEC(2, bitStr));
        }
        return DerCoder.encode(asn1);
    }


}
