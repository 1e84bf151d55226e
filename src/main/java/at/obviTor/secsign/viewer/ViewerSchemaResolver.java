/*
 * Serves the schema files that the Xerces parser asks for while SecureHTMLProcessor validates SL12
 * XHTML against "./slxhtml-main.xsd". Each request is answered with schema text from
 * ViewerSchemas, chosen by a fixed list of case-insensitive substring tests on the system
 * location. Requests that match no test get an empty source rather than null. Under SAX, a null
 * return makes the parser open the location itself, so the empty source keeps every lookup in
 * memory.
 */
package at.obviTor.secsign.viewer;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * DTD and Schema entity resolver for the parser
 */
class ViewerSchemaResolver implements EntityResolver {

    /**
     * Holds no state, so one instance can answer any number of lookups in any order.
     */
    public ViewerSchemaResolver() {
    }

    /**
     * EntityResolver interface implementation
     * @param publicLocation public location
     * @param systemLocation system location
     * @return resolved input source
     */
    @Override
    public InputSource resolveEntity(String publicLocation, String systemLocation) {
        // the system location names the requested schema file;
        // unknown locations resolve to an empty source
        InputSource returnValue;

        // The tests run top to bottom and the first match wins. The system location is lower-cased
        // first, so "./SLXHTML-Main.xsd" still matches here. A null system location throws
        // NullPointerException at this call.
        if (systemLocation.toLowerCase().indexOf("slxhtml-main") >= 0) {
            // The main schema text is wrapped in a fresh StringReader on each call. The parser
            // therefore gets a new, unread stream even when the same schema is requested twice.
            returnValue = new InputSource(new StringReader(ViewerSchemas.getSLXHTMLSchema()));
            // Both identifiers are copied onto the source, so the parser sees the same system id
            // it asked for. Locations named inside this schema are then resolved relative to that
            // id and come back through this method.
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        // Matching is by substring, not by exact file name, so any directory prefix or ".xsd"
        // suffix in the location is ignored.
        if (systemLocation.toLowerCase().indexOf("slxhtml-model-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getSLXHTML_MODEL_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-attribs-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_ATTRIBS_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-blkphras-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_BLKPHRAS_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-blkpres-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_BLKPRES_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        // "blkstruct" is tested before "struct", but the order does not matter here.
        // "xhtml-struct-1" never occurs inside "xhtml-blkstruct-1" or "xhtml-inlstruct-1", because
        // "blk" or "inl" separates "xhtml-" from "struct". For example,
        // ".../xhtml-blkstruct-1.xsd" can match only this branch.
        if (systemLocation.toLowerCase().indexOf("xhtml-blkstruct-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_BLKSTRUCT_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-charent-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_CHARENT_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-copyright-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_COPYRIGHT_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-datatypes-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_DATATYPES_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-framework-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_FRAMEWORK_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-image-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_IMAGE_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-inlphras-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_INLPHRAS_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-inlstruct-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_INLSTRUCT_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-list-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_LIST_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-notations-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_NOTATIONS_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        // This branch matches only when "struct" follows "xhtml-" directly, as in
        // "xhtml-struct-1.xsd". It is reached only after every earlier test has failed.
        if (systemLocation.toLowerCase().indexOf("xhtml-struct-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_STRUCT_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-style-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_STYLE_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-table-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_TABLE_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        if (systemLocation.toLowerCase().indexOf("xhtml-text-1") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXHTML_TEXT_1()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        // "xmlbase" is the only test without an "xhtml" prefix. Any location containing that word,
        // in any case, gets this schema unless an earlier test matched first.
        if (systemLocation.toLowerCase().indexOf("xmlbase") >= 0) {
            returnValue = new InputSource(new StringReader(ViewerSchemas.getXMLBase()));
            returnValue.setPublicId(publicLocation);
            returnValue.setSystemId(systemLocation);
            return returnValue;
        }
        // Any location outside the list ends here with an empty, non-null source. The parser then
        // reads no content for that entity, instead of resolving the location on its own.
        return new InputSource(new StringReader(new String("")));
    }
}
