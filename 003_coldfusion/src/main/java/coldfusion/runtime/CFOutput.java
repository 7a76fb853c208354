package coldfusion.runtime;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

/**
 * The page's output: buffered until flushed to the response, so {@link #clearAll()} can drop
 * what the page wrote so far.
 */
public class CFOutput extends JspWriter {
   private final StringBuilder buffer = new StringBuilder();
   private final Writer target;
   private boolean cfoutput;

   public CFOutput(Writer target) {
      super(DEFAULT_BUFFER, true);
      this.target = target;
   }

   /** Marks the start (true) or end (false) of a cfoutput block. */
   public void cfoutput(boolean on) {
      cfoutput = on;
   }

   /** Discards everything buffered. */
   public void clearAll() {
      buffer.setLength(0);
   }

   public void write(char[] cbuf, int off, int len) {
      buffer.append(cbuf, off, len);
   }

   public void newLine() {
      buffer.append(System.lineSeparator());
   }

   public void print(boolean b) {
      buffer.append(b);
   }

   public void print(char c) {
      buffer.append(c);
   }

   public void print(int i) {
      buffer.append(i);
   }

   public void print(long l) {
      buffer.append(l);
   }

   public void print(float f) {
      buffer.append(f);
   }

   public void print(double d) {
      buffer.append(d);
   }

   public void print(char[] s) {
      buffer.append(s);
   }

   public void print(String s) {
      buffer.append(s);
   }

   public void print(Object obj) {
      buffer.append(obj);
   }

   public void println() {
      newLine();
   }

   public void println(boolean x) {
      print(x);
      newLine();
   }

   public void println(char x) {
      print(x);
      newLine();
   }

   public void println(int x) {
      print(x);
      newLine();
   }

   public void println(long x) {
      print(x);
      newLine();
   }

   public void println(float x) {
      print(x);
      newLine();
   }

   public void println(double x) {
      print(x);
      newLine();
   }

   public void println(char[] x) {
      print(x);
      newLine();
   }

   public void println(String x) {
      print(x);
      newLine();
   }

   public void println(Object x) {
      print(x);
      newLine();
   }

   public void clear() {
      clearAll();
   }

   public void clearBuffer() {
      clearAll();
   }

   public void flush() throws IOException {
      if (target != null) {
         target.write(buffer.toString());
         target.flush();
      }
      buffer.setLength(0);
   }

   public void close() throws IOException {
      flush();
   }

   public int getRemaining() {
      return Integer.MAX_VALUE;
   }
}
