/*
 * Builds each schema module as a string at run time. Every public method returns a complete schema
 * document by passing its declarations through schema(). Names such as Inline.type, Common.attrib,
 * Text or URI are declared in one module and used in others, so a single module does not compile
 * on its own. They resolve only when the include chain starting at getSLXHTMLSchema pulls in the
 * modules that declare them. The order of global declarations within and across modules does not
 * matter to XML Schema.
 */
package at.obviTor.secsign.viewer;

/**
 * Schema des XHTML-Teils, den der sichere Viewer anzeigt (Security-Layer 1.2): slxhtml-main.xsd
 * mit seinen Modulen nach der Gliederung von XHTML 1.1. Zugelassen sind Struktur, Text (Block- und
 * Inline-Elemente), hr, Listen, Bilder, Tabellen und das style-Element; keine Skripte, Formulare,
 * Objekte, Links oder Frames. Die Module binden einander über ihre Dateinamen ein, die der
 * ViewerSchemaResolver wieder auf diese Methoden abbildet.
 */
class ViewerSchemas {

    /**
     * Wraps the declarations in a schema element whose target and default namespace are XHTML, so
     * unprefixed names in refs and types resolve to XHTML components. Because elementFormDefault
     * is qualified, local elements also belong to that namespace. The content is spliced in
     * unescaped and must be well-formed schema markup. An empty string gives an empty but valid
     * schema.
     */
    private static String schema(String content) {
        return "<?xml version='1.0' encoding='UTF-8'?>"
            + "<xs:schema targetNamespace='http://www.w3.org/1999/xhtml' xmlns='http://www.w3.org/1999/xhtml'"
            + " xmlns:xs='http://www.w3.org/2001/XMLSchema' elementFormDefault='qualified'>"
            + content + "</xs:schema>";
    }

    /** eigenes Element mit einem der Inhaltsmodelle aus slxhtml-model-1 */
    private static String element(String name, String type) {
        // For example, element("p", "Inline.type") gives <xs:element name='p'
        // type='Inline.type'/>, a global element whose type is looked up in the XHTML namespace.
        return "<xs:element name='" + name + "' type='" + type + "'/>";
    }

    /**
     * Root module, made of ten includes. The datatypes, attribute, notation and character-entity
     * modules come in through the framework include, and the four text modules through the text
     * include. hr's module is included here directly rather than through the text module. The xml
     * namespace arrives through the import in the attribute module.
     */
    public static String getSLXHTMLSchema() {
        return schema("""
            <xs:include schemaLocation='xhtml-framework-1.xsd'/>
            <xs:include schemaLocation='slxhtml-model-1.xsd'/>
            <xs:include schemaLocation='xhtml-struct-1.xsd'/>
            <xs:include schemaLocation='xhtml-text-1.xsd'/>
            <xs:include schemaLocation='xhtml-blkpres-1.xsd'/>
            <xs:include schemaLocation='xhtml-list-1.xsd'/>
            <xs:include schemaLocation='xhtml-image-1.xsd'/>
            <xs:include schemaLocation='xhtml-table-1.xsd'/>
            <xs:include schemaLocation='xhtml-style-1.xsd'/>
            <xs:include schemaLocation='xhtml-copyright-1.xsd'/>
            """);
    }

