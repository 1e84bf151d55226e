package iaik.smime;

import java.io.OutputStream;

import javax.mail.Part;

// Writes a part into an output stream on its own thread, e.g. the writing end of a pipe.
class MessagePipe extends Thread {

   private static final boolean debug = false;

   Exception failure;

   OutputStream output;

   Part part;

   public void run() {
      try {
         part.writeTo(output);
      } catch (Exception exception) {
         failure = exception;
      } finally {
         try {
            output.flush();
            output.close();
         } catch (Exception e) {
            if (failure == null) {
               failure = e;
            }
         }
      }
   }

   public Exception getException() {
      return failure;
   }

   public MessagePipe(Part part, OutputStream outputstream) {
      super("MessagePipe");
      this.part = part;
      output = outputstream;
   }
}
