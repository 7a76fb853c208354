package coldfusion.rds;

import coldfusion.util.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * An RDS request: the body of an HTTP POST, a list of fields. The list is written as its count,
 * then each field as its length in bytes and the bytes themselves, the numbers in decimal ASCII
 * ending in {@code ':'}: {@code <n>:<len>:<bytes><len>:<bytes>...}. Field 0 is the user name,
 * field 1 the password (plain or from {@link Encryptor#encrypt}), and the fields after them are
 * the command's arguments {@code meta[0], meta[1], ...}. Text is UTF-8. For example
 * {@code 3:0:6:secret0:} asks with password "secret" for one empty argument.
 */
public class RdsRequestImpl implements RdsRequest {
   private final List<byte[]> fields = new ArrayList<>();
   private byte[] body;
   private int pos;

   /**
    * Fields are appended, not replaced, so reset must run before the object is reused.
    */
   public void init(HttpServletRequest request) throws IOException {
      body = IOUtils.toByteArray(request.getInputStream());
      pos = 0;
      int n = readNumber();
      for (int i = 0; i < n; i++) {
         int len = readNumber();
         // Checked before copying so a short body fails with IOException rather than an array
         // index error.
         if (len > body.length - pos) {
            throw new IOException("RDS request field " + i + " is cut short");
         }
         byte[] field = new byte[len];
         System.arraycopy(body, pos, field, 0, len);
         pos += len;
         fields.add(field);
      }
   }

   private int readNumber() throws IOException {
      int start = pos;
      while (pos < body.length && body[pos] != ':') {
         pos++;
      }
      try {
         // The pos++ steps over the ':'; with no ':' the number runs to the end of the body, and
         // an empty number throws IOException.
         return Integer.parseInt(new String(body, start, pos++ - start, StandardCharsets.US_ASCII));
      } catch (NumberFormatException e) {
         throw new IOException("Malformed RDS request at byte " + start);
      }
   }

   private byte[] field(int i) {
      // Missing fields read as an empty array, so asking past the end never throws.
      return i < fields.size() ? fields.get(i) : new byte[0];
   }

   public String getUserName() {
      return new String(field(0), StandardCharsets.UTF_8);
   }

   public String getPassword() {
      return new String(field(1), StandardCharsets.UTF_8);
   }

   public String getMetaString(int index) {
      return new String(getMetaBytes(index), StandardCharsets.UTF_8);
   }

   public byte[] getMetaBytes(int index) {
      return field(index + 2);
   }

   /**
    * pos is not cleared here; init sets it back to 0.
    */
   public void reset() {
      fields.clear();
      body = null;
   }
}