    /** Inhaltsmodelle: Inline, Block und Flow (Block oder Inline gemischt mit Text) */
    public static String getSLXHTML_MODEL_1() {
        // Inline.mix offers 14 elements and Block.mix 16; all are declared in other modules.
        // Inline.type and Flow.type are mixed and so accept character data. Block.type is not, so
        // an element of that type rejects bare text and needs it wrapped in p or div. Empty.type
        // allows attributes but no content at all. All four types carry Common.attrib.
        return schema("""
            <xs:group name='Inline.mix'><xs:choice>
              <xs:element ref='br'/><xs:element ref='span'/><xs:element ref='em'/><xs:element ref='strong'/>
              <xs:element ref='abbr'/><xs:element ref='acronym'/><xs:element ref='cite'/><xs:element ref='code'/>
              <xs:element ref='dfn'/><xs:element ref='kbd'/><xs:element ref='q'/><xs:element ref='samp'/>
              <xs:element ref='var'/><xs:element ref='img'/>
            </xs:choice></xs:group>
            <xs:group name='Block.mix'><xs:choice>
              <xs:element ref='p'/><xs:element ref='div'/><xs:element ref='h1'/><xs:element ref='h2'/>
              <xs:element ref='h3'/><xs:element ref='h4'/><xs:element ref='h5'/><xs:element ref='h6'/>
              <xs:element ref='address'/><xs:element ref='blockquote'/><xs:element ref='pre'/><xs:element ref='hr'/>
              <xs:element ref='ul'/><xs:element ref='ol'/><xs:element ref='dl'/><xs:element ref='table'/>
            </xs:choice></xs:group>
            <xs:complexType name='Inline.type' mixed='true'>
              <xs:group ref='Inline.mix' minOccurs='0' maxOccurs='unbounded'/>
              <xs:attributeGroup ref='Common.attrib'/>
            </xs:complexType>
            <xs:complexType name='Block.type'>
              <xs:group ref='Block.mix' minOccurs='0' maxOccurs='unbounded'/>
              <xs:attributeGroup ref='Common.attrib'/>
            </xs:complexType>
            <xs:complexType name='Flow.type' mixed='true'>
              <xs:choice minOccurs='0' maxOccurs='unbounded'><xs:group ref='Inline.mix'/><xs:group ref='Block.mix'/></xs:choice>
              <xs:attributeGroup ref='Common.attrib'/>
            </xs:complexType>
            <xs:complexType name='Empty.type'>
              <xs:attributeGroup ref='Common.attrib'/>
            </xs:complexType>
            """);
    }

    /** Attribute: Core (id, class, title), I18n (xml:lang, dir), Common = beide */
    public static String getXHTML_ATTRIBS_1() {
        // xml:lang is taken by ref from the namespace imported from xmlbase.xsd. Because id is
        // xs:ID, the same value cannot occur twice in one document. class accepts a list of tokens
        // separated by spaces, and dir accepts only ltr or rtl.
        return schema("""
            <xs:import namespace='http://www.w3.org/XML/1998/namespace' schemaLocation='xmlbase.xsd'/>
            <xs:attributeGroup name='Core.attrib'>
              <xs:attribute name='id' type='xs:ID'/>
              <xs:attribute name='class' type='xs:NMTOKENS'/>
              <xs:attribute name='title' type='Text'/>
            </xs:attributeGroup>
            <xs:attributeGroup name='I18n.attrib'>
              <xs:attribute ref='xml:lang'/>
              <xs:attribute name='dir'><xs:simpleType><xs:restriction base='xs:token'>
                <xs:enumeration value='ltr'/><xs:enumeration value='rtl'/>
              </xs:restriction></xs:simpleType></xs:attribute>
            </xs:attributeGroup>
            <xs:attributeGroup name='Common.attrib'>
              <xs:attributeGroup ref='Core.attrib'/>
              <xs:attributeGroup ref='I18n.attrib'/>
            </xs:attributeGroup>
            """);
    }

    /** address, blockquote, pre, h1 - h6 */
    public static String getXHTML_BLKPHRAS_1() {
        // address, pre and the six headings take mixed inline content, so pre also admits img.
        // blockquote extends Block.type and therefore holds only block elements, for example p,
        // not bare text; it adds an optional cite URI.
        return schema(element("address", "Inline.type") + element("pre", "Inline.type")
            + element("h1", "Inline.type") + element("h2", "Inline.type") + element("h3", "Inline.type")
            + element("h4", "Inline.type") + element("h5", "Inline.type") + element("h6", "Inline.type")
            + """
            <xs:element name='blockquote'><xs:complexType><xs:complexContent><xs:extension base='Block.type'>
              <xs:attribute name='cite' type='URI'/>
            </xs:extension></xs:complexContent></xs:complexType></xs:element>
            """);
    }

    /** hr */
    public static String getXHTML_BLKPRES_1() {
        // hr takes the common attributes only and must be empty.
        return schema(element("hr", "Empty.type"));
    }

    /** div, p */
    public static String getXHTML_BLKSTRUCT_1() {
        // div accepts text mixed with inline and block children, while p accepts only text and
        // inline elements, so a nested p or a list inside p is invalid.
        return schema(element("div", "Flow.type") + element("p", "Inline.type"));
    }

    /** Zeichen-Entitäten gibt es nur in DTDs; das Modul deklariert nichts. */
    public static String getXHTML_CHARENT_1() {
        return schema("");
    }

