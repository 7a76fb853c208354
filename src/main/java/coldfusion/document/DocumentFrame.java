package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Container;
import java.net.URL;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * The rendering engine's top-level container for one rendered page, and what it is printed
 * with: the document and section settings, the header and footer and the page-number callback.
 * A panel, not a window, so it works headless.
 */
public class DocumentFrame {
   /**
    * No layout manager; getContentPane expects the engine's content pane at index 0 and throws if
    * the panel is still empty.
    */
   private final JPanel panel = new JPanel(null);
   private final StormBase stormBase;
   private final Viewport viewport;
   URL baseURL;
   DocumentProperties docProps;
   DocumentSectionProperties sectionProps;
   HeaderFooterContentProvider header, footer;
   PageNoCallbackHandler pageNoCallbackHandler;

   public DocumentFrame(StormBase stormBase, Viewport viewport) {
      this.stormBase = stormBase;
      this.viewport = viewport;
   }

   public void setVisible(boolean visible) {
      panel.setVisible(visible);
   }

   public Container getPanel() {
      return panel;
   }

   StormBase getStormBase() {
      return stormBase;
   }

   /** The laid-out HTML the engine put into the panel. */
   JEditorPane getContentPane() {
      return (JEditorPane) panel.getComponent(0);
   }

   public void setBaseURL(URL baseURL) {
      this.baseURL = baseURL;
   }

   public void setDocumentProperties(DocumentProperties docProps) {
      this.docProps = docProps;
   }

   public void setDocumentSectionProperties(DocumentSectionProperties sectionProps) {
      this.sectionProps = sectionProps;
   }

   public void setHeaderContentProvider(HeaderFooterContentProvider header) {
      this.header = header;
   }

   public void setFooterContentProvider(HeaderFooterContentProvider footer) {
      this.footer = footer;
   }

   public void setPageNoCallbackHandler(PageNoCallbackHandler handler) {
      this.pageNoCallbackHandler = handler;
   }

   /**
    * Paginates the content. Without a queue its pages are written and the document closed;
    * with one the section is queued, to be printed once all sections are counted.
    */
   public void exportContent(Exporter exporter, List sectionQueue) throws Exception {
      DocumentSection section = new DocumentSection(this, exporter);
      if (sectionQueue == null) {
         CFDocument document = docProps.getDocument();
         // Set before printing so every page knows its total; a lone section's page count is the
         // whole document's.
         document.setTotalPageCount(section.getSectiontotalpagecount());
         section.print();
         // The document is closed here, so no other section can follow a call made without a
         // queue.
         document.close();
      } else {
         sectionQueue.add(section);
      }
   }
}
