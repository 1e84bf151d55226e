/*
 * DOM parser preset in its constructor for namespace-aware parsing, with optional schema
 * validation, no external entities, and entity text expanded inline. The two parse overloads wrap
 * a String or a stream in an InputSource and log the call.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * eigenes DOM-Parser-Objekt
 */
public class Parser extends DOMParser {

    private Log log;
    private EntityResolver entityResolver;
    private String sSchemaFile;
    private boolean bValidate;

    public Parser(boolean validate, String schemaFile) {
	log = Log.getInstance();
	log.write("class Parser: constructor:", 2);
	bValidate = validate;
	sSchemaFile = schemaFile;
	setErrorHandler(new MyErrorHandler());
	// Settings are applied in order and an exception is only logged, so one rejected setting
	// leaves all later ones unapplied while the object is still built.
	try {
	    // The schema file applies to documents without a target namespace; when it is null, no
	    // location is set.
	    if (schemaFile != null)
		setProperty("http://apache.org/xml/properties/schema/" + "external-noNamespaceSchemaLocation", schemaFile);
	    setFeature("http://xml.org/sax/features/validation", validate);
	    setFeature("http://apache.org/xml/features/validation/schema", validate);
	    // Lets Xerces keep parsing after a fatal error, so how such errors are handled rests with
	    // the error handler set above.
	    setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
	    setFeature("http://xml.org/sax/features/namespaces", true);
	    setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes", false);
	    setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true);
	    setFeature("http://xml.org/sax/features/external-general-entities", false);
	    setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    if (!validate) {
		setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    }
	} catch (Exception e) {
	    log.write("class Parser: constructor: exception:" + e.getMessage(), 0);
	}
    }

    public void parse(String s) throws SAXException, IOException {
	log.write("class Parser: parse(String):", 2);
	// A StringReader supplies characters directly, so any encoding declared inside the string is
	// not used for decoding.
	super.parse(new org.xml.sax.InputSource(new StringReader(s)));
    }

    public void parse(InputStream is) throws SAXException, IOException {
	log.write("class Parser: parse(InputStream):", 2);
	super.parse(new org.xml.sax.InputSource(is));
    }

    /**
     * set uri resolver for resolving external uri's, e.g. dtd's
     * 
     * @param entityResolver
     */
    public void setExternalResolver(EntityResolver entityResolver) {
	this.entityResolver = entityResolver;
	setEntityResolver(entityResolver);
    }

    public void setNamespaceValidation(boolean activate) throws Exception {
	setFeature("http://xml.org/sax/features/namespaces", activate);
    }
}