    /** Nur Urheberrechtshinweis im Original; deklariert nichts. */
    public static String getXHTML_COPYRIGHT_1() {
        return schema("");
    }

    /** einfache Datentypen der Attribute */
    public static String getXHTML_DATATYPES_1() {
        // Patterns in XML Schema must match the whole value. For Length, "100", "12.5" and "50%"
        // pass but "12px" fails. MultiLength also accepts a run of digits followed by a star, such
        // as "*" or "3*". The backslashes are doubled because these lines are Java text, so the
        // schema receives \d. Number accepts 0 and rejects -1.
        return schema("""
            <xs:simpleType name='Text'><xs:restriction base='xs:string'/></xs:simpleType>
            <xs:simpleType name='URI'><xs:restriction base='xs:anyURI'/></xs:simpleType>
            <xs:simpleType name='ContentType'><xs:restriction base='xs:string'/></xs:simpleType>
            <xs:simpleType name='Number'><xs:restriction base='xs:nonNegativeInteger'/></xs:simpleType>
            <xs:simpleType name='Length'><xs:restriction base='xs:string'>
              <xs:pattern value='\\d+(\\.\\d+)?%?'/>
            </xs:restriction></xs:simpleType>
            <xs:simpleType name='MultiLength'><xs:restriction base='xs:string'>
              <xs:pattern value='\\d+(\\.\\d+)?%?|\\d*\\*'/>
            </xs:restriction></xs:simpleType>
            """);
    }

    /** Grundgerüst: Notationen, Datentypen, Attribute, Entitäten */
    public static String getXHTML_FRAMEWORK_1() {
        // Gathers the four base modules that the model and element modules build on; the root
        // module includes it before them.
        return schema("""
            <xs:include schemaLocation='xhtml-notations-1.xsd'/>
            <xs:include schemaLocation='xhtml-datatypes-1.xsd'/>
            <xs:include schemaLocation='xhtml-attribs-1.xsd'/>
            <xs:include schemaLocation='xhtml-charent-1.xsd'/>
            """);
    }

    /** img (src und alt Pflicht) */
    public static String getXHTML_IMAGE_1() {
        // Both src and alt are required, so <img src='a.png'/> fails validation. height and width
        // must match the Length pattern.
        return schema("""
            <xs:element name='img'><xs:complexType><xs:complexContent><xs:extension base='Empty.type'>
              <xs:attribute name='src' type='URI' use='required'/>
              <xs:attribute name='alt' type='Text' use='required'/>
              <xs:attribute name='longdesc' type='URI'/>
              <xs:attribute name='height' type='Length'/>
              <xs:attribute name='width' type='Length'/>
            </xs:extension></xs:complexContent></xs:complexType></xs:element>
            """);
    }

    /** abbr, acronym, cite, code, dfn, em, kbd, q, samp, strong, var */
    public static String getXHTML_INLPHRAS_1() {
        // Each of the ten names gets an Inline.type declaration; q is left out of the list because
        // it needs its own type with an extra attribute.
        String s = "";
        for (String name : new String[] { "abbr", "acronym", "cite", "code", "dfn", "em", "kbd", "samp", "strong", "var" })
            s += element(name, "Inline.type");
        // q extends Inline.type with an optional cite URI; mixed='true' keeps its content mixed
        // like the base type.
        return schema(s + """
            <xs:element name='q'><xs:complexType mixed='true'><xs:complexContent><xs:extension base='Inline.type'>
              <xs:attribute name='cite' type='URI'/>
            </xs:extension></xs:complexContent></xs:complexType></xs:element>
            """);
    }

    /** br, span */
    public static String getXHTML_INLSTRUCT_1() {
        // br is empty; span takes mixed inline content.
        return schema(element("br", "Empty.type") + element("span", "Inline.type"));
    }

    /** ul, ol, li, dl, dt, dd */
    public static String getXHTML_LIST_1() {
        // ul and ol need at least one li, since minOccurs defaults to 1. li and dd take flow
        // content and dt takes inline content. dl needs at least one dt or dd but does not fix
        // their order.
        return schema("""
            <xs:complexType name='List.type'>
              <xs:sequence><xs:element ref='li' maxOccurs='unbounded'/></xs:sequence>
              <xs:attributeGroup ref='Common.attrib'/>
            </xs:complexType>
            <xs:element name='ul' type='List.type'/>
            <xs:element name='ol' type='List.type'/>
            <xs:element name='li' type='Flow.type'/>
            <xs:element name='dl'><xs:complexType>
              <xs:choice maxOccurs='unbounded'><xs:element ref='dt'/><xs:element ref='dd'/></xs:choice>
              <xs:attributeGroup ref='Common.attrib'/>
            </xs:complexType></xs:element>
            <xs:element name='dt' type='Inline.type'/>
            <xs:element name='dd' type='Flow.type'/>
            """);
    }

