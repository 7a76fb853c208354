package coldfusion.tagext.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP tag's engine: a GET of the URL. As with the tag's default, an error status does not
 * throw: the response body is returned all the same.
 */
public class HttpTag {
   private String url;

   public void setUrl(String url) {
      this.url = url;
   }

   public Result runCall() throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
         int status = connection.getResponseCode();
         // Status 400 and above reads the error stream. That stream can be null when the server
         // sent no body, and that case yields "".
         try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new Result(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
         }
      } finally {
         // Runs after the body is read and also when reading throws.
         connection.disconnect();
      }
   }

   /** The body of the response. */
   public static class Result {
      private final String filecontent;

      Result(String filecontent) {
         this.filecontent = filecontent;
      }

      public String getFilecontent() {
         return filecontent;
      }
   }
}
