/*
 * Resolves an LDAP URL through JNDI and returns one attribute value as a byte stream.
 * getInputStream decodes the URL and splits it into base, attribute, scope and filter. It then
 * either reads the base entry directly or searches below it, and takes the first value of the
 * first attribute returned. The context and any search results are closed before returning, so the
 * stream reads from a value already held in memory.
 */
package at.obviTor.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * löst eine LDAP-URL (RFC 2255: ldap://host/dn?attribut?scope?filter) auf und liefert den ersten
 * Wert des Attributs (ohne Attribut: des ersten Attributs) des ersten gefundenen Eintrags
 */
public class LdapURLResolver {

  private String sLdapURL;

  public LdapURLResolver(String sLdapURL) {
    this.sLdapURL = sLdapURL;
  }

  public InputStream getInputStream() throws Exception {
    String[] parts = (URLDecoder.decode(sLdapURL, "UTF-8") + "???").split("\\?", -1);
    String sBase = parts[0], sAttrib = parts[1], sScope = parts[2], sFilter = parts[3];

    Properties env = new Properties();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    // The whole base, host and DN together, becomes the provider URL, so the lookups below use the
    // empty name relative to it.
    env.put(Context.PROVIDER_URL, sBase);
    env.put("com.sun.jndi.ldap.connect.timeout", "20000");
    env.put("com.sun.jndi.ldap.read.timeout", "20000");
    // Der Wert wird immer als byte[] geliefert.
    if (sAttrib.length() > 0)
      env.put("java.naming.ldap.attributes.binary", sAttrib);
    // A null filter asks for all attributes of the entry.
    String[] attributeFilter = sAttrib.length() > 0 ? new String[] { sAttrib } : null;

    DirContext ctx = new InitialDirContext(env);
    try {
      Attributes atts;
      // Without a filter the scope is ignored and only the attributes of the base entry itself are
      // read.
      if (sFilter.length() == 0) {
        atts = ctx.getAttributes("", attributeFilter);
      } else {
        SearchControls ctls = new SearchControls();
        ctls.setReturningAttributes(attributeFilter);
        // Any scope other than sub or one, including an empty one, becomes a base-object search.
        ctls.setSearchScope(sScope.equalsIgnoreCase("sub") ? SearchControls.SUBTREE_SCOPE
            : sScope.equalsIgnoreCase("one") ? SearchControls.ONELEVEL_SCOPE : SearchControls.OBJECT_SCOPE);
        NamingEnumeration results = ctx.search("", sFilter, ctls);
        try {
          // Only the first search result is used; further matches are ignored.
          if (!results.hasMore())
            throw new Exception("LdapURLResolver: no entry found for " + sLdapURL);
          atts = ((SearchResult) results.next()).getAttributes();
        } finally {
          results.close();
        }
      }
      // With an attribute named this holds at most that attribute; otherwise the first is
      // whichever attribute the directory returned first.
      NamingEnumeration all = atts.getAll();
      if (!all.hasMore())
        throw new Exception("LdapURLResolver: attribute not found in " + sLdapURL);
      Object value = ((Attribute) all.next()).get();
      // A value not delivered as bytes is turned into its UTF-8 text bytes.
      return new ByteArrayInputStream(value instanceof byte[] ? (byte[]) value : value.toString().getBytes("UTF-8"));
    } finally {
      ctx.close();
    }
  }
}
