package iaik.smime;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class decodes Base64 content from the stream and
 * looks for a mail boundary marker.
 */
public class BoundaryBase64InputStream extends Base64InputStream{

   String boundaryMarker;
   StringBuffer boundaryBuffer;
   boolean boundaryFound;


   public int read( byte[] buffer, int offset, int length ) throws IOException {

     return super.read ( buffer, offset, length );

   }

   public int read () throws IOException{

     return  super.read();

   }

   protected void notify(byte[] buffered) throws IOException{

      char c;

      boundaryBuffer.setLength(0);
      boolean firstChar = true;

      for (int i=0; i< buffered.length; i++){

        c = (char)(buffered[i] & 255 );

        if ( firstChar ){

          if (c == '-') {

            boundaryBuffer.append( c );
            firstChar=false;

          }
          else {

            continue; //there may be EOF chars, too

          }
        }
        else {

          boundaryBuffer.append (c);

        }
      }

      //read until linefeed or EOF
      int b;

      do {

        b = in.read();
        c = (char) b;
        boundaryBuffer.append(c);

      } while (b != '\n' && b != '\r' && b != -1 );
      boundaryFound = true;
   }

     public int available() throws IOException{
      if (!boundaryFound){
        in.mark(80);

        int b;

        do {

          b = in.read();

        } while(  ((char)b) == '\n' || ((char)b) == '\r' );

        if ( ((char)b) == '-'){

          // skip the rest of the boundary line
          do{

            b = in.read();

          } while ( b != -1 && ((char)b) != '\n' );

         int result = in.available();

          in.mark( -1 );
          boundaryFound = true;
          return result;
        }

        else {
          in.reset();
        }

      }
      return in.available();
     }


    /**
     * Creates a <code>BoundaryBase64InputStream</code>.
     *
     * @param in         The <code>InputStream</code> to wrap.
     * @param boundary   The mail boundary
     */

       public BoundaryBase64InputStream( InputStream in, String boundary ) throws IOException {

       super( new BufferedInputStream( in, 100 ), true );

       //get notified on '-' to recognize the mail boundary marker
       super.decoding['-'] = -3;

       boundaryBuffer = new StringBuffer();
       boundaryFound = false;

       boundaryMarker = new StringBuffer( "--" ).append ( BoundaryUtil.removeTrailingSpaces(boundary) ).toString();

     }

  }
