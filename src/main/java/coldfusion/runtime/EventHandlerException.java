package coldfusion.runtime;

import coldfusion.util.RB;

/**
 * A failure inside an Application.cfc event handler; names the handler.
 */
public class EventHandlerException extends NeoException {
   public final String eventName;

   public EventHandlerException(Throwable cause, String eventName) {
      // The cause goes in twice: once into the message text and once as the chained cause.
      super(RB.getString(EventHandlerException.class, "EventHandlerException", eventName, cause), cause);
      this.eventName = eventName;
   }
}
