package examples;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.document.DocumentScope;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.CFService;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.document.DocumentItemTag;
import coldfusion.tagext.document.DocumentSectionTag;
import coldfusion.tagext.document.DocumentTag;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Does the CFML engine's part for {@code <cfdocument>}: sets the tag's attributes and runs its
 * life cycle over the body of an HTML file, with {@code <cfdocumentsection>} for each part of
 * the body between {@code <!--section-->} markers, {@code <cfdocumentitem type="pagebreak">}
 * for each {@code <!--pagebreak-->}, and a header or footer item for the attributes
 * {@code header=...} and {@code footer=...} (HTML where {@code #cfdocument.currentpagenumber#}
 * and the other page numbers are filled in per page).
 *
 * <pre>java examples.DocumentExample page.html [attribute=value ...]</pre>
 *
 * Without {@code filename=...} the PDF is taken from the variable {@code name} and written
 * beside the HTML file as {@code page.pdf}. The server root is {@code -Dcoldfusion.home}; an office
 * for office files ({@code srcfile=a.docx}) is {@code -Doffice=host:port} of one listening, or
 * {@code -Doffice=/usr/lib/libreoffice} (saved in the document service's settings).
 */
public class DocumentExample {
   public static void main(String[] args) throws Exception {
      Map<String, String> attrs = new LinkedHashMap<>();
      for (int i = 1; i < args.length; i++) {
         // Each argument is split at its first '=', so a value may itself contain '='. An argument
         // without '=' makes substring throw. A repeated name keeps the last value but its first
         // position, and the setters run in that order.
         attrs.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
      }
      File html = new File(args[0]).getAbsoluteFile();
      CFService.start(0);
      DocumentService ds = ServiceFactory.getDocumentService();
      ds.waitForFontInitialization();
      String office = System.getProperty("office");
      // An existing directory is taken as the office location. Any other value is split at its
      // last colon, so "localhost:8100" gives host "localhost" and port "8100".
      if (office != null && new File(office).isDirectory()) {
         ds.setOfficeLocation(office);
      } else if (office != null) {
         ds.setOpenOfficeRemoteConfig(office.substring(0, office.lastIndexOf(':')), office.substring(office.lastIndexOf(':') + 1));
      }
      try {
         // This is checked before name gets its default. With filename the PDF goes to that file,
         // and result is not written here.
         boolean toFile = attrs.containsKey("filename");
         // putIfAbsent keeps a name given on the command line.
         attrs.putIfAbsent("name", "pdf");
         Object result = run(html, Files.readString(html.toPath()), attrs);
         if (toFile) {
            System.out.println("Wrote " + attrs.get("filename"));
         } else {
            // Only the last extension is replaced: "page.v2.html" gives "page.v2.pdf", and a name
            // without a dot just gets ".pdf" appended.
            File out = new File(html.getParent(), html.getName().replaceAll("\\.[^.]*$", "") + ".pdf");
            Files.write(out.toPath(), (byte[]) result);
            System.out.println("Wrote " + ((byte[]) result).length + " bytes to " + out);
         }
      } catch (RuntimeException e) {
         // Only unchecked exceptions are printed here. Checked ones propagate, and the service is
         // still stopped.
         System.out.println(e.getClass().getName() + ": " + e.getMessage());
      } finally {
         CFService.stop();
      }
   }

   /**
    * Runs the tag over body (the page being htmlFile) and returns the variable its name
    * attribute names (null without one).
    */
   public static Object run(File htmlFile, String body, Map<String, String> attrs) throws Exception {
      FusionContext fc = new FusionContext();
      // setCurrent returns the previous context, which finally restores, so a caller's context
      // survives the run.
      FusionContext old = FusionContext.setCurrent(fc);
      NeoPageContext pc = new NeoPageContext(fc);
      CFPage page = new CFPage();
      page.pageContext = pc;
      pc.initialize(page, new DummyHttpServletRequest(htmlFile.getPath()), null, null, false, 0, true);
      DocumentTag tag = new DocumentTag();
      try {
         tag.setPageContext(pc);
         tag.setParent(null);
         Map<String, String> items = new LinkedHashMap<>();
         for (Map.Entry<String, String> a : attrs.entrySet()) {
            // header and footer are not DocumentTag setters. They are held back and added as items
            // once the body is open, in the order given.
            if (a.getKey().equals("header") || a.getKey().equals("footer")) {
               items.put(a.getKey(), a.getValue());
            } else {
               set(tag, a.getKey(), a.getValue());
            }
         }
         // The body, sections and items run only when doStartTag asks for a buffered body.
         // Otherwise the tag goes straight to doEndTag.
         if (tag.doStartTag() == BodyTag.EVAL_BODY_BUFFERED) {
            tag.setBodyContent(pc.pushBody());
            tag.doInitBody();
            for (Map.Entry<String, String> item : items.entrySet()) {
               decoration(pc, tag, item.getKey(), item.getValue());
            }
            // Without a marker the split gives one part, written straight into cfdocument with no
            // section. split drops trailing empty parts, so a marker at the very end adds no
            // section.
            String[] sections = body.split("<!--section-->");
            for (String part : sections) {
               if (sections.length == 1) {
                  content(pc, tag, part);
                  continue;
               }
               DocumentSectionTag section = new DocumentSectionTag();
               section.setPageContext(pc);
               section.setParent(tag);
               if (section.doStartTag() == BodyTag.EVAL_BODY_BUFFERED) {
                  section.setBodyContent(pc.pushBody());
                  section.doInitBody();
                  content(pc, section, part);
                  section.doAfterBody();
                  // Every pushBody is paired with a popBody, so getOut is the enclosing writer
                  // again afterwards.
                  pc.popBody();
               }
               section.doEndTag();
            }
            tag.doAfterBody();
            pc.popBody();
         }
         try {
            tag.doEndTag();
         } catch (AbortException sent) {
            // the PDF went to the response
         }
         return attrs.containsKey("name") ? pc.getAttribute(attrs.get("name")) : null;
      } finally {
         // doFinally and the context restore run even when a tag call throws.
         tag.doFinally();
         FusionContext.setCurrent(old);
      }
   }

   /** Writes a body to the current output, a pagebreak item for each marker. */
   private static void content(NeoPageContext pc, Tag parent, String html) throws Exception {
      // There is one pagebreak before every part but the first:
      // "a<!--pagebreak-->b<!--pagebreak-->c" gives two. Trailing markers produce nothing, because
      // split drops empty trailing parts.
      String[] parts = html.split("<!--pagebreak-->");
      for (int i = 0; i < parts.length; i++) {
         if (i > 0) {
            DocumentItemTag item = new DocumentItemTag();
            item.setPageContext(pc);
            item.setParent(parent);
            item.setType("pagebreak");
            item.doStartTag();
            item.doEndTag();
         }
         pc.getOut().write(parts[i]);
      }
   }

   /** A header or footer item whose body (compiled to a function) writes html with the page numbers. */
   private static void decoration(NeoPageContext pc, Tag parent, String type, String html) throws Exception {
      // fn is "_cfheader" or "_cffooter". It is stored as a page attribute under that name and
      // handed to the item as its function name.
      String fn = "_cf" + type;
      pc.setAttribute(fn, new UDFMethod(fn, args -> {
         // The lambda runs later, when the page is rendered. It reads the CFDOCUMENT scope of the
         // context current at that time, so the numbers are per page.
         DocumentScope scope = (DocumentScope) FusionContext.getCurrent().hiddenScope.get("CFDOCUMENT");
         // Names are matched case-insensitively and are \w+ only. quoteReplacement keeps '$' and
         // '\' in the values literal, and a missing value prints as "null".
         Matcher m = Pattern.compile("#cfdocument\\.(\\w+)#", Pattern.CASE_INSENSITIVE).matcher(html);
         StringBuilder sb = new StringBuilder();
         while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(scope.get(m.group(1)))));
         }
         pc.getOut().write(m.appendTail(sb).toString());
         return null;
      }));
      DocumentItemTag item = new DocumentItemTag();
      item.setPageContext(pc);
      item.setParent(parent);
      item.setType(type);
      item.setFunctionName(fn);
      // doInitBody is not called and nothing is written to the body. The item's content comes only
      // from the function.
      if (item.doStartTag() == BodyTag.EVAL_BODY_BUFFERED) {
         item.setBodyContent(pc.pushBody());
         item.doAfterBody();
         pc.popBody();
      }
      item.doEndTag();
   }

   /** Sets an attribute through its setter, converting the text to the setter's type. */
   private static void set(Object tag, String name, String value) throws Exception {
      for (Method setter : tag.getClass().getMethods()) {
         // The first public one-argument method named "set"+name (ignoring case) is used.
         // getMethods has no fixed order, so among overloads the choice is not fixed.
         if (setter.getParameterCount() == 1 && setter.getName().equalsIgnoreCase("set" + name)) {
            Class<?> t = setter.getParameterTypes()[0];
            try {
               // double, int and boolean parameters are converted. Every other type gets the text
               // as is. A boolean is true only for "yes" or "true", and a bad number throws before
               // invoke.
               setter.invoke(tag, t == double.class ? Double.valueOf(value) : t == int.class ? Integer.valueOf(value)
                     : t == boolean.class ? Boolean.valueOf(value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) : value);
            } catch (InvocationTargetException e) {
               throw (RuntimeException) e.getCause();
            }
            return;
         }
      }
      // This is reached only when no setter matches the name.
      throw new IllegalArgumentException("cfdocument has no attribute " + name);
   }
}
