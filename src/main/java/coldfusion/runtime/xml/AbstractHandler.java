package coldfusion.runtime.xml;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Base of the handlers: the registry they hand other values to, and the log.
 */
public abstract class AbstractHandler implements Handler {
   protected final Registry registry;
   protected final Logger logger = CFLogs.SERVER_LOG;

   protected AbstractHandler(Registry registry) {
      this.registry = registry;
   }

   /**
    * Moves the reader past the node just read as consumedXml: from an element's start to its end;
    * a text node is already the current event.
    */
   protected void updateReaderPos(XMLReader reader, String consumedXml) throws XMLParseException {
      if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
         return;
      }
      try {
         // depth 1 stands for the element just started. For <a><b/></a> the events are b start
         // (2), b end (1), a end (0), so the loop stops with the matching end element current.
         for (int depth = 1; depth > 0;) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
               depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
               depth--;
            }
         }
      } catch (XMLStreamException e) {
         throw new XMLParseException(e.getMessage(), e);
      }
   }
}
