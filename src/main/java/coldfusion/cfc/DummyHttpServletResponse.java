/*
 * Provides a servlet response for a page run with no client. Body bytes go to the caller's stream,
 * and every other response call falls through to an empty-value proxy.
 */
package coldfusion.cfc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response for running a page outside any HTTP request: the output goes to the given stream,
 * headers and status are dropped.
 */
public class DummyHttpServletResponse extends HttpServletResponseWrapper {
   private final ServletOutputStream out;
   private PrintWriter writer;

   public DummyHttpServletResponse(final OutputStream target) {
      super((HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[] {HttpServletResponse.class},
         (proxy, method, args) -> DummyHttpServletRequest.empty(method.getReturnType())));
      // Forwards each byte straight to the target. isReady always returns true and the listener is
      // ignored, so writes are plain blocking writes.
      out = new ServletOutputStream() {
         public void write(int b) throws IOException {
            target.write(b);
         }

         public boolean isReady() {
            return true;
         }

         public void setWriteListener(WriteListener listener) {
         }
      };
   }

   public ServletOutputStream getOutputStream() {
      return out;
   }

   public PrintWriter getWriter() {
      if (writer == null) {
         // Built once on the first call, UTF-8 and auto-flushing on println. It writes through the
         // same stream, so mixed writer and stream output share one target.
         writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
      }
      return writer;
   }
}
