// Stand-in for IAIK's iaik.ixsil.util.InternalReferenceResolverInterface: resolves a same-document URI to a node set.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public interface InternalReferenceResolverInterface {
  NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult) throws InternalReferenceResolverException;
}
