package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//~--- classes ----------------------------------------------------------------

/**
 * An {@link InternalReferenceResolverInterface} implementation which
 * offers limited XPointer resolution support.
 *
 * <p>The following URI reference patterns are supported:</p>
 *
 * <ul>
 *   <li>
 *     <strong><code>xpointer(<i>XPath_expression</i>)</code></strong>
 *   </li>
 *   <li>
 *     <strong><code>xmlns(<i>prefix</i>=<i>namespace</i>)xpointer(<i>XPath_expression</i>)</code></strong>
 *   </li>
 *   <li>
 *     <strong><code>/<i>element_list</i></code></strong>
 *   </li>
 *   <li>
 *     <strong><code><i>id</i>/<i>element_list</i></code></strong>
 *   </li>
 * </ul>
 *
 * <p>References starting with <code>xpointer(</code> or
 * <code>xmlns(</code> are evaluated as they are. Any other reference is
 * converted into an XPointer expression: unless it starts with a slash
 * or a digit, its first path segment is turned into an
 * <code>id("...")</code> call, and each further path segment is
 * appended as a <code>*[<i>segment</i>]</code> step.</p>
 *
 * <p>The <code>xpointer()</code> expressions are evaluated in order,
 * using the prefixes declared by the <code>xmlns()</code> parts; the
 * first one that yields a result is used. If an expression containing
 * <code>id("...")</code> selects nothing, it is retried as a match on
 * an <code>Id</code> attribute.</p>
 *
 * <p>A selected document node is replaced by its comment, processing
 * instruction and element children. Each selected element is expanded
 * into itself, its descendants, and their attribute and namespace
 * nodes. Comments are removed from the result unless the reference was
 * given as an explicit <code>xpointer()</code>/<code>xmlns()</code>
 * expression.</p>
 *
 * <p>References which are not fragment references are passed on to an
 * {@link InternalReferenceResolverImpl}.</p>
 */
public class XPointerReferenceResolver implements InternalReferenceResolverInterface {

    /** Start of an xmlns()-declaration */
    protected static final String XMLNS_OPENER_ = "xmlns(";

    /** Start of an XPointer */
    protected static final String XPOINTER_OPENER_ = "xpointer(";

    /** For internal resolutions */
    protected InternalReferenceResolverInterface subsidiary_
        = new InternalReferenceResolverImpl();

    /** The XML document to be used as a context */
    protected Document xmlDocumentOM_;

    /** The current application context */
    protected NodeList hereResult_;

    //~--- methods ------------------------------------------------------------

