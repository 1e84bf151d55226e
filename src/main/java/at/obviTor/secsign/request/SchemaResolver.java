/*
 * Acts as a SAX entity resolver that serves only .xsd schemas, and it reads them through an ixsil
 * external reference resolver. Any other entity is replaced by empty input. A schema is looked up
 * first by its full system id and then by its bare file name; if both lookups fail, resolveEntity
 * throws IllegalStateException.
 */
package at.obviTor.secsign.request;

import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class SchemaResolver implements EntityResolver
{
  private ExternalReferenceResolverInterface refResolver;

  public SchemaResolver(ExternalReferenceResolverInterface refResolver)
  {
    this.refResolver = refResolver;
  }

  public InputSource resolveEntity(String publicId, String systemId)
  {
    // get the suffix of the systemId
    String systemFileSuffix = "";
    int extStartAt = systemId.lastIndexOf('.');
    if ((extStartAt <= 0) || (extStartAt == (systemId.length() - 1)))
    {
      // no extension found
      // do nothing
    }
    else
      systemFileSuffix =
        systemId.substring(extStartAt + 1).toLowerCase();
    
    // serve only xsd files. No other resources are expected.
    if (!systemFileSuffix.equals("xsd"))
      return new InputSource(new StringReader(new String("")));
      
    // try to resolve
    byte[] resolvedByteArray = null;
    // 1st attempt
    try
    {
      // Any exception from this lookup is swallowed, which leaves the array null and falls through
      // to the second attempt.
      resolvedByteArray =
          Utils.readFromInputStream(refResolver.resolve(new URI(systemId)));
    }
    catch (Exception ex) { }

    if (resolvedByteArray == null)
    {
      // 2nd attempt, using only the file name
      String fileName = systemId.replace('\\', '/');
      int startPos = fileName.lastIndexOf('/');
      if (startPos >= 0)
{
        // Example: "C:\\schemas\\sl.XSD" becomes "C:/schemas/sl.XSD" and then "sl.XSD", which is
        // looked up on its own.
        fileName = fileName.substring(startPos + 1);
}

      try
      {
        resolvedByteArray =
            Utils.readFromInputStream(
                refResolver.resolve(new URI(fileName)));
      }
      catch (Exception ex) {  }
    }
    
    if (resolvedByteArray == null)
      throw new IllegalStateException("Cannot resolve schema: " + systemId);

    // The bytes are decoded with the platform default charset.
    return new InputSource(new StringReader(new String(resolvedByteArray)));
  }

}
