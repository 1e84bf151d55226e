package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This <code>JMailSMimeSigned</code> instance represents an encoded S/MIME signed part as used by
 * JMail package. So, we could also call it an encoded SMimeSignedData object
 */
public class JMailSMimeSigned
 extends SMimeSigned {

   SMimeBodyPart bodyPart;

  /**
   * Writes the output into some output stream in a base64 encoded mime format.
   *
   * @param out the stream to write data to.
   * @param bufferLimit the block size to use
   * @throws IOException if there was a problem writing the data.
   */
  public void writeTo(OutputStream out, int bufferLimit)
  throws IOException
  {

    blockSize_ = bufferLimit;

    try {

      //first write the wrapped body part if available
      if (bodyPart != null && !bodyPart.a){
        bodyPart.writeTo(out);
      }
      super.writeTo(out, bufferLimit);

    }
    catch(Exception ex){
      throw new IOException(ex.toString());
    }
  }

  /**
   * Writes the output into some output stream in a base64 encoded mime format,
   * using a block size of 2048.
   *
   * @param out the stream to write data to.
   * @throws IOException if there was a problem writing the data.
   */
  public void writeTo(OutputStream out) throws IOException{

    writeTo(out, 2048);
  }

  /**
   * Converts the whole SMimeMessage to its byte representation.
   *@return Byte representation of the SMimeMessage.
   */
  public byte[] toByteArray() throws CMSException{

    try {

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeTo(out);
      return out.toByteArray();

    }
    catch(Exception ex){
      throw new CMSException(ex.getMessage());
    }
  }


  /**
   * Constructs a <code>JMailSMimeSigned</code> from the given input stream.
   *
   * @param in   The input stream. Must not be <code>null</code>.
   */

  public JMailSMimeSigned(InputStream in)
  throws IOException
  {
    super(in);
  }

  /**
   * Constructs a <code>JMailSMimeSigned</code> from the given input stream
   * and block size.
   *
   * @param in   The input stream. Must not be <code>null</code>.
   * @param blockSize the block size
   */
  public JMailSMimeSigned(InputStream in, int blockSize){
    super(in, blockSize);
  }

  /**
   * Constructs a <code>JMailSMimeSigned</code> from the given input stream
   * and digest algorithms.
   *
   * @param in   The input stream. Must not be <code>null</code>.
   * @param digest List of digest algorithms to accept.
   * @exception IOException If an I/O exception occurs.
   */
  public JMailSMimeSigned(InputStream in, AlgorithmID[] digest)
  throws IOException
  {
    super(in, digest);
  }

}
