/*
 * Collects a tag body's output in a string buffer instead of writing it through. Every print and
 * write appends to the buffer, println appends the value and then the platform line separator, and
 * the clear methods empty the buffer. The text is read back with getString, getReader or writeOut,
 * and nothing reaches the enclosing writer unless a caller copies it there.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The buffered output of a tag body.
 */
public class BodyContentImpl extends BodyContent {
   private final StringBuilder buf = new StringBuilder();

   public BodyContentImpl(JspWriter enclosing) {
      super(enclosing);
   }

   public void write(char[] c, int off, int len) {
      buf.append(c, off, len);
   }

   public String getString() {
      return buf.toString();
   }

   public Reader getReader() {
      return new StringReader(buf.toString());
   }

   /**
    * Writes a snapshot of the buffer without clearing it, so a second call writes the same text
    * again.
    */
   public void writeOut(Writer out) throws IOException {
      out.write(buf.toString());
   }

   public void clearBody() {
      buf.setLength(0);
   }

   public void clear() {
      clearBody();
   }

   public void clearBuffer() {
      clearBody();
   }

   /**
    * Closing does nothing, so the buffered text can still be read after close.
    */
   public void close() throws IOException {
   }

   public int getRemaining() {
      // The buffer has no fixed size, so the remaining space is reported as Integer.MAX_VALUE.
      return Integer.MAX_VALUE;
   }

   public void newLine() {
      buf.append(System.lineSeparator());
   }

   public void print(boolean b) {
      buf.append(b);
   }

   public void print(char c) {
      buf.append(c);
   }

   public void print(int i) {
      buf.append(i);
   }

   public void print(long l) {
      buf.append(l);
   }

   public void print(float f) {
      buf.append(f);
   }

   public void print(double d) {
      buf.append(d);
   }

   public void print(char[] s) {
      buf.append(s);
   }

   public void print(String s) {
      buf.append(s);
   }

   public void print(Object o) {
      buf.append(o);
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
}
