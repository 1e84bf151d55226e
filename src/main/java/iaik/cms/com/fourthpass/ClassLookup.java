/*
 * Resolves class names for loading: a name is first loaded directly, and only if that fails is it
 * transformed and looked up in a fixed table whose value names the class to load instead. The
 * table is filled once in the static initializer and is only read afterwards.
 */
package iaik.cms.com.fourthpass;

import java.util.Hashtable;

public class ClassLookup{
   private static Hashtable _myTable;

   static
   {
      Hashtable t = new Hashtable();

      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );
      t.put( "", "" );

      _myTable = t;
   }

   private static final String unscramble( String encodedClassName )
   {
      char[] classNameChars = encodedClassName.toCharArray();
      char c;

      for( int i = classNameChars.length - 1; i >= 0; i-- )
      {
         c = classNameChars[i];

         // Only characters above 11 that fit in 7 bits are shifted by 11 modulo 128, so 120
         // becomes 3; all other characters stay unchanged.
         if( c > (char) 11 && (c | (char) 127) == (char) 127 )
         {
            classNameChars[i] = (char) ((c+11) & (char) 127);
         }
      }

      return new String( classNameChars );
   }

   public static Class loadClass( String classNameToLoad )
      throws java.lang.ClassNotFoundException
   {
      try
      {
         /* first try normal class loading */
         return Class.forName( classNameToLoad );
      }
      catch( ClassNotFoundException exc )
      {
            // The transformed name is the table key; on a miss the original exception is rethrown,
            // so callers see the name they asked for.
            String className = (String)_myTable.get( unscramble(classNameToLoad) );
            if (className != null) {
                return Class.forName(className);
            }
            else {
                throw exc;
            }
      }
   }
}
