/*
 * Supplies schemas to a SAX parser by system id. Known markers in the id select an inline schema
 * from InlineSchemas, other ids ending in .xsd are fetched through RefResolver_11, and anything
 * else gets an empty input. The tests are plain case-sensitive substring checks run in a fixed
 * order, and the first match wins.
 */
package at.obviTor.secsign.request;

import at.obviTor.secsign.util.RefResolver_11;
import at.obviTor.util.Log;

import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This entity resolver is needed to supply XML-Schema.
 */
class MyResolver implements EntityResolver
{
  Log log = Log.getInstance(); 
      
  /**
    * supplys inline schemas, resolves other .xsd system ids
    *
    * @param publicId public id
    * @param systemId system id
    * @return InputSource
    */
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
    	// The SL12, SL11 and SL10 tests must come before the plain SL test, since each of those
    	// ids also contains "SL"; an id containing both SL and XMLDSIG gets the SL schema.
    	log.write("class MyResolver: resolveEntity: start, systemID: "+ systemId,2);
        
      //supply inline schema
      if(systemId.indexOf("SL12")>= 0)
      {
        return new InputSource(new StringReader(InlineSchemas.getSL12Schema()));
      }
      
        
      //supply inline schema
      if(systemId.indexOf("SL11")>= 0)
      {
        return new InputSource(new StringReader(InlineSchemas.getSL11Schema()));
      }
        
      if(systemId.indexOf("SL10")>= 0)
      {
        return new InputSource(new StringReader(InlineSchemas.getSL10Schema()));
      }
      
        //supply inline schema
      if(systemId.indexOf("SL")>= 0)
      {
        return new InputSource(new StringReader(InlineSchemas.getSLSchema()));
      }
      
      /*
      * supply inline schema
      * signature
      */
      if(systemId.indexOf("XMLDSIG")>= 0)
      {
        return new InputSource(new StringReader(InlineSchemas.getXMLDSIGSchema()));
      }
      
       /*
      * supply inline schema
      * XMLBASE
      */
      if(systemId.indexOf("XMLBASE")>= 0)
      {
        return new InputSource(new StringReader(InlineSchemas.getXMLBase()));
      }
      
      /*
       * try to resolve the systemid
       */
      String ext = "";
      // The extension is the text after the last dot, lowercased, and is taken only if that dot is
      // neither the first nor the last character: "schema.XSD" gives "xsd".
      int lastDotPos = systemId.lastIndexOf('.');
      if (lastDotPos > 0)
      {
        if (lastDotPos < (systemId.length() - 1))
        {
          ext = systemId.substring(lastDotPos + 1).toLowerCase();
        }
      }
      if (ext.equals("xsd"))
      {
        byte[] barr = null;
        try
        {
          barr = Utils.readFromInputStream(new RefResolver_11().resolve(new URI(systemId)));
        }
        catch (Exception e)
        {
        }
        // A failed fetch is swallowed; returning null lets the parser resolve the id by its own
        // means, as SAX defines for a null result.
        if (barr != null)
        {
          log.write("class MyResolver: resolveEntity: publicId: "+ publicId,2);
          InputSource is2 = new InputSource(new ByteArrayInputStream(barr));
          is2.setPublicId(publicId);
          is2.setSystemId(systemId);
          return is2;
        }
        else
        {
          return null;
        }
      }
      // Ids that are not schemas resolve to an empty stream, so the parser reads no external
      // content for them.
      return new InputSource(new StringReader(new String("")));
    }
}
