/*
 * Builds six XML Schema documents as Java strings, one per static method, by appending fixed
 * literal pieces to a local String and returning it. No method takes input, and no state is shared
 * between calls. Four schemas describe request and response messages for successive namespaces,
 * one covers the XML signature namespace and one the xml: attributes. getSL11Schema() uses types
 * under the sl10: and dsig: prefixes, and getSL10Schema() and getSL12Schema() use dsig: types and
 * xml:space, so a validator compiling them must also resolve the imported documents. No piece
 * contains a newline character, so each returned document is a single line, and parser errors
 * report positions by column.
 */
package at.obviTor.secsign.request;

/**
 * Returns XML Schema documents as strings. The schemas import one another by the locations '/XMLDSIG.xsd', '/SL10.xsd'
 * and '/XMLBASE.xsd', which match getXMLDSIGSchema(), getSL10Schema() and getXMLBase() by name.
 * getSLSchema() imports nothing and stands alone.
 */
public class InlineSchemas {

	// ========================================================================
	public static String getSLSchema() {
		// The local String starts empty on every call, and each += builds a new String from the
		// text so far, so each call returns a freshly concatenated immutable value and nothing is
		// cached between calls.
		String SL = "";

		// The XML declaration has to be the very first characters of the document, because a
		// parser rejects a declaration that follows any other text; nothing may be appended before
		// this piece.
		SL += "<?xml version='1.0' encoding='UTF-8'?>";
		// Attribute values use single quotes so the markup fits inside Java double-quoted literals
		// without escaping. Unprefixed type names such as BoxIdentifierType resolve through the
		// default namespace declared here to this schema's own target namespace, while built-in
		// types need the xsd: prefix. With elementFormDefault='qualified', local elements such as
		// KeyboxIdentifier belong to the target namespace, while attributes such as Version stay
		// unprefixed.
		SL += "<xsd:schema targetNamespace='http://www.buergerkarte.at/specifications/security-layer/current#' " +
			"xmlns='http://www.buergerkarte.at/specifications/security-layer/current#' " +
			"xmlns:xsd='http://www.w3.org/2001/XMLSchema' " +
			"elementFormDefault='qualified' " +
			"attributeFormDefault='unqualified' version='current'>";
		// The request holds exactly one KeyboxIdentifier followed by exactly one DataObjectInfos,
		// in that order, because neither declares minOccurs or maxOccurs and both default to 1;
		// the Version attribute must be present or validation fails.
		SL += "<xsd:element name='CreateXMLSignatureRequest'>";
		SL += "<xsd:complexType>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='KeyboxIdentifier' type='BoxIdentifierType'/>";
		SL += "<xsd:element name='DataObjectInfos' type='DataObjectInfosType_XML'/>";
		SL += "</xsd:sequence>";
		SL += "<xsd:attribute name='Version' type='xsd:string' use='required'/>";
		SL += "</xsd:complexType>";
		SL += "</xsd:element>";
		// Same shape as the XML request above; only the type of DataObjectInfos differs, pointing
		// at the CMS variants declared further down.
		SL += "<xsd:element name='CreateCMSSignatureRequest'>";
		SL += "<xsd:complexType>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='KeyboxIdentifier' type='BoxIdentifierType'/>";
		SL += "<xsd:element name='DataObjectInfos' type='DataObjectInfosType_CMS'/>";
		SL += "</xsd:sequence>";
		SL += "<xsd:attribute name='Version' type='xsd:string' use='required'/>";
		SL += "</xsd:complexType>";
		SL += "</xsd:element>";
		// After DateTime, exactly one element of any namespace is required, and
		// processContents='lax' validates it only when a declaration for it is known. The optional
		// DataObjects comes after that wildcard, so an instance that carries DataObjects still
		// needs some other element between it and DateTime.
		SL += "<xsd:element name='VerifyXMLSignatureRequest'>";
		SL += "<xsd:complexType>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='DateTime' type='xsd:dateTime'/>";
		SL += "<xsd:any namespace='##any' processContents='lax'/>";
		SL += "<xsd:element name='DataObjects' type='DataObjectsType' minOccurs='0'/>";
		SL += "</xsd:sequence>";
		SL += "<xsd:attribute name='Version' type='xsd:string' use='required'/>";
		SL += "</xsd:complexType>";
		SL += "</xsd:element>";
		// DateTime and CMSSignature are required here and DataObject is optional; CMSSignature is
		// base64Binary, so surrounding whitespace is collapsed and text that is not valid base64
		// fails validation.
		SL += "<xsd:element name='VerifyCMSSignatureRequest'>";
		SL += "<xsd:complexType>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='DateTime' type='xsd:dateTime'/>";
		SL += "<xsd:element name='CMSSignature' type='xsd:base64Binary'/>";
		SL += "<xsd:element name='DataObject' type='DataObjectType' minOccurs='0'/>";
		SL += "</xsd:sequence>";
		SL += "<xsd:attribute name='Version' type='xsd:string' use='required'/>";
		SL += "</xsd:complexType>";
		SL += "</xsd:element>";
		// Declared without a type, so the element takes xsd:anyType and accepts any attributes and
		// content.
		SL += "<xsd:element name='GetPropertiesRequest'/>";
		// DataObjectInfos carries a single DataObjectInfo because the child has no maxOccurs.
		// Structure must match one of the two listed strings exactly: enumeration matching is
		// case-sensitive, so 'Detached' fails while 'detached' passes.
		SL += "<xsd:complexType name='DataObjectInfosType_XML'>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='DataObjectInfo' type='DataObjectInfoType_XML'/>";
		SL += "</xsd:sequence>";
		SL += "<xsd:attribute name='Structure' use='required'>";
		SL += "<xsd:simpleType>";
		SL += "<xsd:restriction base='xsd:string'>";
		SL += "<xsd:enumeration value='detached'/>";
		SL += "<xsd:enumeration value='enveloping'/>";
		SL += "</xsd:restriction>";
		SL += "</xsd:simpleType>";
		SL += "</xsd:attribute>";
		SL += "</xsd:complexType>";
		// Mirrors the XML variant above, differing only in the type of its single DataObjectInfo
		// child; the Structure attribute carries the same two allowed values.
		SL += "<xsd:complexType name='DataObjectInfosType_CMS'>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='DataObjectInfo' type='DataObjectInfoType_CMS'/>";
		SL += "</xsd:sequence>";
		SL += "<xsd:attribute name='Structure' use='required'>";
		SL += "<xsd:simpleType>";
		SL += "<xsd:restriction base='xsd:string'>";
		SL += "<xsd:enumeration value='detached'/>";
		SL += "<xsd:enumeration value='enveloping'/>";
		SL += "</xsd:restriction>";
		SL += "</xsd:simpleType>";
		SL += "</xsd:attribute>";
		SL += "</xsd:complexType>";
		// DataObject is nillable, so it may be sent as an empty element marked xsi:nil='true'.
		// InputDataMetaInfo is required and TransformsInfo optional, and any number of Supplement
		// elements may follow, each wrapping exactly one more DataObject.
		SL += "<xsd:complexType name='DataObjectInfoType_XML'>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='DataObject' type='DataObjectType' nillable='true'/>";
		SL += "<xsd:element name='InputDataMetaInfo' type='MetaInfoType'>";
		SL += "<xsd:annotation>";
		SL += "<xsd:documentation>Format of DataObject - data</xsd:documentation>";
		SL += "</xsd:annotation>";
		SL += "</xsd:element>";
		SL += "<xsd:element name='TransformsInfo' type='TransformsInfoType' minOccurs='0'>";
		SL += "<xsd:annotation>";
		SL += "<xsd:documentation>One or more possibilities to transform the referenced data. A single TransformsInfo element contains the information for the whole chain of transformations</xsd:documentation>";
		SL += "</xsd:annotation>";
		SL += "</xsd:element>";
		SL += "<xsd:element name='Supplement' minOccurs='0' maxOccurs='unbounded'>";
		SL += "<xsd:complexType>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='DataObject' type='DataObjectType' nillable='true'/>";
		SL += "</xsd:sequence>";
		SL += "</xsd:complexType>";
		SL += "</xsd:element>";
		SL += "</xsd:sequence>";
		SL += "</xsd:complexType>";
		// Compared with the XML variant, the CMS info type ends after InputDataMetaInfo, so a
		// TransformsInfo or Supplement child makes a CMS request invalid.
		SL += "<xsd:complexType name='DataObjectInfoType_CMS'>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='DataObject' type='DataObjectType' nillable='true'/>";
		SL += "<xsd:element name='InputDataMetaInfo' type='MetaInfoType'>";
		SL += "<xsd:annotation>";
		SL += "<xsd:documentation>Format of DataObject - data</xsd:documentation>";
		SL += "</xsd:annotation>";
		SL += "</xsd:element>";
		SL += "</xsd:sequence>";
		SL += "</xsd:complexType>";
		// At least one DataObject is required inside, because maxOccurs='unbounded' leaves
		// minOccurs at 1, and any of them may be nil.
		SL += "<xsd:complexType name='DataObjectsType'>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='DataObject' type='DataObjectType' nillable='true' maxOccurs='unbounded'/>";
		SL += "</xsd:sequence>";
		SL += "</xsd:complexType>";
		// simpleContent over base64Binary makes the element's text the encoded data, with an
		// optional anyURI Reference as its only attribute; an empty DataObject is also valid,
		// since the empty string is valid base64.
		SL += "<xsd:complexType name='DataObjectType'>";
		SL += "<xsd:simpleContent>";
		SL += "<xsd:extension base='xsd:base64Binary'>";
		SL += "<xsd:attribute name='Reference' type='xsd:anyURI' use='optional'/>";
		SL += "</xsd:extension>";
		SL += "</xsd:simpleContent>";
		SL += "</xsd:complexType>";
		// MetaInfoType accepts exactly one MimeType child, typed as a plain string; unlike the
		// later schemas, it has no Description and no extension wildcard.
		SL += "<xsd:complexType name='MetaInfoType'>";
		SL += "<xsd:sequence>";
		SL += "<xsd:element name='MimeType' type='xsd:string'/>";
		SL += "</xsd:sequence>";
		SL += "</xsd:complexType>";
		// Because the wildcard is required and matches any element, a valid TransformsInfo has at
		// least two children: first one element of any name, then FinalDataMetaInfo.
		SL += "<xsd:complexType name='TransformsInfoType'>";
		SL += "<xsd:sequence>";
		SL += "<xsd:any namespace='##any' processContents='lax'/>";
		SL += "<xsd:element name='FinalDataMetaInfo' type='MetaInfoType'>";
		SL += "<xsd:annotation>";
		SL += "<xsd:documentation>Meta information about the data that is actually used for digest compuation. Can be used by the secure viewer</xsd:documentation>";
		SL += "</xsd:annotation>";
		SL += "</xsd:element>";
		SL += "</xsd:sequence>";
		SL += "</xsd:complexType>";
		// TransformInfoType holds exactly one element from any namespace, validated laxly.
		SL += "<xsd:complexType name='TransformInfoType'>";
		SL += "<xsd:sequence>";
		SL += "<xsd:any namespace='##any' processContents='lax'/>";
		SL += "</xsd:sequence>";
		SL += "</xsd:complexType>";
		// Based on xsd:string rather than xsd:token, so leading, trailing and repeated spaces in a
		// box identifier are kept as written; the other schemas base this type on token, which
		// collapses them.
		SL += "<xsd:simpleType name='BoxIdentifierType'>";
		SL += "<xsd:annotation>";
		SL += "<xsd:documentation>Identifier for a Keybox or an Infobox</xsd:documentation>";
		SL += "</xsd:annotation>";
		SL += "<xsd:restriction base='xsd:string'/>";
		SL += "</xsd:simpleType>";
		// Closing the root element ends the document; anything appended after it other than
		// comments, processing instructions or whitespace makes the string ill-formed.
		SL += "</xsd:schema>";
		return SL;
	}
	// ========================================================================
	public static String getSL11Schema() {
		// Builds a schema whose message types reuse many types from the sl10 namespace and XML
		// signature types from the dsig namespace, so it compiles only together with those
		// imported schemas.
		String SL11 = "";

		SL11 += "<?xml version='1.0' encoding='UTF-8'?>";
		// The trailing spaces at the end of each literal separate the attributes once the pieces
		// are joined; removing one would glue two attributes together and make the document
		// ill-formed. The sl10 and dsig prefixes declared here are the ones every prefixed type
		// reference below depends on.
		SL11 +=  "<xsd:schema targetNamespace='http://www.buergerkarte.at/namespaces/securitylayer/20020831#'  "+ 
				"xmlns:dsig='http://www.w3.org/2000/09/xmldsig#' "+
				"xmlns:xsd='http://www.w3.org/2001/XMLSchema' "+
				"xmlns='http://www.buergerkarte.at/namespaces/securitylayer/20020831#' "+
				"xmlns:sl10='http://www.buergerkarte.at/namespaces/securitylayer/20020225#' "+
				"elementFormDefault='qualified' "+
				"attributeFormDefault='unqualified' version='1.1.0'>";
		// The namespace attribute of each import must equal the targetNamespace of the document
		// found at its schemaLocation; for '/XMLDSIG.xsd' that is the namespace declared in
		// getXMLDSIGSchema(), and a mismatch makes the import fail.
		SL11 += "<xsd:import namespace='http://www.w3.org/2000/09/xmldsig#' schemaLocation='/XMLDSIG.xsd'/>";
		SL11 += "<xsd:import namespace='http://www.buergerkarte.at/namespaces/securitylayer/20020225#' schemaLocation='/SL10.xsd'/>";
		// Here DataObjectInfo may repeat, at least once, and an optional SignatureInfo may follow
		// the last one; KeyboxIdentifier and DataObjectInfo take their types from the sl10 schema.
		SL11 += "<xsd:element name='CreateXMLSignatureRequest' type='CreateXMLSignatureRequestType'/>";
		SL11 += "<xsd:complexType name='CreateXMLSignatureRequestType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='KeyboxIdentifier' type='sl10:BoxIdentifierType'/>";
		SL11 += "<xsd:element name='DataObjectInfo' type='sl10:DataObjectInfoType' maxOccurs='unbounded'/>";
		SL11 += "<xsd:element name='SignatureInfo' type='SignatureInfoCreationType' minOccurs='0'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:complexType>";
		// SignatureLocation combines token text with a required Index attribute of type
		// nonNegativeInteger, so Index='0' is accepted and Index='-1' fails. Supplement elements
		// of the sl10 association type may follow in any number.
		SL11 += "<xsd:complexType name='SignatureInfoCreationType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='SignatureEnvironment' type='sl10:ContentOptionalRefType'/>";
		SL11 += "<xsd:element name='SignatureLocation'>";
		SL11 += "<xsd:complexType>";
		SL11 += "<xsd:simpleContent>";
		SL11 += "<xsd:extension base='xsd:token'>";
		SL11 += "<xsd:attribute name='Index' type='xsd:nonNegativeInteger' use='required'/>";
		SL11 += "</xsd:extension>";
		SL11 += "</xsd:simpleContent>";
		SL11 += "</xsd:complexType>";
		SL11 += "</xsd:element>";
		SL11 += "<xsd:element name='Supplement' type='sl10:XMLDataObjectAssociationType' minOccurs='0' maxOccurs='unbounded'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:complexType>";
		// The response body is one element of any namespace, validated laxly, instead of the fixed
		// dsig:Signature that getSL10Schema() requires for this response.
		SL11 += "<xsd:element name='CreateXMLSignatureResponse' type='CreateXMLSignatureResponseType'/>";
		SL11 += "<xsd:complexType name='CreateXMLSignatureResponseType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:any namespace='##any' processContents='lax'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:complexType>";
		// DateTime is optional here. Signatories defaults to '1', so a schema-aware parser treats
		// a request without the attribute as if Signatories='1' had been written.
		SL11 += "<xsd:element name='VerifyCMSSignatureRequest' type='VerifyCMSSignatureRequestType'/>";
		SL11 += "<xsd:complexType name='VerifyCMSSignatureRequestType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='DateTime' type='xsd:dateTime' minOccurs='0'/>";
		SL11 += "<xsd:element name='CMSSignature' type='xsd:base64Binary'/>";
		SL11 += "<xsd:element name='DataObject' type='sl10:CMSDataObjectOptionalMetaType' minOccurs='0'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "<xsd:attribute name='Signatories' type='SignatoriesType' use='optional' default='1'/>";
		SL11 += "</xsd:complexType>";
		// SignatoriesType is a union of the literal 'all' and a whitespace-separated list of
		// positive integers. Members named in memberTypes are tried before the inline list, so
		// 'all' matches the enumeration and '1 3' matches the list, while '0' or 'all 2' match
		// neither and fail. Both simple types are appended in one statement; their place in the
		// document does not matter, since global definitions may be referenced before they appear.
		SL11 +="<xsd:simpleType name='SignatoriesType'>"+ 
				"<xsd:union memberTypes='AllSignatoriesType'>"+
				"<xsd:simpleType>"+
				"<xsd:list itemType='xsd:positiveInteger'/>"+
				"</xsd:simpleType>"+
				"</xsd:union>"+
				"</xsd:simpleType>"+
				"<xsd:simpleType name='AllSignatoriesType'>"+
				"<xsd:restriction base='xsd:string'>"+
				"<xsd:enumeration value='all'/>"+
				"</xsd:restriction>"+
				"</xsd:simpleType>";
		// The inner sequence has maxOccurs='unbounded', so the three children repeat as a group in
		// fixed order: two groups give SignerInfo, SignatureCheck, CertificateCheck, SignerInfo,
		// SignatureCheck, CertificateCheck. A CertificateCheck placed before its SignatureCheck
		// fails.
		SL11 += "<xsd:element name='VerifyCMSSignatureResponse' type='VerifyCMSSignatureResponseType'/>";
		SL11 += "<xsd:complexType name='VerifyCMSSignatureResponseType'>";
		SL11 += "<xsd:sequence maxOccurs='unbounded'>";
		SL11 += "<xsd:element name='SignerInfo' type='dsig:KeyInfoType'/>";
		SL11 += "<xsd:element name='SignatureCheck' type='sl10:CheckResultType'/>";
		SL11 += "<xsd:element name='CertificateCheck' type='sl10:CheckResultType'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:complexType>";
		// Declared without a type, so it takes xsd:anyType and accepts any content.
		SL11 += "<xsd:element name='QualifiedCertificate'/>";
		// Silent and Details are optional booleans defaulting to false; SignatureInfo is
		// mandatory, and any number of Supplement elements of the sl10 association type may
		// follow.
		SL11 += "<xsd:element name='VerifyXMLSignatureRequest' type='VerifyXMLSignatureRequestType'/>";
		SL11 += "<xsd:complexType name='VerifyXMLSignatureRequestType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='DateTime' type='xsd:dateTime' minOccurs='0'/>";
		SL11 += "<xsd:element name='SignatureInfo' type='SignatureInfoVerificationType'/>";
		SL11 += "<xsd:element name='Supplement' type='sl10:XMLDataObjectAssociationType' minOccurs='0' maxOccurs='unbounded'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "<xsd:attribute name='Silent' type='xsd:boolean' use='optional' default='false'/>";
		SL11 += "<xsd:attribute name='Details' type='xsd:boolean' use='optional' default='false'/>";
		SL11 += "</xsd:complexType>";
		// Here SignatureLocation is plain token text with no Index attribute, unlike the creation
		// variant above.
		SL11 += "<xsd:complexType name='SignatureInfoVerificationType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='SignatureEnvironment' type='sl10:ContentOptionalRefType'/>";
		SL11 += "<xsd:element name='SignatureLocation' type='xsd:token'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:complexType>";
		// Four results are required in this order, with zero or more XMLDSIGManifestCheck elements
		// placed between SignatureManifestCheck and CertificateCheck.
		SL11 += "<xsd:element name='VerifyXMLSignatureResponse' type='VerifyXMLSignatureResponseType'/>";
		SL11 += "<xsd:complexType name='VerifyXMLSignatureResponseType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='SignerInfo' type='dsig:KeyInfoType'/>";
		SL11 += "<xsd:element name='SignatureCheck' type='ReferencesCheckResultType'/>";
		SL11 += "<xsd:element name='SignatureManifestCheck' type='ReferencesCheckResultType'/>";
		SL11 += "<xsd:element name='XMLDSIGManifestCheck' type='ManifestRefsCheckResultType' minOccurs='0' maxOccurs='unbounded'/>";
		SL11 += "<xsd:element name='CertificateCheck' type='sl10:CheckResultType'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:complexType>";
		// This restriction of sl10:CheckResultType restates the base content model and narrows
		// Info to ReferencesCheckResultInfoType. For the derivation to be accepted, each particle
		// here has to be a valid narrowing of the matching base particle.
		SL11 += "<xsd:complexType name='ReferencesCheckResultType'>";
		SL11 += "<xsd:complexContent>";
		SL11 += "<xsd:restriction base='sl10:CheckResultType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='Code' type='xsd:nonNegativeInteger'/>";
		SL11 += "<xsd:element name='Info' type='ReferencesCheckResultInfoType' minOccurs='0'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:restriction>";
		SL11 += "</xsd:complexContent>";
		SL11 += "</xsd:complexType>";
		// Restricts the mixed sl10:AnyChildrenType, so both the type and its complexContent carry
		// mixed='true' and text may sit between children. Elements from other namespaces come
		// first, then any number of FailedReference values; positiveInteger accepts 1 or 2 but
		// rejects 0.
		SL11 += "<xsd:complexType name='ReferencesCheckResultInfoType' mixed='true'>";
		SL11 += "<xsd:complexContent mixed='true'>";
		SL11 += "<xsd:restriction base='sl10:AnyChildrenType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:any namespace='##other' processContents='lax' minOccurs='0' maxOccurs='unbounded'/>";
		SL11 += "<xsd:element name='FailedReference' type='xsd:positiveInteger' minOccurs='0' maxOccurs='unbounded'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:restriction>";
		SL11 += "</xsd:complexContent>";
		SL11 += "</xsd:complexType>";
		// Unlike ReferencesCheckResultType, Info is mandatory here, so a manifest check result
		// carrying only Code fails validation.
		SL11 += "<xsd:complexType name='ManifestRefsCheckResultType'>";
		SL11 += "<xsd:complexContent>";
		SL11 += "<xsd:restriction base='sl10:CheckResultType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='Code' type='xsd:nonNegativeInteger'/>";
		SL11 += "<xsd:element name='Info' type='ManifestRefsCheckResultInfoType'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:restriction>";
		SL11 += "</xsd:complexContent>";
		SL11 += "</xsd:complexType>";
		// Extension appends its sequence after the base content, so ReferringSigReference must
		// follow any elements from other namespaces and any FailedReference values.
		// getSL12Schema() declares the same type with ReferringSigReference first.
		SL11 += "<xsd:complexType name='ManifestRefsCheckResultInfoType' mixed='true'>";
		SL11 += "<xsd:complexContent mixed='true'>";
		SL11 += "<xsd:extension base='ReferencesCheckResultInfoType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='ReferringSigReference' type='xsd:positiveInteger'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:extension>";
		SL11 += "</xsd:complexContent>";
		SL11 += "</xsd:complexType>";
		// Every listed element before the wildcard needs at least one occurrence, because
		// minOccurs defaults to 1, and ProtocolVersion is typed anyURI here. The final wildcard
		// accepts extra elements only from namespaces other than this one.
		SL11 += "<xsd:element name='GetPropertiesResponse' type='GetPropertiesResponseType'/>";
		SL11 += "<xsd:complexType name='GetPropertiesResponseType'>";
		SL11 += "<xsd:sequence>";
		SL11 += "<xsd:element name='ViewerMediaType' type='sl10:MimeTypeType' maxOccurs='unbounded'/>";
		SL11 += "<xsd:element name='XMLSignatureTransform' type='xsd:anyURI' maxOccurs='unbounded'/>";
		SL11 += "<xsd:element name='KeyboxIdentifier' type='sl10:BoxIdentifierType' maxOccurs='unbounded'/>";
		SL11 += "<xsd:element name='Binding' type='sl10:BindingType' maxOccurs='unbounded'/>";
		SL11 += "<xsd:element name='ProtocolVersion' type='xsd:anyURI' maxOccurs='unbounded'/>";
		SL11 += "<xsd:any namespace='##other' minOccurs='0' maxOccurs='unbounded'/>";
		SL11 += "</xsd:sequence>";
		SL11 += "</xsd:complexType>";
		SL11 += "</xsd:schema>";
		return SL11;
	}
	// ========================================================================
	public static String getSL10Schema()
	{
		// Builds the sl10-namespace schema, which imports the signature schema and the
		// xml-namespace schema; getSL11Schema() depends on the types defined here.
		String SL10 = "";
		SL10 += ("<?xml version='1.0' encoding='UTF-8'?>");
		// The dsig prefix is bound here for references such as dsig:Transforms and
		// dsig:KeyInfoType. The xml prefix needs no declaration, because XML itself predefines it.
		SL10 += ("<xsd:schema targetNamespace='http://www.buergerkarte.at/namespaces/securitylayer/20020225#' "+
				"xmlns='http://www.buergerkarte.at/namespaces/securitylayer/20020225#' "+
				"xmlns:dsig='http://www.w3.org/2000/09/xmldsig#' "+
				"xmlns:xsd='http://www.w3.org/2001/XMLSchema' "+
				"elementFormDefault='qualified' "+
				"attributeFormDefault='unqualified' version='1.1.0'>");
		SL10 += ("<xsd:import namespace='http://www.w3.org/2000/09/xmldsig#' schemaLocation='/XMLDSIG.xsd'/>");
		// This import supplies the declaration of the xml namespace's attributes; without it, the
		// ref to xml:space in XMLContentType would not resolve.
		SL10 += ("<xsd:import namespace='http://www.w3.org/XML/1998/namespace' schemaLocation='/XMLBASE.xsd' /> ");
		// Null operations use empty complex types, so the only valid instance is an element with
		// no attributes and no children.
		SL10 += ("<xsd:element name='NullOperationRequest' type='NullOperationRequestType'/>");
		SL10 += ("<xsd:complexType name='NullOperationRequestType'/>");
		SL10 += ("<xsd:element name='NullOperationResponse' type='NullOperationResponseType'/>");
		SL10 += ("<xsd:complexType name='NullOperationResponseType'/>");
		// Here Structure sits on the request itself rather than on the data object, and it takes
		// exactly one KeyboxIdentifier followed by exactly one DataObject.
		SL10 += ("<xsd:element name='CreateCMSSignatureRequest' type='CreateCMSSignatureRequestType'/>");
		SL10 += ("<xsd:complexType name='CreateCMSSignatureRequestType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='KeyboxIdentifier' type='BoxIdentifierType'/>");
		SL10 += ("<xsd:element name='DataObject' type='CMSDataObjectRequiredMetaType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("<xsd:attribute name='Structure' use='required'>");
		SL10 += ("<xsd:simpleType>");
		SL10 += ("<xsd:restriction base='xsd:string'>");
		SL10 += ("<xsd:enumeration value='detached'/>");
		SL10 += ("<xsd:enumeration value='enveloping'/>");
		SL10 += ("</xsd:restriction>");
		SL10 += ("</xsd:simpleType>");
		SL10 += ("</xsd:attribute>");
		SL10 += ("</xsd:complexType>");
		// Restricts the optional-meta type by making MetaInfo mandatory while keeping Content, so
		// every instance of this type is also a valid CMSDataObjectOptionalMetaType. The base is
		// declared just below, which is allowed because global definitions are order-independent.
		SL10 += ("<xsd:complexType name='CMSDataObjectRequiredMetaType'>");
		SL10 += ("<xsd:complexContent>");
		SL10 += ("<xsd:restriction base='CMSDataObjectOptionalMetaType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='MetaInfo' type='MetaInfoType'/>");
		SL10 += ("<xsd:element name='Content' type='CMSContentBaseType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:restriction>");
		SL10 += ("</xsd:complexContent>");
		SL10 += ("</xsd:complexType>");
		// MetaInfo may be left out here, and Content remains required; the verify request uses
		// this looser form.
		SL10 += ("<xsd:complexType name='CMSDataObjectOptionalMetaType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='MetaInfo' type='MetaInfoType' minOccurs='0'/>");
		SL10 += ("<xsd:element name='Content' type='CMSContentBaseType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// Narrows ContentOptionalRefType so that Base64Content is the only possible content, still
		// optional, and XMLContent is excluded for CMS data. The optional Reference attribute is
		// kept, because a complex-type restriction inherits base attributes that it does not
		// prohibit.
		SL10 += ("<xsd:complexType name='CMSContentBaseType'>");
		SL10 += ("<xsd:complexContent>");
		SL10 += ("<xsd:restriction base='ContentOptionalRefType'>");
		SL10 += ("<xsd:choice minOccurs='0'>");
		SL10 += ("<xsd:element name='Base64Content' type='xsd:base64Binary'/>");
		SL10 += ("</xsd:choice>");
		SL10 += ("</xsd:restriction>");
		SL10 += ("</xsd:complexContent>");
		SL10 += ("</xsd:complexType>");
		// The response carries exactly one CMSSignature as base64 text.
		SL10 += ("<xsd:element name='CreateCMSSignatureResponse' type='CreateCMSSignatureResponseType'/>");
		SL10 += ("<xsd:complexType name='CreateCMSSignatureResponseType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='CMSSignature' type='xsd:base64Binary'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// DataObjectInfo repeats at least once, and this type has no SignatureInfo element;
		// getSL11Schema() adds one in its own request type.
		SL10 += ("<xsd:element name='CreateXMLSignatureRequest' type='CreateXMLSignatureRequestType'/>");
		SL10 += ("<xsd:complexType name='CreateXMLSignatureRequestType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='KeyboxIdentifier' type='BoxIdentifierType'/>");
		SL10 += ("<xsd:element name='DataObjectInfo' type='DataObjectInfoType' maxOccurs='unbounded'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// Besides MimeType and an optional Description, any number of elements from other
		// namespaces may follow. The '##other' wildcard excludes both this schema's own namespace
		// and elements with no namespace.
		SL10 += ("<xsd:complexType name='MetaInfoType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='MimeType' type='MimeTypeType'/>");
		SL10 += ("<xsd:element name='Description' type='xsd:string' minOccurs='0'/>");
		SL10 += ("<xsd:any namespace='##other' minOccurs='0' maxOccurs='unbounded'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// Each data object needs at least one TransformsInfo, and Structure selects detached or
		// enveloping. DataObject uses ContentOptionalRefType, which permits base64 content, XML
		// content or neither.
		SL10 += ("<xsd:complexType name='DataObjectInfoType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='DataObject' type='ContentOptionalRefType'/>");
		SL10 += ("<xsd:element name='TransformsInfo' type='TransformsInfoType' maxOccurs='unbounded'/>");
		SL10 += ("<xsd:element name='Supplement' type='XMLDataObjectAssociationType' minOccurs='0' maxOccurs='unbounded'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("<xsd:attribute name='Structure' use='required'>");
		SL10 += ("<xsd:simpleType>");
		SL10 += ("<xsd:restriction base='xsd:string'>");
		SL10 += ("<xsd:enumeration value='detached'/>");
		SL10 += ("<xsd:enumeration value='enveloping'/>");
		SL10 += ("</xsd:restriction>");
		SL10 += ("</xsd:simpleType>");
		SL10 += ("</xsd:attribute>");
		SL10 += ("</xsd:complexType>");
		// dsig:Transforms is referenced by ref, so the element is the global one from the imported
		// signature schema and carries that namespace; FinalDataMetaInfo is required.
		SL10 += ("<xsd:complexType name='TransformsInfoType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element ref='dsig:Transforms' minOccurs='0'/>");
		SL10 += ("<xsd:element name='FinalDataMetaInfo' type='MetaInfoType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// Association content uses ContentRequiredRefType, which demands exactly one of
		// Base64Content or XMLContent; MetaInfo is optional.
		SL10 += ("<xsd:complexType name='XMLDataObjectAssociationType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='MetaInfo' type='MetaInfoType' minOccurs='0'/>");
		SL10 += ("<xsd:element name='Content' type='ContentRequiredRefType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// Requires exactly one dsig:Signature element, so this response validates only when the
		// signature schema is imported alongside.
		SL10 += ("<xsd:element name='CreateXMLSignatureResponse' type='CreateXMLSignatureResponseType'/>");
		SL10 += ("<xsd:complexType name='CreateXMLSignatureResponseType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element ref='dsig:Signature'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// DateTime may be omitted here, CMSSignature is required, and the optional DataObject may
		// omit its MetaInfo.
		SL10 += ("<xsd:element name='VerifyCMSSignatureRequest' type='VerifyCMSSignatureRequestType'/>");
		SL10 += ("<xsd:complexType name='VerifyCMSSignatureRequestType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='DateTime' type='xsd:dateTime' minOccurs='0'/>");
		SL10 += ("<xsd:element name='CMSSignature' type='xsd:base64Binary'/>");
		SL10 += ("<xsd:element name='DataObject' type='CMSDataObjectOptionalMetaType' minOccurs='0'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// Each of the three results appears exactly once, with no repeating group, unlike the
		// response of the same name in getSL11Schema().
		SL10 += ("<xsd:element name='VerifyCMSSignatureResponse' type='VerifyCMSSignatureResponseType'/>");
		SL10 += ("<xsd:complexType name='VerifyCMSSignatureResponseType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='SignerInfo' type='dsig:KeyInfoType'/>");
		SL10 += ("<xsd:element name='SignatureCheck' type='CheckResultType'/>");
		SL10 += ("<xsd:element name='CertificateCheck' type='CheckResultType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// SignatureEnvironment holds exactly one element of any namespace, and
		// processContents='skip' means that element is not validated at all, even when a
		// declaration for it is known. getSL11Schema() uses ContentOptionalRefType for the same
		// element.
		SL10 += ("<xsd:element name='VerifyXMLSignatureRequest' type='VerifyXMLSignatureRequestType'/>");
		SL10 += ("<xsd:complexType name='VerifyXMLSignatureRequestType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='DateTime' type='xsd:dateTime' minOccurs='0'/>");
		SL10 += ("<xsd:element name='SignatureInfo'>");
		SL10 += ("<xsd:complexType>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='SignatureEnvironment'>");
		SL10 += ("<xsd:complexType>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:any namespace='##any' processContents='skip'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("</xsd:element>");
		SL10 += ("<xsd:element name='SignatureLocation' type='xsd:token'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("</xsd:element>");
		SL10 += ("<xsd:element name='Supplement' type='XMLDataObjectAssociationType' minOccurs='0' maxOccurs='unbounded'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// All four results are required exactly once and in this order.
		SL10 += ("<xsd:element name='VerifyXMLSignatureResponse' type='VerifyXMLSignatureResponseType'/>");
		SL10 += ("<xsd:complexType name='VerifyXMLSignatureResponseType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='SignerInfo' type='dsig:KeyInfoType'/>");
		SL10 += ("<xsd:element name='SignatureCheck' type='CheckResultType'/>");
		SL10 += ("<xsd:element name='SignatureManifestCheck' type='CheckResultType'/>");
		SL10 += ("<xsd:element name='CertificateCheck' type='CheckResultType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// CheckResultType pairs a required nonNegativeInteger Code with an optional mixed Info;
		// getSL11Schema() derives its reference-check results from it by restriction.
		SL10 += ("<xsd:complexType name='CheckResultType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='Code' type='xsd:nonNegativeInteger'/>");
		SL10 += ("<xsd:element name='Info' type='AnyChildrenType' minOccurs='0'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// The sequence has minOccurs='0' and maxOccurs='unbounded', so the response lists zero or
		// more InfoboxIdentifier children and an empty response is valid.
		SL10 += ("<xsd:element name='InfoboxAvailableRequest' type='InfoboxAvailableRequestType'/>");
		SL10 += ("<xsd:complexType name='InfoboxAvailableRequestType'/>");
		SL10 += ("<xsd:element name='InfoboxAvailableResponse' type='InfoboxAvailableResponseType'/>");
		SL10 += ("<xsd:complexType name='InfoboxAvailableResponseType'>");
		SL10 += ("<xsd:sequence minOccurs='0' maxOccurs='unbounded'>");
		SL10 += ("<xsd:element name='InfoboxIdentifier' type='BoxIdentifierType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// After InfoboxIdentifier, exactly one of the two parameter elements must appear; Silent
		// defaults to false when absent.
		SL10 += ("<xsd:element name='InfoboxReadRequest' type='InfoboxReadRequestType'/>");
		SL10 += ("<xsd:complexType name='InfoboxReadRequestType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='InfoboxIdentifier' type='BoxIdentifierType'/>");
		SL10 += ("<xsd:choice>");
		SL10 += ("<xsd:element name='BinaryFileParameters' type='InfoboxReadParamsBinaryFileType'/>");
		SL10 += ("<xsd:element name='AssocArrayParameters' type='InfoboxReadParamsAssocArrayType'/>");
		SL10 += ("</xsd:choice>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("<xsd:attribute name='Silent' type='xsd:boolean' use='optional' default='false'/>");
		SL10 += ("</xsd:complexType>");
		// Binary-file reads need no child elements, only the optional ContentIsXMLEntity flag,
		// which defaults to false.
		SL10 += ("<xsd:complexType name='InfoboxReadParamsBinaryFileType'>");
		SL10 += ("<xsd:attribute name='ContentIsXMLEntity' type='xsd:boolean' use='optional' default='false'/>");
		SL10 += ("</xsd:complexType>");
		// Exactly one of ReadKeys, ReadPairs or ReadValue is chosen. The first two filter keys
		// with a WildCardSearchStringType pattern, while ReadValue names one key directly.
		SL10 += ("<xsd:complexType name='InfoboxReadParamsAssocArrayType'>");
		SL10 += ("<xsd:choice>");
		SL10 += ("<xsd:element name='ReadKeys'>");
		SL10 += ("<xsd:complexType>");
		SL10 += ("<xsd:attribute name='SearchString' type='WildCardSearchStringType' use='required'/>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("</xsd:element>");
		SL10 += ("<xsd:element name='ReadPairs'>");
		SL10 += ("<xsd:complexType>");
		SL10 += ("<xsd:attribute name='SearchString' type='WildCardSearchStringType' use='required'/>");
		SL10 += ("<xsd:attribute name='ValuesAreXMLEntities' type='xsd:boolean' use='optional' default='false'/>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("</xsd:element>");
		SL10 += ("<xsd:element name='ReadValue'>");
		SL10 += ("<xsd:complexType>");
		SL10 += ("<xsd:attribute name='Key' type='BoxIdentifierType' use='required'/>");
		SL10 += ("<xsd:attribute name='ValueIsXMLEntity' type='xsd:boolean' use='optional' default='false'/>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("</xsd:element>");
		SL10 += ("</xsd:choice>");
		SL10 += ("</xsd:complexType>");
		// A read response holds either binary-file content or associative-array data, exactly one
		// of the two.
		SL10 += ("<xsd:element name='InfoboxReadResponse' type='InfoboxReadResponseType'/>");
		SL10 += ("<xsd:complexType name='InfoboxReadResponseType'>");
		SL10 += ("<xsd:choice>");
		SL10 += ("<xsd:element name='BinaryFileData' type='ContentBaseType'/>");
		SL10 += ("<xsd:element name='AssocArrayData' type='InfoboxReadDataAssocArrayType'/>");
		SL10 += ("</xsd:choice>");
		SL10 += ("</xsd:complexType>");
		// The outer choice makes the data either a run of Key elements or a run of Pair elements,
		// never a mix. Because both runs may be empty, an empty AssocArrayData is valid as well.
		SL10 += ("<xsd:complexType name='InfoboxReadDataAssocArrayType'>");
		SL10 += ("<xsd:choice>");
		SL10 += ("<xsd:sequence minOccurs='0' maxOccurs='unbounded'>");
		SL10 += ("<xsd:element name='Key' type='BoxIdentifierType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("<xsd:sequence minOccurs='0' maxOccurs='unbounded'>");
		SL10 += ("<xsd:element name='Pair' type='InfoboxAssocArrayPairType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:choice>");
		SL10 += ("</xsd:complexType>");
		// The update names the infobox and then supplies either new binary-file content or one
		// associative-array edit.
		SL10 += ("<xsd:element name='InfoboxUpdateRequest' type='InfoboxUpdateRequestType'/>");
		SL10 += ("<xsd:complexType name='InfoboxUpdateRequestType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='InfoboxIdentifier' type='BoxIdentifierType'/>");
		SL10 += ("<xsd:choice>");
		SL10 += ("<xsd:element name='BinaryFileParameters' type='ContentBaseType'/>");
		SL10 += ("<xsd:element name='AssocArrayParameters' type='InfoboxUpdateParamsAssocArrayType'/>");
		SL10 += ("</xsd:choice>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// Exactly one edit per request: UpdateKey renames a key, UpdateValue sets a value,
		// DeletePair removes a key. Key and NewKey are tokens, so surrounding whitespace is
		// collapsed before comparison.
		SL10 += ("<xsd:complexType name='InfoboxUpdateParamsAssocArrayType'>");
		SL10 += ("<xsd:choice>");
		SL10 += ("<xsd:element name='UpdateKey'>");
		SL10 += ("<xsd:complexType>");
		SL10 += ("<xsd:attribute name='Key' type='xsd:token' use='required'/>");
		SL10 += ("<xsd:attribute name='NewKey' type='xsd:token' use='required'/>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("</xsd:element>");
		SL10 += ("<xsd:element name='UpdateValue' type='InfoboxAssocArrayPairType'/>");
		SL10 += ("<xsd:element name='DeletePair'>");
		SL10 += ("<xsd:complexType>");
		SL10 += ("<xsd:attribute name='Key' type='xsd:token' use='required'/>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("</xsd:element>");
		SL10 += ("</xsd:choice>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("<xsd:element name='InfoboxUpdateResponse' type='InfoboxUpdateResponseType'/>");
		SL10 += ("<xsd:complexType name='InfoboxUpdateResponseType'/>");
		// Password is an xsd:string, and Minutes is a positiveInteger, so 0 fails and 1 is the
		// smallest accepted value.
		SL10 += ("<xsd:element name='CreateSessionKeyRequest' type='CreateSessionKeyRequestType'/>");
		SL10 += ("<xsd:complexType name='CreateSessionKeyRequestType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='KeyboxIdentifier' type='BoxIdentifierType'/>");
		SL10 += ("<xsd:element name='Password' type='xsd:string'/>");
		SL10 += ("<xsd:element name='Minutes' type='xsd:positiveInteger'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// Both the PKCS12Object and the Certificate are required, each as base64 text.
		SL10 += ("<xsd:element name='CreateSessionKeyResponse' type='CreateSessionKeyResponseType'/>");
		SL10 += ("<xsd:complexType name='CreateSessionKeyResponseType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='PKCS12Object' type='xsd:base64Binary'/>");
		SL10 += ("<xsd:element name='Certificate' type='xsd:base64Binary'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// mixed='false' is the default, made explicit here; the request pairs a KeyboxIdentifier
		// with the global dsig:KeyInfo element from the imported schema.
		SL10 += ("<xsd:element name='CreateSymmetricSecretRequest' type='CreateSymmetricSecretRequestType'/>");
		SL10 += ("<xsd:complexType name='CreateSymmetricSecretRequestType' mixed='false'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='KeyboxIdentifier' type='BoxIdentifierType'/>");
		SL10 += ("<xsd:element ref='dsig:KeyInfo'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("<xsd:element name='CreateSymmetricSecretResponse' type='CreateSymmetricSecretResponseType'/>");
		SL10 += ("<xsd:complexType name='CreateSymmetricSecretResponseType' mixed='false'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='SymmetricSecretValue' type='xsd:base64Binary'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// An empty complex type, so a GetPropertiesRequest with any content or attributes fails.
		SL10 += ("<xsd:element name='GetPropertiesRequest' type='GetPropertiesRequestType'/>");
		SL10 += ("<xsd:complexType name='GetPropertiesRequestType'/>");
		// Beyond one or more ViewerMediaType entries, this type demands at least five
		// XMLSignatureTransform URIs, two KeyboxIdentifier values and two Binding elements. A
		// response listing four transforms therefore fails validation, as does one with a single
		// Binding.
		SL10 += ("<xsd:element name='GetPropertiesResponse' type='GetPropertiesResponseType'/>");
		SL10 += ("<xsd:complexType name='GetPropertiesResponseType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='ViewerMediaType' type='MimeTypeType' maxOccurs='unbounded'/>");
		SL10 += ("<xsd:element name='XMLSignatureTransform' type='xsd:anyURI' minOccurs='5' maxOccurs='unbounded'/>");
		SL10 += ("<xsd:element name='KeyboxIdentifier' type='BoxIdentifierType' minOccurs='2' maxOccurs='unbounded'/>");
		SL10 += ("<xsd:element name='Binding' type='BindingType' minOccurs='2' maxOccurs='unbounded'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// BindingType extends the mixed AnyChildrenType, so the extension has to be declared mixed
		// as well; it adds a required Identifier token attribute.
		SL10 += ("<xsd:complexType name='BindingType' mixed='true'>");
		SL10 += ("<xsd:complexContent mixed='true'>");
		SL10 += ("<xsd:extension base='AnyChildrenType'>");
		SL10 += ("<xsd:attribute name='Identifier' type='xsd:token' use='required'/>");
		SL10 += ("</xsd:extension>");
		SL10 += ("</xsd:complexContent>");
		SL10 += ("</xsd:complexType>");
		// The sequence is optional as a whole, so the request is either empty or carries both
		// TokenStatus and MaxDelay; supplying TokenStatus alone fails.
		SL10 += ("<xsd:element name='GetStatusRequest' type='GetStatusRequestType'/>");
		SL10 += ("<xsd:complexType name='GetStatusRequestType'>");
		SL10 += ("<xsd:sequence minOccurs='0'>");
		SL10 += ("<xsd:element name='TokenStatus' type='TokenStatusType'/>");
		SL10 += ("<xsd:element name='MaxDelay' type='xsd:nonNegativeInteger'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("<xsd:element name='GetStatusResponse' type='GetStatusResponseType'/>");
		SL10 += ("<xsd:complexType name='GetStatusResponseType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='TokenStatus' type='TokenStatusType'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// TokenStatus accepts exactly 'ready' or 'removed', compared case-sensitively.
		SL10 += ("<xsd:simpleType name='TokenStatusType'>");
		SL10 += ("<xsd:restriction base='xsd:string'>");
		SL10 += ("<xsd:enumeration value='ready'/>");
		SL10 += ("<xsd:enumeration value='removed'/>");
		SL10 += ("</xsd:restriction>");
		SL10 += ("</xsd:simpleType>");
		// ErrorCode accepts any xsd:integer here; getSL12Schema() narrows it to a fixed range.
		SL10 += ("<xsd:element name='ErrorResponse' type='ErrorResponseType'/>");
		SL10 += ("<xsd:complexType name='ErrorResponseType'>");
		SL10 += ("<xsd:sequence>");
		SL10 += ("<xsd:element name='ErrorCode' type='xsd:integer'/>");
		SL10 += ("<xsd:element name='Info' type='xsd:string'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// BoxIdentifierType and MimeTypeType restrict xsd:token without facets, so they accept any
		// token but collapse whitespace: '  Kb  1 ' is read as 'Kb 1'.
		SL10 += ("<xsd:simpleType name='BoxIdentifierType'>");
		SL10 += ("<xsd:restriction base='xsd:token'/>");
		SL10 += ("</xsd:simpleType>");
		SL10 += ("<xsd:simpleType name='MimeTypeType'>");
		SL10 += ("<xsd:restriction base='xsd:token'/>");
		SL10 += ("</xsd:simpleType>");
		SL10 += ("<xsd:simpleType name='WildCardSearchStringType'>");
		SL10 += ("<xsd:restriction base='xsd:string'>");
		SL10 += ("<xsd:pattern value='[^\\*/]*(\\*[^\\*/]*)?(/[^\\*/]*(\\*[^\\*/]*)?)*'/>");
		SL10 += ("</xsd:restriction>");
		SL10 += ("</xsd:simpleType>");
		// mixed='true' allows text between children, and the repeated lax wildcard accepts any
		// elements, so Info, Binding and XML content built on this type take arbitrary markup.
		SL10 += ("<xsd:complexType name='AnyChildrenType' mixed='true'>");
		SL10 += ("<xsd:sequence minOccurs='0' maxOccurs='unbounded'>");
		SL10 += ("<xsd:any namespace='##any' processContents='lax'/>");
		SL10 += ("</xsd:sequence>");
		SL10 += ("</xsd:complexType>");
		// Adds an optional xml:space attribute by ref to the imported xml-namespace schema; the
		// extension repeats mixed='true' because its base is mixed.
		SL10 += ("<xsd:complexType name='XMLContentType' mixed='true'>");
		SL10 += ("<xsd:complexContent mixed='true'>");
		SL10 += ("<xsd:extension base='AnyChildrenType'>");
		SL10 += ("<xsd:attribute ref='xml:space' use='optional' />");
		SL10 += ("</xsd:extension>");
		SL10 += ("</xsd:complexContent>");
		SL10 += ("</xsd:complexType>");
		// The choice is optional, so content is one Base64Content, one XMLContent, or nothing at
		// all.
		SL10 += ("<xsd:complexType name='ContentBaseType'>");
		SL10 += ("<xsd:choice minOccurs='0'>");
		SL10 += ("<xsd:element name='Base64Content' type='xsd:base64Binary'/>");
		SL10 += ("<xsd:element name='XMLContent' type='XMLContentType'/>");
		SL10 += ("</xsd:choice>");
		SL10 += ("</xsd:complexType>");
		// Reference is typed xsd:string here rather than anyURI, so any text is accepted as a
		// reference value.
		SL10 += ("<xsd:complexType name='ContentOptionalRefType'>");
		SL10 += ("<xsd:complexContent>");
		SL10 += ("<xsd:extension base='ContentBaseType'>");
		SL10 += ("<xsd:attribute name='Reference' type='xsd:string' use='optional'/>");
		SL10 += ("</xsd:extension>");
		SL10 += ("</xsd:complexContent>");
		SL10 += ("</xsd:complexType>");
		// The restriction drops minOccurs='0' from the choice, so one of the two contents must now
		// be present. Reference is restated with use='optional', so it stays optional in this
		// type.
		SL10 += ("<xsd:complexType name='ContentRequiredRefType'>");
		SL10 += ("<xsd:complexContent>");
		SL10 += ("<xsd:restriction base='ContentOptionalRefType'>");
		SL10 += ("<xsd:choice>");
		SL10 += ("<xsd:element name='Base64Content' type='xsd:base64Binary'/>");
		SL10 += ("<xsd:element name='XMLContent' type='XMLContentType'/>");
		SL10 += ("</xsd:choice>");
		SL10 += ("<xsd:attribute name='Reference' type='xsd:string' use='optional'/>");
		SL10 += ("</xsd:restriction>");
		SL10 += ("</xsd:complexContent>");
		SL10 += ("</xsd:complexType>");
		// A pair reuses the content choice and adds a required Key string, so a Pair that has a
		// Key but no content is valid.
		SL10 += ("<xsd:complexType name='InfoboxAssocArrayPairType'>");
		SL10 += ("<xsd:complexContent>");
		SL10 += ("<xsd:extension base='ContentBaseType'>");
		SL10 += ("<xsd:attribute name='Key' type='xsd:string' use='required'/>");
		SL10 += ("</xsd:extension>");
		SL10 += ("</xsd:complexContent>");
		SL10 += ("</xsd:complexType>");
		SL10 += ("</xsd:schema>");
		return SL10;
	}
	// ========================================================================
	public static String getXMLBase()
	{
		// Defines the schema for the xml namespace itself, declaring lang, space and base as
		// global attributes that other schemas reference as xml:lang, xml:space and xml:base.
		String XMLBase = "";

		/* xml:lang, xml:space, xml:base attributes */
		XMLBase += "<?xml version='1.0'?>";
		// The xml prefix used on this element and in the refs below needs no namespace
		// declaration, because XML binds that prefix to this target namespace by definition.
		// Global attributes are namespace-qualified whatever attributeFormDefault says.
		XMLBase += "<xs:schema targetNamespace='http://www.w3.org/XML/1998/namespace' xmlns:xs='http://www.w3.org/2001/XMLSchema' xml:lang='en' elementFormDefault='unqualified' attributeFormDefault='unqualified'>";
		XMLBase += "<xs:attribute name='lang' type='xs:language'>";
		XMLBase += "</xs:attribute>";
		// xml:space is restricted to 'default' or 'preserve', and its declaration carries
		// 'preserve' as the default value.
		XMLBase += "<xs:attribute name='space' default='preserve'>";
		XMLBase += "<xs:simpleType>";
		XMLBase += "<xs:restriction base='xs:NCName'>";
		XMLBase += "<xs:enumeration value='default'/>";
		XMLBase += "<xs:enumeration value='preserve'/>";
		XMLBase += "</xs:restriction>";
		XMLBase += "</xs:simpleType>";
		XMLBase += "</xs:attribute>";
		XMLBase += "<xs:attribute name='base' type='xs:anyURI'>";
		XMLBase += "</xs:attribute>";
		// The group bundles the three attributes so a schema can add all of them with a single
		// attributeGroup reference.
		XMLBase += "<xs:attributeGroup name='specialAttrs'>";
		XMLBase += "<xs:attribute ref='xml:base'/>";
		XMLBase += "<xs:attribute ref='xml:lang'/>";
		XMLBase += "<xs:attribute ref='xml:space'/>";
		XMLBase += "</xs:attributeGroup>";
		XMLBase += "</xs:schema>";
		return XMLBase;
	}
	// ========================================================================
	public static String getXMLDSIGSchema()
	{
		// Builds the schema for the XML signature namespace, which the message schemas reference
		// through the dsig prefix for Transforms, Signature, KeyInfo, KeyInfoType and KeyValue.
		String XMLDSIG = "";

		XMLDSIG += "<?xml version='1.0' encoding='utf-8'?>";
		// The XML Schema namespace is the default namespace here, so built-in types are written
		// without a prefix ('string', 'ID', 'anyURI') while this schema's own types need the ds:
		// prefix. The leading spaces of the following literals separate the attributes after
		// concatenation.
		XMLDSIG += "<schema xmlns='http://www.w3.org/2001/XMLSchema'";
		XMLDSIG += "        xmlns:ds='http://www.w3.org/2000/09/xmldsig#'";
		XMLDSIG += "        targetNamespace='http://www.w3.org/2000/09/xmldsig#'";
		XMLDSIG += "        version='0.1' elementFormDefault='qualified'> ";
		// CryptoBinary limits a string to the base64 alphabet, '=', space, tab, CR and LF. Java
		// turns each doubled backslash into one, leaving \+, \n, \r and \t for the schema regex,
		// which reads them as '+' and those whitespace characters. whiteSpace='preserve' keeps
		// line breaks in the value, and the '*' makes the empty string valid.
		XMLDSIG += "<simpleType name='CryptoBinary'>";
		XMLDSIG += "  <restriction base='string'>";
		XMLDSIG += "   <whiteSpace value='preserve'/>";
		XMLDSIG += "   <pattern value='[A-Za-z0-9\\+/=\\n\\r\\t ]*'/> ";
		XMLDSIG += "  </restriction>";
		XMLDSIG += "</simpleType>";
		// A Signature holds SignedInfo, SignatureValue, an optional KeyInfo and any number of
		// Object elements, in that order. The children use ref, so they resolve to the global
		// declarations further down.
		XMLDSIG += "<element name='Signature' type='ds:SignatureType'/>";
		XMLDSIG += "<complexType name='SignatureType'>";
		XMLDSIG += "  <sequence> ";
		XMLDSIG += "    <element ref='ds:SignedInfo'/> ";
		XMLDSIG += "    <element ref='ds:SignatureValue'/> ";
		XMLDSIG += "    <element ref='ds:KeyInfo' minOccurs='0'/> ";
		XMLDSIG += "    <element ref='ds:Object' minOccurs='0' maxOccurs='unbounded'/> ";
		XMLDSIG += "  </sequence>  ";
		XMLDSIG += "  <attribute name='Id' type='ID' use='optional'/>";
		XMLDSIG += "</complexType>";
			 
		// SignatureValue is CryptoBinary text with an optional Id of type ID; ID values must be
		// unique within one document, a rule that covers every Id attribute in this schema.
		XMLDSIG += "  <element name='SignatureValue' type='ds:SignatureValueType'/> ";
		XMLDSIG += "  <complexType name='SignatureValueType'>";
		XMLDSIG += "    <simpleContent>";
		XMLDSIG += "      <extension base='ds:CryptoBinary'>";
		XMLDSIG += "        <attribute name='Id' type='ID' use='optional'/>";
		XMLDSIG += "      </extension>";
		XMLDSIG += "    </simpleContent>";
		XMLDSIG += "  </complexType>";
			
		// At least one Reference is required after CanonicalizationMethod and SignatureMethod,
		// since maxOccurs='unbounded' leaves minOccurs at its default of 1.
		XMLDSIG += "<element name='SignedInfo' type='ds:SignedInfoType'/>";
		XMLDSIG += "<complexType name='SignedInfoType'>";
		XMLDSIG += "  <sequence> ";
		XMLDSIG += "    <element ref='ds:CanonicalizationMethod'/> ";
		XMLDSIG += "    <element ref='ds:SignatureMethod'/> ";
		XMLDSIG += "    <element ref='ds:Reference' maxOccurs='unbounded'/> ";
		XMLDSIG += "  </sequence>  ";
		XMLDSIG += "  <attribute name='Id' type='ID' use='optional'/> ";
		XMLDSIG += "</complexType>";
		 
		// Canonicalization parameters may be any elements or text, and the Algorithm URI attribute
		// is mandatory.
		XMLDSIG += "  <element name='CanonicalizationMethod' type='ds:CanonicalizationMethodType'/> ";
		XMLDSIG += "  <complexType name='CanonicalizationMethodType' mixed='true'>";
		XMLDSIG += "    <sequence>";
		XMLDSIG += "      <any namespace='##any' minOccurs='0' maxOccurs='unbounded'/>";
		XMLDSIG += "    </sequence>";
		/* (0,unbounded) for future extensibility */  
		XMLDSIG += "    <attribute name='Algorithm' type='anyURI' use='required'/> ";
		XMLDSIG += "  </complexType>";
			
		// An optional HMACOutputLength may precede elements from other namespaces; other elements
		// from the ds namespace are rejected, because '##other' excludes it.
		XMLDSIG += "  <element name='SignatureMethod' type='ds:SignatureMethodType'/>";
		XMLDSIG += "  <complexType name='SignatureMethodType' mixed='true'>";
		XMLDSIG += "    <sequence>";
			/* (0,unbounded) for future extensibility */
		XMLDSIG += "      <element name='HMACOutputLength' minOccurs='0' type='ds:HMACOutputLengthType'/>";
		XMLDSIG += "      <any namespace='##other' minOccurs='0' maxOccurs='unbounded'/>";
		XMLDSIG += "    </sequence>";
		XMLDSIG += "    <attribute name='Algorithm' type='anyURI' use='required'/> ";
		XMLDSIG += "  </complexType>";
			
		// Transforms is optional, DigestMethod and DigestValue are required, and Id, URI and Type
		// are optional attributes.
		XMLDSIG += "<element name='Reference' type='ds:ReferenceType'/>";
		XMLDSIG += "<complexType name='ReferenceType'>";
		XMLDSIG += "  <sequence> ";
		XMLDSIG += "    <element ref='ds:Transforms' minOccurs='0'/> ";
		XMLDSIG += "    <element ref='ds:DigestMethod'/> ";
		XMLDSIG += "    <element ref='ds:DigestValue'/> ";
		XMLDSIG += "  </sequence>";
		XMLDSIG += "  <attribute name='Id' type='ID' use='optional'/> ";
		XMLDSIG += "  <attribute name='URI' type='anyURI' use='optional'/> ";
		XMLDSIG += "  <attribute name='Type' type='anyURI' use='optional'/> ";
		XMLDSIG += "</complexType>";
			
		// A Transforms element must contain one or more Transform elements.
		XMLDSIG += "  <element name='Transforms' type='ds:TransformsType'/>";
		XMLDSIG += "  <complexType name='TransformsType'>";
		XMLDSIG += "    <sequence>";
		XMLDSIG += "      <element ref='ds:Transform' maxOccurs='unbounded'/>  ";
		XMLDSIG += "    </sequence>";
		XMLDSIG += "  </complexType>";
			
		// Zero or more children, each either an element from another namespace or an XPath string
		// element, in any order and mixed with text; Algorithm is required.
		XMLDSIG += "  <element name='Transform' type='ds:TransformType'/>";
		XMLDSIG += "  <complexType name='TransformType' mixed='true'>";
			/*any can be used here to carry parameters if any are ever defined*/
		XMLDSIG += "    <choice minOccurs='0' maxOccurs='unbounded'> ";
		XMLDSIG += "      <any namespace='##other' processContents='lax'/>";
		XMLDSIG += "      <element name='XPath' type='string'/> ";
		XMLDSIG += "    </choice>";
		XMLDSIG += "    <attribute name='Algorithm' type='anyURI' use='required'/> ";
		XMLDSIG += "  </complexType>";
			
		// Digest parameters are optional elements from other namespaces, and Algorithm is
		// required.
		XMLDSIG += "<element name='DigestMethod' type='ds:DigestMethodType'/>";
		XMLDSIG += "<complexType name='DigestMethodType' mixed='true'> ";
		XMLDSIG += "  <sequence>";
		XMLDSIG += "    <any namespace='##other' processContents='lax' minOccurs='0' maxOccurs='unbounded'/>";
		XMLDSIG += "  </sequence>    ";
		XMLDSIG += "  <attribute name='Algorithm' type='anyURI' use='required'/> ";
		XMLDSIG += "</complexType>";
			
		// DigestValueType restricts CryptoBinary without extra facets, so it accepts the same
		// characters.
		XMLDSIG += "<element name='DigestValue' type='ds:DigestValueType'/>";
		XMLDSIG += "<simpleType name='DigestValueType'>";
		XMLDSIG += "  <restriction base='ds:CryptoBinary'/>";
		XMLDSIG += "</simpleType>";
		 
		// The choice repeats with the default minOccurs of 1, so a KeyInfo needs at least one
		// child, and children of different kinds may be interleaved in any order.
		XMLDSIG += "<element name='KeyInfo' type='ds:KeyInfoType'/> ";
		XMLDSIG += "<complexType name='KeyInfoType' mixed='true'>";
		XMLDSIG += "  <choice maxOccurs='unbounded'>     ";
		XMLDSIG += "    <element ref='ds:KeyName'/> ";
		XMLDSIG += "    <element ref='ds:KeyValue'/> ";
		XMLDSIG += "    <element ref='ds:RetrievalMethod'/> ";
		XMLDSIG += "    <element ref='ds:X509Data'/> ";
		XMLDSIG += "    <element ref='ds:PGPData'/> ";
		XMLDSIG += "    <element ref='ds:SPKIData'/>";
		XMLDSIG += "    <element ref='ds:MgmtData'/>";
		XMLDSIG += "    <any processContents='lax' namespace='##other'/>";
		/* (1,unbounded) for future extensibility */   
		XMLDSIG += "  </choice>";
		XMLDSIG += "  <attribute name='Id' type='ID' use='optional'/> ";
		XMLDSIG += "</complexType>";
			
		// KeyName and MgmtData are plain string elements without attributes.
		XMLDSIG += "  <element name='KeyName' type='string'/>";
		XMLDSIG += "  <element name='MgmtData' type='string'/>";
			
		// Exactly one child, a DSA key, an RSA key or one element from another namespace; text
		// around it is allowed because the type is mixed.
		XMLDSIG += "  <element name='KeyValue' type='ds:KeyValueType'/> ";
		XMLDSIG += "  <complexType name='KeyValueType' mixed='true'>";
		XMLDSIG += "   <choice>";
		XMLDSIG += "     <element ref='ds:DSAKeyValue'/>";
		XMLDSIG += "     <element ref='ds:RSAKeyValue'/>";
		XMLDSIG += "     <any namespace='##other' processContents='lax'/>";
		XMLDSIG += "   </choice>";
		XMLDSIG += "  </complexType>";
			
		// Here Transforms is a local declaration reusing TransformsType rather than a ref, but
		// with elementFormDefault='qualified' it still lands in the ds namespace. URI has no use
		// attribute and is therefore optional.
		XMLDSIG += "  <element name='RetrievalMethod' type='ds:RetrievalMethodType'/> ";
		XMLDSIG += "  <complexType name='RetrievalMethodType'>";
		XMLDSIG += "    <sequence>";
		XMLDSIG += "      <element name='Transforms' type='ds:TransformsType' minOccurs='0'/> ";
		XMLDSIG += "    </sequence>  ";
		XMLDSIG += "    <attribute name='URI' type='anyURI'/>";
		XMLDSIG += "    <attribute name='Type' type='anyURI' use='optional'/>";
		XMLDSIG += "  </complexType>";

		/* Data structures for X.509 data. */
		XMLDSIG += "<element name='X509Data' type='ds:X509DataType'/> ";
		// The repeated sequence around the choice allows one or more children of the listed kinds,
		// interleaved freely: an X509Certificate, then an X509SubjectName, then a second
		// X509Certificate is valid.
		XMLDSIG += "<complexType name='X509DataType'>";
		XMLDSIG += "  <sequence maxOccurs='unbounded'>";
		XMLDSIG += "    <choice>";
		XMLDSIG += "      <element name='X509IssuerSerial' type='ds:X509IssuerSerialType'/>";
		XMLDSIG += "      <element name='X509SKI' type='ds:CryptoBinary'/>";
		XMLDSIG += "      <element name='X509SubjectName' type='string'/>";
		XMLDSIG += "      <element name='X509Certificate' type='ds:CryptoBinary'/>";
		XMLDSIG += "      <element name='X509CRL' type='ds:CryptoBinary'/>";
		XMLDSIG += "      <any namespace='##other' processContents='lax'/>";
		XMLDSIG += "    </choice>";
		XMLDSIG += "  </sequence>";
		XMLDSIG += "</complexType>";

		// xsd:integer has no size limit, so X509SerialNumber accepts serial numbers of any length.
		XMLDSIG += "<complexType name='X509IssuerSerialType'> ";
		XMLDSIG += "  <sequence> ";
		XMLDSIG += "    <element name='X509IssuerName' type='string'/> ";
		XMLDSIG += "    <element name='X509SerialNumber' type='integer'/>";
		XMLDSIG += "  </sequence>";
		XMLDSIG += "</complexType>";
			
		// Two alternative forms: PGPKeyID first with an optional PGPKeyPacket, or PGPKeyPacket
		// alone first; either may end with elements from other namespaces. The leading spaces of
		// the continuation literals keep minOccurs and maxOccurs apart after concatenation.
		XMLDSIG += "<element name='PGPData' type='ds:PGPDataType'/> ";
		XMLDSIG += "<complexType name='PGPDataType'> ";
		XMLDSIG += "  <choice>";
		XMLDSIG += "    <sequence>";
		XMLDSIG += "      <element name='PGPKeyID' type='ds:CryptoBinary'/> ";
		XMLDSIG += "      <element name='PGPKeyPacket' type='ds:CryptoBinary' minOccurs='0'/> ";
		XMLDSIG += "      <any namespace='##other' processContents='lax' minOccurs='0'";
		XMLDSIG += "       maxOccurs='unbounded'/>";
			/* (0,unbounded) for future extensibility */
		XMLDSIG += "    </sequence>";
		XMLDSIG += "    <sequence>";
		XMLDSIG += "      <element name='PGPKeyPacket' type='ds:CryptoBinary'/> ";
		XMLDSIG += "      <any namespace='##other' processContents='lax' minOccurs='0'";
		XMLDSIG += "       maxOccurs='unbounded'/>";
			/* (0,unbounded) for future extensibility */
		XMLDSIG += "    </sequence>";

		XMLDSIG += "  </choice>";
		XMLDSIG += "</complexType>";
			
		// One or more SPKISexp values, each optionally followed by one element from another
		// namespace.
		XMLDSIG += "<element name='SPKIData' type='ds:SPKIDataType'/> ";
		XMLDSIG += "<complexType name='SPKIDataType'>";
		XMLDSIG += "  <sequence maxOccurs='unbounded'>";
		XMLDSIG += "    <element name='SPKISexp' type='ds:CryptoBinary'/>";
		XMLDSIG += "    <any namespace='##other' processContents='lax' minOccurs='0'/>";
		XMLDSIG += "  </sequence>";
		XMLDSIG += "</complexType> ";
			
		// Object content is any elements and text, with optional Id, MimeType and Encoding
		// attributes. The XML comment inside this literal becomes part of the schema text and is
		// skipped by parsers.
		XMLDSIG += "<element name='Object' type='ds:ObjectType'/> ";
		XMLDSIG += "<complexType name='ObjectType' mixed='true'>";
		XMLDSIG += "  <sequence minOccurs='0' maxOccurs='unbounded'>";
		XMLDSIG += "    <any namespace='##any' processContents='lax'/>";
			/* (0,unbounded) for future extensibility */
		XMLDSIG += "  </sequence>";
		XMLDSIG += "  <attribute name='Id' type='ID' use='optional'/> ";
		XMLDSIG += "  <attribute name='MimeType' type='string' use='optional'/> <!-- add a grep facet -->";
		XMLDSIG += "  <attribute name='Encoding' type='anyURI' use='optional'/> ";
		XMLDSIG += "</complexType>";
			
		// A Manifest lists at least one Reference and may carry an Id.
		XMLDSIG += "<element name='Manifest' type='ds:ManifestType'/> ";
		XMLDSIG += "<complexType name='ManifestType'>";
		XMLDSIG += "  <sequence>";
		XMLDSIG += "    <element ref='ds:Reference' maxOccurs='unbounded'/> ";
		XMLDSIG += "  </sequence>";
		XMLDSIG += "  <attribute name='Id' type='ID' use='optional'/> ";
		XMLDSIG += "</complexType>";

		// SignatureProperties holds at least one SignatureProperty.
		XMLDSIG += "<element name='SignatureProperties' type='ds:SignaturePropertiesType'/> ";
		XMLDSIG += "<complexType name='SignaturePropertiesType'>";
		XMLDSIG += "  <sequence>";
		XMLDSIG += "    <element ref='ds:SignatureProperty' maxOccurs='unbounded'/> ";
		XMLDSIG += "  </sequence>";
		XMLDSIG += "  <attribute name='Id' type='ID' use='optional'/> ";
		XMLDSIG += "</complexType>";
			
		// Each SignatureProperty requires Target, and the repeating choice needs at least one
		// child element in addition to any text.
		XMLDSIG += "   <element name='SignatureProperty' type='ds:SignaturePropertyType'/> ";
		XMLDSIG += "   <complexType name='SignaturePropertyType' mixed='true'>";
		XMLDSIG += "     <choice maxOccurs='unbounded'>";
		XMLDSIG += "       <any namespace='##any' processContents='lax'/> ";
		XMLDSIG += "     </choice>";
		XMLDSIG += "     <attribute name='Target' type='anyURI' use='required'/> ";
		XMLDSIG += "     <attribute name='Id' type='ID' use='optional'/> ";
		XMLDSIG += "   </complexType>";

		// The restriction adds no facet, so HMACOutputLengthType accepts any integer, including
		// zero and negative values.
		XMLDSIG += "<simpleType name='HMACOutputLengthType'>";
		XMLDSIG += "  <restriction base='integer'/>";
		XMLDSIG += "</simpleType>";
			
		// P and Q share an optional inner sequence, so they appear together or not at all, and the
		// same holds for Seed and PgenCounter. Y is the only value that is always required; J and
		// G are each optional.
		XMLDSIG += "<element name='DSAKeyValue' type='ds:DSAKeyValueType'/>";
		XMLDSIG += "<complexType name='DSAKeyValueType'>";
		XMLDSIG += "  <sequence>";
		XMLDSIG += "    <sequence minOccurs='0'>";
		XMLDSIG += "      <element name='P' type='ds:CryptoBinary'/>";
		XMLDSIG += "      <element name='Q' type='ds:CryptoBinary'/>";
		XMLDSIG += "    </sequence>";
		XMLDSIG += "    <element name='J' type='ds:CryptoBinary' minOccurs='0'/>";
		XMLDSIG += "    <element name='G' type='ds:CryptoBinary' minOccurs='0'/>";
		XMLDSIG += "    <element name='Y' type='ds:CryptoBinary'/>";
		XMLDSIG += "    <sequence minOccurs='0'>";
		XMLDSIG += "      <element name='Seed' type='ds:CryptoBinary'/>";
		XMLDSIG += "      <element name='PgenCounter' type='ds:CryptoBinary'/>";
		XMLDSIG += "    </sequence>";
		XMLDSIG += "  </sequence>";
		XMLDSIG += "</complexType>";
			
		// Modulus and then Exponent, both required CryptoBinary text.
		XMLDSIG += "<element name='RSAKeyValue' type='ds:RSAKeyValueType'/>";
		XMLDSIG += "<complexType name='RSAKeyValueType'>";
		XMLDSIG += "  <sequence>";
		XMLDSIG += "    <element name='Modulus' type='ds:CryptoBinary'/> ";
		XMLDSIG += "    <element name='Exponent' type='ds:CryptoBinary'/> ";
		XMLDSIG += "  </sequence>";
		XMLDSIG += "</complexType> ";
		XMLDSIG += "</schema>";

		return XMLDSIG;
	}
	// ========================================================================
	public static String getSL12Schema()
	{
		// Builds a schema that imports the signature and xml-namespace documents but, unlike
		// getSL11Schema(), declares its own content and result types instead of importing sl10
		// ones.
		String SL12 = "";
		SL12 += "<?xml version='1.0' encoding='UTF-8'?>";
		// The trailing space at the end of each piece separates the attributes once they are
		// joined. The default namespace is declared last here, which is fine because attribute
		// order inside a tag has no effect.
		SL12 += "<xsd:schema targetNamespace='http://www.buergerkarte.at/namespaces/securitylayer/1.2#' " +
			"elementFormDefault='qualified' " +
			"attributeFormDefault='unqualified' version='1.2.1' " +
			"xmlns:dsig='http://www.w3.org/2000/09/xmldsig#' " +
			"xmlns:xsd='http://www.w3.org/2001/XMLSchema' " +
			"xmlns='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'>";
		SL12 += "<xsd:import namespace='http://www.w3.org/2000/09/xmldsig#' schemaLocation='/XMLDSIG.xsd'/>";
		SL12 += "<xsd:import namespace='http://www.w3.org/XML/1998/namespace' schemaLocation='/XMLBASE.xsd' /> ";
		// Same layout as the sl10 CMS request, except that Content is typed
		// Base64OptRefContentType: Base64Content or no content, plus an optional anyURI Reference.
		SL12 += "<xsd:element name='CreateCMSSignatureRequest' type='CreateCMSSignatureRequestType'/>";
		SL12 += "<xsd:complexType name='CreateCMSSignatureRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='KeyboxIdentifier' type='BoxIdentifierType'/>";
		SL12 += "<xsd:element name='DataObject' type='CMSDataObjectRequiredMetaType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='Structure' use='required'>";
		SL12 += "<xsd:simpleType>";
		SL12 += "<xsd:restriction base='xsd:string'>";
		SL12 += "<xsd:enumeration value='detached'/>";
		SL12 += "<xsd:enumeration value='enveloping'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		SL12 += "</xsd:attribute>";
		SL12 += "</xsd:complexType>";
		// The restriction makes MetaInfo mandatory, so each instance also satisfies the
		// optional-meta type declared below.
		SL12 += "<xsd:complexType name='CMSDataObjectRequiredMetaType'>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:restriction base='CMSDataObjectOptionalMetaType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='MetaInfo' type='MetaInfoType'/>";
		SL12 += "<xsd:element name='Content' type='Base64OptRefContentType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:complexType name='CMSDataObjectOptionalMetaType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='MetaInfo' type='MetaInfoType' minOccurs='0'/>";
		SL12 += "<xsd:element name='Content' type='Base64OptRefContentType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:element name='CreateCMSSignatureResponse' type='CreateCMSSignatureResponseType'/>";
		SL12 += "<xsd:complexType name='CreateCMSSignatureResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='CMSSignature' type='xsd:base64Binary'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// DataObjectInfo repeats at least once and may be followed by one optional SignatureInfo;
		// every type used here is declared in this document.
		SL12 += "<xsd:element name='CreateXMLSignatureRequest' type='CreateXMLSignatureRequestType'/>";
		SL12 += "<xsd:complexType name='CreateXMLSignatureRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='KeyboxIdentifier' type='BoxIdentifierType'/>";
		SL12 += "<xsd:element name='DataObjectInfo' type='DataObjectInfoType' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='SignatureInfo' type='SignatureInfoCreationType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// SignatureEnvironment uses Base64XMLOptRefContentType, so it may carry base64 content,
		// XML content or only a Reference; SignatureLocation again requires the Index attribute.
		SL12 += "<xsd:complexType name='SignatureInfoCreationType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='SignatureEnvironment' type='Base64XMLOptRefContentType'/>";
		SL12 += "<xsd:element name='SignatureLocation'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:simpleContent>";
		SL12 += "<xsd:extension base='xsd:token'>";
		SL12 += "<xsd:attribute name='Index' type='xsd:nonNegativeInteger' use='required'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:simpleContent>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "<xsd:element name='Supplement' type='DataObjectAssociationType' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Besides MimeType and an optional Description, extra elements may come only from other
		// namespaces.
		SL12 += "<xsd:complexType name='MetaInfoType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='MimeType' type='MimeTypeType'/>";
		SL12 += "<xsd:element name='Description' type='xsd:string' minOccurs='0'/>";
		SL12 += "<xsd:any namespace='##other' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// DataObject accepts a LocRefContent URI as a third content form besides base64 and XML,
		// and may carry an optional Reference.
		SL12 += "<xsd:complexType name='DataObjectInfoType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='DataObject' type='Base64XMLLocRefOptRefContentType'/>";
		SL12 += "<xsd:element name='TransformsInfo' type='TransformsInfoType' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='Supplement' type='DataObjectAssociationType' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='Structure' use='required'>";
		SL12 += "<xsd:simpleType>";
		SL12 += "<xsd:restriction base='xsd:string'>";
		SL12 += "<xsd:enumeration value='detached'/>";
		SL12 += "<xsd:enumeration value='enveloping'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		SL12 += "</xsd:attribute>";
		SL12 += "</xsd:complexType>";
		// dsig:Transforms comes from the imported signature schema and may be left out;
		// FinalDataMetaInfo is required.
		SL12 += "<xsd:complexType name='TransformsInfoType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element ref='dsig:Transforms' minOccurs='0'/>";
		SL12 += "<xsd:element name='FinalDataMetaInfo' type='MetaInfoType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// The response body is exactly one element of any namespace, validated laxly.
		SL12 += "<xsd:element name='CreateXMLSignatureResponse' type='CreateXMLSignatureResponseType'/>";
		SL12 += "<xsd:complexType name='CreateXMLSignatureResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:any namespace='##any' processContents='lax'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// DateTime may be omitted, and Signatories defaults to '1' when absent.
		SL12 += "<xsd:element name='VerifyCMSSignatureRequest' type='VerifyCMSSignatureRequestType'/>";
		SL12 += "<xsd:complexType name='VerifyCMSSignatureRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='DateTime' type='xsd:dateTime' minOccurs='0'/>";
		SL12 += "<xsd:element name='CMSSignature' type='xsd:base64Binary'/>";
		SL12 += "<xsd:element name='DataObject' type='CMSDataObjectOptionalMetaType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='Signatories' type='SignatoriesType' use='optional' default='1'/>";
		SL12 += "</xsd:complexType>";
		// The union defines the same values as in getSL11Schema(), 'all' or a list of positive
		// integers such as '2 5'; AllSignatoriesType is appended in its own statement below.
		SL12 += "<xsd:simpleType name='SignatoriesType'>"+ 
			"<xsd:union memberTypes='AllSignatoriesType'>"+
			"<xsd:simpleType>"+
			"<xsd:list itemType='xsd:positiveInteger'/>"+
			"</xsd:simpleType>"+
			"</xsd:union>"+
			"</xsd:simpleType>";
		SL12 += "<xsd:simpleType name='AllSignatoriesType'>";
		SL12 += "<xsd:restriction base='xsd:string'>";
		SL12 += "<xsd:enumeration value='all'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		// The three results repeat together as a group, one or more times, in fixed order.
		SL12 += "<xsd:element name='VerifyCMSSignatureResponse' type='VerifyCMSSignatureResponseType'/>";
		SL12 += "<xsd:complexType name='VerifyCMSSignatureResponseType'>";
		SL12 += "<xsd:sequence maxOccurs='unbounded'>";
		SL12 += "<xsd:element name='SignerInfo' type='dsig:KeyInfoType'/>";
		SL12 += "<xsd:element name='SignatureCheck' type='CheckResultType'/>";
		SL12 += "<xsd:element name='CertificateCheck' type='CheckResultType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Declared without a type, so it takes xsd:anyType and accepts any content.
		SL12 += "<xsd:element name='QualifiedCertificate'/>";
		// PDFSignatureType carries the signature as base64 text with an optional anyURI Reference,
		// the same shape getSLSchema() uses for DataObjectType.
		SL12 += "<xsd:complexType name='PDFSignatureType'>";
		SL12 += "<xsd:simpleContent>";
		SL12 += "<xsd:extension base='xsd:base64Binary'>";
		SL12 += "<xsd:attribute name='Reference' type='xsd:anyURI' use='optional'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:simpleContent>";
		SL12 += "</xsd:complexType>";
		// DateTime may be omitted, and exactly one PDFSignature is required.
		SL12 += "<xsd:element name='VerifyPDFSignatureRequest' type='VerifyPDFSignatureRequestType'/>";
		SL12 += "<xsd:complexType name='VerifyPDFSignatureRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='DateTime' type='xsd:dateTime' minOccurs='0'/>";
		SL12 += "<xsd:element name='PDFSignature' type='PDFSignatureType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// As in the CMS response, SignerInfo, SignatureCheck and CertificateCheck repeat together
		// as a group, one or more times.
		SL12 += "<xsd:element name='VerifyPDFSignatureResponse' type='VerifyPDFSignatureResponseType'/>";
		SL12 += "<xsd:complexType name='VerifyPDFSignatureResponseType'>";
		SL12 += "<xsd:sequence maxOccurs='unbounded'>";
		SL12 += "<xsd:element name='SignerInfo' type='dsig:KeyInfoType'/>";
		SL12 += "<xsd:element name='SignatureCheck' type='CheckResultType'/>";
		SL12 += "<xsd:element name='CertificateCheck' type='CheckResultType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Silent and Details default to false, SignatureInfo is required, and Supplement elements
		// may follow.
		SL12 += "<xsd:element name='VerifyXMLSignatureRequest' type='VerifyXMLSignatureRequestType'/>";
		SL12 += "<xsd:complexType name='VerifyXMLSignatureRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='DateTime' type='xsd:dateTime' minOccurs='0'/>";
		SL12 += "<xsd:element name='SignatureInfo' type='SignatureInfoVerificationType'/>";
		SL12 += "<xsd:element name='Supplement' type='DataObjectAssociationType' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='Silent' type='xsd:boolean' use='optional' default='false'/>";
		SL12 += "<xsd:attribute name='Details' type='xsd:boolean' use='optional' default='false'/>";
		SL12 += "</xsd:complexType>";
		// The verification variant has no Index attribute on SignatureLocation.
		SL12 += "<xsd:complexType name='SignatureInfoVerificationType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='SignatureEnvironment' type='Base64XMLOptRefContentType'/>";
		SL12 += "<xsd:element name='SignatureLocation' type='xsd:token'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Four results are required, with any number of XMLDSIGManifestCheck elements between
		// SignatureManifestCheck and CertificateCheck.
		SL12 += "<xsd:element name='VerifyXMLSignatureResponse' type='VerifyXMLSignatureResponseType'/>";
		SL12 += "<xsd:complexType name='VerifyXMLSignatureResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='SignerInfo' type='dsig:KeyInfoType'/>";
		SL12 += "<xsd:element name='SignatureCheck' type='ReferencesCheckResultType'/>";
		SL12 += "<xsd:element name='SignatureManifestCheck' type='ReferencesCheckResultType'/>";
		SL12 += "<xsd:element name='XMLDSIGManifestCheck' type='ManifestRefsCheckResultType' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='CertificateCheck' type='CheckResultType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Unlike getSL11Schema(), these result types are declared directly rather than as
		// restrictions of CheckResultType, so no derivation check against another type applies to
		// them.
		SL12 += "<xsd:complexType name='ReferencesCheckResultType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='Code' type='xsd:nonNegativeInteger'/>";
		SL12 += "<xsd:element name='Info' type='ReferencesCheckResultInfoType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// FailedReference elements come first here, then elements from other namespaces; both are
		// optional and repeatable, and text may appear between them because the type is mixed.
		SL12 += "<xsd:complexType name='ReferencesCheckResultInfoType' mixed='true'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='FailedReference' type='xsd:positiveInteger' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "<xsd:any namespace='##other' processContents='lax' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Info is required here, unlike in ReferencesCheckResultType.
		SL12 += "<xsd:complexType name='ManifestRefsCheckResultType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='Code' type='xsd:nonNegativeInteger'/>";
		SL12 += "<xsd:element name='Info' type='ManifestRefsCheckResultInfoType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// ReferringSigReference is mandatory and comes first, followed by optional FailedReference
		// values: ReferringSigReference 2 followed by FailedReference 1 and 3 is valid.
		// getSL11Schema() places ReferringSigReference after them instead.
		SL12 += "<xsd:complexType name='ManifestRefsCheckResultInfoType' mixed='true'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='ReferringSigReference' type='xsd:positiveInteger'/>";
		SL12 += "<xsd:element name='FailedReference' type='xsd:positiveInteger' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "<xsd:any namespace='##other' processContents='lax' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Info uses AnyMixedChildrenType, so text may sit between its child elements.
		SL12 += "<xsd:complexType name='CheckResultType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='Code' type='xsd:nonNegativeInteger'/>";
		SL12 += "<xsd:element name='Info' type='AnyMixedChildrenType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// At least one RecipientPublicKey and exactly one ToBeEncrypted are required;
		// ReturnBinaryResult defaults to false when absent.
		SL12 += "<xsd:element name='EncryptCMSRequest' type='EncryptCMSRequestType'/>";
		SL12 += "<xsd:complexType name='EncryptCMSRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='RecipientPublicKey' type='CMSRecipientPublicKeyType' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='ToBeEncrypted' type='CMSToBeEncryptedType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='ReturnBinaryResult' type='xsd:boolean' use='optional' default='false'/>";
		SL12 += "</xsd:complexType>";
		// MetaInfo and Content are both required, though Content itself may be empty, because
		// Base64ContentType's choice is optional.
		SL12 += "<xsd:complexType name='CMSToBeEncryptedType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='MetaInfo' type='MetaInfoType'/>";
		SL12 += "<xsd:element name='Content' type='Base64OptRefContentType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// The choice offers one alternative only, so each recipient is given as exactly one base64
		// X509Certificate.
		SL12 += "<xsd:complexType name='CMSRecipientPublicKeyType'>";
		SL12 += "<xsd:choice>";
		SL12 += "<xsd:element name='X509Certificate' type='xsd:base64Binary'/>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:element name='EncryptCMSResponse' type='EncryptCMSResponseType'/>";
		SL12 += "<xsd:complexType name='EncryptCMSResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='CMSMessage' type='xsd:base64Binary'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// EncryptedContent is optional, and ReturnResult defaults to 'xml' when absent.
		SL12 += "<xsd:element name='DecryptCMSRequest' type='DecryptCMSRequestType'/>";
		SL12 += "<xsd:complexType name='DecryptCMSRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='CMSMessage' type='xsd:base64Binary'/>";
		SL12 += "<xsd:element name='EncryptedContent' type='CMSEncryptedContentType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='ReturnResult' type='ReturnResultType' use='optional' default='xml'/>";
		SL12 += "</xsd:complexType>";
		// Both MetaInfo and Content may be omitted, so an empty EncryptedContent is valid.
		SL12 += "<xsd:complexType name='CMSEncryptedContentType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='MetaInfo' type='MetaInfoType' minOccurs='0'/>";
		SL12 += "<xsd:element name='Content' type='Base64OptRefContentType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// ReturnResultType admits exactly 'binary', 'xml' or 'none', compared case-sensitively.
		SL12 += "<xsd:simpleType name='ReturnResultType'>";
		SL12 += "<xsd:restriction base='xsd:string'>";
		SL12 += "<xsd:enumeration value='binary'/>";
		SL12 += "<xsd:enumeration value='xml'/>";
		SL12 += "<xsd:enumeration value='none'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		SL12 += "<xsd:element name='DecryptCMSResponse' type='DecryptCMSResponseType'/>";
		SL12 += "<xsd:complexType name='DecryptCMSResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='DecryptedData' type='xsd:base64Binary'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// The anonymous type extends EncryptXMLRequestType without adding anything, so the
		// element's content model equals that named type.
		SL12 += "<xsd:element name='EncryptXMLRequest'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:extension base='EncryptXMLRequestType'/>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		// Recipients and targets each repeat at least once, and EncryptionInfo may follow once.
		SL12 += "<xsd:complexType name='EncryptXMLRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='RecipientPublicKey' type='XMLRecipientPublicKeyType' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='ToBeEncrypted' type='ToBeEncryptedType' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='EncryptionInfo' type='EncryptionInfoType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Each ToBeEncrypted picks one target: Element or ElementContent, both addressed by a
		// required Selector token with an optional EncDataReference URI, or New, which carries
		// fresh content to insert.
		SL12 += "<xsd:complexType name='ToBeEncryptedType'>";
		SL12 += "<xsd:choice>";
		SL12 += "<xsd:element name='Element'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:attribute name='Selector' type='xsd:token' use='required'/>";
		SL12 += "<xsd:attribute name='EncDataReference' type='xsd:anyURI' use='optional'/>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "<xsd:element name='ElementContent'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:attribute name='Selector' type='xsd:token' use='required'/>";
		SL12 += "<xsd:attribute name='EncDataReference' type='xsd:anyURI' use='optional'/>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "<xsd:element name='New' type='XMLToBeEncryptedNewType'/>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		// New content needs MetaInfo, Content, and the ParentSelector and NodeCount attributes;
		// NodeCount is nonNegativeInteger, so 0 is accepted.
		SL12 += "<xsd:complexType name='XMLToBeEncryptedNewType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='MetaInfo' type='MetaInfoType'/>";
		SL12 += "<xsd:element name='Content' type='XMLToBeEncryptedNewContentType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='ParentSelector' type='xsd:token' use='required'/>";
		SL12 += "<xsd:attribute name='NodeCount' type='xsd:nonNegativeInteger' use='required'/>";
		SL12 += "</xsd:complexType>";
		// Extends the three-way content choice with an optional EncDataReference URI.
		SL12 += "<xsd:complexType name='XMLToBeEncryptedNewContentType'>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:extension base='Base64XMLLocRefContentType'>";
		SL12 += "<xsd:attribute name='EncDataReference' type='xsd:anyURI' use='optional'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		// A recipient key is either the global dsig:KeyValue element or a base64 X509Certificate,
		// exactly one of them.
		SL12 += "<xsd:complexType name='XMLRecipientPublicKeyType'>";
		SL12 += "<xsd:choice>";
		SL12 += "<xsd:element ref='dsig:KeyValue'/>";
		SL12 += "<xsd:element name='X509Certificate' type='xsd:base64Binary'/>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		// EncryptionEnvironment is required; EncryptedKeyLocation is optional, but both of its
		// attributes are required when it appears, and Supplement elements follow.
		SL12 += "<xsd:complexType name='EncryptionInfoType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='EncryptionEnvironment' type='Base64XMLOptRefContentType'/>";
		SL12 += "<xsd:element name='EncryptedKeyLocation' minOccurs='0'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:attribute name='ParentSelector' type='xsd:token' use='required'/>";
		SL12 += "<xsd:attribute name='NodeCount' type='xsd:nonNegativeInteger' use='required'/>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "<xsd:element name='Supplement' type='DataObjectAssociationType' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// EncryptionEnvironment wraps exactly one element of any namespace and is followed by zero
		// or more EncryptedData items.
		SL12 += "<xsd:element name='EncryptXMLResponse' type='EncryptXMLResponseType'/>";
		SL12 += "<xsd:complexType name='EncryptXMLResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='EncryptionEnvironment'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:any namespace='##any' processContents='lax'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "<xsd:element name='EncryptedData' type='EncryptedDataType' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Base64 text with a required anyURI EncDataReference, so an EncryptedData without that
		// attribute fails validation.
		SL12 += "<xsd:complexType name='EncryptedDataType'>";
		SL12 += "<xsd:simpleContent>";
		SL12 += "<xsd:extension base='xsd:base64Binary'>";
		SL12 += "<xsd:attribute name='EncDataReference' type='xsd:anyURI' use='required'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:simpleContent>";
		SL12 += "</xsd:complexType>";
		// EncryptedContent and EncrElemsSelector are both required, and ReturnResult defaults to
		// 'xml'.
		SL12 += "<xsd:element name='DecryptXMLRequest' type='DecryptXMLRequestType'/>";
		SL12 += "<xsd:complexType name='DecryptXMLRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='EncryptedContent' type='Base64XMLOptRefContentType'/>";
		SL12 += "<xsd:element name='EncrElemsSelector' type='xsd:string'/>";
		SL12 += "<xsd:element name='Supplement' type='DataObjectAssociationType' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='ReturnResult' type='ReturnResultType' use='optional' default='xml'/>";
		SL12 += "</xsd:complexType>";
		// The whole sequence is optional, so a response is either empty or has one
		// CandidateDocument followed by any number of DecryptedBinaryData items, each needing an
		// EncrElemSelector; DecryptedBinaryData alone, without CandidateDocument, does not
		// validate.
		SL12 += "<xsd:element name='DecryptXMLResponse' type='DecryptXMLResponseType'/>";
		SL12 += "<xsd:complexType name='DecryptXMLResponseType'>";
		SL12 += "<xsd:sequence minOccurs='0'>";
		SL12 += "<xsd:element name='CandidateDocument' type='XMLContentType'/>";
		SL12 += "<xsd:element name='DecryptedBinaryData' minOccurs='0' maxOccurs='unbounded'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:simpleContent>";
		SL12 += "<xsd:extension base='xsd:base64Binary'>";
		SL12 += "<xsd:attribute name='EncrElemSelector' type='xsd:string' use='required'/>";
		SL12 += "<xsd:attribute name='MimeType' type='xsd:string' use='optional'/>";
		SL12 += "<xsd:attribute name='Encoding' type='xsd:anyURI' use='optional'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:simpleContent>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// HashInfo repeats at least once.
		SL12 += "<xsd:element name='CreateHashRequest' type='CreateHashRequestType'/>";
		SL12 += "<xsd:complexType name='CreateHashRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='HashInfo' type='CreateHashInfoRequestType' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// HashData and HashAlgorithm are required, and RespondHashData must be given explicitly
		// because it has no default.
		SL12 += "<xsd:complexType name='CreateHashInfoRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='HashData' type='HashDataType'/>";
		SL12 += "<xsd:element name='HashAlgorithm' type='xsd:anyURI'/>";
		SL12 += "<xsd:element name='FriendlyName' type='xsd:string' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='RespondHashData' type='xsd:boolean' use='required'/>";
		SL12 += "</xsd:complexType>";
		// Hash input pairs required MetaInfo with content that may be base64, XML or only a
		// Reference.
		SL12 += "<xsd:complexType name='HashDataType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='MetaInfo' type='MetaInfoType'/>";
		SL12 += "<xsd:element name='Content' type='Base64XMLOptRefContentType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// The response holds one or more HashInfo entries.
		SL12 += "<xsd:element name='CreateHashResponse' type='CreateHashResponseType'/>";
		SL12 += "<xsd:complexType name='CreateHashResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='HashInfo' type='CreateHashInfoResponseType' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// In the response, HashData becomes optional while HashValue, as base64 text, is required.
		SL12 += "<xsd:complexType name='CreateHashInfoResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='HashData' type='HashDataType' minOccurs='0'/>";
		SL12 += "<xsd:element name='HashAlgorithm' type='xsd:anyURI'/>";
		SL12 += "<xsd:element name='FriendlyName' type='xsd:string' minOccurs='0'/>";
		SL12 += "<xsd:element name='HashValue' type='xsd:base64Binary'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Verification takes one or more HashInfo entries.
		SL12 += "<xsd:element name='VerifyHashRequest' type='VerifyHashRequestType'/>";
		SL12 += "<xsd:complexType name='VerifyHashRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='HashInfo' type='VerifyHashInfoRequestType' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Unlike the create request, a verify entry must carry the expected HashValue alongside
		// the data.
		SL12 += "<xsd:complexType name='VerifyHashInfoRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='HashData' type='HashDataType'/>";
		SL12 += "<xsd:element name='HashAlgorithm' type='xsd:anyURI'/>";
		SL12 += "<xsd:element name='FriendlyName' type='xsd:string' minOccurs='0'/>";
		SL12 += "<xsd:element name='HashValue' type='xsd:base64Binary'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// The response lists at least one VerificationResult.
		SL12 += "<xsd:element name='VerifyHashResponse' type='VerifyHashResponseType'/>";
		SL12 += "<xsd:complexType name='VerifyHashResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='VerificationResult' type='VerificationResultType' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Result is xsd:boolean, whose lexical forms are 'true', 'false', '1' and '0';
		// FriendlyName is optional.
		SL12 += "<xsd:complexType name='VerificationResultType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='FriendlyName' type='xsd:string' minOccurs='0'/>";
		SL12 += "<xsd:element name='Result' type='xsd:boolean'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// An empty request is the only valid form, and the response lists zero or more
		// identifiers.
		SL12 += "<xsd:element name='InfoboxAvailableRequest' type='InfoboxAvailableRequestType'/>";
		SL12 += "<xsd:complexType name='InfoboxAvailableRequestType'/>";
		SL12 += "<xsd:element name='InfoboxAvailableResponse' type='InfoboxAvailableResponseType'/>";
		SL12 += "<xsd:complexType name='InfoboxAvailableResponseType'>";
		SL12 += "<xsd:sequence minOccurs='0' maxOccurs='unbounded'>";
		SL12 += "<xsd:element name='InfoboxIdentifier' type='BoxIdentifierType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// InfoboxIdentifier, InfoboxType, Creator and Purpose are required in this order; the four
		// access and confirmation elements after them are each optional but must keep the listed
		// order when present.
		SL12 += "<xsd:element name='InfoboxCreateRequest' type='InfoboxCreateRequestType'/>";
		SL12 += "<xsd:complexType name='InfoboxCreateRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='InfoboxIdentifier' type='BoxIdentifierType'/>";
		SL12 += "<xsd:element name='InfoboxType' type='InfoboxTypeType'/>";
		SL12 += "<xsd:element name='Creator' type='xsd:string'/>";
		SL12 += "<xsd:element name='Purpose' type='xsd:string'/>";
		SL12 += "<xsd:element name='ReadAccessAuthorization' type='AccessAuthorizationType' minOccurs='0'/>";
		SL12 += "<xsd:element name='UpdateAccessAuthorization' type='AccessAuthorizationType' minOccurs='0'/>";
		SL12 += "<xsd:element name='ReadUserConfirmation' type='UserConfirmationType' minOccurs='0'/>";
		SL12 += "<xsd:element name='UpdateUserConfirmation' type='UserConfirmationType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// InfoboxType must be exactly 'BinaryFile' or 'AssocArray'.
		SL12 += "<xsd:simpleType name='InfoboxTypeType'>";
		SL12 += "<xsd:restriction base='xsd:string'>";
		SL12 += "<xsd:enumeration value='BinaryFile'/>";
		SL12 += "<xsd:enumeration value='AssocArray'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		// At least one RequesterID is required, and the UserMayChange boolean must be stated.
		SL12 += "<xsd:complexType name='AccessAuthorizationType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='RequesterID' type='RequesterIDType' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:attribute name='UserMayChange' type='xsd:boolean' use='required'/>";
		SL12 += "</xsd:complexType>";
		// RequesterIDSimpleType adds no facet to xsd:string; RequesterIDType wraps it so that a
		// required AuthenticationClass attribute can be attached to the text.
		SL12 += "<xsd:simpleType name='RequesterIDSimpleType'>";
		SL12 += "<xsd:restriction base='xsd:string'/>";
		SL12 += "</xsd:simpleType>";
		SL12 += "<xsd:complexType name='RequesterIDType'>";
		SL12 += "<xsd:simpleContent>";
		SL12 += "<xsd:extension base='RequesterIDSimpleType'>";
		SL12 += "<xsd:attribute name='AuthenticationClass' type='AuthenticationClassType' use='required'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:simpleContent>";
		SL12 += "</xsd:complexType>";
		// The text must be one of the four confirmation levels listed below, and UserMayChange is
		// required, so confirm text with UserMayChange='false' is valid while the same element
		// without the attribute fails.
		SL12 += "<xsd:complexType name='UserConfirmationType'>";
		SL12 += "<xsd:simpleContent>";
		SL12 += "<xsd:extension base='UserConfirmationSimpleType'>";
		SL12 += "<xsd:attribute name='UserMayChange' type='xsd:boolean' use='required'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:simpleContent>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:simpleType name='UserConfirmationSimpleType'>";
		SL12 += "<xsd:restriction base='xsd:string'>";
		SL12 += "<xsd:enumeration value='none'/>";
		SL12 += "<xsd:enumeration value='info'/>";
		SL12 += "<xsd:enumeration value='confirm'/>";
		SL12 += "<xsd:enumeration value='confirmWithSecret'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		// AuthenticationClass accepts exactly one of the four listed strings.
		SL12 += "<xsd:simpleType name='AuthenticationClassType'>";
		SL12 += "<xsd:restriction base='xsd:string'>";
		SL12 += "<xsd:enumeration value='anonym'/>";
		SL12 += "<xsd:enumeration value='pseudoanonym'/>";
		SL12 += "<xsd:enumeration value='certified'/>";
		SL12 += "<xsd:enumeration value='certifiedGovAgency'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		// Create and delete responses have empty types, and the delete request names only the
		// infobox.
		SL12 += "<xsd:element name='InfoboxCreateResponse' type='InfoboxCreateResponseType'/>";
		SL12 += "<xsd:complexType name='InfoboxCreateResponseType'/>";
		SL12 += "<xsd:element name='InfoboxDeleteRequest' type='InfoboxDeleteRequestType'/>";
		SL12 += "<xsd:complexType name='InfoboxDeleteRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='InfoboxIdentifier' type='BoxIdentifierType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:element name='InfoboxDeleteResponse' type='InfoboxDeleteResponseType'/>";
		SL12 += "<xsd:complexType name='InfoboxDeleteResponseType'/>";
		// Compared with getSL10Schema(), this request has no Silent attribute and accepts an
		// optional BoxSpecificParameters element after the parameter choice.
		SL12 += "<xsd:element name='InfoboxReadRequest' type='InfoboxReadRequestType'/>";
		SL12 += "<xsd:complexType name='InfoboxReadRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='InfoboxIdentifier' type='BoxIdentifierType'/>";
		SL12 += "<xsd:choice>";
		SL12 += "<xsd:element name='BinaryFileParameters' type='InfoboxReadParamsBinaryFileType'/>";
		SL12 += "<xsd:element name='AssocArrayParameters' type='InfoboxReadParamsAssocArrayType'/>";
		SL12 += "</xsd:choice>";
		SL12 += "<xsd:element name='BoxSpecificParameters' type='AnyChildrenType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:complexType name='InfoboxReadParamsBinaryFileType'>";
		SL12 += "<xsd:attribute name='ContentIsXMLEntity' type='xsd:boolean' use='optional' default='false'/>";
		SL12 += "</xsd:complexType>";
		// ReadKeys and ReadPairs each gain an optional UserMakesUnique flag defaulting to false.
		SL12 += "<xsd:complexType name='InfoboxReadParamsAssocArrayType'>";
		SL12 += "<xsd:choice>";
		SL12 += "<xsd:element name='ReadKeys'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:attribute name='SearchString' type='WildCardSearchStringType' use='required'/>";
		SL12 += "<xsd:attribute name='UserMakesUnique' type='xsd:boolean' use='optional' default='false'/>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "<xsd:element name='ReadPairs'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:attribute name='SearchString' type='WildCardSearchStringType' use='required'/>";
		SL12 += "<xsd:attribute name='UserMakesUnique' type='xsd:boolean' use='optional' default='false'/>";
		SL12 += "<xsd:attribute name='ValuesAreXMLEntities' type='xsd:boolean' use='optional' default='false'/>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "<xsd:element name='ReadValue'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:attribute name='Key' type='BoxIdentifierType' use='required'/>";
		SL12 += "<xsd:attribute name='ValueIsXMLEntity' type='xsd:boolean' use='optional' default='false'/>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		// A global element with anyURI text, so it may appear as a document root or fill a
		// wildcard.
		SL12 += "<xsd:element name='IdentityLinkDomainIdentifier' type='xsd:anyURI'/>";
		// BinaryFileData now uses Base64XMLContentType, which allows base64 content, XML content
		// or neither.
		SL12 += "<xsd:element name='InfoboxReadResponse' type='InfoboxReadResponseType'/>";
		SL12 += "<xsd:complexType name='InfoboxReadResponseType'>";
		SL12 += "<xsd:choice>";
		SL12 += "<xsd:element name='BinaryFileData' type='Base64XMLContentType'/>";
		SL12 += "<xsd:element name='AssocArrayData' type='InfoboxReadDataAssocArrayType'/>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		// Keys and pairs cannot be mixed, and either run may be empty.
		SL12 += "<xsd:complexType name='InfoboxReadDataAssocArrayType'>";
		SL12 += "<xsd:choice>";
		SL12 += "<xsd:sequence minOccurs='0' maxOccurs='unbounded'>";
		SL12 += "<xsd:element name='Key' type='BoxIdentifierType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "<xsd:sequence minOccurs='0' maxOccurs='unbounded'>";
		SL12 += "<xsd:element name='Pair' type='InfoboxAssocArrayPairType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		// BoxSpecificParameters may follow the update choice, as in the read request.
		SL12 += "<xsd:element name='InfoboxUpdateRequest' type='InfoboxUpdateRequestType'/>";
		SL12 += "<xsd:complexType name='InfoboxUpdateRequestType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='InfoboxIdentifier' type='BoxIdentifierType'/>";
		SL12 += "<xsd:choice>";
		SL12 += "<xsd:element name='BinaryFileParameters' type='Base64XMLContentType'/>";
		SL12 += "<xsd:element name='AssocArrayParameters' type='InfoboxUpdateParamsAssocArrayType'/>";
		SL12 += "</xsd:choice>";
		SL12 += "<xsd:element name='BoxSpecificParameters' type='AnyChildrenType' minOccurs='0'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// Exactly one of the three edits per request, as in getSL10Schema().
		SL12 += "<xsd:complexType name='InfoboxUpdateParamsAssocArrayType'>";
		SL12 += "<xsd:choice>";
		SL12 += "<xsd:element name='UpdateKey'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:attribute name='Key' type='xsd:token' use='required'/>";
		SL12 += "<xsd:attribute name='NewKey' type='xsd:token' use='required'/>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "<xsd:element name='UpdateValue' type='InfoboxAssocArrayPairType'/>";
		SL12 += "<xsd:element name='DeletePair'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:attribute name='Key' type='xsd:token' use='required'/>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:element name='InfoboxUpdateResponse' type='InfoboxUpdateResponseType'/>";
		SL12 += "<xsd:complexType name='InfoboxUpdateResponseType'/>";
		// Null operations keep empty types, so only childless elements without attributes
		// validate.
		SL12 += "<xsd:element name='NullOperationRequest' type='NullOperationRequestType'/>";
		SL12 += "<xsd:complexType name='NullOperationRequestType'/>";
		SL12 += "<xsd:element name='NullOperationResponse' type='NullOperationResponseType'/>";
		SL12 += "<xsd:complexType name='NullOperationResponseType'/>";
		// The anonymous type extends the empty GetPropertiesRequestType, so the element must stay
		// empty.
		SL12 += "<xsd:element name='GetPropertiesRequest'>";
		SL12 += "<xsd:complexType>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:extension base='GetPropertiesRequestType'/>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:element>";
		SL12 += "<xsd:complexType name='GetPropertiesRequestType'/>";
		SL12 += "<xsd:element name='GetPropertiesResponse' type='GetPropertiesResponseType'/>";
		// KeyboxIdentifier is optional here and typed QualifiedBoxIdentifierType, and
		// ProtocolVersion is a token instead of anyURI; ViewerMediaType, XMLSignatureTransform,
		// Binding and ProtocolVersion each still need at least one occurrence.
		SL12 += "<xsd:complexType name='GetPropertiesResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='ViewerMediaType' type='MimeTypeType' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='XMLSignatureTransform' type='xsd:anyURI' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='KeyboxIdentifier' type='QualifiedBoxIdentifierType' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='Binding' type='BindingType' maxOccurs='unbounded'/>";
		SL12 += "<xsd:element name='ProtocolVersion' type='xsd:token' maxOccurs='unbounded'/>";
		SL12 += "<xsd:any namespace='##other' minOccurs='0' maxOccurs='unbounded'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// This BindingType extends the non-mixed AnyChildrenType, so text directly inside a
		// Binding fails here, whereas getSL10Schema() declares Binding mixed.
		SL12 += "<xsd:complexType name='BindingType'>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:extension base='AnyChildrenType'>";
		SL12 += "<xsd:attribute name='Identifier' type='xsd:token' use='required'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		// A box identifier token that carries two required boolean attributes, Signature and
		// Encryption; omitting either fails validation.
		SL12 += "<xsd:complexType name='QualifiedBoxIdentifierType'>";
		SL12 += "<xsd:simpleContent>";
		SL12 += "<xsd:extension base='BoxIdentifierType'>";
		SL12 += "<xsd:attribute name='Signature' type='xsd:boolean' use='required'/>";
		SL12 += "<xsd:attribute name='Encryption' type='xsd:boolean' use='required'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:simpleContent>";
		SL12 += "</xsd:complexType>";
		// The request is empty or carries both TokenStatus and MaxDelay, never one of them alone.
		SL12 += "<xsd:element name='GetStatusRequest' type='GetStatusRequestType'/>";
		SL12 += "<xsd:complexType name='GetStatusRequestType'>";
		SL12 += "<xsd:sequence minOccurs='0'>";
		SL12 += "<xsd:element name='TokenStatus' type='TokenStatusType'/>";
		SL12 += "<xsd:element name='MaxDelay' type='xsd:nonNegativeInteger'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:element name='GetStatusResponse' type='GetStatusResponseType'/>";
		SL12 += "<xsd:complexType name='GetStatusResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='TokenStatus' type='TokenStatusType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:simpleType name='TokenStatusType'>";
		SL12 += "<xsd:restriction base='xsd:string'>";
		SL12 += "<xsd:enumeration value='ready'/>";
		SL12 += "<xsd:enumeration value='removed'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		// ErrorCode here uses the bounded ErrorCodeType declared next.
		SL12 += "<xsd:element name='ErrorResponse' type='ErrorResponseType'/>";
		SL12 += "<xsd:complexType name='ErrorResponseType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='ErrorCode' type='ErrorCodeType'/>";
		SL12 += "<xsd:element name='Info' type='xsd:string'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// ErrorCode is bounded to 1000 through 99999 inclusive: 1000 and 99999 pass, while 999 and
		// 100000 fail validation.
		SL12 += "<xsd:simpleType name='ErrorCodeType'>";
		SL12 += "<xsd:restriction base='xsd:integer'>";
		SL12 += "<xsd:minInclusive value='1000'/>";
		SL12 += "<xsd:maxInclusive value='99999'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		// Both types restrict token without facets, so values are whitespace-collapsed but
		// otherwise unrestricted.
		SL12 += "<xsd:simpleType name='BoxIdentifierType'>";
		SL12 += "<xsd:restriction base='xsd:token'/>";
		SL12 += "</xsd:simpleType>";
		SL12 += "<xsd:simpleType name='MimeTypeType'>";
		SL12 += "<xsd:restriction base='xsd:token'/>";
		SL12 += "</xsd:simpleType>";
		// Several pattern facets in one restriction act as alternatives, so a value passes if it
		// matches either one: the segment pattern also used in getSL10Schema(), or the literal
		// '**', which the first pattern rejects because it puts two stars in one segment.
		SL12 += "<xsd:simpleType name='WildCardSearchStringType'>";
		SL12 += "<xsd:restriction base='xsd:string'>";
		SL12 += "<xsd:pattern value='[^\\*/]*(\\*[^\\*/]*)?(/[^\\*/]*(\\*[^\\*/]*)?)*'/>";
		SL12 += "<xsd:pattern value='\\*\\*'/>";
		SL12 += "</xsd:restriction>";
		SL12 += "</xsd:simpleType>";
		// A pair takes base64 or XML content, or none, plus a required Key string.
		SL12 += "<xsd:complexType name='InfoboxAssocArrayPairType'>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:extension base='Base64XMLContentType'>";
		SL12 += "<xsd:attribute name='Key' type='xsd:string' use='required'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		// AnyChildrenType and AnyMixedChildrenType share one content model and differ only in
		// mixed, so text between child elements is rejected in the first and allowed in the
		// second.
		SL12 += "<xsd:complexType name='AnyChildrenType' mixed='false'>";
		SL12 += "<xsd:sequence minOccurs='0' maxOccurs='unbounded'>";
		SL12 += "<xsd:any namespace='##any' processContents='lax'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:complexType name='AnyMixedChildrenType' mixed='true'>";
		SL12 += "<xsd:sequence minOccurs='0' maxOccurs='unbounded'>";
		SL12 += "<xsd:any namespace='##any' processContents='lax'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		// XMLContentType builds on the mixed variant and adds an optional xml:space, which needs
		// the imported xml-namespace schema.
		SL12 += "<xsd:complexType name='XMLContentType' mixed='true'>";
		SL12 += "<xsd:complexContent mixed='true'>";
		SL12 += "<xsd:extension base='AnyMixedChildrenType'>";
		SL12 += "<xsd:attribute ref='xml:space' use='optional'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		// The content types below form a family: a base choice of allowed contents, then OptRef
		// and ReqRef extensions that add a Reference anyURI attribute as optional or required.
		// Bases such as Base64XMLLocRefContentType are declared after the types extending them,
		// which XML Schema permits.
		SL12 += "<xsd:complexType name='Base64XMLLocRefOptRefContentType'>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:extension base='Base64XMLLocRefContentType'>";
		SL12 += "<xsd:attribute name='Reference' type='xsd:anyURI' use='optional'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		// With use='required', an element of this type needs Reference even when it carries inline
		// content: a Content with Base64Content but no Reference attribute fails.
		SL12 += "<xsd:complexType name='Base64XMLLocRefReqRefContentType'>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:extension base='Base64XMLLocRefContentType'>";
		SL12 += "<xsd:attribute name='Reference' type='xsd:anyURI' use='required'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:complexType name='Base64XMLOptRefContentType'>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:extension base='Base64XMLContentType'>";
		SL12 += "<xsd:attribute name='Reference' type='xsd:anyURI' use='optional'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:complexType name='Base64OptRefContentType'>";
		SL12 += "<xsd:complexContent>";
		SL12 += "<xsd:extension base='Base64ContentType'>";
		SL12 += "<xsd:attribute name='Reference' type='xsd:anyURI' use='optional'/>";
		SL12 += "</xsd:extension>";
		SL12 += "</xsd:complexContent>";
		SL12 += "</xsd:complexType>";
		// Each base choice has minOccurs='0', so an element of any of these types may also be
		// empty. Base64ContentType offers base64 only, Base64XMLContentType adds XMLContent, and
		// Base64XMLLocRefContentType adds LocRefContent, a URI.
		SL12 += "<xsd:complexType name='Base64ContentType'>";
		SL12 += "<xsd:choice minOccurs='0'>";
		SL12 += "<xsd:element name='Base64Content' type='xsd:base64Binary'/>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:complexType name='Base64XMLContentType'>";
		SL12 += "<xsd:choice minOccurs='0'>";
		SL12 += "<xsd:element name='Base64Content' type='xsd:base64Binary'/>";
		SL12 += "<xsd:element name='XMLContent' type='XMLContentType'/>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		SL12 += "<xsd:complexType name='Base64XMLLocRefContentType'>";
		SL12 += "<xsd:choice minOccurs='0'>";
		SL12 += "<xsd:element name='Base64Content' type='xsd:base64Binary'/>";
		SL12 += "<xsd:element name='XMLContent' type='XMLContentType'/>";
		SL12 += "<xsd:element name='LocRefContent' type='xsd:anyURI'/>";
		SL12 += "</xsd:choice>";
		SL12 += "</xsd:complexType>";
		// Every Supplement content must name a Reference, because Content uses the ReqRef type;
		// MetaInfo stays optional.
		SL12 += "<xsd:complexType name='DataObjectAssociationType'>";
		SL12 += "<xsd:sequence>";
		SL12 += "<xsd:element name='MetaInfo' type='MetaInfoType' minOccurs='0'/>";
		SL12 += "<xsd:element name='Content' type='Base64XMLLocRefReqRefContentType'/>";
		SL12 += "</xsd:sequence>";
		SL12 += "</xsd:complexType>";
		SL12 += "</xsd:schema>";
		return SL12;
	}
	// ========================================================================
}
