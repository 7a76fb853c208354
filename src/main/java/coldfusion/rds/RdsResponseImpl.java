/*
 * Buffers an RDS reply (status, error message and result items) until finish encodes it and sends
 * it as one octet-stream body. Callers call init with the HTTP response, add items or set an
 * error, then call finish; reset clears it for reuse.
 */
package coldfusion.rds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * An RDS reply: the status, then a list of fields written as in {@link RdsRequestImpl}:
 * {@code <status>:<n>:<len>:<bytes>...}. Status 0 ({@link RdsGlobals#RDS_OK}) carries the
 * command's results; a negative status (-1 an error, -100 access denied) carries the error
 * message as field 0, followed by any items the command added.
 */
public class RdsResponseImpl implements RdsResponse, RdsGlobals {
   /**
    * Kept in the order added, and written after the error message when there is one.
    */
   private final List<byte[]> items = new ArrayList<>();
   private HttpServletResponse response;
   private int status = RDS_OK;
   private String message;

   public void init(HttpServletResponse response) {
      this.response = response;
   }

   public void addMetaData(String item) {
      addMetaData(item.getBytes(StandardCharsets.UTF_8));
   }

   public void addMetaData(byte[] item) {
      items.add(item);
   }

   public void setError(String message) {
      setError(RDS_ERROR, message, null);
   }

   public void setError(String message, Throwable cause) {
      setError(RDS_ERROR, message, cause);
   }

   public void setError(Throwable cause) {
      setError(RDS_ERROR, null, cause);
   }

   public void setError(int code, String message, Throwable cause) {
      status = code;
      // The cause text is the class name alone when the cause has no message, the bare message for
      // exactly IOException (not its subclasses), and otherwise "SimpleName: message".
      String why = cause == null ? null : cause.getMessage() == null ? cause.getClass().getName()
         : cause.getClass() == IOException.class ? cause.getMessage() : cause.getClass().getSimpleName() + ": " + cause.getMessage();
      // For example, "Save failed" with a FileNotFoundException "x" gives "Save failed:
      // FileNotFoundException: x". When both parts are null the message stays null and is written
      // as an empty field.
      this.message = message == null ? why : why == null ? message : message + ": " + why;
   }

   /** Writes the reply to the HTTP response. */
   public void finish() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      boolean error = status != RDS_OK;
      // The count includes the error field; an error with two items writes "-1:3:" before the
      // fields.
      write(out, status + ":" + (items.size() + (error ? 1 : 0)) + ":");
      if (error) {
         writeField(out, (message == null ? "" : message).getBytes(StandardCharsets.UTF_8));
      }
      for (byte[] item : items) {
         writeField(out, item);
      }
      response.setContentType("application/octet-stream");
      // Buffering first lets the exact length be set before any byte is sent.
      response.setContentLength(out.size());
      OutputStream os = response.getOutputStream();
      out.writeTo(os);
      os.flush();
   }

   private static void writeField(ByteArrayOutputStream out, byte[] field) {
      write(out, field.length + ":");
      out.write(field, 0, field.length);
   }

   private static void write(ByteArrayOutputStream out, String s) {
      // Only digits, minus signs and colons pass through here, so US-ASCII loses nothing.
      byte[] b = s.getBytes(StandardCharsets.US_ASCII);
      out.write(b, 0, b.length);
   }

   public void reset() {
      items.clear();
      status = RDS_OK;
      message = null;
      response = null;
   }
}
