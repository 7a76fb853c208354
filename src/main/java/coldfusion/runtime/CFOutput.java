package coldfusion.runtime;

import java.io.IOException;
import java.io.Writer;

/**
 * The page's output: buffered until flushed to the response, so {@link #clearAll()} can drop
 * what the page wrote so far.
 */
public class CFOutput extends BodyContentImpl {
   private final Writer target;
   private boolean cfoutput;

   public CFOutput(Writer target) {
      // There is no enclosing writer; the text reaches target only on flush.
      super(null);
      this.target = target;
   }

   /** Marks the start (true) or end (false) of a cfoutput block. */
   public void cfoutput(boolean on) {
      cfoutput = on;
   }

   /** Discards everything buffered. */
   public void clearAll() {
      clearBody();
   }

   public void flush() throws IOException {
      // With a null target, flush just discards the buffer.
      if (target != null) {
         target.write(getString());
         target.flush();
      }
      // Cleared after writing, so each flush sends only what came after the last one.
      clearBody();
   }

   /**
    * Closing sends whatever is still buffered.
    */
   public void close() throws IOException {
      flush();
   }
}
