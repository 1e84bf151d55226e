// Stand-in for IAIK's iaik.ixsil.util.HereExtensionHandler: Xalan 2.3.1 extension handler that answers the
// XMLDSig here() function with the node set given at construction.
package iaik.ixsil.util;

import java.util.Vector;

import org.apache.xalan.extensions.ExpressionContext;
import org.apache.xalan.extensions.ExtensionHandler;
import org.apache.xalan.templates.ElemTemplateElement;
import org.apache.xalan.templates.Stylesheet;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.objects.XObject;

public class HereExtensionHandler extends ExtensionHandler {
  protected XObject hereContext_;

  public HereExtensionHandler(XObject hereContext) {
    super("http://www.iaik.at/#iaik-java-extension", "javaclass");
    hereContext_ = hereContext;
  }

  public boolean isFunctionAvailable(String function) {
    return "here".equals(function);
  }

  public boolean isElementAvailable(String element) {
    return false;
  }

  public Object callFunction(String funcName, Vector args, Object methodKey, ExpressionContext exprContext) {
    return hereContext_;
  }

  public void processElement(String localPart, ElemTemplateElement element, TransformerImpl transformer,
      Stylesheet stylesheetTree, Object methodKey) {
  }
}
