package coldfusion.server;

/**
 * Request debugging; its debugger is told of unexpected errors.
 */
public interface DebuggingService extends Service {
   Debugger getDebugger();

   interface Debugger {
      void unexpected(Throwable t);
   }
}
