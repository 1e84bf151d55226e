// Stand-in for IAIK's iaik.ixsil.keyinfo.retrieval.RetrievalMethod: a ds:RetrievalMethod (URI, Type, Transforms),
// dereferenced through the reference resolvers like a ds:Reference.
package iaik.ixsil.keyinfo.retrieval;

import iaik.ixsil.core.TransformInstruction;
import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.TransformInstructionException;

import org.w3c.dom.Element;

public class RetrievalMethod extends TransformInstruction {
  public RetrievalMethod(Element retrievalMethodElem, URIResolverParameters uriResolverParameters)
      throws TransformInstructionException {
    super(retrievalMethodElem, uriResolverParameters, false);
  }

  public Element toElement() {
    return transInstrDOMElem_;
  }

  /** The data the URI and the transforms lead to: an InputStream or a NodeList. */
  java.lang.Object retrieve() throws TransformInstructionException {
    return processTransforms(transforms_.size(), false, true);
  }
}