    /** Notationen werden nicht gebraucht; das Modul deklariert nichts. */
    public static String getXHTML_NOTATIONS_1() {
        return schema("");
    }

    /** html, head, title, body */
    public static String getXHTML_STRUCT_1() {
        // html holds exactly head then body. head holds exactly one title with any number of style
        // elements before and after it. html, head and title carry only id and the I18n
        // attributes, not class or title. body is Block.type, so its text has to sit inside block
        // elements.
        return schema("""
            <xs:element name='html'><xs:complexType>
              <xs:sequence><xs:element ref='head'/><xs:element ref='body'/></xs:sequence>
              <xs:attribute name='id' type='xs:ID'/>
              <xs:attribute name='version' type='Text'/>
              <xs:attributeGroup ref='I18n.attrib'/>
            </xs:complexType></xs:element>
            <xs:element name='head'><xs:complexType>
              <xs:sequence>
                <xs:element ref='style' minOccurs='0' maxOccurs='unbounded'/>
                <xs:element ref='title'/>
                <xs:element ref='style' minOccurs='0' maxOccurs='unbounded'/>
              </xs:sequence>
              <xs:attribute name='id' type='xs:ID'/>
              <xs:attribute name='profile' type='URI'/>
              <xs:attributeGroup ref='I18n.attrib'/>
            </xs:complexType></xs:element>
            <xs:element name='title'><xs:complexType><xs:simpleContent><xs:extension base='xs:string'>
              <xs:attribute name='id' type='xs:ID'/>
              <xs:attributeGroup ref='I18n.attrib'/>
            </xs:extension></xs:simpleContent></xs:complexType></xs:element>
            <xs:element name='body' type='Block.type'/>
            """);
    }

    /** style-Element (Inhalt: CSS, das CssVerification getrennt prüft) */
    public static String getXHTML_STYLE_1() {
        // type is required, so a bare <style> fails; the element body is accepted as any string.
        return schema("""
            <xs:element name='style'><xs:complexType><xs:simpleContent><xs:extension base='xs:string'>
              <xs:attribute name='id' type='xs:ID'/>
              <xs:attribute name='title' type='Text'/>
              <xs:attribute name='type' type='ContentType' use='required'/>
              <xs:attribute name='media' type='Text'/>
              <xs:attributeGroup ref='I18n.attrib'/>
            </xs:extension></xs:simpleContent></xs:complexType></xs:element>
            """);
    }