    /**
     * Resolve the supplied internal reference.
     *
     * @param uri The URI whose reference is to be resolved.
     * @param xmlDocumentOM The XML document the reference is evaluated against.
     * @param hereResult The nodes used as the "here()" context; may be
     *      <code>null</code>.
     * @return A list of resolved nodes
     *
     * @exception InternalReferenceResolverException if the reference
     * cannot be parsed or evaluated.
     */
    @Override
    public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult)
                     throws InternalReferenceResolverException {
        Utils.checkArgForNull(uri, "uri");
        Utils.checkArgForNull(xmlDocumentOM, "xmlDocumentOM");

        xmlDocumentOM_ = xmlDocumentOM;
        hereResult_    = hereResult;

        if (uri.isReference()) {
            // indicates whether or not comments should be explicitly
            // removed from the evaluation result.
            boolean        removeComments = true;
            NodeList       xpRes;

            // now convert the reference to an XPointer if needs be.
            String pointerStr = uri.getReferenceUnescaped();
            String xpRef = null;
            if (pointerStr.startsWith(XPOINTER_OPENER_) ||
                    pointerStr.startsWith(XMLNS_OPENER_)) {

                // leave the reference unchanged and keep comments.
                xpRef = pointerStr;
                removeComments = false;
            }
            else {

                // construct XPointer.
                StringBuffer buff = new StringBuffer(XPOINTER_OPENER_);

                int firstSlashPos = 0;
                if ((pointerStr.charAt(0) != '/') && (!Character.isDigit(pointerStr.charAt(0)))) {
                    // add an Id-match to the beginning.
                    firstSlashPos = pointerStr.indexOf('/');
                    String id;
                    if (firstSlashPos != -1) {
                        id = pointerStr.substring(0, firstSlashPos);
                    }
                    else { // not a path; just an id-match.

                        id = pointerStr;
                    }
                    buff.append("id(\"");
                    buff.append(id);
                    buff.append("\")");

                }

                if (firstSlashPos != -1) {

                    // form the XPointer expression from path elements, unless
                    // the reference denotes a pure id-pointer.
                    String      remainingPath = pointerStr.substring(firstSlashPos);
                    StringTokenizer tok  = new StringTokenizer(remainingPath, "/");
                    boolean firstElement = true;

                    while (tok.hasMoreTokens()) {

                        String elemName = tok.nextToken();
                        if (firstElement) {
                            firstElement = false;
                        }
                        else {
                            buff.append('/');
                        }

                        buff.append("*[");
                        buff.append(elemName);
                        buff.append(']');
                    }

                }

                // close off.
                buff.append(')');
                xpRef = buff.toString();
            }

            xpRes = evaluateXPointer(xpRef);
            if (xpRes == null) {
                throw new InternalReferenceResolverException(
                        "InternalReferenceResolver.04", new Object[] {xpRef});
            }

            // replace document nodes by their comment, PI and element children.
            ArrayList res = new ArrayList();
            for (int n = 0, len = xpRes.getLength(); n < len; ++n) {
                Node node = xpRes.item(n);
                if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    NodeList list  = node.getChildNodes();
                    int      last  = list.getLength();
                    for (int i = 0; i < last; ++i ) {
                        if (    (list.item(i).getNodeType() == Node.COMMENT_NODE)
                             || (list.item(i).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
                                    /* or a child element */
                             || (list.item(i).getNodeType() == Node.ELEMENT_NODE)) {
                            res.add(list.item(i));
                        }
                    }
                }
                else {

                    res.add(node);
                }
            }

            // expand each element into itself, its descendants and their
            // attribute and namespace nodes.
            ArrayList addList  = new ArrayList();
            Iterator     iter = res.iterator();
            while (iter.hasNext()) {
                Node node = (Node) iter.next();
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList list  = null;

                    try {
                        XPathUtilsImpl xpu = new XPathUtilsImpl();
                        xpu.setupContext("(.//. | .//@* | .//namespace::*)", null, null, null);
                        list = xpu.selectNodeSet(node);
                    }
                    catch (Exception e) {
                        throw new IXSILRuntimeException("IXSILRuntime.01", e);
                    }

                    for (int i = 0, last = list.getLength(); i < last; ++i) {
                        addList.add(list.item(i));
                    }
                }
                else {
                    addList.add(node);
                }
            }

            // Now take the comments out unless the reference was an explicit
            // xpointer()/xmlns() expression.
            ArrayList uncommentedList;
            if (!removeComments) {
                uncommentedList = addList;
            }
            else {
                uncommentedList = new ArrayList(addList.size());
                iter            = addList.iterator();
                while (iter.hasNext()) {
                    Node node = (Node) iter.next();
                    if (node.getNodeType() != Node.COMMENT_NODE) {
                        uncommentedList.add(node);
                    }
                }
            }

            return DOMUtils.listToNodeList(new ArrayList(uncommentedList));
        }
        else { // not a fragment reference; call the subsidiary.
            return subsidiary_.resolve(uri, xmlDocumentOM, hereResult);
        }
    }

    /**
     * Evaluates the supplied XPointer expression. The expression may
     * contain zero or more <code>xmlns()</code> declarations as well as
     * one or more <code>xpointer()</code> expressions, which are
     * evaluated in order until one yields a result.
     *
     * <p>If an expression containing <code>id("...")</code> selects
     * nothing, it is retried as a match on an <code>Id</code>
     * attribute with that value.</p>
     *
     * @param   xpRef  The XPointer expression(s) to evaluate.
     * @return  The evaluation result, or <code>null</code> if there
     * was no <code>xpointer()</code> expression.
     * @exception   InternalReferenceResolverException
     * if there was an error.
     */
    protected NodeList evaluateXPointer(String xpRef)
               throws InternalReferenceResolverException {
        // first collect the namespace declarations.
        Hashtable xmlnsDecls = parseXmlNSDeclarations(xpRef);

        // then get the XPointers and evaluate them in sequence.
        NodeList xpResult = null;

        Enumeration xPointers = parseXPointers(xpRef).elements();

        String prefixesString = makePrefixString(xmlnsDecls);
        // set the context here.
        Node context = (hereResult_ != null) ? hereResult_.item(0) : null;
        while (xPointers.hasMoreElements()) {
            String pointer = (String) xPointers.nextElement();

            try {

                XPathUtilsImpl xpu = new XPathUtilsImpl();
                xpu.setupContext(pointer, context, prefixesString, hereResult_);
                xpResult = xpu.selectNodeSet(xmlDocumentOM_);

                boolean resFailed = false;

                if (xpResult == null) {
                    resFailed = true;
                }
                else if (xpResult.getLength() == 0) {
                    resFailed = true;
                }

                // retry as a match on the Id attribute.
                if (resFailed) {
                    if (pointer.indexOf("id(\"") >= 0) {
                        int startIdx = pointer.indexOf("\"");
                        int endIdx   = pointer.indexOf("\"", startIdx + 1);
                        if ((startIdx >= 0) && (endIdx >= 0)) {
                            xpu.setupContext("//*[@Id='" + pointer.substring(startIdx + 1, endIdx) + "']",
                                    context, prefixesString, hereResult_);
                            xpResult = xpu.selectNodeSet(xmlDocumentOM_);
                        }
                    }
                }
            }
            catch (Exception e) {
                throw new InternalReferenceResolverException(
                        "InternalReferenceResolver.03"
                        , new Object[] {pointer}, e);
            }

            if ((xpResult != null) && (xpResult.getLength() > 0)) {
                break;
            }
        }

        return xpResult;
    }

    protected String makePrefixString(Hashtable xmlnsDecls) {
        Iterator iter = xmlnsDecls.keySet().iterator();
        StringWriter sw = new StringWriter();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String ns_prefix;

            if (key.equals("xmlns")) continue;
            ns_prefix = key.substring(6);
            sw.write(ns_prefix);
            sw.write(" " + (String) xmlnsDecls.get(key) + " ");
        }

        return sw.toString();
    }

    // -- Utility Methods --

    /**
     * Parses any embedded <code>xmlns(<i>prefix</i>=<i>namespace</i>)</code>
     * declarations. Parentheses may be nested; a parenthesis preceded by
     * an odd number of '^' characters is treated as escaped.
     *
     * @param   xpRef  The XPointer expression(s).
     * @return  The namespaces, keyed by <code>"xmlns:"</code> followed
     * by the prefix.
     * @exception   InternalReferenceResolverException
     * if a declaration is not closed.
     */
    protected static Hashtable parseXmlNSDeclarations(String xpRef)
                     throws InternalReferenceResolverException {
        int           idx  = 0; // the index of the next opener.
        Hashtable     decls = new Hashtable(4);
        char[]        chars = xpRef.toCharArray();
        while ((idx = xpRef.indexOf(XMLNS_OPENER_, idx)) >= 0) {

            int startIdx = idx + XMLNS_OPENER_.length();
            // start index of an upcoming search etc.
            idx = startIdx;

            // indicates the number of remaining unclosed parentheses in the
            // current xmlns() expression. This should be '0' when reaching
            // the end.
            int parenLevel = 1;
            while (idx < chars.length) {
                if (parenLevel == 0) {
                	break; // the end was reached.
                }

                // escaped?
                switch (chars[idx]) {
                case '(':

                    // count previous escapes.
                    int escapes = 0;
                    while (xpRef.charAt(idx - escapes - 1) == '^') {
                        ++escapes;
                    }

                    // an even number of '^' chars means the parenthesis is not escaped.
                    if ((escapes % 2) == 0) {
                        ++parenLevel;
                    }

                    break;

                case ')':

                    // count previous escapes.
                    escapes = 0;
                    while (xpRef.charAt(idx - escapes - 1) == '^') {
                        ++escapes;
                    }

                    // an even number of '^' chars means the parenthesis is not escaped.
                    if ((escapes % 2) == 0) {
                        --parenLevel;
                    }
                    break;

                default:

                    // is just a normal char; bypass.
                    break;
                }

                ++idx;
            }

            if (parenLevel != 0) {
                throw new InternalReferenceResolverException(
                        "InternalReferenceResolver.04", new Object[] {xpRef});
            }

            // extract the declaration.
            String xmlnsDecl = xpRef.substring(startIdx, idx - 1);
            int eqIdx = xmlnsDecl.indexOf('=');

            String key   = xmlnsDecl.substring(0, eqIdx);
            String value = xmlnsDecl.substring(eqIdx + 1, xmlnsDecl.length());
            decls.put("xmlns:" + key, value);
        }

        return decls;
    }

    /**
     * Returns the XPointer expressions found contained in the
     * <code>xpointer(<i>expr</i>)</code> declarations.
     * The format for each element is <i>expr</i>.
     *
     * @param   xpRef  The XPointer expression(s).
     * @return  A collection of strings.
     * @exception   InternalReferenceResolverException
     * if there was an error.
     */
    protected static Vector parseXPointers(String xpRef)
                     throws InternalReferenceResolverException {
        int idx = 0; // the index of the next opener.
        Vector  res = new Vector();
        while ((idx = xpRef.indexOf(XPOINTER_OPENER_, idx)) >= 0) {

            int startIdx = idx + XPOINTER_OPENER_.length();
            idx = findClosingBrace(xpRef, startIdx) + 1;
            res.add(xpRef.substring(startIdx, idx - 1));
        }

        return res;
    }

    /**
     * Finds the parenthesis closing the XPointer-opener
     * in the supplied string. This is used to find the end of the
     * construct to parse.
     *
     * @param   xpRef  The XPointer expression(s).
     * @param   from the index from where to start the search for the
     *      next unescaped parenthesis.
     * @return  the position of the closing parenthesis.
     * @exception   InternalReferenceResolverException
     * if no closing parenthesis was found.
     */
    private static int findClosingBrace (String xpRef, int from)
                                     throws InternalReferenceResolverException {
        int idx        = 0;
        int parenLevel = 1; // 1 used for first check.

        char[] chars = xpRef.substring(from).toCharArray();
        while (idx < chars.length) {
            if (parenLevel == 0) {
                break; // the end was reached.
            }

            // escaped?
            switch (chars[idx]) {
            case '(':

                // count previous escapes.
                int escapes = 0;
                while (xpRef.charAt(from + idx - escapes - 1) == '^') {
                    ++escapes;
                }

                // an even number of '^' chars means the parenthesis is not escaped.
                if ((escapes % 2) == 0) {
                    ++parenLevel;
                }

                break;

            case ')':

                // count previous escapes.
                escapes = 0;
                while (xpRef.charAt(from + idx - escapes - 1) == '^') {
                    ++escapes;
                }

                // an even number of '^' chars means the parenthesis is not escaped.
                if ((escapes % 2) == 0) {
                    --parenLevel;
                }

                break;

            default:

                // is just a normal char; bypass.
                break;
            }

            ++idx;
        }

        if (parenLevel == 0) {
            return idx + from - 1;
        }
        else {
            throw new InternalReferenceResolverException ("Cannot find closing " +
                    "brace in URI reference XPointer '" + xpRef + "'.");
        }
    }
}
