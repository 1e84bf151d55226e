/*
 * Answers every entity request from a SAX parser with one fixed, in-memory XML Schema that admits
 * only a small XHTML subset, instead of reading anything named by the public or system identifier.
 * resolveEntity logs the identifiers, builds the schema text by string concatenation and wraps it
 * in an InputSource over a StringReader. The schema first defines content groups and restricted
 * simple types for colors, font sizes, font faces and lengths, then the attribute groups and
 * element types built on them. The only state is the log field, fetched again from
 * Log.getInstance() on each call.
 */
package at.obviTor.secsign.viewer;

import at.obviTor.util.Log;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** 
 * Entity resolver for the SAX reader. Instead of loading any referenced external entity, it always supplies a
 * built-in, restricted XHTML schema.
 */

class MyResolver implements EntityResolver
{
  /**
   * Shared logger; it is assigned at the start of every resolveEntity call rather than at
   * construction, so it is null until the first call.
   */
  private Log log;

  /** 
  * Builds the restricted XHTML schema and returns it as the entity source.
  * 
  * @param publicId - the public identifier of the entity, only logged
  * @param systemId - the system identifier of the entity, only logged
  * @return the schema as input source
  */
  @Override
  public InputSource resolveEntity(String publicId, String systemId)
  {
    // The logger must be fetched before the write below, because log.write dereferences this
    // field; both messages in this method use level 2.
    this.log = Log.getInstance();
    log.write("class SecureHTMLProcessor-MyResolver: resolveEntity: start"+", publicId:"+publicId+",systemId:"+systemId,2);
    // The schema is handed to the parser as a character stream, so it is read as characters and
    // the declared encoding does not drive any byte decoding.
    String xhtml = "<?xml version='1.0' encoding='UTF-8'?>";
      // Target and default namespace are both XHTML, so unprefixed values such as ref='h1' or
      // type='Color' resolve to components declared further down in this same schema; XSD permits
      // these forward references.
      xhtml+="<xs:schema targetNamespace='http://www.w3.org/1999/xhtml' xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='http://www.w3.org/1999/xhtml'>";

				// Each of these groups wraps one repeatable inner choice, so it matches zero or
				// more of its elements in any order: h2, h1, h2, or nothing at all, all satisfy
				// Heading.class.
				xhtml+="	<xs:group name='Heading.class'>";
					xhtml+="		<xs:choice>";
						xhtml+="			<xs:choice minOccurs='0' maxOccurs='unbounded'>";
								xhtml+="				<xs:element ref='h1'/>";
								xhtml+="				<xs:element ref='h2'/>";
								xhtml+="				<xs:element ref='h3'/>";
								xhtml+="				<xs:element ref='h4'/>";
								xhtml+="				<xs:element ref='h5'/>";
								xhtml+="				<xs:element ref='h6'/>";
						xhtml+="			</xs:choice>";
					xhtml+="		</xs:choice>";
				xhtml+="	</xs:group>";

				// Only ul, ol and dl count as lists; li is not in this group and can appear only
				// inside ol or ul.
				xhtml+="	<xs:group name='List.class'>";
					xhtml+="		<xs:choice>";
						xhtml+="			<xs:choice minOccurs='0' maxOccurs='unbounded'>";
							xhtml+="				<xs:element ref='ul'/>";
							xhtml+="				<xs:element ref='ol'/>";
							xhtml+="				<xs:element ref='dl'/>";
						xhtml+="			</xs:choice>";
					xhtml+="		</xs:choice>";
				xhtml+="	</xs:group>";

				// Block.class pulls in List.class, so lists are allowed wherever blocks are; img
				// and hr sit here as blocks, not as inline text.
				xhtml+="	<xs:group name='Block.class'>";
					xhtml+="		<xs:choice>";
						xhtml+="			<xs:choice minOccurs='0' maxOccurs='unbounded'>";
							xhtml+="				<xs:element ref='p'/>";
							xhtml+="				<xs:element ref='blockquote'/>";
							xhtml+="				<xs:element ref='table'/>";
							xhtml+="				<xs:element ref='pre'/>";
							xhtml+="				<xs:element ref='img'/>";
							xhtml+="				<xs:element ref='hr' minOccurs='0' maxOccurs='unbounded'/>";
							xhtml+="				<xs:group ref='List.class'/>";
						xhtml+="			</xs:choice>";
					xhtml+="		</xs:choice>";
				xhtml+="	</xs:group>";

				// Block.mix adds headings to blocks and inline text, and is the content model of
				// body, blockquote, td and th.
				xhtml+="	<xs:group name='Block.mix'>";
					xhtml+="		<xs:choice>";
						xhtml+="			<xs:choice minOccurs='0' maxOccurs='unbounded'>";
							xhtml+="				<xs:group ref='Heading.class'/>";
							xhtml+="				<xs:group ref='Text.class'/>";
							xhtml+="				<xs:group ref='Block.class'/>";
						xhtml+="			</xs:choice>";
					xhtml+="		</xs:choice>";
				xhtml+="	</xs:group>";

				// Flow.mix is Block.mix without the headings and is used by dd and li, so an h1
				// inside a list item fails validation.
				xhtml+="	<xs:group name='Flow.mix'>";
					xhtml+="		<xs:choice>";
						xhtml+="			<xs:choice minOccurs='0' maxOccurs='unbounded'>";
							xhtml+="				<xs:group ref='Block.class'/>";
							xhtml+="				<xs:group ref='Text.class'/>";
						xhtml+="			</xs:choice>";
					xhtml+="		</xs:choice>";
				xhtml+="	</xs:group>";

				// Inline formatting allowed inside text; these eight elements can nest through
				// Text.type and font.type, while anchors, span and similar tags are not declared
				// anywhere, so they fail validation.
				xhtml+="	<xs:group name='Text.class'>";
					xhtml+="		<xs:choice>";
						xhtml+="			<xs:choice minOccurs='0' maxOccurs='unbounded'>";
							xhtml+="				<xs:element ref='font'/>";
							xhtml+="				<xs:element ref='br'/>";
							xhtml+="				<xs:element ref='tt'/>";
							xhtml+="				<xs:element ref='i'/>";
							xhtml+="				<xs:element ref='b'/>";
							xhtml+="				<xs:element ref='big'/>";
							xhtml+="				<xs:element ref='sub'/>";
							xhtml+="				<xs:element ref='sup'/>";
					xhtml+="			</xs:choice>";
					xhtml+="		</xs:choice>";
					xhtml+="	</xs:group>";

					// Enumeration facets compare case-sensitively, so each of the sixteen color
					// names appears twice, capitalised and in lower case; 'RED' or a hex value
					// such as '#ff0000' matches neither form.
					xhtml+="	<xs:simpleType name='Color'>";
					xhtml+="		<xs:restriction base='xs:string'>";
					xhtml+="			<xs:enumeration value='Black'/>";
					xhtml+="			<xs:enumeration value='black'/>";
					xhtml+="			<xs:enumeration value='Silver'/>";
					xhtml+="			<xs:enumeration value='silver'/>";
					xhtml+="			<xs:enumeration value='Gray'/>";
					xhtml+="			<xs:enumeration value='gray'/>";
					xhtml+="			<xs:enumeration value='White'/>";
					xhtml+="			<xs:enumeration value='white'/>";
					xhtml+="			<xs:enumeration value='Maroon'/>";
					xhtml+="			<xs:enumeration value='maroon'/>";
					xhtml+="			<xs:enumeration value='Red'/>";
					xhtml+="			<xs:enumeration value='red'/>";
					xhtml+="			<xs:enumeration value='Purple'/>";
					xhtml+="			<xs:enumeration value='purple'/>";
					xhtml+="			<xs:enumeration value='Fuchsia'/>";
					xhtml+="			<xs:enumeration value='fuchsia'/>";
					xhtml+="			<xs:enumeration value='Green'/>";
					xhtml+="			<xs:enumeration value='green'/>";
					xhtml+="			<xs:enumeration value='Lime'/>";
					xhtml+="			<xs:enumeration value='lime'/>";
					xhtml+="			<xs:enumeration value='Olive'/>";
					xhtml+="			<xs:enumeration value='olive'/>";
					xhtml+="			<xs:enumeration value='Yellow'/>";
					xhtml+="			<xs:enumeration value='yellow'/>";
					xhtml+="			<xs:enumeration value='Navy'/>";
					xhtml+="			<xs:enumeration value='navy'/>";
					xhtml+="			<xs:enumeration value='Blue'/>";
					xhtml+="			<xs:enumeration value='blue'/>";
					xhtml+="			<xs:enumeration value='Teal'/>";
					xhtml+="			<xs:enumeration value='teal'/>";
					xhtml+="			<xs:enumeration value='Aqua'/>";
					xhtml+="			<xs:enumeration value='aqua'/>";
					xhtml+="		</xs:restriction>";
					xhtml+="	</xs:simpleType>";

					// Sizes are compared as literal strings, not numbers: '+2' and '2' are both
					// accepted, while '1', '02', '-2' and '+5' are not.
					xhtml+="	<xs:simpleType name='FontSize'>";
					xhtml+="		<xs:restriction base='xs:string'>";
					xhtml+="			<xs:enumeration value='-1'/>";
					xhtml+="			<xs:enumeration value='+1'/>";
					xhtml+="			<xs:enumeration value='+2'/>";
					xhtml+="			<xs:enumeration value='+3'/>";
					xhtml+="			<xs:enumeration value='+4'/>";
					xhtml+="			<xs:enumeration value='2'/>";
					xhtml+="			<xs:enumeration value='3'/>";
					xhtml+="			<xs:enumeration value='4'/>";
					xhtml+="			<xs:enumeration value='5'/>";
					xhtml+="			<xs:enumeration value='6'/>";
					xhtml+="			<xs:enumeration value='7'/>";
					xhtml+="		</xs:restriction>";
					xhtml+="	</xs:simpleType>";

					// Four font families, each in two casings; a fallback list such as 'Arial,
					// sans-serif' matches no value.
					xhtml+="	<xs:simpleType name='FontFace'>";
					xhtml+="		<xs:restriction base='xs:string'>";
					xhtml+="			<xs:enumeration value='Arial'/>";
					xhtml+="			<xs:enumeration value='arial'/>";
					xhtml+="			<xs:enumeration value='Times New Roman'/>";
					xhtml+="			<xs:enumeration value='times new roman'/>";
					xhtml+="			<xs:enumeration value='Verdana'/>";
					xhtml+="			<xs:enumeration value='verdana'/>";
					xhtml+="			<xs:enumeration value='courier new'/>";
					xhtml+="			<xs:enumeration value='Courier New'/>";
					xhtml+="		</xs:restriction>";
					xhtml+="	</xs:simpleType>";

					// Length and Pixels are both integers from 0 to 1000 inclusive; Length backs
					// cellspacing, cellpadding, rowspan and colspan, and Pixels only the table
					// border.
					xhtml+="	<xs:simpleType name='Length'>";
					xhtml+="		<xs:restriction base='xs:integer'>";
					xhtml+="			<xs:minInclusive value='0'/>";
					xhtml+="			<xs:maxInclusive value='1000'/>";
					xhtml+="		</xs:restriction>";
					xhtml+="	</xs:simpleType>";

					// Pattern facets in one restriction are alternatives, and each must match the
					// whole value: '7', '42%', '100%', '999px' and '10000' pass, while '150%',
					// '10001' and '5em' fail. The four-digit forms also admit leading zeros, so
					// '0042px' passes.
					xhtml+="	<xs:simpleType name='restrictedLength'>";
					xhtml+="		<xs:restriction base='xs:string'>";
					xhtml+="			<xs:pattern value='\\d{2}%'/>";
					xhtml+="			<xs:pattern value='\\d{1}%'/>";
					xhtml+="			<xs:pattern value='100%'/>";
					xhtml+="			<xs:pattern value='\\d{1}'/>";
					xhtml+="			<xs:pattern value='\\d{2}'/>";
					xhtml+="			<xs:pattern value='\\d{3}'/>";
					xhtml+="			<xs:pattern value='\\d{4}'/>";
					xhtml+="			<xs:pattern value='10000'/>";
					xhtml+="			<xs:pattern value='\\d{1}px'/>";
					xhtml+="			<xs:pattern value='\\d{2}px'/>";
					xhtml+="			<xs:pattern value='\\d{3}px'/>";
					xhtml+="			<xs:pattern value='\\d{4}px'/>";
					xhtml+="			<xs:pattern value='10000px'/>";
					xhtml+="		</xs:restriction>";
	    	    xhtml+="	</xs:simpleType>";

					xhtml+="	<xs:simpleType name='Pixels'>";
					xhtml+="		<xs:restriction base='xs:integer'>";
					xhtml+="			<xs:minInclusive value='0'/>";
					xhtml+="			<xs:maxInclusive value='1000'/>";
					xhtml+="		</xs:restriction>";
					xhtml+="	</xs:simpleType>";

					xhtml+="	<xs:simpleType name='Number'>";
					xhtml+="		<xs:restriction base='xs:nonNegativeInteger'/>";
	    	    xhtml+="	</xs:simpleType>";

					// No content model and no attributes, so br and hr, which use this type, must
					// be empty and carry no attributes.
					xhtml+="	<xs:complexType name='empty.type'>";
					xhtml+="	</xs:complexType>";

					// XHTML_attrs
					xhtml+="	<xs:attributeGroup name='CellVAlign.attrib'>";
						// Vertical alignment for rows and cells; the NMTOKEN base collapses
						// surrounding whitespace before the value is compared with top, middle or
						// bottom.
						xhtml+="		<xs:attribute name='valign'>";
							xhtml+="			<xs:simpleType>";
								xhtml+="				<xs:restriction base='xs:NMTOKEN'>";
									xhtml+="					<xs:enumeration value='top'/>";
									xhtml+="					<xs:enumeration value='middle'/>";
									xhtml+="					<xs:enumeration value='bottom'/>";
								xhtml+="				</xs:restriction>";
							xhtml+="			</xs:simpleType>";
						xhtml+="		</xs:attribute>";
					xhtml+="	</xs:attributeGroup>";

					// XHTML_attrs
					xhtml+="	<xs:attributeGroup name='CellHAlign.attrib'>";
						// Horizontal alignment shared by headings, paragraphs, rows and cells;
						// table declares its own align attribute with the same three values in
						// table.attlist.
						xhtml+="		<xs:attribute name='align'>";
							xhtml+="			<xs:simpleType>";
								xhtml+="				<xs:restriction base='xs:NMTOKEN'>";
									xhtml+="					<xs:enumeration value='left'/>";
									xhtml+="					<xs:enumeration value='center'/>";
									xhtml+="					<xs:enumeration value='right'/>";
								xhtml+="				</xs:restriction>";
							xhtml+="			</xs:simpleType>";
						xhtml+="		</xs:attribute>";
					xhtml+="	</xs:attributeGroup>";

					// XHTML_body
					xhtml+="	<xs:complexType name='body.type' mixed='true'>";
					// body is mixed, so bare text may sit between its blocks; its only attributes
					// are bgcolor and text, both limited to the Color names.
					xhtml+="		<xs:group ref='Block.mix'/>";
						xhtml+="		<xs:attribute name='bgcolor' type='Color'/>";
						xhtml+="		<xs:attribute name='text' type='Color'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='body' type='body.type'/>";

					// XHTML_html
					xhtml+="	<xs:simpleType name='FPI'>";
						// normalizedString replaces tabs and line breaks with spaces before the
						// fixed version value below is compared.
						xhtml+="		<xs:restriction base='xs:normalizedString'/>";
						xhtml+="	</xs:simpleType>";

					// The root holds an optional head followed by exactly one body, in that order;
					// version may be left out, but when present it must read exactly 'XHTML1.1'
					// because it is fixed.
					xhtml+="	<xs:complexType name='html.type'>";
						xhtml+="		<xs:sequence>";
							xhtml+="			<xs:element ref='head' minOccurs='0' />";
							xhtml+="			<xs:element ref='body'/>";
						xhtml+="		</xs:sequence>";
						xhtml+="		<xs:attribute name='version' type='FPI' fixed='XHTML1.1'/>";
						xhtml+="	</xs:complexType>";
						xhtml+="	<xs:element name='html' type='html.type'/>";

					// XHTML_head
					xhtml+="	<xs:element name='title' type='xs:string'/>";

					// head can hold at most one title and nothing else, so meta, style, script or
					// link elements fail validation there.
					xhtml+="	<xs:group name='head.content'>";
					xhtml+="		<xs:sequence>";
					xhtml+="			<xs:element ref='title' minOccurs='0'/>";
					xhtml+="		</xs:sequence>";
					xhtml+="	</xs:group>";

					// XHTML_head

					xhtml+="	<xs:complexType name='head.type'>";
					xhtml+="		<xs:group ref='head.content'/>";
	    	    xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='head' type='head.type'/>";

					// XHTML_blocks

    	    xhtml+="	<xs:complexType name='blockquote.type' mixed='true'>";
					// blockquote takes the same mixed Block.mix content as body, so quotes may
					// contain tables, lists and further blockquotes.
					xhtml+="		<xs:group ref='Block.mix'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="   	<xs:element name='blockquote' type='blockquote.type'/>";

					// All six heading levels share one type: inline Text.class content plus
					// optional align, so a p or table inside h1 fails.
					xhtml+="	<xs:complexType name='heading.type' mixed='true'>";
					xhtml+="		<xs:group ref='Text.class'/>";
					xhtml+="		<xs:attributeGroup ref='CellHAlign.attrib'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='h1' type='heading.type'/>";
					xhtml+="	<xs:element name='h2' type='heading.type'/>";
					xhtml+="	<xs:element name='h3' type='heading.type'/>";
					xhtml+="	<xs:element name='h4' type='heading.type'/>";
					xhtml+="	<xs:element name='h5' type='heading.type'/>";
    	    xhtml+="	<xs:element name='h6' type='heading.type'/>";

					// Paragraphs take inline content only, so lists and tables cannot be nested
					// inside p.
					xhtml+="	<xs:complexType name='p.type' mixed='true'>";
					xhtml+="		<xs:group ref='Text.class'/>";
					xhtml+="		<xs:attributeGroup ref='CellHAlign.attrib'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='p' type='p.type'/>";

					// dt holds inline text only, whereas dd below takes Flow.mix and may hold
					// blocks and lists.
					xhtml+="   	<xs:complexType name='dt.type' mixed='true'>";
					xhtml+="		<xs:group ref='Text.class'/>";
					xhtml+="   	</xs:complexType>";
					xhtml+="   	<xs:element name='dt' type='dt.type'/>";

					xhtml+="   	<xs:complexType name='dd.type' mixed='true'>";
					xhtml+="		<xs:group ref='Flow.mix'/>";
					xhtml+="   	</xs:complexType>";
					xhtml+="   	<xs:element name='dd' type='dd.type'/>";

					// One dt or dd per pass; dl.type repeats this group at least once, so a dl
					// needs one or more terms or descriptions in any order and an empty dl fails.
					xhtml+="	<xs:group name='dl.content'>";
					xhtml+="        	<xs:choice>";
					xhtml+="            		<xs:element ref='dt'/>";
					xhtml+="            		<xs:element ref='dd'/>";
					xhtml+="        	</xs:choice>";
					xhtml+="    	</xs:group>";

					xhtml+="   	<xs:complexType name='dl.type' mixed='true'>";
					xhtml+="       	<xs:group ref='dl.content' minOccurs='1' maxOccurs='unbounded'/>";
					xhtml+="   	</xs:complexType>";
					xhtml+="   	<xs:element name='dl' type='dl.type'/>";

					// li is the only element allowed directly inside ol and ul; the two list types
					// below differ only in name.
					xhtml+="	<xs:complexType name='li.type' mixed='true'>";
					xhtml+="		<xs:group ref='Flow.mix'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='li' type='li.type'/>";

					// ol and ul are not mixed, so any non-whitespace text outside an li makes the
					// list invalid, and each list needs at least one li.
					xhtml+="	<xs:complexType name='ol.type'>";
					xhtml+="		<xs:sequence>";
					xhtml+="			<xs:element ref='li' minOccurs='1' maxOccurs='unbounded'/>";
					xhtml+="		</xs:sequence>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='ol' type='ol.type'/>";

					xhtml+="	<xs:complexType name='ul.type'>";
					xhtml+="		<xs:sequence>";
					xhtml+="			<xs:element ref='li' minOccurs='1' maxOccurs='unbounded'/>";
					xhtml+="		</xs:sequence>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='ul' type='ul.type'/>";

					// XHTML_tables

					xhtml+="	<xs:attributeGroup name='table.attlist'>";
					// Table width accepts the restrictedLength forms such as '80%' or '600px';
					// border, cellspacing and cellpadding take plain integers from 0 to 1000.
					xhtml+="		<xs:attribute name='width' type='restrictedLength'/>";
					xhtml+="		<xs:attribute name='border' type='Pixels'/>";
					xhtml+="		<xs:attribute name='cellspacing' type='Length'/>";
					xhtml+="		<xs:attribute name='cellpadding' type='Length'/>";
					xhtml+="		<xs:attribute name='bgcolor' type='Color'/>";
					xhtml+="		<xs:attribute name='align'>";
					xhtml+="			<xs:simpleType>";
					xhtml+="				<xs:restriction base='xs:NMTOKEN'>";
					xhtml+="					<xs:enumeration value='left'/>";
					xhtml+="					<xs:enumeration value='center'/>";
					xhtml+="					<xs:enumeration value='right'/>";
					xhtml+="				</xs:restriction>";
					xhtml+="			</xs:simpleType>";
					xhtml+="		</xs:attribute>";
					xhtml+="	</xs:attributeGroup>";

					// A table holds one or more tr elements directly; thead, tbody, caption and
					// col are not declared, so they fail validation.
					xhtml+="	<xs:group name='table.content'>";
					xhtml+="		<xs:choice>";
					xhtml+="			<xs:element ref='tr' minOccurs='1' maxOccurs='unbounded'/>";
					xhtml+="		</xs:choice>";
					xhtml+="	</xs:group>";

					// table is mixed, so character data between rows passes even though tr is the
					// only child element allowed.
					xhtml+="	<xs:complexType name='table.type' mixed='true'>";
					xhtml+="		<xs:group ref='table.content'/>";
					xhtml+="		<xs:attributeGroup ref='table.attlist'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='table' type='table.type'/>";

					// XHTML_pre

					xhtml+=" 	<xs:group name='pre.content'>";
					// Inside pre only tt, i, b, font and br may appear; unlike Text.class, big,
					// sub and sup are excluded, as is every block element.
					xhtml+=" 		 <xs:choice>";
					xhtml+="	      <xs:element ref='tt'/>";
					xhtml+="	      <xs:element ref='i'/>";
					xhtml+="	      <xs:element ref='b'/>";
					xhtml+="	      <xs:element ref='font'/>";
					xhtml+="	      <xs:element ref='br'/>";
					xhtml+="	 </xs:choice>";
					xhtml+="</xs:group>";

					// XHTML_pre

					xhtml+="<xs:complexType name='pre.type' mixed='true'>";
					// Repetition comes from the occurrence bounds on this group reference, so an
					// empty pre, or one holding only text, is valid.
					xhtml+="  	 	<xs:group ref='pre.content' minOccurs='0' maxOccurs='unbounded'/>";
					xhtml+="</xs:complexType>";
					xhtml+="<xs:element name='pre' type='pre.type'/>";

					// Row attributes are bgcolor plus both alignment groups; rows have no width or
					// height.
					xhtml+="	<xs:attributeGroup name='tr.attlist'>";
					xhtml+="		<xs:attribute name='bgcolor' type='Color'/>";
					xhtml+="		<xs:attributeGroup ref='CellHAlign.attrib'/>";
					xhtml+="		<xs:attributeGroup ref='CellVAlign.attrib'/>";
					xhtml+="	</xs:attributeGroup>";

					// tr.type references this choice once, so a row holds only th cells or only td
					// cells, never both; either branch may be empty, so <tr/> is valid.
					xhtml+="	<xs:group name='tr.content'>";
					xhtml+="		<xs:choice>";
					xhtml+="			<xs:element ref='th' minOccurs='0' maxOccurs='unbounded'/>";
					xhtml+="			<xs:element ref='td' minOccurs='0' maxOccurs='unbounded'/>";
					xhtml+="		</xs:choice>";
					xhtml+="	</xs:group>";

					// tr is not mixed, so stray text between cells fails validation.
					xhtml+="	<xs:complexType name='tr.type'>";
					xhtml+="		<xs:group ref='tr.content'/>";
					xhtml+="		<xs:attributeGroup ref='tr.attlist'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='tr' type='tr.type'/>";

					// XHTML_TableCellNoWrap

					xhtml+="	<xs:attributeGroup name='td.attlist'>";
					// nowrap has no declared type, but because it is fixed its value must read
					// exactly 'nowrap' whenever it is present.
					xhtml+="		<xs:attribute name='nowrap' fixed='nowrap'/>";
					xhtml+="		<xs:attribute name='bgcolor' type='Color'/>";
					xhtml+="		<xs:attribute name='text' type='Color'/>";
					// rowspan and colspan range from 0 to 1000 and default to 1 when omitted.
					xhtml+="		<xs:attribute name='rowspan' type='Length' default='1'/>";
					xhtml+="		<xs:attribute name='colspan' type='Length' default='1'/>";
					xhtml+="		<xs:attributeGroup ref='CellHAlign.attrib'/>";
					xhtml+="		<xs:attributeGroup ref='CellVAlign.attrib'/>";
					xhtml+="	</xs:attributeGroup>";

					// Data cells take the full Block.mix, so a td can contain headings, lists and
					// whole nested tables; height and width are declared on the type here rather
					// than in td.attlist.
					xhtml+="	<xs:complexType name='td.type' mixed='true'>";
					xhtml+="		<xs:group ref='Block.mix'/>";
					xhtml+="		<xs:attribute name='height' type='restrictedLength'/>";
					xhtml+="		<xs:attribute name='width' type='restrictedLength'/>";
					xhtml+="		<xs:attributeGroup ref='td.attlist'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='td' type='td.type'/>";

					// th.attlist carries width and height itself and, unlike td.attlist, has no
					// text color attribute.
					xhtml+="	<xs:attributeGroup name='th.attlist'>";
					xhtml+="		<xs:attribute name='nowrap' fixed='nowrap'/>";
					xhtml+="		<xs:attribute name='bgcolor' type='Color'/>";
					xhtml+="		<xs:attribute name='width' type='restrictedLength'/>";
					xhtml+="		<xs:attribute name='height' type='restrictedLength'/>";
					xhtml+="		<xs:attribute name='rowspan' type='Length' default='1'/>";
					xhtml+="		<xs:attribute name='colspan' type='Length' default='1'/>";
					xhtml+="		<xs:attributeGroup ref='CellHAlign.attrib'/>";
					xhtml+="		<xs:attributeGroup ref='CellVAlign.attrib'/>";
					xhtml+="	</xs:attributeGroup>";

					xhtml+="	<xs:complexType name='th.type' mixed='true'>";
					xhtml+="		<xs:group ref='Block.mix'/>";
					xhtml+="		<xs:attributeGroup ref='th.attlist'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='th' type='th.type'/>";

					// XHTML_text

					xhtml+="	<xs:element name='br' type='empty.type'/>";

					// Text.type repeats Text.class, so b, big, i, sub, sup and tt may nest to any
					// depth, for example b containing i containing sub.
					xhtml+="	<xs:complexType name='Text.type' mixed='true'>";
					xhtml+="		<xs:group ref='Text.class' minOccurs='0' maxOccurs='unbounded'/>";
					xhtml+="	</xs:complexType>";

					xhtml+="	<xs:element name='b' type='Text.type'/>";
					xhtml+="	<xs:element name='big' type='Text.type'/>";
					xhtml+="	<xs:element name='i' type='Text.type'/>";
					xhtml+="	<xs:element name='sub' type='Text.type'/>";
					xhtml+="	<xs:element name='sup' type='Text.type'/>";
					xhtml+="	<xs:element name='tt' type='Text.type'/>";

					// hr shares empty.type with br; img gets its own type, declared below together
					// with its attribute group.
					xhtml+="	<xs:element name='hr' type='empty.type'/>";
					xhtml+="	<xs:element name='img' type='img.type'/>";

					// font attributes are limited to the FontSize, Color and FontFace lists above;
					// no style or class attribute is declared.
					xhtml+="	<xs:attributeGroup name='font.attlist'>";
					xhtml+="		<xs:attribute name='size' type='FontSize'/>";
					xhtml+="		<xs:attribute name='color' type='Color'/>";
					xhtml+="		<xs:attribute name='face' type='FontFace'/>";
					xhtml+="	</xs:attributeGroup>";

					xhtml+="	<xs:complexType name='font.type' mixed='true'>";
					xhtml+="		<xs:group ref='Text.class' minOccurs='0' maxOccurs='unbounded'/>";
					xhtml+="		<xs:attributeGroup ref='font.attlist'/>";
					xhtml+="	</xs:complexType>";
					xhtml+="	<xs:element name='font' type='font.type'/>";

					// img has no child content and a single src attribute of type anyURI; width,
					// height and alt are not declared.
					xhtml+="	<xs:complexType name='img.type'>";
					xhtml+="		<xs:attributeGroup ref='img.attlist'/>";
					xhtml+="	</xs:complexType>";

					// XHTML_images

					xhtml+="	<xs:attributeGroup name='img.attlist'>";
					xhtml+="		<xs:attribute name='src' type='xs:anyURI'/>";
					xhtml+="	</xs:attributeGroup>";

					// The string must form one well-formed schema document, so any new declaration
					// has to be appended before this closing tag.
					xhtml+="</xs:schema>";
		log.write("class SecureHTMLProcessor-MyResolver: resolveEntity: end",2);
    // The identifiers logged above play no part in the result: every call returns a new
    // InputSource over a new StringReader holding the same schema text, never null, so the parser
    // takes this text in place of whatever entity was requested.
    return new InputSource(new StringReader(xhtml));
  }
}