    /** table, caption, col, colgroup, thead, tfoot, tbody, tr, th, td */
    public static String getXHTML_TABLE_1() {
        // After an optional caption comes a run of col or of colgroup, either of which may be
        // empty. Then come either optional thead and tfoot followed by at least one tbody, or at
        // least one bare tr. So a table of bare tr rows is valid, but thead without tbody is not.
        // A row needs at least one th or td. Cells take flow content. align and valign are limited
        // to their listed values, while frame, rules and scope accept any token.
        return schema("""
            <xs:attributeGroup name='CellAlign.attrib'>
              <xs:attribute name='align'><xs:simpleType><xs:restriction base='xs:token'>
                <xs:enumeration value='left'/><xs:enumeration value='center'/><xs:enumeration value='right'/>
                <xs:enumeration value='justify'/><xs:enumeration value='char'/>
              </xs:restriction></xs:simpleType></xs:attribute>
              <xs:attribute name='char' type='Text'/>
              <xs:attribute name='charoff' type='Length'/>
              <xs:attribute name='valign'><xs:simpleType><xs:restriction base='xs:token'>
                <xs:enumeration value='top'/><xs:enumeration value='middle'/><xs:enumeration value='bottom'/>
                <xs:enumeration value='baseline'/>
              </xs:restriction></xs:simpleType></xs:attribute>
            </xs:attributeGroup>
            <xs:element name='table'><xs:complexType>
              <xs:sequence>
                <xs:element ref='caption' minOccurs='0'/>
                <xs:choice>
                  <xs:element ref='col' minOccurs='0' maxOccurs='unbounded'/>
                  <xs:element ref='colgroup' minOccurs='0' maxOccurs='unbounded'/>
                </xs:choice>
                <xs:choice>
                  <xs:sequence>
                    <xs:element ref='thead' minOccurs='0'/>
                    <xs:element ref='tfoot' minOccurs='0'/>
                    <xs:element ref='tbody' maxOccurs='unbounded'/>
                  </xs:sequence>
                  <xs:element ref='tr' maxOccurs='unbounded'/>
                </xs:choice>
              </xs:sequence>
              <xs:attributeGroup ref='Common.attrib'/>
              <xs:attribute name='summary' type='Text'/>
              <xs:attribute name='width' type='Length'/>
              <xs:attribute name='border' type='Number'/>
              <xs:attribute name='frame' type='xs:token'/>
              <xs:attribute name='rules' type='xs:token'/>
              <xs:attribute name='cellspacing' type='Length'/>
              <xs:attribute name='cellpadding' type='Length'/>
            </xs:complexType></xs:element>
            <xs:element name='caption' type='Inline.type'/>
            <xs:complexType name='Col.type'><xs:complexContent><xs:extension base='Empty.type'>
              <xs:attribute name='span' type='Number'/>
              <xs:attribute name='width' type='MultiLength'/>
              <xs:attributeGroup ref='CellAlign.attrib'/>
            </xs:extension></xs:complexContent></xs:complexType>
            <xs:element name='col' type='Col.type'/>
            <xs:element name='colgroup'><xs:complexType><xs:complexContent><xs:extension base='Col.type'>
              <xs:sequence><xs:element ref='col' minOccurs='0' maxOccurs='unbounded'/></xs:sequence>
            </xs:extension></xs:complexContent></xs:complexType></xs:element>
            <xs:complexType name='Rows.type'>
              <xs:sequence><xs:element ref='tr' maxOccurs='unbounded'/></xs:sequence>
              <xs:attributeGroup ref='Common.attrib'/>
              <xs:attributeGroup ref='CellAlign.attrib'/>
            </xs:complexType>
            <xs:element name='thead' type='Rows.type'/>
            <xs:element name='tfoot' type='Rows.type'/>
            <xs:element name='tbody' type='Rows.type'/>
            <xs:element name='tr'><xs:complexType>
              <xs:choice maxOccurs='unbounded'><xs:element ref='th'/><xs:element ref='td'/></xs:choice>
              <xs:attributeGroup ref='Common.attrib'/>
              <xs:attributeGroup ref='CellAlign.attrib'/>
            </xs:complexType></xs:element>
            <xs:complexType name='Cell.type' mixed='true'><xs:complexContent><xs:extension base='Flow.type'>
              <xs:attribute name='abbr' type='Text'/>
              <xs:attribute name='axis' type='Text'/>
              <xs:attribute name='headers' type='xs:IDREFS'/>
              <xs:attribute name='scope' type='xs:token'/>
              <xs:attribute name='rowspan' type='Number'/>
              <xs:attribute name='colspan' type='Number'/>
              <xs:attributeGroup ref='CellAlign.attrib'/>
            </xs:extension></xs:complexContent></xs:complexType>
            <xs:element name='th' type='Cell.type'/>
            <xs:element name='td' type='Cell.type'/>
            """);
    }

    /** Textmodul: fasst die vier Text-Module zusammen */
    public static String getXHTML_TEXT_1() {
        // Combines the block and inline text modules; the root module includes it and gets p, div,
        // the headings and the phrase elements through it.
        return schema("""
            <xs:include schemaLocation='xhtml-blkphras-1.xsd'/>
            <xs:include schemaLocation='xhtml-blkstruct-1.xsd'/>
            <xs:include schemaLocation='xhtml-inlphras-1.xsd'/>
            <xs:include schemaLocation='xhtml-inlstruct-1.xsd'/>
            """);
    }

    /** xml:lang, xml:space, xml:base */
    public static String getXMLBase() {
        // Returns the same document that the request package's InlineSchemas supplies, so the
        // attribute module's import of xmlbase.xsd resolves to that one definition.
        return at.obviTor.secsign.request.InlineSchemas.getXMLBase();
    }
}
