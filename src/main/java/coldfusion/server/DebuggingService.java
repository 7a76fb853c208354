package coldfusion.server;

/** The Debugging service, as the registry hands it out. */
public interface DebuggingService extends Service {
   Debugger getDebugger();

   /** Told of errors nothing else reports. */
   interface Debugger {
      void unexpected(Throwable t);
   }
}
